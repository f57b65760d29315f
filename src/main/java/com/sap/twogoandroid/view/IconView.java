/*
 * TextView whose text is drawn with an icon font loaded from the app assets, so each character
 * shows as an icon. Every constructor sets that typeface and the MediumToPrimary color mode. The
 * font is loaded again for each instance.
 */
package com.sap.twogoandroid.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.sap.twogoandroid.misc.TwoGoResources;

public class IconView extends TextView {
	
	public IconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initSettings(context);
	}
	
	public IconView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        initSettings(context);
    }

    public IconView(Context context)
    {
        super(context);
        
        initSettings(context);
    }

    private void initSettings( Context context )
    {
        setTypeface( getTwoGoTypeFace(context) );
        updateColors(context, TwoGoResources.ColorMode.MediumToPrimary);
    }

    private Typeface getTwoGoTypeFace( Context context )
    {
        return Typeface.createFromAsset(context.getAssets(), "font/twogo-icons.ttf");
    }

	/**
	 * A size with no unit is taken as pixels here rather than scaled pixels.
	 * ButtonBarButtonView.setIconSize depends on this.
	 */
	@Override
	public void setTextSize(float size) {
	    super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
