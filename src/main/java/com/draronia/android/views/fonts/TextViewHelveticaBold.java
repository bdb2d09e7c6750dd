package com.draronia.android.views.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

/**
 * TextView in the Helvetica bold face from FontsHolder.
 * Without the font assets it keeps the face from the layout.
 */
public class TextViewHelveticaBold extends TextView {

    public TextViewHelveticaBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }
        try {
            Typeface face = FontsHolder.getInstance(context).getTypefaceBold();
            if (face != null) {
                setTypeface(face);
            }
        } catch (RuntimeException e) {
            Log.w("FONTS", "Font not loaded", e);
        }
    }
}
