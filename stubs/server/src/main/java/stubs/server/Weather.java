/*
 * Stand-in for the app's server side, here the weather services the app reads over HTTP
 * (R.string.weatherServiceUrl, secondaryWeatherServiceUrl), written from the app's callers and
 * parsers; in-memory: nothing is stored, each forecast is computed from the request's position
 * and the current time (the same place and hour give the same weather).
 *
 * Paths (point the flavour's URL strings at them):
 *  ZeeWeer (ZeeWeerWeatherServiceClient, JSON; format args lat, lon, ddMMyyyy):
 *      weather/zeeweer/%s/%s/%s
 *  UK Met Office shipping forecast (UkMetWeatherTask, XML, no arguments):
 *      weather/uk/shipping.xml
 *  Yr.no (YrNoWeatherTask; location search args lang, lat, lon, then the place forecast with the
 *  location's translation path):  weather/yrno/search/%s/%s/%s   and   weather/yrno/place/%s/forecast.xml
 *  FMI (FMIWeatherTask, WFS "simple" XML; args apikey, model, "simple", "lat,lon", start, end):
 *      weather/fmi/%s/%s/%s/%s/%s/%s
 *  (the real query form fmi-apikey/{key}/wfs?storedquery_id=fmi::forecast::{model}::point::simple
 *  &latlon=..&starttime=..&endtime=.. is accepted too).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

import stubs.server.Http.Req;
import stubs.server.Http.Resp;

final class Weather {

    private static final String[] DIRS_EN = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
    private static final String[] DIRS_NL = {"N", "NNO", "NO", "ONO", "O", "OZO", "ZO", "ZZO", "Z", "ZZW", "ZW", "WZW", "W", "WNW", "NW", "NNW"};
    private static final String[] SKIES = {"Clear sky", "Fair", "Partly cloudy", "Cloudy", "Light rain showers", "Rain"};
    private static final String[] SKIES_NL = {"zonnig", "halfbewolkt", "halfbewolkt", "bewolkt", "buien", "regen"};

    Resp handle(Req r) {
        String[] s = r.seg;
        try {
            if (s[0].equals("fmi-apikey") || (s.length > 1 && s[1].equals("fmi"))) return fmi(r);
            switch (s[1]) {
                case "zeeweer":
                    // Only the date segment is taken from the request, and it only labels the
                    // outlook text. All values come from the position and the current hour, so
                    // asking for a different date gives the same numbers.
                    return zeeWeer(d(s[2]), d(s[3]), s.length > 4 ? s[4] : "");
                case "uk":
                    return Resp.xml(ukShipping(System.currentTimeMillis()));
                case "yrno":
                    if (s[2].equals("search")) return Resp.xml(yrLocations(s[3], d(s[4]), d(s[5])));
                    if (s[2].equals("place")) {
                        // The path we handed out is ".../<lat>_<lon>/<name>"; find the lat_lon segment.
                        for (String part : s) {
                            // The forecast position is read from the "lat_lon" segment that
                            // yrLocations put into the path. A path without such a segment matches
                            // nothing and falls through to 404. For example,
                            // "Sea/52.3400_4.5600/Position" gives lat 52.34 and lon 4.56.
                            if (part.matches("-?[0-9.]+_-?[0-9.]+")) {
                                String[] ll = part.split("_");
                                return Resp.xml(yrForecast(d(ll[0]), d(ll[1]), System.currentTimeMillis()));
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (RuntimeException e) {
            return Resp.text(400, "Bad weather request: " + e);
        }
        return Resp.notFound();
    }

    private static double d(String s) { return Double.parseDouble(s.replace(',', '.')); }

    /** A stable value in [0,1) for a place (to about 10 km), an hour and a quantity. */
    private static double v(double lat, double lon, long hour, int k) {
        // Each quantity in these forecasts comes from this hash rather than from observed or
        // modelled weather, which is what the real services serve. The position is rounded to a
        // tenth of a degree, so lat 52.34 becomes 523. Points within about 0.05 degrees therefore
        // share values, and the same place, hour count and k always give the same number in [0,1).
        long h = Math.round(lat * 10) * 73856093L ^ Math.round(lon * 10) * 19349663L ^ hour * 83492791L ^ k * 2654435761L;
        h ^= (h >>> 33);
        h *= 0xff51afd7ed558ccdL;
        h ^= (h >>> 33);
        return (h >>> 11) / (double) (1L << 53);
    }

    private static String f1(double x) { return String.format(Locale.US, "%.1f", x); }

    private static String place(double lat, double lon) {
        return String.format(Locale.US, "Sea area %.2f%s %.2f%s", Math.abs(lat), lat >= 0 ? "N" : "S", Math.abs(lon), lon >= 0 ? "E" : "W");
    }

    // ---- ZeeWeer (JSON) ----

    private Resp zeeWeer(double lat, double lon, String date) {
        long hour = System.currentTimeMillis() / 3600_000L;
        double windMs = 1 + 13 * v(lat, lon, hour, 1);
        int bft = (int) Math.min(12, Math.round(Math.pow(windMs / 0.836, 2.0 / 3)));
        int dir = (int) (16 * v(lat, lon, hour, 2));
        int sky = (int) (SKIES.length * v(lat, lon, hour, 3));
        double temp = 4 + 18 * v(lat, lon, hour / 24, 4) + 3 * Math.sin((hour % 24) / 24.0 * 2 * Math.PI);
        double pressure = 995 + 35 * v(lat, lon, hour / 6, 5);
        double wave = 0.2 + windMs * 0.18;
        JsonObject live = new JsonObject();
        String[][] fields = {
                {"place", "plaats", place(lat, lon)}, {"temp", "temp", f1(temp)}, {"feelsLikeTemp", "gtemp", f1(temp - windMs / 3)},
                {"beaufortScale", "winds", String.valueOf(bft)}, {"windSpeedMs", "windms", f1(windMs)},
                {"windSpeedKnots", "windk", f1(windMs * 1.944)}, {"windSpeedKmh", "windkmh", f1(windMs * 3.6)},
                {"samenv", "samenv", SKIES[sky]}, {"windDirection", "windr", DIRS_NL[dir]}, {"imageQualifer", "image", SKIES_NL[sky]},
                {"airPressureHectopascal", "luchtd", f1(pressure)}, {"airPressureTorr", "ldmmhg", String.valueOf(Math.round(pressure * 0.750062))},
                {"visibility", "zicht", String.valueOf(5 + (int) (30 * v(lat, lon, hour, 6)))}, {"lv", "lv", String.valueOf(55 + (int) (40 * v(lat, lon, hour, 7)))},
                {"dewPoint", "dauwp", f1(temp - 4)}, {"sunRise", "sup", "06:" + (10 + (int) (40 * v(lat, lon, hour / 24, 8)))},
                {"sunSet", "sunder", "20:" + (10 + (int) (40 * v(lat, lon, hour / 24, 9)))}, {"golfSig", "golfSig", f1(wave)},
                {"pSig", "pSig", f1(3 + wave * 2)}, {"peakFrequency", "peakFrequency", String.format(Locale.US, "%.2f", 1 / (4 + wave * 2))},
                {"waterTemp", "waterTemp", f1(temp - 3)}, {"swell", "swell", f1(wave * 0.6)},
                {"warning", "alarm", bft >= 6 ? "Strong wind warning for small craft (" + bft + " Bft)" : ""},
                {"outlook", "verw", (date.isEmpty() ? "Today" : date) + ": " + SKIES[(sky + 1) % SKIES.length].toLowerCase(Locale.ROOT)
                        + ", wind " + DIRS_EN[dir] + " " + Math.max(1, bft - 1) + "-" + (bft + 1) + " Bft"},
                {"rSig", "rSig", String.valueOf(dir * 22)}, {"swellDirection", "swellDirection", String.valueOf(((dir + 1) % 16) * 22)}};
        // Keys are the getter names of the app's LiveWeather; the weerlive.nl-style Dutch names are
        // added alongside in case the class maps those instead.
        for (String[] f : fields) {
            live.addProperty(f[0], f[2]);
            live.addProperty(f[1], f[2]);
        }
        JsonArray liveList = new JsonArray();
        liveList.add(live);
        JsonObject trend = new JsonObject();
        double next = 995 + 35 * v(lat, lon, hour / 6 + 1, 5);
        trend.addProperty("state", next > pressure + 1 ? "rising" : next < pressure - 1 ? "falling" : "steady");
        trend.addProperty("difference", f1(next - pressure));
        JsonArray trends = new JsonArray();
        trends.add(trend);
        JsonArray tides = new JsonArray();
        double firstHigh = 12.42 * v(lat, lon, hour / 24, 10);
        for (int i = 0; i < 4; i++) {
            double at = (firstHigh + i * 6.21) % 24;
            JsonObject tide = new JsonObject();
            tide.addProperty("tide", i % 2 == 0 ? "HW" : "LW");
            tide.addProperty("time", String.format(Locale.US, "%02d:%02d", (int) at, (int) ((at % 1) * 60)));
            tide.addProperty("difference", String.valueOf(i % 2 == 0 ? 80 + (int) (40 * v(lat, lon, hour / 24, 11)) : -60 - (int) (30 * v(lat, lon, hour / 24, 12))));
            tide.addProperty("lat", String.valueOf(i % 2 == 0 ? 180 + (int) (40 * v(lat, lon, hour / 24, 11)) : 20 + (int) (20 * v(lat, lon, hour / 24, 12))));
            tides.add(tide);
        }
        JsonObject barometerReadings = new JsonObject();
        for (int h = 0; h <= 24; h += 3) barometerReadings.addProperty(String.valueOf(h), f1(995 + 35 * v(lat, lon, (hour - h) / 6, 5)));
        JsonArray barometer = new JsonArray();
        barometer.add(barometerReadings);
        JsonObject tideName = new JsonObject();
        tideName.addProperty("name", "Tide station near " + place(lat, lon));
        JsonArray tideNames = new JsonArray();
        tideNames.add(tideName);
        JsonObject out = new JsonObject();
        out.add("liveweer", liveList);
        out.add("data", trends);
        out.add("getij", tides);
        out.add("barometer", barometer);
        out.add("getijnaam", tideNames);
        return Resp.ok(out);
    }

    // ---- UK Met Office shipping forecast (XML) ----

    /*
     * Element names follow the getters of the app's UkMetOfficeReport (title, validFrom, validTo,
     * generalSituation, copyright, blocks, b60ReportBlock), UkMetOfficeReportBlock (h, sw,
     * forecast, outlook), the forecast/outlook type (title, w, ss, wt, v) and
     * UkMetOfficeB60ReportBlock (vu, validity, gn, sw, forecast, outlook). Dates are
     * yyyy-MM-dd'T'HH:mm:ss, as UkMetOfficeWeatherLayout parses them. sw "1" = strong winds.
     */
    static String ukShipping(long now) {
        // The report ignores the request. It is valid from the start of the current 6-hour UTC
        // block, for example 13:47 gives 12:00, and runs for 24 hours. Each area's force is 3 to
        // 8, and force 6 or more sets its sw flag and the inshore block's flag.
        long issue = now / (6 * 3600_000L) * (6 * 3600_000L);
        long hour = issue / 3600_000L;
        String[] areas = {"Viking", "Forties", "Dogger", "Humber", "Thames", "Dover", "Wight", "Portland", "Plymouth",
                "Lundy", "Fastnet", "Irish Sea", "Shannon", "Rockall", "Malin", "Hebrides", "Fair Isle"};
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<report>\n");
        x.append(" <title>Shipping Forecast</title>\n");
        x.append(" <validFrom>").append(Http.utcDate("yyyy-MM-dd'T'HH:mm:ss", issue)).append("</validFrom>\n");
        x.append(" <validTo>").append(Http.utcDate("yyyy-MM-dd'T'HH:mm:ss", issue + 24 * 3600_000L)).append("</validTo>\n");
        x.append(" <generalSituation>Low, ").append(960 + (int) (40 * v(55, -10, hour, 1)))
                .append(", moving slowly northeast, expected near Rockall by midnight.</generalSituation>\n <blocks>\n");
        boolean anyStrong = false;
        for (int i = 0; i < areas.length; i++) {
            int force = 3 + (int) (6 * v(i, 0, hour, 2));
            anyStrong |= force >= 6;
            x.append("  <block>\n   <h>").append(areas[i]).append("</h>\n   <sw>").append(force >= 6 ? "1" : "0").append("</sw>\n");
            x.append(ukPeriod("forecast", "Forecast", force, i, hour)).append(ukPeriod("outlook", "Outlook", Math.max(2, force - 1), i, hour + 24));
            x.append("  </block>\n");
        }
        x.append(" </blocks>\n <b60ReportBlock>\n  <vu>Valid until ").append(Http.utcDate("HHmm 'UTC' EEEE", issue + 24 * 3600_000L)).append("</vu>\n");
        x.append("  <validity>").append(Http.utcDate("yyyy-MM-dd'T'HH:mm:ss", issue)).append("</validity>\n");
        x.append("  <gn>Inshore waters: high pressure building from the west.</gn>\n  <sw>").append(anyStrong ? "1" : "0").append("</sw>\n");
        x.append(ukPeriod("forecast", "Forecast", 4, 99, hour)).append(ukPeriod("outlook", "Outlook", 3, 99, hour + 24));
        x.append(" </b60ReportBlock>\n <copyright>(c) Crown copyright (stub forecast)</copyright>\n</report>\n");
        return x.toString();
    }

    private static String ukPeriod(String tag, String title, int force, int area, long hour) {
        String dir = DIRS_EN[(int) (16 * v(area, 1, hour, 3))];
        String[] sea = {"Smooth", "Slight", "Moderate", "Rough", "Very rough"};
        String[] wx = {"Fair", "Showers", "Rain", "Drizzle", "Fog patches"};
        String[] vis = {"Good", "Moderate", "Good, occasionally poor", "Poor"};
        return "   <" + tag + ">\n    <title>" + title + "</title>\n    <w>" + dir + " " + force + " to " + (force + 1) + ".</w>\n"
                + "    <ss>" + sea[Math.min(sea.length - 1, force / 2)] + ".</ss>\n    <wt>" + wx[(int) (wx.length * v(area, 2, hour, 4))] + ".</wt>\n"
                + "    <v>" + vis[(int) (vis.length * v(area, 3, hour, 5))] + ".</v>\n   </" + tag + ">\n";
    }

    // ---- Yr.no (XML) ----

    private static String yrLocations(String lang, double lat, double lon) {
        String name = place(lat, lon);
        // A single location is returned for every search, named after the rounded coordinates. Its
        // path carries the coordinates with four decimals so that the place request can recover
        // them.
        String path = String.format(Locale.US, "Sea/%.4f_%.4f/Position", lat, lon);
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<locations>\n"
                + " <location geobase=\"stub\" geobaseid=\"" + Math.abs((long) (lat * 1000) * 100000 + (long) (lon * 1000)) + "\" prio=\"1\" d=\"0\">\n"
                + "  <translation lang=\"" + Http.esc(lang) + "\" name=\"" + name + "\" type=\"Sea\" path=\"" + path + "\"/>\n"
                + " </location>\n</locations>\n";
    }

    static String yrForecast(double lat, double lon, long now) {
        String fmt = "yyyy-MM-dd'T'HH:mm:ss";
        // Both the lastupdate time and the tabular periods start at the current 6-hour UTC block.
        // There are nine 6-hour periods, covering 54 hours.
        long start = now / (6 * 3600_000L) * (6 * 3600_000L);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<weatherdata>\n");
        x.append(" <location>\n  <name>").append(place(lat, lon)).append("</name>\n  <type>Sea</type>\n")
                .append("  <timezone id=\"UTC\" utcoffsetMinutes=\"0\"/>\n")
                .append(String.format(Locale.US, "  <location altitude=\"0\" latitude=\"%.4f\" longitude=\"%.4f\" geobase=\"stub\" geobaseid=\"0\"/>\n", lat, lon))
                .append(" </location>\n");
        x.append(" <credit>\n  <link text=\"Weather forecast from Yr, delivered by the Norwegian Meteorological Institute and NRK (stub)\" url=\"http://www.yr.no/\"/>\n </credit>\n");
        x.append(" <meta>\n  <lastupdate>").append(Http.utcDate(fmt, start)).append("</lastupdate>\n  <nextupdate>")
                .append(Http.utcDate(fmt, start + 6 * 3600_000L)).append("</nextupdate>\n </meta>\n");
        x.append(" <forecast>\n  <text>\n   <location name=\"").append(place(lat, lon)).append("\">\n");
        for (int day = 0; day < 2; day++) {
            long from = start + day * 24 * 3600_000L;
            long hour = from / 3600_000L;
            int dir = (int) (16 * v(lat, lon, hour, 2));
            x.append("    <time from=\"").append(Http.utcDate("yyyy-MM-dd", from)).append("\" to=\"").append(Http.utcDate("yyyy-MM-dd", from)).append("\">\n")
                    .append("     <title>").append(Http.utcDate("EEEE", from)).append("</title>\n")
                    .append("     <body>").append(SKIES[(int) (SKIES.length * v(lat, lon, hour, 3))]).append(". Wind from ").append(DIRS_EN[dir])
                    .append(", ").append(f1(2 + 10 * v(lat, lon, hour, 1))).append(" m/s.</body>\n    </time>\n");
        }
        x.append("   </location>\n  </text>\n  <tabular>\n");
        String[] symbols = {"01", "02", "03", "04", "40", "09"};
        for (int i = 0; i < 9; i++) {
            long from = start + i * 6 * 3600_000L;
            long hour = from / 3600_000L;
            int sky = (int) (SKIES.length * v(lat, lon, hour, 3));
            int dir = (int) (16 * v(lat, lon, hour, 2));
            double wind = 1 + 13 * v(lat, lon, hour, 1);
            boolean day = (hour % 24) >= 6 && (hour % 24) < 18;
            String var = symbols[sky] + (sky == 3 || sky == 5 ? "" : day ? "d" : "n");
            x.append("   <time from=\"").append(Http.utcDate(fmt, from)).append("\" to=\"").append(Http.utcDate(fmt, from + 6 * 3600_000L))
                    .append("\" period=\"").append((hour % 24) / 6).append("\">\n")
                    .append("    <symbol number=\"").append(Integer.parseInt(symbols[sky])).append("\" name=\"").append(SKIES[sky]).append("\" var=\"").append(var).append("\"/>\n")
                    .append("    <precipitation value=\"").append(sky >= 4 ? f1(0.5 + 4 * v(lat, lon, hour, 6)) : "0").append("\"/>\n")
                    .append("    <windDirection deg=\"").append(dir * 22.5).append("\" code=\"").append(DIRS_EN[dir]).append("\" name=\"").append(DIRS_EN[dir]).append("\"/>\n")
                    .append("    <windSpeed mps=\"").append(f1(wind)).append("\" name=\"").append(wind < 5.5 ? "Gentle breeze" : wind < 10.8 ? "Fresh breeze" : "Near gale").append("\"/>\n")
                    .append("    <temperature unit=\"celsius\" value=\"").append(Math.round(4 + 18 * v(lat, lon, hour / 24, 4))).append("\"/>\n")
                    .append("    <pressure unit=\"hPa\" value=\"").append(f1(995 + 35 * v(lat, lon, hour / 6, 5))).append("\"/>\n")
                    .append("   </time>\n");
        }
        x.append("  </tabular>\n </forecast>\n</weatherdata>\n");
        return x.toString();
    }

    // ---- FMI WFS "simple" (XML) ----

    private Resp fmi(Req r) {
        String model;
        String latlon;
        String start;
        String end;
        if (r.query.containsKey("latlon")) {
            // The API key is never checked. Any stored query id without "wam" is answered with the
            // weather parameter set, and "wam" gives only the three wave parameters.
            model = r.query.getOrDefault("storedquery_id", "").contains("wam") ? "wam" : "hirlam";
            latlon = r.query.get("latlon");
            start = r.query.get("starttime");
            end = r.query.get("endtime");
        } else {
            // weather/fmi/{key}/{model}/{simple}/{lat,lon}/{start}/{end}, read from the end so
            // that an empty API key (an empty segment) does not shift the rest.
            String[] s = r.seg;
            int n = s.length;
            // Counting from the end assumes the six-argument layout. model is the fifth segment
            // from the end, and the "simple" segment just after it is not read.
            model = s[n - 5];
            latlon = s[n - 3];
            start = s[n - 2];
            end = s[n - 1];
        }
        String[] ll = latlon.split(",");
        long now = System.currentTimeMillis();
        String fmt = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        long from = Http.parseUtc(fmt, start, now);
        // An end time that cannot be parsed falls back to 48 hours after the start. Otherwise the
        // start falls back to now, as passed to parseUtc.
        long to = Http.parseUtc(fmt, end, from + 48 * 3600_000L);
        return Resp.xml(fmiXml(d(ll[0]), d(ll[1]), from, to, model.toLowerCase(Locale.ROOT).contains("wam"), now));
    }

    static String fmiXml(double lat, double lon, long from, long to, boolean waves, long now) {
        String fmt = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        // The start is rounded up to a whole hour, and values are given every 3 hours up to and
        // including the end. For example, a start of 10:20 and an end of 16:00 give times 11:00
        // and 14:00.
        long first = (from + 3600_000L - 1) / 3600_000L * 3600_000L;
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        x.append("<wfs:FeatureCollection timeStamp=\"").append(Http.utcDate(fmt, now)).append("\" numberMatched=\"0\" numberReturned=\"0\"")
                .append(" xmlns:wfs=\"http://www.opengis.net/wfs/2.0\" xmlns:gml=\"http://www.opengis.net/gml/3.2\"")
                .append(" xmlns:BsWfs=\"http://xml.fmi.fi/schema/wfs/2.0\">\n");
        int n = 0;
        for (long t = first; t <= to; t += 3 * 3600_000L) {
            long hour = t / 3600_000L;
            double wind = 1 + 13 * v(lat, lon, hour, 1);
            double temp = -2 + 20 * v(lat, lon, hour / 24, 4) + 3 * Math.sin((hour % 24) / 24.0 * 2 * Math.PI);
            double wave = 0.2 + wind * 0.15;
            String[][] params = waves
                    ? new String[][]{{"SigWaveHeight", f1(wave)}, {"SigWavePeriod", f1(3 + wave * 2)}, {"WaveDirection", String.valueOf((int) (360 * v(lat, lon, hour, 2)))}}
                    : new String[][]{{"Temperature", f1(temp)}, {"Pressure", f1(995 + 35 * v(lat, lon, hour / 6, 5))},
                    {"Humidity", f1(55 + 40 * v(lat, lon, hour, 7))}, {"WindDirection", String.valueOf((int) (360 * v(lat, lon, hour, 2)))},
                    {"WindSpeedMS", f1(wind)}, {"WindGust", f1(wind * 1.4)}, {"MaximumWind", f1(wind * 1.2)},
                    {"Precipitation1h", f1(v(lat, lon, hour, 3) > 0.7 ? 1.5 * v(lat, lon, hour, 6) : 0)},
                    {"PrecipitationAmount", f1(v(lat, lon, hour, 3) > 0.7 ? 4 * v(lat, lon, hour, 6) : 0)},
                    {"WeatherSymbol3", (new int[]{1, 2, 3, 21, 31, 32})[(int) (6 * v(lat, lon, hour, 3))] + ".0"}};
            for (String[] p : params) {
                // ParameterName, whitespace, ParameterValue: the parsers read the value positionally.
                x.append(" <wfs:member>\n  <BsWfs:BsWfsElement gml:id=\"BsWfsElement.1.").append(++n).append("\">\n")
                        .append("   <BsWfs:Location>\n    <gml:Point gml:id=\"BsWfsElementP.").append(n).append("\" srsDimension=\"2\" srsName=\"http://www.opengis.net/def/crs/EPSG/0/4258\">\n")
                        .append(String.format(Locale.US, "     <gml:pos>%.5f %.5f </gml:pos>\n", lat, lon))
                        .append("    </gml:Point>\n   </BsWfs:Location>\n")
                        .append("   <BsWfs:Time>").append(Http.utcDate(fmt, t)).append("</BsWfs:Time>\n")
                        .append("   <BsWfs:ParameterName>").append(p[0]).append("</BsWfs:ParameterName>\n")
                        .append("   <BsWfs:ParameterValue>").append(p[1]).append("</BsWfs:ParameterValue>\n")
                        .append("  </BsWfs:BsWfsElement>\n </wfs:member>\n");
            }
        }
        x.append("</wfs:FeatureCollection>\n");
        // The matched and returned counts are only known after the loop, so the placeholder
        // attributes are rewritten once the body is built.
        return x.toString().replace("numberMatched=\"0\" numberReturned=\"0\"", "numberMatched=\"" + n + "\" numberReturned=\"" + n + "\"");
    }
}
