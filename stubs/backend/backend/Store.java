// Stand-in for the app's backend (test code, not the product): the in-memory state, built from seed.json.
package backend;

import com.google.gson.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.util.*;

/** All state. Callers synchronize on the store. One "account" object per user holds everything kept for it. */
final class Store {
    JsonObject seed;
    final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    JsonArray companies, sites, places, communities, inbox;
    JsonObject tou;
    final Map<String, byte[]> images = new java.util.concurrent.ConcurrentHashMap<>();
    volatile String lastLink, lastPin;
    private long nextId;

    Store() { reset(); }

    synchronized void reset() {
        seed = JsonParser.parseString(readSeed()).getAsJsonObject();
        accounts.clear(); images.clear(); lastLink = null; lastPin = null;
        nextId = 1000;
        companies = seed.getAsJsonArray("companies").deepCopy();
        sites = seed.getAsJsonArray("sites").deepCopy();
        places = seed.getAsJsonArray("places").deepCopy();
        communities = seed.getAsJsonArray("communities").deepCopy();
        tou = seed.getAsJsonObject("termsOfUse").deepCopy();
        inbox = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("inbox")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            ZonedDateTime start = ZonedDateTime.now().plusDays(J.lng(m, "dayOffset")).withHour(8).withMinute(0).withSecond(0);
            m.remove("dayOffset");
            m.addProperty("startDate", J.fmt(start));
            m.addProperty("expirationDate", J.fmt(start.plusDays(60)));
            JsonObject ride = J.o(m, "ride");
            if (ride != null) for (String k : new String[] {"departure", "arrival"})
                ride.addProperty(k, J.fmt(start.plusDays(J.lng(ride, "dayOffset")).with(java.time.LocalTime.parse(J.str(ride, k)))));
            inbox.add(m);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            JsonObject a = newAccount(J.lng(u, "id"), J.str(u, "email"), J.str(u, "password"), J.str(u, "firstName"), J.str(u, "lastName"),
                    J.str(u, "phone"), J.lng(u, "siteId"), "en_US");
            JsonObject user = a.getAsJsonObject("user");
            user.addProperty("nickName", J.str(u, "nickName"));
            user.addProperty("gender", J.str(u, "gender"));
            if (u.has("groups")) user.add("groups", u.get("groups").deepCopy());
            if (u.has("features")) user.getAsJsonArray("features").addAll(u.getAsJsonArray("features").deepCopy());
            a.addProperty("activated", true);
            for (JsonElement c : user.getAsJsonArray("contacts")) c.getAsJsonObject().addProperty("verified", true);
            JsonObject acc = user.getAsJsonObject("account");
            acc.addProperty("termsOfUseId", J.lng(tou, "id"));
            acc.addProperty("termsOfUseAcceptanceDate", J.now());
            a.getAsJsonObject("preferences").addProperty("driver", J.str(u, "role"));
            for (String k : new String[] {"home", "work"}) {
                JsonObject p = findPlace(J.str(u, k));
                if (p != null) a.getAsJsonArray("pois").add(poi(id(), k.toUpperCase(Locale.ROOT), true,
                        location(J.str(p, "address"), null, J.dbl(p, "latitude"), J.dbl(p, "longitude"))));
            }
            if (u.has("cars")) for (JsonElement c : u.getAsJsonArray("cars")) {
                JsonObject car = c.getAsJsonObject();
                a.getAsJsonArray("cars").add(car(id(), J.str(car, "description"), J.str(car, "plate"), J.lng(car, "freeSeats").intValue(),
                        a.getAsJsonArray("cars").isEmpty()));
            }
            accounts.put(J.str(user, "logonName"), a);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.has("rides")) for (JsonElement r : u.getAsJsonArray("rides")) Rides.seedRide(this, account(J.str(u, "email")), r.getAsJsonObject());
        }
    }

    private static String readSeed() {
        List<Path> candidates = new ArrayList<>();
        if (System.getProperty("backend.seed") != null) candidates.add(Paths.get(System.getProperty("backend.seed")));
        candidates.add(Paths.get("stubs/backend/seed.json"));
        try { // next to the compiled classes' project: <root>/target/test-classes -> <root>/stubs/backend
            Path p = Paths.get(Store.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; p != null; p = p.getParent()) candidates.add(p.resolve("stubs/backend/seed.json"));
        } catch (Exception ignored) { }
        for (Path p : candidates) {
            try { if (Files.isRegularFile(p)) return Files.readString(p, StandardCharsets.UTF_8); } catch (Exception ignored) { }
        }
        throw new IllegalStateException("seed.json not found (set -Dbackend.seed=<path>)");
    }

    long id() { return nextId++; }

    // ---------------------------------------------------------------- lookups

    JsonObject account(String logon) { return logon == null ? null : accounts.get(logon.trim().toLowerCase(Locale.ROOT)); }

    JsonObject accountById(long userId) {
        for (JsonObject a : accounts.values()) if (J.lng(a.getAsJsonObject("user"), "id") == userId) return a;
        return null;
    }

    /** The account holding the contact, or null. */
    JsonObject accountByContact(long contactId) {
        for (JsonObject a : accounts.values()) if (contact(a, contactId) != null) return a;
        return null;
    }

    static JsonObject contact(JsonObject acct, long contactId) { return J.byId(acct.getAsJsonObject("user").getAsJsonArray("contacts"), contactId); }

    JsonObject site(Long id) { return id == null ? null : J.byId(sites, id); }

    /** The wire Site with its Company. */
    JsonObject siteJson(JsonObject site) {
        if (site == null) return null;
        return J.obj("id", J.lng(site, "id"), "name", J.str(site, "name"), "isDefault", Boolean.TRUE.equals(J.bool(site, "isDefault")),
                "shy", false, "company", companyJson(J.byId(companies, J.lng(site, "companyId"))), "supportContacts", site.get("supportContacts"));
    }

    static JsonObject companyJson(JsonObject c) {
        if (c == null) return null;
        return J.obj("id", J.lng(c, "id"), "name", J.str(c, "name"), "address", J.str(c, "address"), "branding", J.copy(J.o(c, "branding")));
    }

    JsonObject touJson() { return tou.deepCopy(); }

    /** What other users see of a user. */
    static JsonObject publicUser(JsonObject acct) {
        JsonObject u = acct.getAsJsonObject("user");
        JsonObject p = new JsonObject();
        for (String k : new String[] {"id", "firstName", "lastName", "nickName", "gender", "imageURL", "companyName", "primaryPhone"})
            if (u.has(k)) p.add(k, u.get(k));
        return p;
    }

    // ---------------------------------------------------------------- builders

    /** A new (not yet activated) account with its e-mail contact, site and default preferences. */
    JsonObject newAccount(Long userId, String email, String password, String first, String last, String phone, Long siteId, String locale) {
        String logon = email.trim().toLowerCase(Locale.ROOT);
        long uid = userId != null ? userId : id();
        JsonArray contacts = new JsonArray();
        contacts.add(J.obj("id", id(), "type", "EMail", "detail", email.trim(), "verified", false,
                "usageTypes", J.GSON.toJsonTree(List.of("ContactVerification", "PasswordReset", "PasswordSet", "RideCreatedUpdatedCancelled"))));
        if (phone != null && !phone.isBlank())
            contacts.add(J.obj("id", id(), "type", "SMS", "detail", phone.trim(), "verified", false, "usageTypes", new JsonArray()));
        JsonObject site = site(siteId);
        JsonObject siteJson = siteJson(site);
        JsonObject user = J.obj("id", uid, "firstName", first, "lastName", last, "nickName", first, "logonName", logon,
                "primaryEmail", email.trim(), "primaryPhone", phone == null ? "" : phone.trim(), "locale", locale == null ? "en_US" : locale,
                "gender", "Unspecified", "imageURL", Backend.CONTENT + "UserImage?logonName=" + java.net.URLEncoder.encode(logon, StandardCharsets.UTF_8),
                "contacts", contacts,
                "features", J.GSON.toJsonTree(List.of("SocialSharingOptIn_TwoGoCommunity", "SocialSharingOptIn_TwoGoCommunityExt")),
                "groups", new JsonArray(), "blocked", false, "b2cFree", site == null,
                "account", J.obj("created", J.now(), "active", true, "locked", false, "locale", locale, "termsOfUseId", -1),
                "gamification", J.obj("points", J.obj("sharedDistance", 0, "sharedDistanceKM", 0, "sharedDistanceMI", 0,
                        "experience", 0, "experienceThisMonth", 0, "experienceLast30", 0), "status", new JsonObject()));
        if (siteJson != null) {
            user.add("site", siteJson);
            user.add("company", siteJson.get("company"));
            user.add("companyName", siteJson.getAsJsonObject("company").get("name"));
        }
        JsonObject prefs = J.obj("id", id(), "smoker", false, "driver", "DriverOrPassenger", "acceptedHabit", "Unspecified",
                "acceptedGender", "Unspecified", "maxDetourMinutes", 15, "minSharedDurationPercentage", 50, "anyRoute", true,
                "acceptsPayment", false, "claimPayment", false, "lightSequence", false, "observeIntents", true,
                "saveRecentLocations", true, "matchingOptions", J.GSON.toJsonTree(List.of("Everyone")));
        return J.obj("user", user, "password", password, "activated", false, "verifyHash", UUID.randomUUID().toString().replace("-", ""),
                "preferences", prefs, "cars", new JsonArray(), "pois", new JsonArray(), "properties", new JsonObject(),
                "blacklist", new JsonArray(), "devices", new JsonArray(), "following", new JsonArray(), "communities", new JsonArray(),
                "read", new JsonArray(), "intents", new JsonArray(), "recurrences", new JsonArray(), "pins", new JsonObject());
    }

    static JsonObject car(long id, String description, String plate, int seats, boolean isDefault) {
        return J.obj("id", id, "plate", plate, "description", description, "displayName", description + " (" + plate + ")",
                "freeSeats", seats, "defaultCar", isDefault, "isTemporary", false);
    }

    static JsonObject poi(long id, String shortName, boolean isPoi, JsonObject location) {
        JsonObject p = J.obj("id", id, "isPOI", isPoi, "shortName", shortName);
        p.add("location", location);
        return p;
    }

    /** A located GeoLocation; the resolved address comes from the nearest seed place (its city, or the address itself). */
    JsonObject location(String address, String comment, Double lat, Double lon) {
        if (lat == null || lon == null || (lat == 0 && lon == 0)) {
            JsonObject p = findPlace(address);
            if (p == null) throw new J.Fault("GEOCODER_FAILED_TO_RESOLVE_ADDRESS", "Cannot resolve '" + address + "'");
            lat = J.dbl(p, "latitude"); lon = J.dbl(p, "longitude");
        }
        JsonObject near = nearest(lat, lon);
        boolean same = near != null && J.haversine(lat, lon, J.dbl(near, "latitude"), J.dbl(near, "longitude")) < 150;
        String label = address != null && !address.isBlank() ? address : same ? J.str(near, "address") : String.format(Locale.ROOT, "%.5f, %.5f", lat, lon);
        JsonObject resolved = J.obj("label", label, "city", near == null ? "" : J.str(near, "city"),
                "zip", near == null ? "" : J.str(near, "zip"), "country", "Germany", "countryCode", "DEU",
                "street", same ? J.str(near, "street") : "", "houseNumber", same ? J.str(near, "houseNumber") : "",
                "matchLevel", same ? "houseNumber" : "city", "consideredSafe", true, "accessibleByCar", true);
        return J.obj("address", label, "comment", comment, "latitude", lat, "longitude", lon, "resolvedAddress", resolved);
    }

    JsonObject findPlace(String fragment) {
        List<JsonObject> l = matchPlaces(fragment);
        return l.isEmpty() ? null : l.get(0);
    }

    List<JsonObject> matchPlaces(String fragment) {
        List<JsonObject> r = new ArrayList<>();
        if (fragment == null || fragment.isBlank()) return r;
        String f = fragment.trim().toLowerCase(Locale.ROOT);
        if (f.matches("-?[0-9.]+\\s*,\\s*-?[0-9.]+")) { // coordinates: the nearest known place
            r.add(nearest(Double.parseDouble(f.split(",")[0]), Double.parseDouble(f.split(",")[1])));
            return r;
        }
        for (JsonElement e : places) {
            String a = J.str(e.getAsJsonObject(), "address").toLowerCase(Locale.ROOT);
            if (a.contains(f) || f.contains(a) || Arrays.stream(f.split(",")).allMatch(part -> a.contains(part.trim()))) r.add(e.getAsJsonObject()); // or street, city
        }
        return r;
    }

    JsonObject nearest(double lat, double lon) {
        JsonObject best = null; double d = Double.MAX_VALUE;
        for (JsonElement e : places) {
            JsonObject p = e.getAsJsonObject();
            double x = J.haversine(lat, lon, J.dbl(p, "latitude"), J.dbl(p, "longitude"));
            if (x < d) { d = x; best = p; }
        }
        return best;
    }

    void imageUploaded(String kind, String logon, String carId, String url) {
        JsonObject a = account(logon);
        if (a == null) return;
        if ("UserImage".equals(kind)) a.getAsJsonObject("user").addProperty("imageURL", url);
        else if (carId != null) {
            JsonObject car = J.byId(a.getAsJsonArray("cars"), Long.parseLong(carId));
            if (car != null) car.addProperty("imageURL", url);
        }
    }

    /** Registers the push device for the user once; the stored Device. */
    JsonElement registerDevice(JsonObject acct, String regId, String type) {
        JsonArray devices = acct.getAsJsonArray("devices");
        for (JsonElement e : devices) if (Objects.equals(regId, J.str(e.getAsJsonObject(), "deviceId"))) return e.deepCopy();
        JsonObject d = J.obj("id", id(), "deviceId", regId, "deviceType", type);
        devices.add(d);
        return d.deepCopy();
    }

    static void unregisterDevice(JsonObject acct, String regId) {
        acct.getAsJsonArray("devices").asList().removeIf(e -> Objects.equals(regId, J.str(e.getAsJsonObject(), "deviceId")));
    }

    void printLink(String what, String link) {
        lastLink = link;
        System.out.println("[backend] " + what + ": " + link);
    }
}
