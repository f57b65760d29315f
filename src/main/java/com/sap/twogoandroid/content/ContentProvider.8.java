package com.sap.twogoandroid.content;
import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.InfoToStop;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelBatchResponse;
import com.sap.twogoandroid.model.ModelCar;
import com.sap.twogoandroid.model.ModelCommunity;
import com.sap.twogoandroid.model.ModelGroup;
import com.sap.twogoandroid.model.ModelIntentSequence;
import com.sap.twogoandroid.model.ModelLocation;
import com.sap.twogoandroid.model.ModelObjectArrayResponse;
import com.sap.twogoandroid.model.ModelRide;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.model.ModelTrip;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentProvider {
	/**
	 * Static, so every instance shares the same 10 threads. Only the executeOnExecutor calls use
	 * it.
	 */
	private static final ExecutorService THREAD_POOL_EXECUTOR_SERVICE = Executors.newFixedThreadPool(10);
	/**
	 * Every request takes a distinct, increasing id, including from methods that are not
	 * synchronized. The first id is 1.
	 */
	private AtomicLong serverRequestID = new AtomicLong(1);
	/**
	 * Wraps the caller's callback so the model is refreshed before the caller is told. The
	 * sequence is flagged as updating only after the request is queued, so a JSONException leaves
	 * the flags unchanged.
	 */
	public void asyncUpdateRideIntent(long intentId, String subject, String origShortName, boolean isOrigPOI, ModelLocation origLocation, String destShortName, boolean isDestPOI, ModelLocation destLocation, Calendar start, Calendar end, C.ROLE role, C.GENDER acceptedGender, C.SMOKER acceptedHabit, Integer maxFreeSeats, Integer maxDetourTime, Integer minSharedDurationPercentage, ModelCar vehicle, Set<String> invitees, Boolean anyRoute, Boolean acceptsPayment, Boolean claimPayment, Boolean lightSequence, String rrule, Boolean businessTrip, Boolean poolCar, String externalUserID, Long campaignId, final DataAccessor.OnServerTaskCompleted<ModelObjectArrayResponse<ModelRideIntent>> callback) {
		final Model model = getModel();

		final ModelObjectArrayResponse<ModelRideIntent> intentsResponse = callback.getResponse();

		final ModelBatchResponse batchResponse = new ModelBatchResponse(model, intentsResponse);

		final DataAccessor.OnServerTaskCompleted<ModelBatchResponse> onServerResponseSystem = new DataAccessor.OnServerTaskCompleted<ModelBatchResponse>() {
			@Override
			public ModelBatchResponse getResponse() {
				return batchResponse;
			}

			@Override
			public void onServerTaskCompleted() {
				// The error code is read from the caller's own response object, the one handed to
				// the batch response. Only a clean result refreshes the model, but the caller's
				// callback runs in every case.
				if (intentsResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
					updateRefreshedIntents(getModel(), batchResponse, true);
				}
				callback.onServerTaskCompleted();
			}
		};
		try {
			asyncUpdateRideIntentInternal(intentId, subject, origShortName, isOrigPOI, origLocation, destShortName, isDestPOI, destLocation, start, end, role, acceptedGender, acceptedHabit, maxFreeSeats, maxDetourTime, minSharedDurationPercentage, vehicle, invitees, anyRoute, acceptsPayment, claimPayment, lightSequence, rrule, businessTrip, poolCar, externalUserID, campaignId, onServerResponseSystem);
			setSequenceUpdating(intentId, true);
		} catch (JSONException e) {
			Logger.e(getClass(), "Error while updating single trip.", e);
			throw new DataAccessorException(DataAccessor.ErrorCode.APP_FORMAT, "Error while updating single trip.");
		}
		if (model != null) {
			// This sorts as soon as the request is queued, not when it completes.
			// ModelIntentSequence must therefore be Comparable.
			Collections.sort(model.sequences);
		}
	}
	/**
	 * Flags every intent in the sequence that contains the given intent. An intent in no sequence
	 * is ignored.
	 */
	public synchronized void setSequenceUpdating(long intentId, boolean isUpdating) {
		ModelIntentSequence seq = findSequenceContainingRideById(intentId);
		if (seq == null) {
			return;
		}
		for (ModelRideIntent i : seq.sequence) {
			i.isUpdating = isUpdating;
		}
	}
	/**
	 * Works in two passes. The first gathers every recurrence id that shares a sequence with any
	 * intent of the given recurrence. The second flags all intents of those recurrences. For
	 * example, if an intent of recurrence 7 sits in a sequence with an intent of recurrence 9,
	 * every intent of both 7 and 9 is flagged. A null id or a missing model does nothing.
	 */
	private void updateObjectsOfRecurringIntent(Long recurringIntentId) {
		if (recurringIntentId == null) {
			return;
		}
		Model model = getModel();
		if (model == null) {
			return;
		}
		Set<Long> allAffectedRecurrenceIds = new HashSet<>();
		for (ModelRideIntent i : model.intents) {
			if (recurringIntentId.equals(i.recurringIntentId)) {
				ModelIntentSequence seq = findSequenceContainingRideById(i);
				for (ModelRideIntent ri : seq.sequence) {
					if (ri.recurringIntentId != null) {
						allAffectedRecurrenceIds.add(ri.recurringIntentId);
					}
				}
			}
		}
		Set<ModelRideIntent> affectedIntents = new HashSet<>();
		for (ModelRideIntent i : model.intents) {
			if (i.recurringIntentId != null && allAffectedRecurrenceIds.contains(i.recurringIntentId)) {
				affectedIntents.add(i);
			}
		}
		for (ModelRideIntent i : affectedIntents) {
			setSequenceUpdating(i.id, true);
			// setSequenceUpdating returns early for an intent that no sequence contains, so the
			// flag is also set directly.
			i.isUpdating = true;
		}
	}
	/**
	 * Replaces any cached copy of the intent with the given one and keeps rides, sequences and
	 * intents consistent. Assumes getModel() returns a model.
	 */
	private void updateRideIntentInModel(ModelRideIntent ri) {
		Model model = getModel();
		// Only intents without a match lose their scheduled alarm.
		if (!ri.isMatched()) {
			model.cancelAlarm(ri.id);
		}

		ModelRideIntent outdatedIntent = findRideIntentById(ri.id);

		if (outdatedIntent != null)
		{
			// The previous ride is dropped before any new ride is added, so a replaced ride does
			// not linger in the model.
			ModelRide rideToRemove = outdatedIntent.ride;
			if (rideToRemove != null) {
				model.rides.remove(rideToRemove);
			}
		}

		ModelIntentSequence seq = findSequenceContainingRideById(ri);
		// An intent that no sequence contains gets a new sequence of its own.
		if (seq == null) {
			seq = new ModelIntentSequence();
			model.sequences.add(seq);
		}
		// Remove followed by add replaces an equal entry rather than duplicating it, so this
		// depends on ModelRideIntent.equals. The sort then restores order, since add appends at
		// the end.
		seq.sequence.remove(ri);
		seq.sequence.add(ri);
		Collections.sort(seq.sequence);

		model.intents.remove(ri);
		model.intents.add(ri);

		ModelTrip trip = ri.trip;


		// A ride is only added, and trip images only fetched, when the intent has a trip.
		if (trip != null) {
			model.addModelObject(ri.ride);
			downloadTripImages(model, trip, true);
		}

	}
	/**
	 * The server request is fired, but its result is not awaited. The return value is a local
	 * estimate computed right away. Unlike most calls here, this one runs on the shared fixed
	 * pool.
	 */
	public InfoToStop asyncGetDrivingInfo(ModelLocation from, ModelLocation to, Date date, DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "GeoCoder", "getDrivingInformationForDate", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
				.executeOnExecutor(THREAD_POOL_EXECUTOR_SERVICE, from.latitude,
						from.longitude,
						to.latitude,
						to.longitude, Model.formatDateTime(date.getTime()));

		// The second value is 1.5 times the distance, using integer division. For example, 15 km
		// gives 22, not 22.5.
		int dist = ModelLocation.getDistanceInKm(from, to);

		// simple approximation of travel time by distance
		return new InfoToStop(dist, 3 * dist / 2);

	}
	public void asyncBlockUser(String logonName, String firstName, String lastName, DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Blacklist", "create", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(logonName, firstName, lastName);
	}


	public void asyncDeleteUserImage(String logonName, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "User", "deleteImage", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(logonName);
	}


	public void asyncStartCreateIntentChat(final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "ChatWizard", "startCreateIntentChat", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute();
	}

	public void asyncAnswerChat(String var, String value, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "ChatWizard", "answer", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(var, value);
	}

	public void asyncResumeChat(Integer minSeqNo, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "ChatWizard", "eh", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
				.execute(minSeqNo);
	}


	public void asyncDeleteCarImage(long carId, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Car", "deleteImage", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(carId);
	}

	/**
	 * deviceType must not be null; its enum name is what gets sent.
	 */
	public void asyncRegisterDevice(String notificationRegistrationId, C.PushNotificationDeviceType deviceType, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "UserNotification", "registerDevice", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(notificationRegistrationId, deviceType.name());
	}

	public synchronized void asyncUnblockUser(long idOfListEntry, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Blacklist", "delete", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(idOfListEntry);
	}

	public synchronized void asyncGetBlockedUsers(String username, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Blacklist", "findByLogonName", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
				.execute(username);
	}

	public synchronized void asyncJoinCommunity(String joinToken, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Community", "join", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(joinToken);
	}

	public synchronized void asyncGetChanges(long intentId, int resultLimit, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "MatchFinder", "getCachedChangesById", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
				.execute(intentId, resultLimit);
	}
	/**
	 * No callback and no authentication. The result is ignored.
	 */
	public synchronized void asyncEcho() {
		new ServerTask(null, serverRequestID.getAndIncrement(), "Echo", "echo", null, DataAccessor.AuthenticationRequired.FALSE, DataAccessor.IsUpdate.FALSE)
				.execute("Ping");
	}
	/**
	 * Sends one batch, so the preferences are fetched in the same round trip as the car creation.
	 * The ids 1 and 2 only tell apart the entries inside this batch. They are separate from
	 * serverRequestID.
	 */
	public synchronized void asyncCreateCar(String username, String description, String licensePlateNumber, int maxFreeCapacity, Boolean makeDefaultVehicle, DataAccessor.OnServerTaskCompleted onServerResponse) throws JSONException {
		List<JSONObject> params = new ArrayList<JSONObject>();

		JSONObject createCar = new JSONObject();
		createCar.put("id", 1L);
		createCar.put("service", "Car");
		createCar.put("method", "create");
		// When makeDefaultVehicle is null it is left out of the parameters rather than sent as
		// null.
		if (makeDefaultVehicle == null) {
			createCar.put("params", JSONHelper.getJSONArray(username, description, licensePlateNumber, maxFreeCapacity));
		}
		else{
			createCar.put("params", JSONHelper.getJSONArray(username, description, licensePlateNumber, maxFreeCapacity,makeDefaultVehicle));
		}
		params.add(createCar);

		JSONObject getUserPreferences = new JSONObject();
		getUserPreferences.put("id", 2L);
		getUserPreferences.put("service", "User");
		getUserPreferences.put("method", "getPreferences");
		getUserPreferences.put("params", JSONHelper.getJSONArray(username));
		params.add(getUserPreferences);

		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(params.toArray(new JSONObject[params.size()]));
	}

	public void asyncGetInviteDetails(long inviteId, DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Intent", "getInviteDetails", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
				.execute(ModelRideIntent.getParms(Long.valueOf(inviteId)));
	}

	public void asyncCreateCommunityInviteUrl(long communityId, DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Community", "createInviteUrl", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
				.execute(communityId);
	}

	public void asyncFollowCommunity(long currentUserId, long followee, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Community", "follow", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(ModelCommunity.getParms(currentUserId, new long[]{followee}));
	}

	public void asyncUnfollowCommunity(long currentUserId, long followee, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Community", "unfollow", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(ModelCommunity.getParms(currentUserId, followee));
	}
	/**
	 * Batch entry ids start at 0 and grow by one per id. An empty list still sends an empty batch.
	 */
	public synchronized void asyncMarkAsRead(String logonName, List<Long> ids, DataAccessor.OnServerTaskCompleted onServerResponse) throws JSONException {
		List<JSONObject> params = new ArrayList<JSONObject>();

		long counter = 0;
		for (Long id : ids) {

			JSONObject createCar = new JSONObject();
			createCar.put("id", counter++);
			createCar.put("service", "Campaign");
			createCar.put("method", "markAsRead");
			createCar.put("params", JSONHelper.getJSONArray(logonName, id));
			params.add(createCar);
		}

		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(params.toArray(new JSONObject[params.size()]));
	}

	/**
	 * Same batch shape as asyncCreateCar, but the car is addressed by carId instead of username.
	 */
	public synchronized void asyncUpdateCar(String logonName, long carId, String description, String licensePlateNumber, int maxFreeCapacity, Boolean makeDefaultVehicle, DataAccessor.OnServerTaskCompleted onServerResponse) throws JSONException {
		List<JSONObject> params = new ArrayList<JSONObject>();

		JSONObject createCar = new JSONObject();
		createCar.put("id", 1);
		createCar.put("service", "Car");
		createCar.put("method", "update");
		// When makeDefaultVehicle is null it is left out rather than sent as null.
		if (makeDefaultVehicle == null) {
			createCar.put("params", JSONHelper.getJSONArray(carId, description,licensePlateNumber, maxFreeCapacity));
		}
		else{
			createCar.put("params", JSONHelper.getJSONArray(carId, description, licensePlateNumber, maxFreeCapacity,makeDefaultVehicle));
		}
		params.add(createCar);

		JSONObject getUserPreferences = new JSONObject();
		getUserPreferences.put("id", 2L);
		getUserPreferences.put("service", "User");
		getUserPreferences.put("method", "getPreferences");
		getUserPreferences.put("params", JSONHelper.getJSONArray(logonName));
		params.add(getUserPreferences);

		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(params.toArray(new JSONObject[params.size()]));
	}

	/**
	 * gender must not be null, since toString() is called on it.
	 */
	public synchronized void asyncUpdateUser(String logonName, String firstName, String lastName, String nickName,
						C.GENDER gender,
						String locale, String timeLocale, String dateLocale, String unitOfLengthLocale,
						final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "User", "update", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(logonName, firstName, lastName, nickName, gender.toString(), locale, timeLocale, dateLocale, unitOfLengthLocale);
	}

	/**
	 * acceptedHabit, role and acceptedGender must not be null. The matching groups are sent as one
	 * concatenated string.
	 */
	public synchronized void asyncUpdateUserPreferences(
						String logonName, boolean isSmoker, C.SMOKER acceptedHabit,
						C.ROLE role, C.GENDER acceptedGender, int detourMinutes, int minPercentage,
						Boolean anyRoute, Boolean acceptsPayment, Boolean claimPayment, Boolean lightSequence,
						Boolean saveRecentLocations, Set<ModelGroup> matchingGroups,
						final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "User", "setPreferencesWithGroups", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(logonName, isSmoker, acceptedHabit.toString(),
						role.toString(), acceptedGender.toString(),
						detourMinutes, minPercentage,
						anyRoute, acceptsPayment, claimPayment, lightSequence, saveRecentLocations, buildConcatenatedObjectString(matchingGroups));
	}

	public synchronized void asyncSetUserProperty(String logonName, String property, String value, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Property", "setString", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(logonName, property, value);
	}

	public synchronized void asyncGetUserProperty(String logonName, String property, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Property", "get", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
				.execute(logonName, property);
	}

	public synchronized void asyncResolveCreateURL(String createURL, final DataAccessor.OnServerTaskCompleted callback) {
		new ServerTask(callback, serverRequestID.getAndIncrement(), "Dispatcher", "resolveCreateURL", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
				.execute(createURL);
	}

	public synchronized void asyncResolveEventURL(String eventURL, final DataAccessor.OnServerTaskCompleted callback) {
		new ServerTask(callback, serverRequestID.getAndIncrement(), "Dispatcher", "resolveEventURL", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
				.execute(eventURL);
	}

	/**
	 * A null or empty fragment completes the callback at once, on the calling thread, and no
	 * request is sent.
	 */
	public void asyncGetAddress(String logonName, String addressFragment, final DataAccessor.OnServerTaskCompleted onServerResponse) {

		if (addressFragment == null || "".equals(addressFragment)) {
			JSONArray result = new JSONArray();
			result.put(new JSONObject());
			onServerResponse.onServerTaskCompleted();
			return;
		}

		// Runs on the shared pool, so lookups can proceed while other requests run.
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "GeoCoder", "resolve", null, DataAccessor.AuthenticationRequired.FALSE, DataAccessor.IsUpdate.FALSE)
				.executeOnExecutor(THREAD_POOL_EXECUTOR_SERVICE, addressFragment);
	}
}
