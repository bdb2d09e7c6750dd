package com.draronia.android.models;

/**
 * A picture on the device, picked or not in the gallery grid.
 */
public class Photo {

    private String absolutePath;
    private boolean selected;

    public Photo(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    /**
     * The path as a file URI, the form the image loader takes.
     */
    public String getFileAbsolutePath() {
        return "file://" + absolutePath;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
