/*
 * Abstract base for the app's activities, gluing login gating, runtime permissions, dialogs, a
 * drawable cache, a progress spinner and error messages onto the activity lifecycle. onCreate
 * checks the login and, only if that passes, registers broadcast receivers for logout, model
 * updates, image-cache clearing and, in test mode, destroy. onResume checks the login again and
 * runs onResumeDo, which may send the user to another screen and reports success through
 * isSuccessfullyResumed. onPause stops the spinner and animations and reports the app as
 * backgrounded unless it left for external content. onDestroy undoes the receivers, strips
 * bitmaps, recycles cached images and tears down the dialog and the bars. Model error responses
 * are mapped to string resources and shown either as a toast or as an alert.
 */
package com.sap.twogoandroid.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.os.ImageCache;
import com.sap.android.util.os.ToastManager;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.misc.DrawableContainer;
import com.sap.twogoandroid.misc.Localization;
import com.sap.twogoandroid.misc.Security;
import com.sap.twogoandroid.misc.TwoGoResources;
import com.sap.twogoandroid.model.ModelResponse;
import com.sap.twogoandroid.view.ButtonBarButtonView;
import com.sap.twogoandroid.view.ProgressBar;
import com.sap.twogoandroid.widget.TwoGoActionBar;
import com.sap.twogoandroid.widget.TwoGoButtonBar;
import com.sap.twogoandroid.widget.TwoGoDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclasses choose through the constructor whether a logged-in user is required and whether a
 * logout broadcast finishes them; the no-argument constructor turns both on.
 */
@SuppressWarnings("deprecation")
public abstract class TwoGoBaseActivity extends AppCompatActivity {

	/**
	 * Gives anonymous listeners and receivers a name for the activity itself, since inside them
	 * `this` means the inner object.
	 */
	final protected TwoGoBaseActivity mThis = this;

	/**
	 * The spinner and dialog hooks are static, so one setter call affects every activity instance;
	 * each hook is null-checked before it runs and may stay unset.
	 */
	private static Runnable SPINNER_STARTED_RUNNABLE;

	public static void setSpinnerStartedRunnable(Runnable runnable) {
		SPINNER_STARTED_RUNNABLE = runnable;
	}

	/**
	 * Runs only when changeSpinnerState sees the spinner go from active and visible to inactive.
	 */
	private static Runnable SPINNER_STOPPED_RUNNABLE;

	public static void setSpinnerStoppedRunnable(Runnable runnable) {
		SPINNER_STOPPED_RUNNABLE = runnable;
	}

	/**
	 * Runs at the start of createDialog, before the new dialog exists.
	 */
	private static Runnable DIALOG_TRIGGERED_RUNNABLE;

	public static void setDialogTriggeredRunnable(Runnable runnable) {
		DIALOG_TRIGGERED_RUNNABLE = runnable;
	}

	/**
	 * Runs from the dialog's show listener, after the subclass hook onDialogShown.
	 */
	private static Runnable DIALOG_SHOWN_RUNNABLE;

	public static void setDialogShownRunnable(Runnable runnable) {
		DIALOG_SHOWN_RUNNABLE = runnable;
	}

	/**
	 * Last requested spinner state; changeSpinnerState compares it with the view's visibility so
	 * the start and stop hooks fire only on real transitions.
	 */
	private boolean mSpinnerActive = false;
	// when we start an external activity to open a link only, we must not log it out
	private boolean mPausedForExternalContent = false;
	// we only want to operate if the onResume was successful or we get into trouble
	private boolean mSuccessfullyResumed = false;

	// we have new toolbar
	protected TwoGoActionBar mActionBar;

	// -------------------------- [ LOCALIZATION ] ---------------------------

	private Localization mLocalization = null;

	/**
	 * Fetched lazily from the shared pool on first use and handed back in onDestroy, so it must
	 * not be used after the activity is destroyed.
	 */
	public Localization getLocalization() {
		if (mLocalization == null)
			mLocalization = Localization.getInstance(mThis);
		return mLocalization;
	}

	// ------------------------- [ END LOCALIZATION ] -------------------------------

	// ----------------------------------- [ RESOURCE HANDLING ] ---------------------------------------

	private TwoGoResources mResources = null;

	/**
	 * Wraps the framework resources once and returns the same wrapper on every later call.
	 */
	@Override
	public Resources getResources() {
		if (mResources == null)
			mResources = new TwoGoResources(super.getResources());
		return mResources;
	}

	// ----------------------------- [ BROADCAST RECEIVERS ] -------------------------------------

	private BroadcastReceiver mLogoutBroadcastReceiver;
	/**
	 * Each receiver stays null unless onCreate registered it, and onDestroy unregisters only the
	 * non-null ones.
	 */
	private BroadcastReceiver mModelUpdateBroadcastReceiver;
	private BroadcastReceiver mDestroyAktivitiesReceiver;
	private BroadcastReceiver mClearImageCacheReceiver;

	/**
	 * Read by ensureUserIsLoggedIn and onResumeDo to decide whether missing credentials end the
	 * activity.
	 */
	protected final boolean mLoginRequired;
	/**
	 * When true, onCreate registers a receiver that finishes this activity on the logout
	 * broadcast.
	 */
	public final boolean mCloseOnLogout;

	// ---------------------------------- [ PERMISSION MANAGER ] --------------------------------

	public abstract class PermissionsRequestResponseHandler {

		/**
		 * Taken from the outer activity's counter, which starts at 1, so each handler created on
		 * one activity gets its own request code; the inner class ties the handler to that
		 * activity.
		 */
		public final int requestCode = mPermissionRequestId.getAndIncrement();
		public final String[] requestedPermissions;
		/**
		 * Filled in when a result is accepted, so getDeniedPermissions can pair it with
		 * requestedPermissions index by index.
		 */
		public int[] grantResults;

		public PermissionsRequestResponseHandler(String[] requestedPermissions) {
			this.requestedPermissions = requestedPermissions;
		}

		/**
		 * A result is accepted only if the permission array matches the requested one element by
		 * element and in the same order; then a null denied list means every permission was
		 * granted.
		 */
		private void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
			if(Arrays.equals(requestedPermissions, permissions)) {
				this.grantResults = grantResults;

				List<String> deniedPermissions = getDeniedPermissions();
				if (deniedPermissions != null) {
					onPermissionsDenied(deniedPermissions);
				}
				else {
					onPermissionsGranted();
				}
			}
		}

		/**
		 * Walks the two parallel arrays together and returns null, not an empty list, when nothing
		 * was denied. Example: requested [CAMERA, LOCATION] with results [GRANTED, DENIED] gives
		 * [LOCATION].
		 */
		private List<String> getDeniedPermissions() {
			List<String> deniedPermissions = null;
			for(int i = 0; i < requestedPermissions.length; i++) {
				String permission = requestedPermissions[i];
				int grantResult = grantResults[i];

				boolean granted = grantResult == PackageManager.PERMISSION_GRANTED;
				Logger.d(getClass(), "PermissionRequest: " + permission + "=" + (granted ? "PERMISSION_GRANTED" : "PERMISSION_DENIED"));
				if (!granted) {
					if (deniedPermissions == null) {
						deniedPermissions = new ArrayList<>();
					}
					deniedPermissions.add(permission);
				}
			}
			return deniedPermissions;
		}

		public abstract void onPermissionsGranted();
		/**
		 * Does nothing by default, so a subclass must override it to react to a refusal.
		 */
		public void onPermissionsDenied(List<String> notGrantedPermissions) {
			/* nop default implementation */
		}

	};

	/**
	 * The loop does not stop early, so every permission is checked and logged; the result is true
	 * only if all are granted, and true for an empty argument list.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		boolean result = true;
		for (String permission : permissions) {
			boolean granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
			Logger.d(TwoGoBaseActivity.class, "PermissionCheck: " + permission + ": " + (granted ? "PERMISSION_GRANTED" : "PERMISSION_DENIED"));
			result = result && granted;
		}
		return result;
	}

	/**
	 * Handlers waiting for a result, keyed by request code; an entry leaves the map when its
	 * result is delivered or its explanation dialog is cancelled.
	 */
	private Map<Integer, PermissionsRequestResponseHandler> mPermissionRequestResponseHandlers
			= new ConcurrentHashMap<>();
	private AtomicInteger mPermissionRequestId = new AtomicInteger(1);
	/**
	 * Static, so it is shared by every activity; true from the moment an explanation dialog is
	 * shown until it is clicked or cancelled.
	 */
	public static boolean PERMISSION_EXPLANATION_DIALOG_ACTIVE = false;

	/**
	 * Registers the handler under its request code, then checks every permission. If all are
	 * already granted, the handler is removed and called at once with synthetic grants. If any is
	 * missing, it shows the explanation dialog when a rationale is due and a string id was given,
	 * and otherwise asks the system; the handler then waits in the map. An empty permission array
	 * does nothing, and the handler is never called.
	 */
	public void requestPermissions(TwoGoBaseActivity activity, Integer explanationStringId, PermissionsRequestResponseHandler responseHandler) {
		String[] permissions = responseHandler.requestedPermissions;
		if(permissions.length != 0) {
			mPermissionRequestResponseHandlers.put(responseHandler.requestCode, responseHandler);
			boolean allGranted = true;
			boolean showRationale = false;
			// No early exit, so showRationale becomes true if any single permission calls for a
			// rationale.
			for (String permission : permissions) {
				boolean granted = ContextCompat.checkSelfPermission(mThis, permission) == PackageManager.PERMISSION_GRANTED;
				allGranted = allGranted && granted;
				showRationale = showRationale || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
			}

			if (!allGranted) {
				if (showRationale && explanationStringId != null) {
					activity.showPermissionExplanation(activity, permissions, responseHandler.requestCode, explanationStringId);
				} else {
					ActivityCompat.requestPermissions(activity, permissions, responseHandler.requestCode);
				}
			} else {
				// Builds one PERMISSION_GRANTED entry per permission so the handler's array
				// comparison and index pairing still hold.
				int[] grantResults = new int[permissions.length];
				for (int i = 0; i < grantResults.length; i++) {
					grantResults[i] = PackageManager.PERMISSION_GRANTED;
				}
				mPermissionRequestResponseHandlers.remove(responseHandler.requestCode);
				responseHandler.onRequestPermissionsResult(permissions, grantResults);
			}
		}
	}

	/**
	 * Closes any current dialog first, because createDialog keeps only one. OK asks the system
	 * under the same request code, so the handler stays in the map for onRequestPermissionsResult;
	 * cancelling removes the handler and reports every permission as denied.
	 */
	public void showPermissionExplanation(final TwoGoBaseActivity activity,
										  final String[] permissions,
										  final int permissionRequestCode,
										  int explanationStringId) {
		dismissDialog();
		TwoGoDialog dialog = createDialog();
		dialog.setTitle(R.string.permission_request_title);
		dialog.setText(new int[]{explanationStringId});
		dialog.init(0, true, false, R.string.btn_ok);
		dialog.initListeners(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				PERMISSION_EXPLANATION_DIALOG_ACTIVE = false;
				Logger.d(getClass(), "Permissions explanation dialog cancelled.");
				// Removing the handler here means a later system result for this code would find
				// nothing to call.
				PermissionsRequestResponseHandler responseHandler =
						mPermissionRequestResponseHandlers.remove(Integer.valueOf(permissionRequestCode));
				if(responseHandler != null) {
					// Every requested permission is reported as denied, so the handler's
					// onPermissionsDenied receives the full list.
					int grantResults[] = new int[permissions.length];
					for(int i=0; i<grantResults.length; i++) {
						grantResults[i] = PackageManager.PERMISSION_DENIED;
					}
					responseHandler.onRequestPermissionsResult(permissions, grantResults);
				}
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PERMISSION_EXPLANATION_DIALOG_ACTIVE = false;
				Logger.d(getClass(), "Permissions explanation dialog closed to request permissions.");
				// The result arrives later through onRequestPermissionsResult of the activity
				// passed in.
				ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
			}
		});
		dialog.show();
		Logger.d(getClass(), "Permissions explanation dialog started.");
		// Set only after show(), and cleared by either listener.
		PERMISSION_EXPLANATION_DIALOG_ACTIVE = true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionsRequestResponseHandler responseHandler = mPermissionRequestResponseHandlers.remove(requestCode);
		if(responseHandler != null) {	
			responseHandler.onRequestPermissionsResult(permissions, grantResults);
		}
	}

	// ----------------------------------------- [ DIALOG HANDLING] ----------------------------------

	private TwoGoDialog mDialog = null;
	
	/**
	 * Replaces the dialog field without closing the previous one, so callers that must replace an
	 * open dialog call dismissDialog first. It is synchronized with dismissDialog and
	 * isDialogOpen.
	 */
	public synchronized TwoGoDialog createDialog() {
		if (DIALOG_TRIGGERED_RUNNABLE != null)
			DIALOG_TRIGGERED_RUNNABLE.run();
		// The shared dismiss listener clears mDialog when the user closes the dialog, which keeps
		// isDialogOpen accurate.
		mDialog = new TwoGoDialog(this, mOnDismissListener);
		mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				onDialogShown();
				if (DIALOG_SHOWN_RUNNABLE != null) DIALOG_SHOWN_RUNNABLE.run();
			}
		});
		return mDialog;
	}

	/**
	 * Hook that a subclass can override; it runs each time a dialog made by createDialog is shown,
	 * before DIALOG_SHOWN_RUNNABLE.
	 */
	protected void onDialogShown() {
		// nothing - override in subclass
	}

	/**
	 * Dismisses the dialog, lets it release its own resources and forgets it; does nothing when no
	 * dialog is open.
	 */
	public synchronized void dismissDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog.onDestroy();
			mDialog = null;
		}
	}

	/**
	 * Clears the field on any dismissal, including a dismissal by the user, so isDialogOpen turns
	 * false.
	 */
	private DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			mDialog = null;
		}
		
	};
	
	/**
	 * False after a resume that passes the login check and true after onPause; subclasses read it
	 * through isPaused.
	 */
	private boolean mIsPaused = false;

	// ---------------------------------- [ IMAGE CACHING ] ---------------------------------------

	private Map<String, DrawableContainer> mImageCache = new ConcurrentHashMap<String, DrawableContainer>();

	/**
	 * Cache keys are a normalized URL or "Resource(id)", plus optional suffixes such as
	 * "&newColor=". Width and height are not part of the key. Example: a URL that normalizes to X
	 * with newColor 7 is looked up as "X&newColor=7". Only reads; nothing is loaded here.
	 */
	public DrawableContainer getImage(String url, Integer width, Integer height, Integer newColor) {
		String cacheKey = ImageCache.normalizeImageURL(url);
		if (newColor != null)
			cacheKey += "&newColor=" + newColor;
		return mImageCache.get(cacheKey);
	}

	/**
	 * Example: resource 42 with newColor 7 is looked up as "Resource(42)&newColor=7"; without a
	 * color it is "Resource(42)".
	 */
	public DrawableContainer getImage(int resourceId, Integer width, Integer height, Integer newColor) {
		String cacheKey = "Resource(" + resourceId + ")";
		if (newColor != null)
			cacheKey += "&newColor=" + newColor;
		return mImageCache.get(cacheKey);
	}

	/**
	 * Adds the image under its own key plus the color suffix, unless the key already carries one.
	 * If an entry already exists, the new image is recycled and the cached one returned, so
	 * callers must use the return value. An image that is null, has no drawable or has no key is
	 * returned unchanged and not cached.
	 */
	public DrawableContainer addImage(DrawableContainer image, Integer newColor) {
		DrawableContainer result = image;
		if (image != null && image.getDrawable() != null && image.cacheKey != null) {
			String cacheKey = image.cacheKey;
			// The contains check keeps a key that already carries a color from getting a second
			// suffix.
			if (newColor != null && !cacheKey.contains("&newColor="))
				cacheKey += "&newColor=" + newColor;
			DrawableContainer old = mImageCache.get(cacheKey);
			// Keeps the first image stored under a key; a duplicate is recycled here instead of
			// replacing it.
			if (old != null) {
				image.recycle();
				result = old;
			} else
				mImageCache.put(cacheKey, image);
		}
		return result;
	}

	/**
	 * Same deduplication as the color variant, but the suffix is "&blurImage=" followed by true or
	 * false, so blurred and plain copies of one image are kept under separate keys.
	 */
	public DrawableContainer addImage(DrawableContainer image, Boolean blurImage) {
		DrawableContainer result = image;
		if (image != null && image.getDrawable() != null && image.cacheKey != null) {
			String cacheKey = image.cacheKey;
			if (blurImage != null && !cacheKey.contains("&blurImage="))
				cacheKey += "&blurImage=" + blurImage;
			DrawableContainer old = mImageCache.get(cacheKey);
			if (old != null) {
				image.recycle();
				result = old;
			} else
				mImageCache.put(cacheKey, image);
		}
		return result;
	}

	/**
	 * A null key recycles every cached image and empties the map; otherwise only that entry is
	 * removed and recycled. Called by the clear-cache receiver and by onDestroy.
	 */
	protected synchronized void clearImageCache(String cacheKey) {
		if (cacheKey != null) {
			DrawableContainer old = mImageCache.remove(cacheKey);
			if (old != null)
				old.recycle();
		}
		else {
			// Recycles before clearing, so no cached drawable is left holding its bitmap once the
			// map forgets it.
			for (DrawableContainer image : mImageCache.values())
				image.recycle();
			mImageCache.clear();
		}
	}
	
	// --------------------------------- [ UI CREATION AND DESTRUCTION ] ---------------------------------

	@Override
	protected void onDestroy() {
		// Order of teardown: return the localization to its pool, strip bitmaps from the views,
		// close the dialog, unregister receivers, recycle the image cache, detach list adapters,
		// destroy the bars, and call super last.
		Logger.d(getClass(), "onDestroy");
		
		// return the instance back to the pool
		if (mLocalization != null)
			Localization.returnInstance(mLocalization);

		// cleanup
		removeBitmaps();
		
		// The dialog is dismissed here and released after the cache is cleared further down.
		if (mDialog != null)
			mDialog.dismiss();

		// unregisterReceiver would throw for a receiver that was never registered, which is why
		// only receivers onCreate actually created are passed in.
		if (mLogoutBroadcastReceiver != null)
			unregisterReceiver(mLogoutBroadcastReceiver);

		if (mModelUpdateBroadcastReceiver != null)
			unregisterReceiver(mModelUpdateBroadcastReceiver);

		if (mDestroyAktivitiesReceiver != null)
			unregisterReceiver(mDestroyAktivitiesReceiver);

		if (mClearImageCacheReceiver != null)
			unregisterReceiver(mClearImageCacheReceiver);

		// A null key empties the whole cache and recycles every image.
		clearImageCache(null);

		if (mDialog != null)
			mDialog.onDestroy();
		mDialog = null;

		// ExpandableListView is tested first because it is a subclass of ListView, and each kind
		// needs the setAdapter overload that matches its adapter type.
		if (findViewById(android.R.id.list) instanceof ExpandableListView)
			((ExpandableListView) findViewById(android.R.id.list)).setAdapter((ExpandableListAdapter) null);
		else if (findViewById(android.R.id.list) instanceof ListView)
			((ListView) findViewById(android.R.id.list)).setAdapter((ListAdapter) null);

		// Bars exist only if createButtonBar or createActionBar built them.
		if (mButtonBar != null)
			mButtonBar.onDestroy();

		if (mActionBar != null)
			mActionBar.onDestroy();

		// Clears the flag so later code on this instance does not treat the pause as a trip to
		// external content.
		mPausedForExternalContent = false;

		// Called after the cleanup above, while views and receivers are still reachable.
		super.onDestroy();
	}

	/**
	 * Callback given the id of the chosen menu item for a view registered through the
	 * three-argument registerForContextMenu.
	 */
	public interface OnContextMenuListener {
		public void onContextItemSelected(int menuItemId);
	}
	/**
	 * Both maps are keyed by view id, so two views with the same id share one menu and one
	 * listener, with the later registration winning.
	 */
	Map<Integer, Integer> mMenuResourceIds = new HashMap<>();
	Map<Integer, OnContextMenuListener> mOnContextMenuListeners = new HashMap<>();
	/**
	 * Does nothing if the view or the listener is null; otherwise stores the menu and listener and
	 * registers the view with the framework.
	 */
	public void registerForContextMenu(View view, int menuResourceId, OnContextMenuListener onContextMenuListener) {
		if(view != null && onContextMenuListener != null) {
			int id = view.getId();
			mMenuResourceIds.put(id, menuResourceId);
			mOnContextMenuListeners.put(id, onContextMenuListener);
			registerForContextMenu(view);
		}
	}
	/**
	 * Inflates the registered menu for the view's id; views without a registered menu get only
	 * what super adds.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Looks up by id alone, which is why registration must use a stable view id.
		Integer menuResourceId = mMenuResourceIds.get(v.getId());
		if(menuResourceId != null) {
			MenuInflater inflater = this.getMenuInflater();
			inflater.inflate(menuResourceId, menu);
		}
	}
	/**
	 * A custom listener handles the item only when the menu info is a
	 * ButtonBarButtonViewContextMenuInfo whose target view has a registered listener; everything
	 * else goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
		OnContextMenuListener onContextMenuListener = null;
		// Other menu info types never reach the registered listeners.
		if(menuInfo instanceof ButtonBarButtonView.ButtonBarButtonViewContextMenuInfo) {
			int id = ((ButtonBarButtonView.ButtonBarButtonViewContextMenuInfo)menuInfo).targetView.getId();
			onContextMenuListener = mOnContextMenuListeners.get(id);
		}
		if(onContextMenuListener != null) {
			onContextMenuListener.onContextItemSelected(item.getItemId());
			result = true;
		}
		else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Starts at the window's content root, so every view that setContentView added is visited.
	 */
	private void removeBitmaps() {
		View contentView = findViewById(android.R.id.content);
		removeBitmapsFromView(contentView);
	}

	/**
	 * Depth first: each child is cleaned before it is detached, and image views lose their
	 * drawables and backgrounds.
	 */
	private void removeBitmapsFromView(View view) {
		if (view != null) {
			if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) view;
				for (int i = 0; i < viewGroup.getChildCount(); i++) {
					View childView = viewGroup.getChildAt(i);
					removeBitmapsFromView(childView);
					// AdapterView does not support removeView, so its children are cleaned but
					// left attached.
					if (!(viewGroup instanceof AdapterView)) {
						viewGroup.removeView(childView);
						// Removing a child shifts the later ones left, so the index is stepped
						// back. Example: with children A and B, A is removed at 0, i goes to -1
						// and then back to 0, where B now sits.
						i--;
					}
				}
			}
			// The container check runs first, so an ImageView is handled after any children it
			// has.
			if (view instanceof ImageView) {
				ImageView imageView = (ImageView) view;
				Drawable lastDrawable = imageView.getDrawable();
				// Clearing the callback stops the drawable from keeping a reference to the view
				// after the view is gone.
				if (lastDrawable != null)
					lastDrawable.setCallback(null);
				imageView.setImageDrawable(null);
				imageView.setBackgroundDrawable(null);
			}
		}
	}

	/**
	 * Posts the managed dialog call to the UI thread, so it can be called from any thread.
	 */
	public final void showTwoGoDialog(final int id) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showDialog(id);
			}      
		});

	}

	/**
	 * Same as the one-argument form, but passes args on to showDialog.
	 */
	public final void showTwoGoDialog(final int id, final Bundle args) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showDialog(id, args);
			}      
		});

	}
	
	/**
	 * Synchronized with createDialog and dismissDialog so the null check sees their latest write.
	 */
	protected synchronized boolean isDialogOpen() {
		return (mDialog != null);
	}
	
	// --------------------------------- [ MY ACTIVITY HANDLING ] -------------------------

	protected TwoGoActionBar createActionBar() {
		// action bar
		mActionBar = new TwoGoActionBar(this);
		// The bar is also kept in mActionBar so the lifecycle methods can pause, resume, update
		// and destroy it.
		return mActionBar;
	}

	// ---------------------------------- [ BUTTONS HANDLING ] ----------------------------

	// we only create the button bar, if necessary 
	protected TwoGoButtonBar mButtonBar;
	// an activity must know the active entry
	private TwoGoButtonBar.Entry mActiveEntry;

	/**
	 * Set in onCreate from EXTRA_ACTIVE_BUTTONBAR_ENTRY; null when the starting intent had no such
	 * extra.
	 */
	public TwoGoButtonBar.Entry getActiveEntry() {
		return mActiveEntry;
	}
	
	/**
	 * Builds a new bar only when an active entry exists; otherwise returns the current mButtonBar,
	 * which may be null.
	 */
	protected TwoGoButtonBar createButtonBar() {
		if (mActiveEntry != null)
			mButtonBar = new TwoGoButtonBar(this, mActiveEntry);
		return mButtonBar;
	}

	/**
	 * Defaults: login required and closed on logout.
	 */
	protected TwoGoBaseActivity() {
		this(true, true);
	}

	/**
	 * Both flags are final, so a subclass fixes them at construction and cannot change them later.
	 */
	protected TwoGoBaseActivity(boolean loginRequired, boolean closeOnLogout) {
		mLoginRequired = loginRequired;
		mCloseOnLogout = closeOnLogout;

		mSpinnerActive = false;
	}

	// ------------------------------------- [ ACTIVITY CREATION ] ------------------------------

	private boolean mIsFirstResume = true;

	/**
	 * Finishes the activity and returns false when login is required and there is no security
	 * object, no username or no OAuth credentials; returns true otherwise, and always when login
	 * is not required.
	 */
	private boolean ensureUserIsLoggedIn() {
		Security au = AppGlobal._security;

		// When login is not required, the right-hand side is skipped entirely, so a null security
		// object is tolerated here.
		if (mLoginRequired && (au == null || au.getTwoGoUsername() == null || !au.hasOAuthCredentials())) {
			ActivityHelper.finish(mThis);
			return false;
		}
		return true;
	}

	/**
	 * Broadcast actions the receivers below listen for; senders must hold the permission string
	 * passed to registerReceiver for delivery to happen.
	 */
	final public static String LOGOUT_ACTION = "com.sap.twogoandroid.ACTION_LOGOUT";
	final public static String DESTROY_ACTION = "com.sap.twogoandroid.ACTION_DESTROY";
	final public static String CLEAR_IMAGE_CACHE_ACTION = "com.sap.twogoandroid.ACTION_CLEAR_IMAGE_CACHE";
	/**
	 * Intent extra holding a serializable TwoGoButtonBar.Entry, read once in onCreate.
	 */
	final public static String EXTRA_ACTIVE_BUTTONBAR_ENTRY = "EXTRA_ACTIVE_BUTTONBAR_ENTRY";
	final public static String EXTRA_IMAGE_CACHE_KEY = "EXTRA_IMAGE_CACHE_KEY";

	/**
	 * If ensureUserIsLoggedIn fails, the activity finishes with no receivers registered and no
	 * active entry, and onDestroy then has nothing to unregister.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, which is why this comes
		// before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		// Only the starting intent is read here; an intent delivered later through onNewIntent
		// does not change the active entry.
		if (ensureUserIsLoggedIn()) {
			Intent intent = getIntent();

			// other actions are triggered by the calling intent
			if (intent.hasExtra(EXTRA_ACTIVE_BUTTONBAR_ENTRY))
				mActiveEntry = (TwoGoButtonBar.Entry) intent.getSerializableExtra(EXTRA_ACTIVE_BUTTONBAR_ENTRY);

			// The logout receiver exists only when mCloseOnLogout is true; other activities
			// survive a logout broadcast.
			if (mCloseOnLogout) {
				IntentFilter filterTemp = new IntentFilter();
				filterTemp.addAction(LOGOUT_ACTION);
				mLogoutBroadcastReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						finish();
					}
				};
				registerReceiver(mLogoutBroadcastReceiver, filterTemp, "com.sap.twogoandroid.permission.MODEL_UPDATE_NOTIFICATION", null);
			}
			
			// The destroy receiver is registered only when AppGlobal._isTest is set and finishes
			// the activity when the broadcast arrives.
			if (AppGlobal._isTest) {
				IntentFilter destroyTemp = new IntentFilter();
				destroyTemp.addAction(DESTROY_ACTION);
				mDestroyAktivitiesReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						Logger.i(getClass(), "Destroy broadcast received: " + mThis);
						finish();
					}
				};
				registerReceiver(mDestroyAktivitiesReceiver, destroyTemp, "com.sap.twogoandroid.permission.MODEL_UPDATE_NOTIFICATION", null);
			}

			// even if the activity should finish on logout, it might be interested to receive model updates
			IntentFilter modelTemp = new IntentFilter();

			// The model update receiver is registered for every activity that passes the login
			// check, whatever mCloseOnLogout says.
			modelTemp.addAction("com.sap.twogoandroid.ACTION_MODEL_UPDATE");
			mModelUpdateBroadcastReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					// Enum.valueOf throws for a missing extra or a name that is not a ModelUpdate
					// constant, so senders must put an exact constant name in the extra.
					com.sap.twogoandroid.content.ContentProvider.ModelUpdate event = ContentProvider.ModelUpdate.valueOf(intent.getStringExtra("com.sap.twogoandroid.TYPE"));
					onModelUpdateInternal(event);
				}
			};
			registerReceiver(mModelUpdateBroadcastReceiver, modelTemp, "com.sap.twogoandroid.permission.MODEL_UPDATE_NOTIFICATION", null);

			// A clear-cache broadcast reaches every registered activity, and each one clears its
			// own cache.
			IntentFilter clearImageCacheTemp = new IntentFilter();
			clearImageCacheTemp.addAction(CLEAR_IMAGE_CACHE_ACTION);
			mClearImageCacheReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					// A missing key arrives as null, which clears and recycles this activity's
					// whole cache.
					String key = intent.getStringExtra(EXTRA_IMAGE_CACHE_KEY);
					clearImageCache(key);
				}
			};
			registerReceiver(mClearImageCacheReceiver, clearImageCacheTemp, "com.sap.twogoandroid.permission.MODEL_UPDATE_NOTIFICATION", null);
		}
	}
	
	/**
	 * Uses the deprecated Display size getters; the values are pixels of the default display, used
	 * here as the size for popup images.
	 */
	public int getDisplayWidth() {
		Display display = getWindowManager().getDefaultDisplay();
		return display.getWidth();
	}

	public int getDisplayHeight() {
		Display display = getWindowManager().getDefaultDisplay();
		return display.getHeight();
	}

	/**
	 * Dispatch order: the LOAD or STORE hook first, then onModelUpdate for every event, then the
	 * action bar and the button bar if they exist.
	 */
	private void onModelUpdateInternal(com.sap.twogoandroid.content.ContentProvider.ModelUpdate event) {

		switch (event) {
		case LOAD:
			onModelLoaded();
			break;
		case STORE:
			onModelStored();
			break;
		default:
			break;
		}

		// Runs for every event type, including LOAD and STORE, after their specific hooks.
		onModelUpdate(event);

		if (mActionBar != null) mActionBar.onModelUpdate(event);
		if (mButtonBar != null) mButtonBar.onModelUpdate(event);
	}


	/**
	 * Hook that a subclass can override; called for LOAD events before onModelUpdate.
	 */
	protected void onModelLoaded() {
		// triggered after model load
	}

	protected void onModelStored() {
		// triggered after model store
	}

	/**
	 * Hook that a subclass can override; it receives every model event type.
	 */
	protected void onModelUpdate(com.sap.twogoandroid.content.ContentProvider.ModelUpdate event) {
		// nothing - override in subclass
	}

	/**
	 * Replacing the intent makes later getIntent calls see the newest one; nothing else from
	 * onCreate is re-run.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// we just set the intent. That is all we need for now.
		setIntent(intent);
	}

	/**
	 * Starts tracking once per start; stopTracking in onStop allows it to start again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		startTracking();
	}

	// --------------------------------------- [ FINISH HANDLING ] -------------------------

	@Override
	public void finish() {
		// and our super class
		super.finish();
	}

	// --------------------------------------- [ RESUME AND PAUSE ] -------------------------

	@Override
	protected void onResume() {
		// The login check repeats here because credentials can change while the activity is in the
		// background; on failure the activity finishes and none of the resume steps run.
		super.onResume();

		if (ensureUserIsLoggedIn()) {
			resumeSpinnerAnimation();
			mIsPaused = false;

			// Runs once per instance: the layout's empty view is attached to the list so the list
			// shows it when it has no items.
			if (mIsFirstResume) {
				View view = findViewById(android.R.id.empty);
				if (view != null) {
					// The cast assumes android.R.id.list is a ListView whenever android.R.id.empty
					// exists.
					ListView listView = (ListView) findViewById(android.R.id.list);
					if (listView != null)
						listView.setEmptyView(view);
				}
				mIsFirstResume = false;
			}
			// Subclasses can check isSuccessfullyResumed before doing resume work that needs a
			// valid session and model.
			mSuccessfullyResumed = onResumeDo();
		}
	}
	
	/**
	 * Only calls through to the framework.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
	}
	
	/**
	 * False until a resume has passed both the login check and onResumeDo.
	 */
	protected boolean isSuccessfullyResumed() {
		return mSuccessfullyResumed;
	}

	/**
	 * Order of checks: an open vault without OAuth credentials means logout; then the button bar
	 * resumes; a closed vault on a login-required screen either forces the login screen when a
	 * vault password is used, or is opened without one, logging out if that fails or no username
	 * is found; the app is then marked as foreground; finally any login-required screen other than
	 * the day view is redirected there if no model is loaded. Every false return has already moved
	 * the user elsewhere.
	 */
	private boolean onResumeDo() {

		Logger.d(getClass(), "onResume");

		// check the credentials
		final boolean requiresLogin = mLoginRequired;

		// When login is not required, the short-circuit skips this vault check.
		if (requiresLogin && AppGlobal._security.isVaultOpen() && !AppGlobal._security.hasOAuthCredentials()) {
			ActivityHelper.logout(this);
			return false;
		}

		// Runs after the credential check and before the vault checks, so the bar resumes even
		// when one of the later checks sends the user away.
		if (mButtonBar != null) mButtonBar.onResume(this);

		Security security = AppGlobal._security;
		// A vault opened without a password needs no user input, so only the password case sends
		// the user to the login screen.
		if (!security.isVaultOpen() && requiresLogin) {
			if (security.usesVaultPassword()) {
				ActivityHelper.forceLoginScreen(mThis);
				return false;
			} else if (!security.openVault(null)) {
				ActivityHelper.logout(this);
				return false;
			} else if (security.getTwoGoUsername() == null) {
				ActivityHelper.logout(this);
				return false;
			}
		}

		// Pairs with notifyAppInBackground(true) in onPause.
		security.notifyAppInBackground(false);

		// detail activities could have been called when no model was available
		boolean isDayViewActivity = (this instanceof com.sap.twogoandroid.activities.DayViewActivity);
		// The day view is excluded, so this redirect never applies to the day view itself.
		ContentProvider cp = AppGlobal._contentProvider;
		// A null content provider skips the redirect.
		if (!isDayViewActivity && requiresLogin && cp != null && cp.getModel() == null) {
			ActivityHelper.forceDayViewScreen(this, false);
			return false;
		}

		return true;
	}

	/**
	 * Call on return from a link or other outside screen so the next pause counts as going to the
	 * background again.
	 */
	public void setBackFromExternalContent() {
		mPausedForExternalContent = false;
	}
	
	/**
	 * Call before opening outside content; the following onPause then does not report the app as
	 * backgrounded.
	 */
	public void setPausedForExternalContent() {
		mPausedForExternalContent = true;
	}

	/**
	 * The spinner call below passes force false: the spinner's visibility is left alone, but
	 * mSpinnerActive becomes false and the stop hook runs if the spinner was visible.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		Logger.d(getClass(), "onPause");
		
		// allow the screen to turn off again
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Read through isPaused; cleared again only by a resume that passes the login check.
		mIsPaused = true;

		// stop animations and spinners
		changeSpinnerState(false, false);

		// Animations are cleared from the whole content tree.
		View view = findViewById(android.R.id.content);
		clearAnimation(view);

		// Pauses the action bar, which is also resumed in onResume.
		pauseSpinnerAnimation();

		// Skipped while the activity is paused for external content.
		if (!mPausedForExternalContent)
			AppGlobal._security.notifyAppInBackground(true);
	}

	/**
	 * Does nothing when the activity has no action bar.
	 */
	private void pauseSpinnerAnimation() {
		if (mActionBar != null) mActionBar.onPause();
	}

	/**
	 * Does nothing when the activity has no action bar.
	 */
	private void resumeSpinnerAnimation() {
		if (mActionBar != null) mActionBar.onResume();		
	}

	/**
	 * Recurses through containers and calls clearAnimation only on views that are not containers.
	 */
	private void clearAnimation(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			int count = viewGroup.getChildCount();
			for (int i=0; i<count; i++) {
				View subView = viewGroup.getChildAt(i);
				clearAnimation(subView);
			}
		} else if (view != null)
			view.clearAnimation();
	}

	protected boolean isPaused() {
		return mIsPaused;
	}

	protected boolean isSpinnerActive() {
		return mSpinnerActive;
	}

	// ----------------------------- [ HANDLE POP UPS ] ----------------------------------------

	public void showImagePopup(String url) {
		// Needs an image_popup view in the layout; without one, or with a null URL, nothing
		// happens.
		if (url != null) {
			final View popup = findViewById(R.id.image_popup);
			if (popup != null) {
				final ContentProvider cp = AppGlobal._contentProvider;
				// When the network check fails, the popup is neither shown nor given a click
				// listener.
				boolean testForPhoto = cp.testForAvailability(mThis, ContentProvider.REQUIRES_NETWORK);
				if (testForPhoto) {
					final ImageView image = (ImageView) findViewById(R.id.image_popup_image);
					final int width = getDisplayWidth();
					final int height = getDisplayHeight();
					// A drawable returned at once is shown directly; a null result triggers the
					// async load with the spinner shown.
					Drawable dc = cp.getImage(this, url, width, height);
					if (dc != null) {
						if (image != null) {
							image.setImageDrawable(dc);
							popup.setVisibility(View.VISIBLE);
						}
					} else {
						// Both callbacks switch the spinner off; success shows the popup and
						// failure keeps it hidden.
						changeSpinnerState(true);
						cp.asyncLoadImageInView(url, this, image, width, height,
								new com.sap.twogoandroid.content.ContentProvider.ImageDownloadCallback() {
									@Override
									public void onImageDownloaded(com.sap.twogoandroid.misc.DrawableContainer drawable) {
										changeSpinnerState(false);
										popup.setVisibility(View.VISIBLE);
									}
								}, new Runnable() {

									@Override
									public void run() {
										changeSpinnerState(false);
										popup.setVisibility(View.GONE);
									}       
								});
					}
					// Tapping the popup hides it; the back key in onKeyUp does the same.
					popup.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							popup.setVisibility(View.GONE);
						}

					});

				}
			}
		}
	}

	/**
	 * For a tracked, uncancelled key: back closes a visible image popup and consumes the event,
	 * otherwise goes to super; any other key returns false without reaching super. Untracked or
	 * cancelled keys go straight to super.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean result;

		// Tracking is set during key down, so only complete presses reach the popup check.
		if (event.isTracking() && !event.isCanceled()) {

			// Only the back key is handled among tracked keys; the rest are reported as not
			// handled.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				final View popup = findViewById(R.id.image_popup);
				if (popup != null && popup.getVisibility() == View.VISIBLE) {
					popup.setVisibility(View.GONE);
					result = true;
				} else {
					result = super.onKeyUp(keyCode, event);
				}
			} else
				result = false;
		} else
			result = super.onKeyUp(keyCode, event);

		return result;
	}

	// ---------------------------------- [ ANIMATIONS ] -------------------------------------------

	public void changeSpinnerState(boolean active) {
		// The public form always forces the view change; only onPause uses force false.
		changeSpinnerState(active, true);
	}

	/**
	 * Does nothing when the layout has no progress_spinner; if it has one, it must also have a
	 * progress_bar, which the colors are applied to. force decides whether visibility, orientation
	 * blocking and the click blocker change; the state field and hooks update either way.
	 */
	private void changeSpinnerState(boolean active, boolean force) {
		final View view = findViewById(R.id.progress_spinner);
		if (view != null) {
			// The cast and updateColors run on every call while the spinner exists, whether it
			// starts, stops or stays the same.
			ProgressBar progressBar = ((ProgressBar) findViewById(R.id.progress_bar));
			progressBar.updateColors(mThis, R.color.primary, R.color.primary);

			// Computed before the visibility change. Example: mSpinnerActive false, active true
			// and view GONE gives startSpinner true; a second call with true finds mSpinnerActive
			// already true, so the hook does not fire again.
			boolean startSpinner = !mSpinnerActive && active && view.getVisibility() == View.GONE;
			boolean stopSpinner = mSpinnerActive && !active && view.getVisibility() == View.VISIBLE;

			// Without force, the view keeps its current visibility even though mSpinnerActive
			// changes below.
			if (force) {
				blockOrientation(active);
				view.setVisibility(active ? View.VISIBLE : View.GONE);

				// The blocker is set only when the layout has a spinner_click_layer view.
				View clickView = findViewById(R.id.spinner_click_layer);
				if (clickView != null) {
					if (active) {
						// An empty listener makes the view clickable, so taps on it are consumed
						// and do not reach views underneath.
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// not used, just to activate it
							}});
					} else {
						view.setOnClickListener(null);
					}
				}
			}

			// Updated after the start and stop flags were computed from the old value.
			mSpinnerActive = active;

			// The hooks run after all view changes, once per real transition.
			if (startSpinner && SPINNER_STARTED_RUNNABLE != null)
				SPINNER_STARTED_RUNNABLE.run();

			if (stopSpinner && SPINNER_STOPPED_RUNNABLE != null)
				SPINNER_STOPPED_RUNNABLE.run();
		}
	}

	/**
	 * Called with the new spinner state whenever a forced change happens; subclasses override it
	 * to lock or release orientation.
	 */
	protected void blockOrientation(boolean active) {
		// nothing to do in a generic solution
	}

	// ----------------------------------------- [ TRACK CODE ] ----------------------------------

	private boolean mTrackingStarted = false;

	/**
	 * The flag takes ActivityHelper's result, so a start that reports false is tried again on the
	 * next onStart.
	 */
	public void startTracking() {
		if (! mTrackingStarted)
			mTrackingStarted = ActivityHelper.startTracking(this);
	}

	/**
	 * Tracking stops before super.onStop.
	 */
	@Override
	protected void onStop() {
		stopTracking();

		super.onStop();
	}

	/**
	 * Does nothing unless a start succeeded; clears the flag so the next onStart begins tracking
	 * again.
	 */
	public void stopTracking() {
		if (mTrackingStarted) {
			ActivityHelper.stopTracking(this);
			mTrackingStarted = false;
		}

	}

	// ---------------------------------- [ STATE SAVING ] ---------------------------------------

	protected List<Object> getSaveState() {
		// A subclass returns the objects to keep; only Serializable ones are saved.
		return new ArrayList<Object>();
	}

	/**
	 * Receives the restored objects in key order; called only when at least one value was read.
	 */
	protected void setSaveState(List<Object> saveState) {
		// nothing
	}

	/**
	 * Values go into the bundle under the keys "0", "1" and so on, after super has saved its own
	 * state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Logger.d(getClass(), "onSaveInstanceState");

		List<Object> saveState = getSaveState();

		// A null or empty list saves nothing.
		if (saveState != null && saveState.size() > 0) {
			long counter = 0;
			for (Object saveObject: saveState) {
				try {
					// The counter advances only for saved objects, so non-serializable entries
					// leave no gap. Example: [A, x, B] with x not Serializable saves A as "0" and
					// B as "1".
					if (saveObject instanceof Serializable) {
						outState.putSerializable(Long.toString(counter), (Serializable)saveObject);
						counter++;
					}
				} catch (Exception e) {
					Logger.e(getClass(), "Error while serializing " + this.getClass().getSimpleName() + "[" + counter + "]", e);
				}
			}
		}
	}

	/**
	 * The parameter is the saved-state bundle; super restores its own state first.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);

		Logger.d(getClass(), "onRestoreInstanceState");

		// Every key in the bundle is read, sorted as strings, and an exception on one key is
		// logged and that key skipped.
		List<String> stringKeys = new ArrayList<>();
		stringKeys.addAll(outState.keySet());
		Collections.sort(stringKeys);

		List<Object> objects = new ArrayList<Object>();

		for (String key : stringKeys) {
			try {
				Object object = outState.getSerializable(key);
				objects.add(object);
			} catch (Exception e) {
				Logger.e(getClass(), "Error while de-serializing " + this.getClass().getSimpleName() + "[" + key + "]", e);
			}
		}

		// Nothing is passed to setSaveState when no value could be read.
		if (objects.size() > 0)
			setSaveState(objects);
	}

	/**
	 * Never returns null: without an android.R.id.list view the activity is finished and a new,
	 * detached ListView is returned so callers can go on.
	 */
	protected ListView getListView() {
		ListView listView = (ListView) findViewById(android.R.id.list);
		// The cast assumes the list id belongs to a ListView.
		if (listView == null) {
			ActivityHelper.finish(this);
			listView = new ListView(this);
		}
		return listView;
	}

	/**
	 * Works on the detached fallback list when the layout has none, so the adapter is then set on
	 * a list that is never shown.
	 */
	protected void setListAdapter(ListAdapter adapter) {
		ListView listView = getListView();
		listView.setAdapter(adapter);
	}

	protected ListAdapter getListAdapter() {
		ListView listView = getListView();
		return listView.getAdapter();
	}

	public void setSelection(int position) {
		ListView listView = getListView();
		listView.setSelection(position);
	}

	// ---------------------------------------- [ MISC ] -------------------------------------------

	protected boolean displayErrorToast(ModelResponse errorResponse, Map<String, Object[]> errorValues) {
		// Shows a long toast and returns true for a mapped error; returns false and shows nothing
		// when the error has no mapping.
		Map<Integer, Object[]> errorResIds = getErrorMessageResourceId(errorResponse, errorValues);
		if(errorResIds != null && ! errorResIds.isEmpty()) {
			// The map holds one entry, so its first key is the string id.
			Integer errorResId = errorResIds.keySet().iterator().next();
			String errorMessage = getString(errorResId);
			Object[] args = errorResIds.get(errorResId);
			// Formats only when the text contains "%1" and arguments exist. Example: a text with
			// "%1$s" and args ["abc"] shows "abc" in that place; with no args the raw text is
			// shown.
			if(errorMessage.contains("%1")
					&& args != null && args.length > 0 ) {
				errorMessage = String.format(errorMessage, args);
			}
			ToastManager.displayToastLong(mThis, errorMessage, true);
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Mapped errors show a localized alert and return true. Unmapped errors show the raw response
	 * in an alert, finish this activity and return false.
	 */
	public boolean displayErrorMessage(ModelResponse errorResponse, Map<String, Object[]> errorValues) {
		Map<Integer, Object[]> errorResIds = getErrorMessageResourceId(errorResponse, errorValues);
		if(errorResIds != null && ! errorResIds.isEmpty()) {
			Integer errorResId = errorResIds.keySet().iterator().next();
			String errorMessage = getString(errorResId);
			Object[] args = errorResIds.get(errorResId);
			if(errorMessage.contains("%1")
					&& args != null && args.length > 0 ) {
				errorMessage = String.format(errorMessage, args);
			}
			// Formatting follows the same rule as displayErrorToast.
			AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, errorMessage);
			return true;
		}
		else {
			// No further localised error message found, so display it raw
			AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, errorResponse);

			// The activity finishes right after the raw alert is requested.
			ActivityHelper.finish(mThis);
			return false;
		}
	}

	/**
	 * Returns a one-entry map from string id to format arguments, or null for an unmapped error.
	 * errorValues supplies user input by field name, such as "sms" or "email", which is shown
	 * inside the message.
	 */
	private Map<Integer, Object[]> getErrorMessageResourceId(ModelResponse errorResponse, Map<String, Object[]> errorValues) {
		Map<Integer, Object[]> resultMap = null;
		Integer errorResourceId = null;
		Object[] customValueArray = null;

		// A null errorValues becomes an empty map, so the field lookups below give null instead of
		// throwing.
		if (errorValues == null) errorValues = new HashMap<>();

		// Dispatches on the error code; OBJECT_CONSTRAINT_VIOLATION is resolved further by the
		// detailed error keys.
		switch (errorResponse.errorCode) {
		case APP_NETWORK:
		case APP_NETWORK_CANCELLED:
			// Network failures and cancellations share one server message.
			errorResourceId = R.string.alert_msg_server;
			break;
		case GEOCODER_FAILED_TO_RESOLVE_ROUTE:
			errorResourceId = R.string.alert_msg_route_calculation_failed;
			break;
		case CONSTRAINT_VIOLATION_POI_INVALID:
			errorResourceId = R.string.alert_msg_provided_poi_invalid;
			break;
		case CONSTRAINT_VIOLATION_ROUNDTRIP_LEG_ORDER_INVALID:
			errorResourceId = R.string.alert_msg_roundtrip_leg_order_invalid;
			break;
		case CONSTRAINT_VIOLATION_DURATION_NOT_SUFFICIENT:
			errorResourceId = R.string.alert_msg_route_time_interval_too_small;
			break;
		case APP_NETWORK_TIMEOUT:
			errorResourceId = R.string.alert_msg_network_timeout;
			break;
		case CONSTRAINT_VIOLATION_TIME_CONFLICT_WITH_EXISTING_INTENT:
			errorResourceId = R.string.alert_msg_time_conflict;
			break;
		case VALIDATION_PHONENUMBER_INVALID_COUNTRY:
			errorResourceId = R.string.alert_msg_phone_invalid_country;
			// The message is formatted with the phone number the caller put under "sms".
			customValueArray = errorValues.get("sms");
			break;
		case VALIDATION_PHONENUMBER_TOO_LONG:
			errorResourceId = R.string.alert_msg_phone_invalid_too_long;
			customValueArray = errorValues.get("sms");
			break;
		case VALIDATION_PHONENUMBER_TOO_SHORT:
			errorResourceId = R.string.alert_msg_phone_invalid_too_short;
			customValueArray = errorValues.get("sms");
			break;
		case VALIDATION_PHONENUMBER_NOT_A_NUMBER:
			errorResourceId = R.string.alert_msg_phone_invalid;
			customValueArray = errorValues.get("sms");
			break;
		case VALIDATION_PASSWORD_TOO_SHORT:
			errorResourceId = R.string.alert_msg_password_invalid_too_short;
			// Password limits come from integer resources, so the message shows the configured
			// bound rather than user input.
			customValueArray = new Object[]{getResources().getInteger(R.integer.passwordMinLength)};
			break;
		case VALIDATION_PASSWORD_TOO_LONG:
			errorResourceId = R.string.alert_msg_password_invalid_too_long;
			customValueArray = new Object[]{getResources().getInteger(R.integer.passwordMaxLength)};
			break;
		case VALIDATION_PASSWORD_INSUFFICIENT_DIGITS:
			errorResourceId = R.string.alert_msg_password_invalid_digits;
			customValueArray = new Object[]{getResources().getInteger(R.integer.passwordMinDigits)};
			break;
		case VALIDATION_PASSWORD_INSUFFICIENT_SPECIAL_CHARACTERS:
			errorResourceId = R.string.alert_msg_password_invalid_special_characters;
			customValueArray = new Object[]{getResources().getInteger(R.integer.passwordMinSpecialCharacters)};
			break;
		case VALIDATION_PASSWORD_INSUFFICIENT_MIXED_CASE:
			errorResourceId = R.string.alert_msg_password_invalid_mixed_case;
			customValueArray = new Object[]{getResources().getInteger(R.integer.passwordMinMixedCase)};
			break;
		case SITE_TOKEN_INVALID:
			errorResourceId = R.string.alert_msg_invite_code_invalid;
			customValueArray = errorValues.get("inviteCode");
			break;
		case LEGAL_WRONG_TOU:
			errorResourceId = R.string.alert_msg_terms_of_use_updated_on_server;
			break;
		case VERIFICATION_NO_VERIFICATION_PENDING:
			errorResourceId = R.string.alert_msg_verification_link_invalid;
			break;
		// Keys are checked in this order and the first one found wins, so a response carrying
		// several errors shows only the earliest in the list.
		case OBJECT_CONSTRAINT_VIOLATION:
			// Entity and recurring variants of the same time rule share one message.
			if(errorResponse.isErrorOccurred("Intent.time:in_past")) {
				errorResourceId = R.string.alert_msg_time_in_past;
			}
			else if(errorResponse.isErrorOccurred("Intent.time:departure_after_arrival")) {
				errorResourceId = R.string.alert_msg_route_time_departure_after_arrival;
			}
			else if(errorResponse.isErrorOccurred("Intent.time:too_small")) {
				errorResourceId = R.string.alert_msg_route_time_interval_too_small;
			}
			else if(errorResponse.isErrorOccurred("Intent.time:conflict")) {
				errorResourceId = R.string.alert_msg_time_conflict;
			}
			else if(errorResponse.isErrorOccurred("Sequence.legs:inconsistent_times")) {
				errorResourceId = R.string.alert_msg_legs_inconsistent_times;
			}
			else if(errorResponse.isErrorOccurred("Intent.route:time_interval_too_small")) {
				errorResourceId = R.string.alert_msg_route_time_interval_too_small;
			}
			else if(errorResponse.isErrorOccurred("Intent.route:walking_distance")) {
				errorResourceId = R.string.alert_msg_route_walking_distance;
			}
			else if(errorResponse.isErrorOccurred("RecurringIntent.time:in_past")) {
				errorResourceId = R.string.alert_msg_time_in_past;
			}
			else if(errorResponse.isErrorOccurred("RecurringIntent.time:too_small")) {
				errorResourceId = R.string.alert_msg_route_time_interval_too_small;
			}
			else if(errorResponse.isErrorOccurred("RecurringIntent.time:conflict")) {
				errorResourceId = R.string.alert_msg_time_conflict;
			}
			else if(errorResponse.isErrorOccurred("RecurringSequence.legs:inconsistent_times")) {
				errorResourceId = R.string.alert_msg_legs_inconsistent_times;
			}
			else if(errorResponse.isErrorOccurred("RecurringSequence.legs:time_between_legs_too_long")) {
				errorResourceId = R.string.alert_msg_legs_time_between_legs_too_long;
			}
			else if(errorResponse.isErrorOccurred("RecurringIntent.route:time_interval_too_small")) {
				errorResourceId = R.string.alert_msg_route_time_interval_too_small;
			}
			else if(errorResponse.isErrorOccurred("RecurringIntent.route:walking_distance")) {
				errorResourceId = R.string.alert_msg_route_walking_distance;
			}
			else if(errorResponse.isErrorOccurred("UserPoi.shortName:unique")) {
				errorResourceId = R.string.alert_msg_location_short_name_already_used;
				customValueArray = errorValues.get("shortName");
			}
			else if(errorResponse.isErrorOccurred("UserPoi.shortName:maxLength")) {
				errorResourceId = R.string.alert_msg_location_short_name_too_long;
				customValueArray = errorValues.get("shortName");
			}
			else if(errorResponse.isErrorOccurred("Car.licenseplate:unique")) {
				errorResourceId = R.string.alert_msg_car_licenseplate_already_used;
				customValueArray = errorValues.get("licenseplate");
			}
			else if(errorResponse.isErrorOccurred("Car.licenseplate:maxLength")) {
				errorResourceId = R.string.alert_msg_car_licenseplate_too_long;
				customValueArray = errorValues.get("licenseplate");
			}
			else if(errorResponse.isErrorOccurred("Car.description:maxLength")) {
				errorResourceId = R.string.alert_msg_car_description_too_long;
				customValueArray = errorValues.get("description");
			}
			else if(errorResponse.isErrorOccurred("UserContact.sms:unique")) {
				errorResourceId = R.string.alert_msg_phone_already_used;
				customValueArray = errorValues.get("sms");
			}
			else if(errorResponse.isErrorOccurred("User.firstName:maxLength")) {
				errorResourceId = R.string.alert_msg_profile_first_name_too_long;
				customValueArray = errorValues.get("firstName");
			}
			else if(errorResponse.isErrorOccurred("User.lastName:maxLength")) {
				errorResourceId = R.string.alert_msg_profile_last_name_too_long;
				customValueArray = errorValues.get("lastName");
			}
			else if(errorResponse.isErrorOccurred("UserContact.detail:required")
					|| errorResponse.isErrorOccurred("UserContact.email:required")
					|| errorResponse.isErrorOccurred("User.logonName:required")) {
				errorResourceId = R.string.alert_msg_profile_email_required;
			}
			else if(errorResponse.isErrorOccurred("User.firstName:required")) {
				errorResourceId = R.string.alert_msg_profile_first_name_required;
			}
			else if(errorResponse.isErrorOccurred("User.lastName:required")) {
				errorResourceId = R.string.alert_msg_profile_last_name_required;
			}
			else if(errorResponse.isErrorOccurred("User.site:required")) {
				errorResourceId = R.string.alert_msg_invite_code_invalid;
				customValueArray = errorValues.get("inviteCode");
			}
			else if(errorResponse.isErrorOccurred("UserContact.email:unique")
					|| errorResponse.isErrorOccurred("User.logonName:unique")) {
				errorResourceId = R.string.alert_msg_profile_email_already_used;
				customValueArray = errorValues.get("email");
			}
			else if(errorResponse.isErrorOccurred("User.sms:country")) {
				errorResourceId = R.string.alert_msg_phone_invalid_country;
				customValueArray = errorValues.get("sms");
			}
			else if(errorResponse.isErrorOccurred("User.sms:too_long")) {
				errorResourceId = R.string.alert_msg_phone_invalid_too_long;
				customValueArray = errorValues.get("sms");
			}
			else if(errorResponse.isErrorOccurred("User.sms:too_short")) {
				errorResourceId = R.string.alert_msg_phone_invalid_too_short;
				customValueArray = errorValues.get("sms");
			}
			else if(errorResponse.isErrorOccurred("User.sms:not_a_number")) {
				errorResourceId = R.string.alert_msg_phone_invalid;
				customValueArray = errorValues.get("sms");
			}
			else if(errorResponse.isErrorOccurred("User.locale:maxLength")) {
				errorResourceId = R.string.alert_msg_profile_locale_too_long;
			}
			else if(errorResponse.isErrorOccurred("UserContact.detail:maxLength")
					|| errorResponse.isErrorOccurred("UserContact.email:maxLength")
					|| errorResponse.isErrorOccurred("User.logonName:maxLength")) {
				errorResourceId = R.string.alert_msg_profile_email_too_long;
				customValueArray = errorValues.get("email");
			}
			else if(errorResponse.isErrorOccurred("User.password:too_short")) {
				errorResourceId = R.string.alert_msg_password_invalid_too_short;
				customValueArray = new Object[]{getResources().getInteger(R.integer.passwordMinLength)};
			}
			else if(errorResponse.isErrorOccurred("User.password:too_long")) {
				errorResourceId = R.string.alert_msg_password_invalid_too_long;
				customValueArray = new Object[]{getResources().getInteger(R.integer.passwordMaxLength)};
			}
			else if(errorResponse.isErrorOccurred("User.password:digits")) {
				errorResourceId = R.string.alert_msg_password_invalid_digits;
				customValueArray = new Object[]{getResources().getInteger(R.integer.passwordMinDigits)};
			}
			else if(errorResponse.isErrorOccurred("User.password:special_characters")) {
				errorResourceId = R.string.alert_msg_password_invalid_special_characters;
				customValueArray = new Object[]{getResources().getInteger(R.integer.passwordMinSpecialCharacters)};
			}
			else if(errorResponse.isErrorOccurred("User.password:mixed_case")) {
				errorResourceId = R.string.alert_msg_password_invalid_mixed_case;
				customValueArray = new Object[]{getResources().getInteger(R.integer.passwordMinMixedCase)};
			}
			else if(errorResponse.isErrorOccurred("Blacklist.entry:unique")) {
				errorResourceId = R.string.alert_msg_user_already_blocked;
				customValueArray = errorValues.get("entry");
			}
			else if(errorResponse.isErrorOccurred("UserContact.acceptTermsOfUse:required")
					|| errorResponse.isErrorOccurred("User.acceptWaiver:required")
					|| errorResponse.isErrorOccurred("User.externalID:required")) {
				// no specific message for these errors
			}
			else if(errorResponse.isErrorOccurred("User.externalID:maxLength")) {
				// The message is formatted with the value the caller put under "personalID".
				errorResourceId = R.string.alert_msg_profile_personal_id_too_long;
				customValueArray = errorValues.get("personalID");
			}

			break;
		// Codes not listed leave the id null, which is logged below as unmapped.
		default:
			errorResourceId = null;
			break;
		}

		// A null id covers both unknown codes and the constraint keys with no specific message;
		// the caller gets null.
		if(errorResourceId == null) {
			Logger.e(getClass(), "Found unmapped error: " + errorResponse.getError());
		} else {
			// An empty array stands in for missing arguments, so the map value is never null.
			if(customValueArray == null) {
				customValueArray = new Object[0];
			}
			resultMap = new HashMap<>(1);
			resultMap.put(errorResourceId, customValueArray);
		}

		return resultMap;
	}

}
