/*
 * Holds two display strings and an integer progress value, all public and set by the constructor.
 */
package com.draronia.android.models;

public class LifeProgress {
    public String primaryText, secondaryText;
    public int progressNum;
    public LifeProgress(String primaryText, String secondaryText, int progressNum){
        this.primaryText = primaryText;
        this.secondaryText =  secondaryText;
        this.progressNum = progressNum;
    }
}
