/*
 * Image view preset to an oval shape with a white border. The values are set after the parent
 * constructor runs, so they replace any set there.
 */
package com.draronia.android.views.roundedImageView;

import android.content.Context;
import android.util.AttributeSet;

import com.draronia.android.R;

public class RoundImageView extends RoundedImageView {

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOval(true);
        setBorderColor(getResources().getColor(android.R.color.white));
        setBorderWidth(R.dimen.border_width);
    }
}
