/*
 * Lists the area codes of one country in a RecyclerView and reports the chosen code through a
 * callback. The constructor copies that country's label-to-number entries from
 * Const.AreaCodes.AREA_CODES into AreaCodeModel items. Each bound row shows a label, and tapping
 * its button passes that row's number to the OnAreaCodeClick listener.
 */
package com.draronia.android.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.draronia.android.R;
import com.draronia.android.models.AreaCodeModel;
import com.draronia.android.utils.Const;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AreaCodesAdapter extends RecyclerView.Adapter<AreaCodesAdapter.ViewHolder> {

    private List<AreaCodeModel> data = new ArrayList<>();

    private OnAreaCodeClick listener;

    /**
     * countryIso must not be null, since equals is called on it; an ISO with no key in the map
     * leaves the list empty, so getItemCount returns 0.
     */
    public AreaCodesAdapter(String countryIso, OnAreaCodeClick listener) {

        for (Map.Entry<String, Map<String,String>> entry : Const.AreaCodes.AREA_CODES.entrySet()) {
            final String key = entry.getKey();
            if (countryIso.equals(key)) {
                final Map<String,String> content = entry.getValue();
                // Rows follow the inner map's iteration order, with the map key as the label and
                // the value as the number handed to the callback.
                for (Map.Entry<String, String> entryMap : content.entrySet()) {
                    String label = entryMap.getKey();
                    String number = entryMap.getValue();

                    AreaCodeModel model = new AreaCodeModel(number, label);

                    data.add(model);
                }

                // Only the first matching country key is read, so the scan stops here.
                break;
            }
        }

        this.listener = listener;
    }

    @Override
    public AreaCodesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_area_code, parent, false);
        AreaCodesAdapter.ViewHolder vh = new AreaCodesAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final AreaCodesAdapter.ViewHolder holder, int position) {

        final AreaCodeModel item = data.get(position);

        holder.tvAreaCode.setText(item.getLabel());

        holder.btItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null listener the button does nothing; the captured item makes each row
                // report its own number, and every bind replaces the holder's previous click
                // listener.
                if(listener != null) {
                    listener.onAreaCodeClick(item.getNumber());
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvAreaCode;
        Button btItem;

        public ViewHolder(View view) {
            super(view);
            tvAreaCode = (TextView) view.findViewById(R.id.tv_area_code);
            btItem = (Button) view.findViewById(R.id.bt_item);
        }
    }

    public interface OnAreaCodeClick {
        public void onAreaCodeClick(String number);
    }
}
