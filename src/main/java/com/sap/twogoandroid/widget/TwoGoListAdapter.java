package com.sap.twogoandroid.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Base of the app's list adapters: subclasses build their rows in getViewAt and get recycled rows
 * through inflate, which reuses a view only if it was inflated from the same layout.
 */
public abstract class TwoGoListAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private ViewGroup mParent;

	public TwoGoListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public abstract View getViewAt(int position, View convertView);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		mParent = parent;
		return getViewAt(position, convertView);
	}

	/**
	 * The layout id is kept as the view's tag.
	 */
	protected View inflate(View convertView, int layoutResId) {
		if (convertView != null && Integer.valueOf(layoutResId).equals(convertView.getTag())) {
			return convertView;
		}
		View view = mInflater.inflate(layoutResId, mParent, false);
		view.setTag(layoutResId);
		return view;
	}
}
