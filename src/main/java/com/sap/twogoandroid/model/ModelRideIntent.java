/*
 * Holds one ride request (an intent) with its time window, its two endpoints and, once matched,
 * the trip and ride built from it, and builds the JSON payloads used to query, create or update
 * such requests. Two static attribute templates are passed to initTemplate, and parse reads a JSON
 * object key by key, resolving each key through getAttribute and filling the fields. When a trip
 * is parsed it also creates the ride and adds it to the model. The time and status queries all use
 * the trip's times when a trip is present and the requested window otherwise. The
 * getParms/getParams builders layer on one another, and getParams(CreateRideState) ends by calling
 * addGenericIntentParameters.
 */
package com.sap.twogoandroid.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.JsonReader;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.misc.CalendarUtil;
import com.sap.android.util.misc.DateUtil;
import com.sap.android.util.misc.TextUtil;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.CreateRideState;
import com.sap.twogoandroid.misc.Misc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances sort by earliestDeparture but are equal by id, so two distinct intents with the same
 * departure compare as 0 while not being equal.
 */
public class ModelRideIntent extends AbstractModelPersistentObject implements
		Comparable<ModelRideIntent> {
	private static final long serialVersionUID = 1L;

	public String subject;
	/**
	 * Millisecond timestamps, because isInPast and isEditable compare them with
	 * System.currentTimeMillis; validate treats 0 as unset.
	 */
	public long earliestDeparture;
	public long latestArrival;
	/**
	 * Stays -1 unless the JSON carries the continuouslySuccessor attribute.
	 */
	public long sequenceNext = -1; // continuously_successor
	/**
	 * -1 until parse reads the modified attribute.
	 */
	public long modified = -1;

	public ModelLocation origin;
	public ModelLocation destination;
	public boolean isOriginPOI;
	public boolean isDestinationPOI;
	public String originShortName;
	public String destinationShortName;
	/**
	 * Stays DriverOrPassenger unless parse finds settings, whose role then replaces it.
	 */
	public C.ROLE role = C.ROLE.DriverOrPassenger;
	/**
	 * A non-null trip is what isMatched tests, and it switches every time query from the requested
	 * window to the trip's own times.
	 */
	public ModelTrip trip;
	public boolean isUpdating = false;

	public ModelRide ride;
	public ModelRideIntentSettings settings = null;
	public ModelRoute route = null;
	/**
	 * Set by parse to the wall-clock time of parsing; instances from getNewInstance keep -1.
	 */
	public long loadedAt = -1;
	/**
	 * parse appends to this list in place rather than replacing it.
	 */
	public List<String> invitees = new ArrayList<String>();
	public String inviteUrl;
	/**
	 * parse fills it with the intent's own id when an rrule is present and no recurringIntentId
	 * was sent, so getRecurringIntent can find the recurrence.
	 */
	public Long recurringIntentId = null;
	public String rrule = null;
	public ModelUser user;
	public ArrayList<ModelCommunity> groups;

    public ArrayList<ModelMatchFinderProposal> matchFinderProposals = new ArrayList<ModelMatchFinderProposal>();
    public ArrayList<ModelTrip> transitRoutingTrips = new ArrayList<ModelTrip>();

    // campaign data
    public String externalUserID = null;
    public Long campaignId = null;

	/**
	 * Boxed so that a missing or null JSON value stays null instead of false; isMatched does not
	 * read this field.
	 */
	public Boolean fullyMatched;
	public Boolean matched;
	public Long sequenceId;
	public Integer sequenceLen;
	public Integer sequenceNr;
	/**
	 * Only parse keeps this in step with earliestDeparture; assigning earliestDeparture directly
	 * leaves it unchanged.
	 */
	public Calendar calEarliestDeparture;
	public String descriptionText = null;
	public String actionText = null;

	public ModelIntentSequence sequence = null;

    public boolean isPostedIntent  = false;

	static {
		// The attribute list for the "RideIntent" name; parse handles these attributes in its
		// switch.
		initTemplate(
				ModelRideIntent.class,
				"RideIntent",
				new Attribute[] {
				Attribute.id,
				Attribute.modified,
				Attribute.subject,
				Attribute.earliestDeparture,
				Attribute.latestArrival,
				Attribute.setting,
				Attribute.inviteUrl,
				Attribute.invitees,
				Attribute.continuouslySuccessor,
				Attribute.origin,
				Attribute.destination,
				Attribute.route,
				Attribute.recurringIntentId,
				Attribute.rrule,
                Attribute.externalUserId,
                Attribute.campaignId,
				Attribute.sequenceLen,
				Attribute.sequenceNr,
				Attribute.sequenceId,
				Attribute.trip,
				Attribute.user,
				Attribute.groups,
				Attribute.fullyMatched,
				Attribute.matched,
				Attribute.descriptionText,
				Attribute.actionText});
		// The "RecurringIntent" list is the same minus user, groups, fullyMatched, matched,
		// descriptionText and actionText.
		initTemplate(
				ModelRideIntent.class,
				"RecurringIntent",
				new Attribute[] {
				Attribute.id,
				Attribute.modified,
				Attribute.subject,
				Attribute.earliestDeparture,
				Attribute.latestArrival,
				Attribute.setting,
				Attribute.inviteUrl,
				Attribute.invitees,
				Attribute.continuouslySuccessor,
				Attribute.origin,
				Attribute.destination,
				Attribute.route,
				Attribute.recurringIntentId,
				Attribute.rrule,
                Attribute.externalUserId,
                Attribute.campaignId,
				Attribute.sequenceLen,
				Attribute.sequenceNr,
				Attribute.sequenceId,
				Attribute.trip});
	}

	/**
	 * Private, so instances come only from getNewInstance or parse.
	 */
	private ModelRideIntent() {
	}

	public static ModelRideIntent getNewInstance() {
		return new ModelRideIntent();
	}
	
	/**
	 * Consumes exactly one JSON object from the reader and returns a new intent, or null when the
	 * reader is null; nested objects are parsed through JSONHelper with the same model.
	 */
	public static ModelRideIntent parse(JsonReader reader, Model model)
			throws IOException {
		if (reader == null)
			return null;

		ModelRideIntent intent = new ModelRideIntent();
		// Records when this copy was read.
		intent.loadedAt = System.currentTimeMillis();

		// The user and cars feed ModelRide.createModelRide in the trip case; with a null model
		// both are null.
		ModelUser modelUser = (model != null ? model.getUser() : null);
		List<ModelCar> modelCars = (model != null ? model.cars : null);

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();

			// Any attribute without a case here reaches the default branch and is skipped with
			// skipValue, which keeps the reader positioned at the next name.
			Attribute attribute = getAttribute(name);
			switch (attribute) {
			case id:
				intent.id = JSONHelper.optLong(reader, -1L);
				break;

			case modified:
				intent.modified = Model.parseTime(reader, false);
				break;

			case subject:
				// A missing or null subject falls back to the app's localized ride subject string.
				intent.subject = JSONHelper.optString(reader, AppGlobal._context.getString(R.string.ride_subject));
				break;

			case earliestDeparture:
				// The calendar copy is built right away so that calEarliestDeparture always
				// matches the parsed value.
				intent.earliestDeparture = Model.parseTime(reader, true);
				intent.calEarliestDeparture = CalendarUtil
						.getCalendar(intent.earliestDeparture);
				break;

			case latestArrival:
				intent.latestArrival = Model.parseTime(reader, true);
				break;

			case setting:
				intent.settings = JSONHelper.optJSONObject(reader, model,
						ModelRideIntentSettings.class, null);
				// When settings are absent or null, role keeps its default.
				if (intent.settings != null)
					intent.role = intent.settings.role;
				break;

			case inviteUrl:
				// invitees and inviteUrl are independent; an absent URL stays null.
				intent.inviteUrl = JSONHelper.optString(reader, null);
				break;

			case invitees:
				JSONHelper.optJSONArrayFillStrings(reader, intent.invitees);
				break;

			case user:
				intent.user = JSONHelper.optJSONObject(reader, model,
						ModelUser.class, null);
				break;

			case groups:
				intent.groups = JSONHelper.optJSONArray(reader, model,
						ModelCommunity.class, null);
				break;

			case fullyMatched:
				intent.fullyMatched = JSONHelper.optBoolean(reader, null);
				break;

			case matched:
				intent.matched = JSONHelper.optBoolean(reader, null);
				break;

			case descriptionText:
				intent.descriptionText = JSONHelper.optString(reader, null);
				break;

			case actionText:
				intent.actionText = JSONHelper.optString(reader, null);
				break;

			case continuouslySuccessor:
				intent.sequenceNext = JSONHelper.optLong(reader, -1L);
				break;

			// Endpoints arrive as POI objects; only their short name, location and POI flag are
			// kept, and a null POI leaves all three untouched.
			case origin: {
				ModelPOI poi = JSONHelper.optJSONObject(reader, model,
						ModelPOI.class, null);
				if (poi != null) {
					intent.originShortName = poi.shortName;
					intent.origin = poi.location;
					intent.isOriginPOI = poi.isPOI;
				}
				break;
			}

			case destination: {
				ModelPOI poi = JSONHelper.optJSONObject(reader, model,
						ModelPOI.class, null);
				if (poi != null) {
					intent.destinationShortName = poi.shortName;
					intent.destination = poi.location;
					intent.isDestinationPOI = poi.isPOI;
				}
				break;
			}

			case route:
				intent.route = JSONHelper.optJSONObject(reader, model,
						ModelRoute.class, null);
				break;

			case trip:
				intent.trip = JSONHelper.optJSONObject(reader, model,
						ModelTrip.class, null);
				// The ride is built while parsing is still running, so attributes that follow trip
				// in the stream are not yet set on the intent passed here.
				intent.ride = ModelRide.createModelRide(model, modelUser,
						modelCars, intent, intent.trip);
				// Registers the new ride with the model so it can be found alongside the intent.
				addModelObject(model, intent.ride);
				break;

			case recurringIntentId:
				intent.recurringIntentId = JSONHelper.optLong(reader, null);
				break;

			case rrule:
				intent.rrule = JSONHelper.optString(reader, null);
				break;
				
			case externalUserId:
				intent.externalUserID = JSONHelper.optString(reader, null);
				break;
				
			case campaignId:
				intent.campaignId = JSONHelper.optLong(reader, null);
				break;

			case sequenceId:
				intent.sequenceId = JSONHelper.optLong(reader, null);
				break;

			case sequenceLen:
				intent.sequenceLen = JSONHelper.optInt(reader, null);
				break;

			case sequenceNr:
				intent.sequenceNr = JSONHelper.optInt(reader, null);
				break;

			default:
				reader.skipValue();
			}

			// Checked after every attribute, so the rule applies whichever of rrule and id arrives
			// first, and only while recurringIntentId is still null.
			if (intent.rrule != null && intent.recurringIntentId == null)
				intent.recurringIntentId = intent.id;
		}
		reader.endObject();

		// Non-POI endpoints without a sent short name get one computed relative to the other
		// endpoint; this dereferences origin and destination, so both must have been parsed by
		// now.
		if (!intent.isOriginPOI && intent.originShortName == null)
			intent.originShortName = intent.origin
					.getShortName(intent.destination);

		if (!intent.isDestinationPOI && intent.destinationShortName == null)
			intent.destinationShortName = intent.destination.getShortName(intent.origin);

		return intent;
	}

	/**
	 * Appends one {latitude, longitude} object taken from the location to the caller's array.
	 */
	static public void addRealtimeLocation(JSONArray realtimeLocations, ModelLocation modelLocation) throws JSONException {
		JSONObject location = new JSONObject();
		location.put("latitude", modelLocation.latitude);
		location.put("longitude", modelLocation.longitude);
		realtimeLocations.put(location);
	}
	
	/**
	 * Appends the framed, encoded form of the drawable to the caller's array.
	 */
	static public void addImage(Context context, JSONArray images, Drawable d) {
		images.put(Misc.getEncodedImageWithFrame(context, d));
	}

	/**
	 * Logs the intent and both endpoints between begin and end markers; origin and destination
	 * must be non-null.
	 */
	public void log() {
		Logger.d(getClass(), ">>> begin");
		Logger.d(getClass(), this.toString());
		this.origin.log();
		this.destination.log();
		Logger.d(getClass(), "<<< end");
	}
	
	public String getShortNameOrig() {
		return originShortName;
	}
	public String getShortNameDest() {
		return destinationShortName;
	}
	public boolean isOriginPOI() {
		return isOriginPOI;
	}
	public boolean isDestinationPOI() {
		return isDestinationPOI;
	}

	/**
	 * Matching is judged only by the presence of a trip, not by the matched or fullyMatched flags.
	 */
	public boolean isMatched() {
		return this.trip != null;
	}

	/**
	 * A matched intent defers to its trip; an unmatched one is past once latestArrival is before
	 * now.
	 */
	public boolean isInPast() {
		return isMatched() ? trip.isInPast() : latestArrival < System.currentTimeMillis();
	}
	
	/**
	 * True when the given day touches the ride, using trip times if matched and the requested
	 * window otherwise.
	 */
	public boolean isRelevantForDate(Calendar day) {
		boolean isRelevant = false;
		if (isMatched()) {
			Calendar depCal = CalendarUtil.getCalendar(trip.getDepartureTime());
			isRelevant = CalendarUtil.isSameDay(depCal, day);
			if(!isRelevant)
			{
				// Moving the arrival back 1 ms makes a trip that ends exactly at midnight count
				// only for the previous day; for example, an arrival at 00:00 on the 5th becomes
				// 23:59:59.999 on the 4th.
				Calendar arrivCal = CalendarUtil.getCalendar(trip.getArrivalTime());
				arrivCal.add(Calendar.MILLISECOND, -1);
				isRelevant = CalendarUtil.isSameDay(arrivCal,day);
			}
		} else {
			// The unmatched case tests the half-open range from the start of the departure day to
			// the start of the day after the last day touched by latestArrival.
			long dayTicksEarliest = CalendarUtil
					.putToBeginningOfDay(CalendarUtil.getCalendar(earliestDeparture))
					.getTimeInMillis();
			Calendar latestArrDay = CalendarUtil.getCalendar(latestArrival);
			// Example: latestArrival at 00:00 on the 5th gives 23:59:59.999 on the 4th, then
			// 23:59:59.999 on the 5th, then 00:00 on the 5th. With a departure on the 4th, only
			// instants on the 4th pass the check.
			latestArrDay.add(Calendar.MILLISECOND, -1);
			latestArrDay.add(Calendar.DAY_OF_MONTH, 1);
			CalendarUtil.putToBeginningOfDay(latestArrDay);
			long dayTicksLatest = latestArrDay.getTimeInMillis();
			// The exact instant in day is compared, so any time within a covered day qualifies.
			long dayTicks = day.getTimeInMillis();
			isRelevant = dayTicks >= dayTicksEarliest
					&& dayTicks < dayTicksLatest;
		}

		return isRelevant;
	}

	/**
	 * Returns the origin first, then the trip's waypoints, or the route's waypoints when there is
	 * no trip, then the destination; origin and destination must be non-null.
	 */
	public List<ModelWayPoint> getWaypointsForMap() {
		List<ModelWayPoint> waypoints = new ArrayList<ModelWayPoint>();

		// origin
		ModelWayPoint startWaypoint = origin.toWayPoint();
		startWaypoint.type = ModelWayPoint.Type.origin;
		waypoints.add(startWaypoint);

		// destination
		ModelWayPoint endWaypoint = destination.toWayPoint();
		endWaypoint.type = ModelWayPoint.Type.destination;
		// A trip takes precedence over the route, and only a trip supplies transport types for the
		// two endpoints.
		if (trip != null) {
			startWaypoint.transportType = trip.getOriginTransportType();
			waypoints.addAll(trip.getWaypointsForMap());
			endWaypoint.transportType = trip.getDestinationTransportType();
		} else if (route != null) {
			waypoints.addAll(route.waypoints);
		}
		waypoints.add(endWaypoint);

		return waypoints;
	}

	/**
	 * A matched intent can be edited until its trip departs; an unmatched one can be edited until
	 * the end of its window.
	 */
	public boolean isEditable() {
		if (isMatched())
			return trip.getDepartureTime() > System.currentTimeMillis();
		else
			return latestArrival > System.currentTimeMillis();
	}

	/**
	 * Throws a RuntimeException at the first failing rule: a non-empty subject, both times
	 * non-zero with departure not after arrival, both endpoints present, and endpoints not
	 * considered the same place.
	 */
	public void validate() {
		if (subject == null || subject.length() == 0)
			throw new RuntimeException("Intent without subject is not valid");
		if (earliestDeparture == 0 || latestArrival == 0
				|| earliestDeparture > latestArrival)
			throw new RuntimeException(
					"Intent without proper time window is not valid");
		if (origin == null)
			throw new RuntimeException(
					"Intent without proper and fully qualified origin is not valid");
		if (destination == null)
			throw new RuntimeException(
					"Intent without proper and fully qualified destination is not valid");
		if (origin.isConsideredSameLocation(destination))
			throw new RuntimeException(
					"Intent with identical origin and destination is not valid");
	}

	/**
	 * getDepartureTime and getArrivalTime are what isOverlapping compares, so a matched intent
	 * overlaps by its trip times.
	 */
	public long getDepartureTime() {
		return isMatched() ? trip.getDepartureTime() : earliestDeparture;
	}

	public long getArrivalTime() {
		return isMatched() ? trip.getArrivalTime() : latestArrival;
	}

	/**
	 * Treats both spans as half-open, so touching spans do not overlap: 8:00–9:00 against
	 * 9:00–10:00 gives intentDeparture >= thisArrival, which returns false.
	 */
	public boolean isOverlapping(ModelRideIntent intent) {
		long thisDeparture = getDepartureTime();
		long thisArrival = getArrivalTime();
		long intentDeparture = intent.getDepartureTime();
		long intentArrival = intent.getArrivalTime();
		return !(intentArrival <= thisDeparture || intentDeparture >= thisArrival);
	}

	/**
	 * Shows id and successor id with the subject and the requested window, even for matched
	 * intents.
	 */
	public String toString() {
		return "Intent [" + id + "/" + sequenceNext + "] (\"" + subject + "\" "
				+ DateUtil.getInstance().textifyDate(earliestDeparture)
				+ "-"
				+ DateUtil.getInstance().textifyDate(latestArrival) + ")";
	}

	/**
	 * Driver and Passenger give their own wordified name; DriverOrPassenger joins both with " or
	 * "; any other role throws IllegalArgumentException.
	 */
	public static String toString(C.ROLE role) {
		String text = null;
		switch (role) {
		case Driver:
		case Passenger:
			text = TextUtil.wordifyEnum(role);
			break;

		case DriverOrPassenger:
			text = TextUtil.wordifyEnum(C.ROLE.Driver) + " or "
					+ TextUtil.wordifyEnum(C.ROLE.Passenger);
			break;

		default:
			throw new IllegalArgumentException("Role " + role.name()
					+ " not supported");
		}
		return text;
	}

	/**
	 * Identity is the server id alone, and the class must match exactly, so subclasses never equal
	 * this class.
	 */
	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == this.getClass()
				&& this.id == ((ModelRideIntent) other).id;
	}

	/**
	 * Hashes the same id that equals compares, keeping the two consistent.
	 */
	@Override
	public int hashCode() {
		return ((Long) this.id).hashCode();
	}

	/**
	 * Orders by earliestDeparture only, so the order is stable for sorting lists of intents by
	 * requested start.
	 */
	@Override
	public int compareTo(ModelRideIntent another) {
		return this.earliestDeparture == another.earliestDeparture ? 0
				: (this.earliestDeparture < another.earliestDeparture ? -1 : 1);
	}

	/**
	 * This and the next two checks are always false without a trip and otherwise delegate to it.
	 */
	public boolean isTimeOkToShareOwnLocation() {
		return trip != null ? trip.isTimeOkToShareOwnLocation() : false;
	}

	public boolean isTimeOkToShowOtherLocations() {
		return trip != null ? trip.isTimeOkToShowOtherLocations() : false;
	}

	public boolean isActiveWithinXMinutes(int minutes) {
		return trip != null ? trip.isActiveWithinXMinutes(minutes) : false;
	}

	/**
	 * Looks the recurrence up through the content provider only when recurringIntentId is set;
	 * otherwise returns null without a lookup.
	 */
	public ModelRideIntent getRecurringIntent(ContentProvider contentProvider) {
		return this.recurringIntentId != null ? contentProvider
				.findRecurrenceById(this.recurringIntentId) : null;
	}

	/**
	 * Builds the recurrence description from the recurring intent's rrule; null when there is no
	 * recurring intent.
	 */
	public ModelRecurrence getRecurrenceModel(ContentProvider contentProvider) {
		ModelRideIntent recurringIntent = getRecurringIntent(contentProvider);
		return recurringIntent != null ? ModelRecurrence
				.getRecurrenceModel(recurringIntent.rrule) : null;
	}

	/**
	 * Same as the interval form with both interval bounds null.
	 */
	public static JSONObject getParms(String logonName){
		return(getParms(logonName, null, null));
	}
	
	/**
	 * Every builder here wraps a JSONException into a RuntimeException, so callers need no
	 * checked-exception handling.
	 */
	public static JSONObject getParms(String logonName, Calendar startInterval, Calendar endInterval){
		try {
			JSONObject result = new JSONObject();
			
			JSONHelper.putValue(result, "logonName", logonName);
			JSONHelper.putValue(result, "startInterval", startInterval);
			JSONHelper.putValue(result, "endInterval", endInterval);
			
			return(result);
		} catch (JSONException jsonEx) {
			throw new RuntimeException(jsonEx);
		}
	}
	
	/**
	 * Starts from getParms(id), which writes the id under "intentId" because no rrule is given,
	 * then adds the timestamp and coordinates.
	 */
	public static JSONObject getParms(Long id, Calendar timestamp, Double latitude, Double longitude){
		try {
			JSONObject result = getParms(id);
			
			JSONHelper.putValue(result, "realtimePosCreated", timestamp);
			JSONHelper.putValue(result, "lat", latitude);
			JSONHelper.putValue(result, "lon", longitude);
			
			return(result);
		} catch (JSONException jsonEx) {
			throw new RuntimeException(jsonEx);
		}
	}
	
	public static JSONObject getParms(Long id){
		return(getParms(id, null));
	}
	
	/**
	 * The rrule is used only to pick the key: null writes "intentId", anything else writes
	 * "recurrenceId"; the rrule itself is not written.
	 */
	public static JSONObject getParms(Long id, String rrule){
		try {
			JSONObject result = new JSONObject();
			
			if(rrule == null)
				JSONHelper.putValue(result, "intentId", id);
			else
				JSONHelper.putValue(result, "recurrenceId", id);
				
			return(result);
		} catch (JSONException jsonEx) {
			throw new RuntimeException(jsonEx);
		}
	}
	
	/**
	 * Payload for a single intent; the id key comes from getParms(id, rrule), and the rrule itself
	 * is written later by addGenericIntentParameters.
	 */
	public static JSONObject getParams(Long id, String subject, String shortNameOrig, String addressOrig, String commentOrig, Double latitudeOrig, Double longitudeOrig, String shortNameDest, String addressDest, String commentDest, Double latitudeDest, Double longitudeDest, Calendar earliestDeparture, Calendar latestArrival, String externalRouteId, String waypoints, String rrule, String externalUserId, Long campaignId){
		try {
			JSONObject result = getParms(id, rrule);
			
			JSONHelper.putValue(result, "subject", subject);
			JSONHelper.putValue(result, "originShortName", shortNameOrig);
			JSONHelper.putValue(result, "originAddressLabel", addressOrig);
			JSONHelper.putValue(result, "originAddressComment", commentOrig);
			JSONHelper.putValue(result, "originLatitude", latitudeOrig);
			JSONHelper.putValue(result, "originLongitude", longitudeOrig);
			JSONHelper.putValue(result, "destinationShortName", shortNameDest);
			JSONHelper.putValue(result, "destinationAddressLabel", addressDest);
			JSONHelper.putValue(result, "destinationAddressComment", commentDest);
			JSONHelper.putValue(result, "destinationLatitude", latitudeDest);
			JSONHelper.putValue(result, "destinationLongitude", longitudeDest);
			JSONHelper.putValue(result, "earliestDeparture", earliestDeparture);
			JSONHelper.putValue(result, "latestArrival", latestArrival);
			JSONHelper.putValue(result, "externalRouteId", externalRouteId);
			JSONHelper.putValue(result, "waypoints", waypoints);
			JSONHelper.putValue(result, "externalUserId", externalUserId);
			JSONHelper.putValue(result, "campaignId", campaignId);

			return(result);
		} catch (JSONException jsonEx) {
			throw new RuntimeException(jsonEx);
		}
	}
	
    /**
     * Round-trip payload: the same fields as the single form, suffixed 1 for the outbound leg and
     * 2 for the return leg, plus unsuffixed campaign fields.
     */
    public static JSONObject getParams(Long id1, String subject1, String shortNameOrig1, String addressOrig1, String commentOrig1, Double latitudeOrig1, Double longitudeOrig1, String shortNameDest1, String addressDest1, String commentDest1, Double latitudeDest1, Double longitudeDest1, Calendar earliestDeparture1, Calendar latestArrival1, String externalRouteId1, String waypoints1
	, Long id2, String subject2, String shortNameOrig2, String addressOrig2, String commentOrig2, Double latitudeOrig2, Double longitudeOrig2, String shortNameDest2, String addressDest2, String commentDest2, Double latitudeDest2, Double longitudeDest2, Calendar earliestDeparture2, Calendar latestArrival2, String externalRouteId2, String waypoints2
	, String rrule, String externalUserId, Long campaignId
    ){
		try {
			JSONObject result = new JSONObject();
			
			// As in getParms(id, rrule), the rrule decides between intent and recurrence id keys,
			// separately for each leg.
			if(rrule == null)
				JSONHelper.putValue(result, "intentId1", id1);
			else
				JSONHelper.putValue(result, "recurrenceId1", id1);
			
			JSONHelper.putValue(result, "subject1", subject1);
			JSONHelper.putValue(result, "originShortName1", shortNameOrig1);
			JSONHelper.putValue(result, "originAddressLabel1", addressOrig1);
			JSONHelper.putValue(result, "originAddressComment1", commentOrig1);
			JSONHelper.putValue(result, "originLatitude1", latitudeOrig1);
			JSONHelper.putValue(result, "originLongitude1", longitudeOrig1);
			JSONHelper.putValue(result, "destinationShortName1", shortNameDest1);
			JSONHelper.putValue(result, "destinationAddressLabel1", addressDest1);
			JSONHelper.putValue(result, "destinationAddressComment1", commentDest1);
			JSONHelper.putValue(result, "destinationLatitude1", latitudeDest1);
			JSONHelper.putValue(result, "destinationLongitude1", longitudeDest1);
			JSONHelper.putValue(result, "earliestDeparture1", earliestDeparture1);
			JSONHelper.putValue(result, "latestArrival1", latestArrival1);
			JSONHelper.putValue(result, "externalRouteId1", externalRouteId1);
			JSONHelper.putValue(result, "waypoints1", waypoints1);

			if(rrule == null)
				JSONHelper.putValue(result, "intentId2", id2);
			else
				JSONHelper.putValue(result, "recurrenceId2", id2);
			
			JSONHelper.putValue(result, "subject2", subject2);
			JSONHelper.putValue(result, "originShortName2", shortNameOrig2);
			JSONHelper.putValue(result, "originAddressLabel2", addressOrig2);
			JSONHelper.putValue(result, "originAddressComment2", commentOrig2);
			JSONHelper.putValue(result, "originLatitude2", latitudeOrig2);
			JSONHelper.putValue(result, "originLongitude2", longitudeOrig2);
			JSONHelper.putValue(result, "destinationShortName2", shortNameDest2);
			JSONHelper.putValue(result, "destinationAddressLabel2", addressDest2);
			JSONHelper.putValue(result, "destinationAddressComment2", commentDest2);
			JSONHelper.putValue(result, "destinationLatitude2", latitudeDest2);
			JSONHelper.putValue(result, "destinationLongitude2", longitudeDest2);
			JSONHelper.putValue(result, "earliestDeparture2", earliestDeparture2);
			JSONHelper.putValue(result, "latestArrival2", latestArrival2);
			JSONHelper.putValue(result, "externalRouteId2", externalRouteId2);
			JSONHelper.putValue(result, "waypoints2", waypoints2);
			
			JSONHelper.putValue(result, "externalUserId", externalUserId);
			JSONHelper.putValue(result, "campaignId", campaignId);

			return(result);
		} catch (JSONException jsonEx) {
			throw new RuntimeException(jsonEx);
		}
	}
    
    /**
     * Builds a create payload from the ride form state; the ids are passed as null, and
     * externalRouteId and waypoints are also passed as null.
     */
    public static JSONObject getParams(CreateRideState createRideState){
	    JSONObject result = new JSONObject();
	    
	    String rrule = createRideState.getRecurrenceRule();
	    // A round trip needs the flag plus a second start and end; otherwise the single-leg
	    // payload is sent even when roundTrip is set.
	    boolean isRoundTrip = createRideState.roundTrip && createRideState.start2 != null && createRideState.getEnd2() != null;
	    if(isRoundTrip){

	    	// A POI endpoint sends only its short name; any other endpoint sends address, comment
	    	// and coordinates with a null short name.
	    	String shortNameOrig1 = createRideState.isOrigin1POI ? createRideState.orig1ShortName : null;
	    	ModelLocation modelLocationOrig1 = createRideState.isOrigin1POI ? null : createRideState.orig1Location;
	    	String addressOrig1 = modelLocationOrig1 != null ? modelLocationOrig1.address : null;
	    	String commentOrig1 = modelLocationOrig1 != null ? modelLocationOrig1.comment : null;
	    	Double latitudeOrig1 = modelLocationOrig1!=null ? modelLocationOrig1.latitude : null;
	    	Double longitudeOrig1 = modelLocationOrig1!=null ? modelLocationOrig1.longitude : null;

	    	String shortNameDest1 = createRideState.isDestination1POI ? createRideState.dest1ShortName : null;
	    	ModelLocation modelLocationDest1 = createRideState.isDestination1POI ? null : createRideState.dest1Location;
	    	String addressDest1 = modelLocationDest1 != null ? modelLocationDest1.address : null;
	    	String commentDest1 = modelLocationDest1 != null ? modelLocationDest1.comment : null;
	    	Double latitudeDest1 = modelLocationDest1!=null ? modelLocationDest1.latitude : null;
	    	Double longitudeDest1 = modelLocationDest1!=null ? modelLocationDest1.longitude : null;
	    	
	    	String shortNameOrig2 = createRideState.isOrigin2POI ? createRideState.orig2ShortName : null;
	    	ModelLocation modelLocationOrig2 = createRideState.isOrigin2POI ? null : createRideState.orig2Location;
	    	String addressOrig2 = modelLocationOrig2 != null ? modelLocationOrig2.address : null;
	    	String commentOrig2 = modelLocationOrig2 != null ? modelLocationOrig2.comment : null;
	    	Double latitudeOrig2 = modelLocationOrig2!=null ? modelLocationOrig2.latitude : null;
	    	Double longitudeOrig2 = modelLocationOrig2!=null ? modelLocationOrig2.longitude : null;

	    	String shortNameDest2 = createRideState.isDestination2POI ? createRideState.dest2ShortName : null;
	    	ModelLocation modelLocationDest2 = createRideState.isDestination2POI ? null : createRideState.dest2Location;
	    	String addressDest2 = modelLocationDest2 != null ? modelLocationDest2.address : null;
	    	String commentDest2 = modelLocationDest2 != null ? modelLocationDest2.comment : null;
	    	Double latitudeDest2 = modelLocationDest2!=null ? modelLocationDest2.latitude : null;
	    	Double longitudeDest2 = modelLocationDest2!=null ? modelLocationDest2.longitude : null;
	    	
			result = getParams(null, createRideState.subject1, shortNameOrig1, addressOrig1, commentOrig1, latitudeOrig1, longitudeOrig1, shortNameDest1, addressDest1, commentDest1, latitudeDest1, longitudeDest1, createRideState.start1, createRideState.getEnd1(), null, null
		    , null, createRideState.subject2, shortNameOrig2, addressOrig2, commentOrig2, latitudeOrig2, longitudeOrig2, shortNameDest2, addressDest2, commentDest2, latitudeDest2, longitudeDest2, createRideState.start2, createRideState.getEnd2(), null, null
		    , rrule, createRideState.externalUserID, createRideState.campaignId);

	    }else{
	    	
	    	String shortNameOrig = createRideState.isOrigin1POI ? createRideState.orig1ShortName : null;
	    	ModelLocation modelLocationOrig = createRideState.isOrigin1POI ? null : createRideState.orig1Location;
	    	String addressOrig = modelLocationOrig != null ? modelLocationOrig.address : null;
	    	String commentOrig = modelLocationOrig != null ? modelLocationOrig.comment : null;
	    	Double latitudeOrig = modelLocationOrig!=null ? modelLocationOrig.latitude : null;
	    	Double longitudeOrig = modelLocationOrig!=null ? modelLocationOrig.longitude : null;

	    	String shortNameDest = createRideState.isDestination1POI ? createRideState.dest1ShortName : null;
	    	ModelLocation modelLocationDest = createRideState.isDestination1POI ? null : createRideState.dest1Location;
	    	String addressDest = modelLocationDest != null ? modelLocationDest.address : null;
	    	String commentDest = modelLocationDest != null ? modelLocationDest.comment : null;
	    	Double latitudeDest = modelLocationDest!=null ? modelLocationDest.latitude : null;
	    	Double longitudeDest = modelLocationDest!=null ? modelLocationDest.longitude : null;
	    	
			result = getParams(null, createRideState.subject1, shortNameOrig, addressOrig, commentOrig, latitudeOrig, longitudeOrig, shortNameDest, addressDest, commentDest, latitudeDest, longitudeDest, createRideState.start1, createRideState.getEnd1(), null, null
		    , rrule, createRideState.externalUserID, createRideState.campaignId);
			
	    }
	    
	    // Matching preferences come from the first leg's settings even for a round trip;
	    // lightSequence is sent only for round trips.
	    Boolean anyRoute = createRideState.anyRoute1,
	    		acceptsPayment = createRideState.acceptsPayment1,
	    		claimPayment = createRideState.claimPayment1,
	    		lightSequence = isRoundTrip ? createRideState.lightSequence : null,
	    		businessTrip = createRideState.businessTrip,
	    		poolCar = createRideState.poolCar;
	    C.ROLE role = createRideState.role1;
	    C.GENDER acceptedGender = createRideState.acceptedGender1;
	    C.SMOKER acceptedHabit = createRideState.acceptedHabit1;
	    Integer maxFreeSeats = createRideState.maxFreeSeats1,
	    		maxDetourInMinutes = createRideState.maxDetourInMinutes1,
	    		minSharedDurationInPercentage = createRideState.minSharedDurationInPercentage1;
	    ModelCar car = createRideState.getCar1();
	    
	    addGenericIntentParameters(result, isRoundTrip, rrule, anyRoute,
				role, acceptedGender, acceptedHabit, acceptsPayment, claimPayment,
				maxDetourInMinutes, minSharedDurationInPercentage, businessTrip,
				poolCar, lightSequence, maxFreeSeats, car);
	    // Invitees are always written, as a JSON array built from all selected friends.
	    try { result.put("invitees", new JSONArray(createRideState.getAllFriends())); } catch (JSONException e) { throw new RuntimeException(e); }
	    
	    return(result);
    }

	/**
	 * Adds the settings shared by single and round-trip payloads to an existing JSON object,
	 * wrapping JSON errors into RuntimeException.
	 */
	public static void addGenericIntentParameters(JSONObject result,
			boolean isRoundTrip, String rrule, Boolean anyRoute,
			C.ROLE role, C.GENDER acceptedGender,
			C.SMOKER acceptedHabit, Boolean acceptsPayment,
			Boolean claimPayment, Integer maxDetourInMinutes,
			Integer minSharedDurationInPercentage, Boolean businessTrip,
			Boolean poolCar, Boolean lightSequence, Integer maxFreeSeats,
			ModelCar car) {
			try{
				
	    JSONHelper.putValue(result, "rrule", rrule);
	    JSONHelper.putValue(result, "anyRoute", anyRoute);
	    JSONHelper.putValue(result, "role", role);
	    JSONHelper.putValue(result, "acceptedGender", acceptedGender);
	    JSONHelper.putValue(result, "acceptedHabit", acceptedHabit);
	    JSONHelper.putValue(result, "acceptsPayment", acceptsPayment);
	    JSONHelper.putValue(result, "claimPayment", claimPayment);
	    JSONHelper.putValue(result, "businessTrip", businessTrip);
	    JSONHelper.putValue(result, "maxDetourMinutes", maxDetourInMinutes);
	    JSONHelper.putValue(result, "minSharedDurationPercentage", minSharedDurationInPercentage);
	    // Non-recurring intents first get poolCarRequest false; a qualifying round trip below
	    // replaces this value.
	    if(rrule == null)
	    	JSONHelper.putValue(result, "poolCarRequest", false);
	    if(isRoundTrip){
	    	// Only a non-recurring round trip with the flexible role sends the real pool-car
	    	// choice; when that choice is true the car is dropped, so no car fields follow.
	    	if(role == C.ROLE.DriverOrPassenger && rrule == null){
	    		JSONHelper.putValue(result, "poolCarRequest", poolCar);
	    		if(poolCar != null && poolCar)
	    			car = null;
	    	}
    		// lightSequence is written only for round trips, even when the value is null.
    		JSONHelper.putValue(result, "lightSequence", lightSequence);
	    }
	    JSONHelper.putValue(result, "freeSeats", maxFreeSeats);

		// A temporary car sends the fixed placeholder string as both license and description; any
		// other car is written as "car".
		if(car != null){
			if(car.isTemporary){
                final String DEFAULT_CAR_NAME = "temporary_car.default";
                JSONHelper.putValue(result, "tempCarLicense", DEFAULT_CAR_NAME);
				JSONHelper.putValue(result, "tempCarDescription", DEFAULT_CAR_NAME);
			}else{
				JSONHelper.putValue(result, "car", car);
			}
	    }
	    
	} catch (JSONException jsonEx) {
	    throw new RuntimeException(jsonEx);
		}
	}
}
