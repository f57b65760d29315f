/*
 * Runs the app's entry screen. It either unlocks a local vault with an app code or signs in with
 * user name and password, then opens DayViewActivity. Each incoming intent is sorted into a
 * URLType. processIntent either saves a URL that needs authentication as the start URL, or parses
 * it into pending fields such as ride ids, a create state, campaign content, a POI or a join
 * token; showDayView later passes those fields on as extras and clears them. Server lookups for
 * short, event, create and shortened map links run asynchronously and set mAllowedToMoveOn to
 * false, so a login that finishes first is held back until the callback replays showDayView.
 * onResume chooses between auto-login and showing the form, and onLoginCompleted turns server
 * error codes into dialogs.
 */
package com.sap.twogoandroid.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.sap.android.util.io.Serializer;
import com.sap.android.util.logging.Logger;
import com.sap.android.util.misc.CalendarUtil;
import com.sap.android.util.os.ContactUtil;
import com.sap.android.util.os.Network;
import com.sap.android.util.os.ToastManager;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.content.DataAccessorException;
import com.sap.twogoandroid.gcm.GCMHelper;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.CreateRideState;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.misc.Security;
import com.sap.twogoandroid.misc.TwoGoPreferences;
import com.sap.twogoandroid.model.ModelCampaign;
import com.sap.twogoandroid.model.ModelCampaignContent;
import com.sap.twogoandroid.model.ModelDevice;
import com.sap.twogoandroid.model.ModelFriend;
import com.sap.twogoandroid.model.ModelIntentSequence;
import com.sap.twogoandroid.model.ModelNativeResponse;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.widget.TwoGoButtonBar;
import com.sap.twogoandroid.widget.TwoGoDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends TwoGoBaseActivity {

	/**
	 * processIntent reads the navigate-to-inbox, intent-id and test-locale extras. The first three
	 * are removed from the intent once read, so a redelivered intent does not apply them twice.
	 * EXTRA_CAMPAIGN_ID and EXTRA_EXTERNAL_USER_ID go the other way: addEventDataToIntent writes
	 * them for the screens this activity starts.
	 */
	public static final String EXTRA_NAVIGATE_TO_INBOX = "navigateToInbox";
	public static final String EXTRA_INTENT_ID = "intentId";
	public static final String EXTRA_CAMPAIGN_ID = "campaignId";
	public static final String EXTRA_EXTERNAL_USER_ID = "externalUserid";
	public static final String EXTRA_INTENT_ID_FOR_LOCATION_SHARING = "intentIdForLocationSharing";
	public static final String EXTRA_TEST_LOCALE = "EXTRA_TEST_LOCALE";
	/* Set to a URL to simulate an incoming intent during development. */
	private static final String TEST_URL = null;

	private static final boolean DELETE_MODEL_ON_STARTUP = false;

	/**
	 * Dialog ids passed to showTwoGoDialog. onCreateDialog gives each id its title once, and
	 * onPrepareDialog sets its text, buttons and listeners every time it is shown.
	 */
	private final int DIALOG_RESET_TWOGO_PASSWORD = 0;
	private final int DIALOG_CONNECTION_PROBLEM = 1;
	private final int DIALOG_DEPRECATED_CLIENT = 2;
	private final int DIALOG_PASSWORD_LOCKED = 3;
	private final int DIALOG_USER_LOCKED = 4;
	private final int DIALOG_TWOGO_DOWN = 5;
	private final int DIALOG_PASSWORD_RESET_FAILED = 6;
	private final int DIALOG_NOT_VERIFIED = 7;
	private final int DIALOG_PUSH_NOTIFICATIONS = 8;

	/**
	 * Bundle key for a string resource id. onPrepareDialog reads it with getInt for every dialog
	 * except the reset-password and push-notification dialogs, which use fixed texts.
	 */
	private final String DIALOG_ARG_MSG = "msg";

	private EditText mUserName;
	private EditText mPassword;
	private EditText mAppCodeVault;
	private CheckBox mLockAppOnExit;
	private Button mBtnLogin;
	private Button mBtnSignup;
	/**
	 * True while the form is in unlock mode, with only the app code field shown. It decides which
	 * branch loginButtonPressed takes and whether forgotPassword deletes the vault or offers a
	 * password reset. updatePasswordMode sets it.
	 */
	private boolean mEnteringVaultPassword;

	/**
	 * Non-null while a login request runs. The login button and the Enter key do nothing while it
	 * is set, Back cancels it, onResume shows the spinner for it, and onLoginCompleted clears it.
	 */
	private ContentProvider.LoginTask mLoginTask;

	/**
	 * False while an asynchronous URL lookup is pending. showDayView then only marks the login as
	 * postponed, and the lookup callback sets this back to true and replays showDayView.
	 */
	private boolean mAllowedToMoveOn = true;
	/**
	 * Set by showDayView when it was called during a pending lookup. The lookup callbacks check it
	 * on the UI thread, clear it and call showDayView(true).
	 */
	private boolean mLoginFinishedButPostponed = false;
	/**
	 * Set for geo, navigation, map and other deep links. It is passed to the day view, and
	 * showDayView finishes this activity after starting the day view.
	 */
	private boolean mStartedFromOtherApp = false;

	private Spinner mServer;

	private transient boolean mLayoutUpdated = false;
	private boolean mSoftKeyBoardVisible = false;

	private TextView mForgotPasswd;
	private View mLogo;

	private Handler mHandler;

	/**
	 * Pending navigation targets gathered from incoming intents and URLs. showDayView puts each
	 * non-null one into the day view intent and sets it back to null, so each is handed over once.
	 */
	private Boolean navigateToInbox = null;

	private Long intentIdToShow = null;

	private Long intentIdToShowForLocationSharing = null;

	private Long rideIdToShow = null;

	private CreateRideState createRideStateFromURL = null;

	private ModelCampaignContent campaignContentFromURL = null;

	/**
	 * fillAddressAndCoordinatesVarialblesFromURL fills this field and the address field below.
	 * Coordinates win: the address is stored only when no coordinates could be parsed.
	 */
	private double[] coordinatesForNewPOI = null;

	private String addressForNewPOI = null;

	/**
	 * Filled by startJoinCommunity with the text after community/join/.
	 */
	private String communityJoinToken = null;

	private TextInputLayout mTiLEmail;

	private TextInputLayout mTiLPassword;

	private TextInputLayout mTiLAppCode;

	/**
	 * Kinds of incoming links. Each carries whether it may only be handled after the user is
	 * authenticated.
	 */
	private static enum URLType {
		Unknown(false), Geo(true), Navigation(true), GoogleMaps(true), Short(true), Create(true), Timetable(true), ShowRide(
				true), ShowIntent(true), Signup(false), Verify(false), Join(true), Text(true), Event(true), DataTransfer(false), PasswordReset(false);

		/**
		 * When true and no OAuth credentials exist, processIntent saves the URL as the start URL
		 * instead of handling it. showDayView replays it after login.
		 */
		public final boolean requiresAuthentication;

		URLType(boolean requiresAuthentication) {
			this.requiresAuthentication = requiresAuthentication;
		}

		/**
		 * Determines the type of the URL contained in an intent
		 *
		 * @param intent
		 *            an intent
		 * @return the URL type of this intent, Unknown if the intent is null
		 */
		private static URLType getURLType(Intent intent) {
			// Shared plain text is classified as Text before the data URI is looked at; an intent
			// with no data and no text/plain type ends up Unknown.
			URLType type;

			if (intent != null) {
				if ("text/plain".equals(intent.getType())) {
					type = Text;
				} else {
					Uri uri = intent.getData();
					type = getURLType(uri);
				}
			} else {
				type = Unknown;
			}

			return type;
		}

		private static URLType getURLType(Uri uri) {
			if (uri != null) {
				String scheme = uri.getScheme();
				String host = uri.getHost();
				String url = uri.toString();

				if ("geo".equals(scheme)) {
					return Geo;
				}
				if ("google.maps".equals(scheme)) {
					return GoogleMaps;
				}
				if ("google.navigation".equals(scheme)) {
					return Navigation;
				}
				if ("maps.google.com".equals(host)) {
					return GoogleMaps;
				}
				if ("www.google.com".equals(host) && url.contains("/maps/place/")) {
					return GoogleMaps;
				}
				// Shortened map links carry no coordinates. processGoogleMapsIntent resolves them
				// by following the server redirect.
				if (url.contains("//goo.gl/maps/")) {
					return GoogleMaps;
				}
				if (url.contains("/~/")) {
					return Short;
				}
				if (url.contains("/res/timetable/")) {
					return Timetable;
				}
				if (url.contains("/res/ride/create?")) {
					return Create;
				}
				if (url.endsWith("#rideShow")) {
					return ShowRide;
				}
				if (url.endsWith("#rideIntent")) {
					return ShowIntent;
				}
				if (Pattern.compile(".*[/#]ride/([0-9]+)(/alternatives)?").matcher(url).matches()) {
					return ShowIntent;
				}
				if (url.contains("/res/account/create") || url.contains("#account/create")
						|| url.contains("#signup")
						|| Pattern.compile("https?\\://([A-Za-z0-9\\.]+)(\\:[0-9]+)?/([a-zA-Z0-9_-]+)/?")
						.matcher(url).matches()) {
					return Signup;
				}
				if (url.contains("/res/account/transfer")) {
					return DataTransfer;
				}
				if (url.contains("/res/community/join/") || url.contains("#community/join/")) {
					return Join;
				}
				if (url.contains("/res/account/verify") || url.contains("/verification.jsp")) {
					return Verify;
				}
				if (url.contains("/res/event/")) {
					return Event;
				}
				if (url.contains("/res/account/password/set")) {
					return PasswordReset;
				}
			}
			return Unknown;
		}

	};

	public LoginActivity() {
		super(false, false);
	}

	/**
	 * A null environment falls back to PROD. Debug builds also persist the choice as the server
	 * preference, which updateServerSelection restores on the next resume.
	 */
	public static void setEnvironment(C.Environment environment) {
		if (environment == null) {
			environment = C.Environment.PROD;
		}
		C.ENVIRONMENT = environment;

		if (Misc.isDebugVersion()) {
			TwoGoPreferences.setServer(environment.name());
			// The attached exception is never thrown; it only records the caller's stack in the
			// log.
			Logger.i(LoginActivity.class, "Changed environment to: " + environment.toString(), new Exception("Trace Exception: Changed environment to: " + environment.toString()));
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the screen opens. It appears only when a field gains
		// focus or the lock check box opens it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_login);

		// Starting state: navigation is not blocked and no login runs. The login button and Enter
		// handlers act only while mLoginTask is null.
		mAllowedToMoveOn = true;
		mLoginTask = null;

		/* If activity was opened due to an intent */
		Intent intent = getIntent();
		// The launching intent is handled before the views are bound. Its URL type decides at the
		// end of onCreate whether the intro is shown.
		URLType urlType = handleNewIntent(intent);

		mHandler = new Handler();
		mServer = (Spinner) findViewById(R.id.server);

		mTiLEmail = (TextInputLayout) findViewById(R.id.til_email);
		mTiLEmail.setHint(getString(R.string.login_screen_hint_login));

		mTiLPassword = (TextInputLayout) findViewById(R.id.til_password);
		mTiLPassword.setHint(getString(R.string.login_screen_hint_password));

		mTiLAppCode = (TextInputLayout) findViewById(R.id.til_appcode);

		mBtnLogin = (Button) findViewById(R.id.login_screen_button_login);
		mBtnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Ignores taps while a login request is in flight, so two logins are never started
				// side by side.
				if (mLoginTask == null) {
					loginButtonPressed();
				}
			}
		});

		mBtnSignup = (Button) findViewById(R.id.login_screen_button_signup);
		mBtnSignup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The phone-owner contact can only be read with both permissions. The sign-up
				// screen opens either way, with or without prefilled data.
				String[] mRequestedPermissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE};

				requestPermissions(mThis, R.string.permission_explanation_phone_contact, new PermissionsRequestResponseHandler(mRequestedPermissions) {

					private void startIntent(ModelFriend myData) {
						Intent intent = ActivityHelper.createIntent(mThis, SignupActivity.class);
						if (myData != null) {
							intent.putExtra("EXTRA_MY_DATA", myData);
						}
						addEventDataToIntent(intent);
						startActivity(intent);
					}

					@Override
					public void onPermissionsGranted() {
						// Reads the owner's contact, with the image limited to the backend's
						// maximum size, so the sign-up form can be prefilled.
						ModelFriend myData = ContactUtil.getContactOfPhone(mThis, C.BACKEND_MAX_USER_IMAGE_WIDTH, C.BACKEND_MAX_USER_IMAGE_HEIGHT);

						startIntent(myData);
					}

					@Override
					public void onPermissionsDenied(List<String> deniedPermissions) {
						// Without the permissions, sign-up starts with empty fields.
						super.onPermissionsDenied(deniedPermissions);
						startIntent(null);
					}
				});
			}
		});

		mLogo = findViewById(R.id.sap_logo_include);
		// Captured once so the logo can be given back exactly this visibility when the keyboard
		// closes.
		final int logoInitialVisibility = mLogo.getVisibility();

		mUserName = (EditText) findViewById(R.id.login_screen_edit_login);

		mPassword = (EditText) findViewById(R.id.login_screen_edit_password);
		mPassword.setTypeface(Typeface.DEFAULT);
		mPassword.setTransformationMethod(new PasswordTransformationMethod());
		mPassword.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean consumed = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					if (mLoginTask == null) {
						loginButtonPressed();
					}
					consumed = true;
				}
				return consumed;
			}
		});

		mForgotPasswd = (TextView) findViewById(R.id.reset_password);
		mForgotPasswd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View texview) {
				forgotPassword();
			}
		});

		FrameLayout contentView = (FrameLayout) findViewById(android.R.id.content);
		// Runs on every layout pass and hides the logo while the soft keyboard is up, which leaves
		// room for the form.
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (ActivityHelper.isKeyboardVisible(mThis)) {
					// mSoftKeyBoardVisible records the last state, so visibility changes only when
					// the keyboard actually opens or closes, not on each layout pass.
					if (!mSoftKeyBoardVisible && mLogo.getVisibility() != View.GONE) {
						mLogo.setVisibility(View.GONE);
					}

					mSoftKeyBoardVisible = true;
				} else {
					if (mSoftKeyBoardVisible && mLogo.getVisibility() != logoInitialVisibility) {
						mLogo.setVisibility(logoInitialVisibility);
					}

					mSoftKeyBoardVisible = false;
				}
			}
		});

		mAppCodeVault = (EditText) findViewById(R.id.login_screen_edit_vault_password);
		mLockAppOnExit = (CheckBox) findViewById(R.id.lock_app_on_exit);
		mLockAppOnExit.setText(getString(R.string.btn_app_lock));

		// The app-code field's visibility is the lock state. lockAppOnExitEnabled reads it, so
		// unchecking also clears any code typed so far.
		mLockAppOnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLockAppOnExit.isChecked()) {
					mTiLAppCode.setVisibility(View.VISIBLE);
					mAppCodeVault.requestFocus();
					ActivityHelper.openSoftKeyboard(mThis, mAppCodeVault);
				} else {
					mTiLAppCode.setVisibility(View.GONE);
					mAppCodeVault.setText("");
					ActivityHelper.closeSoftKeyboard(mThis, mAppCodeVault);
				}
			}
		});
		// Sets the lock check box, app-code field and server spinner to match whether the vault
		// must first be unlocked.
		showVaultPasswordForm();

		// show the intro if we know that there is one
		if ((urlType == URLType.Unknown) && C.Tutorial.Intro.equals(Misc.getNextTutorial())) {
			Intent introIntent = ActivityHelper.createIntent(mThis, IntroActivity.class,
					Intent.FLAG_ACTIVITY_SINGLE_TOP);

			addEventDataToIntent(introIntent);

			startActivityForResult(introIntent, 0);
			// Recorded right away, so getNextTutorial no longer returns the intro on the next
			// launch.
			Misc.setLastShownTutorial(C.Tutorial.Intro);
		}
	}

	/**
	 * Called from onResume when the form is shown. Release builds always run against PROD, while
	 * debug builds show a spinner for switching the backend environment.
	 */
	private void updateServerSelection() {
		if (Misc.isDebugVersion()) {
			/* Init server. */
			String envString = TwoGoPreferences.getServer();

			if (envString != null) {
				setEnvironment(C.getEnvironment(envString));
			}

			/* Add server names to dropdown menu. */
			mServer.setVisibility(View.VISIBLE);

			List<String> entries = new ArrayList<String>();

			// Entries follow the order of C.Environment.values(), so a spinner position maps
			// straight back to an environment in onItemSelected.
			for (C.Environment env : C.Environment.values()) {
				entries.add(env.displayName);
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mThis,
					android.R.layout.simple_spinner_item, entries);
			mServer.setAdapter(adapter);

			/* Init state. */
			for (int i = 0; i < C.Environment.values().length; i++) {
				if (C.Environment.values()[i].equals(C.ENVIRONMENT)) {
					mServer.setSelection(i);
					break;
				}
			}

			/* Add callback method for environment changes. */
			mServer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					C.Environment newEnv = C.Environment.values()[position];
					// setSelection can fire this callback for the entry already active; the
					// comparison skips a needless setEnvironment call then.
					if (C.ENVIRONMENT != newEnv) {
						setEnvironment(newEnv);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// Do nothing.
				}
			});
		} else {
			setEnvironment(C.Environment.PROD);
			mServer.setVisibility(View.GONE);
		}
	}

	/**
	 * Turns an intent into pending state or a started screen and returns its URL type. Links that
	 * need authentication are only stored while no OAuth credentials exist. All others are parsed
	 * now, and the intent's data is cleared afterwards.
	 */
	private URLType processIntent(Intent intent) {
		URLType type = URLType.getURLType(intent);

		Logger.d(getClass(), "Found URL of type " + type);

		if (type == URLType.Text) {
			// shared text may contain a URL
			String url = getURLFromTextContent(intent);
			if (url != null) {
				try {
					intent.setData(Uri.parse(url));
					type = URLType.getURLType(intent);
				} catch (Exception ex) {
					Logger.d(getClass(), "Provided text is not a URL: " + url, ex);
				}
			}
		}

		String url = null;
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null) {
				url = uri.toString();
			}
		}

		// The URL is kept in preferences; showDayView reads it after a successful login and feeds
		// it back through processIntent. The extras are left unread in this branch.
		if (type.requiresAuthentication && !AppGlobal._security.hasOAuthCredentials()) {
			if (url != null) {
				TwoGoPreferences.setStartURL(url);
			}
			// we have to wait for authentication first
		} else {
			if (intent != null) {
				if (intent.hasExtra(EXTRA_NAVIGATE_TO_INBOX)) {
					navigateToInbox = intent.getBooleanExtra(EXTRA_NAVIGATE_TO_INBOX, false);
					intent.removeExtra(EXTRA_NAVIGATE_TO_INBOX);
				}
				if (intent.hasExtra(EXTRA_INTENT_ID)) {
					intentIdToShow = intent.getLongExtra(EXTRA_INTENT_ID, -1);
					intent.removeExtra(EXTRA_INTENT_ID);
				}

				if (intent.hasExtra(EXTRA_INTENT_ID_FOR_LOCATION_SHARING)) {
					intentIdToShowForLocationSharing = intent.getLongExtra(EXTRA_INTENT_ID_FOR_LOCATION_SHARING, -1);
					intent.removeExtra(EXTRA_INTENT_ID_FOR_LOCATION_SHARING);
				}

				// Applies a locale handed in by the caller to the application's resources, so
				// strings load in that language for the rest of the process.
				if (intent.hasExtra(EXTRA_TEST_LOCALE)) {
					Locale locale = (Locale) intent.getSerializableExtra(EXTRA_TEST_LOCALE);
					AppGlobal.setTestLocale(locale);

					Resources res = AppGlobal._context.getResources();
					Configuration config = res.getConfiguration();
					config.locale = locale;
					res.updateConfiguration(config, res.getDisplayMetrics());
				}

				Uri uri = intent.getData();
				if (uri != null) {
					// Map and geo links only fill coordinates or an address. Unknown is ignored,
					// and the remaining types (Short, Create, Timetable, ShowRide, ShowIntent,
					// Signup, Verify, Join, Event, Text) go to processUri, which classifies the
					// URI again.
					switch (type) {
					case Geo:
						mStartedFromOtherApp = true;
						processGeoIntent(uri);
						break;
					case Navigation:
						mStartedFromOtherApp = true;
						processGeoNavigationIntent(uri);
						break;
					case GoogleMaps:
						mStartedFromOtherApp = true;
						processGoogleMapsIntent(uri.toString());
						break;
					case DataTransfer:
						// Transfer links are not handled in the app; the user picks an app,
						// typically a browser, to open them.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW);
						browserIntent.setData(uri);
						Intent chooser = Intent.createChooser(browserIntent, null);
						startActivity(chooser);
						break;
					// Needs no login and does not count as started from another app, so the
					// activity stays after the reset screen.
					case PasswordReset:
						processPasswordReset(uri);
						break;
					case Unknown:
						break;
					default:
						mStartedFromOtherApp = true;
						processUri(uri);
						break;
					}

					// URL is processed, make sure that it is not processed again next time
					intent.setData(null);
				}
			}
		}

		return type;
	}

	/**
	 * Opens the reset screen only when both "key" and "token" query parameters are present;
	 * otherwise the link is silently dropped.
	 */
	private void processPasswordReset(@NonNull Uri uri) {
		String url = uri.toString();
		String key = getQueryParameter(url, "key");
		String token = getQueryParameter(url, "token");

		if ((key == null) || (token == null)) {
			return;
		}

		Intent intent = ActivityHelper.createIntent(mThis, PasswordResetActivity.class);
		intent.putExtra("key", key);
		intent.putExtra("token", token);
		startActivityForResult(intent, 0);
	}

	private static Calendar getCalendar(String dt, String hh, String mm) {
		try {
			if ((hh != null) && (mm != null)) {
				Calendar calendar = CalendarUtil.getCalendar();
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);

				if (dt != null) {
					Pattern datePattern = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}");
					Matcher m = datePattern.matcher(dt);

					if (m.matches()) {
						calendar.set(Calendar.YEAR, Integer.parseInt(dt.substring(0, 4)));
						calendar.set(Calendar.MONTH, Integer.parseInt(dt.substring(5, 7)) - 1);
						calendar.set(Calendar.DATE, Integer.parseInt(dt.substring(8)));
					}
				} else {
					calendar.add(Calendar.DATE, 1);
				}
				calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hh));
				calendar.set(Calendar.MINUTE, Integer.parseInt(mm));

				return calendar;
			}
		} catch (Exception e) {
			Logger.d(LoginActivity.class, "Error while parsing date/time parameters.", e);
		}
		return null;
	}

	@SuppressLint("NewApi")
	private void processUri(Uri uri) {
		if (uri != null) {
			URLType type = URLType.getURLType(uri);
			final String url = uri.toString();
			Logger.d(getClass(), "Got URL of type " + type);

			ContentProvider cp = AppGlobal._contentProvider;
			if (type == URLType.Short) {
				if ((cp != null) && cp.testForAvailability(mThis, ContentProvider.REQUIRES_NETWORK)) {
					// Blocks showDayView until onServerTaskCompleted releases it in its finally
					// block. A login that finishes meanwhile is replayed there.
					mAllowedToMoveOn = false;
					changeSpinnerState(true);

					final ModelObjectResponse<ModelIntentSequence> intentSequenceResponse = new ModelObjectResponse<ModelIntentSequence>(
							ModelIntentSequence.class);
					cp.asyncResolveShortURL(url, new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelIntentSequence>>() {
						@Override
						public ModelObjectResponse<ModelIntentSequence> getResponse() {
							return intentSequenceResponse;
						}

						@Override
						public void onServerTaskCompleted() {
							try {
								changeSpinnerState(false);

								if (intentSequenceResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
									ModelIntentSequence sequence = intentSequenceResponse.result;
									// A resolved short link either carries a ride sequence that
									// becomes the create state, or only a long URL that is handled
									// as if it had arrived directly.
									if (!sequence.sequence.isEmpty()) {
										createRideStateFromURL = sequence.createState(true);
									} else {
										String longURL = sequence.longURL;
										if (longURL != null) {
											processURL(longURL);
										} else {
											ToastManager.displayToastLong(mThis, R.string.alert_msg_short_link_expired, true);
										}
									}
								} else {
									ToastManager.displayToastLong(mThis, R.string.alert_msg_short_link_expired, true);
								}
							} catch (Exception ex) {
								Logger.e(getClass(), "Error while resolving short URL: " + url, ex);
							} finally {
								// Runs even after an exception, so a failed lookup can never leave
								// the login stuck.
								if (!mAllowedToMoveOn) {
									mAllowedToMoveOn = true;
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (mLoginFinishedButPostponed) {
												mLoginFinishedButPostponed = false;
												showDayView(true);
											}
										}
									});
								}
							}
						}
					});
				}
			} else if (type == URLType.Event) {
				if ((cp != null) && cp.testForAvailability(mThis, ContentProvider.REQUIRES_NETWORK)) {
					mAllowedToMoveOn = false;
					changeSpinnerState(true);

					final ModelObjectResponse<ModelCampaign> campaignResponse = new ModelObjectResponse<ModelCampaign>(
							ModelCampaign.class);
					cp.asyncResolveEventURL(url, new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelCampaign>>() {
						@Override
						public ModelObjectResponse<ModelCampaign> getResponse() {
							return campaignResponse;
						}

						@Override
						public void onServerTaskCompleted() {
							try {
								changeSpinnerState(false);

								campaignContentFromURL = null;

								if (campaignResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
									ModelCampaign campaign = campaignResponse.result;
									if (campaign != null) {
										// Campaign contents are reduced to the user's locale
										// first, and the first remaining entry is kept. With none
										// left, the link counts as expired.
										ModelCampaignContent.filterLanguages(campaign.contents, AppGlobal.getLocale());
										if (campaign.contents.size() > 0) {
											campaignContentFromURL = campaign.contents.iterator().next();
										}
									}
								}

								if (campaignContentFromURL == null) {
									ToastManager.displayToastLong(mThis, R.string.alert_msg_short_link_expired, true);
								}
							} catch (Exception ex) {
								Logger.e(getClass(), "Error while resolving create URL: " + url, ex);
							} finally {
								if (!mAllowedToMoveOn) {
									mAllowedToMoveOn = true;
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (mLoginFinishedButPostponed) {
												mLoginFinishedButPostponed = false;
												showDayView(true);
											}
										}
									});
								}
							}
						}
					});
				}
			} else if ((type == URLType.Create) || (type == URLType.Timetable)) {
				if ((cp != null) && cp.testForAvailability(mThis, ContentProvider.REQUIRES_NETWORK)) {
					mAllowedToMoveOn = false;
					changeSpinnerState(true);

					final ModelObjectResponse<ModelIntentSequence> intentSequenceResponse = new ModelObjectResponse<ModelIntentSequence>(
							ModelIntentSequence.class);

					cp.asyncResolveCreateURL(url, new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelIntentSequence>>() {

						@Override
						public ModelObjectResponse<ModelIntentSequence> getResponse() {
							return intentSequenceResponse;
						}

						@Override
						public void onServerTaskCompleted() {
							try {
								changeSpinnerState(false);

								if (intentSequenceResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
									ModelIntentSequence sequence = intentSequenceResponse.result;
									if (!sequence.sequence.isEmpty()) {
										createRideStateFromURL = sequence.createState(true);
									} else {
										ToastManager.displayToastLong(mThis, R.string.alert_msg_short_link_expired, true);
									}
								} else {
									ToastManager.displayToastLong(mThis, R.string.alert_msg_short_link_expired, true);
								}
							} catch (Exception ex) {
								Logger.e(getClass(), "Error while resolving event URL: " + url, ex);
							} finally {
								if (!mAllowedToMoveOn) {
									mAllowedToMoveOn = true;
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (mLoginFinishedButPostponed) {
												mLoginFinishedButPostponed = false;
												showDayView(true);
											}
										}
									});
								}
							}
						}
					});
				}
			} else {
				// ShowRide, ShowIntent, Signup, Verify, Join and shared-text URLs are parsed
				// locally without a server call.
				processURL(url);
			}
		}
	}

	public Long getRideIdFromURL(String url) {
		if (url.endsWith("#rideShow")) {
			String idString = getQueryParameter(url, "id");
			if (idString != null) {
				try {
					return Long.parseLong(idString);
				} catch (final Exception e) {
					Logger.d(getClass(), "Unsupported id found: \"" + idString + "\"", e);
				}
			}
		}
		return null;
	}

	/**
	 * Accepts either "?id=7#rideIntent" or the path form "…/ride/7/alternatives", both giving 7.
	 * An id too long for a long is logged and yields null.
	 */
	public Long getRideIntentIdFromURL(String url) {
		if (url.endsWith("#rideIntent")) {
			String idString = getQueryParameter(url, "id");
			if (idString != null) {
				try {
					return Long.parseLong(idString);
				} catch (final Exception e) {
					Logger.d(getClass(), "Unsupported id found: \"" + idString + "\"", e);
				}
			}
		} else {
			Pattern rideIntentPattern = Pattern.compile(".*[/#]ride/([0-9]+)(/alternatives)?");
			Matcher m = rideIntentPattern.matcher(url);
			if (m.matches()) {
				String idString = m.group(1);
				try {
					return Long.parseLong(idString);
				} catch (Exception e) {
					Logger.d(getClass(), "Unsupported id found: \"" + idString + "\"", e);
				}
			}
		}
		return null;
	}

	/**
	 * Returns true when the URL is a sign-up link and the sign-up screen is requested. The screen
	 * opens only after the permission request is answered. An invite code is taken from the first
	 * matching link form, or left null.
	 */
	public boolean startRegistration(final String url) {
		boolean result = false;
		if (url.contains("/res/account/create") || url.contains("#account/create") || url.contains("#signup")
				|| Pattern.compile("https?\\://([A-Za-z0-9\\.]+)(\\:[0-9]+)?/([a-zA-Z0-9_-]+)/?").matcher(url).matches()) {
			String inviteCode = null;
			{
				Pattern signupPattern = Pattern.compile(".*[/#]account/create/(.+)");
				Matcher m = signupPattern.matcher(url);
				if (m.matches()) {
					inviteCode = m.group(1);
				}
			}

			// support for invite links with hash bang
			if (inviteCode == null) {
				Pattern inviteWithHashBangPattern = Pattern.compile(".*#signup/invite/(.+)");
				Matcher m = inviteWithHashBangPattern.matcher(url);
				if (m.matches()) {
					inviteCode = m.group(1);
				}
			}

			// support for invite links consisting of a single path segment
			if (inviteCode == null) {
				Pattern gravatarLinkPattern = Pattern.compile("https?\\://([A-Za-z0-9\\.]+)(\\:[0-9]+)?/([A-Za-z_0-9]+)/?");
				Matcher m = gravatarLinkPattern.matcher(url);
				if (m.matches()) {
					inviteCode = m.group(m.groupCount());
				}
			}

			final String code = inviteCode;

			String[] mRequestedPermissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE};

			requestPermissions(mThis, R.string.permission_explanation_phone_contact, new PermissionsRequestResponseHandler(mRequestedPermissions) {
				private void startIntent(ModelFriend myData) {
					Intent intent = ActivityHelper.createIntent(mThis, SignupActivity.class);

					if (myData != null) {
						intent.putExtra("EXTRA_MY_DATA", myData);
					}
					if (code != null) {
						intent.putExtra("EXTRA_INVITE_CODE", code);
					}
					addEventDataToIntent(intent);
					startActivityForResult(intent, 0);
				}

				@Override
				public void onPermissionsGranted() {
					ModelFriend myData = ContactUtil.getContactOfPhone(mThis, C.BACKEND_MAX_USER_IMAGE_WIDTH, C.BACKEND_MAX_USER_IMAGE_HEIGHT);
					startIntent(myData);
				}

				@Override
				public void onPermissionsDenied(List<String> deniedPermissions) {
					super.onPermissionsDenied(deniedPermissions);
					startIntent(null);
				}
			});

			// True means only that the link was recognized; the sign-up screen is still waiting on
			// the permission callback.
			result = true;
		}
		return result;
	}

	/**
	 * Both "key" and "token" must be present. A verify URL missing either returns false, so
	 * processURL goes on to try the community join pattern.
	 */
	public boolean startVerification(String url) {
		boolean result = false;
		if (url.contains("/res/account/verify") || url.contains("/verification.jsp")) {
			String verificationKey = getQueryParameter(url, "key");
			String verificationToken = getQueryParameter(url, "token");
			if ((verificationKey != null) && (verificationToken != null)) {
				Intent intent = ActivityHelper.createIntent(mThis, VerificationActivity.class);
				intent.putExtra("EXTRA_VERIFICATION_TOKEN", verificationToken);
				intent.putExtra("EXTRA_VERIFICATION_KEY", verificationKey);
				startActivityForResult(intent, 0);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Tries ride id, ride intent id, registration, verification and community join, in that order.
	 * The first that recognizes the URL wins; false means none did. The ids only take effect when
	 * showDayView runs later.
	 */
	public boolean processURL(String url) {
		boolean result = true;
		Long id = getRideIdFromURL(url);
		if (id != null) {
			rideIdToShow = id;
		} else {
			id = getRideIntentIdFromURL(url);
			if (id != null) {
				intentIdToShow = id;
			} else if (!startRegistration(url) && !startVerification(url) && !startJoinCommunity(url)) {
				result = false;
			}
		}
		return result;
	}

	private boolean startJoinCommunity(String url) {
		boolean result = true;
		Pattern joinPattern = Pattern.compile(".*[/#]community/join/(.+)");
		Matcher m = joinPattern.matcher(url);
		if (m.matches()) {
			communityJoinToken = m.group(1);
		} else {
			result = false;
		}
		return result;
	}

	private static String getQueryParameter(String URL, String parameterName) {
		int indexOfHash = URL.indexOf('#');
		if (indexOfHash != -1) {
			URL = URL.substring(0, indexOfHash);
		}

		// Searching with the leading '&' or '?' keeps "key" from matching inside a name such as
		// "apikey".
		int indexOfStart = URL.indexOf("&" + parameterName + "=");

		// check for parameter as first parameter
		if (indexOfStart == -1) {
			indexOfStart = URL.indexOf("?" + parameterName + "=");
		}

		if (indexOfStart != -1) {
			// Adds 2 for the leading '&' or '?' and the '=' around the name. For "?q=abc", the
			// value starts at the index of '?' plus 3.
			int startOfValue = indexOfStart + 2 + parameterName.length();
			int indexOfEnd = URL.indexOf('&', startOfValue);
			if (indexOfEnd == -1) {
				indexOfEnd = URL.length();
			}
			try {
				return URLDecoder.decode(URL.substring(startOfValue, indexOfEnd), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Logger.d(LoginActivity.class, "URL decoding failed because UTF-8 charset is missing.", e);
			}
		}
		return null;
	}

	private static String getURLPart(String URL, String startDelimiter, String endDelimiter) {
		int indexOfStart = URL.indexOf(startDelimiter);
		if (indexOfStart == -1) {
			return null;
		} else {
			int startOfValue = indexOfStart + startDelimiter.length();

			String part = null;
			if (endDelimiter != null) {
				int indexOfEnd = URL.indexOf(endDelimiter, startOfValue);
				if (indexOfEnd != -1) {
					part = URL.substring(startOfValue, indexOfEnd);
				}
			} else {
				part = URL.substring(startOfValue);
			}

			if (part != null) {
				try {
					return URLDecoder.decode(part, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Logger.d(LoginActivity.class, "URL decoding failed because UTF-8 charset is missing.", e);
				}
			}

			return null;
		}
	}

	private void addEventDataToIntent(Intent intent) {
		String startURL = TwoGoPreferences.getStartURL(false);
		if (startURL != null) {
			Matcher m = Pattern.compile(".*/res/event/([0-9]+)(?:\\?externalUserId=([^&]+))?.*").matcher(startURL);
			if (m.matches()) {
				try {
					intent.putExtra(EXTRA_CAMPAIGN_ID, Long.parseLong(m.group(1)));
					if (m.groupCount() == 2) {
						String externalUserId = m.group(2);
						intent.putExtra(EXTRA_EXTERNAL_USER_ID, externalUserId);
					}
				} catch (Exception e) {
					Logger.d(getClass(), "Error while parsing cmpaignId from event URL.", e);
				}
			}
		}
	}

	/**
	 * Gets address and coordinates from a URL
	 * 
	 * @param URL
	 *            A URL
	 * @return Address and coordinate
	 */
	private Object[] getAddressAndCoordinatesFromURL(String URL) throws UnsupportedEncodingException {
		// result[0] holds an address string and result[1] a double[] of coordinates; at most one
		// is set, and both stay null for a null URL.
		Object[] result = new Object[2];
		if (URL != null) {
			URL = URLDecoder.decode(URL, "UTF-8");
			int indexOfAt = URL.indexOf('@');
			if (indexOfAt != -1) {
				double[] coordinates = Misc.getGeoCoordinatesFromString(URL.substring(indexOfAt + 1));
				if (coordinates != null) {
					result[1] = coordinates;
				} else {
					result[0] = URL.substring(0, indexOfAt);
				}
			} else {
				double[] coordinates = Misc.getGeoCoordinatesFromString(URL);
				if (coordinates != null) {
					result[1] = coordinates;
				} else {
					result[0] = URL;
				}
			}
		}
		return result;
	}

	/**
	 * Fills both the coordinatesForNewPOI as well as the addressForNewPOI variable considering the given string that can either be a coordinate pair or just a search string
	 *
	 * @param toParse String to parse
	 */
	private void fillAddressAndCoordinatesVarialblesFromURL(String toParse) {
		try {
			// A null toParse leaves both POI fields as they were, because the returned array holds
			// two nulls.
			Object[] addressCoordinates = getAddressAndCoordinatesFromURL(toParse);

			if (addressCoordinates[1] != null) {
				coordinatesForNewPOI = (double[]) addressCoordinates[1];
			} else if (addressCoordinates[0] != null) {
				addressForNewPOI = (String) addressCoordinates[0];
			}
		} catch (UnsupportedEncodingException e) {
			Logger.d(getClass(), "URL decoding failed because UTF-8 charset is missing.", e);
		}
	}

	/**
	 * Handles both geo forms. "geo:0,0?q=Place" is a search and yields "Place" from the q
	 * parameter. "geo:48.1,11.5?z=10" yields the coordinate text "48.1,11.5" before the query. The
	 * checks against 10 and 4 are the prefix lengths, so an empty value is skipped.
	 */
	private void processGeoIntent(Uri uri) {
		String URL = uri.toString();
		String toParse = null;
		if (URL.startsWith("geo:0,0?q=") && (URL.length() > 10)) {
			toParse = getQueryParameter(URL, "q");
		} else if (URL.startsWith("geo:") && (URL.length() > 4)) {
			int indexOfQuery = URL.indexOf("?");
			if (indexOfQuery != -1) {
				toParse = URL.substring(4, indexOfQuery).trim();
			} else {
				toParse = URL.substring(4).trim();
			}
		}
		fillAddressAndCoordinatesVarialblesFromURL(toParse);
	}

	private void processGeoNavigationIntent(Uri uri) {
		String URL = uri.toString();
		// 20 is the length of "google.navigation:q=", so at least one character must follow the
		// prefix.
		if (URL.startsWith("google.navigation:q=") && (URL.length() > 20)) {
			String toParse = URL.substring(20).trim();
			fillAddressAndCoordinatesVarialblesFromURL(toParse);
		}
	}

	private String getURLFromTextContent(Intent intent) {
		if (intent != null) {
			String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
			if (sharedText != null) {
				int indexOfURL = sharedText.indexOf("http");
				if (indexOfURL != -1) {
					sharedText = sharedText.substring(indexOfURL);
				}
				return getStringBeforeSeparator(sharedText, ' ', '\t', '\r', '\n');
			}
		}
		return null;
	}

	private String getStringBeforeSeparator(String string, @NonNull char... separators) {
		// Keeps the smallest index among all separators found. With no separator present, the
		// whole string is returned.
		Integer minSeparator = null;
		for (char separator : separators) {
			int index = string.indexOf(separator);
			if (index != -1) {
				if (minSeparator == null) {
					minSeparator = index;
				} else if (index < minSeparator) {
					minSeparator = index;
				}
			}
		}

		return (minSeparator != null) ? string.substring(0, minSeparator) : string;
	}

	/**
	 * Looks for a place in the daddr, q and ll parameters, then in the "/@…/" path part, in that
	 * order. A goo.gl short link with none of these is resolved through a server redirect, and
	 * this method is run again on the target URL.
	 */
	private void processGoogleMapsIntent(String URL) {
		String address = getQueryParameter(URL, "daddr");
		if (address == null) {
			address = getQueryParameter(URL, "q");
		}
		if (address == null) {
			address = getQueryParameter(URL, "ll");
		}
		if (address == null) {
			address = getURLPart(URL, "/@", "/");
		}

		if (address == null) {
			// resolve shortened map links by following the redirect
			if (URL.contains("//goo.gl/maps/")) {
				final ContentProvider cp = AppGlobal._contentProvider;
				if ((cp != null) && cp.testForAvailability(mThis, ContentProvider.REQUIRES_NETWORK)) {
					mAllowedToMoveOn = false;
					changeSpinnerState(true);
					cp.asyncGetRedirectURL(URL, new ContentProvider.RedirectCallback() {
						@Override
						public void onRedirect(String redirectURL) {
							// The redirect target is full-length, so this second pass normally
							// finds a parameter or the "/@" part.
							processGoogleMapsIntent(redirectURL);

							// Releases the navigation block taken above. A login that finished
							// during the redirect is replayed on the UI thread.
							if (!mAllowedToMoveOn) {
								mAllowedToMoveOn = true;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (mLoginFinishedButPostponed) {
											mLoginFinishedButPostponed = false;
											showDayView(true);
										}
									}
								});
							}
						}
					});
				}
			}
		}

		if (address != null) {
			fillAddressAndCoordinatesVarialblesFromURL(address);
		}
	}

	/**
	 * The app-code field's visibility stands for the lock choice; the check box listener and
	 * showVaultPasswordForm both change it.
	 */
	private boolean lockAppOnExitEnabled() {
		return mTiLAppCode.getVisibility() == View.VISIBLE;
	}

	/**
	 * With a locked vault, the app code is the only input and the lock check box and server
	 * spinner are hidden. Otherwise the app-code field stays hidden until the check box is ticked.
	 */
	private void showVaultPasswordForm() {
		if (isVaultPasswordRequired()) {
			mLockAppOnExit.setVisibility(View.GONE);
			mTiLAppCode.setVisibility(View.VISIBLE);
			mServer.setVisibility(View.GONE);
		} else {
			mLockAppOnExit.setVisibility(View.VISIBLE);
			mTiLAppCode.setVisibility(View.GONE);

			if (Misc.isDebugVersion()) {
				mServer.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The activity can be reused for a new link, for example when it is launched single-top.
		// The link is parsed here, and the pending fields are picked up by the next showDayView.
		handleNewIntent(intent);
	}

	/**
	 * Wraps processIntent so a malformed link is only logged. In that case the type falls back to
	 * Unknown, and onCreate may then show the intro.
	 */
	private URLType handleNewIntent(Intent intent) {
		ContentProvider provider = AppGlobal._contentProvider;

		if (TEST_URL != null) {
			intent.setData(Uri.parse(TEST_URL));
		}

		URLType type = URLType.Unknown;
		try {
			type = processIntent(intent);
		} catch (Exception ex) {
			Logger.e(getClass(), "Error while processing intent.", ex);
		}

		return type;
	}

	/**
	 * Clears the password and the lock check box, then switches the form. Unlock mode shows only
	 * the app-code field with an unlock button. Login mode shows user name and password, and the
	 * app-code hint names the minimum length. Finally the form visibility is set again to match.
	 */
	private void updatePasswordMode() {
		mPassword.setText("");
		mLockAppOnExit.setChecked(false);

		if (isVaultPasswordRequired()) {
			mBtnSignup.setVisibility(View.GONE);
			mTiLPassword.setVisibility(View.GONE);
			mTiLEmail.setVisibility(View.GONE);
			mForgotPasswd.setText(getString(R.string.btn_reset_passcode));
			mBtnLogin.setText(R.string.login_screen_button_unlock_text);
			mEnteringVaultPassword = true;

			mAppCodeVault.setContentDescription(getString(R.string.login_screen_hint_vault_password));
			mAppCodeVault.setHint(getString(R.string.login_screen_hint_vault_password));
			mAppCodeVault.setTypeface(Typeface.DEFAULT);
			mAppCodeVault.setTransformationMethod(new PasswordTransformationMethod());

			mAppCodeVault.requestFocus();
		} else {
			mTiLPassword.setVisibility(View.VISIBLE);
			mTiLEmail.setVisibility(View.VISIBLE);
			mBtnSignup.setVisibility(View.VISIBLE);
			mForgotPasswd.setText(getString(R.string.btn_reset_password));
			mBtnLogin.setText(R.string.login_screen_button_login_text);
			mEnteringVaultPassword = false;
			mUserName.setVisibility(View.VISIBLE);
			mPassword.setHint(R.string.login_screen_hint_password);
			mPassword.setContentDescription(getString(R.string.login_screen_hint_password));
			mUserName.requestFocus();

			mAppCodeVault.setContentDescription(Misc.fromHtml(String.format(
					getString(R.string.login_screen_hint_enter_vault_password), C.MIN_VAULT_PASSWORD_LENGTH)));
			mAppCodeVault.setHint(Misc.fromHtml(String.format(
					getString(R.string.login_screen_hint_enter_vault_password), C.MIN_VAULT_PASSWORD_LENGTH)));
			mAppCodeVault.setTypeface(Typeface.DEFAULT);
			mAppCodeVault.setTransformationMethod(new PasswordTransformationMethod());
		}

		showVaultPasswordForm();
	}

	private boolean isVaultPasswordRequired() {
		Security security = AppGlobal._security;
		// True only when a security object exists, the user chose an app code, and the vault is
		// still closed.
		return (security != null) && security.usesVaultPassword() && !security.isVaultOpen();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActivityHelper.closeSoftKeyboard(mThis, mAppCodeVault);

		// The login form is hidden when leaving, so on return only the splash screen shows until
		// onResume decides between auto-login and the form.
		findViewById(R.id.loginform).setVisibility(View.GONE);
		findViewById(R.id.splashscreen).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		// Unlocks the vault if that needs no code, then logs in automatically from stored
		// credentials when allowed. If auto-login does not apply, it shows the login form, the
		// server choice and an echo request to the server.
		super.onResume();

		// check for login task
		changeSpinnerState(mLoginTask != null);

		// try to open vault
		Security security = AppGlobal._security;
		// Without a vault, a stored vault decision is reset, so the next login press counts as a
		// first login and creates a new vault.
		if (!security.isVaultExisting()) {
			TwoGoPreferences.resetVaultPasswordDecision();
		}
		boolean isVaultOpen;
		// && binds tighter than ||, so this reads: the vault is already open, or no app code is
		// set and opening without a password works.
		if (security.isVaultOpen() || !security.usesVaultPassword() && security.openVault(null)) {
			isVaultOpen = true;
		} else {
			isVaultOpen = false;
		}

		// the app is in the foreground now
		security.notifyAppInBackground(false);

		updatePasswordMode();

		// check if we can auto login
		if (TwoGoPreferences.getAutoLogin() && isVaultOpen) {
			char[] twogoPassword = null;
			String twogoUserName = null;

			twogoPassword = security.getTwoGoPassword();

			if (security.hasOAuthCredentials() || (twogoPassword != null)) {
				// auto login
				if (twogoPassword != null) {
					twogoUserName = security.getTwoGoUsername();
				}

				mUserName.setText("");
				mPassword.setText("");
				loginAndShowDayView(twogoUserName, twogoPassword);
				return;
			}
		}

		findViewById(R.id.loginform).setVisibility(View.VISIBLE);
		findViewById(R.id.splashscreen).setVisibility(View.GONE);

		// Reached only when the form stays visible; auto-login returns before this.
		updateServerSelection();

		// ping the server
		final ContentProvider cp = AppGlobal._contentProvider;
		if (cp != null) {
			cp.asyncEcho();
		}
	}

	/**
	 * Sets each dialog's title. The body, buttons and listeners are added in onPrepareDialog,
	 * which runs before every show; only the reset-password dialog gets its buttons here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		TwoGoDialog dialog = createDialog();
		switch (id) {
		case DIALOG_RESET_TWOGO_PASSWORD:
			dialog.init(id, true, false, R.string.btn_ok);
			dialog.setTitle(R.string.dialog_title_forgot_password);
			dialog.setText(getString(R.string.dialog_msg_forgot_password));
			break;
		case DIALOG_CONNECTION_PROBLEM:
			dialog.setTitle(R.string.alert_title);
			break;
		case DIALOG_DEPRECATED_CLIENT:
			dialog.setTitle(R.string.alert_title_deprecated_client);
			break;
		case DIALOG_PASSWORD_LOCKED:
			dialog.setTitle(R.string.alert_title_password_locked);
			break;
		case DIALOG_USER_LOCKED:
			dialog.setTitle(R.string.alert_title_user_locked);
			break;
		case DIALOG_TWOGO_DOWN:
			dialog.setTitle(R.string.alert_title_down_for_maintenance);
			break;
		case DIALOG_PASSWORD_RESET_FAILED:
			dialog.setTitle(R.string.alert_title_password_reset_failed);
			break;
		case DIALOG_NOT_VERIFIED:
			dialog.setTitle(R.string.alert_title_registration_incomplete);
			break;
		case DIALOG_PUSH_NOTIFICATIONS:
			dialog.setTitle(R.string.title_data_protection_information);
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Fills a dialog before each show. Most ids display the message resource passed under
	 * DIALOG_ARG_MSG. The reset-password dialog adds an e-mail field and a server call, and the
	 * push dialog records the user's choice.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if (dialog instanceof TwoGoDialog) {
			final String username = mUserName.getText().toString();
			TwoGoDialog dlg = (TwoGoDialog) dialog;
			switch (id) {
			case DIALOG_RESET_TWOGO_PASSWORD:
				dlg.initEditText(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, null,
						getString(R.string.dialog_hint_forgot_password), null);
				dlg.setInputValidator(R.string.btn_ok, new TwoGoDialog.NotEmptyTextValidator());
				// The e-mail field is prefilled with the user name typed on the form, unless it is
				// blank.
				if (!"".equals(username.trim())) {
					dlg.getEditTextView().setText(username);
				}
				dlg.initListeners(null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ContentProvider cp = AppGlobal._contentProvider;

						TwoGoDialog dlg = (TwoGoDialog) dialog;
						String username = dlg.getEditTextView().getText().toString();

						// Buttons are identified by their string resource id. The request is sent
						// only for OK with a non-empty address, which the NotEmptyTextValidator
						// also enforces.
						if ((which == R.string.btn_ok) && (username != null) && (username.length() > 0)) {
							mPassword.setText("");

							final ModelNativeResponse<String> successResponse = new ModelNativeResponse<String>(
									String.class);
							cp.asyncResetPassword(username, new DataAccessor.OnServerTaskCompleted<ModelNativeResponse<String>>() {
								@Override
								public ModelNativeResponse<String> getResponse() {
									return successResponse;
								}

								@Override
								public void onServerTaskCompleted() {
									switch (successResponse.errorCode) {
									case APP_NONE:
										ToastManager.displayToastLong(mThis, R.string.msg_success_reset_password,
												true);
										break;
									case VERIFICATION_VERIFICATION_PENDING:
									case AUTHORISATION_NO_ACCESS:
									case AUTHORISATION_PASSWORD_RESET_LIMIT_EXCEEDED:
										Bundle args = new Bundle();
										args.putInt(DIALOG_ARG_MSG, R.string.alert_msg_password_reset_failed);
										showTwoGoDialog(DIALOG_PASSWORD_RESET_FAILED, args);
										break;
									default:
										AlertActivity.showAlert(mThis, getString(R.string.alert_title), null,
												successResponse);
										break;
									}
								}
							});
							// Runs right after the request is queued, without waiting for its
							// result: stored OAuth credentials and the local model are dropped, so
							// the next start asks for a full login.
							AppGlobal._security.resetOAuthCredentials();
							cp.deleteModel();
						}
					}
				});
				break;
			case DIALOG_CONNECTION_PROBLEM: {
				int msg = args.getInt(DIALOG_ARG_MSG);
				// With a cached model, OK still opens the day view without a login (loginPerformed
				// false). Without one, the dialog only closes.
				if (AppGlobal._security.getCachedModel() == null) {
					dlg.init(id, true, false, R.string.btn_ok);
					dlg.setText(getString(msg));
				} else {
					dlg.init(id, true, false, R.string.btn_ok);
					dlg.setText(getString(msg));
					dlg.initListeners(null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showDayView(false);
						}
					});
				}
			}
				break;
			case DIALOG_DEPRECATED_CLIENT: {
				int message = args.getInt(DIALOG_ARG_MSG);
				dlg.init(id, true, false, R.string.btn_ok);
				dlg.setText(getString(message));
				dlg.initListeners(null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An outdated client is sent to the app store when the user taps OK.
						ActivityHelper.navigateToStore(mThis);
					}
				});
			}
				break;
			case DIALOG_PASSWORD_LOCKED: {
				int message = args.getInt(DIALOG_ARG_MSG);
				dlg.init(id, true, false, R.string.btn_ok);
				dlg.setText(getString(message));
			}
				break;
			case DIALOG_USER_LOCKED: {
				int message = args.getInt(DIALOG_ARG_MSG);
				dlg.init(id, true, false, R.string.btn_ok);
				dlg.setText(getString(message));
			}
				break;
			case DIALOG_TWOGO_DOWN: {
				int message = args.getInt(DIALOG_ARG_MSG);
				dlg.init(id, true, false, R.string.btn_ok);
				dlg.setText(getString(message));
			}
				break;
			case DIALOG_PASSWORD_RESET_FAILED: {
				int message = args.getInt(DIALOG_ARG_MSG);
				dlg.init(id, true, false, R.string.btn_ok);
				dlg.setText(getString(message));
			}
				break;
			case DIALOG_NOT_VERIFIED: {
				int message = args.getInt(DIALOG_ARG_MSG);
				dlg.init(id, true, false, R.string.btn_ok);
				dlg.setText(getString(message));
			}
				break;
			case DIALOG_PUSH_NOTIFICATIONS:
				// Not cancelable, so the user must pick allow or deny before the login goes on.
				dlg.init(id, false, false, R.string.btn_i_allow, R.string.btn_i_dont_allow);
				dlg.setText(getString(R.string.privacy_statement_push_notifications));
				dlg.initListeners(null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						boolean allowPushNotifications;
						if (whichButton == R.string.btn_i_allow) {
							allowPushNotifications = true;
						} else {
							allowPushNotifications = false;
						}
						TwoGoPreferences.setAllowPushNotifications(allowPushNotifications);

						final GCMHelper gcmHelper = AppGlobal._gcmHelper;
						// Registers the device for push only when allowed and push is available,
						// and waits for the registration before opening the day view. Otherwise
						// the day view opens at once.
						if (allowPushNotifications && gcmHelper.isEnabled()) {
							changeSpinnerState(true);

							final ModelObjectResponse<ModelDevice> response = new ModelObjectResponse<ModelDevice>(
									ModelDevice.class);
							AppGlobal._contentProvider.asyncRegisterDevice(gcmHelper.getRegistrationID(),
									C.PushNotificationDeviceType.Android,
									new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelDevice>>() {
								@Override
								public void onServerTaskCompleted() {
									changeSpinnerState(false);
									showDayView(true);
								}

								@Override
								public ModelObjectResponse<ModelDevice> getResponse() {
									return response;
								}
							});
						} else {
							showDayView(true);
						}
					}
				});
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	// Method for starting the dayView Activity
	private void showDayView(boolean loginPerformed) {
		String startURL = TwoGoPreferences.getStartURL(true);
		// The start URL only matters after a real login; an offline start from the connection
		// dialog ignores it.
		if (loginPerformed && (startURL != null)) {
			Intent intent = ActivityHelper.createIntent(mThis, LoginActivity.class);
			intent.setData(Uri.parse(startURL));
			processIntent(intent);
		}

		if (mAllowedToMoveOn) {
			changeSpinnerState(true);
			Intent intent = ActivityHelper.createIntent(mThis, DayViewActivity.class);
			intent.putExtra("EXTRA_ACTIVE_BUTTONBAR_ENTRY", TwoGoButtonBar.Entry.RIDES);
			intent.putExtra("fromLogin", loginPerformed);
			if ((navigateToInbox != null) && navigateToInbox) {
				intent.putExtra(EXTRA_NAVIGATE_TO_INBOX, true);
				navigateToInbox = null;
			}
			if (intentIdToShow != null) {
				intent.putExtra("fromLoginIntentId", intentIdToShow);
				intentIdToShow = null;
			}
			if (communityJoinToken != null) {
				intent.putExtra("fromLoginCommunityJoinToken", communityJoinToken);
				communityJoinToken = null;
			}
			if (intentIdToShowForLocationSharing != null) {
				intent.putExtra("fromLoginIntentIdForLocationSharing", intentIdToShowForLocationSharing);
				intentIdToShowForLocationSharing = null;
			}
			if (rideIdToShow != null) {
				intent.putExtra("fromLoginRideId", rideIdToShow);
				rideIdToShow = null;
			}
			if (createRideStateFromURL != null) {
				// The create state is sent in serialized form; the other pending values are put
				// directly.
				intent.putExtra("fromLoginCreateState", Serializer.serialize(createRideStateFromURL));
				createRideStateFromURL = null;
			}
			if (campaignContentFromURL != null) {
				intent.putExtra("fromLoginCampaignContent", campaignContentFromURL);
				campaignContentFromURL = null;
			}
			if (coordinatesForNewPOI != null) {
				intent.putExtra("fromLoginCoordinates", coordinatesForNewPOI);
				coordinatesForNewPOI = null;
			}
			if (addressForNewPOI != null) {
				intent.putExtra("fromLoginAddress", addressForNewPOI);
				addressForNewPOI = null;
			}
			intent.putExtra("startedFromOtherApp", mStartedFromOtherApp);
			startActivityForResult(intent, 0);

			// Activities opened for a link from another app finish here, so Back from the day view
			// goes back to that app instead of this screen.
			if (mStartedFromOtherApp) {
				ActivityHelper.finish(this);
			}
		} else {
			mLoginFinishedButPostponed = true;
		}
	}

	/**
	 * Without both user name and password, no request is sent and completion is reported at once
	 * with no exception and loginPerformed false. Without a network, the connection dialog opens
	 * and completion is not reported.
	 */
	private void loginAndShowDayView(String username, char[] password) {
		if ((username != null) && (password != null)) {
			if (!Network.isAvailable(this)) {
				Bundle args = new Bundle();
				args.putInt(DIALOG_ARG_MSG, R.string.alert_msg_no_network);
				showTwoGoDialog(DIALOG_CONNECTION_PROBLEM, args);
			} else {
				changeSpinnerState(true);
				ContentProvider cp = AppGlobal._contentProvider;
				mLoginTask = cp.createLoginTask(username, password, new ContentProvider.OnLoginDoneCallback() {
					@Override
					public void onLoginDone(Exception error) {
						onLoginCompleted(error, true);
					}
				});
				// The callback calls onLoginCompleted, which clears mLoginTask again.
				mLoginTask.execute();
			}
		} else {
			onLoginCompleted(null, false);
		}
	}

	private boolean isFirstLogin() {
		Security security = AppGlobal._security;
		// A first login is one where the user has not yet chosen between locking the app with a
		// code or not.
		return !security.vaultPasswordDecisionTaken();
	}

	/**
	 * Any null exception, including the pass-through from loginAndShowDayView, is mapped through
	 * DataAccessorException.getErrorCode. On success the splash screen shows and auto-login is
	 * turned on; the push dialog comes first if that choice is still open. On failure the form
	 * returns with a dialog or toast that fits the error.
	 */
	private void onLoginCompleted(Exception exception, boolean loginPerformed) {
		DataAccessor.ErrorCode error = DataAccessorException.getErrorCode(exception);

		mLoginTask = null;
		changeSpinnerState(false);

		if (error == DataAccessor.ErrorCode.APP_NONE) {
			findViewById(R.id.loginform).setVisibility(View.GONE);
			findViewById(R.id.splashscreen).setVisibility(View.VISIBLE);
			mUserName.setText("");
			mPassword.setText("");
			TwoGoPreferences.setAutoLogin(true);

			if (!TwoGoPreferences.getAllowPushNotificationsDecisionTaken()) {
				showTwoGoDialog(DIALOG_PUSH_NOTIFICATIONS);
			} else {
				showDayView(loginPerformed);
			}
		} else {
			findViewById(R.id.loginform).setVisibility(View.VISIBLE);
			findViewById(R.id.splashscreen).setVisibility(View.GONE);
			// Resetting the decision means a later login press creates the vault again from the
			// current check box state.
			TwoGoPreferences.resetVaultPasswordDecision();

			Bundle args = new Bundle();
			switch (error) {
			case GBAAS_BLOCKED:
				// This case casts the exception, so the error code must come from a
				// DataAccessorException carrying a response.
				AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, error,
						((DataAccessorException) exception).response.getErrorText());
				break;
			case AUTHORISATION_PASSWORD_LOCKED:
				args.putInt(DIALOG_ARG_MSG, R.string.alert_msg_password_locked);
				showTwoGoDialog(DIALOG_PASSWORD_LOCKED, args);
				break;
			case AUTHORISATION_USER_LOCKED:
				args.putInt(DIALOG_ARG_MSG, R.string.alert_msg_user_locked);
				showTwoGoDialog(DIALOG_USER_LOCKED, args);
				break;
			case APP_NETWORK:
				args.putInt(DIALOG_ARG_MSG, R.string.alert_msg_server);
				showTwoGoDialog(DIALOG_CONNECTION_PROBLEM, args);
				break;
			case SERVICE_DEPRECATED_USER_AGENT:
				args.putInt(DIALOG_ARG_MSG, R.string.alert_msg_deprecated_client);
				showTwoGoDialog(DIALOG_DEPRECATED_CLIENT, args);
				break;
			case SERVICE_TEMPORARILY_UNAVAILABLE:
				args.putInt(DIALOG_ARG_MSG, R.string.alert_msg_down_for_maintenance);
				showTwoGoDialog(DIALOG_TWOGO_DOWN, args);
				break;
			case SECURITY_PRIMARY_EMAIL_NOT_VERIFIED:
				args.putInt(DIALOG_ARG_MSG, R.string.alert_msg_not_verified);
				showTwoGoDialog(DIALOG_NOT_VERIFIED, args);
				break;
			default:
				// Any other error, such as wrong credentials, resets the app's data without a full
				// wipe, shakes both fields and shows a short toast near the top.
				ActivityHelper.resetAppData(false);

				ActivityHelper.shakeView(mThis, mUserName);
				ActivityHelper.shakeView(mThis, mPassword);

				ToastManager.displayToast(mThis, R.string.alert_msg_login, true, 1, Gravity.TOP, 50);
				break;
			}
		}
	}

	/**
	 * Tracks the Back press so onKeyUp can decide on release whether it cancels a running login or
	 * acts as a normal Back.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			event.startTracking();
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean consumed = true;
		// A released Back key cancels an active login and stays on the screen. Any other tracked
		// key, and all untracked ones, go to the default handling.
		if (event.isTracking() && !event.isCanceled()) {
			if (keyCode == KeyEvent.KEYCODE_BACK && (mLoginTask != null)) {
				mLoginTask.cancel(true);
				mLoginTask = null;
				changeSpinnerState(false);
			} else {
				consumed = super.onKeyUp(keyCode, event);
			}
		} else {
			consumed = super.onKeyUp(keyCode, event);
		}
		return consumed;
	}

	/**
	 * On a first login it deletes any old vault and creates a new one. The vault gets a password
	 * if the app-code field is shown, and that code must be at least C.MIN_VAULT_PASSWORD_LENGTH
	 * characters. After that, unlock mode checks the entered code and login mode sends the
	 * credentials.
	 */
	private void loginButtonPressed() {
		Security security = AppGlobal._security;

		if (isFirstLogin()) {
			// Clears any vault left over before a new one is created, so no stale data is kept.
			security.deleteVault();

			boolean useDataVault = lockAppOnExitEnabled();
			if (useDataVault) {
				if (ActivityHelper.shakeEditViewIfEmpty(mThis, mAppCodeVault)) {
					return;
				}

				String vaultPassword = mAppCodeVault.getText().toString();
				if (vaultPassword.length() < C.MIN_VAULT_PASSWORD_LENGTH) {
					ActivityHelper.shakeView(mThis, mAppCodeVault);
					return;
				}

				mAppCodeVault.setText("");
				security.createVault(vaultPassword);
				security.openVault(vaultPassword);
				// A timeout of 0 is stored along with the code choice; the vault handling
				// elsewhere reads these preferences.
				TwoGoPreferences.setVaultTimeout(0);
				TwoGoPreferences.setWalkthroughVaultCompleted(true);
				TwoGoPreferences.setUseVaultPassword(true);
			} else {
				mLockAppOnExit.setChecked(false);
				security.createVault(null);
				TwoGoPreferences.setWalkthroughVaultCompleted(true);
				TwoGoPreferences.setUseVaultPassword(false);
			}
		}

		// Taken after a first login too. If updatePasswordMode has not yet switched the mode, this
		// flag still holds the previous mode.
		if (mEnteringVaultPassword) {
			if (!ActivityHelper.shakeEditViewIfEmpty(mThis, mAppCodeVault)) {
				if (security.openVault(mAppCodeVault.getText().toString())) {
					TwoGoPreferences.setVaultFailedPasswordCheckCount(0);
					updatePasswordMode();

					// After unlocking, stored OAuth credentials let the user go on without typing
					// a password; otherwise the user name field gets focus.
					if (security.hasOAuthCredentials()) {
						loginAndShowDayView(null, null);
					} else {
						mUserName.requestFocus();
					}
				} else {
					int counter = TwoGoPreferences.getVaultFailedPasswordCheckCount();
					// Counts failed codes in preferences, so the count survives restarts. Failures
					// one to five only shake the field. The sixth in a row deletes the vault and
					// resets the decision, then opens the form for a new code.
					if (++counter < 6) {
						TwoGoPreferences.setVaultFailedPasswordCheckCount(counter);
						ActivityHelper.shakeView(this, mAppCodeVault);
					} else {
						AppGlobal._security.deleteVault();
						AppGlobal._security.resetVaultPasswordDecision();
						TwoGoPreferences.setVaultFailedPasswordCheckCount(0);
						updatePasswordMode();
						mLockAppOnExit.setChecked(true);
						// callOnClick runs the check box listener, which shows the app-code field
						// and opens the keyboard for choosing a new code.
						mLockAppOnExit.callOnClick();
						ToastManager.displayToastLong(mThis, R.string.alert_msg_vault_reset, true);
					}
				}
				mAppCodeVault.setText("");
			}
		} else {
			// The local model is dropped before a new user logs in, so data of another account is
			// not shown.
			AppGlobal._contentProvider.deleteModel();

			if (ActivityHelper.shakeEditViewIfEmpty(mThis, mUserName) || ActivityHelper.shakeEditViewIfEmpty(mThis, mPassword)) {
				return;
			}

			String username;
			char[] password;

			// With an app code, the vault must already be open to store credentials. If it closed
			// meanwhile, the form goes back to unlock mode.
			if (security.usesVaultPassword()) {
				if (!security.isVaultOpen()) {
					updatePasswordMode();
					return;
				} else {
					username = mUserName.getText().toString();
					// The password is taken as a char array and the field is cleared at once, so
					// it does not stay in the view's text.
					password = Misc.getTextAsArray(mPassword);
					mPassword.setText("");
				}
			} else {
				if (!security.openVault(null)) {
					return;
				} else {
					username = mUserName.getText().toString();
					password = Misc.getTextAsArray(mPassword);
					mPassword.setText("");
				}
			}

			loginAndShowDayView(username, password);
		}
	}

	/**
	 * In unlock mode, a forgotten app code can only be handled by deleting the vault and returning
	 * to the user name and password login. In login mode, the reset dialog opens if a network is
	 * available.
	 */
	private void forgotPassword() {
		if (mEnteringVaultPassword) {
			AppGlobal._security.deleteVault();
			AppGlobal._security.resetVaultPasswordDecision();
			updatePasswordMode();
		} else if (!Network.isAvailable(this)) {
			AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, getString(R.string.alert_msg_no_network));
		} else {
			showTwoGoDialog(DIALOG_RESET_TWOGO_PASSWORD);
		}
	}
}
