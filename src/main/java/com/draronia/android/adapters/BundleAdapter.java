/*
 * Shows ZiptBundle items as cards with a rotating background, the bundle name, a flag, minutes and
 * a dollar price, and opens BundleForCountryActivity for the bundle's country when a card is
 * tapped. setData swaps in a whole list and refreshes, onCreateViewHolder inflates
 * item_bundle_popular, and onBindViewHolder fills a row and attaches the tap handler. The tap
 * handler matches the bundle's country against the countries_phone_iso string array to build the
 * Country passed to the activity.
 */
package com.draronia.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draronia.android.BundleForCountryActivity;
import com.draronia.android.R;
import com.draronia.android.database.models.ZiptBundle;
import com.draronia.android.models.Country;
import com.draronia.android.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class BundleAdapter extends RecyclerView.Adapter<BundleAdapter.ViewHolder> {

    /**
     * Starts empty, so getItemCount returns 0 until setData runs; setData keeps the caller's list
     * by reference rather than copying it.
     */
    List<ZiptBundle> ziptBundleList = new ArrayList<>();
    Context context;
    double rate = 0;
    FragmentManager fragmentManager;
    Activity activity;

    public BundleAdapter(Context context, FragmentManager fragmentManager, Activity activity) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.activity = activity;
    }

    public void setData(List<ZiptBundle> ziptBundleList) {
        this.ziptBundleList = ziptBundleList;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rlBackground;
        TextView minutesValueTV;
        TextView priceValueTV;
        TextView countryName;
        ImageView imgFlag;
        LinearLayout llMain;

        public ViewHolder(View view) {
            super(view);

            rlBackground = (RelativeLayout) view.findViewById(R.id.rl_background);
            minutesValueTV = (TextView) view.findViewById(R.id.tv_minutes);
            priceValueTV = (TextView) view.findViewById(R.id.tv_price);
            countryName = (TextView) view.findViewById(R.id.tv_country_name);
            imgFlag = (ImageView) view.findViewById(R.id.iv_flag);
            llMain = (LinearLayout) view.findViewById(R.id.ll_main);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bundle_popular, parent, false);
        BundleAdapter.ViewHolder vh = new BundleAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final ZiptBundle ziptBundle = ziptBundleList.get(position);

        // Choose and set the background layout
        if (position % 6 == 0) {
            holder.rlBackground.setBackground(context.getResources().getDrawable(R.drawable.bg_bundle_pink));
        } else if (position % 6 == 1) {
            holder.rlBackground.setBackground(context.getResources().getDrawable(R.drawable.bg_bundle_purple));
        } else if (position % 6 == 2) {
            holder.rlBackground.setBackground(context.getResources().getDrawable(R.drawable.bg_bundle_turquoise));
        } else if (position % 6 == 3) {
            holder.rlBackground.setBackground(context.getResources().getDrawable(R.drawable.bg_bundle_green));
        } else if (position % 6 == 4) {
            holder.rlBackground.setBackground(context.getResources().getDrawable(R.drawable.bg_bundle_gold));
        } else if (position % 6 == 5) {
            holder.rlBackground.setBackground(context.getResources().getDrawable(R.drawable.bg_bundle_blue));
        }

        // Bundle name
        holder.countryName.setText(ziptBundle.getName());

        // Country Flag
        Bitmap bitmapFlagFromAssets = Tools.getFlagFromAssetsByISO(context, ziptBundle.getFlagCountryISO());
        // If the ISO lookup finds nothing, the flag is looked up by country instead. If both
        // return null, the image view is cleared.
        if (bitmapFlagFromAssets == null) {
            bitmapFlagFromAssets = Tools.getFlagFromAssets(context, ziptBundle.getCountry());
        }
        if (bitmapFlagFromAssets != null) {
            holder.imgFlag.setImageBitmap(bitmapFlagFromAssets);
        } else {
            holder.imgFlag.setImageDrawable(null);
        }

        // Minutes value
        String minutesNumber = ziptBundle.getMinutes();
        holder.minutesValueTV.setText(minutesNumber);

        // Price value
        String priceNumber = "$" + ziptBundle.getPrice();
        holder.priceValueTV.setText(priceNumber);

        holder.llMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each entry of countries_phone_iso is split on commas, and fields 0, 1 and 2 feed
                // the Country constructor, so a matching entry needs at least three fields.
                String[] countryEntries = context.getResources().getStringArray(R.array.countries_phone_iso);
                for (String entry : countryEntries) {
                    final String[] fields = entry.split(",");
                    // The comparison is case-insensitive and the first matching entry wins.
                    // Because contains also covers equality and startsWith, an entry whose first
                    // field merely contains the bundle's country, such as "North X" for "X", is
                    // taken if it comes earlier in the array. If no entry matches, the tap does
                    // nothing.
                    if(fields[0].toLowerCase().equals(ziptBundle.getCountry().toLowerCase())
                            || fields[0].toLowerCase().startsWith(ziptBundle.getCountry().toLowerCase())
                            || fields[0].toLowerCase().contains(ziptBundle.getCountry().toLowerCase())) {
                        Country country = new Country(fields[0], fields[1], fields[2]);
                        // The activity is started with the adapter's context, and the loop stops
                        // after the first match.
                        BundleForCountryActivity.startActivity(country, context);
                        break;
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return ziptBundleList.size();
    }
}
