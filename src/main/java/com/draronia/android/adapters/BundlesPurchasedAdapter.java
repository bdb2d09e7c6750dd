/*
 * Binds a list of purchased bundles to RecyclerView rows inflated from item_bundle_purchased.
 * setData replaces the list and triggers a full rebind. onBindViewHolder then reads the bundle at
 * each position and fills the row with a background chosen by position, the country name and flag,
 * total and remaining minutes and the price. ViewHolder looks up its views once when a row is
 * created, so binding only sets values.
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

import com.draronia.android.R;
import com.draronia.android.database.models.ZiptBundle;
import com.draronia.android.utils.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the bundles purchased list
 */
public class BundlesPurchasedAdapter extends RecyclerView.Adapter<BundlesPurchasedAdapter.ViewHolder> {
	Context context;
	Activity activity;
	/**
	 * Starts empty so the list shows no rows until setData is called.
	 */
	List<ZiptBundle> ziptBundleList = new ArrayList<ZiptBundle>();
	double rate = 0d;
	FragmentManager fragmentManager;

	public BundlesPurchasedAdapter(Context context, FragmentManager fragmentManager, Activity activity) {
		this.context = context;
		this.fragmentManager = fragmentManager;
		this.activity = activity;
	}

	/**
	 * The list is kept by reference, not copied, and every row is rebound after the swap.
	 */
	public void setData(List<ZiptBundle> ziptBundleList) {
		this.ziptBundleList = ziptBundleList;
		notifyDataSetChanged();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R
						.layout.item_bundle_purchased,
				viewGroup, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int i) {
		final  ZiptBundle ziptBundle = ziptBundleList.get(i);

		// Backgrounds repeat every six rows by position, so rows 0 and 6 are pink and row 7 (7 % 6
		// = 1) is purple. The branches cover every remainder from 0 to 5, so each bind replaces a
		// recycled holder's background.
		if (i % 6 == 0) {
			viewHolder.rlBackground.setBackground(context.getResources().getDrawable(R.drawable
					.bg_bundle_pink));
		} else if (i % 6 == 1) {
			viewHolder.rlBackground.setBackground(context.getResources().getDrawable(R.drawable
					.bg_bundle_purple));
		} else if (i % 6 == 2) {
			viewHolder.rlBackground.setBackground(context.getResources().getDrawable(R.drawable
					.bg_bundle_turquoise));
		} else if (i % 6 == 3) {
			viewHolder.rlBackground.setBackground(context.getResources().getDrawable(R.drawable
					.bg_bundle_green));
		} else if (i % 6 == 4) {
			viewHolder.rlBackground.setBackground(context.getResources().getDrawable(R.drawable
					.bg_bundle_gold));
		} else if (i % 6 == 5) {
			viewHolder.rlBackground.setBackground(context.getResources().getDrawable(R.drawable
					.bg_bundle_blue));
		}

		viewHolder.countryName.setText(ziptBundle.getCountry()); // set country name
		// The flag is looked up by ISO code first and, only when that yields no bitmap, by country
		// name.
		Bitmap flag = Tools.getFlagFromAssetsByISO(context, ziptBundle.getFlagCountryISO());
		if (flag == null) {
			flag = Tools.getFlagFromAssets(context, ziptBundle.getCountry());
		}
		// When neither lookup finds a flag, the image is cleared, so a recycled holder
		// does not keep the previous row's flag.
		if (flag != null) {
			viewHolder.imgFlag.setImageBitmap(flag); // set country flag
		} else {
			viewHolder.imgFlag.setImageDrawable(null);
		}
		// Minute counts are shown as the raw strings from the bundle, with no formatting or units
		// added.
		String minutesTotalNumber = ziptBundle.getMinutes();
		viewHolder.minutesTotalValueTV.setText(minutesTotalNumber); // set minutes total
		String minutesRemainingNumber = ziptBundle.getBalance();
		viewHolder.minutesRemainingValueTV.setText(minutesRemainingNumber); // set minutes
		// remaining
		String priceNumber =  "$" + ziptBundle.getPrice();
		viewHolder.priceValueTV.setText(priceNumber); // set price
	}

	@Override
	public int getItemCount() {
		return ziptBundleList.size();
	}


	/**
	 * A non-static inner class, so each holder keeps a reference to its adapter.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {

		RelativeLayout rlBackground;
		TextView countryName;
		ImageView imgFlag;
		TextView minutesTotalValueTV;
		TextView minutesRemainingValueTV;
		TextView priceValueTV;
		LinearLayout llMain;


		public ViewHolder(View itemView) {
			super(itemView);

			// Views are found once per created row and reused on every later bind of that holder.
			rlBackground = (RelativeLayout) itemView.findViewById(R.id.rl_background);
			countryName = (TextView) itemView.findViewById(R.id.tv_country_name);
			imgFlag = (ImageView) itemView.findViewById(R.id.img_flag);
			minutesTotalValueTV = (TextView) itemView.findViewById(R.id.tv_minutes_total);
			minutesRemainingValueTV = (TextView) itemView.findViewById(R.id.tv_minutes_remaining);
			priceValueTV = (TextView) itemView.findViewById(R.id.tv_price);
			llMain = (LinearLayout) itemView.findViewById(R.id.ll_main);
		}
	}
}
