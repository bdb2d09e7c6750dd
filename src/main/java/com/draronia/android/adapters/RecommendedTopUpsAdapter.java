/*
 * Pages a list of SpecialDeal items in a ViewPager, inflating one card per page. Each card takes
 * its background colour, icon, title, text, two price lines and click listener from the deal.
 * Fields left at -1 or empty fall back to a default or hide their view. Pages are added to the
 * container in instantiateItem and removed in destroyItem, and each inflated view is itself the
 * page key.
 */
package com.draronia.android.adapters;

import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.draronia.android.R;
import com.draronia.android.models.SpecialDeal;
import com.draronia.android.views.fonts.TextViewHelveticaBold;
import com.draronia.android.views.fonts.TextViewHelveticaRegular;

import java.util.List;

public class RecommendedTopUpsAdapter extends PagerAdapter {

    /**
     * Held by reference; getCount reads its size on every call.
     */
    List<SpecialDeal> data;

    public RecommendedTopUpsAdapter(List<SpecialDeal> specialDeals) {
        data = specialDeals;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the key, so a page matches only by identity.
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final View itemView = LayoutInflater.from(container.getContext())
                .inflate(R.layout.item_recomended_top_up, container, false);

        final SpecialDeal item = data.get(position);
        // color and specialIcon are resource ids with -1 meaning unset; the colour falls back to
        // R.color.zipt and the icon keeps what the layout defines.
        int color = R.color.zipt;
        if (item.color != -1) {
            color = item.color;
        }
        itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), color));
        ImageView specialIcon = (ImageView) itemView.findViewById(R.id.special_icon);
        if (item.specialIcon != -1) {
            specialIcon.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), item.specialIcon));
        }
        TextViewHelveticaBold title = (TextViewHelveticaBold) itemView.findViewById(R.id.title);
        if (!TextUtils.isEmpty(item.title)) {
            title.setText(item.title);
        } else {
            // Each page is freshly inflated, so hiding a view needs no matching reset.
            title.setVisibility(View.GONE);
        }
        TextViewHelveticaRegular text = (TextViewHelveticaRegular) itemView.findViewById(R.id.text);
        if (!TextUtils.isEmpty(item.text)) {
            text.setText(item.text);
        } else {
            text.setVisibility(View.GONE);
        }

        LinearLayout llPrices = (LinearLayout) itemView.findViewById(R.id.ll_three_txt);
        // The price row shows only when txt1 is non-empty; txt2 is set with it without its own
        // check.
        if (!TextUtils.isEmpty(item.txt1)) {
            llPrices.setVisibility(View.VISIBLE);
            TextViewHelveticaRegular text1 = (TextViewHelveticaRegular) itemView.findViewById(R.id.text1);
            text1.setText(item.txt1);
            TextViewHelveticaRegular text2 = (TextViewHelveticaRegular) itemView.findViewById(R.id.text2);
            text2.setText(item.txt2);
        } else {
            llPrices.setVisibility(View.GONE);
        }
        Button wholeItem = (Button) itemView.findViewById(R.id.btn_whole_item);
        // A null listener leaves the button with no click handler.
        wholeItem.setOnClickListener(item.listener);

        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the layout's root view to be a RelativeLayout.
        container.removeView((RelativeLayout) object);
    }
}
