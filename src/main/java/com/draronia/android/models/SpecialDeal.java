/*
 * Describes one deal card: a title and text, optional styled lines txt1 to txt3, a click listener,
 * and a color and icon. The two-argument constructor leaves color and specialIcon at -1. The spans
 * and listener stay null until they are assigned directly.
 */
package com.draronia.android.models;

import android.text.Spannable;
import android.view.View;

public class SpecialDeal {

    public String title;
    public String text;
    public Spannable txt1, txt2, txt3;
    public int color = -1;
    public int specialIcon = -1;
    public View.OnClickListener listener;

    public SpecialDeal(String title, String text){
        this.title = title;
        this.text = text;
    }

    public SpecialDeal(String title, String text, int color, int specialIcon){
        this.title = title;
        this.text = text;
        this.color = color;
        this.specialIcon = specialIcon;
    }
}
