/*
 * Holds app-wide constants, enum vocabularies and helpers that turn loosely typed values into enum
 * constants. All the by-value helpers and getEnumValue go through getValue. It converts the input
 * to a string and looks it up by exact constant name, answering null for null, empty, "null" or
 * unknown input instead of throwing. The Environment enum builds each server's base, backend, RPC,
 * signup, UI and token URLs once in its constructor, and the mutable ENVIRONMENT field picks one.
 * Date formatters for backend output are handed out one per thread through a ThreadLocal.
 */
package com.sap.twogoandroid.misc;

import android.content.Context;
import android.graphics.Typeface;
import android.util.JsonReader;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Static holder with no instance state. Enum constants here are parsed from strings by exact name
 * through getValue, so renaming a constant changes which inputs parse.
 */
public class C
{
  public static final String ANDROID_USER_PROPERTY_NAMESPACE = "com.sap.twogoandroid.property.";
  public static final String ANDROID_USER_PROPERTY_INITIAL_RIDE_DISPLAYED = "initialRideDisplayed";
  public static final String ANDROID_USER_PROPERTY_SHARE_LOCATION = "shareLocation";
  public static final String ANDROID_USER_PROPERTY_TUTORIALS = "tutorials";

  public static final String TAG = "TwoGo";

  public static final String EVENT_MODEL_UPDATED = "com.sap.twogoandroid.EVENT_MODEL_UPDATED";
  public static final String RIDE_ALERT = "com.sap.twogoandroid.RIDE_ALERT";

  /**
   * Fixed at compile time to one CompanyLogoPosition; the enum is declared further down, which
   * Java allows for static fields.
   */
  public static final CompanyLogoPosition LOGO_POSITION = CompanyLogoPosition.ActionBar;

  /** defines the number of millis the view to start after */
  public static final int TIME_TO_START_OVERLAY_TUTORIALS_MILLIS = 4000;

  /**
   * Parsed by getTutorial with case-sensitive name matching: "Intro" gives Intro, while "intro"
   * gives null.
   */
  public enum Tutorial
  {
    Intro,
    CompleteProfile,
    CompleteAddress,
    PlusButton,
    Copy,
  }

  /**
   * Mutable static field that starts as null; nothing in this class reads or writes it.
   */
  public static Tutorial TUTORIAL_TO_RETURN_IN_TESTS = null;

  public enum ContactType
  {
    EMail,

    SMS;
  }

  /**
   * Delegates to getValue, which already returns null for unknown or blank names after logging.
   * The outer catch also logs and maps to null anything thrown outside getValue's own try, such as
   * an exception from value's toString, so callers must always handle a null result.
   */
  public static ContactUsageType getContactUsageType(Object value)
  {
    ContactUsageType res;
    try
    {
      res = getValue(ContactUsageType.class, value);
    }
    catch (Exception ex)
    {
      Logger.d(C.class, "Unknown contact usage type found: " + value, ex);
      res = null;
    }
    return res;
  }

  public enum ContactUsageType
  {
    ContactVerification,
    PasswordReset,
    PasswordSet,
    RideCreatedUpdatedCancelled,
    Reporting,
    Unsubscribe,
    Help,
    IntentCreatedUpdatedCancelled,
    Rippler,
    Matchfinder,
    Community,
    RideAttendeeEmail,
    RideCanceledByMe,
    RideCanceledByOther,
    RideCreatedUpdated,
  }

  public enum CampaignType
  {
    Event,
    System,
    Gamification,
    Promotion,
  }

  public enum CampaignChannel
  {
    smsTeaser,
    smsFooter,
    emailTeaser,
    emailFooter,
    webUI,
    mobile,
    inbox,
    promotedIntents,
    login
  }

  /**
   * Unlike getContactUsageType it has no catch of its own, so an exception thrown by value's
   * toString reaches the caller; unknown or blank names still give null.
   */
  public static ContactPrefixField getContactPrefixField(Object value)
  {
    return getValue(ContactPrefixField.class, value);
  }

  public enum ContactPrefixField
  {
    None,
    FirstName,
    LastName,
    DisplayName,
  }

  public enum ROLE
  {
    DriverOrPassenger,
    Driver,
    Passenger
  }

  public enum SMOKER
  {
    Unspecified,

    NonSmoker,

    Smoker
  }

  public enum MatchingOption
  {
    Everyone,

    Groups,

    Company;
  }

  /**
   * Constants are lowercase and lookup is case-sensitive, so "via" parses while "Via" gives null;
   * the same holds for RouteType and ChatPhraseType.
   */
  public enum StopType
  {
    stop, via, stopover
  }

  public enum CompanyLogoPosition
  {
    ActionBar,
    RideList,
    ButtonBar
  }

  public enum GENDER
  {
    Unspecified,

    Female,

    Male;
  }

  public enum RouteType
  {
    mutable, fixed
  }

  public enum ChatEntryOwner
  {
    TwoGo,
    User
  }

  public enum ChatPhraseType
  {
    sentence, selection, suspension, data, question
  }

  public enum ChatVariableType
  {
    date,
    addressOrCoordinate,
    phoneNumber
  }

  public enum TransportType
  {
    fake,
    car,
    rail,
    subway,
    tram,
    bus,
    shuttle,
    taxi,
    other,
    walking;
  }

  public enum RoutingLevel
  {
    ALL, TRANSIT, CAR
  }

  /**
   * Lacks TransportType's fake and walking and orders rail, tram and subway differently, so
   * ordinals of the two enums do not line up; map between them by name.
   */
  public enum VehicleType
  {
    car,
    rail,
    tram,
    subway,
    bus,
    shuttle,
    taxi,
    other,
  }

  public enum MatchLevel
  {
    country,
    state,
    county,
    city,
    district,
    street,
    intersection,
    houseNumber,
    postalCode,
    suite,
    floor;
  }

  public enum PushNotificationDeviceType
  {
    iOS,
    Android,
    OSX
  }

  public enum Action
  {
    IntentCanceled, IntentCanceledMatchByMe, IntentCanceledMatchByOther, IntentCreatedMatch,
    IntentNew, IntentUpdated, IntentUpdatedByUser, IntentUpdateMatch,
    IntentProposalsCreatedOrUpdated, IntentProposalsDeleted,
    RideCreated, RideDeleted, RideUpdated,
    Update, Logout
  }

  public enum AchievementType
  {
    FirstDriverMatch, FirstPassengerMatch, FirstIntent
  }

  public enum GamificationPartialType
  {
    Experience,
    SharedDistance,
    Lottery,
    Leaderboard
  }

  public enum Vehicle
  {
    car, truck, fleetcar
  }

  public enum Engine
  {
    electric, hybrid, diesel, gasoline
  }

  public enum LoadUnit
  {
    Person,
    Pallet
  }

  public enum Sharing
  {
    External,

    FollowerFollowing,

    Community;
  }

  /**
   * SUNDAY has ordinal 0 and SATURDAY 6, one less than the matching java.util.Calendar day
   * constants. Names are upper-case, so "Monday" does not parse through getValue.
   */
  public enum Weekday
  {
    SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY
  }

  /**
   * Each constant carries a display label, scheme, host, port, OAuth client id and secret,
   * refresh-token lifetime and redirect URI; every derived URL is computed once in the
   * constructor.
   */
  public enum Environment
  {
    /**
     * 90 * 24 * 3600L = 7,776,000 seconds, i.e. ninety days; every constant passes this same
     * lifetime.
     */
    PROD("Production (www.rideshare.example)", "https", "www.rideshare.example", "443", "YOUR_OAUTH_CLIENT_ID",
        "YOUR_OAUTH_CLIENT_SECRET", 90 * 24 * 3600L, "twogo://callback"),
    STAGING("Staging (staging.rideshare.example)", "https", "staging.rideshare.example", "443", "YOUR_OAUTH_CLIENT_ID",
        "YOUR_OAUTH_CLIENT_SECRET", 90 * 24 * 3600L, "twogo://callback"),
    DEV("Development (dev.rideshare.example)", "http", "dev.rideshare.example", "7070", "YOUR_TEST_OAUTH_CLIENT_ID", "YOUR_TEST_OAUTH_CLIENT_SECRET", 90 * 24 * 3600L, "http://localhost:8080/callback"),
    EMULATOR_DEV("Emulator-dev (devhost1.corp.example:9096)", "http", "devhost1.corp.example", "9096", "YOUR_TEST_OAUTH_CLIENT_ID", "YOUR_TEST_OAUTH_CLIENT_SECRET", 90 * 24 * 3600L, "http://localhost:8080/callback"),
    EMULATOR_ACCEPTANCE("Emulator-patch (devhost1.corp.example:9096)", "http", "devhost1.corp.example", "9096", "YOUR_TEST_OAUTH_CLIENT_ID", "YOUR_TEST_OAUTH_CLIENT_SECRET", 90 * 24 * 3600L, "http://localhost:8080/callback"),
    EMULATOR_MASTER("Emulator-cons (devhost1.corp.example:9096)", "http", "devhost1.corp.example", "9096", "YOUR_TEST_OAUTH_CLIENT_ID", "YOUR_TEST_OAUTH_CLIENT_SECRET", 90 * 24 * 3600L, "http://localhost:8080/callback"),
    REAL_DEVICE_DEV("Real Device-dev (devhost1.corp.example:9096)", "http", "devhost1.corp.example", "9096", "YOUR_TEST_OAUTH_CLIENT_ID", "YOUR_TEST_OAUTH_CLIENT_SECRET", 90 * 24 * 3600L, "http://localhost:8080/callback"),
    REAL_DEVICE_ACCEPTANCE("Real Device-patch (devhost1.corp.example:9096)", "http", "devhost1.corp.example", "9096", "YOUR_TEST_OAUTH_CLIENT_ID", "YOUR_TEST_OAUTH_CLIENT_SECRET", 90 * 24 * 3600L, "http://localhost:8080/callback"),
    REAL_DEVICE_MASTER("Real Device-cons (devhost1.corp.example:9096)", "http", "devhost1.corp.example", "9096", "YOUR_TEST_OAUTH_CLIENT_ID", "YOUR_TEST_OAUTH_CLIENT_SECRET", 90 * 24 * 3600L, "http://localhost:8080/callback"),
    LOCALHOST("local.rideshare.example (local.rideshare.example)", "http", "local.rideshare.example", "80", "YOUR_TEST_OAUTH_CLIENT_ID", "YOUR_TEST_OAUTH_CLIENT_SECRET", 90 * 24 * 3600L, "http://localhost:8080/callback"),
    WDFN34612101A("devhost2 (devhost2:9096)", "http", "devhost2.corp.example", "9096", "YOUR_TEST_OAUTH_CLIENT_ID", "YOUR_TEST_OAUTH_CLIENT_SECRET", 90 * 24 * 3600L, "http://localhost:8080/callback"),
    GOOGLE_EMULATOR("10.0.2.2 (10.0.2.2:9096)", "http", "10.0.2.2", "9096", "YOUR_TEST_OAUTH_CLIENT_ID", "YOUR_TEST_OAUTH_CLIENT_SECRET", 90 * 24 * 3600L, "http://localhost:8080/callback");

    public final String displayName;

    /**
     * Lowercased with Locale.ENGLISH so the result does not depend on device-locale case rules;
     * the URLs below are built from the constructor argument, not from this field.
     */
    public final String protocol;
    public final String server;
    public final String port;
    public final String oauthClientId;
    public final String oauthClientSecret;
    public final long oauthRefreshTokenTTLSeconds;
    public final String oauthRedirectUri;

    /**
     * Scheme, host and optional port with no path; all other URLs in this enum extend it.
     */
    public final String twoGoURL;
    public final String twoGoSignupURL;
    public final String twoGoBackendURL;
    public final String twoGoUiURL;
    public final String twoGoJsonRPCURL;
    public final String twoGoBinaryRPCURL;
    public final String twoGooAuthTokenEndpoint;

    /**
     * Assignment order matters: twoGoURL must be set before the paths that append to it, and
     * twoGoBackendURL before the RPC, content and token URLs, because each reads the field already
     * assigned.
     */
    private Environment(String value, String protocol, String hostname, String port, String oauthClientId, String oauthClientSecret,
        long refreshTokenTTL, String oauthRedirectUri)
    {
      this.displayName = value;
      this.protocol = protocol.toLowerCase(Locale.ENGLISH);
      this.server = hostname;
      this.port = port;
      this.oauthClientId = oauthClientId;
      this.oauthClientSecret = oauthClientSecret;
      this.oauthRefreshTokenTTLSeconds = refreshTokenTTL;
      this.oauthRedirectUri = oauthRedirectUri;
      this.twoGoURL = protocol + "://" + hostname + ((port == null || "https".equals(protocol)) ? "" : (":" + port));
      this.twoGoSignupURL = twoGoURL + "/signup";
      this.twoGoBackendURL = twoGoURL + "/web";
      this.twoGoUiURL = twoGoURL + "/ui/index.jsp";
      // The JSON RPC and binary URLs end with a slash (".../web/rpc/", ".../web/content/"), while
      // the token endpoint at the end of the constructor does not.
      this.twoGoJsonRPCURL = twoGoBackendURL + "/rpc/";
      this.twoGoBinaryRPCURL = twoGoBackendURL + "/content/";

      this.twoGooAuthTokenEndpoint = twoGoBackendURL + "/oauth2/token";
    }
  }

  /**
   * Matches the constant name, such as "DEV", not the display label; an unknown or blank name is
   * logged and answered with null rather than a default environment.
   */
  public static Environment getEnvironment(Object value)
  {
    Environment res;
    try
    {
      res = getValue(Environment.class, value);
    }
    catch (Exception ex)
    {
      Logger.d(C.class, "Unknown environment: " + value + " --> ignore", ex);
      res = null;
    }
    return res;
  }

  /**
   * Shared lookup behind every parse helper. Null input gives null. Anything else is turned into a
   * string, and an empty string or the literal "null" also gives null. Otherwise the string must
   * equal a constant name exactly.
   */
  private static <T extends Enum<T>> T getValue(Class<T> enumType, Object value)
  {
    if (value != null)
    {
      String stringValue;
      if (value instanceof String)
      {
        stringValue = ((String) value);
      }
      else
      {
        stringValue = value.toString();
      }
      // Treats a serialized null ("null") like absence, so it returns null without logging; an
      // unmatched value such as "foo" is logged before returning null.
      if (!"".equals(stringValue) && !"null".equals(stringValue))
      {
        try
        {
          // Enum.valueOf compares names case-sensitively and throws IllegalArgumentException when
          // nothing matches; the catch turns that into a logged null.
          return Enum.valueOf(enumType, stringValue);
        }
        catch (Exception ex)
        {
          Logger.d(C.class, "Unknown enum value of enum " + enumType.getSimpleName() + " found: " + value, ex);
          return null;
        }
      }
    }
    return null;
  }

  /**
   * Reads one value from the JSON stream through JSONHelper.optString with a null default, then
   * applies getValue's rules to whatever string comes back; only an IOException from the reader
   * propagates.
   */
  public static <T extends Enum<T>> T getEnumValue(Class<T> enumType, JsonReader reader) throws IOException
  {
    String stringValue = JSONHelper.optString(reader, null);
    return getValue(enumType, stringValue);
  }

  /**
   * No catch of its own, like getContactPrefixField; blank or unknown names give null.
   */
  public static Tutorial getTutorial(Object value)
  {
    return getValue(Tutorial.class, value);
  }

  /**
   * Same pattern as getContactUsageType: getValue handles unknown names, and the outer catch logs
   * and nulls anything else thrown.
   */
  public static FeatureType getFeatureType(Object value)
  {
    FeatureType res;
    try
    {
      res = getValue(FeatureType.class, value);
    }
    catch (Exception ex)
    {
      Logger.d(C.class, "Unknown feature type found: " + value, ex);
      res = null;
    }
    return res;
  }

  /**
   * Feature flags for site/group/user scope.
   */
  public static enum FeatureType
  {
    /**
     * Constants declared without text use the no-argument constructor and get an empty
     * description; those with text keep it verbatim.
     */
    Billing_DisplayCosts,
    Billing_Payment,
    Billing_Donation,
    HideSMSOption,
    ForceCrossCompanyMatch,
    HideCompanyInformation("Hide the Company information of the user to all other users and to him self"),
    Landingpage_CreateIntentByEmail,
    MX_RECORD_EMAIL_LOOKUP("Verify the email of the user with the global email registry. Checking if the server a valid eMail server."),
    ShowMapInIntentEmail("Render a HERE map in invitation and follower ride intents"),
    StoreRecentAddresses("Automatically create user POIs for newly used addresses in intents"),
    DSO_Compliance("Limitation for some customers to reduce the SiteAdmin view and show less user data"),
    GamificationOptOut_Lottery,
    GamificationOptOut_Experience,
    GamificationOptOut_SharedDistance,
    Gamification_UILeaderboard("Enable the leaderboard for the users"),
    DeleteAfterInactivityTimeout,
    UnicodePOIName("Allow UNICODE characters in POI names"),

    AllowDeleteDownloadableReports("Only special users can delete heatmap and downloadable reports. Because customers can have static links to this reports"),
    SocialSharingOptOut_Facebook("Disable Facebook social sharing button"),
    SocialSharingOptOut_Google("Disable google+ social sharing button"),
    SocialSharingOptOut_Twitter("Disable twitter button"),
    SocialSharingOptOut_eMail("Disable eMail sharing button"),
    SocialSharingOptIn_TwoGoCommunity("follower/following feature"),
    SocialSharingOptIn_TwoGoCommunityExt("You can create your own user groups in the follower area. Requires 'SocialSharingOptIn_TwoGoCommunity'"),

    ForceMatchIntentInviteUrl,

    EventLinksGeneratorOptIn("shows special screen in Scriptstorm with event Link generation"),

    InheritWORKFromSiteDuringRegistration("Inherit the WORK location during registration if the user didn't have any WORK location"),
    SAPWebAnalytics,
    SQLUserAnalytics("used to trace single user requests for performance"),
    TemporaryCars("Users can have a temp car for ride intent creation"),
    UpgradeB2C("this feature flag is meant to enable the b2c to b2b upgrade mainly used by 'User.assignSiteByToken'"),
    AnonSearch("Allow anonymous search requests"),
    AnonSearchAPI("Allow to use the anonymous search via a binary API"),
    ConcurIntegration("Enable the concur integration for a company"),
    ConcurAutoConnect("Allow twogo to automatically connect users to their concur account, if possible"),

    @Deprecated
    MultimodalRouting("Turn on multicar in general - DEPRECATED"),
    MultimodalShuttleRouting("Allow to see shuttles defined in multicar"),
    MultimodalMatching("Activate matching with multicar results"),

    LimitVerificationResending,

    /** Users registering via token for companies/sites that have the feature assigned don't need to enter a personal id */
    NoPersonalIDRequired("#2630 Users registering via token for companies/sites that have the feature assigned don't need to enter a personal id"),
    /** Indicator flag for the ride intent if an Trip is for business use or not. */
    BusinessTrip("#2512,Indicator flag for the ride intent if an Trip is for business use or not"),
    /** in the geocoder, keep locations that have (almost) the same geo coordinates */
    SuggestDuplicateLocations("#3324: in the geo coder, keep locations that have (almost) the same geo coordinates"),

    /** Allows the ui to show the recurrence card */
    RecurrenceCard("#919: Allows the ui to show the recurrence card"),

    Caretaker_Markdowneditor("using Markdowneditor for the global TermsOfUse instead of the broken UI5 Wysiwyg "),
    ChatWizards("#3322"),

    MatchFinderProposeTimeMail("3458, MatchFinder sends out a time proposal instead of a simple mail"),

    /** non-binding intents */
    NonBinding("#2689, non-binding intents"),

    /**
     * User with this feature can have reserved parking places if some are maintained in caretaker
     */
    PreferredParkingPlaceReservation("User with this feature can have reserved parking places if some are maintained in caretaker"),

    /**
     * if present, the user's driver intents are treated specially:
     * <ul>
     * <li>no upper limit for the number of free seats
     * <li>fixed departure time
     * <li>only driver origin, driver destination and stop waypoints (no passenger stops)
     * <li>allowed to overlap
     * </ul>
     */
    ShuttleDriver("#3501, if present, the user's driver intents are treated specially (no upper limit for the number of free seats, fixed departure time, no passenger stops (only driver origin, driver destination and stop waypoints)), and are allowed to overlap"),

    /** to support Cargo Matching, intents can overlap */
    OverlappingIntentsAllowed("To support Cargo Matching, intents can overlap"),

    ExtendedUserReport("User with this feaute can have the 'all in one' report which contains all reports in one excel sheet"),

    EnableRideParamGenerator,

    TechnicalServiceUser("Used to mark users as technical service users which can authenticate only via HTTP Authorization header, but not via JSON API"),

    AutoAssignSiteAdmin("Automatically assign a new user as site-admin if this feature is enabled."),

    CollaboratingDispatcher("Changes made by a user with this feature are pushed over the changes channels of all users of the same site that also have this feature."),

    ManagePoolCars("Activate this feature to allow a company/site to provide pool cars for its employees."),

    ReadCarLicensePlates("Allows technical service users to read the license plate information together with user information for a matching group or company."),

    CheckParkingAllowed("Allows technical service users to check whether parking is allowed for a car based on the license plate."),

    CreateIntent("Allows technical service users to create intents for users of its company.");

    /**
     * Not null for any constant shown: either the given text or "" from the no-argument
     * constructor.
     */
    private final String desc;

    private FeatureType(String desc)
    {
      this.desc = desc;
    }

    private FeatureType()
    {
      this.desc = "";
    }

    /**
     * Returns the stored text unchanged, including any leading issue marker such as "#2630".
     */
    public String getDescription()
    {
      return desc;
    }
  }

  /**
   * @see com.sap.twogoandroid.misc.C.FeatureType
   */
  public enum GroupType
  {
    Matching,
    Features,
    Community;
  }

  /**
   * Parses into the ErrorCode enum nested in DataAccessor with the same null-on-unknown behaviour
   * as the other wrapped helpers.
   */
  public static DataAccessor.ErrorCode getErrorCode(Object value)
  {
    DataAccessor.ErrorCode res;
    try
    {
      res = getValue(DataAccessor.ErrorCode.class, value);
    }
    catch (Exception ex)
    {
      Logger.d(C.class, "Unknown error code found: " + value, ex);
      res = null;
    }
    return res;
  }

  /**
   * Non-final and defaults to true, so it can be flipped at run time.
   */
  public static boolean CURRENT_LOCATION_LOOKUP_ACTIVATED = true;

  /**
   * 20 * 60 = 1,200 seconds (twenty minutes); the CSRF timeout below is 60 * 60 = 3,600 seconds
   * (one hour).
   */
  public static final int TWOGO_SESSION_TIMEOUT_SECONDS = 20 * 60;
  public static final int TWOGO_CSRF_TIMEOUT_SECONDS = 60 * 60;
  public static final int SHOW_POIS_CLOSE_BY = 150;
  public static final String CREATE_URL_PART = "/res/ride/create?";
  public static final String SHORT_URL_PART = "/~/";
  public static final String TIMETABLE_URL_PART = "/res/timetable/";
  /**
   * These paths equal the literals the Environment constructor appends, but the constructor does
   * not reference them, so changing one here leaves the Environment URLs unchanged.
   */
  public static final String TWOGO_BACKEND_PATH = "/web";
  public static final String TWOGO_JSON_RPC_PATH = "/rpc";
  public static final String TWOGO_BINARY_RPC_PATH = "/content";
  public static final String TWOGO_OAUTH_TOKEN_PATH = "/oauth2/token";
  public static final String TWOGO_SIGNUP_ANCHOR = "/signup";
  public static final String TWOGO_UI_PATH = "/ui/index.jsp";
  public static final String TWOGO_ERROR_REPORT_ADDRESS = "info@rideshare.example";
  public static final int MIN_VAULT_PASSWORD_LENGTH = 6;
  public static final int TWOGO_FREE_SEATS_DEFAULT = 3;
  public static final int VAULT_PASSWORD_RETRY_LIMIT = 20;
  public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
  public static final String INVITE_CODE_B2C_FREE = "B2C_FREE";
  /**
   * 5 * 3 * 60 * 1000L = 900,000 milliseconds, i.e. fifteen minutes; PULL_TIMEOUT below has the
   * same value.
   */
  public static final long RIDE_NOTIFICATION_OFFSET = 5 * 3 * 60 * 1000L;
  public static final long PULL_TIMEOUT = 5 * 3 * 60 * 1000L;
  public static final String TWOGO_SMS_BODY_KEYWORD = "TwoGo";
  public static final String COMMUNITY_FOLLOWER = "Follower";
  public static final String COMMUNITY_FOLLOWING = "Following";
  /**
   * Non-final and initialised to PROD, so the active environment can be reassigned at run time;
   * getEnvironment parses a name into one of the constants.
   */
  public static Environment ENVIRONMENT = Environment.PROD;

  /**
   * 100 * 1000 = 100,000; non-final, so it can be changed at run time.
   */
  public static int HTTP_TIMEOUT = 100 * 1000;

  public static final int MAX_MATCHFINDER_RESULTS = 5;
  public static final int MAX_TRANSIT_ROUTING_TRIP_RESULTS = 5;
  /**
   * 24 * 60 * 60 * 1000L = 86,400,000 milliseconds, one day.
   */
  public static final long CACHE_UPDATE_TIMEOUT = 24 * 60 * 60 * 1000L;
  public static final long RPC_MAX_PROCESSING_DELAY_MILLIS = 0L;

  public static final long TRACKING_LOCATION_SHARING_INTERVAL = 30L;

  // ----- Features to disable/enable....
  public static final boolean RECYCLE_BITMAPS = false;
  public static final boolean USE_DEFAULT_TWOGO_ICON = true;
  public static final boolean ENABLE_IMAGE_CACHES = true;

  // ----- Thumbnail (downloadable) size for user photos
  public static final int THUMBNAIL_PHOTO_SIZE = 96;

  // ----- Maximum user image size
  public static final int BACKEND_MAX_USER_IMAGE_WIDTH = 750;
  public static final int BACKEND_MAX_USER_IMAGE_HEIGHT = 1300;

  public static final String[] EMULATOR_MANUFACTURERS = new String[] {
      "unknown",
      "User",
      "Genymotion",
      "Google"
  };

  public static final String[] EMULATOR_MODELS = {
      "sdk",
      "Android SDK built for x86",
      "Full Android on x86 Emulator",
      "Emulator"
  };

  /**
   * 500 * 1024 = 512,000 bytes.
   */
  public static final int IO_BUFFER_SIZE = 500 * 1024;

  // Static configuration variables for the proxy:
  public static final String SAP_PROXY_HOST = "proxy.corp.example";
  public static final int SAP_PROXY_PORT = 8080;

  public static final class TYPEFACE
  {
    /**
     * Loads the font asset anew on every call with no caching, so repeated calls create separate
     * Typeface objects; a missing asset makes the call fail.
     */
    public static final Typeface Default(Context ctx)
    {
      return Typeface.createFromAsset(ctx.getAssets(), "font/DroidSans.ttf");
    }
  }

  /**
   * SimpleDateFormat is not thread-safe, so each thread lazily gets its own instance and reuses it
   * afterwards. Callers should not pass the returned object to another thread, and any setting
   * they change on it, such as the time zone, stays in effect for later calls on that thread.
   */
  public static SimpleDateFormat getDateFormatBackendOutput()
  {
    SimpleDateFormat res = BACKEND_TIME_FORMAT.get();
    if (res == null)
    {
      // "Z" writes the zone offset in a form like +0100, and Locale.ENGLISH keeps the output
      // independent of the device locale; the time zone is the default in effect when this thread
      // first creates the formatter.
      res = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
      BACKEND_TIME_FORMAT.set(res);
    }
    return res;
  }

  /**
   * Declared after the method that reads it, but static initialisation finishes before any outside
   * call, so the ThreadLocal is never null there; each thread's value starts as null until
   * getDateFormatBackendOutput fills it.
   */
  private static ThreadLocal<SimpleDateFormat> BACKEND_TIME_FORMAT = new ThreadLocal<SimpleDateFormat>();
}
