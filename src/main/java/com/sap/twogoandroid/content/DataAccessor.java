package com.sap.twogoandroid.content;

import android.content.Context;
import android.graphics.Bitmap;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.misc.DrawableContainer;
import com.sap.twogoandroid.misc.InfoToStop;
import com.sap.twogoandroid.model.ModelBatchResponse;
import com.sap.twogoandroid.model.ModelResponse;
import com.sap.twogoandroid.model.ModelUser;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class representing a general DataAccessor which can be specialized
 * for HTTP or other means of data transmission from/to the servers.
 */
public abstract class DataAccessor
{
	/**
	 * Abstract representation of the result of a login.
	 */
	public static class LoginResult
	{
		/**
		 * Exception that occurred during login, if any
		 */
		public final Exception exception;
		
		public LoginResult(Exception e)
		{
			exception = e;
		}
	}
	
	/**
	 * Constant names double as the server's "messageId" strings. getErrorCode and
	 * getConstraintViolationDetails look them up with valueOf, so renaming a constant stops that
	 * id from being recognised.
	 */
	public enum ErrorCode
	{
		APP_NONE,
		APP_NETWORK,
		APP_NETWORK_TIMEOUT,
		APP_NETWORK_CANCELLED,
		APP_FORMAT,
		APP_DATA,
		APP_WRONG_VENDOR,
		LEGAL_NEW_TOU_AVAILABLE,
		LEGAL_WRONG_TOU_VERSION,
		LEGAL_WRONG_TOU,
		LEGAL_TOU_ALREADY_ACCEPTED_BY_USERS,
		LEGAL_TOU_IS_NOT_THE_LATEST_VERSION,
		LEGAL_OWN_TOU_NOT_SUPPORTED_FOR_SITE,
		SECURITY_CSRF_TOKEN_EXPIRED,
		SECURITY_CSRF_TOKEN_INVALID,
		SECURITY_PRIMARY_EMAIL_NOT_VERIFIED,
		AUTHENTICATION_REQUIRED,
		AUTHORISATION_USER_LOCKED,
		AUTHORISATION_NO_ACCESS,
		AUTHORISATION_PASSWORD_INVALID,
		AUTHORISATION_PASSWORD_LOCKED,
		AUTHORISATION_PASSWORD_EXPIRED,
		AUTHORISATION_PASSWORD_IDLE_TIME_EXCEEDED,
		AUTHORISATION_PASSWORD_RESET_LIMIT_EXCEEDED,
		VERIFICATION_TOO_MANY_RESENDS,
		VERIFICATION_INVALID_PIN,
		VERIFICATION_NO_VERIFICATION_PENDING,
		VERIFICATION_VERIFICATION_PENDING,
		REGISTRY_UNKNOWN_SERVICE,
		REGISTRY_UNKNOWN_SERVICE_METHOD,
		SERVICE_UNSPECIFIED_ERROR,
		SERVICE_TEMPORARILY_UNAVAILABLE,
		SERVICE_ARGUMENT_COUNT_MISMATCH,
		SERVICE_ARGUMENT_TYPE_MISMATCH,
		SERVICE_DEPRECATED_USER_AGENT,
		GEOCODER_FAILED_TO_RESOLVE_ADDRESS,
		GEOCODER_FAILED_TO_RESOLVE_COORDINATE,
		GEOCODER_FAILED_TO_RESOLVE_ROUTE,
		VALIDATION_PHONENUMBER_INVALID_COUNTRY,
		VALIDATION_PHONENUMBER_TOO_LONG,
		VALIDATION_PHONENUMBER_TOO_SHORT,
		VALIDATION_PHONENUMBER_NOT_A_NUMBER,
		OBJECT_CONSTRAINT_VIOLATION,
		CONSTRAINT_VIOLATION_CONTACT_NOT_FREE,
		CONSTRAINT_VIOLATION_DURATION_NOT_SUFFICIENT,
		CONSTRAINT_VIOLATION_TIME_CONFLICT_WITH_EXISTING_INTENT,
		CONSTRAINT_VIOLATION_ORIGIN_AND_DESTINATION_IN_WALKING_DISTANCE,
		CONSTRAINT_VIOLATION_POI_INVALID,
		CONSTRAINT_VIOLATION_ROUNDTRIP_LEG_ORDER_INVALID,
		VALIDATION_PASSWORD_TOO_SHORT,
		VALIDATION_PASSWORD_TOO_LONG,
		VALIDATION_PASSWORD_INSUFFICIENT_DIGITS,
		VALIDATION_PASSWORD_INSUFFICIENT_SPECIAL_CHARACTERS,
		VALIDATION_PASSWORD_INSUFFICIENT_MIXED_CASE,
		NO_SITE_ASSIGNED,
		SITE_TOKEN_INVALID,
		CONSTRAINT_VIOLATION_DOC_INVALID_LANGUAGE,
		CONSTRAINT_VIOLATION_DOC_INVALID_FORMAT,
		CONSTRAINT_VIOLATION_DOC_INVALID_NAME,
		INTENT_QUEUED_FOR_PROCESSING,
		CONSTRAINT_VIOLATION_RRULE_INVALID_FORMAT,
		TIMEOUT,
		CONSTRAINT_VIOLATION_CAR_DEFAULT_CANNOT_BE_TEMPORARY,
		GBAAS_BLOCKED
	}
	
	public static enum AuthenticationRequired
	{
		TRUE,
		FALSE;
	}
	
	public static enum IsUpdate
	{
		TRUE,
		FALSE;
	}
	
	public static interface OnServerTaskCompleted<T extends ModelResponse>
	{
		void onServerTaskCompleted();
		T getResponse();
	}
	
	public static interface OnDownloadImageTaskCompleted
	{
		void onDownloadImageTaskCompleted(DrawableContainer drawable, ErrorCode code, JSONObject data);
	}
	
	/**
	 * Helper object that allows to define if a running server tasks got
	 * cancelled. This is especially useful while a data acquisition is running
	 * on a different thread.  
	 */
	public static interface CancellationCallback
	{
		/**
		 * Returns true if the current server task got cancelled and the running
		 * request should be aborted
		 */
		boolean isCancelled();
	}
	
	/**
	 * The running Context which was initialized while initializing this
	 * DataAccessor.
	 */
	protected Context mContext;
	
	protected DataAccessor(Context context)
	{
		mContext = context;
	}
	
	/**
	 * Releases the resources held by this accessor.
	 */
	public abstract void terminate();
	
	public abstract String getRedirectURL(AuthenticationRequired redirectRequired, String baseUrl);
	
	public abstract LoginResult login(String userName, char[] password);
	
	public abstract boolean isSessionTimedOut();
	
	public abstract void setAuthenticatedUser(ModelUser user);
	
	public abstract ModelUser getAccessorUser();
	
	public abstract String downloadText(String url, CancellationCallback callback) throws DataAccessorException;
	
	public abstract DrawableContainer downloadImage(String url, CancellationCallback callback) throws DataAccessorException;
	
	public abstract boolean uploadImage(String url, Bitmap bitmap, CancellationCallback callback);
	
	public abstract boolean hasOAuthCredentials();
	
	/**
	 * Polls the server for all personal data
	 * @throws DataAccessorException in case there is an error accessing the data
	 * @throws JSONException in case there is an error parsing new data items (data malformed)
	 * @throws IOException in case there is an error with our internet connection
	 */
	public abstract void getAllUserData(ModelBatchResponse response, 
			CancellationCallback cancellationCallback,
			Calendar start, Calendar end, Calendar modifiedTimeOfTrips) throws DataAccessorException, JSONException, IOException;
	
	/**
	 * Executes a blocking request for new driving instructions
	 */
	public abstract InfoToStop getDrivingInformation(double lastLat, double lastLng, double nextLat, double nextLng, Date lastLocationTime) throws DataAccessorException;
	
	/**
	 * Executes a blocking request to the webservice.
	 */
	public abstract void makeRequest(long timeoutMillis, boolean postRequest,
			long acceptedProcessingDelay, boolean authenticationRequired, String request, String contentType,
			Map<String, String[]> parameters,
			Object payload, ModelResponse response, CancellationCallback callback,
			String subService) throws DataAccessorException;
	
	/**
	 * Returns the ErrorCode of a given JSONObject.
	 */
	public static ErrorCode getErrorCode(JSONObject jsonObj)
	{
		try
		{
			// isNull is true both when "error" is absent and when it holds JSON null. Either case,
			// like a null jsonObj, yields APP_NONE.
			if (jsonObj != null && jsonObj.isNull("error") == false)
			{
				JSONObject error = jsonObj.getJSONObject("error");
				String errorCodeString = error.getString("messageId");
				// valueOf is exact and case-sensitive. An id with no matching constant throws
				// IllegalArgumentException, which the catch below maps to
				// SERVICE_UNSPECIFIED_ERROR.
				return ErrorCode.valueOf(errorCodeString);
			}
		}
		catch (JSONException e)
		{
			// Reached when "error" is not an object or lacks a string "messageId". jsonObj is
			// non-null here because the throwing calls sit inside the null check.
			Logger.e(DataAccessor.class, "Error while parsing error code from JSON: " + jsonObj.toString(), e);
			return ErrorCode.APP_FORMAT;
		}
		catch (IllegalArgumentException e)
		{
			Logger.e(DataAccessor.class, "Unknown error code in JSON: " + jsonObj.toString(), e);
			return ErrorCode.SERVICE_UNSPECIFIED_ERROR;
		}
		
		return ErrorCode.APP_NONE;
	}
	
	/**
	 * Returns all constraint violations that are set for the given JSONObject.
	 */
	public static Set<String> getConstraintViolationDetails(JSONObject jsonObj)
	{
		// The result is never null. It is empty when there is no error, when the code is not
		// OBJECT_CONSTRAINT_VIOLATION, or when "jsonDetail" is missing. Identical strings from
		// different entries collapse into one.
		Set<String> result = new HashSet<String>();
		try
		{
			if (jsonObj != null && jsonObj.isNull("error") == false)
			{
				JSONObject error = jsonObj.getJSONObject("error");
				String errorCodeString = error.getString("messageId");
				// This uses the same valueOf lookup as getErrorCode. An unknown id throws
				// IllegalArgumentException, which the catch below turns into an empty set.
				if (ErrorCode.valueOf(errorCodeString) == ErrorCode.OBJECT_CONSTRAINT_VIOLATION)
				{
					JSONArray errorList = error.optJSONArray("jsonDetail");
					if (errorList != null)
					{
						for (int i = 0; i < errorList.length(); i++)
						{
							// This throws if an entry is not an object or lacks one of the three
							// fixed keys. The catch then ends parsing, so strings added from
							// earlier entries are kept and a partly filled set is returned.
							JSONObject e = errorList.getJSONObject(i);
							String object = e.getString("object");
							String field = e.getString("field");
							String constraint = e.getString("constraint");
							
							// Each entry yields "object.field:" plus a suffix. For
							// {"object":"Trip","field":"seats","constraint":"Min","value":3} the
							// set gains "Trip.seats:value" and "Trip.seats:Min".
							String message = object + "." + field + ":";
							
							@SuppressWarnings("unchecked")
							Iterator<String> it = e.keys();
							while (it.hasNext())
							{
								String key = it.next();
								// Every key besides the three fixed ones is added by name only,
								// and its value is not read.
								if ("object".equals(key) == false
										&& "field".equals(key) == false
										&& "constraint".equals(key) == false)
								{
									result.add(message + key);
								}
							}
							result.add(message + constraint);
						}
					}
				}
			}
		}
		catch (JSONException e)
		{
			Logger.e(DataAccessor.class, "Error while parsing error code from JSON: " + jsonObj.toString(), e);
		}
		catch (IllegalArgumentException e)
		{
			Logger.e(DataAccessor.class, "Unknown error code in JSON: " + jsonObj.toString(), e);
		}
		return result;
	}
	
}
