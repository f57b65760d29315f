/*
 * Extends the platform time picker dialog so the chosen time stays within optional min and max
 * bounds on a given day. Each change writes the hour and minute into the day Calendar and compares
 * it with the bounds. A time outside them shows a toast naming the broken bound, and the picker
 * snaps back to the last accepted hour and minute. With neither bound set, every change is
 * accepted.
 */
package com.sap.twogoandroid.widget;

import android.widget.TimePicker;

import com.sap.android.util.os.ToastManager;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.TwoGoBaseActivity;

import java.util.Calendar;

public class TimePickerDialog extends android.app.TimePickerDialog {
  private final TwoGoBaseActivity mContext;
  /**
   * The caller's Calendar, changed in place on each time change while a bound is set.
   */
  private final Calendar day;
  /**
   * Null until setMin or setMax is called; either bound may stay unset.
   */
  private Calendar min;
  private Calendar max;

  /**
   * Starts as the constructor's time, which is not checked against the bounds.
   */
  private int mLastValidHour;
  private int mLastValidMinute;

  public TimePickerDialog(TwoGoBaseActivity context, int themeResId,
      OnTimeSetListener listener, int hourOfDay, int minute,
      boolean is24HourView, Calendar day) {
    super(context, themeResId, listener, hourOfDay, minute, is24HourView);
    mContext = context;
    this.day = day;
    mLastValidHour = hourOfDay;
    mLastValidMinute = minute;
  }

  public TimePickerDialog(TwoGoBaseActivity context, OnTimeSetListener listener,
      int hourOfDay, int minute, boolean is24HourView, Calendar day) {
    super(context, listener, hourOfDay, minute, is24HourView);
    mContext = context;
    this.day = day;
    mLastValidHour = hourOfDay;
    mLastValidMinute = minute;
  }

  public void setMin(Calendar min) {
    this.min = min;
  }

  public void setMax(Calendar max) {
    this.max = max;
  }

  @Override
  public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
    super.onTimeChanged(view, hourOfDay, minute);
    boolean isValid = true;

    // Seconds and milliseconds are cleared so a bound given to the minute is met exactly at that
    // minute.
    if ((min != null) || (max != null)) {
      day.set(Calendar.HOUR_OF_DAY, hourOfDay);
      day.set(Calendar.MINUTE, minute);
      day.set(Calendar.SECOND, 0);
      day.set(Calendar.MILLISECOND, 0);
    }

    String errorMessage = null;
    if (min != null) {
      isValid = day.after(min) || day.equals(min);
      if (isValid == false) {
        String time = mContext.getLocalization().textifyDayTime(
            min.getTimeInMillis());
        errorMessage = String.format(mContext.getString(R.string.time_msg_not_before), time);
      }
    }

    // Max is checked only when min passed, so at most one error message is built.
    if (max != null && isValid) {
      isValid = day.before(max) || day.equals(max);
      if (!isValid) {
        String time = mContext.getLocalization().textifyDayTime(
            max.getTimeInMillis());
        errorMessage = String.format(mContext.getString(R.string.time_msg_not_after), time);
      }
    }

    // an invalid selection falls back to the last valid time
    if (isValid) {
      mLastValidHour = hourOfDay;
      mLastValidMinute = minute;
    } else if (errorMessage != null) {
      ToastManager.displayToastShort(mContext, errorMessage, true);
    }

    // Always called: a valid time rewrites the same values, and an invalid one restores the last
    // accepted time.
    updateTime(mLastValidHour, mLastValidMinute);
  }
}
