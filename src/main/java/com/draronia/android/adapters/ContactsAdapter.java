/*
 * Binds a list of Users to contact rows in a RecyclerView, with sticky letter headers, text
 * filtering and a letter-to-position index. setData stores the full list as both the origin and
 * the displayed list. getFilter narrows the displayed list from the origin by a case-insensitive
 * name substring, while header ids, section letters, item count and clicks all read the displayed
 * list. adapterType (0, 1 or 2, set by setAdapterType) decides whether a row shows favorite
 * toggles, a selection mark or neither, and what a row click does. getSections must run before
 * getPositionForLetter, because only it rebuilds the index that the lookup reads.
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
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.draronia.android.HomeActivity;
import com.draronia.android.R;
import com.draronia.android.database.dao.FlowDBHandle;
import com.draronia.android.database.models.Users;
import com.draronia.android.dialogs.UserProfileDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.utils.Tools;
import com.draronia.android.views.fonts.TextViewHelveticaRegular;
import com.draronia.android.views.fonts.TextViewHelveticaThin;
import com.draronia.android.views.roundedImageView.RoundImageView;
import com.draronia.android.views.roundedImageView.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Adapter used by filterable contacts list
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder>
        implements Filterable, StickyRecyclerHeadersAdapter<ContactsAdapter.HeaderViewHolder> {

    /**
     * Fired only from a row click in type 2, only when Tools.getFirstMobile finds a mobile number
     * for the tapped user, and before that user's selection flag is flipped.
     */
    public interface onContactClickListener {
        void onContactClick(Users user);
    }

    /**
     * Rows currently shown; filter results replace it, so it can be a subset of
     * mContactsListOrigin, and every position-based lookup reads this list.
     */
    private List<Users> mContactsList;
    /**
     * Unfiltered source that the filter always searches, so each new filter text starts again from
     * the full set.
     */
    private List<Users> mContactsListOrigin;
    private Context mContext;
    private Activity mActivity;
    /**
     * Row mode: 0 shows the isZipt marker only, 1 adds favorite toggles, and 2 adds selection
     * marking; other values leave the favorite views as the recycled row had them.
     */
    private int adapterType;
    private onContactClickListener contactClickListener;
    /**
     * Bottom margin in pixels for the last row only; 0 means none, and setLastItemPadding sets it
     * to 100.
     */
    private int lastItemPadding;
    /**
     * Maps an upper-case first letter to the position of its first row in mContactsList; only
     * createSections fills it.
     */
    private HashMap<String, Integer> alphaIndexer;
    /**
     * Sorted keys of alphaIndexer, produced by createSections.
     */
    private String[] sections;
    private FragmentManager frManager;

    /**
     * Starts with empty lists and type 0, so getItemCount returns 0 until setData is called.
     */
    public ContactsAdapter(Context context, Activity activity, FragmentManager frManager) {
        this.mContactsList = new ArrayList<>();
        this.mContactsListOrigin = new ArrayList<>();
        this.adapterType = 0;
        this.lastItemPadding = 0;
        this.mContext = context;
        this.mActivity = activity;
        alphaIndexer = new HashMap<>();
        this.frManager = frManager;
    }

    /**
     * Updates adapter content
     *
     * @param contactsList List that contains users
     */
    public void setData(List<Users> contactsList) {
        // A non-empty list is kept by reference as both origin and displayed list, so later
        // changes to the caller's list show in the adapter; a null or empty list instead empties
        // the lists already held, in place.
        if (contactsList != null && !contactsList.isEmpty()) {
            this.mContactsListOrigin = contactsList;
            this.mContactsList = contactsList;
        } else {
            mContactsListOrigin.clear();
            mContactsList.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public ContactsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false);
        return new ContactsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ContactsAdapter.ViewHolder holder, final int position) {
        // Reset every view the branches below may change, because a recycled holder keeps the
        // state of the row it showed before.
        holder.imgContact.setImageDrawable(null);
        holder.txtInitials.setText("");
        holder.txtInitials.setVisibility(View.GONE);
        holder.txtContactName.setText("");
        holder.imgZipt.setVisibility(View.GONE);
        holder.imgContactMark.setVisibility(View.GONE);
        holder.rlLetterLayout.setVisibility(View.GONE);
        holder.imgContact.setBorderWidth(0.0F);

        final Users item = mContactsList.get(position);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.rlContainer.getLayoutParams();

        // Only the last row gets lastItemPadding, and every other row is set back to zero so that
        // a recycled former last row loses the margin; when the padding is 0 the last row keeps
        // whatever margin its params already had.
        if (position == mContactsList.size() - 1) {
            if (lastItemPadding != 0) {
                params.setMargins(0, 0, 0, lastItemPadding);
            }
        } else {
            params.setMargins(0, 0, 0, 0);
        }
        holder.rlContainer.setLayoutParams(params);

        // Type 1 shows either the favored or the not-favored toggle, and shows the marker only
        // when getZiptType() is 1, relying on the reset above to hide it otherwise.
        if (adapterType == 1) {
            if (item.isFavored()) {
                holder.rlFavoriteAdded.setVisibility(View.VISIBLE);
                holder.rlFavoriteNotAdded.setVisibility(View.GONE);
            } else {
                holder.rlFavoriteAdded.setVisibility(View.GONE);
                holder.rlFavoriteNotAdded.setVisibility(View.VISIBLE);
            }
            if (item.getZiptType() == 1) {
                holder.imgZipt.setVisibility(View.VISIBLE);
            }
        } else if (adapterType == 0) {
            holder.rlFavoriteAdded.setVisibility(View.GONE);
            holder.rlFavoriteNotAdded.setVisibility(View.GONE);
            if (item.isZipt()) {
                holder.imgZipt.setVisibility(View.VISIBLE);
            } else {
                holder.imgZipt.setVisibility(View.GONE);
            }
        } else if (adapterType == 2) {
            if (item.isZipt()) {
                holder.imgZipt.setVisibility(View.VISIBLE);
            } else {
                holder.imgZipt.setVisibility(View.GONE);
            }
            holder.rlFavoriteAdded.setVisibility(View.GONE);
            holder.rlFavoriteNotAdded.setVisibility(View.GONE);
            // Both branches set the name color because the reset above does not touch text color,
            // so a recycled selected row would otherwise stay tinted.
            if (item.isSelected()) {
                holder.imgContactMark.setVisibility(View.VISIBLE);
                holder.txtContactName.setTextColor(mContext.getResources().getColor(R.color.zipt));
            } else {
                holder.imgContactMark.setVisibility(View.GONE);
                holder.txtContactName.setTextColor(mContext.getResources().getColor(R.color.light_black));
            }
        }

        // Photo source order is web URL, then local file path, then initials. Loads are
        // asynchronous and holders get rebound, so the initials fallback in the callbacks runs
        // only when Tools.isBoundTo(holder, mContactsList, item) returns true.
        if (!TextUtils.isEmpty(item.getWebPhotoUrl())) {
            ImageLoader.getInstance().displayImage(item.getWebPhotoUrl(), holder.imgContact, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (Tools.isBoundTo(holder, mContactsList, item)) handleLetterLayout(holder, item);
                }

                // Nothing to do on success: displayImage has already placed the bitmap in
                // imgContact.
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    if (Tools.isBoundTo(holder, mContactsList, item)) handleLetterLayout(holder, item);
                }
            });
        } else {
            if (!TextUtils.isEmpty(item.getUserPhotoFilePath())) {
                ImageLoader.getInstance().displayImage(item.getUserPhotoFilePath(), holder.imgContact, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        if (Tools.isBoundTo(holder, mContactsList, item)) handleLetterLayout(holder, item);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        if (Tools.isBoundTo(holder, mContactsList, item)) handleLetterLayout(holder, item);
                    }
                });
            } else {
                // Cancel any pending load on this view so that a request made for the holder's
                // previous row cannot later fill this initials row with another photo.
                ImageLoader.getInstance().cancelDisplayTask(holder.imgContact);
                handleLetterLayout(holder, item);
            }
        }

        holder.txtContactName.setText(item.getName());

    }

    /**
     * Shows initials on a colored circle in place of a photo. The background is mutated first so
     * the color change stays on this row and does not alter the drawable state shared with other
     * rows inflated from the same resource. An empty colorHex falls back to R.color.zipt; any
     * other value goes through Color.parseColor, which takes forms such as #RRGGBB.
     */
    private void handleLetterLayout(ViewHolder holder, Users item) {
        holder.rlLetterLayout.setVisibility(View.VISIBLE);
        holder.txtInitials.setVisibility(View.VISIBLE);
        holder.txtInitials.setText(Tools.getInitials(item.getName()));
        GradientDrawable bgShape = (GradientDrawable) holder.rlLetterLayout.getBackground().mutate();
        if (TextUtils.isEmpty(item.getColorHex())) {
            bgShape.setColor(ContextCompat.getColor(mContext, R.color.zipt));
        } else {
            bgShape.setColor(Color.parseColor(item.getColorHex()));
        }
        // Stroke width 0 draws no border around the circle.
        bgShape.setStroke(0, mContext.getResources().getColor(R.color.zipt));
        holder.rlLetterLayout.setBackgroundDrawable(bgShape);
    }

    /**
     * Rows share a sticky header when their names start with the same char, and the id is that
     * char's code: "Anna" and "Alex" both give 65. Case matters, so "anna" gives 97 and gets a
     * header of its own. Any exception, such as a null or empty name, yields 0.
     */
    @Override
    public long getHeaderId(int position) {
        long firstLetter = 0;
        try {
            firstLetter = mContactsList.get(position).getName().subSequence(0, 1).charAt(0);

        } catch (Exception ignored) {
        }
        return firstLetter;
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_header, viewGroup, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder headerViewHolder, int position) {
        try {
            // The shown letter is upper-cased, so "anna" displays "A" even though its header id
            // differs from that of "Anna". On an exception the header keeps the text it had when
            // recycled.
            String firstLetter = mContactsList.get(position).getName().subSequence(0, 1).charAt(0) + "";
            firstLetter = firstLetter.toUpperCase();
            headerViewHolder.firstLetter.setText(firstLetter);

        } catch (Exception ignored) {
        }
    }

    @Override
    public int getItemCount() {
        return mContactsList.size();
    }

    /**
     * Each call builds a new Filter; performFiltering runs on a worker thread and publishResults
     * on the main thread, as the Filter class does. Matching is a case-insensitive substring test
     * of each name in mContactsListOrigin, so "an" matches "Anna" and "Joan"; users with no name
     * never match, and an empty constraint matches every named user.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults oReturn = new Filter.FilterResults();
                final ArrayList<Users> results = new ArrayList<Users>();
                if (constraint != null) {
                    for (Users c : mContactsListOrigin) {
                        if (c.getName() != null && c.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            results.add(c);
                        }
                    }
                    oReturn.values = results;
                    oReturn.count = results.size();
                }
                return oReturn;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mContactsList = (ArrayList<Users>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Rebuilds the index from the displayed list on every call, so it follows the current filter;
     * any exception during the rebuild returns an empty array instead.
     */
    public String[] getSections() {
        String[] result;
        try {
            createSections();
            result = sections;

        } catch (Exception ignore) {
            result = new String[]{};
        }
        return result;
    }

    /**
     * Reads the index built by the last getSections call; a letter not in it maps to 0, the top of
     * the list. Keys are upper case, so pass "A" rather than "a".
     */
    public int getPositionForLetter(String l) {
        boolean containsLetter = alphaIndexer.containsKey(l);
        return containsLetter ? alphaIndexer.get(l) : 0;
    }


    private void createSections() {
        // map section letters to their positions in the list
        alphaIndexer.clear();
        String s;
        // Keeps only the first position per letter: for names "Anna", "Alex", "Bob" the map ends
        // as A to 0 and B to 2. Null or empty names are skipped, and leading spaces are trimmed
        // before the first char is taken.
        for (int i = 0; i < mContactsList.size(); i++) {
            if (!TextUtils.isEmpty(mContactsList.get(i).getName())) {
                // A one-char name is used whole and a longer name gives its first char; either way
                // one upper-cased letter results.
                if (mContactsList.get(i).getName().trim().length() == 1)
                    s = mContactsList.get(i).getName().trim().toUpperCase();
                else
                    s = mContactsList.get(i).getName().trim().substring(0, 1).toUpperCase();
                if (!alphaIndexer.containsKey(s)) {
                    alphaIndexer.put(s, i);
                }
            }
        }
        Set<String> sectionLetters = alphaIndexer.keySet();
        // create a list from the set to sort
        ArrayList<String> sectionList = new ArrayList<>(
                sectionLetters);
        // Natural String order sorts by char code, so digits come before upper-case letters.
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];
        for (int i = 0; i < sectionList.size(); i++) {
            sections[i] = sectionList.get(i);
        }
    }

    public void setAdapterType(int type) {
        this.adapterType = type;
        notifyDataSetChanged();
    }

    public void setContactClickListener(onContactClickListener listener) {
        this.contactClickListener = listener;
    }

    /**
     * Takes no argument: the padding is always set to 100 pixels, and the next bind applies it.
     */
    public void setLastItemPadding() {
        this.lastItemPadding = 100;
    }


    /**
     * Caches the row views and routes taps on the whole-row button and on both favorite toggles to
     * onClick; the casts require item_contact to use these exact view classes.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RoundedImageView imgContact;
        TextViewHelveticaThin txtInitials;
        TextViewHelveticaRegular txtContactName;
        ImageView imgZipt;
        RelativeLayout rlFavoriteAdded;
        RelativeLayout rlFavoriteNotAdded;
        ImageView imgContactMark;
        RelativeLayout rlLetterLayout;
        RelativeLayout rlContainer;
        Button btnWholeItem;

        public ViewHolder(View view) {
            super(view);

            this.imgContact = (RoundImageView) view.findViewById(R.id.img_contact);
            this.txtInitials = (TextViewHelveticaThin) view.findViewById(R.id.txt_contact_initials);
            this.txtContactName = (TextViewHelveticaRegular) view.findViewById(R.id.txt_contact_name);
            this.imgZipt = (ImageView) view.findViewById(R.id.img_contact_zipt);
            this.rlFavoriteAdded = (RelativeLayout) view.findViewById(R.id.rl_favorite_added);
            this.rlFavoriteNotAdded = (RelativeLayout) view.findViewById(R.id.rl_favorite_not_added);
            this.imgContactMark = (ImageView) view.findViewById(R.id.img_contact_mark);
            this.rlLetterLayout = (RelativeLayout) view.findViewById(R.id.letter_layout);
            this.rlContainer = (RelativeLayout) view.findViewById(R.id.rl_container);

            rlFavoriteNotAdded.setOnClickListener(this);
            rlFavoriteAdded.setOnClickListener(this);

            btnWholeItem = (Button) view.findViewById(R.id.btn_item_button);
            btnWholeItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Drops taps whose layout position is no longer inside the displayed list, for example
            // after a filter has shortened it.
            if (getLayoutPosition() < mContactsList.size()) {
                Users user = mContactsList.get(getLayoutPosition());
                switch (v.getId()) {
                    case R.id.btn_item_button:
                        // Type 2 toggles selection only for users with a mobile number. The
                        // listener is told before the flag flips, and the full rebind redraws the
                        // mark and the name color.
                        if (adapterType == 2) {
                            String mobilePhone = Tools.getFirstMobile(user, (BaseActivity) mActivity);
                            if (!TextUtils.isEmpty(mobilePhone)) {
                                if (contactClickListener != null) {
                                    contactClickListener.onContactClick(user);
                                }
                                user.setSelected(!user.isSelected());
                                notifyDataSetChanged();
                            }
                        } else if (adapterType == 1) {
                            // Type 1 updates the toggle views at once and saves the opposite
                            // favored state through FlowDBHandle; mActivity must be a HomeActivity
                            // for the cast to succeed.
                            if (user.isFavored()) {
                                rlFavoriteAdded.setVisibility(View.GONE);
                                rlFavoriteNotAdded.setVisibility(View.VISIBLE);
                                FlowDBHandle.getInstance().setFavoredUser(user, false, null, ((HomeActivity) mActivity).getSpiceOfflineManager(), mActivity);
                            } else {
                                rlFavoriteAdded.setVisibility(View.VISIBLE);
                                rlFavoriteNotAdded.setVisibility(View.GONE);
                                FlowDBHandle.getInstance().setFavoredUser(user, true, null, ((HomeActivity) mActivity).getSpiceOfflineManager(), mActivity);
                            }
                        } else {
                            // Any other type opens the profile dialog, in ONLINE mode when
                            // isZipt() is true and in OFFLINE mode otherwise.
                            UserProfileDialog.getInstance(user.isZipt() ? UserProfileDialog.ProfileMode.ONLINE : UserProfileDialog.ProfileMode.OFFLINE, user, frManager);
                        }
                        break;

                    // Direct taps on a toggle save the favored state without checking adapterType.
                    case R.id.rl_favorite_not_added:
                        rlFavoriteAdded.setVisibility(View.VISIBLE);
                        rlFavoriteNotAdded.setVisibility(View.GONE);
                        FlowDBHandle.getInstance().setFavoredUser(user, true, null, ((HomeActivity) mActivity).getSpiceOfflineManager(), mActivity);
                        break;

                    case R.id.rl_favorite_added:
                        rlFavoriteAdded.setVisibility(View.GONE);
                        rlFavoriteNotAdded.setVisibility(View.VISIBLE);
                        FlowDBHandle.getInstance().setFavoredUser(user, false, null, ((HomeActivity) mActivity).getSpiceOfflineManager(), mActivity);
                        break;
                }
            }
        }
    }

    /**
     * Holds the single letter view of a sticky header.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView firstLetter;

        public HeaderViewHolder(View view) {
            super(view);
            firstLetter = (TextView) view.findViewById(R.id.txt_first_letter);
        }
    }
}
