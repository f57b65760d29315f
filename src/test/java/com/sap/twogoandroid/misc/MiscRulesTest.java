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

import org.junit.Test;

public class MiscRulesTest extends AppTest {

	@Test
	public void phoneNumbersTakeTheSimCountryElseTheLocaleAndInvalidOnesAreNull() {
		Context context = AppGlobal._context;
		assertEquals("+16502530000", Misc.getValidPhoneNumber(context, "(650) 253-0000"));
		shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso("de");
		assertEquals("+496227747474", Misc.getValidPhoneNumber(context, "06227 747474"));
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
		assertEquals(515, Misc.getQuickCreateStartTime(540, false, 25, C.ROLE.Driver));
		assertEquals(1020, Misc.getQuickCreateStartTime(1020, true, 25, C.ROLE.Passenger));
		assertEquals(25, Misc.roundToNextXMinutes(5, 22));
		assertEquals(25, Misc.roundToNextXMinutes(5, 25));
		assertEquals(45, Misc.roundToNextXMinutes(15, 37));
	}
}
