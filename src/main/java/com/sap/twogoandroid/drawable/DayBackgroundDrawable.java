/*
 * Draws a round day marker whose fill and border colors come from resource ids given at
 * construction. On the first draw it reads those colors, the border width and a square size from
 * the context's resources, caches them in the drawable, and then lets GradientDrawable paint.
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
 * This is a GradientDrawable for the days in the Ride List screen.
 */
public class DayBackgroundDrawable extends GradientDrawable
{
    private final Context mContext;

    private final int mSolidColorResId;
    private final int mStrokeColorResId;

    private boolean mDrawn = false;

    public DayBackgroundDrawable(Context context, int solidColorResId, int strokeColorResId)
    {
        mContext = context;
        mSolidColorResId = solidColorResId;
        mStrokeColorResId = strokeColorResId;
    }

    @Override
    public void draw(Canvas canvas)
    {
        if (!mDrawn)
        {
            setShape(GradientDrawable.OVAL);

            Resources resources = mContext.getResources();

            setColor(resources.getColor(mSolidColorResId));
            setStroke(resources.getDimensionPixelSize(R.dimen.rideListDayStroke), resources.getColor(mStrokeColorResId));

            int size = resources.getDimensionPixelSize(R.dimen.rideListDaySize);
            setSize(size, size);

            // Once set, later draws skip the resource lookups, so changes to the resources after
            // the first draw are not picked up.
            mDrawn = true;
        }

        super.draw(canvas);
    }
}
