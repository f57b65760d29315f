// Stand-in for the app's backend (test code, not the product): the RPC services but rides (see Rides).
package backend;

import com.google.gson.*;
import java.util.*;

/** One method per "Service.method" the app calls; answers computed from the call and the stored state. */
final class Rpc {
    private final Store s;
    private final Rides rides;
    Rpc(Store s) { this.s = s; this.rides = new Rides(s); }

    private static final Set<String> PUBLIC = Set.of("Echo.echo", "GeoCoder.resolve", "GeoCoder.resolveCoordinate", "Account.create",
            "Account.activate", "Account.resetPassword", "Account.setPassword", "User.assignSite", "Authentication.logout",
            "Company.suggestByContactVerification", "Site.suggestByContactVerification", "User.findByContactVerification",
            "Site.getLatestTermsOfUse", "Site.getLatestTermsOfUseByToken");

    static boolean isPublic(String service, String method) { return PUBLIC.contains(service + "." + method); }

    /** Positional argument i, or named argument key when the params are an object. */
    static JsonElement arg(JsonElement params, int i, String key) {
        if (params != null && params.isJsonArray()) { JsonArray a = params.getAsJsonArray(); return i < a.size() ? a.get(i) : JsonNull.INSTANCE; }
        if (params != null && params.isJsonObject() && key != null) { JsonElement e = params.getAsJsonObject().get(key); return e == null ? JsonNull.INSTANCE : e; }
        return JsonNull.INSTANCE;
    }
    static String sArg(JsonElement p, int i, String key) { return J.str(arg(p, i, key)); }
    static Long lArg(JsonElement p, int i, String key) { return J.lng(arg(p, i, key)); }
    static JsonObject named(JsonElement p) { return p != null && p.isJsonObject() ? p.getAsJsonObject() : p != null && p.isJsonArray() && p.getAsJsonArray().size() == 1 && p.getAsJsonArray().get(0).isJsonObject() ? p.getAsJsonArray().get(0).getAsJsonObject() : new JsonObject(); }

    JsonElement call(String logon, String service, String method, JsonElement p) {
        JsonObject me = s.account(logon);
        if (logon != null && me == null && !isPublic(service, method)) throw new J.Fault("AUTHENTICATION_REQUIRED", "Unknown user");
        if (me != null && !isPublic(service, method) && !Set.of("User.acceptTermsOfUse", "TermsOfUse.findByLogonName").contains(service + "." + method)
                && J.lng(me.getAsJsonObject("user").getAsJsonObject("account"), "termsOfUseId") < J.lng(s.tou, "id"))
            throw new J.Fault("LEGAL_NEW_TOU_AVAILABLE", "New terms of use", J.obj("latestVersion", s.touJson()));
        switch (service) {
            case "Intent": case "Recurrence": case "MatchFinder": case "TransitRouting": case "ChatWizard":
                return rides.call(me, service, method, p);
            default:
        }
        switch (service + "." + method) {
            // ---- signup, verification, password
            case "Account.create": return accountCreate(named(p));
            case "Account.activate": {
                JsonObject a = verified(lArg(p, 0, "contactId"), sArg(p, 1, "verifyHash"));
                Long siteId = lArg(p, 3, "siteId"), touId = lArg(p, 4, "touVersionId");
                if (siteId != null && s.site(siteId) != null) assignSite(a, siteId);
                a.addProperty("activated", true);
                Store.contact(a, lArg(p, 0, null)).addProperty("verified", true);
                JsonObject acc = a.getAsJsonObject("user").getAsJsonObject("account");
                acc.addProperty("termsOfUseId", touId != null ? touId : J.lng(s.tou, "id"));
                acc.addProperty("termsOfUseAcceptanceDate", J.now());
                if (Boolean.TRUE.equals(J.bool(arg(p, 5, null)))) acc.addProperty("waiverAcceptanceDate", J.now());
                return userJson(a);
            }
            case "Account.resetPassword": {
                JsonObject a = s.account(sArg(p, 0, "logonName"));
                if (a != null) {
                    String token = UUID.randomUUID().toString();
                    a.addProperty("resetToken", token);
                    s.printLink("password reset link", Backend.HOST + "/web/res/account/password/set?key="
                            + J.lng(a.getAsJsonObject("user"), "id") + "&token=" + token);
                }
                return new JsonPrimitive("SUCCESS");
            }
            case "Account.setPassword": {
                JsonObject a = s.accountById(lArg(p, 0, "id"));
                String token = sArg(p, 1, "resetGUID");
                if (a == null || token == null || !token.equals(J.str(a, "resetToken"))) throw new J.Fault("AUTHORISATION_NO_ACCESS", "Invalid reset token");
                String pw = sArg(p, 2, "password");
                checkPassword(pw);
                a.addProperty("password", pw);
                a.remove("resetToken");
                return new JsonPrimitive("SUCCESS");
            }
            case "Company.suggestByContactVerification": {
                JsonObject a = verified(lArg(p, 0, null), sArg(p, 1, null));
                JsonArray r = new JsonArray();
                for (JsonObject c : companiesFor(a)) r.add(Store.companyJson(c));
                return r;
            }
            case "Site.suggestByContactVerification": return sitesFor(verified(lArg(p, 0, null), sArg(p, 1, null)));
            case "User.findByContactVerification": return userJson(verified(lArg(p, 0, null), sArg(p, 1, null)));
            case "Site.getLatestTermsOfUse": case "Site.getLatestTermsOfUseByToken": {
                JsonObject o = named(p);
                if (J.lng(o, "contactId") != null) verified(J.lng(o, "contactId"), J.str(o, "verifyHash"));
                return s.touJson();
            }
            case "TermsOfUse.findByLogonName": return s.touJson();
            case "User.acceptTermsOfUse": {
                JsonObject acc = me.getAsJsonObject("user").getAsJsonObject("account");
                acc.addProperty("termsOfUseId", lArg(p, 0, null));
                acc.addProperty("termsOfUseAcceptanceDate", J.now());
                return userJson(me);
            }
            // ---- user, profile, preferences, properties
            case "User.findByLogonName": return userJson(me);
            case "User.getLatestUpdateDate": return new JsonPrimitive(J.now());
            case "User.getPreferences": return me.getAsJsonObject("preferences").deepCopy();
            case "User.update": {
                JsonObject u = me.getAsJsonObject("user");
                String[] keys = {null, "firstName", "lastName", "nickName", "gender", "locale", "timeLocale", "dateLocale", "unitOfLengthLocale"};
                for (int i = 1; i < keys.length; i++) { JsonElement v = arg(p, i, null); if (!J.isNull(v)) u.add(keys[i], v); }
                for (String k : new String[] {"firstName", "lastName"})
                    if (J.str(u, k) == null || J.str(u, k).isBlank()) throw J.constraint("User", k, "required");
                return userJson(me);
            }
            case "User.setPreferencesWithGroups": {
                JsonObject pr = me.getAsJsonObject("preferences");
                String[] keys = {null, "smoker", "acceptedHabit", "driver", "acceptedGender", "maxDetourMinutes", "minSharedDurationPercentage",
                        "anyRoute", "acceptsPayment", "claimPayment", "lightSequence", "saveRecentLocations"};
                for (int i = 1; i < keys.length; i++) { JsonElement v = arg(p, i, null); if (!J.isNull(v)) pr.add(keys[i], v); }
                JsonArray groups = new JsonArray();
                String ids = sArg(p, 12, null);
                if (ids != null) for (String id : ids.split("\\|")) {
                    if (id.isBlank()) continue;
                    JsonObject g = J.byId(me.getAsJsonObject("user").getAsJsonArray("groups"), Long.parseLong(id.trim()));
                    if (g != null) groups.add(g.deepCopy());
                }
                pr.add("matchingGroups", groups);
                return pr.deepCopy();
            }
            case "User.deleteImage": {
                s.images.remove(J.str(me.getAsJsonObject("user"), "imageURL"));
                return userJson(me);
            }
            case "User.assignSite": {
                JsonObject a = me != null ? me : s.account(sArg(p, 0, null));
                if (a == null) throw new J.Fault("AUTHENTICATION_REQUIRED", "Unknown user");
                Long site = lArg(p, 1, "siteId");
                if (site == null || s.site(site) == null) throw J.constraint("User", "site", "required");
                assignSite(a, site);
                return userJson(a);
            }
            case "Site.suggestByLogonName": return sitesFor(me);
            case "System.getUserConfiguration": {
                JsonObject img = J.obj("maxWidth", 512, "maxHeight", 512, "maxByte", 1048576);
                return J.obj("userImage", img, "carImage", img.deepCopy(), "settings", J.obj(
                        "freeSeats", J.obj("min", 1, "max", 8, "default", 3),
                        "detour", J.obj("min", 0, "max", 60, "default", 15),
                        "sharedDuration", J.obj("min", 10, "max", 100, "default", 50)));
            }
            case "Property.get": {
                String key = sArg(p, 1, "key");
                JsonElement v = me.getAsJsonObject("properties").get(key);
                return v == null ? JsonNull.INSTANCE : J.obj("id", Math.abs(key.hashCode()), "key", key, "value", v);
            }
            case "Property.setString": {
                String key = sArg(p, 1, "key");
                me.getAsJsonObject("properties").add(key, arg(p, 2, "value"));
                return J.obj("id", Math.abs(key.hashCode()), "key", key, "value", arg(p, 2, "value"));
            }
            // ---- cars
            case "Car.findByLogonName": return me.getAsJsonArray("cars").deepCopy();
            case "Car.create": case "Car.update": {
                JsonArray cars = me.getAsJsonArray("cars");
                boolean create = method.equals("create");
                JsonObject car = create ? null : J.byId(cars, lArg(p, 0, null));
                if (!create && car == null) throw new J.Fault("AUTHORISATION_NO_ACCESS", "No such car");
                String desc = sArg(p, 1, null), plate = sArg(p, 2, null);
                Long seats = lArg(p, 3, null);
                Boolean makeDefault = J.bool(arg(p, 4, null));
                if (plate == null || plate.isBlank()) throw J.constraint("Car", "licenseplate", "required");
                if (plate.length() > 20) throw J.constraint("Car", "licenseplate", "maxLength");
                if (desc != null && desc.length() > 100) throw J.constraint("Car", "description", "maxLength");
                for (JsonElement e : cars) {
                    JsonObject c = e.getAsJsonObject();
                    if (c != car && plate.trim().equalsIgnoreCase(J.str(c, "plate"))) throw J.constraint("Car", "licenseplate", "unique");
                }
                if (create) { car = Store.car(s.id(), desc, plate.trim(), seats == null ? 3 : seats.intValue(), cars.isEmpty()); cars.add(car); }
                else {
                    car.addProperty("description", desc); car.addProperty("plate", plate.trim());
                    if (seats != null) car.addProperty("freeSeats", seats);
                    car.addProperty("displayName", desc + " (" + plate.trim() + ")");
                }
                if (Boolean.TRUE.equals(makeDefault)) for (JsonElement e : cars) e.getAsJsonObject().addProperty("defaultCar", e == car);
                return car.deepCopy();
            }
            case "Car.delete": {
                JsonArray cars = me.getAsJsonArray("cars");
                JsonObject car = J.byId(cars, lArg(p, 0, "carId"));
                if (car == null) throw new J.Fault("AUTHORISATION_NO_ACCESS", "No such car");
                cars.remove(car);
                if (Boolean.TRUE.equals(J.bool(car, "defaultCar")) && !cars.isEmpty()) cars.get(0).getAsJsonObject().addProperty("defaultCar", true);
                return new JsonPrimitive("SUCCESS");
            }
            case "Car.deleteImage": {
                JsonObject car = J.byId(me.getAsJsonArray("cars"), lArg(p, 0, "carId"));
                if (car == null) throw new J.Fault("AUTHORISATION_NO_ACCESS", "No such car");
                JsonElement url = car.remove("imageURL");
                if (url != null && !url.isJsonNull()) s.images.remove(url.getAsString());
                return car.deepCopy();
            }
            // ---- places
            case "UserPoi.findByLogonName": return me.getAsJsonArray("pois").deepCopy();
            case "GlobalPoi.findByLogonName": {
                JsonArray r = new JsonArray();
                JsonObject site = J.o(me.getAsJsonObject("user"), "site");
                JsonObject company = site == null ? null : J.byId(s.companies, J.lng(J.o(site, "company"), "id"));
                if (company != null && J.str(company, "address") != null)
                    r.add(Store.poi(900000 + J.lng(site, "id"), J.str(site, "name"), true, s.location(J.str(company, "address"), null, null, null)));
                return r;
            }
            case "UserPoi.create": case "UserPoi.update": {
                JsonArray pois = me.getAsJsonArray("pois");
                boolean create = method.equals("create");
                JsonObject poi = create ? null : J.byId(pois, lArg(p, 0, null));
                if (!create && poi == null) throw new J.Fault("AUTHORISATION_NO_ACCESS", "No such location");
                String name = sArg(p, 1, null);
                if (name == null || name.isBlank()) throw J.constraint("UserPoi", "shortName", "required");
                if (name.length() > 40) throw J.constraint("UserPoi", "shortName", "maxLength");
                for (JsonElement e : pois)
                    if (e != poi && name.trim().equalsIgnoreCase(J.str(e.getAsJsonObject(), "shortName"))) throw J.constraint("UserPoi", "shortName", "unique");
                JsonObject loc = s.location(sArg(p, 2, null), sArg(p, 3, null), J.dbl(arg(p, 4, null)), J.dbl(arg(p, 5, null)));
                if (create) { poi = Store.poi(s.id(), name.trim(), true, loc); pois.add(poi); }
                else { poi.addProperty("shortName", name.trim()); poi.add("location", loc); }
                return poi.deepCopy();
            }
            case "UserPoi.delete": {
                if (!J.removeId(me.getAsJsonArray("pois"), lArg(p, 0, "poiId"))) throw new J.Fault("AUTHORISATION_NO_ACCESS", "No such location");
                return new JsonPrimitive("SUCCESS");
            }
            case "GeoCoder.resolve": {
                JsonArray r = new JsonArray();
                for (JsonObject pl : s.matchPlaces(sArg(p, 0, null))) r.add(s.location(J.str(pl, "address"), null, J.dbl(pl, "latitude"), J.dbl(pl, "longitude")));
                if (r.isEmpty()) throw new J.Fault("GEOCODER_FAILED_TO_RESOLVE_ADDRESS", "No match for '" + sArg(p, 0, null) + "'");
                return J.obj("NORMAL_ADDRESS", r);
            }
            case "GeoCoder.resolveCoordinate": {
                Double lat = J.dbl(arg(p, 0, null)), lon = J.dbl(arg(p, 1, null));
                if (lat == null || lon == null) throw new J.Fault("GEOCODER_FAILED_TO_RESOLVE_COORDINATE", "No coordinate");
                JsonObject n = s.nearest(lat, lon);
                return J.obj("NORMAL_ADDRESS", J.arr(List.of(s.location(J.str(n, "address"), null, J.dbl(n, "latitude"), J.dbl(n, "longitude")))));
            }
            case "GeoCoder.getDrivingInformationForDate": {
                Double[] c = new Double[4];
                for (int i = 0; i < 4; i++) c[i] = J.dbl(arg(p, i, null));
                if (Arrays.asList(c).contains(null)) throw new J.Fault("GEOCODER_FAILED_TO_RESOLVE_ROUTE", "Missing coordinate");
                return J.driving(c[0], c[1], c[2], c[3]);
            }
            // ---- links opened in the app: short links (seed "shortLinks": code -> long URL), create, timetable and event links
            case "URLShortener.resolveShortURL": {
                String url = sArg(p, 0, "url"), code = url == null || !url.contains("/~/") ? null : url.substring(url.indexOf("/~/") + 3);
                JsonElement path = code == null ? null : s.seed.getAsJsonObject("shortLinks").get(code);
                if (path == null) throw new J.Fault("AUTHORISATION_NO_ACCESS", "Unknown short link " + url);
                String longURL = Backend.HOST + path.getAsString();
                return J.obj("shortURL", url, "longURL", longURL, "intents", longURL.contains("/res/ride/create?") || longURL.contains("/res/timetable/") ? linkRide(me, longURL) : null);
            }
            case "Dispatcher.resolveCreateURL": return J.obj("longURL", sArg(p, 0, "url"), "intents", linkRide(me, sArg(p, 0, "url")));
            case "Dispatcher.resolveEventURL": {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile(".*/res/event/([0-9]+).*").matcher(String.valueOf(sArg(p, 0, "url")));
                JsonArray contents = new JsonArray();
                if (m.matches()) for (JsonElement c : call(logon, "Campaign", "getContents", new JsonObject()).getAsJsonArray())
                    if (m.group(1).equals(J.str(c.getAsJsonObject(), "campaignId"))) contents.add(c);
                if (contents.isEmpty()) throw new J.Fault("AUTHORISATION_NO_ACCESS", "No such event " + sArg(p, 0, "url"));
                return J.obj("id", Long.parseLong(m.group(1)), "contents", contents);
            }
            // ---- blacklist
            case "Blacklist.findByLogonName": return me.getAsJsonArray("blacklist").deepCopy();
            case "Blacklist.create": {
                String first = sArg(p, 1, "firstName"), last = sArg(p, 2, "lastName");
                if (first == null || last == null) throw J.constraint("Blacklist", "firstName", "required");
                for (JsonElement e : me.getAsJsonArray("blacklist"))
                    if (first.equalsIgnoreCase(J.str(e.getAsJsonObject(), "firstName")) && last.equalsIgnoreCase(J.str(e.getAsJsonObject(), "lastName")))
                        throw J.constraint("Blacklist", "entry", "unique");
                JsonObject b = J.obj("id", s.id(), "firstName", first, "lastName", last);
                me.getAsJsonArray("blacklist").add(b);
                return b.deepCopy();
            }
            case "Blacklist.delete": {
                if (!J.removeId(me.getAsJsonArray("blacklist"), lArg(p, 0, "id"))) throw new J.Fault("AUTHORISATION_NO_ACCESS", "No such entry");
                return new JsonPrimitive("SUCCESS");
            }
            // ---- contacts
            case "Contact.createPhone": {
                String number = sArg(p, 1, "number");
                if (number == null || !number.replaceAll("[ /-]", "").matches("\\+?[0-9]{6,16}")) throw J.constraint("User", "sms", "not_a_number");
                JsonArray contacts = me.getAsJsonObject("user").getAsJsonArray("contacts");
                for (JsonObject a : s.accounts.values()) for (JsonElement e : a.getAsJsonObject("user").getAsJsonArray("contacts"))
                    if (number.equals(J.str(e.getAsJsonObject(), "detail")) && a != me) throw J.constraint("UserContact", "sms", "unique");
                JsonObject c = null;
                for (JsonElement e : contacts) if ("SMS".equals(J.str(e.getAsJsonObject(), "type"))) c = e.getAsJsonObject();
                if (c == null) { c = J.obj("id", s.id(), "type", "SMS", "usageTypes", new JsonArray()); contacts.add(c); }
                c.addProperty("detail", number); c.addProperty("verified", false);
                me.getAsJsonObject("user").addProperty("primaryPhone", number);
                newPin(me, c);
                return c.deepCopy();
            }
            case "Contact.resendVerification": {
                JsonObject c = myContact(me, lArg(p, 0, "contactId"));
                if (Boolean.TRUE.equals(J.bool(c, "verified"))) throw new J.Fault("VERIFICATION_NO_VERIFICATION_PENDING", "Already verified");
                if ("EMail".equals(J.str(c, "type"))) s.printLink("verification link", verifyLink(me, c));
                else newPin(me, c);
                return c.deepCopy();
            }
            case "Contact.verify": {
                JsonObject c = myContact(me, lArg(p, 0, "contactId"));
                JsonElement pin = me.getAsJsonObject("pins").get(String.valueOf(J.lng(c, "id")));
                if (pin == null) throw new J.Fault("VERIFICATION_NO_VERIFICATION_PENDING", "Nothing to verify");
                if (!pin.getAsString().equals(sArg(p, 1, "pin"))) throw new J.Fault("VERIFICATION_INVALID_PIN", "Wrong PIN");
                me.getAsJsonObject("pins").remove(String.valueOf(J.lng(c, "id")));
                c.addProperty("verified", true);
                return c.deepCopy();
            }
            case "Contact.update": {
                JsonObject c = myContact(me, lArg(p, 0, "contactId"));
                String d = sArg(p, 1, "details");
                if (d != null && !d.equals(J.str(c, "detail"))) {
                    c.addProperty("detail", d); c.addProperty("verified", false);
                    if ("SMS".equals(J.str(c, "type"))) newPin(me, c); else s.printLink("verification link", verifyLink(me, c));
                }
                return c.deepCopy();
            }
            case "Contact.addUsageTypes": case "Contact.removeUsageTypes": {
                JsonObject c = myContact(me, lArg(p, 0, "contactId"));
                Set<String> types = new LinkedHashSet<>();
                for (JsonElement e : J.a(c, "usageTypes")) types.add(e.getAsString());
                List<String> given = Arrays.asList(String.valueOf(sArg(p, 1, null)).split("\\|"));
                if (method.startsWith("add")) types.addAll(given); else types.removeAll(given);
                types.remove(""); types.remove("null");
                c.add("usageTypes", J.GSON.toJsonTree(types));
                return c.deepCopy();
            }
            // ---- inbox, gamification, devices
            case "Campaign.getContents": {
                JsonObject o = named(p);
                Set<String> channels = new HashSet<>();
                JsonElement ch = o.get("channels");
                if (ch != null && ch.isJsonArray()) ch.getAsJsonArray().forEach(e -> channels.add(e.getAsString()));
                else if (!J.isNull(ch)) channels.addAll(Arrays.asList(ch.getAsString().split("\\|")));
                JsonArray r = new JsonArray();
                for (JsonElement e : s.inbox) {
                    JsonObject m = e.getAsJsonObject().deepCopy();
                    if (!channels.isEmpty() && !channels.contains(J.str(m, "channel"))) continue;
                    m.addProperty("read", me.getAsJsonArray("read").contains(m.get("id")));
                    JsonObject ride = (JsonObject) m.remove("ride"), from = ride == null ? null : poiNamed(me, J.str(ride, "from")), to = ride == null ? null : poiNamed(me, J.str(ride, "to"));
                    if (from != null && to != null && J.str(ride, "audience").equals(J.str(me.getAsJsonObject("preferences"), "driver")))
                        m.add("meta", J.obj("intents", J.arr(List.of(J.obj("subject", J.str(m, "subject"), "origin", from, "destination", to,
                                "earliestDeparture", J.str(ride, "departure"), "latestArrival", J.str(ride, "arrival"), "setting", eventSetting(me))))));
                    r.add(m);
                }
                return r;
            }
            case "Campaign.markAsRead": {
                JsonPrimitive id = new JsonPrimitive(lArg(p, 1, "contentId"));
                if (J.byId(s.inbox, id.getAsLong()) == null) throw new J.Fault("AUTHORISATION_NO_ACCESS", "No such message");
                if (!me.getAsJsonArray("read").contains(id)) me.getAsJsonArray("read").add(id);
                return new JsonPrimitive("SUCCESS");
            }
            case "Gamification.acceptPartial": case "Gamification.revokePartial": {
                String type = sArg(p, 1, "type");
                String key = switch (String.valueOf(type)) {
                    case "Experience" -> "experience"; case "SharedDistance" -> "sharedDistance";
                    case "Lottery" -> "lottery"; case "Leaderboard" -> "leaderboard";
                    default -> throw new J.Fault("SERVICE_ARGUMENT_TYPE_MISMATCH", "Unknown partial " + type);
                };
                me.getAsJsonObject("user").getAsJsonObject("gamification").getAsJsonObject("status")
                        .addProperty(key, method.equals("acceptPartial") ? "ACCEPTED" : "REVOKED");
                return userJson(me);
            }
            case "UserNotification.registerDevice": return s.registerDevice(me, sArg(p, 0, "deviceId"), sArg(p, 1, "deviceType"));
            case "UserNotification.unregisterDevice": {
                Store.unregisterDevice(me, sArg(p, 0, "deviceId"));
                return new JsonPrimitive("SUCCESS");
            }
            // ---- communities and follows
            case "Community.getCommunities": return communities(me);
            case "Community.getIntents": return rides.communityIntents(me);
            case "Community.suggestFollowings": {
                JsonArray r = new JsonArray();
                for (JsonObject a : s.accounts.values())
                    if (a != me && Boolean.TRUE.equals(J.bool(a, "activated")) && !me.getAsJsonArray("following").contains(a.getAsJsonObject("user").get("id")))
                        r.add(Store.publicUser(a));
                return r;
            }
            case "Community.join": {
                String token = sArg(p, 0, "token");
                JsonObject c = null;
                for (JsonElement e : s.communities) if (J.str(e.getAsJsonObject(), "token").equalsIgnoreCase(String.valueOf(token).trim())) c = e.getAsJsonObject();
                JsonObject followed = String.valueOf(token).matches("FOLLOW-[0-9]+") ? s.accountById(Long.parseLong(token.substring(7))) : null;
                if (followed != null && followed != me) {
                    if (!me.getAsJsonArray("following").contains(followed.getAsJsonObject("user").get("id"))) me.getAsJsonArray("following").add(followed.getAsJsonObject("user").get("id"));
                    return communities(me);
                }
                if (c == null) throw new J.Fault("SITE_TOKEN_INVALID", "Unknown community token");
                JsonElement uid = me.getAsJsonObject("user").get("id");
                if (!J.a(c, "members").contains(uid)) c.getAsJsonArray("members").add(uid);
                return communities(me);
            }
            case "Community.follow": {
                JsonObject o = named(p);
                for (JsonElement id : J.a(o, "userIdsToFollow")) {
                    JsonObject other = s.accountById(id.getAsLong());
                    if (other == null || other == me) throw new J.Fault("AUTHORISATION_NO_ACCESS", "No such user");
                    JsonPrimitive pid = new JsonPrimitive(id.getAsLong());
                    if (!me.getAsJsonArray("following").contains(pid)) me.getAsJsonArray("following").add(pid);
                }
                return virtual(me, "Following");
            }
            case "Community.unfollow": {
                me.getAsJsonArray("following").remove(new JsonPrimitive(J.lng(named(p), "followingId")));
                return virtual(me, "Following");
            }
            case "Community.createInviteUrl": {
                JsonObject c = J.byId(s.communities, lArg(p, 0, "communityId"));
                if (c == null && J.lng(virtual(me, "Follower"), "id").equals(lArg(p, 0, "communityId")))
                    c = J.obj("name", J.str(me.getAsJsonObject("user"), "firstName") + "'s followers", "token", "FOLLOW-" + J.lng(me.getAsJsonObject("user"), "id"));
                if (c == null) throw new J.Fault("AUTHORISATION_NO_ACCESS", "No such community");
                String url = Backend.HOST + "/web/res/community/join/" + J.str(c, "token");
                return J.obj("subject", "Join " + J.str(c, "name"), "body", "Share rides with us: " + url, "url", url);
            }
            case "Community.post": {
                JsonObject o = named(p);
                boolean followers = Objects.equals(J.lng(o, "communityId"), J.lng(virtual(me, "Follower"), "id")); // kept with the user: its followers see it
                JsonObject c = followers ? me : J.byId(s.communities, J.lng(o, "communityId"));
                if (c == null || !followers && !J.a(c, "members").contains(me.getAsJsonObject("user").get("id"))) throw new J.Fault("AUTHORISATION_NO_ACCESS", "Not a member");
                JsonPrimitive intent = new JsonPrimitive(J.lng(o, "intentId"));
                if (rides.intent(me, intent.getAsLong()) == null) throw new J.Fault("AUTHORISATION_NO_ACCESS", "No such ride");
                JsonArray posted = J.a(c, followers ? "followerPosts" : "intents");
                if (!posted.contains(intent)) posted.add(intent);
                return followers ? virtual(me, "Follower") : communityJson(c);
            }
            default:
                throw new J.Fault("REGISTRY_UNKNOWN_SERVICE_METHOD", "Not offered by the stand-in: " + service + "." + method);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject eventSetting(JsonObject me) {
        JsonObject pr = me.getAsJsonObject("preferences");
        return J.obj("role", J.str(pr, "driver"), "acceptedHabit", J.str(pr, "acceptedHabit"), "acceptedGender", J.str(pr, "acceptedGender"), "maxFreeSeats", 3,
                "maxDetourInMinutes", J.lng(pr, "maxDetourMinutes"), "minShareDurationInPercentage", J.lng(pr, "minSharedDurationPercentage"), "anyRoute", J.bool(pr, "anyRoute"));
    }

    /**
     * The ride a create link (.../res/ride/create?from=&to=&dt=&hh=&mm=: places by the user's location names or addresses,
     * departure at hh:mm) or a timetable link (.../res/timetable/<rideId>?dt=: a stored ride's places and times, in the role
     * that joins it: a driver's ride is ridden along as passenger, a passenger's taken along as driver) describes,
     * on the day dt (yyyy-MM-dd, tomorrow if missing); not stored, so without id.
     */
    private JsonArray linkRide(JsonObject me, String url) {
        java.net.URI u = java.net.URI.create(String.valueOf(url));
        Map<String, String> q = new HashMap<>();
        if (u.getRawQuery() != null) for (String kv : u.getRawQuery().split("&"))
            q.put(kv.split("=", 2)[0], java.net.URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), java.nio.charset.StandardCharsets.UTF_8));
        java.time.LocalDate day = q.containsKey("dt") ? java.time.LocalDate.parse(q.get("dt")) : java.time.LocalDate.now().plusDays(1);
        JsonObject from, to, setting = eventSetting(me);
        java.time.LocalDateTime dep, arr;
        if (u.getPath().matches(".*/res/timetable/[0-9]+")) {
            JsonObject ride = null;
            for (JsonObject a : s.accounts.values()) if (ride == null) ride = J.byId(a.getAsJsonArray("intents"), Long.parseLong(u.getPath().replaceAll(".*/", "")));
            if (ride == null) throw new J.Fault("AUTHORISATION_NO_ACCESS", "No such timetable " + url);
            from = J.obj("isPOI", false, "location", J.o(J.o(ride, "origin"), "location"));
            to = J.obj("isPOI", false, "location", J.o(J.o(ride, "destination"), "location"));
            dep = day.atTime(J.time(J.str(ride, "earliestDeparture")).toLocalTime());
            arr = day.atTime(J.time(J.str(ride, "latestArrival")).toLocalTime());
            String role = J.str(J.o(ride, "setting"), "role");
            if ("Driver".equals(role) || "Passenger".equals(role)) setting.addProperty("role", "Driver".equals(role) ? "Passenger" : "Driver");
        } else if (u.getPath().endsWith("/res/ride/create") && q.get("from") != null && q.get("to") != null && q.get("hh") != null && q.get("mm") != null) {
            from = poiNamed(me, q.get("from").toUpperCase(Locale.ROOT));
            to = poiNamed(me, q.get("to").toUpperCase(Locale.ROOT));
            if (from == null) from = J.obj("isPOI", false, "location", s.location(q.get("from"), null, null, null));
            if (to == null) to = J.obj("isPOI", false, "location", s.location(q.get("to"), null, null, null));
            JsonObject a = J.o(from, "location"), b = J.o(to, "location");
            long secs = J.lng(J.driving(J.dbl(a, "latitude"), J.dbl(a, "longitude"), J.dbl(b, "latitude"), J.dbl(b, "longitude")), "durationInSeconds");
            dep = day.atTime(Integer.parseInt(q.get("hh")), Integer.parseInt(q.get("mm")));
            arr = dep.plusMinutes((secs / 60 + 30 + 4) / 5 * 5);
        } else throw new J.Fault("SERVICE_ARGUMENT_TYPE_MISMATCH", "Not a create or timetable link: " + url);
        String subject = J.str(J.o(J.o(from, "location"), "resolvedAddress"), "city") + " - " + J.str(J.o(J.o(to, "location"), "resolvedAddress"), "city");
        return J.arr(List.of(J.obj("subject", subject, "earliestDeparture", J.fmt(dep), "latestArrival", J.fmt(arr), "origin", from, "destination", to, "setting", setting)));
    }

    private static JsonObject poiNamed(JsonObject me, String name) {
        for (JsonElement e : me.getAsJsonArray("pois")) if (name.equals(J.str(e.getAsJsonObject(), "shortName"))) return e.getAsJsonObject().deepCopy();
        return null;
    }

    private JsonObject userJson(JsonObject acct) { return acct.getAsJsonObject("user").deepCopy(); }

    private JsonObject accountCreate(JsonObject o) {
        String email = J.str(o, "email");
        if (email == null || email.isBlank()) throw J.constraint("UserContact", "email", "required");
        if (email.length() > 100) throw J.constraint("UserContact", "email", "maxLength");
        if (s.account(email) != null) throw J.constraint("User", "logonName", "unique");
        for (String k : new String[] {"firstName", "lastName"})
            if (J.str(o, k) == null || J.str(o, k).isBlank()) throw J.constraint("User", k, "required");
        checkPassword(J.str(o, "password"));
        List<JsonObject> comps = companiesFor(email);
        Long siteId = null;
        for (JsonElement e : s.sites)
            if (!comps.isEmpty() && Objects.equals(J.lng(e.getAsJsonObject(), "companyId"), J.lng(comps.get(0), "id"))
                    && (siteId == null || Boolean.TRUE.equals(J.bool(e.getAsJsonObject(), "isDefault")))) siteId = J.lng(e.getAsJsonObject(), "id");
        JsonObject a = s.newAccount(null, email, J.str(o, "password"), J.str(o, "firstName").trim(), J.str(o, "lastName").trim(),
                J.str(o, "smsNumber"), siteId, J.str(o, "locale"));
        for (String k : new String[] {"home", "work"}) {
            String label = J.str(o, k + "AddressLabel");
            if (label != null) a.getAsJsonArray("pois").add(Store.poi(s.id(), k.toUpperCase(Locale.ROOT), true,
                    s.location(label, J.str(o, k + "AddressComment"), J.dbl(o, k + "AddressLatitude"), J.dbl(o, k + "AddressLongitude"))));
        }
        s.accounts.put(J.str(a.getAsJsonObject("user"), "logonName"), a);
        JsonObject mail = a.getAsJsonObject("user").getAsJsonArray("contacts").get(0).getAsJsonObject();
        s.printLink("verification link", verifyLink(a, mail));
        for (JsonElement c : a.getAsJsonObject("user").getAsJsonArray("contacts"))
            if ("SMS".equals(J.str(c.getAsJsonObject(), "type"))) newPin(a, c.getAsJsonObject());
        return userJson(a);
    }

    private static String verifyLink(JsonObject acct, JsonObject contact) {
        return Backend.HOST + "/web/res/account/verify?key=" + J.lng(contact, "id") + "&token=" + J.str(acct, "verifyHash");
    }

    /** The account whose contact and hash match the verification link. */
    private JsonObject verified(Long contactId, String hash) {
        JsonObject a = contactId == null ? null : s.accountByContact(contactId);
        if (a == null || hash == null || !hash.equals(J.str(a, "verifyHash"))) throw new J.Fault("AUTHORISATION_NO_ACCESS", "Invalid verification link");
        return a;
    }

    private void newPin(JsonObject acct, JsonObject contact) {
        String pin = String.format("%04d", new Random().nextInt(10000));
        acct.getAsJsonObject("pins").addProperty(String.valueOf(J.lng(contact, "id")), pin);
        s.lastPin = pin;
        System.out.println("[backend] PIN for " + J.str(contact, "detail") + ": " + pin);
    }

    private static JsonObject myContact(JsonObject me, Long id) {
        JsonObject c = id == null ? null : Store.contact(me, id);
        if (c == null) throw new J.Fault("AUTHORISATION_NO_ACCESS", "No such contact");
        return c;
    }

    static void checkPassword(String pw) {
        if (pw == null || pw.length() < 8) throw J.constraint("User", "password", "too_short");
        if (pw.length() > 40) throw J.constraint("User", "password", "too_long");
        if (!pw.matches(".*[0-9].*")) throw J.constraint("User", "password", "digits");
        if (!pw.matches(".*[^A-Za-z0-9].*")) throw J.constraint("User", "password", "special_characters");
    }

    private List<JsonObject> companiesFor(JsonObject acct) { return companiesFor(J.str(acct.getAsJsonObject("user"), "primaryEmail")); }

    private List<JsonObject> companiesFor(String email) {
        List<JsonObject> r = new ArrayList<>();
        String domain = email == null ? "" : email.substring(email.indexOf('@') + 1).toLowerCase(Locale.ROOT);
        for (JsonElement e : s.companies) if (domain.equals(J.str(e.getAsJsonObject(), "domain"))) r.add(e.getAsJsonObject());
        return r;
    }

    private JsonArray sitesFor(JsonObject acct) {
        Set<Long> comp = new HashSet<>();
        for (JsonObject c : companiesFor(acct)) comp.add(J.lng(c, "id"));
        JsonObject own = J.o(acct.getAsJsonObject("user"), "site");
        if (own != null) comp.add(J.lng(J.o(own, "company"), "id"));
        JsonArray r = new JsonArray();
        for (JsonElement e : s.sites) if (comp.contains(J.lng(e.getAsJsonObject(), "companyId"))) r.add(s.siteJson(e.getAsJsonObject()));
        return r;
    }

    private void assignSite(JsonObject acct, long siteId) {
        JsonObject u = acct.getAsJsonObject("user"), site = s.siteJson(s.site(siteId));
        u.add("site", site);
        u.add("company", site.get("company"));
        u.add("companyName", site.getAsJsonObject("company").get("name"));
        u.addProperty("b2cFree", false);
    }

    private JsonObject communityJson(JsonObject c) {
        JsonArray members = new JsonArray();
        for (JsonElement id : J.a(c, "members")) { JsonObject a = s.accountById(id.getAsLong()); if (a != null) members.add(Store.publicUser(a)); }
        return J.obj("id", J.lng(c, "id"), "name", J.str(c, "name"), "renameable", false, "type", "Community",
                "permissions", J.GSON.toJsonTree(List.of("post", "read")), "features", new JsonArray(),
                "members", members, "intents", J.a(c, "intents").deepCopy());
    }

    /** The user's "Follower" or "Following" community, computed from the stored follows. */
    private JsonObject virtual(JsonObject me, String name) {
        JsonElement uid = me.getAsJsonObject("user").get("id");
        JsonArray members = new JsonArray();
        for (JsonObject a : s.accounts.values()) {
            boolean in = name.equals("Following") ? me.getAsJsonArray("following").contains(a.getAsJsonObject("user").get("id"))
                    : a.getAsJsonArray("following").contains(uid);
            if (in) members.add(Store.publicUser(a));
        }
        long id = uid.getAsLong() * 10 + (name.equals("Following") ? 1 : 2);
        return J.obj("id", id, "name", name, "renameable", false, "type", "Community", "permissions", new JsonArray(),
                "features", new JsonArray(), "members", members, "intents", new JsonArray());
    }

    private JsonArray communities(JsonObject me) {
        JsonArray r = new JsonArray();
        r.add(virtual(me, "Follower"));
        r.add(virtual(me, "Following"));
        JsonElement uid = me.getAsJsonObject("user").get("id");
        for (JsonElement e : s.communities) if (J.a(e.getAsJsonObject(), "members").contains(uid)) r.add(communityJson(e.getAsJsonObject()));
        return r;
    }
}
