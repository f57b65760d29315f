/*
 * Provides the app's remote data access over HTTP with JSON bodies and leaves the raw transport to
 * subclasses, which implement executeHttpRequest, setRequestHeader, hasCookie and clearCookies. A
 * typical call runs makeRequest, then assertSecuritySessionAndCSRFToken, serverRequest,
 * executeHttpRequestInternal and finally the subclass transport, which receives its common headers
 * from enrichRequest. handleErrors then re-authenticates or refetches the CSRF token and repeats
 * the call once. OAuth tokens live both in memory and in the Security store, and loadOAuthTokens
 * keeps the two in step. The session timestamp, the extra header map and the connection counters
 * are shared by every request made through one instance.
 */
package com.sap.twogoandroid.content;

import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.util.JsonReader;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.os.LocationUtil;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.TwoGoBaseActivity;
import com.sap.twogoandroid.gcm.GCMHelper;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.DrawableContainer;
import com.sap.twogoandroid.misc.InfoToStop;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.misc.PerformanceRecorder;
import com.sap.twogoandroid.misc.Security;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelAuthenticationResult;
import com.sap.twogoandroid.model.ModelBatchResponse;
import com.sap.twogoandroid.model.ModelCSRFResult;
import com.sap.twogoandroid.model.ModelCampaignContent;
import com.sap.twogoandroid.model.ModelError;
import com.sap.twogoandroid.model.ModelInfoToStop;
import com.sap.twogoandroid.model.ModelJSONResponse;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelResponse;
import com.sap.twogoandroid.model.ModelUser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * common HTTP JSON remote data access functions
 */
@SuppressLint("NewApi")
public abstract class AbstractDataAccessorHttp extends DataAccessor {
	/**
	 * When true, downloadText and downloadImage refuse any URL that isTwoGoBackendURL rejects and
	 * throw APP_NETWORK before opening a connection; backend URLs are never affected.
	 */
	public static boolean IGNORE_NON_TWOGO_CONTENT = false;


	/**
	 * For unit testing: Set this to fake latitude for natural geographic search
	 */
	public static Double TEST_LATITUDE=null;
	/**
	 * For unit testing: Set this to fake longitude for natural geographic search
	 */
	public static Double TEST_LONGITUDE=null;

	/**
	 * assertSecuritySessionAndCSRFToken checks for this cookie through hasCookie; if it is
	 * missing, the stored CSRF token is reset and fetched again even when a token value is still
	 * held.
	 */
	protected static final String	CSRF_COOKIE_NAME = "SAP_SECID_2GO_000";
	/**
	 * Responses from backend URLs must carry this header with the matching value as the first
	 * entry, otherwise executeHttpRequestInternal throws WrongVendorError.
	 */
	public static final String VENDOR_HEADER_NAME = "X-Vendor";
	public static final String VENDOR_HEADER_VALUE_SAP = "SAP";
	public static final String TRACE_SQL_HEADER_NAME = "X-Trace-SQL";
	public static final String TRACE_SQL_HEADER_VALUE = Boolean.toString(false);
	private static final String PRETTIFY_HEADER_NAME = "X-Prettify-JSON";
	private static final String PRETTIFY_HEADER_VALUE = "false";
	protected static final boolean TRACE_SQL = false;
	/**
	 * This header is sent with the value "Fetch" on login and token-fetch requests to ask for a
	 * new token, and with the stored token on all other backend requests; a token returned in it
	 * is stored for one hour.
	 */
	public static final String CSRF_TOKEN_HEADER_NAME = "X-CSRF-Token";
	private static final String CSRF_TOKEN_HEADER_VALUE = "Fetch";
	private static final String PERFORMANCE_RECORDING_HEADER_NAME = "X-PerformanceRecording";
	private static final String PERFORMANCE_RECORDING_HEADER_VALUE = "nano";
	public static final String BATCH_SERVICE_NAME = "Batch";
	public static final String BATCH_SERVICE_METHOD = "execute";
	/**
	 * When non-null, getStringFromStream and the non-test parsing path of serverRequest ignore the
	 * server body and parse the synthetic error JSON built by getSimulatedError instead.
	 */
	public static final ErrorCode SIMULATED_ERROR_CODE = null; // Set to the error code which should be simulated or null to switch back to real backend access
	/**
	 * Makes enrichRequest add "Accept-Encoding: gzip" to every request, backend or not.
	 */
	private static final boolean REQUEST_ZIPPED_RESPONSE=true;
	/**
	 * Hook applied to each URL in executeHttpRequestInternal before the transport is called, so
	 * every request path, including OAuth and image calls, passes through it.
	 */
	public interface URLChanger {
		String changeURL(String oldURL);
	}
	public static final URLChanger URL_CHANGER = null; // Set a changer instance for testing or null for normal production usage 

	/**
	 * These codes are handed to the transport through toSet as the statuses that count as success
	 * for a given call, e.g. getRedirectURL accepts 200, 301, 302 and 404.
	 */
	public static final int HTTP_OK = 200;
	public static final int HTTP_NO_CONTENT = 204;
	public static final int HTTP_NOT_FOUND = 404;
	public static final int HTTP_GBAAS_BLOCKED = 451;
	public static final int HTTP_TEMP_REDIRECT = 302;
	public static final int HTTP_PERM_REDIRECT = 301;
	public static final int HTTP_SERVICE_UNAVAILABLE = 503;
	/**
	 * The Apache client is picked only below API level 11 (HONEYCOMB); the one-argument factory
	 * uses this flag.
	 */
	private final static boolean useApacheHttpClient = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB;
	/**
	 * Computed once when the class loads, from the Build fields of the running device.
	 */
	public static final boolean isEmulator = isEmulator();

	/**
	 * executeHttpRequestInternal increments the first counter before each transport call and the
	 * second in a finally block, so an equal pair means no transport call is running; e.g. 5
	 * opened and 4 closed makes isBackendCallActive return true.
	 */
	private static final AtomicLong CONNECTIONS_OPENED = new AtomicLong(0);
	private static final AtomicLong CONNECTIONS_CLOSED = new AtomicLong(0);

	/** Creates a data accessor, using the Apache client on platforms before API level 11.
	 */
	public static DataAccessor getDataAccessor(final Context context, final Security security) {
		return getDataAccessor(context, security, useApacheHttpClient);
	}
	
	/**
	 * Transport-neutral result of one HTTP exchange. Callers in this class cast getData to String
	 * when they passed ignoreResponse=true and to InputStream when they passed false, and each
	 * caller calls disconnect in a finally block.
	 */
	protected interface Response {
		Object getData();
		List<String> getHeader(String name);
		void disconnect();
		
		long getDownloadedBytes();
		long getUploadedBytes();
		long getDownloadTime();
	}
	/** Creates a data accessor using the requested HTTP client.
	 */
	public static DataAccessor getDataAccessor(final Context context, final Security security, boolean useApacheNetworking) {
		// These JVM-wide properties are set again on every factory call and enable keep-alive with
		// a pool of up to 10 connections.
		System.setProperty("http.keepAlive", "true");
		System.setProperty("http.maxConnections", "10");
		
		return (useApacheNetworking ?
				new DataAccessorHttpApache(context, security) :
				new DataAccessorHttpURLConnection(context, security));
	}
	/** Detects an emulator by comparing {@link Build#MANUFACTURER} and {@link Build#MODEL} with known emulator values. */
	private static boolean isEmulator() {
		String manufacturer, device;
		manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).trim();
		for (String emuManuf : C.EMULATOR_MANUFACTURERS) {
			emuManuf = emuManuf.toLowerCase(Locale.ENGLISH).trim();
			if (manufacturer.contains(emuManuf) ) {
				return true;
			}
		}
		device = Build.MODEL.toLowerCase(Locale.ENGLISH).trim();
		for (String emuDev : C.EMULATOR_MODELS) {
			emuDev = emuDev.toLowerCase(Locale.ENGLISH).trim();
			if (device.contains(emuDev) ) {
				return true;
			}
		}
		return false;
	}
	
	
	
	/**
	 * JSON-RPC "id" used for the driving information request and for the whole user-data batch.
	 */
	private static final int DEFAULT_ID = 1;
	private Context mContext;
	private final Security mSecurity;
	
	/**
	 * In-memory copies of the OAuth tokens and their expirations in epoch milliseconds;
	 * loadOAuthTokens fills them lazily from mSecurity and authenticate overwrites them with fresh
	 * values.
	 */
	private String	mAccessToken = null;
	private Long	mAccessTokenExpiration = null;
	private String	mRefreshToken = null;
	private Long	mRefreshTokenExpiration = null;
	/**
	 * Set from the OAuth result or through setAuthenticatedUser, cleared before login and logout
	 * requests, and attached to every response object by serverRequest.
	 */
	private ModelUser mAuthenticatedUser;
	/**
	 * Extra headers that enrichRequest copies into every request; the CSRF entry is removed after
	 * token or authentication errors, the map is cleared on logout, and makeRequest uses it as the
	 * lock that serializes error recovery.
	 */
	protected final Map<String,String> headers = new ConcurrentHashMap<String,String>();
	/**
	 * Time in milliseconds of the last backend contact that counted as successful; 0 forces
	 * isSessionTimedOut to report true, so the next authenticated call re-authenticates.
	 */
	private long mLastSuccessfulServerAccess;
	/**
	 * Both are set in executeHttpRequestInternal; the update variant is set only for write
	 * requests and lets the getAllUserData callback cancel a read batch once a later write has
	 * started.
	 */
	private Date lastHttpRequest;
	private Date lastHttpUpdateRequest;
	/**
	 * Last location sent in the Geolocation header and when it was stored; getCurrentLocation
	 * treats it as stale after 30 seconds.
	 */
	private Location mCurrentLocation;
	private Long mCurrentLocationTimestamp;

	protected AbstractDataAccessorHttp(final Context context, Security security) {
		super(context);
		mContext = context;
		mSecurity = security;
	}
	
	
	/** Fetches a new CSRF token by calling the Echo service.
	 * @return <code>true</code> if this has been successful, otherwise <code>false</code>.
	 * @throw {@link DataAccessorException} on error.
	 */
	private synchronized boolean refetchToken() throws DataAccessorException {
		JSONArray params = new JSONArray();
		params.put("Fetch CSRF Token");
		ModelObjectResponse<ModelCSRFResult> response = new ModelObjectResponse<ModelCSRFResult>(ModelCSRFResult.class);

		// Arguments: id 0, no authentication, no processing delay, read access (so
		// lastHttpUpdateRequest is not touched), and fetchToken=true.
		serverRequest(0,false, 0,true, true,
				"Echo", "echo", null,
				params, response,
				null /*cancellationCallback*/);
		return response.errorCode == ErrorCode.APP_NONE;
	}
	
	/** Authenticates with the stored refresh token if there is no valid access token
	 * or if forceAuthentication is set.
	 * @return <code>true</code> if this has been successful, otherwise <code>false</code>.
	 * @throw {@link DataAccessorException} on error.
	 */
	private synchronized boolean authenticate(boolean forceAuthentication) throws DataAccessorException {
		boolean result = true;
		loadOAuthTokens(true);
		if (mAccessToken == null || forceAuthentication) {
			if (mRefreshToken == null) {
				throw new DataAccessorException(ErrorCode.AUTHENTICATION_REQUIRED, "OAuth tokens expired." );
			}
			result = authenticate(null, null, mRefreshToken);
		}
		return result;
	}
	
	/** Loads the OAuth tokens from the secure storage if not yet loaded, optionally dropping expired ones. */
	private synchronized void loadOAuthTokens(boolean ignoreExpiredTokens) {
		if (mRefreshToken == null) {
			char[] refreshToken = mSecurity.getOAuthRefreshToken();
			if (refreshToken != null) {
				mRefreshToken = new String(refreshToken);
				mRefreshTokenExpiration = mSecurity.getOAuthRefreshTokenExpiration();
			}
		}
		// Example: expiration 1000 and current time 2000 means the token is expired, so the token
		// and its expiration are cleared together.
		if (ignoreExpiredTokens && isExpired(mRefreshTokenExpiration)) {
			mRefreshToken = null;
			mRefreshTokenExpiration = null;
		}
		if (mAccessToken == null) {
			char[] accessToken = mSecurity.getOAuthAccessToken();
			if (accessToken != null) {
				mAccessToken = new String(accessToken);
				mAccessTokenExpiration = mSecurity.getOAuthAccessTokenExpiration();
			}
		}
		if (ignoreExpiredTokens && isExpired(mAccessTokenExpiration)) {
			mAccessToken = null;
			mAccessTokenExpiration = null;
		}
	}
	
	/**
	 * A null expiration counts as never expiring, and the token is expired only once the current
	 * time is strictly past the expiration.
	 */
	private boolean isExpired(Long expiration) {
		return expiration != null && System.currentTimeMillis() > expiration;
	}
	
	@Override
	public void setAuthenticatedUser(ModelUser user) {
		mAuthenticatedUser = user;
	}
	
	/** Requests the given URL without following redirects and returns the first Location header, if any. */
	@Override
	public String getRedirectURL(AuthenticationRequired requiresAuthentication, String originalURL) throws DataAccessorException {
		String redirectURL = null;
		try {
			long timestamp = System.currentTimeMillis();
			Response response = null;
			try {
				// A GET request (needsPost=false) with ignoreResponse=true, so the body arrives as
				// a String. Listing 301, 302 and 404 as success codes keeps redirects and missing
				// pages from being treated as errors, so their Location header can be read.
				response = executeHttpRequestInternal(false, false, originalURL, null, null, "text/html;charset=utf-8",
						requiresAuthentication == AuthenticationRequired.TRUE, 0,
						false, false, false, true,
						null,
						toSet(HTTP_OK, HTTP_TEMP_REDIRECT, HTTP_PERM_REDIRECT, HTTP_NOT_FOUND));
				List<String> locationHeaders = response.getHeader("Location");
				if (locationHeaders.size() > 0) {
					redirectURL = locationHeaders.get(0);
				}
			} finally {
				if (response != null) {
					response.disconnect();
				}
			}
			long time_w = System.currentTimeMillis() - timestamp;
			// Recording happens only when the elapsed time is positive and recording is enabled;
			// the payload size is measured as UTF-8 bytes.
			if (time_w > 0 && mSecurity.isPerformanceRecordingEnabled()) {
				String payload = (String) response.getData();
				PerformanceRecorder.getInstance().addInterval("Redirect", time_w,
						response.getDownloadTime(),
						response.getUploadedBytes(),
						response.getDownloadedBytes(),
						payload.getBytes("UTF-8").length,
						null, null, null);
			}
		} catch (Exception ex) {
			// handleHttpRequestException throws in every branch, so the return below is reached
			// only when the request succeeds.
			handleHttpRequestException("getRedirectURL", originalURL, ex, null);
		}
		return redirectURL;
	}
	
	
	/** Authenticates with the given user credentials or, if none are given, with the given refresh token. */
	private synchronized boolean authenticate(String userName, final char[] password, final String refreshToken) throws DataAccessorException {
		boolean result = true;
		
		String url = mSecurity.getOAuthTokenURL();
		Response response = null;
		try {
			long timestamp = System.currentTimeMillis();

			StringBuilder payload = new StringBuilder();
			// Each value is URL-encoded as UTF-8, so characters such as '&' or '=' inside a secret
			// or password cannot break the form fields.
			payload.append("client_id=").append(URLEncoder.encode(C.ENVIRONMENT.oauthClientId, "UTF-8"));
			payload.append("&client_secret=").append(URLEncoder.encode(C.ENVIRONMENT.oauthClientSecret, "UTF-8"));
			payload.append("&redirect_uri=").append(URLEncoder.encode(C.ENVIRONMENT.oauthRedirectUri, "UTF-8"));
			
			// Password credentials win when both are present; login passes the username, the
			// password and the cached refresh token, so it always uses the password grant.
			if (userName != null && password != null) {
				payload.append("&grant_type=password");
				payload.append("&username=").append(URLEncoder.encode(userName, "UTF-8"));
				payload.append("&password=").append(URLEncoder.encode(new String(password), "UTF-8"));
			}
			else if (refreshToken != null) {
				// The username comes from storage so that setOAuthTokens below records the tokens
				// under the same account.
				userName = mSecurity.getTwoGoUsername();
				payload.append("&grant_type=" ).append("refresh_token");
				payload.append("&refresh_token=" ).append(URLEncoder.encode(refreshToken, "UTF-8"));
			}
			else {
				throw new DataAccessorException(ErrorCode.AUTHENTICATION_REQUIRED, "No credentials provided." );
			}
			
			//OAuth errors are returned as query parameters of the Location header
			try {
				// isUpdate=true marks this as a write; authenticationRequired and fetchToken make
				// enrichRequest attach any current bearer token and the CSRF Fetch header.
				// ignoreResponse=false delivers the body as an InputStream.
				response = executeHttpRequestInternal (true, true, url, payload.toString(),
						"application/json;charset=utf-8", "application/x-www-form-urlencoded;charset=utf-8", 
						true, 0,
						true, true, false, false,
						null,
						toSet(HTTP_OK, HTTP_TEMP_REDIRECT));
				List<String> locationHeaders = response.getHeader("Location");
				// Example: a Location of "cb?error=a&messageId=b" yields {error=a, messageId=b};
				// without a Location header the map is empty and no error is assumed.
				Map<String, String> parameters = getURLParameters(locationHeaders);
				
				String error = parameters.get("error");
				
				if (error != null) {
					ErrorCode errorCode = null;
					String messageId = parameters.get("messageId");
					if (messageId != null) {
						// A message id that C.getErrorCode cannot map, or a missing message id,
						// falls back to AUTHENTICATION_REQUIRED.
						errorCode = C.getErrorCode(messageId);
					}
					if (errorCode == null) {
						errorCode = ErrorCode.AUTHENTICATION_REQUIRED;
					}
					
					//clear credentials
					mSecurity.resetOAuthCredentials();
					
					throw new DataAccessorException(errorCode, parameters.get("error_description"));
				}

				JsonReader reader;
				// The test path reads the whole body once because the stream cannot be consumed
				// twice; only the field names are logged.
				if (AppGlobal._isTest && !mSecurity.isPerformanceRecordingEnabled()) {
					String strResponse = getStringFromStream(((InputStream)response.getData()));
					//use StringReader because JsonReader can only read from one single location
					JSONObject jsonResponse = new JSONObject(strResponse);
					//the response holds the OAuth tokens, so only its field names are logged
					Logger.i(getClass(), "Got  JSON: authenticate(): fields " + jsonResponse.names());
					reader = new JsonReader(new BufferedReader(new StringReader(strResponse)));
				} else {
					reader = new JsonReader(new BufferedReader(new InputStreamReader((InputStream)response.getData()) ) );
				}
				// A null parse result leaves the tokens untouched, yet the call still counts as a
				// successful server access below.
				ModelAuthenticationResult modelAuthResult = ModelAuthenticationResult.parse(reader, null);
				if (modelAuthResult != null) {
					//clear credentials
					mSecurity.resetOAuthCredentials();
					mAuthenticatedUser = null;
					
					String newAccessToken   = modelAuthResult.accessToken;
					String newRefreshToken  = modelAuthResult.refreshToken;
					// Expirations are computed from the timestamp taken before the request was
					// sent, so network latency shortens the computed lifetime and never extends
					// it.
					long accessTokenExpiration = modelAuthResult.getAccessTokenExpiration(timestamp);
					long refreshTokenExpiration = modelAuthResult.getRefreshTokenExpiration(timestamp);
					mSecurity.setOAuthTokens(userName, newAccessToken, accessTokenExpiration, newRefreshToken, refreshTokenExpiration);
					mAccessToken = newAccessToken;
					mAccessTokenExpiration = accessTokenExpiration;
					mRefreshToken = newRefreshToken;
					mRefreshTokenExpiration = refreshTokenExpiration;
					
					mAuthenticatedUser = modelAuthResult.user;
					
					String csrfToken = modelAuthResult.getCSRFToken();
					if (csrfToken != null) {
						// The CSRF token is stored as valid for 3600000 ms, i.e. one hour from the
						// start of the request.
						mSecurity.setCSRFToken(csrfToken, timestamp + 3600000L);
					}
				}
				
				mLastSuccessfulServerAccess = timestamp;

				long time = System.currentTimeMillis() - timestamp;
				if (time > 0 && mSecurity.isPerformanceRecordingEnabled()) {
					PerformanceRecorder.getInstance().addInterval("OAuth", time, response.getDownloadTime(), 
							response.getUploadedBytes(),
							response.getDownloadedBytes(),
							ModelResponse.getObjectSize(modelAuthResult),
							null, null,null);
				}
				
			} finally {
				if (response != null) {
					response.disconnect();
				}
			}
		} catch (Exception ex) {
			handleHttpRequestException("authenticate", url, ex, null);
			result = false;
		}
		return result;
	}
	
	/**
	 * Maps a failure to a DataAccessorException and throws in every branch. The order matters:
	 * SocketTimeoutException, EOFException and SocketException are all IOException subclasses, and
	 * SocketTimeoutException is also an InterruptedIOException, so each specific case must be
	 * tested before the general ones that would catch it.
	 */
	private void handleHttpRequestException( String methodName, String url, Exception ex, CancellationCallback cb) throws DataAccessorException {
		if (ex instanceof JSONException) {
			String msg = ex.getMessage() + "\n" + url;
			Logger.e(getClass(), "serverRequest: json error: " + msg, ex);
			throw new DataAccessorException(ErrorCode.APP_FORMAT, msg, ex);
		} else if (ex instanceof SocketTimeoutException)  {
			String msg = ex.getMessage() + "\n" + url;
			Logger.e(getClass(), methodName+": timeout error: " + msg, ex);
			throw new DataAccessorException(ErrorCode.APP_NETWORK_TIMEOUT, msg, ex);
		} else if (ex instanceof SocketException)  {
			String msg = ex.getMessage() + "\n" + url;
			Logger.e(getClass(), methodName+": timeout error: " + msg, ex);
			throw new DataAccessorException(ErrorCode.APP_NETWORK_TIMEOUT, msg, ex);
		} else if (ex instanceof NetworkErrorException) {
			String msg = ex.getMessage() + "\n" + url;
			Logger.e(getClass(), methodName+": network error: " + msg, ex);
			throw new DataAccessorException(ErrorCode.APP_NETWORK, msg, ex);
		} else if (ex instanceof EOFException) {
			String msg = ex.getMessage() + "\n" + url;
			Logger.e(getClass(), methodName+": eof error: " + msg, ex);
			// An end-of-stream is reported as a cancellation rather than as a network error.
			throw new DataAccessorException(ErrorCode.APP_NETWORK_CANCELLED, msg, ex);
		} else if (ex instanceof InterruptedIOException) {
			// Cancelled by callback
			String msg = ex.getMessage() + "\n" + url;
			throw new DataAccessorException(ErrorCode.APP_NETWORK_CANCELLED, msg, ex);
		} else if (ex instanceof IOException) {
			String msg = ex.getMessage() + "\n" + url;
			// A plain IOException counts as a cancellation only when the caller's callback reports
			// that it was cancelled; otherwise it is logged and reported as APP_NETWORK.
			if (cb != null && cb.isCancelled()) {
				throw new DataAccessorException(ErrorCode.APP_NETWORK_CANCELLED, msg, ex);
			} else {
				Logger.e(getClass(), methodName+": IO error: " + msg, ex);
				throw new DataAccessorException(ErrorCode.APP_NETWORK, msg);
			}
		} else if (ex instanceof DataAccessorException) {
			// Rethrown unchanged so that the error code it carries reaches the caller.
			throw (DataAccessorException)ex;
		} else {
			String msg = ex.getMessage() + "\n" + url;
			Logger.e(getClass(), methodName+": unexpected error: " + msg, ex);
			throw new DataAccessorException(ErrorCode.APP_NETWORK, msg, ex);
		}
	}
	
	/** Returns a set holding all the arguments. */
	private Set<Integer> toSet (Integer ...statusodes) {
		// A HashSet, so duplicate codes collapse; an empty argument list gives an empty set.
		Set<Integer> set = new HashSet<Integer>();
		for (Integer code: statusodes) {
			set.add(code);
		}
		return set;
	}
	
	/** builds a {@link java.util.Map} from the
	 * query parameters in a list of given urls.
	 */
	private Map<String, String> getURLParameters(List<String> locations) throws Exception {
		Map<String, String> result = new HashMap<String, String>();
		if (locations != null && !locations.isEmpty()) {
			for (String url: locations) {
				if (url == null) { continue; }
			
				StringTokenizer st = new StringTokenizer(url, "&?", false);
				while (st.hasMoreTokens()) {
					String curTok = st.nextToken().trim();
					if (!curTok.isEmpty()) {
						int i = curTok.indexOf('=');
						if (i != -1) {
							String curName = curTok.substring(0, i);
							String curVal = 
									URLDecoder.decode(curTok.substring(i + 1),"UTF-8");
							result.put(curName, curVal);
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Executes one synchronous JSON request to the backend.<br/>
	 * <br/>
	 * Errors returned by the backend are stored in the {@link ModelResponse}; on login they are thrown.<br/>
	 * <br/>
	 * @throws DataAccessorException on connection and JSON parsing errors.
	 */
	private void serverRequest (long id, boolean authenticationRequired, long acceptedProcessingDelay, boolean isReadAccess,
			boolean fetchToken,
			String service, String method, Map<String,String[]> templates,
			Object params, ModelResponse responseObject, CancellationCallback cancellationCallback) throws DataAccessorException
	{
		// Clearing the error first matters because handleErrors re-runs this method with the same
		// response object after recovery.
		responseObject.setError(null);
		boolean isLogin = ("Authentication".equals(service) && "login".equals(method));
		boolean isLogout = ("Authentication".equals(service) && "logout".equals(method));
		// Login and logout invalidate the cached user before the request, so a failed login leaves
		// no stale user behind.
		if (isLogin || isLogout) {
			mAuthenticatedUser = null;
		}		
		boolean isBatch = responseObject instanceof ModelBatchResponse;
		
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("method", method);
			json.put("params", params);
			//add the templates
			responseObject.addTemplates(json);
			if (templates != null && !templates.isEmpty()) {
				JSONObject jsonTemplates = new JSONObject();
				for (String className : templates.keySet()) {
					String[] templateAttrs = templates.get(className);
					if (templateAttrs != null) {
						jsonTemplates.put (className, JSONHelper.getJSONArray((Object[])templateAttrs));
					}
				}
				json.put("templates", jsonTemplates);
			}
			// Parallel processing is requested only for batches that do not write.
			if (isBatch && isReadAccess) {
				json.put("parallelProcessing", true);
			}
		} catch (JSONException ex) {
			Logger.e(getClass(), "serverRequest: invalid JSON params", ex);
			// Building the request JSON failed, so nothing is sent; the partly built JSON becomes
			// the error message.
			throw new DataAccessorException(ErrorCode.APP_FORMAT, json.toString());
		}
	
		responseObject.setAuthenticatedUser(mAuthenticatedUser);
		
	
		// The service name is appended directly to the backend URL, so the base URL must end where
		// a service name can follow.
		String url = mSecurity.getBackendURL() + service;
		Response response = null;
		long timestamp = System.currentTimeMillis();
		try {
			try {
				if (AppGlobal._isTest) {
					Logger.i(getClass(), "Sending  JSON: " + service + "." + method + "():\n" + json.toString(2));
				}

				// Every RPC is a POST; isUpdate is the inverse of isReadAccess, and only status
				// 200 is accepted.
				response = executeHttpRequestInternal(!isReadAccess, true, url, json, "application/json", "application/json;charset=utf-8",
						authenticationRequired, acceptedProcessingDelay, fetchToken, isLogin, isLogout, false, cancellationCallback, toSet(HTTP_OK));
				// ModelJSONResponse receives the raw reply as a JSONObject and skips streaming
				// parsing.
				if (responseObject instanceof ModelJSONResponse) {
					((ModelJSONResponse) responseObject).result = new JSONObject(getStringFromStream((InputStream) response.getData()));
				} else {
					JsonReader reader;
					if (AppGlobal._isTest && !mSecurity.isPerformanceRecordingEnabled()) {
						String strResponse = getStringFromStream((InputStream) response.getData());
						//use StringReader because JsonReader can only read from one single location
						JSONObject jsonResponse = new JSONObject(strResponse);
						Logger.i(getClass(), "Got  JSON: " + service + "." + method + "():\n" + jsonResponse.toString(2));
						reader = new JsonReader(new BufferedReader(new StringReader(strResponse)));
					} else {
						// A configured simulated error replaces the live stream only on this
						// non-test path.
						String sResult = getSimulatedError(SIMULATED_ERROR_CODE);
						if (sResult != null) {
							reader = new JsonReader(
									new BufferedReader(new StringReader(sResult)));
						} else {
							reader = new JsonReader(new BufferedReader(
									new InputStreamReader((InputStream) response
											.getData())));
						}
					}
					try {
						responseObject.parseResponse(reader);
					} catch (InterruptedIOException ioex) {
						String msg = ioex.getMessage() + "\n" + url;
						throw new DataAccessorException(ErrorCode.APP_NETWORK_CANCELLED, msg, ioex);
					}
				}
			} finally {
				if (response != null) {
					response.disconnect();
				}
			}
			long time_w = System.currentTimeMillis() - timestamp;
			String params_str = getArgumentString(isBatch, params);

			ModelError error = responseObject.getError();
	
			if (error != null) {
				ErrorCode errorCode = error.errorCode;
				
				// Token and authentication errors zero the success timestamp, so the next
				// authenticated call re-authenticates, and remove any extra CSRF header. Any other
				// backend error still proves the server was reached.
				switch (errorCode) {
					case SECURITY_CSRF_TOKEN_INVALID:
					case AUTHENTICATION_REQUIRED:
						mLastSuccessfulServerAccess = 0;
						headers.remove(CSRF_TOKEN_HEADER_NAME);
						break;
					default:
						mLastSuccessfulServerAccess = timestamp;
						break;
				}

				Logger.w(AbstractDataAccessorHttp.class, "serverRequest: error "	+ service + "." + method + ": " + params);
				Logger.w(AbstractDataAccessorHttp.class, "serverRequest: error " + error.errorCode.toString()	+ " / " + error.text);

				//on login the error is thrown, otherwise it is only returned to the caller
				if (isLogin) {
					// Only login throws here; other callers inspect the error in responseObject,
					// and makeRequest then passes it to handleErrors.
					throw new DataAccessorException(responseObject);
				}
			} else {
				mLastSuccessfulServerAccess = timestamp;
				if (responseObject.isDeprecated) {
					final String msg = "App is using deprecated service method: "
							+ service + "." + method + "(" + params_str + ")";
					Logger.w(getClass(), msg);
					if (Misc.isDebugVersion()) {
						Misc.traceToFile(msg);
					}
				}
				// This cast requires callers that pass fetchToken=true, or a login call, to supply
				// a ModelObjectResponse of ModelCSRFResult, as refetchToken does. A reply without
				// a token is turned into AUTHORISATION_NO_ACCESS.
				if (isLogin || fetchToken) {
					ModelCSRFResult csrfToken = ((ModelObjectResponse<ModelCSRFResult>) responseObject).result; 
					if (responseObject.errorCode == ErrorCode.APP_NONE) {
						if (csrfToken.csrfToken != null) {
							mSecurity.setCSRFToken(csrfToken.csrfToken, timestamp + 3600000L);
						} else {
							responseObject.errorCode = ErrorCode.AUTHORISATION_NO_ACCESS;
						}
					}
				}
				
				// Server timings arrive in nanoseconds and are rounded to milliseconds: 2,500,000
				// ns becomes Math.round(2.5) = 3 ms.
				if (time_w > 0 && responseObject.performanceRecording != null) {
					PerformanceRecorder.getInstance().addInterval(
							service + "." + method + "(" + params_str + ")",
							time_w, 
							response.getDownloadTime(),
							response.getUploadedBytes(),
							response.getDownloadedBytes(),
							responseObject.getSize(),
							Math.round(((double)responseObject.performanceRecording.serverTime)/1e6d),
							responseObject.performanceRecording.getPersistenceCount(),
							Math.round(((double)responseObject.performanceRecording.getPersistenceTime())/1e6d));
					Misc.traceToFile(service+"_"+method+".txt", responseObject.performanceRecording.getTree());
				}
			}
			// Sub-responses are matched to the request array by index, so response i is assumed to
			// answer params entry i.
			if (isBatch) {
				ModelBatchResponse batchResponse = (ModelBatchResponse) responseObject;
				JSONArray paramArray = (JSONArray) params;
				for (int i = 0; i < batchResponse.responses.size(); i++) {
					if (batchResponse.responses.get(i).isDeprecated) {
						JSONObject obj = paramArray.getJSONObject(i);
						String ser = obj.getString("service");
						String met = obj.getString("method");
						Object par = obj.get("params");
						String pars = "N/A";
						if (par instanceof JSONArray) {
							pars = Integer.toString(((JSONArray) par).length());
						}
						final String msg = "App is using deprecated service method: "
								+ ser + "." + met + "(" + pars + ")";
						Logger.w(getClass(), msg);
						if (Misc.isDebugVersion()) {
							Misc.traceToFile(msg);
						}
					}
				}
			}
		} catch (Exception ex) {
			// The finally block clears the extra headers and cookies on logout even when the
			// request fails.
			handleHttpRequestException("serverRequest", url, ex, cancellationCallback);
		} finally {
			if (isLogout) {
				headers.clear();
				clearCookies();
			}
		}
	}
	/**
	 * Builds a short label for logging and recording. For a batch it joins
	 * "service.method(argCount)" with '/', e.g. "User.findByLogonName(1)/Car.findByLogonName(1)";
	 * for a plain array of three parameters it gives "3"; anything else gives "N/A".
	 */
	private String getArgumentString(boolean isBatch, Object params) throws JSONException {
		String params_str = "N/A";
		if (isBatch) {
			if (params instanceof JSONArray) {
				StringBuilder sb = new StringBuilder();
				JSONArray paramArray = (JSONArray) params;
				for (int i = 0; i < paramArray.length(); i++) {
					JSONObject obj = paramArray.getJSONObject(i);
					String ser = obj.getString("service");
					String met = obj.getString("method");
					Object par = obj.get("params");
					String pars = "N/A";
					if (par instanceof JSONArray) {
						pars = Integer.toString(((JSONArray) par).length());
					}
					if (sb.length() > 0) {
						sb.append("/");
					}
					sb.append(ser);
					sb.append(".");
					sb.append(met);
					sb.append("(");
					sb.append(pars);
					sb.append(")");
				}
				params_str = sb.toString();
			}
		} else {
			if (params instanceof JSONArray) {
				params_str = Integer.toString(((JSONArray) params).length());
			}
		}
		return params_str;
	}
	protected abstract void setRequestHeader(Object request, String name, String value);
	protected abstract boolean hasCookie(String name);
	protected abstract void clearCookies();
	protected abstract Response executeHttpRequest(boolean needsPost, String urlString, Object params, String accept, String contentTypeHeader, boolean authenticationRequired, long acceptedProcessingDelay, boolean fetchToken, boolean isLogin, boolean isLogout, boolean ignoreResponse,
			CancellationCallback callback,
			Set<Integer> successCodes) throws Exception;
	/**
	 * Wraps every transport call: it applies URL_CHANGER, installs a default timeout callback,
	 * records request times and connection counts, checks the vendor header on backend replies and
	 * stores any CSRF token the server returns.
	 */
	protected Response executeHttpRequestInternal(boolean isUpdate, boolean needsPost, String urlString, Object params, String accept, String contentTypeHeader, boolean authenticationRequired, long acceptedProcessingDelay, boolean fetchToken, boolean isLogin, boolean isLogout, boolean ignoreResponse,
			CancellationCallback callback,
			Set<Integer> successCodes) throws Exception
	{
		if (URL_CHANGER != null) {
			urlString = URL_CHANGER.changeURL(urlString);
		}
		// Without a caller callback, the request is cancelled once it has been open one second
		// longer than C.HTTP_TIMEOUT, measured from this call.
		if (callback == null) {
			final long now = System.currentTimeMillis();
			callback = new CancellationCallback() {
				@Override
				public boolean isCancelled() {
					boolean result = (System.currentTimeMillis() - now) > C.HTTP_TIMEOUT + 1000;
					if (result) {
						Logger.e(getClass(), "Interrupting HTTP connection which is open for more than " + (C.HTTP_TIMEOUT + 1000 ) + "ms");
					}
					return result;
				}
			};
		}
		long timestamp = System.currentTimeMillis();
		Response response;
		try {
			// The request times are set before sending, so a write that has just started already
			// cancels the read batch callback of getAllUserData.
			lastHttpRequest = new Date();
			if (isUpdate) {
				lastHttpUpdateRequest = lastHttpRequest;
			}
			
			// The open count rises before the transport call and the close count rises in the
			// finally block, so the two counters stay balanced whether the call returns or throws.
			CONNECTIONS_OPENED.incrementAndGet();
			
			response = executeHttpRequest(needsPost, urlString, params, accept, contentTypeHeader, authenticationRequired, acceptedProcessingDelay, fetchToken, isLogin, isLogout, ignoreResponse, callback, successCodes);

			List<String> vendor = response.getHeader("X-Vendor");

			// A missing header, an empty list or a first value other than the expected one all
			// fail the check; URLs that are not backend URLs are exempt.
			if (mSecurity.isTwoGoBackendURL(urlString) && (vendor == null || (vendor.size()==0 || !"SAP".equals(vendor.get(0))))) {
				throw new WrongVendorError("Vendor is not SAP");
			}

			// A token in any response, including a response from a URL that is not a backend URL,
			// replaces the stored CSRF token with one hour of validity.
			List<String> tokens = response.getHeader("X-CSRF-Token");
			if (tokens != null && tokens.size() > 0) {
				String csrfToken = tokens.get(0);
				mSecurity.setCSRFToken(csrfToken, timestamp + 3600000L);
			}
		} finally {
			CONNECTIONS_CLOSED.incrementAndGet();
		}
		return response;
	}
	/**
	 * Returns {wall, count, time}. Slot 0 holds the wall time of a nested "performanceRecording"
	 * object. count is the number of delete, find or persist labels in the tree, and time sums the
	 * wall times of all "DataAccessor." labels. Example: a find child (wall 5) with a persist
	 * grandchild (wall 2) gives count 2 and time 7.
	 */
	private long[] getPerformanceDetails (JSONObject performanceRecording) throws JSONException {
		long[] result;
		JSONObject pr = performanceRecording.optJSONObject("performanceRecording");
		if (pr != null) {
			long wall = pr.getLong("wall");
			result = getPerformanceDetails(pr);
			result[0] = wall;
		} else {
			if (performanceRecording.has("children")) {
				long count = 0;
				long time = 0;
				JSONArray children = performanceRecording.getJSONArray("children");
				for (int i = 0; i < children.length(); i++) {
					JSONObject child = children.getJSONObject(i);
					String label = child.getString("label");
					if (label.startsWith("DataAccessor.delete") ||
							label.startsWith("DataAccessor.find") ||
							label.startsWith("DataAccessor.persist")) {
						count++;
					}
					if (label.startsWith("DataAccessor.")) {
						long wall = child.getLong("wall");
						time += wall;
					}
					long[] t = getPerformanceDetails(child);
					count += t[1];
					time += t[2];
				}
				result = new long[]{0, count, time};
			} else {
				result = new long[]{0, 0, 0};
			}
		}
		return result;
	}
	/**
	 * Appends one line per entry with a positive wall time, right-aligned to six characters
	 * followed by two dots per depth level. Example: wall 42 at depth 1 gives "    42ms ..label".
	 * Entries without a positive wall time print nothing, but their children are still visited one
	 * level deeper.
	 */
	private void processEntry(StringBuilder sb, int indentation, JSONObject entry) throws JSONException {
		String label = entry.optString("label", "N/A");
		long wall = entry.optLong("wall", -1);
		if (wall > 0) {
			String wall_str = Long.toString(wall);
			if (wall_str.length() < 6) {
				sb.append("      ".substring(0, 6 - wall_str.length()) + wall_str);
			} else {
				sb.append(wall_str);
			}
			sb.append("ms ");
			for (int i = 0; i < indentation; i++) {
				sb.append("..");
			}
			sb.append(label);
			sb.append("\r\n");
		}
		JSONArray children = entry.optJSONArray("children");
		if (children != null) {
			for (int i = 0; i < children.length(); i++) {
				JSONObject child = children.getJSONObject(i);
				processEntry(sb, indentation + 1, child);
			}
		}
	}
	@Override
	public boolean isSessionTimedOut() {
		// the session counts as timed out 1200 seconds after the last successful call
		return (System.currentTimeMillis() - mLastSuccessfulServerAccess)/1000 > 1200L;
	}
	
	/** Check security session and CSRF token before executing a backend call */
	private synchronized void assertSecuritySessionAndCSRFToken (boolean authenticationRequired) {
		if (authenticationRequired && isSessionTimedOut()) {
			authenticate(mAuthenticatedUser == null);
		}
		if (mSecurity.getCSRFToken() == null || !hasCookie(CSRF_COOKIE_NAME)) {
			mSecurity.resetCSRFToken();
			refetchToken();
		}
	}
	
	/**  See {@link #serverRequest}. */
	@Override
	public final void makeRequest (final long id, boolean authenticationRequired, long acceptedProcessingDelay, boolean isReadAccess,
			final String service, final String method, Map<String,String[]> templates,
			final Object params, ModelResponse responseObject,
			CancellationCallback cancellationCallback, String callstack) throws DataAccessorException
	{
		boolean isLogout = ("Authentication".equals(service) && "logout".equals(method));
		if (!isLogout) {
			assertSecuritySessionAndCSRFToken(authenticationRequired);
		}
		serverRequest(id, authenticationRequired, 0, isReadAccess, false, service, method, templates, params, responseObject, cancellationCallback);
		try {
			if (responseObject instanceof ModelBatchResponse && responseObject.getError() == null) {
				//handle errors first on the sub response level
				ModelBatchResponse batchResponse = (ModelBatchResponse)responseObject;
				for (int i = 0 ; i < batchResponse.responses.size(); i++) {
					ModelResponse response = batchResponse.responses.get(i);
					ModelError error = response.getError();
					if (error != null) {
						JSONObject request = ((JSONArray)params).getJSONObject(i);
						switch(error.errorCode) {
						// A sub-response can carry an error object with APP_NONE, which needs no
						// handling.
						case APP_NONE:
							break;
						case SECURITY_CSRF_TOKEN_INVALID:
						case AUTHENTICATION_REQUIRED:
						case SECURITY_CSRF_TOKEN_EXPIRED:
						case SERVICE_DEPRECATED_USER_AGENT:
						case SERVICE_TEMPORARILY_UNAVAILABLE:
						case SERVICE_UNSPECIFIED_ERROR:
						case SERVICE_ARGUMENT_COUNT_MISMATCH:
						case SERVICE_ARGUMENT_TYPE_MISMATCH:
						case AUTHORISATION_NO_ACCESS:
						case AUTHORISATION_PASSWORD_EXPIRED:
						case AUTHORISATION_PASSWORD_IDLE_TIME_EXCEEDED:
						case AUTHORISATION_PASSWORD_INVALID:
						case AUTHORISATION_PASSWORD_LOCKED:
						case AUTHORISATION_PASSWORD_RESET_LIMIT_EXCEEDED:
						case AUTHORISATION_USER_LOCKED:
						case LEGAL_NEW_TOU_AVAILABLE:
						case SECURITY_PRIMARY_EMAIL_NOT_VERIFIED:
						case VERIFICATION_NO_VERIFICATION_PENDING:
							//move up the error to apply the error handling below
							//parsing is done on sub request level
							//errors are moved to upper level
							responseObject.setError(error);
							break;
						default:
							//handle errors specific to one sub request
							handleErrors(request.getLong("id"), authenticationRequired, acceptedProcessingDelay, isReadAccess,
									request.getString("service"), request.getString("method"), 
									templates, request.get("params"), response, cancellationCallback, callstack, true);
							break;
						}
						// The scan stops at the first sub-response that still has an error, so
						// later sub-responses are not inspected.
						if (response.getError() != null) {
							//in case of error break the loop because the BatchResponse has errors
							break;
						}
					}
				}
			}
			if (responseObject.getError() != null) {
				//synchronize all calls to backend
				//handle errors only for new calls
				synchronized(headers) {
					handleErrors(id, authenticationRequired, acceptedProcessingDelay, isReadAccess,
							service, method, 
							templates, params, responseObject, cancellationCallback, callstack, true);
				}
			}
		} catch (JSONException ex) {
			Logger.e(getClass(), "makeRequest: json error", ex);
			throw new DataAccessorException(ErrorCode.APP_FORMAT, ex.getMessage(), ex);
		}
	}
	/** See {@link com.sap.twogoandroid.content.DataAccessor#getAccessorUser()} */
	@Override
	public ModelUser getAccessorUser() {
		return mAuthenticatedUser;
	}
	
	//handles errors in batches as well as in "normal" calls
	//on the first run, security errors are recovered once by re-authenticating and repeating the call
	private void handleErrors(long id, boolean authenticationRequired, long acceptedProcessingDelay, boolean isReadAccess,
			String service, String method, 
			Map<String,String[]> templates, Object params, ModelResponse response, 
			CancellationCallback cancellationCallback, String callstack, boolean firstRun) throws DataAccessorException, JSONException {

		//store error code and error
		//because it may be reset while re-running the calls
		ErrorCode errorCode = response.errorCode;
		ModelError error = response.getError();
		// Logging happens only in tests, with the caller's callstack and the parameters
		// pretty-printed with an indent of 2.
		if (errorCode != ErrorCode.APP_NONE && AppGlobal._isTest) {
			//we get exceptions that have no callstack because they were fetched from the server
			//log close to the error
			String parString = null;
			if (params instanceof JSONArray) {
				parString = ((JSONArray)params).toString(2);
			} else if (params instanceof JSONObject) {
				parString = ((JSONObject)params).toString(2);
			} else if (params != null) {
				parString = params.toString();
			}
			String errorString = null;
			if (error != null) {
				errorString = error.toString();
			}
			Logger.e(AbstractDataAccessorHttp.class, "Error in PRC "+service+"."+method+" "+errorCode
					+"\nCallstack:\n"+callstack
					+"\nParams:\n"+parString+"\nError:\n"+errorString);
		}
		
		if (error != null) {
			switch(errorCode) {
			case SECURITY_CSRF_TOKEN_EXPIRED:
			case SECURITY_CSRF_TOKEN_INVALID:
				//re-authenticate if OAuth credentials exist, otherwise refetch the token
				if (firstRun) {
					boolean result;
					// With stored OAuth credentials a forced re-authentication is done, which can
					// also deliver a CSRF token; without them only the token is fetched again.
					if (mSecurity.hasOAuthCredentials()) {
						result = authenticate(true);
					} else {
						result = refetchToken();
					}
					// A failed recovery falls through to the throw below; authenticate can also
					// throw on its own, for example when no refresh token is left.
					if (result) {
						serverRequest(id, authenticationRequired, acceptedProcessingDelay, isReadAccess,
								false,
								service, method,
								templates, params, 
								response, cancellationCallback);
						//this time we do not want to execute auto-recovery again
						handleErrors(id, authenticationRequired, acceptedProcessingDelay, isReadAccess,
								service, method, 
								templates, params, 
								response, cancellationCallback, callstack, false);
						// After a retry, the second pass either throws on a remaining recoverable
						// error or returns quietly for other codes.
						break;
					}
				}
				throw new DataAccessorException(response);
			case AUTHENTICATION_REQUIRED:
				if (firstRun) {
					boolean result = authenticate(true);
					if (result) {
						serverRequest(id, authenticationRequired, acceptedProcessingDelay, isReadAccess,
								false,
								service, method,
								templates, params, 
								response, cancellationCallback);
						//this time we do not want to execute auto-recovery again
						handleErrors(id, authenticationRequired, acceptedProcessingDelay, isReadAccess,
								service, method, 
								templates, params, 
								response, cancellationCallback, callstack,false);
						break;
					}
				}
				throw new DataAccessorException(response);
			case SERVICE_DEPRECATED_USER_AGENT:
				throw new DataAccessorException(response);
			 case AUTHORISATION_NO_ACCESS:
				// Re-authentication on missing access is tried only for calls that need
				// authentication and only when OAuth credentials exist.
				if (firstRun && mSecurity.hasOAuthCredentials() && authenticationRequired) {
					boolean result = authenticate(true);
					if (result) {
						serverRequest(id, authenticationRequired, acceptedProcessingDelay, isReadAccess,
								false,
								service, method,
								templates, params, 
								response, cancellationCallback);
						//this time we do not want to execute auto-recovery again
						handleErrors(id, authenticationRequired, acceptedProcessingDelay, isReadAccess,
								service, method, 
								templates, params, 
								response, cancellationCallback,callstack, false);
						break;
					}
				}
				throw new DataAccessorException(response);
			case LEGAL_NEW_TOU_AVAILABLE:
				// The new terms are stored on the global content provider before throwing, so the
				// application can show them.
				ContentProvider cp = AppGlobal._contentProvider;
				cp.newTOU = error.getNewTermsOfUse();
				throw new DataAccessorException(response);
			default:
				Logger.d(getClass(), "Error code \"" + errorCode + "\" will be handled by application layer.");
			}
		}
	}
	/** See {@link com.sap.twogoandroid.content.DataAccessor#uploadImage(java.lang.String, android.graphics.Bitmap, com.sap.twogoandroid.content.DataAccessor.CancellationCallback)}.<br/>
	 */
	@Override
	public final boolean uploadImage(String urlServer, Bitmap img, CancellationCallback callback) {
		assertSecuritySessionAndCSRFToken(true);
		Response response = null;
		String lineEnd = "\r\n";
		final String boundary = "----TwoGoBoundary382746283";
		final String part1 = "--" + boundary + lineEnd;
		final String part2 = "Content-Disposition: form-data; name=\"image\"; ";
		final String part3 = "filename=\"\"" + "\r\n";
		final String part4 = "Content-Type: image/png" + lineEnd + lineEnd;
		final String part5 = "--" + boundary + "--" + lineEnd;
		try {
			// 100000 is only the initial buffer capacity; the stream grows for larger images.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(100000);
			
			// The multipart header strings are ASCII, so the platform default charset used by
			// getBytes() encodes them byte for byte.
			bos.write(part1.getBytes(), 0, part1.getBytes().length);
			bos.write(part2.getBytes(), 0, part2.getBytes().length);
			bos.write(part3.getBytes(), 0, part3.getBytes().length);
			bos.write(part4.getBytes(), 0, part4.getBytes().length);

			try {
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				img.compress(Bitmap.CompressFormat.PNG, 100, bos);
			} catch (Exception e) {
				Logger.e(getClass(), "couldn't create PNG file", e);
				return false;
			}
			
			bos.write(lineEnd.getBytes(), 0, lineEnd.getBytes().length);
			bos.write(part5.getBytes(), 0, part5.getBytes().length);
			bos.flush();
			long timestamp = System.currentTimeMillis();
			try {
				// A POST flagged as an update, with authentication and ignoreResponse=true, so the
				// reply arrives as a String.
				response = executeHttpRequestInternal (true, true, urlServer, bos.toByteArray(), null, "multipart/form-data; boundary=" + boundary,
						true, 0,
						false, false, false, true,
						callback,
						toSet(HTTP_OK));
				String result = (String) response.getData();
				
				if ("SUCCESS".equalsIgnoreCase(result)) {
					mLastSuccessfulServerAccess = timestamp;
					return true;
				} else {
					return false;
				}
			} finally {
				if (response != null) {
					response.disconnect();
				}
			}
		} catch (Exception ex) {
			handleHttpRequestException("uploadImage", urlServer, ex, callback);
		}
		return false;
	}
	/** See {@link com.sap.twogoandroid.content.DataAccessor#downloadText(java.lang.String, com.sap.twogoandroid.content.DataAccessor.CancellationCallback)}.<br/>
	 * This call use HTTP GET.
	 */
	@Override
	public String downloadText(String url, CancellationCallback cancellationCallback) throws DataAccessorException {
		String result = null;
		if (mSecurity.isTwoGoBackendURL(url)) {
			assertSecuritySessionAndCSRFToken(true);
		} else if (IGNORE_NON_TWOGO_CONTENT) {
			throw new DataAccessorException(ErrorCode.APP_NETWORK, "Ignoring external content in text download: "+url);
		}
		Response response = null;
		try {
			long time_w = System.currentTimeMillis();
			try {
				response = executeHttpRequestInternal(false, false, url, null, null, null,
						true, 0,
						false, false, false, true,
						cancellationCallback,
						toSet(HTTP_OK));
				result = (String) response.getData();

			} finally {
				if (response != null) {
					response.disconnect();
				}
			}
			time_w = System.currentTimeMillis() - time_w;
			// The recorded payload size is the result's length in UTF-8 bytes.
			if (mSecurity.isPerformanceRecordingEnabled()) {
				PerformanceRecorder.getInstance().addInterval(
						"Download text" + " (" + url + ")", time_w, 
						response.getDownloadTime(),
						response.getUploadedBytes(),
						response.getDownloadedBytes(),
						result.getBytes("UTF-8").length,
						null, null, null);
			}
		} catch (Exception ex) {
			handleHttpRequestException("downloadText", url, ex, cancellationCallback);
		}
		return result;
	}
	
	@Override
	public final DrawableContainer downloadImage(final String url,
			final CancellationCallback cancellationCallback) throws DataAccessorException {
		if (mSecurity.isTwoGoBackendURL(url)) {
			assertSecuritySessionAndCSRFToken(true);
		} else if (IGNORE_NON_TWOGO_CONTENT) {
			throw new DataAccessorException(ErrorCode.APP_NETWORK, "Ignoring external content in image download: "+url);
		}
		DrawableContainer result = null;
		Response response = null;
		try {
			long timestamp = System.currentTimeMillis();

			byte[] barray;
			try {
				response = executeHttpRequestInternal(false, false, url, null, null, null,
						true, 0,
						false, false, false, false,
						cancellationCallback,
						toSet(HTTP_OK, HTTP_NO_CONTENT));

				InputStream is = (InputStream) response.getData();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[]    buf = new byte[C.IO_BUFFER_SIZE];
				int       len;

				// Reads in C.IO_BUFFER_SIZE chunks until read returns -1 at end of stream.
				while ((len = is.read(buf)) != -1) {
					baos.write(buf, 0, len);
				}

				baos.close();
				try {
					is.close();
				} catch (IOException ex) {
					Logger.e(getClass(), "Error while closing stream when downloading image.",ex);
				}
				barray = baos.toByteArray();
			} finally {
				if (response != null) {
					response.disconnect();
				}
			}
			
			long time_w = System.currentTimeMillis() - timestamp;
			if (mSecurity.isPerformanceRecordingEnabled()) {
				PerformanceRecorder.getInstance().addInterval(
						"Download image" + " (" + url + ")", time_w, 
						response.getDownloadTime(),
						response.getUploadedBytes(),
						response.getDownloadedBytes(),
						barray.length, 
						null, null, null);
			}

			// save this as a new drawable in the drawable container.
			if (barray.length > 0) {
				if (mSecurity.isTwoGoBackendURL(url)) {
					mLastSuccessfulServerAccess = timestamp;
				}
				result = new DrawableContainer(mContext, url, barray, null,
						null);
			}
		} catch (Exception ex) {
			handleHttpRequestException("downloadImage", url, ex, cancellationCallback);
		}
		return result;
	}
	/**
	 * enrich each REST call with common SAP specific request headers
	 */
	protected void enrichRequest(final String url, Object request, String acceptHeader, String contentTypeHeader, boolean authenticationRequired,
			long acceptedProcessingDelay, boolean fetchToken, boolean isLogin, boolean isLogout) {
		for (String key: headers.keySet()) {
			String value = headers.get(key);
			if (value != null) {
				setRequestHeader(request, key, value);
			}
		}
		Locale locale = AppGlobal.getLocale();
		if (locale != null) {
			//BCP 47 compliant
			String localeString = locale.toString().replace('_', '-').toLowerCase(Locale.ENGLISH);
			setRequestHeader(request, "Accept-Language", localeString);
		}
		if (mSecurity.isTwoGoBackendURL(url)) {
			setRequestHeader(request, "User-Agent", "com.sap.twogo.android/EndUser/" + Misc.getVersion());
			setRequestHeader(request, "X-OS-Version", Build.VERSION.RELEASE);
			setRequestHeader(request, "X-OS-Manufacturer", Build.MANUFACTURER);
			setRequestHeader(request, "X-OS-Model", Build.MODEL);
			Context context = AppGlobal._context;
			Location currentLocation = null;
			// A live location is used only with fine-location permission and with neither test
			// coordinate set. A cached fix younger than 30 s is reused; otherwise the stored fix
			// and the network fix are compared with LocationUtil.isBetterLocation and the better
			// one is taken.
			if (TwoGoBaseActivity.hasPermissions(context, "android.permission.ACCESS_FINE_LOCATION") && (TEST_LATITUDE == null && TEST_LONGITUDE == null)) {
				currentLocation = getCurrentLocation();
				if (currentLocation == null) {
					currentLocation = mCurrentLocation;
					Location networkLocation = LocationUtil.getCurrentLocation(context);
					if (networkLocation != null) {
						if (LocationUtil.isBetterLocation(networkLocation, currentLocation)) {
							currentLocation = networkLocation;
						}
					}
				}
				if (currentLocation != null) {
					//we have a location (new or old). we use it
					setCurrentLocation(currentLocation);
					setRequestHeader(request, "Geolocation", "geo:"+currentLocation.getLatitude()+","+currentLocation.getLongitude()); 
				}
			} else if (TEST_LATITUDE != null && TEST_LONGITUDE != null) {
				setRequestHeader(request, "Geolocation", "geo:"+TEST_LATITUDE+","+TEST_LONGITUDE); 
			} 
			
			// A negative delay is sent as "0", a zero delay sends no header, and a positive delay
			// is sent as given.
			if (acceptedProcessingDelay < 0) {
				setRequestHeader(request, "X-Accepted-Processing-Delay", Long.toString(0));
			} else if (acceptedProcessingDelay > 0) {
				setRequestHeader(request, "X-Accepted-Processing-Delay", Long.toString(acceptedProcessingDelay));
			}
			// Expired tokens are dropped here, so an expired access token is never sent as the
			// bearer token.
			if (authenticationRequired || fetchToken)  {
				loadOAuthTokens(true);
				if (mAccessToken != null) {
					setRequestHeader(request, "Authorization", "Bearer "+mAccessToken);
				}
			}
			if (isLogin || isLogout) {
				GCMHelper gcmHelper = AppGlobal._gcmHelper;
				if (gcmHelper.isEnabled()) {
					setRequestHeader(request, "X-Device-Id", gcmHelper.getRegistrationID());
				}
			}
			// Logout loads tokens without dropping expired ones, so the server receives even
			// expired tokens to revoke.
			if (isLogout) {
				loadOAuthTokens(false);
				
				setRequestHeader(request, "X-OAuth-Client-ID", C.ENVIRONMENT.oauthClientId);
				if (mAccessToken != null) {
					setRequestHeader(request, "X-OAuth-Access-Token", mAccessToken);
				}
				if (mRefreshToken != null) {
					setRequestHeader(request, "X-OAuth-Refresh-Token", mRefreshToken);
				}
			}
			
			// Login and token-fetch calls ask for a new CSRF token; all other backend calls send
			// the stored token when there is one.
			if (fetchToken || isLogin) {
				// fetch
				setRequestHeader(request, CSRF_TOKEN_HEADER_NAME, CSRF_TOKEN_HEADER_VALUE);
			} else {
				char[] token = mSecurity.getCSRFToken();
				if (token != null) {
					String csrfToken = new String(token);
					setRequestHeader(request, CSRF_TOKEN_HEADER_NAME, csrfToken);
				}
			}
			
			if (mSecurity.isPerformanceRecordingEnabled()) {
				setRequestHeader(request, PERFORMANCE_RECORDING_HEADER_NAME, PERFORMANCE_RECORDING_HEADER_VALUE);
			}
		}
		if (REQUEST_ZIPPED_RESPONSE) {
			setRequestHeader(request, "Accept-Encoding", "gzip");
		}
		setRequestHeader(request, PRETTIFY_HEADER_NAME, PRETTIFY_HEADER_VALUE);
		if (acceptHeader != null) {
			setRequestHeader(request, "Accept", acceptHeader);
		}
		if (contentTypeHeader != null) {
			setRequestHeader(request, "Content-Type", contentTypeHeader);
		}
		
		setRequestHeader(request, "Connection", "close");
	}

	/**
	 * Returns null once the stored fix is more than 30000 ms old; with no timestamp the field
	 * itself is still null, since both are set together.
	 */
	private Location getCurrentLocation() {
		Location result = mCurrentLocation;
		if (mCurrentLocationTimestamp != null && (mCurrentLocationTimestamp < System.currentTimeMillis() - 30000L)) {
			result = null;
		}
		return result;
	}
	
	private void setCurrentLocation(Location location) {
		mCurrentLocation = location;
		mCurrentLocationTimestamp = System.currentTimeMillis();
	}
	
	/**
	 * Proxy configuration is not supported.
	 * 
	 * @return always <code>false</code>
	 */
	protected final boolean configureProxy() {
		return false;
	}
	/** See {@link com.sap.twogoandroid.content.DataAccessor#login(java.lang.String, char[])}.<br/>
	 * It authenticates with the given credentials. */
	@Override
	public final synchronized LoginResult login(String username, char[] password) {
		LoginResult result;
		try {
			loadOAuthTokens(true);
			authenticate(username, password, mRefreshToken);
			result = new LoginResult(null);
		} catch (DataAccessorException ex) {
			Logger.e(getClass(), "login", ex);
			result = new LoginResult(ex);
		} catch (Exception ex) {
			Logger.e(getClass(), "login",ex);
			result = new LoginResult(new DataAccessorException(ErrorCode.APP_NETWORK, ex.getMessage(), ex));
		}
		return result;
	}
	@Override
	public final synchronized InfoToStop getDrivingInformation(
			double latitudeFrom, double longitudeFrom, double latitudeTo,
			double longitudeTo, Date date) throws DataAccessorException {
		ModelObjectResponse<ModelInfoToStop> response = new ModelObjectResponse<ModelInfoToStop>(
				ModelInfoToStop.class);

		makeRequest(DEFAULT_ID, true, 0, true, "GeoCoder",
				"getDrivingInformationForDate", null, JSONHelper.getJSONArray(
						latitudeFrom, longitudeFrom, latitudeTo, longitudeTo,
						Model.formatDateTime(date.getTime())), response, null, Misc.getCallstackIfInTest("GeoCoder.getDrivingInformationForDate(...)"));
		// Distance is converted from metres to whole kilometres with float rounding: 12,499 m
		// becomes 12 and 12,500 m becomes 13; a null result yields InfoToStop(0, 20).
		return (response.result != null ? new InfoToStop(
				Math.round((float) response.result.distanceInMeter / 1000f),
				response.result.durationInSeconds) : new InfoToStop(0, 20));
	}
	@Override
	public void getAllUserData(final ModelBatchResponse batchResponse, final CancellationCallback cancellationCallback, Calendar firstDay, Calendar lastUpdate, Calendar lastDay) throws DataAccessorException, JSONException, IOException {
		String userLogonName = mSecurity.getTwoGoUsername();
		List<JSONObject> params = new ArrayList<JSONObject>();
		JSONObject getSuggestedSites = new JSONObject();
		getSuggestedSites.put("id", 0L);
		getSuggestedSites.put("service", "Site");
		getSuggestedSites.put("method", "suggestByLogonName");
		getSuggestedSites.put("params", JSONHelper.getJSONArray(userLogonName));
		params.add(getSuggestedSites);
		JSONObject getUser = new JSONObject();
		getUser.put("id", 0L);
		getUser.put("service", "User");
		getUser.put("method", "findByLogonName");
		getUser.put("params", JSONHelper.getJSONArray(userLogonName));
		params.add(getUser);
		
		JSONObject getUserCar = new JSONObject();
		getUserCar.put("id", 0L);
		getUserCar.put("service", "Car");
		getUserCar.put("method", "findByLogonName");
		getUserCar.put("params", JSONHelper.getJSONArray(userLogonName));
		params.add(getUserCar);
		
		JSONObject getUserPreferences = new JSONObject();
		getUserPreferences.put("id", 0L);
		getUserPreferences.put("service", "User");
		getUserPreferences.put("method", "getPreferences");
		getUserPreferences.put("params", JSONHelper.getJSONArray(userLogonName));
		params.add(getUserPreferences);
		
		JSONObject getTutorials = new JSONObject();
		getTutorials.put("id", 0L);
		getTutorials.put("service", "Property");
		getTutorials.put("method", "get");
		getTutorials.put("params", JSONHelper.getJSONArray(userLogonName, "com.sap.twogoandroid.property.tutorials"));
		params.add(getTutorials);
		
		JSONObject getShareLocation = new JSONObject();
		getShareLocation.put("id", 0L);
		getShareLocation.put("service", "Property");
		getShareLocation.put("method", "get");
		getShareLocation.put("params", JSONHelper.getJSONArray(userLogonName, "com.sap.twogoandroid.property.shareLocation"));
		params.add(getShareLocation);
		
		JSONObject getInitialRideDisplayed = new JSONObject();
		getInitialRideDisplayed.put("id", 0L);
		getInitialRideDisplayed.put("service", "Property");
		getInitialRideDisplayed.put("method", "get");
		getInitialRideDisplayed.put("params", JSONHelper.getJSONArray(userLogonName, "com.sap.twogoandroid.property.initialRideDisplayed"));
		params.add(getInitialRideDisplayed);
		
		JSONObject getUserPOIs = new JSONObject();
		getUserPOIs.put("id", 0L);
		getUserPOIs.put("service", "UserPoi");
		getUserPOIs.put("method", "findByLogonName");
		getUserPOIs.put("params", JSONHelper.getJSONArray(userLogonName));
		params.add(getUserPOIs);
		
		JSONObject getGlobalPOIs = new JSONObject();
		getGlobalPOIs.put("id", 0L);
		getGlobalPOIs.put("service", "GlobalPoi");
		getGlobalPOIs.put("method", "findByLogonName");
		getGlobalPOIs.put("params", JSONHelper.getJSONArray(userLogonName));
		params.add(getGlobalPOIs);
		
		JSONObject getBlacklist = new JSONObject();
		getBlacklist.put("id", 0L);
		getBlacklist.put("service", "Blacklist");
		getBlacklist.put("method", "findByLogonName");
		getBlacklist.put("params", JSONHelper.getJSONArray(userLogonName));
		params.add(getBlacklist);

		//hardcoded to use CampaignChannel.mobile,CampaignChannel.inbox,CampaignChannel.login
		JSONObject getInbox = new JSONObject();
		getInbox.put("id", 0L);
		getInbox.put("service", "Campaign");
		getInbox.put("method", "getContents");
		getInbox.put("params", ModelCampaignContent.getParams(new C.CampaignChannel[] {C.CampaignChannel.mobile, C.CampaignChannel.inbox, C.CampaignChannel.login}, firstDay));
		params.add(getInbox);
		
		JSONObject getUserConfiguration = new JSONObject();
		getUserConfiguration.put("id", 0L);
		getUserConfiguration.put("service", "System");
		getUserConfiguration.put("method", "getUserConfiguration");
		getUserConfiguration.put("params", new JSONArray());
		params.add(getUserConfiguration);
		
		JSONObject matchFinderProposals = new JSONObject();
		matchFinderProposals.put("id", 0L);
		matchFinderProposals.put("service", "MatchFinder");
		matchFinderProposals.put("method", "getChangesByLogonName");
		// Parameters: logon name, the current time as the window start, lastDay as the window end,
		// and the number 5.
		matchFinderProposals.put("params", JSONHelper.getJSONArray(userLogonName, Model.formatDateTime(System.currentTimeMillis()), Model.formatDateTime(lastDay.getTimeInMillis()), Integer.valueOf(5)));
		params.add(matchFinderProposals);
		
		JSONObject transitRoutingTrips = new JSONObject();
		transitRoutingTrips.put("id", 0L);
		transitRoutingTrips.put("service", "TransitRouting");
		transitRoutingTrips.put("method", "calculateTripsByLogonName");
		transitRoutingTrips.put("params", JSONHelper.getJSONArray(userLogonName, Model.formatDateTime(System.currentTimeMillis()), Model.formatDateTime(lastDay.getTimeInMillis()), C.RoutingLevel.ALL, Integer.valueOf(5)));
		params.add(transitRoutingTrips);
		
		JSONObject communities = new JSONObject();
		communities.put("id", 0L);
		communities.put("service", "Community");
		communities.put("method", "getCommunities");
		communities.put("params", new JSONArray());
		params.add(communities);
		
		JSONObject communityIntents = new JSONObject();
		communityIntents.put("id", 0L);
		communityIntents.put("service", "Community");
		communityIntents.put("method", "getIntents");
		communityIntents.put("params", JSONHelper.getJSONArray(null, Boolean.valueOf(false)));
		params.add(communityIntents);
		
		JSONObject getFollowings = new JSONObject();
		getFollowings.put("id", 0L);
		getFollowings.put("service", "Community");
		getFollowings.put("method", "suggestFollowings");
		getFollowings.put("params", new JSONArray());
		params.add(getFollowings);
		
		JSONObject tous = new JSONObject();
		tous.put("id", 0L);
		tous.put("service", "TermsOfUse");
		tous.put("method", "findByLogonName");
		tous.put("params", JSONHelper.getJSONArray(userLogonName));
		params.add(tous);
		
		ContentProvider.addIntentRefreshRequests(params);
		
		makeRequest(DEFAULT_ID, true, 0, true, BATCH_SERVICE_NAME, BATCH_SERVICE_METHOD,
				null,
				JSONHelper.getJSONArray(params),
				batchResponse,
				new CancellationCallback() {
			// Holds the time of the first poll; every later poll cancels the batch when a write
			// request started after that time, and otherwise defers to the caller's callback if
			// there is one.
			private Date mFirstCall;
			@Override
			public synchronized boolean isCancelled() {
				if (mFirstCall == null) {
					mFirstCall = new Date();
				} else if (lastHttpUpdateRequest != null && mFirstCall.before(lastHttpUpdateRequest)) {
					return true;
				}
				return cancellationCallback != null ? cancellationCallback.isCancelled() : false;
			}
		}, Misc.getCallstackIfInTest(BATCH_SERVICE_NAME + "."+ BATCH_SERVICE_METHOD));
		if (batchResponse.getError() != null) {
			throw new DataAccessorException(batchResponse);
		}
	}
	/** Reads a UTF-8 string from a stream. */
	protected final String getStringFromStream(InputStream inputStream) throws IOException, JSONException {
		String error = getSimulatedError(SIMULATED_ERROR_CODE);
		if (error == null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[C.IO_BUFFER_SIZE];
			int len;

			while ((len = inputStream.read(buf)) != -1) {
				baos.write(buf, 0, len);
			}
			byte[] result = baos.toByteArray();
			return new String(result, "UTF-8");
		} else {
			return error;
		}
	}
	
	/**
	 * Builds a JSON-RPC reply with id -1, a null result and an error whose messageId is the enum
	 * name, plus one detail entry (object User, field logonName, constraint unique). A null code
	 * returns null, which means no simulation.
	 */
	private String getSimulatedError(ErrorCode errorCode) throws JSONException {
		if (errorCode == null) {
			return null;
		} else {
			JSONObject json = new JSONObject();
			json.put("id", -1);
			json.put("result", JSONObject.NULL);
			JSONObject sapError = new JSONObject();
			sapError.put("messageId", errorCode.toString());
			JSONArray details = new JSONArray();
			JSONObject detail = new JSONObject();
			detail.put("object", "User");
			detail.put("field", "logonName");
			detail.put("constraint", "unique");
			details.put(detail);
			sapError.put("jsonDetail", details);
			json.put("error", sapError);
			return json.toString();
		}
	}
	/**
	 * True while more transport calls have started than have finished, as counted by
	 * executeHttpRequestInternal.
	 */
	public static boolean isBackendCallActive() {
		return CONNECTIONS_OPENED.get() > CONNECTIONS_CLOSED.get();
	}


	@Override
	public void terminate() {
		clearCookies();
	}


	@Override
	public boolean hasOAuthCredentials() {
		return mSecurity.hasOAuthCredentials();
	}
}
