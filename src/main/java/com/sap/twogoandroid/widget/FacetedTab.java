/*
 * Turns a row of existing buttons into a segmented tab bar in which one button at a time is drawn
 * as selected. The constructor gives the first button a left-end background, the last a right-end
 * one and the rest middle ones, all inactive. selectTab then switches each button between the
 * active and inactive variant for its position and sets its text color. A click selects the
 * clicked button and notifies the listener.
 */
package com.sap.twogoandroid.widget;

import android.view.View;
import android.widget.Button;

import com.sap.twogoandroid.R;
import com.sap.twogoandroid.drawable.TabButtonBackgroundDrawable;

public class FacetedTab {
	private View mView;

	private Button[] mBtn;
	private final TabButtonBackgroundDrawable mLeftInactive;
	private final TabButtonBackgroundDrawable mLeftActive;
	private final TabButtonBackgroundDrawable mMiddleInactive;
	private final TabButtonBackgroundDrawable mMiddleActive;
	private final TabButtonBackgroundDrawable mRightInactive;
	private final TabButtonBackgroundDrawable mRightActive;

	/**
	 * Both are color resource ids, resolved through getColor when applied; selected buttons use
	 * mSelectedTextColor and the others mElementColor.
	 */
	private final int mSelectedTextColor;
	private final int mElementColor;

	public interface TabSelectionListener {
		public void onSelected(int index);
	}

	private TabSelectionListener mListener;

	public FacetedTab(View v, int[] btnResId, TabSelectionListener listener) {
		// Uses the app's bright and primary colors and leaves the button labels as the layout
		// defines them.
		this(v, btnResId, null, R.color.bright, R.color.primary, listener);
	}

	public FacetedTab(View v, int[] btnResId, int[] btnResTextId, int selectedTextColor, int elementColor, TabSelectionListener listener) {
		mListener = listener;
		mView = v;

		mElementColor = elementColor;
		mSelectedTextColor = selectedTextColor;

		mLeftInactive = new TabButtonBackgroundDrawable(mView.getContext(), mSelectedTextColor, elementColor, false, TabButtonBackgroundDrawable.Type.LEFT);
		mLeftActive = new TabButtonBackgroundDrawable(mView.getContext(), mSelectedTextColor, elementColor, true, TabButtonBackgroundDrawable.Type.LEFT);
		mMiddleInactive = new TabButtonBackgroundDrawable(mView.getContext(), mSelectedTextColor, elementColor, false, TabButtonBackgroundDrawable.Type.MIDDLE);
		mMiddleActive = new TabButtonBackgroundDrawable(mView.getContext(), mSelectedTextColor, elementColor, true, TabButtonBackgroundDrawable.Type.MIDDLE);
		mRightInactive = new TabButtonBackgroundDrawable(mView.getContext(), mSelectedTextColor, elementColor, false, TabButtonBackgroundDrawable.Type.RIGHT);
		mRightActive = new TabButtonBackgroundDrawable(mView.getContext(), mSelectedTextColor, elementColor, true, TabButtonBackgroundDrawable.Type.RIGHT);

		mBtn = new Button[btnResId.length];
		for (int i = 0; i < btnResId.length; i++) {
			mBtn[i] = (Button)v.findViewById(btnResId[i]);
			// The handler finds its button's index by scanning mBtn for the clicked view, then
			// selects it with the listener called.
			mBtn[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					for (int i = 0; i < mBtn.length; i++) {
						if (mBtn[i] == v) {
							selectTab(i, true);
							break;
						}
					}
				}
			});
			// Labels are optional and may cover only the first buttons; when the array is shorter,
			// the remaining buttons keep their text.
			if (null != btnResTextId && btnResTextId.length > i) {
				mBtn[i].setText(btnResTextId[i]);
			}

			// A single button counts as first, so it gets the left-end background; with two
			// buttons, the first gets the left end and the second the right end.
			boolean first = i == 0;
			boolean last = i == mBtn.length - 1;
			if (first) {
				mBtn[i].setBackgroundDrawable(mLeftInactive);
			} else if (last) {
				mBtn[i].setBackgroundDrawable(mRightInactive);
			} else {
				mBtn[i].setBackgroundDrawable(mMiddleInactive);
			}
			mBtn[i].setTextColor(v.getResources().getColor(mElementColor));
		}
	}

	/**
	 * Makes every button as wide as the widest one. getWidth is 0 before layout, so this only has
	 * an effect once the buttons have been measured and laid out.
	 */
	public void updateButtonWidth() {
		int maxWidth = 0;
	    for (Button btn : mBtn) {
	    	maxWidth = Math.max(maxWidth, btn.getWidth());
	    }
	    for (Button btn : mBtn) {
	    	btn.setWidth(maxWidth);
	    }
	}

	public void selectTab(int save) {
		selectTab(save, false);
	}

	/**
	 * An index outside 0 to length minus 1 leaves every button unselected, yet the listener is
	 * still called with it when callListener is true and there is at least one button.
	 */
	public void selectTab(int save, boolean callListener) {
		for (int i = 0; i < mBtn.length; i++) {
			boolean selected = i == save;
			mBtn[i].setSelected(selected);

			boolean first = i == 0;
			boolean last = i == mBtn.length - 1;

			int textColorResId = selected ? mSelectedTextColor : mElementColor;
			TabButtonBackgroundDrawable d = null;

			if (selected) {
				if (first) {
					d = mLeftActive;
				} else if (last) {
					d = mRightActive;
				} else {
					d = mMiddleActive;
				}
			} else {
				if (first) {
					d = mLeftInactive;
				} else if (last) {
					d = mRightInactive;
				} else {
					d = mMiddleInactive;
				}
			}

			mBtn[i].setBackgroundDrawable(d);
			mBtn[i].setTextColor(mView.getResources().getColor(textColorResId));
		}

		if (callListener && null != mListener && mBtn.length > 0) {
			mListener.onSelected(save);
		}
	}
}
