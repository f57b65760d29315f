/*
 * Keeps the app's login data, tokens, cached model, ride-creation states and error traces in one
 * Properties map, which is serialized and stored encrypted through an AESCoder whose storage is
 * files handled by SystemUtil under the application context. All reads and writes go through
 * getValue and setValue: the map is loaded lazily by getProperties and written back in full on
 * each change. Without a vault password the coder is created on demand. With one, only openVault
 * or createVault create it, and lockVault, deleteVault and the lock deadline checked in
 * notifyAppInBackground drop it. While it is missing, reads return null and writes are ignored.
 */
package com.sap.twogoandroid.misc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import com.sap.android.util.io.Serializer;
import com.sap.android.util.logging.Logger;
import com.sap.android.util.misc.CalendarUtil;
import com.sap.android.util.os.SystemUtil;
import com.sap.android.util.security.AESCoder;
import com.sap.twogoandroid.content.DataAccessorException;
import com.sap.twogoandroid.model.ModelCampaignContent;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

public class Security {
	/**
	 * Null while the vault is locked, deleted or not yet opened; getProperties, storeFileData and
	 * existsFileData all depend on it, and with a vault password only openVault or createVault set
	 * it.
	 */
	private AESCoder mAESCoder;

	/**
	 * In-memory ride-creation backup that getIntentBackup prefers over the stored copy; set by
	 * setIntentBackup.
	 */
	private CreateRideState mState;

	/**
	 * Adapter the coder persists through, mapping each name to a file under the application
	 * context; remove stores null data for the name.
	 */
	private final AESCoder.Storage mStorage = new AESCoder.Storage() {

		@Override
		public boolean contains(String name) {
			return SystemUtil.existsFileData(Security.this.context,  name);
		}

		@Override
		public Collection<String> keys() {
			return Arrays.asList(SystemUtil.getFiles(Security.this.context));
		}

		@Override
		public void put(String name, byte[] data) {
			SystemUtil.storeFileData(Security.this.context, name, data);
		}

		@Override
		public byte[] get(String name) {
			return SystemUtil.readFileData(Security.this.context, name);
		}

		@Override
		public void remove(String name) {
			SystemUtil.storeFileData(Security.this.context, name, null);
		}
	};

	private Context context;

	/**
	 * Name under which the whole serialized Properties map is stored through the coder; each KEY_
	 * below is an entry of that single map, not a file of its own.
	 */
	private static String FILENAME_PROPERTIES = "TwoGo.properties";
	private static String KEY_USERNAME = "user";
	private static String KEY_OAUTH_ACCESS_TOKEN = "oauthAT";
	private static String KEY_OAUTH_REFRESH_TOKEN = "oauthRT";
	private static String KEY_OAUTH_ACCESS_TOKEN_EXPIRATION = "oauthATE";
	private static String KEY_OAUTH_REFRESH_TOKEN_EXPIRATION = "oauthRTE";
	private static String KEY_CSRF_TOKEN = "csrfT";
	private static String KEY_CSRF_TOKEN_EXPIRATION = "csrfTE";
	private static String KEY_CACHE = "cache";
	private static String KEY_ERRORS = "errors";
	private static String KEY_DISPLAYED_NOTIFICATIONS = "displayedNotifications";
	private static String KEY_INTENT_BACKUP = "intentBackup";
	private static String KEY_LAST_INTENT = "lastIntent";
	private static String KEY_REG_PASSWORD = "reg_pw";
	private static String KEY_REG_USERNAME = "reg_user";
	private static String KEY_LOCK_TIMEOUT = "lockTimeout";

	/**
	 * Decrypted map cached after the first read so later reads skip decryption; cleared together
	 * with the coder by lockVault and deleteVault.
	 */
	private Properties mProperties;

	public Security(Context applicationContext) {
		this.context = applicationContext;
	}

	/**
	 * Maps the stored timeout choice to seconds: 1→60, 2→300, 3→900, 4→3600, anything else→2.
	 * Choice 5 resets the stored choice to 0 and also yields 2, since timeoutInSec keeps its
	 * initial value.
	 */
	public static int getTimeoutInSec() {
		int timeoutInSec = 2; // two seconds if no timeout is chosen

		switch (TwoGoPreferences.getVaultTimeout()) {
		case 1: timeoutInSec = 60; // 1 min
				break;
		case 2: timeoutInSec = 5*60; // 5 min
				break;
		case 3: timeoutInSec = 15*60; // 15 min
				break;
		case 4: timeoutInSec = 60*60; // 1 hour
				break;
		// Reset the stored setting to "none"
		case 5: TwoGoPreferences.setVaultTimeout(0);
				break;
		default: timeoutInSec = 2; // two seconds
				break;
		}

		return timeoutInSec;
	}

	/**
	 * Returns true once a coder exists and the lock deadline is cleared. When a coder is already
	 * held and a vault password is used, the password is only checked; without a vault password
	 * any password is accepted. Exceptions are logged and yield false.
	 */
	public boolean openVault(CharSequence password) {
		boolean success = false;
		try {
			// An already open coder is kept, and the password is checked against it.
			if (this.mAESCoder == null) {
				this.mAESCoder = new AESCoder(this.mStorage, password);
			} else if (usesVaultPassword() && !this.mAESCoder.checkPassword(password)) {
				return false;
			}
			// Clearing the deadline keeps isVaultOpen from treating the just-opened vault as timed
			// out.
			setValue(KEY_LOCK_TIMEOUT, null);
			success = true;
		} catch (Exception e) {
			Logger.e(getClass(), "Error while opening encrypted data.", e);
		}
		return success;
	}

	/**
	 * The cached model is kept per user, e.g. user "Alice" gives "alice_cache" because the
	 * username getter lowercases; with no user stored the key is "anonymous_cache".
	 */
	private String getCacheKey() {
		String userName = getTwoGoUsername();
		if (userName == null || userName.length() == 0) {
			userName = "anonymous";
		}
		return userName + "_" + KEY_CACHE;
	}

	/**
	 * Only the refresh token counts; an access token alone does not make this true.
	 */
	public boolean hasOAuthCredentials() {
		return getValue(KEY_OAUTH_REFRESH_TOKEN) != null;
	}

	public char[] getOAuthRefreshToken() {
		// Returned as a copy so a caller can overwrite its array without changing the stored
		// token.
		char[] result = (char[]) getValue(KEY_OAUTH_REFRESH_TOKEN);
		if (result != null) {
			result = result.clone();
		}
		return result;
	}

	public Long getOAuthRefreshTokenExpiration() {
		return (Long) getValue(KEY_OAUTH_REFRESH_TOKEN_EXPIRATION);
	}

	/**
	 * Expiration is compared in epoch milliseconds. A token whose expiration is missing or past
	 * yields null and both CSRF entries are removed, so later calls find no token at all.
	 */
	public char[] getCSRFToken() {
		char[] result = (char[]) getValue(KEY_CSRF_TOKEN);
		if (result != null) {
			Long expiration = (Long) getValue(KEY_CSRF_TOKEN_EXPIRATION);
			if (expiration == null || System.currentTimeMillis() > expiration) {
				result = null;
				resetCSRFToken();
			}
		}
		return result;
	}

	public void resetCSRFToken() {
		setValue(KEY_CSRF_TOKEN, null);
		setValue(KEY_CSRF_TOKEN_EXPIRATION, null);
	}

	public void setCSRFToken(String csrfToken, long csrfTokenExpiration) {
		setValue(KEY_CSRF_TOKEN, csrfToken.toCharArray());
		setValue(KEY_CSRF_TOKEN_EXPIRATION, csrfTokenExpiration);
	}

	public char[] getOAuthAccessToken() {
		char[] result = (char[]) getValue(KEY_OAUTH_ACCESS_TOKEN);
		if (result != null) {
			result = result.clone();
		}
		return result;
	}

	public Long getOAuthAccessTokenExpiration() {
		return (Long) getValue(KEY_OAUTH_ACCESS_TOKEN_EXPIRATION);
	}

	/**
	 * Lowercased with the English locale so the result does not vary with the device locale, e.g.
	 * "ALICE" becomes "alice"; the cache key inherits this.
	 */
	public String getTwoGoUsername() {
		String userName = (String) getValue(KEY_USERNAME);
		if (userName != null) {
			userName = userName.toLowerCase(Locale.ENGLISH);
		}
		return userName;
	}

	public char[] getTwoGoPassword() {
		return null;
	}

	public String getRegistrationUsername() {
		String userName = (String) getValue(KEY_REG_USERNAME);
		if (userName != null) {
			userName = userName.toLowerCase(Locale.ENGLISH);
		}
		return userName;
	}

	public char[] getRegistrationPassword() {
		return (char[]) getValue(KEY_REG_PASSWORD);
	}

	/**
	 * Stores the serialized state under key, or removes the key when state is null. Unless force
	 * is set, a state that may not lie in the past and whose start1 is before now is not written,
	 * leaving any earlier value in place. With copy, a clone is changed and stored so the caller's
	 * object is untouched.
	 */
	private void setIntent(String key, CreateRideState state, boolean copy,
			boolean force, boolean removeID) {
		if (state != null) {
			if (!force && !state.inPastAllowed() && state.start1.before(CalendarUtil.getCalendar())) {
			} else {
				if (copy) {
					// Create a copy of the current state in order to maintain
					// original state when fixing it.
					state = (CreateRideState) state.clone();

					// Re-applies both end values through their setters on the clone before it is
					// serialized.
					state.setEnd1(state.getEnd1());
					state.setEnd2(state.getEnd2());

				}
				// This runs after the copy, so with a copy the caller's own object keeps its ids.
				if (removeID) {
					state.id1 = -1L;
					state.id2 = -1L;
				}
				byte[] stateBytes = Serializer.serialize(state);
				setValue(key, stateBytes);
			}
		} else {
			setValue(key, null);
		}
	}

	/**
	 * Saved as a copy without ids, and skipped when its start is already past and that is not
	 * allowed.
	 */
	public void setLastIntent(CreateRideState state) {
		setIntent(KEY_LAST_INTENT, state, true, false, true);
	}

	/**
	 * Returns the in-memory state when present, running fixState on it again on each call without
	 * stripping recurrence; otherwise loads the stored backup and keeps it in memory for later
	 * calls.
	 */
	public synchronized CreateRideState getIntentBackup() {
		CreateRideState result;
		if (this.mState != null) {
			fixCreateState(this.mState, false, true);
			result = this.mState;
		} else {
			result = getIntent(KEY_INTENT_BACKUP, false, true);
			if (result != null) {
				this.mState = result;
			}
		}
		return result;
	}

	/**
	 * Updates the in-memory state at once and persists a clone in the background; a null state
	 * removes the stored backup. On Honeycomb and later the serial executor runs these writes one
	 * at a time in submission order.
	 */
	@SuppressLint("NewApi")
	public synchronized void setIntentBackup(final CreateRideState state) {
		this.mState = state;
		final CreateRideState snapshot = state != null ? (CreateRideState) state.clone() : null;
		Runnable r = new Runnable() {

			@Override
			public void run() {
				// Serializes a copy taken when the backup was set, so later changes are not mixed in.
				setIntent(KEY_INTENT_BACKUP, snapshot, false, false, false);
			}
		};
		// AsyncTask.SERIAL_EXECUTOR exists only from Honeycomb on; older devices use a plain
		// thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			AsyncTask.SERIAL_EXECUTOR.execute(r);
		} else {
			new Thread(r).start();
		}
	}

	/**
	 * Recurrence is stripped from the last intent but kept for the backup.
	 */
	public CreateRideState getLastIntent() {
		return getIntent(KEY_LAST_INTENT, true, true);
	}

	/**
	 * Returns null when the key is absent or when deserializing or fixing the state throws; such
	 * errors are logged at debug level only.
	 */
	private CreateRideState getIntent(String key, boolean resetRecurrence, boolean updatePrefs) {
		byte[] stateBytes = (byte[]) getValue(key);
		if (stateBytes != null) {
			try {
				CreateRideState result = (CreateRideState) Serializer
						.deserialize(stateBytes);
				fixCreateState(result, resetRecurrence, updatePrefs);
				return result;
			} catch (Exception e) {
				Logger.d(getClass(), "Error while de-serializing stored state.", e);
			}
		}
		return null;
	}

	private void fixCreateState(CreateRideState state, boolean stripRecurrence, boolean updatePrefs) {
		if (state != null) {
			state.fixState(stripRecurrence, updatePrefs);

		}
	}

	/**
	 * Checks whether a cached model is available.
	 *
	 * @return True if a cached model is available.
	 */
	public boolean hasCachedModel() {
		String cacheKey = getCacheKey();
		return getValue(cacheKey) != null;
	}

	/**
	 * @return The previously cached model as a byte array.
	 */
	public byte[] getCachedModel() {
		return (byte[]) getValue(getCacheKey());
	}

	public boolean isPerformanceRecordingEnabled() {
		return PerformanceRecorder.isRecordingEnabled();
	}

	/**
	 * Calculates a hash and creates a String representation of the cached model.
	 *
	 * @return Cache hash code.
	 */
	public String getCacheHashCode() {
		// Returns the Base64 form of the SHA-256 digest of the cached bytes, 44 characters for the
		// 32-byte digest; an absent cache or any error gives "".
		try {
			byte[] cache = getCachedModel();
			if (cache != null) {
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				digest.update(cache);

				return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
			}
		} catch (Exception e) {
			Logger.e(getClass(), "Error while calculating cache hash.", e);
		}

		return "";
	}

	/**
	 * Returns null both when the key is absent and when the map cannot be loaded, e.g. while a
	 * password-protected vault is locked.
	 */
	private Object getValue(String key) {
		Object result = null;
		Properties props = getProperties();
		if (props != null) {
			result = props.get(key);
		}
		return result;
	}

	/**
	 * A null value removes the key. Each call writes the whole map back through the coder, so a
	 * method setting five values encrypts and stores it five times. When the map is unavailable
	 * the change is dropped without notice.
	 */
	private void setValue(String key, Object value) {
		Properties props = getProperties();
		if (props != null) {
			if (value != null) {
				props.put(key, value);
			} else {
				props.remove(key);
			}
			setProperties(props);
		}
	}

	/**
	 * Loads the map once: without a vault password the coder is created here, then the stored
	 * bytes are decrypted and deserialized, and a null result becomes an empty map. Any exception
	 * deletes the whole vault, so unreadable data is discarded rather than retried.
	 */
	private synchronized Properties getProperties() {
		Properties result = null;
		if (this.mProperties != null) {
			result = this.mProperties;
		} else {
			try {
				ensureAESCoderInitialized();
				if (this.mAESCoder != null) {
					byte[] propertiesBytes = this.mAESCoder
							.get(FILENAME_PROPERTIES);
					this.mProperties = (Properties) Serializer.deserialize(propertiesBytes);
					if (this.mProperties == null) {
						this.mProperties = new Properties();
					}
					result = this.mProperties;
				}
			} catch (Exception e) {
				deleteVault();
				Logger.e(getClass(), "Error while reading file.", e);
			}
		}
		return result;
	}

	private synchronized void ensureAESCoderInitialized() throws Exception {
			// Only the password-less case is handled here; with a vault password the coder stays
			// null until openVault or createVault.
			if (this.mAESCoder == null && !usesVaultPassword()) {
				this.mAESCoder = new AESCoder(this.mStorage, null);
			}
	}

	/**
	 * Write failures are only logged; the in-memory map keeps the change either way.
	 */
	private synchronized void setProperties(Properties props) {
		if (this.mAESCoder != null) {
			try {
				byte[] propertiesData = Serializer.serialize(props);
				this.mAESCoder.put(FILENAME_PROPERTIES, propertiesData);
			} catch (Exception e) {
				Logger.e(getClass(), "Error while writing file.", e);
			}
		}
	}

	public void setCachedModel(byte[] model) {
		String cacheKey = getCacheKey();
		setValue(cacheKey, model);
	}

	/**
	 * Each of the five values triggers its own write of the whole map; a null token string throws
	 * in toCharArray before the later values are set.
	 */
	public void setOAuthTokens(String username, String accessToken,
			long expiresAt, String refreshToken, long refreshTokenExpiration) {
		setValue(KEY_USERNAME, username);
		setValue(KEY_OAUTH_ACCESS_TOKEN, accessToken.toCharArray());
		setValue(KEY_OAUTH_ACCESS_TOKEN_EXPIRATION, expiresAt);
		setValue(KEY_OAUTH_REFRESH_TOKEN, refreshToken.toCharArray());
		setValue(KEY_OAUTH_REFRESH_TOKEN_EXPIRATION, refreshTokenExpiration);
	}

	public void setRegistrationCredentials(String username, char[] password) {
		setValue(KEY_REG_USERNAME, username);
		setValue(KEY_REG_PASSWORD, password);
	}

	public void resetOAuthCredentials() {
		setValue(KEY_OAUTH_ACCESS_TOKEN, null);
		setValue(KEY_OAUTH_ACCESS_TOKEN_EXPIRATION, null);

		setValue(KEY_OAUTH_REFRESH_TOKEN, null);
		setValue(KEY_OAUTH_REFRESH_TOKEN_EXPIRATION, null);

		resetCSRFToken();
	}

	public String getBackendURL() {
		return C.ENVIRONMENT.twoGoJsonRPCURL;
	}

	public String getTwoGoURL() {
		return C.ENVIRONMENT.twoGoURL;
	}

	public String getOAuthTokenURL() {
		return C.ENVIRONMENT.twoGooAuthTokenEndpoint;
	}

	public void resetRegistrationCredentials() {
		setValue(KEY_REG_USERNAME, null);
		setValue(KEY_REG_PASSWORD, null);
	}

	/**
	 * Mock mode turns the vault password off whatever the stored setting says.
	 */
	public boolean usesVaultPassword() {
		return !TwoGoPreferences.getMockMode() && TwoGoPreferences.getUseVaultPassword();
	}

	public boolean vaultPasswordDecisionTaken() {
		return TwoGoPreferences.getVaultPasswordDecisionTaken();
	}

	public void resetVaultPasswordDecision() {
		TwoGoPreferences.resetVaultPasswordDecision();
	}

	/**
	 * Replaces any coder held with one protected by the given password; if construction throws,
	 * the failure is logged and the previous coder stays.
	 */
	public void createVault(CharSequence verifyPassword) {
		try {
			this.mAESCoder = new AESCoder(this.mStorage, verifyPassword);
		} catch (Exception e) {
			Logger.e(getClass(), "Error while initializing encrypted data.", e);
		}
	}

	/**
	 * False when no coder is held or the check throws.
	 */
	public boolean checkVaultPassword(CharSequence password) {
		if (this.mAESCoder != null) {
			try {
				return this.mAESCoder.checkPassword(password);
			} catch (Exception e) {
				Logger.d(getClass(), "Error while checking AESCoder password.", e);
			}
		}
		return false;
	}

	/**
	 * A null new password turns the vault password off. The stored preference changes only when
	 * the coder reports success, so a failed change keeps the old mode.
	 */
	public boolean changeVaultPassword(String oldPassword, String newPassword) {
		boolean result = false;
		if (this.mAESCoder != null) {
			boolean useVaultPassword = newPassword != null;

			try {
				result = this.mAESCoder.changePassword(oldPassword, newPassword);
				if (result) {
					TwoGoPreferences.setUseVaultPassword(useVaultPassword);
				}
			} catch (Exception e) {
				Logger.e(getClass(), "Error while changing AESCoder password.", e);
			}
		}
		return result;
	}

	/**
	 * An expired deadline locks the vault before any new deadline is written. Going to background
	 * with a vault password stores now plus the timeout, e.g. choice 2 gives now + 300000 ms;
	 * otherwise the deadline is removed. With a vault password and the vault just locked, the map
	 * is unavailable and this write is dropped.
	 */
	public void notifyAppInBackground(boolean background) {
		if (isLockTimeoutReached()) {
			lockVault();
		}
		if (usesVaultPassword() && background) {
			setValue(KEY_LOCK_TIMEOUT, System.currentTimeMillis() + getTimeoutInSec() * 1000);
		} else {
			setValue(KEY_LOCK_TIMEOUT, null);
		}
	}

	/**
	 * Clears the stored vault data as well as the in-memory coder and map; the in-memory ride
	 * backup is kept.
	 */
	public synchronized void deleteVault() {
		AESCoder.clear(this.mStorage);
		this.mAESCoder = null;
		this.mProperties = null;
	}

	/**
	 * Drops only the in-memory coder and map; stored data stays, and with a vault password reading
	 * it again needs openVault.
	 */
	public void lockVault() {
		this.mAESCoder = null;
		this.mProperties = null;
	}

	/**
	 * Without a vault password this creates the coder, so the result is then true unless a stored
	 * deadline has passed.
	 */
	public boolean isVaultOpen() {
		try {
			ensureAESCoderInitialized();
		} catch (Exception ex) {
			Logger.e(getClass(),
					"Error while typing to open data vault.", ex);
		}
		return this.mAESCoder != null && !isLockTimeoutReached();
	}

	/**
	 * The deadline is in epoch milliseconds; reading it may load the map.
	 */
	private boolean isLockTimeoutReached() {
		Long timeout = (Long) getValue(KEY_LOCK_TIMEOUT);
		return timeout != null && timeout < System.currentTimeMillis();
	}

	/**
	 * Any error while checking deletes the vault, and the result is then false.
	 */
	public boolean isVaultExisting() {
		boolean isInitialized = false;
		try {
			isInitialized = AESCoder.isInitialized(this.mStorage);
		} catch (Exception e) {
			Logger.e(getClass(), "Error while receiving data vault.", e);
			try {
				// Delete vault in case of an error.
				deleteVault();
			} catch (Exception ex) {
				Logger.e(getClass(), "Error while deleting data vault.", ex);
			}
		}
		return isInitialized;
	}

	/**
	 * Security exceptions are not recorded. The trace replaces any earlier one under the errors
	 * key, so only the latest is kept; debug builds also write it to a file.
	 */
	public void traceException(Throwable e, Context context) {
		if (e instanceof GeneralSecurityException) {
			return;
		}
		String stackTrace = getStackTrace(e, context);
		if (Misc.isDebugVersion()) {
			Misc.traceToFile(stackTrace);
		}

		setValue(KEY_ERRORS, stackTrace);
	}

	public void setExceptionTraces(String exceptionTraces) {
		setValue(KEY_ERRORS, exceptionTraces);
	}

	public String getExceptionTraces() {
		return (String) getValue(KEY_ERRORS);
	}
	/**
	 * Stores the ids joined by commas, e.g. ids 4 and 9 give "4,9" and an empty list gives "". The
	 * outer loop body runs once because of the break.
	 */
	public void setDisplayedNotifications(List<ModelCampaignContent> notifications) {
		StringBuilder ids = new StringBuilder();
		for (boolean isFirst = true; ; ) {
			for (ModelCampaignContent notification : notifications) {
				if (isFirst) {
					isFirst = false;
				} else {
					ids.append(",");
				}
				ids.append(notification.id);
			}
			break;
		}
		setValue(KEY_DISPLAYED_NOTIFICATIONS, ids.toString());
	}

	/**
	 * Returns those of the given notifications whose id was stored, in the order of the given
	 * list. Empty tokens, such as the one from "", are skipped; a token that is not a number makes
	 * parseLong throw.
	 */
	public List<ModelCampaignContent> getDisplayedNotifications(List<ModelCampaignContent> notifications) {
		List<ModelCampaignContent> result = new ArrayList<ModelCampaignContent>();
		String idsString = (String) getValue(KEY_DISPLAYED_NOTIFICATIONS);
		if (idsString != null) {
			String[] ids = idsString.split("[,]");
			Set<Long> idSet = new HashSet<Long>();
			for (String id : ids) {
				if (id.length() == 0) {
					continue;
				}
				idSet.add(Long.parseLong(id));
			}
			for (ModelCampaignContent notification : notifications) {
				if (idSet.contains(notification.id)) {
					result.add(notification);
					continue;
				}
			}
		}
		return result;
	}
	public void deleteExceptionTraces() {
		setValue(KEY_ERRORS, null);
	}

	/**
	 * Dropped without notice when no coder is held, e.g. while locked.
	 */
	public void storeFileData(String name, byte[] data) {
		if (this.mAESCoder != null) {
			try {
				this.mAESCoder.put(name, data);
			} catch (Exception e) {
				Logger.e(getClass(), "Error while storing encrypted file: " + name, e);
			}
		}
	}

	public boolean existsFileData(String name) {
		return this.mAESCoder != null ? this.mAESCoder.contains(name) : false;
	}

	/**
	 * Builds a plain-text report of device and app details, location provider states when a
	 * context is given, the error code for a DataAccessorException and the printed stack trace. If
	 * printing fails, the throwable's toString is appended instead.
	 */
	public String getStackTrace(Throwable throwable, Context context) {
		StringBuilder errorTextBuilder = new StringBuilder();
		errorTextBuilder.append("Date: ").append(new Date()).append("\n");
		errorTextBuilder.append("Message: ").append(throwable.getMessage())
				.append("\n");
		errorTextBuilder.append("Android Version: ")
				.append(android.os.Build.VERSION.RELEASE).append("\n");
		errorTextBuilder.append("TwoGo Version: ").append("EndUser").append("/")
				.append(Misc.getVersion()).append("\n");
		errorTextBuilder.append("TwoGo User: ").append(getTwoGoUsername())
				.append("\n");
		errorTextBuilder.append("Data Vault: ")
				.append(TwoGoPreferences.getUseVaultPassword() ? "on" : "off")
				.append("\n");
		errorTextBuilder.append("Manufacturer: ")
				.append(android.os.Build.MANUFACTURER).append("\n");
		errorTextBuilder.append("Model: ").append(android.os.Build.MODEL)
				.append("\n");
		
		if (context != null) {
			LocationManager locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			errorTextBuilder.append("GPS: ")
					.append(locationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "on"
							: "off").append("\n");
			// No trailing newline here; the call-stack section below starts with one.
			errorTextBuilder
					.append("Network: ")
					.append(locationManager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? "on"
							: "off");
		}
		
		// Extend stacktrace for DataAccessorExceptions with error code and
		// details.
		if (throwable instanceof DataAccessorException) {
			errorTextBuilder.append("\n")
					.append("ErrorCode: ")
					.append(((DataAccessorException) throwable).getErrorCode())
					.append("\n");
			errorTextBuilder.append("Error Details: ").append(
					throwable.getMessage());
		}
		
		errorTextBuilder.append("\n").append("Call Stack: ");
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(baos);
			throwable.printStackTrace(pw);
			// Closing the PrintWriter flushes its buffer into baos, so the bytes read below are
			// complete.
			pw.close();
			baos.close();

			errorTextBuilder.append(new String(baos.toByteArray(), "UTF-8"));

			return errorTextBuilder.toString();
		} catch (Exception e) {
			Logger.e(getClass(), "Error while serializing exception.", e);
			errorTextBuilder.append(throwable.toString());
		}

		return errorTextBuilder.toString();

	}

	/**
	 * Prefix matches against three configured endpoints, so any path below one of them counts; a
	 * null url throws.
	 */
	public boolean isTwoGoBackendURL(String url) {
		return (url.startsWith(getOAuthTokenURL()) || isTwoGoJSONAPIURL(url) || url.startsWith(C.ENVIRONMENT.twoGoBinaryRPCURL));
	}

	public boolean isTwoGoJSONAPIURL(String url) {
		return url.startsWith(getBackendURL());
	}
}
