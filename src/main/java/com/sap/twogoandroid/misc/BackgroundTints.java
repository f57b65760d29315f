package com.sap.twogoandroid.misc;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.graphics.ColorUtils;

import com.sap.twogoandroid.R;

/**
 * Tint lists for views drawn in one colour.
 */
public class BackgroundTints
{
  /**
   * Disabled: the colour faded towards R.color.medium; pressed: the colour darkened; otherwise the
   * colour itself.
   */
  public static ColorStateList forColoredButton(Context context, int color)
  {
    int disabled = ColorUtils.blendARGB(color, context.getResources().getColor(R.color.medium), 0.6f);
    int pressed = ColorUtils.blendARGB(color, 0xFF000000, 0.2f);
    return new ColorStateList(
        new int[][] { { -android.R.attr.state_enabled }, { android.R.attr.state_pressed }, {} },
        new int[] { disabled, pressed, color });
  }
}
