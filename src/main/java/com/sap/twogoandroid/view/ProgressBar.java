/*
 * Platform progress bar that tints itself on construction: the primary color for determinate
 * progress and the bright color for the indeterminate spinner. The static updateColors tints any
 * android.widget.ProgressBar the same way. It resolves color resource ids to colors and turns them
 * into state lists through BackgroundTints.forColoredButton. Below Lollipop it wraps and tints the
 * drawables themselves. From Lollipop on it sets the platform tint lists.
 */
package com.sap.twogoandroid.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;

import com.sap.twogoandroid.R;
import com.sap.twogoandroid.misc.BackgroundTints;

public class ProgressBar extends android.widget.ProgressBar {

    public ProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public ProgressBar(Context context) {
        super(context);

        init(context);
    }

    private void init(Context context) {
        updateColors(context, R.color.primary, R.color.bright);
    }

    public void updateColors(Context context, int progressColor, int indeterminateColor) {
        updateColors(context, this, progressColor, indeterminateColor);
    }

    /**
     * The color arguments are resource ids, not color values. Before API 21 there is no
     * setProgressTintList, so each present drawable is swapped for a tinted wrapper, and a null
     * drawable is left unchanged.
     */
    public static void updateColors(Context context,
                                    android.widget.ProgressBar progressBar,
                                    int progressColor,
                                    int indeterminateColor) {
        ColorStateList colorStates =
                BackgroundTints.forColoredButton(context, context.getResources().getColor(progressColor));
        ColorStateList indeterminateColorStates =
                BackgroundTints.forColoredButton(context, context.getResources().getColor(indeterminateColor));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable progress = progressBar.getProgressDrawable();
            if (progress != null) {
                progressBar.setProgressDrawable(tinted(progress, colorStates));
            }
            Drawable indeterminate = progressBar.getIndeterminateDrawable();
            if (indeterminate != null) {
                progressBar.setIndeterminateDrawable(tinted(indeterminate, indeterminateColorStates));
            }
        } else {
            progressBar.setProgressTintList(colorStates);
            progressBar.setIndeterminateTintList(indeterminateColorStates);
        }
    }

    /**
     * mutate gives this drawable its own state, so tinting it does not recolor other views that
     * share the same drawable resource. The DrawableCompat wrapper carries the tint on older APIs.
     */
    private static Drawable tinted(Drawable drawable, ColorStateList tint) {
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(wrapped, tint);
        return wrapped;
    }

}
