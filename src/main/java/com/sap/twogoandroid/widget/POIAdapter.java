/*
 * Adapts a list of SparseArray rows, keyed by the DataFieldName constants, into POI rows that all
 * use the row_poi layout; a header row differs only in having its check box hidden. Selection
 * lives in each row's POI_SELECTED entry. setSelected rewrites that entry in every row, so at most
 * one stays true, and isSelected and getSelectedItem read it back. When a dialog is given, virtual
 * POIs get an edit icon that copies the row's address into the dialog's search field. The adapter
 * keeps the caller's list itself, so later changes to that list show up in later calls.
 */
package com.sap.twogoandroid.widget;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.twogoandroid.R;
import com.sap.twogoandroid.misc.TwoGoResources;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.view.IconView;

import java.util.List;

public class POIAdapter extends TwoGoListAdapter {

	/**
	 * Must exceed every TYPE value stored in the rows, because Android requires getItemViewType to
	 * return a value from 0 to this count minus one.
	 */
	private static final int VIEW_TYPE_COUNT = 2;
	private final TwoGoDialog mDialog;

	/**
	 * These values are both the stored TYPE and the view type handed to the list.
	 */
	public final static class ItemType {
		public final static int HEADER = 0;
		public final static int CONTENT = 1;
	}

	/**
	 * Keys into each row's SparseArray. Going by the casts, TYPE holds an Integer, the name,
	 * header, city and address keys hold Strings, POI_OBJECT holds a ModelPOI and POI_SELECTED
	 * holds a Boolean.
	 */
	public static final class DataFieldName {
		public static final int TYPE = 0;
		public static final int POI_NAME = 1;
		public static final int POI_HEADER = 2;
		public static final int POI_CITY = 3;
		public static final int POI_ADDRESS = 4;
		public static final int POI_ID = 5;
		public static final int POI_OBJECT = 6;
		public static final int POI_SELECTED = 7;
	}

	private final List<SparseArray<Object>> mData;

	/**
	 * When true, content rows hide their check boxes.
	 */
	private final boolean mSelectionDismissesDialog;

	private final Activity mActivity;

	public POIAdapter(Activity context, TwoGoDialog dialog,
			List<SparseArray<Object>> data, boolean selectionDismissesDialog) {
		super(context);
		this.mData = data;
		this.mSelectionDismissesDialog = selectionDismissesDialog;
		mActivity = context;
		mDialog = dialog;
	}

	// Override Methods

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		SparseArray<Object> data = this.mData.get(position);
		// Unboxing throws NullPointerException if a row has no TYPE entry.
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
		// The position doubles as the id, so an id follows a row only while the list order stays
		// unchanged.
		return position;
	}

	@Override
	public View getViewAt(int position, View cachedView) {
		int type = getItemViewType(position);

		SparseArray<Object> data = this.mData.get(position);

		View view = cachedView;
		// Both types inflate the same layout; fillRow is where header and content rows diverge.
		switch (type) {
			case ItemType.HEADER:
			case ItemType.CONTENT:
				view = inflate(view, R.layout.row_poi);
				fillRow(view, data);
				break;
		}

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
		this.setTextView(view, viewId, text, null);
	}

	/**
	 * Sets a TextView to a given String, a text coloring, and State of
	 * MODE_GONE
	 * 
	 * @see TextView
	 */
	private void setTextView(View view, int viewId, String text,
			Integer textColor) {
		TextView v = (TextView) view.findViewById(viewId);
		// A null or empty string hides the view entirely, so it takes no space in the row.
		if (text == null || "".equals(text)) {
			v.setVisibility(TextView.GONE);
		} else {
			v.setText(text);
			v.setVisibility(TextView.VISIBLE);
			if (null != textColor) {
				// textColor is a color resource id, resolved through the activity's resources.
				v.setTextColor(mActivity.getResources().getColor(textColor));
			}
		}
	}

	/**
	 * Sets a ImageView to a given image resource
	 * 
	 * @see ImageView
	 */
	private void setImgView(View view, int ImgId, Integer resId) {
		ImageView v = (ImageView) view.findViewById(ImgId);
		// A null resource id hides the image instead of showing an empty one.
		if (resId == null) {
			v.setVisibility(ImageView.GONE);
		} else {
			v.setImageResource(resId);
			v.setVisibility(ImageView.VISIBLE);
		}
	}

	public boolean isSelected(int pos) {
		SparseArray<Object> data = this.mData.get(pos);
		return this.isSelected(data);
	}

	/**
	 * Linear scan that returns the first selected row, or null when no row is selected.
	 */
	public SparseArray<Object> getSelectedItem() {
		for (int i = 0; i < this.getCount(); i++) {
			SparseArray<Object> array = mData.get(i);
			if (this.isSelected(array)) {
				return array;
			}
		}
		return null;
	}

	public int getItemType(int pos) {
		return (Integer) this.mData.get(pos).get(DataFieldName.TYPE);
	}

	public void setSelected(int pos, boolean selected) {
		// Each row gets a fresh flag, so selecting one row clears the others. With four rows,
		// setSelected(2, true) leaves false, false, true, false, while setSelected(2, false) or an
		// out-of-range pos clears all four.
		for (int i = 0; i < this.getCount(); i++) {
			this.mData.get(i).put(DataFieldName.POI_SELECTED,
					i == pos ? selected : false);
		}
	}

	// Private Data Filling Methods

	/**
	 * fills a list row with data
	 */
	private void fillRow(View view, final SparseArray<Object> data) {
		View cbv = view.findViewById(R.id.checkBox);
		if (cbv != null) {
			CheckBox cb = (CheckBox) cbv;
			Integer type = (Integer) data.get(DataFieldName.TYPE);
			// The Integer is unboxed for the comparison, so a missing TYPE throws here.
			if (type == ItemType.HEADER) {
				cb.setVisibility(CheckBox.GONE);
			} else {
				cb.setChecked(this.isSelected(data));
				// Check boxes are shown only when a selection keeps the dialog open.
				cb.setVisibility(mSelectionDismissesDialog ? CheckBox.GONE
						: CheckBox.VISIBLE);
			}
		}

		if (mDialog != null) {
			IconView editBtn = (IconView) view.findViewById(R.id.iv_edit);
			mActivity.getResources();
			editBtn.updateColors(mActivity, TwoGoResources.ColorMode.MediumToPrimary);
			ModelPOI poi = (ModelPOI) data.get(DataFieldName.POI_OBJECT);
			final EditText searchEditText = (EditText) mDialog
					.findViewById(R.id.dialogEditText);
			// The edit icon appears only for a virtual POI and only when the dialog has a search
			// field. Recycled rows need the else branch to hide an icon left over from an earlier
			// row.
			if (poi != null && poi.isVirtual() && searchEditText != null) {

				editBtn.setVisibility(IconView.VISIBLE);
				editBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The row's data is captured when the row is filled, so the click copies
						// the address of the row shown at that time.
						searchEditText
								.setText((String) data.get(DataFieldName.POI_ADDRESS));
					}
				});
			} else {
				editBtn.setVisibility(IconView.GONE);
			}
		}

		setTextView(view, R.id.name, (String) data.get(DataFieldName.POI_NAME));
		// Header text alone is colored with the primary color.
		setTextView(view, R.id.header,
				(String) data.get(DataFieldName.POI_HEADER), R.color.primary);
		setTextView(view, R.id.city, (String) data.get(DataFieldName.POI_CITY));
		setTextView(view, R.id.address,
				(String) data.get(DataFieldName.POI_ADDRESS));
	}

	/**
	 * 
	 * @param data
	 *            an entry of a model data list ({@link #mData})
	 * @return true, iff the entry is selected
	 */
	private boolean isSelected(SparseArray<Object> data) {
		final Boolean isSelected = (Boolean) data
				.get(DataFieldName.POI_SELECTED);
		// A row with no POI_SELECTED entry counts as unselected.
		return isSelected != null ? isSelected : false;
	}

	// Click Behavior
	private void setClickBehavior(View view, View.OnClickListener l) {
		// A null listener disables the view as well as clearing its click handler.
		view.setEnabled(l != null);
		view.setOnClickListener(l);
	}

}
