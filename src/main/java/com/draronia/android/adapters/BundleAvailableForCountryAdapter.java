/*
 * Lists ZiptBundle items for a country as simple rows of minutes and dollar price, and opens a
 * BundleDialog for the tapped bundle. setData replaces the list and refreshes. onBindViewHolder
 * fills the row, computes the price-per-minute rate and captures its three-decimal text for the
 * dialog.
 */
package com.draronia.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draronia.android.R;
import com.draronia.android.database.models.ZiptBundle;
import com.draronia.android.dialogs.BundleDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BundleAvailableForCountryAdapter extends RecyclerView.Adapter<BundleAvailableForCountryAdapter.ViewHolder> {

    /**
     * Starts empty so getItemCount returns 0 before setData; setData keeps the caller's list by
     * reference.
     */
    List<ZiptBundle> ziptBundleList = new ArrayList<>();
    Context context;
    double rate = 0;
    FragmentManager fragmentManager;
    Activity activity;

    public BundleAvailableForCountryAdapter(Context context, FragmentManager fragmentManager, Activity activity) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.activity = activity;
    }

    public void setData(List<ZiptBundle> ziptBundleList) {
        this.ziptBundleList = ziptBundleList;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView minutesValueTV;
        TextView priceValueTV;
        LinearLayout llMain;

        public ViewHolder(View view) {
            super(view);
            minutesValueTV = (TextView) view.findViewById(R.id.tv_minutes);
            priceValueTV = (TextView) view.findViewById(R.id.tv_price);
            llMain = (LinearLayout) view.findViewById(R.id.ll_main);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bundle_country, parent, false);
        BundleAvailableForCountryAdapter.ViewHolder vh = new BundleAvailableForCountryAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final ZiptBundle ziptBundle = ziptBundleList.get(position);

        // Minutes value
        final String minutesNumber = ziptBundle.getMinutes();
        // Minutes are shown raw and the price only gets a dollar prefix, without the label spans
        // used in BundleAvailableAdapter.
        holder.minutesValueTV.setText(minutesNumber);

        // Price value
        final String priceNumber = "$" + ziptBundle.getPrice();
        holder.priceValueTV.setText(priceNumber);

        // Rate value
        DecimalFormat df = new DecimalFormat("0.000");
        // The rate is computed only for the dialog and is not shown in the row: price "10" over
        // minutes "250" gives 0.04, passed on as "0.040". Non-numeric text makes parseDouble throw
        // NumberFormatException.
        if (ziptBundle.getPrice() != null && ziptBundle.getMinutes() != null) {
            rate = Double.parseDouble(ziptBundle.getPrice()) / Double.parseDouble(ziptBundle.getMinutes());
        }
        // Keep this item's rate for the dialog, the field is overwritten by later binds
        final String rateText = df.format(rate);

        // item onClick listener
        holder.llMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every row opens the dialog with the same color argument, R.color.zipt, instead
                // of a position-based color.
                BundleDialog dialog = new BundleDialog(context, android.R.style.Theme_Translucent_NoTitleBar, R.color.zipt, ziptBundle, fragmentManager, rateText, activity);
                dialog.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return ziptBundleList.size();
    }
}
