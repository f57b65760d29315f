package com.sap.android.util.misc;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.activities.AppGlobal;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date utilities offering e.g. date textification.
 * 
 * The date and time formats can be passed in the constructor, otherwise defaults are used.
 *
 */
public class DateUtil {

	private static final String DEFAULT_DATE_FORMAT = "MMMM' 'd' 'yyyy";
	private static final String DEFAULT_WEEKDAY_FORMAT = "EEEE";
	private static final String DEFAULT_TIME_FORMAT = "HH':'mm";

	// Marker which is replaced after formatting by the English day of month suffix
	private static final String ENGLISH_DATE_SUFFIX_MARKER = "ENGLISH_DATE_SUFFIX_MARKER";

	private SimpleDateFormat dateFormat;
	private SimpleDateFormat weekdayFormat;
	private SimpleDateFormat timeFormat;

	// one instance per thread, since SimpleDateFormat is not thread-safe
	private static ThreadLocal<DateUtil> INSTANCE = new ThreadLocal<DateUtil>();

	// matches ISO 8601, e.g. 2011-07-29T12:32:06+02:00
	private static final Pattern ISO_DATE_PATTERN = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}[\\+|-][0-9]{2}:[0-9]{2}");


	/**
	 * See {@link #DateUtil(String, String, String, Locale, TimeZone)}
	 */
	public DateUtil() {
		this(DEFAULT_DATE_FORMAT, DEFAULT_WEEKDAY_FORMAT, DEFAULT_TIME_FORMAT);
	}

	/**
	 * See {@link #DateUtil(String, String, String, Locale, TimeZone)}
	 */
	public DateUtil(Locale locale, TimeZone timeZone) {
		this(DEFAULT_DATE_FORMAT, DEFAULT_WEEKDAY_FORMAT, DEFAULT_TIME_FORMAT, locale, timeZone);
	}

	/**
	 * See {@link #DateUtil(String, String, String, Locale, TimeZone)}
	 */
	public DateUtil(String dateFormat, String weekdayFormat, String timeFormat) {
		this(dateFormat, weekdayFormat, timeFormat, AppGlobal.getLocale(), TimeZone.getDefault() /* user's timezone */);
	}

	/**
	 * Creates a DateUtil instance using the given <i>dateFormat</i>, <i>weekdayFormat</i>, <i>timeFormat</i>
	 * <i>locale</i> and <i>timeZone</i>. 
	 * 
	 * See {@link SimpleDateFormat} for details on the formatting possibilities.
	 * 
	 * If the <i>locale</i> is an english one, the <i>dateFormat</i> is modified to support
	 * english specific day suffixes like "th", "st", an "rd" - see also {@link #insertEnglishDateSuffixMarker(String, Locale)}.
	 * 
	 * @param dateFormat the format for the date part
	 * @param weekdayFormat the format for the day of the week
	 * @param timeFormat the format for the time part
	 * @param locale the locale to use, e.g. US or UK
	 * @param timeZone the timeZone in which the date should be displayed
	 */
	public DateUtil(String dateFormat, String weekdayFormat, String timeFormat, Locale locale, TimeZone timeZone) {

		// Only the date format receives the suffix marker. The weekday and time formats are used
		// as given.
		this.dateFormat = new SimpleDateFormat(insertEnglishDateSuffixMarker(dateFormat, locale), locale);
		this.weekdayFormat = new SimpleDateFormat(weekdayFormat, locale);
		this.timeFormat = new SimpleDateFormat(timeFormat, locale);
		this.dateFormat.setTimeZone(timeZone);
		this.weekdayFormat.setTimeZone(timeZone);
		this.timeFormat.setTimeZone(timeZone);

	}


	/**
	 * Modifies the provided <i>dateFormat</i> by adding marker for English date suffixes like "th", "st", etc.
	 * The marker is replaced after formatting by the matching date suffix.
	 * 
	 * @param dateFormat the format for the date part
	 * @param locale the locale, used for identifying whether the locale is english or not
	 * @return the modified dateFormat. Same as <code>dateFormat</code> if the locale is not english.
	 */
	private String insertEnglishDateSuffixMarker(String dateFormat, Locale locale) {

		// Only these exact locales match. Any other English locale, such as en_AU, gets no suffix.
		if (locale.equals(Locale.ENGLISH) || locale.equals(Locale.CANADA) || locale.equals(Locale.UK) || locale.equals(Locale.US)) {

			StringBuilder newDateFormat = new StringBuilder();

			boolean togglePresenceOfYMUnquote = false;
			boolean dIsPrevious = false;

			for (int i = 0; i < dateFormat.length(); i++) {

				char currentC = dateFormat.charAt(i);

				// condition to support english date suffixes like "th", "st", and "rd" used in the UK and USA
				// recognize and support letters as defined in the SimpleDateFormat class
				// check that there is no d in between quotes deliberately
				if (togglePresenceOfYMUnquote == false && currentC == 'd') {
					// not yet append the date suffix marker in case there are also more days coming -> we want to append it only after the last 'd'
					dIsPrevious = true;
				}

				// The marker is inserted at the first character after a run of 'd's, so "dd" gets
				// a single marker after the second 'd'. It is quoted so the formatter copies it as
				// literal text.
				if (dIsPrevious == true && currentC != 'd') {
					// falling edge for d, append date suffix marker
					dIsPrevious = false;
					newDateFormat.append('\'');
					newDateFormat.append(ENGLISH_DATE_SUFFIX_MARKER);
					if (currentC == '\'' && dateFormat.startsWith("''", i) == false) {
						// the following quoted text continues the quote opened for the marker
						togglePresenceOfYMUnquote = true;
						continue;
					}
					newDateFormat.append('\'');
				}

				// Quote state is tracked so that a 'd' inside quoted literal text is not treated
				// as a day field.
				if (currentC == '\'') {
					if (togglePresenceOfYMUnquote == false) {
						togglePresenceOfYMUnquote = true;
					} else {
						togglePresenceOfYMUnquote = false;
					}
				}

				// The backslash and the character after it are copied together, so that character
				// is checked neither as 'd' nor as a quote.
				if (currentC == '\\') { // when string is marked as escape sequence, do not change the next character
					newDateFormat.append(currentC);
					i++;
					currentC = dateFormat.charAt(i);
				}

				newDateFormat.append(currentC);
			}

			if (dIsPrevious == true) { //  append date suffix marker in case of d is at end of String
				dIsPrevious = false;
				newDateFormat.append('\'');
				newDateFormat.append(ENGLISH_DATE_SUFFIX_MARKER);
				newDateFormat.append('\'');
			}
			dateFormat = newDateFormat.toString();
		} 
		return dateFormat;
	}


	/**
	 * Each thread gets its own instance, built on its first call from the locale and default time
	 * zone at that moment. Later changes to either are not seen by an existing instance.
	 */
	public static synchronized DateUtil getInstance() {
		DateUtil instance = INSTANCE.get();
		if (instance == null) {
			instance = new DateUtil();
			INSTANCE.set(instance);
		}

		return instance;
	}


	/**
	 * Returns a textual representation of a date.
	 * 
	 * E.g. <i>Today 12:00</i>, <i>Yesterday 12:00</i>, <i>Tuesday 12:00</i>, or <i>January 5th 2009 12:00</i>
	 * 
	 * @param date
	 * @return
	 */
	public String textifyDate(long date) {
		return textifyDate(new Date(date));
	}


	/**
	 * Returns a textual representation of a date.
	 * 
	 * E.g. <i>Today 12:00</i>, <i>Yesterday 12:00</i>, <i>Tuesday 12:00</i>, or <i>January 5th 2009 12:00</i>
	 * 
	 * @param date
	 * @return
	 */
	public String textifyDate(Date date) {
		StringBuilder str = new StringBuilder(); 

		String relativeDay = textifyRelativeDay(date);
		String hoursAndMinutes = textifyHoursAndMinutes(date);

		str.append(relativeDay);
		str.append(' ');
		str.append(hoursAndMinutes);

		return str.toString();
	}


	/**
	 * Returns a textual representation of a date span.
	 * 
	 * That is, e.g.
	 * <i>Today 12:00 - 14:00</i>, if the given dates are on the very
	 * same day,
	 * <i>Today 22:00 - Tomorrow 02:00</i>, if the end date is on another day...
	 * 
	 * @param fromDate
	 * @param toDate
	 * @return the text
	 */
	public String textifyDateSpan(long fromDate, long toDate) {
		return textifyDateSpan(new Date(fromDate), new Date(toDate));
	}


	/**
	 * Returns a textual representation of a date span.
	 * 
	 * That is, e.g.
	 * <i>Today 12:00 - 14:00</i>, if the given dates are on the very
	 * same day,
	 * <i>Today 22:00 - Tomorrow 02:00</i>, if the end date is on another day...
	 * 
	 * @param fromDate
	 * @param toDate
	 * @return the String description for the span of time
	 */
	public String textifyDateSpan(Date fromDate, Date toDate) {
		StringBuilder str = new StringBuilder();

		// we include the relative day two times, if and only if the time spans two days 
		String relativeDay = textifyRelativeDay(fromDate);
		String hoursAndMinutes = textifyHoursAndMinutes(fromDate);

		str.append(relativeDay);
		str.append(' ');
		str.append(hoursAndMinutes);
		str.append(" - ");

		String toRelativeDay = textifyRelativeDay(toDate);
		hoursAndMinutes = textifyHoursAndMinutes(toDate);

		// The labels are compared as text. The end day is shown whenever its label differs from
		// the start's and is omitted when both read the same.
		if (!toRelativeDay.equals(relativeDay)) {  // not the same day as the start day string representation
			str.append(toRelativeDay);
			str.append(' ');
		}

		str.append(hoursAndMinutes);

		return str.toString();
	}


	/**
	 * Returns a textual representation of a date, ignoring the time difference.
	 * 
	 * E.g. <i>Today</i>, <i>Yesterday</i>, <i>Tuesday</i>, or <i>January 5th 2009</i>
	 * 
	 * @param date
	 * @return the relative day
	 */
	public String textifyRelativeDay(long date) {
		return textifyRelativeDay(new Date(date));
	}


	/**
	 * Returns a textual representation of a date, ignoring the time difference.
	 * 
	 * E.g. <i>Today</i>, <i>Yesterday</i>, <i>Tuesday</i>, or <i>January 5th 2009</i>
	 * 
	 * @param date
	 * @return the relative day
	 */
	public synchronized String textifyRelativeDay(Date date) {
		String dateStr;

		Calendar now = CalendarUtil.getCalendar();
		// Both calendars come from CalendarUtil. OFFSET_MILLIS shifts "now", but the given date is
		// used as is and read in the default time zone.
		Calendar d = CalendarUtil.getCalendar(date.getTime());

		// offset the time of the calendar to the beginning of the day, since we're just interested in the day difference
		now = CalendarUtil.putToBeginningOfDay(now);

		// Every step compares inclusively, so an instant exactly on a midnight falls into the
		// day starting there. Today's 00:00:00.000 itself is labelled Today.
		if(!d.before(now)) // d is today or later
		{
			// Move one day forward..
			now.add(Calendar.DATE, 1);
			if(!d.before(now)) {
				// Move one more day forward...
				now.add(Calendar.DATE, 1);
				if(!d.before(now)) {
					// Move six days forward...
					now.add(Calendar.DATE, 6);
					// At this point now is eight days past today's midnight, so weekday names
					// cover the days two to seven days ahead. A date seven days ahead shows the
					// same weekday name as today.
					if(!d.before(now)) {
						dateStr = textifyAbsoluteDay(date);
					} else {
						dateStr = textifyWeekDay(date);
					}
				} else {
					// These labels are fixed English text, independent of the locale.
					dateStr = "Tomorrow";
				}
			} else {
				dateStr = "Today";
			}
		} else {
			// Only yesterday gets a relative label in the past. Anything older is shown as an
			// absolute date.
			now.add(Calendar.DATE, -1);
			if(!d.before(now)) {
				dateStr = "Yesterday";
			} else {
				dateStr = textifyAbsoluteDay(date);
			}
		}

		return dateStr;
	}


	/**
	 * Returns a textual representation of the date part.
	 * 
	 * E.g. <i>January 5th 2009</i>. See {@link #DEFAULT_DATE_FORMAT} for details.
	 * 
	 * @param date
	 * @return
	 */
	public String textifyAbsoluteDay(long date) {
		return textifyAbsoluteDay(new Date(date));
	}


	/**
	 * Returns a textual representation of the date part.
	 * 
	 * E.g. <i>January 5th 2009</i>. See {@link #DEFAULT_DATE_FORMAT} for details.
	 * 
	 * @param date
	 * @return
	 */
	public synchronized String textifyAbsoluteDay(Date date) {
		// For locales without the marker, the replace finds nothing. The suffix is computed from
		// the day in the default time zone, not this instance's time zone.
		String absoluteDay = this.dateFormat.format(date);

		// replace the date suffix marker by the appropriate date suffix.
		absoluteDay = absoluteDay.replace(ENGLISH_DATE_SUFFIX_MARKER, textifyDayOfMonthSuffix(date));

		return absoluteDay;
	}

	/**
	 * Returns a textual representation of the day.
	 * 
	 * E.g. <i>Tuesday</i>. See {@link #DEFAULT_WEEKDAY_FORMAT} for details.
	 * 
	 * @param date
	 * @return
	 */
	public String textifyWeekDay(long date) {
		return textifyWeekDay(new Date(date));
	}

	/**
	 * Returns a textual representation of the day.
	 * 
	 * E.g. <i>Tuesday</i>. See {@link #DEFAULT_WEEKDAY_FORMAT} for details.
	 * 
	 * @param date
	 * @return
	 */
	public synchronized String textifyWeekDay(Date date) {
		return this.weekdayFormat.format(date);
	}


	/**
	 * Returns a textual representation of the time part of a date.
	 * 
	 * E.g. <i>17:30</i>. See {@link #DEFAULT_TIME_FORMAT} for details.
	 * 
	 * @param date
	 * @return
	 */
	public String textifyHoursAndMinutes(long date) {
		return textifyHoursAndMinutes(new Date(date));
	}


	/**
	 * Returns a textual representation of the time part of a date.
	 * 
	 * E.g. <i>17:30</i>. See {@link #DEFAULT_TIME_FORMAT} for details.
	 * 
	 * @param date
	 * @return
	 */
	public synchronized String textifyHoursAndMinutes(Date date) {
		return this.timeFormat.format(date);
	}

	/**
	 * Checks whether a given <i>isoDate</i> is a valid ISO 8601 date format
	 * 
	 * E.g. <i>isDate("2011-07-29T12:32:06+02:00")</i> returns true
	 * 
	 * @param isoDate the ISO 8601 date format
	 * @return true if <i>isoDate</i> is a valid ISO 8601 date format, otherwise false
	 */
	public static boolean isDate(String isoDate) {
		boolean matches = false;
		// Null or anything other than exactly 25 characters gives false before the pattern is
		// tried. Example of a matching length: "2011-07-29T12:32:06+02:00".
		if (null != isoDate && isoDate.length() == 25) {
			Matcher m = ISO_DATE_PATTERN.matcher(isoDate);
			matches = m.matches();
		}
		return matches;
	}

	/**
	 * Parses a given ISO 8601 date string <i>isoDate</i> and returns the corresponding date.
	 * 
	 * If the parameter <i>ignoreTimeZone</i> is true, the System's local Timezone is used, otherwise
	 * the timezone given in the provided <i>isoDate</i> string is used.
	 * 
	 * @param isoDate the ISO 8601 formatted date string
	 * @param ignoreTimezone if true, the system's timezone is used, otherwise the timezone of the given <i>isoDate</i>.
	 * @return the parsed date
	 * @throws Exception if <i>isoDate</i> is not a valid ISO 8601 date format (see {@link #isDate(String)}) or if any other problem 
	 */
	public static Date parseDate(String isoDate, boolean ignoreTimezone) throws Exception {
		if (isDate(isoDate)) {
			try {
				Calendar cal = null;
				if (ignoreTimezone) {
					// Here the offset in the string is dropped, and the fields are read as local
					// time in the default zone.
					cal = CalendarUtil.getCalendar();
				} else {
					// substring(19) is the offset, e.g. "+02:00", which gives the zone ID
					// "GMT+02:00".
					cal = Calendar.getInstance(TimeZone.getTimeZone("GMT" + isoDate.substring(19)));
				}
				// The fixed positions follow the 25-character layout checked by isDate.
				int year = Integer.parseInt(isoDate.substring(0, 4));
				int month = Integer.parseInt(isoDate.substring(5, 7));
				int day = Integer.parseInt(isoDate.substring(8, 10));
				int hour = Integer.parseInt(isoDate.substring(11, 13));
				int minutes = Integer.parseInt(isoDate.substring(14, 16));
				int secondes = Integer.parseInt(isoDate.substring(17, 19));
				cal.set(Calendar.YEAR, year);
				// Calendar months are zero-based, hence month - 1.
				cal.set(Calendar.MONTH, month - 1);
				cal.set(Calendar.DAY_OF_MONTH, day);
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, minutes);
				cal.set(Calendar.SECOND, secondes);
				// Milliseconds are cleared because the calendar started from the current time.
				cal.set(Calendar.MILLISECOND, 0);
				return cal.getTime();
			} catch (Exception e) {
				Logger.e(DateUtil.class, "Error while parsing date: " + isoDate, e);
			}
		}
		// Every failure, including a caught parse error, ends in this generic exception. The
		// original cause is only logged.
		throw new Exception("Cannot parse date \"" + isoDate + "\"");
	}


	/**
	 * Returns the English suffix for the day of month of the given date.
	 * 
	 * For date formats e.g. 1st, 2nd, 3rd and 4th.
	 * 
	 * @param date the date
	 * @return the English suffix, e.g. "st", "nd", "rd", "th"
	 */
	public static String textifyDayOfMonthSuffix(Date date) {

		String postfix = "th"; // default numeric postfix

		// The day is read in the default time zone through CalendarUtil.
		final Calendar c = CalendarUtil.getCalendar(date.getTime());
		final int day = c.get(Calendar.DAY_OF_MONTH);

		// 11, 12 and 13 take "th" although they end in 1, 2 and 3. 21, 22, 23 and 31 fall through
		// to "st", "nd", "rd" and "st".
		if (day >= 11 && day <= 13) {
			return postfix;
		}

		switch (day % 10) {
		case 1:
			return "st";
		case 2:
			return "nd";
		case 3:
			return "rd";
		default:
			return postfix;
		}
	}


}
