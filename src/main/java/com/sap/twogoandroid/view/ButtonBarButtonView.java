/*
 * Compound button for a button bar that inflates a layout holding an image, an icon glyph and a
 * label into this LinearLayout. Its setters fill those children and switch their visibility. The
 * image scales by its height. Setting an icon hides the image, while setImage and setImageDrawable
 * show it again, so the latest of these calls decides what is visible. A long press passes the
 * view itself to context-menu handlers through ButtonBarButtonViewContextMenuInfo.
 */
package com.sap.twogoandroid.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.sap.twogoandroid.R;

/**
 * Button bar button control used to display the image and text of the the bar-button
 */
public class ButtonBarButtonView extends LinearLayout {

	private ScalingImageView mImageView;
	private Context mContext;
	private android.widget.TextView mTextView;
	private IconView mIconView;
	
	public ButtonBarButtonView(Context context) {
		super(context);
		init(context);
	}

	public ButtonBarButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@SuppressLint("NewApi")
	public ButtonBarButtonView(Context context, AttributeSet attrs,	int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * The menu info carries this view as targetView, so a context-menu handler can tell which
	 * button was long-pressed.
	 */
	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
	    return new ButtonBarButtonViewContextMenuInfo(this);
	}
	
	/**
	 * The layout is inflated with attachToRoot true, so its views become children of this view.
	 * The three fields are looked up here because every setter uses them without a null check.
	 */
	private void init(Context context) {
		mContext = context;
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout v = (LinearLayout) inflater.inflate(
				R.layout.button_bar_button, this, true);
		mImageView = (ScalingImageView) v.findViewById(R.id.btn_img);
		mImageView.setType(ScalingImageView.Type.Height);
		mIconView = (IconView) v.findViewById(R.id.btn_icon);
		mTextView = (android.widget.TextView) v.findViewById(R.id.btn_bar_text);
	}
	
    public void setImage(int resourceId) {
    	mImageView.setVisibility(LinearLayout.VISIBLE);
    	mImageView.setImageResource(resourceId);
    }

    public void setImageDrawable(Drawable drawable) {
    	mImageView.setVisibility(LinearLayout.VISIBLE);
    	mImageView.setImageDrawable(drawable);
    }

    public void setTextColor(int textColor) {
        mTextView.setTextColor(textColor);
    }

	/**
	 * A null id hides the label with GONE so it takes no space, but the previous text stays in the
	 * view.
	 */
	public void setText(Integer resourceId) {
    	if (resourceId != null) {
    		mTextView.setText(resourceId);
    		mTextView.setVisibility(android.widget.TextView.VISIBLE);
    	} else mTextView.setVisibility(android.widget.TextView.GONE);
	}
    
    public void setIconColor(int color) {
    	mIconView.setTextColor(color);
    }

    /**
     * Sets the text size in pixels for the icon
     * 
     * @param size the new text size in pixels
     */
    public void setIconSize(Float size) {
    	if( size != null )
    	{
    		mIconView.setTextSize(size.floatValue());
    	}
    }

	/**
	 * Showing an icon hides the image. A null id hides only the icon and leaves the image as it
	 * was.
	 */
	public void setIcon(Integer iconResId) {
    	if (iconResId != null) {
    		mIconView.setText(iconResId.intValue());
    		mIconView.setVisibility(TextView.VISIBLE);
    		mImageView.setVisibility(ScalingImageView.GONE);
    	} else mIconView.setVisibility(TextView.GONE);
	}
	
    public static class ButtonBarButtonViewContextMenuInfo implements
	        ContextMenu.ContextMenuInfo {
	    public ButtonBarButtonViewContextMenuInfo(ButtonBarButtonView targetView) {
	        this.targetView = targetView;
	    }
	
	    /**
	     * The view for which the context menu was opened.
	     */
	    public final ButtonBarButtonView targetView;
	}
}
