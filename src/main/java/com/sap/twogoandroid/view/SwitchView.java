/*
 * Flips a container between two child views with a 3D rotation in two halves. applyRotation turns
 * the container from 0 to 90 or -90 degrees. When that half ends it posts this Runnable. run then
 * swaps the visible view and turns the container back to 0 from the opposite edge. mActiveView
 * records which view is visible and sets the direction of both halves, so calling run directly
 * swaps the views without the first half. The listener gets onAnimationStart from the first half
 * and onAnimationEnd from the second.
 */
package com.sap.twogoandroid.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.sap.android.util.logging.Logger;

public class SwitchView implements Runnable {

	private ViewGroup mContainer;
	private View mView1;
	private View mView2;
	private int mDuration;
	private float mDepthZ;
	private int mWidth;
	
	// which view is the current view 
	// 1 --> mContainer contains mView1
	// 2 --> mContainer contains mView2
	private int mActiveView;

	private Animation.AnimationListener mListener;

	
	/**
	 * startWithView2 picks the view that is visible first, and the other one is set GONE. duration
	 * covers the whole flip, and each half gets half of it. A positive width is used as the
	 * rotation's X pivot exactly as given, without halving.
	 */
	public SwitchView(ViewGroup container,
			View view1, View view2, int duration,	float depthZ, int width, boolean startWithView2,
			Animation.AnimationListener listener) {
		mContainer = container;
		mView1 = view1;
		mView2 = view2;
		mDuration = duration;
		mDepthZ = depthZ;
		mWidth = width;
		mListener = listener;
		
		if (startWithView2) {
			mActiveView = 2;
			mView1.setVisibility(View.GONE);
			mView2.setVisibility(View.VISIBLE);
		} else {
			mActiveView = 1;
			mView1.setVisibility(View.VISIBLE);
			mView2.setVisibility(View.GONE);
		}
		
	}

	public int getActiveView() {
		return mActiveView;
	}
	
	/**
	 * The visibility is swapped before the second half starts, so the new view is already showing
	 * while the container turns back. Example: with view 1 active, the first half went from 0 to
	 * 90. Here view 2 is shown and the turn runs from -90 to 0, so it enters from the other side.
	 */
	@Override
	public void run() {
		final float centerX;
		if (mWidth > 0) {
			centerX = mWidth;
		} else {
			centerX = mContainer.getWidth() / 2.0f;   // is 0 if mContainer is GONE -> must be set by Caller
		}
		final float centerY = mContainer.getHeight() / 2.0f;

		Rotate3dAnimation rotation = null;
		if (mActiveView == 1) {
			mActiveView = 2;
			mView1.setVisibility(View.GONE);
			mView2.setVisibility(View.VISIBLE);
			mView2.requestFocus();

			rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, mDepthZ, false);
		} else {
			mActiveView = 1;
			mView2.setVisibility(View.GONE);
			mView1.setVisibility(View.VISIBLE);
			mView1.requestFocus();

			rotation = new Rotate3dAnimation(90, 0, centerX, centerY, mDepthZ, false);
		}

		// Integer division, so a duration of 501 ms gives 250 ms for each half.
		rotation.setDuration(mDuration / 2);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new DecelerateInterpolator());		
		rotation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Logger.w(SwitchView.class, "animation 100%");
				if( mListener != null )
					mListener.onAnimationEnd(animation);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		
		mContainer.startAnimation(rotation);
	}

	/**
	 * With view 1 active the first half turns to 90, and with view 2 active it turns to -90. run
	 * mirrors that choice for the second half.
	 */
	public void applyRotation() {
		// Find the center of the container
		final float centerX;
		if (mWidth > 0) {
			centerX = mWidth;
		} else {
			centerX = mContainer.getWidth() / 2.0f;   // is 0 if mContainer is GONE -> must be set 
		}
		final float centerY = mContainer.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation =
				new Rotate3dAnimation(0, (mActiveView == 1) ? 90 : -90,
						centerX, centerY, mDepthZ, true);		
		rotation.setDuration(mDuration / 2);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if( mListener != null )
					mListener.onAnimationStart(animation);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Logger.w(SwitchView.class, "animation 50%");
				// Posting this Runnable, rather than calling run inline, starts the second half in
				// a later UI-thread message, after the first animation has finished delivering its
				// end callback.
				mContainer.post(SwitchView.this);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

		});

		mContainer.startAnimation(rotation);
	}
}
