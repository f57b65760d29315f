/*
 * The constructor gives each Entry's button its icon, label and click listener and paints the bar
 * once. onModelUpdate and onResume repaint it through update, and onResume also switches to the
 * activity that now shows the bar. onDestroy clears that activity: open then ignores taps, but
 * update reads mActivity without a check, so onModelUpdate may only be called while an activity is
 * set.
 */
package com.sap.twogoandroid.widget;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.ActivityHelper;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.DayViewActivity;
import com.sap.twogoandroid.activities.FollowerFollowingActivity;
import com.sap.twogoandroid.activities.InboxActivity;
import com.sap.twogoandroid.activities.MeActivity;
import com.sap.twogoandroid.activities.TwoGoBaseActivity;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.ContentProvider.ModelUpdate;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.misc.TwoGoPreferences;
import com.sap.twogoandroid.view.ButtonBarButtonView;

/**
 * The tab bar at the bottom of the main screens (layout button_bar). The entry of the current
 * screen is highlighted, the messages entry shows the number of unread notifications and the
 * profile entry the user's picture.
 */
public class TwoGoButtonBar {

	/**
	 * id is the button view in the layout, icon a string resource for the icon, text the label and
	 * content description. PROFILE has no icon because update puts the user's picture on it.
	 */
	public enum Entry {
		RIDES(R.id.button_bar_rides, R.string.icon_today, R.string.ab_title_day_view),
		ADD(R.id.button_bar_add, R.string.icon_add, R.string.ab_title_create_ride),
		MESSAGES(R.id.button_bar_messages, R.string.icon_mail, R.string.ab_title_inbox),
		COMMUNITY(R.id.button_bar_community, R.string.icon_person_add, R.string.ab_title_following),
		PROFILE(R.id.button_bar_profile, null, R.string.ab_title_profile);

		public final int id;
		private final Integer icon;
		private final int text;

		Entry(int id, Integer icon, int text) {
			this.id = id;
			this.icon = icon;
			this.text = text;
		}
	}

	/**
	 * Not final: onResume replaces it and onDestroy clears it.
	 */
	private TwoGoBaseActivity mActivity;
	private final Entry mActiveEntry;
	private final TextView mMessagesCount;

	public TwoGoButtonBar(TwoGoBaseActivity activity, Entry activeEntry) {
		mActivity = activity;
		mActiveEntry = activeEntry;
		mMessagesCount = (TextView) activity.findViewById(R.id.button_bar_messages_count);

		for (final Entry entry : Entry.values()) {
			// Each Entry's id has to be present in the activity's layout, since the button is used
			// without a null check.
			ButtonBarButtonView button = (ButtonBarButtonView) activity.findViewById(entry.id);
			button.setIcon(entry.icon);
			button.setText(entry.text);
			button.setContentDescription(activity.getString(entry.text));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					open(entry);
				}
			});
		}
		// Paints the initial state, so the bar is right before the first model update.
		update();
	}

	public void onModelUpdate(ModelUpdate event) {
		update();
	}

	public void onResume(TwoGoBaseActivity activity) {
		mActivity = activity;
		update();
	}

	public void onDestroy() {
		mActivity = null;
	}

	/**
	 * Colours, the profile picture and the unread count follow the model and the company branding.
	 */
	private void update() {
		// The active entry's icon and text are in the primary colour, all others in medium.
		int activeColor = mActivity.getResources().getColor(R.color.primary);
		int color = mActivity.getResources().getColor(R.color.medium);
		for (Entry entry : Entry.values()) {
			ButtonBarButtonView button = (ButtonBarButtonView) mActivity.findViewById(entry.id);
			button.setIconColor(entry == mActiveEntry ? activeColor : color);
			button.setTextColor(entry == mActiveEntry ? activeColor : color);
		}

		ContentProvider cp = AppGlobal._contentProvider;
		// 24 dp in pixels, truncated by the cast; at a density of 2 this is 48 px.
		int imageHeight = (int) Misc.getPixelForDimension(mActivity, 24);
		((ButtonBarButtonView) mActivity.findViewById(Entry.PROFILE.id)).setImageDrawable(
				cp.getUserImage(mActivity, cp.getUser(), null, imageHeight, null));

		int unread = cp.getNumberOfUnreadNotifications();
		mMessagesCount.setText(Integer.toString(unread));
		// A count of 0 hides the badge entirely.
		mMessagesCount.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Each entry opens its screen on top of the ones of the same task, closing those above it.
	 * ADD starts the ride creation of the day view.
	 */
	private void open(Entry entry) {
		// After onDestroy there is no activity to start from, so the tap is dropped.
		if (mActivity == null) {
			return;
		}
		Class<? extends TwoGoBaseActivity> target;
		switch (entry) {
		case ADD:
			// Already on the day view: ride creation starts there without navigating.
			if (mActivity instanceof DayViewActivity) {
				((DayViewActivity) mActivity).startRideCreation(TwoGoPreferences.getUseChatWizard());
				return;
			}
			target = DayViewActivity.class;
			break;
		case MESSAGES:
			target = InboxActivity.class;
			break;
		case COMMUNITY:
			target = FollowerFollowingActivity.class;
			break;
		case PROFILE:
			target = MeActivity.class;
			break;
		default:
			// Covers RIDES.
			target = DayViewActivity.class;
			break;
		}

		// CLEAR_TOP closes the activities above an existing instance of the target in this task;
		// SINGLE_TOP hands the intent to that instance through onNewIntent instead of creating a
		// new one.
		Intent intent = ActivityHelper.createIntent(mActivity, target, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// ADD lands on the day view, so RIDES is the entry marked active there.
		intent.putExtra(TwoGoBaseActivity.EXTRA_ACTIVE_BUTTONBAR_ENTRY, entry == Entry.ADD ? Entry.RIDES : entry);
		if (entry == Entry.ADD) {
			// Asks the day view to start ride creation, passing the chat wizard preference under a
			// literal key that the receiver has to read by the same name.
			intent.putExtra("startRideCreationUseChatWizard", TwoGoPreferences.getUseChatWizard());
		}
		mActivity.startActivity(intent);
	}
}
