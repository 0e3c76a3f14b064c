/*
 * Stand-in for the app's REST server, written from the app's callers (ServiceClient, the tasks
 * and services, JalmeRiaMapLayout, ManageVesselsWebActivity, JalmeRiaMapTileProvider, the trip
 * photo view and the HTTP weather tasks); all state is kept in memory and every answer is
 * computed from the requests seen so far. It starts empty apart from reference data.
 *
 * One HTTP server answers for all the app's base URLs, so point them all at
 * http://localhost:PORT/ :  baseUrl ("mobile/...", "asset/..."), altBaseUrl ("apix/...",
 * "api/mobile/flagalphas"), jalmeriaServerUrl ("vesselregistration.html", "api/web/...",
 * "share/..."), altMapTileServerUrl "http://localhost:PORT/tiles/%d/%d/%d.png", optional
 * mapboxTilesetMetaDataUrl "http://localhost:PORT/tiles/metadata.json", shareLocationUrl
 * "%sshare/position/%s", shareTripUrl "%sshare/trip/%s/%s", and the weather URLs listed in
 * Weather.java.
 *
 * Usage: StubServer s = StubServer.start(0); ... s.port() ... s.stop();
 * or from a shell: java -cp gson-2.8.5.jar:classes stubs.server.StubServer 8080
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store db = new Store();
    private final Mobile mobile = new Mobile(db);
    private final Apix apix = new Apix(db);
    private final Weather weather = new Weather();

    private StubServer(int port) throws IOException {
        // All interfaces, so "localhost" answers over IPv4 and IPv6 alike.
        http = HttpServer.create(new InetSocketAddress(port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
    }

    /** Starts the server on the port, or on a free port when port is 0. */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer s = start(port);
        System.out.println("Stub server listening on http://localhost:" + s.port() + "/");
    }

    // ---- helpers for tests: state the app itself cannot set ----

    /** Sets a user's trip credits (e.g. 0 and 0 to see the 402 answer). Returns false if no such user. */
    public boolean setCredits(String username, int free, int purchased) {
        synchronized (db) {
            JsonObject u = db.userByName(username);
            if (u != null) Store.setBalance(u, free, purchased);
            return u != null;
        }
    }

    /** Takes features (their JSON names, e.g. "emergency_call") from a user; the next login no longer has them. */
    public boolean removeFeatures(String username, String... features) {
        synchronized (db) {
            JsonObject u = db.userByName(username);
            if (u != null) for (String f : features) u.getAsJsonObject("features").remove(f);
            return u != null;
        }
    }

    /** Raises a diving flag (flag alpha) now at a place, as another skipper's trip ping would. */
    public void raiseFlagAlpha(double latitude, double longitude) {
        synchronized (db) {
            JsonObject flag = Http.obj("dateTime", Http.now(), "tripId", Http.newId());
            flag.addProperty("latitude", latitude);
            flag.addProperty("longitude", longitude);
            db.flagAlphas.put(Http.str(flag, "tripId"), flag);
        }
    }

    /** Trips from clients older than this version are refused with 410 (default 2018.1.0). */
    public void setMinimumClientVersion(String version) {
        synchronized (db) {
            db.minimumClientVersion = version;
        }
    }

    /** Adds a message-centre broadcast created now; lat/lon/radius (metres) make it geofenced. */
    public void addMessage(String title, String text, Double latitude, Double longitude, Double radiusMetres) {
        synchronized (db) {
            db.addMessage(title, text, latitude, longitude, radiusMetres, System.currentTimeMillis());
        }
    }

    /** A copy of the trip as kept here (status, tripToken, lastPoint, ...), or null. */
    public JsonObject trip(String tripId) {
        synchronized (db) {
            JsonObject t = db.trips.get(tripId);
            return t == null ? null : t.deepCopy();
        }
    }

    /** Copies of the trip points received for a trip (pings, photos), oldest first. */
    public List<JsonObject> tripPoints(String tripId) {
        synchronized (db) {
            List<JsonObject> copies = new java.util.ArrayList<>();
            for (JsonObject ping : db.pings.getOrDefault(tripId, List.of())) {
                for (com.google.gson.JsonElement p : Http.arr(ping, "tripPoints")) copies.add(p.getAsJsonObject().deepCopy());
            }
            return copies;
        }
    }

    /** Copies of the photos received for a trip ({mediaId, tripId, userId, point}) with "imageBytes", the image size. */
    public List<JsonObject> photos(String tripId) {
        synchronized (db) {
            List<JsonObject> copies = new java.util.ArrayList<>();
            for (JsonObject photo : db.photos.values()) {
                if (!String.valueOf(tripId).equals(String.valueOf(Http.str(photo, "tripId")))) continue;
                JsonObject copy = photo.deepCopy();
                byte[] image = db.images.get(Http.str(photo, "mediaId"));
                copy.addProperty("imageBytes", image == null ? 0 : image.length);
                copies.add(copy);
            }
            return copies;
        }
    }

    /** Whether the trip's flag alpha (divers down) is raised. */
    public boolean hasFlagAlpha(String tripId) {
        synchronized (db) {
            return db.flagAlphas.containsKey(tripId);
        }
    }

    /** Closes an active trip from the monitoring console, as an operator does. Returns false if it is not active. */
    public boolean closeTripAsOperator(String tripId) {
        synchronized (db) {
            JsonObject t = db.trips.get(tripId);
            if (t == null || !"active".equals(Http.str(t, "status"))) return false;
            t.addProperty("status", "closed");
            t.addProperty("closedBy", "operator");
            t.addProperty("endDateTime", Http.now());
            db.flagAlphas.remove(tripId);
            return true;
        }
    }

    /** The device (a wristband) reports to the server, as it does once switched on; its checks then succeed. */
    public boolean deviceCheckIn(String assetId) {
        synchronized (db) {
            boolean found = false;
            for (JsonObject a : db.assets.values()) {
                if (assetId.equalsIgnoreCase(Http.str(a, "assetId"))) {
                    a.addProperty("lastCheckInDateTime", Http.now());
                    found = true;
                }
            }
            return found;
        }
    }

    /** The device types (channel codes such as "RSSW") the server supports; a check of any other answers 501. */
    public void setAssetChannels(String... channels) {
        synchronized (db) {
            db.assetChannels.clear();
            db.assetChannels.addAll(java.util.Arrays.asList(channels));
        }
    }

    /** Copies of the out-of-trip emergency calls received (POST mobile/ootec), oldest first. */
    public List<JsonObject> emergencyCalls() {
        synchronized (db) {
            List<JsonObject> copies = new java.util.ArrayList<>();
            for (JsonObject call : db.emergencyCalls) copies.add(call.deepCopy());
            return copies;
        }
    }

    // ---- dispatch ----

    private void exchange(HttpExchange ex) throws IOException {
        Http.Resp resp;
        try {
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                if (h.getKey() != null && !h.getValue().isEmpty()) headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
            }
            Http.Req req = new Http.Req(ex.getRequestMethod().toUpperCase(Locale.ROOT), ex.getRequestURI().getRawPath(),
                    ex.getRequestURI().getRawQuery(), headers, ex.getRequestBody().readAllBytes());
            synchronized (db) {
                resp = route(req);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp = Http.Resp.text(500, "Stub server error: " + e);
        }
        if (resp.contentType != null) ex.getResponseHeaders().set("Content-Type", resp.contentType);
        boolean noBody = resp.body.length == 0 || resp.status == 304 || resp.status == 204 || ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(resp.status, noBody ? -1 : resp.body.length);
        if (!noBody) ex.getResponseBody().write(resp.body);
        ex.close();
    }

    private Http.Resp route(Http.Req r) {
        switch (r.seg.length == 0 ? "" : r.seg[0]) {
            case "mobile":
                return mobile.handle(r);
            case "asset":
                return mobile.asset(r);
            case "apix":
            case "api":
                return apix.handle(r);
            case "weather":
            case "fmi-apikey":
                return r.seg.length < 2 ? Http.Resp.notFound() : weather.handle(r);
            default:
                return apix.page(r);
        }
    }

}
