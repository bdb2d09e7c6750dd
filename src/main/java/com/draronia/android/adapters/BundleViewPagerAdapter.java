/*
 * Supplies the pages of a ViewPager, one per bundle in the held list, each built from the
 * item_discover_latest_bundle layout. setZiptBundles swaps in a new list and asks the pager to
 * refresh, and getCount and instantiateItem then read that same list by position. Each page is a
 * rounded turquoise card showing the bundle name and up to three figures (minutes, price and price
 * per minute). In each figure the trailing label is drawn smaller than the number. Tapping a page
 * opens BundlesActivity.
 */
package com.draronia.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.v4.view.PagerAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draronia.android.BundlesActivity;
import com.draronia.android.R;
import com.draronia.android.database.models.ZiptBundle;
import com.draronia.android.utils.Tools;
import com.draronia.android.views.fonts.TextViewHelveticaThin;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter showing bundles
 */
public class BundleViewPagerAdapter extends PagerAdapter {
	Context context;
	/**
	 * Starts empty so getCount returns zero before any data is set.
	 */
	List<ZiptBundle> ziptBundles = new ArrayList<ZiptBundle>();
	LayoutInflater inflater;


	public BundleViewPagerAdapter(Context context) {
		this.context = context;
	}

	public List<ZiptBundle> getZiptBundles() {
		return this.ziptBundles;
	}

	/**
	 * The list is kept by reference; later changes to it need another call here (or
	 * notifyDataSetChanged) or the pager's count falls out of step.
	 */
	public void setZiptBundles(List<ZiptBundle> ziptBundles) {
		this.ziptBundles = ziptBundles;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return ziptBundles.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are keyed by their own root view, since instantiateItem returns the same view it
		// adds to the container.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View itemView = LayoutInflater.from(container.getContext())
				.inflate(R.layout.item_discover_latest_bundle, container, false);

		TextViewHelveticaThin tvTitle = (TextViewHelveticaThin) itemView.findViewById(R.id.bundleTitle);
		TextView tvMinutes = (TextView) itemView.findViewById(R.id.twMinutes);
		TextView tvPrice = (TextView) itemView.findViewById(R.id.twPrice);
		TextView tvRate = (TextView) itemView.findViewById(R.id.twRate);
		ImageView backgroundImage = (ImageView) itemView.findViewById(R.id.background_image);

		int color = Color.parseColor("#00C9D0");
		ShapeDrawable drawable = new ShapeDrawable(new RectShape());
		drawable.getPaint().setColor(color);
		drawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		drawable.getPaint().setStrokeWidth(1);
		// The corner radius is 4 dp converted to pixels for the current screen, e.g. 8 px at a
		// display density of 2.
		drawable.getPaint().setPathEffect(new CornerPathEffect(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				4, backgroundImage.getResources().getDisplayMetrics())));
		Tools.setBackgroundDrawable(backgroundImage, drawable);

		ZiptBundle ziptBundle = ziptBundles.get(position);

		tvTitle.setText(ziptBundle.getName());

		String minutesNumber = ziptBundle.getMinutes();
		String minutesLabel = context.getString(R.string.keyMinutes);

		// The label follows the number directly, so with minutes "100" and a label of length L the
		// span covers only the last L characters and shrinks just the label to 60% size.
		String tempMinutes = String.format("%s%s", minutesNumber, minutesLabel);
		Spannable span = new SpannableString(tempMinutes);
		span.setSpan(new RelativeSizeSpan(0.6f), tempMinutes.length() - minutesLabel.length(), tempMinutes.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE); // set size
		tvMinutes.setText(span);

		// The dollar sign is part of the number portion, so it stays at full size.
		String priceNumber = "$" + ziptBundle.getPrice();
		String priceLabel = context.getString(R.string.keyPrice);

		String tempPrice = String.format("%s%s", priceNumber, priceLabel);
		Spannable spanPrice = new SpannableString(tempPrice);
		spanPrice.setSpan(new RelativeSizeSpan(0.6f), tempPrice.length() - priceLabel.length(), tempPrice.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE); // set size
		tvPrice.setText(spanPrice);

		// Rate is price divided by minutes, formatted with exactly three decimals and no forced
		// leading digit: price "5.00" over minutes "100" gives 0.05, shown as ".050". Without
		// minutes the rate view keeps the text of the freshly inflated layout.
		if (ziptBundle.getMinutes() != null) {
			double rate = Double.parseDouble(ziptBundle.getPrice()) / Double.parseDouble(ziptBundle.getMinutes());
			DecimalFormat df = new DecimalFormat("#.000");

			String rateLabel = context.getString(R.string.keyRatemin);

			String tempRate = String.format("%s%s", df.format(rate), rateLabel);
			Spannable spanRate = new SpannableString(tempRate);
			spanRate.setSpan(new RelativeSizeSpan(0.6f), tempRate.length() - rateLabel.length(), tempRate.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE); // set size
			tvRate.setText(spanRate);
		}

		// The page must be added to the container here; the pager only receives the returned
		// object.
		container.addView(itemView);

		itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every page opens the same activity; no bundle data is passed in the intent.
				context.startActivity(new Intent(context, BundlesActivity.class));

			}
		});

		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the page view that instantiateItem returned; the cast requires the layout's root
		// to be a RelativeLayout.
		container.removeView((RelativeLayout) object);
	}

}
