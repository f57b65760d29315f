/*
 * Turns SparseArray rows keyed by DataFieldName into list rows for user and global POIs, each with
 * its own layout. getViewAt picks the layout from TYPE, and fillRow then sets an optional check
 * mark, the click behavior and the POI content. setPOI fetches a map tile from the app-wide
 * content provider and falls back to a shared placeholder bitmap, then fills the short name,
 * street, city and comment from the POI and its location. Unlike POIAdapter, keys here start at 1.
 */
package com.sap.twogoandroid.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.TwoGoBaseActivity;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.model.ModelWayPoint;

import java.util.List;

public class POIListAdapter extends TwoGoListAdapter {

	public final static class ItemType {
		public static final int USER_POI = 0;
		public static final int GLOBAL_POI = 1;
	}

	public static final class DataFieldName {
		public static final int TYPE = 1;			// Integer
		public static final int POI = 2; 			// ModelPOI
		public static final int ON_CLICK_LISTENER = 3;	// OnClickListener
		public static final int CHECKED = 4;		// Boolean
	}

	private static final int VIEW_TYPE_COUNT = 2;

	/**
	 * Created once when the class loads and shared by every row that gets no tile; it is square,
	 * with TILE_WIDTH pixels per side.
	 */
	private static final Bitmap PLACEHOLDER_BITMAP = Bitmap.createBitmap(
			ModelPOI.TILE_WIDTH, ModelPOI.TILE_WIDTH, Bitmap.Config.ARGB_8888);

	private final List<SparseArray<Object>> mData;

	private final TwoGoBaseActivity mActivity;

	// Constructor
	public POIListAdapter(TwoGoBaseActivity activity,
			List<SparseArray<Object>> data) {
		super(activity);
		this.mActivity = activity;
		this.mData = data;
	}

	// Override Methods

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		SparseArray<Object> data = this.mData.get(position);
		return (Integer) data.get(DataFieldName.TYPE);
	}

	@Override
	public int getCount() {
		return this.mData.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getViewAt(final int position, View cachedView) {
		int type = getItemViewType(position);

		SparseArray<Object> data = this.mData.get(position);

		View view = cachedView;
		// TYPE must be one of the ItemType values; any other value passes cachedView on unchanged,
		// which may be null.
		switch (type) {
			case ItemType.USER_POI:
				view = inflate(view, R.layout.row_user_poi);
				break;
			case ItemType.GLOBAL_POI:				
				view = inflate(view, R.layout.row_global_poi);
				break;
		}		

		// fillRow runs for both layouts, so each must contain map_image, shortname, street, city
		// and comment; checkBox and arrow are optional because their lookups are null-checked.
		fillRow(view, data);
		return view;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returns true if all items are enabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	// Private Methods

	/**
	 * Sets a TextView to a given String and state of MODE_GONE
	 * 
	 * @see TextView
	 */
	private void setTextView(View view, int viewId, String text) {
		TextView v = (TextView) view.findViewById(viewId);
		// Null or empty text hides the view instead of leaving a blank line.
		if (text == null || "".equals(text)) {
			v.setVisibility(TextView.GONE);
		} else {
			v.setText(text);
			v.setVisibility(TextView.VISIBLE);
		}
	}

	/**
	 * Load POI Map and Text into view.
	 */
	private void setPOI(View view, int viewId, ModelPOI poi) {
		// Map
		String tileKey = poi.getTileKey();
		ContentProvider cp = AppGlobal._contentProvider;
		// A square tile is requested, with its side taken from a dimension resource in pixels.
		int reqWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.rideViewListImageMaxDimension);
		int reqHeight = reqWidth;
		Drawable tile = cp.getImage(mActivity, tileKey, reqWidth, reqHeight);
		// When the provider has no image for this key, the placeholder is shown so the row keeps
		// its image slot.
		if (null== tile){
			setImgView(view, viewId, PLACEHOLDER_BITMAP);	
		}else{
			 setImgView(view, viewId, tile);
		}
		
		// Text
		ModelWayPoint wp = poi.location.toWayPoint();
		setTextView(view, R.id.shortname, poi.shortName);
		setTextView(view, R.id.street, wp.street);
		setTextView(view, R.id.city, wp.zipCity);
		setTextView(view, R.id.comment, poi.location.comment);
	}

	/**
	 * Sets a ImageView to a given Bitmap
	 * 
	 * @see ImageView
	 */
	private void setImgView(View view, int ImgId, Bitmap bitmap) {
		ImageView v = (ImageView) view.findViewById(ImgId);
		// Both image setters hide the view for a null image.
		if (bitmap == null) {
			v.setVisibility(ImageView.GONE);
		} else {
			v.setImageBitmap(bitmap);
			v.setVisibility(ImageView.VISIBLE);
		}
	}
	
	/**
	 * Sets a ImageView to a given Drawable
	 * 
	 * @see ImageView
	 */
	private void setImgView(View view, int ImgId, Drawable drawable) {
		ImageView v = (ImageView) view.findViewById(ImgId);
		if (drawable == null) {
			v.setVisibility(ImageView.GONE);
		} else {
			v.setImageDrawable(drawable);
			v.setVisibility(ImageView.VISIBLE);
		}
	
	}	
	

	public int getItemType(int pos) {
		return (Integer) this.mData.get(pos).get(DataFieldName.TYPE);
	}

	// ****************************************************************************************************************************
	// ***** Private Data Filling Methods
	// ****************************************************************************************************************************

	/**
	 * fills a list row with data
	 */
	private void fillRow(View view, SparseArray<Object> data) {

		View cbv = view.findViewById(R.id.checkBox);
		if (cbv != null) {
			CheckBox cb = (CheckBox) cbv;

			Boolean checked = (Boolean) data.get(DataFieldName.CHECKED);

			// Only a stored true shows the check box, and null or false hide it. Only visibility
			// is changed here, never the checked state.
			if (null != checked && checked) {
				cb.setVisibility(CheckBox.VISIBLE);
			} else {
				cb.setVisibility(CheckBox.GONE);
			}
		}

		// A row without a listener becomes disabled and loses its arrow.
		setClickBehavior(view, (View.OnClickListener) data
				.get(DataFieldName.ON_CLICK_LISTENER));

		// Each row needs a POI, because setPOI dereferences it right away.
		ModelPOI poi = (ModelPOI) data.get(DataFieldName.POI);
		setPOI(view, R.id.map_image, poi);
	}

	// Click Behavior
	private void setClickBehavior(View view, View.OnClickListener l) {
		view.setEnabled(l != null);
		view.setOnClickListener(l);
		View arrow = view.findViewById(R.id.arrow);
		if (arrow != null) {
			// The arrow is shown exactly when the row is clickable.
			arrow.setVisibility(l == null ? View.GONE : View.VISIBLE);
		}
	}

}
