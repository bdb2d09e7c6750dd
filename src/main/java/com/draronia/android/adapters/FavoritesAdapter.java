/*
 * Binds a list of Users to favorite tiles in a RecyclerView, optionally ending with an add tile,
 * in one of two modes set by setAdapterType. Mode 0 colors each tile's border and name by
 * getZiptType() and lets the add tile call the listener; any other mode shows a delete badge on
 * every tile. Tile taps either remove a favorite through FlowDBHandle and the list, or open the
 * user's profile dialog. The add tile is a placeholder Users with getZiptType() equal to 100,
 * which onBindViewHolder checks to draw it differently.
 */
package com.draronia.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.draronia.android.HomeActivity;
import com.draronia.android.R;
import com.draronia.android.database.dao.FlowDBHandle;
import com.draronia.android.database.models.Users;
import com.draronia.android.dialogs.UserProfileDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.utils.CustomAnimationUtils;
import com.draronia.android.utils.Tools;
import com.draronia.android.views.fonts.TextViewHelveticaRegular;
import com.draronia.android.views.fonts.TextViewHelveticaThin;
import com.draronia.android.views.roundedImageView.RoundImageView;
import com.draronia.android.views.roundedImageView.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.ViewHolder> {

    public interface onFavoriteClickListener {
        void onAddFavoriteClick();
    }

    /**
     * The caller's own list, not a copy, so deletions and the appended add tile change that list
     * too.
     */
    private List<Users> mFavoriteList;
    private Context mContext;
    private Activity mActivity;
    private int adapterType;
    /**
     * Called from the add tile in mode 0 only, without a null check, so it must be set before that
     * tile can be tapped.
     */
    onFavoriteClickListener favoriteClickListener;

    public FavoritesAdapter(Context context, Activity activity) {
        this.mFavoriteList = new ArrayList<>();
        this.adapterType = 0;
        this.mContext = context;
        this.mActivity = activity;
    }

    /**
     * Updates adapter content
     *
     * @param contactsList List that contains users
     */
    public void setData(List<Users> contactsList, boolean addAddButton) {
        // With addAddButton true, the placeholder is appended to the passed list itself, so that
        // list grows by one entry.
        this.mFavoriteList = contactsList;
        if (addAddButton) {
            Users plus = new Users();
            plus.setZiptType(100);
            mFavoriteList.add(plus);
        }
        notifyDataSetChanged();
    }

    @Override
    public FavoritesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_favorite, parent, false);
        FavoritesAdapter.ViewHolder viewHolder = new FavoritesAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(FavoritesAdapter.ViewHolder holder, int position) {
        // Reset recycled state first; every tile gets a border width of 5, and only the border
        // color varies by mode.
        holder.imgFavorite.setImageDrawable(null);
        holder.txtInitials.setVisibility(View.GONE);
        holder.txtFavoriteName.setText("");
        holder.imgFavorite.setBorderWidth(5.0F);
        holder.relFavoriteDelete.setVisibility(View.GONE);
        holder.relMessageCount.setVisibility(View.GONE);
        holder.imgAddFavorite.setVisibility(View.GONE);
        holder.rlLetterLayout.setVisibility(View.GONE);

        Users item = mFavoriteList.get(position);

        // The placeholder hides every user view and shows only the add image. The user branch
        // below shows the photo and name again, because a holder can move between a placeholder
        // and a user.
        if (item.getZiptType() == 100) {
            holder.imgFavorite.setVisibility(View.GONE);
            holder.txtInitials.setVisibility(View.GONE);
            holder.relMessageCount.setVisibility(View.GONE);
            holder.relFavoriteDelete.setVisibility(View.GONE);
            holder.txtFavoriteName.setVisibility(View.GONE);
            holder.imgAddFavorite.setVisibility(View.VISIBLE);
        } else {
            holder.imgFavorite.setVisibility(View.VISIBLE);
            holder.txtFavoriteName.setVisibility(View.VISIBLE);
            // Photo order is web URL, then local file path, then initials on a circle colored from
            // getColorHex(). These loads use no listener, so a failed photo load leaves the photo
            // view empty and shows no initials.
            if (!TextUtils.isEmpty(item.getWebPhotoUrl())) {
                ImageLoader.getInstance().displayImage(item.getWebPhotoUrl(), holder.imgFavorite);
            } else if (!TextUtils.isEmpty(item.getUserPhotoFilePath())) {
                ImageLoader.getInstance().displayImage(item.getUserPhotoFilePath(), holder.imgFavorite);
            } else {
                // Cancel so that a pending request from the holder's previous user cannot later
                // fill this view.
                ImageLoader.getInstance().cancelDisplayTask(holder.imgFavorite);
                holder.rlLetterLayout.setVisibility(View.VISIBLE);
                holder.txtInitials.setVisibility(View.VISIBLE);
                holder.txtInitials.setText(Tools.getInitials(item.getName()));
                GradientDrawable bgShape = (GradientDrawable) holder.rlLetterLayout.getBackground().mutate();
                bgShape.setColor(Color.parseColor(item.getColorHex()));
                holder.rlLetterLayout.setBackgroundDrawable(bgShape);
            }
            // Shows only the first word of the name: "Anna Maria Lee" becomes "Anna".
            holder.txtFavoriteName.setText(item.getFirstName());
            // Mode 0 colors by getZiptType(): 0 gives contact_blue and 1 gives zipt, while other
            // values keep the colors the recycled tile had.
            if (adapterType == 0) {
                if (item.getZiptType() == 0) {
                    holder.imgFavorite.setBorderColor(mContext.getResources().getColor(R.color.contact_blue));
                    holder.txtFavoriteName.setTextColor(mContext.getResources().getColor(R.color.contact_blue));
                } else if (item.getZiptType() == 1) {
                    holder.imgFavorite.setBorderColor(mContext.getResources().getColor(R.color.zipt));
                    holder.txtFavoriteName.setTextColor(mContext.getResources().getColor(R.color.zipt));
                }
            } else {
                // Other modes tint the delete badge, fade it in through CustomAnimationUtils with
                // a duration argument of 500 and show it, then make the border transparent and the
                // name gray.
                GradientDrawable bgShape = (GradientDrawable) holder.relFavoriteDelete.getBackground();
                bgShape.setColor(mContext.getResources().getColor(R.color.zipt));
                holder.relFavoriteDelete.setBackgroundDrawable(bgShape);
                CustomAnimationUtils.fadeIn(holder.relFavoriteDelete, 500, null);
                holder.relFavoriteDelete.setVisibility(View.VISIBLE);
                holder.imgFavorite.setBorderColor(mContext.getResources().getColor(R.color.tw__transparent));
                holder.txtFavoriteName.setTextColor(mContext.getResources().getColor(R.color.gray));
            }
        }

    }

    @Override
    public int getItemCount() {
        return mFavoriteList.size();
    }

    public void setFavoriteClickListener(onFavoriteClickListener listener) {
        this.favoriteClickListener = listener;
    }

    public void setAdapterType(int type) {
        this.adapterType = type;
        notifyDataSetChanged();
    }

    /**
     * Caches tile views and sends taps on the add image, the delete badge and the tile layout to
     * onClick.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RoundedImageView imgFavorite;
        TextViewHelveticaThin txtInitials;
        TextViewHelveticaRegular txtFavoriteName;
        RelativeLayout relMessageCount;
        RelativeLayout relFavoriteDelete;
        ImageView imgAddFavorite;
        RelativeLayout rlLetterLayout;
        RelativeLayout favoriteLayout;

        public ViewHolder(View view) {
            super(view);
            this.imgFavorite = (RoundImageView) view.findViewById(R.id.img_favorite);
            this.txtInitials = (TextViewHelveticaThin) view.findViewById(R.id.txt_favorite_initials);
            this.txtFavoriteName = (TextViewHelveticaRegular) view.findViewById(R.id.txt_favorite_name);
            this.relMessageCount = (RelativeLayout) view.findViewById(R.id.rel_message_count);
            this.relFavoriteDelete = (RelativeLayout) view.findViewById(R.id.rel_favorite_delete);
            this.imgAddFavorite = (ImageView) view.findViewById(R.id.img_add_favorite);
            this.rlLetterLayout = (RelativeLayout) view.findViewById(R.id.letter_layout);
            this.favoriteLayout = (RelativeLayout) view.findViewById(R.id.favoriteLayout);

            imgAddFavorite.setOnClickListener(this);
            relFavoriteDelete.setOnClickListener(this);
            favoriteLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The user at the tapped layout position is read before the switch, including for the
            // add tile, where it is the placeholder.
            Users user = mFavoriteList.get(getLayoutPosition());

            switch (v.getId()) {
                case R.id.img_add_favorite:
                    if (adapterType == 0) {
                        favoriteClickListener.onAddFavoriteClick();
                    }
                    break;

                // Delete saves the unfavored state first, then removes that user from the list by
                // equality and rebinds every tile.
                case R.id.rel_favorite_delete:
                    FlowDBHandle.getInstance().setFavoredUser(user, false, null, ((HomeActivity) mActivity).getSpiceOfflineManager(), mActivity);
                    mFavoriteList.remove(user);
                    notifyDataSetChanged();
                    break;

                // Opens the profile in ONLINE mode for every user; mContext must be a BaseActivity
                // to supply the fragment manager.
                case R.id.favoriteLayout:
                    UserProfileDialog.getInstance(UserProfileDialog.ProfileMode.ONLINE, user, ((BaseActivity) mContext).getSupportFragmentManager());
                    break;
            }
        }
    }
}
