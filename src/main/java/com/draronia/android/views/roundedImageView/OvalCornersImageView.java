/*
 * Image view preset to a corner radius of 20 with no border.
 */
package com.draronia.android.views.roundedImageView;

import android.content.Context;
import android.util.AttributeSet;

public class OvalCornersImageView extends RoundedImageView {

  public OvalCornersImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setCornerRadius(20f);
    setBorderWidth(0f);
  }

}
