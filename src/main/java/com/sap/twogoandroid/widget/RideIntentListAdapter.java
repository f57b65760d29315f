/*
 * Flattens grouped ride-intent rows into one list and binds each row into the day-view row layout.
 * Each row is a SparseArray keyed by DataFieldName constants: update copies rows from Groups into
 * mData, and the adapter methods read mData by position. fillRideIntentView fills a row with
 * times, places, a date header, driver and passenger photos and names, a map image, an optional
 * posted-intent panel, role text and status icons. Every element is either filled or hidden on
 * each bind, so nothing from an earlier row shows through when a view is reused. The static test
 * bitmap stands in for the map only when the content provider returns no image in test mode.
 */
package com.sap.twogoandroid.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatButton;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.android.util.misc.CalendarUtil;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.DayViewActivity;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.Localization;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.misc.TwoGoResources;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.model.ModelSection;
import com.sap.twogoandroid.model.ModelTrip;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.view.IconView;
import com.sap.twogoandroid.view.ScalingImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * ListAdapter which shows the ride intent rows of the day view.
 */
public class RideIntentListAdapter extends TwoGoListAdapter {
    private static final int VIEW_TYPE_COUNT = 1;
    /**
     * Supplies resources, display width, localization and the user-info popup used while binding
     * rows.
     */
    private final DayViewActivity mDayViewActivity;
    private final Localization mLoc;
    /**
     * Flat row list in display order, so a list position indexes straight into it; update replaces
     * it as a whole.
     */
    private ArrayList<SparseArray<Object>> mData;

    /**
     * Assigned from outside this class; read only when the content provider returns no map image
     * and AppGlobal._isTest is set.
     */
    public static Bitmap MAP_TEST_STATIC_BITMAP;

    public RideIntentListAdapter(DayViewActivity dayViewActivity) {
        super(dayViewActivity);
        mDayViewActivity = dayViewActivity;
        mData = new ArrayList<SparseArray<java.lang.Object>>();
        // Fetched once here and used for every time and date string on every bind.
        mLoc = dayViewActivity.getLocalization();
    }

    /**
     * Concatenates the rows of all groups in group order, then in row order within each group. For
     * groups of 2 and 3 rows, rows 0-1 come from the first group and rows 2-4 from the second. Row
     * objects are shared with the groups, not copied.
     */
    public void update(List<Group> dataSource) {
        ArrayList<SparseArray<Object>> newData = new ArrayList<SparseArray<java.lang.Object>>();

        int groupCount = dataSource.size();
        for (int i = 0; i < groupCount; i++) {
            Group group = dataSource.get(i);
            int count = group.mData.size();
            for (int j = 0; j < count; j++) {
                SparseArray<java.lang.Object> data = group.mData.get(j);
                // Every row must carry an Integer under TYPE; a missing value fails on unboxing
                // and a non-Integer fails on the cast, before the row is added.
                data.put(DataFieldName.TYPE, (int) (Integer) data.get(DataFieldName.TYPE));
                newData.add(data);
            }
        }
        // From here on, positions refer to the new order.
        mData = newData;
    }

    /**
     * Returns the adapter position of the ROW_OWN_RIDE row whose ride intent has the given id. The
     * scan is linear and the first match wins.
     */
    public int getPositionForIntent(long rideIntentId) {
        int position = 0;

        for (SparseArray<Object> data : mData) {
            if (Integer.valueOf(ItemType.ROW_OWN_RIDE).equals(data.get(DataFieldName.TYPE))) {
                ModelRideIntent rideIntent = (ModelRideIntent) data.get(DataFieldName.RIDE_INTENT);
                if (rideIntent != null) {
                    if (rideIntent.id == rideIntentId) {
                        return position;
                    }
                }
            }
            // Counts every row, whatever its type, so the result lines up with list positions.
            position++;
        }
        // No matching row gives 0, the same value as a match on the first row.
        return 0;
    }

    // View types *****************************************************************************************************

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        SparseArray<Object> data = mData.get(position);
        // Returns the row's TYPE, which getViewAt switches on to pick a layout.
        return (Integer) data.get(DataFieldName.TYPE);
    }

    // Adapter **********************************************************************************************************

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
        // Ids equal positions, so an id names a different row after update reorders the data.
        return position;
    }

    @Override
    public View getViewAt(int position, View convertView) {
        // A reused view is bound again in place and is inflated only when none is passed in.
        View view = convertView;
        int viewType = getItemViewType(position);
        SparseArray<Object> data = mData.get(position);
        switch (viewType) {
            // Every row of this type is bound with edit mode and current-or-expired both false, so
            // the role text is always computed for unmatched rides.
            case ItemType.ROW_OWN_RIDE:
                if (view == null) {
                    view = inflate(view, R.layout.segmented_list_item_row_day_view);
                }
                fillRideIntentView(view, data, false, false);
                break;
            // A row of any other type comes back as the passed view, unbound.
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
    public boolean isEnabled(int i) {
        // Every position counts as enabled; taps are handled by listeners set on inner containers
        // in fillRideIntentView.
        return true;
    }

    // Private *********************************************************************************************************

    /** Adapter data structure **/
    public static class Group {
        /**
         * Rows of one group, each a SparseArray keyed by DataFieldName; update reads them in list
         * order.
         */
        public final List<SparseArray<Object>> mData = new ArrayList<>();
    }

    /** Data field types for {@link Group#mData} **/
    public static final class DataFieldName {
        /**
         * Keys and the value types read here: TYPE is an Integer, ONCLICK_CALLBACK a
         * DayViewActivity.RideIntentRowClickListener, RIDE_INTENT a ModelRideIntent,
         * ON_LONG_CLICK_CALLBACK a View.OnLongClickListener, IS_FIRST_ON_DAY a Boolean, and
         * ONCLICK_POSTED_INTENT_CALLBACK a View.OnClickListener.
         */
        public static final int TYPE = 0;
        public static final int ONCLICK_CALLBACK = 1;
        public static final int EDIT_MODE_AVAIL = 2;
        public static final int RIDE_INTENT = 3;
        public static final int UPDATING = 4;
        public static final int ON_LONG_CLICK_CALLBACK = 5;
        public static final int IS_FIRST_ON_DAY = 6;
        public static final int ONCLICK_POSTED_INTENT_CALLBACK = 7;
    }

    /** Possible item view types of list items, for {@link DataFieldName#TYPE} **/
    public static final class ItemType {
        /**
         * The one type getViewAt binds and getPositionForIntent searches for.
         */
        public static final int ROW_OWN_RIDE = 1;
    }

    /**
     * Sets an IconView's text from the given icon resource and shows it; a null icon hides it. A
     * layout without that id is skipped.
     */
    private void setIcon(View view, int resId, Integer icon) {
        final IconView iconView = (IconView) view.findViewById(resId);
        if (iconView != null) {
            if (icon != null) {
                iconView.setText(icon);
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
    }

    private void setTextView(View view, int resId, String str) {
        setTextView(view, resId, str, null, null);
    }

    /**
     * A null string hides the text view. Null colors leave the view's current colors as they are,
     * so a reused view keeps colors from its previous bind unless new ones are passed.
     */
    private void setTextView(View view, int resId, String str, Integer textColor, Integer backgroundColor) {
        TextView textView = (TextView) view.findViewById(resId);

        if (textView != null) {
            if (str == null) {
                textView.setVisibility(View.GONE);
            } else {
                if (textColor != null) {
                    textView.setTextColor(textColor);
                }
                if (backgroundColor != null) {
                    textView.setBackgroundColor(backgroundColor);
                }
                textView.setText(str);
                textView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Works like setTextView for an AppCompatButton. The click listener is replaced only when a
     * non-null one is passed, so a null keeps whatever listener the button already had.
     */
    private void setButtonText(View view, int resId, String str, Integer textColor, Integer backgroundColor, View.OnClickListener onClickListener) {
        AppCompatButton textView = (AppCompatButton) view.findViewById(resId);

        if (textView != null) {
            if (str == null) {
                textView.setVisibility(View.GONE);
            } else {
                if (textColor != null) {
                    textView.setTextColor(textColor);
                }
                if (backgroundColor != null) {
                    textView.setBackgroundColor(backgroundColor);
                }
                textView.setText(str);
                if (onClickListener != null) {
                    textView.setOnClickListener(onClickListener);
                }
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A null resource id hides the image; otherwise the resource is loaded and the image shown. A
     * layout without that id is skipped.
     */
    private void setImgView(View view, int resId, Integer resImgId) {
        ImageView imgView = (ImageView) view.findViewById(resId);

        if (imgView != null) {
            if (resImgId == null) {
                imgView.setVisibility(View.GONE);
            } else {
                imgView.setImageResource(resImgId);
                imgView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The view must contain resId, since the IconView is used without a null check. The icon is
     * sized from action_bar_icon_size, and its color mode depends on whether the ride is current
     * or expired.
     */
    private void setIconView(View view, int resId, Integer resImgId, boolean isCurrentOrExpired) {
        IconView iconView = (IconView) view.findViewById(resId);

        if (resImgId == null) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setText(resImgId);
            iconView.setTextSize(view.getResources().getDimension(R.dimen.action_bar_icon_size));
            iconView.setVisibility(View.VISIBLE);

            if (isCurrentOrExpired) {
                iconView.updateColors(mDayViewActivity, TwoGoResources.ColorMode.LightToPrimary);
            } else {
                iconView.updateColors(mDayViewActivity, TwoGoResources.ColorMode.MediumToPrimary);
            }
        }
    }

    private void setVisibility(View view, int resId, boolean visible) {
        View toView = view.findViewById(resId);
        // No null check, so resId must exist in the view.
        toView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Same as the resource-id overload, but takes a ready Drawable; null hides the image.
     */
    private void setImgView(View view, int resId, Drawable drawable) {
        ImageView imgView = (ImageView) view.findViewById(resId);

        if (imgView != null) {
            if (drawable == null) {
                imgView.setVisibility(View.GONE);
            } else {
                imgView.setImageDrawable(drawable);
                imgView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Binds one ride-intent row. Every label, image and icon is set or hidden on each call because
     * the view may come from an earlier row. RIDE_INTENT and IS_FIRST_ON_DAY must be present;
     * ride.settings is read without a null check.
     */
    private void fillRideIntentView(View view, SparseArray<Object> data, boolean showInEditMode, boolean isCurrentOrExpired) {
        final ContentProvider cp = AppGlobal._contentProvider;
        final Locale locale = AppGlobal.getLocale();
        final ModelRideIntent ride = (ModelRideIntent) data.get(DataFieldName.RIDE_INTENT);


        final View rowContainerTop = view.findViewById(R.id.row_container_top);
        final View rowContainerIntent = view.findViewById(R.id.row_container_ride_intent);

        // When ONCLICK_POSTED_INTENT_CALLBACK is absent, this callback must be present, since the
        // fallback listener below calls it on every tap.
        final DayViewActivity.RideIntentRowClickListener rideIntentRowClickListener = (DayViewActivity.RideIntentRowClickListener) data.get(DataFieldName.ONCLICK_CALLBACK, null);

        final View.OnClickListener onClickListener = (View.OnClickListener) data.get(DataFieldName.ONCLICK_POSTED_INTENT_CALLBACK, null);

        final View.OnClickListener onClickListenerToUse;
        // The posted-intent listener takes precedence; otherwise taps go to the row callback with
        // false.
        if (onClickListener != null) {
            onClickListenerToUse = onClickListener;
        } else {
            onClickListenerToUse = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rideIntentRowClickListener.onClick(false);
                }
            };
        }
        // Both click helpers set the enabled state; a container stays enabled while it has either
        // listener, so rows without ON_LONG_CLICK_CALLBACK still take taps.
        setClickBehavior(rowContainerTop, onClickListenerToUse);
        setClickBehavior(rowContainerIntent, onClickListenerToUse);
        View.OnLongClickListener lcl = (View.OnLongClickListener) data.get(DataFieldName.ON_LONG_CLICK_CALLBACK, null);
        // Comes after the click helpers above, so the enabled state sees the click listeners
        // already set.
        setLongClickBehavior(rowContainerTop, lcl);
        setLongClickBehavior(rowContainerIntent, lcl);

        // trip can be null; that case is treated like a ride with no two-go section in the branch
        // further down.
        final ModelTrip trip = ride.trip;
        long departure = ride.getDepartureTime();
        String origin = ride.getShortNameOrig();
        long arrival = ride.getArrivalTime();
        String destination = ride.getShortNameDest();

        String role = null;
        // Role text exists only for unmatched rides. It defaults to the search-as-either title, is
        // narrowed by the driver or passenger role, and is replaced by the close-matches title
        // whenever match-finder proposals exist.
        if (!ride.isMatched() && !isCurrentOrExpired) {

            int roleRes = R.string.title_search_as_either;
            if (ride.role.equals(C.ROLE.Driver)) {
                roleRes = R.string.title_search_as_driver;
            } else if (ride.role.equals(C.ROLE.Passenger)) {
                roleRes = R.string.title_search_as_passenger;

            }
            if (!ride.matchFinderProposals.isEmpty()) {
                roleRes = R.string.title_close_matches_found;
            }
            role = mDayViewActivity.getResources().getString(roleRes);
        }

        // Each time label is filled from the epoch time through the localization helper.
        setTextView(view, R.id.segmented_list_item_departure_time_label, mLoc.getTimeWithSeparatedAmPm(departure));
        setTextView(view, R.id.segmented_list_item_origin_label, origin);
        setTextView(view, R.id.segmented_list_item_arrival_time_label, mLoc.getTimeWithSeparatedAmPm(arrival));
        setTextView(view, R.id.segmented_list_item_destination_label, destination);

        final ImageView mapView = (ImageView) view.findViewById(R.id.segmented_list_item_day_view_map);

        View matchedContainerView = view.findViewById(R.id.segmented_list_item_matched_container);

        int colorClear = mDayViewActivity.getResources().getColor(R.color.clear);
        int colorDark = mDayViewActivity.getResources().getColor(R.color.dark);
        int colorBright = mDayViewActivity.getResources().getColor(R.color.bright);
        int colorPrimary = mDayViewActivity.getResources().getColor(R.color.primary);

        final boolean isFirstOnDay = (Boolean) data.get(DataFieldName.IS_FIRST_ON_DAY);
        final Calendar departureCalendar = CalendarUtil.getCalendar(departure);
        final Calendar arrivalCalendar = CalendarUtil.getCalendar(arrival);
        // The date header is hidden only when the row is not first on its day and the ride starts
        // and ends on the same day. A later ride on the same day without an overnight arrival gets
        // no header.
        final boolean isSameDay = CalendarUtil.isSameDay(departureCalendar, arrivalCalendar);

        // set date vals

        if (!isFirstOnDay && isSameDay) {
            setTextView(view, R.id.segmented_list_item_date, null);
        } else {
            // The weekday text is derived relative to today, and both parts are upper-cased with
            // the app locale.
            final String departureWeekDay = mLoc.textifyWeekDay(departureCalendar, CalendarUtil.getCalendarToday()).toUpperCase(locale);
            String departureText = mLoc.getShortDayMonth(departure).toUpperCase(locale);
            departureText += " (" + departureWeekDay + ")";
            // A ride ending on a later day appends a dash and the arrival day and month after the
            // weekday in parentheses.
            if (!isSameDay) {
                departureText += " - " + mLoc.getShortDayMonth(arrival).toUpperCase(locale);
            }

            Integer textColor;
            Integer backgroundColor;

            // Today's header uses bright text on the primary color, and any other day uses dark
            // text on the clear color. Both colors are always passed, so a reused header never
            // keeps the wrong scheme.
            if (CalendarUtil.isToday(departureCalendar)) {
                textColor = colorBright;
                backgroundColor = colorPrimary;
            } else {
                textColor = colorDark;
                backgroundColor = colorClear;
            }
            setTextView(view, R.id.segmented_list_item_date, departureText, textColor, backgroundColor);
        }

        final View driverContainer = view.findViewById(R.id.segmented_list_item_driver_container);
        final View passenger1TableRow = view.findViewById(R.id.segmented_list_item_passenger1_table_row);
        final View passenger2TableRow = view.findViewById(R.id.segmented_list_item_passenger2_table_row);
        final View passenger3TableRow = view.findViewById(R.id.segmented_list_item_passenger3_table_row);
        final View passengerMoreTableRow = view.findViewById(R.id.segmented_list_item_passenger_more_table_row);

        final View passenger1NameContainer = view.findViewById(R.id.segmented_list_item_passenger1_name_container);
        final View passenger2NameContainer = view.findViewById(R.id.segmented_list_item_passenger2_name_container);
        final View passenger3NameContainer = view.findViewById(R.id.segmented_list_item_passenger3_name_container);
        final View passengerMoreNameContainer = view.findViewById(R.id.segmented_list_item_passenger_more_name_container);



        final View topDivider = view.findViewById(R.id.segmented_list_item_divider_top);
        final View bottomDivider = view.findViewById(R.id.segmented_list_item_divider_bottom);


        // The match details are drawn only when the trip has a first two-go section. Otherwise the
        // else branch clears them.
        final ModelSection firstTwoGoSection = (trip != null ? trip.getFirstTwoGoSection() : null);

        if (firstTwoGoSection != null) {
            topDivider.setBackgroundColor(colorClear);
            bottomDivider.setBackgroundColor(colorClear);

            final ModelUser driver = firstTwoGoSection.getDriver(trip);
            final ModelUser userLoggedIn = cp.getUser();
            // A null driver hides the driver label. setUserImage then hides the photo and returns
            // null, which clears the container's click listener.
            if (driver != null) {
                setTextView(view, R.id.segmented_list_item_driver, getUserName(userLoggedIn, driver));
            } else {
                setTextView(view, R.id.segmented_list_item_driver, null);
            }

            // Height-scaled driver photo at size 70; tapping the photo or the driver container
            // opens the driver's user info.
            View.OnClickListener driverClickListener = setUserImage(view, cp, R.id.segmented_list_item_driver_image, 70, driver, R.string.ab_title_driver, ScalingImageView.Type.Height, null, null );

            driverContainer.setOnClickListener(driverClickListener);

            matchedContainerView.setVisibility(View.VISIBLE);
            // The map is looked up by a key built from the display width.
            Drawable image = cp.getImage(mDayViewActivity, trip.getMapKey(mDayViewActivity.getDisplayWidth()), null, null);
            // Falls back to the static test bitmap only in test mode with no cached image;
            // otherwise the drawable is set even when it is null.
            if ( (image == null) && AppGlobal._isTest && (MAP_TEST_STATIC_BITMAP != null) ) {
                mapView.setImageBitmap(MAP_TEST_STATIC_BITMAP);
            } else {
                mapView.setImageDrawable(image);
            }
            mapView.setVisibility(View.VISIBLE);


            // Passenger list for the section as given for the logged-in user; its size picks which
            // of the three rows and the more row show.
            final List<ModelUser> users = firstTwoGoSection.getPassengers(trip, userLoggedIn);
            int passengerCount = users.size();
            // With more than three passengers, rows 1 and 2 show names and the more row replaces
            // row 3. Five passengers give rows 1, 2 and more; exactly three give rows 1 to 3; one
            // gives row 1 only.
            if (passengerCount > 3) {
                passengerMoreTableRow.setVisibility(View.VISIBLE);
                // Copied into a final local so the anonymous listener below can use it.
                final View.OnClickListener listener = onClickListenerToUse;
                // forwards the click with the whole row as the clicked view
                setClickBehavior(passengerMoreNameContainer, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClick(view);
                    }
                });

                // Row 3 gives way to the more row here. The exactly-three case below is the only
                // one that shows it.
                passenger3TableRow.setVisibility(View.GONE);
            } else {
                passengerMoreTableRow.setVisibility(View.GONE);
            }
            // Exactly three fills row 3 with the third passenger's name and a height-scaled photo
            // at size 40. The photo and the name container share the same user-info listener.
            if (passengerCount == 3) {


                ModelUser p3 = users.get(2);
                setTextView(passenger3TableRow, R.id.segmented_list_item_passenger3_name, getUserName(userLoggedIn, p3));
                passenger3TableRow.setVisibility(View.VISIBLE);


                View.OnClickListener passenger3ClickListener = setUserImage(view, cp, R.id.segmented_list_item_passenger3_image, 40, p3, R.string.ab_title_passenger, ScalingImageView.Type.Height, null, null );

                passenger3NameContainer.setOnClickListener(passenger3ClickListener);
            } else if (passengerCount < 3) {
                passenger3TableRow.setVisibility(View.GONE);
            }
            // Rows 2 and 1 follow the same pattern for the second and first passengers and are
            // hidden when the list is too short.
            if (passengerCount > 1) {
                ModelUser p2 = users.get(1);
                setTextView(passenger2TableRow, R.id.segmented_list_item_passenger2_name, getUserName(userLoggedIn, p2));
                passenger2TableRow.setVisibility(View.VISIBLE);

                View.OnClickListener passenger2ClickListener = setUserImage(view, cp, R.id.segmented_list_item_passenger2_image, 40, p2, R.string.ab_title_passenger, ScalingImageView.Type.Height, null, null );


                passenger2NameContainer.setOnClickListener(passenger2ClickListener);
            } else {
                passenger2TableRow.setVisibility(View.GONE);
            }

            if (passengerCount > 0) {
                ModelUser p1 = users.get(0);
                setTextView(passenger1TableRow, R.id.segmented_list_item_passenger1_name, getUserName(userLoggedIn, p1));
                passenger1TableRow.setVisibility(View.VISIBLE);

                View.OnClickListener passenger1ClickListener = setUserImage(view, cp, R.id.segmented_list_item_passenger1_image, 40, p1, R.string.ab_title_passenger, ScalingImageView.Type.Height, null, null );
                passenger1NameContainer.setOnClickListener(passenger1ClickListener);
            } else {
                passenger1TableRow.setVisibility(View.GONE);
            }
        } else {
            mDayViewActivity.getResources().getColor(R.color.medium);

            // No section to show: the dividers still get the clear color, and each photo, name,
            // row and the map are hidden or cleared for a reused view.
            topDivider.setBackgroundColor(colorClear);
            bottomDivider.setBackgroundColor(colorClear);

            setTextView(view, R.id.segmented_list_item_driver, null);
            // With a null user, setUserImage only hides the stub; the other null arguments are
            // never read.
            setUserImage(view, cp, R.id.segmented_list_item_driver_image, null, null, null, null, null, null);

            passengerMoreTableRow.setVisibility(View.GONE);
            setTextView(passenger3TableRow, R.id.segmented_list_item_passenger3_name, null);
            setUserImage(view, cp, R.id.segmented_list_item_passenger3_image, null, null, null, null, null, null);
            passenger3TableRow.setVisibility(View.GONE);
            setTextView(passenger2TableRow, R.id.segmented_list_item_passenger2_name, null);
            setUserImage(view, cp, R.id.segmented_list_item_passenger2_image, null, null, null, null, null, null);
            passenger2TableRow.setVisibility(View.GONE);
            setTextView(passenger1TableRow, R.id.segmented_list_item_passenger1_name, null);
            setUserImage(view, cp, R.id.segmented_list_item_passenger1_image, null, null, null, null, null, null );
            passenger1TableRow.setVisibility(View.GONE);

            matchedContainerView.setVisibility(View.GONE);
            mapView.setImageDrawable(null);
            mapView.setVisibility(View.GONE);
        }


        final View postedIntentContainer = view.findViewById(R.id.row_container_posted_ride_intent);
        // Posted intents show the owner's photo, the description and an action button tinted
        // bright on primary. The button and the container both use the row's tap listener.
        if (ride.isPostedIntent) {
            setUserImage(view, cp, R.id.user_image, 68, ride.user, R.string.ab_title_following, ScalingImageView.Type.Width, null, null);
            setTextView(view, R.id.description_text, ride.descriptionText);
            setButtonText(view, R.id.action_button, ride.actionText, colorBright, colorPrimary, onClickListenerToUse);
            postedIntentContainer.setOnClickListener(onClickListenerToUse);
            postedIntentContainer.setVisibility(View.VISIBLE);
            // Width-scaled, center-cropped, blurred copy of the user's photo across the display
            // width. Its null title means no user-info listener is attached.
            setUserImage(view, cp, R.id.blur_background, mDayViewActivity.getDisplayWidth(), ride.user, null, ScalingImageView.Type.Width, ImageView.ScaleType.CENTER_CROP, true);
        } else {
            postedIntentContainer.setVisibility(View.GONE);
        }
        // Posted intents hide the role label even when a role was computed.
        if (ride.isPostedIntent) {
            setTextView(view, R.id.segmented_list_item_role, null);
        } else {
            setTextView(view, R.id.segmented_list_item_role, role);
        }

        // The day label is given a single space as text; its visibility is set at the end from the
        // status icons.
        setTextView(view, R.id.segmented_list_item_day, " ");

        boolean showCurrencyIcon = false;
        // Cleared first so a reused row loses an old currency icon. Only EUR, USD and GBP map to
        // icons; any other code leaves it hidden.
        setIcon(view, R.id.segmented_list_item_currency_icon, null);
        if (ride.ride != null) {
            String curr = ride.ride.getBillingCurrencyCode();
            if (curr != null) {
                if ("EUR".equals(curr)) {
                    setIcon(view, R.id.segmented_list_item_currency_icon, R.string.icon_currency_euro);
                    showCurrencyIcon = true;
                } else if ("USD".equals(curr)) {
                    setIcon(view, R.id.segmented_list_item_currency_icon, R.string.icon_currency_dollar);
                    showCurrencyIcon = true;
                } else if ("GBP".equals(curr)) {
                    setIcon(view, R.id.segmented_list_item_currency_icon, R.string.icon_currency_gbp);
                    showCurrencyIcon = true;
                }
            }
        }
        // A row belongs to a recurrence when it carries a recurring intent id.
        boolean showRecurrenceIcon = ride.recurringIntentId != null;
        if (showRecurrenceIcon) {
            view.findViewById(R.id.segmented_list_item_recurrence_icon).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.segmented_list_item_recurrence_icon).setVisibility(View.GONE);
        }
        // A null Boolean setting counts as false, both here and for the pool-car flag.
        boolean showBusinessTripIcon = ride.settings.businessTrip != null && ride.settings.businessTrip;
        if (showBusinessTripIcon) {
            view.findViewById(R.id.segmented_list_item_business_trip_icon).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.segmented_list_item_business_trip_icon).setVisibility(View.GONE);
        }
        // Shown only when the ride exists and reports real-time location sharing.
        boolean showLocationSharedIcon = ride.ride != null && ride.ride.includesRealTimeLocation();
        if (showLocationSharedIcon) {
            view.findViewById(R.id.segmented_list_item_location_shared).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.segmented_list_item_location_shared).setVisibility(View.GONE);
        }
        boolean showPoolCar = ride.settings.poolCarRequest != null && ride.settings.poolCarRequest;
        if (showPoolCar) {
            view.findViewById(R.id.segmented_list_item_pool_car).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.segmented_list_item_pool_car).setVisibility(View.GONE);
        }
        // The day label is shown when at least one of the five status icons is shown, and hidden
        // otherwise.
        if (showCurrencyIcon || showRecurrenceIcon || showBusinessTripIcon || showLocationSharedIcon || showPoolCar) {
            view.findViewById(R.id.segmented_list_item_day).setVisibility(View.VISIBLE);

        } else {
            view.findViewById(R.id.segmented_list_item_day).setVisibility(View.GONE);
        }
    }

    /**
     * Returns the name, in case of the logged in user, "you", in the primary color.
     */
    private String getUserName(ModelUser userLoggedIn, ModelUser user) {
        // user must be non-null. It is compared with the logged-in user through equals.
        return user.equals(userLoggedIn) ? Misc.getStringInPrimaryColor( mDayViewActivity.getResources().getString(R.string.name_you) ) :
                Misc.getStringInPrimaryColor( user.firstName );
    }
    /**
     * Binds a user photo into the ScalingImageView stub. For Height scaling the pixel size goes in
     * the height argument, otherwise in the width argument. It returns the user-info listener only
     * when both user and title are non-null; the caller puts that same listener on a matching name
     * container.
     */
    private View.OnClickListener setUserImage(View view, ContentProvider cp, int stubId, Integer imageSize, final ModelUser user, final Integer title, final ScalingImageView.Type type, ImageView.ScaleType scaleType, Boolean blur) {
        ScalingImageView stub = (ScalingImageView) view.findViewById(stubId);
        if (user != null) {
            stub.setType(type);
            if (scaleType != null) {
                stub.setScaleType(scaleType);
            }
            if (type == ScalingImageView.Type.Height) {
                // imageSize is converted to pixels; it must be non-null whenever user is non-null,
                // or unboxing fails.
                int imageSizePx = (int) Misc.getPixelForDimension(mDayViewActivity, imageSize);
                stub.setImageDrawable(cp.getUserImage(mDayViewActivity, user, null, imageSizePx, blur));
            } else {
                int imageSizePx = (int) Misc.getPixelForDimension(mDayViewActivity, imageSize);
                stub.setImageDrawable(cp.getUserImage(mDayViewActivity, user, imageSizePx, null, blur));
            }
            stub.setVisibility(View.VISIBLE);
            // Without a title the stub keeps any click listener from an earlier bind, since none
            // is set or cleared here.
            if (title != null) {
                View.OnClickListener o = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDayViewActivity.showUserInfo(user, title);
                    }
                };
                stub.setOnClickListener(o);
                return o;
            }
        } else {
            stub.setVisibility(View.GONE);
        }
        return null;
    }

    private void setClickBehavior(View view, View.OnClickListener listener) {
        if (view != null) {
            // Disabled exactly when no listener is given; a null listener also clears the previous
            // one.
            view.setEnabled(listener != null);
            view.setOnClickListener(listener);
        }
    }

    private void setLongClickBehavior(View view, View.OnLongClickListener listener) {
        if (view != null) {
            // Stays enabled if a click listener is already attached, so calling this after
            // setClickBehavior keeps tap-only containers usable.
            view.setEnabled(listener != null || view.hasOnClickListeners());
            view.setOnLongClickListener(listener);
        }
    }
}
