package com.sap.twogoandroid.model;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.TwoGoBaseActivity;
import com.sap.twogoandroid.misc.Misc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ride view built from a trip's first TwoGo section: driver, car, stops and route.
 */
public class ModelRide extends AbstractModelPersistentObject
{
	private static final long serialVersionUID = 1L;
	
	public long intentId; // id of ride intent
	public boolean isDriver;  // ride for driving or riding
	public long start; // start for driver or passenger
	public long end;  // end for driver or passenger
	public ModelUser driver; // driver 
	public ModelCar car; // car 
	public ModelLocation origin; // departure location
	public ModelLocation destination; // arrival location
	public double savedCO2; // saved co2
	public int savedDistanceInKm; // saved kms
	public ArrayList<ModelUser> participants; // list of all participants
	
	public ArrayList<ModelStop> stops; // all stops, first stop is origin, last stop is destination
	public ModelRoute route = null; // chosen route to drive
	public long loadedAt = -1L;
	public ModelBilling intentBilling = null;
	
	/**
	 * Synchronized on the class because updateFriendObject changes the shared friend list. Returns
	 * null only for a null trip. The intent must not be null. Without a section, id, driver,
	 * stops, route and billing keep their defaults.
	 */
	public static synchronized ModelRide createModelRide(Model model, ModelUser currentUser, 
			List<ModelCar> list_cars, ModelRideIntent intent, ModelTrip trip) {
		if (trip == null)
			return null;
		ModelRide ride = new ModelRide();
		ride.loadedAt = System.currentTimeMillis();
		ride.intentId = intent.id;
		ModelSection section = trip.getFirstTwoGoSection();
		if (section != null) {
			ride.id = section.ride;
			ride.driver = section.getDriver(trip);
			// find ride's car
			if (list_cars != null && section.vehicle != null) {
				for (ModelCar car : list_cars) {
					// The first car with the same id wins. If no car matches, car stays null.
					if (section.vehicle.id == car.id) {
						ride.car = car;
						break;
					}
				}
			}
			
			ride.origin = section.departureLocation;
			ride.destination = section.arrivalLocation;
			ride.participants = trip.participants;

			// stops
			ArrayList<ModelStop> stops = new ArrayList<ModelStop>();
			// first stop
			ModelStop stop = new ModelStop();
			// Origin stop: departure location and time, plus the people picked up there.
			stop.location = section.departureLocation;
			stop.estimatedTime = section.departureTime;
			stop.pickUps.addAll(section.getDeparturePickUp(trip));
			stop.start = true;
			stops.add(stop);
			
			ModelRoute route = new ModelRoute();
			// middle stops
			for (ModelSectionStop sectionStop : section.stops) {
				stop = ModelStop.createModelStop(trip, sectionStop);
				// A section stop with neither pick-ups nor drop-offs becomes an explicit route
				// waypoint and is left out of stops. Stops therefore hold only origin, real stops
				// and destination.
				if (stop.pickUps.isEmpty() && stop.dropOffs.isEmpty()) {
					// waypoint
					ModelWayPoint wp = ModelWayPoint.createModelWayPoint(sectionStop);
					wp.type = ModelWayPoint.Type.explicit;
					route.waypoints.add(wp);
				} else
					// real stop
					stops.add(stop);
			}
			ride.route = route;
			
			// last stop
			stop = new ModelStop();
			stop.location = section.arrivalLocation;
			stop.estimatedTime = section.arrivalTime;
			stop.dropOffs.addAll(section.getArrivalDropOff(trip));
			stop.end = true;
			stops.add(stop);
			ride.stops = stops;
			
			// billing
			ride.intentBilling = section.billing;
		}
		ride.isDriver = trip.isDriver(currentUser);
		// Saved CO2 and distance are always zero for rides built here.
		ride.savedCO2 = 0d;
		ride.savedDistanceInKm = 0;
		// Start and end come from the whole trip, not from the section.
		ride.start = trip.departure;
		ride.end = trip.arrival;
		// update friend object
		updateFriendObject(model, ride.driver, ride.start);

		return ride;
	}
	
	/**
	 * Only TwoGo friends whose id equals the driver's id are touched. A past departure (start <=
	 * now) can only move recentRide later. A future one can only move nextRide earlier.
	 * Long.parseLong throws if a TwoGo friend id is not numeric.
	 */
	private static void updateFriendObject(Model model, ModelUser driver, long start) {
		if (driver != null && model != null) {
			long now = System.currentTimeMillis();
			// update friend's recent and next ride dates
			for (ModelFriend friend : model.friends) {
				// search for friends with 2GO id
				if (friend.source == ModelFriend.ContactSource.TWOGO && Long.parseLong(friend.id) == driver.id) {
					// update recent ride date if departure is in the past and actually more recent
					if (start <= now && (friend.recentRide == null || friend.recentRide < start)) {
						friend.recentRide = start;
					}
					// update next ride date if departure is in the future and actually sooner
					if (start > now && (friend.nextRide == null || friend.nextRide > start)) {
						friend.nextRide = start;
					}
				}
			}
		}
	}
	
	/**
	 * get full name of driver with company of model driver.
	 * @return
	 */
	public String getDriverFullNameWithCompany() {
		return this.driver != null ? this.driver.getFullNameWithCompany() : "-";
	}

	/**
	 * get full name of model driver.
	 * @return
	 */
	public String getDriverFullName() {
		return this.driver != null ? this.driver.getFullName() : "-";
	}

	/**
	 * get company name of model driver.
	 * @return
	 */
	public String getDriverCompanyName() {
		return this.driver != null ? this.driver.getCompanyName() : "";
	}
	
	/**
	 * check whether user may compute and share their current position with others, i.e.
	 * now is within 10 min before trip start and 10 min after trip end
	 * @return
	 */
	public boolean isTimeOkToShareOwnLocation() {
		long now = System.currentTimeMillis();
		long ONE_MINUTE = 60 * 1000; // in ms
		// Both bounds are exclusive. Example: start 10:00 and end 10:30 allow sharing after 9:50
		// and before 10:40.
		return now > start - 10 * ONE_MINUTE && now < end + 10 * ONE_MINUTE;		
	}
	
	/**
	 * whether it is time to show fellow trip participant locations or not
	 * @return
	 */
	public boolean isTimeOkToShowOtherLocations() {
		boolean timeOK = false;
		long now = System.currentTimeMillis();
		long ONE_MINUTE = 60 * 1000; // in ms
		// for driver: between first pick up and last drop off
		if (this.isDriver) {
			timeOK = now > start - 10 * ONE_MINUTE && now < end + 10 * ONE_MINUTE;
		} else { // for passenger: between own pick up and drop off
			timeOK = now > start - 10 * ONE_MINUTE && now < end + 10 * ONE_MINUTE; 
		}
		return timeOK;		
	}
	
	/**
	 * check whether this ride is now active or not.
	 * @return true - ride is active, false - ride is not active
	 */
	public boolean isActive() {
		long now = System.currentTimeMillis();
		// Both bounds are exclusive, so exactly at start or at end the ride is not active.
		return now > this.start && now < this.end;
	}
	
	/**
	 * check whether this ride is active now or starts within the given minutes.
	 * @return true - ride is active, false - ride is not active
	 */
	public boolean isActiveWithinXMinutes(int minutes) {
		long now = System.currentTimeMillis();
		// Only the start is moved earlier. Example: 15 minutes means 900000 ms before start. The
		// 1000L makes the last multiplication long.
		return now > this.start - (minutes*60*1000L) && now < this.end;
	}
	
	/**
	 * returns whether ride already finished (exists in history) or not.
	 * @return
	 */
	public boolean isInPast() {
		// take now
		long now = System.currentTimeMillis();
		// if end is before now than in past (in history)
		return this.end < now;
	}
	
	/**
	 * Driver: passenger count or the single passenger's name, plus the summed passenger billing.
	 * Passenger: driver name plus the intent billing. All costs are summed under the first billed
	 * passenger's currency code.
	 */
	public String getSummary(TwoGoBaseActivity activity) {
		String shortTemplate = null;
		String participants = null;
		double sumOfPassengerCosts = 0;
		boolean first = true;

		int cntPassengers = getNumberOfPassengers();
		if (this.isDriver) {
			// create summary: number of passengers, money to gain
			for (ModelStop stop : this.stops != null ? this.stops : new ArrayList<ModelStop>()) {
				for (ModelUser user : stop.pickUps) {
					// set summary reference user
					if (shortTemplate == null)
						shortTemplate = user.getFullNameWithCompany();
					ModelBilling billing = user.billing;
					if (billing != null) {
						// take billing info
						if (first) {
							first = false;
							participants = billing.currencyCode;
						}
						sumOfPassengerCosts += user.billing.actualCost;
					}
				}
			}
			// create summary text
			if (cntPassengers > 1)
				shortTemplate = String.format(activity.getString(R.string.msg_number_of_passengers), Integer.valueOf(cntPassengers));
		} else
			// set short summary to driver info
			shortTemplate = getDriverFullNameWithCompany();
		
		ModelBilling billing = null;
		// A driver with no billed passenger falls back to the intent's stored billing.
		if (this.isDriver && !first) {
			// take sum of all passenger's prices
			billing = new ModelBilling();
			billing.currencyCode = participants;
			billing.actualCost = sumOfPassengerCosts;
		} else
			// take stored billing info from intent
			billing = this.intentBilling;
			
		if (billing != null)
			shortTemplate = billing.toString(AppGlobal.getLocale()) + ", " + shortTemplate;
		
		return shortTemplate;
	}

	/**
	 * find currency code for this ride.
	 * @return
	 */
	public String getBillingCurrencyCode() {
		// Currency of the first passenger who has billing. Returns null when nobody is billed.
		if (this.isDriver) {
			for (ModelStop stop : this.stops != null ? this.stops : new ArrayList<ModelStop>()) {
				for (ModelUser user : stop.pickUps) {
					// take billing info
					if (user.billing != null)
						return user.billing.currencyCode;
				}
			}
		} else if (this.intentBilling != null)
			return this.intentBilling.currencyCode;

		return null;
	}

	/**
	 * depends on a driver or passenger
	 * driver: realtime for pick ups
	 * passenger: realtime for driver
	 * @return
	 */
	public boolean includesRealTimeLocation() {
		// Positions count only inside the time window. Outside it the result is always false.
		if (isTimeOkToShowOtherLocations()) {
			if (this.isDriver) {
				for (ModelStop stop : this.stops != null ? this.stops : new ArrayList<ModelStop>()) {
					for (ModelUser user : stop.pickUps) {
						if (user.realtimePosition != null)
							return true;
					}
				}
			} else {
				ModelUser driver = this.driver;
				if (driver != null)
					return driver.realtimePosition != null;
			}
		}
		return false;
	}

	/**
	 * log variables
	 */
	public void log() {
		Logger.d(getClass(), ">>> begin");
		Logger.d(getClass(), toString());
		if (this.car != null)	this.car.log();
		else Logger.d(getClass(), "No car maintained.");
		this.origin.log();
		this.destination.log();
		Logger.d(getClass(), "<<< end");
	}
	
	@Override
	public boolean equals(Object o) {
		// Rides are equal by id alone, and the classes must match exactly. hashCode uses the same
		// id.
		return o != null && o.getClass() == this.getClass() && this.id == ((ModelRide)o).id;
	}
	
	@Override
	public int hashCode() {
		return Long.valueOf(this.id).hashCode();
	}
	
	public String toString() {
		return "Ride [" + (this.stops != null ? this.stops.size() : 0) + " stops] (" + this.savedCO2 + " CO2 and " + this.savedDistanceInKm + " km)";
	}

	public int getNumberOfMinutes() {
		// Integer division truncates. Example: 90000 ms gives 1 minute.
		return (int) ((this.end - this.start) / (1000 * 60));
	}

	public int getDistance() {
		return this.savedDistanceInKm;
	}

	public int getNumberOfPassengers() {
		int cnt = 0;
		// Counts pick-up entries, so a user picked up at two stops counts twice.
		if (this.stops != null)
			for (ModelStop stop : this.stops)
				cnt += stop.pickUps.size();
		return cnt;
	}
	
	public int getNumberOfStops() {
		int cnt = 0;
		for (ModelStop stop : this.stops != null ? this.stops : new ArrayList<ModelStop>()) {
			// Origin and destination count only when someone is picked up or dropped off there.
			if (stop.dropOffs.size() > 0 || stop.pickUps.size() > 0) // skip waypoints
				cnt++;
		}
		return cnt;
	}

	/**
	 * return true if at least one participant has a recent realtime position
	 * @return
	 */
	public boolean hasParticipantLocations() {
		boolean hasLocations = false;
		for (ModelUser participant : this.participants) {
			// A participant counts only with a position and a recent record date.
			if (participant.realtimePosition != null && Misc.isRecordDateRecent(participant.realtimeRecordDate)) {
				hasLocations = true;
				break;
			}
		}
		return hasLocations;
	}

}
