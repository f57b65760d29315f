package com.sap.twogoandroid.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.sap.twogoandroid.misc.Misc;

/**
 * A {@link TextView} which auto fits the controls text, wrapping and adding ellipses if required
 * 
 */
public class AutofitTextView extends TextView {
	
	/**
	 * The minimal text size
	 */
	public static final float MIN_TEXT_SIZE = 20f;
	private static final String mEllipsisText = "...";
	
	/**
	 * Lower bound in pixels for the shrink loop. Once reached, overflowing text is cut off with an
	 * ellipsis instead of being shrunk further.
	 */
	private float mMinSize = MIN_TEXT_SIZE;
	private float mMaxSize=0;
	private float mSpacingMultiplier = 1.0f;
	private float mAdditionalSpacing = 0.0f;
	private boolean mAllowEllipsis = true;
	private boolean mResize = false;
	
	/**
	 * Last size set through setTextSize, in pixels. The size chosen by resizeText does not land here,
	 * because resizeText applies it through super.
	 */
	private float mSize;
	
	public AutofitTextView(Context context) {
		this(context, null);
	}
	
	public AutofitTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AutofitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		float originalTextSize = getTextSize();
		mSize = originalTextSize;
	}
	
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		// After a change of the text, we redo the resizing
		mResize = true;
		// Restores mSize before the next layout measures the new text, so fitting starts from the
		// stored size rather than the current one.
		resetTextSize(); // must reset text size first to assure correct function
	};
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A change in the size also triggers a recalculation of the sizes
		if (w != oldw || h != oldh) {
			// Only flags the resize; the actual fitting happens in onLayout, once the new bounds
			// are known.
			mResize = true;
		}
	}
	
	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		mSize = getTextSize();
	}
	
	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		mSize = getTextSize();
	}
	
	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
		// Keep track of the spacing to calculate the height
		mSpacingMultiplier = mult;
		mAdditionalSpacing = add;
	}
	
	public void resetTextSize() {
    	if (mSize > 0) {
    	    // Calls super so that mSize is not rewritten. Also caps the starting size for the next
    	    // resizeText.
    	    super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSize);
    	    mMaxSize = mSize;
    	}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// On a change of size, text or configuration, we recalculate
		if (changed || mResize) {
			// Compound paddings include the space taken by compound drawables, not just the plain
			// padding.
			int widthLimit = (right-left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
			int heightLimit = (bottom-top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
			resizeText(widthLimit, heightLimit);
		}
		super.onLayout(changed, left, top, right, bottom);
	}
	
	/**
	 * Shrink the text to fit within the size of the view
	 */
	public void resizeText() {
		int heightLimit = getHeight() - getPaddingBottom() - getPaddingTop();
		int widthLimit = getWidth() - getPaddingLeft() - getPaddingRight();
		resizeText(widthLimit, heightLimit);
	}
	
	/**
	 * Shrink the text to fit within the given size
	 * @param width Maximum width to fill 
	 * @param height Maximum height to fill
	 */
	public void resizeText(int width, int height) {
		CharSequence text = this.getText();
		
		// Don't do anything if no text
		if (text == null || text.length() == 0 || height <= 0 || width <= 0 || Misc.isZero(mSize)) {
			return;
		}
		// Get the text, formatted by the method
		if (this.getTransformationMethod() != null) {
			text = this.getTransformationMethod().getTransformation(text, this);
		}
		
		// Get the text paint
		TextPaint textPaint = this.getPaint();
		
		// Should start at maximum set size or size when set
		float textSize = mMaxSize > 0 ? Math.min(mSize, mMaxSize) : mSize;
		int textHeight = getHeight(text, textPaint, width, textSize);
		while((textHeight > height) && (textSize > mMinSize) )
		{
			// reduce text size up to the minimum
			textSize = Math.max(textSize - 2, mMinSize);
			textHeight = getHeight(text, textPaint, width, textSize);
		}
		
		// Ellipsizes only when the minimum size is reached and the text still overflows.
		if( mAllowEllipsis && Misc.equals(textSize, mMinSize) && textHeight > height)
		{
			// Do not reduce further but truncate and add ellipsis
			TextPaint paint = new TextPaint(textPaint);
			paint.setTextSize(textSize);
			StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, mSpacingMultiplier, mAdditionalSpacing, false);
			if (layout.getLineCount() > 0) {
				// The line containing the height limit is partly cut off, so the last kept line is
				// the one above it. -1 means even the first line does not fit, so the text is
				// cleared.
				int lastLine = layout.getLineForVertical(height) - 1;
				if (lastLine < 0) {
					this.setText((CharSequence)"");
				} else {
					int start = layout.getLineStart(lastLine);
					int end = layout.getLineEnd(lastLine);
					float lineWidth = layout.getLineWidth(lastLine);
					float ellipseWidth = paint.measureText(mEllipsisText);
					
					// Drops one character at a time from the end of that line until the line plus
					// "..." fits the width.
					while(width < lineWidth + ellipseWidth) {
						lineWidth = paint.measureText(text.subSequence(start, --end + 1).toString());
					}
					// setText calls onTextChanged, which resets the size and flags another resize
					// before the size below is applied.
					this.setText(text.subSequence(0, end) + mEllipsisText);
				}
			}
		}
		
		// Calls super so that mSize keeps the size set by the caller.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		this.setLineSpacing(mAdditionalSpacing, mSpacingMultiplier);
		
		mResize = false;
	}
	
	private int getHeight(CharSequence source, TextPaint paint, int width, float textSize) {
	    // Measure height for change of max size
		TextPaint paintCopy = new TextPaint(paint);
		paintCopy.setTextSize(textSize);
		StaticLayout layout = new StaticLayout(source, paintCopy, width, Layout.Alignment.ALIGN_NORMAL, mSpacingMultiplier, mAdditionalSpacing, true);
		return layout.getHeight();
	}
}
