/*
 * FrameLayout that acts as a checkable list row. After inflation it collects every Checkable
 * descendant and copies its own checked state onto them. setChecked sets every child to the same
 * value, but toggle flips each child on its own, so children stay in step with the row only if
 * they started in step. A click on a CheckBox inside the row is forwarded to the parent ListView
 * as an item click on this row, so the list's item handling sees it.
 */
package com.sap.twogoandroid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class CheckableFrameLayout extends FrameLayout implements Checkable {
	
	private boolean mIsChecked;
	private List<Checkable> mCheckableViews;

	public CheckableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	public CheckableFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
	
	public CheckableFrameLayout(Context context, int checkableId) {
		super(context);
		init(null);
	}
	
	public boolean isChecked() {
		return mIsChecked;
	}

	public void setChecked(boolean isChecked) {
		mIsChecked = isChecked;
		for (Checkable c : mCheckableViews) {
			c.setChecked(isChecked);
		}
	}

	public void toggle() {
		mIsChecked = !mIsChecked;
		for (Checkable c : mCheckableViews) {
			c.toggle();
		}

	}
	
	/**
	 * Children exist only once inflation is finished, so the list is built here. Views added later
	 * are never collected.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		int count = getChildCount();
		View v;
		for(int i = 0; i < count; i++) {
			v = getChildAt(i);
			findCheckableChildren(v);
		}
	}
	
	private void init(AttributeSet attrs) {
		mIsChecked = false;
		mCheckableViews = new ArrayList<Checkable>(5);
	}
	
	/**
	 * Searches depth first. A view that is both Checkable and a ViewGroup is added, and its own
	 * children are searched as well.
	 */
	private void findCheckableChildren(View v) {
		if (v instanceof Checkable) {
			Checkable c = (Checkable) v;
			mCheckableViews.add(c);
		}
		if (v instanceof android.widget.CheckBox) {
			android.widget.CheckBox cb = (android.widget.CheckBox) v;
			cb.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The parent is cast to ListView, so this layout must be a direct child of a
					// ListView row for the forwarded click to reach the list.
					ListView listView = (ListView)getParent();
					View thisItem = CheckableFrameLayout.this;
					int position = listView.getPositionForView(thisItem);
					listView.performItemClick(thisItem, position, listView.getItemIdAtPosition(position)); 
					
				}
			});
		}
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int count = vg.getChildCount();
			View vChild;
			for(int i = 0; i < count; i++) {
				vChild = vg.getChildAt(i);
				findCheckableChildren(vChild);
			}
		}
	}
}
