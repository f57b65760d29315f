package com.sap.android.util.misc;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.widget.TimePickerDialog;

import java.util.Calendar;
import java.util.Date;

/**
 * Utility class providing convenience calendar functions.
 * 
 */
public class CalendarUtil {

	/** May be used to offset the considered time. */
	protected static long OFFSET_MILLIS = 0;


	/**
	 * Returns the calendar with the current time.
	 */
	public static Calendar getCalendar() {
		Calendar result = Calendar.getInstance();
		// Shifting by OFFSET_MILLIS moves every notion of "now" in this class, including the today
		// checks and the future check in getCalendarOnDay.
		result.setTimeInMillis(result.getTimeInMillis() + OFFSET_MILLIS);
		return result;
	}

	/**
	 * Returns the calendar with the given time.
	 */
	public static Calendar getCalendar(Date date) {
		Calendar cal = getCalendar();
		// setTime replaces the time entirely, so OFFSET_MILLIS has no effect here. Only the
		// default-zone calendar instance is reused.
		cal.setTime(date);
		return cal;
	}

	/**
	 * 
	 * @param startTime the start time in milliseconds(UTC).
	 * @param endTime the end time in milliseconds(UTC).
	 * 
	 * @return the difference in minutes. The start/end times' days may differ,
	 * which is the reason why this method does not simply return:
	 * <p><code>
	 * (int) (endTime - startTime)/1000*60 
	 * </code>
	 * </p> 
	 */
	public static int getTimeDifferenceInMin(long startTime, long endTime) {
		int result;
		Calendar started;
		Calendar ended;
		started = CalendarUtil.getCalendar(startTime);
		ended = CalendarUtil.getCalendar(endTime);
		// Swapping keeps the result non-negative whatever the argument order. Seconds and millis
		// are ignored, since only hour and minute are compared.
		if (startTime>endTime) {
			started = getCalendar(endTime);
			ended =  getCalendar(startTime);
		}
		int startMinutes = getMinutes(started);
		int endMinutes = getMinutes(ended);
		if (isSameDay(started, ended)) {
			result = endMinutes - startMinutes;
		} else {
			// Example: 22:30 on day 1 to 01:15 on day 3 gives 90 + 75 = 165 minutes. The midnight
			// gap is 2 days, so one full 1440 is added, for 1605. The added 12 hours rounds the
			// gap to whole days, which absorbs 23- or 25-hour days at daylight saving changes.
			// Clones keep started and ended unchanged.
			int minutesForStartDay = 1440 - startMinutes;
			int minutesForEndDay = endMinutes;
			result = minutesForStartDay + minutesForEndDay;
			// Count calendar days, rounded to whole days.
			long inBetweenDays = (putToBeginningOfDay((Calendar) ended.clone()).getTimeInMillis()
					- putToBeginningOfDay((Calendar) started.clone()).getTimeInMillis() + 43200000L)/86400000L;
			// Don't count the start and end day again.
			for (int i=0; i<inBetweenDays - 1; i++) {
				result += 1440;
			}
		}
		return result;
	}

	public static Calendar getMaxCalendar(Calendar max) {
		if (max==null) {
			// A non-null argument is returned unchanged. Only null builds the far-future limit in
			// year 9999.
			max = getCalendar();
			max.set(Calendar.YEAR, 9999);
			max.set(Calendar.MONTH, 11); // the last month is Jan=0-Dec=11
			max.set(Calendar.DAY_OF_MONTH, 31);
			max.set(Calendar.HOUR_OF_DAY, 23);
			max.set(Calendar.MINUTE, 59);
			max.set(Calendar.SECOND, 59);
			max.set(Calendar.MILLISECOND, 999);
		}
		return max;
	}

	public static void setMinMaxDate(TimePickerDialog timeDialog, Calendar minCalendar, Calendar maxCalendar) {
		if (timeDialog!=null) {
			// The max is always set, falling back to the far-future limit. The min is set only
			// when given.
			timeDialog.setMax(maxCalendar==null?getMaxCalendar(null):maxCalendar);
			if (minCalendar!=null) {
				timeDialog.setMin(minCalendar);
			}
		}
	}

	public static void setMinMaxDate(DatePickerDialog dateDialog, Calendar minCalendar, Calendar maxCalendar) {
		if (dateDialog!=null) {
			DatePicker datePicker = dateDialog.getDatePicker();
			long oldMax = datePicker.getMaxDate();
			long newMin = minCalendar!=null?minCalendar.getTimeInMillis():0;
			Calendar requestedMax = maxCalendar;
			if (maxCalendar==null || newMin<oldMax) {
				// We need to set the largest max range first.
				maxCalendar = getMaxCalendar(null);
			}
			long newMax = maxCalendar.getTimeInMillis();
			if (newMin > newMax) {
				// The minimum cannot be larger than the maximum. 
				// We set the max value now to the max possible value.
				maxCalendar = getMaxCalendar(null);
				newMax = maxCalendar.getTimeInMillis();
			}
			if (minCalendar!=null) {
				try {
					// Max is applied before min, so the new min is set against the wider range.
					// Picker errors are logged and ignored.
					datePicker.setMaxDate(newMax);
					datePicker.setMinDate(newMin);
				} catch (Exception e) {
					Logger.d(CalendarUtil.class, "Cannot set min date --> ignore.", e);
				}
			}
			if (requestedMax!=null && requestedMax.getTimeInMillis()>=newMin) {
				newMax = requestedMax.getTimeInMillis();
			}
			if (maxCalendar!=null) {
				try {
					datePicker.setMaxDate(newMax);
				} catch (Exception e) {
					Logger.d(CalendarUtil.class, "Cannot set max date --> ignore.", e);
				}
			}
		}
	}

	/**
	 * @return true, if the calendars' date is the same day.
	 */
	public static boolean isSameDay(Calendar now, Calendar cal) {
		// Each calendar's fields are read in its own time zone.
		return now.get(Calendar.YEAR)==cal.get(Calendar.YEAR)&&
				now.get(Calendar.DAY_OF_YEAR)==cal.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Reduces the time precision to minutes. That is, the seconds and
	 * millis are set to zero.
	 * 
	 * @param start The time in Milliseconds.
	 * @param round if true, the time is rounded up to the next minute, not just
	 * forcing the seconds and millis to zero. 
	 * @return The time in millis.
	 */
	public static long toMinutePrecision(long start, boolean round) {
		Calendar cal = getCalendar(start);
		CalendarUtil.putToBeginningOfMinute(cal);
		long result = cal.getTimeInMillis();
		// Example: 12:00:30 becomes 12:00, or 12:01 when rounding. An exact 12:00:00.000 stays
		// 12:00 either way.
		if (round && start!=result) {
			// We round to the next minute.
			cal.add(Calendar.MINUTE, 1);
			result = cal.getTimeInMillis();
		}
		return result;
	}


	/*
	 * Time Calculation Methods
	 */

	public static Calendar getCalendar(long timestamp) {
		Calendar cal = getCalendar();
		cal.setTimeInMillis(timestamp);
		return cal;
	}

	/**
	 * @return The calendar for the current day, with the time zeroed.
	 */
	public static Calendar getCalendarToday() {
		Calendar cal = getCalendar();
		return putToBeginningOfDay(cal);
	}

	/**
	 * @return True, if the given time is before the current day,
	 * false otherwise, i.e. if the time is in the future or today
	 */
	public static boolean isBeforeToday(Calendar cal) {
		return cal.before(getCalendarToday());
	}

	/**
	 * @return True, if the given time is in the future, false otherwise, i.e.
	 * if the time is today... 
	 */
	public static boolean isAfterToday(Calendar cal) {
		// Not before today's midnight and not today means tomorrow or later.
		return !cal.before(getCalendarToday()) && !isToday(cal);
	}

	/**
	 * @return True, if the given time is today, false otherwise.
	 */
	public static boolean isToday(Calendar cal) {
		Calendar today = getCalendarToday();
		return (today.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR) &&
				today.get(Calendar.YEAR) == cal.get(Calendar.YEAR));
	}

	/**
	 * Allows positive and negative offsets to both times, the given day's
	 * and the given time's, therefore also wrapping over one or multiple
	 * day(s)... 
	 * 
	 * @param day The time represents only a day.
	 * @param timeInMin The time to be used. If positive, the time is
	 * used as absolute offset from midnight on that day. Otherwise,
	 * the given offset is applied relative to the day's midnight.
	 * I.e. -1 results in 23:59 of the previous day.
	 * @param hasToBeInTheFuture Will return the calendar for the next day,
	 * if the calculated day-time-combination is in the past.
	 * @return The prepared calendar for the given time on
	 * the given day.
	 */
	public static Calendar getCalendarOnDay(Calendar day, int timeInMin, boolean hasToBeInTheFuture) {
		day = (Calendar) day.clone();
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);

		// Zero takes the else branch and yields midnight. Values of 1440 or more roll into later
		// days on a lenient calendar; for example, 1500 gives 01:00 of the next day.
		if (timeInMin>0) {
			// Easy way, offset from midnight.
			day.set(Calendar.HOUR_OF_DAY, timeInMin/60);
			day.set(Calendar.MINUTE, timeInMin%60);
		} else {
			// Midnight + negative values mean "Xth min before midnight"...
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			// Java division truncates toward zero, so -90 adds -1 hour and -30 minutes, giving
			// 22:30 of the previous day. -1 adds 0 hours and -1 minute, giving 23:59.
			day.add(Calendar.HOUR_OF_DAY, timeInMin/60);
			day.add(Calendar.MINUTE, timeInMin%60);
		}
		if (hasToBeInTheFuture && day.before(getCalendar())) {
			// So, it is in the past. We consider the time
			// to be for the next day.
			day.add(Calendar.HOUR, 24);
		}
		return day;
	}

	public static int getMinutes(Calendar cal) {
		return cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);
	}

	public static Calendar add(Calendar cal,
			int hours, int minutes, int seconds) {
		// Mutates and returns the given calendar. Negative values move it backwards.
		cal.add(Calendar.HOUR_OF_DAY, hours);
		cal.add(Calendar.MINUTE, minutes);
		cal.add(Calendar.SECOND, seconds);
		return cal;
	}

	/**
	 * Sets the year and date of the day as given by targetDay to the cal.
	 * 
	 * @param target The calendar to be set to the day of something else.
	 * @param targetDay The other day.
	 * @return The calendar.
	 */
	public static Calendar setToDayOf(Calendar target,
			Calendar targetDay) {
		// Only year and day of year are copied; the time of day is kept.
		target.set(Calendar.YEAR, targetDay.get(Calendar.YEAR));
		target.set(Calendar.DAY_OF_YEAR, targetDay.get(Calendar.DAY_OF_YEAR));
		return target;
	}

	/**
	 * These helpers mutate their argument, so callers that need the original pass a clone.
	 */
	public static Calendar putToBeginningOfDay(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		return putToBeginningOfHour(cal);
	}

	public static Calendar putToBeginningOfHour(Calendar cal) {
		cal.set(Calendar.MINUTE, 0);
		return putToBeginningOfMinute(cal);
	}

	public static Calendar putToBeginningOfMinute(Calendar cal) {
		cal.set(Calendar.SECOND, 0);
		return putToBeginningOfSecond(cal);
	}

	public static Calendar putToBeginningOfSecond(Calendar cal) {
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

}
