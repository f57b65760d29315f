/*
 * Extends the AppCompat text view so plain strings are passed through Misc.fromHtml before
 * display. It also adds helpers that recolor the text and the background tint from a color
 * resource ID or a color mode.
 */
package com.sap.twogoandroid.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.sap.twogoandroid.misc.BackgroundTints;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.misc.TwoGoResources;

public class TextView extends AppCompatTextView
{
    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView(Context context) {
        super(context);
    }

    @Override
    public void setText (CharSequence text, BufferType type) {
        // Only String values are converted; other CharSequence values, such as already styled
        // spans, pass through unchanged. The second argument is true only when the view's tag
        // equals "SettingsLabel".
        text = (text instanceof String) ? Misc.fromHtml((String)text, "SettingsLabel".equals(getTag())) : text;
        super.setText(text, type);
    }

    public void updateColor(Context context, int colorId)
    {
        Resources resources = context.getResources();

        setTextColor(resources.getColor(colorId));
    }

    public void updateColors(Context context, TwoGoResources.ColorMode colorMode)
    {
        Resources resources = context.getResources();
        // Color-mode lookups need the TwoGoResources subclass. With plain Resources, the static
        // default for the same mode is used instead.
        if (resources instanceof TwoGoResources) {
            TwoGoResources twoGoResources = (TwoGoResources)resources;
            setTextColor(twoGoResources.getColorStateList(colorMode));
        }
        else {
            setTextColor(TwoGoResources.getColorDefault(colorMode));
        }
    }

    public void updateBackgroundColor(Context context, int colorId)
    {
        int color = context.getResources().getColor(colorId);
        // The resolved color is expanded into a state list by BackgroundTints and applied as the
        // support background tint, so the background drawable itself stays in place.
        ColorStateList colorState = BackgroundTints.forColoredButton(context, color);
        setSupportBackgroundTintList(colorState);
    }
}
