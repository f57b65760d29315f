/*
 * Formats dates, times, counts and distances as display text for the app's current locale, which
 * AppGlobal.getLocale() supplies. Instances are pooled: getInstance hands out a pooled instance or
 * builds a new one, returnInstance puts it back, and reset empties the pool. Each instance builds
 * its SimpleDateFormat and MessageFormat fields once, through initDateTime and initChoiceFormats.
 * It rebuilds them only when a pooled instance is handed out again after the locale has changed.
 * The textify methods compare a date with a reference day to pick a today, tomorrow or yesterday
 * text, then append a formatted date or time.
 */
package com.sap.twogoandroid.misc;

import android.content.Context;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.misc.CalendarUtil;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.AppGlobal;

import java.text.ChoiceFormat;
import java.text.DateFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Localization {

    /**
     * Idle instances waiting for reuse. An instance taken by getInstance is removed from this
     * list, so it is not handed to another caller until returnInstance adds it back. All access
     * goes through the synchronized static methods.
     */
    private static List<Localization> INSTANCES = new ArrayList<Localization>();

    private DateFormat mTimeFormat;
    private SimpleDateFormat mWeekdayFormat;
    private SimpleDateFormat mDateFullFormat;
    private SimpleDateFormat mDateMediumFormat;
    private SimpleDateFormat mDateTimeMediumFormat;
    private SimpleDateFormat mDateRideList;
    private SimpleDateFormat mMonthYearFormat;
    private SimpleDateFormat mDateShortFormat;
    private SimpleDateFormat mDateMediumFormatWithWeekDay;

    private SimpleDateFormat mShortDayMonthFormat;
    private MessageFormat mConfirmedRides;
    private MessageFormat mUnconfirmedRides;
    private MessageFormat mRides;
    private MessageFormat mMinutes;
    private MessageFormat mMinutesLowerCase;
    private MessageFormat mDistance;
    private MessageFormat mDistanceLowerCase;
    private MessageFormat mPeople;
    private MessageFormat mMore;
    private MessageFormat mStops;
    /**
     * Locale the current formats were built for; checkLocaleChanged compares it with the app
     * locale to decide whether everything must be rebuilt.
     */
    private Locale mLocaleOfDateTimeFormats;

    /**
     * Context given when the instance was created. It stays in place when the instance is reused,
     * so the context passed to a later getInstance call is ignored for a pooled instance. It
     * supplies the resource strings and the device time setting.
     */
    private Context mContext;

    public synchronized static Localization getInstance(Context context) {
        Localization result;
        if (INSTANCES.isEmpty()) {
            result = new Localization(context);
        }
        else {
            // A pooled instance may have been built under a different locale while it sat in the
            // list, so it is checked before being handed out.
            result = INSTANCES.remove(0);
            result.checkLocaleChanged();
        }

        return result;
    }

    /**
     * Callers hand back what getInstance gave them. An instance that is not returned is never
     * reused, and each getInstance on an empty pool builds a new one.
     */
    public synchronized static void returnInstance(Localization loc) {
        INSTANCES.add(loc);
    }

    /**
     * The next getInstance builds a fresh instance with the context it is given. Instances already
     * handed out are unaffected and can still be returned into the emptied pool.
     */
    public synchronized static void reset() {
        INSTANCES.clear();
    }

    private Localization(Context context) {
        mContext = context;
        initDateTime();
        initChoiceFormats();
    }

    /**
     * Both the date formats and the resource-based message formats depend on the locale, so both
     * are rebuilt together.
     */
    private void checkLocaleChanged() {
        if (!AppGlobal.getLocale().equals(mLocaleOfDateTimeFormats)) {
            initDateTime();
            initChoiceFormats();
        }
    }

    private synchronized void initDateTime() {
        mLocaleOfDateTimeFormats = AppGlobal.getLocale();

        String pattern;

        mWeekdayFormat = new SimpleDateFormat("EEEE", mLocaleOfDateTimeFormats);
        mMonthYearFormat = new SimpleDateFormat("MMMM' 'yyyy", mLocaleOfDateTimeFormats);
        mDateRideList = new SimpleDateFormat("EEE, d MMMM yyyy", mLocaleOfDateTimeFormats);
        // Current time, used only to log example output for each pattern below.
        Date dummyDate = new Date();

        if (AppGlobal._isTest) { // test mode uses a fixed time pattern instead of the device setting

            pattern = ((SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT, mLocaleOfDateTimeFormats)).toPattern();
            // US English gets a 12-hour pattern, every other locale a 24-hour pattern
            if(Locale.US.equals(mLocaleOfDateTimeFormats)) pattern = pattern.replace("HH:mm", "h:mm a").trim();
            else pattern = pattern.replace("h:mm a", "HH:mm").trim();
            Logger.d(Localization.class, "Using time pattern: " + pattern);
            mTimeFormat = new SimpleDateFormat(pattern, mLocaleOfDateTimeFormats);
        }
        else {
            // Outside test mode the time format follows the device's 12/24-hour setting as well as
            // the locale.
            mTimeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
        }

        Logger.d(Localization.class, "Example: \"" + mTimeFormat.format(dummyDate) + "\"");

        pattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, mLocaleOfDateTimeFormats)).toPattern();
        // Drops commas and every run of y, then collapses spaces and trims. A medium pattern such
        // as "MMM d, yyyy" becomes "MMM d yyyy", then "MMM d ", and finally "MMM d".
        pattern = pattern.replace(",", "").replaceAll("[y]+", "").replaceAll("[ ]+", " ").trim();
        Logger.d(Localization.class, "Using short date month pattern: " + pattern);
        mShortDayMonthFormat = new SimpleDateFormat(pattern, mLocaleOfDateTimeFormats);

        Logger.d(Localization.class, "Example: \"" + mShortDayMonthFormat.format(dummyDate) + "\"");

        pattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.FULL, mLocaleOfDateTimeFormats)).toPattern();
        Logger.d(Localization.class, "Using date pattern: " + pattern);
        mDateFullFormat = new SimpleDateFormat(pattern, mLocaleOfDateTimeFormats);
        Logger.d(Localization.class, "Example: \"" + mDateFullFormat.format(dummyDate) + "\"");

        pattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, mLocaleOfDateTimeFormats)).toPattern();
        Logger.d(Localization.class, "Using medium date pattern: " + pattern);
        mDateMediumFormat = new SimpleDateFormat(pattern, mLocaleOfDateTimeFormats);
        Logger.d(Localization.class, "Example: \"" + mDateMediumFormat.format(dummyDate) + "\"");

        pattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, mLocaleOfDateTimeFormats)).toPattern();
        Logger.d(Localization.class, "Using short date pattern: " + pattern);
        mDateShortFormat = new SimpleDateFormat(pattern, mLocaleOfDateTimeFormats);
        Logger.d(Localization.class, "Example: \"" + mDateShortFormat.format(dummyDate) + "\"");

        // Built from the locale's short date style combined with its short time style.
        pattern = ((SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, mLocaleOfDateTimeFormats)).toPattern();
        Logger.d(Localization.class, "Using date-time pattern: " + pattern);
        mDateTimeMediumFormat = new SimpleDateFormat(pattern, mLocaleOfDateTimeFormats);
        Logger.d(Localization.class, "Example: \"" + mDateTimeMediumFormat.format(dummyDate) + "\"");

        // The weekday pattern is the short date pattern prefixed with the abbreviated day name
        String basePattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, mLocaleOfDateTimeFormats)).toPattern();
        Logger.d(Localization.class, "Using date-with-weekday pattern: " + basePattern);
        // A short pattern such as "M/d/yy" becomes "EEE M/d/yy".
        mDateMediumFormatWithWeekDay = new SimpleDateFormat("EEE " + basePattern, mLocaleOfDateTimeFormats);
        Logger.d(Localization.class, "Example: \"" + mDateMediumFormatWithWeekDay.format(dummyDate) + "\"");
    }

    private String replaceInPattern(String pattern, String searchString, String replacement) {
        int idx = pattern.indexOf(searchString);
        while (idx > 0) {
            pattern = pattern.substring(0, idx) + replacement + pattern.substring(idx + searchString.length());
            idx = pattern.indexOf(searchString, idx + replacement.length() + 1);
        }

        return pattern;
    }

    /**
     * Each format reads five string resources through the context, in getFormat's order: pattern,
     * then the unknown, zero, one and many texts.
     */
    private void initChoiceFormats()
    {
        mConfirmedRides = getFormat(R.string.confirmed_rides_pattern, R.string.confirmed_rides_unknown, R.string.confirmed_rides_zero, R.string.confirmed_rides_one, R.string.confirmed_rides_mult);

        mUnconfirmedRides = getFormat(R.string.unconfirmed_rides_pattern, R.string.unconfirmed_rides_unknown, R.string.unconfirmed_rides_zero, R.string.unconfirmed_rides_one, R.string.unconfirmed_rides_mult);

        mRides = getFormat(R.string.rides_pattern, R.string.rides_unknown, R.string.rides_zero, R.string.rides_one, R.string.rides_mult);

        mMinutes = getFormat(R.string.minutes_pattern, R.string.minutes_unknown, R.string.minutes_zero, R.string.minutes_one, R.string.minutes_mult);

        mDistance = getFormat(R.string.distance_pattern, R.string.distance_unknown, R.string.distance_zero, R.string.distance_one, R.string.distance_mult);

        mPeople = getFormat(R.string.people_pattern, R.string.people_unknown, R.string.people_zero, R.string.people_one, R.string.people_mult);

        mMore = getFormat(R.string.more_pattern, R.string.more_unknown, R.string.more_zero, R.string.more_one, R.string.more_mult);

        mStops = getFormat(R.string.stops_pattern, R.string.stops_unknown, R.string.stops_zero, R.string.stops_one, R.string.stops_mult);

        mMinutesLowerCase = getFormat(R.string.minutes_lowercase_pattern, R.string.minutes_lowercase_unknown, R.string.minutes_lowercase_zero, R.string.minutes_lowercase_one, R.string.minutes_lowercase_mult);

        mDistanceLowerCase = getFormat(R.string.distance_lowercase_pattern, R.string.distance_lowercase_unknown, R.string.distance_lowercase_zero, R.string.distance_lowercase_one, R.string.distance_lowercase_mult);
    }

    /**
     * Method for determining whether 12 or 24 hour format is to be used.
     * @return true for 24 hour format, false for 12 hour format
     */
    public boolean is24Hr()
    {
        // Reads the device setting directly, so it can disagree with the fixed time pattern that
        // test mode chooses in initDateTime.
        return android.text.format.DateFormat.is24HourFormat(mContext);
    }

    /**
     * Day and month without year, using the pattern derived from the medium date style in
     * initDateTime.
     */
    public String getShortDayMonth(long time)
    {
        return mShortDayMonthFormat.format(time);
    }

    public String getWeekday(long time)
    {
        String result = mWeekdayFormat.format(time);

        return result;
    }

    public String getMonthYear(long time)
    {
        return mMonthYearFormat.format(time);
    }


    public String getRideListDate(Date time)
    {
        return mDateRideList.format(time);
    }

    /**
     * Only the time of day of the calendar's instant is used, with any am/pm marker wrapped as in
     * formatTime.
     */
    public String getTimeFromMinWithSeparatedAmPm(Calendar time)
    {
        return formatTime(mTimeFormat.format(time.getTimeInMillis()));
    }

    /**
     * Splits at underscores. "de" gives a language-only locale and "en_US" gives language and
     * country. Three parts also give a variant, unless the third part starts with "#". A string
     * with more than three parts keeps only the first three, and null input returns null.
     */
    public static Locale toLocale(String localeAsString)
    {
        Locale result = null;
        if(localeAsString != null) {
            String [] tokens = localeAsString.split("_");
            if(tokens.length == 1) {
                result = new Locale(tokens[0]);
            }
            else if(tokens.length == 2 || (tokens.length == 3 && tokens[2].startsWith("#"))) { // a "#..." suffix is ignored
                result = new Locale(tokens[0],tokens[1]);
            }
            else {
                result = new Locale(tokens[0], tokens[1], tokens[2]);
            }
        }

        return result;
    }

    public String getTimeWithSeparatedAmPm(long time)
    {
        return formatTime(mTimeFormat.format(time));
    }

    /**
     * Wraps an am or pm marker in [small] tags. The search ignores case, but the original letters
     * are kept: "9:30 PM" becomes "9:30 [small]PM[/small]". Text without a marker, such as a
     * 24-hour time, is returned unchanged, and null stays null.
     */
    private static String formatTime(String text)
    {
        if (text == null)
            return null;

        String buf;
        int idx;
        // Lowercases with a fixed locale, so finding the marker does not depend on locale-specific
        // case rules. The indexes found in buf are then applied to the original text.
        buf = text.toLowerCase(java.util.Locale.US);

        if ((idx = buf.indexOf("am")) != -1)
            text = text.substring(0,idx) + "[small]" + text.substring(idx, idx+2) + "[/small]" + text.substring(idx+2);
        if ((idx = buf.indexOf("pm")) != -1)
            text = text.substring(0,idx) + "[small]" + text.substring(idx, idx+2) + "[/small]" + text.substring(idx+2);

        return text;
    }

    public String getDateWithWeekDay(long time)
    {
        return mDateMediumFormatWithWeekDay.format(time);
    }

    /**
     * The reference day is a new calendar from CalendarUtil.getCalendar().
     */
    public String textifyDate(long date)
    {
        Calendar tmp = CalendarUtil.getCalendar();
        tmp.setTimeInMillis(date);
        return textifyDate(tmp, CalendarUtil.getCalendar());
    }

    public String textifyDate(long date, Calendar today)
    {
        Calendar tmp = CalendarUtil.getCalendar();
        tmp.setTimeInMillis(date);


        return textifyDate(tmp, today);
    }

    /**
     * Returns a single word: the today, tomorrow or yesterday text relative to today, or otherwise
     * the full weekday name. The reference calendar is cloned before being shifted, so the
     * caller's today is left unchanged.
     */
    public String textifyWeekDay(Calendar date, Calendar today)
    {
        String result;

        if (CalendarUtil.isSameDay(date, today))
        {
            result = mContext.getString(R.string.text_today);
        }
        else
        {
            // Tomorrow?
            Calendar tomorrow = (Calendar) today.clone();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            if (CalendarUtil.isSameDay(date, tomorrow))
            {
                result = mContext.getString(R.string.text_tomorrow);
            }
            else
            {
                // Yesterday?
                Calendar yesterday = (Calendar) today.clone();
                yesterday.add(Calendar.DAY_OF_MONTH, -1);
                if (CalendarUtil.isSameDay(date, yesterday))
                {
                    result = mContext.getString(R.string.text_yesterday);
                }
                else
                {
                    result = getWeekday(date.getTimeInMillis());
                }
            }
        }

        return result;
    }

    public String textifyDate(Calendar date, Calendar today)
    {
        StringBuilder str = new StringBuilder();
        boolean mediumDateFormat = false;

        if (CalendarUtil.isSameDay(date, today))
        {
            // The separator is added here rather than with the date, so dates outside the
            // three-day window get no prefix and no comma.
            str.append(mContext.getString(R.string.text_today));
            str.append(", ");
            mediumDateFormat = true;
        }
        else
        {
            // Tomorrow?
            Calendar tomorrow = (Calendar) today.clone();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            if (CalendarUtil.isSameDay(date, tomorrow))
            {
                str.append(mContext.getString(R.string.text_tomorrow));
                str.append(", ");
                mediumDateFormat = true;
            }
            else
            {
                // Yesterday?
                Calendar yesterday = (Calendar) today.clone();
                yesterday.add(Calendar.DAY_OF_MONTH, -1);
                if (CalendarUtil.isSameDay(date, yesterday))
                {
                    str.append(mContext.getString(R.string.text_yesterday));
                    str.append(", ");
                    mediumDateFormat = true;
                }
            }
        }

        // A date within one day of today gets the relative text plus the medium date. Any other
        // date gets the full date pattern alone.
        if (mediumDateFormat)
        {
            str.append(mDateMediumFormat.format(date.getTime()));
        }
        else
        {
            str.append(mDateFullFormat.format(date.getTime()));
        }

        return str.toString();
    }

    public String textifyShortDate(Calendar date) {

        return textifyShortDate(date.getTime());
    }


    public String textifyShortDate(Date date)
    {
        return mDateShortFormat.format(date);
    }

    public String textifyDayTime(long dateInMillis)
    {
        return textifyDayTime(dateInMillis, CalendarUtil.getCalendar());
    }

    public String textifyDayTime(long dateInMillis, Calendar today)
    {
        StringBuilder str = new StringBuilder();

        Calendar date = CalendarUtil.getCalendar();
        date.setTimeInMillis(dateInMillis);

        // Unlike textifyDate, this shifts the input date and leaves today untouched. If the date
        // moved back one day matches today, it is tomorrow. If it is then moved two days forward
        // and matches, it was yesterday.
        if (CalendarUtil.isSameDay(date, today))
        {
            str.append(mContext.getString(R.string.text_today));
            str.append(", ");
        }
        else
        {
            // Tomorrow?
            date.add(Calendar.DAY_OF_MONTH, -1);
            if (CalendarUtil.isSameDay(date, today))
            {
                str.append(mContext.getString(R.string.text_tomorrow));
                str.append(", ");
            }
            else
            {
                // Yesterday?
                date.add(Calendar.DAY_OF_MONTH, 2);
                if (CalendarUtil.isSameDay(date, today))
                {
                    str.append(mContext.getString(R.string.text_yesterday));
                    str.append(", ");
                }
            }
        }

        // The calendar may have been shifted by whole days, but it keeps its time of day, so the
        // appended time is still that of the input. Dates further away get the time alone.
        str.append(getTimeWithSeparatedAmPm(date.getTimeInMillis()));

        return str.toString();
    }

    /**
     * Uses the full date pattern, so the result holds no time of day.
     */
    public String getFullTimeStamp(long date)
    {
        return mDateFullFormat.format(date);
    }

    /**
     * Builds a message whose count text depends on the number. ChoiceFormat picks the unknown text
     * for any negative number, the zero text for 0, the one text for 1 and the many text for 2 and
     * up. So -1 gives unknown and 5 gives many.
     */
    private MessageFormat getFormat(int pattern, int unknown, int zero, int one, int mult)
    {
        double[] fileLimits = { -1, 0, 1, 2 };

        String[] formats = new String[4];
        formats[0] = getString(unknown);
        formats[1] = getString(zero);
        formats[2] = getString(one);
        formats[3] = getString(mult);

        ChoiceFormat choice = new ChoiceFormat(fileLimits, formats);
        MessageFormat format = new MessageFormat("");
        format.applyPattern(getString(pattern));
        // Must come after applyPattern, which replaces any formats set earlier. setFormats assigns
        // by the order of format elements in the resource pattern, not by argument index: the
        // first element gets the choice, the second keeps default formatting and a third gets a
        // locale number format. If the chosen text contains a braced placeholder, MessageFormat
        // formats it again with the same arguments.
        format.setFormats(new Format[] { choice, null, NumberFormat.getInstance() });
        return format;
    }

    public String choiceFormatConfirmedRides(int number)
    {
        // Both slots hold the same number, so the pattern can use one for the choice and the other
        // for plain display.
        return mConfirmedRides.format(new Object[] { number, number });
    }

    public String choiceFormatUnconfirmedRides(int number)
    {
        return mUnconfirmedRides.format(new Object[] { number, number });
    }

    public String choiceFormatRides(int number)
    {
        return mRides.format(new Object[] { number, number });
    }

    public String choiceFormatMinutes(int number)
    {
        return mMinutes.format(new Object[] { number, number });
    }

    public String choiceFormatDistance(int number)
    {
        // Every English locale, not only the US one, converts kilometres to whole miles before the
        // text is chosen. So 1 km becomes 0 and takes the zero text.
        if (AppGlobal.getLocale().getLanguage().startsWith("en"))
            number = kmToMiles(number);

        return mDistance.format(new Object[] { number, number });
    }

    public String choiceFormatPeople(int number)
    {
        return mPeople.format(new Object[] { number, number });
    }

    public String choiceFormatMore(int number)
    {
        return mMore.format(new Object[] { number, number });
    }

    public String choiceFormatStops(int number)
    {
        return mStops.format(new Object[] { number, number });
    }

    public String choiceFormatMinutesLowerCase(int number)
    {
        return mMinutesLowerCase.format(new Object[] { number, number });
    }

    public String choiceFormatDistanceLowerCase(int number)
    {
        if (AppGlobal.getLocale().getLanguage().startsWith("en"))
            number = kmToMiles(number);

        return mDistanceLowerCase.format(new Object[] { number, number });
    }

    private String getString(int resId)
    {
        return mContext.getString(resId);
    }

    /**
     * Truncates toward zero: 10 km gives 6.21, which is returned as 6.
     */
    private int kmToMiles(int km)
    {
        return (int) (km / 1.609344f);
    }
}
