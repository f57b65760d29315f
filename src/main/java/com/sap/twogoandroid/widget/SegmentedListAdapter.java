/*
 * Flattens a list of groups of item records (sparse arrays keyed by DataFieldName) into one flat
 * list and shows it in segments, adding spacer records as it goes. A header is followed by a
 * margin. A passenger, user or friend row is followed by a divider, or by a margin when the next
 * item is a header. The group's last such row gets a margin plus an empty row. The flat list is
 * built once in the constructor and then served by position. getViewAt inflates one layout per
 * type and fills it through the fill and set helpers, which hide any child whose value is absent.
 * Types from ItemType and ExtendedItemType together span 0 to 8, matching the nine view types.
 */
package com.sap.twogoandroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.twogoandroid.R;
import com.sap.twogoandroid.view.IconView;

import java.util.ArrayList;
import java.util.List;

public class SegmentedListAdapter extends TwoGoListAdapter {
  private static final int VIEW_TYPE_COUNT = 9;

  /**
   * Flat list of records in display order; fixed after the constructor, so positions and ids stay
   * stable.
   */
  private final ArrayList<SparseArray<Object>> mData = new ArrayList<SparseArray<Object>>();

  /**
   * Example: a group [HEADER_LIGHT, ROW_USER, ROW_USER] becomes HEADER_LIGHT, MARGIN, USER,
   * DIVIDER, USER, MARGIN, EMPTY. Items of other types get no spacer unless a row type appeared
   * earlier in the group.
   */
  public SegmentedListAdapter(Context context, List<Group> groups) {
    super(context);
    int groupsCount = groups.size();
    for (int i = 0; i < groupsCount; ++i) {
      // Reset per group, not per item: once a passenger, user or friend row is seen, every later
      // non-header item of the same group also goes through the spacer branch.
      boolean contentViewAlreadyAdded = false;
      Group group = groups.get(i);
      int dataCount = group.mData.size();
      for (int dataIdx = 0; dataIdx < dataCount; ++dataIdx) {
        SparseArray<Object> data = group.mData.get(dataIdx);
        // Every record must carry an Integer under TYPE; a missing entry fails when it is unboxed.
        int type = (Integer) data.get(DataFieldName.TYPE);
        int extendedType;
        boolean isHeader = false;
        switch (type) {
          // headers are separated by margins, not by dividers
        case ItemType.HEADER_LIGHT:
        case ItemType.HEADER_FLAT:
          isHeader = true;
          break;
        case ItemType.ROW_PASSENGER_PERSON:
        case ItemType.ROW_PASSENGER_OTHER:
        case ItemType.ROW_USER:
        case ItemType.ROW_FRIEND:
          contentViewAlreadyAdded = true;
          break;
        default:
          break;
        }
        extendedType = type;
        data.put(DataFieldName.TYPE, extendedType);
        // The caller's record instance is added itself, so later changes to it show in this
        // adapter.
        mData.add(data);
        if (isHeader) {
          SparseArray<Object> marginData = new SparseArray<Object>();
          marginData.put(DataFieldName.TYPE, ExtendedItemType.ROW_MARGIN);
          mData.add(marginData);
        } else if (contentViewAlreadyAdded) {
          // Lookahead stays inside the group; the first item of the next group is never checked
          // here.
          if (dataIdx < dataCount - 1) {
            SparseArray<Object> nextData = group.mData.get(dataIdx + 1);
            int nextDataType = (Integer) nextData.get(DataFieldName.TYPE);
            switch (nextDataType) {
            // headers are separated by margins, not by dividers
            case ItemType.HEADER_LIGHT:
            case ItemType.HEADER_FLAT:
              SparseArray<Object> marginData = new SparseArray<Object>();
              marginData.put(DataFieldName.TYPE, ExtendedItemType.ROW_MARGIN);
              mData.add(marginData);
              break;
            default:
              SparseArray<Object> dividerData = new SparseArray<Object>();
              dividerData
                  .put(DataFieldName.TYPE, ExtendedItemType.ROW_ITEM_DIVIDER);
              mData.add(dividerData);
              break;
            }
          } else {
            // Reached for the group's last item, so every group that ends in a row type closes
            // with a margin and an empty row.
            SparseArray<Object> marginData = new SparseArray<Object>();
            marginData.put(DataFieldName.TYPE, ExtendedItemType.ROW_MARGIN);
            mData.add(marginData);
            // the last row of a group is followed by an additional empty view
            SparseArray<Object> emptyData = new SparseArray<Object>();
            emptyData.put(DataFieldName.TYPE, ExtendedItemType.ROW_EMPTY);
            mData.add(emptyData);
          }
        }
      }
    }
  }

  @Override
  public int getViewTypeCount() {
    // Must cover every value stored under TYPE, which here ranges from 0 to 8.
    return VIEW_TYPE_COUNT;
  }

  @Override
  public int getItemViewType(int position) {
    // Returns the stored TYPE, including the spacer types the constructor added.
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
    // The position doubles as the id, which holds because the list never changes after
    // construction.
    return position;
  }

  @Override
  public View getViewAt(int position, View cachedView) {
    View view = null;
    int type = getItemViewType(position);
    SparseArray<Object> data = mData.get(position);

    // Each type maps to its own layout. Spacer types only inflate and get no data. An unknown type
    // leaves the view null.
    switch (type) {
    case ItemType.HEADER_LIGHT:
      view = inflate(view, R.layout.segmented_list_item_header_grey);
      fillHeader(view, data);
      break;
    case ItemType.HEADER_FLAT:
      view = inflate(view, R.layout.flat_list_item_header);
      fillHeader(view, data);
      break;
    case ItemType.ROW_PASSENGER_OTHER:
    case ItemType.ROW_PASSENGER_PERSON:
      view = inflate(view, R.layout.flat_list_item_row_passenger);
      fillPassenger(view, data);
      break;
    case ItemType.ROW_USER:
      view = inflate(view, R.layout.segmented_list_item_row_user_info_center);
      fillUserInfo(view, data);
      break;
    case ItemType.ROW_FRIEND:
      view = inflate(view, R.layout.row_friend);
      fillFriendInfo(view, data);
      break;
    case ExtendedItemType.ROW_ITEM_DIVIDER:
      view = inflate(view, R.layout.segmented_list_divider);
      break;
    case ExtendedItemType.ROW_MARGIN:
      view = inflate(view, R.layout.segmented_list_margin);
      break;
    case ExtendedItemType.ROW_EMPTY:
      view = inflate(view, R.layout.segmented_list_empty);
      break;
    default:
      break;
    }

    return view;

  }

  @Override
  public boolean areAllItemsEnabled() {
    // False because headers and spacer rows are not selectable, as isEnabled reports.
    return false;
  }

  @Override
  public boolean isEnabled(int position) {
    boolean enabled;
    int itemType = getItemViewType(position);
    // ROW_FRIEND has no case of its own and falls to the default, so it is enabled like the other
    // rows.
    switch (itemType) { // depends on implementation!
    case ItemType.HEADER_LIGHT:
    case ItemType.HEADER_FLAT:
    case ExtendedItemType.ROW_EMPTY:
    case ExtendedItemType.ROW_ITEM_DIVIDER:
    case ExtendedItemType.ROW_MARGIN: {
      enabled = false;
      break;
    }
    case ItemType.ROW_PASSENGER_PERSON:
    case ItemType.ROW_PASSENGER_OTHER:
    case ItemType.ROW_USER:
      enabled = true;
      break;
    default:
      enabled = true;
      break
      ;
    }
    return enabled;
  }

  private void setTextView(View view, int resId, String text) {
    TextView v = (TextView) view.findViewById(resId);
    // Both null and empty text hide the view. Both branches set visibility, so the result doesn't
    // depend on the view's earlier state.
    if ((text == null) || (text.length() == 0)) {
      v.setVisibility(View.GONE);
    } else {
      v.setText(text);
      v.setVisibility(View.VISIBLE);
    }
  }

  private void setIconView(View view, int resId, Integer resImgId) {
    IconView v = (IconView) view.findViewById(resId);
    if (resImgId == null) {
      v.setVisibility(View.GONE);
    } else {
      // The Integer goes to setText as a resource id and is sized with the action bar icon
      // dimension.
      v.setText(resImgId);
      v.setTextSize(view.getResources().getDimension(
          R.dimen.action_bar_icon_size));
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

  private void setImgView(View view, int resId, Integer resImgId,
      Drawable drawable) {
    ImageView v = (ImageView) view.findViewById(resId);
    // The view is hidden only when both sources are absent. When both are present, the resource id
    // wins and the drawable is ignored.
    if ((resImgId == null) && (drawable == null)) {
      v.setVisibility(View.GONE);
    } else {
      if (resImgId != null)
        v.setImageResource(resImgId);
      else
        v.setImageDrawable(drawable);
      v.setVisibility(View.VISIBLE);
    }
  }

  private void fillHeader(View view, SparseArray<Object> data) {
    setImgView(view, R.id.item_header_icon,
        (Integer) data.get((DataFieldName.DRAWABLE_RES_ID_1)));
    setTextView(view, R.id.item_header_text,
        (String) data.get((DataFieldName.TEXT_1)));
  }

  private void fillPassenger(View view, SparseArray<Object> data) {
    // Reads the listener with a null default, so a record without ONCLICK_CALLBACK gives a
    // disabled, non-clickable row.
    setClickBehavior(view,
        (View.OnClickListener) data.get(DataFieldName.ONCLICK_CALLBACK, null));
    setImgView(view, R.id.item_img,
        (Integer) data.get((DataFieldName.DRAWABLE_RES_ID_1)),
        (Drawable) data.get((DataFieldName.DRAWABLE_1)));
    setIconView(view, R.id.item_arrow, (Integer) data.get(DataFieldName.ICON));
    setTextView(view, R.id.item_line1,
        (String) data.get((DataFieldName.TEXT_1)));
    setTextView(view, R.id.item_line2,
        (String) data.get((DataFieldName.TEXT_2)));
    setTextView(view, R.id.item_line3,
        (String) data.get((DataFieldName.TEXT_3)));
    setTextView(view, R.id.item_line4,
        (String) data.get((DataFieldName.TEXT_4)));
    setTextView(view, R.id.item_line5,
        (String) data.get((DataFieldName.TEXT_5)));
  }

  private void fillUserInfo(View view, SparseArray<Object> data) {
    setImgView(view, R.id.segmented_list_item_user_info_icon,
        (Integer) data.get(DataFieldName.DRAWABLE_RES_ID_1));
    setTextView(view, R.id.segmented_list_item_user_info_text,
        (String) data.get(DataFieldName.TEXT_1));
  }

  private void fillFriendInfo(View view, SparseArray<Object> data) {
    setImgView(view, R.id.friend_image,
        (Integer) data.get(DataFieldName.DRAWABLE_RES_ID_1));
    setTextView(view, R.id.friend_email,
        (String) data.get(DataFieldName.TEXT_1));
    setTextView(view, R.id.friend_displayname,
        (String) data.get(DataFieldName.TEXT_2));
  }

  private void setClickBehavior(View view, View.OnClickListener listener) {
    // Enabled state follows the listener: a null listener disables the row and clears any earlier
    // one.
    view.setEnabled(listener != null);
    view.setOnClickListener(listener);
  }

  public static class Group {
    /**
     * Records are read once by the adapter's constructor, so they must be in place before the
     * adapter is built.
     */
    public final List<SparseArray<Object>> mData = new ArrayList<SparseArray<Object>>();
  }

  public static final class ItemType {
    public static final int HEADER_LIGHT = 0;
    public static final int HEADER_FLAT = 1;
    public static final int ROW_PASSENGER_PERSON = 2;
    public static final int ROW_PASSENGER_OTHER = 3;
    public static final int ROW_USER = 4;
    public static final int ROW_FRIEND = 5;
  }

  /**
   * Types the constructor adds itself between caller items. Callers can't use them because the
   * class is private.
   */
  private static final class ExtendedItemType {
    public static final int ROW_ITEM_DIVIDER = 6; // not visible/intended to be
                                                  // used for user
    public static final int ROW_MARGIN = 7; // not visible/intended to be used
                                            // for user
    public static final int ROW_EMPTY = 8; // not visible/intended to be used
                                           // for user
  }

  /**
   * Keys into each record's sparse array. These are keys, not type values, so TYPE sharing the
   * number 8 with ROW_EMPTY causes no clash.
   */
  public static final class DataFieldName {
    public static final int ONCLICK_CALLBACK = 9;

    public static final int TYPE = 8;
    public static final int DRAWABLE_RES_ID_1 = 10; // left image
    public static final int ICON = 11; // right image
    public static final int TEXT_1 = 12;
    public static final int TEXT_2 = 13;
    public static final int TEXT_3 = 14;
    public static final int TEXT_4 = 15;
    public static final int TEXT_5 = 16;
    public static final int DRAWABLE_1 = 17;
  }
}
