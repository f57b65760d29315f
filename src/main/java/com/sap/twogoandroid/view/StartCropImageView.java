/*
 * ImageView that sets its image matrix to scale the drawable from the top-left corner, so the
 * drawable is at least as wide as the root view.
 */
package com.sap.twogoandroid.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class StartCropImageView extends ImageView {

	public StartCropImageView(Context context) {
		super(context);
	}

	public StartCropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StartCropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * This runs whenever the frame is set. An image narrower than the root view is scaled up
	 * evenly: a 540 px wide image in a 1080 px root gives factor 2. A wider image keeps factor 1
	 * and is not shrunk.
	 */
	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		Matrix myMatrix = getImageMatrix();
		int picWidth = getDrawable().getIntrinsicWidth();

		float factor = 1;
		if (picWidth < getRootView().getWidth()) {
			factor = (float) getRootView().getWidth() / picWidth;
		}

		myMatrix.setScale(factor, factor, 0, 0);
		setImageMatrix(myMatrix);

		return super.setFrame(l, t, r, b);
	}

}
