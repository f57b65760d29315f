package com.sap.twogoandroid.content;
import android.content.Context;
import android.content.Intent;
import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.content.DataAccessor.AuthenticationRequired;
import com.sap.twogoandroid.content.DataAccessor.ErrorCode;
import com.sap.twogoandroid.content.DataAccessor.IsUpdate;
import com.sap.twogoandroid.content.DataAccessor.OnServerTaskCompleted;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.C.GENDER;
import com.sap.twogoandroid.misc.C.ROLE;
import com.sap.twogoandroid.misc.C.SMOKER;
import com.sap.twogoandroid.misc.CreateRideState;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelBatchResponse;
import com.sap.twogoandroid.model.ModelCampaignContent;
import com.sap.twogoandroid.model.ModelCar;
import com.sap.twogoandroid.model.ModelCommunity;
import com.sap.twogoandroid.model.ModelCompany;
import com.sap.twogoandroid.model.ModelInfoToStop;
import com.sap.twogoandroid.model.ModelLocation;
import com.sap.twogoandroid.model.ModelMatchFinderProposal;
import com.sap.twogoandroid.model.ModelObjectArrayResponse;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.model.ModelResponse;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.model.ModelSection;
import com.sap.twogoandroid.model.ModelTrip;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.model.ModelVehicle;
import com.sap.twogoandroid.services.ImageDownloadService;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentProvider {

    /**
     * Atomic so that requests issued from different threads get distinct ids. Numbering starts at
     * 1.
     */
    private AtomicLong serverRequestID = new AtomicLong(1);
    protected final Context mContext;

	private void downloadChangesInBackground(final Model model) {
		if (model != null) {
			try {
				List<ModelResponse> responses = new ArrayList<>();
				List<JSONObject> params = new ArrayList<>();
				long counter = 0;
				// Only future intents that are not yet matched are queried. Each query adds one
				// entry to params and one response slot at the same position, so the two lists
				// stay parallel.
				for (final ModelRideIntent ri : model.intents) {
					if (!ri.isMatched() && ri.earliestDeparture > System.currentTimeMillis()) {
						JSONObject getChanges = new JSONObject();
						getChanges.put("id", counter++);
						getChanges.put("service", "MatchFinder");
						getChanges.put("method", "getCachedChangesById");
						getChanges.put("params", JSONHelper.getJSONArray(ri.id, 5));
						params.add(getChanges);
						responses.add(new ModelObjectArrayResponse<>(ModelMatchFinderProposal.class));
					}
				}

				// If no intent qualifies, no request is sent and the stored model is left
				// unchanged.
				if (counter != 0) {
					final ModelBatchResponse batchResponse = new ModelBatchResponse(model, responses);
					new ServerTask(
							new OnServerTaskCompleted<ModelBatchResponse>() {
								@Override
								public ModelBatchResponse getResponse() {
									return batchResponse;
								}

								@Override
								public void onServerTaskCompleted() {
									// Individual responses that failed are skipped. The model is
									// stored only when the batch as a whole succeeded.
									if (batchResponse.errorCode == ErrorCode.APP_NONE) {
										List<ModelRideIntent> affectedIntents = new ArrayList<>();
										for (ModelResponse response : responses) {
											if (response.errorCode == ErrorCode.APP_NONE) {
												ModelRideIntent intent = null;
												ModelObjectArrayResponse<ModelMatchFinderProposal> singleResponse = (ModelObjectArrayResponse<ModelMatchFinderProposal>) response;
												for (ModelMatchFinderProposal proposal : singleResponse.result) {
													// The intent is looked up from the first proposal's
													// id, and its old proposals are cleared once. Later
													// proposals in the same response are appended to
													// that intent. An empty result leaves that intent's
													// existing proposals untouched.
													if (intent == null) {
														for (ModelRideIntent ri : model.intents) {
															if (ri.id == proposal.id) {
																intent = ri;
																intent.matchFinderProposals.clear();
																affectedIntents.add(ri);
																break;
															}
														}
													}
													if (intent != null) {
														intent.matchFinderProposals.add(proposal);
													}
												}
											}
										}
										storeModel();
									}
								}
							}, serverRequestID.getAndIncrement(), "Batch", "execute", null, AuthenticationRequired.TRUE, IsUpdate.FALSE).execute(params.toArray(new JSONObject[params.size()]));

				}
			} catch (Exception e) {
				Logger.e(this.getClass(), "Error while getting match finder proposals for umatched intents.", e);
			}
		}
	}

	public void asyncDownloadImages(final Model model, Set<ModelUser> users, Set<ModelCar> cars, Set<ModelCompany> companies, Collection<ModelCommunity> communities, boolean ignoreCache) {
		if (model != null) {
			// Every URL added for users, communities, cars and companies gets a userIds entry at
			// the same index. null marks an image that is not a user's own picture.
			final ArrayList<String> urls = new ArrayList<>();
			final ArrayList<Long> userIds = new ArrayList<>();
			if (users != null) {
				for (ModelUser u : users) {
					if (u.imageURL != null) {
						urls.add(getURLinBackendContext(u.imageURL));
						userIds.add(u.id);
					}
					if (u.companyLogoURL != null) {
						urls.add(getURLinBackendContext(u.companyLogoURL));
						userIds.add(null);
					}
					if (u.companyLogo2URL != null) {
						urls.add(getURLinBackendContext(u.companyLogo2URL));
						userIds.add(null);
					}
				}
			}
			if (communities != null) {
				for (ModelCommunity community : communities) {
					for (ModelUser member : community.members) {
						if (member.imageURL != null) {
							urls.add(getURLinBackendContext(member.imageURL));
							userIds.add(member.id);
						}
					}
				}
			}
			if (cars != null) {
				for (ModelCar c : cars) {
					if (c.imageURL != null) {
						urls.add(getURLinBackendContext(c.imageURL));
						userIds.add(null);
					}
				}
			}
			if (companies != null) {
				for (ModelCompany c : companies) {
					String logoURL = c.getLogoURL();
					if (logoURL != null) {
						urls.add(getURLinBackendContext(logoURL));
						userIds.add(null);
					}
					String logo2URL = c.getLogo2URL();
					if (logo2URL != null) {
						urls.add(getURLinBackendContext(logo2URL));
						userIds.add(null);
					}
				}
			}
			// Event logos are added as given, without being moved onto the backend host.
			for (final ModelCampaignContent content : model.inbox) {
				String url = content.eventLogo;
				if (url != null)
					urls.add(url);
			}
			// The larger screen side limits both dimensions, so the limit does not depend on
			// orientation. For example, 1080×1920 gives 1920.
			int maxWidth = mContext.getResources().getDisplayMetrics().widthPixels;
			int maxHeight = mContext.getResources().getDisplayMetrics().heightPixels;
			if (maxWidth > maxHeight)
				maxHeight = maxWidth;
			final Intent downloadImagesIntent = new Intent(mContext, ImageDownloadService.class);
			downloadImagesIntent.putExtra("URLS", urls);
			downloadImagesIntent.putExtra("OBJECTIDS", userIds);
			downloadImagesIntent.putExtra("MAX_DIMENSIONS", maxHeight);
			ImageDownloadService.enqueueWork(mContext, downloadImagesIntent);
		}
	}

	// Keeps the path of the given URL but moves it onto the configured backend host.
	private String getURLinBackendContext(String url) {
		int indexOfProtocolEnd = url.indexOf("://");
		int indexOfFirstSlash;
		if (indexOfProtocolEnd != -1) {
			indexOfFirstSlash = url.indexOf("/", indexOfProtocolEnd + 3);
		} else {
			indexOfFirstSlash = url.indexOf("/");
		}
		if (indexOfFirstSlash > -1) {
			return C.ENVIRONMENT.twoGoURL + url.substring(indexOfFirstSlash);
		} else {
			return url;
		}
	}



	public void asyncUpdateRealtimePositionsForRideIntent(long rideIntentId, double latitude, double longitude, OnServerTaskCompleted retval) {
		// The timestamp is taken when this is called, not when the request is sent.
		new ServerTask(retval, serverRequestID.getAndIncrement(), "Intent", "updateRealtimePosition", null, AuthenticationRequired.TRUE, IsUpdate.TRUE).execute(ModelRideIntent.getParms(rideIntentId, Calendar.getInstance(), latitude, longitude));
	}

	/**
	 * When HOME or WORK changes and the other one exists, the update is batched with a
	 * driving-time request between the two places. The request ids 1 and 2 match the order of the
	 * response slots, userPOIResponse and then infoToStop. location is dereferenced, so it must
	 * not be null.
	 */
	public synchronized void asyncUpdateUserPOI(final long poiId, final String shortName, final ModelLocation location, final OnServerTaskCompleted<ModelObjectResponse<ModelPOI>> callback) {
        final ModelPOI other;
        if ("HOME".equals(shortName)) {
            other = getPOIWork();
        } else if ("WORK".equals(shortName)) {
            other = getPOIHome();
        } else {
            other = null;
        }
        if (other != null) {
            final Model model = getModel();
            final ModelObjectResponse<ModelPOI> userPOIResponse = callback.getResponse();
            final ModelObjectResponse<ModelInfoToStop> infoToStop = new ModelObjectResponse<>(ModelInfoToStop.class);
            final ModelBatchResponse batchResponse = new ModelBatchResponse(model, userPOIResponse, infoToStop);

            List<JSONObject> params = new ArrayList<>();
            JSONObject userPOIData = new JSONObject();
            try {
                userPOIData.put("id", 1l);
                userPOIData.put("service", "UserPoi");
                userPOIData.put("method", "update");
                userPOIData.put("params", JSONHelper.getJSONArray(poiId, shortName, location.address, location.comment, location.latitude, location.longitude, location.addressLocationModified));
                params.add(userPOIData);

				JSONObject userRideData = new JSONObject();
                userRideData.put("id", 2l);
                userRideData.put("service", "GeoCoder");
                userRideData.put("method", "getDrivingInformationForDate");
				userRideData.put("params", JSONHelper.getJSONArray(
                        location.latitude, location.longitude,
                        other.location.latitude, other.location.longitude,
                        Model.formatDateTime(System.currentTimeMillis())));
                params.add(userRideData);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            final OnServerTaskCompleted<ModelBatchResponse> whenDone = new OnServerTaskCompleted<ModelBatchResponse>() {
                @Override
                public ModelBatchResponse getResponse() {
                    return batchResponse;
                }

                @Override
                public void onServerTaskCompleted() {
					// The home-to-work time is stored only when the lookup succeeded. callback
					// runs either way, because the POI update has its own result.
					if (infoToStop.errorCode == ErrorCode.APP_NONE && infoToStop.result != null) {
						setTimeBetweenHomeAndWork(infoToStop.result.durationInSeconds);
                    }
                    callback.onServerTaskCompleted();
                }
            };

            new ServerTask(whenDone, serverRequestID.getAndIncrement(), "Batch", "execute", null, AuthenticationRequired.TRUE, IsUpdate.TRUE).execute(params.toArray(new JSONObject[params.size()]));
        } else {
            new ServerTask(callback, serverRequestID.getAndIncrement(), "UserPoi", "update", null, AuthenticationRequired.TRUE, IsUpdate.TRUE).execute(poiId, shortName, location.address, location.comment, location.latitude, location.longitude, location.addressLocationModified);
        }
    }

	public void asyncCreateRideIntent(final CreateRideState state, final OnServerTaskCompleted<ModelObjectArrayResponse<ModelRideIntent>> callback) {
		Calendar firstIntentStartTime = (Calendar) state.start1.clone();
		Calendar firstIntentEndTime = (Calendar) state.getEnd1().clone();
        Calendar secondIntentStartTime = state.roundTrip && state.start2 != null ? (Calendar) state.start2.clone() : null;
        Calendar secondIntentEndTime = state.roundTrip && state.getEnd2() != null ? (Calendar) state.getEnd2().clone() : null;
        String rrule = state.getRecurrenceRule();

		Model model = getModel();
		serverRequestID.getAndIncrement();
		final ModelObjectArrayResponse<ModelRideIntent> intentArrayResponse = callback.getResponse();
		final ModelObjectArrayResponse<ModelRideIntent> recurringIntentsResponse = new ModelObjectArrayResponse<>(ModelRideIntent.class);
		final ModelObjectArrayResponse<ModelRideIntent> intentsResponse = new ModelObjectArrayResponse<>(ModelRideIntent.class);
		// Response slots must follow the order of params: the create request first, then the two
		// refresh requests added by addIntentRefreshRequests.
		final ModelBatchResponse batchResponse = new ModelBatchResponse(intentArrayResponse, recurringIntentsResponse, intentsResponse);
		OnServerTaskCompleted<ModelBatchResponse> onServerResponseSystem = new OnServerTaskCompleted<ModelBatchResponse>() {

			@Override
			public ModelBatchResponse getResponse() {
				return batchResponse;
			}

			@Override
			public void onServerTaskCompleted() {
				if (intentArrayResponse.errorCode == ErrorCode.APP_NONE) {
					AppGlobal._security.setLastIntent(state);
					updateRefreshedIntents(model, batchResponse, true);
					if (callback != null) {
						if (callback != null)
							callback.onServerTaskCompleted();
					}
				} else {
					if (callback != null)
						callback.onServerTaskCompleted();
				}
			}
		};
		List<JSONObject> params = new ArrayList<>();
		try {
			JSONObject createIntent = new JSONObject();
			createIntent.put("id", 0L);
            // A round trip needs both second times to become a sequence. A recurrence rule moves
            // the request from the Intent service to the Recurrence service. That gives four
            // combinations.
            if (state.roundTrip && secondIntentStartTime != null && secondIntentEndTime != null) {
                if (rrule == null) {
                    createIntent.put("service", "Intent");
                    createIntent.put("method", "createSequence");
                } else {
                    createIntent.put("service", "Recurrence");
                    createIntent.put("method", "createSequence");
                }
            } else {
                if (rrule == null) {
                    createIntent.put("service", "Intent");
                    createIntent.put("method", "create");
                } else {
                    createIntent.put("service", "Recurrence");
                    createIntent.put("method", "create");
                }
            }

			createIntent.put("params", ModelRideIntent.getParams(state));

			params.add(createIntent);

			addIntentRefreshRequests(params);

			new ServerTask(onServerResponseSystem, serverRequestID.getAndIncrement(), "Batch", "execute", null, AuthenticationRequired.TRUE, IsUpdate.TRUE).execute(params.toArray(new JSONObject[params.size()]));
		} catch (JSONException e) {
			Logger.e(this.getClass(), "Error while creating/updating ride intent.", e);
		}
	}

	public void updateRefreshedIntents(final Model model, final ModelBatchResponse batchResponse, boolean downloadRideImages) {
		// Relies on the batch ending with the two requests from addIntentRefreshRequests,
		// recurrence results second to last and plain intents last. Anything appended after them
		// would shift both indexes and break the casts.
		updateIntents(model, (ModelObjectArrayResponse<ModelRideIntent>) batchResponse.responses.get(batchResponse.responses.size()-2), (ModelObjectArrayResponse<ModelRideIntent>) batchResponse.responses.get(batchResponse.responses.size()-1), downloadRideImages);
	}

	/**
	 * Appends two requests in a fixed order: recurrences first, then intents.
	 * updateRefreshedIntents reads the responses back by that position, so the order must stay as
	 * is.
	 */
	public static void addIntentRefreshRequests(List<JSONObject> params) throws JSONException {
		String userLogonName = AppGlobal._security.getTwoGoUsername();
		Calendar firstDay = null;
		Calendar lastDay = null;

		JSONObject getRecurrenceIntents = new JSONObject();
		getRecurrenceIntents.put("id", 0L);
		getRecurrenceIntents.put("service", "Recurrence");
		getRecurrenceIntents.put("method", "findByLogonName");
		getRecurrenceIntents.put("params", ModelRideIntent.getParms(userLogonName));

		params.add(getRecurrenceIntents);

		JSONObject getRideIntents = new JSONObject();
		getRideIntents.put("id", 0L);
		getRideIntents.put("service", "Intent");
		getRideIntents.put("method", "findByLogonName");
		getRideIntents.put("params", ModelRideIntent.getParms(userLogonName, firstDay, lastDay));

		params.add(getRideIntents);
	}

	private void downloadTripImages(Model model, ModelTrip trip, boolean ignoreImageCache) {
		Set<ModelUser> users = new HashSet<>();
		Set<ModelCar> cars = new HashSet<>();
		// Participants are added once per section. The set keeps only one copy of each.
		for (ModelSection section : trip.sections) {
			ModelUser driver = section.getDriver(trip);
			if (driver != null) {
				users.add(driver);
			}
			users.addAll(trip.participants);
			ModelVehicle vehicle = section.vehicle;
			if (vehicle != null) {
				ModelCar car = vehicle.toCar();
				if (car != null) {
					cars.add(car);
				}
			}
		}
		asyncDownloadImages(model, users, cars, null, null, ignoreImageCache);
	}

	public void asyncUpdateRideIntentSequence(final long firstIntentId, final String firstSubject, final String firstOrigShortName, final boolean firstOrigIsPOI, final ModelLocation firstOrigLocation, final String firstDestShortName, final boolean firstDestIsPOI, final ModelLocation firstDestLocation, final Calendar firstStart, final Calendar firstEnd, final ROLE firstRole, final GENDER firstAcceptedGender, final SMOKER firstAcceptedHabit, final Integer firstMaxFreeSeats, final Integer firstMaxDetourTime, final Integer firstMinSharedDurationPercentage, final ModelCar firstCar, final long secondIntentId, final String secondSubject, final String secondOrigShortName, final boolean secondOrigIsPOI, final ModelLocation secondOrigLocation, final String secondDestShortName, final boolean secondDestIsPOI, final ModelLocation secondDestLocation, final Calendar secondStart, final Calendar secondEnd, final ROLE secondRole, final GENDER secondAcceptedGender, final SMOKER secondAcceptedHabit, final Integer secondMaxFreeSeats, final Integer secondMaxDetourTime, final Integer secondMinSharedDurationPercentage, final ModelCar secondCar, final Set<String> invitees, final Boolean anyRoute, final Boolean acceptsPayment, final Boolean claimPayment, final ModelCar car, final Boolean lightSequence, final String rrule, final Boolean businessTrip, final Boolean poolCar, final String externalUserID, final Long campaignId, final OnServerTaskCompleted<ModelObjectArrayResponse<ModelRideIntent>> callback) {
		final Model model = getModel();
		final ModelObjectArrayResponse<ModelRideIntent> intentsResponse = callback.getResponse();
		final ModelBatchResponse batchResponse = new ModelBatchResponse(model, intentsResponse);
		OnServerTaskCompleted<ModelBatchResponse> onServerResponseSystem = new OnServerTaskCompleted<ModelBatchResponse>() {

			@Override
			public ModelBatchResponse getResponse() {
				return batchResponse;
			}

			@Override
			public void onServerTaskCompleted() {
				if (intentsResponse.errorCode == ErrorCode.APP_NONE) {
					updateRefreshedIntents(getModel(), batchResponse, true);
				}
				callback.onServerTaskCompleted();
			}

		};
		// The sequence is marked as updating only after the request has been handed off. A
		// JSONException stops the call and is rethrown as an APP_FORMAT DataAccessorException.
		try {
			asyncUpdateRideIntentsInternal(firstIntentId, firstSubject, firstOrigShortName, firstOrigIsPOI, firstOrigLocation, firstDestShortName, firstDestIsPOI, firstDestLocation, firstStart, firstEnd, firstRole, firstAcceptedGender, firstAcceptedHabit, firstMaxFreeSeats, firstMaxDetourTime, firstMinSharedDurationPercentage, firstCar, secondIntentId, secondSubject, secondOrigShortName, secondOrigIsPOI, secondOrigLocation, secondDestShortName, secondDestIsPOI, secondDestLocation, secondStart, secondEnd, secondRole, secondAcceptedGender, secondAcceptedHabit, secondMaxFreeSeats, secondMaxDetourTime, secondMinSharedDurationPercentage, secondCar, invitees, anyRoute, acceptsPayment, claimPayment, lightSequence, rrule, businessTrip, poolCar, externalUserID, campaignId, onServerResponseSystem);
			setSequenceUpdating(firstIntentId, true);
		} catch (JSONException e) {
			Logger.e(this.getClass(), "Error while updating roundtrip.", e);
			throw new DataAccessorException(ErrorCode.APP_FORMAT, "Error while updating roundtrip.");
		}
		Collections.sort(model.sequences);
	}
}
