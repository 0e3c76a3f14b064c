/*
 * Stand-in for the app's REST server, written from the app's callers; all state is in memory.
 * This file: the request/response values the handlers use and small shared helpers (ids, dates,
 * JSON, multipart parsing, PNG tiles, distances).
 */
package stubs.server;

import com.google.gson.*;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Http {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] CRLF2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    private Http() { }

    /** One request: method, decoded path segments, query, headers (lower-case names) and body. */
    static final class Req {
        final String method;
        final String[] seg;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> headers;
        final byte[] body;

        Req(String method, String rawPath, String rawQuery, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.seg = Arrays.stream(rawPath.split("/")).filter(p -> !p.isEmpty()).map(Http::decode).toArray(String[]::new);
            for (String kv : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int eq = kv.indexOf('=');
                if (!kv.isEmpty()) query.put(decode(eq > 0 ? kv.substring(0, eq) : kv), eq > 0 ? decode(kv.substring(eq + 1)) : "");
            }
            this.headers = headers;
            this.body = body;
        }

        String text() { return new String(body, StandardCharsets.UTF_8); }

        String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }

        /** The body as JSON; an empty or unparsable body gives an empty object. */
        JsonElement json() {
            try {
                JsonElement e = new JsonParser().parse(text());
                return e == null || e.isJsonNull() ? new JsonObject() : e;
            } catch (RuntimeException ex) {
                return new JsonObject();
            }
        }

        JsonObject obj() {
            JsonElement e = json();
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        /** user and password from an "Authorization: Basic ..." header, or null. */
        String[] basicAuth() {
            String h = header("authorization");
            if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) return null;
            try {
                String s = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = s.indexOf(':');
                return colon < 0 ? null : new String[]{s.substring(0, colon), s.substring(colon + 1)};
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /** Parts of a multipart/form-data body by name; an empty map for any other body. */
        Map<String, byte[]> multipart() {
            Map<String, byte[]> parts = new LinkedHashMap<>();
            String ct = header("content-type");
            int b = ct == null ? -1 : ct.indexOf("boundary=");
            if (b < 0) return parts;
            byte[] delim = ("--" + ct.substring(b + 9).split(";")[0].trim().replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
            for (int pos = indexOf(body, delim, 0); pos >= 0; ) {
                int start = pos + delim.length;
                int headerEnd = indexOf(body, CRLF2, start);
                int next = indexOf(body, delim, start);
                if (headerEnd < 0 || next < 0) break;
                Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1));
                if (m.find()) parts.put(m.group(1), Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2)));
                pos = next;
            }
            return parts;
        }
    }

    /** One response. */
    static final class Resp {
        final int status;
        final String contentType;
        final byte[] body;

        Resp(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Resp json(int status, JsonElement value) { return of(status, "application/json;charset=UTF-8", GSON.toJson(value)); }

        static Resp ok(JsonElement value) { return json(200, value); }

        static Resp text(int status, String s) { return of(status, "text/plain;charset=UTF-8", s); }

        static Resp html(String s) { return of(200, "text/html;charset=UTF-8", s); }

        static Resp xml(String s) { return of(200, "text/xml;charset=UTF-8", s); }

        static Resp empty(int status) { return new Resp(status, null, new byte[0]); }

        static Resp notFound() { return text(404, "Not found"); }

        private static Resp of(int status, String type, String s) { return new Resp(status, type, s.getBytes(StandardCharsets.UTF_8)); }
    }

    static String decode(String s) {
        try {
            // URLDecoder on its own turns '+' into a space; escaping it first keeps a literal '+'
            // here, so "a+b" decodes to "a+b" and "%20" still gives a space.
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A 24-hex-digit id, the shape of the _id values the app's classes carry. */
    static String newId() {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 24) sb.append(Character.forDigit(RANDOM.nextInt(16), 16));
        return sb.toString();
    }

    static String token(int length) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) sb.append(abc.charAt(RANDOM.nextInt(abc.length())));
        return sb.toString();
    }

    /** The app's wire date format (DateTimeFormatter.getSimpleDateFormatter). */
    static String appDate(long millis) { return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss Z", Locale.US).format(new Date(millis)); }

    static String now() { return appDate(System.currentTimeMillis()); }

    static String utcDate(String pattern, long millis) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static long parseUtc(String pattern, String value, long fallback) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(value).getTime();
        } catch (Exception e) {
            return fallback;
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static double num(JsonObject o, String key, double fallback) { return num(str(o, key), fallback); }

    static double num(String s, double fallback) {
        try {
            return s == null ? fallback : Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The array under key, created (and stored) when missing. */
    static JsonArray arr(JsonObject o, String key) {
        if (o.get(key) == null || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    static JsonObject obj(String... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) o.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    static JsonArray list(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    /** The first array in a body whose field name is not known (e.g. TripSyncRequest). */
    static JsonArray firstArray(JsonElement body) {
        if (body.isJsonArray()) return body.getAsJsonArray();
        for (Map.Entry<String, JsonElement> e : body.getAsJsonObject().entrySet()) if (e.getValue().isJsonArray()) return e.getValue().getAsJsonArray();
        return new JsonArray();
    }

    /** The string values of a flat JSON object, in field order. */
    static List<String> strings(JsonObject o) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) if (e.getValue().isJsonPrimitive()) out.add(e.getValue().getAsString());
        return out;
    }

    /** Value of the first field whose name contains the hint (case-insensitive), else null. */
    static String fieldLike(JsonObject o, String hint) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getKey().toLowerCase(Locale.ROOT).contains(hint) && e.getValue().isJsonPrimitive()) return e.getValue().getAsString();
        }
        return null;
    }

    static double distanceMetres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000d * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A 256x256 RGBA PNG: a translucent tint with a darker border, colours derived from z/x/y. */
    static byte[] tilePng(int z, int x, int y) {
        int size = 256;
        int seed = (z * 31 + x) * 31 + y;
        int[] rgb = {40 + Math.floorMod(seed * 53, 120), 90 + Math.floorMod(seed * 97, 120), 150 + Math.floorMod(seed * 29, 100)};
        byte[] raw = new byte[size * (size * 4 + 1)];
        for (int row = 0, p = 0; row < size; row++) {
            raw[p++] = 0; // filter type: none
            for (int col = 0; col < size; col++) {
                boolean border = row < 2 || col < 2 || row > size - 3 || col > size - 3;
                for (int c : rgb) raw[p++] = (byte) (border ? c / 2 : c);
                raw[p++] = (byte) (border || (z % 2 == 0 && Math.abs(row - col) < 2) ? 200 : 60);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 1, 0, 0, 0, 1, 0, 8, 6, 0, 0, 0}); // 256x256, 8-bit RGBA
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, data.length);
        out.writeBytes(t);
        out.writeBytes(data);
        writeInt(out, crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, long v) {
        for (int shift = 24; shift >= 0; shift -= 8) out.write((int) (v >>> shift));
    }
}
