package com.draronia.android.models;

/**
 * One row of the invite-and-earn list: drawables for the normal and the done state, two texts and
 * the earned amount with its progress.
 */
public class InviteEarnHelperModel {

    private int image;
    private int imageActive;
    private String primaryString;
    private String secondaryString;
    private Invite invite;

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public int getImageActive() {
        return imageActive;
    }

    public void setImageActive(int imageActive) {
        this.imageActive = imageActive;
    }

    public String getPrimaryString() {
        return primaryString;
    }

    public void setPrimaryString(String primaryString) {
        this.primaryString = primaryString;
    }

    public String getSecondaryString() {
        return secondaryString;
    }

    public void setSecondaryString(String secondaryString) {
        this.secondaryString = secondaryString;
    }

    public Invite getInvite() {
        return invite;
    }

    public void setInvite(Invite invite) {
        this.invite = invite;
    }
}
