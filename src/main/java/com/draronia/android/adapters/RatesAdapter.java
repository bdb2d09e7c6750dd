/*
 * Lists countries from comma-separated strings, by default the countries_phone_iso resource array,
 * showing each country's name and dialling code. A tap sends an analytics event, shows a pressed
 * overlay on the row and opens SingleRateActivity for that country. A Handler hides the overlay
 * again one second later.
 */
package com.draronia.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.draronia.android.R;
import com.draronia.android.SingleRateActivity;
import com.draronia.android.ZiptApp;

import java.util.HashMap;
import java.util.Map;

public class RatesAdapter extends RecyclerView.Adapter<RatesAdapter.ViewHolder> {

    /**
     * Each entry is split on commas; field 0 is the shown name and field 2 the calling code, so
     * every entry needs at least three fields.
     */
    private String[] mCountryArray;
    private Context ctx;

    public RatesAdapter(Context context) {
        mCountryArray = context.getResources().getStringArray(R.array.countries_phone_iso);
        ctx = context;
    }

    /**
     * Replaces the array by reference and redraws all rows.
     */
    public void updateData(String[] countryArray) {
        mCountryArray = countryArray;
        notifyDataSetChanged();
    }

    @Override
    public RatesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_rate, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RatesAdapter.ViewHolder holder, int position) {
        // Overlay views are hidden on bind so a recycled row does not keep a pressed look.
        holder.viewForClickState.setVisibility(View.INVISIBLE);
        holder.leftView.setVisibility(View.INVISIBLE);

        String[] splited = mCountryArray[position].split(",");

        final String countryName = splited[0];
        // Example: an entry whose third field is 44 shows +44.
        final String countryCode = "+" + splited[2];

        holder.countryName.setText(countryName);
        holder.countryCode.setText(countryCode);

        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ZiptApp.tracker().send(new HitBuilders.EventBuilder("Rates", "Checked Rates for Country").build());

                holder.viewForClickState.setVisibility(View.VISIBLE);
                holder.leftView.setVisibility(View.VISIBLE);
                Map<String, String> param = new HashMap<String, String>();
                param.put("To", countryName);
                param.put("From", ZiptApp.getSharedPreferences().getCustomString("MyCountryRegionCode"));
                // Casts ctx to Activity, so the adapter must be built with an Activity context.
                SingleRateActivity.StartActivity(countryName, countryCode, (Activity) ctx);

                // new Handler() binds to the looper of the calling thread, the main thread for
                // click callbacks; after 1000 ms it hides the overlay views on this holder.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            holder.viewForClickState.setVisibility(View.INVISIBLE);
                            holder.leftView.setVisibility(View.INVISIBLE);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, 1000);

            }
        });
    }

    @Override
    public int getItemCount() {
        return mCountryArray.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView countryName;
        TextView countryCode;
        View viewForClickState;
        View leftView;
        RelativeLayout contentView;

        public ViewHolder(View v) {
            super(v);
            countryName = (TextView) v.findViewById(R.id.country_name);
            countryCode = (TextView) v.findViewById(R.id.country_code);
            viewForClickState = v.findViewById(R.id.view_for_clickState);
            leftView = v.findViewById(R.id.leftView);
            contentView = (RelativeLayout) v.findViewById(R.id.content_view);

        }
    }
}
