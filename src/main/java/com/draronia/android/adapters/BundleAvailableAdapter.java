/*
 * Shows ZiptBundle items as cards with a rounded colored background, a title, minutes, a price and
 * a per-minute rate, and opens a BundleDialog for the tapped bundle. setData replaces the list and
 * refreshes. onBindViewHolder picks one of three colors by position, builds the background shape,
 * formats three value-plus-label texts with a shrunken label, and computes the rate. The card's
 * color and formatted rate are captured for each row and handed to the dialog along with the
 * bundle, fragment manager and activity.
 */
package com.draronia.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draronia.android.R;
import com.draronia.android.database.models.ZiptBundle;
import com.draronia.android.dialogs.BundleDialog;
import com.draronia.android.utils.Tools;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BundleAvailableAdapter extends RecyclerView.Adapter<BundleAvailableAdapter.ViewHolder> {

    /**
     * Starts empty so no cards show before setData; setData keeps the caller's list by reference.
     */
    List<ZiptBundle> ziptBundleList = new ArrayList<>();
    Context context;
    double rate = 0;
    FragmentManager fragmentManager;
    Activity activity;

    public BundleAvailableAdapter(Context context, FragmentManager fragmentManager, Activity activity) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.activity = activity;
    }

    public void setData(List<ZiptBundle> ziptBundleList) {
        this.ziptBundleList = ziptBundleList;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView backgroundImage;
        ImageView editOrArrow;
        TextView minutesValueTV;
        TextView priceValueTV;
        TextView titleTV;
        TextView rateValueTV;

        public ViewHolder(View view) {
            super(view);

            backgroundImage = (ImageView) view.findViewById(R.id.background_image);
            editOrArrow = (ImageView) view.findViewById(R.id.edit_or_arrow_icon);
            minutesValueTV = (TextView) view.findViewById(R.id.minutes_bundle_value_and_label);
            priceValueTV = (TextView) view.findViewById(R.id.price_bundle_value_and_label);
            rateValueTV = (TextView) view.findViewById(R.id.rate_bundle_value_and_label);
            titleTV = (TextView) view.findViewById(R.id.title_bundle_label);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bundle, parent, false);
        BundleAvailableAdapter.ViewHolder vh = new BundleAvailableAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final ZiptBundle ziptBundle = ziptBundleList.get(position);

        // Choose and set the background color
        final int colorToPass;
        // Three colors cycle by position, e.g. position 4 gives 4 % 3 = 1 and the second color;
        // colorToPass is final so the click listener can capture it.
        if (position % 3 == 0) {
            final int color = Color.parseColor("#039EEA");
            colorToPass = color;
        } else if (position % 3 == 1) {
            final int color = Color.parseColor("#AB6E12");
            colorToPass = color;
        } else {
            final int color = Color.parseColor("#48c77a");
            colorToPass = color;
        }
        // The CornerPathEffect radius is 4dp converted to pixels with the view's display metrics,
        // so the rounding keeps the same physical size on every screen density.
        ShapeDrawable shape = new ShapeDrawable(new RectShape());
        shape.getPaint().setColor(colorToPass);
        shape.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        shape.getPaint().setStrokeWidth(1);
        final float rx = 4;
        shape.getPaint().setPathEffect(new CornerPathEffect(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rx, holder.backgroundImage.getResources().getDisplayMetrics())));
        Tools.setBackgroundDrawable(holder.backgroundImage, shape);

        // Set the arrow to indicate "detail"
        holder.editOrArrow.setImageResource(R.drawable.ic_bundle_arrow_more);

        // Bundle title
        holder.titleTV.setText(ziptBundle.getName());

        // Minutes value and label
        final String minutesNumber = ziptBundle.getMinutes();
        final String minutesLabel = context.getString(R.string.keyMinutes);
        // The label follows the number directly and RelativeSizeSpan(0.6f) covers only the label's
        // characters: with minutes "100" and a three-character label, the text is six characters
        // long and the span runs from index 3 to 6.
        final String tempMinutes = String.format("%s%s", minutesNumber, minutesLabel);
        Spannable span = new SpannableString(tempMinutes);
        span.setSpan(new RelativeSizeSpan(0.6f), tempMinutes.length() - minutesLabel.length(), tempMinutes.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        holder.minutesValueTV.setText(span);

        // Price value and label
        final String priceNumber = "$" + ziptBundle.getPrice();
        final String priceLabel = context.getString(R.string.keyPrice);
        final String tempPrice = String.format("%s%s", priceNumber, priceLabel);
        Spannable spanPrice = new SpannableString(tempPrice);
        spanPrice.setSpan(new RelativeSizeSpan(0.6f), tempPrice.length() - priceLabel.length(), tempPrice.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        holder.priceValueTV.setText(spanPrice);

        // Rate value and label
        DecimalFormat df = new DecimalFormat("0.000");
        // Rate is price divided by minutes, both parsed as doubles and shown with three decimals:
        // price "5" and minutes "200" give 0.025, shown as "0.025". Text that is not a number
        // makes parseDouble throw NumberFormatException, while zero minutes yield an infinite or
        // NaN double instead of an exception.
        if (ziptBundle.getPrice() != null && ziptBundle.getMinutes() != null) {
            rate = Double.parseDouble(ziptBundle.getPrice()) / Double.parseDouble(ziptBundle.getMinutes());
            String rateLabel = context.getString(R.string.keyRatemin);
            String tempRate = String.format("%s%s", df.format(rate), rateLabel);
            Spannable spanRate = new SpannableString(tempRate);
            spanRate.setSpan(new RelativeSizeSpan(0.6f), tempRate.length() - rateLabel.length(), tempRate.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            holder.rateValueTV.setText(spanRate);
        }
        // Keep this item's rate for the dialog, the field is overwritten by later binds
        final String rateText = df.format(rate);

        // background image onClick listener
        holder.backgroundImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap builds a new dialog with a translucent, no-title theme.
                BundleDialog dialog = new BundleDialog(context, android.R.style.Theme_Translucent_NoTitleBar, colorToPass, ziptBundle, fragmentManager, rateText, activity);
                dialog.show();
            }
        });

    }

    @Override
    public int getItemCount() {
        return ziptBundleList.size();
    }
}
