/*
 * Wraps the activity's action bar views. The constructor looks up the left and center texts, the
 * tab strip, a right-hand ViewSwitcher holding either icons or a button, two progress spinners and
 * a company logo, then colors them. It then either shows a fixed logo resource or calls
 * onModelUpdate to load the user's company logo from the content provider. Callers then fill the
 * bar through setGroupLeft, setGroupCenter, setIcon, setButton and setTab. The tab's layout
 * listener calls into mFacetedTab, so the tab must not become visible before setTab has created
 * it. mHasIcon1 links setIcon with setLoadingLeft.
 */
package com.sap.twogoandroid.widget;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.TwoGoBaseActivity;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.ContentProvider.ModelUpdate;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.C.CompanyLogoPosition;
import com.sap.twogoandroid.misc.TwoGoResources;
import com.sap.twogoandroid.misc.TwoGoResources.ColorMode;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.view.IconView;
import com.sap.twogoandroid.view.ProgressBar;
import com.sap.twogoandroid.view.ScalingImageView;
import com.sap.twogoandroid.widget.FacetedTab.TabSelectionListener;

public class TwoGoActionBar {

	/**
	 * Maps each action bar icon slot to its view id; Icon0 is the left arrow used by
	 * setGroupLeftListener, Icon1 is the slot the left spinner replaces, and Icon4 and Icon5
	 * decide the right padding.
	 */
	public enum Icon {
		Icon0(R.id.ab_icon_0), Icon1(R.id.ab_icon_1), Icon2(R.id.ab_icon_2), Icon3(R.id.ab_icon_3), Icon4(R.id.ab_icon_4), Icon5(R.id.ab_icon_5);

		public final int id;

		Icon(int id) {
			this.id = id;
		}
	};

	/**
	 * Maps each tab button to its view id; setTab turns an array of these into plain resource ids
	 * for FacetedTab.
	 */
	public enum Tab {
		Tab1(R.id.ab_tab0), Tab2(R.id.ab_tab1);

		public final int id;

		Tab(int id) {
			this.id = id;
		}
	};

	public final static String EXTRA_LEFT = "LEFT";
	public final static String EXTRA_CENTER = "CENTER";

	private TwoGoBaseActivity mActivity;
	private boolean mDisplayLogo;
	private ViewSwitcher mGroupRight;
	private View mGroupRightIcons;
	private View mGroupRightButton;
	private Button mRightButton;

	private ProgressBar mProgressSpinnerLeft;
	private ProgressBar mProgressSpinnerRight;

	private View mTab;

	private int mSecondaryColor;
	private TextView mTextLeft, mTextCenter;

	private FacetedTab mFacetedTab;
	/**
	 * Becomes true after the first layout pass in which the tab is visible, so the button widths
	 * are computed only once.
	 */
	private boolean mTabLayoutUpdated = false;
	/**
	 * When non-null, onCreate shows this fixed drawable resource instead of loading the company
	 * logo from the model.
	 */
	private Integer mLogo = null;
	/**
	 * True once setIcon has been called for Icon1; until then setLoadingLeft leaves icon 1's
	 * visibility alone.
	 */
	private boolean mHasIcon1;

	private ScalingImageView mCompanyLogoView;
	private LinearLayout mCompanyLogoContainer;

	private TwoGoActionBar(TwoGoBaseActivity activity, boolean displayLogo, Integer logo) {
		mActivity = activity;

		mSecondaryColor = mActivity.getResources().getColor(R.color.secondary);

		// Both conditions are needed: for example, displayLogo true with C.LOGO_POSITION not
		// ActionBar gives false, so no company logo is loaded and setGroupCenter shows the title.
		mDisplayLogo = displayLogo && C.LOGO_POSITION == CompanyLogoPosition.ActionBar;
		mLogo = logo;

		mTextLeft = (TextView) mActivity.findViewById(R.id.ab_left);
		mTextCenter = (TextView) mActivity.findViewById(R.id.ab_center);
		mTab = mActivity.findViewById(R.id.ab_tab);
		// Button widths can only be measured after layout, so this runs on every pass but acts
		// only on the first one where the tab is visible.
		mTab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (mTab.getVisibility() == View.VISIBLE && !mTabLayoutUpdated) {
					mFacetedTab.updateButtonWidth();
					mTabLayoutUpdated = true;
				}
			}
		});
		mGroupRight = (ViewSwitcher) mActivity.findViewById(R.id.ab_group_right);
		mGroupRightIcons = mActivity.findViewById(R.id.ab_group_right_icons);
		mGroupRightButton = mActivity.findViewById(R.id.ab_group_right_button);
		mRightButton = (Button) mActivity.findViewById(R.id.ab_right_button);

		mProgressSpinnerLeft = (ProgressBar) mActivity.findViewById(R.id.ab_progress_spinner_left);
		mProgressSpinnerRight = (ProgressBar) mActivity.findViewById(R.id.ab_progress_spinner_right);

		mProgressSpinnerLeft.updateColors(mActivity.getApplicationContext(), R.color.primary, R.color.bright);
		mProgressSpinnerRight.updateColors(mActivity.getApplicationContext(), R.color.primary, R.color.bright);

		// Prevent the ViewSwitcher from adjusting its height to the largest child when switching views.
		mGroupRight.setMeasureAllChildren(false);

		// Icon 1 starts unassigned; setIconPadding reads the initial visibility of icons 4 and 5
		// from the layout, which is why mGroupRightIcons must already be looked up.
		mHasIcon1 = false;
		setIconPadding();

		mCompanyLogoView = (ScalingImageView) activity.findViewById(R.id.actionbar_companyLogo);
		mCompanyLogoView.setType(ScalingImageView.Type.Both);
		mCompanyLogoContainer = (LinearLayout) activity.findViewById(R.id.actionbar_companyLogoContainer);

		// Re-apply the company logo drawable on every layout pass of the action bar.
		if (mDisplayLogo) {
			activity.findViewById(R.id.action_bar).getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Drawable wb = mCompanyLogoView.getDrawable();
					mCompanyLogoView.setImageDrawable(wb);
				}
			});
		}

		{
			Resources r = mActivity.getResources();
			// Icon text colors are set only when the resources are TwoGoResources; otherwise the
			// layout's own colors remain.
			if (r instanceof TwoGoResources) {
				TwoGoResources tgr = (TwoGoResources) r;
				for (Icon i : Icon.values()) {
					IconView iv = (IconView) mActivity.findViewById(i.id);
					iv.setTextColor(tgr.getColorStateList(ColorMode.ClearToPrimaryLight));
				}
			}
		}

		// Runs after every view field is assigned, because onCreate and onModelUpdate use the logo
		// views, mTextCenter and the icon views.
		onCreate(activity);

		updateBackgroundColor();
	}

	/**
	 * Shows the given logo resource, but displayLogo stays false: later model updates won't
	 * replace it, and setGroupCenter with non-null text makes the center text visible beside it.
	 */
	public TwoGoActionBar(TwoGoBaseActivity activity, int logo) {
		this(activity, false, logo);
	}

	public TwoGoActionBar(TwoGoBaseActivity activity) {
		this(activity, false, null);
	}

	public TwoGoActionBar(TwoGoBaseActivity activity, boolean displayLogo) {
		this(activity, displayLogo, null);
	}

	private void updateBackgroundColor() {
		View actionbar = mActivity.findViewById(R.id.action_bar);
		if (actionbar != null)
			actionbar.setBackgroundColor(mSecondaryColor);
	}

	/**
	 * The icons group and the button group are the switcher's children, so showNext moves to the
	 * other one; the check keeps a repeated call from flipping back.
	 */
	public void setGroupRightIconMode() {
		if (mGroupRight.getCurrentView() != mGroupRightIcons)
			mGroupRight.showNext();
	}

	public void setGroupRightButtonMode() {
		if (mGroupRight.getCurrentView() != mGroupRightButton)
			mGroupRight.showNext();
	}

	public boolean isIconMode() {
		return mGroupRight.getCurrentView() == mGroupRightIcons;
	}

	/**
	 * With the arrow, only the arrow takes the click and the left group's padding is cleared;
	 * without it, the arrow is GONE and the whole left group takes the click. A null listener
	 * keeps any listener already set.
	 */
	public void setGroupLeftListener(boolean displayArrow, OnClickListener onClickListener) {
		View leftGroup = mActivity.findViewById(R.id.ab_group_left);
		View left = mActivity.findViewById(Icon.Icon0.id);
		if (displayArrow) {
			left.setVisibility(View.VISIBLE);
			leftGroup.setPadding(0, 0, 0, 0);
		} else
			left.setVisibility(View.GONE);

		if (onClickListener != null) {
			if (displayArrow)
				left.setOnClickListener(onClickListener);
			else
				leftGroup.setOnClickListener(onClickListener);
		}
	}

	/**
	 * The left spinner takes icon 1's place while loading. Icon 1 is hidden or restored only if
	 * setIcon assigned it, so an unused slot never appears. The visibility checks skip calls that
	 * would change nothing.
	 */
	public synchronized void setLoadingLeft(boolean loading) {
		IconView icon1 = (IconView) mActivity.findViewById(Icon.Icon1.id);
		if (icon1 != null) {
			if (loading) {
				if (mHasIcon1)
					if (icon1.getVisibility() != View.GONE)
						icon1.setVisibility(View.GONE);
				if (mProgressSpinnerLeft.getVisibility() != View.VISIBLE)
					mProgressSpinnerLeft.setVisibility(View.VISIBLE);
			} else {
				if (mHasIcon1)
					if (icon1.getVisibility() != View.VISIBLE)
						icon1.setVisibility(View.VISIBLE);
				if (mProgressSpinnerLeft.getVisibility() != View.GONE)
					mProgressSpinnerLeft.setVisibility(View.GONE);

			}
		}
	}

	public synchronized void setLoadingRight(boolean loading) {
		if (loading)
			mProgressSpinnerRight.setVisibility(View.VISIBLE);
		else
			mProgressSpinnerRight.setVisibility(View.GONE);
	}

	public void setGroupLeft(String text) {
		setTextValue(mTextLeft, text, false);
	}

	/**
	 * The activity title is set as well, even when the company logo hides the center text.
	 */
	public void setGroupCenter(String text) {
		setTextValue(mTextCenter, text, true);
		mActivity.setTitle(text);
	}

	public void selectTab(int buttonNumber) {
		mFacetedTab.selectTab(buttonNumber, true);
	}

	/**
	 * buttonsId and buttonTextId are parallel arrays, one text resource per tab button. The tab
	 * strip replaces the center title, and making it visible here triggers the width update in the
	 * constructor's layout listener.
	 */
	public void setTab(View root, Tab[] buttonsId, int[] buttonTextId, int selected, TabSelectionListener listener) {
		int[] buttonsResId = new int[buttonsId.length];
		for (int i = 0; i < buttonsId.length; i++)
			buttonsResId[i] = buttonsId[i].id;

		mFacetedTab = new FacetedTab(root, buttonsResId, buttonTextId, R.color.secondary, R.color.bright, listener);
		mFacetedTab.selectTab(selected);

		mTextCenter.setVisibility(View.GONE);
		mTab.setVisibility(View.VISIBLE);
	}

	/**
	 * Only Icon0 and Icon1 are made focusable. Passing Icon1 sets mHasIcon1 even when iconId is
	 * null, so a later setLoadingLeft(false) shows icon 1 again. A null iconId hides the slot.
	 * Padding is recomputed in both cases because icons 4 and 5 affect it.
	 */
	public void setIcon(Icon position, Integer iconId, CharSequence description, OnClickListener onClickListener) {
		IconView img = (IconView) mActivity.findViewById(position.id);
		if (img != null) {
			switch (position) {
			case Icon0:
				img.setFocusable(true);
				break;
			case Icon1:
				mHasIcon1 = true;
				img.setFocusable(true);
				break;
			}

			if (iconId == null) {
				img.setVisibility(View.GONE);
				setIconPadding();
			} else {
				if (description != null) {
					img.setContentDescription(description);
				}
				img.setText(iconId);
				img.updateColors(mActivity, ColorMode.BrightToPrimaryLight);
				img.setVisibility(View.VISIBLE);
				if (onClickListener != null) {
					img.setOnClickListener(onClickListener);
				}
				setIconPadding();
			}
		}
	}

	/**
	 * The extra right padding applies only when neither icon 4 nor icon 5 is visible. For example,
	 * with only icons 2 and 3 shown the dimension is used; with icon 5 shown the padding is 0.
	 */
	private void setIconPadding() {
		int paddingRight = 0;
		View icon4View = mGroupRightIcons.findViewById(Icon.Icon4.id);
		View icon5View = mGroupRightIcons.findViewById(Icon.Icon5.id);
		boolean areIcon4And5Visible = icon4View.getVisibility() == View.VISIBLE || icon5View.getVisibility() == View.VISIBLE;
		if (!areIcon4And5Visible) {
			paddingRight = mActivity.getResources().getDimensionPixelSize(R.dimen.action_bar_padding_right_if_few_icons);
		}
		mGroupRightIcons.setPadding(0, 0, paddingRight, 0);
	}

	public void setButton(String text, OnClickListener onClickListener) {
		mRightButton.setText(text);
		if (onClickListener != null)
			mRightButton.setOnClickListener(onClickListener);
	}

	/**
	 * Null text hides the view. In logo mode, center text is set but its visibility is left as it
	 * is, so the logo keeps the center slot.
	 */
	private void setTextValue(TextView txtView, String text, boolean isCenter) {
		if (txtView != null) {
			if (text != null) {
				txtView.setText(text);
				if (!isCenter || !mDisplayLogo)
					txtView.setVisibility(View.VISIBLE);
			} else
				txtView.setVisibility(View.GONE);
		}
	}

	/**
	 * Rereads the secondary color and repaints the background only if it changed, then recolors
	 * icons 0 and 1 and both texts. In logo mode the logo is shown only if the model has a user
	 * and the provider returns a drawable sized to the action bar dimensions; otherwise the center
	 * text is shown instead.
	 */
	public void onModelUpdate(ModelUpdate modelUpdate) {
		int secondaryColor = mActivity.getResources().getColor(R.color.secondary);
		if (secondaryColor != mSecondaryColor) {
			mSecondaryColor = secondaryColor;
			updateBackgroundColor();
		}

		updateColors(R.id.ab_icon_0, ColorMode.BrightToPrimary);
		updateColors(R.id.ab_icon_1, ColorMode.BrightToPrimary);

		updateColor(R.id.ab_left, R.color.bright);
		updateColor(R.id.ab_center, R.color.bright);

		if (mDisplayLogo) {
			ContentProvider cp = AppGlobal._contentProvider;
			Model model = cp.getModel();
			boolean hasLogo = false;
			if (model != null) {
				ModelUser modelUser = model.getUser();
				if (modelUser != null) {
					int logoWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.action_bar_logo_width);
					int logoHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.action_bar_logo_height);

					Drawable icon = cp.getCompanyLogo(mActivity, modelUser.getCompany(), R.color.bright, logoWidth, logoHeight, false);
					if (icon != null) {
						hasLogo = true;
						mCompanyLogoView.setImageDrawable(icon);
						mCompanyLogoContainer.setVisibility(View.VISIBLE);
						mTextCenter.setVisibility(View.GONE);
					}
				}
			}

			if (!hasLogo) {
				mCompanyLogoContainer.setVisibility(View.GONE);
				mTextCenter.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * A fixed logo resource takes precedence; without one, the model-based update runs at once so
	 * the bar starts populated.
	 */
	private void onCreate(Activity activity) {

		if (mLogo != null) {
			mCompanyLogoView.setImageResource(mLogo);
			mCompanyLogoContainer.setVisibility(View.VISIBLE);
			mTextCenter.setVisibility(View.GONE);
		} else {
			onModelUpdate(ModelUpdate.LOAD);
		}
	}

	/**
	 * These helpers accept a missing view, but the id must refer to the app's own TextView
	 * subclass or the cast fails.
	 */
	private void updateColor(int textViewId, int colorId) {
		com.sap.twogoandroid.view.TextView view = (com.sap.twogoandroid.view.TextView) mActivity.findViewById(textViewId);
		updateColor(view, colorId);
	}

	private void updateColor(com.sap.twogoandroid.view.TextView textView, int colorId) {
		if (textView != null) {
			textView.updateColor(mActivity, colorId);
		}
	}

	private void updateColors(int textViewId, ColorMode colorMode) {
		com.sap.twogoandroid.view.TextView view = (com.sap.twogoandroid.view.TextView) mActivity.findViewById(textViewId);
		updateColors(view, colorMode);
	}

	private void updateColors(com.sap.twogoandroid.view.TextView textView, ColorMode colorMode) {
		if (textView != null) {
			textView.updateColors(mActivity, colorMode);
		}
	}

	public void onResume() {

	}

	public void onPause() {

	}

	/**
	 * Drops the image view's reference to the logo drawable.
	 */
	public void onDestroy() {
		mCompanyLogoView.setImageDrawable(null);
	}
}
