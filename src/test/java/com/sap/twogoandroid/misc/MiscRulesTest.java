/*
 * Unit tests of the Misc helpers and of CreateRideState. They check that phone numbers are
 * normalised by SIM country or locale and email addresses are trimmed, with invalid input giving
 * null. They also cover the quick-create time arithmetic in minutes of the day, and how fixState
 * moves a past ride to today while keeping its driving duration.
 */
package com.sap.twogoandroid.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.sap.twogoandroid.AppTest;
import com.sap.twogoandroid.activities.AppGlobal;

import java.util.Calendar;

import org.junit.Test;

public class MiscRulesTest extends AppTest {

	@Test
	public void phoneNumbersTakeTheSimCountryElseTheLocaleAndInvalidOnesAreNull() {
		Context context = AppGlobal._context;
		// With no SIM country set yet, the national number is read as a US number, as the +1
		// result shows.
		assertEquals("+16502530000", Misc.getValidPhoneNumber(context, "(650) 253-0000"));
		shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso("de");
		// Once the SIM country is "de", the leading trunk 0 is dropped and +49 is added.
		assertEquals("+496227747474", Misc.getValidPhoneNumber(context, "06227 747474"));
		// An explicit +1 prefix wins over the SIM country.
		assertEquals("+16502530000", Misc.getValidPhoneNumber(context, "+1 650 253 0000"));
		assertNull(Misc.getValidPhoneNumber(context, "123"));
		assertNull(Misc.getValidPhoneNumber(context, null));
	}

	@Test
	public void emailAddressesAreTrimmedAndInvalidOnesAreNull() {
		assertEquals(ANNA, Misc.getValidEmailAddress(" " + ANNA + " "));
		assertNull(Misc.getValidEmailAddress("anna.becker@"));
		assertNull(Misc.getValidEmailAddress(null));
	}

	@Test
	public void quickCreateStartsTheDrivingTimeBeforeArrivalAndBuffersRoundUp() {
		assertEquals(25, Misc.getQuickCreateBuffer(25, C.ROLE.Driver));
		// Driver arriving at 540 (09:00) with 25 minutes of driving starts at 540 - 25 = 515
		// (08:35).
		assertEquals(515, Misc.getQuickCreateStartTime(540, false, 25, C.ROLE.Driver));
		// With the flag true, the passenger's time of 1020 comes back unchanged.
		assertEquals(1020, Misc.getQuickCreateStartTime(1020, true, 25, C.ROLE.Passenger));
		assertEquals(25, Misc.roundToNextXMinutes(5, 22));
		// A value already on a multiple stays put; 37 rounds up to the next multiple of 15, which
		// is 45.
		assertEquals(25, Misc.roundToNextXMinutes(5, 25));
		assertEquals(45, Misc.roundToNextXMinutes(15, 37));
	}

	@Test
	public void aRideFromAnEarlierDayMovesToTodayWithItsDuration() {
		CreateRideState state = new CreateRideState();
		state.updateMode = true;
		state.role1 = C.ROLE.Driver;
		state.drivingDuration1 = 25;
		state.start1 = Calendar.getInstance();
		// The ride starts three days ago at 08:00 and is in update mode.
		state.start1.add(Calendar.DATE, -3);
		state.start1.set(Calendar.HOUR_OF_DAY, 8);
		state.fixState(false, false);
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), state.start1.get(Calendar.DAY_OF_YEAR));
		// Duration kept: 25 minutes is 25 * 60000 = 1,500,000 ms between start and end.
		assertEquals(25 * 60000L, state.getEnd1().getTimeInMillis() - state.start1.getTimeInMillis());
	}
}
