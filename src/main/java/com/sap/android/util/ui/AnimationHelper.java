/*
 * Gives a ListView a layout animation in which each row fades in while sliding down from one of
 * its own heights above its place.
 */
package com.sap.android.util.ui;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

public class AnimationHelper
{
	public static void setCascadeAnimation(ListView listView, int duration)
	{
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(duration / 2);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(duration);
		set.addAnimation(animation);

		// Rows are staggered by half the set's duration: with duration 400 the fade takes 200 ms,
		// the slide takes 400 ms, and each row starts 200 ms after the previous one.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);

		listView.setLayoutAnimation(controller);
	}
}
