package com.sap.twogoandroid.content;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.model.ModelBatchResponse;
import com.sap.twogoandroid.model.ModelCar;
import com.sap.twogoandroid.model.ModelLocation;
import com.sap.twogoandroid.model.ModelObjectArrayResponse;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelResponse;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.model.ModelUser;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request below takes its number from the shared serverRequestID counter, which starts at 1
 * and only increases, so methods without synchronized can still draw ids that never repeat.
 */
public class ContentProvider
{
  /**
   * Only coordinate lookups are submitted to this fixed pool of ten threads; every other request
   * is started with execute().
   */
  private final static ExecutorService THREAD_POOL_EXECUTOR_SERVICE = Executors.newFixedThreadPool(10);
  private AtomicLong serverRequestID = new AtomicLong(1);

  /**
   * Asynchronously resolve the given coordinates.
   * @param latitude latitude to resolve
   * @param longitude longitude to resolve
   * @param onServerResponse handles server responses
   */
  public void asyncGetCoordinates(double latitude, double longitude, DataAccessor.OnServerTaskCompleted onServerResponse)
  {
    new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "GeoCoder", "resolveCoordinate", null, DataAccessor.AuthenticationRequired.FALSE, DataAccessor.IsUpdate.FALSE).executeOnExecutor(THREAD_POOL_EXECUTOR_SERVICE, latitude, longitude);
  }

  /**
   * Asynchronously search the contacts by logon name.
   * @param term logon name to search for
   * @param onServerResponse receives the found contacts
   */
  public synchronized void asyncGetContacts(String term, DataAccessor.OnServerTaskCompleted onServerResponse)
  {
    new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Contact", "findByLogonName", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE).execute(term);
  }
  
  /**
   * Asynchronously retrieve a ride intent
   * @param rideIntentId intent to retrieve
   * @param onServerResponse receives the ride intent
   */
  public void asyncGetRideIntent(long rideIntentId, DataAccessor.OnServerTaskCompleted onServerResponse)
  {
    new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Intent", "findById", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE).execute(ModelRideIntent.getParms(rideIntentId));
  }

  /**
   * Asynchronously retrieve a ride
   * @param rideId ride to retrieve
   * @param onServerResponse receives the ride
   */
  public void asyncGetRide(long rideId, DataAccessor.OnServerTaskCompleted onServerResponse)
  {
    new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Ride", "findById", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE).execute(rideId);
  }
	  
  /**
   * Refresh a roundtrip in the local model
   * @param rideIntentId intent to retrieve
   * @param callback receives a batch response containing refreshed model objects
   */
  public synchronized void refreshRideIntent(long rideIntentId, final DataAccessor.OnServerTaskCompleted<ModelBatchResponse> callback)
  {
    // The set holds ids still to be fetched. It starts with the requested intent and, when the
    // local model already knows one, its sequence successor, so both legs of a roundtrip come back
    // in the first batch.
    final Set<Long> intentsToLoad=new HashSet<Long>();
    intentsToLoad.add(rideIntentId);
    ModelRideIntent r=findRideIntentById(rideIntentId);
    if (r!=null && r.sequenceNext!=-1)
      intentsToLoad.add(r.sequenceNext);
    getModel();
    // The caller's batch response is reused for every round, and asyncGetRideIntents clears its
    // slots before each round.
    final ModelBatchResponse batchResponse = (ModelBatchResponse)callback.getResponse();
    try
    {
      // This listener re-submits itself until the set is empty, so one refresh can take several
      // batch round trips along a sequenceNext chain.
      DataAccessor.OnServerTaskCompleted<ModelBatchResponse> inner = new DataAccessor.OnServerTaskCompleted<ModelBatchResponse>() {

        @Override
        public ModelBatchResponse getResponse()
        {
          return batchResponse;
        }

        @Override
        public void onServerTaskCompleted()
        {
          // A batch-level error ends the refresh at once. Nothing from that round is written to
          // the model.
          if (batchResponse.errorCode==DataAccessor.ErrorCode.APP_NONE)
          {
            try
            {
              ModelResponse firstErrorResponse=null;
              // The cast below holds because asyncGetRideIntents registers only
              // ModelObjectResponse<ModelRideIntent> slots.
              for (ModelResponse response: batchResponse.responses)
              {
                if (response.errorCode==DataAccessor.ErrorCode.APP_NONE)
                {
                  ModelObjectResponse<ModelRideIntent> intentResponse = (ModelObjectResponse<ModelRideIntent>)response;
                  ModelRideIntent ri = intentResponse.result;
                  updateRideIntentInModel(ri);
                  long nextIntentInSequence = ri.sequenceNext;
                  // A value of -1 means there is no successor. A successor already waiting in the
                  // set is not added twice.
                  if (nextIntentInSequence!=-1 && !intentsToLoad.contains(nextIntentInSequence))
                    intentsToLoad.add(nextIntentInSequence);
                  // Removing the loaded id after its successor is added leaves the set empty only
                  // once every loaded intent's successor has also been loaded in this or an
                  // earlier round.
                  intentsToLoad.remove(ri.id);
                }
                else
                {
                  // The loop keeps going after a failed entry, so successful intents in the same
                  // batch are still stored. The failure only stops further rounds.
                  if (firstErrorResponse==null)
                    firstErrorResponse=response;
                }
              }
              // Runs after every round, including one that ends in an error.
              downloadChangesInBackground(getModel());
              if (firstErrorResponse!=null)
              {
                // Error while executing batch request.
                callback.onServerTaskCompleted();
              }
              else if (intentsToLoad.size()>0)
                asyncGetRideIntents(intentsToLoad, this);
              else
                callback.onServerTaskCompleted();
            }
            catch (JSONException e)
            {
              // In this case the outer callback is not called.
              Logger.e(getClass(), "Error while creating/updating ride intent.", e);
            }
          }
          else
          {
            if (callback!=null)
              callback.onServerTaskCompleted();
          }
        }};
      
      asyncGetRideIntents(intentsToLoad, inner);
      
    }
    catch (JSONException e)
    {
      Logger.e(getClass(), "Error while reading intents.", e);
      throw new DataAccessorException(DataAccessor.ErrorCode.APP_FORMAT, "Error while updating roundtrip.");
    }
  }

  /**
   * Asynchronously retrieve a set of ride intent
   * @param ids ids of intents to be loaded
   * @param onServerResponse receives a batch response with individual responses with loaded ride intent models 
   */
  private void asyncGetRideIntents(Set<Long> ids, DataAccessor.OnServerTaskCompleted<ModelBatchResponse> onServerResponse) throws JSONException
  {
    // With ids {7, 9}, the requests carry batch ids 0 and 1, and the response gets two
    // ModelRideIntent slots in the same iteration order.
    List<JSONObject> params=new ArrayList<JSONObject>();
    long counter=0;
    ModelBatchResponse batchResponse = (ModelBatchResponse)onServerResponse.getResponse();
    // Slots left from the previous round would no longer line up with this round's requests.
    batchResponse.responses.clear();
    for (long id: ids)
    {
      JSONObject readLegData=new JSONObject();
      readLegData.put("id", counter++);
      readLegData.put("service","Intent");
      readLegData.put("method","findById");
      readLegData.put("params",ModelRideIntent.getParms(id));
      params.add(readLegData);
      ModelObjectResponse intentResponse = new ModelObjectResponse<ModelRideIntent>(ModelRideIntent.class);
      batchResponse.addResponses(intentResponse);
    }

    new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE).execute(params.toArray(new JSONObject[params.size()]));
  }
  
  /**
   * Internal asynchronous method for updating rideIntents and recurring rideIntents.
   * 
   * @param rideIntentId id of the ride intent to update
   * @param onServerResponse handles server responses
   * @throws JSONException is raised in case something goes wrong
   */
  private void asyncUpdateRideIntentInternal(
      long rideIntentId,
      String subject, 
      String originShortName,
      boolean originIsPOI,
      ModelLocation originLocation, 
      String destinationShortName, 
      boolean destinationIsPOI,
      ModelLocation destinationLocation,
      Calendar earliest, 
      Calendar latest,
      C.ROLE role,
      C.GENDER acceptedGender, 
      C.SMOKER acceptedHabit, 
      Integer maxFreeSeats,
      Integer maxDetourTime,
      Integer minSharedDurationPercentage, 
      ModelCar car,
      Set<String> invitees,
      Boolean anyRoute,
      Boolean acceptsPayment,
      Boolean claimPayment,
      Boolean lightSequence,
      String recurrenceRRULE,
      Boolean businessTrip,
      Boolean poolCar,
      String externalUserID,
      Long campaignId, 
      DataAccessor.OnServerTaskCompleted<ModelBatchResponse> onServerResponse) throws JSONException
    {
    List<JSONObject> params=new ArrayList<JSONObject>();
    long counter=0;
    // For a recurring update this is replaced by the recurring intent's id when the local model
    // has one. Otherwise the occurrence id is sent unchanged.
    long replaceRideIntentId = rideIntentId;

    JSONObject data=new JSONObject();
    // Recurring updates address the recurring intent instead of the single occurrence
    if (recurrenceRRULE!=null)
    {
      ModelRideIntent ri = findRideIntentById(rideIntentId);
      if (ri!=null && ri.recurringIntentId!=null)
        replaceRideIntentId = ri.recurringIntentId;
    }
    // For a POI endpoint only the short name is sent and all location fields are null. Otherwise
    // only the location fields are sent, and the matching ModelLocation must not be null.
    JSONObject p = ModelRideIntent.getParams(
                  replaceRideIntentId,
                  subject,
                  originIsPOI?originShortName:null,
                  originIsPOI?null:originLocation.address,
                  originIsPOI?null:originLocation.comment,
                  originIsPOI?null:originLocation.latitude,
                  originIsPOI?null:originLocation.longitude,
                  destinationIsPOI?destinationShortName:null,
                  destinationIsPOI?null:destinationLocation.address,
                  destinationIsPOI?null:destinationLocation.comment,
                  destinationIsPOI?null:destinationLocation.latitude,
                  destinationIsPOI?null:destinationLocation.longitude,
                  earliest, 
                  latest, 
                  null,
                  null,
                  recurrenceRRULE,
                  externalUserID,
                  campaignId);

    ModelRideIntent.addGenericIntentParameters(
        p, false, recurrenceRRULE,
        anyRoute, role, acceptedGender, acceptedHabit, 
        acceptsPayment, claimPayment, maxDetourTime, 
        minSharedDurationPercentage, businessTrip, 
        poolCar, lightSequence,maxFreeSeats,
        car);
    data.put("id", counter++);
    // The same parameters go to the Recurrence service when an RRULE is given, so the whole series
    // is changed instead of one occurrence.
    if (recurrenceRRULE==null)
      data.put("service","Intent");
    else
      data.put("service","Recurrence");
    data.put("method", "update");
    data.put("params", p);
    
    params.add(data);

    ModelObjectArrayResponse<ModelRideIntent> recurringIntentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
    ModelObjectArrayResponse<ModelRideIntent> intentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
    ModelBatchResponse batchResponse = (ModelBatchResponse)onServerResponse.getResponse();
    // Two array slots are registered here. In the two-leg non-recurring path an extra
    // single-object slot comes first.
    batchResponse.addResponses(recurringIntentsResponse, intentsResponse);

    addIntentRefreshRequests(params);
    
    // Marked as an update, unlike the find requests above.
    new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE).execute(params.toArray(new JSONObject[params.size()]));
  }
  
  /**
   * Internal asynchronous method for updating two rideIntents.
   * 
   * @param outwardLegId id of the outward ride intent to update
   * @param onServerResponse handles server responses
   * @throws JSONException  is raised in case something goes wrong
   */
  private void asyncUpdateRideIntentsInternal(
      long outwardLegId,
      String subjectLeg1, 
      String originShortNameLeg1,
      boolean originIsPOILeg1,
      ModelLocation originLocationLeg1, 
      String destinationShortNameLeg1,
      boolean destinationIsPOILeg1,
      ModelLocation destinationLocationLeg1,
      Calendar earliestLeg1, 
      Calendar latestLeg1,
      C.ROLE roleLeg1,
      C.GENDER acceptedGenderLeg1, 
      C.SMOKER acceptedHabitLeg1, 
      Integer maxFreeSeatsLeg1,
      Integer maxDetourTimeLeg1,
      Integer minSharedDurationPercentageLeg1,
      ModelCar carLeg1,
      long inwardLegId,
      String subjectLeg2, 
      String originShortNameLeg2,
      boolean originIsPOILeg2,
      ModelLocation originLocationLeg2, 
      String destinationShortNameLeg2,
      boolean destinationIsPOILeg2,
      ModelLocation destinationLocationLeg2,
      Calendar earliestLeg2, 
      Calendar latestLeg2,
      C.ROLE roleLeg2,
      C.GENDER acceptedGenderLeg2, 
      C.SMOKER acceptedHabitLeg2, 
      Integer maxFreeSeatsLeg2,
      Integer maxDetourTimeLeg2,
      Integer minSharedDurationPercentageLeg2,
      ModelCar carLeg2,
      Set<String> invitees, 
      Boolean anyRoute,
      Boolean acceptsPayment,
      Boolean claimPayment,
      Boolean lightSequence,
      String recurrenceRRULE,
      Boolean businessTrip,
      Boolean poolCar,
      String externalUserID,
      Long campaignId,
      DataAccessor.OnServerTaskCompleted<ModelBatchResponse> onServerResponse) throws JSONException
  {
    List<JSONObject> params=new ArrayList<JSONObject>();
    long counter=0;
    // A missing inward car means the inward leg uses the outward leg's car.
    if (carLeg2==null)
      carLeg2=carLeg1;
    // Update the inward leg first unless the outward leg moves to an earlier start
    boolean updateLeg2First = true;
    // The order matters because the two legs are sent as separate updates in one batch. If the
    // outward leg is unknown locally, the inward leg still goes first.
    ModelRideIntent leg1 = findRideIntentById(outwardLegId);
    if (leg1!=null)
    {
      // Compares the new earliest start with the stored earliestDeparture in milliseconds.
      // earliestLeg1 must not be null when the outward leg is known. For example, moving the
      // outward start from 08:00 to 07:30 sends the outward update first.
      if (earliestLeg1.getTimeInMillis()<leg1.earliestDeparture)
        updateLeg2First=false;
    }

    JSONObject p;
    getModel();
    ModelBatchResponse batchResponse = (ModelBatchResponse)onServerResponse.getResponse();
    if (recurrenceRRULE==null)
    {
      JSONObject data=new JSONObject();
      data.put("id", counter++);
      // Both legs send null as the RRULE here, so each becomes a plain Intent update.
      p = ModelRideIntent.getParams(outwardLegId, 
          subjectLeg1,
          originIsPOILeg1?originShortNameLeg1:null,
          originIsPOILeg1?null:originLocationLeg1.address,
          originIsPOILeg1?null:originLocationLeg1.comment,
          originIsPOILeg1?null:originLocationLeg1.latitude,
          originIsPOILeg1?null:originLocationLeg1.longitude,
          destinationIsPOILeg1?destinationShortNameLeg1:null,
          destinationIsPOILeg1?null:destinationLocationLeg1.address,
          destinationIsPOILeg1?null:destinationLocationLeg1.comment,
          destinationIsPOILeg1?null:destinationLocationLeg1.latitude,
          destinationIsPOILeg1?null:destinationLocationLeg1.longitude,
          earliestLeg1, 
          latestLeg1, 
          null,
          null,
          null,
          externalUserID,
          campaignId);
      ModelRideIntent.addGenericIntentParameters(
          p,true,recurrenceRRULE,
          anyRoute,roleLeg1,acceptedGenderLeg1,acceptedHabitLeg1,
          acceptsPayment, claimPayment, maxDetourTimeLeg1, 
          minSharedDurationPercentageLeg1, businessTrip, 
          poolCar, lightSequence, maxFreeSeatsLeg1,
          carLeg1);
      data.put("service","Intent");
      data.put("method", "update");
      data.put("params", p);
      
      JSONObject data2=new JSONObject();
      data2.put("id", counter++);
      p = ModelRideIntent.getParams(inwardLegId, 
          subjectLeg2,
          originIsPOILeg2?originShortNameLeg2:null,
          originIsPOILeg2?null:originLocationLeg2.address,
          originIsPOILeg2?null:originLocationLeg2.comment,
          originIsPOILeg2?null:originLocationLeg2.latitude,
          originIsPOILeg2?null:originLocationLeg2.longitude,
          destinationIsPOILeg2?destinationShortNameLeg2:null,
          destinationIsPOILeg2?null:destinationLocationLeg2.address,
          destinationIsPOILeg2?null:destinationLocationLeg2.comment,
          destinationIsPOILeg2?null:destinationLocationLeg2.latitude,
          destinationIsPOILeg2?null:destinationLocationLeg2.longitude,
          earliestLeg2, 
          latestLeg2, 
          null,
          null,
          null,
          externalUserID,
          campaignId);
      ModelRideIntent.addGenericIntentParameters(
          p,true,recurrenceRRULE,
          anyRoute,roleLeg2,acceptedGenderLeg2,acceptedHabitLeg2,
          acceptsPayment, claimPayment, maxDetourTimeLeg2, 
          minSharedDurationPercentageLeg2, businessTrip, 
          poolCar, lightSequence, maxFreeSeatsLeg2,
          carLeg2);
      data2.put("service","Intent");
      data2.put("method", "update");
      data2.put("params", p);
      // The batch ids 0 and 1 stay bound to outward and inward, whichever order they are sent in.
      if (updateLeg2First)
      {
        params.add(data2);
        params.add(data);
      }
      else
      {
        params.add(data);
        params.add(data2);
      }

      ModelObjectResponse intentResponse = new ModelObjectResponse<ModelRideIntent>(ModelRideIntent.class);
      ModelObjectArrayResponse<ModelRideIntent> recurringIntentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
      ModelObjectArrayResponse<ModelRideIntent> intentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
      batchResponse.addResponses(intentResponse, recurringIntentsResponse, intentsResponse);
    }
    else
    {
      // The recurring case sends one Recurrence.updateSequence request that carries both legs, not
      // two updates.
      JSONObject data=new JSONObject();
      data.put("id", counter++);
      long leg1Id=outwardLegId;
      long leg2Id = inwardLegId;
      if (recurrenceRRULE!=null)
      {
        // Each leg is addressed through its recurring intent when the local model knows one.
        // Otherwise its own id is kept.
        ModelRideIntent ri = findRideIntentById(outwardLegId);
        if (ri!=null && ri.recurringIntentId!=null)
          leg1Id=ri.recurringIntentId;
        ri = findRideIntentById(inwardLegId);
        if (ri!=null && ri.recurringIntentId!=null)
          leg2Id=ri.recurringIntentId;
      }
      p = ModelRideIntent.getParams(leg1Id, 
          subjectLeg1,
          originIsPOILeg1?originShortNameLeg1:null,
          originIsPOILeg1?null:originLocationLeg1.address,
          originIsPOILeg1?null:originLocationLeg1.comment,
          originIsPOILeg1?null:originLocationLeg1.latitude,
          originIsPOILeg1?null:originLocationLeg1.longitude,
          destinationIsPOILeg1?destinationShortNameLeg1:null,
          destinationIsPOILeg1?null:destinationLocationLeg1.address,
          destinationIsPOILeg1?null:destinationLocationLeg1.comment,
          destinationIsPOILeg1?null:destinationLocationLeg1.latitude,
          destinationIsPOILeg1?null:destinationLocationLeg1.longitude,
          earliestLeg1, 
          latestLeg1, 
          null,
          null,
          leg2Id,
          subjectLeg2,
          originIsPOILeg2?originShortNameLeg2:null,
          originIsPOILeg2?null:originLocationLeg2.address,
          originIsPOILeg2?null:originLocationLeg2.comment,
          originIsPOILeg2?null:originLocationLeg2.latitude,
          originIsPOILeg2?null:originLocationLeg2.longitude,
          destinationIsPOILeg2?destinationShortNameLeg2:null,
          destinationIsPOILeg2?null:destinationLocationLeg2.address,
          destinationIsPOILeg2?null:destinationLocationLeg2.comment,
          destinationIsPOILeg2?null:destinationLocationLeg2.latitude,
          destinationIsPOILeg2?null:destinationLocationLeg2.longitude,
          earliestLeg2, 
          latestLeg2, 
          null,
          null,
          recurrenceRRULE,
          externalUserID,
          campaignId);
      // Role, gender, smoker habit, seats, detour, shared duration and car are taken from the
      // outward leg only. The leg-2 values for these are not sent in this path.
      ModelRideIntent.addGenericIntentParameters(
          p,true,recurrenceRRULE,
          anyRoute,roleLeg1,acceptedGenderLeg1,acceptedHabitLeg1,
          acceptsPayment, claimPayment, maxDetourTimeLeg1, 
          minSharedDurationPercentageLeg1, businessTrip, 
          poolCar, lightSequence, maxFreeSeatsLeg1,
          carLeg1);
      data.put("service","Recurrence");
      data.put("method", "updateSequence");
      data.put("params", p);
      params.add(data);

      ModelObjectArrayResponse<ModelRideIntent> recurringIntentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
      ModelObjectArrayResponse<ModelRideIntent> intentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
      batchResponse.addResponses(recurringIntentsResponse, intentsResponse);
    }

    addIntentRefreshRequests(params);

    new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE).execute(params.toArray(new JSONObject[params.size()]));
  }

  /**
   * Log out the current user asynchronously
   */
  public synchronized void asyncLogout(DataAccessor.OnServerTaskCompleted onServerResponse)
  {
    // Logout does not require authentication and is the only request here that also passes the
    // DataAccessor.
    ServerTask task = new ServerTask(getDataAccessor(), onServerResponse, serverRequestID.getAndIncrement(), "Authentication", "logout", null, DataAccessor.AuthenticationRequired.FALSE, DataAccessor.IsUpdate.FALSE);
    task.execute();
  }
  
  /**
   * Update a contact asynchronously
   * 
   * @param contactId id of the contact to update
   * @param details contact details to store
   */
  public synchronized void asyncUpdateContact(long contactId, String details, DataAccessor.OnServerTaskCompleted onServerResponse)
  {
    // Contact id and details are sent in this order.
    ServerTask task = new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Contact", "update", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE);
    task.execute(contactId, details);
  }

  /**
   * Accept gamification partials
   * The batch response receives a ModelUser response per partial.
   */
  public synchronized void asyncAcceptGamificationPartials(List<C.GamificationPartialType> types, DataAccessor.OnServerTaskCompleted<ModelBatchResponse> onServerResponse) throws JSONException
  {
    List<JSONObject> params=new ArrayList<JSONObject>();
    long counter=0;
    ModelBatchResponse batchResponse = (ModelBatchResponse)onServerResponse.getResponse();
    // The username is read once and used for every entry in the batch.
    String user = AppGlobal._security.getTwoGoUsername();

    // Each type adds one request with its own batch id and one ModelUser slot, both in list order.
    // An empty list sends a batch with no requests.
    for (C.GamificationPartialType type: types)
    {
      JSONObject readLegData=new JSONObject();
      readLegData.put("id", counter++);
      readLegData.put("service","Gamification");
      readLegData.put("method","acceptPartial");
      readLegData.put("params",JSONHelper.getJSONArray(user, type.name()));
      params.add(readLegData);
      ModelObjectResponse userResponse = new ModelObjectResponse<ModelUser>(ModelUser.class);
      batchResponse.addResponses(userResponse);
    }
    
    // Accepting partials is marked as an update, so it runs like the other write requests.
    ServerTask task = new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE);
    task.execute(params.toArray(new JSONObject[params.size()]));
  }

  /**
   * Revoke gamification partials
   * The batch response receives a ModelUser response per partial.
   */
  public synchronized void asyncRevokeGamificationPartials(List<C.GamificationPartialType> types, DataAccessor.OnServerTaskCompleted<ModelBatchResponse> onServerResponse) throws JSONException
  {
    List<JSONObject> params=new ArrayList<JSONObject>();
    long counter=0;
    ModelBatchResponse batchResponse = (ModelBatchResponse)onServerResponse.getResponse();
    
    // The username is read once and used for every entry in the batch.
    String user = AppGlobal._security.getTwoGoUsername();
    // Each type adds one request with its own batch id and one ModelUser slot, both in list order.
    // An empty list sends a batch with no requests.
    for (C.GamificationPartialType type: types)
    {
      JSONObject readLegData=new JSONObject();
      readLegData.put("id", counter++);
      readLegData.put("service","Gamification");
      readLegData.put("method","revokePartial");
      readLegData.put("params",JSONHelper.getJSONArray(user, type.name()));
      params.add(readLegData);
      ModelObjectResponse userResponse = new ModelObjectResponse<ModelUser>(ModelUser.class);
      batchResponse.addResponses(userResponse);
    }
    
    ServerTask task = new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE);
    task.execute(params.toArray(new JSONObject[params.size()]));
  }

}
