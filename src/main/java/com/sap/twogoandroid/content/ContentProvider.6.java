package com.sap.twogoandroid.content;
import android.os.AsyncTask;
import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelBatchResponse;
import com.sap.twogoandroid.model.ModelCommunity;
import com.sap.twogoandroid.model.ModelInfoToStop;
import com.sap.twogoandroid.model.ModelIntentSequence;
import com.sap.twogoandroid.model.ModelLocation;
import com.sap.twogoandroid.model.ModelNativeResponse;
import com.sap.twogoandroid.model.ModelObjectArrayResponse;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.model.ModelTrip;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentProvider
{

	/**
	 * Each ServerTask gets the next id from this counter, starting at 1. The atomic increment
	 * keeps ids distinct even when calls overlap on different threads.
	 */
	private AtomicLong serverRequestID = new AtomicLong(1);

	/**
	 * After this function the given ride is deleted in the local model.
	 */
	private void deleteRideIntentFromModel(long rideIntentId)
	{
		Model model = this.getModel();
		if (model != null)
		{
			for (int i = 0; i < model.intents.size(); i++)
			{
				if (model.intents.get(i).id == rideIntentId)
				{
					// Ids are matched by value and only the first matching intent is removed,
					// together with its alarm.
					model.intents.remove(i);
					model.cancelAlarm(rideIntentId);
					break;
				}
			}
			for (int i = 0; i < model.sequences.size(); i++)
			{
				ModelIntentSequence seq = model.sequences.get(i);
				for (int j = 0; j < seq.sequence.size(); j++)
				{
					if (seq.sequence.get(j).id == rideIntentId)
					{
						seq.sequence.remove(j);
						// When the removed entry had both a predecessor and a successor, the
						// predecessor's sequenceNext now points at the successor, which has
						// shifted down into index j.
						if (j > 0 && seq.sequence.size() > j) seq.sequence.get(j - 1).sequenceNext = seq.sequence.get(j).id;
						// A sequence left with no entries is dropped from the model.
						if (seq.sequence.size() == 0)
						{
							model.sequences.remove(i);
						}
					}
				}

			}
		}
	}

	/**
	 * This request will be send to the server.
	 */
	public void asyncDeleteRideIntent(final long rideIntentId, final DataAccessor.OnServerTaskCompleted<ModelNativeResponse<String>> callback)
	{
		final ModelRideIntent rideIntent = findRideIntentById(rideIntentId);

		final ModelNativeResponse<String> deleteIntentResponse = callback.getResponse();
		final ModelObjectArrayResponse<ModelRideIntent> recurringIntentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
		final ModelObjectArrayResponse<ModelRideIntent> intentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
		final ModelBatchResponse batchResponse = new ModelBatchResponse(deleteIntentResponse, recurringIntentsResponse, intentsResponse);

		DataAccessor.OnServerTaskCompleted<ModelBatchResponse> onServerTaskCompleted = new DataAccessor.OnServerTaskCompleted<ModelBatchResponse>()
		{
			@Override
			public ModelBatchResponse getResponse()
			{
				return batchResponse;
			}

			@Override
			public void onServerTaskCompleted()
			{
				rideIntent.isUpdating = false;

				// The local model changes only when the server reported no error for the delete
				// entry. The caller's callback runs either way.
				if (deleteIntentResponse.errorCode == DataAccessor.ErrorCode.APP_NONE)
				{
					deleteRideIntentFromModel(rideIntentId);

					updateRefreshedIntents(getModel(), batchResponse, true);
				}

				callback.onServerTaskCompleted();

			}
		};

		List<JSONObject> params = new ArrayList<JSONObject>();
		try
		{
			JSONObject deleteIntent = new JSONObject();
			deleteIntent.put("id", 0L);
			deleteIntent.put("service", "Intent");
			deleteIntent.put("method", "delete");
			deleteIntent.put("params", ModelRideIntent.getParms(rideIntentId));
			params.add(deleteIntent);
			// The delete entry is added before the refresh requests, so it is first in the batch.
			addIntentRefreshRequests(params);
			new ServerTask(onServerTaskCompleted, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE,
					DataAccessor.IsUpdate.TRUE).execute(params.toArray(new JSONObject[params.size()]));
		}
		catch (JSONException e)
		{
			Logger.e(this.getClass(), "Error while deleting ride intent.", e);
		}

		// Marks the intent as busy until the completion callback clears the flag. That callback
		// clears it whether or not the delete succeeded.
		rideIntent.isUpdating = true;
	}

	/**
	 * This request will be send to the server.
	 */
	public void asyncDeleteRideIntentSequence(final long rideIntentId, final DataAccessor.OnServerTaskCompleted<ModelNativeResponse<String>> callback)
	{
		final ModelRideIntent rideIntent = findRideIntentById(rideIntentId);
		final ModelIntentSequence seq = findSequenceContainingRideById(rideIntentId);
		// If no sequence contains the ride, nothing is sent and the callback is never invoked.
		if (seq != null)
		{
			// The ids are captured now, so the completion removes exactly the intents that were in
			// the sequence when the request was made.
			final List<Long> intentIds = new ArrayList<Long>();
			for (ModelRideIntent intent : seq.sequence)
			{
				intentIds.add(intent.id);
			}
			// The model is taken at call time and reused in the completion, not fetched again
			// there.
			final Model model = getModel();

			final ModelNativeResponse<String> deleteIntentResponse = callback.getResponse();
			final ModelObjectArrayResponse<ModelRideIntent> recurringIntentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(
					ModelRideIntent.class);
			final ModelObjectArrayResponse<ModelRideIntent> intentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
			final ModelBatchResponse batchResponse = new ModelBatchResponse(deleteIntentResponse, recurringIntentsResponse, intentsResponse);

			DataAccessor.OnServerTaskCompleted<ModelBatchResponse> onServerTaskCompleted = new DataAccessor.OnServerTaskCompleted<ModelBatchResponse>()
			{
				@Override
				public ModelBatchResponse getResponse()
				{
					return batchResponse;
				}

				@Override
				public void onServerTaskCompleted()
				{
					rideIntent.isUpdating = false;

					if (deleteIntentResponse.errorCode == DataAccessor.ErrorCode.APP_NONE)
					{
						for (Long intentId : intentIds)
						{
							deleteRideIntentFromModel(intentId);
						}
						updateRefreshedIntents(model, batchResponse, true);
					}

					callback.onServerTaskCompleted();
				}
			};

			List<JSONObject> params = new ArrayList<JSONObject>();
			try
			{
				JSONObject deleteIntent = new JSONObject();
				deleteIntent.put("id", 0L);
				deleteIntent.put("service", "Intent");
				deleteIntent.put("method", "deleteSequence");
				deleteIntent.put("params", ModelRideIntent.getParms(rideIntentId));
				params.add(deleteIntent);
				addIntentRefreshRequests(params);
				new ServerTask(onServerTaskCompleted, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE,
						DataAccessor.IsUpdate.TRUE).execute(params.toArray(new JSONObject[params.size()]));
			}
			catch (JSONException e)
			{
				Logger.e(this.getClass(), "Error while deleting ride intent sequence.", e);
			}

			rideIntent.isUpdating = true;
		}
	}

	/**
	 * This request will be send to the server.
	 */
	public void asyncDeleteRecurringRideIntentSequence(final long rideIntentId, final DataAccessor.OnServerTaskCompleted<ModelNativeResponse<String>> callback)
	{
		final ModelRideIntent rideIntent = findRideIntentById(rideIntentId);
		final ModelIntentSequence seq = findSequenceContainingRideById(rideIntentId);

		final List<Long> intentIds = new ArrayList<Long>();
		for (ModelRideIntent intent : seq.sequence)
		{
			intentIds.add(intent.id);
		}

		final ModelNativeResponse<String> deleteIntentResponse = callback.getResponse();
		final ModelObjectArrayResponse<ModelRideIntent> recurringIntentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
		final ModelObjectArrayResponse<ModelRideIntent> intentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
		final ModelBatchResponse batchResponse = new ModelBatchResponse(deleteIntentResponse, recurringIntentsResponse, intentsResponse);

		DataAccessor.OnServerTaskCompleted<ModelBatchResponse> onServerTaskCompleted = new DataAccessor.OnServerTaskCompleted<ModelBatchResponse>()
		{
			@Override
			public ModelBatchResponse getResponse()
			{
				return batchResponse;
			}

			@Override
			public void onServerTaskCompleted()
			{
				rideIntent.isUpdating = false;

				if (deleteIntentResponse.errorCode == DataAccessor.ErrorCode.APP_NONE)
				{
					// The recurring intent's objects are updated before the sequence's intents are
					// removed from the local model.
					updateObjectsOfRecurringIntent(rideIntent.recurringIntentId);
					for (Long intentId : intentIds)
					{
						deleteRideIntentFromModel(intentId);
					}
					updateRefreshedIntents(getModel(), batchResponse, true);
				}

				callback.onServerTaskCompleted();

			}
		};

		List<JSONObject> params = new ArrayList<JSONObject>();
		try
		{
			JSONObject deleteSequence = new JSONObject();
			deleteSequence.put("id", 0L);
			deleteSequence.put("service", "Recurrence");
			deleteSequence.put("method", "deleteSequence");
			// Recurrences are deleted by the recurring intent's id together with its rrule, not by
			// the ride intent id.
			deleteSequence.put("params", ModelRideIntent.getParms(rideIntent.recurringIntentId, rideIntent.getRecurringIntent(this).rrule));
			params.add(deleteSequence);
			addIntentRefreshRequests(params);
			new ServerTask(onServerTaskCompleted, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
					.execute(params.toArray(new JSONObject[params.size()]));
		}
		catch (JSONException e)
		{
			Logger.e(this.getClass(), "Error while deleting ride intent.", e);
		}

		rideIntent.isUpdating = true;
	}

	/**
	 * Refreshes the ride intents.<br>
	 * 
	 * This request will be send to the server.
	 */
	public synchronized void asyncRefreshRideIntents(final DataAccessor.OnServerTaskCompleted<ModelBatchResponse> callback)
	{
		final ModelBatchResponse response = callback.getResponse();
		List<JSONObject> params = new ArrayList<JSONObject>();
		try
		{
			addIntentRefreshRequests(params);
			// Sent with IsUpdate.FALSE because this batch only reads.
			new ServerTask(callback, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE).execute(params
					.toArray(new JSONObject[params.size()]));
		}
		catch (JSONException e)
		{
			// A JSONException while building the request is rethrown unchecked, so no request is
			// sent.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Deletes the car and reloads the cars, the user preferences and the ride intents in one batch. This request will be send to the server.
	 */
	public synchronized void asyncDeleteCarAndRefresh(long carId, String logonName, final DataAccessor.OnServerTaskCompleted<ModelBatchResponse> callback)
	{
		List<JSONObject> params = new ArrayList<JSONObject>();
		JSONObject userPOIData = new JSONObject();
		try
		{
			// The numeric ids 1 to 3 tell the batch entries apart. The delete comes before the car
			// lookup, so the returned car list is read after the delete in the same batch.
			userPOIData.put("id", 1L);
			userPOIData.put("service", "Car");
			userPOIData.put("method", "delete");
			userPOIData.put("params", JSONHelper.getJSONArray(carId));
			params.add(userPOIData);

			JSONObject userRideData = new JSONObject();
			userRideData.put("id", 2L);
			userRideData.put("service", "Car");
			userRideData.put("method", "findByLogonName");
			userRideData.put("params", JSONHelper.getJSONArray(logonName));
			params.add(userRideData);

			JSONObject userPreferenceData = new JSONObject();
			userPreferenceData.put("id", 3L);
			userPreferenceData.put("service", "User");
			userPreferenceData.put("method", "getPreferences");
			userPreferenceData.put("params", JSONHelper.getJSONArray(logonName));
			params.add(userPreferenceData);

			// The ride intent refresh entries are appended after the car and preference entries.
			addIntentRefreshRequests(params);
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
		// This runs only when every entry was built; a JSONException has already been rethrown
		// above.
		new ServerTask(callback, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE).execute(params
				.toArray(new JSONObject[params.size()]));
	}

	public static interface RedirectCallback
	{
		public void onRedirect(String redirectURL);
	}

	/**
	 * Resolves a redirect off the UI thread. doInBackground runs on a worker thread and uses only
	 * the first URL. onPostExecute hands the result back on the UI thread.
	 */
	private class RedirectTask extends AsyncTask<String, Void, String>
	{
		private final DataAccessor.AuthenticationRequired mRequiresAuthentication;
		private final RedirectCallback mRedirectCallback;

		public RedirectTask(DataAccessor.AuthenticationRequired requiresAutentication, RedirectCallback redirectCallback)
		{
			mRequiresAuthentication = requiresAutentication;
			mRedirectCallback = redirectCallback;
		}

		@Override
		protected String doInBackground(String... url)
		{
			return getDataAccessor().getRedirectURL(mRequiresAuthentication, url[0]);
		}

		@Override
		protected void onPostExecute(String redirectURL)
		{
			// A null callback is allowed; the result is then dropped.
			if (mRedirectCallback != null)
				mRedirectCallback.onRedirect(redirectURL);
		}
	}

	/**
	 * This request will be made to an absolute URL and thus needs a special processing.
	 */
	public void asyncGetRedirectURL(String originalURL, RedirectCallback redirectCallback)
	{
		// No authentication is requested for this absolute URL.
		new RedirectTask(DataAccessor.AuthenticationRequired.FALSE, redirectCallback).execute(originalURL);
	}

	/**
	 * Gets the long URL of the given short URL. This request will be send to the server.
	 */
	public void asyncGetLongURL(String shortURL, DataAccessor.OnServerTaskCompleted callback)
	{
		new ServerTask(callback, serverRequestID.getAndIncrement(), "URLShortener", "getLongURL", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
				.execute(shortURL);
	}

	/**
	 * Resolves the given short URL. This request will be send to the server.
	 */
	public void asyncResolveShortURL(String shortURL, DataAccessor.OnServerTaskCompleted callback)
	{
		new ServerTask(callback, serverRequestID.getAndIncrement(), "URLShortener", "resolveShortURL", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
				.execute(shortURL);
	}

	/**
	 * Posts the ride intent to the community. This request will be send to the server.
	 */
	public void asyncPostToCommunity(long communityId, long intentId, DataAccessor.OnServerTaskCompleted callback)
	{
		new ServerTask(callback, serverRequestID.getAndIncrement(), "Community", "post", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(ModelCommunity.getParams(communityId, intentId));

	}

	/**
	 * Deletes the user POI. This request will be send to the server.
	 */
	public synchronized void asyncDeleteUserPOI(long poiId, DataAccessor.OnServerTaskCompleted callback)
	{
		new ServerTask(callback, serverRequestID.getAndIncrement(), "UserPoi", "delete", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE).execute(poiId);
	}

	/**
	 * Creates a user POI. For home or work, the driving time to the other one is fetched in the same batch when it exists. This request will be send
	 * to the server.
	 */
	public synchronized void asyncCreateUserPOI(String shortName, ModelLocation location,
			final DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelPOI>> callback)
	{
		ModelPOI other = null;

		// HOME is paired with WORK and WORK with HOME. Any other short name, or a pair whose
		// counterpart does not exist yet, uses the plain single create below.
		if ("HOME".equals(shortName))
		{
			other = getPOIWork();
		}
		else if ("WORK".equals(shortName))
		{
			other = getPOIHome();
		}

		if (other != null)
		{

			final Model model = this.getModel();
			final ModelObjectResponse<ModelPOI> userPOIResponse = callback.getResponse();
			final ModelObjectResponse<ModelInfoToStop> infoToStop = new ModelObjectResponse<ModelInfoToStop>(ModelInfoToStop.class);
			final ModelBatchResponse batchResponse = new ModelBatchResponse(model, userPOIResponse, infoToStop);

			List<JSONObject> params = new ArrayList<JSONObject>();
			JSONObject userPOIData = new JSONObject();
			try
			{
				userPOIData.put("id", 1L);
				userPOIData.put("service", "UserPoi");
				userPOIData.put("method", "create");
				userPOIData.put(
						"params",
						JSONHelper.getJSONArray(AppGlobal._security.getTwoGoUsername(), shortName, location.address, location.comment, location.latitude,
								location.longitude, location.addressLocationModified));
				params.add(userPOIData);

				JSONObject userRideData = new JSONObject();
				userRideData.put("id", 2L);
				userRideData.put("service", "GeoCoder");
				// Driving time is requested between the new location and the counterpart, for the
				// current time.
				userRideData.put("method", "getDrivingInformationForDate");
				userRideData.put(
						"params",
						JSONHelper.getJSONArray(location.latitude, location.longitude, other.location.latitude, other.location.longitude,
								Model.formatDateTime(System.currentTimeMillis())));
				params.add(userRideData);
			}
			catch (JSONException e)
			{
				throw new RuntimeException(e);
			}
			DataAccessor.OnServerTaskCompleted<ModelBatchResponse> whenDone = new DataAccessor.OnServerTaskCompleted<ModelBatchResponse>()
			{
				@Override
				public ModelBatchResponse getResponse()
				{
					return batchResponse;
				}

				@Override
				public void onServerTaskCompleted()
				{
					// The home-to-work time is stored only when the driving request succeeded and
					// returned a result. A failure there does not stop the caller's callback.
					if (infoToStop.errorCode == DataAccessor.ErrorCode.APP_NONE && infoToStop.result != null)
					{
						setTimeBetweenHomeAndWork(infoToStop.result.durationInSeconds);
					}
					if (callback != null)
						callback.onServerTaskCompleted();
				}
			};
			new ServerTask(whenDone, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE).execute(params
					.toArray(new JSONObject[params.size()]));
		}
		else
		{
			// These are the same create parameters as in the batch entry, sent as a single request
			// without a batch.
			new ServerTask(callback, serverRequestID.getAndIncrement(), "UserPoi", "create", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE).execute(
					AppGlobal._security.getTwoGoUsername(), shortName, location.address, location.comment, location.latitude, location.longitude,
					location.addressLocationModified);
		}

	}

	/**
	 * Reloads the specified ride intent from the server and downloads the images of its trip.<br>
	 * This request will be send to the server.
	 */
	public void asyncGetRealtimePositionsForRideIntent(ModelRideIntent rideIntent, final DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelRideIntent>> callback)
	{
		// The model is taken at call time and passed to the image download in the completion.
		final Model model = this.getModel();
		final ModelObjectResponse<ModelRideIntent> rideIntentResponse = callback.getResponse();
		DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelRideIntent>> onServerResponseSystem = new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelRideIntent>>()
		{
			@Override
			public ModelObjectResponse<ModelRideIntent> getResponse()
			{
				return rideIntentResponse;
			}

			@Override
			public void onServerTaskCompleted()
			{
				// Trip images are downloaded only when the lookup succeeded and returned an intent
				// with a trip. The caller's callback always runs afterwards.
				if (rideIntentResponse.errorCode == DataAccessor.ErrorCode.APP_NONE)
				{
					ModelRideIntent intent = rideIntentResponse.result;
					if (intent != null)
					{
						ModelTrip trip = intent.trip;
						if (trip != null)
						{
							downloadTripImages(model, trip, true);
						}
					}
				}

				callback.onServerTaskCompleted();
			}
		};

		new ServerTask(onServerResponseSystem, serverRequestID.getAndIncrement(), "Intent", "findById", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
				.execute(rideIntent.id);
	}
}
