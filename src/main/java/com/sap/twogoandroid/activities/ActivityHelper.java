/*
 * Static helpers that activities call for input feedback, keyboard control, intent building and
 * navigation, text formatting, and session teardown. New screens are opened through createIntent,
 * which copies the active button-bar entry from a TwoGoBaseActivity and turns off the transition
 * animation; forceLoginScreen and forceDayViewScreen both build their intents this way. Logout
 * turns off auto-login and, when the activity is null or needs a login, has the global content
 * provider update contacts and log out asynchronously and shows the login screen. It then calls
 * resetAppData, which clears security state, alarms, preferences, the model and the vault through
 * the shared AppGlobal objects. Broadcasts are sent with a permission string, so only receivers
 * that hold it get them.
 */
package com.sap.twogoandroid.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.AbstractDataAccessorHttp;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.DrawableContainer;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.misc.PerformanceRecorder;
import com.sap.twogoandroid.misc.Security;
import com.sap.twogoandroid.misc.TwoGoPreferences;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.widget.TwoGoAppWidgetProvider;
import com.sap.twogoandroid.widget.TwoGoButtonBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityHelper {


	/**
	 * shakes a EditView if it's empty (not (String.TRIM.equals(Editview.text)) ) 
	 * @param context the calling Activity
	 * @param v the shaking View
	 * @return true if the view is empty (and was shaken), false otherwise
	 */
	public static boolean shakeEditViewIfEmpty(Activity context, EditText v) {
		// Trimming first means a field holding only spaces counts as empty and is shaken; callers
		// can use the result to stop form validation.
		boolean isEmpty = "".equals(v.getText().toString().trim());
		if(isEmpty) shakeView(context, v);
		return isEmpty;
	}
	
	/**
	 * shakes the passed View if it is visible
	 * @param context the calling Activity
	 * @param v the shaking View
	 */
	public static void shakeView(Activity context, View v) {
		// Views that are invisible or gone are not animated, but shakeEditViewIfEmpty still
		// reports such a field as empty.
		if(v.getVisibility() == View.VISIBLE) {
			Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake); 
			v.startAnimation(shake);
		}
	}
	
	/**
	 * closes the Software Keyboard
	 * @param context
	 * @param view
	 */
	public static void closeSoftKeyboard(Activity context, View view) {
		// The window token comes from the passed view, so the view must be attached to the window
		// whose keyboard should close.
		InputMethodManager mgr = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (mgr != null) {
			mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} 
	}
	  
	/**
	 * returns whether the keyboard is visible or not
	 * @param activity
	 * @return true if the keyboard is visible
	 */
	public static boolean isKeyboardVisible(Activity activity) {
		// get view height
		final View activityRootView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // minimum height difference that counts as a visible keyboard
		int defaultKeyBoardDp = 100;
		// On Lollipop and later the threshold becomes 148 dp instead of 100 dp.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) defaultKeyBoardDp = 48 + defaultKeyBoardDp;
		
		Rect rect = new Rect();
		int pixelKeyBoardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultKeyBoardDp, activityRootView.getResources().getDisplayMetrics());
		activityRootView.getWindowVisibleDisplayFrame(rect);
        // The difference is the root view height minus the height of the visible frame. For
        // example, a root of 1920 px and a visible frame of 1100 px give 820 px, which is above
        // 148 dp at density 3 (444 px), so the keyboard counts as visible.
        int heightDiff = activityRootView.getRootView().getHeight() - (rect.bottom - rect.top);
        return heightDiff >= pixelKeyBoardHeight;		
	}
	
	/**
	 * Returns true when at least one activity resolves the intent; a null intent gives false. Flag
	 * 0 also counts activities that do not declare the default category.
	 */
	public static boolean supportsIntent(Context context, Intent intent) {
		boolean isSupported = false;
		if(intent != null) {
			final PackageManager pm = context.getPackageManager();
			List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
			isSupported = resolveInfoList != null && resolveInfoList.size() > 0;
		}
		return isSupported;
	}
	/**
	 * Collects the package of each resolving activity in query order, keeping duplicates when one
	 * package has several matches. A null intent yields Collections.emptyList(), which is
	 * immutable, so callers must not add to it.
	 */
	public static List<String> getPackagesForIntent(Context context, Intent intent) {
		List<String> packageNames;
		if(intent != null) {
			final PackageManager pm = context.getPackageManager();
			List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
			packageNames = new ArrayList<String>();
			for (ResolveInfo resolveInfo : resolveInfoList) {
				packageNames.add(resolveInfo.activityInfo.packageName);
			}
		}
		else {
			packageNames = Collections.emptyList();
		}
		return packageNames;
	}

	/**
	 * Returns null when there is no text, no user, or the user's sharing options for the model
	 * lack external sharing, or when no share target remains after filtering.
	 */
	public static Intent getSharingIntent(Activity context, Model model, ModelUser user, String subject, String textExtra) {
		
		if(textExtra == null) return null;
		
		if(user == null) return null;
		else if(!user.getSharingOptions(model).contains(C.Sharing.External)) return null;

		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		//create list of intents
		final PackageManager pm = context.getPackageManager();
		final Set<String> addedApps = new HashSet<String>();
		List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(sendIntent, 0/*PackageManager.MATCH_DEFAULT_ONLY*/);
		
		// present providers sorted by human-readable names in share dialog
		Collections.sort(resolveInfoList, new Comparator<ResolveInfo>() {
			@Override
			public int compare(ResolveInfo ri1, ResolveInfo ri2) {
				// Labels are loaded from the package manager on every comparison, so sorting many
				// targets repeats that lookup.
				String name1 = ri1.activityInfo.loadLabel(pm).toString();
				String name2 = ri2.activityInfo.loadLabel(pm).toString();
				return Misc.compareToIgnoreCase(name1, name2);
			}
		});
		
		List<Intent> targetIntents = new ArrayList<Intent>();
        for (int i = 0; i < resolveInfoList.size( ); i++) {
        	ResolveInfo resolveInfo = resolveInfoList.get(i);
            String packageName = resolveInfo.activityInfo.packageName;
            
            // offer each package only once, even if it has several send activities
            if(!addedApps.contains( packageName )) {
            	addedApps.add(packageName );
            	
	            Intent intent = new Intent();
	            // An explicit component makes the chooser entry launch exactly this activity
	            // rather than any activity of the package.
	            intent.setComponent( new ComponentName( packageName, resolveInfo.activityInfo.name) );
				intent.setAction( Intent.ACTION_SEND );
				intent.setPackage( packageName );
				if(subject != null) {
					intent.putExtra( Intent.EXTRA_SUBJECT, subject);
					intent.putExtra( Intent.EXTRA_TITLE, subject);
				}
				intent.putExtra( Intent.EXTRA_TEXT, textExtra);
		    	intent.setType("text/plain");
		    	// Packages that match no listed substring are always offered. For matched
		    	// packages, the first substring that matches decides which opt-out feature is
		    	// checked: a package whose name contains "mail" is judged by the email opt-out
		    	// before the later branch is reached, and that later branch only handles names
		    	// without "mail".
		    	boolean okToAdd = true;
		    	if(packageName.contains("facebook")) {
		    		if(!user.hasFeature(C.FeatureType.SocialSharingOptOut_Facebook)) {
		    			okToAdd = true;
		    		}
		    		else {
		    			okToAdd = false;
		    		}
		    	}
		    	else if(packageName.contains("twitter")) {
		    		if(!user.hasFeature(C.FeatureType.SocialSharingOptOut_Twitter)) {
		    			okToAdd = true;
		    		}
		    		else {
		    			okToAdd = false;
		    		}
		    	}
		    	else if(packageName.contains("com.google.android.apps.plus")) {
		    		if(!user.hasFeature(C.FeatureType.SocialSharingOptOut_Google)) {
		    			okToAdd = true;
		    		}
		    		else {
		    			okToAdd = false;
		    		}
		    	}
		    	else if(packageName.contains("mail")) {
		    		if(!user.hasFeature(C.FeatureType.SocialSharingOptOut_eMail)) {
		    			okToAdd = true;
		    		}
		    		else {
		    			okToAdd = false;
		    		}
		    	}
		    	else if(packageName.contains("com.google.android.gm")) {
		    		if(!user.hasFeature(C.FeatureType.SocialSharingOptOut_eMail)) {
		    			okToAdd = true;
		    		}
		    		else {
		    			okToAdd = false;
		    		}
		    	}
		    	if(okToAdd) {
		    		targetIntents.add(intent);
		    	}

	        }
        }

		if(targetIntents.size( ) > 0) {
		    //set application list   
	        Intent selector = targetIntents.remove(targetIntents.size() - 1);
	        Intent chooserIntent = Intent.createChooser(selector, null); 
	        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,  targetIntents.toArray(new Intent[targetIntents.size()])); 
	        return chooserIntent;
		}
		else {
			return null;
		}
	}

	public static void trackEvent(Activity activity, String category, String action, String label) {
		if(AbstractDataAccessorHttp.isEmulator) {
		}
	}

	public static boolean startTracking(Activity activity) {
		if(activity instanceof SignupActivity ||
				activity instanceof SignupLocationActivity ||
				activity instanceof VerificationActivity ||
				activity instanceof LoginActivity) {
			return false;
		}
		boolean trackingEnabled = AbstractDataAccessorHttp.isEmulator;
		if(trackingEnabled) {
		}
		return false;
	}

	public static void stopTracking(Activity activity) {
		if(AbstractDataAccessorHttp.isEmulator) {
		}
	}
	
	public static void openSoftKeyboard(Activity context, View view) {
		InputMethodManager mgr = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (mgr != null) {
			// SHOW_FORCED is passed to toggleSoftInput, so a call made while the keyboard is
			// already open can hide it instead.
			mgr.toggleSoftInput (InputMethodManager.SHOW_FORCED, 0);
		} 
	}

	
	/**
	 * Splits the text into at most numberOfLines lines whose character counts, not counting
	 * spaces, stay close to the average. Newlines and any characters in charactersToRemove become
	 * spaces first.
	 */
	public static List<String> getBalancedMultilineText(String originalText, int numberOfLines, String charactersToRemove) {
		List<String> result = new ArrayList<String>();
		if(originalText == null) originalText = "";

		if(originalText.contains("\n")) {
			originalText = originalText.replaceAll("[\n]", " ");
		}

		if(charactersToRemove != null) {
			for(char c : charactersToRemove.toCharArray()) {
				// Each character is wrapped in a regex character class, and every match becomes a
				// space rather than being deleted, so the words on either side stay apart.
				originalText = originalText.replaceAll("[" + c + "]", " ");
			}
		}
		
		// Without a space, when one line is requested, or when the text is blank, the text is
		// returned whole as the only element. Empty input therefore yields [""].
		if(!originalText.contains(" ") || numberOfLines == 1 || originalText.trim().length() == 0) {
			result.add(originalText);
		}
		else {
			// Splitting on single spaces gives empty elements for repeated spaces; the loop below
			// trims them and drops them.
			String[] splittedArr = originalText.split("[ ]");
			List<String> words = new ArrayList<String>(splittedArr.length);
			for(String elem : splittedArr) {
				if(elem != null) {
					elem = elem.trim();
					if(elem.length() > 0) words.add(elem);
				}
			}

			int totalLengthOfWordCharacters = 0;
			for(String word : words) {
				totalLengthOfWordCharacters += word.length();
			}
			
			// Example: "aa bbb cc dddd" with 2 lines has 11 word characters, so the average is 5.5
			// per line.
			float averageCharactersPerLine = totalLengthOfWordCharacters / ((float)numberOfLines);
			StringBuilder strb = new StringBuilder(originalText.length() + words.size());
			// At least one word exists here because the text contains a space and is not blank.
			String firstWord = words.get(0);
			strb.append(firstWord);
			words.remove(0);
			int currentLineLength = firstWord.length();
			int lineCount = 1;
			for(String word : words) {
				int currentWordLength = word.length();
				if(currentLineLength < averageCharactersPerLine) {
					float addToThisDiff = 0;
					float addToNextDiff = 1;
					// The defaults 0 and 1 make the comparison below append whenever the word does
					// not reach the average or no more lines are allowed.
					if(currentLineLength + currentWordLength >= averageCharactersPerLine) {
						if(lineCount < numberOfLines) {
							addToThisDiff = (currentLineLength + currentWordLength) - averageCharactersPerLine;
							addToNextDiff = averageCharactersPerLine - currentLineLength;
						}
					}
					if(addToThisDiff < addToNextDiff) {
						strb.append(" ");
						currentLineLength = currentLineLength + currentWordLength;
					}
					else {
						result.add(strb.toString());
						strb = new StringBuilder();

						currentLineLength = currentWordLength;
						lineCount++;
					}
				}
				else {
					// A line that has already reached the average is closed, unless it is the last
					// allowed line, which takes every remaining word.
					if(lineCount < numberOfLines) {
						result.add(strb.toString());
						strb = new StringBuilder();

						currentLineLength = currentWordLength;
						lineCount++;
					}
					else {
						strb.append(" ");
						currentLineLength = currentLineLength + currentWordLength;
					}
				}

				// The separator or new line is decided above, so the word itself is always
				// appended here.
				strb.append(word);
			}
			// Adds the last line still in the builder, because lines are otherwise only added when
			// a new one starts.
			if(strb.length() > 0) {
				result.add(strb.toString());
			}
		}
		return result;
	}
	
	
	public static Spannable getTextInColor(Context context, String text, int colorId) {
		Spannable spannableString = new SpannableString(text);
		// The color span covers the whole text; colorId is a color resource id resolved through
		// the context's resources.
		spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorId)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableString;
	}
	
	public static Spannable getUnderlinedText(Context context, String text) {
		Spannable spannableString = new SpannableString(text);
		spannableString.setSpan(new UnderlineSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableString;
	}
	
	public static Intent getAppStoreIntent(Activity activity) {
		// Builds a market URI for this app's own package name.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
	}
	
	public static void navigateToStore(Activity activity) {
		try {
			activity.startActivity(getAppStoreIntent(activity));
		} catch (ActivityNotFoundException ex) {
			// When no activity handles the market URI, a web page is opened instead.
			Logger.i(activity.getClass(), "Google Play not installed on device --> navigate to web site.", ex);
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.carpool-service.example/app")));
		}
	}
	public static void finish(Activity activity) {
		activity.finish();
		// Passing 0 and 0 right after finish suppresses the exit animation.
		activity.overridePendingTransition(0, 0);
	}
	
	public static Intent createIntent(Context context, Class<? extends Activity> newActivity, int... flags) {
		Intent intent = new Intent(context, newActivity);
		
		// Only TwoGoBaseActivity callers pass on their active button-bar entry, under
		// EXTRA_ACTIVE_BUTTONBAR_ENTRY.
		if(context instanceof TwoGoBaseActivity) {
			TwoGoBaseActivity twoGoBaseActivity = (TwoGoBaseActivity)context;
			TwoGoButtonBar.Entry activeEntry = twoGoBaseActivity.getActiveEntry();
			if(activeEntry != null) {
				intent.putExtra("EXTRA_ACTIVE_BUTTONBAR_ENTRY", activeEntry);
			}
		}
		
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// The varargs array is null only when a caller passes null explicitly.
		if(flags != null) {
			for(int flag : flags) {
				intent.addFlags(flag);
			}
		}
		
		return intent;
	}
	
	public static Intent createIntentOutsideOfActivity(Context context, Class<? extends Activity> newActivity, int... flags) {
		Intent intent;
		if(context instanceof Activity) {
			intent = createIntent((Activity)context, newActivity, flags);
		}
		else {
			intent = new Intent(context, newActivity);
			// Starting an activity from a context that is not an activity requires
			// FLAG_ACTIVITY_NEW_TASK. This path adds neither the no-animation flag nor the
			// button-bar extra.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(flags != null) {
				for(int flag : flags) {
					intent.addFlags(flag);
				}
			}
		}
		
		return intent;
	}
	
	
    public static void logout(TwoGoBaseActivity activity) {
    	// A null activity leads to finishActivity being false.
    	logout(activity,activity != null && activity.mCloseOnLogout);
    }
    
    public static void logout(TwoGoBaseActivity activity, boolean finishActivity) {
    	
		// The performance report is written to a timestamped CSV file before any state is torn
		// down.
		if(PerformanceRecorder.isRecordingEnabled()) {
			Misc.traceToFile("performance_" + System.currentTimeMillis() + ".csv", PerformanceRecorder.getInstance().getReportCSV());
		}
		
		TwoGoPreferences.setAutoLogin(false);

		// The provider logout and the switch to the login screen only happen without an activity
		// or when the activity requires a login; resetAppData below runs in every case.
		if(activity == null || activity.mLoginRequired) {


			ContentProvider cp = AppGlobal._contentProvider;
			if (cp != null) {
	    	   // stop creating contacts and update the existing ones
	    	   TwoGoPreferences.setCreateContacts(false);
	    	   // Contact creation is turned off before the existing contacts are updated.
	    	   cp.updateContacts(true);	    	   
	    	   
	    	   cp.asyncLogout(null);
	    	   
			}
			
			forceLoginScreen(activity);
		}
		
		resetAppData(true);
	
		if(activity != null && finishActivity) {
			activity.finish();
		}
		
    }
    
    /**
     * Unlike logout, this method does not check AppGlobal._security or AppGlobal._contentProvider
     * for null, so both must be set. Alarms are cancelled before preferences are reset, the model
     * and vault are deleted before the accessor is released, and widgets are refreshed last.
     */
    public static void resetAppData(boolean isLogout) {
		Security security = AppGlobal._security;
		security.setDisplayedNotifications(new ArrayList<>());
		security.resetVaultPasswordDecision();
		security.resetOAuthCredentials();

    	ContentProvider cp = AppGlobal._contentProvider;
    	cp.cancelAlarms();
    	
		TwoGoPreferences.resetAll(isLogout);
    	
    	cp.deleteModel();
    	cp.newTOU = null;
    	
    	security.deleteVault();

        cp.releaseAccessor();
        TwoGoAppWidgetProvider.updateWidgetsInBackground(AppGlobal._context, true, null);
		DrawableContainer.clearMemoryCache();
    }
    
    public static void forceLoginScreen(final Activity activity) {
 	   // Does nothing for a null activity or when the caller already is the login screen.
 	   boolean isLoginActivity = activity instanceof LoginActivity;
	   if(!isLoginActivity && activity != null) {
  		   // CLEAR_TOP with SINGLE_TOP reuses an existing login activity and removes the
  		   // activities above it; the caller then finishes itself.
  		   Intent intent = ActivityHelper.createIntent(activity, LoginActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP, Intent.FLAG_ACTIVITY_SINGLE_TOP);
  		   activity.startActivity(intent);
  		   activity.finish();
 	   }
    }
    
    public static void broadcastLogout(Context context) {
		if (context != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.sap.twogoandroid.ACTION_LOGOUT");
			// Only receivers that hold the given permission get this logout broadcast.
			context.sendBroadcast(broadcastIntent, "com.sap.twogoandroid.permission.MODEL_UPDATE_NOTIFICATION");
		}
    }
    
    public static void broadcastDestroy() {
   
    	Context context = AppGlobal._context;
    	if (context != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.sap.twogoandroid.ACTION_DESTROY");
			context.sendBroadcast(broadcastIntent, "com.sap.twogoandroid.permission.MODEL_UPDATE_NOTIFICATION");
		}
    }
    
    public static void broadcastClearImageCache(Context context, String imageCacheKeyOnly) {
    	if (context != null) {
			Intent broadcastIntent = new Intent();
			// The cache-key extra is only added when a single key is given; otherwise the
			// broadcast carries no extra.
			if (imageCacheKeyOnly != null) {
				broadcastIntent.putExtra("EXTRA_IMAGE_CACHE_KEY", imageCacheKeyOnly);
			}
			broadcastIntent.setAction("com.sap.twogoandroid.ACTION_CLEAR_IMAGE_CACHE");
			context.sendBroadcast(broadcastIntent, "com.sap.twogoandroid.permission.MODEL_UPDATE_NOTIFICATION");
		}
    }
    
	public static void forceDayViewScreen(final Activity activity, boolean showTOUDialog) {
		// Unlike forceLoginScreen, the calling activity is not finished here.
		Intent intent = ActivityHelper.createIntent(activity, DayViewActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP, Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("showTOUDialog", showTOUDialog);
		activity.startActivity(intent);
	}
	
	public static String cropString(String str, int maxLen) {
		String ret = "";
		if(str != null) {
			if(str.length() > maxLen) {
				// For example, "Carpooling" with maxLen 4 becomes "Carp…", which is five
				// characters. A null string gives "".
				ret = str.substring(0, maxLen) + "\u2026"; /* unicode ellipsis */
			}
			else ret = str;
		}
		return ret;
	}
	
	public static void setTextWithMaxLen(TextView txtView, String str, int maxLen) {
		txtView.setText(cropString(str, maxLen));
	}
	
    public static void setSubtitle(Activity activity, String subtitle) {
        final TextView subtitleTextView = ( TextView) activity.findViewById(R.id.sap_uex_gold_stripe_subtitle);
        setTextViewValue(subtitleTextView, subtitle);
    }
    
    public static void setProductName (Activity activity, String productName) {
        final TextView productNameTextView = (TextView) activity.findViewById(R.id.sap_uex_gold_stripe_product_name);
        setTextViewValue(productNameTextView, productName);
    }
    
    public static String getTextValue(Activity activity, int txtEditId) {
    	EditText txtEdit = (EditText)activity.findViewById(txtEditId);
    	// The id must belong to an EditText in the activity's layout, or the cast fails.
    	return txtEdit.getText().toString();
    }
    public static void setTextViewValue(TextView txtView, String value) {
        // A null value hides the view, but a non-null value does not make a hidden view visible
        // again.
        if(value != null) {
            txtView.setText(value);
        }
        else {
            txtView.setVisibility(View.GONE);
        }
    }

    public static void setLabelText(Activity activity, int txtViewId, int textId) {
        final TextView label = (TextView) activity.findViewById(txtViewId);
        // getString resolves the resource id to a non-null string, so this overload always sets
        // the text.
        setTextViewValue(label, activity.getString(textId));
    }

    public static void setLabelText(Activity activity, int txtViewId, String text) {
        final TextView label = (TextView) activity.findViewById(txtViewId);
    	setTextViewValue(label, text);
    }

}
