/*
 * Stand-in for the app's REST server, written from the app's callers; all state is in memory.
 * This file: the state (users, trips, pings, photos, assets, messages, purchases) and the
 * reference data the server starts with (vessel types, products, the features a new user gets, a
 * checklist template, SAR vessels that move with the clock, a few broadcasts).
 * JSON names follow the app's Gson classes: User (userId, features, vessels, ices, credit),
 * Feature (name, order, creditRequired), Credit (free/purchased, each {balance}).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.*;

final class Store {
    /** The fields of the app's Features class; each becomes feature "jalmeria.FEATURE_" + upper case. */
    static final String[] FEATURE_FIELDS = {"sailing", "performance", "logging", "ext_web_link", "sms_donate",
            "weather", "emergency_call", "trip_history", "checklist", "busy_waterways", "enc_data", "explorer",
            "help_each_other", "lifeboat_stations", "message_centre", "nearby_information", "port_information",
            "safety_information", "vhf_channels"};

    final long startedAt = System.currentTimeMillis();
    int newUserFreeCredits = 10;
    String minimumClientVersion = "2018.1.0";

    final Map<String, JsonObject> users = new LinkedHashMap<>();       // userId -> User
    final Map<String, String> passwords = new HashMap<>();             // userId -> password
    final Map<String, JsonObject> trips = new LinkedHashMap<>();       // tripId -> Trip
    final Map<String, List<JsonObject>> pings = new HashMap<>();       // tripId -> Pings
    final Map<String, Set<String>> transIds = new HashMap<>();         // tripId -> transIds seen
    final Map<String, JsonObject> flagAlphas = new LinkedHashMap<>();  // tripId -> {latitude, longitude, dateTime}
    final Map<String, JsonObject> photos = new LinkedHashMap<>();      // mediaId -> {tripId, userId, point}
    final Map<String, byte[]> images = new HashMap<>();                // mediaId or vessel referenceId -> bytes
    final Map<String, JsonObject> checklists = new HashMap<>();        // vessel referenceId -> VesselChecklist
    final Map<String, JsonObject> assets = new LinkedHashMap<>();      // _id -> Asset
    final List<JsonObject> messages = new ArrayList<>();               // JalmeRiaBroadcast
    final Map<String, JsonObject> shares = new HashMap<>();            // token -> SharePointRequest
    final Map<String, String> payloads = new HashMap<>();              // userId|sku -> developer payload
    final Set<String> consumedPurchases = new HashSet<>();             // order ids already credited
    final Map<String, JsonObject> subscriptions = new HashMap<>();     // username -> purchase information
    final List<JsonObject> emergencyCalls = new ArrayList<>();         // OutOfTripEmergencyCall bodies
    final Set<String> assetChannels = new HashSet<>(Set.of("RSSW"));    // device types (channel codes) the server supports
    final Map<String, List<String>> logs = new HashMap<>();            // deviceId -> event blobs

    Store() {
        addMessage("Welcome to the message centre", "Safety notices for your area appear here.", null, null, null, startedAt - 3 * 3600_000L);
        addMessage("Small craft warning", "Winds of force 6 expected in coastal waters this evening.", 53.35, -6.05, 100_000d, startedAt - 40 * 60_000L);
        addMessage("Regatta this weekend", "Expect heavy traffic near the harbour entrance on Saturday.", null, null, null, startedAt - 10 * 60_000L);
    }

    JsonObject userByName(String username) {
        for (JsonObject u : users.values()) if (username != null && username.equalsIgnoreCase(Http.str(u, "username"))) return u;
        return null;
    }

    /** The user named by the request's Basic credentials, or null when they are missing or wrong. */
    JsonObject authenticate(Http.Req r) {
        String[] cred = r.basicAuth();
        JsonObject u = cred == null ? null : userByName(cred[0]);
        return u != null && cred[1].equals(passwords.get(Http.str(u, "userId"))) ? u : null;
    }

    JsonObject newUser(JsonObject registration, String username) {
        JsonObject u = registration.deepCopy();
        u.remove("password");
        String id = Http.newId();
        u.addProperty("userId", id);
        u.addProperty("username", username);
        if (Http.str(u, "email") == null) u.addProperty("email", username);
        u.addProperty("type", "MEMBER");
        JsonObject features = new JsonObject();
        for (int i = 0; i < FEATURE_FIELDS.length; i++) {
            JsonObject f = Http.obj("name", "jalmeria.FEATURE_" + FEATURE_FIELDS[i].toUpperCase(Locale.ROOT));
            f.addProperty("order", i + 1);
            f.addProperty("creditRequired", i == 0); // a sail plan uses a trip credit; 402 when none is left
            features.add(FEATURE_FIELDS[i], f);
        }
        u.add("features", features);
        Http.arr(u, "vessels");
        for (JsonElement ice : Http.arr(u, "ices")) {
            if (ice.isJsonObject() && Http.str(ice.getAsJsonObject(), "referenceId") == null) ice.getAsJsonObject().addProperty("referenceId", Http.newId());
        }
        setBalance(u, newUserFreeCredits, 0);
        u.add("viewedMessages", new JsonArray());
        users.put(id, u);
        passwords.put(id, Http.str(registration, "password"));
        return u;
    }

    static int balance(JsonObject user, String kind) {
        return (int) Http.num(user.getAsJsonObject("credit").getAsJsonObject(kind), "balance", 0);
    }

    static void setBalance(JsonObject user, int free, int purchased) {
        JsonObject c = new JsonObject();
        c.add("free", new JsonObject());
        c.getAsJsonObject("free").addProperty("balance", free);
        c.add("purchased", new JsonObject());
        c.getAsJsonObject("purchased").addProperty("balance", purchased);
        user.add("credit", c);
    }

    JsonObject activeTrip(String userId) {
        for (JsonObject t : trips.values()) if (userId.equals(Http.str(t, "userId")) && "active".equals(Http.str(t, "status"))) return t;
        return null;
    }

    /** A trip of this user that was not deleted, or null. */
    JsonObject trip(String tripId, String userId) {
        JsonObject t = tripId == null ? null : trips.get(tripId);
        return t != null && !t.has("deleted") && (userId == null || userId.equals(Http.str(t, "userId"))) ? t : null;
    }

    JsonObject vessel(JsonObject user, String referenceId) {
        for (JsonElement v : Http.arr(user, "vessels")) if (referenceId != null && referenceId.equals(Http.str(v.getAsJsonObject(), "referenceId"))) return v.getAsJsonObject();
        return null;
    }

    void addMessage(String title, String text, Double lat, Double lon, Double radiusMetres, long created) {
        JsonObject m = Http.obj("_id", Http.newId(), "title", title, "createdDateTime", Http.appDate(created), "lastModifiedDateTime",
                Http.appDate(created), "lastModifiedBy", "operator", "expiredDateTime", Http.appDate(created + 14L * 24 * 3600_000L));
        m.add("message", Http.obj("message", text));
        m.addProperty("expired", false);
        m.addProperty("createdMillis", created);
        if (lat != null && lon != null) {
            JsonObject c = new JsonObject();
            c.addProperty("latitude", lat);
            c.addProperty("longitude", lon);
            c.addProperty("radius", radiusMetres == null ? 50_000d : radiusMetres);
            m.add("center", c);
        }
        messages.add(m);
    }

    static JsonArray vesselTypes() {
        String[][] types = {{"Sailing", "Cruising", "Racing", "Training"}, {"Motor", "Cruising", "Fishing", "Diving"},
                {"Kayak", "Touring", "Fishing"}, {"Rowing", "Training", "Racing"}, {"Personal Watercraft", "Touring"}};
        JsonArray out = new JsonArray();
        for (String[] t : types) {
            JsonArray activities = new JsonArray();
            for (int i = 1; i < t.length; i++) {
                JsonArray descriptions = new JsonArray();
                for (String lang : new String[]{"en", "ga", "nl", "de", "fi", "nb"}) {
                    descriptions.add(Http.obj("languageCode", lang, "description", t[i] + (lang.equals("en") ? "" : " (" + lang + ")")));
                }
                JsonObject a = Http.obj("_id", t[i].toUpperCase(Locale.ROOT)); // the app compares activity ids such as "DIVING"
                a.add("descriptions", descriptions);
                activities.add(a);
            }
            JsonObject vt = Http.obj("type", t[0]);
            vt.add("activities", activities);
            out.add(vt);
        }
        return out;
    }

    /** Products; the last two dot-separated parts of an id are the trips and the bonus trips. */
    static JsonArray products() {
        JsonArray out = new JsonArray();
        for (int[] p : new int[][]{{5, 0}, {10, 2}, {25, 10}}) {
            JsonObject o = Http.obj("productIdentifier", "jalmeria.trips." + p[0] + "." + p[1], "name", p[0] + " trips" + (p[1] > 0 ? " + " + p[1] + " bonus" : ""));
            o.addProperty("trips", p[0]);
            o.addProperty("bonus", p[1]);
            o.addProperty("active", true);
            out.add(o);
        }
        return out;
    }

    /** A sail-plan checklist shaped like the app's VesselChecklist / Category / Item (names are LocalisedValues). */
    static JsonObject checklistTemplate() {
        String[][] cats = {{"Safety equipment", "Lifejackets for everyone on board", "Flares in date", "VHF radio checked", "First aid kit"},
                {"Engine", "Fuel for the trip and reserve", "Oil and coolant levels", "Kill cord fitted"},
                {"Plan", "Weather forecast checked", "Tides checked", "Sail plan left with a contact"}};
        JsonArray categories = new JsonArray();
        for (String[] cat : cats) {
            JsonArray items = new JsonArray();
            for (int i = 0; i < cat.length; i++) {
                JsonObject o = Http.obj("_id", Http.newId());
                o.add("names", Http.list(Http.obj("languageCode", "en", "value", cat[i])));
                if (i == 0) {
                    categories.add(o);
                    o.add("items", items);
                } else {
                    items.add(o);
                }
            }
        }
        JsonObject c = Http.obj("_id", Http.newId(), "listType", "SAIL_PLAN");
        c.addProperty("showOnDevice", true);
        c.add("categories", categories);
        c.add("customItems", new JsonObject());
        return c;
    }

    /** SAR vessels on slow circuits around their stations; positions follow the clock. */
    static JsonObject sarAis(long now) {
        Object[][] ships = {{"Dun Laoghaire Lifeboat", "EIDL2", "250000101", 53.30, -6.10, 0.06, 1.0},
                {"Howth Lifeboat", "EIHW7", "250000102", 53.39, -6.05, 0.04, -1.5},
                {"Rescue 116", "EIR116", "250000103", 53.20, -5.90, 0.25, 4.0}};
        JsonArray features = new JsonArray();
        for (Object[] s : ships) {
            double angle = Math.toRadians((now / 60_000d) * (Double) s[6] % 360);
            JsonObject geometry = Http.obj("type", "Point");
            JsonArray coords = new JsonArray();
            coords.add(Math.round(((Double) s[4] + (Double) s[5] * 1.6 * Math.cos(angle)) * 1e6) / 1e6);
            coords.add(Math.round(((Double) s[3] + (Double) s[5] * Math.sin(angle)) * 1e6) / 1e6);
            geometry.add("coordinates", coords);
            JsonObject f = Http.obj("type", "Feature");
            f.add("properties", Http.obj("shipName", (String) s[0], "callSign", (String) s[1], "mmsi", (String) s[2], "positionDateTime", Http.appDate(now - 60_000L)));
            f.add("geometry", geometry);
            features.add(f);
        }
        // The app renames "geometries"/"GeometryCollection" to "features"/"FeatureCollection".
        JsonObject out = Http.obj("type", "GeometryCollection");
        out.add("geometries", features);
        return out;
    }
}
