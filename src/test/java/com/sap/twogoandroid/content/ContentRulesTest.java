/*
 * Checks how DataAccessor reads an error answer from the backend. It should map the messageId to
 * an ErrorCode and turn each jsonDetail entry into an object.field:constraint string.
 */
package com.sap.twogoandroid.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.twogoandroid.AppTest;

import org.json.JSONObject;
import org.junit.Test;

public class ContentRulesTest extends AppTest {

	@Test
	public void constraintViolationAnswerGivesItsCodeAndObjectFieldConstraintDetails() throws Exception {
		JSONObject answer = new JSONObject("{\"id\":1,\"result\":null,\"error\":{\"messageId\":\"OBJECT_CONSTRAINT_VIOLATION\",\"text\":\"x\","
				+ "\"jsonDetail\":[{\"object\":\"Intent\",\"field\":\"time\",\"constraint\":\"in_past\"},{\"object\":\"Car\",\"field\":\"licenseplate\",\"constraint\":\"unique\"}]}}");
		assertEquals(DataAccessor.ErrorCode.OBJECT_CONSTRAINT_VIOLATION, DataAccessor.getErrorCode(answer));
		// The details come back as a set, so the order of entries in jsonDetail does not matter.
		assertEquals(java.util.Set.of("Intent.time:in_past", "Car.licenseplate:unique"), DataAccessor.getConstraintViolationDetails(answer));
		// A null error maps to APP_NONE, and an error with no jsonDetail yields an empty set
		// rather than failing.
		assertEquals(DataAccessor.ErrorCode.APP_NONE, DataAccessor.getErrorCode(new JSONObject("{\"id\":1,\"error\":null,\"result\":[]}")));
		assertTrue(DataAccessor.getConstraintViolationDetails(new JSONObject("{\"error\":{\"messageId\":\"AUTHENTICATION_REQUIRED\"}}")).isEmpty());
	}
}
