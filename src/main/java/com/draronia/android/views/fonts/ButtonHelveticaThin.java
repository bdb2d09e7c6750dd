package com.draronia.android.views.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

/**
 * Button in the Helvetica thin face from FontsHolder.
 * Without the font assets it keeps the face from the layout.
 */
public class ButtonHelveticaThin extends Button {

    public ButtonHelveticaThin(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }
        try {
            Typeface face = FontsHolder.getInstance(context).getTypefaceThin();
            if (face != null) {
                setTypeface(face);
            }
        } catch (RuntimeException e) {
            Log.w("FONTS", "Font not loaded", e);
        }
    }
}
