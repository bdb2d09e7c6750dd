/*
 * Shows recommended bundles as cards with a rotating background, the country's name and flag, and
 * a row of avatars for the bundle's users; tapping a card opens BundleForCountryActivity for that
 * country. setData replaces the list and refreshes. For each user, onBindViewHolder inflates an
 * item_contact_in_bundle view that shows initials on a colored background or a photo loaded
 * through Universal Image Loader. The loader callbacks switch which of those two views is visible.
 */
package com.draronia.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.draronia.android.BundleForCountryActivity;
import com.draronia.android.R;
import com.draronia.android.database.models.Users;
import com.draronia.android.models.BundleRecommended;
import com.draronia.android.utils.Tools;
import com.draronia.android.views.roundedImageView.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class BundleRecommendedAdapter extends RecyclerView.Adapter<BundleRecommendedAdapter.ViewHolder> {

    /**
     * Starts empty so nothing shows before setData; setData keeps the caller's list by reference.
     */
    private List<BundleRecommended> bundleRecommendedList = new ArrayList<>();
    private Context ctx;

    public BundleRecommendedAdapter(Context context) {
        ctx = context;
    }

    public void setData(List<BundleRecommended> bundleRecommendedList) {
        this.bundleRecommendedList = bundleRecommendedList;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rlBackground;
        TextView tvCountryName;
        ImageView ivCountryFlag;
        LinearLayout llContacts;
        LinearLayout llMain;

        public ViewHolder(View view) {
            super(view);

            rlBackground = (RelativeLayout) view.findViewById(R.id.rl_background);
            tvCountryName = (TextView) view.findViewById(R.id.tv_country_name);
            ivCountryFlag = (ImageView) view.findViewById(R.id.iv_flag);
            llContacts = (LinearLayout) view.findViewById(R.id.ll_contacts);
            llMain = (LinearLayout) view.findViewById(R.id.ll_main);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bundle_recommended, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Every bind rebuilds the card's whole contact row from this item's user list.
        final BundleRecommended bundleRecommended = bundleRecommendedList.get(position);

        // Choose and set the background layout
        if (position % 3 == 0) { // rotate: green, gold and blue colors
            holder.rlBackground.setBackground(ctx.getResources().getDrawable(R.drawable.bg_bundle_green));
        } else if (position % 3 == 1) {
            holder.rlBackground.setBackground(ctx.getResources().getDrawable(R.drawable.bg_bundle_gold));
        } else if (position % 3 == 2) {
            holder.rlBackground.setBackground(ctx.getResources().getDrawable(R.drawable.bg_bundle_blue));
        }

        // Country Name
        holder.tvCountryName.setText(bundleRecommended.getCountry().getCountryName());
        holder.tvCountryName.setEllipsize(TextUtils.TruncateAt.END);

        // Country Flag
        final Bitmap countryBitmap = Tools.getFlagFromAssets(ctx, bundleRecommended.getCountry().getCountryName());
        if (countryBitmap != null) {
            holder.ivCountryFlag.setImageBitmap(countryBitmap);
        }

        // Recycled holders still carry the contacts of their previous item
        holder.llContacts.removeAllViews();

        // Each member of Bundle
        for (final Users users : bundleRecommended.getUsersList()) {
            // Each contact view is inflated without a parent and appended to llContacts at the end
            // of the loop, so the row gets one avatar per user in getUsersList, in list order.
            final RelativeLayout contactView = (RelativeLayout) View.inflate(ctx, R.layout.item_contact_in_bundle, null);
            final TextView txtInitials = (TextView) contactView.findViewById(R.id.txt_contact_initials);
            final RelativeLayout rlLetterLayout = (RelativeLayout) contactView.findViewById(R.id.letter_layout);
            final RoundedImageView imgUser = (RoundedImageView) contactView.findViewById(R.id.img_contact);
            // A zero border width and center crop make a loaded photo fill the rounded view with
            // no outline.
            imgUser.setBorderWidth(0f);
            imgUser.setScaleType(ImageView.ScaleType.CENTER_CROP);
            txtInitials.setText(Tools.getInitials(users.getName()));

            // A non-empty colorHex shows the initials and hides the photo. mutate() gives this
            // view its own GradientDrawable, so setting the color does not change other views that
            // share the drawable's state. The background must be a GradientDrawable for the cast
            // to succeed, and parseColor throws IllegalArgumentException on text it cannot parse.
            if (!TextUtils.isEmpty(users.getColorHex())) {
                rlLetterLayout.setVisibility(View.VISIBLE);
                imgUser.setVisibility(View.GONE);

                final GradientDrawable bgShape = (GradientDrawable) rlLetterLayout.getBackground().mutate();
                bgShape.setColor(Color.parseColor(users.getColorHex()));
                // A stroke width of 0 leaves the shape with no visible border.
                bgShape.setStroke(0, ctx.getResources().getColor(R.color.whiteBackground));
                rlLetterLayout.setBackgroundDrawable(bgShape);
            }

            // A web photo URL takes precedence over a local file path, and only one of the two is
            // loaded. On success the photo replaces the initials, while failure or cancellation
            // falls back to showing the initials.
            if (!TextUtils.isEmpty(users.getWebPhotoUrl())) {
                ImageLoader.getInstance().displayImage(users.getWebPhotoUrl(), imgUser, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        rlLetterLayout.setVisibility(View.VISIBLE);
                        imgUser.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        rlLetterLayout.setVisibility(View.GONE);
                        imgUser.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        rlLetterLayout.setVisibility(View.VISIBLE);
                        imgUser.setVisibility(View.GONE);
                    }
                });

            } else if (!TextUtils.isEmpty(users.getUserPhotoFilePath())) {
                // The local path goes to the same loader with the same visibility callbacks. When
                // there is neither a URL nor a path, no load starts and visibility stays as set
                // above.
                ImageLoader.getInstance().displayImage(users.getUserPhotoFilePath(), imgUser,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                rlLetterLayout.setVisibility(View.VISIBLE);
                                imgUser.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                rlLetterLayout.setVisibility(View.GONE);
                                imgUser.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                rlLetterLayout.setVisibility(View.VISIBLE);
                                imgUser.setVisibility(View.GONE);
                            }
                        });
            }

            holder.llContacts.addView(contactView);
        }

        holder.llMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The recommendation already carries a Country object, so it is passed as it is,
                // with no lookup in the countries array as in BundleAdapter.
                BundleForCountryActivity.startActivity(bundleRecommended.getCountry(), ctx);
            }
        });
    }

    @Override
    public int getItemCount() {
        return bundleRecommendedList.size();
    }
}
