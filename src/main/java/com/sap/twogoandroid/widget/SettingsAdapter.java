/*
 * Shows a caller-supplied list of setting records as title rows or regular rows. Each record is a
 * sparse array keyed by DataFieldName, with a TYPE of ROW_SETTING_TITLE or ROW_SETTING_REGULAR.
 * The adapter keeps the caller's list itself, so items are read straight from it by position.
 * getViewAt picks a layout by type and fills it through helpers that hide any child whose value is
 * null. Each row's enabled state and click listener come from the record's ONCLICK_CALLBACK entry.
 */
package com.sap.twogoandroid.widget;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.twogoandroid.R;
import com.sap.twogoandroid.view.IconView;

import java.util.List;

public class SettingsAdapter extends TwoGoListAdapter {
  private static final int VIEW_TYPE_COUNT = 2;

  /**
   * The list passed to the constructor, not a copy; changes the caller makes to it show up here.
   */
  private final List<SparseArray<Object>> mData;

  public SettingsAdapter(Context context, List<SparseArray<Object>> data) {
    super(context);
    mData = data;
  }

  @Override
  public int getViewTypeCount() {
    return VIEW_TYPE_COUNT;
  }

  @Override
  public int getItemViewType(int position) {
    // TYPE must be present as an Integer and be 0 or 1 to fit the two view types.
    return (int) (Integer) mData.get(position).get(DataFieldName.TYPE);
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
    return position;
  }

  @Override
  public View getViewAt(int position, View cachedView) {
    // Starts from the cached view so inflate can reuse it. An unknown type returns it unchanged.
    View view = cachedView;
    int type = getItemViewType(position);
    SparseArray<Object> data = mData.get(position);
    switch (type) {
    case ItemType.ROW_SETTING_TITLE:
      view = inflate(view, R.layout.row_setting_title);
      fillSettingTitle(view, data);
      break;
    case ItemType.ROW_SETTING_REGULAR:
      view = inflate(view, R.layout.row_setting_regular);
      fillSettingRegular(view, data);
      break;
    default:
      break;
    }
    return view;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return false;
  }

  @Override
  public boolean isEnabled(int position) {
    // Every position counts as enabled for the list; per-row clickability is set on the row view
    // by setClickBehavior.
    return true;
  }

  private void setTextView(View view, int resId, String text) {
    TextView v = (TextView) view.findViewById(resId);
    // Only null hides the view; an empty string still shows an empty, visible text view.
    if (text == null) {
      v.setVisibility(View.GONE);
    } else {
      v.setText(text);
      v.setVisibility(View.VISIBLE);
    }
  }

  private void setImgView(View view, int resId, Integer resImgId) {
    ImageView v = (ImageView) view.findViewById(resId);
    if (resImgId == null) {
      v.setVisibility(View.GONE);
    } else {
      v.setImageResource(resImgId);
      v.setVisibility(View.VISIBLE);
    }
  }

  private void setIconView(View view, int resId, Integer resImgId) {
    IconView v = (IconView) view.findViewById(resId);
    if (resImgId == null) {
      v.setVisibility(View.GONE);
    } else {
      // The Integer is passed to setText as a resource id and sized with the action bar icon
      // dimension.
      v.setText(resImgId);
      v.setTextSize(view.getResources().getDimension(
          R.dimen.action_bar_icon_size));
      v.setVisibility(View.VISIBLE);
    }
  }

  private void fillSettingTitle(View view, SparseArray<Object> data) {
    setClickBehavior(view,
        (View.OnClickListener) data.get(DataFieldName.ONCLICK_CALLBACK, null));
    setImgView(view, R.id.item_img,
        (Integer) data.get(DataFieldName.DRAWABLE_RES_ID_1));
    setTextView(view, R.id.item_text, (String) data.get(DataFieldName.TEXT_1));
  }

  private void fillSettingRegular(View view, SparseArray<Object> data) {
    // A null default means a record without a callback gives a disabled row with no listener.
    View.OnClickListener listener = (View.OnClickListener) data.get(
        DataFieldName.ONCLICK_CALLBACK, null);
    setClickBehavior(view, listener);
    setIconView(view, R.id.item_img1,
        (Integer) data.get(DataFieldName.ICON_LEFT));
    setIconView(view, R.id.item_img2,
        (Integer) data.get(DataFieldName.ICON_RIGHT));
    setTextView(view, R.id.item_text1, (String) data.get(DataFieldName.TEXT_1));
    setTextView(view, R.id.item_text2, (String) data.get(DataFieldName.TEXT_2));
  }

  private void setClickBehavior(View view, View.OnClickListener listener) {
    // The row is enabled only when a listener exists, and setting null clears any earlier
    // listener.
    view.setEnabled(listener != null);
    view.setOnClickListener(listener);
  }

  public static final class ItemType {
    public static final int ROW_SETTING_TITLE = 0;
    public static final int ROW_SETTING_REGULAR = 1;
  }

  /**
   * Keys into the record's sparse array; each number is used by one key only.
   */
  public static final class DataFieldName {
    public static final int ONCLICK_CALLBACK = 3;

    public static final int TYPE = 2;
    public static final int DRAWABLE_RES_ID_1 = 5; // image resource (optional,
                                                   // only ROW_SETTING_TITLE)
    public static final int ICON_LEFT = 4; // left iconfont (optional, only
                                           // ROW_SETTING_REGULAR)
    public static final int ICON_RIGHT = 8; // right iconfont (optional, only
                                            // ROW_SETTING_REGULAR)
    public static final int TEXT_1 = 6;
    public static final int TEXT_2 = 7;
  }
}
