/*
 * Turns groups of rows, where each row is a SparseArray keyed by DataFieldName, into list rows for
 * a trip-details screen. update flattens the groups in order into one row list. getViewAt reads
 * each row's COMMON_TYPE, picks a layout for that type and hands the row to a fill method. Section
 * rows share one fill method: it resolves the row's color, finds the inner row view for the type
 * and fills in address, walking, vehicle, role, time, car, user or cost details. Row click
 * listeners start other activities through the hosting AbstractTripDetailsActivity, which also
 * supplies section colors and localization.
 */
package com.sap.twogoandroid.widget;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.android.util.misc.CalendarUtil;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.AbstractTripDetailsActivity;
import com.sap.twogoandroid.activities.ActivityHelper;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.ApplyChangeActivity;
import com.sap.twogoandroid.activities.TransitRoutingActivity;
import com.sap.twogoandroid.activities.UserInfoActivity;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.CreateRideState;
import com.sap.twogoandroid.misc.Localization;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.misc.TwoGoResources;
import com.sap.twogoandroid.model.ModelBilling;
import com.sap.twogoandroid.model.ModelCar;
import com.sap.twogoandroid.model.ModelIntentSequence;
import com.sap.twogoandroid.model.ModelLocation;
import com.sap.twogoandroid.model.ModelMatchFinderProposal;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.model.ModelSection;
import com.sap.twogoandroid.model.ModelTrip;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.model.ModelVehicle;
import com.sap.twogoandroid.model.ModelWayPoint;
import com.sap.twogoandroid.view.IconView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a flat list of untyped rows. Each row carries its own view type and the values its
 * fill method reads, so rows of any kind can be mixed in one list.
 */
public class IntentDetailsListAdapter extends TwoGoListAdapter
{
  /**
   * Must equal the number of ItemType values (0 through 14), because Android list views require
   * getItemViewType to return a value from 0 up to this count minus one.
   */
  private static final int VIEW_TYPE_COUNT = 15;
  /**
   * Host activity used for resources, section colors and localization, and for starting activities
   * from row clicks.
   */
  private final AbstractTripDetailsActivity mTripDetailsActivity;

  /**
   * Integer keys into each row's SparseArray. The fill methods cast each value to the type noted
   * beside its key, so storing another type raises a ClassCastException when the row is drawn.
   */
  public static final class DataFieldName
  {
    public static final int COMMON_TYPE = 1; // Value: int; See ItemType.*
    public static final int COLOR = 2;  // Value: Integer (color); optional
    public static final int TEXT_STRING = 3; // Value: String; optional
    public static final int CONNECTOR_PREVIOUS_COLOR = 4; // Value: Integer (color); used if type is ItemType.CONNECTOR
    public static final int SECTION_HIDE_ARRIVAL = 5;
    public static final int SECTION_OBJECT = 6; // Value: ModelSection; mandatory
    public static final int TRIP_OBJECT = 7; // Value: ModelTrip; optional
    public static final int MATCH_FINDER_PROPOSAL = 8; // Value: ModelMatchFinderProposal; optional
    public static final int RIDE_INTENT = 9; // Value: ModelRideIntent; optional
    public static final int CAR = 10; // Value: ModelCar
    public static final int USER = 11; // Value: ModelUser; mandatory
    public static final int BILLING = 12; // Value: ModelBilling; optional
    public static final int ROLE = 13; // Value: C.ROLE; mandatory
    public static final int IMAGE = 14; // Value: Drawable; optional
  }

  /**
   * Row kinds stored under COMMON_TYPE. The values are also used as Android view types, so they
   * must stay contiguous from zero and below VIEW_TYPE_COUNT.
   */
  public static final class ItemType
  {
    public static final int DIVIDER = 0;
    public static final int HEADER = 1;
    public static final int TEXT = 2;
    public static final int START_END = 3;
    public static final int CONNECTOR = 4;

    public static final int SECTION_ADDRESS = 5;
    public static final int SECTION_CAR = 6;
    public static final int SECTION_COST = 7;
    public static final int SECTION_DIVIDER = 8;
    public static final int SECTION_HEADER = 9;
    public static final int SECTION_TIME_LOCATION_DEPARTURE = 10;
    public static final int SECTION_TIME_LOCATION_ARRIVAL = 11;
    public static final int SECTION_USER = 12;
    public static final int MATCH_FINDER_TWOGO = 13;
    public static final int TRANSIT_ROUTING_TRIP = 14;
  }

  /**
   * An ordered batch of rows. The adapter keeps no group boundaries: update copies each group's
   * rows, in order, into one list.
   */
  public static class Group
  {
    public final List<SparseArray<Object>> mData = new ArrayList<>();
  }

  /**
   * Flat row list in display order; a row's index here is both its position and its item id.
   */
  private ArrayList<SparseArray<Object>> mData;

  public IntentDetailsListAdapter(AbstractTripDetailsActivity tripDetailsActivity, List<Group> groups)
  {
    super(tripDetailsActivity);
    mTripDetailsActivity = tripDetailsActivity;
    mData = new ArrayList<SparseArray<Object>>();
    update(groups);
  }

  public void update(List<Group> groups)
  {
    // The rows are collected into a new list and swapped in at the end, so the previous rows stay
    // in place until the whole input has been read.
    ArrayList<SparseArray<Object>> newData = new ArrayList<SparseArray<Object>>();
    for (int i = 0, groupsCount = groups.size(); i < groupsCount; i++)
    {
      Group group = groups.get(i);
      for (int dataIdx = 0, dataCount = group.mData.size(); dataIdx < dataCount; dataIdx++)
      {
        SparseArray<Object> data = group.mData.get(dataIdx);
        // Casting to int unboxes the stored value. A row with no COMMON_TYPE therefore fails here
        // with a NullPointerException, and a non-Integer value fails with a ClassCastException,
        // instead of later while drawing. The row array is added by reference, so later changes
        // the caller makes to it show in the list.
        data.put(DataFieldName.COMMON_TYPE, (int) data.get(DataFieldName.COMMON_TYPE));
        newData.add(data);
      }
    }
    mData = newData;
  }

  @Override
  public int getViewTypeCount()
  {
    return VIEW_TYPE_COUNT;
  }

  @Override
  public int getItemViewType(int position)
  {
    // Returns the ItemType stored in the row; getViewAt and fillSectionView switch on this value.
    return (int) mData.get(position).get(DataFieldName.COMMON_TYPE);
  }

  @Override
  public int getCount()
  {
    return mData.size();
  }

  @Override
  public Object getItem(int position)
  {
    return mData.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    // Ids are plain positions, so the same row gets a different id when update shifts it.
    return position;
  }

  @Override
  public View getViewAt(int position, View convertView)
  {
    // Each case passes the recycled view and its type's layout to inflate and then fills the view
    // that comes back. A type with no case returns convertView unchanged.
    View view = convertView;
    final int type = getItemViewType(position);
    final SparseArray<Object> data = mData.get(position);
    // DIVIDER rows need no data. Both time-location types share one layout, and fillSectionView
    // tells departure from arrival by type.
    switch (type) {
      case ItemType.DIVIDER:
        view = inflate(view, R.layout.intent_details_divider);
        break;
      case ItemType.HEADER:
        view = inflate(view, R.layout.intent_details_header);
        fillHeaderView(view, data);
        break;
      case ItemType.TEXT:
        view = inflate(view, R.layout.intent_details_text);
        fillTextView(view, data);
        break;
      case ItemType.START_END:
        view = inflate(view, R.layout.intent_details_start_end);
        fillStartEndView(view, data);
        break;
      case ItemType.CONNECTOR:
        view = inflate(view, R.layout.intent_details_connector);
        fillConnectorView(view, data);
        break;
      case ItemType.SECTION_ADDRESS:
        view = inflate(view, R.layout.intent_details_section_address);
        fillSectionView(view, type, data);
        break;
      case ItemType.SECTION_CAR:
        view = inflate(view, R.layout.intent_details_section_car);
        fillSectionView(view, type, data);
        break;
      case ItemType.SECTION_COST:
        view = inflate(view, R.layout.intent_details_section_cost);
        fillSectionView(view, type, data);
        break;
      case ItemType.SECTION_DIVIDER:
        view = inflate(view, R.layout.intent_details_section_divider);
        fillSectionView(view, type, data);
        break;
      case ItemType.SECTION_HEADER:
        view = inflate(view, R.layout.intent_details_section_header);
        fillSectionView(view, type, data);
        break;
      case ItemType.SECTION_TIME_LOCATION_DEPARTURE:
        view = inflate(view, R.layout.intent_details_section_time_location);
        fillSectionView(view, type, data);
        break;
      case ItemType.SECTION_TIME_LOCATION_ARRIVAL:
        view = inflate(view, R.layout.intent_details_section_time_location);
        fillSectionView(view, type, data);
        break;
      case ItemType.SECTION_USER:
        view = inflate(view, R.layout.intent_details_section_user);
        fillSectionView(view, type, data);
        break;
      case ItemType.MATCH_FINDER_TWOGO:
        view = inflate(view, R.layout.intent_details_proposal_matchfinder);
        fillTwoGoProposalView(view, data);
        break;
      case ItemType.TRANSIT_ROUTING_TRIP:
        view = inflate(view, R.layout.intent_details_proposal_transit_routing);
        fillTripView(view, data);
        break;
    }
    return view;
  }

  private void fillTwoGoProposalView(View rowView, final SparseArray<Object> data)
  {
    // Both values must be present: the proposal is dereferenced at once, and the ride intent is
    // used to build the changes text and again on click.
    final ModelMatchFinderProposal proposal = (ModelMatchFinderProposal) data.get(DataFieldName.MATCH_FINDER_PROPOSAL);
    final ModelRideIntent rideIntent = (ModelRideIntent) data.get(DataFieldName.RIDE_INTENT);
    String changes = proposal.getChangesText(mTripDetailsActivity, rideIntent, false);
    // The TwoGo logo icon is tinted with the primary color; the changes text keeps its current
    // color.
    int color = getColor(R.color.primary);
    setTextView(rowView, R.id.icons, getString(R.string.icon_branding_logo_twogo), color);
    setTextView(rowView, R.id.changes, changes);
    // The listener captures this row's proposal and ride intent. Rebinding a recycled view
    // replaces the listener with one for the current row.
    rowView.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View rowView)
      {
        ContentProvider contentProvider = AppGlobal._contentProvider;
        // If no intent sequence contains the ride intent, the click does nothing.
        ModelIntentSequence modelIntentSequence = contentProvider.findSequenceContainingRideById(rideIntent);
        if (modelIntentSequence != null)
        {
          // The proposal's changes are applied to a fresh create state of the sequence. That state
          // goes to ApplyChangeActivity together with the ride intent id and the proposal, under
          // these string extra keys.
          CreateRideState createState = modelIntentSequence.createState(false);
          createState.applyChanges(rideIntent, proposal);

          Intent intent = ActivityHelper.createIntent(mTripDetailsActivity, ApplyChangeActivity.class);
          intent.putExtra("EXTRA_INTENT_ID", rideIntent.id);
          intent.putExtra("EXTRA_PROPOSAL", proposal);
          intent.putExtra("EXTRA_CREATE_STATE", createState);

          ActivityHelper.trackEvent(mTripDetailsActivity, "Intent", "apply_changes", "");

          // The result returns to the host activity's onActivityResult with request code 0.
          mTripDetailsActivity.startActivityForResult(intent, 0);
        }
      }
    });
  }

  private void fillTripView(View rowView, SparseArray<Object> data)
  {
    final ModelTrip trip = (ModelTrip) data.get(DataFieldName.TRIP_OBJECT);
    StringBuilder iconString = new StringBuilder();
    // Adds one icon per section whose route type has one, each tinted with the color the host
    // gives that section. Sections whose type has no icon, car among them, add nothing; for
    // example, walking, bus and car sections give a walk icon followed by a bus icon.
    for (ModelSection section : trip.sections)
    {
      String icon = getIconString(section.routeType);
      if (icon != null)
      {
        int color = mTripDetailsActivity.getColor(section);
        iconString.append(Misc.getTextWithColor(icon, color));
      }
    }
    // Uses the two-argument setTextView, so the view's text color is not changed; each icon's
    // color comes from getTextWithColor.
    setTextView(rowView, R.id.icons, iconString.toString());
    setTextView(rowView, R.id.changes, trip.getSectionText(mTripDetailsActivity));
    rowView.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View rowView)
      {
        // Opens the transit routing screen for this trip, passed under the "TRIP" extra with
        // request code 0.
        Intent intent = ActivityHelper.createIntent(mTripDetailsActivity, TransitRoutingActivity.class);
        intent.putExtra("TRIP", trip);
        mTripDetailsActivity.startActivityForResult(intent, 0);
      }
    });
  }

  @Override
  public boolean areAllItemsEnabled()
  {
    return false;
  }

  @Override
  public boolean isEnabled(int position)
  {
    return true;
  }

  /**
   * Sets text without touching the view's text color.
   */
  private void setTextView(View view, int textViewId, String text)
  {
    setTextView(view, textViewId, text, null);
  }

  /**
   * Shows the child view, or hides it with GONE. Returns the view when shown and null when hidden.
   * The id must exist in the layout, because the lookup result is used without a null check.
   */
  private View setVisibility(View view, int id, boolean show)
  {
    View v = view.findViewById(id);
    if (show)
    {
      v.setVisibility(View.VISIBLE);
    }
    else
    {
      v.setVisibility(View.GONE);
      v = null;
    }
    return v;
  }

  /**
   * A missing view is ignored, and null text hides the view, so callers clear optional fields by
   * passing null. A null color keeps the view's current text color, which on a recycled row may
   * have been set for an earlier item.
   */
  private void setTextView(View view, int textViewId, String text, Integer optionalTextColor)
  {
    TextView v = (TextView) view.findViewById(textViewId);
    if (v != null)
    {
      if (text == null)
      {
        v.setVisibility(View.GONE);
      }
      else
      {
        v.setText(text);
        v.setVisibility(View.VISIBLE);
        if (optionalTextColor != null)
        {
          v.setTextColor(optionalTextColor);
        }
      }
    }
  }

  private void setImgView(View view, int imgViewId, Integer imageResId)
  {
    ImageView v = (ImageView) view.findViewById(imgViewId);
    if (v != null)
    {
      if (imageResId == null)
      {
        v.setVisibility(View.GONE);
      }
      else
      {
        v.setImageResource(imageResId);
        v.setVisibility(View.VISIBLE);
      }
    }
  }

  private void setIconView(View view, int iconViewId, Integer stringResId, boolean inPast)
  {
    IconView iconView = (IconView) view.findViewById(iconViewId);
    if (stringResId == null)
    {
      iconView.setVisibility(View.GONE);
    }
    else
    {
      iconView.setText(stringResId);
      iconView.setTextSize(view.getResources().getDimension(R.dimen.action_bar_icon_size));
      iconView.setVisibility(View.VISIBLE);
      if (inPast)
      {
        iconView.updateColors(mTripDetailsActivity, TwoGoResources.ColorMode.LightToPrimary);
      }
      else
      {
        iconView.updateColors(mTripDetailsActivity, TwoGoResources.ColorMode.MediumToPrimary);
      }
    }
  }

  /**
   * A missing image view is ignored; a null drawable hides it.
   */
  private void setImgView(View view, int imgViewId, Drawable drawable)
  {
    ImageView v = (ImageView) view.findViewById(imgViewId);
    if (v != null)
    {
      if (drawable == null)
      {
        v.setVisibility(View.GONE);
      }
      else
      {
        v.setImageDrawable(drawable);
        v.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Start/end rows only get a background color. A null color leaves the container's existing
   * background.
   */
  private void fillStartEndView(View view, SparseArray<Object> data)
  {
    Integer color = (Integer) data.get(DataFieldName.COLOR);
    setBackgroundColor(view, R.id.color_container, color);
  }

  private void fillTextView(View view, SparseArray<Object> data)
  {
    Integer color = (Integer) data.get(DataFieldName.COLOR);
    setBackgroundColor(view, R.id.color_container, color);
    String text = (String) data.get(DataFieldName.TEXT_STRING);
    setTextView(view, R.id.text, text);
  }

  private void fillHeaderView(View view, SparseArray<Object> data)
  {
    Integer color = (Integer) data.get(DataFieldName.COLOR);
    setBackgroundColor(view, R.id.color_container, color);
    String text = (String) data.get(DataFieldName.TEXT_STRING);
    setTextView(view, R.id.header_text, text);
  }

  /**
   * The top strip takes the previous item's color and the bottom strip this item's color, so the
   * connector joins two differently colored runs of rows.
   */
  private void fillConnectorView(View view, SparseArray<Object> data)
  {
    Integer colorPrevious = (Integer) data.get(DataFieldName.CONNECTOR_PREVIOUS_COLOR);
    setBackgroundColor(view, R.id.color_container_top, colorPrevious);
    Integer color = (Integer) data.get(DataFieldName.COLOR);
    setBackgroundColor(view, R.id.color_container_bottom, color);
    String text = (String) data.get(DataFieldName.TEXT_STRING);
    setTextView(view, R.id.connector_text, text);
  }

  /**
   * Returns null for a null location, which fillSectionView treats as having no departure address.
   */
  private ModelWayPoint getWayPoint(ModelLocation location)
  {
    return location != null ? location.toWayPoint() : null;
  }

  /**
   * Does nothing when the color is null or the layout has no such container.
   */
  private void setBackgroundColor(View view, int colorContainerId, Integer color)
  {
    if (color != null)
    {
      View colorContainer = view.findViewById(colorContainerId);
      if (colorContainer != null)
      {
        colorContainer.setBackgroundColor(color);
      }
    }
  }

  private int getColor(int resId)
  {
    return mTripDetailsActivity.getResources().getColor(resId);
  }

  /**
   * A null id gives a null string. Callers can therefore pass an optional resource id straight
   * through to setTextView, which hides the text.
   */
  private String getString(Integer stringResId)
  {
    String s = null;
    if (stringResId != null)
    {
      s = mTripDetailsActivity.getResources().getString(stringResId);
    }
    return s;
  }

  /**
   * Switching on a null route type throws a NullPointerException, so every section must have one.
   * Types with no case here, car among them, return null and get no icon.
   */
  private String getIconString(C.TransportType routeType)
  {
    Integer stringId = null;
    switch (routeType) {
      case subway:
        stringId = R.string.icon_subway;
        break;
      case tram:
        stringId = R.string.icon_tram;
        break;
      case bus:
        stringId = R.string.icon_bus;
        break;
      case rail:
        stringId = R.string.icon_train;
        break;
      case taxi:
        stringId = R.string.icon_taxi;
        break;
      case shuttle:
        stringId = R.string.icon_shuttle;
        break;
      case walking:
        stringId = R.string.icon_walk;
        break;
      case other:
        stringId = R.string.icon_other_transport;
        break;
      default:
        break;
    }
    return stringId != null ? getString(stringId) : null;
  }

  /**
   * Sets the listener on the child view; a null listener clears it. key is used as the navigation
   * icon's text color. With no icon resource the icon is hidden. The child view must be present in
   * the layout.
   */
  private void setOnClickListener(View view, int viewId, Integer navigationIconStringResId, int key, OnClickListener listener)
  {
    View clickView = view.findViewById(viewId);
    clickView.setOnClickListener(listener);
    if (navigationIconStringResId != null)
    {
      setTextView(view, R.id.navigation_icon, getString(navigationIconStringResId), key);
    }
    else
    {
      setTextView(view, R.id.navigation_icon, null);
    }
  }

  /**
   * Finds the inner row for a section type. Both time-location types use the same row, and
   * non-section types return null.
   */
  private View getView(View sectionView, int type)
  {
    View view = null;
    switch (type) {
      case ItemType.SECTION_ADDRESS:
        view = sectionView.findViewById(R.id.row_address);
        break;
      case ItemType.SECTION_CAR:
        view = sectionView.findViewById(R.id.row_car);
        break;
      case ItemType.SECTION_COST:
        view = sectionView.findViewById(R.id.row_cost);
        break;
      case ItemType.SECTION_DIVIDER:
        view = sectionView.findViewById(R.id.row_divider);
        break;
      case ItemType.SECTION_HEADER:
        view = sectionView.findViewById(R.id.row_header);
        break;
      case ItemType.SECTION_TIME_LOCATION_ARRIVAL:
        view = sectionView.findViewById(R.id.row_time_location);
        break;
      case ItemType.SECTION_TIME_LOCATION_DEPARTURE:
        view = sectionView.findViewById(R.id.row_time_location);
        break;
      case ItemType.SECTION_USER:
        view = sectionView.findViewById(R.id.row_user);
        break;
    }
    return view;
  }

  private void fillSectionView(final View sectionView, int type, final SparseArray<Object> data)
  {
    // sectionView is the whole inflated layout and only receives the background color. view is the
    // inner row that receives the section's details.
    final View view = getView(sectionView, type);

    Integer color;
    final ModelSection section = (ModelSection) data.get(DataFieldName.SECTION_OBJECT);
    ModelTrip trip = (ModelTrip) data.get(DataFieldName.TRIP_OBJECT);

    // An explicit COLOR wins. Otherwise the host picks a color from the section, so the section
    // must then be present.
    Integer key = (Integer) data.get(DataFieldName.COLOR);
    if (key == null)
    {
      color = mTripDetailsActivity.getColor(section);
    }
    else
    {
      color = key;
    }
    setBackgroundColor(sectionView, R.id.color_container, color);
    Localization localization = mTripDetailsActivity.getLocalization();
    switch (type) {
      case ItemType.SECTION_ADDRESS: {
        // The logged-in user is used for the driver check below and is passed to
        // getDistanceString.
        ModelUser loggedInUser = AppGlobal._contentProvider.getUser();
        // The route icon takes the row color; a route type with no icon hides the field.
        setTextView(view, R.id.icon, getIconString(section.routeType), color);
        final ModelWayPoint departureWaypoint = getWayPoint(section.departureLocation);
        if (departureWaypoint != null)
        {
          setTextView(view, R.id.street, departureWaypoint.street);
          setTextView(view, R.id.city, departureWaypoint.zipCity);
          setTextView(view, R.id.comment, departureWaypoint.comment, color);

          // Clicking the address opens directions to the departure location. If
          // Misc.getDirectionsIntent returns null, the click does nothing. The host is marked as
          // paused for external content before startActivity is called.
          setOnClickListener(view, R.id.row_address, R.string.icon_navigate, color, new OnClickListener()
          {
            @Override
            public void onClick(View rowView)
            {
              Intent intent = Misc.getDirectionsIntent(mTripDetailsActivity, section.departureLocation);
              if (intent != null)
              {
                mTripDetailsActivity.setPausedForExternalContent();
                mTripDetailsActivity.startActivity(intent);
                ActivityHelper.trackEvent(mTripDetailsActivity, "Intent", "open_geo_location", "origin");
              }
            }
          });
        }
        else
        {
          // With no address, all address texts are hidden and the click is cleared, so a recycled
          // row drops the previous row's address and listener.
          setTextView(view, R.id.street, null);
          setTextView(view, R.id.city, null);
          setTextView(view, R.id.comment, null);
          setOnClickListener(view, R.id.row_address, null, color, null);
        }
        setVehicle(view, section);
        // The walk line appears only for walking sections with a positive distance. Its minutes
        // are the difference between departure and arrival time.
        if (section.routeType == C.TransportType.walking && section.meters > 0)
        {
          setVisibility(view, R.id.walking_info_separator, true);
          int minutes = CalendarUtil.getTimeDifferenceInMin(section.departureTime, section.arrivalTime);
          if (minutes > 0 && minutes < 1)
          {
            minutes = 1;
          }
          else
          {
            minutes = Math.round(minutes);
          }
          String distance = Misc.getDistanceString(mTripDetailsActivity, loggedInUser, section.meters);
          // The format string receives the minutes first and the distance text second.
          setTextView(view, R.id.walking_info_text, String.format(getString(R.string.intent_details_walk), minutes, distance));
        }
        else
        {
          // Hiding both the separator and the text keeps a recycled row from showing an earlier
          // walk line.
          setVisibility(view, R.id.walking_info_separator, false);
          setTextView(view, R.id.walking_info_text, null);
        }
        // Both values stay null, which hides the role and next-section texts, unless this is a
        // TwoGo section and a trip is present. If the logged-in user drives: the first section
        // shows the driver role, and later sections list the drop-offs. If the user is a
        // passenger: the first section shows the passenger role and the next-section driver text,
        // and later sections show neither.
        Integer roleTextId = null;
        String nextSectionText = null;
        if (trip != null && section.isTwoGoSection())
        {
          ModelUser driver = section.getDriver(trip);
          boolean isDriver = driver != null && driver.equals(loggedInUser);
          if (isDriver)
          {
            if (section.isFirstSection())
            {
              roleTextId = R.string.intent_details_role_driver;
            }
            else
            {
              List<ModelUser> dropOffs = section.getArrivalDropOff(trip);
              nextSectionText = getDropOffs(dropOffs);
            }
          }
          else
          {
            if (section.isFirstSection())
            {
              roleTextId = R.string.intent_details_role_passenger;
              nextSectionText = getString(R.string.intent_details_next_section_driver);
            }
          }
        }
        // Called on every bind, even with null values, so recycled rows never keep stale role
        // text.
        setRoleText(view, roleTextId);
        setNextSectionText(view, nextSectionText);
        break;
      }
      case ItemType.SECTION_TIME_LOCATION_ARRIVAL: {
        // Arrival time and place keep their current text color; departure uses the row color.
        setTextView(view, R.id.time, localization.getTimeWithSeparatedAmPm(section.arrivalTime));
        setTextView(view, R.id.location_name, section.getArrivalLocationName());
        break;
      }
      case ItemType.SECTION_TIME_LOCATION_DEPARTURE: {
        setTextView(view, R.id.time, localization.getTimeWithSeparatedAmPm(section.departureTime), color);
        setTextView(view, R.id.location_name, section.getDepartureLocationName(), color);
        break;
      }
      case ItemType.SECTION_CAR: {
        ModelCar car = (ModelCar) data.get(DataFieldName.CAR);
        Drawable image = (Drawable) data.get(DataFieldName.IMAGE);
        addVehicleRow(view, car, image);
        break;
      }
      case ItemType.SECTION_USER: {
        // The user must be present, because addUserRow dereferences it. The role may be null.
        ModelUser user = (ModelUser) data.get(DataFieldName.USER);
        C.ROLE role = (C.ROLE) data.get(DataFieldName.ROLE);
        Drawable image = (Drawable) data.get(DataFieldName.IMAGE);
        addUserRow(view, user, image, role);
        break;
      }
      case ItemType.SECTION_COST: {
        // Billing must be present, because addBillingRow calls its toString with the app locale.
        ModelBilling billing = (ModelBilling) data.get(DataFieldName.BILLING);
        String explain = (String) data.get(DataFieldName.TEXT_STRING);
        addBillingRow(view, billing, explain);
        break;
      }
      case ItemType.SECTION_HEADER: {
        String text = (String) data.get(DataFieldName.TEXT_STRING);
        setTextView(view, R.id.header, text);
        break;
      }
    }
  }

  private void setVehicle(View addressRow, ModelSection section)
  {
    // Vehicle details appear only for non-car sections that have a vehicle. The line takes
    // precedence over the vehicle name; otherwise separator, name and sign are all hidden.
    if (section.routeType != C.TransportType.car && section.vehicle != null)
    {
      ModelVehicle vehicle = section.vehicle;
      setVisibility(addressRow, R.id.vehicle_name_separator, true);
      if (vehicle.line != null)
      {
        setTextView(addressRow, R.id.vehicle_name, vehicle.line);
      }
      else
      {
        setTextView(addressRow, R.id.vehicle_name, vehicle.name);
      }
      setVehicleSign(addressRow, vehicle.sign);
    }
    else
    {
      setVisibility(addressRow, R.id.vehicle_name_separator, false);
      setTextView(addressRow, R.id.vehicle_name, null);
      setVehicleSign(addressRow, null);
    }
  }

  private void setVehicleSign(View addressRow, String sign)
  {
    // The sign container is shown only when a sign exists; a null sign also hides the sign text.
    setVisibility(addressRow, R.id.vehicle_sign_container, sign != null);
    setTextView(addressRow, R.id.vehicle_sign, sign);
  }

  /**
   * An empty list gives null, which hides the next-section line. Otherwise there is one formatted
   * line per drop-off user, built from the first name and joined by the "[br/]" marker; for
   * example, two users give line one, the marker, then line two. A null list throws a
   * NullPointerException.
   */
  private String getDropOffs(List<ModelUser> dropOffs)
  {
    String dropOffText = null;
    if (!dropOffs.isEmpty())
    {
      StringBuilder sb = new StringBuilder();
      for (ModelUser dropOffUser : dropOffs)
      {
        if (sb.length() > 0)
        {
          sb.append("[br/]");
        }
        sb.append(String.format(getString(R.string.intent_details_drop_off_passenger), dropOffUser.firstName));
      }
      dropOffText = sb.toString();
    }
    return dropOffText;
  }

  private void setRoleText(View view, Integer roleTextId)
  {
    // A null id hides both the separator and the role text.
    setVisibility(view, R.id.role_separator, roleTextId != null);
    setTextView(view, R.id.role_text, getString(roleTextId));
  }

  private void setNextSectionText(View view, String nextSectionText)
  {
    setVisibility(view, R.id.next_section_separator, nextSectionText != null);
    setTextView(view, R.id.next_section_text, nextSectionText);
  }

  private void addBillingRow(View costRow, ModelBilling billing, String explain)
  {
    setTextView(costRow, R.id.cost, billing.toString(AppGlobal.getLocale()));
    // The cost text's background is set to the light primary color on every bind.
    setBackgroundColor(costRow, R.id.cost, getColor(R.color.primary_light));
    setTextView(costRow, R.id.explain, explain);
  }

  /**
   * A null car leaves the row's views as they were. A click listener is set only when the car has
   * an image URL, and is cleared otherwise.
   */
  private void addVehicleRow(View carRow, final ModelCar car, Drawable mageCar)
  {
    if (car != null)
    {
      // A null drawable hides the image view.
      setImgView(carRow, R.id.image, mageCar);
      setTextView(carRow, R.id.description, car.description);
      setTextView(carRow, R.id.plate, car.licensePlate);
      if (car.imageURL != null)
      {
        setTextView(carRow, R.id.navigation_icon, getString(R.string.icon_arrow_simple_right));
        carRow.setOnClickListener(new OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            mTripDetailsActivity.showImagePopup(car.imageURL);
          }
        });
      }
      else
      {
        setTextView(carRow, R.id.navigation_icon, null);
        carRow.setOnClickListener(null);
      }
    }
  }

  /**
   * The user must be present. The click, and the arrow hinting at it, exist only when the user has
   * an image URL; otherwise the listener is cleared. The click opens UserInfoActivity with a title
   * chosen by role under "LEFT". Any role other than Driver, null included, is treated as
   * passenger, both for the title and for the tracking label.
   */
  private void addUserRow(View userRow, final ModelUser user, Drawable imageUser, final C.ROLE role)
  {
    setImgView(userRow, R.id.image, imageUser);
    setTextView(userRow, R.id.name, user.getFullName());
    setTextView(userRow, R.id.company, user.getCompanyName());
    if (user.imageURL != null)
    {
      setTextView(userRow, R.id.navigation_icon, getString(R.string.icon_arrow_simple_right));
      userRow.setOnClickListener(new OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          Intent intent = ActivityHelper.createIntent(mTripDetailsActivity, UserInfoActivity.class);
          if (role == C.ROLE.Driver)
          {
            intent.putExtra("LEFT", getString(R.string.ab_title_driver));
          }
          else
          {
            intent.putExtra("LEFT", getString(R.string.ab_title_passenger));
          }
          // "CENTER" is put explicitly as a null String.
          intent.putExtra("CENTER", (String) null);
          intent.putExtra("EXTRA_USER", user);
          mTripDetailsActivity.startActivity(intent);
          if (role == C.ROLE.Driver)
            ActivityHelper.trackEvent(mTripDetailsActivity, "User", "show_details", "of_driver");
          else
            ActivityHelper.trackEvent(mTripDetailsActivity, "User", "show_details", "of_passenger");

        }
      });
    }
    else
    {
      setTextView(userRow, R.id.navigation_icon, null);
      userRow.setOnClickListener(null);
    }
  }

  private void setClickBehavior(View view, OnClickListener listener)
  {
    if (view != null)
    {
      view.setEnabled(listener != null);
      view.setOnClickListener(listener);
    }
  }

  private void setLongClickBehavior(View view, View.OnLongClickListener listener)
  {
    if (view != null)
    {
      view.setEnabled(listener != null);
      view.setOnLongClickListener(listener);
    }
  }
}
