package com.draronia.android.models;

/**
 * A video on the device, picked or not in the gallery grid.
 */
public class Video {

    private String absolutePath;
    private boolean selected;

    public Video(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
