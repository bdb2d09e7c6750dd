/*
 * Shows photos from disk as a grid of square tiles and lets the user toggle a selection on each.
 * Each Photo carries its own selected flag, and selectedPhotos holds the same objects in the order
 * they were picked. onClick keeps flag and list in step and then reports the count through the
 * IsSelected callback. clearSelectedPhotos resets both and redraws.
 */
package com.draronia.android.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.draronia.android.R;
import com.draronia.android.models.Photo;

import java.util.ArrayList;
import java.util.List;

public class PhotosAdapter extends RecyclerView.Adapter<PhotosAdapter.ViewHolder> {

    private List<Photo> data = new ArrayList<>();
    private List<Photo> selectedPhotos = new ArrayList<>();
    /**
     * Side length applied to both width and height of every tile's layout params in
     * onBindViewHolder.
     */
    private int size;
    private IsSelected lSelect;
    private DisplayImageOptions options;

    public PhotosAdapter(int imagesWidth, IsSelected lSelect) {
        this.size = imagesWidth;
        this.lSelect = lSelect;
        // EXACTLY_STRETCHED makes ImageLoader scale the decoded bitmap to exactly the target view
        // size, enlarging it if needed.
        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
    }

    /**
     * Null or empty input is ignored, so the previous photos stay shown; a non-empty list is kept
     * by reference.
     */
    public void setData(List<Photo> photosList) {
        if (photosList != null && !photosList.isEmpty()) {
            data = photosList;
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it changes the adapter's
     * selection.
     */
    public List<Photo> getSelectedPhotos() {
        if (selectedPhotos == null) {
            selectedPhotos = new ArrayList<>();
        }

        return selectedPhotos;
    }

    /**
     * Both the list and every Photo flag are cleared, because onBindViewHolder draws the check
     * mark from the flag alone.
     */
    public void clearSelectedPhotos() {
        selectedPhotos.clear();
        for (Photo photo : data) {
            photo.setSelected(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public PhotosAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_photos, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PhotosAdapter.ViewHolder holder, final int position) {
        // Clearing the drawable before the asynchronous load stops a recycled tile from briefly
        // showing the previous photo.
        holder.imgView.setImageDrawable(null);
        // The existing params object is changed in place; the new size takes effect at the view's
        // next layout pass.
        holder.imgView.getLayoutParams().height = size;
        holder.imgView.getLayoutParams().width = size;
        holder.btnPhotoSelected.setVisibility(View.GONE);
        final Photo item = data.get(position);
        ImageLoader.getInstance().displayImage(item.getFileAbsolutePath(), holder.imgView, options);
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
        ImageButton btnPhotoSelected, btnPhotoUnselected;
        Button btnItem;

        public ViewHolder(View v) {
            super(v);
            imgView = (ImageView) v.findViewById(R.id.img_view);
            btnPhotoSelected = (ImageButton) v.findViewById(R.id.btn_photo_selected);
            btnPhotoUnselected = (ImageButton) v.findViewById(R.id.btn_photo_unselected);
            btnItem = (Button) v.findViewById(R.id.bt_item);

            btnItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.bt_item:
                    // Selection toggles the Photo object itself; remove() locates the list entry
                    // through Photo.equals.
                    if (data.get(getLayoutPosition()).isSelected()) {
                        selectedPhotos.remove(data.get(getLayoutPosition()));
                        data.get(getLayoutPosition()).setSelected(false);
                        btnPhotoSelected.setVisibility(View.GONE);
                    } else {
                        data.get(getLayoutPosition()).setSelected(true);
                        btnPhotoSelected.setVisibility(View.VISIBLE);
                        selectedPhotos.add(data.get(getLayoutPosition()));
                    }
                    break;
                default:
                    break;
            }

            // Fires after every click. For example, with 3 photos selected, tapping one off
            // reports onImagesSelected(2); removing the last one reports onNoImagesSelected
            // instead.
            if (lSelect != null) {
                if (selectedPhotos.size() > 0) {
                    lSelect.onImagesSelected(selectedPhotos.size());
                } else {
                    lSelect.onNoImagesSelected();
                }
            }

        }
    }

    public interface IsSelected {
        void onImagesSelected(int noOfImages);

        void onNoImagesSelected();
    }
}
