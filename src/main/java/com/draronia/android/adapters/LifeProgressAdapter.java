/*
 * Shows a caller-supplied list of progress items as rows with an animated circular bar, switching
 * a row to a finished look when its progress is exactly 100. setProgress must be called before the
 * list is shown, because getItemCount reads the size of that list. setProgress only stores the
 * list and does not notify the view. Taps are routed by position to the invite dialog, the top-up
 * screen or the bundles screen.
 */
package com.draronia.android.adapters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draronia.android.BundlesActivity;
import com.draronia.android.R;
import com.draronia.android.TopUpActivity;
import com.draronia.android.dialogs.InviteMoreDialog;
import com.draronia.android.models.LifeProgress;

import java.util.List;

public class LifeProgressAdapter extends RecyclerView.Adapter<LifeProgressAdapter.LifeViewHolder> {
    /**
     * Null until setProgress is called. The caller's list is used as it is, not copied.
     */
    List<LifeProgress> progress;
    Context context;
    FragmentManager fm;

    public LifeProgressAdapter(Context context, FragmentManager fm) {
        this.context = context;
        this.fm = fm;
    }

    public void setProgress(List<LifeProgress> progress) {
        this.progress = progress;
    }

    public class LifeViewHolder extends RecyclerView.ViewHolder {
        TextView primaryText;
        TextView secondaryText;
        ImageView mainImage;
        ProgressBar progressBar;
        TextView dollarText;
        RelativeLayout item;
        /**
         * Default image and colors captured from the inflated layout, so the unfinished branch can
         * restore them on a recycled holder.
         */
        Drawable defaultImage;
        ColorStateList defaultPrimaryColors;
        ColorStateList defaultDollarColors;

        LifeViewHolder(View itemView) {
            super(itemView);
            primaryText = (TextView) itemView.findViewById(R.id.primaryText);
            secondaryText = (TextView) itemView.findViewById(R.id.secondaryText);
            mainImage = (ImageView) itemView.findViewById(R.id.mainImage);
            progressBar = (ProgressBar) itemView.findViewById(R.id.circularProgressBar);
            dollarText = (TextView) itemView.findViewById(R.id.dollarText);
            item = (RelativeLayout) itemView.findViewById(R.id.item);
            defaultImage = mainImage.getDrawable();
            defaultPrimaryColors = primaryText.getTextColors();
            defaultDollarColors = dollarText.getTextColors();

        }
    }

    @Override
    public LifeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_life_recycler_view, parent, false);
        LifeViewHolder vh = new LifeViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(LifeViewHolder holder, final int position) {
        // Animates the bar from 0 to the item's progress over two seconds on each bind, even when
        // the bar is then hidden.
        ObjectAnimator animation = ObjectAnimator.ofInt(holder.progressBar, "progress", 0, progress.get(position).progressNum);
        animation.setDuration(2000);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
        // Only exactly 100 counts as finished, so 99 or 101 both keep the bar visible.
        if (progress.get(position).progressNum == 100) {
            holder.progressBar.setVisibility(View.INVISIBLE);
            // A finished row replaces its main image with the done badge; the else branch puts the
            // default image back.
            holder.mainImage.setImageResource(R.drawable.img_invite_done_notification);
            holder.primaryText.setTextColor(context.getResources().getColor(R.color.tw__solid_white));
            holder.dollarText.setTextColor(context.getResources().getColor(R.color.dollar_text));
        } else {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.mainImage.setImageDrawable(holder.defaultImage);
            holder.primaryText.setTextColor(holder.defaultPrimaryColors);
            holder.dollarText.setTextColor(holder.defaultDollarColors);
        }

        // Captures the bound position. Positions 0, 2 and 3 have actions, while position 1 and any
        // position past 3 do nothing.
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position == 0) {
                    InviteMoreDialog dialogMore = new InviteMoreDialog();
                    dialogMore.InviteMoreDialog(false, "", null);
                    dialogMore.show(fm, context.getResources().getString(
                            R.string.invite_more_dialog));
                } else if (position == 2) {
                    context.startActivity(new Intent(context, TopUpActivity.class));
                } else if (position == 3) {
                    context.startActivity(new Intent(context, BundlesActivity.class));
                }
            }
        });


        // The texts are set on each bind, so a reused row shows the current item's strings.
        holder.primaryText.setText(progress.get(position).primaryText);
        holder.secondaryText.setText(progress.get(position).secondaryText);
    }

    @Override
    public int getItemCount() {
        return progress.size();
    }
}
