/*
 * Holds the editable draft of a ride with a first leg and an optional return leg, each with
 * origin, destination, times, role, matching limits and car, plus round-trip, update and copy
 * flags. Screens write public fields directly or go through methods that keep the two ends of a
 * leg consistent: setPoi stops origin and destination from coinciding and re-estimates driving
 * time, while setTimeInMinutes and setEnd1/setEnd2 roll times across midnight. An end time is
 * derived from the start plus a driving duration (buffered for new rides) unless one was set
 * explicitly. fixState, applyChanges and useRecurrenceSettings rewrite the draft from today's
 * date, a match proposal or stored recurrence intents.
 */
package com.sap.twogoandroid.misc;

import com.sap.android.util.misc.CalendarUtil;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.model.ModelCar;
import com.sap.twogoandroid.model.ModelIntentSequence;
import com.sap.twogoandroid.model.ModelLocation;
import com.sap.twogoandroid.model.ModelMatchFinderProposal;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.model.ModelRecurrence;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.model.ModelUserPreferences;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Copies made by clone are shallow (Object.clone), so Calendars, friend sets, cars and models are
 * shared between the copy and this state.
 */
public class CreateRideState implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public String orig1ShortName;
    public String orig2ShortName;

    public ModelLocation orig1Location;
    public ModelLocation orig2Location;

    public boolean isOrigin1POI;
    public boolean isOrigin2POI;

    public String dest1ShortName;
    public String dest2ShortName;

    public ModelLocation dest1Location;
    public ModelLocation dest2Location;

    public boolean isDestination1POI;
    public boolean isDestination2POI;

    public int drivingDuration1;
    public int drivingDuration2;

    public C.ROLE role1;
    public C.ROLE role2;

    public Integer minSharedDurationInPercentage1;
    public Integer minSharedDurationInPercentage2;

    public Integer maxDetourInMinutes1;
    public Integer maxDetourInMinutes2;

    public Integer maxFreeSeats1;
    public Integer maxFreeSeats2;

    public Calendar start1;
    /**
     * Stays null until set through setEnd1 or setTimeInMinutes; while null, getEnd1 and
     * getEnd1InMinutes derive the end from start1 and drivingDuration1.
     */
    private Calendar end1;
    public Calendar start2;
    private Calendar end2;

    public C.GENDER acceptedGender1;
    public C.GENDER acceptedGender2;

    public C.SMOKER acceptedHabit1;
    public C.SMOKER acceptedHabit2;

    public Boolean acceptsPayment1;
    public Boolean acceptsPayment2;

    public Boolean anyRoute1;
    public Boolean anyRoute2;

    public Boolean claimPayment1;
    public Boolean claimPayment2;

    public Boolean lightSequence;

    public Boolean poolCar;

    public boolean roundTrip;
    public boolean updateMode;
    public boolean isSecondLegSingleTrip;

    public Long campaignId;

    /**
     * Private so that setCar1 can keep maxFreeSeats1 in step with the chosen car.
     */
    private ModelCar car1;
    private ModelCar car2;

    /**
     * Starts at -1; applyChanges compares proposal.id against it, and useRecurrenceSettings looks
     * up the stored sequence by it.
     */
    public long id1 = -1;
    public boolean matched1 = false;

    public long id2 = -1;
    public boolean matched2 = false;

    public boolean copyMode = false;

    public Boolean businessTrip;

    public Calendar dayCreatedFor;

    /**
     * getAllFriends returns the union of this set and newInvitedFriends in a new set, so editing
     * the result leaves both fields unchanged.
     */
    public HashSet<String> alreadyInvitedFriends = new HashSet<String>();
    public HashSet<String> newInvitedFriends = new HashSet<String>();

    public ModelRecurrence recurrence = null;
    public ModelRideIntent recurrenceIntent1 = null;
    public ModelRideIntent recurrenceIntent2 = null;
    /**
     * Makes useRecurrenceSettings run its two fills at most once per state.
     */
    private boolean usesRecurrenceSettings = false;

    public String subject1;
    public String subject2;

    public String externalUserID;

    public String creationMarker;

    public CreateRideState() {
        creationMarker = Misc.getCallstackIfInTest("CreateState<init>");
    }

    /**
     * Picks the day of the chosen field, normalizes minutes onto it and stores the result in that
     * field. For ends the day comes from getEnd1/getEnd2, which may be derived from the start.
     * Example: minutes = 1500 gives the next day at 60 (01:00). The start of the chosen leg (or
     * its explicit end) must be non-null, because getBeginningOfDay clones its argument.
     */
    public void setTimeInMinutes(boolean start, boolean isFirst, int minutes) {
        Calendar beginningOfDay;
        if (isFirst) {
            if (start) {
                beginningOfDay = getStart1BeginningOfDay();
            } else {
                beginningOfDay = getEnd1BeginningOfDay();
            }
        } else {
            if (start) {
                beginningOfDay = getStart2BeginningOfDay();
            } else {
                beginningOfDay = getEnd2BeginningOfDay();
            }
        }

        if (minutes < 0) {
            // e.g. evening tour is set to -1 hours = 23:00 midnight)
            // -> move back one day
            beginningOfDay.add(Calendar.DATE, -1);
            minutes = minutes + 24 * 60;
        } else {
            // A value of 1440 or more is cut to its remainder, so 1440 becomes 0 on the next day.
            // Only one day is ever added or removed.
            int modulo = minutes % (60 * 24);
            if (modulo != minutes) {
                // e.g. second leg of round trip back from evening tour is set
                // to 24:00 + X hours -> move forward one day
                beginningOfDay.add(Calendar.DATE, 1);
                minutes = modulo;
            }
        }

        // End fields are assigned directly here, so the one-day rollover that setEnd1/setEnd2
        // apply when an end lies before its start is not done.
        Calendar newTime = CalendarUtil.getCalendarOnDay(beginningOfDay, minutes, false);
        if (isFirst) {
            if (start) {
                start1 = newTime;
            } else {
                end1 = newTime;
            }
        } else {
            if (start) {
                start2 = newTime;
            } else {
                end2 = newTime;
            }
        }
    }

    /**
     * Sets the origin (isOrig) or destination of leg 1 or 2 from poi. If the new endpoint equals
     * the opposite end, that end takes the old value of the endpoint being replaced, so the two
     * swap instead of coinciding. Real POIs are compared by short name and virtual places by
     * isConsideredSameLocation. A real POI is never compared with a virtual place, so no swap
     * happens across the two kinds. The opposite short name must be non-null when its POI flag is
     * set.
     */
    public void setPoi(boolean isOrig, boolean isFirst, ModelPOI poi) {
        if (isOrig) {
            if (isFirst) {
                if (isDestination1POI) {
                    if (!poi.isVirtual() && dest1ShortName.equals(poi.shortName)) {
                        dest1ShortName = orig1ShortName;
                        dest1Location = orig1Location;
                    }
                } else {
                    if (poi.isVirtual() && dest1Location != null && dest1Location.isConsideredSameLocation(poi.location)) {
                        dest1ShortName = orig1ShortName;
                        dest1Location = orig1Location;
                    }
                }
                // The POI flag is true only for a non-virtual poi; applyChanges and the swap
                // checks read it later.
                isOrigin1POI = !poi.isVirtual();
                orig1ShortName = poi.shortName;
                orig1Location = poi.location;
            } else {
                if (isDestination2POI) {
                    if (!poi.isVirtual() && dest2ShortName.equals(poi.shortName)) {
                        dest2ShortName = orig2ShortName;
                        dest2Location = orig2Location;
                    }
                } else {
                    if (poi.isVirtual() && dest2Location != null && dest2Location.isConsideredSameLocation(poi.location)) {
                        dest2ShortName = orig2ShortName;
                        dest2Location = orig2Location;
                    }
                }
                isOrigin2POI = !poi.isVirtual();
                orig2ShortName = poi.shortName;
                orig2Location = poi.location;
            }
        } else {
            if (isFirst) {
                if (isOrigin1POI) {
                    if (!poi.isVirtual() && orig1ShortName.equals(poi.shortName)) {
                        orig1ShortName = dest1ShortName;
                        orig1Location = dest1Location;
                    }
                } else {
                    if (poi.isVirtual() && orig1Location != null && orig1Location.isConsideredSameLocation(poi.location)) {
                        orig1ShortName = dest1ShortName;
                        orig1Location = dest1Location;
                    }
                }
                isDestination1POI = !poi.isVirtual();
                dest1ShortName = poi.shortName;
                dest1Location = poi.location;
            } else {
                if (isOrigin2POI) {
                    if (!poi.isVirtual() && orig2ShortName.equals(poi.shortName)) {
                        orig2ShortName = dest2ShortName;
                        orig2Location = dest2Location;
                    }
                } else {
                    if (poi.isVirtual() && orig2Location != null && orig2Location.isConsideredSameLocation(poi.location)) {
                        orig2ShortName = dest2ShortName;
                        orig2Location = dest2Location;
                    }
                }
                isDestination2POI = !poi.isVirtual();
                dest2ShortName = poi.shortName;
                dest2Location = poi.location;
            }
        }

        // Example: 20 km gives 60 / 2 = 30 minutes, and 7 km gives 21 / 2 = 10 after integer
        // division. In update mode the stored duration is kept.
        if (!updateMode) {
            // estimate the driving duration from the distance (1.5 minutes per km)
            if (isFirst) {
                int distance = ModelLocation.getDistanceInKm(orig1Location, dest1Location);
                drivingDuration1 = (distance * 3) / 2;
            } else {
                int distance = ModelLocation.getDistanceInKm(orig2Location, dest2Location);
                drivingDuration2 = (distance * 3) / 2;
            }
        }
    }

    /**
     * Minute of the day of start1, passed through keepInRange; start1 is read without a null
     * check.
     */
    public int getStart1InMinutes() {
        return keepInRange(CalendarUtil.getMinutes(start1));
    }

    /**
     * For a single trip start2 is not read; the afternoon start time preference stands in for the
     * return leg.
     */
    public int getStart2InMinutes() {
        return keepInRange(roundTrip ? CalendarUtil.getMinutes(start2) : TwoGoPreferences.getStartTimeAfternoonInMin());
    }

    /**
     * An explicit end2 gives its own minute of the day. Otherwise it is start plus the (possibly
     * buffered) duration, wrapped at midnight. Example: start 1380 (23:00) with 90 minutes gives
     * 1470 % 1440 = 30 (00:30).
     */
    public int getEnd2InMinutes() {
        return end2 != null ?
                CalendarUtil.getMinutes(end2) :
                getEndInMinutes(getStart2InMinutes(), drivingDuration2, role2);
    }

    public int getEnd1InMinutes() {
        return end1 != null ?
                CalendarUtil.getMinutes(end1) :
                getEndInMinutes(getStart1InMinutes(), drivingDuration1, role1);
    }

    /**
     * The duration is wrapped before it is added and the sum is wrapped again, so the result stays
     * below 1440 for non-negative inputs. Example: 1000 + 600 gives 1600 % 1440 = 160.
     */
    private int getEndInMinutes(int startTimeInMin, int drivingDurationInMin, C.ROLE role) {
        int durationBetweenDepartureAndArrival = getDurationBetweenDepartureAndArrival(drivingDurationInMin, role);
        int keepInRangeBeforeFinalCall = keepInRange(durationBetweenDepartureAndArrival);
        return keepInRange(keepInRangeBeforeFinalCall + startTimeInMin);
    }

    /**
     * Both the derived end Calendar (getEnd1/getEnd2) and the derived minute value go through this
     * method, so they agree on the buffer. It returns Misc.getQuickCreateBuffer only for a new
     * ride that is neither updated nor copied.
     */
    public int getDurationBetweenDepartureAndArrival(int drivingDurationInMin, C.ROLE role) {
        if (updateMode || copyMode) { // buffer is only added for newly created rides
            return drivingDurationInMin;
        }
        return Misc.getQuickCreateBuffer(drivingDurationInMin, role);
    }

    /**
     * getBeginningOfDay works on a clone, so setTimeInMinutes can shift the returned day without
     * touching start1.
     */
    public Calendar getStart1BeginningOfDay() {
        return getBeginningOfDay(start1);
    }

    public Calendar getStart2BeginningOfDay() {
        return getBeginningOfDay(start2);
    }

    public Calendar getEnd1BeginningOfDay() {
        return getBeginningOfDay(getEnd1());
    }

    public Calendar getEnd2BeginningOfDay() {
        return getBeginningOfDay(getEnd2());
    }

    /**
     * An explicit end1 is returned as the field itself, so changing the result changes this state.
     * A derived end is a fresh clone of start1 plus the duration, and it is null when start1 is
     * null.
     */
    public Calendar getEnd1() {
        Calendar end = end1 != null ? end1 :
                getEnd(start1, getDurationBetweenDepartureAndArrival(drivingDuration1, role1));
        return end;
    }

    /**
     * An end earlier than start1 is taken to mean the next day. Example: start 22:00 and end 00:30
     * on the same date move the end to 00:30 on the next day. The Calendar passed in is changed.
     * With a null start1, Calendar.before returns false and the end is kept as given.
     */
    public void setEnd1(Calendar end1) {
        if (end1 != null && end1.before(start1)) {
            end1.add(Calendar.DATE, 1);
        }
        this.end1 = end1;
    }

    public void setEnd2(Calendar end2) {
        if (end2 != null && end2.before(start2)) {
            end2.add(Calendar.DATE, 1);
        }
        this.end2 = end2;
    }

    public Calendar getEnd2() {
        Calendar end = end2 != null ? end2 :
                getEnd(start2, getDurationBetweenDepartureAndArrival(drivingDuration2, role2));
        return end;
    }

    /**
     * endInMin is added as a duration in minutes to a clone of start, so start itself never
     * changes.
     */
    private Calendar getEnd(Calendar start, int endInMin) {
        Calendar end = null;
        if (start != null) {
            end = (Calendar) start.clone();
            end.add(Calendar.MINUTE, endInMin);
        }
        return end;
    }

    public ModelCar getCar1() {
        return car1;
    }

    /**
     * maxFreeSeats1 follows the car and becomes null with no car, overwriting any value set
     * before.
     */
    public void setCar1(ModelCar car1) {
        this.car1 = car1;
        if (car1 != null) {
            maxFreeSeats1 = car1.freeSeats;
        } else {
            maxFreeSeats1 = null;
        }
    }

    public ModelCar getCar2() {
        return car2;
    }

    public void setCar2(ModelCar car2) {
        this.car2 = car2;
        if (car2 != null) {
            maxFreeSeats2 = car2.freeSeats;
        } else {
            maxFreeSeats2 = null;
        }
    }

    /**
     * cal must be non-null. The clone protects the state's own Calendar from putToBeginningOfDay.
     */
    private Calendar getBeginningOfDay(Calendar cal) {
        return CalendarUtil.putToBeginningOfDay((Calendar) cal.clone());
    }

    /**
     * Java's % keeps the sign, so this gives 0..1439 only for non-negative minutes. Example: 1500
     * gives 60.
     */
    protected int keepInRange(int minutes) {
        return minutes % (60 * 24);
    }

    /**
     * Moves every set time by the gap between day and the midnight of start1, keeping times of day
     * and the spacing between legs. Derived ends follow start1 on their own. For times of day to
     * stay the same, day should be a midnight value. start1 must be non-null.
     */
    public void putInContextOfDay(Calendar day) {
        Calendar thisDay = getStart1BeginningOfDay();
        long deltaToDayInMillis = day.getTimeInMillis() - thisDay.getTimeInMillis();
        start1.setTimeInMillis(start1.getTimeInMillis() + deltaToDayInMillis);
        if (end1 != null) {
            end1.setTimeInMillis(end1.getTimeInMillis() + deltaToDayInMillis);
        }
        if (start2 != null) {
            start2.setTimeInMillis(start2.getTimeInMillis() + deltaToDayInMillis);
        }
        if (end2 != null) {
            end2.setTimeInMillis(end2.getTimeInMillis() + deltaToDayInMillis);
        }
        dayCreatedFor = day;
    }

    /**
     * Compares against the current time. It works from a derived end, so start1 or end1 must be
     * set.
     */
    public boolean leg1InPast() {
        return getEnd1().before(CalendarUtil.getCalendar());
    }

    /**
     * A round trip counts as past only when the return leg has ended; a single trip uses leg 1.
     */
    public boolean isInPast() {
        return roundTrip ? getEnd2().before(CalendarUtil.getCalendar()) : leg1InPast();
    }

    public Set<String> getAllFriends() {
        Set<String> invitees = new HashSet<String>();
        invitees.addAll(alreadyInvitedFriends);
        invitees.addAll(newInvitedFriends);
        return invitees;
    }

    /**
     * The same preference values go to both legs, and a null argument changes nothing. Habit,
     * payment acceptance and seats are left as they are.
     */
    public void applyPreferences(ModelUserPreferences userPreferences) {
        if (userPreferences != null) {
            maxDetourInMinutes1 = userPreferences.maxDetourMinutes;
            maxDetourInMinutes2 = userPreferences.maxDetourMinutes;

            minSharedDurationInPercentage1 = userPreferences.minSharedDurationPercentage;
            minSharedDurationInPercentage2 = userPreferences.minSharedDurationPercentage;

            acceptedGender1 = userPreferences.acceptedGender;
            acceptedGender2 = userPreferences.acceptedGender;

            claimPayment1 = userPreferences.claimPayment;
            claimPayment2 = userPreferences.claimPayment;
        }
    }

    @Override
    public String toString() {
        // start1 is dereferenced, and start2 too for a round trip, so these must be non-null
        // before logging.
        StringBuilder result = new StringBuilder();
        result.append("Leg 1");
        result.append("\nOrigShortName=" + orig1ShortName);
        result.append("\nOrigLocation=" + orig1Location);
        result.append("\nOrigIsPOI=" + isOrigin1POI);
        result.append("\nDestShortName=" + dest1ShortName);
        result.append("\nDestLocation=" + dest1Location);
        result.append("\nDestIsPOI=" + isDestination1POI);
        result.append("\nStart=" + start1.getTime().toString());
        result.append("\nDuration=" + drivingDuration1);
        result.append("\nRole=" + role1);
        result.append("\nGender=" + acceptedGender1);
        result.append("\nHabit=" + acceptedHabit1);
        result.append("\nMaxFreeSeats=" + maxFreeSeats1);
        result.append("\nMaxDetourMinutes=" + maxDetourInMinutes1);
        result.append("\nMinSharedDuration=" + minSharedDurationInPercentage1);
        result.append("\nCar=" + car1);
        if (roundTrip) {
            result.append("\n\nLeg 2");
            result.append("\nOrigShortName=" + orig2ShortName);
            result.append("\nOrigLocation=" + orig2Location);
            result.append("\nOrigIsPOI=" + isOrigin2POI);
            result.append("\nDestShortName=" + dest2ShortName);
            result.append("\nDestLocation=" + dest2Location);
            result.append("\nDestIsPOI=" + isDestination2POI);
            result.append("\nStart=" + start2.getTime().toString());
            result.append("\nDuration=" + drivingDuration2);
            result.append("\nRole=" + role2);
            result.append("\nGender=" + acceptedGender2);
            result.append("\nHabit=" + acceptedHabit2);
            result.append("\nMaxFreeSeats=" + maxFreeSeats2);
            result.append("\nMaxDetourMinutes=" + maxDetourInMinutes2);
            result.append("\nMinSharedDuration=" + minSharedDurationInPercentage2);
            result.append("\nCar=" + car2);
        }
        result.append("\n\nState");
        result.append("\nIsRoundtrip=" + roundTrip);
        result.append("\nIsUpdate=" + updateMode);
        result.append("\nIsSecondLegSingleTrip=" + isSecondLegSingleTrip);
        return result.toString();
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    /**
     * Builds a label for tracking. Example: a new round trip with a recurrence gives
     * "advanced_round_trip_series", and an update of a single trip whose first leg is over gives
     * "second_leg".
     */
    public String getTrackingDetails() {
        StringBuilder details = new StringBuilder();

        if (!updateMode) {
            details.append("advanced_");
            if (roundTrip) {
                details.append("round_trip");
            } else {
                details.append("single_trip");
            }
        } else {
            if (roundTrip) {
                details.append("both_legs");
            } else if (leg1InPast()) {
                details.append("second_leg");
            } else {
                details.append("single_leg");
            }
        }

        if (recurrence != null) {
            details.append("_series");
        }

        return details.toString();
    }

    public String getRecurrenceRule() {
        return recurrence != null ? recurrence.getRecurrenceRule() : null;
    }

    /**
     * True only in update mode and only when a recurrence or a recurrence intent is present.
     * fixState uses it to leave past dates alone.
     */
    public boolean inPastAllowed() {
        return (recurrence != null || (recurrenceIntent1 != null || recurrenceIntent2 != null)) && updateMode;
    }

    /**
     * Needs AppGlobal._contentProvider and a stored sequence containing id1. The first fill loads
     * the saved ride, and recurrenceIntent1/2 are read only after it. The second fill then applies
     * the future intents. id1, id2 and recurrence are saved before the second fill and restored
     * after it, so the second fill cannot change them.
     */
    public void useRecurrenceSettings() {
        if (!usesRecurrenceSettings) {
            ContentProvider cp = AppGlobal._contentProvider;
            ModelIntentSequence previousSequence = cp.findSequenceContainingRideById(id1);
            previousSequence.fillState(this, true);

            long tempId1 = id1;
            long tempId2 = id2;
            ModelRecurrence tempRecurrence = recurrence;

            ModelIntentSequence futureSequence = new ModelIntentSequence(recurrenceIntent1, recurrenceIntent2);
            futureSequence.fillState(this, true);

            id1 = tempId1;
            id2 = tempId2;
            recurrence = tempRecurrence;

            usesRecurrenceSettings = true;
        }
    }

    /**
     * Applies the changes that proposal lists for intent to whichever legs have proposal.id as
     * their id; the two checks are independent. Origin and destination POIs are resolved once,
     * before either leg is touched.
     */
    public void applyChanges(ModelRideIntent intent, ModelMatchFinderProposal proposal) {
        // the proposal turns this state into a single, non-recurring intent
        recurrence = null;

        Set<ModelMatchFinderProposal.Change> changes = proposal.getChanges(intent);

        ModelPOI origin = null;
        if (changes.contains(ModelMatchFinderProposal.Change.Origin)) {
            if (proposal.isOriginPOI) {
                // If no POI has this short name, origin stays null and the legs keep their
                // origins, even though a change was listed.
                origin = AppGlobal._contentProvider.findPOIByShortName(proposal.originShortName);
            } else {
                origin = proposal.origin.getTempPOI();
            }
        }

        ModelPOI destination = null;
        if (changes.contains(ModelMatchFinderProposal.Change.Destination)) {
            if (proposal.isDestinationPOI) {
                destination = AppGlobal._contentProvider.findPOIByShortName(proposal.destinationShortName);
            } else {
                destination = proposal.destination.getTempPOI();
            }
        }
        
        if (proposal.id == id1) {
            if (origin != null) {
                isOrigin1POI = proposal.isOriginPOI;
                orig1ShortName = origin.shortName;
                orig1Location = origin.location;
            }
            if (destination != null) {
                isDestination1POI = proposal.isDestinationPOI;
                dest1ShortName = destination.shortName;
                dest1Location = destination.location;
            }

            // On a round trip the role changes on both legs, so the two legs always keep the same
            // role.
            if (changes.contains(ModelMatchFinderProposal.Change.Role)) {
                role1 = proposal.role;

                if (roundTrip) {
                    role2 = proposal.role;
                }
            }

            if (changes.contains(ModelMatchFinderProposal.Change.Departure)) {
                start1 = CalendarUtil.getCalendar(CalendarUtil.toMinutePrecision(proposal.earliestDeparture, false));
            }

            if (changes.contains(ModelMatchFinderProposal.Change.Arrival)) {
                // Goes through setEnd1, so an arrival earlier than the new start1 rolls over to
                // the next day.
                setEnd1(CalendarUtil.getCalendar(CalendarUtil.toMinutePrecision(proposal.latestArrival, true)));
            }

            if (changes.contains(ModelMatchFinderProposal.Change.Detour)) {
                maxDetourInMinutes1 = proposal.settings.maxDetourMinutes;
            }

            if (changes.contains(ModelMatchFinderProposal.Change.SharedDuration)) {
                minSharedDurationInPercentage1 = proposal.settings.minSharedDurationPercentage;
            }
        }

        if (proposal.id == id2) {
            if (origin != null) {
                isOrigin2POI = proposal.isOriginPOI;
                orig2ShortName = origin.shortName;
                orig2Location = origin.location;
            }
            if (destination != null) {
                isDestination2POI = proposal.isDestinationPOI;
                dest2ShortName = destination.shortName;
                dest2Location = destination.location;
            }

            if (changes.contains(ModelMatchFinderProposal.Change.Role)) {
                role2 = proposal.role;

                if (roundTrip) {
                    role1 = proposal.role;
                }
            }

            if (changes.contains(ModelMatchFinderProposal.Change.Departure)) {
                start2 = CalendarUtil.getCalendar(CalendarUtil.toMinutePrecision(proposal.earliestDeparture, false));
            }

            if (changes.contains(ModelMatchFinderProposal.Change.Arrival)) {
                setEnd2(CalendarUtil.getCalendar(CalendarUtil.toMinutePrecision(proposal.latestArrival, true)));
            }

            if (changes.contains(ModelMatchFinderProposal.Change.Detour)) {
                maxDetourInMinutes2 = proposal.settings.maxDetourMinutes;
            }

            if (changes.contains(ModelMatchFinderProposal.Change.SharedDuration)) {
                minSharedDurationInPercentage2 = proposal.settings.minSharedDurationPercentage;
            }

        }
    }

    /**
     * Clears the subjects, and clears recurrence if fixRecurrence is set. When the first leg lies
     * on an earlier day and inPastAllowed is false, every time is moved forward by the same gap.
     * Then preferences are applied, and any stored car that no longer exists is dropped.
     */
    public void fixState(boolean fixRecurrence, boolean updatePreferences) {
        if (fixRecurrence) {
            recurrence = null;
        }

        subject1 = subject2 = null;

        Calendar today = CalendarUtil.getCalendarToday();
        // Example: start1 two days ago at 08:00 gives minus two days, and adding that gap back
        // moves leg 1 onto today at 08:00.
        long distanceTo1stTrip = getStart1BeginningOfDay().getTimeInMillis() - today.getTimeInMillis();
        // recurrence may already be cleared above, so with fixRecurrence set only the recurrence
        // intents can keep past dates allowed.
        if (!inPastAllowed() && (distanceTo1stTrip < 0)) {
            distanceTo1stTrip = Math.abs(distanceTo1stTrip);
            // The ends are captured before start1 moves, because a derived end depends on start1.
            // Passing them to setEnd1/setEnd2 then stores them as explicit ends.
            Calendar oldEnd1 = getEnd1();
            Calendar oldEnd2 = getEnd2();
            if (start1 != null) {
                start1 = CalendarUtil.getCalendar(start1.getTimeInMillis() + distanceTo1stTrip);
            }
            if (oldEnd1 != null) {
                setEnd1(CalendarUtil.getCalendar(oldEnd1.getTimeInMillis() + distanceTo1stTrip));
            }
            if (start2 != null) {
                start2 = CalendarUtil.getCalendar(start2.getTimeInMillis() + distanceTo1stTrip);
            }
            if (oldEnd2 != null) {
                setEnd2(CalendarUtil.getCalendar(oldEnd2.getTimeInMillis() + distanceTo1stTrip));
            }
        }

        ContentProvider cp = AppGlobal._contentProvider;
        if (cp != null) {
            if (updatePreferences) {
                ModelUserPreferences userPreferences = cp.getUserPreferences();
                if (userPreferences != null) {
                    applyPreferences(userPreferences);
                }
            }
            // Temporary cars are not checked against the content provider, so they are always
            // kept.
            if ((car1 != null) && !car1.isTemporary) {
                if (!cp.isCarExisting(car1)) {
                    setCar1(null);
                }
            }
            if ((car2 != null) && !car2.isTemporary) {
                if (!cp.isCarExisting(car2)) {
                    setCar2(null);
                }
            }
        }
    }
}
