/*
 * Stand-in for the location SDK's API server (com.talsanix, "server_base_url"): the endpoints
 * that the SDK calls, on the JDK's HTTP server at 127.0.0.1 on a free port. It keeps the users it
 * creates, the tokens it issues and everything it is sent (monitor reports, place updates), and
 * answers from that: places, events and venues it holds, geofences and monitored beacons near the
 * given point, and the visits of an app user (visitsOf) for the app's server. Run it alone with
 * `main [port]`.
 */
package com.talsanix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class PlacerApiServer {

    /** A registered device. */
    public static final class User {
        public final String deviceId;
        public final String appKey;
        public final String privateKey;
        public final JsonObject deviceInfo;
        public int logins;

        User(String deviceId, String appKey, String privateKey, JsonObject deviceInfo) {
            this.deviceId = deviceId;
            this.appKey = appKey;
            this.privateKey = privateKey;
            this.deviceInfo = deviceInfo;
        }
    }

    private final HttpServer server;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<JsonObject> monitors = new ArrayList<>();
    private final Map<String, JsonObject> places = new LinkedHashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final Map<String, JsonArray> venues = new HashMap<>();
    private final List<JsonObject> geofences = new ArrayList<>();
    private final List<JsonObject> beacons = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();

    public PlacerApiServer() throws IOException {
        this(0);
    }

    public PlacerApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/2/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(2));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        PlacerApiServer s = new PlacerApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("listening on " + s.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- what the server holds ---------------------------------------------------------------

    public synchronized List<User> users() { return new ArrayList<>(users.values()); }
    public synchronized List<JsonObject> monitors() { return new ArrayList<>(monitors); }
    public synchronized List<String> requests() { return new ArrayList<>(requests); }
    public synchronized Map<String, JsonObject> places() { return new LinkedHashMap<>(places); }

    public synchronized List<JsonObject> monitors(String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : monitors) {
            if (type.equals(m.get("type").getAsString())) {
                out.add(m);
            }
        }
        return out;
    }

    /**
     * The visits of an app user: each location reading of the devices whose latest info_update
     * named that user (gb_user_id), as {device_id, visit_id, lat, lng, time}.
     */
    public synchronized List<JsonObject> visitsOf(String appUserId) {
        Map<String, String> userOf = new HashMap<>();
        for (JsonObject m : monitors("info_update")) {
            userOf.put(str(m, "_device_id"), str(m.getAsJsonObject("value"), "gb_user_id"));
        }
        List<JsonObject> out = new ArrayList<>();
        for (int i = 0; i < monitors.size(); i++) {
            JsonObject m = monitors.get(i);
            if ("location".equals(str(m, "type")) && appUserId.equals(userOf.get(str(m, "_device_id")))) {
                JsonObject loc = m.getAsJsonObject("value").getAsJsonObject("loc");
                JsonObject visit = new JsonObject();
                visit.addProperty("device_id", str(m, "_device_id"));
                visit.addProperty("visit_id", String.valueOf(i + 1));
                visit.addProperty("lat", loc.get("lat").getAsDouble());
                visit.addProperty("lng", loc.get("long").getAsDouble());
                visit.addProperty("time", str(m, "time"));
                out.add(visit);
            }
        }
        return out;
    }

    public synchronized void addPlace(JsonObject place) { places.put(place.get("id").getAsString(), place); }
    public synchronized void addEvent(JsonObject event) { events.add(event); }
    public synchronized void addVenue(String placeId, JsonObject venue) { venues.computeIfAbsent(placeId, k -> new JsonArray()).add(venue); }

    /** A circular geofence. */
    public synchronized void addGeofence(String id, String tag, String pushText, double lat, double lng, double radiusMeters) {
        JsonObject g = new JsonObject();
        g.addProperty("id", id);
        g.addProperty("tag", tag);
        g.addProperty("push_text", pushText);
        g.addProperty("lat", lat);
        g.addProperty("long", lng);
        g.addProperty("radius", radiusMeters);
        geofences.add(g);
    }

    /** A beacon to monitor near (lat, lng), in the SDK's beacon JSON. */
    public synchronized void addMonitoredBeacon(JsonObject beacon, double lat, double lng) {
        JsonObject b = beacon.deepCopy();
        b.addProperty("_lat", lat);
        b.addProperty("_long", lng);
        beacons.add(b);
    }

    /** Makes a token unusable, as when it has expired on the server side. */
    public synchronized void expireTokens() { tokens.clear(); }

    // ---- HTTP -----------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        int status;
        JsonObject reply;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            JsonObject body = body(ex);
            synchronized (this) {
                requests.add(ex.getRequestMethod() + " " + path);
                Object[] result = route(ex.getRequestMethod(), path, query, body, ex.getRequestHeaders().getFirst("access_token"));
                status = (Integer) result[0];
                reply = (JsonObject) result[1];
            }
        } catch (RuntimeException e) {
            status = 400;
            reply = error(1000, "bad request: " + e.getMessage());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object[] route(String method, String path, Map<String, String> q, JsonObject body, String token) {
        if ("POST".equals(method) && path.equals("/2/users/create")) {
            return createUser(body);
        }
        if ("POST".equals(method) && path.equals("/2/users/login")) {
            return login(body);
        }
        if (token == null || token.isEmpty()) {
            return new Object[]{401, error(1004, "missing access token")};
        }
        User user = users.get(tokens.get(token));
        if (user == null) {
            return new Object[]{401, error(1002, "user not logged in")};
        }
        if ("POST".equals(method) && path.equals("/2/monitor/report")) {
            JsonArray items = body.getAsJsonArray("monitors");
            for (JsonElement item : items) {
                JsonObject m = item.getAsJsonObject();
                m.addProperty("_device_id", user.deviceId);
                monitors.add(m);
            }
            JsonObject data = new JsonObject();
            data.addProperty("received", items.size());
            return ok(data);
        }
        if ("GET".equals(method) && path.equals("/2/places")) {
            JsonArray out = new JsonArray();
            boolean activeOnly = "true".equals(q.get("is_active"));
            for (JsonObject p : places.values()) {
                if (out.size() < limit(q) && (!activeOnly || !p.has("is_active") || p.get("is_active").getAsBoolean())) {
                    out.add(p);
                }
            }
            return ok(out);
        }
        if ("GET".equals(method) && path.equals("/2/events")) {
            JsonArray out = new JsonArray();
            for (JsonObject e : events) {
                if (out.size() < limit(q) && (q.get("place_id") == null || q.get("place_id").equals(str(e, "place_id")))) {
                    out.add(e);
                }
            }
            return ok(out);
        }
        if ("GET".equals(method) && path.startsWith("/2/sdk/places/") && path.endsWith("/venues")) {
            String id = path.substring("/2/sdk/places/".length(), path.length() - "/venues".length());
            return ok(venues.containsKey(id) ? venues.get(id) : new JsonArray());
        }
        if ("POST".equals(method) && path.startsWith("/2/places/") && path.endsWith("/update")) {
            String id = path.substring("/2/places/".length(), path.length() - "/update".length());
            body.addProperty("id", id);
            places.put(id, body);
            return ok(body);
        }
        if ("GET".equals(method) && path.equals("/2/users/geofences/check")) {
            return geofenceCheck(user, q);
        }
        if ("GET".equals(method) && path.equals("/2/sdk/beacons_monitor")) {
            return beaconsNear(q);
        }
        return new Object[]{404, error(1000, "no such endpoint " + method + " " + path)};
    }

    private Object[] createUser(JsonObject body) {
        String deviceId = str(body, "device_id");
        String appKey = str(body, "app_key");
        if (appKey == null || appKey.isEmpty()) {
            return new Object[]{400, error(3003, "app does not exist")};
        }
        if (deviceId == null || deviceId.isEmpty()) {
            return new Object[]{400, error(1000, "device_id is required")};
        }
        if (users.containsKey(deviceId)) {
            return new Object[]{400, error(1006, "user already exists")};
        }
        User user = new User(deviceId, appKey, UUID.randomUUID().toString(),
                body.has("device_info") && body.get("device_info").isJsonObject() ? body.getAsJsonObject("device_info") : new JsonObject());
        users.put(deviceId, user);
        JsonObject data = new JsonObject();
        data.addProperty("private_key", user.privateKey);
        return ok(data);
    }

    private Object[] login(JsonObject body) {
        User user = users.get(str(body, "device_id"));
        if (user == null) {
            return new Object[]{400, error(3002, "user does not exist")};
        }
        if (!user.privateKey.equals(str(body, "private_key")) || !user.appKey.equals(str(body, "app_key"))) {
            return new Object[]{401, error(1003, "invalid private key")};
        }
        String token = UUID.randomUUID().toString();
        tokens.values().remove(user.deviceId);
        tokens.put(token, user.deviceId);
        user.logins++;
        JsonObject data = new JsonObject();
        data.addProperty("access_token", token);
        return ok(data);
    }

    /** Every geofence whose circle, widened by the fix's accuracy, holds the point is a hit. */
    private Object[] geofenceCheck(User user, Map<String, String> q) {
        double lat = Double.parseDouble(q.get("lat"));
        double lng = Double.parseDouble(q.get("long"));
        double accuracy = q.containsKey("accuracy") ? Double.parseDouble(q.get("accuracy")) : 0;
        JsonArray hits = new JsonArray();
        for (JsonObject g : geofences) {
            double d = distance(lat, lng, g.get("lat").getAsDouble(), g.get("long").getAsDouble());
            if (d <= g.get("radius").getAsDouble() + accuracy) {
                JsonObject hit = new JsonObject();
                hit.addProperty("id", str(g, "id"));
                hit.addProperty("tag", str(g, "tag"));
                hit.addProperty("push_text", str(g, "push_text"));
                JsonObject loc = new JsonObject();
                loc.addProperty("lat", g.get("lat").getAsDouble());
                loc.addProperty("long", g.get("long").getAsDouble());
                hit.add("location", loc);
                hits.add(hit);
            }
        }
        JsonObject userInfo = new JsonObject();
        userInfo.addProperty("device_id", user.deviceId);
        userInfo.addProperty("app_key", user.appKey);
        JsonObject data = new JsonObject();
        data.add("user_info", userInfo);
        if (hits.size() > 0) {
            JsonObject rule = new JsonObject();
            rule.addProperty("time_delay", 0);
            rule.add("geofence_hits", hits);
            data.add("rule", rule);
        }
        return ok(data);
    }

    /** The monitored beacons nearest to the point first, at most limit of them. */
    private Object[] beaconsNear(Map<String, String> q) {
        final double lat = Double.parseDouble(q.get("lat"));
        final double lng = Double.parseDouble(q.get("long"));
        List<JsonObject> sorted = new ArrayList<>(beacons);
        Collections.sort(sorted, (a, b) -> Double.compare(
                distance(lat, lng, a.get("_lat").getAsDouble(), a.get("_long").getAsDouble()),
                distance(lat, lng, b.get("_lat").getAsDouble(), b.get("_long").getAsDouble())));
        JsonArray out = new JsonArray();
        for (JsonObject b : sorted) {
            if (out.size() >= limit(q)) {
                break;
            }
            JsonObject copy = b.deepCopy();
            copy.remove("_lat");
            copy.remove("_long");
            out.add(copy);
        }
        JsonObject data = new JsonObject();
        data.add("beacons", out);
        return ok(data);
    }

    // ---- helpers ----------------------------------------------------------------------------------

    private static int limit(Map<String, String> q) {
        return q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE;
    }

    private static String str(JsonObject o, String key) {
        return (o != null && o.has(key) && !o.get(key).isJsonNull()) ? o.get(key).getAsString() : null;
    }

    private static Object[] ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "success");
        o.add("data", data);
        return new Object[]{200, o};
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "error");
        o.addProperty("error", message);
        o.addProperty("details", message);
        o.addProperty("error_code", code);
        return o;
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return q;
    }

    /** The JSON body, gunzipped when sent as application/json-gzip; {} when there is none. */
    private static JsonObject body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/json-gzip")) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        String text = out.toString("UTF-8").trim();
        return text.isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
    }
}
