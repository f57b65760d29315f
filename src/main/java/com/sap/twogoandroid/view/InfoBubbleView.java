/*
 * Small bubble with a left and a right label, inflated from a layout into this FrameLayout. Each
 * setter shows its label with the given text. On null it clears the text and sets the label GONE,
 * so the other label can take the freed space. Only the context-only constructor exists, so the
 * view is built in code.
 */
package com.sap.twogoandroid.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.sap.twogoandroid.R;

public class InfoBubbleView extends FrameLayout {
	private android.widget.TextView mTextLeft;
	private android.widget.TextView mtextRight;

	public InfoBubbleView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.infobubble_view, this);
		mTextLeft = (android.widget.TextView) v.findViewById(R.id.textLeft);
		mtextRight = (android.widget.TextView) v.findViewById(R.id.textRight);
	}

	public void setTextLeft(String text) {
    	if (text != null) {
    		mTextLeft.setText(text);
    		mTextLeft.setVisibility(View.VISIBLE);
    	} else {
    		// The text is cleared as well as hidden, so old text cannot reappear if the label is
    		// made visible again.
    		mTextLeft.setText(null);
    		mTextLeft.setVisibility(View.GONE);
    	}
	}
	public void setTextRight(String text) {
    	if (text != null) {
    		mtextRight.setText(text);
    		mtextRight.setVisibility(View.VISIBLE);
    	} else {
    		mtextRight.setText(null);
    		mtextRight.setVisibility(View.GONE);
    	}
		
	}


}
