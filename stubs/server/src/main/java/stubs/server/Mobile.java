/*
 * Stand-in for the app's REST server, written from the app's callers (ServiceClient and the tasks
 * that read its status codes); all state is in memory.
 * This file: the Basic-authenticated "mobile/..." and "asset/..." endpoints under R.string.baseUrl.
 * Status codes as the callers read them: 401 wrong credentials or password; 409 username taken,
 * another active trip ({"conflictingActiveTrip":{"tripId":..}}), trip already closed (body
 * "MEMBER CLOSED"), asset linked to someone else; 402 no trip credit left; 410 client too old;
 * 404 unknown item or a vessel without a checklist; 403 payload mismatch; asset check: 404 not
 * linked, 304 not checked in (the device has not reported since it was linked), 501 a channel
 * (device type) the server does not support.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.*;

import stubs.server.Http.Req;
import stubs.server.Http.Resp;

final class Mobile {
    /** User fields a member update may not change. */
    private static final Set<String> SERVER_FIELDS = Set.of("userId", "username", "email", "password", "features", "vessels", "ices",
            "credit", "type", "viewedMessages");

    private final Store db;

    Mobile(Store db) { this.db = db; }

    /** mobile/... ; seg[0] is "mobile". */
    Resp handle(Req r) {
        String[] s = Arrays.copyOfRange(r.seg, 1, r.seg.length);
        String m = r.method;
        String first = s.length == 0 ? "" : s[0];
        if (s.length == 1 && first.equals("users") && m.equals("POST")) return register(r.obj());
        if (s.length == 1 && first.equals("login")) return login(r);
        JsonObject me = db.authenticate(r);
        if (me == null) return Resp.text(401, "Unauthorized");
        String myId = Http.str(me, "userId");
        switch (first) {
            case "vesseltypes":
                return Resp.ok(Store.vesselTypes());
            case "products":
                return Resp.ok(Store.products());
            case "ootec":
                JsonObject call = r.obj();
                call.addProperty("receivedDateTime", Http.now());
                db.emergencyCalls.add(call);
                return Resp.empty(201);
            case "sharePoint":
                String token = Http.token(10);
                db.shares.put(token, r.obj());
                return Resp.ok(Http.obj("token", token));
            case "logs":
                db.logs.computeIfAbsent(s.length > 1 ? s[1] : "unknown", k -> new ArrayList<>()).add(r.text());
                return Resp.text(200, "OK");
            case "performanceping":
                return performancePing(r, myId);
            case "ping":
                return s.length == 2 && s[1].equals("incident_photo") ? incidentPhoto(r, myId) : Resp.notFound();
            case "trips":
                if (s.length == 1 && m.equals("POST")) return updateTrip(r.obj(), myId);
                if (s.length == 2 && m.equals("GET")) {
                    // 409 with the trip id while the user has an active trip; an empty 200 otherwise.
                    JsonObject active = s[1].equals(myId) ? db.activeTrip(myId) : null;
                    return active == null ? Resp.empty(200) : Resp.text(409, Http.str(active, "tripId"));
                }
                return Resp.notFound();
            case "end":
                return s.length == 3 ? endTrip(s[1], myId) : Resp.notFound();
            case "subscriptions":
                JsonObject info = r.obj();
                info.addProperty("method", m);
                db.subscriptions.put(Http.str(me, "username"), info);
                return Resp.empty(200);
            case "users":
                return users(r, s, me, myId);
            default:
                return Resp.notFound();
        }
    }

    private Resp register(JsonObject body) {
        String username = Http.str(body, "username") != null ? Http.str(body, "username") : Http.str(body, "email");
        String password = Http.str(body, "password");
        if (username == null || username.trim().isEmpty() || password == null || password.isEmpty()) return Resp.text(400, "username and password are required");
        if (db.userByName(username) != null) return Resp.text(409, "Username already exists");
        return Resp.text(201, Http.str(db.newUser(body, username.trim()), "userId"));
    }

    /** Basic credentials, or the LoginRequest body when no Authorization header was sent. */
    private Resp login(Req r) {
        JsonObject u = db.authenticate(r);
        if (u == null && r.basicAuth() == null) {
            JsonObject body = r.obj();
            JsonObject candidate = db.userByName(Http.str(body, "username"));
            if (candidate != null && String.valueOf(Http.str(body, "password")).equals(db.passwords.get(Http.str(candidate, "userId")))) u = candidate;
        }
        return u == null ? Resp.text(401, "Invalid username or password") : Resp.ok(u);
    }

    private Resp users(Req r, String[] s, JsonObject me, String myId) {
        String m = r.method;
        if (s.length == 2 && s[1].equals("sku") && m.equals("PUT")) return consumePurchase(r.obj(), me);
        if (s.length == 3 && s[1].equals("vessels")) return s[2].equals(myId) ? vessels(r, me) : Resp.text(403, "Forbidden");
        if (s.length < 2) return Resp.notFound();
        if (!s[1].equals(myId)) return Resp.text(403, "Forbidden");
        JsonObject body = r.obj();
        switch (s.length > 2 ? s[2] : "") {
            case "":
                if (m.equals("PUT")) {
                    for (Map.Entry<String, JsonElement> e : body.entrySet()) if (!SERVER_FIELDS.contains(e.getKey())) me.add(e.getKey(), e.getValue());
                    return Resp.empty(200);
                }
                if (m.equals("DELETE")) {
                    // DeleteUserRequest: its field name is not known, so any value equal to the password counts.
                    if (!Http.strings(body).contains(db.passwords.get(myId))) return Resp.text(401, "Incorrect password");
                    db.users.remove(myId);
                    db.passwords.remove(myId);
                    db.trips.values().removeIf(t -> myId.equals(Http.str(t, "userId")));
                    db.assets.values().removeIf(a -> myId.equals(Http.str(a, "linkedUserId")));
                    return Resp.empty(200);
                }
                return Resp.notFound();
            case "password":
                // ChangePasswordRequest(old, new): fields named like old/new, else the first two values.
                List<String> values = Http.strings(body);
                String oldPw = Http.fieldLike(body, "old") != null ? Http.fieldLike(body, "old") : values.isEmpty() ? null : values.get(0);
                String newPw = Http.fieldLike(body, "new") != null ? Http.fieldLike(body, "new") : values.size() < 2 ? null : values.get(1);
                if (oldPw == null || !oldPw.equals(db.passwords.get(myId))) return Resp.text(401, "Incorrect password");
                if (newPw == null || newPw.isEmpty()) return Resp.text(400, "New password required");
                db.passwords.put(myId, newPw);
                return Resp.empty(200);
            case "username":
                if (s.length != 4) return Resp.notFound();
                JsonObject other = db.userByName(s[3]);
                if (other != null && other != me) return Resp.text(409, "Username already exists");
                me.addProperty("username", s[3]);
                me.addProperty("email", s[3]);
                return Resp.empty(200);
            case "phone":
                String phone = Http.fieldLike(body, "phone");
                if (phone == null || phone.trim().isEmpty()) return Resp.text(400, "Phone number required");
                me.addProperty("phone", phone.trim());
                return Resp.text(200, phone.trim());
            case "ice":
                return ice(m, s, body, me);
            case "turn_onoff_ice":
                for (JsonElement e : Http.firstArray(r.json())) {
                    JsonObject stored = find(Http.arr(me, "ices"), "referenceId", Http.str(e.getAsJsonObject(), "referenceId"));
                    if (stored != null && e.getAsJsonObject().has("active")) stored.add("active", e.getAsJsonObject().get("active"));
                }
                return Resp.empty(200);
            case "trips":
                return m.equals("POST") ? createTrip(body, me) : Resp.notFound();
            case "sync_trips":
                return sync(r.json(), me);
            case "vessels":
                return s.length == 5 && s[4].equals("checklist") ? checklist(m, body, me, s[3]) : Resp.notFound();
            case "message":
                for (JsonObject msg : db.messages) {
                    if (s.length == 4 && s[3].equals(Http.str(msg, "_id"))) {
                        JsonArray viewed = Http.arr(me, "viewedMessages");
                        if (!viewed.contains(new JsonPrimitive(s[3]))) viewed.add(s[3]);
                        return Resp.empty(200);
                    }
                }
                return Resp.notFound();
            case "sku":
                if (s.length == 4 && m.equals("POST")) {
                    String payload = Http.token(24);
                    db.payloads.put(myId + "|" + s[3], payload);
                    return Resp.text(200, payload);
                }
                if (s.length == 5) return s[4].equals(db.payloads.get(myId + "|" + s[3])) ? Resp.empty(200) : Resp.text(403, "Payload mismatch");
                return Resp.notFound();
            default: // DELETE users/{u}/{tripId}
                JsonObject t = db.trip(s[2], myId);
                if (s.length != 3 || !m.equals("DELETE") || t == null) return Resp.notFound();
                if ("active".equals(Http.str(t, "status"))) return Resp.text(409, "Trip is still active");
                t.addProperty("deleted", true);
                return Resp.empty(200);
        }
    }

    private Resp ice(String m, String[] s, JsonObject ice, JsonObject me) {
        JsonArray ices = Http.arr(me, "ices");
        JsonObject stored = find(ices, "referenceId", s.length == 4 ? s[3] : Http.str(ice, "referenceId"));
        if (m.equals("POST") && s.length == 3) {
            ice.addProperty("referenceId", Http.newId());
            if (!ice.has("active")) ice.addProperty("active", true);
            ices.add(ice);
            return Resp.ok(ice);
        }
        if (stored == null) return Resp.notFound();
        if (m.equals("DELETE") && s.length == 4) {
            ices.remove(stored);
            return Resp.empty(200);
        }
        if (m.equals("PUT") && s.length == 3) {
            ices.set(indexOf(ices, stored), ice);
            return Resp.ok(ice);
        }
        return Resp.notFound();
    }

    /** users/vessels/{u}: GET the list; POST a multipart "vessel" (JSON) + optional "image", or plain JSON. */
    private Resp vessels(Req r, JsonObject me) {
        if (r.method.equals("GET")) return Resp.ok(Http.arr(me, "vessels"));
        if (!r.method.equals("POST")) return Resp.notFound();
        Map<String, byte[]> parts = r.multipart();
        JsonObject vessel = parts.containsKey("vessel") ? parse(parts.get("vessel")) : r.obj();
        if (Http.str(vessel, "name") == null || Http.str(vessel, "name").trim().isEmpty()) return Resp.text(400, "A vessel needs a name");
        JsonObject existing = db.vessel(me, Http.str(vessel, "referenceId"));
        String ref = existing != null ? Http.str(existing, "referenceId") : Http.newId();
        vessel.addProperty("referenceId", ref);
        vessel.addProperty("hasChecklist", db.checklists.containsKey(ref));
        if (parts.get("image") != null && parts.get("image").length > 0) {
            db.images.put(ref, parts.get("image"));
            vessel.addProperty("imagePath", "vesselimages/" + ref);
        } else if (existing != null && existing.has("imagePath")) {
            vessel.add("imagePath", existing.get("imagePath"));
        }
        JsonArray list = Http.arr(me, "vessels");
        if (existing != null) list.set(indexOf(list, existing), vessel);
        else list.add(vessel);
        return Resp.text(200, ref);
    }

    /** GET (404 when the vessel has none), POST/PUT (a body without categories gets the template), DELETE. */
    private Resp checklist(String m, JsonObject body, JsonObject me, String vesselRef) {
        JsonObject vessel = db.vessel(me, vesselRef);
        if (vessel == null) return Resp.notFound();
        if (m.equals("GET")) {
            JsonObject c = db.checklists.get(vesselRef);
            return c == null ? Resp.text(404, "No checklist for this vessel") : Resp.ok(c);
        }
        if (m.equals("DELETE")) db.checklists.remove(vesselRef);
        if (m.equals("POST") || m.equals("PUT")) {
            JsonObject c = Store.checklistTemplate();
            for (Map.Entry<String, JsonElement> e : body.entrySet()) c.add(e.getKey(), e.getValue());
            if (!body.has("categories") || body.getAsJsonArray("categories").size() == 0) c.add("categories", Store.checklistTemplate().get("categories"));
            if (!c.get("customItems").isJsonObject()) c.add("customItems", new JsonObject());
            db.checklists.put(vesselRef, c);
        }
        vessel.addProperty("hasChecklist", db.checklists.containsKey(vesselRef));
        return m.equals("DELETE") ? Resp.empty(200) : Resp.ok(db.checklists.get(vesselRef));
    }

    private Resp createTrip(JsonObject trip, JsonObject me) {
        String myId = Http.str(me, "userId");
        String mode = Http.str(trip, "mode") == null ? "SAILING" : Http.str(trip, "mode");
        if (compareVersions(Http.str(trip, "clientVersion"), db.minimumClientVersion) < 0) {
            return Resp.json(410, Http.obj("title", "Update required", "message", "This version of the app is no longer supported. Please update it from the store."));
        }
        JsonObject active = db.activeTrip(myId);
        if (active != null) {
            JsonObject body = Http.obj("title", "Trip already active", "message", "You already have an active trip.");
            body.add("conflictingActiveTrip", Http.obj("tripId", Http.str(active, "tripId")));
            return Resp.json(409, body);
        }
        JsonObject feature = me.getAsJsonObject("features").getAsJsonObject(mode.equals("PERFORMANCE") ? "performance" : "sailing");
        if (feature == null) return Resp.text(403, "Feature not available");
        int free = Store.balance(me, "free");
        int purchased = Store.balance(me, "purchased");
        if (feature.has("creditRequired") && feature.get("creditRequired").getAsBoolean()) {
            if (free + purchased <= 0) {
                JsonObject body = Http.obj("title", "No trips left", "message", "You have used all your trip credits. Buy more trips to file a sail plan.");
                body.add("balance", me.get("credit"));
                return Resp.json(402, body);
            }
            Store.setBalance(me, free > 0 ? free - 1 : free, free > 0 ? purchased : purchased - 1);
        }
        String tripId = Http.newId();
        String token = Http.token(8);
        for (String[] kv : new String[][]{{"tripId", tripId}, {"_id", tripId}, {"userId", myId}, {"tripToken", token}, {"mode", mode},
                {"status", "active"}, {"lastUpdated", Http.now()}}) {
            trip.addProperty(kv[0], kv[1]);
        }
        if (Http.str(trip, "startDateTime") == null) trip.addProperty("startDateTime", Http.now());
        db.trips.put(tripId, trip);
        JsonObject resp = Http.obj("tripId", tripId, "token", token);
        resp.add("balance", me.get("credit"));
        resp.add("emergencyNumbers", Http.list(Http.obj("type", "EMERGENCY", "text", "Coast Guard", "number", "112"),
                Http.obj("type", "ASSISTANCE", "text", "Marine assistance", "number", "+353 1 6620922")));
        return Resp.ok(resp);
    }

    /** UpdateTripRequest: tripId, userId, eta, destination, waypoint, adultSouls, childSouls. */
    private Resp updateTrip(JsonObject req, String myId) {
        JsonObject t = db.trip(Http.str(req, "tripId"), myId);
        if (t == null) return Resp.notFound();
        if (!"active".equals(Http.str(t, "status"))) return Resp.text(409, "MEMBER CLOSED");
        if (req.get("eta") != null && req.get("eta").isJsonObject()) {
            JsonObject eta = req.getAsJsonObject("eta");
            if (Http.str(eta, "createDateTime") == null) eta.addProperty("createDateTime", Http.now());
            Http.arr(t, "etas").add(eta);
        }
        if (req.get("destination") != null && req.get("destination").isJsonObject()) Http.arr(t, "destinationPoints").add(req.get("destination"));
        if (req.get("waypoint") != null && req.get("waypoint").isJsonObject()) Http.arr(t, "waypoints").add(req.get("waypoint"));
        for (String souls : new String[]{"adultSouls", "childSouls"}) {
            if (Http.str(req, souls) != null) t.addProperty(souls, String.valueOf((int) Http.num(req, souls, 0)));
        }
        t.addProperty("lastUpdated", Http.now());
        return Resp.empty(200);
    }

    private Resp endTrip(String tripId, String myId) {
        JsonObject t = db.trip(tripId, myId);
        if (t == null) return Resp.notFound();
        if (!"active".equals(Http.str(t, "status"))) return Resp.text(409, "operator".equals(Http.str(t, "closedBy")) ? "OPERATOR CLOSED" : "MEMBER CLOSED");
        t.addProperty("status", "closed");
        t.addProperty("closedBy", "member");
        t.addProperty("endDateTime", Http.now());
        db.flagAlphas.remove(tripId);
        return Resp.text(200, "CLOSED");
    }

    /** A batch of performance pings (headers X-jalmeria-batch-id / -total). */
    private Resp performancePing(Req r, String myId) {
        JsonObject ping = r.obj();
        JsonObject t = db.trip(Http.str(ping, "tripId"), myId);
        if (t == null) return Resp.notFound();
        Apix.storePing(db, Http.str(ping, "tripId"), ping);
        String batchId = r.header("x-jalmeria-batch-id");
        Http.arr(t, "receivedBatches").add(String.valueOf(batchId));
        return Resp.text(200, "Batch " + batchId + " of " + r.header("x-jalmeria-batch-total") + " received");
    }

    /** Multipart: "ping" (a PhotoPing) and "image.1" (JPEG). Answers IncidentPhotoResponse {mediaId, transId}. */
    private Resp incidentPhoto(Req r, String myId) {
        Map<String, byte[]> parts = r.multipart();
        JsonObject ping = parts.containsKey("ping") ? parse(parts.get("ping")) : r.obj();
        String tripId = Http.str(ping, "tripId");
        if (tripId != null && db.trip(tripId, null) == null) return Resp.notFound();
        String mediaId = Http.newId();
        String transId = Http.str(ping, "transId") != null ? Http.str(ping, "transId") : Http.newId();
        ping.addProperty("transId", transId);
        JsonArray points = Http.arr(ping, "tripPoints");
        for (JsonElement p : points) p.getAsJsonObject().addProperty("mediaId", mediaId);
        JsonObject photo = Http.obj("mediaId", mediaId, "tripId", tripId, "userId", myId);
        photo.add("point", points.size() > 0 ? points.get(0) : new JsonObject());
        db.photos.put(mediaId, photo);
        if (parts.get("image.1") != null) db.images.put(mediaId, parts.get("image.1"));
        if (tripId != null) Apix.storePing(db, tripId, ping);
        return Resp.ok(Http.obj("mediaId", mediaId, "transId", transId));
    }

    /** Local ids the server lacks go to tripsToDelete; closed server trips the device lacks go to tripsToAdd. */
    private Resp sync(JsonElement body, JsonObject me) {
        String myId = Http.str(me, "userId");
        Set<String> local = new HashSet<>();
        for (JsonElement e : Http.firstArray(body)) local.add(e.getAsString());
        JsonArray toDelete = new JsonArray();
        for (String id : local) if (db.trip(id, myId) == null) toDelete.add(id);
        JsonArray toAdd = new JsonArray();
        for (JsonObject t : db.trips.values()) {
            if (db.trip(Http.str(t, "tripId"), myId) != null && "closed".equals(Http.str(t, "status")) && !local.contains(Http.str(t, "tripId"))) {
                JsonObject details = new JsonObject();
                details.add("trip", syncTrip(t));
                JsonArray tripPings = new JsonArray();
                db.pings.getOrDefault(Http.str(t, "tripId"), List.of()).forEach(tripPings::add);
                details.add("pings", tripPings);
                toAdd.add(details);
            }
        }
        JsonObject resp = new JsonObject();
        resp.add("tripsToDelete", toDelete);
        resp.add("tripsToAdd", toAdd);
        resp.add("vessels", Http.arr(me, "vessels"));
        return Resp.ok(resp);
    }

    /** A stored trip in the shape of the app's net.model.Trip. */
    private static JsonObject syncTrip(JsonObject t) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"_id", "tripId", "clientVersion", "lastUpdated", "startDateTime", "etas", "startPoint", "waypoints",
                "destinationPoints", "vesselName", "vesselReferenceId", "userId", "activity", "clientDevice", "mode"}) {
            if (t.has(k)) o.add(k, t.get(k));
        }
        o.add("completionDateTime", t.get("endDateTime"));
        o.addProperty("adultSouls", (int) Http.num(t, "adultSouls", 0));
        o.addProperty("childSouls", (int) Http.num(t, "childSouls", 0));
        o.addProperty("status", Http.str(t, "status").toUpperCase(Locale.ROOT));
        if (t.get("checklist") != null && t.get("checklist").isJsonObject()) o.add("vesselChecklist", t.get("checklist"));
        o.addProperty("token", Http.str(t, "tripToken"));
        return o;
    }

    /** PlayStorePurchaseItem: adds the trips the SKU names ("x.y.<trips>.<bonus>"), once per order. */
    private Resp consumePurchase(JsonObject item, JsonObject me) {
        String[] sku = String.valueOf(Http.str(item, "sku")).split("\\.");
        int trips;
        try {
            trips = Integer.parseInt(sku[sku.length - 2]) + Integer.parseInt(sku[sku.length - 1]);
        } catch (RuntimeException e) {
            return Resp.text(404, "Unknown product " + Http.str(item, "sku"));
        }
        String key = Http.str(item, "orderId") != null ? Http.str(item, "orderId") : Http.str(item, "purchaseToken");
        if (key == null || db.consumedPurchases.add(key)) Store.setBalance(me, Store.balance(me, "free"), Store.balance(me, "purchased") + trips);
        return Resp.ok(me.get("credit"));
    }

    /** asset/... ; seg[0] is "asset". */
    Resp asset(Req r) {
        JsonObject me = db.authenticate(r);
        if (me == null) return Resp.text(401, "Unauthorized");
        String myId = Http.str(me, "userId");
        String[] s = Arrays.copyOfRange(r.seg, 1, r.seg.length);
        String m = r.method;
        JsonObject body = r.obj();
        if (s.length == 2 && s[0].equals("user") && m.equals("GET")) {
            JsonArray out = new JsonArray();
            for (JsonObject a : db.assets.values()) if (s[1].equals(Http.str(a, "linkedUserId"))) out.add(a);
            return Resp.ok(out);
        }
        if (s.length == 2 && s[1].equals("create_or_link") && m.equals("POST")) {
            JsonObject found = null;
            for (JsonObject a : db.assets.values()) {
                if (s[0].equalsIgnoreCase(Http.str(a, "assetId")) && same(a, body, "providerId") && same(a, body, "assetTypeId")) found = a;
            }
            if (found != null && Http.str(found, "linkedUserId") != null && !myId.equals(Http.str(found, "linkedUserId"))) {
                return Resp.text(409, "Asset is linked to another member");
            }
            if (found == null) {
                found = body.deepCopy();
                found.remove("localDatabaseId");
                found.addProperty("_id", Http.newId());
                found.addProperty("assetId", s[0]);
                db.assets.put(Http.str(found, "_id"), found);
            }
            found.addProperty("linkedUserId", myId);
            copy(body, found, "assetName", "smsNumber");
            return Resp.ok(found);
        }
        if (s.length == 2 && s[1].equals("check") && m.equals("POST")) {
            JsonObject linked = null;
            for (JsonObject a : db.assets.values()) if (s[0].equalsIgnoreCase(Http.str(a, "assetId")) && myId.equals(Http.str(a, "linkedUserId"))) linked = a;
            String channel = Http.str(body, "channel");
            if (linked == null) return Resp.text(404, "Asset not connected");
            if (channel == null || !db.assetChannels.contains(channel.toUpperCase(Locale.ROOT))) return Resp.text(501, "Unsupported asset type");
            if (!linked.has("lastCheckInDateTime")) return Resp.empty(304); // the device has not reported since it was linked
            linked.addProperty("lastCheckedDateTime", Http.now());
            return Resp.ok(linked);
        }
        JsonObject a = s.length == 1 ? db.assets.get(s[0]) : null;
        if (a == null) return Resp.notFound();
        if (Http.str(a, "linkedUserId") != null && !myId.equals(Http.str(a, "linkedUserId"))) return Resp.text(409, "Asset is linked to another member");
        if (m.equals("DELETE")) db.assets.remove(s[0]);
        else if (m.equals("POST")) copy(body, a, "assetName", "smsNumber", "providerId", "assetTypeId");
        else return Resp.notFound();
        return Resp.ok(a);
    }

    // ---- small helpers ----

    private static JsonObject parse(byte[] json) { return new JsonParser().parse(new String(json, StandardCharsets.UTF_8)).getAsJsonObject(); }

    private static JsonObject find(JsonArray a, String key, String value) {
        for (JsonElement e : a) if (value != null && e.isJsonObject() && value.equals(Http.str(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        return null;
    }

    private static int indexOf(JsonArray a, JsonElement item) {
        for (int i = 0; i < a.size(); i++) if (a.get(i) == item) return i;
        return -1;
    }

    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) if (from.has(k) && !from.get(k).isJsonNull()) to.add(k, from.get(k));
    }

    private static boolean same(JsonObject a, JsonObject b, String key) {
        return Http.str(a, key) == null || Http.str(b, key) == null || Http.str(a, key).equalsIgnoreCase(Http.str(b, key));
    }

    /** Compares dotted versions numerically; a client that sends none is not refused. */
    static int compareVersions(String a, String b) {
        if (a == null) return 0;
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? digits(x[i]) : 0, i < y.length ? digits(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private static int digits(String s) {
        String d = s.replaceAll("\\D", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d.length() > 9 ? d.substring(0, 9) : d);
    }
}
