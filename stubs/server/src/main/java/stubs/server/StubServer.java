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
