/*
 * Holds one proposal from the match finder: origin and destination with their short names and POI
 * flags, a departure-to-arrival window, ride settings, a role and intermediate stops. parse builds
 * an instance from a streaming JSON object and then takes the role from the parsed settings.
 * getChanges and getChangesText compare a proposal with a ModelRideIntent that has the same id.
 * The first returns a set of Change values; the second returns localized text joined through
 * append. getWaypointsForMap turns the route into map points, equals and hashCode cover the
 * location, time and settings fields, and compareTo sorts by earliest departure.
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
import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.Misc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelMatchFinderProposal extends AbstractModelPersistentObject implements Comparable<ModelMatchFinderProposal> {
	private static final long serialVersionUID = 1L;

	public String originShortName;
	public String destinationShortName;

	public ModelLocation origin;
	public ModelLocation destination;

	public long earliestDeparture;
	public long latestArrival;

	public ModelRideIntentSettings settings;
	public C.ROLE role = C.ROLE.DriverOrPassenger;

	public boolean isOriginPOI = false;
	public boolean isDestinationPOI = false;

	/**
	 * Epoch milliseconds at which parse created this object; stays -1 for instances made by
	 * getNewInstance.
	 */
	public long loadedAt = -1;

	/**
	 * Intermediate stops in route order. The list starts empty so getWaypointsForMap can loop over
	 * it without a null check, and parse passes an empty list as the helper's fallback.
	 */
	public ArrayList<ModelStop> stops = new ArrayList<ModelStop>();

	/**
	 * Reachable only through getNewInstance and parse. settings starts null, and getChanges and
	 * getChangesText dereference it, so it must be set before either is called.
	 */
	private ModelMatchFinderProposal() {
		settings = null;
	}

	public static ModelMatchFinderProposal getNewInstance() {
		return new ModelMatchFinderProposal();
	}

	/**
	 * Reads one JSON object key by key and returns null for a null reader. Keys that hit the
	 * default case are consumed with skipValue, so the reader always moves on to the next name.
	 */
	public static ModelMatchFinderProposal parse(JsonReader reader, Model model) throws IOException {
		if (reader == null) {
			return null;
		} else {
			ModelMatchFinderProposal result = new ModelMatchFinderProposal();

			result.loadedAt = System.currentTimeMillis();

			reader.beginObject();

			while (reader.hasNext()) {
				String name = reader.nextName();
				Attribute attribute = getAttribute(name);

				switch (attribute) {

				case id:
					result.id = JSONHelper.optLong(reader, -1L);
					break;
				case earliestDeparture:
					result.earliestDeparture = Model.parseTime(reader, true);
					break;
				case latestArrival:
					result.latestArrival = Model.parseTime(reader, true);
					break;
				case setting:
					result.settings = JSONHelper.optJSONObject(reader, model, ModelRideIntentSettings.class, null);
					break;
				case origin:
					// The origin arrives as a POI object, and its short name, location and POI
					// flag are copied into flat fields. When the helper returns its null fallback,
					// these fields keep their defaults.
					ModelPOI o = JSONHelper.optJSONObject(reader, model, ModelPOI.class, null);
					if (o != null) {
						result.originShortName = o.shortName;
						result.origin = o.location;
						result.isOriginPOI = o.isPOI;
					}

					break;
				case destination:
					ModelPOI d = JSONHelper.optJSONObject(reader, model, ModelPOI.class, null);
					if (d != null) {
						result.destinationShortName = d.shortName;
						result.destination = d.location;
						result.isDestinationPOI = d.isPOI;
					}
					break;
				case stops:
					result.stops = JSONHelper.optJSONArray(reader, model, ModelStop.class, JSONHelper.getEmptyArrayList());
					break;
				default:
					reader.skipValue();
					break;
				}
			}

			// Role is copied after the loop because the setting key can come before or after any
			// other key. Role keeps its default when no settings were parsed.
			if (result.settings != null) {
				result.role = result.settings.role;
			}

			reader.endObject();
			return result;
		}
	}

	/**
	 * Appends one object with latitude and longitude keys to positions, taking the values from
	 * location.
	 */
	public static void addRealtimeLocation(JSONArray positions, ModelLocation location) throws JSONException {
		JSONObject position = new JSONObject();
		position.put("latitude", location.latitude);
		position.put("longitude", location.longitude);
		positions.put(position);
	}

	/**
	 * Appends the framed, encoded image returned by Misc as one entry of the array.
	 */
	public static void addImage(Context context, JSONArray result, Drawable d) {
		result.put(Misc.getEncodedImageWithFrame(context, d));
	}

	/**
	 * Logs the summary from toString between begin and end markers, then the origin and
	 * destination logs.
	 */
	public void log() {
		Logger.d(getClass(), ">>> begin");
		Logger.d(getClass(), this.toString());
		origin.log();
		destination.log();
		Logger.d(getClass(), "<<< end");
	}

	/**
	 * Adds one resource string to sb. A separator comes first unless this is the first item: "<br
	 * />" in html mode, ", " otherwise. The new first flag is returned, and callers must store it
	 * back because Java passes it by value. For example, with first true, A gives "A" and returns
	 * false, and a second call with B gives "A, B". Without args, the string is appended
	 * unformatted.
	 */
	private boolean append(Context context, StringBuilder sb, int resourceId, boolean first, boolean html, Object... args) {
		if (first) {
			first = false;
		} else if (html) {
			sb.append("<br />");
		} else {
			sb.append(", ");
		}

		if (!(args == null || args.length == 0)) {
			sb.append(String.format(context.getString(resourceId), args));
		} else {
			sb.append(context.getString(resourceId));
		}

		return first;
	}

	/**
	 * The kinds of difference that getChanges can report between a proposal and a ride intent.
	 */
	public static enum Change {
		Origin, Destination, Departure, Arrival, Role, Detour, SharedDuration
	};

	/**
	 * Returns an empty set when the ids differ. Origin or destination counts as changed when the
	 * POI flags differ, when both are POIs with different short names, or when both are plain
	 * locations that isConsideredSameLocation rejects.
	 */
	public Set<Change> getChanges(ModelRideIntent ride) {
		Set<Change> result = new HashSet<ModelMatchFinderProposal.Change>();

		if (this.id == ride.id) {
			if (this.isOriginPOI != ride.isOriginPOI) {
				result.add(Change.Origin);
			}
			else if(this.isOriginPOI) {
				if(!this.originShortName.equals(ride.originShortName)){
					result.add(Change.Origin);
				}
			}
			else if (!origin.isConsideredSameLocation(ride.origin)) {
				result.add(Change.Origin);
			}

			// This proposal's time is brought to minute precision before the ride's time is
			// subtracted. Integer division truncates toward zero, so a gap of 150,000 ms gives 2,
			// a gap of -150,000 ms gives -2, and any gap under 60,000 ms in either direction gives
			// 0, which records no change.
			int departureDiffInMinutes = (int) ((CalendarUtil.toMinutePrecision(earliestDeparture, false) - ride.earliestDeparture) / (1000 * 60));
			if (departureDiffInMinutes > 0)
				result.add(Change.Departure);
			if (departureDiffInMinutes < 0)
				result.add(Change.Departure);

			if (this.isDestinationPOI != ride.isDestinationPOI) {
				result.add(Change.Destination);
			}else if (this.isDestinationPOI) {
				if(!this.destinationShortName.equals(ride.destinationShortName)){
					result.add(Change.Destination);
				}
			} else if (!destination.isConsideredSameLocation(ride.destination)) {
				result.add(Change.Destination);
			}

			// The same minute difference for arrival, computed with the other precision flag.
			int arrivalDiffInMinutes = (int) ((CalendarUtil.toMinutePrecision(latestArrival, true) - ride.latestArrival) / (1000 * 60));
			if (arrivalDiffInMinutes > 0)
				result.add(Change.Arrival);
			if (arrivalDiffInMinutes < 0)
				result.add(Change.Arrival);

			if (this.settings.role != ride.settings.role)
				result.add(Change.Role);
			if (!equals(this.settings.maxDetourMinutes, ride.settings.maxDetourMinutes))
				result.add(Change.Detour);
			if (!equals(this.settings.minSharedDurationPercentage, ride.settings.minSharedDurationPercentage))
				result.add(Change.SharedDuration);
		}

		return result;
	}

	/**
	 * Builds the comparison that getChanges makes as readable text. It returns null when the ids
	 * differ or when nothing changed, because first then stays true. Items pass through append, so
	 * they are joined with commas or with line breaks depending on html.
	 */
	public String getChangesText(Context context, ModelRideIntent ride, boolean html) {
		boolean first = true;
		StringBuilder sb = new StringBuilder();

		if (this.id == ride.id) {
			// A role change is worded by the new role: Driver gets the driver text, and any other
			// role gets the passenger text.
			if (this.settings.role != ride.settings.role) {
				if (this.settings.role == C.ROLE.Driver) {
					first = append(context, sb, R.string.ride_as_driver_html, first, html);
				} else {
					first = append(context, sb, R.string.ride_as_passenger_html, first, html);
				}
			}

			// Origin and destination changes appear only in plain-text mode. Html output lists
			// only role, time, detour and shared-duration changes.
			if (!html) {
				if (this.isOriginPOI != ride.isOriginPOI) {
					if (this.isOriginPOI) {
						first = append(context, sb, R.string.leave_from_html, first, html, this.originShortName);
					} else {
						first = append(context, sb, R.string.different_origin_html, first, html);
					}
				}
				else if (this.isOriginPOI) {
					if(!this.originShortName.equals(ride.originShortName)){
						first = append(context, sb, R.string.leave_from_html, first, html, this.originShortName);
					}
				}
				else if (!origin.isConsideredSameLocation(ride.origin)) {
					first = append(context, sb, R.string.different_origin_html, first, html);
				}
				

				if (this.isDestinationPOI != ride.isDestinationPOI) {
					if (this.isDestinationPOI) {
						first = append(context, sb, R.string.arrive_at_html, first, html, this.destinationShortName);
					} else {
						first = append(context, sb, R.string.different_destination_html, first, html);
					}
				} else if (this.isDestinationPOI) {
					if(!this.destinationShortName.equals(ride.destinationShortName)){
						first = append(context, sb, R.string.arrive_at_html, first, html, this.destinationShortName);
					}
				} else if (!destination.isConsideredSameLocation(ride.destination)) {
					first = append(context, sb, R.string.different_destination_html, first, html);
				}
			}

			// Minute differences are passed as positive counts, and the sign picks between the
			// later and earlier strings.
			int departureDiffInMinutes = (int) ((CalendarUtil.toMinutePrecision(earliestDeparture, false) - ride.earliestDeparture) / (1000 * 60));
			if (departureDiffInMinutes > 0)
				first = append(context, sb, html ? R.string.leave_later_html : R.string.leave_later_html, first, html, departureDiffInMinutes);
			if (departureDiffInMinutes < 0)
				first = append(context, sb, html ? R.string.leave_earlier_html : R.string.leave_earlier_html, first, html, -departureDiffInMinutes);

			int arrivalDiffInMinutes = (int) ((CalendarUtil.toMinutePrecision(latestArrival, true) - ride.latestArrival) / (1000 * 60));
			if (arrivalDiffInMinutes > 0)
				first = append(context, sb, R.string.arrive_later_html, first, html, arrivalDiffInMinutes);
			if (arrivalDiffInMinutes < 0)
				first = append(context, sb, R.string.arrive_earlier_html, first, html, -arrivalDiffInMinutes);

			// The detour text carries this proposal's maximum detour minutes; the shared-duration
			// text takes no argument.
			if (!equals(this.settings.maxDetourMinutes, ride.settings.maxDetourMinutes))
				first = append(context, sb, R.string.accept_detour_html, first, html, this.settings.maxDetourMinutes);
			if (!equals(this.settings.minSharedDurationPercentage, ride.settings.minSharedDurationPercentage))
				first = append(context, sb, R.string.accept_shared_duration_html, first, html);
		}

		return first ? null : sb.toString();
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
	 * True once the latest arrival lies before the current clock time, with both in epoch
	 * milliseconds.
	 */
	public boolean isInPast() {
		return this.latestArrival < System.currentTimeMillis();
	}

	/**
	 * Builds map points in route order: the origin, then each stop tagged explicit, then the
	 * destination. The list therefore holds stops.size() + 2 entries.
	 */
	public List<ModelWayPoint> getWaypointsForMap() {
		List<ModelWayPoint> result = new ArrayList<ModelWayPoint>();
		ModelWayPoint wp;

		wp = this.origin.toWayPoint();
		wp.type = ModelWayPoint.Type.origin;
		result.add(wp);

		for (ModelStop s : stops) {
			wp = s.toWayPoint();
			wp.type = ModelWayPoint.Type.explicit;
			result.add(wp);
		}

		wp = this.destination.toWayPoint();
		wp.type = ModelWayPoint.Type.destination;
		result.add(wp);

		return result;
	}

	@Override
	public String toString() {
		return "MatchFinderProposal [" + id + "] (" + DateUtil.getInstance().textifyDate(earliestDeparture) + "-" + DateUtil.getInstance().textifyDate(latestArrival) + ")";
	}

	/**
	 * Driver and Passenger fall through to the same wordified name, and DriverOrPassenger joins
	 * both names with "or". Any other role reaches the throw after the switch.
	 */
	public static String toString(C.ROLE role) {
		switch (role) {
		case Driver:
		case Passenger:
			return TextUtil.wordifyEnum(role);
		case DriverOrPassenger:
			return TextUtil.wordifyEnum(C.ROLE.Driver) + " or " + TextUtil.wordifyEnum(C.ROLE.Passenger);
		}
		throw new IllegalArgumentException("Role " + role.name() + " not supported");
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((destination == null) ? 0 : destination.hashCode());
		result = prime * result + ((destinationShortName == null) ? 0 : destinationShortName.hashCode());
		result = prime * result + (int) (earliestDeparture ^ (earliestDeparture >>> 32));
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + (isDestinationPOI ? 1231 : 1237);
		result = prime * result + (isOriginPOI ? 1231 : 1237);
		result = prime * result + (int) (latestArrival ^ (latestArrival >>> 32));
		result = prime * result + ((origin == null) ? 0 : origin.hashCode());
		result = prime * result + ((originShortName == null) ? 0 : originShortName.hashCode());
		result = prime * result + ((role == null) ? 0 : role.hashCode());
		result = prime * result + ((settings != null && settings.acceptedHabit != null) ? settings.acceptedHabit.hashCode() : 0);
		result = prime * result + ((settings != null && settings.acceptedGender != null) ? settings.acceptedGender.hashCode() : 0);
		result = prime * result + ((settings != null && settings.maxFreeSeats != null) ? settings.maxFreeSeats.hashCode() : 0);
		result = prime * result + ((settings != null && settings.maxDetourMinutes != null) ? settings.maxDetourMinutes.hashCode() : 0);
		result = prime * result + ((settings != null && settings.minSharedDurationPercentage != null) ? settings.minSharedDurationPercentage.hashCode() : 0);
		result = prime * result + ((settings != null && settings.anyRoute != null) ? settings.anyRoute.hashCode() : 0);
		result = prime * result + ((settings != null && settings.acceptsPayment != null) ? settings.acceptsPayment.hashCode() : 0);
		result = prime * result + ((settings != null && settings.claimPayment != null) ? settings.claimPayment.hashCode() : 0);
		result = prime * result + ((settings != null && settings.lightSequence != null) ? settings.lightSequence.hashCode() : 0);
		result = prime * result + ((settings != null && settings.businessTrip != null) ? settings.businessTrip.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ModelMatchFinderProposal other = (ModelMatchFinderProposal) obj;
		if (!equals(destination, other.destination))
			return false;
		if (!equals(destinationShortName, other.destinationShortName))
			return false;
		if (earliestDeparture != other.earliestDeparture)
			return false;
		if (id != other.id)
			return false;
		if (isDestinationPOI != other.isDestinationPOI)
			return false;
		if (isOriginPOI != other.isOriginPOI)
			return false;
		if (latestArrival != other.latestArrival)
			return false;
		if (!equals(origin, other.origin))
			return false;
		if (!equals(originShortName, other.originShortName))
			return false;
		if (role != other.role)
			return false;
		if (settings == null && other.settings != null)
			return false;
		else if (settings != null && other.settings == null)
			return false;
		else if (settings != null && other.settings != null) {
			if (!equals(settings.acceptedHabit, other.settings.acceptedHabit))
				return false;
			if (!equals(settings.acceptedGender, other.settings.acceptedGender))
				return false;
			if (!equals(settings.maxFreeSeats, other.settings.maxFreeSeats))
				return false;
			if (!equals(settings.maxDetourMinutes, other.settings.maxDetourMinutes))
				return false;
			if (!equals(settings.minSharedDurationPercentage, other.settings.minSharedDurationPercentage))
				return false;
			if (!equals(settings.anyRoute, other.settings.anyRoute))
				return false;
			if (!equals(settings.acceptsPayment, other.settings.acceptsPayment))
				return false;
			if (!equals(settings.claimPayment, other.settings.claimPayment))
				return false;
			if (!equals(settings.lightSequence, other.settings.lightSequence))
				return false;
			if (!equals(settings.businessTrip, other.settings.businessTrip))
				return false;
		}
		return true;
	}

	@Override
	public int compareTo(ModelMatchFinderProposal another) {
		return (this.earliestDeparture == another.earliestDeparture) ? 0 : ((this.earliestDeparture < another.earliestDeparture) ? -1 : 1);
	}
}
