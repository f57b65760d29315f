/*
 * Binds the ride-creation form inside an EditIntentActivity to a shared CreateRideState. The
 * constructor looks up the views and wires listeners for role, round trip, business trip, pool
 * car, locations, dates, times and weekdays; each listener writes the user's choice into mState
 * and then calls update methods that push the state back into the views. The constructor ends by
 * calling init, which derives leg 2 from leg 1 when there is no round trip and then renders the
 * whole form through update. Car choices made in settings screens come back through onResult. The
 * static checkForConsistency validates a finished state before it is sent, showing a toast or
 * opening a settings screen when something is missing.
 */
package com.sap.twogoandroid.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.sap.android.util.misc.CalendarUtil;
import com.sap.android.util.os.ToastManager;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.ActivityHelper;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.EditIntentActivity;
import com.sap.twogoandroid.activities.EditIntentActivity.ActivityResult;
import com.sap.twogoandroid.activities.SettingsCarOptionsActivity;
import com.sap.twogoandroid.activities.SettingsCarsActivity;
import com.sap.twogoandroid.activities.SettingsProfileActivity;
import com.sap.twogoandroid.activities.TwoGoBaseActivity;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.ContentProvider.OnLocation;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.C.FeatureType;
import com.sap.twogoandroid.misc.C.ROLE;
import com.sap.twogoandroid.misc.CreateRideState;
import com.sap.twogoandroid.misc.Localization;
import com.sap.twogoandroid.model.ModelCar;
import com.sap.twogoandroid.model.ModelLocation;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.model.ModelPOI.POIType;
import com.sap.twogoandroid.model.ModelRecurrence;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.model.ModelWayPoint;
import com.sap.twogoandroid.view.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/**
 * Implements the activity's child result listener so that a car picked in a settings screen
 * launched from the car chooser is delivered to onResult. All form state lives in mState; the view
 * fields only mirror it.
 */
public class RideIntentCreator implements EditIntentActivity.OnResultActivityChildListener {
    private final EditIntentActivity mEditIntentActivity;
    /**
     * Shared with the caller and also returned by getCreateRideState, so every change made here is
     * visible to whoever holds the same state object.
     */
    private final CreateRideState mState;
    private final ContentProvider mCP;
    /**
     * Stays false while init pushes initial values into the checkboxes, so the pool-car listener
     * ignores the checked changes those setChecked calls cause; it is set to true at the end of
     * init.
     */
    private boolean mIsInitialized = false;

    /**
     * The state must already hold start1 and end1, and end2 as well when roundTrip is set, because
     * the weekday selector is built from them below. All listeners are wired before init runs, so
     * the setChecked calls made in init reach them.
     */
    public RideIntentCreator(final EditIntentActivity context, final ContentProvider cp, CreateRideState state)
    {
        mEditIntentActivity = context;
        mCP = cp;
        mState = state;

        // Scratch references reused for one-off view lookups that need no field.
        View x;
        View v;

        // The three buttons are addressed by position: 0 is driver, 1 is either role, 2 is
        // passenger. Both legs always get the same role from this tab.
        mFacetedTab = new FacetedTab(context.getWindow().getDecorView(), new int[] {
                R.id.adv_btn_driver,
                R.id.adv_btn_either,
                R.id.adv_btn_passenger }, new FacetedTab.TabSelectionListener() {

            @Override
            public void onSelected(int btnId) {
                // Kept so that a switch away from the passenger role can be detected after the
                // switch statement has run.
                ROLE roleBeforeChange = mState.role1;
                switch (btnId) {
                    // Pure driver and pure passenger roles clear poolCar, because the pool-car
                    // listener accepts a pool car only for the either-role case.
                    case 0:
                        mState.role1 = ROLE.Driver;
                        mState.role2 = ROLE.Driver;
                        mState.poolCar = false;
                        break;
                    case 1:
                        mState.role1 = ROLE.DriverOrPassenger;
                        mState.role2 = ROLE.DriverOrPassenger;
                        break;
                    case 2:
                        mState.role1 = ROLE.Passenger;
                        mState.role2 = ROLE.Passenger;
                        mState.poolCar = false;
                        break;
                    default:
                        break;
                }

                // set default car on change from passenger role to driver or either role
                if (mState.role1 != ROLE.Passenger && roleBeforeChange == ROLE.Passenger)
                {
                    // A car already chosen in this form wins over the user's default car. If
                    // neither exists, the car and seat fields in the state are left unchanged.
                    ModelCar defaultCar = mCurrentCar;
                    if (defaultCar == null) {
                        defaultCar = mCP.getDefaultUserCar();
                    }
                    if (defaultCar != null) {
                        mState.setCar1(defaultCar);
                        mState.setCar2(defaultCar);
                        // The seat limit for both legs follows the car; for example, a car with 3
                        // free seats sets maxFreeSeats1 and maxFreeSeats2 to 3.
                        mState.maxFreeSeats1 = defaultCar.freeSeats;
                        mState.maxFreeSeats2 = defaultCar.freeSeats;
                    }
                }
                // Locations and times are redrawn first, then the car chooser is shown or hidden
                // for the new role, then the pool-car checkbox is synced with poolCar, which the
                // cases above may have cleared.
                updateTripData();
                updateCarChooser();
                updatePoolCarStatus();
        }
        });

        // Same mapping as the listener above. DriverOrPassenger, and any role not listed, select
        // the middle button.
        int selected = 1;
        switch (mState.role1) {
            case Driver:
                selected = 0;
                break;
            case Passenger:
                selected = 2;
                break;
        }
        mFacetedTab.selectTab(selected, false);

        // weekday selector will be updated later
        mWeekdaySelectorView = context.findViewById(R.id.adv_weekday_selector);

        // RoundTrip
        mSwitchRoundTrip = (CheckBox) context.findViewById(R.id.adv_roundtrip);
        mSwitchBusinessTrip = (CheckBox) context.findViewById(R.id.adv_cb_businesstrip);
        mSwitchPoolCar = (CheckBox) context.findViewById(R.id.adv_cb_poolcar);
        // A null user hides both the business-trip row and the pool-car row.
        ModelUser user = cp.getUser();
        v = context.findViewById(R.id.adv_businesstrip);
        if (user != null && user.hasFeature(FeatureType.BusinessTrip)) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
        v = context.findViewById(R.id.adv_poolcar);
        if (user != null && user.hasFeature(FeatureType.ManagePoolCars)) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
        mSwitchReturnLocations = (CheckBox) context.findViewById(R.id.adv_different_return_locations);

        // Locations
        mLeg1OrigName = context.findViewById(R.id.adv_leg1_orig_name);
        mLeg1OrigAddress = context.findViewById(R.id.adv_leg1_orig_address);
        mLeg1DestName = context.findViewById(R.id.adv_leg1_dest_name);
        mLeg1DestAddress = context.findViewById(R.id.adv_leg1_dest_address);
        mLeg1LeaveAfterDate = context.findViewById(R.id.adv_leg1_leave_after_date);
        mLeg1LeaveAfterDate.updateBackgroundColor(context, R.color.primary);
        mLeg1LeaveAfterTime = context.findViewById(R.id.adv_leg1_leave_after_time);
        mLeg1LeaveAfterTime.updateBackgroundColor(context, R.color.primary);
        mLeg1ArriveBeforeDate = context.findViewById(R.id.adv_leg1_arrive_before_date);
        mLeg1ArriveBeforeDate.updateBackgroundColor(context, R.color.primary);
        mLeg1ArriveBeforeTime = context.findViewById(R.id.adv_leg1_arrive_before_time);
        mLeg1ArriveBeforeTime.updateBackgroundColor(context, R.color.primary);

        mLeg2OrigName = context.findViewById(R.id.adv_leg2_orig_name);
        mLeg2OrigAddress = context.findViewById(R.id.adv_leg2_orig_address);
        mLeg2DestName = context.findViewById(R.id.adv_leg2_dest_name);
        mLeg2DestAddress = context.findViewById(R.id.adv_leg2_dest_address);
        mLeg2LeaveAfterDate = context.findViewById(R.id.adv_leg2_leave_after_date);
        mLeg2LeaveAfterDate.updateBackgroundColor(context, R.color.primary);
        mLeg2LeaveAfterTime = context.findViewById(R.id.adv_leg2_leave_after_time);
        mLeg2LeaveAfterTime.updateBackgroundColor(context, R.color.primary);
        mLeg2ArriveBeforeDate = context.findViewById(R.id.adv_leg2_arrive_before_date);
        mLeg2ArriveBeforeDate.updateBackgroundColor(context, R.color.primary);
        mLeg2ArriveBeforeTime = context.findViewById(R.id.adv_leg2_arrive_before_time);
        mLeg2ArriveBeforeTime.updateBackgroundColor(context, R.color.primary);

        mSecondLeg = context.findViewById(R.id.adv_second_leg);
        mLeg1Origin = context.findViewById(R.id.adv_leg1_origin);
        mLeg1Destination = context.findViewById(R.id.adv_leg1_destination);
        mLeg2Origin = context.findViewById(R.id.adv_leg2_origin);
        mLeg2Locations = context.findViewById(R.id.adv_leg2_locations);
        mLeg2Destination = context.findViewById(R.id.adv_leg2_destination);
        mLeg2TimeDivider = context.findViewById(R.id.adv_leg2_time_divider);

        // car
        mCurrentCarText = context.findViewById(R.id.tv_current_car_text);
        mCarChooserContainer = context.findViewById(R.id.ll_car_chooser_container);
        mCarChooserText = context.findViewById(R.id.tv_car_chooser_text);

        // Turning the round trip off also clears poolCar, because the pool-car listener accepts a
        // pool car only on a round trip. The leg-2 section is shown or hidden before the times are
        // rewritten.
        mSwitchRoundTrip.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mState.roundTrip = isChecked;
                if (!mState.roundTrip) {
                    mState.poolCar = false;
                }

                updateRoundTripStatus();
                updateTripData();
                updatePoolCarStatus();
            }
        });

        // hide second leg
        mSwitchReturnLocations.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When the separate return locations are switched off, leg 2 becomes the mirror of
                // leg 1: its origin is leg 1's destination and its destination is leg 1's origin.
                // Switching them on keeps whatever leg 2 already holds and only shows the rows so
                // the user can edit them.
                if (!isChecked) {
                    // copy destination 1 to origin 2
                    mState.isOrigin2POI = mState.isDestination1POI;
                    mState.orig2ShortName = mState.dest1ShortName;
                    mState.orig2Location = mState.dest1Location;

                    // copy origin 1 to destination 2
                    mState.isDestination2POI = mState.isOrigin1POI;
                    mState.dest2ShortName = mState.orig1ShortName;
                    mState.dest2Location = mState.orig1Location;

                    updateTripData();
                }
                setSecondLegLocationsVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        // Only the state is written here; updateBusinessTripStatus performs the reverse sync
        // during update.
        mSwitchBusinessTrip.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mState.businessTrip = isChecked;
            }
        });

        mSwitchPoolCar.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ignores the checked changes fired while init sets up the checkbox.
                if (!mIsInitialized) {
                    return;
                }

                // A pool car is accepted only for the either-role case on a round trip without a
                // recurrence. In every other case poolCar is forced to false and the activity's
                // pool-car popup explains why.
                if (isChecked
                    && (mState.role1 != ROLE.DriverOrPassenger
                            || !mState.roundTrip
                            || mState.recurrence != null)) {
                    mState.poolCar = false;
                    mEditIntentActivity.showPoolCarPopup();
                } else {
                    mState.poolCar = isChecked;
                    // A full update is needed because poolCar also decides whether the car chooser
                    // and the weekday row are shown and whether the selector is enabled.
                    update();
                }
            }
        });

        // listeners for location/time picker
        mLeg1Origin.setOnClickListener(new LocationPickerWrapper(true, true));
        mLeg1Destination.setOnClickListener(new LocationPickerWrapper(true, false));

        mLeg1LeaveAfterDate.setOnClickListener(new DatePickerWrapper(true, true));
        mLeg1LeaveAfterTime.setOnClickListener(new TimePickerWrapper(true, true));
        mLeg1ArriveBeforeDate.setOnClickListener(new DatePickerWrapper(true, false));
        mLeg1ArriveBeforeTime.setOnClickListener(new TimePickerWrapper(true, false));

        mLeg2Origin.setOnClickListener(new LocationPickerWrapper(false, true));
        mLeg2Destination.setOnClickListener(new LocationPickerWrapper(false, false));

        mLeg2LeaveAfterDate.setOnClickListener(new DatePickerWrapper(false, true));
        mLeg2LeaveAfterTime.setOnClickListener(new TimePickerWrapper(false, true));
        mLeg2ArriveBeforeDate.setOnClickListener(new DatePickerWrapper(false, false));
        mLeg2ArriveBeforeTime.setOnClickListener(new TimePickerWrapper(false, false));

        /**************************************************************************
         * Selection of weekdays
         *************************************************************************/
        mWeekDaySelector = new WeekDaySelector(context, new WeekDaySelector.OnSelectionChangedListener() {

            @Override
            public void onSelectionChanged(ModelRecurrence selectedRecurrence) {
                // A recurrence is stored only while the weekday row is visible, so a hidden
                // selector (pool car, or update mode without a recurrence) cannot set one.
                if (mWeekdaySelectorView.getVisibility() == View.VISIBLE) {
                    mState.recurrence = selectedRecurrence;
                }
            }
        }, mState.recurrence, mState.roundTrip ? mState.getEnd2().getTime() : mState.getEnd1().getTime(), mState.start1.getTime(), mState.updateMode);

        /**************************************************************************
         * Resize handling and swapping of legs
         *************************************************************************/
        View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The weekday selector recomputes its sizing after any layout change of the form's
                // root view.
                mWeekDaySelector.onSizeChanged();
            }
        };
        x = context.findViewById(R.id.adv);
        x.addOnLayoutChangeListener(onLayoutChangeListener);

        x = context.findViewById(R.id.adv_leg1_sort);
        x.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps all three parts of the leg-1 endpoints (location, short name, POI flag)
                // through temporaries, so a POI never ends up paired with an address's name.
                ModelLocation tmpLocation = mState.orig1Location;
                String tmpShortName = mState.orig1ShortName;
                boolean tmpIsPOI = mState.isOrigin1POI;

                mState.orig1Location = mState.dest1Location;
                mState.orig1ShortName = mState.dest1ShortName;
                mState.isOrigin1POI = mState.isDestination1POI;

                mState.dest1Location = tmpLocation;
                mState.dest1ShortName = tmpShortName;
                mState.isDestination1POI = tmpIsPOI;

                // While leg 2 mirrors leg 1, the mirror is rebuilt from the swapped leg-1 values
                // so the return trip still runs the other way.
                if (!mSwitchReturnLocations.isChecked()) {
                    mState.orig2Location = mState.dest1Location;
                    mState.orig2ShortName = mState.dest1ShortName;
                    mState.isOrigin2POI = mState.isDestination1POI;

                    mState.dest2Location = mState.orig1Location;
                    mState.dest2ShortName = mState.orig1ShortName;
                    mState.isDestination2POI = mState.isOrigin1POI;
                }

                updateTripData();
            }
        });

        x = context.findViewById(R.id.adv_leg2_sort);
        x.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swapping leg 2 never writes back to leg 1, even when the legs mirror each other.
                ModelLocation tmpLocation = mState.orig2Location;
                String tmpShortName = mState.orig2ShortName;
                boolean tmpIsPOI = mState.isOrigin2POI;

                mState.orig2Location = mState.dest2Location;
                mState.orig2ShortName = mState.dest2ShortName;
                mState.isOrigin2POI = mState.isDestination2POI;

                mState.dest2Location = tmpLocation;
                mState.dest2ShortName = tmpShortName;
                mState.isDestination2POI = tmpIsPOI;

                updateTripData();
            }
        });

        // After each layout pass, all four date labels get the width of the widest date label, and
        // all four time labels the width of the widest time label, so the columns line up. For
        // example, date widths of 120, 140, 130 and 0 all become 140.
        ViewTreeObserver vto = mEditIntentActivity.findViewById(R.id.adv).getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                int width = 0;
                // Starts at 0, so a label that measures 0 (for example a hidden leg-2 label) never
                // lowers the result.
                width = getMaxWidth(mLeg1LeaveAfterDate, width);
                width = getMaxWidth(mLeg1ArriveBeforeDate, width);
                width = getMaxWidth(mLeg2LeaveAfterDate, width);
                width = getMaxWidth(mLeg2ArriveBeforeDate, width);

                int widthTimes = 0;
                widthTimes = getMaxWidth(mLeg1LeaveAfterTime, widthTimes);
                widthTimes = getMaxWidth(mLeg1ArriveBeforeTime, widthTimes);
                widthTimes = getMaxWidth(mLeg2LeaveAfterTime, widthTimes);
                widthTimes = getMaxWidth(mLeg2ArriveBeforeTime, widthTimes);

                updateWidth(mLeg1LeaveAfterDate, width);
                updateWidth(mLeg1ArriveBeforeDate, width);
                updateWidth(mLeg2LeaveAfterDate, width);
                updateWidth(mLeg2ArriveBeforeDate, width);

                updateWidth(mLeg1LeaveAfterTime, widthTimes);
                updateWidth(mLeg1ArriveBeforeTime, widthTimes);
                updateWidth(mLeg2LeaveAfterTime, widthTimes);
                updateWidth(mLeg2ArriveBeforeTime, widthTimes);
            }

            // Returns the larger of the running maximum and this view's measured width.
            private int getMaxWidth(TextView view, int width)
            {
                int nextWidth = view.getMeasuredWidth();
                if (nextWidth > width) {
                    width = nextWidth;
                }
                return width;
            }

            private void updateWidth(TextView view, int width)
            {
                // Layout params are set only when the width differs. Once all labels match, later
                // layout passes request nothing, so the listener does not keep retriggering
                // layout.
                if (view.getMeasuredWidth() != width) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    lp.width = width;
                    view.setLayoutParams(lp);
                }
            }
        });

        // Runs last, after every view field and listener exists, because init's setChecked calls
        // and update touch all of them.
        init();
    }

    /**
     * Validity of the form is decided only by the weekday selector's input field.
     */
    public boolean isFormValid() {
        return mWeekDaySelector.isInputFieldValid();
    }

    /**
     * Covers only the leg-2 location rows and the divider. The whole leg-2 section, mSecondLeg, is
     * shown or hidden by updateRoundTripStatus.
     */
    private void setSecondLegLocationsVisibility(int visibility) {
        mLeg2Origin.setVisibility(visibility);
        mLeg2Locations.setVisibility(visibility);
        mLeg2Destination.setVisibility(visibility);
        mLeg2TimeDivider.setVisibility(visibility);
    }

    protected TextView mCurrentCarText;
    protected LinearLayout mCarChooserContainer;
    protected TextView mCarChooserText;
    /**
     * The car shown in the chooser. It comes from the state's car1, the user's default car, or a
     * car returned in onResult, and it persists across updateCarChooser calls.
     */
    private ModelCar mCurrentCar;

    private View mWeekdaySelectorView;
    private WeekDaySelector mWeekDaySelector;

    private CheckBox mSwitchRoundTrip;
    private CheckBox mSwitchBusinessTrip;
    private CheckBox mSwitchPoolCar;
    private CheckBox mSwitchReturnLocations;

    private TextView mLeg1OrigName;
    private TextView mLeg1OrigAddress;
    private TextView mLeg1DestName;
    private TextView mLeg1DestAddress;
    private TextView mLeg1LeaveAfterDate;
    private TextView mLeg1LeaveAfterTime;
    private TextView mLeg1ArriveBeforeDate;
    private TextView mLeg1ArriveBeforeTime;
    private TextView mLeg2OrigName;
    private TextView mLeg2OrigAddress;
    private TextView mLeg2DestName;
    private TextView mLeg2DestAddress;
    private TextView mLeg2LeaveAfterDate;
    private TextView mLeg2LeaveAfterTime;
    private TextView mLeg2ArriveBeforeDate;
    private TextView mLeg2ArriveBeforeTime;
    private FacetedTab mFacetedTab;
    private View mSecondLeg;
    private View mLeg1Origin;
    private View mLeg1Destination;
    private View mLeg2Origin;
    private View mLeg2Locations;
    private View mLeg2Destination;
    private View mLeg2TimeDivider;

    @Override
    public void onResult(ActivityResult result) {
        // Request code 1 is the one the car chooser uses when it opens the car-options screen
        // because the user has no car yet.
        if (result.requestCode == 1)
        {
            if (result.resultCode == Activity.RESULT_OK && result.resultIntent != null) {
                if (result.resultIntent.hasExtra("resultCar")) {
                    // The returned car is written to both legs. If the extra holds null, the state
                    // cars become null but the label keeps its old text.
                    mCurrentCar = (ModelCar) result.resultIntent.getSerializableExtra("resultCar"); 
                    mState.setCar1(mCurrentCar);
                    mState.setCar2(mCurrentCar);

                    if (mCurrentCar != null) {
                        setText(mCurrentCarText, mCurrentCar.getDisplayName());
                    }
                }
            }
        }
    }
    
    /**
     * Brings the leg-2 state into a consistent shape before the first render, then renders
     * everything through update.
     */
    private void init()
    {
        /**************************************************************************
         * Leg 2
         *************************************************************************/
        if (!mState.roundTrip) {
            // # origin2 <-> destination1   (of leg1)
            mState.isOrigin2POI = mState.isDestination1POI;
            mState.isDestination2POI = mState.isOrigin1POI;

            mState.orig2ShortName = mState.dest1ShortName;
            mState.orig2Location = mState.dest1Location;
            mState.dest2ShortName = mState.orig1ShortName;
            mState.dest2Location = mState.orig1Location;

            // # leave after
            Calendar newLeaveAfter2 = (Calendar) mState.getEnd1().clone();
            newLeaveAfter2.add(Calendar.HOUR_OF_DAY, 1);
            newLeaveAfter2.set(Calendar.MINUTE, 0);
            mState.start2 = newLeaveAfter2;

            // # arrival
            mState.drivingDuration2 = mState.drivingDuration1;
            // The arrival is the new start plus leg 1's driving duration; for example, 09:00 plus
            // 30 minutes gives 09:30.
            Calendar newArriveBefore2 = (Calendar)mState.start2.clone();
            newArriveBefore2.add(Calendar.MINUTE, mState.drivingDuration1);
            mState.setEnd2(newArriveBefore2);

            // #
            mState.role2 = mState.role1;
            mState.acceptedGender2 = mState.acceptedGender1;
            mState.acceptedHabit2 = mState.acceptedHabit1;
            mState.maxFreeSeats2 = mState.maxFreeSeats1;
            mState.maxDetourInMinutes2 = mState.maxDetourInMinutes1;
            mState.minSharedDurationInPercentage2 = mState.minSharedDurationInPercentage1;
        }
        // setChecked notifies the round-trip listener only if the checked state actually changes;
        // in that case the listener also runs its updates.
        mSwitchRoundTrip.setChecked(mState.roundTrip);
        // In update mode the round-trip choice cannot be changed, so the checkbox is hidden.
        if (mState.updateMode) {
            mSwitchRoundTrip.setVisibility(View.GONE);
        } else {
            mSwitchRoundTrip.setVisibility(View.VISIBLE);
        }

        // poolCar is nullable; null shows as unchecked. The listener returns early here because
        // mIsInitialized is still false.
        mSwitchPoolCar.setChecked(mState.poolCar != null ? mState.poolCar : false);
        if (mState.updateMode) {
            mSwitchPoolCar.setEnabled(false);
        } else {
            mSwitchPoolCar.setEnabled(true);
        }

        // On a round trip whose return would leave before leg 1 arrives, the leg-2 leave-after
        // time is moved to the full hour after leg 1's arrival. This uses the same one-hour step
        // and cleared minutes as above.
        if ((mState.roundTrip) && (mState.start2.before(mState.getEnd1())))
        {
            // apply time to leg2
            Calendar tmp = (Calendar) mState.getEnd1().clone();
            tmp.add(Calendar.HOUR_OF_DAY, 1);
            tmp.set(Calendar.MINUTE, 0);
            mState.setTimeInMinutes(true, false, CalendarUtil.getMinutes(tmp));
        }

        // The flag is set only after this first render, so pool-car changes made from now on go
        // through the listener's checks.
        update();
        mIsInitialized = true;
    }

    /**
     * Full refresh from state to views. The role tab is set first, then the weekday row visibility
     * before the car chooser and round-trip section. Trip data then rewrites the texts and the
     * recurrence end, and the weekday selector is synced last.
     */
    public void update() {
        updateRole();
        updateRecurrenceStatus();
        updateCarChooser();
        updateRoundTripStatus();
        updateBusinessTripStatus();
        updatePoolCarStatus();
        updateTripData();
        updateWeekDaySelector();
    }

    /**
     * Same role-to-button mapping as the constructor: driver 0, passenger 2, anything else 1.
     */
    private void updateRole()
    {
        int selected = 1;
        switch (mState.role1) {
            case Driver:
                selected = 0;
                break;
            case Passenger:
                selected = 2;
                break;
        }
        mFacetedTab.selectTab(selected, false);
    }

    private void updateCarChooser() {
        // When there is no user, the chooser is left exactly as it was.
        ModelUser user = mCP.getUser();

        if (user != null)
        {
            // The chooser is shown only for a driver or either role without a pool car.
            if (mState.role1 != ROLE.Passenger && (mState.poolCar == null || mState.poolCar == false))
            {
                // The state's leg-1 car takes priority. An earlier mCurrentCar is kept when the
                // state has none, and the default car is only the last resort.
                ModelCar currentCar = mState.getCar1();
                if (currentCar != null) {
                    mCurrentCar = currentCar;
                }
                if (mCurrentCar == null)
                {
                    // fall back to the default car if no car was chosen yet
                    mCurrentCar = mCP.getDefaultUserCar();
                }

                mCarChooserContainer.setVisibility(View.VISIBLE);
                if (mEditIntentActivity instanceof EditIntentActivity) {
                    final EditIntentActivity activity = mEditIntentActivity;
                    // This object registers itself for activity results so that onResult receives
                    // the car picked from the screens launched below.
                    activity.setOnResultListener(this);

                    // The click listener is attached again on every call, replacing the previous
                    // one. It reads mCurrentCar at click time, not at attach time.
                    mCarChooserContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // With temporary cars enabled, the car list opens with a temporary car
                            // in its extras. That car is the current one if it is temporary;
                            // otherwise it is a fresh placeholder with id -1, the rental/pool-car
                            // description and the default seat count.
                            if (user.hasFeature(FeatureType.TemporaryCars)) {
                                Intent intent = ActivityHelper.createIntent(activity, SettingsCarsActivity.class);
                                intent.putExtra("startedForCarChoosing", true);

                                if (mCurrentCar != null && mCurrentCar.isTemporary) {
                                    intent.putExtra("temporaryCar", mCurrentCar);
                                } else {
                                    ModelCar car = new ModelCar();
                                    car.id = -1L;
                                    car.isTemporary = true;
                                    car.description = mEditIntentActivity.getResources().getString(R.string.pref_car_rental_or_pool_car);
                                    car.licensePlate = null;
                                    car.freeSeats = C.TWOGO_FREE_SEATS_DEFAULT;

                                    intent.putExtra("temporaryCar", car);
                                }
                                mEditIntentActivity.startActivityForResult(intent, SettingsCarsActivity.CREATED_FOR_CAR_CHOOSING);
                            } else {
                                // Without that feature, a user who has a car goes to the car list,
                                // and a user without a car goes to the car-options screen with
                                // request code 1, which onResult handles.
                                if (mCurrentCar != null) {
                                    Intent intent = ActivityHelper.createIntent(activity, SettingsCarsActivity.class);
                                    intent.putExtra("startedForCarChoosing", true);

                                    mEditIntentActivity.startActivityForResult(intent, SettingsCarsActivity.CREATED_FOR_CAR_CHOOSING);
                                } else {
                                    Intent intent = ActivityHelper.createIntent(activity, SettingsCarOptionsActivity.class);
                                    intent.putExtra("closeOnSave", true);
                                    mEditIntentActivity.startActivityForResult(intent, 1);
                                }
                            }
                        }
                    });
                }
                // Falls back to the "add car" text when no car could be found at all.
                if (mCurrentCarText != null) {
                    if (mCurrentCar != null) {
                        setText(mCurrentCarText, mCurrentCar.getDisplayName());
                    } else {
                        setText(mCurrentCarText, mEditIntentActivity.getText(R.string.user_info_car_add).toString());
                    }
                }
            } else {
                mCarChooserContainer.setVisibility(View.GONE);
            }
        }
    }

    private void updateWeekDaySelector() {
        // In create mode the selector is always shown. In update mode it is shown only for a
        // recurrence with a valid pattern.
        mWeekDaySelector.setVisibility(!mState.updateMode || (mState.recurrence != null && mState.recurrence.isValidPattern()));
        mWeekDaySelector.updateState(mState.recurrence, mState.updateMode);
    }

    /**
     * Rewrites the leg-2 endpoints, then the leg-1 endpoints, then all dates and times; the times
     * step also refreshes the recurrence end.
     */
    private void updateTripData()
    {
        // set locations
        updateDataPOIs(false);
        updateDataPOIs(true);
        // set time/date
        updateDataTimes();
    }

    /**
     * Opens a time picker for one of the four time fields. The (leg 1?, start?) pair chosen at
     * construction selects which field is read and written.
     */
    public class TimePickerWrapper implements OnClickListener {
        private boolean mTrip1;
        private boolean mStart;

        public TimePickerWrapper(boolean trip1, boolean start)
        {
            mTrip1 = trip1;
            mStart = start;
        }

        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            int now = 0;
            if (mTrip1) {
                // Times are handled as minutes of the day; for example, 510 presets the dialog to
                // 8 and 30.
                now = mStart ? mState.getStart1InMinutes() : mState.getEnd1InMinutes();
            } else {
                now = mStart ? mState.getStart2InMinutes() : mState.getEnd2InMinutes();
            }

            // The localization object is handed back with returnInstance right after the dialog is
            // built, because only is24Hr is read from it.
            Localization loc = mEditIntentActivity.getLocalization();
            TimePickerDialog d = new TimePickerDialog(mEditIntentActivity, android.R.style.Theme_DeviceDefault_Light_Dialog,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // The current value is read again when the time is set rather than
                            // reusing the preset, then turned into a delta. For example, a current
                            // 510 (8:30) and a picked 9:15 (555) give a delta of 45. A delta of 0
                            // changes nothing.
                            int currentInMinutes = 0;
                            if (mTrip1) {
                                currentInMinutes = mStart ? mState.getStart1InMinutes() : mState.getEnd1InMinutes();
                            } else {
                                currentInMinutes = mStart ? mState.getStart2InMinutes() : mState.getEnd2InMinutes();
                            }
                            int newTimeInMinutes = hourOfDay * 60 + minute;
                            int deltaInMinutes = newTimeInMinutes - currentInMinutes;
                            if (deltaInMinutes != 0) {
                                setTime(mTrip1, mStart, newTimeInMinutes, deltaInMinutes);
                            }
                        }
                    }
                    , // hrs, min
                    now / 60, now % 60
                    , loc.is24Hr()
            );
            Localization.returnInstance(loc);

            d.show();
        }
    }

    /**
     * timeInMin is the new minute of the day, and deltaInMinutes is its difference from the old
     * value, which is used to move the leg's end together with its start.
     */
    public void setTime(boolean trip1, boolean start, int timeInMin, int deltaInMinutes) {
        Calendar currentEnd = null;
        // Changing a start shifts that leg's end by the same delta so the leg keeps its duration.
        // For example, an end of 540 with a delta of 45 becomes 585. The end is moved before the
        // start is written.
        if (start)
        {
            int currentEndInMinutes = 0;
            if (trip1) {
                currentEndInMinutes = mState.getEnd1InMinutes();
            } else {
                currentEndInMinutes = mState.getEnd2InMinutes();
            }
            mState.setTimeInMinutes(false, trip1, currentEndInMinutes + deltaInMinutes);
        }
        else
        {
            // save end for this leg to restore it if set of time would make it before start
            if (trip1) {
                // Changing an end keeps the old end, so a new end that would fall before the start
                // can be undone below.
                currentEnd = mState.getEnd1();
            } else {
                currentEnd = mState.getEnd2();
            }
        }

        // setTimeInMinutes takes (is start, is leg 1, minute of day), the same order as the call
        // above.
        mState.setTimeInMinutes(start, trip1, timeInMin);

        if (currentEnd != null) {
            if (trip1) {
                // Restores the saved end when the new end would come before the start.
                if (mState.start1.after(mState.getEnd1())) {
                    mState.setEnd1(currentEnd);
                }
            } else {
                if (mState.start2.after(mState.getEnd2())) {
                    mState.setEnd2(currentEnd);
                }
            }
        }

        // Only the texts and the recurrence end are refreshed. Unlike setDate, changing a time
        // does not check whether the legs overlap.
        updateDataTimes();
    }

    /**
     * Opens a date picker for one of the four date fields. The picker is preset to that field's
     * date and does not allow dates before today.
     */
    public class DatePickerWrapper implements OnClickListener {
        private boolean mTrip1;
        private boolean mStart;

        public DatePickerWrapper(boolean trip1, boolean start)
        {
            mTrip1 = trip1;
            mStart = start;
        }

        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            // Selects leg 1 or leg 2 first, then the start (leave after) or end (arrive before) of
            // that leg.
            Calendar init = mTrip1 ? mStart ? mState.start1 : mState.getEnd1() : mStart ? mState.start2 : mState.getEnd2();
            Calendar calendarInit = (Calendar) init.clone();
            // Only year, month and day are read from this clone, so the state's time of day does
            // not affect the preset.
            calendarInit = CalendarUtil.putToBeginningOfDay(calendarInit);
            int year = calendarInit.get(Calendar.YEAR);
            int month = calendarInit.get(Calendar.MONTH);
            int day = calendarInit.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog d = new DatePickerDialog(mEditIntentActivity,android.R.style.Theme_DeviceDefault_Light_Dialog,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                        {
                            Calendar newDay = null;
                            Calendar oldDay = null;
                            if (mTrip1) {
                                if (mStart) {
                                    oldDay = mState.start1;
                                } else {
                                    oldDay = mState.getEnd1();
                                }
                            } else {
                                if (mStart) {
                                    oldDay = mState.start2;
                                } else {
                                    oldDay = mState.getEnd2();
                                }
                            }
                            // The new day is a clone, so the state is not touched until setDate
                            // accepts the change.
                            newDay = (Calendar) oldDay.clone();
                            newDay.set(Calendar.YEAR, year);
                            newDay.set(Calendar.MONTH, monthOfYear);
                            newDay.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                            // The difference is taken between two clones that keep the same time
                            // of day, so only the date part contributes. It is still not a whole
                            // number of days when a daylight saving switch lies in between, so it is
                            // rounded to the nearest whole day.
                            long deltaInMS = newDay.getTimeInMillis() - oldDay.getTimeInMillis();
                            // For example, moving from the 10th to the 13th gives 259,200,000 ms,
                            // which is exactly 3.0 days.
                            double deltaInDays = Math.round(deltaInMS / (1000d * 60d * 60d * 24d));

                            int deltaInDaysInt = (int) deltaInDays;
                            // Picking the same day produces a delta of 0 and changes nothing.
                            if (deltaInDaysInt != 0) {
                                setDate(mTrip1, mStart, year, monthOfYear, dayOfMonth, deltaInDaysInt);
                            }
                        }
                    }
                    , // yy, month, day
                    year, month, day
            );

            Calendar beginningOfToday = CalendarUtil.getCalendarToday();

            // Today is the minimum date; null leaves the maximum open.
            CalendarUtil.setMinMaxDate(d, beginningOfToday, null);
            d.show();
        }
    }

    /**
     * Applies a new date to one field. year, month and day are the picked values, and deltaInDays
     * is the rounded day difference from the old date, used to move the linked end or the other
     * leg.
     */
    public void setDate(boolean trip1, boolean start, int year, int month, int day, int deltaInDays) {
        if (trip1)
        {
            if (start)
            {
                // Moving a start moves the leg's end by the same number of days, so the leg keeps
                // its duration. A start that would land before now is rejected outright unless the
                // state allows past rides, and nothing changes in that case.
                Calendar newStart1 = (Calendar) mState.start1.clone();
                Calendar newEnd1 = (Calendar) mState.getEnd1().clone();

                newStart1.set(Calendar.YEAR, year);
                newStart1.set(Calendar.MONTH, month);
                newStart1.set(Calendar.DAY_OF_MONTH, day);
                // check if after change it is not in the past
                if (!mState.inPastAllowed() && newStart1.before(CalendarUtil.getCalendar()))
                {
                    return;
                }
                mState.start1 = newStart1;

                newEnd1.add(Calendar.DAY_OF_MONTH, deltaInDays);
                mState.setEnd1(newEnd1);
            }
            else
            {
                // A new end date is accepted only if it stays strictly after the leg's start;
                // otherwise it is dropped without a message.
                Calendar newEnd1 = (Calendar) mState.getEnd1().clone();
                newEnd1.set(Calendar.YEAR, year);
                newEnd1.set(Calendar.MONTH, month);
                newEnd1.set(Calendar.DAY_OF_MONTH, day);
                // check if after change it is after the start1 time
                if (newEnd1.after(mState.start1))
                {
                    mState.setEnd1(newEnd1);
                }
            }
        }
        else
        {
            if (start)
            {
                Calendar newStart2 = (Calendar) mState.start2.clone();
                Calendar newEnd2 = (Calendar) mState.getEnd2().clone();

                newStart2.set(Calendar.YEAR, year);
                newStart2.set(Calendar.MONTH, month);
                newStart2.set(Calendar.DAY_OF_MONTH, day);
                // check if after change it is not in the past
                if (!mState.inPastAllowed() && newStart2.before(CalendarUtil.getCalendar()))
                {
                    return;
                }
                mState.start2 = newStart2;

                newEnd2.add(Calendar.DAY_OF_MONTH, deltaInDays);
                mState.setEnd2(newEnd2);
            }
            else
            {
                // Same rule as for leg 1: the new end must stay strictly after start2.
                Calendar newEnd2 = (Calendar) mState.getEnd2().clone();
                newEnd2.set(Calendar.YEAR, year);
                newEnd2.set(Calendar.MONTH, month);
                newEnd2.set(Calendar.DAY_OF_MONTH, day);
                // check if after change it is after the start2 time
                if (newEnd2.after(mState.start2))
                {
                    mState.setEnd2(newEnd2);
                }
            }
        }

        // check if leg2 is overlapping after date change
        if (mState.start2.before(mState.getEnd1()))
        {
            if (trip1) {
                Calendar start2 = (Calendar) mState.start2.clone();
                Calendar end2 = (Calendar) mState.getEnd2().clone();
                start2.add(Calendar.DAY_OF_MONTH, deltaInDays);
                mState.start2 = start2;
                end2.add(Calendar.DAY_OF_MONTH, deltaInDays);
                mState.setEnd2(end2);
            } else {
                Calendar start1 = (Calendar) mState.start1.clone();
                Calendar end1 = (Calendar) mState.getEnd1().clone();
                start1.add(Calendar.DAY_OF_MONTH, deltaInDays);
                mState.start1 = start1;
                end1.add(Calendar.DAY_OF_MONTH, deltaInDays);
                mState.setEnd1(end1);
            }
        }

        updateDataTimes();
    }

    /**
     * Opens the location picker for one endpoint and writes the picked POI back through setPoi.
     * Cancelling leaves the state unchanged.
     */
    private class LocationPickerWrapper implements OnLocation, OnClickListener {
        private boolean mIsOrig;
        private boolean mIsTrip1;

        public LocationPickerWrapper(boolean trip1, boolean isOrig) {
            mIsOrig = isOrig;
            mIsTrip1 = trip1;
        }

        @Override
        public void onLocationPicked(ModelPOI poi) {
            setPoi(mIsOrig, mIsTrip1, poi);
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onClick(View v) {
            // Endpoints that are plain addresses (not POIs) are offered in the picker as temporary
            // user POIs. Leg-1 addresses are skipped when leg 1 lies in the past, and leg-2
            // addresses are included only on a round trip.
            List<ModelLocation> addressLocations = new ArrayList<>();
            if (!mState.leg1InPast())
            {
                if (!mState.isOrigin1POI && mState.orig1Location != null) {
                    addressLocations.add(mState.orig1Location);
                }
                if (!mState.isDestination1POI && mState.dest1Location != null) {
                    addressLocations.add(mState.dest1Location);
                }
            }

            if (mState.roundTrip)
            {
                if (!mState.isOrigin2POI && mState.orig2Location != null) {
                    addressLocations.add(mState.orig2Location);
                }
                if (!mState.isDestination2POI && mState.dest2Location != null) {
                    addressLocations.add(mState.dest2Location);
                }
            }

            // Kept in a local because inside the anonymous handler below, this refers to the
            // handler, not to this picker.
            final LocationPickerWrapper wrapper = this;
            String[] requestedPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION};
            // Fine location permission is requested first. The inner handler class is created on
            // the activity instance, and requireNonNull throws at once if that instance is null.
            mEditIntentActivity.requestPermissions(mEditIntentActivity, null, Objects.requireNonNull(mEditIntentActivity).new PermissionsRequestResponseHandler(requestedPermissions)
            {
                @Override
                public void onPermissionsGranted() {
                    List<ModelPOI> data = mCP.getPOIsUserAndSystem();
                    mCP.addLocationAsTempPOI(data, POIType.USER, addressLocations);
                    // get dialog and show it
                    mCP.getLocationPickerDialog(mEditIntentActivity, true, true, null, data, null, null, wrapper).show();
                }

                @Override
                public void onPermissionsDenied(List<String> notPermittedPermissions)
                {
                    // After the default denial handling, the picker opens anyway; it just works
                    // without the permission.
                    super.onPermissionsDenied(notPermittedPermissions);

                    onPermissionsGranted();
                }
            });
        }
    }

    /**
     * Writes the picked POI to the chosen endpoint. While leg 2 mirrors leg 1, the same POI also
     * goes to the opposite endpoint of the other leg; for example, leg-1 origin goes to leg-2
     * destination. This mirroring happens even without a round trip.
     */
    public void setPoi(boolean orig, boolean trip1, ModelPOI poi) {
        mState.setPoi(orig, trip1, poi);

        if (!mSwitchReturnLocations.isChecked()) {
            mState.setPoi(!orig, !trip1, poi);
        }

        updateTripData();
    }

    private void updateDataPOIs(boolean trip1)
    {
        if (trip1)
        {
            // Each endpoint has a name row and an address row.
            setAddressText(mLeg1OrigName, mLeg1OrigAddress, mState.orig1ShortName, mState.orig1Location);
            setAddressText(mLeg1DestName, mLeg1DestAddress, mState.dest1ShortName, mState.dest1Location);
        }
        else
        {
            setAddressText(mLeg2OrigName, mLeg2OrigAddress, mState.orig2ShortName, mState.orig2Location);
            setAddressText(mLeg2DestName, mLeg2DestAddress, mState.dest2ShortName, mState.dest2Location);
        }
    }

    /**
     * With a location, the name row shows poiName and the address row shows the way-point address
     * joined with ", ". Without a location, both rows are cleared and hidden.
     */
    private void setAddressText(TextView name, TextView address, String poiName, ModelLocation startGPS)
    {
        if (startGPS != null) {
            ModelWayPoint wpStart = startGPS.toWayPoint();
            setText(name, poiName);
            setText(address, wpStart.getAddressLabel(", "));
        } else {
            setText(name, "");
            setText(address, "");
        }

    }

    private void setText(TextView tv, String text) {
        // Null, empty or whitespace-only text hides the view and clears it, so empty rows take no
        // space.
        if (text != null && text.trim().length() > 0) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(text);
        } else {
            tv.setVisibility(View.GONE);
            tv.setText("");
        }
    }

    /**
     * Sets the recurrence end to the start of leg 2 on a round trip, or to the start of leg 1
     * otherwise.
     */
    private void updateRecurrenceEndTime()
    {
        if (mState.roundTrip)
        {
            mWeekDaySelector.setUntil(mState.start2.getTime());
        }
        else
        {
            mWeekDaySelector.setUntil(mState.start1.getTime());
        }
    }

    @SuppressWarnings("deprecation")
    private void updateDataTimes() {
        Localization loc = mEditIntentActivity.getLocalization();
        mLeg1LeaveAfterDate.setText(loc.getDateWithWeekDay(mState.start1.getTimeInMillis()));
        mLeg1LeaveAfterTime.setText(loc.getTimeWithSeparatedAmPm(mState.start1.getTimeInMillis()));
        mLeg1ArriveBeforeDate.setText(loc.getDateWithWeekDay(mState.getEnd1().getTimeInMillis()));
        mLeg1ArriveBeforeTime.setText(loc.getTimeWithSeparatedAmPm(mState.getEnd1().getTimeInMillis()));

        // Leg-2 texts are rewritten only on a round trip with a start2; otherwise they keep their
        // old text inside the hidden second-leg section.
        if (mState.roundTrip && mState.start2 != null)
        {
            mLeg2LeaveAfterDate.setText(loc.getDateWithWeekDay(mState.start2.getTimeInMillis()));
            mLeg2LeaveAfterTime.setText(loc.getTimeWithSeparatedAmPm(mState.start2.getTimeInMillis()));
            mLeg2ArriveBeforeDate.setText(loc.getDateWithWeekDay(mState.getEnd2().getTimeInMillis()));
            mLeg2ArriveBeforeTime.setText(loc.getTimeWithSeparatedAmPm(mState.getEnd2().getTimeInMillis()));
        }
        // Handed back before the recurrence update, since that step does not use it.
        Localization.returnInstance(loc);

        // Every date or time change therefore also moves the weekday selector's end.
        updateRecurrenceEndTime();
    }

    private void updateBusinessTripStatus()
    {
        // A null businessTrip leaves the checkbox as it is.
        if (mState.businessTrip != null) {
            mSwitchBusinessTrip.setChecked(mState.businessTrip);
        }
    }

    private void updateRecurrenceStatus()
    {
        // The weekday row is hidden for a pool car and for update mode without a recurrence. The
        // selector is enabled only when a recurrence exists and there is no pool car.
        if (mState.poolCar != null && mState.poolCar)
        {
            mWeekdaySelectorView.setVisibility(View.GONE);
        }
        else if (mState.updateMode && (mState.recurrence == null))
        {
            mWeekdaySelectorView.setVisibility(View.GONE);
        }
        else
        {
            mWeekdaySelectorView.setVisibility(View.VISIBLE);
        }

        boolean enabled = (mState.recurrence != null) && (mState.poolCar == null || mState.poolCar == false);
        mWeekDaySelector.setEnabled(enabled);
    }

    private void updatePoolCarStatus()
    {
        // setChecked notifies the pool-car listener only when the checked state really changes, so
        // a value that already matches causes no new update round.
        if (mState.poolCar != null) {
            mSwitchPoolCar.setChecked(mState.poolCar);
        }
    }

    /**
     * Refreshes everything that depends on roundTrip: the recurrence end, the return-locations
     * checkbox, the leg-2 location rows and the whole leg-2 section.
     */
    private void updateRoundTripStatus()
    {
        updateRecurrenceEndTime();

        mSwitchReturnLocations.setVisibility(mState.roundTrip ? View.VISIBLE : View.GONE);

        // On a round trip, separate return locations are switched on when either pair differs:
        // leg-1 origin against leg-2 destination, or leg-1 destination against leg-2 origin.
        if (mState.roundTrip)
        {
            boolean returnStartDifferent = false;
            boolean returnDestDifferent = false;

            // check if origin1 <-> destination2 are from the same address (by name or location)
            if (mState.isOrigin1POI && mState.isDestination2POI) {
                returnStartDifferent = !mState.orig1ShortName.equals(mState.dest2ShortName);
            } else if (mState.isOrigin1POI || mState.isDestination2POI){
                returnStartDifferent = true;
            } else {
                if ((mState.orig1Location == null) && (mState.dest2Location == null)) {
                    returnStartDifferent = false;
                } else if ((mState.orig1Location != null) && (mState.dest2Location != null)) {
                    returnStartDifferent = !mState.orig1Location.equals(mState.dest2Location);
                } else {
                    returnStartDifferent = true;
                }
            }
            // check if destination1 <-> origin2 are from the same address (by name or location)
            if (mState.isDestination1POI && mState.isOrigin2POI) {
                returnDestDifferent = !mState.dest1ShortName.equals(mState.orig2ShortName);
            } else if (mState.isDestination1POI || mState.isOrigin2POI){
                returnDestDifferent = true;
            } else {
                if ((mState.dest1Location == null) && (mState.orig2Location == null)) {
                    returnDestDifferent = false;
                } else if ((mState.dest1Location != null) && (mState.orig2Location != null)) {
                    returnDestDifferent = !mState.dest1Location.equals(mState.orig2Location);
                } else {
                    returnDestDifferent = true;
                }
            }

            boolean isChecked = returnStartDifferent || returnDestDifferent;
            // Unchecking fires the return-locations listener only if the value changes, and it
            // then copies the mirrored leg-1 endpoints, which already match here.
            mSwitchReturnLocations.setChecked(isChecked);
            setSecondLegLocationsVisibility(isChecked ? View.VISIBLE : View.GONE);
        }

        mSecondLeg.setVisibility(mState.roundTrip ? View.VISIBLE : View.GONE);
        mSwitchRoundTrip.setChecked(mState.roundTrip);
        // The accessibility description is built from the checkbox after setChecked, so it reads
        // the round-trip label followed by the current checked or unchecked text.
        mSwitchRoundTrip.setContentDescription(mEditIntentActivity.getString(R.string.create_roundtrip) + ": "
                + (mSwitchRoundTrip.isChecked() ? mEditIntentActivity.getString(R.string.text_checked) : mEditIntentActivity.getString(R.string.text_unchecked)));
    }

    private void setButtonState(Button button, boolean isSelected, int selectedId, int nonSelectedId)
    {
        button.setSelected(isSelected);

        if (isSelected)
        {
            button.setBackgroundResource(selectedId);
            button.setTextColor(mEditIntentActivity.getResources().getColor(R.color.bright));
        }
        else
        {
            button.setBackgroundResource(nonSelectedId);
            button.setTextColor(mEditIntentActivity.getResources().getColor(R.color.primary));
        }
    }

    /**
     * Returns the live state object, not a copy.
     */
    public CreateRideState getCreateRideState() {
        return mState;
    }

    /**
     * Runs the checks in order and stops at the first problem. First the network must be
     * available, otherwise the result is false. Then come the leg-1 arrival, the phone number, the
     * car, the work POI, missing or identical locations, and finally the round-trip rules. Returns
     * true only when every check passes.
     */
    public static boolean checkForConsistency(TwoGoBaseActivity context, CreateRideState createRideState) {
        boolean result = false;

        if (AppGlobal._contentProvider.testForAvailability(context, ContentProvider.REQUIRES_NETWORK)) {
            Calendar leg1ArriveBefore = createRideState.getEnd1();
            // Unless past rides are allowed, an arrival before now is rejected.
            if ((!createRideState.inPastAllowed()) && (leg1ArriveBefore.before(CalendarUtil.getCalendar())))
            {
                ToastManager.displayToastLong(context, R.string.alert_msg_latest_arrival_in_past, true);
                return false;
            }

            ModelUser user = AppGlobal._contentProvider.getUser();
            // A user without a phone number is sent to the profile screen. The result stays false,
            // so the ride is not sent.
            if ((user != null) && (user.phone == null)) {
                ToastManager.displayToastLong(context, R.string.alert_msg_no_phone_number, true);
                Intent intent = ActivityHelper.createIntent(context, SettingsProfileActivity.class);
                intent.putExtra("startedForPhoneNumber", true);
                context.startActivity(intent);
            } else if (((createRideState.poolCar != null) && (createRideState.poolCar == true))
                ||((createRideState.role1 == ROLE.Passenger) && (createRideState.role2 == ROLE.Passenger))
                || (AppGlobal._contentProvider.getDefaultUserCar() != null)
                || (createRideState.getCar1() != null)
            ) {
                ModelPOI POIWork = AppGlobal._contentProvider.getPOIWork();
                // Without a work POI, any endpoint named "WORK" cannot be resolved. Leg-2
                // endpoints are checked only on a round trip.
                if (POIWork == null)
                {
                    if ("WORK".equals(createRideState.orig1ShortName)) {
                        ToastManager.displayToastLong(context, R.string.alert_msg_origin_missing, true);
                        return false;
                    }
                    if ("WORK".equals(createRideState.dest1ShortName)) {
                        ToastManager.displayToastLong(context, R.string.alert_msg_destination_missing, true);
                        return false;
                    }
                    if (createRideState.roundTrip) {
                        if ("WORK".equals(createRideState.orig2ShortName)) {
                            ToastManager.displayToastLong(context, R.string.alert_msg_origin_missing, true);
                            return false;
                        }
                        if ("WORK".equals(createRideState.dest2ShortName)) {
                            ToastManager.displayToastLong(context, R.string.alert_msg_destination_missing, true);
                            return false;
                        }
                    }
                }
                // Address endpoints need a location with a geo position set. Only the first
                // missing one is reported, and the result stays false.
                if (!createRideState.isOrigin1POI && ((createRideState.orig1Location == null) || (!createRideState.orig1Location.isGeoLocationSet()))) {
                    ToastManager.displayToastLong(context, R.string.alert_msg_origin_missing, true);
                } else if (!createRideState.isDestination1POI && ((createRideState.dest1Location == null) || (!createRideState.dest1Location.isGeoLocationSet()))) {
                    ToastManager.displayToastLong(context, R.string.alert_msg_destination_missing, true);
                } else if (createRideState.roundTrip
                        && !createRideState.isOrigin2POI && ((createRideState.orig2Location == null) || (!createRideState.orig2Location.isGeoLocationSet()))) {
                    ToastManager.displayToastLong(context, R.string.alert_msg_origin_missing, true);
                } else if (createRideState.roundTrip
                        && !createRideState.isDestination2POI && ((createRideState.dest2Location == null) || (!createRideState.dest2Location.isGeoLocationSet()))) {
                    ToastManager.displayToastLong(context, R.string.alert_msg_destination_missing, true);
                } else if ((createRideState.isOrigin1POI) && (createRideState.isDestination1POI)
                        && (createRideState.orig1ShortName.equals(createRideState.dest1ShortName))) {
                    ToastManager.displayToastLong(context, R.string.alert_msg_location_start_and_end_identical, true);
                } else if ((createRideState.orig1Location != null) && (createRideState.dest1Location != null)
                        && (createRideState.orig1Location.isConsideredSameLocation(createRideState.dest1Location))) {
                    ToastManager.displayToastLong(context, R.string.alert_msg_location_start_and_end_identical, true);
                } else {
                    // Round-trip checks: the leg-2 arrival must not be in the past, leg 2 must not
                    // leave before leg 1 arrives, and leg 2's start and end must differ. The first
                    // two apply only when past rides are not allowed.
                    if (createRideState.roundTrip) {
                        Calendar leg2LeaveAfter = createRideState.start2;
                        Calendar leg2ArriveBefore = createRideState.getEnd2();
                        if ((!createRideState.inPastAllowed()) && (leg2ArriveBefore.before(CalendarUtil.getCalendar())))
                        {
                            ToastManager.displayToastLong(context, R.string.alert_msg_latest_arrival_in_past, true);
                            return false;
                        }

                        if ((!createRideState.inPastAllowed()) && (leg2LeaveAfter.before(leg1ArriveBefore)))
                        {
                            ToastManager.displayToastLong(context, R.string.alert_msg_roundtrip_start_before_end, true);
                            return false;
                        }

                        if ((createRideState.isOrigin2POI) && (createRideState.isDestination2POI) && (createRideState.orig2ShortName.equals(createRideState.dest2ShortName))) {
                            ToastManager.displayToastLong(context, R.string.alert_msg_location_start_and_end_identical, true);
                            return false;
                        }
                        if ((createRideState.orig2Location != null) && (createRideState.dest2Location != null)
                                && (createRideState.orig2Location.isConsideredSameLocation(createRideState.dest2Location))) {
                            ToastManager.displayToastLong(context, R.string.alert_msg_location_start_and_end_identical, true);
                            return false;
                        }
                    }
                    result = true;
                }
            } else {
                // When no car is available, users with temporary cars get the car list with a
                // placeholder car with id -1. Others get a toast and the car-options screen. In
                // both cases the result stays false.
                if (user != null && user.hasFeature(FeatureType.TemporaryCars)) {
                    Intent intent = ActivityHelper.createIntent(context, SettingsCarsActivity.class);
                    intent.putExtra("startedForCarChoosing", true);

                    ModelCar car = new ModelCar();
                    car.id = -1L;
                    car.isTemporary = true;
                    car.description = context.getResources().getString(R.string.pref_car_rental_or_pool_car);
                    car.licensePlate = null;
                    car.freeSeats = C.TWOGO_FREE_SEATS_DEFAULT;

                    intent.putExtra("temporaryCar", car);
                    context.startActivityForResult(intent, SettingsCarsActivity.CREATED_FOR_CAR_CHOOSING);
                } else {
                    ToastManager.displayToastLong(context, R.string.alert_msg_no_car, true);
                    Intent intent = ActivityHelper.createIntent(context, SettingsCarOptionsActivity.class);
                    intent.putExtra("closeOnSave", true);
                    context.startActivityForResult(intent, SettingsCarOptionsActivity.IS_CAR_CREATED);
                }
            }
        }
        return result;
    }

}
