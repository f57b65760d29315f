package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.C;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Section model class
 */
public class ModelSection extends AbstractModelPersistentObject implements Comparable<ModelSection> {

	private static final long serialVersionUID = 1L;

	/**
	 * assign the template for all persistent model elements
	 */
	static {
		// Lists the attributes persisted for sections. parse reads the same set of keys.
		initTemplate(ModelSection.class, "Section", new Attribute[] { Attribute.departureTime, Attribute.departureLocation,
				Attribute.departureLocationName, Attribute.departurePickUp, Attribute.arrivalTime,
				Attribute.arrivalLocation, Attribute.arrivalLocationName, Attribute.arrivalDropOff, Attribute.ride,
				Attribute.routeType, Attribute.vehicle, Attribute.provider, Attribute.feed, Attribute.billing,
				Attribute.driverID, Attribute.meters, Attribute.stops });
	}

	/**
	 * Time of departure from departure stop
	 */
	public long departureTime;

	/**
	 * Location of departure stop
	 */
	public ModelLocation departureLocation;
	
	/**
	 * User specified name of departure location
	 */
	public String departureLocationName;

	/**
	 * passengers that join at the start of this section.
	 * <p>
	 * The set contains references to the IDs of these
	 * {@link ModelUser participants} stored in
	 * {@link ModelTrip#participants}
	 */
	public HashSet<Long> departurePickUp = new HashSet<Long>();

	/**
	 * Time of arrival at arrival stop
	 */
	public long arrivalTime;

	/**
	 * Location of arrival stop
	 */
	public ModelLocation arrivalLocation;
	
	/**
	 * User specified name of arrival location
	 */
	public String arrivalLocationName;

	/**
	 * passengers that leave at the end of this section.
	 * <p>
	 * The set contains references to the IDs of these
	 * {@link ModelUser participants} stored in
	 * {@link ModelTrip#participants}
	 */
	public HashSet<Long> arrivalDropOff = new HashSet<Long>();

	/**
	 * ID of the ride
	 */
	public Long ride;

	/**
	 * The route type of the section being offered
	 */
	public C.TransportType routeType;

	/**
	 * The vehicle being offered in this section
	 */
	public ModelVehicle vehicle;

	/**
	 * The provider offering this section
	 */
	public ModelProvider provider;

	/**
	 * The feed offering this section
	 */
	public ModelFeed feed;

	/**
	 * The billing for the section
	 */
	public ModelBilling billing;

	/**
	 * The driver of the section. The driver is one of
	 * {@link ModelTrip#participants}
	 */
	public Long driverID;

	/**
	 * (estimated) number of meters for this section
	 */
	public long meters;

	/** Stops on this section */
	public ArrayList<ModelSectionStop> stops = new ArrayList<ModelSectionStop>();

	/**
	 * A null reader returns null. Unknown keys are skipped. Keys that are absent leave the
	 * defaults: empty pick-up and drop-off sets, meters 0 and null references.
	 */
	public static ModelSection parse(JsonReader reader, Model model) throws IOException {
		ModelSection result = null;
		if (reader != null) {
			result = new ModelSection();
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				Attribute attribute = AbstractModelPersistentObject.getAttribute(name);
				switch (attribute) {
				case departureTime:
					result.departureTime = Model.parseTime(reader, true);
					break;
				case departureLocation:
					result.departureLocation = JSONHelper.optJSONObject(reader, model, ModelLocation.class, null);
					break;
				case departureLocationName:
					result.departureLocationName = JSONHelper.optString(reader, null);
					break;
				case departurePickUp:
					// Fills the existing set in place, so duplicate IDs collapse.
					JSONHelper.optJSONArrayFillLongs(reader, result.departurePickUp);
					break;
				case arrivalTime:
					result.arrivalTime = Model.parseTime(reader, true);
					break;
				case arrivalLocation:
					result.arrivalLocation = JSONHelper.optJSONObject(reader, model, ModelLocation.class, null);
					break;
				case arrivalLocationName:
					result.arrivalLocationName = JSONHelper.optString(reader, null);
					break;
				case arrivalDropOff:
					JSONHelper.optJSONArrayFillLongs(reader, result.arrivalDropOff);
					break;
				case routeType:
					result.routeType = C.getEnumValue(C.TransportType.class, reader);
					break;
				case vehicle:
					result.vehicle = JSONHelper.optJSONObject(reader, model, ModelVehicle.class, null);
					break;
				case provider:
					result.provider = JSONHelper.optJSONObject(reader, model, ModelProvider.class, null);
					break;
				case feed:
					result.feed = JSONHelper.optJSONObject(reader, model, ModelFeed.class, null);
					break;
				case billing:
					result.billing = JSONHelper.optJSONObject(reader, model, ModelBilling.class, null);
					break;
				case driverID:
					result.driverID = JSONHelper.optLong(reader, null);
					break;
				case meters:
					result.meters = JSONHelper.optLong(reader, 0l);
					break;
				case ride:
					result.ride = JSONHelper.optLong(reader, null);
					break;
				case stops:
					// Defaults to an empty list, so iterating stops does not meet null.
					result.stops = JSONHelper.optJSONArray(reader, model, ModelSectionStop.class,
							JSONHelper.getEmptyArrayList());
					break;
				default:
					reader.skipValue();
				}
			}
			reader.endObject();
		}
		return result;
	}

	/**
	 * @return The driver, or <tt>null</tt>, if this section does
	 * not have a driver. 
	 */
	public ModelUser getDriver(ModelTrip modelTrip) {
		if (driverID != null) {
			// Linear search over the trip's participants. A driverID with no matching participant
			// also yields null.
			for (ModelUser driver : modelTrip.participants) {
				if (driverID.equals(driver.id)) {
					return driver;
				}
			}
		}
		return null;
	}

	/**
	 * @return The union of {@link #departurePickUp},
	 * {@link #arrivalDropOff} and all pickUp/dropOff of all stops.
	 */
	public Set<Long> getPassengerIDs() {
		// A set, so a passenger picked up at one stop and dropped at another is listed once.
		Set<Long> result = new HashSet<Long>();
		result.addAll(departurePickUp);
		result.addAll(arrivalDropOff);
		for (ModelSectionStop stop : stops) {
			result.addAll(stop.pickUp);
			result.addAll(stop.dropOff);
		}
		return result;
	}

	/**
	 * @return the passengers (may be empty) participating (passenger, not driver) in this section; the section
	 *         owner comes first if not the driver
	 */
	public List<ModelUser> getPassengers(ModelTrip modelTrip, ModelUser sectionOwner) {
		Set<Long> passengerIDs = getPassengerIDs();
		List<ModelUser> result = new ArrayList<ModelUser>();
		for (ModelUser participant : modelTrip.participants) {
			if (passengerIDs.contains(participant.id) && (driverID == null || driverID != participant.id)) {
				result.add(participant);
			}
		}
		if (driverID != null && sectionOwner != null && driverID != sectionOwner.id) {
			result.remove(sectionOwner);
			result.add(0, sectionOwner);
		}
		return result;
	}

	/**
	 * @return the passengers (may be empty) participating (passenger, not driver) in this section, but without
	 *         the section owner
	 */
	public List<ModelUser> getOtherPassengers(ModelTrip modelTrip, ModelUser sectionOwner) {
		List<ModelUser> result = getPassengers(modelTrip, sectionOwner);
		// remove uses equals and drops only the first matching element.
		result.remove(sectionOwner);
		return result;
	}

	/**
	 * @return the passengers (may be empty) joining at the start of the section
	 */
	public List<ModelUser> getDeparturePickUp(ModelTrip modelTrip) {
		List<ModelUser> result = new ArrayList<ModelUser>();
		for (ModelUser participant : modelTrip.participants) {
			if (departurePickUp.contains(participant.id))
				result.add(participant);
		}
		return result;
	}

	/**
	 * @return the passengers (may be empty) leaving at the end of the section
	 */
	public List<ModelUser> getArrivalDropOff(ModelTrip modelTrip) {
		List<ModelUser> result = new ArrayList<ModelUser>();
		for (ModelUser participant : modelTrip.participants) {
			if (arrivalDropOff.contains(participant.id))
				result.add(participant);
		}
		return result;
	}
	
	/**
	 * Returns a name (or String representation) of a departure stop location
	 */
	public String getDepartureLocationName() {
		return getLocationName(departureLocationName, departureLocation);
	}
	
	/**
	 * Returns a name (or String representation) of an arrival stop location
	 */
	public String getArrivalLocationName() {
		return getLocationName(arrivalLocationName, arrivalLocation);
	}

	/**
	 * Reduces a user-given name. When the resolved location's street and city both appear in it,
	 * only the city is kept. A name equal to the plain address yields null, so the caller falls
	 * back to its own chain. Without both a name and a location the result is null.
	 */
	private String calculateLocationName(String providedLocationName, ModelLocation location) {
		if (providedLocationName != null && location != null) {
			if (location.resolved && providedLocationName.contains(location.street) && providedLocationName.contains(location.city)) {
				providedLocationName = location.city;
			} else if (providedLocationName.equals(location.address)) {
				providedLocationName = null;
			}
		} else {
			providedLocationName = null;
		}
		return providedLocationName;
	}
	
	private String getLocationName (String providedLocationName, ModelLocation location) {
		String locationName = calculateLocationName(providedLocationName, location);
		// Fallback order when no provided name survives: waypoint city, then location label, then
		// raw coordinates. For example, latitude 49.3 and longitude 8.64 give "49.3,8.64". Without
		// a location the result stays null, even if a name was provided.
		if (locationName == null) {
			if (location != null) {
				ModelWayPoint wp = location.toWayPoint();
				if (wp.city != null) {
					locationName = wp.city;
				} else if (location.label != null) {
					locationName = location.label;
				} else {
					locationName = Double.toString(location.latitude) + "," + Double.toString(location.longitude);
				}
			} else {
				locationName = null;
			}
		}
		return locationName;
	}

	/**
	 * @return <tt>true</tt>, if <tt>user</tt> is not <tt>null</tt> and is the
	 * driver of <tt>this</tt> section, or <tt>false</tt> otherwise.
	 */
	public boolean isDriver(ModelUser user) {
		return (driverID != null && user != null) ? driverID.equals(user.id) : false;
	}

	/**
	 * Builds map points in travel order: origin, then every stop in list order as explicit, then
	 * destination. All points are tagged with this section's routeType. departureLocation,
	 * arrivalLocation and every stop.location must be non-null.
	 */
	public List<ModelWayPoint> getWaypointsForMap() {
		C.TransportType routeType = this.routeType;
		List<ModelWayPoint> result = new ArrayList<ModelWayPoint>();
		ModelWayPoint wp = departureLocation.toWayPoint();
		wp.type = ModelWayPoint.Type.origin;
		wp.transportType = routeType;
		result.add(wp);
		for (ModelSectionStop stop : stops) {
			wp = stop.location.toWayPoint();
			switch (stop.type) {
			case stop:
				wp.type = ModelWayPoint.Type.explicit;
				break;
			case stopover:
				wp.type = ModelWayPoint.Type.explicit;
				break;
			case via:
				wp.type = ModelWayPoint.Type.explicit;
				break;
			}
			wp.transportType = routeType;
			result.add(wp);
		}
		wp = arrivalLocation.toWayPoint();
		wp.type = ModelWayPoint.Type.destination;
		wp.transportType = routeType;
		result.add(wp);
		return result;
	}

	public boolean isPublicTransport() {
		// Every type other than car or walking counts, including a null routeType.
		return routeType != C.TransportType.car && routeType != C.TransportType.walking;
	}

	/**
	 * transportType must not be null, since switching on a null enum throws. walking and every
	 * unlisted type map to transport_other.
	 */
	public static int getColorResId(C.TransportType transportType) {
		switch (transportType) {
		case car:
			return R.color.transport_car;
		case bus:
			return R.color.transport_bus;
		case tram:
			return R.color.transport_tram;
		case rail:
			return R.color.transport_rail;
		case subway:
			return R.color.transport_subway;
		case shuttle:
			return R.color.transport_shuttle;
		case taxi:
			return R.color.transport_taxi;
		default:
			return R.color.transport_other;
		case walking:
			break;
		}
		return R.color.transport_other;
	}

	public int getColorResId() {
		return getColorResId(routeType);
	}

	/**
	 * Is only relevant for car sections, where driver has stops.
	 */
	public List<ModelSection> createSectionsFromStops(ModelUser user) {
		// Splits a car section driven by user into legs between its stops. Stops with neither a
		// pick-up nor a drop-off are skipped. With qualifying stops A and B the result is
		// origin→A, A→B, B→destination, then a closing section at the destination, so four
		// sections. With no qualifying stop it is origin→destination plus the closing section.
		// Only the first leg has isFirstSection set to true. All legs share vehicle and location
		// references with this section. For any other route type, or a user who is not the driver,
		// the list holds this same instance.
		List<ModelSection> result = new ArrayList<ModelSection>();
		if (routeType == C.TransportType.car && isDriver(user)) {
			ModelSectionStop previousStop = null;
			for (ModelSectionStop stop : stops) {
				if (stop.pickUp.isEmpty() && stop.dropOff.isEmpty())
					continue;
				if (previousStop == null) {
					ModelSection section = new ModelSection();
					section.isFirstSection = true;
					section.ride = ride;
					section.routeType = routeType;
					section.vehicle = vehicle;
					section.driverID = driverID;
					
					section.departureTime = departureTime;
					section.departureLocationName = departureLocationName;
					section.departureLocation = departureLocation;
					section.arrivalTime = stop.arrivalTime;
					section.arrivalLocationName = stop.name;
					section.arrivalLocation = stop.location;

					section.departurePickUp.addAll(departurePickUp);
					result.add(section);
				} else {
					ModelSection section = new ModelSection();
					section.isFirstSection = false;
					section.ride = ride;
					section.routeType = routeType;
					section.vehicle = vehicle;
					section.driverID = driverID;
					
					section.departureTime = previousStop.arrivalTime;
					section.departureLocationName = previousStop.name;
					section.departureLocation = previousStop.location;
					section.arrivalTime = stop.arrivalTime;
					section.arrivalLocationName = stop.name;
					section.arrivalLocation = stop.location;
	
					// Both sets are taken from previousStop, the stop this leg departs from.
					section.departurePickUp.addAll(previousStop.pickUp);
					section.arrivalDropOff.addAll(previousStop.dropOff);
					result.add(section);
				}
				previousStop = stop;
			}
			// previousStop is non-null exactly when at least one stop qualified. The last leg then
			// runs from that stop to this section's own arrival.
			if (previousStop != null) {
				ModelSection section = new ModelSection();
				section.isFirstSection = false;
				section.ride = ride;
				section.routeType = routeType;
				section.vehicle = vehicle;
				section.driverID = driverID;
				
				section.departureTime = previousStop.arrivalTime;
				section.departureLocationName = previousStop.name;
				section.departureLocation = previousStop.location;
				section.arrivalTime = arrivalTime;
				section.arrivalLocationName = arrivalLocationName;
				section.arrivalLocation = arrivalLocation;

				section.departurePickUp.addAll(previousStop.pickUp);
				section.arrivalDropOff.addAll(previousStop.dropOff);
				result.add(section);
			} else {
				// No stop qualified, so a single leg covers the whole section and keeps the first
				// flag.
				ModelSection section = new ModelSection();
				section.isFirstSection = true;
				section.ride = ride;
				section.routeType = routeType;
				section.vehicle = vehicle;
				section.driverID = driverID;
				
				section.departureTime = departureTime;
				section.departureLocationName = departureLocationName;
				section.departureLocation = departureLocation;
				section.arrivalTime = arrivalTime;
				section.arrivalLocationName = arrivalLocationName;
				section.arrivalLocation = arrivalLocation;
		
				section.departurePickUp.addAll(departurePickUp);
				result.add(section);
			}
			
			// The closing section has identical departure and arrival, so it only carries the
			// passengers dropped at the final destination.
			ModelSection section = new ModelSection();
			section.isFirstSection = false;
			section.ride = ride;
			section.routeType = routeType;
			section.vehicle = vehicle;
			section.driverID = driverID;
			
			section.departureTime = arrivalTime;
			section.departureLocationName = arrivalLocationName;
			section.departureLocation = arrivalLocation;
			section.arrivalTime = arrivalTime;
			section.arrivalLocationName = arrivalLocationName;
			section.arrivalLocation = arrivalLocation;
	
			section.arrivalDropOff.addAll(arrivalDropOff);
			result.add(section);

		} else
			result.add(this);
		return result;
	}

	/**
	 * Starts a follow-on section at this section's arrival time and place, and carries over only
	 * arrivalDropOff. The arrival side, vehicle and pick-ups stay unset. isFirstSection becomes
	 * false, so the copy counts as virtual.
	 */
	public ModelSection copySection() {
		ModelSection section = new ModelSection();
		section.isFirstSection = false;
		section.ride = ride;
		section.driverID = driverID;
		
		section.routeType = routeType;
			
		section.departureTime = arrivalTime;
		section.departureLocationName = arrivalLocationName;
		section.departureLocation = arrivalLocation;

		section.arrivalDropOff.addAll(arrivalDropOff);
	
		return section;
	}

	public boolean isFirstSection() {
		// A null flag, as on sections not produced by splitting or copying, counts as first.
		return isFirstSection == null || isFirstSection.booleanValue() == true;
	}
	
	/** True, for artificial / virtual sections that are part of trips that have stops */
	public boolean isVirtualTwoGoSection() {
		// Any non-null flag, true or false, marks a section created by createSectionsFromStops or
		// copySection.
		return isFirstSection != null;
	}

	/** True, for sections that are part of TwoGo rides */
	public boolean isTwoGoSection() {
		return routeType == C.TransportType.car && ride != null;
	}

	/**
	 * Three states: null for parsed sections, TRUE for the first split leg, FALSE for later legs
	 * and copies.
	 */
	public Boolean isFirstSection = null;

	@Override
	public int compareTo(ModelSection another) {
		// Ascending by departureTime. Sections with the same departure time compare equal.
		return ((Long)this.departureTime).compareTo(another.departureTime);
	}
}
