/*
 * Draws a rectangular tab button background whose fill and corner rounding depend on whether the
 * tab is active and where it sits in a row of tabs. On the first draw, guarded by a flag, it reads
 * colors, corner radius and border width from resources, configures the drawable once, and then
 * lets GradientDrawable paint.
 */
package com.sap.twogoandroid.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;

import com.sap.twogoandroid.R;

/**
 * <b>Description:</b><br>
 * <br>
 * This is a GradientDrawable used for TabButtons
 */
public class TabButtonBackgroundDrawable extends GradientDrawable
{
    private final Context mContext;

    private final int mBackgroundColorResId;
    private final int mStrokeColorResId;
    private final boolean mActive;
    private final Type mType;

    private boolean mDrawn = false;

    public static enum Type
    {
        LEFT, MIDDLE, RIGHT
    }

    public TabButtonBackgroundDrawable(Context context, int backgroundColorResId, int strokeColorResId, boolean active, Type type)
    {
        mContext = context;
        mBackgroundColorResId = backgroundColorResId;
        mStrokeColorResId = strokeColorResId;
        mActive = active;
        mType = type;
    }

    @Override
    public void draw(Canvas canvas)
    {
        if (!mDrawn)
        {
            setShape(GradientDrawable.RECTANGLE);

            Resources resources = mContext.getResources();
            final int strokeColor = resources.getColor(mStrokeColorResId);

            // An active tab is filled with its border color, so it looks solid with no visible
            // edge; an inactive tab uses the background color.
            if (mActive)
            {
                setColor(strokeColor);
            }
            else
            {
                setColor(resources.getColor(mBackgroundColorResId));
            }

            final float radius = resources.getDimensionPixelSize(R.dimen.tabButtonRadius);
            float topLeft = 0;
            float topRight = 0;
            float bottomRight = 0;
            float bottomLeft = 0;

            // Only the outer ends of a tab row are rounded: LEFT rounds both left corners, RIGHT
            // rounds both right corners, and MIDDLE stays square.
            switch (mType)
            {
                case LEFT:
                    topLeft = radius;
                    bottomLeft = radius;
                    break;
                case RIGHT:
                    topRight = radius;
                    bottomRight = radius;
                    break;
                case MIDDLE:
                default:
                    break;
            }

            // GradientDrawable takes an x and a y radius for each corner, in the order top-left,
            // top-right, bottom-right, bottom-left, so each value appears twice; for example, LEFT
            // with radius 8 gives {8,8,0,0,0,0,8,8}.
            float[] radii = new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
            setCornerRadii(radii);

            setStroke(resources.getDimensionPixelSize(R.dimen.tabButtonStroke), strokeColor);

            mDrawn = true;
        }

        super.draw(canvas);
    }
}
