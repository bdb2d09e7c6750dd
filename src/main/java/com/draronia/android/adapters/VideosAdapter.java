/*
 * Shows a grid of square video thumbnails and lets the user toggle videos in and out of a
 * selection. Selection state is kept in two places that must agree: each Video's selected flag and
 * the selectedVideos list of those same objects. A tap in a row updates both and then tells the
 * IsSelected listener the new count, or that nothing is selected. clearSelectedVideos resets both
 * and redraws.
 */
package com.draronia.android.adapters;

import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.draronia.android.R;
import com.draronia.android.models.Video;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for Videos RV
 */
public class VideosAdapter extends RecyclerView.Adapter<VideosAdapter.ViewHolder> {

    private List<Video> data = new ArrayList<>();
    /**
     * Edge length in pixels applied to every thumbnail's width and height.
     */
    private int size;
    private DisplayImageOptions options;
    private IsSelected lSelect;
    private List<Video> selectedVideos = new ArrayList<>();

    public VideosAdapter(int size, IsSelected lSelect) {
        this.size = size;
        this.lSelect = lSelect;
        options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
    }

    /**
     * A null or empty list is ignored and the current rows remain. Otherwise the adapter keeps the
     * caller's list itself instead of a copy.
     */
    public void setData(List<Video> photosList) {
        if (photosList != null && !photosList.isEmpty()) {
            this.data = photosList;
            notifyDataSetChanged();
        }
    }

    public List<Video> getSelectedVideos() {
        return selectedVideos;
    }

    /**
     * Clears the selection list and every row's flag together, so a rebind hides all selected
     * markers.
     */
    public void clearSelectedVideos() {
        selectedVideos.clear();
        for (Video video : data) {
            video.setSelected(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_videos, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Clearing the old image first stops a recycled view from briefly showing another video's
        // thumbnail.
        holder.imgView.setImageDrawable(null);
        holder.imgView.getLayoutParams().height = size;
        holder.imgView.getLayoutParams().width = size;
        holder.btnPhotoSelected.setVisibility(View.GONE);
        final Video item = data.get(position);
        // The thumbnail is decoded from the video file each time the row is bound, using the
        // platform's MINI_KIND size.
        holder.imgView.setImageBitmap(ThumbnailUtils.createVideoThumbnail(item.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND));
        if (item.isSelected()) {
            holder.btnPhotoSelected.setVisibility(View.VISIBLE);
        } else {
            holder.btnPhotoSelected.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView imgView;
        ImageButton btnPhotoSelected;
        ImageButton btnPhotoUnselected;
        Button btnItem;

        public ViewHolder(View view) {
            super(view);
            imgView = (ImageView) view.findViewById(R.id.img_view);
            btnPhotoSelected = (ImageButton) view.findViewById(R.id.btn_photo_selected);
            btnPhotoUnselected = (ImageButton) view.findViewById(R.id.btn_photo_unselected);
            btnItem = (Button) view.findViewById(R.id.bt_item);
            btnItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_item:
                    // getLayoutPosition picks the row as currently laid out. Removal relies on the
                    // Video being the same object that was added, unless Video defines equals.
                    if (data.get(getLayoutPosition()).isSelected()) {
                        selectedVideos.remove(data.get(getLayoutPosition()));
                        data.get(getLayoutPosition()).setSelected(false);
                        btnPhotoSelected.setVisibility(View.GONE);
                    } else {
                        data.get(getLayoutPosition()).setSelected(true);
                        btnPhotoSelected.setVisibility(View.VISIBLE);
                        selectedVideos.add(data.get(getLayoutPosition()));
                    }
                    break;
            }
            // The listener hears the total count after every toggle, or onNoImagesSelected once
            // the selection becomes empty.
            if (lSelect != null) {
                if (selectedVideos.size() > 0) {
                    lSelect.onImagesSelected(selectedVideos.size());
                } else {
                    lSelect.onNoImagesSelected();
                }
            }
        }
    }

    /**
     * Callback for selection changes, given the size of the selection after each tap.
     */
    public interface IsSelected {

        void onImagesSelected(int size);

        void onNoImagesSelected();

    }
}
