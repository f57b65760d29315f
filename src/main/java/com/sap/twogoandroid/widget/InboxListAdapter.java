/*
 * Adapts a list of inbox rows, each a SparseArray keyed by DataFieldName constants, to views of
 * four kinds chosen by the Integer stored under TYPE. getViewAt picks the row layout for that kind
 * through the inherited inflate and fills it. Terms-of-use rows get a background image, a tinted
 * icon, text and a click handler, and info rows get a date, a subject or text, an icon and a click
 * handler. The two divider kinds are inflated without data. A missing field hides its view instead
 * of failing, except TYPE, which every row must carry.
 */
package com.sap.twogoandroid.widget;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.TwoGoBaseActivity;
import com.sap.twogoandroid.misc.TwoGoResources;
import com.sap.twogoandroid.view.IconView;

import java.util.ArrayList;

public class InboxListAdapter extends TwoGoListAdapter {
    private final TwoGoBaseActivity mActivity;
    /**
     * Replaced wholesale by update, which stores the caller's list itself rather than copying it.
     */
    private ArrayList<SparseArray<Object>> mData;

    /**
     * Android requires getItemViewType to return values from 0 to this count minus one, so every
     * ItemType value must stay below it.
     */
    private static final int VIEW_TYPE_COUNT = 4;

    public static final class ItemType {
        // if you add another value here, make sure to increase VIEW_TYPE_COUNT
        public static final int TOU = 0;
        public static final int INFO = 1;
        public static final int ROW_DIVIDER = 2;
        public static final int ROW_DIVIDER_FULL_WIDTH = 3;
    }

    public static final class DataFieldName {
        /**
         * TYPE holds an Integer ItemType, ONCLICK_CALLBACK a View.OnClickListener, ICON and
         * BACKGROUND_RES_ID Integer resource ids, READ a Boolean and the text fields Strings, as
         * the casts in the fill methods require; a value of another type throws
         * ClassCastException.
         */
        public static final int TYPE = 4;
        public static final int ONCLICK_CALLBACK = 5;
        public static final int ICON = 6;
        public static final int BACKGROUND_RES_ID = 7;
        public static final int HEADER = 8;
        public static final int SUBJECT = 9;
        public static final int HTML_TEXT = 10;
        public static final int DATE = 11;
        public static final int BUTTON_TEXT = 12;
        public static final int READ = 13;
    }

    public InboxListAdapter(TwoGoBaseActivity activity) {
        super(activity);
        mActivity = activity;
        mData = new ArrayList<SparseArray<Object>>();
    }

    public void update(ArrayList<SparseArray<Object>> data) {
        mData = data;
        // Makes any attached list view query the count and rows again from the new list.
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Unboxes the TYPE entry, so a row without one throws NullPointerException.
        return (Integer)mData.get(position).get(DataFieldName.TYPE);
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
        // Ids are positions, so a row's id changes when update moves it.
        return position;
    }

    // the adapter contains list items that should not be selectable,
    // e.g. dividers, items with buttons ...
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * A null text hides the view and non-null text shows it again, which matters for recycled rows
     * that hid it earlier; a missing view is ignored.
     */
    private void setTextView(View v, int id, String text) {
        TextView textView = (TextView) v.findViewById(id);
        if (null != textView) {
            if (null == text) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Also sets bold or normal weight on every call, so an unread row's bold styling does not stay
     * on a recycled view that now shows a read row.
     */
    private void setTextView(View v, int id, String text, boolean bold) {
        TextView textView = (TextView) v.findViewById(id);
        if (null != textView) {
            if (null == text) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(text);
                textView.setTypeface(null, (bold) ? Typeface.BOLD : Typeface.NORMAL);
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setButton(View v, int id, String text, View.OnClickListener listener) {
        Button button = (Button) v.findViewById(id);
        if (null != button) {
            if (null == text) {
                button.setVisibility(View.GONE);
            } else {
                button.setText(text);
                button.setOnClickListener(listener);
                button.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setBackground(View v, int id, Integer bgId) {
        View v2 = v.findViewById(id);
        if (null != v2 && null != bgId) {
            v2.setBackgroundResource(bgId.intValue());
        }
    }

    private void setImgView(View v, int id, Integer imgId) {
        ImageView iv = (ImageView) v.findViewById(id);
        if (null != iv) {
            if (null == imgId) {
                iv.setVisibility(View.GONE);
            } else {
                iv.setImageResource(imgId.intValue());
                iv.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setImgView(View v, int id, Drawable imgId) {
        ImageView iv = (ImageView) v.findViewById(id);
        if (null != iv) {
            if (null == imgId) {
                iv.setVisibility(View.GONE);
            } else {
                iv.setImageDrawable(imgId);
                iv.setVisibility(View.VISIBLE);
            }
        }
    }

    private void fillTOU(View v, SparseArray<Object> data) {
        setImgView(v, R.id.inbox_tou_background, (Integer)data.get(DataFieldName.BACKGROUND_RES_ID));
        updateIconViewColor(v, R.id.inbox_tou_icon);
        setTextView(v, R.id.inbox_tou_text, (String)data.get(DataFieldName.HTML_TEXT));
        setClickBehavior(v, R.id.inbox_tou_container, (View.OnClickListener)data.get(DataFieldName.ONCLICK_CALLBACK));
    }

    /**
     * Sets the text color of the given <code>IconView</code>
     *
     * @param v
     *            The <code>View</code> that contains the <code>IconView</code>
     * @param id
     *            The ID of the icon, which is inside the <code>View</code>
     *            provided in <code>v</code>
     */
    private void updateIconViewColor(View v, int id) {
        final IconView icon = (IconView) v.findViewById(id);

        if (icon != null) {
            final Resources r = mActivity.getResources();

            // The tinted color state list comes only from TwoGoResources; plain Resources fall
            // back to the single clear color.
            if (r instanceof TwoGoResources) {
                ColorStateList cl = ((TwoGoResources) r)
                        .getColorStateList(TwoGoResources.ColorMode
                                .ClearToPrimaryLight);
                icon.setTextColor(cl);
            } else {
                icon.setTextColor(r.getColor(R.color.clear));
            }
        }
    }

    private void fillInboxEntry(View v, SparseArray<Object> data) {
        setClickBehavior(v.findViewById(R.id.inbox_entry), (View.OnClickListener)data.get(DataFieldName.ONCLICK_CALLBACK));
        // A missing READ counts as unread, so the date and text are then shown in bold.
        final Boolean read = (Boolean)data.get(DataFieldName.READ);
        final boolean isRead = (read != null && read);
        setTextView(v, R.id.inbox_date, (String)data.get(DataFieldName.DATE), !isRead);
        // SUBJECT is preferred, and HTML_TEXT is shown only when the row has no subject.
        String text = (String)data.get(DataFieldName.SUBJECT);
        if(text == null)
            text = (String)data.get(DataFieldName.HTML_TEXT);
        setTextView(v, R.id.inbox_text, text, !isRead);
        // ICON is an Integer passed to IconView.setText as a resource id; null hides the arrow.
        setIconView(v, R.id.inbox_arrow, (Integer) data.get(InboxListAdapter.DataFieldName.ICON));
    }

    private void setIconView(View v, int id, Integer iconId) {
        IconView iv = (IconView) v.findViewById(id);

        if (null != iv) {
            if (null == iconId) {
                iv.setVisibility(View.GONE);
            } else {
                iv.setText(iconId.intValue());
                iv.setTextSize(v.getResources().getDimension(R.dimen.action_bar_icon_size));
                iv.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setClickBehavior(View v, int containerId, View.OnClickListener listener) {
        View container = v.findViewById(containerId);

        setClickBehavior(container, listener);
    }

    private void setClickBehavior(View container, View.OnClickListener listener) {
        if (null != container) {
            // With no listener the container is disabled, and passing null also clears any
            // listener the recycled view had from an earlier row.
            container.setEnabled(listener != null);
            container.setOnClickListener(listener);
        }
    }

    @SuppressWarnings("unused")
    private void setLongClickBehavior(View container, View.OnLongClickListener listener) {
        if (null != container) {
            container.setEnabled(listener != null);
            container.setOnLongClickListener(listener);
        }
    }

    @Override
    public View getViewAt(int position, View convertView) {
        View v = convertView;
        final int type = getItemViewType(position);

        final SparseArray<Object> data = mData.get(position);
        switch (type) {
            case ItemType.TOU:
                v = inflate(v, R.layout.row_inbox_tou);
                fillTOU(v, data);
                break;
            case ItemType.INFO:
                v = inflate(v, R.layout.row_inbox);
                fillInboxEntry(v, data);
                break;
            case ItemType.ROW_DIVIDER:
                v = inflate(v, R.layout.row_inbox_divider);
                break;
            case ItemType.ROW_DIVIDER_FULL_WIDTH:
                v = inflate(v, R.layout.row_inbox_divider_full_width);
                break;
        }
        return v;
    }
}
