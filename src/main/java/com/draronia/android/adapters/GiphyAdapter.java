/*
 * Shows a list of animated GIF thumbnails, each loaded with Glide into an image of fixed height
 * whose width is scaled to keep the GIF's aspect ratio. setData swaps in the list.
 * onBindViewHolder starts a load and sizes the image, and onViewRecycled cancels the load of a
 * reused row. A tap on an image passes that row's item to the registered listener.
 */
package com.draronia.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.draronia.android.R;
import com.draronia.android.models.GiphyInfo;

import java.util.ArrayList;
import java.util.List;

public class GiphyAdapter extends RecyclerView.Adapter<GiphyAdapter.ViewHolder> {

    /**
     * Starts empty, so getItemCount returns 0 until setData is called.
     */
    private List<GiphyInfo.GifInfo> data = new ArrayList<>();
    private Context mContext;
    private OnGiphyClickListener onGiphyClickListener;

    public GiphyAdapter(Context c) {
        mContext = c;
    }

    /**
     * Keeps the caller's list, not a copy. Null or empty input is ignored, so passing an empty
     * list leaves the old items on screen.
     */
    public void setData(ArrayList<GiphyInfo.GifInfo> newData) {
        if (null != newData && !newData.isEmpty()) {
            data = newData;
            notifyDataSetChanged();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_giphy, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Shown again on each bind because a recycled holder may still have the bar hidden from
        // its previous item.
        holder.pbLoadGiphy.setVisibility(View.VISIBLE);
        final GiphyInfo.GifInfo giphy = data.get(position);
        Glide.with(mContext)
                .load(giphy.gifImages.imageFixedHeightDownsampled.getUrl())
                .asGif()
                .centerCrop()
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<String, GifDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GifDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    // Hides the spinner once the GIF is ready. Returning false lets Glide still
                    // put the drawable into the view.
                    @Override
                    public boolean onResourceReady(GifDrawable resource, String model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        holder.pbLoadGiphy.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(holder.imgGiphy);
        // Scales the width by the view's height over the GIF's height. For example, a height of
        // 300 and a GIF 200 high and 356 wide give a scale of 1.5 and a width of 534, with
        // intValue truncating. The height must be a fixed pixel size, because MATCH_PARENT and
        // WRAP_CONTENT are negative and would give a negative width.
        int height = holder.imgGiphy.getLayoutParams().height;
        double scaleW = ((double) height / (double) giphy.gifImages.imageFixedHeightDownsampled.getHeight());
        Double width = (giphy.gifImages.imageFixedHeightDownsampled.getWidth() * scaleW);
        holder.imgGiphy.getLayoutParams().width = (width.intValue());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancels any pending load for this view, so a late result for the old item never lands in
        // the reused row.
        Glide.clear(holder.imgGiphy);
    }

    public void setOnGiphyClickListener(OnGiphyClickListener onGiphyClickListener) {
        this.onGiphyClickListener = onGiphyClickListener;
    }

    public interface OnGiphyClickListener {
        void onGiphyClick(GiphyInfo.GifInfo giphy);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imgGiphy;
        ProgressBar pbLoadGiphy;

        public ViewHolder(View itemView) {
            super(itemView);
            imgGiphy = (ImageView) itemView.findViewById(R.id.img_giphy);
            pbLoadGiphy = (ProgressBar) itemView.findViewById(R.id.pb_load_giphy);
            imgGiphy.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_giphy:
                    // getLayoutPosition maps the tapped row back to its item in data.
                    onGiphyClickListener.onGiphyClick(data.get(getLayoutPosition()));
            }
        }
    }

}
