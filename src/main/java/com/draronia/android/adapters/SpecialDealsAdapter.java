/*
 * Shows one fixed card whose background is a filled rectangle with rounded corners, built in code
 * and applied through Tools.setBackgroundDrawable.
 */
package com.draronia.android.adapters;

import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.draronia.android.R;
import com.draronia.android.utils.Tools;

public class SpecialDealsAdapter extends RecyclerView.Adapter<SpecialDealsAdapter.ViewHolder> {


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_discover_special_deals, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Colour is picked by position: 1 gets the second colour, any other position the first.
        // With getItemCount fixed at 1, only position 0 is ever bound.
        int color = Color.parseColor("#48c77a");
        if (position == 1) {
            color = Color.parseColor("#e470d8");
        }
        ShapeDrawable sd = new ShapeDrawable(new RectShape());
        sd.getPaint().setColor(color);
        sd.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        // The 1-pixel stroke is painted in the fill colour. The corner radius set next is 4dp
        // converted for the screen density, e.g. 8 px at density 2.
        sd.getPaint().setStrokeWidth(1);

        //round corners
        sd.getPaint().setPathEffect(new CornerPathEffect(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, holder.backgroundImage.getResources().getDisplayMetrics())));

        Tools.setBackgroundDrawable(holder.backgroundImage, sd);

    }

    @Override
    public int getItemCount() {
        // Fixed count, independent of any data.
        return 1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView backgroundImage;

        public ViewHolder(View v) {
            super(v);
            backgroundImage = (ImageView) v.findViewById(R.id.background_image);
        }
    }
}
