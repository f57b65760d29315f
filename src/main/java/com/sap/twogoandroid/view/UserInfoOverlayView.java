/*
 * Inflates a user info panel and fills it from a user model. It shows the full name, which can
 * optionally be tapped to open profile settings, and a row with shared distance and experience
 * points taken from the user's gamification data. Child views are looked up once at construction
 * and kept in fields. updateContent then decides which of those views to show, depending on which
 * of the two numbers are present.
 */
package com.sap.twogoandroid.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.ActivityHelper;
import com.sap.twogoandroid.activities.SettingsProfileActivity;
import com.sap.twogoandroid.activities.TwoGoBaseActivity;
import com.sap.twogoandroid.model.ModelGamification;
import com.sap.twogoandroid.model.ModelUser;

@SuppressLint("NewApi")
public class UserInfoOverlayView extends LinearLayout
{
	public UserInfoOverlayView(Context context) {
		super(context);
		init(context);
	}

	public UserInfoOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public UserInfoOverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Every constructor calls this, so the view fields are set before updateContent runs; the
	 * layout is inflated with this view as its attached parent.
	 */
	private void init(Context context)
	{
		mContext = context;

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.user_info_overlay, this, true);

		mUserName = (android.widget.TextView)view.findViewById(R.id.user_name);

		mKMAndPoints = view.findViewById(R.id.km_and_points);
		mKMPanel = view.findViewById(R.id.km_panel);
		mKM = (android.widget.TextView)view.findViewById(R.id.km);
		mKMLabel = (android.widget.TextView)view.findViewById(R.id.km_label);
		mGamificationIcon = (ImageView)view.findViewById(R.id.gamification_icon);
		mPointsPanel = view.findViewById(R.id.points_panel);
		mPoints = (android.widget.TextView)view.findViewById(R.id.points);
		mPointsLabel = (android.widget.TextView)view.findViewById(R.id.points_label);
	}

	public void updateContent(final TwoGoBaseActivity activity, ModelUser user, boolean canTapUserName)
	{
		if (user != null) {
			mUserName.setText(user.getFullName());
			if (canTapUserName) {
				// The listener is attached only when tapping is allowed; it opens the profile
				// settings screen from the activity passed in.
				mUserName.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent settingsIntent = ActivityHelper.createIntent(activity, SettingsProfileActivity.class);
						activity.startActivity(settingsIntent);
					}
				});
			}
		}

		// A null user gives null gamification, so both numbers stay null and the whole
		// distance-and-points row is hidden.
		ModelGamification gamification = (user!=null) ? user.gamification : null;

		Long distance = null;
		String unitLabel = null;
		Double experience = null;

		if (gamification != null) {

			distance = gamification.getSharedDistance(user);
			unitLabel = gamification.getUnitString(mContext, user);
			experience = gamification.experience;
		}

		// Set before the branches below; without gamification, unitLabel is null and the label
		// shows no text.
		mKMLabel.setText(unitLabel);

		if (distance == null && experience == null) {
			mKMAndPoints.setVisibility(View.GONE);
		}
		else {
			// The two nullable values give four cases. When both exist, each goes in its own field
			// beside its own label, and experience is rounded, so 12.6 shows as 13.
			if (distance != null && experience != null) {
				mKM.setText(Long.toString(distance));
				mPoints.setText(Long.toString(Math.round(experience)));
			}
			else if (distance == null) {
				// Only points exist: the distance panel and icon are hidden, and the points string
				// is appended to the number, as in "13 " plus that string, in place of the
				// separate label.
				mKMPanel.setVisibility(View.GONE);
				mGamificationIcon.setVisibility(View.GONE);
				mPoints.setText(Long.toString(Math.round(experience)) + " " + mContext.getString(R.string.label_points));
				mPointsLabel.setVisibility(View.GONE);
			}
			else {
				// Only distance exists: the km string is appended to the number, and the unit
				// label, icon and points panel are hidden.
				mKM.setText(Long.toString(distance) + " " + mContext.getString(R.string.label_km));
				mKMLabel.setVisibility(GONE);
				mGamificationIcon.setVisibility(GONE);
				mPointsPanel.setVisibility(GONE);
			}
		}
	}

	private Context mContext;
	private android.widget.TextView mUserName;
	private View mKMPanel;
	private android.widget.TextView mKM;
	private android.widget.TextView mKMLabel;
	private ImageView mGamificationIcon;
	private View mPointsPanel;
	private android.widget.TextView mPoints;
	private android.widget.TextView mPointsLabel;
	private View mKMAndPoints;
}
