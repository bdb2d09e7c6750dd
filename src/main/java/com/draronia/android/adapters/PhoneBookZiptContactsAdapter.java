/*
 * Shows a list of Users in a RecyclerView, each row holding a round photo and the name, or a
 * coloured circle with the name's initials when no photo can be shown. setData swaps the list and
 * redraws. onBindViewHolder first resets every view of the recycled row. It then loads the web
 * photo URL or else the local file path through the shared ImageLoader, and falls back to
 * handleLetterLayout when neither exists or the load fails or is cancelled. Tapping a row opens
 * UserProfileDialog for that user through the FragmentManager given to the constructor.
 */
package com.draronia.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.draronia.android.R;
import com.draronia.android.database.models.Users;
import com.draronia.android.dialogs.UserProfileDialog;
import com.draronia.android.utils.Tools;
import com.draronia.android.views.fonts.TextViewHelveticaRegular;
import com.draronia.android.views.fonts.TextViewHelveticaThin;
import com.draronia.android.views.roundedImageView.RoundImageView;
import com.draronia.android.views.roundedImageView.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class PhoneBookZiptContactsAdapter extends RecyclerView.Adapter<PhoneBookZiptContactsAdapter.ViewHolder> {

    private Context mContext;
    private Activity mActivity;
    private FragmentManager frManager;
    /**
     * Starts empty so getItemCount is 0 before setData is first called.
     */
    private List<Users> mContactsList = new ArrayList<>();

    public PhoneBookZiptContactsAdapter(Context context, Activity activity, FragmentManager frManager) {
        mContext = context;
        mActivity = activity;
        this.frManager = frManager;
    }

    /**
     * A non-empty list is kept by reference, not copied. Null or empty input calls clear() on the
     * list currently held, which after an earlier setData is the caller's previous list object.
     */
    public void setData(List<Users> contactsList) {

        if (contactsList != null && !contactsList.isEmpty()) {
            mContactsList = contactsList;
        } else {
            mContactsList.clear();
        }

        notifyDataSetChanged();
    }

    @Override
    public PhoneBookZiptContactsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_phone_book_zipt_contact, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final PhoneBookZiptContactsAdapter.ViewHolder holder, int position) {

        // Every view is reset first because holders are recycled; without this a row could keep
        // the previous contact's photo, initials or circle while its own image loads.
        holder.imgContact.setImageDrawable(null);

        holder.txtInitials.setText("");
        holder.txtInitials.setVisibility(View.GONE);

        holder.txtContactName.setText("");
        holder.rlLetterLayout.setVisibility(View.GONE);
        holder.imgContact.setBorderWidth(0.0F);

        final Users item = mContactsList.get(position);
        // Records which contact this holder now shows; handleLetterLayout compares against it so
        // callbacks arriving after the holder was rebound do nothing.
        holder.boundItem = item;

        // The web URL takes priority over the local file path and only one of them is tried; a
        // failed or cancelled web load goes straight to initials.
        if (!TextUtils.isEmpty(item.getWebPhotoUrl())) {
            // onLoadingStarted and onLoadingComplete are empty: a successful load just leaves the
            // bitmap in imgContact with the letter circle still hidden from the reset above.
            ImageLoader.getInstance().displayImage(item.getWebPhotoUrl(), holder.imgContact, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    handleLetterLayout(holder, item);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    handleLetterLayout(holder, item);
                }
            });
        } else if (!TextUtils.isEmpty(item.getUserPhotoFilePath())) {

            ImageLoader.getInstance().displayImage(item.getUserPhotoFilePath(), holder.imgContact, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    handleLetterLayout(holder, item);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    handleLetterLayout(holder, item);
                }
            });
        } else {
            // With neither a URL nor a file path the initials are drawn synchronously during bind.
            handleLetterLayout(holder, item);
        }

        holder.txtContactName.setText(item.getName());
    }

    /**
     * Shows the initials circle, filled with the user's hex colour or R.color.zipt when none is
     * set. Called directly from bind or later from loader callbacks on a holder that may since
     * have been rebound.
     */
    private void handleLetterLayout(ViewHolder holder, Users item) {
        // A late loader callback for a recycled holder must not touch the row now bound there.
        if (holder.boundItem != item) {
            return;
        }
        holder.rlLetterLayout.setVisibility(View.VISIBLE);
        holder.txtInitials.setVisibility(View.VISIBLE);
        holder.txtInitials.setText(Tools.getInitials(item.getName()));

        // mutate() gives this row its own drawable state, so changing the colour does not recolour
        // other rows whose background came from the same resource.
        GradientDrawable bgShape = (GradientDrawable) holder.rlLetterLayout.getBackground().mutate();
        if (TextUtils.isEmpty(item.getColorHex())) {
            bgShape.setColor(ContextCompat.getColor(mContext, R.color.zipt));
        } else {
            // parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
            // IllegalArgumentException for other text.
            bgShape.setColor(Color.parseColor(item.getColorHex()));
        }

        // Stroke width 0 draws no outline, so the colour passed has no visible effect.
        bgShape.setStroke(0, mContext.getResources().getColor(R.color.zipt));
        holder.rlLetterLayout.setBackgroundDrawable(bgShape);
    }

    @Override
    public int getItemCount() {
        return mContactsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        RoundedImageView imgContact;
        TextViewHelveticaThin txtInitials;
        TextViewHelveticaRegular txtContactName;
        RelativeLayout rlLetterLayout;
        Button btnWholeItem;
        /**
         * Contact last bound to this holder, read by handleLetterLayout to drop stale loader
         * callbacks.
         */
        Users boundItem;

        public ViewHolder(View v) {
            super(v);
            // The inflated view must be a RoundImageView, or this cast throws ClassCastException.
            imgContact = (RoundImageView) v.findViewById(R.id.img_contact);
            txtInitials = (TextViewHelveticaThin) v.findViewById(R.id.txt_contact_initials);
            txtContactName = (TextViewHelveticaRegular) v.findViewById(R.id.txt_contact_name);
            rlLetterLayout = (RelativeLayout) v.findViewById(R.id.letter_layout);
            btnWholeItem = (Button) v.findViewById(R.id.btn_item_button);

            btnWholeItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // Ignores clicks while the layout position is -1 or past the end of the list, for
            // example after setData has just cleared the list.
            if (getLayoutPosition() >= 0 && getLayoutPosition() < mContactsList.size()) {

                final Users user = mContactsList.get(getLayoutPosition());
                switch (v.getId()) {
                    case R.id.btn_item_button:
                        // Users whose isZipt() is true open the dialog in ONLINE mode, all others
                        // in OFFLINE mode.
                        UserProfileDialog.getInstance(
                                user.isZipt() ? UserProfileDialog.ProfileMode.ONLINE : UserProfileDialog.ProfileMode.OFFLINE
                                , user, frManager);
                        break;

                    default:
                        break;

                }
            }
        }
    }
}
