/*
 * Binds each entry of a list of SparseArray rows to a user row view: the picture, full name and
 * company of the ModelUser stored under USER, with the company line hidden when there is none. A
 * tap on a row starts UserInfoActivity for that user, and the list kind stored under LIST_TYPE
 * picks the label of that screen's left button. The adapter keeps the caller's list by reference,
 * so getCount and getViewAt read whatever it holds at the time of each call.
 */
package com.sap.twogoandroid.widget;

import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.ActivityHelper;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.FollowerFollowingActivity;
import com.sap.twogoandroid.activities.TwoGoBaseActivity;
import com.sap.twogoandroid.activities.UserInfoActivity;
import com.sap.twogoandroid.model.ModelUser;

import java.util.List;

/**
 * Rows of users (picture, name, company) of a follower or following list. A tap shows the user.
 */
public class UserListAdapter extends TwoGoListAdapter {

	// keys into each row's SparseArray (key 0 holds the row kind, always 0)
	private static final int USER = 1;
	/**
	 * LIST_TYPE holds a FollowerFollowingActivity.Type; only Follower is tested for, so any other
	 * value, null included, gets the following label.
	 */
	private static final int LIST_TYPE = 2;

	private final TwoGoBaseActivity mActivity;
	/**
	 * Rows are not copied, so entries the caller adds or removes show up at the next count and
	 * bind.
	 */
	private final List<SparseArray<Object>> mData;

	public UserListAdapter(TwoGoBaseActivity activity, List<SparseArray<Object>> data) {
		super(activity);
		mActivity = activity;
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so row 3 has id 3 whichever user it holds.
		return position;
	}

	@Override
	public View getViewAt(int position, View convertView) {
		View view = inflate(convertView, R.layout.row_user_overlay);
		SparseArray<Object> data = mData.get(position);
		// The casts expect a ModelUser under USER and a Type under LIST_TYPE; any other value
		// throws ClassCastException here.
		final ModelUser user = (ModelUser) data.get(USER);
		final FollowerFollowingActivity.Type type = (FollowerFollowingActivity.Type) data.get(LIST_TYPE);

		// The picture is requested at the pixel size that rideViewListImageMaxDimension gives on
		// this screen's density.
		int imageWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.rideViewListImageMaxDimension);
		((ImageView) view.findViewById(R.id.user_image)).setImageDrawable(
				AppGlobal._contentProvider.getUserImage(mActivity, user, imageWidth, null, null));
		((TextView) view.findViewById(R.id.user_displayname)).setText(user.getFullName());
		TextView company = (TextView) view.findViewById(R.id.user_company);
		company.setText(user.getCompanyName());
		// A null company name takes the line out of the layout (GONE); an empty string still shows
		// an empty line.
		company.setVisibility(user.getCompanyName() == null ? View.GONE : View.VISIBLE);

		// The listener is set again on every bind, so a recycled view drops the previous row's
		// listener and opens this row's user.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = ActivityHelper.createIntent(mActivity, UserInfoActivity.class);
				// LEFT carries the label for the list the user came from: Follower gives
				// btn_follower, any other type btn_following.
				intent.putExtra("LEFT", mActivity.getString(type == FollowerFollowingActivity.Type.Follower ? R.string.btn_follower : R.string.btn_following));
				intent.putExtra("CENTER", (String) null);
				intent.putExtra(UserInfoActivity.EXTRA_USER, user);
				mActivity.startActivity(intent);
			}
		});
		return view;
	}
}
