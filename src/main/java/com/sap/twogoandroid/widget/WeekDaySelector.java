/*
 * Drives a recurrence editor built from views already in the activity: a repeat checkbox, seven
 * weekday toggles, an end spinner (forever, until a date, or a count) and one end-value field.
 * Shared state is the selected-day set, the count, the chosen end date and a lower-bound date. Day
 * clicks, checkbox changes, spinner picks, date picks and count edits all end in updateViews or
 * updateTextField. Both of these end in notifyListener, which builds a ModelRecurrence from that
 * state, or passes null when repeat is unchecked. Nothing reaches the listener until the
 * constructor has finished.
 */
package com.sap.twogoandroid.widget;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.misc.CalendarUtil;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.ActivityHelper;
import com.sap.twogoandroid.activities.TwoGoBaseActivity;
import com.sap.twogoandroid.misc.C.Weekday;
import com.sap.twogoandroid.misc.Localization;
import com.sap.twogoandroid.model.ModelRecurrence;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class WeekDaySelector {
	/**
	 * Matches the end spinner positions 0, 1 and 2, as mapped in getRecurrenceEnd.
	 */
	public enum RecurrenceEnd {
		FOREVER, UNTIL, COUNT
	}

	/**
	 * Receives null whenever the repeat checkbox is unchecked.
	 */
	public interface OnSelectionChangedListener {
		void onSelectionChanged(ModelRecurrence recurrence);
	}

	private final OnSelectionChangedListener mListener;

	/**
	 * These are color resource ids, resolved through getResources().getColor in updateWeekDay.
	 */
	private final int SELECTED_COLOR = R.color.primary;
	private final int UNSELECTED_COLOR = R.color.clear;

	private TwoGoBaseActivity mContext;

	private CheckBox mRepeatCheckBox;
	private Spinner mEndSelector;
	private EditText mEndValue;
	private View mWeekdays;

	/**
	 * When true, unselect refuses to drop the last day and updateViews keeps the checkbox checked
	 * whatever it is asked.
	 */
	private boolean mKeepAtLeastOneDay;

	private final CharSequence[] mTexts;

	/**
	 * Last positive value taken from the count field; starts at 1 and is shown again when the
	 * field gets bad input.
	 */
	private int mCount = 1;
	/**
	 * mUntil is the lower bound for the end date and the fallback when mEndDate is null; mEndDate
	 * is the user's chosen end date.
	 */
	private Date mUntil;
	private Date mEndDate;

	private Set<Weekday> mSelectedDays = new HashSet<Weekday>();

	/**
	 * Set once any weekday label has a layout, after which onSizeChanged no longer tries to
	 * shorten labels.
	 */
	private boolean mIsTextAdaptedToScreenSize = false;

	private boolean mEnabled = true;
	private boolean mIsInitialized = false;

	private TextWatcher mTextWatcher;

	public WeekDaySelector(TwoGoBaseActivity context,
			OnSelectionChangedListener listener, ModelRecurrence recurrence,
			Date until, final Date dateForPreselection, boolean isUpdate) {
		mContext = context;
		mListener = listener;

		// All views are looked up in the activity, so its layout must hold these ids.
		mRepeatCheckBox = (CheckBox) context.findViewById(R.id.repeat);
		mWeekdays = context.findViewById(R.id.repeat_week_days);
		mEndValue = (EditText) context.findViewById(R.id.end_value);
		mEndSelector = (Spinner) context.findViewById(R.id.end_header);

		// Runs before the listeners and the text watcher exist; its notifyListener calls are
		// dropped because mIsInitialized is still false.
		updateState(recurrence, isUpdate);

		final String text0 = getText(Weekday.SUNDAY);
		final String text1 = getText(Weekday.MONDAY);
		final String text2 = getText(Weekday.TUESDAY);
		final String text3 = getText(Weekday.WEDNESDAY);
		final String text4 = getText(Weekday.THURSDAY);
		final String text5 = getText(Weekday.FRIDAY);
		final String text6 = getText(Weekday.SATURDAY);

		// Full labels indexed 0 = Sunday to 6 = Saturday, kept so onSizeChanged can cut them from
		// the original text.
		mTexts = new CharSequence[] { text0, text1, text2, text3, text4,
				text5, text6 };

		// Initialize data
		initTextView(0, Weekday.SUNDAY);
		initTextView(1, Weekday.MONDAY);
		initTextView(2, Weekday.TUESDAY);
		initTextView(3, Weekday.WEDNESDAY);
		initTextView(4, Weekday.THURSDAY);
		initTextView(5, Weekday.FRIDAY);
		initTextView(6, Weekday.SATURDAY);

		mRepeatCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Turning repeat on with no day chosen preselects the weekday of
				// dateForPreselection; a Wednesday date adds WEDNESDAY.
				if (isChecked && dateForPreselection != null
						&& mSelectedDays.isEmpty()
						&& null != dateForPreselection) {
					Calendar c = CalendarUtil.getCalendar();
					c.setTime(dateForPreselection);

					switch (c.get(Calendar.DAY_OF_WEEK)) {
					case Calendar.SUNDAY:
						mSelectedDays.add(Weekday.SUNDAY);
						break;
					case Calendar.MONDAY:
						mSelectedDays.add(Weekday.MONDAY);
						break;
					case Calendar.TUESDAY:
						mSelectedDays.add(Weekday.TUESDAY);
						break;
					case Calendar.WEDNESDAY:
						mSelectedDays.add(Weekday.WEDNESDAY);
						break;
					case Calendar.THURSDAY:
						mSelectedDays.add(Weekday.THURSDAY);
						break;
					case Calendar.FRIDAY:
						mSelectedDays.add(Weekday.FRIDAY);
						break;
					case Calendar.SATURDAY:
						mSelectedDays.add(Weekday.SATURDAY);
						break;
					default:
						break;
					}
				}
				// With mKeepAtLeastOneDay set, an uncheck is undone because updateViews checks the
				// box again.
				updateViews(isChecked || mKeepAtLeastOneDay, false);
			}
		});

		mEndSelector.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 means no end, so the value field is hidden and only the listener is
				// told.
				mContext.findViewById(R.id.end_value).setVisibility(
						position == 0 ? View.GONE : View.VISIBLE);

				if (position == 0) {
					notifyListener();
				} else {
					updateTextField(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// If both until and count are set, count wins because setSelection(2) runs last.
		if (recurrence != null) {
			if (recurrence.until != null) {
				mEndSelector.setSelection(1);
			}

			if (recurrence.count != null) {
				mEndSelector.setSelection(2);
			}
		}

		// initViews true attaches the indicator click handlers; repeat starts checked only when an
		// existing recurrence is being updated.
		updateViews(recurrence != null && isUpdate, true);
		// Also clamps mEndDate to the bound and refreshes the date text if until mode is already
		// selected.
		setUntil(until);

		mTextWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Blank text is ignored so the user can clear the field and retype. Zero, negative or
			// non-numeric input puts back mCount. That setText fires this watcher again with a
			// valid number. For example, typing 0 after 3 restores "3", and the second pass
			// re-stores 3 and notifies.
			@Override
			public void afterTextChanged(Editable s) {
				try {
					String result = s.toString();
					if (result.trim().length() != 0) {
						int value = Integer.parseInt(s.toString());
						if (value > 0) {
							mCount = value;
							notifyListener();
						} else {
							mEndValue.setText(Integer.toString(mCount));
						}

					}
				} catch (Exception e) {
					Logger.d(getClass(), "Invalid input in counter field.", e);
					mEndValue.setText(Integer.toString(mCount));
				}
			}
		};

		// From here on notifyListener delivers to the listener.
		mIsInitialized = true;
	}

	/**
	 * Adds the recurrence's weekdays to the current set without clearing it; recurrence.weekdays
	 * must be non-null because size() is called on it. The keep-one-day rule holds only when
	 * updating a recurrence that already has days.
	 */
	public void updateState(ModelRecurrence recurrence, boolean isUpdate) {

		if (recurrence != null) {
			mKeepAtLeastOneDay = isUpdate && recurrence.weekdays.size() > 0;
			mSelectedDays.addAll(recurrence.weekdays);
			if (recurrence.until != null) {
				mEndDate = recurrence.until;
				if (mEndSelector != null) {
					mEndSelector.setSelection(1);
				}
			}
			if (recurrence.count != null) {
				mCount = recurrence.count;
				if (mEndSelector != null) {
					mEndSelector.setSelection(2);
				}
			}
			updateViews(true, isUpdate);
		} else {
			mKeepAtLeastOneDay = false;
		}
	}

	/**
	 * Enabling passes null so the checkbox is left as it is; disabling asks for unchecked, which
	 * mKeepAtLeastOneDay still overrides in updateViews. mEnabled also turns off the check in
	 * isInputFieldValid.
	 */
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
		updateViews(enabled ? null : Boolean.FALSE, false);
	}

	private void notifyListener() {

		if (mListener != null && mIsInitialized) {
			ModelRecurrence recurrence = null;
			if (mRepeatCheckBox.isChecked()) {
				recurrence = ModelRecurrence.createRecurrenceModel();
				// The model receives the selector's own set instance, since getSelectedDays
				// returns mSelectedDays itself.
				recurrence.weekdays = getSelectedDays();
				switch (getRecurrenceEnd()) {
				case COUNT:
					recurrence.count = mCount;
					break;
				case UNTIL:
					recurrence.until = mEndDate;
					break;
				default:
					recurrence.count = null;
					recurrence.until = null;
					break;
				}
			}
			mListener.onSelectionChanged(recurrence);
		}
	}

	/**
	 * Clears an end date that falls before the new bound, so getRecurrenceEndDate falls back to
	 * the bound. For example, an end date two days before the new until date is dropped.
	 */
	public void setUntil(Date until) {
		mUntil = until;
		if (mEndDate != null && mEndDate.before(mUntil)) {
			mEndDate = null;
		}

		int position = mEndSelector.getSelectedItemPosition();
		if (position == 1) {
			updateTextField(position);
		}

	}

	/**
	 * Positions other than 1 and 2, including none selected, count as FOREVER.
	 */
	private RecurrenceEnd getRecurrenceEnd() {

		RecurrenceEnd end = RecurrenceEnd.FOREVER;

		switch (mEndSelector.getSelectedItemPosition()) {
		case 1:
			end = RecurrenceEnd.UNTIL;
			break;
		case 2:
			end = RecurrenceEnd.COUNT;
			break;
		default:
			break;
		}

		return end;

	}

	public Date getRecurrenceEndDate() {
		if (mEndDate != null) {
			return mEndDate;
		} else {
			return mUntil;
		}
	}

	public int getRecurrenceEndCount() {
		return mCount;
	}

	/**
	 * In date mode the watcher is removed so the formatted date is not parsed as a count, and the
	 * field opens a date picker. mEndDate starts as a copy of mUntil. The Localization instance is
	 * borrowed and handed back after use.
	 */
	private void updateTextField(int selectorPosition) {

		switch (selectorPosition) {
		case 0:
			// nothing to do
			break;
		case 1:
			if (mEndDate == null) {
				mEndDate = (Date) mUntil.clone();
			}
			Localization loc = mContext.getLocalization();
			mEndValue.removeTextChangedListener(mTextWatcher);
			mEndValue.setOnClickListener(new DatePickerWrapper());
			mEndValue.setText(loc.getDateWithWeekDay(mEndDate.getTime()));
			Localization.returnInstance(loc);
			break;

		case 2:
			mEndValue.setOnClickListener(null);
			// The watcher is detached while the count is written so this setText does not run the
			// validation, then reattached for user edits.
			mEndValue.removeTextChangedListener(mTextWatcher);
			mEndValue.setText(Integer.toString(mCount));
			mEndValue.addTextChangedListener(mTextWatcher);

			break;

		default:
			break;
		}
		notifyListener();
	}

	/**
	 * Only count mode with a blank field is invalid; it shakes the field. When disabled, the
	 * result is always true.
	 */
	public boolean isInputFieldValid() {

		boolean valid = true;

		if (mEnabled) {
			if (getRecurrenceEnd() == RecurrenceEnd.COUNT) {
				// the counter may not be empty
				valid = valid && mEndValue.getText().toString().trim().length() > 0;
			}

			if (!valid) {
				ActivityHelper.shakeEditViewIfEmpty(mContext, mEndValue);
			}
		}

		return valid;
	}

	private boolean isSelected(Weekday weekday) {
		return mSelectedDays.contains(weekday);
	}

	/**
	 * Repaints all seven indicators. Null leaves the checkbox as it is; otherwise it is checked
	 * when the argument or mKeepAtLeastOneDay is true. The weekday row is shown only while the box
	 * is checked, and the listener is told every time.
	 */
	private void updateViews(Boolean isRepeatChecked, boolean initViews) {

		updateWeekDay(0, isSelected(Weekday.SUNDAY), initViews);
		updateWeekDay(1, isSelected(Weekday.MONDAY), initViews);
		updateWeekDay(2, isSelected(Weekday.TUESDAY), initViews);
		updateWeekDay(3, isSelected(Weekday.WEDNESDAY), initViews);
		updateWeekDay(4, isSelected(Weekday.THURSDAY), initViews);
		updateWeekDay(5, isSelected(Weekday.FRIDAY), initViews);
		updateWeekDay(6, isSelected(Weekday.SATURDAY), initViews);

		if (isRepeatChecked != null) {
			mRepeatCheckBox
					.setChecked(isRepeatChecked || mKeepAtLeastOneDay ? true
							: false);
		}

		if (mRepeatCheckBox.isChecked()) {
			mWeekdays.setVisibility(View.VISIBLE);
		} else {
			mWeekdays.setVisibility(View.GONE);
		}

		notifyListener();
	}

	/**
	 * Null when repeat is off, so notifyListener's model carries no days then.
	 */
	private Set<Weekday> getSelectedDays() {
		return mRepeatCheckBox.isChecked() ? mSelectedDays : null;
	}

	public void setVisibility(boolean visible) {
		mContext.findViewById(R.id.weekday_selector).setVisibility(
				visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Index 0 to 6 picks the label view for Sunday to Saturday; a click on the label toggles that
	 * day just like a click on its indicator.
	 */
	private void initTextView(int index, final Weekday dayOfWeek) {

		TextView text = null;

		switch (index) {
		case 0:
			text = getTextView(R.id.repeat_week_day_text_0);
			break;
		case 1:
			text = getTextView(R.id.repeat_week_day_text_1);
			break;
		case 2:
			text = getTextView(R.id.repeat_week_day_text_2);
			break;
		case 3:
			text = getTextView(R.id.repeat_week_day_text_3);
			break;
		case 4:
			text = getTextView(R.id.repeat_week_day_text_4);
			break;
		case 5:
			text = getTextView(R.id.repeat_week_day_text_5);
			break;
		case 6:
			text = getTextView(R.id.repeat_week_day_text_6);
			break;
		}

		if (text != null) {
			text.setText(getText(dayOfWeek));
			text.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					synchronized (WeekDaySelector.this) {
						if (isSelected(dayOfWeek)) {
							unselect(dayOfWeek);
						} else {
							select(dayOfWeek);
						}
					}
				}
			});
		}
	}

	private TextView getTextView(int id) {
		return (TextView) mContext.findViewById(id);
	}

	/**
	 * Sets DAY_OF_WEEK to the Calendar constant (SUNDAY is 1 through SATURDAY is 7) on the current
	 * date, then formats that instant's weekday name through Localization.
	 */
	private String getText(Weekday dayOfWeek) {
		Calendar cal = CalendarUtil.getCalendar();

		int calendarDay = -1;

		switch (dayOfWeek) {
		case SUNDAY:
			calendarDay = 1;
			break;
		case MONDAY:
			calendarDay = 2;
			break;
		case TUESDAY:
			calendarDay = 3;
			break;
		case WEDNESDAY:
			calendarDay = 4;
			break;
		case THURSDAY:
			calendarDay = 5;
			break;
		case FRIDAY:
			calendarDay = 6;
			break;
		case SATURDAY:
			calendarDay = 7;
			break;
		default:
			break;
		}

		cal.set(Calendar.DAY_OF_WEEK, calendarDay);

		Localization loc = mContext.getLocalization();
		String result = loc.getWeekday(cal.getTimeInMillis());
		Localization.returnInstance(loc);
		return result;
	}

	/**
	 * With the keep rule on, removing the only remaining day is ignored; if {MONDAY} is the whole
	 * set, clicking Monday does nothing. Emptying the set unchecks repeat. The listener is told
	 * twice, once inside updateViews and once here.
	 */
	private void unselect(Weekday weekday) {

		if (!mKeepAtLeastOneDay || mSelectedDays.size() > 1) {
			mSelectedDays.remove(weekday);

			updateViews(mSelectedDays.isEmpty() ? false : true, false);
			notifyListener();
		}
	}

	/**
	 * Choosing any day turns repeat on and tells the listener twice, as in unselect.
	 */
	private void select(Weekday weekday) {

		mSelectedDays.add(weekday);
		updateViews(true, false);
		notifyListener();
	}

	/**
	 * Colors the indicator for its selection state. When init is true it also attaches a toggle
	 * handler, which the constructor does once.
	 */
	private void updateWeekDay(int index, boolean selected, boolean init) {

		View indicator = null;
		Weekday dayOfWeek = null;

		switch (index) {
		case 0:
			indicator = mContext.findViewById(R.id.repeat_week_day_indicator_0);
			dayOfWeek = Weekday.SUNDAY;
			break;
		case 1:
			indicator = mContext.findViewById(R.id.repeat_week_day_indicator_1);
			dayOfWeek = Weekday.MONDAY;
			break;
		case 2:
			indicator = mContext.findViewById(R.id.repeat_week_day_indicator_2);
			dayOfWeek = Weekday.TUESDAY;
			break;
		case 3:
			indicator = mContext.findViewById(R.id.repeat_week_day_indicator_3);
			dayOfWeek = Weekday.WEDNESDAY;
			break;
		case 4:
			indicator = mContext.findViewById(R.id.repeat_week_day_indicator_4);
			dayOfWeek = Weekday.THURSDAY;
			break;
		case 5:
			indicator = mContext.findViewById(R.id.repeat_week_day_indicator_5);
			dayOfWeek = Weekday.FRIDAY;
			break;
		case 6:
			indicator = mContext.findViewById(R.id.repeat_week_day_indicator_6);
			dayOfWeek = Weekday.SATURDAY;
			break;
		}

		if (indicator != null) {
			if (selected) {
				indicator.setBackgroundColor(indicator.getResources().getColor(
						SELECTED_COLOR));
			} else {
				indicator.setBackgroundColor(indicator.getResources().getColor(
						UNSELECTED_COLOR));
			}
		}
		if (init && indicator != null) {
			final Weekday weekday = dayOfWeek;
			indicator.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					synchronized (WeekDaySelector.this) {
						if (isSelected(weekday)) {
							unselect(weekday);
						} else {
							select(weekday);
						}
					}
				}
			});
		}
	}

	/**
	 * Shortens all weekday labels when any of them is ellipsized. The cap is the shortest label
	 * length, at most 3, minus one. For example, if the shortest label is 6 characters the cap is
	 * 3, so labels become 2 characters. If the shortest label is 1 character, nothing changes.
	 */
	public void onSizeChanged() {
		if (!mIsTextAdaptedToScreenSize
				&& mWeekdays.getVisibility() == View.VISIBLE) {
			int maxLength = 3;
			for (int i = 0; i < 7; i++) {
				int length = mTexts[i].length();
				if (length < maxLength) {
					maxLength = length;
				}
			}

			if (maxLength > 1) {
				if (isElipsized(0, R.id.repeat_week_day_text_0)
						|| isElipsized(1, R.id.repeat_week_day_text_1)
						|| isElipsized(2, R.id.repeat_week_day_text_2)
						|| isElipsized(3, R.id.repeat_week_day_text_3)
						|| isElipsized(4, R.id.repeat_week_day_text_4)
						|| isElipsized(5, R.id.repeat_week_day_text_5)
						|| isElipsized(6, R.id.repeat_week_day_text_6)) {
					maxLength--;
					setText(0, R.id.repeat_week_day_text_0, maxLength);
					setText(1, R.id.repeat_week_day_text_1, maxLength);
					setText(2, R.id.repeat_week_day_text_2, maxLength);
					setText(3, R.id.repeat_week_day_text_3, maxLength);
					setText(4, R.id.repeat_week_day_text_4, maxLength);
					setText(5, R.id.repeat_week_day_text_5, maxLength);
					setText(6, R.id.repeat_week_day_text_6, maxLength);

					// hide and show again so the shortened texts are laid out anew
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mWeekdays.setVisibility(View.GONE);
						};
					});

					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mWeekdays.setVisibility(View.VISIBLE);
						};
					});

				}
			}
		}
	}

	/**
	 * Looks only at the label's first line. Finding a layout sets mIsTextAdaptedToScreenSize, so
	 * once layouts exist the shortening check runs only once.
	 */
	private boolean isElipsized(int index, int id) {
		TextView text = getTextView(id);
		if (text != null) {
			Layout layout = text.getLayout();
			if (layout != null) {
				mIsTextAdaptedToScreenSize = true;
				if (layout.getEllipsisCount(0) > 0) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Labels already at or under maxLength keep their text; longer ones get a prefix of the full
	 * label from mTexts.
	 */
	private void setText(int index, int id, int maxLength) {
		TextView text = getTextView(id);
		if (text != null) {
			int length = mTexts[index].length();
			if (length > maxLength) {
				text.setText(mTexts[index].subSequence(0, maxLength));
			}
		}
	}

	/**
	 * Opens a date picker on mEndDate or, if none, mUntil. It does not allow days before the start
	 * of today.
	 */
	public class DatePickerWrapper implements OnClickListener {

		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {

			Calendar cal = CalendarUtil.getCalendar();

			if (mEndDate != null) {
				cal.setTime(mEndDate);
			} else {
				cal.setTime(mUntil);
			}

			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);

			int theme = android.R.style.Theme_DeviceDefault_Light_Dialog;

			DatePickerDialog datePickerDialog = new DatePickerDialog(mContext,
					theme, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {

							// Starting from the stored date keeps its time of day; only year,
							// month and day are replaced.
							Calendar newDay = CalendarUtil.getCalendar();

							if (mEndDate != null) {
								newDay.setTime(mEndDate);
							} else {
								newDay.setTime(mUntil);
							}

							newDay.set(Calendar.YEAR, year);
							newDay.set(Calendar.MONTH, monthOfYear);
							newDay.set(Calendar.DAY_OF_MONTH, dayOfMonth);

							// Picks not strictly after mUntil are dropped without feedback. Since
							// the time of day is kept, picking mUntil's own day while no end date
							// is set gives an equal time and is also dropped.
							if (newDay.getTime().after(mUntil)) {
								mEndDate = newDay.getTime();
								updateTextField(mEndSelector
										.getSelectedItemPosition());
							}
						}
					}, year, month, day);

			Calendar beginningOfToday = CalendarUtil.getCalendarToday();

			// Sets the minimum date only and leaves no upper limit.
			CalendarUtil.setMinMaxDate(datePickerDialog, beginningOfToday, null);
			datePickerDialog.show();
		}
	}
}
