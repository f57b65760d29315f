/*
 * Draws a highlight marker: an erased oval around a center point, surrounded by colored rings and
 * soft radial glows built from a list of styles. init must run before anything appears, because
 * onDraw draws nothing while the paint and lists are null. For each style, init appends three
 * entries to two parallel lists, an eraser, a ring and a glow, each with one rect and one paint.
 * onDraw walks those lists in reverse and then punches the marker oval out with a CLEAR paint.
 */
package com.sap.twogoandroid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.sap.twogoandroid.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialMarkerView extends View 
{
	/**
	 * Paint that clears pixels inside mMarker; while it is null, onDraw skips drawing.
	 */
	private Paint mMarkerPaint = null;
	private RectF mMarker = null;
	/**
	 * mPaints and mRects are parallel lists: the paint at index i is used for the rect at index i.
	 */
	private List<Paint> mPaints = null;
	private List<RectF> mRects = null;
	private Context mContext;

	/**
	 * Per-ring settings: border is the stroke width of the colored ring, and gradient is how far
	 * the glow reaches past that ring, which is also where the next style's ring starts.
	 */
	public static class Style
	{
		private float border;
		private float gradient;

		public Style(float border, float gradient)
		{
			this.border = border;
			this.gradient = gradient;
		}
	}

	public TutorialMarkerView(Context context)
	{
		super(context);
		mContext = context;
	}

	public TutorialMarkerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
	}

	public TutorialMarkerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mContext = context;
	}

	public void init(float x, float y, float rx, float ry, Style... styles)
	{
		mMarker = new RectF(x-rx, y-ry, x+rx, y+ry);

		mMarkerPaint = new Paint();
		mMarkerPaint.setAntiAlias(true);
		mMarkerPaint.setColor(Color.WHITE);
		mMarkerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		mPaints = new ArrayList<>();
		mRects = new ArrayList<>();

		// The half-sizes grow by each style's gradient, so successive styles nest outward. For
		// example, rx=20 and ry=10 with gradients of 5 and 8 give rings at half-sizes 20x10 and
		// 25x15, and glows out to 25x15 and 33x23.
		float offsetX = rx;
		float offsetY = ry;

		for (Style style : styles) {

			// eraser
			float border = style.border;

			RectF rctTransparent = new RectF(x-offsetX, y-offsetY, x+offsetX, y+offsetY);
			Paint paintTransparent = new Paint();
			paintTransparent.setAntiAlias(true);
			paintTransparent.setColor(Color.WHITE);
			paintTransparent.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			mRects.add(rctTransparent);
			mPaints.add(paintTransparent);

			// color
			RectF rctColor = new RectF(x - offsetX, y - offsetY, x + offsetX, y + offsetY);
			Paint paintColor = new Paint();
			paintColor.setAntiAlias(true);
			int primaryColorLight = mContext.getResources().getColor(R.color.primary_light);
			// Uses the same RGB as the light primary color with zero alpha, so the radial gradient
			// fades to fully transparent at its edge.
			int primaryColorLightTransparent = Color.argb(0, Color.red(primaryColorLight), Color.green(primaryColorLight), Color.blue(primaryColorLight));
			paintColor.setColor(primaryColorLight);
			paintColor.setStyle(Paint.Style.STROKE);
			paintColor.setStrokeWidth(border);
			paintColor.setAlpha(128);
			mRects.add(rctColor);
			mPaints.add(paintColor);

			// gradient paint
			offsetX += style.gradient;
			offsetY += style.gradient;

			RectF rctGradient = new RectF(x - offsetX, y - offsetY, x + offsetX, y + offsetY);
			Paint paintGradient = new Paint();
			paintGradient.setAntiAlias(true);
			// The gradient is circular, so its radius takes the larger half-size; for 25x15 the
			// radius is 25, and the fade reaches the oval's left and right ends.
			float radius = (offsetX > offsetY) ? offsetX : offsetY;
			Shader shader = new RadialGradient(x, y, radius, primaryColorLight, primaryColorLightTransparent, Shader.TileMode.CLAMP);
			paintGradient.setShader(shader);
			mRects.add(rctGradient);
			mPaints.add(paintGradient);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (mMarkerPaint != null && mRects != null && mPaints != null) {

			// draw gradient
			for (int i = mRects.size()-1; i > 0; --i) {
				canvas.drawOval(mRects.get(i), mPaints.get(i));
			}
			// draw marker
			canvas.drawOval(mMarker, mMarkerPaint);
		}
	}
}
