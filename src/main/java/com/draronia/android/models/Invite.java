/*
 * Pairs a money amount, kept as text, with a double progress value.
 */
package com.draronia.android.models;

public class Invite {
    public String money;
    public double progressNum;
    public Invite(String money, double progressNum){
        this.money = money;
        this.progressNum = progressNum;
    }
}
