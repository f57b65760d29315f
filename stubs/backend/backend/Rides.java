// Stand-in for the app's backend (test code, not the product): ride intents, recurrences, proposals, chat wizard.
package backend;

import com.google.gson.*;
import java.time.*;
import java.util.*;

/** Rides kept per user: "intents" (single rides and the dated rides of a recurrence) and "recurrences" (weekly templates). */
final class Rides {
    private static final int DAYS_AHEAD = 14;
    private final Store s;
    Rides(Store s) { this.s = s; }

    JsonElement call(JsonObject me, String service, String method, JsonElement p) {
        JsonObject o = Rpc.named(p);
        switch (service + "." + method) {
            case "Intent.create": return J.arr(List.of(create(me, o, "", null, true).deepCopy()));
            case "Intent.createSequence": return J.arr(sequence(me, o, false));
            case "Recurrence.create": { JsonObject r = create(me, o, "", null, false); materialize(me, List.of(r)); return J.arr(List.of(r.deepCopy())); }
            case "Recurrence.createSequence": return J.arr(sequence(me, o, true));
            case "Intent.update": return J.arr(List.of(update(me, me.getAsJsonArray("intents"), o, "intentId", "", true).deepCopy()));
            case "Recurrence.update": {
                JsonObject r = update(me, me.getAsJsonArray("recurrences"), o, "recurrenceId", "", false);
                materialize(me, group(me, r));
                return J.arr(List.of(r.deepCopy()));
            }
            case "Recurrence.updateSequence": {
                JsonObject r1 = update(me, me.getAsJsonArray("recurrences"), o, "recurrenceId1", "1", false);
                JsonObject r2 = update(me, me.getAsJsonArray("recurrences"), o, "recurrenceId2", "2", false);
                checkLegs(r1, r2);
                materialize(me, List.of(r1, r2));
                return J.arr(List.of(r1.deepCopy(), r2.deepCopy()));
            }
            case "Intent.delete": case "Intent.deleteSequence": {
                JsonObject i = own(me.getAsJsonArray("intents"), J.lng(o, "intentId"));
                List<JsonObject> gone = method.equals("delete") ? List.of(i) : group(me, i);
                for (JsonObject x : gone) me.getAsJsonArray("intents").remove(x);
                for (JsonElement e : me.getAsJsonArray("intents")) // a leg left alone is no longer part of a round trip
                    if (gone.stream().anyMatch(x -> Objects.equals(J.lng(e.getAsJsonObject(), "continuouslySuccessor"), J.lng(x, "id"))))
                        e.getAsJsonObject().remove("continuouslySuccessor");
                return new JsonPrimitive("SUCCESS");
            }
            case "Recurrence.deleteSequence": {
                JsonObject r = own(me.getAsJsonArray("recurrences"), J.lng(o, "recurrenceId"));
                for (JsonObject x : group(me, r)) {
                    me.getAsJsonArray("recurrences").remove(x);
                    removeFutureOccurrences(me, J.lng(x, "id"));
                }
                return new JsonPrimitive("SUCCESS");
            }
            case "Recurrence.findByLogonName": return sorted(me.getAsJsonArray("recurrences"));
            case "Intent.findByLogonName": { JsonArray r = sorted(me.getAsJsonArray("intents")); r.forEach(e -> withTrip(me, e.getAsJsonObject())); return r; }
            case "Intent.findById": {
                Long id = J.lng(Rpc.arg(p, 0, "intentId"));
                JsonObject i = id == null ? null : intent(me, id), owner = me;
                for (JsonObject a : s.accounts.values()) if (i == null && id != null && (i = J.byId(a.getAsJsonArray("intents"), id)) != null) owner = a;
                if (i == null) throw new J.Fault("AUTHORISATION_NO_ACCESS", "No such ride");
                return withTrip(owner, i.deepCopy());
            }
            case "Intent.updateRealtimePosition": {
                JsonObject i = own(me.getAsJsonArray("intents"), J.lng(o, "intentId"));
                i.add("realtimePosition", J.obj("latitude", J.dbl(o, "lat"), "longitude", J.dbl(o, "lon")));
                i.addProperty("realtimePosCreated", J.str(o, "realtimePosCreated"));
                return new JsonPrimitive("SUCCESS");
            }
            case "Intent.getInviteDetails": {
                JsonObject i = own(me.getAsJsonArray("intents"), J.lng(o, "intentId"));
                String url = Backend.HOST + "/web/#ride/" + J.lng(i, "id");
                return J.obj("subject", "Ride with me: " + J.str(i, "subject"), "body", "Join my ride " + J.str(i, "subject") + ": " + url, "url", url);
            }
            case "MatchFinder.getChangesByLogonName": return proposals(me, null);
            case "MatchFinder.getCachedChangesById": { Long id = J.lng(Rpc.arg(p, 0, "intentId")); return J.a(proposals(me, id), String.valueOf(id)); } // the ride's list alone, as an array
            case "TransitRouting.calculateTripsByLogonName": return transit(me);
            case "ChatWizard.eh": {
                JsonObject chat = J.o(me, "chat");
                if (chat == null) return JsonNull.INSTANCE;
                long min = Optional.ofNullable(J.lng(Rpc.arg(p, 0, "minSeqNo"))).orElse(0L);
                JsonArray log = new JsonArray();
                for (JsonElement e : chat.getAsJsonArray("log")) if (J.lng(e.getAsJsonObject(), "seqNo") >= min) log.add(e.deepCopy());
                return J.obj("id", J.lng(chat, "id"), "log", log);
            }
            case "ChatWizard.startCreateIntentChat": {
                JsonObject chat = J.obj("id", s.id(), "seq", 0, "log", new JsonArray(), "vars", new JsonObject());
                me.add("chat", chat);
                return ask(chat, "Hi " + J.str(me.getAsJsonObject("user"), "firstName") + ", let's create a ride.", "origin");
            }
            case "ChatWizard.answer": return answer(me, Rpc.sArg(p, 0, "var"), Rpc.sArg(p, 1, "value"));
            default: throw new J.Fault("REGISTRY_UNKNOWN_SERVICE_METHOD", "Not offered by the stand-in: " + service + "." + method);
        }
    }

    // ---------------------------------------------------------------- create / update

    /** Creates a single ride (single=true) or a recurrence template from the parameters with the given key suffix. */
    private JsonObject create(JsonObject me, JsonObject o, String sfx, Long sequenceId, boolean single) {
        JsonObject i = new JsonObject();
        i.addProperty("id", s.id());
        apply(me, i, o, sfx, true);
        String rrule = J.str(o, "rrule");
        if (!single) {
            if (rrule == null || !rrule.contains("BYDAY=")) throw new J.Fault("CONSTRAINT_VIOLATION_RRULE_INVALID_FORMAT", "rrule needs FREQ=WEEKLY;BYDAY=..");
            i.addProperty("rrule", rrule);
        }
        if (sequenceId != null) i.addProperty("sequenceId", sequenceId);
        validate(i, single);
        me.getAsJsonArray(single ? "intents" : "recurrences").add(i);
        return i;
    }

    private List<JsonObject> sequence(JsonObject me, JsonObject o, boolean recurring) {
        long seq = s.id();
        JsonObject a = create(me, o, "1", seq, !recurring), b = create(me, o, "2", seq, !recurring);
        for (JsonObject x : List.of(a, b)) x.addProperty("sequenceLen", 2);
        a.addProperty("sequenceNr", 1); b.addProperty("sequenceNr", 2);
        if (!recurring) a.addProperty("continuouslySuccessor", J.lng(b, "id"));
        try { checkLegs(a, b); }
        catch (J.Fault f) { me.getAsJsonArray(recurring ? "recurrences" : "intents").remove(a); me.getAsJsonArray(recurring ? "recurrences" : "intents").remove(b); throw f; }
        if (recurring) materialize(me, List.of(a, b));
        return List.of(a.deepCopy(), b.deepCopy());
    }

    private JsonObject update(JsonObject me, JsonArray list, JsonObject o, String idKey, String sfx, boolean single) {
        JsonObject i = own(list, J.lng(o, idKey));
        JsonObject before = i.deepCopy();
        apply(me, i, o, sfx, false);
        if (J.str(o, "rrule") != null && !single) i.addProperty("rrule", J.str(o, "rrule"));
        try { validate(i, single); } catch (J.Fault f) { list.remove(i); list.add(before); throw f; }
        return i;
    }

    /** Copies what the app sent (origin/destination, times, subject, settings) onto the stored intent. */
    private void apply(JsonObject me, JsonObject i, JsonObject o, String sfx, boolean create) {
        i.addProperty("modified", J.now());
        for (String end : new String[] {"origin", "destination"}) {
            String name = J.str(o, end + "ShortName" + sfx), addr = J.str(o, end + "AddressLabel" + sfx);
            Double lat = J.dbl(o, end + "Latitude" + sfx), lon = J.dbl(o, end + "Longitude" + sfx);
            if (name != null) i.add(end, namedPoi(me, name));
            else if (addr != null || lat != null)
                i.add(end, J.obj("isPOI", false, "location", s.location(addr, J.str(o, end + "AddressComment" + sfx), lat, lon)));
            else if (create) throw new J.Fault("SERVICE_ARGUMENT_COUNT_MISMATCH", "Missing " + end);
        }
        for (String k : new String[] {"earliestDeparture", "latestArrival", "subject"}) {
            String v = J.str(o, k + sfx);
            if (v != null) i.addProperty(k, k.equals("subject") ? v : J.fmt(J.time(v).toZonedDateTime()));
        }
        if (o.get("invitees") instanceof JsonArray inv) i.add("invitees", inv.deepCopy());
        if (J.str(i, "subject") == null || J.str(i, "subject").isBlank())
            i.addProperty("subject", city(i, "origin") + " - " + city(i, "destination"));
        JsonObject prefs = me.getAsJsonObject("preferences");
        JsonObject st = J.o(i, "setting");
        if (st == null) {
            st = J.obj("role", J.str(prefs, "driver"), "acceptedHabit", J.str(prefs, "acceptedHabit"), "acceptedGender", J.str(prefs, "acceptedGender"),
                    "maxFreeSeats", 3, "maxDetourInMinutes", J.lng(prefs, "maxDetourMinutes"), "minShareDurationInPercentage", J.lng(prefs, "minSharedDurationPercentage"),
                    "anyRoute", J.bool(prefs, "anyRoute"), "acceptsPayment", J.bool(prefs, "acceptsPayment"), "claimPayment", J.bool(prefs, "claimPayment"),
                    "lightSequence", false, "businessTrip", false, "poolCarRequest", false);
            i.add("setting", st);
        }
        String[][] map = {{"role", "role"}, {"acceptedHabit", "acceptedHabit"}, {"acceptedGender", "acceptedGender"}, {"freeSeats", "maxFreeSeats"},
                {"maxDetourMinutes", "maxDetourInMinutes"}, {"minSharedDurationPercentage", "minShareDurationInPercentage"}, {"anyRoute", "anyRoute"},
                {"acceptsPayment", "acceptsPayment"}, {"claimPayment", "claimPayment"}, {"lightSequence", "lightSequence"},
                {"businessTrip", "businessTrip"}, {"poolCarRequest", "poolCarRequest"}};
        for (String[] m : map) if (!J.isNull(o.get(m[0]))) st.add(m[1], o.get(m[0]));
        Long carId = J.lng(o, "car");
        if (carId != null) {
            JsonObject car = J.byId(me.getAsJsonArray("cars"), carId);
            if (car == null) throw new J.Fault("AUTHORISATION_NO_ACCESS", "No such car");
            st.add("car", car.deepCopy());
        } else if (J.str(o, "tempCarLicense") != null) {
            JsonObject car = Store.car(s.id(), J.str(o, "tempCarDescription"), J.str(o, "tempCarLicense"),
                    st.has("maxFreeSeats") && !st.get("maxFreeSeats").isJsonNull() ? st.get("maxFreeSeats").getAsInt() : 3, false);
            car.addProperty("isTemporary", true);
            st.add("car", car);
        } else if (create && !"Passenger".equals(J.str(st, "role"))) {
            for (JsonElement c : me.getAsJsonArray("cars")) if (Boolean.TRUE.equals(J.bool(c.getAsJsonObject(), "defaultCar"))) st.add("car", c.deepCopy());
        }
    }

    private JsonObject namedPoi(JsonObject me, String name) {
        for (JsonElement e : me.getAsJsonArray("pois"))
            if (name.equalsIgnoreCase(J.str(e.getAsJsonObject(), "shortName"))) return e.deepCopy().getAsJsonObject();
        JsonObject site = J.o(me.getAsJsonObject("user"), "site");
        if (site != null && name.equalsIgnoreCase(J.str(site, "name"))) {
            JsonObject company = J.byId(s.companies, J.lng(J.o(site, "company"), "id"));
            if (company != null) return Store.poi(900000 + J.lng(site, "id"), J.str(site, "name"), true, s.location(J.str(company, "address"), null, null, null));
        }
        throw new J.Fault("CONSTRAINT_VIOLATION_POI_INVALID", "No location named " + name);
    }

    private static String city(JsonObject i, String end) {
        JsonObject loc = J.o(J.o(i, end), "location");
        return loc == null ? "?" : J.str(J.o(loc, "resolvedAddress"), "city");
    }

    private static void validate(JsonObject i, boolean checkPast) {
        OffsetDateTime dep = J.time(J.str(i, "earliestDeparture")), arr = J.time(J.str(i, "latestArrival"));
        if (dep == null || arr == null) throw new J.Fault("SERVICE_ARGUMENT_COUNT_MISMATCH", "Missing departure or arrival");
        if (!dep.isBefore(arr)) throw J.constraint("Intent", "time", "departure_after_arrival");
        if (checkPast && arr.isBefore(OffsetDateTime.now())) throw J.constraint("Intent", "time", "in_past");
        JsonObject a = J.o(J.o(i, "origin"), "location"), b = J.o(J.o(i, "destination"), "location");
        if (J.haversine(J.dbl(a, "latitude"), J.dbl(a, "longitude"), J.dbl(b, "latitude"), J.dbl(b, "longitude")) < 300)
            throw J.constraint("Intent", "route", "walking_distance");
    }

    private static void checkLegs(JsonObject a, JsonObject b) {
        LocalTime aArr = J.time(J.str(a, "latestArrival")).toLocalTime(), bDep = J.time(J.str(b, "earliestDeparture")).toLocalTime();
        boolean sameDay = J.time(J.str(a, "earliestDeparture")).toLocalDate().equals(J.time(J.str(b, "earliestDeparture")).toLocalDate());
        if (J.time(J.str(b, "earliestDeparture")).isBefore(J.time(J.str(a, "latestArrival"))) || (a.has("rrule") && sameDay && bDep.isBefore(aArr)))
            throw J.constraint("Sequence", "legs", "inconsistent_times");
    }

    // ---------------------------------------------------------------- recurrences

    /** The stored intents or recurrences sharing i's sequence (or i alone). */
    private static List<JsonObject> group(JsonObject me, JsonObject i) {
        Long seq = J.lng(i, "sequenceId");
        if (seq == null) return List.of(i);
        List<JsonObject> r = new ArrayList<>();
        for (String list : new String[] {"intents", "recurrences"})
            for (JsonElement e : me.getAsJsonArray(list)) if (seq.equals(J.lng(e.getAsJsonObject(), "sequenceId"))) r.add(e.getAsJsonObject());
        r.sort(Comparator.comparing(x -> Optional.ofNullable(J.lng(x, "sequenceNr")).orElse(0L)));
        return r;
    }

    private static void removeFutureOccurrences(JsonObject me, long recurrenceId) {
        LocalDate today = LocalDate.now();
        JsonArray intents = me.getAsJsonArray("intents");
        for (int k = intents.size() - 1; k >= 0; k--) {
            JsonObject i = intents.get(k).getAsJsonObject();
            if (Objects.equals(J.lng(i, "recurringIntentId"), recurrenceId) && !J.time(J.str(i, "earliestDeparture")).toLocalDate().isBefore(today)) intents.remove(k);
        }
    }

    /** (Re)creates the dated rides of the weekly templates (one leg each, or the two legs of a round trip) for the next days. */
    private void materialize(JsonObject me, List<JsonObject> legs) {
        for (JsonObject t : legs) removeFutureOccurrences(me, J.lng(t, "id"));
        JsonObject first = legs.get(0);
        Set<DayOfWeek> days = new HashSet<>();
        String rrule = J.str(first, "rrule");
        for (String d : rrule.substring(rrule.indexOf("BYDAY=") + 6).split("[;]")[0].split(","))
            for (DayOfWeek w : DayOfWeek.values()) if (w.name().startsWith(d.trim())) days.add(w);
        LocalDate from = J.time(J.str(first, "earliestDeparture")).toLocalDate(), today = LocalDate.now();
        if (from.isBefore(today)) from = today;
        for (LocalDate day = from; day.isBefore(today.plusDays(DAYS_AHEAD)); day = day.plusDays(1)) {
            if (!days.contains(day.getDayOfWeek())) continue;
            Long seq = legs.size() > 1 ? s.id() : null;
            JsonObject prev = null;
            for (JsonObject t : legs) {
                JsonObject i = t.deepCopy();
                i.remove("rrule");
                i.addProperty("id", s.id());
                i.addProperty("recurringIntentId", J.lng(t, "id"));
                OffsetDateTime dep = J.time(J.str(t, "earliestDeparture")), arr = J.time(J.str(t, "latestArrival"));
                LocalDateTime d = day.atTime(dep.toLocalTime());
                i.addProperty("earliestDeparture", J.fmt(d));
                i.addProperty("latestArrival", J.fmt(d.plus(Duration.between(dep, arr))));
                if (seq != null) i.addProperty("sequenceId", seq); else i.remove("sequenceId");
                if (prev != null) prev.addProperty("continuouslySuccessor", J.lng(i, "id"));
                if (i.get("latestArrival").getAsString().compareTo(J.now()) > 0 || !day.equals(today)) me.getAsJsonArray("intents").add(i);
                prev = i;
            }
        }
    }

    static void seedRide(Store s, JsonObject me, JsonObject r) {
        LocalDate day = LocalDate.now().plusDays(J.lng(r, "dayOffset"));
        JsonObject o = J.obj("originShortName", J.str(r, "from"), "destinationShortName", J.str(r, "to"),
                "earliestDeparture", J.fmt(day.atTime(LocalTime.parse(J.str(r, "departure")))),
                "latestArrival", J.fmt(day.atTime(LocalTime.parse(J.str(r, "arrival")))), "role", J.str(r, "role"));
        new Rides(s).create(me, o, "", null, true);
    }

    // ---------------------------------------------------------------- reading

    JsonObject intent(JsonObject me, long id) { return J.byId(me.getAsJsonArray("intents"), id); }

    private static JsonObject own(JsonArray list, Long id) {
        JsonObject i = id == null ? null : J.byId(list, id);
        if (i == null) throw new J.Fault("AUTHORISATION_NO_ACCESS", "No such ride " + id);
        return i;
    }

    private static JsonArray sorted(JsonArray list) {
        List<JsonObject> l = new ArrayList<>();
        list.forEach(e -> l.add(e.getAsJsonObject().deepCopy()));
        l.sort(Comparator.comparing(i -> J.time(J.str(i, "earliestDeparture"))));
        return J.arr(l);
    }

    /** Rides posted to the user's communities by others. */
    JsonArray communityIntents(JsonObject me) {
        JsonArray r = new JsonArray();
        JsonElement uid = me.getAsJsonObject("user").get("id");
        for (JsonElement c : s.communities) {
            if (!J.a(c.getAsJsonObject(), "members").contains(uid)) continue;
            for (JsonElement id : J.a(c.getAsJsonObject(), "intents"))
                for (JsonObject a : s.accounts.values()) {
                    JsonObject i = a == me ? null : J.byId(a.getAsJsonArray("intents"), id.getAsLong());
                    if (i != null) r.add(posted(a, i));
                }
        }
        for (JsonObject a : s.accounts.values()) // rides posted to their followers by the users one follows
            if (a.has("followerPosts") && me.getAsJsonArray("following").contains(a.getAsJsonObject("user").get("id")))
                for (JsonElement id : a.getAsJsonArray("followerPosts")) {
                    JsonObject i = J.byId(a.getAsJsonArray("intents"), id.getAsLong());
                    if (i != null) r.add(posted(a, i));
                }
        return r;
    }

    /** A's ride as others see it posted: with its user, the row's text and button, and the timetable link that opens it in their ride form. */
    private static JsonObject posted(JsonObject a, JsonObject i) {
        JsonObject x = i.deepCopy(), user = Store.publicUser(a);
        String role = J.str(J.o(i, "setting"), "role");
        x.add("user", user);
        x.addProperty("descriptionText", J.str(user, "firstName") + ("Driver".equals(role) ? " offers" : "Passenger".equals(role) ? " seeks" : " offers or seeks")
                + " a ride from " + city(i, "origin") + " to " + city(i, "destination"));
        x.addProperty("actionText", "Passenger".equals(role) ? "Take along" : "Ride along");
        x.addProperty("inviteUrl", Backend.HOST + "/web/res/timetable/" + J.lng(i, "id") + "?dt=" + J.time(J.str(i, "earliestDeparture")).toLocalDate());
        return x;
    }

    /** For each of the user's coming rides: other users' rides on the same day between about the same places, with a role that fits. */
    private JsonObject proposals(JsonObject me, Long onlyId) {
        JsonObject r = new JsonObject();
        String now = J.now();
        for (JsonElement e : me.getAsJsonArray("intents")) {
            JsonObject mine = e.getAsJsonObject();
            if (onlyId != null && !onlyId.equals(J.lng(mine, "id"))) continue;
            if (J.time(J.str(mine, "latestArrival")).isBefore(OffsetDateTime.now())) continue;
            JsonArray list = new JsonArray();
            for (JsonObject a : s.accounts.values()) {
                if (a == me) continue;
                for (JsonElement f : a.getAsJsonArray("intents")) {
                    JsonObject other = f.getAsJsonObject();
                    if (!sameDay(mine, other) || !near(mine, other, "origin") || !near(mine, other, "destination") || !rolesFit(mine, other)) continue;
                    list.add(J.obj("id", J.lng(mine, "id"), "earliestDeparture", J.str(other, "earliestDeparture"),
                            "latestArrival", J.str(other, "latestArrival"), "setting", mine.get("setting").deepCopy(),
                            "origin", other.get("origin").deepCopy(), "destination", other.get("destination").deepCopy(), "stops", new JsonArray()));
                }
            }
            if (!list.isEmpty()) r.add(String.valueOf(J.lng(mine, "id")), list);
        }
        return r;
    }

    private static boolean sameDay(JsonObject a, JsonObject b) {
        return J.time(J.str(a, "earliestDeparture")).toLocalDate().equals(J.time(J.str(b, "earliestDeparture")).toLocalDate());
    }

    private static boolean near(JsonObject a, JsonObject b, String end) {
        JsonObject x = J.o(J.o(a, end), "location"), y = J.o(J.o(b, end), "location");
        return J.haversine(J.dbl(x, "latitude"), J.dbl(x, "longitude"), J.dbl(y, "latitude"), J.dbl(y, "longitude")) < 2000;
    }

    // ---------------------------------------------------------------- matched rides and transit

    /** Adds the trip to a copy of the user's ride when it is matched: its driver's ride and the riders whose first fitting driver that is. */
    private JsonObject withTrip(JsonObject me, JsonObject mine) {
        JsonObject[] d = driverOf(me, mine);
        if (d == null) d = new JsonObject[] {me, mine};
        List<JsonObject[]> riders = new ArrayList<>();
        for (JsonObject[] p : partners(d[0], d[1])) { JsonObject[] x = driverOf(p[0], p[1]); if (x != null && J.lng(x[1], "id").equals(J.lng(d[1], "id"))) riders.add(p); }
        if (riders.isEmpty()) return mine;
        JsonObject car = J.o(J.o(d[1], "setting"), "car");
        JsonArray people = new JsonArray(), ids = new JsonArray(), stops = new JsonArray();
        riders.add(0, d);
        for (JsonObject[] p : riders) {
            if (p[0] == me) continue; // the app adds its user to the participants and to its own section
            if (p != d) { // picked up at the rider's own origin
                ids.add(J.lng(p[0].getAsJsonObject("user"), "id"));
                JsonObject stop = J.o(J.o(p[1], "origin"), "location").deepCopy();
                stop.addProperty("arrivalTime", J.str(d[1], "earliestDeparture")); stop.addProperty("type", "stop");
                stop.add("pickUp", J.arr(List.of(p[0].getAsJsonObject("user").get("id"))));
                stops.add(stop);
            }
            JsonObject u = Store.publicUser(p[0]);
            for (String k : new String[] {"primaryPhone", "primaryEmail"}) u.add(k, p[0].getAsJsonObject("user").get(k)); // shared with ride partners
            if (p[1].has("realtimePosition")) { u.add("realtimeRecordDate", p[1].get("realtimePosCreated")); u.add("realtimePosition", p[1].get("realtimePosition")); }
            people.add(u);
        }
        JsonObject section = J.obj("departureTime", J.str(d[1], "earliestDeparture"), "departureLocation", J.o(J.o(d[1], "origin"), "location"),
                "departureLocationName", J.str(J.o(d[1], "origin"), "shortName"), "departurePickUp", ids, "arrivalTime", J.str(d[1], "latestArrival"),
                "arrivalLocation", J.o(J.o(d[1], "destination"), "location"), "arrivalLocationName", J.str(J.o(d[1], "destination"), "shortName"),
                "arrivalDropOff", ids, "ride", J.lng(d[1], "id"), "routeType", "car", "driverID", J.lng(d[0].getAsJsonObject("user"), "id"), "stops", stops,
                "vehicle", car == null ? null : J.obj("id", J.lng(car, "id"), "name", J.str(car, "description"), "sign", J.str(car, "plate"), "type", "car", "seats", J.lng(car, "freeSeats")));
        mine.add("trip", J.obj("departure", J.str(d[1], "earliestDeparture"), "arrival", J.str(d[1], "latestArrival"), "transfers", 0, "participants", people,
                "driverIDs", J.arr(List.of(d[0].getAsJsonObject("user").get("id"))), "sections", J.arr(List.of(section))));
        return mine;
    }

    /** Other users' rides on the same day between about the same places whose time windows overlap x's, as {account, ride}. */
    private List<JsonObject[]> partners(JsonObject me, JsonObject x) {
        List<JsonObject[]> r = new ArrayList<>();
        for (JsonObject a : s.accounts.values()) if (a != me) for (JsonElement e : a.getAsJsonArray("intents")) {
            JsonObject y = e.getAsJsonObject();
            if (sameDay(x, y) && near(x, y, "origin") && near(x, y, "destination")
                    && J.time(J.str(x, "earliestDeparture")).isBefore(J.time(J.str(y, "latestArrival"))) && J.time(J.str(y, "earliestDeparture")).isBefore(J.time(J.str(x, "latestArrival"))))
                r.add(new JsonObject[] {a, y});
        }
        return r;
    }

    /** The first partner ride that takes x along: it can drive (a role but Passenger, and a car), x can ride; of two that could both, the older ride drives. */
    private JsonObject[] driverOf(JsonObject me, JsonObject x) {
        for (JsonObject[] p : partners(me, x))
            if (canDrive(p[1]) && canRide(x) && !(canDrive(x) && canRide(p[1]) && J.lng(x, "id") < J.lng(p[1], "id"))) return p;
        return null;
    }

    private static boolean canDrive(JsonObject i) { return !"Passenger".equals(J.str(J.o(i, "setting"), "role")) && J.o(J.o(i, "setting"), "car") != null; }
    private static boolean canRide(JsonObject i) { return !"Driver".equals(J.str(J.o(i, "setting"), "role")); }

    /** For each coming unmatched ride of a user who does not drive it: walk to the nearest known place, bus to the one nearest the destination, walk. */
    private JsonObject transit(JsonObject me) {
        JsonObject r = new JsonObject();
        for (JsonElement e : me.getAsJsonArray("intents")) {
            JsonObject i = e.getAsJsonObject();
            if ("Driver".equals(J.str(J.o(i, "setting"), "role")) || J.time(J.str(i, "latestArrival")).isBefore(OffsetDateTime.now()) || withTrip(me, i.deepCopy()).has("trip")) continue;
            JsonObject from = J.o(J.o(i, "origin"), "location"), to = J.o(J.o(i, "destination"), "location");
            JsonObject a = stop(from), b = stop(to);
            ZonedDateTime t = J.time(J.str(i, "earliestDeparture")).toZonedDateTime();
            JsonArray sections = new JsonArray();
            JsonObject[][] legs = {{from, a}, {a, b}, {b, to}};
            for (int k = 0; k < 3; k++) {
                JsonObject x = legs[k][0], y = legs[k][1];
                double m = J.haversine(J.dbl(x, "latitude"), J.dbl(x, "longitude"), J.dbl(y, "latitude"), J.dbl(y, "longitude")) * (k == 1 ? 1.3 : 1);
                ZonedDateTime end = t.plusMinutes(Math.max(1, Math.round(m / (k == 1 ? 500 : 80))));
                sections.add(J.obj("departureTime", J.fmt(t), "departureLocation", x, "arrivalTime", J.fmt(end), "arrivalLocation", y,
                        "routeType", k == 1 ? "bus" : "walking", "meters", Math.round(m), "stops", new JsonArray()));
                t = end;
            }
            r.add(String.valueOf(J.lng(i, "id")), J.arr(List.of(J.obj("departure", J.str(i, "earliestDeparture"), "arrival", J.fmt(t), "transfers", 0, "sections", sections))));
        }
        return r;
    }

    /** The known place nearest to a location but not at it (over 100 m away), as a stop location. */
    private JsonObject stop(JsonObject loc) {
        JsonObject p = null;
        for (JsonElement e : s.places) {
            double d = J.haversine(J.dbl(loc, "latitude"), J.dbl(loc, "longitude"), J.dbl(e.getAsJsonObject(), "latitude"), J.dbl(e.getAsJsonObject(), "longitude"));
            if (d > 100 && (p == null || d < J.haversine(J.dbl(loc, "latitude"), J.dbl(loc, "longitude"), J.dbl(p, "latitude"), J.dbl(p, "longitude")))) p = e.getAsJsonObject();
        }
        return s.location(J.str(p, "address"), null, J.dbl(p, "latitude"), J.dbl(p, "longitude"));
    }

    private static boolean rolesFit(JsonObject a, JsonObject b) {
        String x = J.str(J.o(a, "setting"), "role"), y = J.str(J.o(b, "setting"), "role");
        return !(Objects.equals(x, y) && ("Driver".equals(x) || "Passenger".equals(x)));
    }

    // ---------------------------------------------------------------- chat wizard

    private static final String[][] QUESTIONS = {
            {"origin", "addressOrCoordinate", "Where does your ride start?"},
            {"destination", "addressOrCoordinate", "Where do you want to go?"},
            {"departure", "date", "When do you want to leave?"}};

    private JsonObject ask(JsonObject chat, String sentence, String variable) {
        JsonArray phrases = new JsonArray();
        if (sentence != null) phrases.add(J.obj("type", "sentence", "label", sentence));
        for (String[] q : QUESTIONS) if (q[0].equals(variable)) {
            JsonObject ph = J.obj("type", "question", "variableType", q[1], "variable", q[0], "label", q[2]);
            if (q[1].equals("date")) { ph.addProperty("min", J.now()); ph.addProperty("max", J.fmt(ZonedDateTime.now().plusDays(30))); }
            phrases.add(ph);
        }
        chat.getAsJsonObject("vars").addProperty("_pending", variable);
        JsonObject e = entry(chat, J.obj("by", "TwoGo", "phrases", phrases));
        // only the new entry: the app appends a reply to the transcript it shows (eh gives the whole log)
        return J.obj("id", J.lng(chat, "id"), "log", J.arr(List.of(e.deepCopy())));
    }

    private static JsonObject entry(JsonObject chat, JsonObject e) {
        long seq = J.lng(chat, "seq") + 1;
        chat.addProperty("seq", seq);
        e.addProperty("seqNo", seq);
        chat.getAsJsonArray("log").add(e);
        return e;
    }

    private JsonElement answer(JsonObject me, String var, String value) {
        JsonObject chat = J.o(me, "chat");
        if ("ABORT".equals(var) || chat == null) { me.remove("chat"); return JsonNull.INSTANCE; }
        JsonObject vars = chat.getAsJsonObject("vars");
        if (!Objects.equals(var, J.str(vars, "_pending"))) throw new J.Fault("SERVICE_ARGUMENT_TYPE_MISMATCH", "Not asked for " + var);
        JsonObject user = entry(chat, J.obj("by", "User", "var", var, "value", value));
        String text = value == null ? "" : value.trim();
        if (!var.equals("departure")) {
            String inner = text.startsWith("OK(") && text.endsWith(")") ? text.substring(3, text.length() - 1) : text;
            JsonObject poi;
            try {
                poi = inner.startsWith("POI(") && inner.endsWith(")") ? namedPoi(me, inner.substring(4, inner.length() - 1))
                        : J.obj("isPOI", false, "location", s.location(inner, null, null, null));
            } catch (J.Fault f) { return ask(chat, "Sorry, I do not know '" + inner + "'.", var); }
            vars.add(var, poi);
            return ask(chat, null, var.equals("origin") ? "destination" : "departure");
        }
        OffsetDateTime dep;
        try { dep = J.time(text); } catch (RuntimeException e) { return ask(chat, "Sorry, I did not get that time.", var); }
        if (dep.isBefore(OffsetDateTime.now())) return ask(chat, "That time has passed already.", var);
        JsonObject from = J.o(J.o(vars, "origin"), "location"), to = J.o(J.o(vars, "destination"), "location");
        long secs = J.lng(J.driving(J.dbl(from, "latitude"), J.dbl(from, "longitude"), J.dbl(to, "latitude"), J.dbl(to, "longitude")), "durationInSeconds");
        JsonObject o = new JsonObject();
        for (String end : new String[] {"origin", "destination"}) {
            JsonObject p = J.o(vars, end), loc = J.o(p, "location");
            if (Boolean.TRUE.equals(J.bool(p, "isPOI"))) o.addProperty(end + "ShortName", J.str(p, "shortName"));
            else { o.addProperty(end + "AddressLabel", J.str(loc, "address")); o.addProperty(end + "Latitude", J.dbl(loc, "latitude")); o.addProperty(end + "Longitude", J.dbl(loc, "longitude")); }
        }
        o.addProperty("earliestDeparture", J.fmt(dep.toZonedDateTime()));
        o.addProperty("latestArrival", J.fmt(dep.toZonedDateTime().plusMinutes((secs / 60 + 30 + 4) / 5 * 5)));
        try { create(me, o, "", null, true); }
        catch (J.Fault f) { vars.remove("origin"); vars.remove("destination"); return ask(chat, "That did not work (" + f.getMessage() + "). Let's start over.", "origin"); }
        me.remove("chat");
        return J.obj("id", J.lng(chat, "id"), "log", J.arr(List.of(user.deepCopy())));
    }
}
