package com.sap.twogoandroid.content;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;
import com.sap.android.util.logging.Logger;
import com.sap.android.util.os.ImageCache;
import com.sap.twogoandroid.activities.ActivityHelper;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.TwoGoBaseActivity;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.DrawableContainer;
import com.sap.twogoandroid.model.AbstractModelPersistentObject;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelAgreement;
import com.sap.twogoandroid.model.ModelCar;
import com.sap.twogoandroid.model.ModelIntentSequence;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.model.ModelRide;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.model.ModelUser;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentProvider {

	// the next request id to pass to a ServerTask.
	private AtomicLong serverRequestID = new AtomicLong(1L);

	protected final Context mContext;

	
	/**
	 * represents the task to do the login for the user.
	 */
	 public class LoginTask extends AsyncTask<Void, Void, Exception> {
		 
	    private final String username;
	    private final char[] password;
	    private final OnLoginDoneCallback callback;
	 
	    /**
	     * The task is private to construct, so tasks only come from createLoginTask. It keeps a
	     * reference to the given password array.
	     */
	    private LoginTask(String username, char[] password, OnLoginDoneCallback callback) {
	        this.username = username;
	        this.password = password;
	        this.callback = callback;
	    }
	 
		@Override
	    protected Exception doInBackground(Void... params) {
			// Runs on the background thread. Login failures come back as the returned Exception,
			// not as a throw, so the callback can get them. A null result means there was no
			// error.
			Exception loginResult = ContentProvider.this.login(username, password);
	        return loginResult;
	    }

	    @Override
	    protected void onPostExecute(final Exception error) {
			Logger.d(getClass(), "LoginTask complete");
			// Runs on the UI thread once doInBackground has finished. It forwards the result,
			// including null, unchanged.
			callback.onLoginDone(error);
	    }
	    
	    /**
	     * A cancelled task never calls onPostExecute, so the callback is not invoked in that case.
	     */
	    @Override
	    protected void onCancelled() {
	        // we don't support cancel of the login task for now.
	    }
	}

	/**
	 * callback to indicate that the login process has been completed.
	 */
	public interface OnLoginDoneCallback{
		void onLoginDone(Exception error);
	}

	/**
	 * indicates that it is requested to create a phone number to be added to the list of contacts.
	 */
	public synchronized void asyncCreatePhoneContact(String number, DataAccessor.OnServerTaskCompleted onServerResponse) {
		// Each request takes a new id from the atomic counter. Ids stay unique even for callers
		// that do not hold this object's lock, such as asyncGetLatestUpdateDate. The lock is held
		// only while the task is created and started, not while it runs.
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Contact", 
				"createPhone", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE).execute(
				AppGlobal._security.getTwoGoUsername(), // logon name
				number // phone number
		);

	}
	

	/**
	 * callback to indicate that the download of an image has been completed
	 */
	public interface ImageDownloadCallback{
		void onImageDownloaded(DrawableContainer image);
	}

	/**
	 * verifies a contact entry that has been validated.
	 */
	public synchronized void asyncVerifyContact(long contactID, String verifyHash, DataAccessor.OnServerTaskCompleted onServerResponse) {

		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Contact", 
				"verify", null,  DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE).execute(
				contactID, // contact id
				verifyHash // verify hash
		);

	}

	/**
	 * activates an account after a new contact has been verified.
	 */
	public synchronized void asyncActivateAccount(long emailContactID, String emailVerifyHash, String smsVerifyHash,
			Long siteID, long termsOfUseVersionID, boolean didAcceptWaiver, String siteToken, String externalUserID,
			DataAccessor.OnServerTaskCompleted onServerResponse) {

		// Values are passed positionally, so reordering them changes which parameter each one
		// fills. siteID may be null. The boolean is boxed because the arguments are objects.
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Account", "activate",
				null, DataAccessor.AuthenticationRequired.FALSE, DataAccessor.IsUpdate.TRUE).execute(
				emailContactID, // contact id
				emailVerifyHash, // verify hash
				smsVerifyHash, // sms verify hash
				siteID,
				termsOfUseVersionID,
				Boolean.valueOf(didAcceptWaiver),
				siteToken,
				externalUserID
		);
	}

	/**
	 * creates a new account with the given user data.
	 */
	public synchronized void asyncCreateAccount(String email, String smsNumber, String password, String firstName,
			String lastName, String homeAddressLabel, String homeAddressComment, double homeAddressLatitude,
			double homeAddressLongitude, boolean homeAddressLocationModified, String workAddressLabel,
			String workAddressComment, Double workAddressLatitude, Double workAddressLongitude,
			Boolean workAddressLocationModified, String siteToken, Locale locale, Long campaignId,
			String externalUserID, DataAccessor.OnServerTaskCompleted onServerResponse) {
		// ModelUser.getParams assembles the positional arguments. The work address values are
		// boxed, so they may be null, while the home address values are primitives and always
		// present.
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Account", "create",
				null, DataAccessor.AuthenticationRequired.FALSE, DataAccessor.IsUpdate.TRUE).execute(
				ModelUser.getParams(email, smsNumber, password, firstName, lastName, homeAddressLabel,
						homeAddressComment, homeAddressLatitude, homeAddressLongitude, homeAddressLocationModified,
						workAddressLabel, workAddressComment, workAddressLatitude, workAddressLongitude,
						workAddressLocationModified, siteToken, locale, campaignId, externalUserID));
	}

	/** Downloads the given image in the given imageview and rescales it to width reqWidth and height reqHeight */
	public void asyncLoadImageInView(String imageUrl, TwoGoBaseActivity parentActivity, ImageView output, Integer reqWidth, Integer reqHeight,
			ImageDownloadCallback successCallback, Runnable errorCallback){
			// A null URL starts no download, and neither callback is called.
			if (imageUrl != null) {
				DownloadImageTask download = new DownloadImageTask(parentActivity, output, reqWidth, reqHeight, successCallback, errorCallback);
				download.execute(imageUrl);
			}
		}

	/**
	 * requests several pieces of information from the server:<br>
	 * <ul>
	 * <li>the validation of a locale</li>
	 * <li>the validation of a password string</li>
	 * <li>the format of a phone number</li>
	 * <li>the format of an email address</li>
	 * </ul>
	 */
	public synchronized void asyncValidateInput(String locale, String password, String phone, String email,
			DataAccessor.OnServerTaskCompleted onServerResponse) throws JSONException {

		// a list of our batch items
		List<JSONObject> batchList = new ArrayList<JSONObject>();
		// Batch ids are local to this request and run 0 to 3 in the order the entries are added.
		// They are separate from serverRequestID. Reordering the blocks changes which id each
		// validation gets.
		long idx = 0;

		// add the validation of the locale
		JSONObject batchObj = new JSONObject();
		batchObj.put("id", idx++);
		batchObj.put("method", "validateLocale");
		batchObj.put("service", "InputValidator");
		batchObj.put("params", JSONHelper.getJSONArray(locale)); // no authentication
		batchList.add(batchObj);

		// add the test of the password
		batchObj = new JSONObject();
		batchObj.put("id", idx++);
		batchObj.put("method", "validatePassword");
		batchObj.put("service", "InputValidator");
		batchObj.put("params", JSONHelper.getJSONArray(password)); // no authentication
		batchList.add(batchObj);

		// add the test of the phone number
		batchObj = new JSONObject();
		batchObj.put("id", idx++);
		batchObj.put("method", "validatePhoneNumber");
		batchObj.put("service", "InputValidator");
		batchObj.put("params", JSONHelper.getJSONArray(phone)); // no authentication
		batchList.add(batchObj);

		// add the test of the email address
		batchObj = new JSONObject();
		batchObj.put("id", idx++);
		batchObj.put("method", "validEmailAddress");
		batchObj.put("service", "InputValidator");
		batchObj.put("params", JSONHelper.getJSONArray(email)); // no authentication
		batchList.add(batchObj);

		// The whole batch goes out as one request with a single serverRequestID and needs no
		// authentication.
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Batch","execute",
				null, DataAccessor.AuthenticationRequired.FALSE, DataAccessor.IsUpdate.FALSE).execute(batchList.toArray(new JSONObject[batchList.size()]));
	}

	/**
	 * requests several pieces of information from the server:<br>
	 * <ul>
	 * <li>the list of companies this user may choose from</li>
	 * <li>the list of sites this user may choose from</li>
	 * <li>the user object itself</li>
	 * </ul>
	 */
	public synchronized void asyncGetCompaniesAndSitesAndUser(long contactID, String verificationCode,
			String siteToken, DataAccessor.OnServerTaskCompleted onServerResponse) throws JSONException {

		// a list of our batch items
		List<JSONObject> batchList = new ArrayList<JSONObject>();
		// Ids 0, 1 and 2 go to company, site and user in that order. All three use the same
		// contact id, verification code and site token.
		long idx = 0;

		// add the suggestCompany method
		JSONObject batchObj = new JSONObject();
		batchObj.put("id", idx++);
		batchObj.put("method", "suggestByContactVerification");
		batchObj.put("service", "Company");
		batchObj.put("params", JSONHelper.getJSONArray(Long.valueOf(contactID), verificationCode, siteToken)); // no authentication
		batchList.add(batchObj);

		// add the suggestSite method
		batchObj = new JSONObject();
		batchObj.put("id", idx++);
		batchObj.put("method", "suggestByContactVerification");
		batchObj.put("service", "Site");
		batchObj.put("params", JSONHelper.getJSONArray(Long.valueOf(contactID), verificationCode, siteToken)); // no authentication
		batchList.add(batchObj);

		// add request for user object
		batchObj = new JSONObject();
		batchObj.put("id", idx++);
		batchObj.put("method", "findByContactVerification");
		batchObj.put("service", "User");
		batchObj.put("params", JSONHelper.getJSONArray(Long.valueOf(contactID), verificationCode, siteToken)); // no authentication
		batchList.add(batchObj);

		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Batch","execute",
				null, DataAccessor.AuthenticationRequired.FALSE, DataAccessor.IsUpdate.FALSE).execute(batchList.toArray(new JSONObject[batchList.size()]));
	}

	/**
	 * asks the server for the latest terms of use for the given site id.
	 */
	public synchronized void asyncGetLatestTermsOfUse(long siteId, long contactID, String verificationCode,
			String siteToken, DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Site","getLatestTermsOfUse",
				null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE).execute(
				ModelAgreement.getParams(Long.valueOf(siteId), Long.valueOf(contactID), verificationCode, siteToken));
	}
	
	/**
	 * asks the server for the latest terms of use for the given site token.
	 */
	public synchronized void asyncGetLatestTermsOfUse(long contactID, String verificationCode,
			String siteToken, DataAccessor.OnServerTaskCompleted onServerResponse) {
		// Looks the terms up by site token only, so the site id is sent as null.
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Site","getLatestTermsOfUseByToken",
				null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE).execute(
				ModelAgreement.getParams(null, Long.valueOf(contactID), verificationCode, siteToken));
	}

	/**
	 * asks the server for the latest terms of use for the given site id.
	 */
	public synchronized void asyncGetLatestTermsOfUse(long siteId, DataAccessor.OnServerTaskCompleted onServerResponse) {
		// Only the site id is known here. Contact id, verification code and site token are sent as
		// null.
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Site","getLatestTermsOfUse",
				null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE).execute(
				ModelAgreement.getParams(Long.valueOf(siteId), null, null, null));
	}

	/**
	 * resends the verification to the contact with the given id.
	 */
	public synchronized void asyncResendContactVerification(long contactID, DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Contact","resendVerification",
				null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE).execute(
				Long.valueOf(contactID));
	}

	/**
	 * joins the given objects with "|". Persistent model objects are represented by their id,
	 * all other objects by their string value. Returns null for a null collection.
	 */
	private String buildConcatenatedObjectString(Collection<?> types) {
		// Example: a list of the types A, B and C gives "A|B|C". An empty collection gives "", and
		// a null collection gives null. Elements must not be null, because toString() would throw.
		String typeStrs = null;
		if(types!=null){
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for(Object type : types){
				if(first){
					first = false;
				}else{
					sb.append("|");
				}
				if(type instanceof AbstractModelPersistentObject){
					// persistent objects are sent to the server by their id.
					sb.append(((AbstractModelPersistentObject)type).id);
				}else{
					sb.append(type.toString());
				}
			}
			typeStrs = sb.toString();
		}
		return typeStrs;
	}

	/**
	 * adds the given usage types to the contact.
	 */
	public synchronized void asyncAddContactUsageTypes(long contactId, List<C.ContactUsageType> usageTypesToAdd, DataAccessor.OnServerTaskCompleted onServerResponse) {
		// The usage types are sent as one "|"-joined string built from their string values.
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Contact","addUsageTypes",
				null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE).execute(
				Long.valueOf(contactId),
				buildConcatenatedObjectString(usageTypesToAdd)
		);
	}

	/**
	 * Removes the given usage types from the contact.
	 */
	public synchronized void asyncRemoveContactUsageTypes(long contactId, List<C.ContactUsageType> usageTypesToRemove, DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Contact","removeUsageTypes",
				null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE).execute(
				Long.valueOf(contactId),
				buildConcatenatedObjectString(usageTypesToRemove)
		);
	}

	/**
	 * assigns the given site to the given user account.
	 */
	public synchronized void asyncAssignSite(String twoGoUsername, long siteId, DataAccessor.OnServerTaskCompleted onServerResponse) {
		// Sent without authentication, using the given user name instead of the logged-in user.
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "User","assignSite",
				null, DataAccessor.AuthenticationRequired.FALSE, DataAccessor.IsUpdate.TRUE).execute(
				twoGoUsername,
				Long.valueOf(siteId)
		);
	}

	/** Unregisters the given device id from the account. */
	public synchronized void asyncUnregisterDevice(String deviceID, DataAccessor.OnServerTaskCompleted onServerResponse){
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "UserNotification", "unregisterDevice",
				null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE).execute(
				deviceID
		);
	}

	/** Requests the server to reset the password of the user with the given logon name. */
	public synchronized void asyncResetPassword(String logonName, DataAccessor.OnServerTaskCompleted onServerResponse){
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Account", "resetPassword",
				null, DataAccessor.AuthenticationRequired.FALSE, DataAccessor.IsUpdate.FALSE).execute(
				logonName
		);
	}

	/** Requests the server sets the password of the given user with the given reset token. */
	public synchronized void asyncSetPassword(long id, String resetGUID, String newPassword, DataAccessor.OnServerTaskCompleted onServerResponse){
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Account", "setPassword",
				null, DataAccessor.AuthenticationRequired.FALSE, DataAccessor.IsUpdate.FALSE).execute(
						Long.valueOf(id),
						resetGUID,
						newPassword
		);
	}

	/** Requests the server to accept the new terms of use for us. Returns nothing. */
	public synchronized void asyncAcceptNewTOU(long latestVersionID, DataAccessor.OnServerTaskCompleted onServerResponse){
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "User", "acceptTermsOfUse",
				null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE).execute(
						Long.valueOf(latestVersionID)
		);
	}

	/** Asks the server for the latest update date of our user account. */
	public void asyncGetLatestUpdateDate(DataAccessor.OnServerTaskCompleted onServerResponse)
	{
		// Sends the logged-in user's name. Unlike its neighbours, this method is not synchronized.
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "User", "getLatestUpdateDate",
				null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE).execute(
						AppGlobal._security.getTwoGoUsername()
		);
	}

	/**
	 * uploads the given image for the given car.
	 */
	public synchronized void asyncUploadImage(ModelCar car, Bitmap image, DataAccessor.OnServerTaskCompleted onServerResponse) {
		// The upload task does its own request and does not use a serverRequestID.
		new UploadImageTask(onServerResponse, car, image).execute();
	}

	/**
	 * uploads the given image for the given user.
	 */
	public synchronized void asyncUploadImage(ModelUser user, Bitmap image, DataAccessor.OnServerTaskCompleted onServerResponse) {
		new UploadImageTask(onServerResponse, user, image).execute();
	}

	/** Adds the given image to the image cache and broadcasts that the cached image has changed. */
	private void addImageToCache(String imageUrl, DrawableContainer result) {
		// Nothing is cached or broadcast if either the URL or the image is null. The image is
		// stored under the normalized form of the URL.
		if (imageUrl != null && result!=null) {
			final String cacheKey = ImageCache.normalizeImageURL(imageUrl);
			ImageCache.storeImage(cacheKey, result);
			ActivityHelper.broadcastClearImageCache(mContext, result.cacheKey);
		}
	}

	/**
	 * The task is returned unstarted. The caller has to call execute() on it.
	 */
	public LoginTask createLoginTask(String username, char[] password, OnLoginDoneCallback callback) {
		return new LoginTask(username, password, callback);
	}

	public synchronized ModelPOI findPOIById(long id) {
		Model model = getModel();
		// A null model and an id with no match both give null.
		if (model != null) {
			for (ModelPOI poi : model.pois) {
				if (poi.id == id) {
					return poi;
				}
			}
		}
		return null;
	}

	public synchronized ModelPOI findPOIByShortName(String shortName) {
		Model model = getModel();
		if (model != null) {
			for (ModelPOI poi : model.pois) {
				// shortName must be non-null because the comparison is called on it. A POI whose
				// shortName is null simply does not match. Case is ignored.
				if (shortName.equalsIgnoreCase(poi.shortName)) {
					return poi;
				}
			}
		}
		return null;
	}

	/** Returns the first ride for which sharing the own location is allowed right now. */
	public synchronized ModelRide findRideToShareLocation() {
		Model model = getModel();
		if (model != null) {
			for (ModelRide ride : model.rides) {
				// Returns the first ride in list order whose time allows location sharing, not
				// necessarily the closest one.
				if (ride.isTimeOkToShareOwnLocation()) {
					return ride;
				}
			}
		}
		return null;
	}

	public synchronized ModelRide findRideById(long id) {
		Model model = getModel();
		if (model != null) {
			for (ModelRide ride : model.rides) {
				if (ride.id == id) {
					return ride;
				}
			}
		}
		return null;
	}

	public synchronized ModelRideIntent findRideIntentByRideId(long id) {
		Model model = getModel();
		if (model != null) {
			for (ModelRideIntent intent : model.intents) {
				// Intents without a ride are skipped before the cast.
				if (intent.ride != null && ((ModelRide) intent.ride).id == id) {
					return intent;
				}
			}
		}
		return null;
	}

	public synchronized ModelRideIntent findRideIntentById(long id) {
		Model model = getModel();
		if (model != null) {
			for (ModelRideIntent intent : model.intents) {
				if (intent.id == id) {
					return intent;
				}
			}
		}
		return null;
	}

	public void cancelAlarm(long rideIntentId) {
		Model model = getModel();
		if (model != null) {
			// Does nothing when there is no model.
			model.cancelAlarm(rideIntentId);
		}
	}

	public void cancelAlarms() {
		Model model = getModel();
		if (model != null) {
			model.cancelAlarms();
		}
	}

	public synchronized void rescheduleIntents() {
		Model model = getModel();
		if (model != null) {
			model.rescheduleIntents();
		}
	}

	/** Returns the index of the ride intent with the given id in the model's intent list, or -1. */
	public synchronized int findRideIntentListIdxById(long id) {
		Model model = getModel();
		if (model == null) {
			return -1;
		}
		// Returns the index of the first match. Callers use -1 as the value for "not found".
		for (int i = 0; i < model.intents.size(); i++) {
			ModelRideIntent intent = model.intents.get(i);
			if (intent.id == id) {
				return i;
			}
		}
		return -1;
	}

	public synchronized void deleteRideIntentById(long id) {
		// The lock is re-entrant, so the index found here cannot be shifted by another
		// synchronized caller before remove(idx) runs.
		int idx = findRideIntentListIdxById(id);
		if (idx != -1) {
			Model model = getModel();
			if (model != null) {
				// Removal is by list position, and then the alarm for the same id is cancelled. An
				// unknown id or a null model changes nothing.
				model.intents.remove(idx);
				model.cancelAlarm(id);
			}
		}
	}

	/** Looks up the sequence by the intent's id and, failing that, by its next sequence id. */
	public synchronized ModelIntentSequence findSequenceContainingRideById(ModelRideIntent ri) {
		// Tries the intent's own id first. The second lookup runs only when sequenceNext is not
		// -1, which means there is no successor.
		ModelIntentSequence result = findSequenceContainingRideById(ri.id);
		if (result == null && ri.sequenceNext != -1L) {
			result = findSequenceContainingRideById(ri.sequenceNext);
		}
		return result;
	}

	public synchronized ModelIntentSequence findSequenceContainingRideById(long id) {
		Model model = getModel();
		if (model != null) {
			for (ModelIntentSequence sequence : model.sequences) {
				for (ModelRideIntent intent : sequence.sequence) {
					// A sequence matches if any of its intents has this id or points to it through
					// sequenceNext. This lets a successor id still find the sequence of its
					// predecessor.
					if (intent.id == id || intent.sequenceNext == id) {
						return sequence;
					}
				}
			}
		}
		return null;
	}

	public synchronized ModelRideIntent findRecurrenceById(long id) {
		Model model = getModel();
		if (model != null) {
			// Searches only the recurrence sequences, not model.sequences or model.intents.
			for (ModelIntentSequence seq : model.recurrenceSequences) {
				for (ModelRideIntent intent : seq.sequence) {
					if (intent.id == id) {
						return intent;
					}
				}
			}
		}
		return null;
	}

	public synchronized ModelIntentSequence findRecurrenceSequenceById(long id) {
		Model model = getModel();
		if (model != null) {
			for (ModelIntentSequence sequence : model.recurrenceSequences) {
				// Unlike findSequenceContainingRideById, this matches only on the intent's own id,
				// not on sequenceNext.
				for (ModelRideIntent intent : sequence.sequence) {
					if (intent.id == id) {
						return sequence;
					}
				}
			}
		}
		return null;
	}

	/** Deletes all ride intents of the sequence at the given index and then the sequence itself. */
	public synchronized void deleteIntentSequenceByListIdx(int idx) {
		Model model = getModel();
		// The model must be non-null and idx in range for model.sequences, otherwise this throws.
		// Every intent is removed by id first and the sequence entry last, so the sequence is
		// still at idx while its intents are read.
		for (ModelRideIntent intent : model.sequences.get(idx).sequence) {
			deleteRideIntentById(intent.id);
		}
		model.sequences.remove(idx);
	}

}
