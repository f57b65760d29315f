/*
 * ImageView that ignores the measure specs whenever it has a drawable. Instead it sizes itself to
 * 80% of the screen along the tighter axis and keeps the drawable's aspect ratio. Without a
 * drawable it measures the normal way.
 */
package com.sap.twogoandroid.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Display a full screen Image while preserving the aspect ratio
 */
public class FullScreenImageView extends ImageView {

	public FullScreenImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		
		if( d != null )
		{
			   final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
			   final int screenHeight = metrics.heightPixels;
			   final int screenWidth = metrics.widthPixels;

			   final float heightRatio = (float)screenHeight / d.getIntrinsicHeight();
			   final float widthRatio = (float)screenWidth / d.getIntrinsicWidth();

			   final int width;
			   final int height;
			   
			   // Multiply scale factor
			   final float scale = 0.8f;
			   
			   // Example: a 1080x1920 screen and a 1000x1000 image give heightRatio 1.92 and
			   // widthRatio 1.08. Width is then the limiting side, so width is 864 and height is
			   // ceil(864*1000/1000), which is 864.
			   if (heightRatio > widthRatio) {
				   width = (int)(scale * screenWidth);
				   height = (int)Math.ceil((float)width*d.getIntrinsicHeight()/d.getIntrinsicWidth());
			   }
			   else {
				   height = (int)(scale * screenHeight);
				   width = (int)Math.ceil((float)height*d.getIntrinsicWidth()/d.getIntrinsicHeight());
			   }

			   setMeasuredDimension(width,height);
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
