// Stand-in for the app's backend (test code, not the product): JSON, date and geo helpers.
package backend;

import com.google.gson.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

final class J {
    private J() {}
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /** The wire format "yyyy-MM-ddTHH:mm:ss±hh:mm" (never "Z"). */
    static final DateTimeFormatter WIRE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    /** A business error sent back in the envelope's "error" object. */
    static final class Fault extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code; final JsonElement detail;
        Fault(String code, String text) { this(code, text, null); }
        Fault(String code, String text, JsonElement detail) { super(text); this.code = code; this.detail = detail; }
    }

    static Fault constraint(String object, String field, String constraint) {
        JsonObject d = obj("object", object, "field", field, "constraint", constraint);
        JsonArray a = new JsonArray(); a.add(d);
        return new Fault("OBJECT_CONSTRAINT_VIOLATION", object + "." + field + ":" + constraint, a);
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.add((String) kv[i], el(kv[i + 1])); // nulls left out
        return o;
    }
    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement e) return e;
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        return new JsonPrimitive(v.toString());
    }
    static JsonArray arr(Iterable<? extends JsonElement> items) {
        JsonArray a = new JsonArray(); for (JsonElement e : items) a.add(e); return a;
    }
    static boolean isNull(JsonElement e) { return e == null || e.isJsonNull(); }
    static String str(JsonElement e) { return isNull(e) ? null : e.getAsString(); }
    static String str(JsonObject o, String k) { return o == null ? null : str(o.get(k)); }
    static Long lng(JsonElement e) {
        if (isNull(e)) return null;
        String s = e.getAsString();
        return s.isEmpty() ? null : (long) Double.parseDouble(s);
    }
    static Long lng(JsonObject o, String k) { return o == null ? null : lng(o.get(k)); }
    static Double dbl(JsonElement e) { return isNull(e) || e.getAsString().isEmpty() ? null : Double.parseDouble(e.getAsString()); }
    static Double dbl(JsonObject o, String k) { return o == null ? null : dbl(o.get(k)); }
    static Boolean bool(JsonElement e) { return isNull(e) ? null : Boolean.parseBoolean(e.getAsString()); }
    static Boolean bool(JsonObject o, String k) { return o == null ? null : bool(o.get(k)); }
    static JsonObject o(JsonObject o, String k) { JsonElement e = o.get(k); return e != null && e.isJsonObject() ? e.getAsJsonObject() : null; }
    static JsonArray a(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonArray()) { e = new JsonArray(); o.add(k, e); }
        return e.getAsJsonArray();
    }
    static JsonObject copy(JsonObject o) { return o == null ? null : o.deepCopy(); }
    /** Puts every non-null value of src into dst. */
    static void merge(JsonObject dst, JsonObject src) { src.entrySet().forEach(e -> { if (!isNull(e.getValue())) dst.add(e.getKey(), e.getValue()); }); }
    static JsonObject byId(JsonArray list, long id) {
        for (JsonElement e : list) if (Objects.equals(lng(e.getAsJsonObject(), "id"), id)) return e.getAsJsonObject();
        return null;
    }
    static boolean removeId(JsonArray list, long id) { JsonObject x = byId(list, id); return x != null && list.remove(x); }

    static String now() { return fmt(ZonedDateTime.now()); }
    static String fmt(ZonedDateTime t) { return t.withNano(0).format(WIRE); }
    static String fmt(LocalDateTime t) { return fmt(t.atZone(ZoneId.systemDefault())); }
    static OffsetDateTime time(String s) { return s == null ? null : OffsetDateTime.parse(s, WIRE); }

    /** Great-circle distance in meters. */
    static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }
    /** Driving estimate: road distance = straight line * 1.3, at 50 km/h. */
    static JsonObject driving(double lat1, double lon1, double lat2, double lon2) {
        long m = Math.round(haversine(lat1, lon1, lat2, lon2) * 1.3);
        return obj("distanceInMeter", m, "durationInSeconds", Math.round(m / (50000.0 / 3600)));
    }
}
