/*
 * Reads and writes the app's persisted settings in the Preferences store returned by
 * AppGlobal.getPreferences(), keyed by the string constants below. Each public getter or setter
 * goes through a private typed helper that fetches the store on every call. When the store is
 * null, a write is dropped and a read returns the caller's default, so nothing here fails before
 * the store exists. Several boolean keys also record whether the user decided at all: the getter
 * reads the value, while the matching DecisionTaken, Set or Accepted method tests only whether the
 * key is present.
 */
package com.sap.twogoandroid.misc;

import com.sap.android.util.os.Preferences;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.widget.TwoGoAppWidgetProvider;

import java.util.HashSet;
import java.util.Set;

/**
 * Every member is static and the class keeps no state of its own, so each value lives only in the
 * preferences store.
 */
public class TwoGoPreferences
{
  // persisted settings:
  public static final String PREF_BOOL_INTENT_DETAILS_INITAL_MAP = "intent_details_map";
  public static final String PREF_BOOL_AUTO_LOGIN = "login";
  public static final String PREF_BOOL_WALKTHROUGH_VAULT_COMPLETED = "wt_vault_done";
  public static final String PREF_BOOL_LOCAL_NOTIFICATIONS = "local_notif";
  /**
   * Holds a long id written by setLocationNotificationSent; -1 is both the read default and the
   * value resetAll writes back.
   */
  public static final String PREF_LONG_LOCATION_NOTIFICATION_SENT = "location_notification_sent";
  /**
   * getVaultPasswordDecisionTaken tests this key's presence; resetVaultPasswordDecision and
   * resetAll remove it, so the decision counts as not taken again.
   */
  public static final String PREF_BOOL_USE_VAULT_PASSWORD = "vault"; // and not null if decision was taken
  public static final String PREF_BOOL_GOOGLE_ANALYTICS_ALLOWED = "google_analytics_allowed"; // and not null if decision was taken
  public static final String PREF_BOOL_SHARE_LOCATION = "share_loc"; // and not null if decision was taken
  /**
   * Read with default 0 and reset to 0 by resetAll.
   */
  public static final String PREF_INT_VAULT_TIMEOUT = "vault_timeout";
  public static final String PREF_INT_QUICKCREATE_BUFFER = "qc_buffer";
  public static final String PREF_INT_END_TIME_MORNING = "time_am";
  public static final String PREF_BOOL_WAKE_UP_ON_NOTIFICATION = "wake_up_on_notification";
  public static final String PREF_INT_START_TIME_AFTERNOON = "time_pm";
  public static final String PREF_BOOL_SOUND_ON_NOTIFICATION = "sound_on_notification";
  public static final String PREF_BOOL_TEXT_ON_NOTIFICATION = "text_on_notification";
  public static final String PREF_BOOL_VIBRATE_ON_NOTIFICATION = "vibrate_on_notification";
  public static final String PREF_BOOL_LIGHTS_ON_NOTIFICATION = "lights_on_notification";
  public static final String PREF_INT_REMINDER_MINUTES = "reminder_minutes";
  public static final String PREF_LONG_UPDATE_NOTIFICATION_RECEIVED_AT = "update_notification_received_at";
  public static final String PREF_BOOL_MOCK_MODE = "mockMode";
  /**
   * Stored as an int, and resetAll leaves it as it is.
   */
  public static final String PREF_INT_VAULT_FAILED_PASSWORD_CHECK = "vault_password_check"; // stores the number of consecutive failed password checks
  public static final String PREF_BOOL_WIDGET_ACTIVE = "widget_active";
  
  /** if contacts shall be created */
  public static final String PREF_BOOL_CREATE_CONTACTS = "create_contacts";
  
  /** which field of the contact shall be prefixed */
  public static final String PREF_STR_CONTACT_PREFIX_FIELD = "contact_prefix_field";
  
  /** the prefix for contacts */
  public static final String PREF_STR_CONTACT_PREFIX = "contact_prefix";
  
  public static final String PREF_STR_START_URL = "start_url";
  public static final String PREF_STRING_LAST_SHOWN_TUTORIAL = "last_shown_tutorial";  
  public static final String PREF_STR_SERVER = "server";
  
  /**
   * Holds one comma-joined string of ids, for example "3,17", written by
   * setScheduledIntentNotifications and split again by getScheduledIntentNotifications.
   */
  public static final String PREF_STR_SCHEDULED_INTENT_NOTIFICATIONS = "scheduled_intent_notifications";  
  
  /**
   * Only the presence of these two keys matters: the getters use contains, the setters always
   * store true, and resetAll removes them.
   */
  public static final String PREF_BOOL_PRIVACY_STATEMENT_TEXT_MESSAGE_ACCEPTED = "ps_text_message_accepted";
  public static final String PREF_BOOL_PRIVACY_STATEMENT_IMAGE_UPLOAD_ACCEPTED = "ps_image_upload_accepted";
  public static final String PREF_BOOL_ALLOW_PUSH_NOTIFICATIONS = "allow_push_notifications";
  public static final String PREF_BOOL_USE_CHAT_WIZARD = "use_chat_wizard";
  
  /**
   * Like every put helper below, this drops the write when the store is null, so callers get no
   * sign that the value was not saved.
   */
  private static void putString(String key, String value)
  {
    Preferences pref = AppGlobal.getPreferences();
    if (pref != null)
    {
      pref.putString(key, value);
    }
  }


  private static void putBoolean(String key, boolean value)
  {
    Preferences pref = AppGlobal.getPreferences();
    if (pref != null)
    {
      pref.putBoolean(key, value);
    }
  }


  private static void putInt(String key, int value)
  {
    Preferences pref = AppGlobal.getPreferences();
    if (pref != null)
    {
      pref.putInt(key, value);
    }
  }


  private static void putLong(String key, long value)
  {
    Preferences pref = AppGlobal.getPreferences();
    if (pref != null)
    {
      pref.putLong(key, value);
    }
  }


  /**
   * A null store makes this a no-op; removing a key makes the typed getters fall back to their
   * defaults.
   */
  public static void remove(String key)
  {
    Preferences pref = AppGlobal.getPreferences();
    if (pref != null)
    {
      pref.remove(key);
    }
  }


  /**
   * Returns false while the store is null, so every DecisionTaken or Accepted check reads as not
   * decided until preferences exist.
   */
  public static boolean contains(String key)
  {
    Preferences pref = AppGlobal.getPreferences();
    if (pref != null)
    {
      return pref.contains(key);
    }
    return false;
  }


  /**
   * Returns defValue both when the key is missing and when the store is null; the other get
   * helpers follow the same rule.
   */
  private static String getString(String key, String defValue)
  {
    Preferences pref = AppGlobal.getPreferences();
    if (pref != null)
    {
      return pref.getString(key, defValue);
    }
    return defValue;
  }


  private static boolean getBoolean(String key, boolean defValue)
  {
    Preferences pref = AppGlobal.getPreferences();
    if (pref != null)
    {
      return pref.getBoolean(key, defValue);
    }
    return defValue;
  }


  private static int getInt(String key, int defValue)
  {
    Preferences pref = AppGlobal.getPreferences();
    if (pref != null)
    {
      return pref.getInt(key, defValue);
    }
    return defValue;
  }


  public static long getLong(String key, long defValue)
  {
    Preferences pref = AppGlobal.getPreferences();
    if (pref != null)
    {
      return pref.getLong(key, defValue);
    }
    return defValue;
  }


  // === publicly accessible ===

  // Intents and InitialMapView
  // default is 'detailsView'
  public static boolean getIntentDetailsInitialMapView()
  {
    return getBoolean(PREF_BOOL_INTENT_DETAILS_INITAL_MAP, false);
  }


  // Tutorial Login
  // default is 'false'
  public static boolean getAutoLogin()
  {
    return getBoolean(PREF_BOOL_AUTO_LOGIN, false);
  }


  public static boolean getMockMode()
  {
    return getBoolean(PREF_BOOL_MOCK_MODE, false);
  }
  
  // Tutorial Vault Passwords
  // default is 'false'
  public static boolean getWalkthroughVaultCompleted()
  {
    return getBoolean(PREF_BOOL_WALKTHROUGH_VAULT_COMPLETED, false);
  }


  // Location / Notification
  // default is 'true'
  public static boolean getLocalNotifications()
  {
    return getBoolean(PREF_BOOL_LOCAL_NOTIFICATIONS, true);
  }


  // Location / Notification
  // default is -1
  public static long getLocationNotificationSent()
  {
    // -1 means no id has been recorded.
    return getLong(PREF_LONG_LOCATION_NOTIFICATION_SENT, -1);
  }


  // Use Vault Password
  // default is 'false'
  public static boolean getUseVaultPassword()
  {
    return getBoolean(PREF_BOOL_USE_VAULT_PASSWORD, false);
  }


  // Google Analytics
  // default is 'false'
  public static boolean getUseGoogleAnalytics()
  {
    return getBoolean(PREF_BOOL_GOOGLE_ANALYTICS_ALLOWED, false);
  }


  // !! Wake up during quiet hours
  // default is 'false'
  public static boolean getWakeUpOnNotification()
  {
    return getBoolean(PREF_BOOL_WAKE_UP_ON_NOTIFICATION, false);
  }


  // !! Play sound
  // default is 'true'
  public static boolean getSoundOnNotification()
  {
    return getBoolean(PREF_BOOL_SOUND_ON_NOTIFICATION, true);
  }


  // !! Display text
  // default is 'true'
  public static boolean getTextOnNotification()
  {
    return getBoolean(PREF_BOOL_TEXT_ON_NOTIFICATION, true);
  }


  // !! Vibrate Device
  // default is 'true'
  public static boolean getVibrateOnNotification()
  {
    return getBoolean(PREF_BOOL_VIBRATE_ON_NOTIFICATION, true);
  }


  // !! Flash colored light
  // default is 'true'
  public static boolean getLightsOnNotification()
  {
    return getBoolean(PREF_BOOL_LIGHTS_ON_NOTIFICATION, true);
  }


  // true if decision was taken even if false
  public static boolean getVaultPasswordDecisionTaken()
  {
    return contains(PREF_BOOL_USE_VAULT_PASSWORD);
  }


  /**
   * Removes the key rather than writing false, so getVaultPasswordDecisionTaken turns false while
   * getUseVaultPassword still reads false through its default.
   */
  public static void resetVaultPasswordDecision()
  {
    remove(PREF_BOOL_USE_VAULT_PASSWORD);
  }


  // true if decision was taken even if false
  public static boolean getGoogleAnalyticsDecisionTaken()
  {
    return contains(PREF_BOOL_GOOGLE_ANALYTICS_ALLOWED);
  }


  public static void setAllowPushNotifications(boolean allow)
  {
    putBoolean(PREF_BOOL_ALLOW_PUSH_NOTIFICATIONS, allow);
  }


  // regardless of this setting, push notifications may be not available during same sessions, especially if they are not possible
  public static boolean getAllowPushNotifications()
  {
    // An unset key and a stored false both read as false here;
    // getAllowPushNotificationsDecisionTaken tells the two apart.
    return getBoolean(PREF_BOOL_ALLOW_PUSH_NOTIFICATIONS, false);
  }


  public static boolean getAllowPushNotificationsDecisionTaken()
  {
    return contains(PREF_BOOL_ALLOW_PUSH_NOTIFICATIONS);
  }


  public static void setUseChatWizard(boolean use)
  {
    putBoolean(PREF_BOOL_USE_CHAT_WIZARD, use);
  }


  public static boolean getUseChatWizard()
  {
    // Defaults to true, so the wizard is on until false is stored; getUseChatWizardDecisionTaken
    // separates an explicit true from the default.
    return getBoolean(PREF_BOOL_USE_CHAT_WIZARD, true);
  }


  public static boolean getUseChatWizardDecisionTaken()
  {
    return contains(PREF_BOOL_USE_CHAT_WIZARD);
  }


  // general

  public static boolean getShareLocation()
  {
    return getBoolean(PREF_BOOL_SHARE_LOCATION, false);
  }


  // true if decision was taken even if false
  public static boolean getShareLocationSet()
  {
    return contains(PREF_BOOL_SHARE_LOCATION);
  }


  public static int getVaultTimeout()
  {
    // 0 is both the default and the value resetAll writes.
    return getInt(PREF_INT_VAULT_TIMEOUT, 0);
  }


  public static int getQuickCreateBuffer()
  {
    // Negative stored values are clamped: a stored -5 reads as 0. setQuickCreateBuffer itself
    // stores any int unchanged.
    return Math.max(0, getInt(PREF_INT_QUICKCREATE_BUFFER, 0));
  }


  /**
   * Times are minutes since midnight: 540 = 9 × 60 for 9:00 and 1020 = 17 × 60 for 17:00, and
   * resetAll writes these same values back.
   */
  public static int getEndTimeMorningInMin()
  {
    return getInt(PREF_INT_END_TIME_MORNING, 540); // inMin:  9:00am
  }


  public static int getReminderMinutes()
  {
    // -1 is both the default and the value resetAll writes.
    return getInt(PREF_INT_REMINDER_MINUTES, -1);
  }


  public static int getStartTimeAfternoonInMin()
  {
    return getInt(PREF_INT_START_TIME_AFTERNOON, 1020); // inMin:  5:00pm
  }


  // === publicly accessible ===
  public static void setIntentDetailsInitialMapView(boolean value)
  {
    putBoolean(PREF_BOOL_INTENT_DETAILS_INITAL_MAP, value);
  }


  // Tutorial Login
  public static void setAutoLogin(boolean value)
  {
    putBoolean(PREF_BOOL_AUTO_LOGIN, value);
  }


  public static void setMockMode(boolean value)
  {
    putBoolean(PREF_BOOL_MOCK_MODE, value);
  }


  // Tutorial Vault Passwords
  public static void setWalkthroughVaultCompleted(boolean value)
  {
    putBoolean(PREF_BOOL_WALKTHROUGH_VAULT_COMPLETED, value);
  }


  // Location / Notification
  public static void setLocalNotifications(boolean value)
  {
    putBoolean(PREF_BOOL_LOCAL_NOTIFICATIONS, value);
  }


  // Location / Notification
  public static void setLocationNotificationSent(long Id)
  {
    putLong(PREF_LONG_LOCATION_NOTIFICATION_SENT, Id);
  }


  // Use Vault Password
  public static void setUseVaultPassword(boolean value)
  {
    // The new value is passed straight to the widget refresh, because the refresh is started
    // before the preference write on the next line.
    TwoGoAppWidgetProvider.updateWidgetsInBackground(AppGlobal._context, null, value); // TODO: move to broadcast
    putBoolean(PREF_BOOL_USE_VAULT_PASSWORD, value);
  }


  public static void setVaultFailedPasswordCheckCount(int failedCounter)
  {
    putInt(PREF_INT_VAULT_FAILED_PASSWORD_CHECK, failedCounter);
  }


  public static int getVaultFailedPasswordCheckCount()
  {
    // Gives 0 when the key is absent or the store is null; otherwise it gives the stored count.
    return (contains(PREF_INT_VAULT_FAILED_PASSWORD_CHECK)) ? getInt(PREF_INT_VAULT_FAILED_PASSWORD_CHECK, 0) : 0;
  }


  public static void setWidgetActive(boolean value)
  {
    putBoolean(PREF_BOOL_WIDGET_ACTIVE, value);
  }


  public static boolean getWidgetActive()
  {
    return getBoolean(PREF_BOOL_WIDGET_ACTIVE, false);
  }


  public static void setVaultTimeout(int inserted)
  {
    putInt(PREF_INT_VAULT_TIMEOUT, inserted);
  }


  public static void setQuickCreateBuffer(int inserted)
  {
    putInt(PREF_INT_QUICKCREATE_BUFFER, inserted);
  }


  public static void setEndTimeMorningInMin(int inserted)
  {
    putInt(PREF_INT_END_TIME_MORNING, inserted);
  }


  public static void setStartTimeAfternoonInMin(int inserted)
  {
    putInt(PREF_INT_START_TIME_AFTERNOON, inserted);
  }


  public static void setReminderMinutes(int inserted)
  {
    putInt(PREF_INT_REMINDER_MINUTES, inserted);
  }


  // !! Wake up during quiet hours
  public static void setWakeUpOnNotification(boolean value)
  {
    putBoolean(PREF_BOOL_WAKE_UP_ON_NOTIFICATION, value);
  }


  // !! Play sound
  public static void setSoundOnNotification(boolean value)
  {
    putBoolean(PREF_BOOL_SOUND_ON_NOTIFICATION, value);
  }


  // !! Display text
  public static void setTextOnNotification(boolean value)
  {
    putBoolean(PREF_BOOL_TEXT_ON_NOTIFICATION, value);
  }


  // !! Vibrate Device
  public static void setVibrateOnNotification(boolean value)
  {
    putBoolean(PREF_BOOL_VIBRATE_ON_NOTIFICATION, value);
  }


  // !! Flash colored light
  public static void setLightsOnNotification(boolean value)
  {
    putBoolean(PREF_BOOL_LIGHTS_ON_NOTIFICATION, value);
  }


  public static boolean getCreateContacts()
  {
    return getBoolean(PREF_BOOL_CREATE_CONTACTS, false);
  }


  public static void setCreateContacts(boolean createContacts)
  {
    putBoolean(PREF_BOOL_CREATE_CONTACTS, createContacts);
  }


  public static C.ContactPrefixField getContactPrefixField()
  {
    // The default is the string of FirstName, the same toString() form that setContactPrefixField
    // stores.
    String value = getString(PREF_STR_CONTACT_PREFIX_FIELD, C.ContactPrefixField.FirstName.toString());
    return C.getContactPrefixField(value);
  }


  public static void setContactPrefixField(C.ContactPrefixField contactPrefixField)
  {
    // The argument must be non-null, because toString() is called on it and there is no null
    // branch, unlike setStartURL or setServer.
    putString(PREF_STR_CONTACT_PREFIX_FIELD, contactPrefixField.toString());
  }


  public static String getContactPrefix()
  {
    // A fixed string is the prefix until setContactPrefix stores another one.
    return getString(PREF_STR_CONTACT_PREFIX, "TwoGo");
  }


  public static void setContactPrefix(String contactPrefix)
  {
    putString(PREF_STR_CONTACT_PREFIX, contactPrefix);
  }


  public static String getStartURL(boolean removeAfterGet)
  {
    // Gives null when unset. With removeAfterGet, a non-null value is removed once read, so a
    // second call returns null.
    String result = getString(PREF_STR_START_URL, null);
    if (result != null && removeAfterGet)
    {
      remove(PREF_STR_START_URL);
    }
    return result;
  }


  public static void setStartURL(String startURL)
  {
    // A null URL removes the key instead of storing null, so later reads return null; setServer
    // and setLastShownTutorial handle null the same way.
    if (startURL != null)
    {
      putString(PREF_STR_START_URL, startURL);
    }
    else
    {
      remove(PREF_STR_START_URL);
    }
  }


  public static String getServer()
  {
    return getString(PREF_STR_SERVER, null);
  }


  public static void setServer(String server)
  {
    if (server != null)
    {
      putString(PREF_STR_SERVER, server);
    }
    else
    {
      remove(PREF_STR_SERVER);
    }
  }


  public static C.Tutorial getLastShownTutorial()
  {
    String tutorial = getString(PREF_STRING_LAST_SHOWN_TUTORIAL, null);
    return C.getTutorial(tutorial);
  }


  public static void setLastShownTutorial(C.Tutorial tutorial)
  {
    if (tutorial != null)
    {
      putString(PREF_STRING_LAST_SHOWN_TUTORIAL, tutorial.toString());
    }
    else
    {
      remove(PREF_STRING_LAST_SHOWN_TUTORIAL);
    }
  }


  // === General ===

  public static void resetAll(boolean isLogout)
  {
    // Writes back the same defaults the getters use, such as true for local notifications and -1
    // for reminder minutes, and removes the decision and acceptance keys so their checks read as
    // not taken. Mock mode, widget state, the contact settings and the failed-check counter are
    // not touched.
    setIntentDetailsInitialMapView(false);
    setAutoLogin(false);
    setWalkthroughVaultCompleted(false);
    setLocalNotifications(true);
    setLocationNotificationSent(-1);
    resetVaultPasswordDecision();
    remove(PREF_BOOL_GOOGLE_ANALYTICS_ALLOWED);
    remove(PREF_BOOL_SHARE_LOCATION);
    setVaultTimeout(0);
    setQuickCreateBuffer(0);
    setEndTimeMorningInMin(540);
    setStartTimeAfternoonInMin(1020);
    setWakeUpOnNotification(false);
    setReminderMinutes(-1);
    remove(PREF_STR_SCHEDULED_INTENT_NOTIFICATIONS);
    setTextOnNotification(true);
    setSoundOnNotification(true);
    setVibrateOnNotification(true);
    setLightsOnNotification(true);
    remove(PREF_LONG_UPDATE_NOTIFICATION_RECEIVED_AT);
    remove(PREF_BOOL_PRIVACY_STATEMENT_TEXT_MESSAGE_ACCEPTED);
    remove(PREF_BOOL_PRIVACY_STATEMENT_IMAGE_UPLOAD_ACCEPTED);
    remove(PREF_BOOL_ALLOW_PUSH_NOTIFICATIONS);
    remove(PREF_BOOL_USE_CHAT_WIZARD);
    remove(PREF_STRING_LAST_SHOWN_TUTORIAL);
    remove(PREF_STR_START_URL);
    remove(PREF_STR_SERVER);
  }


  public static void setScheduledIntentNotifications(Set<Long> intentIds)
  {
    // Ids are joined with commas and no trailing separator: {3, 17} is stored as "3,17" in the
    // set's iteration order, and an empty set stores "".
    StringBuilder ids = new StringBuilder();
    boolean isFirst = true;
    for (Long id : intentIds)
    {
      if (isFirst)
      {
        isFirst = false;
      }
      else
      {
        ids.append(",");
      }
      ids.append(id);
    }
    putString(PREF_STR_SCHEDULED_INTENT_NOTIFICATIONS, ids.toString());
  }


  public static Set<Long> getScheduledIntentNotifications()
  {
    Set<Long> result = new HashSet<Long>();
    // The "" default makes a key that was never written read as an empty set.
    String idsString = getString(PREF_STR_SCHEDULED_INTENT_NOTIFICATIONS, "");
    if (idsString != null)
    {
      // Splitting "" yields one empty piece, which the length check skips, so an unset value gives
      // an empty set; "3,,17" gives {3, 17}. A non-numeric piece makes Long.parseLong throw
      // NumberFormatException.
      String[] ids = idsString.split("[,]");
      for (String id : ids)
      {
        if (id.length() != 0)
        {
          result.add(Long.parseLong(id));
        }
      }
    }
    return result;
  }


  public static void setUpdateNotificationReceivedAt(long notifcationReceivedAt)
  {
    putLong(PREF_LONG_UPDATE_NOTIFICATION_RECEIVED_AT, notifcationReceivedAt);
  }


  public static long getUpdateNotificationReceivedAt()
  {
    // -1 means nothing was recorded; resetAll removes the key, so it reads -1 again.
    return getLong(PREF_LONG_UPDATE_NOTIFICATION_RECEIVED_AT, -1);
  }


  public static boolean getPricacyStatementTextMessagesAccepted()
  {
    // Accepted means only that the key exists; the stored value is never read.
    return contains(PREF_BOOL_PRIVACY_STATEMENT_TEXT_MESSAGE_ACCEPTED);
  }


  public static void setPricacyStatementTextMessagesAccepted()
  {
    putBoolean(PREF_BOOL_PRIVACY_STATEMENT_TEXT_MESSAGE_ACCEPTED, true);
  }


  public static boolean getPricacyStatementImageUploadAccepted()
  {
    return contains(PREF_BOOL_PRIVACY_STATEMENT_IMAGE_UPLOAD_ACCEPTED);
  }


  public static void setPricacyStatementImageUploadAccepted()
  {
    putBoolean(PREF_BOOL_PRIVACY_STATEMENT_IMAGE_UPLOAD_ACCEPTED, true);
  }
}
