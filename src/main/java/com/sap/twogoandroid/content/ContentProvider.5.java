package com.sap.twogoandroid.content;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sap.android.util.io.Serializer;
import com.sap.android.util.logging.Logger;
import com.sap.android.util.misc.CalendarUtil;
import com.sap.android.util.os.ContactUtil;
import com.sap.android.util.os.SystemUtil;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.ActivityHelper;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.LoginActivity;
import com.sap.twogoandroid.activities.TwoGoBaseActivity;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.TwoGoPreferences;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelCampaignContent;
import com.sap.twogoandroid.model.ModelCar;
import com.sap.twogoandroid.model.ModelCompany;
import com.sap.twogoandroid.model.ModelGroup;
import com.sap.twogoandroid.model.ModelIntentSequence;
import com.sap.twogoandroid.model.ModelLocation;
import com.sap.twogoandroid.model.ModelObjectArrayResponse;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.model.ModelResponse;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.model.ModelSection;
import com.sap.twogoandroid.model.ModelSectionStop;
import com.sap.twogoandroid.model.ModelSite;
import com.sap.twogoandroid.model.ModelTrip;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.model.ModelUserPreferences;
import com.sap.twogoandroid.model.ModelVehicle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

public class ContentProvider {
    protected final Context mContext;
    protected List<ModelPOI> mPOIsUserAndGlobal;
    private ModelRideIntent mLastRideIntentUsedForContactCreation = null;

    public enum ModelUpdate {LOAD, STORE}

    /**
     * Rebuilds the recurrence sequences, intents and rides from scratch, so nothing from an
     * earlier load survives. If a response's result is null or empty, its collections stay empty.
     */
    private synchronized void updateIntents(Model model, ModelObjectArrayResponse<ModelRideIntent> recurringIntentsResponse, ModelObjectArrayResponse<ModelRideIntent> intentsResponse, boolean downloadRideImages) {
        model.recurrenceSequences.clear();
        model.intents.clear();
        model.rides.clear();

        List<ModelRideIntent> recurringIntents = recurringIntentsResponse.result;
        if (recurringIntents != null && recurringIntents.size() > 0) {
            // Groups the recurring intents that share a sequenceId into one sequence. An intent
            // without a sequenceId becomes a sequence of its own.
            Map<Long, ModelIntentSequence> intents = new HashMap<>();
            for (ModelRideIntent intent : recurringIntents) {
                if (intent.sequenceId != null) {
                    ModelIntentSequence sequence = intents.get(intent.sequenceId);
                    if (sequence == null) {
                        sequence = new ModelIntentSequence();
                        intents.put(intent.sequenceId, sequence);
                    }
                    sequence.addIntent(intent);
                } else {
                    model.recurrenceSequences.add(new ModelIntentSequence(intent));
                }
            }
            for (ModelIntentSequence sequence : intents.values()) {
                model.recurrenceSequences.add(sequence);
            }
            // Sorting runs after both kinds of sequence have been added, so single-intent and
            // grouped sequences end up in one ordered list.
            Collections.sort(model.recurrenceSequences);
        }
        List<ModelRideIntent> intents = intentsResponse.result;
        if (intents != null && intents.size() > 0) {
            for (ModelRideIntent intent : intents) {
                model.addModelObject(intent);
                model.addModelObject(intent.ride);
                ModelTrip trip = intent.trip;
                if (trip != null) {
                    for (ModelSection section : trip.sections) {
                        ModelVehicle vehicle = section.vehicle;
                        if (vehicle != null) {
                            ModelCar car = vehicle.toCar();
                            // The contains check means a car reached through several trips or
                            // sections is added to the model once.
                            if (car != null && !model.cars.contains(car)) {
                                model.addModelObject(car);
                            }
                        }
                    }
                    if (downloadRideImages) {
                        downloadTripImages(model, trip, false);
                    }
                }
            }
        }
        // Derived from model.intents, so this must stay after the loop that fills the intents.
        model.sequences = ModelIntentSequence.getSequences(model.intents);
    }

    @SuppressLint("NewApi")
    private void downloadOfflineMapDataInBackground() {
    }

    /**
     * The leaderboard and experience terms count as one item between them, because of the else-if.
     * The lottery terms count separately. For example, 3 unread inbox items with leaderboard and
     * lottery terms pending give 5.
     */
    public int getNumberOfUnreadNotifications() {

        List<ModelCampaignContent> unreadInboxItems = getUnreadInboxItems();
        int ret = unreadInboxItems.size();
        ModelUser user = getUser();
        if (user != null) {
            if (user.needsToAcceptLeaderboardTOU()) {
                ret++;
            } else if (user.needsToAcceptExperienceTOU()) {
                ret++;
            }
            if (user.needsToAcceptLotteryTOU()) {
                ret++;
            }
        }
        return ret;
    }

    /**
     * Collects users and cars in sets, so each image source is requested once, however many trips
     * refer to it. Only the current user's company is added as a company.
     */
    private synchronized void downloadImagesInBackground(Model model) {
        Set<ModelUser> users = new HashSet<>();
        Set<ModelCar> cars = new HashSet<>();
        ModelUser user = model.getUser();
        if (user != null) {
            users.add(user);
        }
        users.addAll(model.users);
        if (!model.cars.isEmpty()) {
            cars.addAll(model.cars);
        }
        for (ModelRideIntent intent : model.intents) {
            ModelTrip trip = intent.trip;
            if (trip != null) {
                users.addAll(trip.participants);
                for (ModelSection section : trip.sections) {
                    ModelVehicle vehicle = section.vehicle;
                    if (vehicle != null) {
                        ModelCar car = vehicle.toCar();
                        if (car != null) {
                            cars.add(car);
                        }
                    }
                }
            }
        }
        if (model.suggestedFollowings != null) {
            users.addAll(model.suggestedFollowings);
        }
        Set<ModelCompany> companies = new HashSet<>();
        if (user != null) {
            if (user.getCompany() != null) {
                companies.add(user.getCompany());
            }
        }
        asyncDownloadImages(model, users, cars, companies, model.communities, false);
    }

    /**
     * Returns true only for APP_NONE. An error listed in allowedErrors returns false instead of
     * throwing. With no allowed errors, or a null array, every other code throws.
     */
    private boolean checkResponseForError(ModelResponse response, DataAccessor.ErrorCode... allowedErrors) throws DataAccessorException {
        boolean ret = false;
        DataAccessor.ErrorCode errorCode = response.errorCode;

        if (errorCode != DataAccessor.ErrorCode.APP_NONE) {
            boolean errorAllowed = false;
            if (allowedErrors != null) {
                for (DataAccessor.ErrorCode allowedError : allowedErrors) {
                    if (allowedError == errorCode) {
                        errorAllowed = true;
                        break;
                    }
                }
            }
            if (!errorAllowed) {
                DataAccessorException dataAccessorException = new DataAccessorException(response);
                throw dataAccessorException;
            }
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * Returns the first intent with the given id, or null when there is no model or no match.
     */
    public synchronized ModelRideIntent getIntent(Model model, long intentId) {
        ModelRideIntent ret = null;
        if (model != null) {
            List<ModelRideIntent> intents = model.intents;
            for (ModelRideIntent intent : intents) {
                if (intent.id == intentId) {
                    ret = intent;
                    break;
                }
            }
        }
        return ret;
    }

    public synchronized List<ModelPOI> getPOIsUserAndSystem() {
        return mPOIsUserAndGlobal;
    }

    /**
     * Before Android O the launcher badge shows the unread count and is cleared at zero. From O
     * on, a notification is posted instead, and only when there are new messages.
     */
    public synchronized void storeModel() {
        Model model = getModel();
        if (model != null) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    int numberOfNotifications = getNumberOfUnreadNotifications();
                    if (numberOfNotifications != 0) {
                        ShortcutBadger.applyCount(mContext, numberOfNotifications);
                    } else {
                        ShortcutBadger.removeCount(mContext);
                    }
                } else {
                    int numberOfNewMessages = model.getNumberOfNewCampaignsForNotification();
                    if (numberOfNewMessages == 1) {
                        Intent intent = ActivityHelper.createIntent(mContext, LoginActivity.class);
                        intent.putExtra("navigateToInbox", true);
                        // Both notifications use the same id, so a later one replaces the earlier
                        // one rather than stacking.
                        SystemUtil.addNotification(mContext, "com.sap.twogoandroid.notifications", intent, "NewMessagesInInbox".hashCode(), mContext.getString(R.string.unread_message_title), mContext.getString(R.string.unread_message_content), R.drawable.ic_notification, null, null);
                    } else if (numberOfNewMessages > 1) {
                        Intent intent = ActivityHelper.createIntent(mContext, LoginActivity.class);
                        intent.putExtra("navigateToInbox", true);
                        SystemUtil.addNotification(mContext, "com.sap.twogoandroid.notifications", intent, "NewMessagesInInbox".hashCode(), mContext.getString(R.string.unread_messages_title), String.format(mContext.getString(R.string.unread_messages_content), numberOfNewMessages), R.drawable.ic_notification, null, null);
                    }
                }
            } catch (Exception e) {
                // Badge and notification failures are only logged, so the model is still cached
                // and listeners are still told.
                Logger.e(getClass(), "Error while trying to update badge.", e);
            }
            // The serialized copy is cached before the STORE broadcast, so listeners are only told
            // after it is written.
            AppGlobal._security.setCachedModel(Serializer.serialize(model));
            notifiyStoredListeners(model);
        }
    }

    /**
     * A null argument falls back to the current model. Nothing is broadcast when there is no model
     * at all.
     */
    public void notifiyStoredListeners(Model model) {
        if (model == null) {
            model = getModel();
        }
        if (model != null) {
            broadcastModelUpdate(ModelUpdate.STORE);
        }
    }

    public synchronized boolean canAnyRideBeEditedForDay(Calendar cal) {
        for (ModelIntentSequence sequence : getModel().sequences) {
            if (sequence.isRelevantForDate(cal) && sequence.canSequenceBeEdited()) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasIntentForDate(Calendar calendar) {
        Model model = getModel();
        if (model != null) {
            List<ModelRideIntent> intents = model.intents;
            for (ModelRideIntent intent : intents) {
                if (intent.isRelevantForDate(calendar)) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized List<ModelRideIntent> getIntentsForDate(Calendar calendar) {
        List<ModelRideIntent> ret = new ArrayList<>();
        Model model = getModel();
        if (model != null) {
            List<ModelRideIntent> intents = model.intents;
            for (ModelRideIntent intent : intents) {
                if (intent.isRelevantForDate(calendar)) {
                    ret.add(intent);
                }
            }
        }
        return ret;
    }

    public synchronized ModelUser getUser() {
        ModelUser ret = null;
        Model model = getModel();
        if (model != null) {
            ret = model.getUser();
        }
        return ret;
    }

    public synchronized List<ModelGroup> getMatchingGroups() {
        List<ModelGroup> matchingGroups = new ArrayList<>();
        ModelUser user = getUser();
        if (user != null) {
            if (user.groups != null) {
                for (ModelGroup group : user.groups) {
                    if (group.type == C.GroupType.Matching) {
                        matchingGroups.add(group);
                    }
                }
            }
        }
        return matchingGroups;
    }

    public synchronized List<ModelSite> getSuggestedSites() {
        List<ModelSite> ret = null;
        Model model = getModel();
        if (model != null) {
            ret = model.sites;
        }
        return ret;
    }

    /**
     * With onlyOwnCar set, a matching car that isn't the user's own is skipped and the search goes
     * on. A later own car with the same id can still be returned.
     */
    public synchronized ModelCar findCarById(long carId, boolean onlyOwnCar) {
        ModelCar ret = null;
        Model model = getModel();
        if (model != null) {
            List<ModelCar> cars = model.cars;
            for (ModelCar car : cars) {
                if (car.id == carId) {
                    if (onlyOwnCar && !car.isOwnCar) {
                        continue;
                    }
                    ret = car;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Returns the first car that is both the user's own and marked as default, or null.
     */
    public synchronized ModelCar getDefaultUserCar() {
        ModelCar ret = null;
        Model model = getModel();
        if (model != null) {
            List<ModelCar> cars = model.cars;
            for (ModelCar car : cars) {
                if (car.isOwnCar && car.defaultCar) {
                    ret = car;
                    break;
                }
            }
        }
        return ret;
    }

    public synchronized boolean isCarExisting(ModelCar car) {
        if (car != null) {
            Model model = getModel();
            if (model != null) {
                List<ModelCar> cars = model.cars;
                for (ModelCar c : cars) {
                    if (c.equals(car)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs when the preference is on or when forced, and only with WRITE_CONTACTS permission. If
     * forced while the preference is off, nextIntent stays null, so the else branch deletes all
     * TwoGo contacts.
     */
    public synchronized void updateContacts(boolean force) {
        boolean contactFeatureEnabled = TwoGoPreferences.getCreateContacts();
        if (contactFeatureEnabled || force) {
            if (TwoGoBaseActivity.hasPermissions(mContext, "android.permission.WRITE_CONTACTS")) {
                ModelRideIntent nextIntent = null;
                if (contactFeatureEnabled) {
                    nextIntent = getNextRideIntent();
                }
                if (nextIntent != null && nextIntent.isMatched()) {
                    // Contacts are rebuilt when there was no previous intent, when the intent
                    // differs, when it was modified later, or when forced. Otherwise the existing
                    // contacts are kept.
                    if (mLastRideIntentUsedForContactCreation == null || !nextIntent.equals(mLastRideIntentUsedForContactCreation) || (nextIntent.modified > mLastRideIntentUsedForContactCreation.modified) || force) {
                        ContactUtil.deleteTwoGoContacts(mContext);
                        // This is recorded before the trip is checked for a TwoGo section. An
                        // intent without one is therefore not retried until it changes or a
                        // rebuild is forced.
                        mLastRideIntentUsedForContactCreation = nextIntent;
                        ModelSection firstSection = null;
                        ModelTrip trip = nextIntent.trip;
                        if (trip != null) {
                            firstSection = trip.getFirstTwoGoSection();
                        }
                        if (firstSection != null) {
                            List<ModelUser> passengers = new ArrayList<>();
                            List<ModelLocation> locations = new ArrayList<>();
                            ModelUser currentUser = getUser();
                            List<ModelSectionStop> sectionStops = firstSection.stops;
                            // Each passenger is kept once, at the first stop where they are picked
                            // up, and the current user is left out. passengers and locations stay
                            // index-aligned for the loop below.
                            for (ModelSectionStop stop : sectionStops) {
                                List<ModelUser> pickups = stop.getPickUps(trip);
                                for (ModelUser pickup : pickups) {
                                    if (!passengers.contains(pickup)) {
                                        if (!pickup.equals(currentUser)) {
                                            passengers.add(pickup);
                                            locations.add(stop.location);
                                        }
                                    }
                                }
                            }
                            // Now we create the contacts for that section here...
                            C.ContactPrefixField prefixField = TwoGoPreferences.getContactPrefixField();
                            String prefix = TwoGoPreferences.getContactPrefix();
                            for (int i = 0; i < passengers.size(); i++) {
                                ModelUser passenger = passengers.get(i);
                                ModelLocation location = locations.get(i);
                                createContact(prefixField, prefix, i, passengers.size(), passenger, location);
                            }
                        }
                    }
                } else {
                    // Covers no next intent, an unmatched one, and a forced call with the feature
                    // off. Stored contacts are removed and the next matched intent triggers a
                    // rebuild.
                    mLastRideIntentUsedForContactCreation = null;
                    ContactUtil.deleteTwoGoContacts(mContext);
                }
            }
        }
    }

    /**
     * The index is zero-based. With 10 or more contacts, single-digit indexes get a leading zero,
     * so text order matches index order. Size 12, index 3 gives "prefix (03) ". Size 5, index 3
     * gives "prefix (3) ".
     */
    private void createContact(C.ContactPrefixField prefixField, String prefix, int index, int size, ModelUser user, ModelLocation location) {
        String counter;
        if (size >= 10 && index < 10) {
            counter = prefix + " (0" + index + ") ";
        } else {
            counter = prefix + " (" + index + ") ";
        }
        String displayName;
        String firstName;
        String lastName;
        // The counter goes into only the field chosen by prefixField. Any other value is handled
        // like DisplayName.
        switch (prefixField) {
            case FirstName:
                displayName = user.getFullName();
                firstName = counter + user.firstName;
                lastName = user.lastName;
                break;
            case LastName:
                displayName = user.getFullName();
                firstName = user.firstName;
                lastName = counter + user.lastName;
                break;
            case DisplayName:
            default:
                displayName = counter + user.getFullName();
                firstName = user.firstName;
                lastName = user.lastName;
                break;
        }
        String address;
        // The US locale puts the house number before the street. Every other locale puts it after.
        if (Locale.US.equals(AppGlobal.getLocale())) {
            address = location.houseNumber + " " + location.street;
        } else {
            address = location.street + " " + location.houseNumber;
        }
        ContactUtil.addTwoGoContact(mContext, displayName, firstName, lastName, location.address, location.city, address, location.zip, user.phone, user.email);
    }

    /**
     * Matches shortName ignoring case and returns the first index, or -1 when there is none.
     */
    public synchronized int getPOIIndex(String lastPOI) {
        int ret = -1;
        Model model = getModel();
        for (int i = 0; i < model.pois.size(); i++) {
            ModelPOI poi = model.pois.get(i);
            if (poi.shortName.equalsIgnoreCase(lastPOI)) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    /**
     * Searches model.users only, not the user returned by getUser().
     */
    public synchronized ModelUser getUser(long userId) {
        ModelUser ret = null;
        Model model = getModel();
        if (model != null) {
            List<ModelUser> users = model.users;
            for (ModelUser user : users) {
                if (user.id == userId) {
                    ret = user;
                    break;
                }
            }
        }
        return ret;
    }

    public synchronized ModelUserPreferences getUserPreferences() {
        ModelUserPreferences ret = null;
        Model model = getModel();
        if (model != null) {
            ret = model.preferences;
        }
        return ret;
    }

    /**
     * Counts any participant with a phone number, including the current user.
     */
    public synchronized boolean existsPhoneNumberOfParticipants(ModelRideIntent intent) {
        boolean phoneNumberExists = false;
        ModelTrip trip = intent.trip;
        if (trip != null) {
            phoneNumberExists = existsPhoneNumber(trip.participants);
        }
        return phoneNumberExists;
    }

    /**
     * Leaves out the current user. Since the result is a set, participants sharing a number yield
     * one entry.
     */
    public synchronized Set<String> getPhoneNumbersOfParticipants(ModelRideIntent intent) {
        Set<String> phoneNumbers = new HashSet<>();
        ModelTrip trip = intent.trip;
        if (trip != null) {
            ModelUser theUser = getUser();
            for (ModelUser participant : trip.participants) {
                if (!participant.equals(theUser)) {
                    phoneNumbers.add(participant.phone);
                }
            }
        }
        return phoneNumbers;
    }

    private synchronized boolean existsPhoneNumber(List<ModelUser> users) {
        boolean ret = false;
        for (ModelUser user : users) {
            if (user.phone != null) {
                ret = true;
                break;
            }
        }
        return ret;

    }

    /**
     * Past dates always give false. Otherwise the result is true when the day has no ride at all,
     * or exactly one single-leg sequence. One single-leg plus one two-leg sequence gives true. Two
     * single-leg sequences give false.
     */
    public synchronized boolean existsQuickCreateForDay(Calendar calendar) {
        boolean ret = false;

        if (getModel() != null) {
            if (!calendar.before(CalendarUtil.getCalendarToday())) {
                int cntSingleLegTrip = 0;
                boolean foundAnyRide = false;
                for (ModelIntentSequence sequence : getModel().sequences) {
                    if (sequence.isRelevantForDate(calendar)) {
                        foundAnyRide = true;
                        if (sequence.sequence.size() == 1) {
                            cntSingleLegTrip++;
                        }
                    }
                }
                if ((cntSingleLegTrip == 1) || (!foundAnyRide)) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    public synchronized boolean existsRideForDay(Calendar calendar) {
        boolean ride = false;
        if (getModel() != null) {
            for (ModelIntentSequence sequence : getModel().sequences) {
                if (sequence.isRelevantForDate(calendar)) {
                    ride = true;
                    break;
                }
            }
        }
        return ride;
    }

    /**
     * Returns -1 when no model is loaded.
     */
    public long getLastModelUpdateInMillis() {
        long ret = -1;
        Model model = getModel();
        if (model != null) {
            ret = model.updated;
        }
        return ret;
    }
}
