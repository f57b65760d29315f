package com.sap.twogoandroid.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Fills one dimension from the measure spec and derives the other from the drawable's aspect
 * ratio.
 */
public class ScalingImageView extends AppCompatImageView {
	public enum Type {
		Width, Height, Both
	};

	/**
	 * Defaults to filling the width.
	 */
	private Type mType = Type.Width;

	public ScalingImageView(Context context) {
		super(context);
	}

	public ScalingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScalingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();

		// Falls back to default measuring when there is no drawable or no dimension was set.
		if (d == null
				|| !setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
						View.MeasureSpec.getSize(heightMeasureSpec),
						d.getIntrinsicWidth(), d.getIntrinsicHeight()))
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setType(Type type) {
		mType = type;
	}

	/**
	 * Sets the measure dimensions to the maximum positive values according to
	 * the view size and ratio
	 * 
	 * @param viewWidth
	 *            total width
	 * @param viewHeight
	 *            total height
	 * @param intrinsicWidth
	 *            width of the content
	 * @param intrinsicHeight
	 *            height of the content
	 * @return true if the values were set
	 */
	private boolean setMeasuredDimension(int viewWidth, int viewHeight,
			float intrinsicWidth, float intrinsicHeight) {
		boolean scaleHeight = false;
		boolean scaleWidth = false;
		boolean set = false;
		switch (mType) {
		case Width:
			scaleWidth = true;
			break;
		case Height:
			scaleHeight = true;
			break;
		case Both:
			// Determine the larger dimension
			float heightRatio = viewHeight > 0 ? intrinsicHeight / viewHeight
					: 0;
			// A zero view size yields a ratio of 0, which makes the other axis win.
			float widthRatio = viewWidth > 0 ? intrinsicWidth / viewWidth : 0;

			scaleWidth = widthRatio >= heightRatio;
			scaleHeight = !scaleWidth;
			break;
		default:
			return set;
		}

		if (scaleWidth && viewWidth > 0) {
			// Determine the scale for the larger ratio and use that factor
			int resultingHeight = (int) Math.ceil((float) viewWidth
					* intrinsicHeight / intrinsicWidth);
			setMeasuredDimension(viewWidth, resultingHeight);
			set = true;
		} else if (scaleHeight && viewHeight > 0) {
			int resultingWidth = (int) Math.ceil((float) viewHeight
					* intrinsicWidth / intrinsicHeight);
			setMeasuredDimension(resultingWidth, viewHeight);
			set = true;
		}
		return set;
	}
}
