// Stand-in for the app's backend (test code, not the product): HTTPS server, OAuth, RPC envelope, images.
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

/**
 * Answers https://www.rideshare.example/web/... (OAuth, JSON-RPC, images) and the map image paths of
 * image.maps.api.here.com with state kept in memory. Tests call {@link #start()}; a standalone run uses main.
 */
public final class Backend {
    static final String HOST = "https://www.rideshare.example";
    static final String CONTENT = HOST + "/web/content/";
    private static Backend running;

    private final HttpsServer server;
    final Store store = new Store();
    private final Rpc rpc = new Rpc(store);
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>(), refreshTokens = new ConcurrentHashMap<>();
    private final Set<String> csrfTokens = ConcurrentHashMap.newKeySet();

    private Backend(HttpsServer server) { this.server = server; }

    /** Starts the server in this JVM (or returns the one already running), with the seed loaded. */
    public static synchronized Backend start() {
        if (running != null) return running;
        try {
            SSLContext ssl = sslContext();
            // SunJSSE's one-time setup reads EC parameters; a provider installed first by a test host (Robolectric's
            // Conscrypt) can't give them, so it is set aside for that moment.
            java.security.Provider first = java.security.Security.getProviders()[0];
            boolean setAside = !first.getName().startsWith("SUN");
            if (setAside) java.security.Security.removeProvider(first.getName());
            try { ssl.createSSLEngine(); } finally { if (setAside) java.security.Security.insertProviderAt(first, 1); }
            int port = Integer.getInteger("backend.port", 443);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("backend.ip", "127.0.0.1")), port), 64);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            Backend b = new Backend(s);
            s.createContext("/", b::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; }));
            s.start();
            running = b;
            return b;
        } catch (Exception e) { throw new IllegalStateException("backend start failed", e); }
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("backend.keystore", "target/backend.p12");
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(path))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** Back to the seed state (tokens stay valid for the seed users). */
    public void reset() { store.reset(); }

    public synchronized void stop() {
        server.stop(0);
        synchronized (Backend.class) { if (running == this) running = null; }
    }

    /** Everything kept for a user (wire User under "user", plus cars, pois, intents, ...); null if unknown. */
    public JsonObject user(String logonName) {
        synchronized (store) { JsonObject a = store.account(logonName); return a == null ? null : a.deepCopy(); }
    }
    /** Whether the access or refresh token is still accepted. */
    public boolean isValid(String token) { return accessTokens.containsKey(token) || refreshTokens.containsKey(token); }
    /** The last verification or password reset link printed. */
    public String lastLink() { return store.lastLink; }
    /** The last phone PIN printed. */
    public String lastPin() { return store.lastPin; }
    /** Publishes a new terms-of-use version; until a user accepts it, his calls answer LEGAL_NEW_TOU_AVAILABLE. */
    public void publishTermsOfUse(String changes) { synchronized (store) { store.tou.addProperty("id", store.id()); store.tou.addProperty("changes", changes); } }
    /** Adds a ride for the user, given as seed.json gives rides (from, to, dayOffset, departure, arrival, role). */
    public void addRide(String logonName, JsonObject ride) { synchronized (store) { Rides.seedRide(store, store.account(logonName), ride); } }

    public static void main(String[] args) throws Exception {
        Backend b = start();
        System.out.println("Backend stand-in listening on https://127.0.0.1:" + b.server.getAddress().getPort()
                + " (map www.rideshare.example and image.maps.api.here.com to 127.0.0.1)");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Map<String, List<String>> headers = new LinkedHashMap<>();
            headers.put("X-Vendor", List.of("SAP"));
            headers.put("Set-Cookie", List.of("SAP_SECID_2GO_000=" + Integer.toHexString(store.hashCode()) + "; Path=/"));
            byte[] body = read(ex);
            if (path.startsWith("/mia/1.6/")) { map(ex, headers); return; }
            if (path.equals("/web/oauth2/token")) { oauth(ex, headers, new String(body, StandardCharsets.UTF_8)); return; }
            if (path.startsWith("/web/rpc/")) { rpc(ex, headers, path.substring(9), body); return; }
            if (path.startsWith("/web/content/")) { content(ex, headers, body); return; }
            send(ex, headers, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the client cancels in-flight loads; an aborted socket is fine
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static byte[] read(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        return in.readAllBytes();
    }

    private static void send(HttpExchange ex, Map<String, List<String>> headers, int status, String type, byte[] data) throws IOException {
        if (type != null) headers.put("Content-Type", List.of(type));
        ex.getResponseHeaders().putAll(headers); // putAll keeps the exact header name case
        ex.sendResponseHeaders(status, data == null ? -1 : data.length);
        if (data != null) ex.getResponseBody().write(data);
    }

    private static void json(HttpExchange ex, Map<String, List<String>> headers, JsonElement e) throws IOException {
        send(ex, headers, 200, "application/json;charset=utf-8", J.GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    private String newCsrf(Map<String, List<String>> headers) {
        String t = UUID.randomUUID().toString();
        csrfTokens.add(t);
        headers.put("X-CSRF-Token", List.of(t));
        return t;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String p : s.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private void oauth(HttpExchange ex, Map<String, List<String>> headers, String body) throws IOException {
        Map<String, String> f = form(body);
        String logon = null, fail = "AUTHENTICATION_REQUIRED";
        synchronized (store) {
            if ("password".equals(f.get("grant_type"))) {
                String name = f.getOrDefault("username", "").trim().toLowerCase(Locale.ROOT);
                JsonObject a = store.account(name);
                if (a == null || !Objects.equals(J.str(a, "password"), f.get("password"))) fail = "AUTHORISATION_PASSWORD_INVALID";
                else if (!Boolean.TRUE.equals(J.bool(a, "activated"))) fail = "SECURITY_PRIMARY_EMAIL_NOT_VERIFIED";
                else logon = name;
            } else if ("refresh_token".equals(f.get("grant_type"))) {
                String name = refreshTokens.get(String.valueOf(f.get("refresh_token")));
                if (name != null && store.account(name) != null) logon = name;
            }
        }
        if (logon == null) {
            String redirect = f.getOrDefault("redirect_uri", "http://localhost:8080/callback");
            headers.put("Location", List.of(redirect + "?error=access_denied&messageId=" + fail
                    + "&error_description=" + URLEncoder.encode(fail.toLowerCase(Locale.ROOT).replace('_', ' '), StandardCharsets.UTF_8)));
            send(ex, headers, 302, null, null);
            return;
        }
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, logon);
        refreshTokens.put(refresh, logon);
        String csrf = newCsrf(headers);
        JsonObject user;
        String device = ex.getRequestHeaders().getFirst("X-Device-Id"); // the app names its push device on login; its X-OS-* headers are Android's
        synchronized (store) {
            user = store.account(logon).getAsJsonObject("user").deepCopy();
            if (device != null) store.registerDevice(store.account(logon), device, "Android");
        }
        json(ex, headers, J.obj("access_token", access, "refresh_token", refresh, "expires_in", 3600,
                "refresh_token_expires_in", 30 * 24 * 3600, "token_type", "Bearer",
                "csrf", J.GSON.toJson(J.obj("header", J.obj("name", "X-CSRF-Token", "value", csrf))),
                "user", J.GSON.toJson(user)));
    }

    private String session(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        return accessTokens.get(auth.substring(7).trim());
    }

    private void rpc(HttpExchange ex, Map<String, List<String>> headers, String service, byte[] body) throws IOException {
        JsonObject req;
        try { req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject(); }
        catch (RuntimeException e) { json(ex, headers, envelope(null, null, new J.Fault("SERVICE_ARGUMENT_TYPE_MISMATCH", "bad JSON"))); return; }
        JsonElement id = req.get("id");
        String method = J.str(req, "method");
        String csrf = ex.getRequestHeaders().getFirst("X-CSRF-Token");
        if ("Echo".equals(service)) {
            String t = "Fetch".equalsIgnoreCase(csrf) || csrf == null || !csrfTokens.contains(csrf) ? newCsrf(headers) : csrf;
            json(ex, headers, envelope(id, J.obj("header", J.obj("name", "X-CSRF-Token", "value", t)), null));
            return;
        }
        String logon = session(ex);
        if (!("Authentication".equals(service) && "logout".equals(method)) && (csrf == null || !csrfTokens.contains(csrf))) {
            json(ex, headers, envelope(id, null, new J.Fault("SECURITY_CSRF_TOKEN_INVALID", "CSRF token invalid")));
            return;
        }
        if ("Authentication".equals(service) && "logout".equals(method)) { // the app sends its tokens and push device in headers, no Authorization
            Headers h = ex.getRequestHeaders();
            String access = h.getFirst("X-OAuth-Access-Token"), refresh = h.getFirst("X-OAuth-Refresh-Token"), device = h.getFirst("X-Device-Id");
            String who = access == null ? null : accessTokens.remove(access), byRefresh = refresh == null ? null : refreshTokens.remove(refresh);
            if (who == null) who = byRefresh;
            if (who != null && device != null) synchronized (store) { if (store.account(who) != null) Store.unregisterDevice(store.account(who), device); }
            json(ex, headers, envelope(id, JsonNull.INSTANCE, null));
            return;
        }
        JsonElement params = req.has("params") ? req.get("params") : new JsonArray();
        if ("Batch".equals(service)) {
            JsonArray subs = params.isJsonArray() ? params.getAsJsonArray() : new JsonArray();
            JsonArray results = new JsonArray();
            synchronized (store) {
                for (JsonElement s : subs) {
                    JsonObject sub = s.getAsJsonObject();
                    JsonElement r = null; J.Fault f = null;
                    try { r = call(logon, J.str(sub, "service"), J.str(sub, "method"), sub.has("params") ? sub.get("params") : new JsonArray()); }
                    catch (J.Fault x) { f = x; }
                    results.add(envelope(sub.get("id"), r, f));
                }
            }
            json(ex, headers, envelope(id, results, null)); // the client lifts session errors of entries itself
            return;
        }
        JsonElement r = null; J.Fault f = null;
        synchronized (store) {
            try { r = call(logon, service, method, params); } catch (J.Fault x) { f = x; }
        }
        json(ex, headers, envelope(id, r, f));
    }

    private JsonElement call(String logon, String service, String method, JsonElement params) {
        if (logon == null && !Rpc.isPublic(service, method)) throw new J.Fault("AUTHENTICATION_REQUIRED", "Authentication required");
        return rpc.call(logon, service, method, params);
    }

    private static JsonObject envelope(JsonElement id, JsonElement result, J.Fault f) {
        JsonObject e = J.obj("id", id == null ? JsonNull.INSTANCE : id, "isDeprecated", false);
        e.add("error", f == null ? JsonNull.INSTANCE : J.obj("messageId", f.code, "text", f.getMessage(),
                "jsonDetail", f.detail));
        e.add("result", result == null ? JsonNull.INSTANCE : result);
        return e;
    }

    // ---------------------------------------------------------------- images

    private void content(HttpExchange ex, Map<String, List<String>> headers, byte[] body) throws IOException {
        URI u = ex.getRequestURI();
        String path = u.getPath(), q = u.getRawQuery() == null ? "" : u.getRawQuery();
        Map<String, String> p = form(q);
        String kind = path.substring("/web/content/".length());
        String key = CONTENT + kind + "?logonName=" + URLEncoder.encode(p.getOrDefault("logonName", ""), StandardCharsets.UTF_8)
                + (p.containsKey("carId") ? "&carId=" + p.get("carId") : "");
        if ("POST".equals(ex.getRequestMethod())) {
            if (session(ex) == null) { json(ex, headers, envelope(null, null, new J.Fault("AUTHENTICATION_REQUIRED", "Authentication required"))); return; }
            byte[] image = multipartPart(ex.getRequestHeaders().getFirst("Content-Type"), body, "image");
            if (image == null) { send(ex, headers, 400, "text/plain", "no image part".getBytes(StandardCharsets.UTF_8)); return; }
            synchronized (store) { store.images.put(key, image); store.imageUploaded(kind, p.get("logonName"), p.get("carId"), key); }
            send(ex, headers, 200, "text/plain", "SUCCESS".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] image = store.images.get(key);
        if (image == null) send(ex, headers, 204, null, null);
        else send(ex, headers, 200, "image/png", image);
    }

    /** The bytes of the multipart part with the given name. */
    static byte[] multipartPart(String contentType, byte[] body, String name) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        String text = new String(body, StandardCharsets.ISO_8859_1); // 1:1 bytes
        String delim = "--" + boundary;
        int pos = text.indexOf(delim);
        while (pos >= 0) {
            int headEnd = text.indexOf("\r\n\r\n", pos);
            int next = text.indexOf("\r\n" + delim, headEnd < 0 ? pos + 1 : headEnd);
            if (headEnd < 0 || next < 0) return null;
            String head = text.substring(pos, headEnd);
            if (head.contains("name=\"" + name + "\"")) return text.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            pos = text.indexOf(delim, next + 2);
        }
        return null;
    }

    /** The map image renderer: a one-colour PNG of the requested size (w, h). */
    private void map(HttpExchange ex, Map<String, List<String>> headers) throws IOException {
        Map<String, String> p = form(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery());
        // Only the w and h query values are read here, each clamped to 1..2048, with 256 when a
        // value is missing or not a number (w=5000 gives 2048, w=abc gives 256). The map image
        // service itself draws the requested area from its other query values, whereas here every
        // answer is a flat fill whose colour depends only on whether the path ends in routing.
        int w = Math.max(1, Math.min(2048, parseInt(p.get("w"), 256))), h = Math.max(1, Math.min(2048, parseInt(p.get("h"), 256)));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((java.awt.image.DataBufferInt) img.getRaster().getDataBuffer()).getData(),
                ex.getRequestURI().getPath().endsWith("routing") ? 0xDDE8D0 : 0xE8E4DA);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, headers, 200, "image/png", out.toByteArray());
    }

    private static int parseInt(String s, int def) {
        try { return s == null ? def : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }
}
