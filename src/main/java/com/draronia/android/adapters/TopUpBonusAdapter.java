/*
 * Turns a top-up response into an ordered list of top-up offers, attaches store descriptions from
 * an in-app billing inventory, and binds each offer to a card with its bonus and a buy button.
 * Offer data (setData) and the inventory (updateFromGoogle) can arrive in either order: whichever
 * comes second triggers updateGoogle so that descriptions get merged. setThirdTier has to be
 * called before setData, because the tier flag is only read while rows are being filtered. Tapping
 * a card's button parses a price and opens TopUpPaymentDialog with the offer key.
 */
package com.draronia.android.adapters;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draronia.android.R;
import com.draronia.android.dialogs.TopUpPaymentDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.models.crm.InnerTopUp;
import com.draronia.android.models.crm.TopUpResponse;
import com.draronia.android.models.crm.data.TopUpResponseData;
import com.draronia.android.utils.inappbilling.Inventory;
import com.draronia.android.utils.inappbilling.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Adapter for showing Top-Up values for the user to choose.
 */
public class TopUpBonusAdapter extends RecyclerView.Adapter<TopUpBonusAdapter.ViewHolder> {

    /**
     * Rows shown by the list. The InnerTopUp objects are the ones from the response and are
     * changed in place by setData and updateGoogle.
     */
    List<InnerTopUp> data = new ArrayList<>();
    boolean isThirdTier = false;
    /**
     * Stays null until updateFromGoogle receives a non-empty SKU map.
     */
    Inventory inv;
    BaseActivity activity;

    public TopUpBonusAdapter(BaseActivity activity){
        this.activity = activity;
    }

    public void setThirdTier(boolean isThirdTier){
        this.isThirdTier = isThirdTier;
    }

    /**
     * Tags each of the five offers with a key and a dollar value (3, 5, 10, 25, 50). Featured
     * offers come first, then the rest, each group in key order. For example, if only top_up_3 is
     * featured, the order is 3, 1, 2, 4, 5. Without the third tier, top_up_1 is then dropped,
     * giving 3, 2, 4, 5. A null result or null data adds nothing.
     */
    public void setData(TopUpResponseData result) {
        List<InnerTopUp> newData = new ArrayList<>();
        if(result!= null && result.data != null) {
            TopUpResponse res = result.data;
            InnerTopUp top1 = res.top_up_1;
            top1.setTopUpKey("top_up_1");
            top1.setTopUpValue(3.0);
            if (top1.isFeatured()) {
                newData.add(top1);
            }
            InnerTopUp top2 = res.top_up_2;
            top2.setTopUpKey("top_up_2");
            top2.setTopUpValue(5.0);
            if (top2.isFeatured()) {
                newData.add(top2);
            }
            InnerTopUp top3 = res.top_up_3;
            top3.setTopUpKey("top_up_3");
            top3.setTopUpValue(10.0);
            if (top3.isFeatured()) {
                newData.add(top3);
            }
            InnerTopUp top4 = res.top_up_4;
            top4.setTopUpKey("top_up_4");
            top4.setTopUpValue(25.0);
            if (top4.isFeatured()) {
                newData.add(top4);
            }
            InnerTopUp top5 = res.top_up_5;
            top5.setTopUpKey("top_up_5");
            top5.setTopUpValue(50.0);
            if (top5.isFeatured()) {
                newData.add(top5);
            }
            if (!top1.isFeatured()) {
                newData.add(top1);
            }
            if (!top2.isFeatured()) {
                newData.add(top2);
            }
            if (!top3.isFeatured()) {
                newData.add(top3);
            }
            if (!top4.isFeatured()) {
                newData.add(top4);
            }
            if (!top5.isFeatured()) {
                newData.add(top5);
            }
        }
        if(!newData.isEmpty()){
            for(InnerTopUp in : newData){
                // top_up_1 is kept only for third-tier users.
                if(isThirdTier || !"top_up_1".equals(in.getTopUpKey())) {
                    data.add(in);
                }
            }
            // The inventory may already have arrived, so descriptions are merged at once in that
            // case.
            if(inv != null){
                updateGoogle();
            }
            notifyDataSetChanged();
        }
    }

    public void updateFromGoogle(Inventory inv){
        // A null or empty inventory is ignored, so an inventory stored earlier is kept.
        if(inv != null && !inv.getSkuMap().isEmpty()) {
            this.inv = inv;
            if(!data.isEmpty()){
                updateGoogle();
            }
        }
    }

    /**
     * Matches each SKU id against the offer keys; for example, SKU "top_up_3" gives its store
     * description to the offer keyed "top_up_3". Offers with no matching SKU keep an empty
     * description.
     */
    private void updateGoogle() {
        for (Map.Entry<String, SkuDetails> entry : inv.getSkuMap().entrySet()) {
            String key = entry.getKey();
            SkuDetails value = entry.getValue();
            for(InnerTopUp in : data){
                if(key.equals(in.getTopUpKey())) {
                    in.setGoogleDescription(value.getDescription());
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_top_up_bonus, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final InnerTopUp item = data.get(position);
        // Card background colour depends only on the row position, for the first six rows.
        if(position == 0){
            holder.rlItemBg.setBackgroundColor(ContextCompat.getColor(holder.rlItemBg.getContext(), R.color.zipt));
        } else if(position == 1){
            holder.rlItemBg.setBackgroundColor(ContextCompat.getColor(holder.rlItemBg.getContext(), R.color.contact_rose));
        } else if(position == 2){
            holder.rlItemBg.setBackgroundColor(ContextCompat.getColor(holder.rlItemBg.getContext(), R.color.contact_green));
        } else if(position == 3){
            holder.rlItemBg.setBackgroundColor(ContextCompat.getColor(holder.rlItemBg.getContext(), R.color.contact_blue));
        } else if(position == 4){
            holder.rlItemBg.setBackgroundColor(ContextCompat.getColor(holder.rlItemBg.getContext(), R.color.offerwall_bg));
        } else if(position == 5){
            holder.rlItemBg.setBackgroundColor(ContextCompat.getColor(holder.rlItemBg.getContext(), R.color.blue_support_conversation));
        }
        if(item.best_deal == 1){
            holder.ivPopular.setVisibility(View.VISIBLE);
        }
        else{
            holder.ivPopular.setVisibility(View.INVISIBLE);
        }
        holder.tvPercent.setText(String.format(Locale.getDefault(), "%s%%", String.valueOf(item.initiator.amountPercentage)));
        // Bonus amount is the offer value times its percentage. For example, value 10.0 at 20%
        // gives 10.0 × 0.20 = 2.0, shown as "$2.00".
        double bonusPercent =  item.getTopUpValue() * (item.initiator.amountPercentage / 100.0);
        holder.tvBonusLabel.setText(String.format(Locale.getDefault(), "$%.2f", bonusPercent));
        // Until the store description is known, the label shows a wait text. The tag stores the
        // price as "$%.2f", for example "$10.00". The click handler reads this tag back.
        if(TextUtils.isEmpty(item.getGoogleDescription())){
            holder.tvTopUpWhiteLabel.setText(R.string.keyPleaseWait);
            holder.tvTopUpWhiteLabel.setTag(String.format(Locale.getDefault(), "$%.2f", item.getTopUpValue()));
        }
        else{
            holder.tvTopUpWhiteLabel.setText(item.getGoogleDescription());
            // With "$%s" the tag holds the raw double text, for example "$10.0".
            holder.tvTopUpWhiteLabel .setTag(String.format(Locale.getDefault(), "$%s", item.getTopUpValue()));
        }
        holder.btTopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float topUpValue = 0;
                if(!TextUtils.isEmpty(item.getGoogleValue())) {
                    try {
                        // Removing "$" and turning a comma into a dot lets locale-formatted text
                        // such as "$10,00" parse as 10.00.
                        topUpValue = Float.parseFloat(item.getGoogleValue().replace("$", "").replace(",", "."));
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                    }
                }
                else{
                    try {
                        topUpValue = Float.parseFloat(holder.tvTopUpWhiteLabel.getTag().toString().replace("$", "").replace(",", "."));
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                    }
                }
                // A zero value means nothing could be parsed, and then no payment dialog is
                // opened.
                if(topUpValue != 0){
                    TopUpPaymentDialog.getInstance(item.getTopUpKey(), topUpValue, activity);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rlItemBg;
        ImageView ivPopular;
        Button btTopUp;
        TextView tvBonusLabel;
        TextView tvTopUpWhiteLabel;
        TextView tvPercent;

        public ViewHolder(View view) {
            super(view);

            this.rlItemBg = (RelativeLayout) view.findViewById(R.id.rl_whole_item_bg);
            this.ivPopular = (ImageView) view.findViewById(R.id.iv_most_popular_1);
            this.btTopUp = (Button) view.findViewById(R.id.bt_top_up_1);
            this.tvBonusLabel = (TextView) view.findViewById(R.id.tv_label_1);
            this.tvTopUpWhiteLabel = (TextView) view.findViewById(R.id.tv_label_white_bg_1);
            this.tvPercent = (TextView) view.findViewById(R.id.tv_percent_1);
        }
    }

}
