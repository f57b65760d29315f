package com.sap.twogoandroid.misc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.widget.EditText;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.os.Preferences;
import com.sap.twogoandroid.BuildConfig;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelLocation;
import com.sap.twogoandroid.model.ModelUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the whole app.
 */
public class Misc
{
  private static final double EPSILON = 0.000001;
  private static final String TRACE_FILE = "trace.txt";
  private static final Pattern GEO_COORDINATES = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");
  private static final Pattern MARKUP_TAG = Pattern.compile("\\[(/?[a-z]+/?)\\]");

  // branding colours, handed over by TwoGoResources
  private static Integer sPrimaryColor;
  private static int sPrimaryLightColor;
  private static Integer sSecondaryColor;


  // === version and debug ===

  public static boolean isDebugVersion()
  {
    return BuildConfig.DEBUG;
  }


  public static String getVersion()
  {
    Context context = AppGlobal._context;
    try
    {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      Logger.e(Misc.class, "Cannot read the version.", e);
      return null;
    }
  }


  /** The marker with the current call stack in tests, otherwise null. */
  public static String getCallstackIfInTest(String marker)
  {
    return AppGlobal._isTest ? marker + "\n" + Log.getStackTraceString(new Throwable()) : null;
  }


  /** Appends a time-stamped line to the trace file in the app's external files folder. */
  public static void traceToFile(String message)
  {
    writeFile(TRACE_FILE, new Date() + ": " + message + "\n", true);
  }


  public static void traceToFile(String fileName, String content)
  {
    writeFile(fileName, content, false);
  }


  private static void writeFile(String fileName, String content, boolean append)
  {
    File file = new File(AppGlobal._context.getExternalFilesDir(null), fileName);
    try (FileWriter writer = new FileWriter(file, append))
    {
      writer.write(content);
    }
    catch (IOException e)
    {
      Logger.e(Misc.class, "Cannot write " + file, e);
    }
  }


  public static String toHexString(byte[] bytes)
  {
    if (bytes == null)
    {
      return null;
    }
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes)
    {
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }


  // === comparing numbers and strings ===

  public static boolean equals(Double a, Double b)
  {
    return a == null ? b == null : a.equals(b);
  }


  public static boolean equals(float a, float b)
  {
    return Float.compare(a, b) == 0;
  }


  public static int hashCode(Double d)
  {
    return d == null ? 0 : d.hashCode();
  }


  public static boolean isZero(double value)
  {
    return Math.abs(value) < EPSILON;
  }


  /** null sorts before any text. */
  public static int compareToIgnoreCase(String a, String b)
  {
    if (a == null || b == null)
    {
      return a == b ? 0 : (a == null ? -1 : 1);
    }
    return a.compareToIgnoreCase(b);
  }


  // === text and HTML ===

  /**
   * Turns the app's markup ([b], [/b], [big], [br/], [red] ...) and line breaks into HTML. A settings
   * label is shown in the primary colour.
   */
  public static String getHtml(String text, boolean settingsLabel)
  {
    String html = MARKUP_TAG.matcher(text.replace("\n", "<br/>").replace("[red]", "<font color=\"red\">").replace("[/red]", "</font>")).replaceAll("<$1>");
    return settingsLabel ? getStringInPrimaryColor(html) : html;
  }


  public static CharSequence fromHtml(String text)
  {
    return fromHtml(text, false);
  }


  public static CharSequence fromHtml(String text, boolean settingsLabel)
  {
    return Html.fromHtml(getHtml(text, settingsLabel), Html.FROM_HTML_MODE_LEGACY);
  }


  public static String getTextWithColor(String text, int color)
  {
    return String.format("<font color=\"#%06X\">", color & 0xFFFFFF) + text + "</font>";
  }


  public static String getStringInPrimaryColor(String text)
  {
    int color = sPrimaryColor != null ? sPrimaryColor : AppGlobal._context.getResources().getColor(R.color.primary);
    return getTextWithColor(text, color);
  }


  public static void setPrimaryColor(Integer color)
  {
    sPrimaryColor = color;
  }


  public static void setPrimaryLightColor(int color)
  {
    sPrimaryLightColor = color;
  }


  public static void setSecondaryColor(Integer color)
  {
    sSecondaryColor = color;
  }


  /** The text without an intermediate String, so a password can be wiped after use. */
  public static char[] getTextAsArray(EditText editText)
  {
    Editable text = editText.getText();
    char[] result = new char[text.length()];
    text.getChars(0, text.length(), result, 0);
    return result;
  }


  /** The trimmed address, or null if it is no valid e-mail address. */
  public static String getValidEmailAddress(String email)
  {
    String trimmed = email == null ? "" : email.trim();
    return Patterns.EMAIL_ADDRESS.matcher(trimmed).matches() ? trimmed : null;
  }


  /** The number in international form (e.g. +4962217...), or null if it is no valid number. */
  public static String getValidPhoneNumber(Context context, String number)
  {
    if (number == null)
    {
      return null;
    }
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    String country = tm != null ? tm.getSimCountryIso() : null;
    if (TextUtils.isEmpty(country))
    {
      country = Locale.getDefault().getCountry();
    }
    return PhoneNumberUtils.formatNumberToE164(number, country.toUpperCase(Locale.US));
  }


  /** "lat,lon" as {lat, lon}, or null for anything else. */
  public static double[] getGeoCoordinatesFromString(String text)
  {
    Matcher m = GEO_COORDINATES.matcher(text);
    return m.matches() ? new double[] { Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)) } : null;
  }


  public static String getDistanceString(Context context, ModelUser user, long meters)
  {
    boolean miles = user != null && user.usesMiles();
    double distance = miles ? meters / 1609.344 : meters / 1000.0;
    return String.format("%.1f %s", distance, context.getString(miles ? R.string.label_miles : R.string.label_km));
  }


  /** Opens the route to the location in a maps app or the browser; null without a destination. */
  public static Intent getDirectionsIntent(Context context, ModelLocation location)
  {
    String destination = location == null ? null
        : location.isGeoLocationSet() ? location.latitude + "," + location.longitude : location.address;
    if (destination == null)
    {
      return null;
    }
    return new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps?daddr=" + Uri.encode(destination)));
  }


  /** Realtime positions older than C.PULL_TIMEOUT are not shown. */
  public static boolean isRecordDateRecent(long recordDate)
  {
    return System.currentTimeMillis() - recordDate <= C.PULL_TIMEOUT;
  }


  // === pixel sizes and bitmaps ===

  public static float getPixelForDimension(Context context, float dp)
  {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }


  public static Bitmap decodeSampledBitmapFromFile(String path, Integer reqWidth, Integer reqHeight)
  {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    options.inSampleSize = getSampleSize(options, reqWidth, reqHeight);
    options.inJustDecodeBounds = false;
    return scaleToFit(BitmapFactory.decodeFile(path, options), reqWidth, reqHeight);
  }


  public static Bitmap decodeSampledBitmapFromBytes(byte[] data, Integer reqWidth, Integer reqHeight)
  {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(data, 0, data.length, options);
    options.inSampleSize = getSampleSize(options, reqWidth, reqHeight);
    options.inJustDecodeBounds = false;
    return scaleToFit(BitmapFactory.decodeByteArray(data, 0, data.length, options), reqWidth, reqHeight);
  }


  // the largest power of two that keeps the image at least as large as requested
  private static int getSampleSize(BitmapFactory.Options options, Integer reqWidth, Integer reqHeight)
  {
    int sampleSize = 1;
    while ((reqWidth == null || options.outWidth / (sampleSize * 2) >= reqWidth)
        && (reqHeight == null || options.outHeight / (sampleSize * 2) >= reqHeight)
        && (reqWidth != null || reqHeight != null))
    {
      sampleSize *= 2;
    }
    return sampleSize;
  }


  // shrinks the bitmap, keeping its aspect ratio, until it fits the requested size
  private static Bitmap scaleToFit(Bitmap bitmap, Integer reqWidth, Integer reqHeight)
  {
    if (bitmap == null)
    {
      return null;
    }
    float scale = 1f;
    if (reqWidth != null)
    {
      scale = Math.min(scale, reqWidth / (float) bitmap.getWidth());
    }
    if (reqHeight != null)
    {
      scale = Math.min(scale, reqHeight / (float) bitmap.getHeight());
    }
    if (scale >= 1f)
    {
      return bitmap;
    }
    return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
  }


  /** Blurs by scaling down to a tenth and back up with filtering. */
  public static Bitmap blurImage(Context context, Bitmap bitmap)
  {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, width / 10), Math.max(1, height / 10), true);
    return Bitmap.createScaledBitmap(small, width, height, true);
  }


  /** The drawable with a white frame, as a Base64 encoded PNG. */
  public static String getEncodedImageWithFrame(Context context, Drawable drawable)
  {
    int frame = Math.round(getPixelForDimension(context, 2));
    int width = drawable.getIntrinsicWidth();
    int height = drawable.getIntrinsicHeight();
    Bitmap bitmap = Bitmap.createBitmap(width + 2 * frame, height + 2 * frame, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    drawable.setBounds(frame, frame, frame + width, frame + height);
    drawable.draw(canvas);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
  }


  // === quick create ===

  /** Minutes from departure to arrival: the driving time plus the buffer set by the user. */
  public static int getQuickCreateBuffer(int drivingMin, C.ROLE role)
  {
    return drivingMin + TwoGoPreferences.getQuickCreateBuffer();
  }


  /** The departure for an arrival at timeMin, or timeMin itself if that already is the start. */
  public static int getQuickCreateStartTime(int timeMin, boolean isStartTime, int drivingMin, C.ROLE role)
  {
    return isStartTime ? timeMin : timeMin - getQuickCreateBuffer(drivingMin, role);
  }


  /** minutes rounded up to a multiple of x */
  public static int roundToNextXMinutes(int x, int minutes)
  {
    return (minutes + x - 1) / x * x;
  }


  // === tutorials, location sharing and the initial ride ===
  // Kept in the local preferences and in the user's properties on the server, which the model
  // load reads into Model.userProperties.

  /** The tutorial to show next, or null when all have been shown. */
  public static C.Tutorial getNextTutorial()
  {
    if (AppGlobal._isTest)
    {
      return C.TUTORIAL_TO_RETURN_IN_TESTS;
    }
    C.Tutorial last = getLastShownTutorial();
    C.Tutorial[] tutorials = C.Tutorial.values();
    int next = last == null ? 0 : last.ordinal() + 1;
    return next < tutorials.length ? tutorials[next] : null;
  }


  public static void setLastShownTutorial(C.Tutorial tutorial)
  {
    setLastShownTutorial(tutorial, false);
  }


  /** Moves on to the tutorial; with reset it may also go back, so the tutorials run again. */
  public static void setLastShownTutorial(C.Tutorial tutorial, boolean reset)
  {
    C.Tutorial last = getLastShownTutorial();
    if (reset || last == null || tutorial.ordinal() > last.ordinal())
    {
      TwoGoPreferences.setLastShownTutorial(tutorial);
      setUserProperty(C.ANDROID_USER_PROPERTY_TUTORIALS, tutorial.toString());
    }
  }


  private static C.Tutorial getLastShownTutorial()
  {
    String stored = getUserProperty(C.ANDROID_USER_PROPERTY_TUTORIALS);
    return stored != null ? C.getTutorial(stored) : TwoGoPreferences.getLastShownTutorial();
  }


  public static boolean getShareLocation()
  {
    String stored = getUserProperty(C.ANDROID_USER_PROPERTY_SHARE_LOCATION);
    return stored != null ? Boolean.parseBoolean(stored) : TwoGoPreferences.getShareLocation();
  }


  /** true once the user has decided, even against sharing */
  public static boolean getShareLocationSet()
  {
    return TwoGoPreferences.getShareLocationSet() || getUserProperty(C.ANDROID_USER_PROPERTY_SHARE_LOCATION) != null;
  }


  public static void setShareLocation(boolean share)
  {
    Preferences pref = AppGlobal.getPreferences();
    if (pref != null)
    {
      pref.putBoolean(TwoGoPreferences.PREF_BOOL_SHARE_LOCATION, share);
    }
    setUserProperty(C.ANDROID_USER_PROPERTY_SHARE_LOCATION, Boolean.toString(share));
  }


  public static boolean getInitialRideDisplayed()
  {
    return Boolean.parseBoolean(getUserProperty(C.ANDROID_USER_PROPERTY_INITIAL_RIDE_DISPLAYED));
  }


  public static void setInitialRideDisplayed(boolean displayed)
  {
    setUserProperty(C.ANDROID_USER_PROPERTY_INITIAL_RIDE_DISPLAYED, Boolean.toString(displayed));
  }


  private static String getUserProperty(String name)
  {
    ContentProvider cp = AppGlobal._contentProvider;
    Model model = cp != null ? cp.getModel() : null;
    return model != null ? model.userProperties.get(C.ANDROID_USER_PROPERTY_NAMESPACE + name) : null;
  }


  /** Put into the model at once and sent to the server, when a user is logged in. */
  private static void setUserProperty(String name, String value)
  {
    ContentProvider cp = AppGlobal._contentProvider;
    Model model = cp != null ? cp.getModel() : null;
    String logonName = AppGlobal._security != null ? AppGlobal._security.getTwoGoUsername() : null;
    if (model == null || logonName == null)
    {
      return;
    }
    String key = C.ANDROID_USER_PROPERTY_NAMESPACE + name;
    model.userProperties.put(key, value);
    cp.asyncSetUserProperty(logonName, key, value, null);
  }
}
