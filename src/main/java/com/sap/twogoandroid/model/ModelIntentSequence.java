package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.misc.CalendarUtil;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.CreateRideState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * ModelIntentSequence contains a list of intents
 *
 */
public class ModelIntentSequence extends AbstractModelPersistentObject implements Comparable<ModelIntentSequence> {
    private static final long serialVersionUID = 1L;
    /**
     * The short url
     */
    public String shortURL;
    /**
     * The long url
     */
    public String longURL;
    // hint: if you create accessors via this.sequence.add then make sure the sequence objects have a reference to the
    // ModelIntentSequence object (currently via a .sequence attribute)
    /**
     * the list of intents in this sequence
     */
    public List<ModelRideIntent> sequence = new ArrayList<ModelRideIntent>();

    static {
        // A static block runs once, when the class is loaded. It registers the attribute list for
        // the "RideIntent" template before any sequence is built.
        initTemplate(ModelRideIntent.class, "RideIntent", Attribute.id, Attribute.modified, Attribute.subject,
                Attribute.earliestDeparture, Attribute.latestArrival, Attribute.setting, Attribute.inviteUrl,
                Attribute.invitees, Attribute.continuouslySuccessor, Attribute.origin, Attribute.destination,
                Attribute.route, Attribute.recurringIntentId, Attribute.rrule, Attribute.externalUserId,
                Attribute.campaignId, Attribute.sequenceLen, Attribute.sequenceNr, Attribute.sequenceId, Attribute.trip);
    }

    /**
     * Default constructor
     */
    ModelIntentSequence() {
    }

    /**
     * Construct a sequence containing one or two rideIntents
     *
     * @param rideIntents
     *            one or two rideIntents
     */
    public ModelIntentSequence(ModelRideIntent... rideIntents) {
        // Both a null array and null elements are ignored, so a sequence built here may be empty.
        if (rideIntents != null) {
            for (ModelRideIntent rideIntent : rideIntents) {
                if (rideIntent != null) {
                    sequence.add(rideIntent);
                }
            }
        }
    }

    /**
     * Logs this sequence
     */
    public void log() {
        Logger.d(getClass(), toString());
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder ids = new StringBuilder();
        for (ModelRideIntent ri : sequence) {
            if (ids.length() > 0) {
                ids.append(' ');
            }
            // Ids are separated by single spaces, for example "IntentSequence [12 13]".
            ids.append(ri.id);
        }
        return "IntentSequence " + '[' + ids.toString() + ']';
    }

    /**
     * Keeps at most the first two intents from the "intents" array and drops any further ones.
     * Returns null when the reader is null or nothing usable was read.
     */
    public static ModelIntentSequence parse(JsonReader jr, Model model) throws IOException {
        if (jr == null) {
            return null;
        }

        ModelIntentSequence obj = new ModelIntentSequence();

        Attribute attribute;
        jr.beginObject();
        while (jr.hasNext()) {
            String read = jr.nextName();
            attribute = getAttribute(read);
            switch (attribute) {
            case intents:
                List<ModelRideIntent> intents = JSONHelper.optJSONArray(jr, model, ModelRideIntent.class, null);
                if (null != intents && 0 < intents.size()) {
                    ModelRideIntent first = null;
                    ModelRideIntent second = null;
                    // With three intents, only the first two are kept; with one, the sequence
                    // holds just that intent.
                    boolean roundTrip = 1 < intents.size();
                    first = intents.get(0);
                    obj.sequence.add(first);
                    if (roundTrip) {
                        second = intents.get(1);
                        obj.sequence.add(second);
                    }
                }
                break;
            case shortURL:
                obj.shortURL = JSONHelper.optString(jr, null);
                break;
            case longURL:
                obj.longURL = JSONHelper.optString(jr, null);
                break;
            default:
                jr.skipValue();
            }
        }
        jr.endObject();
        // An object with no URLs and no intents is treated like no object at all.
        if (null == obj.shortURL && null == obj.longURL && obj.sequence.isEmpty()) {
            return null;
        }
        return obj;
    }

    /**
     * @return true if this seems to be two one-way intents, able to pair up
     */
    public boolean isRoundTrip() {
        // The sequence must hold exactly two intents. If both carry a sequenceNr, the second must
        // follow the first by one: 3 and 4 gives true, 3 and 5 gives false. If either number is
        // null, two intents count as a round trip.
        boolean result = true;
        if (this.sequence.size() == 2) {
            ModelRideIntent ride1 = this.sequence.get(0);
            ModelRideIntent ride2 = this.sequence.get(1);
            if (ride1.sequenceNr != null && ride2.sequenceNr != null) {
                if (ride1.sequenceNr != ride2.sequenceNr - 1) {
                    result = false;
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Past intents count as satisfied whether matched or not. An empty sequence returns true.
     */
    public boolean areAllFutureIntentsMatched() {
        for (ModelRideIntent rideIntent : this.sequence) {
            if (!rideIntent.isInPast() && !rideIntent.isMatched())
                return false;
        }
        return true;
    }

    /**
     * Returns the invite url, identical for all intents in a sequence
     *
     * @return the invite URL;
     */
    public String getInviteUrl() {
        // Throws IndexOutOfBoundsException on an empty sequence.
        return this.sequence.get(0).inviteUrl;
    }

    /**
     * Checks whether all intents are in the past
     *
     */
    public boolean areAllIntentsInPast() {
        // An empty sequence returns true.
        for (ModelRideIntent rideIntent : this.sequence) {
            if (!rideIntent.isInPast()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns a result set of sorted IntentSequences from a list of rideIntents
     * 
     * @param rideIntents the intents to group
     * @return the sequences, sorted by earliest departure
     */
    public static ArrayList<ModelIntentSequence> getSequences(List<ModelRideIntent> rideIntents) {
        // Builds sequences from a flat list. An intent with sequenceNext == -1 starts a sequence
        // of its own. Any other intent either starts its own sequence, when its sequenceNext is
        // not such an intent's id, or is put in front of the sequence whose current first intent
        // has that id. Each intent's .sequence field is set to the sequence holding it, as the
        // hint on the field asks.
        List<ModelRideIntent> copyofRideIntents = new ArrayList<ModelRideIntent>(rideIntents.size());
        Set<Long> previousRideIds = new HashSet<Long>();
        ArrayList<ModelIntentSequence> result = new ArrayList<ModelIntentSequence>();

        for (ModelRideIntent ri : rideIntents) {
            // -1 marks an intent without a successor; only these ids go into previousRideIds.
            if (ri.sequenceNext == -1) {
                previousRideIds.add(ri.id);
                ModelIntentSequence ris = new ModelIntentSequence();
                ris.sequence.add(ri);
                ri.sequence = ris;
                result.add(ris);
            } else {
                copyofRideIntents.add(ri);
            }
        }

        while (!copyofRideIntents.isEmpty()) {
            Iterator<ModelRideIntent> it = copyofRideIntents.iterator();
            while (it.hasNext()) {
                ModelRideIntent ri = it.next();
                if (!previousRideIds.contains(ri.sequenceNext)) {
                    ModelIntentSequence ris = new ModelIntentSequence();
                    ris.sequence.add(ri);
                    ri.sequence = ris;
                    result.add(ris);
                    it.remove();
                    // Leaving the inner loop here restarts it with a fresh iterator over the
                    // remaining intents.
                    break;
                }
                for (ModelIntentSequence ms : result) {
                    ModelRideIntent ri2 = ms.sequence.get(0);
                    if (ri2.id == ri.sequenceNext) {
                        ms.sequence.add(0, ri);
                        ri.sequence = ms;
                        previousRideIds.remove(ri.sequenceNext);
                        it.remove();
                        break;
                    }
                }
            }
        }
        // Orders the sequences by the earliestDeparture of their first intent, through compareTo.
        Collections.sort(result);
        return result;
    }

    /**
     * Returns whether the this sequence is relevant for a given date
     *
     * @param date the date to check
     * @return true if any intent is relevant for the date
     */
    public boolean isRelevantForDate(Calendar date) {
        for (ModelRideIntent rideIntent : this.sequence) {
            if (rideIntent.isRelevantForDate(date)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether a sequence can be edited or not
     *
     * @return true if at least one intent is editable
     */
    public boolean canSequenceBeEdited() {
        for (ModelRideIntent rideIntent : this.sequence) {
            if (rideIntent.isEditable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether a sequence contains multiple intents which can be edited
     *
     */
    public boolean existsMultipleEditableIntents() {
        boolean editableIntentFound = false;

        for (ModelRideIntent rideIntent : this.sequence) {
            if (rideIntent.isEditable()) {
                // Returns as soon as a second editable intent is found.
                if (editableIntentFound == true) {
                    return true;
                }
                editableIntentFound = true;
            }
        }

        return false;
    }

    /**
     * Checks whether an editable intent of this sequence requests a pool car
     *
     * @return true if at least one editable intent is a pool car request
     */
    public boolean containsPoolCarRequests() {
        for (ModelRideIntent rideIntent : this.sequence) {
            if (rideIntent.isEditable()) {
                // poolCarRequest is a nullable Boolean; null is treated as no request.
                if (rideIntent.settings != null && rideIntent.settings.poolCarRequest != null
                        && rideIntent.settings.poolCarRequest)
                    return true;
            }
        }
        return false;
    }

    @Override
    public int compareTo(ModelIntentSequence another) {
        // An empty sequence sorts before any non-empty one.
        if (this.sequence.size() == 0)
            return -1;
        if (another.sequence.size() == 0)
            return 1;

        // Assuming that there is only one intent or just one intent in the past (which is at the start)
        if (this.sequence.get(0).earliestDeparture == another.sequence.get(0).earliestDeparture) {
            return 0;
        } else if (this.sequence.get(0).earliestDeparture < another.sequence.get(0).earliestDeparture) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * All intents in a sequence are expected to share the same recurrence rule
     *
     * @return the model of the recurrence rule represented by that sequence or null
     */
    public ModelRecurrence getRecurrenceModel() {
        // Throws IndexOutOfBoundsException on an empty sequence. Only the first intent is asked,
        // because all intents are expected to share one rule.
        ModelRideIntent ri = sequence.get(0);
        return ri.getRecurrenceModel(AppGlobal._contentProvider);
    }

    /**
     * Create a complete and filled CreateRideState to edit or as template for further recurrences
     *
     * @param isRecurrenceParent whether every intent is taken as it is, even a first leg in the past
     * @return the filled state
     */
    public CreateRideState createState(boolean isRecurrenceParent) {
        CreateRideState result = new CreateRideState();
        fillState(result, isRecurrenceParent);
        return result;
    }

    /**
     * Does nothing for an empty sequence. roundTrip is worked out before a past first leg is
     * skipped, because that skip changes which intent is treated as the first.
     */
    public void fillState(CreateRideState state, boolean isRecurrenceParent) {
        if (!sequence.isEmpty()) {
            state.creationMarker = creationMarker;
            ContentProvider cp = AppGlobal._contentProvider;

            ModelRideIntent intent1 = sequence.get(0);
            boolean roundTrip = isRoundTrip();

            // the parent is only reachable via the child, hence get whole sequence and use the recurrence which will be
            // consistent for all intents in there
            if (intent1.recurringIntentId != null) {
                // The second recurrence intent is set only when the recurring sequence is itself a
                // round trip; otherwise recurrenceIntent2 keeps its old value.
                ModelIntentSequence recurringSequence = cp.findRecurrenceSequenceById(intent1.recurringIntentId);

                if (recurringSequence != null) {
                    state.recurrenceIntent1 = recurringSequence.sequence.get(0);
                    if (recurringSequence.isRoundTrip())
                        state.recurrenceIntent2 = recurringSequence.sequence.get(1);
                }
            }

            // skip a first leg that is already in the past, unless everything is taken as it is
            if (!isRecurrenceParent && intent1.isInPast() && sequence.size() > 1) {
                intent1 = sequence.get(1);
                // The former second leg is now intent1, so a round trip would copy the same intent
                // into both slots.
                roundTrip = false;
            }

            state.id1 = intent1.id;
            state.matched1 = intent1.isMatched();
            state.subject1 = intent1.subject;
            state.isOrigin1POI = intent1.isOriginPOI();

            if (state.isOrigin1POI) {
                state.orig1ShortName = intent1.originShortName;
            } else if (intent1.origin != null) {
                state.orig1ShortName = intent1.origin.city;
            }

            state.orig1Location = intent1.origin;

            state.isDestination1POI = intent1.isDestinationPOI();
            if (state.isDestination1POI) {
                state.dest1ShortName = intent1.destinationShortName;
            } else if (intent1.destination != null) {
                state.dest1ShortName = intent1.destination.city;
            }

            state.dest1Location = intent1.destination;
            state.start1 = intent1.calEarliestDeparture;
            state.setEnd1(CalendarUtil.getCalendar(intent1.latestArrival));
            // Minutes from earliestDeparture to latestArrival, for example 08:00 to 08:45 gives
            // 45.
            state.drivingDuration1 = CalendarUtil.getTimeDifferenceInMin(intent1.earliestDeparture,
                    intent1.latestArrival);

            state.role1 = intent1.role;
            // From here on, intent1.settings must be non-null, since it is read without a check.
            state.acceptedGender1 = intent1.settings.acceptedGender;
            state.acceptedHabit1 = intent1.settings.acceptedHabit;
            state.maxFreeSeats1 = intent1.settings.maxFreeSeats;
            if (intent1.settings.car != null) {
                // A car's free seats override the seat count from the settings.
                state.maxFreeSeats1 = intent1.settings.car.freeSeats;
            }

            state.maxDetourInMinutes1 = intent1.settings.maxDetourMinutes;
            state.minSharedDurationInPercentage1 = intent1.settings.minSharedDurationPercentage;
            state.anyRoute1 = intent1.settings.anyRoute;
            state.acceptsPayment1 = intent1.settings.acceptsPayment;
            state.claimPayment1 = intent1.settings.claimPayment;

            state.setCar1(intent1.settings.car);
            state.recurrence = intent1.getRecurrenceModel(cp);
            if (roundTrip) {
                ModelRideIntent intent2 = sequence.get(1);

                state.id2 = intent2.id;
                state.matched2 = intent2.isMatched();
                state.subject2 = intent2.subject;
                state.isOrigin2POI = intent2.isOriginPOI();
                if (state.isOrigin2POI) {
                    state.orig2ShortName = intent2.originShortName;
                } else if (intent2.origin != null) {
                    state.orig2ShortName = intent2.origin.city;
                }

                state.orig2Location = intent2.origin;
                state.isDestination2POI = intent2.isDestinationPOI();
                if (state.isDestination2POI) {
                    state.dest2ShortName = intent2.destinationShortName;
                } else if (intent2.destination != null) {
                    state.dest2ShortName = intent2.destination.city;
                }

                state.dest2Location = intent2.destination;
                state.start2 = intent2.calEarliestDeparture;
                state.setEnd2(CalendarUtil.getCalendar(intent2.latestArrival));
                state.drivingDuration2 = CalendarUtil.getTimeDifferenceInMin(intent2.earliestDeparture,
                        intent2.latestArrival);

                state.role2 = intent2.role;
                state.acceptedGender2 = intent2.settings.acceptedGender;
                state.acceptedHabit2 = intent2.settings.acceptedHabit;
                state.maxFreeSeats2 = intent2.settings.maxFreeSeats;
                if (intent2.settings.car != null) {
                    state.maxFreeSeats2 = intent2.settings.car.freeSeats;
                }
                state.maxDetourInMinutes2 = intent2.settings.maxDetourMinutes;
                state.minSharedDurationInPercentage2 = intent2.settings.minSharedDurationPercentage;
                state.anyRoute2 = intent2.settings.anyRoute;
                state.acceptsPayment2 = intent2.settings.acceptsPayment;
                state.claimPayment2 = intent2.settings.claimPayment;

                state.setCar2(intent2.settings.car);
            }

            state.roundTrip = roundTrip;
            // updateMode is true only when intent1 is not virtual.
            state.updateMode = !intent1.isVirtual();
            // Sequence-wide flags come from intent1, which may be the second leg if the first was
            // skipped.
            state.lightSequence = intent1.settings.lightSequence;
            state.businessTrip = intent1.settings.businessTrip;
            state.poolCar = intent1.settings.poolCarRequest;
            state.externalUserID = intent1.externalUserID;
            state.campaignId = intent1.campaignId;
            // hide a second leg which is part of a non-recurring single trip
            state.isSecondLegSingleTrip = false;
        }
    }

    public void addIntent(ModelRideIntent ride) {
        this.sequence.add(ride);
        // Keeps the list ordered by earliestDeparture after every add. Collections.sort is stable,
        // so intents with equal departures keep their insertion order.
        Collections.sort(sequence, new Comparator<ModelRideIntent>() {
            @Override
            public int compare(ModelRideIntent lhs, ModelRideIntent rhs) {
                return (lhs.earliestDeparture == rhs.earliestDeparture) ? 0
                        : (lhs.earliestDeparture < rhs.earliestDeparture ? -1 : 1);
            }
        });
    }

}
