/*
 * Stand-in for the two FTP weather services the app reads (R.string.weatherServiceUrl holds the
 * FTP host; the tasks connect on the default FTP port 21): a minimal FTP server on the JDK's
 * sockets that takes any login and serves read-only files computed on each request from the
 * current time, in the formats the app's parsers read.
 *
 *  DWD (weather.dgzrs.DWDWeatherTask): LIST of the login directory, then RETR of the newest file
 *  whose name starts with R.string.weatherServiceFilePrefix ("FQEN", DWD_PREFIX below). The files
 *  are Gson JSON in ISO-8859-1, read into DWDForecast:
 *      /FQEN50_EDZW_yyyyMMdd_HHmm.json   (the last two 6-hourly issues, UTC)
 *
 *  Met Eireann (task.meteireann.IEMetWeatherTask): RETR of four XML files (UTF-8), read by the
 *  IEMet*XmlParser classes; times are yyyy-MM-dd'T'HH:mm:ss+01:00 (Irish time):
 *      /xml/Met-Sea-area.xml            sea-area-forecast
 *      /xml/xWarningPage.xml            WebWarning
 *      /xml/xInland_Lake_Forecast.xml   inland-lake-forecast
 *      /xml/xcoastal.xml                coastal-reports
 *  and /xml/observations.xml (observations, read only by the unused IEMetObservationsXmlParser).
 *
 * Commands: USER, PASS (any), SYST, FEAT, OPTS, PWD, CWD, CDUP, TYPE, MODE, STRU, PASV, EPSV,
 * LIST, NLST, RETR, SIZE, MDTM, NOOP, ABOR, QUIT; anything else gets 502. Passive mode only.
 *
 * StubFtpServer.start(port) (0 = a free port) returns the port; port(), stop();
 * main(args[0] = port, default 21) runs it in the foreground.
 */
package stubs.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class StubFtpServer {

    /** The value R.string.weatherServiceFilePrefix must hold for the DWD flavour. */
    public static final String DWD_PREFIX = "FQEN";

    /** The DWD file names: this, then the issue time. */
    private static final String DWD_STEM = DWD_PREFIX + "50_EDZW_";

    private static final long HOUR = 3600000L;
    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final TimeZone IRISH = TimeZone.getTimeZone("Europe/Dublin");
    private static final TimeZone GERMAN = TimeZone.getTimeZone("Europe/Berlin");
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private static ServerSocket serverSocket;
    private static Thread acceptThread;

    private StubFtpServer() {
    }

    /** Starts the server on the given port (0 = a free one) and returns the port. */
    public static synchronized int start(int port) throws IOException {
        if (serverSocket != null) {
            return serverSocket.getLocalPort();
        }
        final ServerSocket ss = new ServerSocket(port);
        serverSocket = ss;
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        final Socket control = ss.accept();
                        Thread session = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                new Session(control).run();
                            }
                        }, "stub-ftp-session");
                        session.setDaemon(true);
                        session.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "stub-ftp-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return ss.getLocalPort();
    }

    /** The port the server listens on, or -1 when it is not running. */
    public static synchronized int port() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    public static synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // already closed
            }
            serverSocket = null;
            acceptThread = null;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 21);
        System.out.println("Stub FTP server on port " + port);
        Thread.currentThread().join();
    }

    // ---- one control connection ----

    private static final class Session {
        private final Socket control;
        private Writer out;
        private String cwd = "/";
        private boolean binary;
        private ServerSocket passive;
        private boolean loggedIn;

        Session(Socket control) {
            this.control = control;
        }

        void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream(), ISO_8859_1));
                out = new OutputStreamWriter(control.getOutputStream(), ISO_8859_1);
                reply("220 Stub FTP server ready");
                String line;
                while ((line = in.readLine()) != null) {
                    int sp = line.indexOf(' ');
                    String cmd = (sp < 0 ? line : line.substring(0, sp)).toUpperCase(Locale.US);
                    String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
                    if (!handle(cmd, arg)) {
                        break;
                    }
                }
            } catch (IOException e) {
                // client went away
            } finally {
                closePassive();
                try {
                    control.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        private boolean handle(String cmd, String arg) throws IOException {
            if (cmd.equals("USER")) {
                reply("331 Password required for " + arg);
            } else if (cmd.equals("PASS")) {
                // PASS is taken even with no USER before it, where an RFC 959 server answers 503
                // for the bad sequence of commands.
                loggedIn = true;
                reply("230 User logged in");
            } else if (cmd.equals("QUIT")) {
                reply("221 Goodbye");
                return false;
            } else if (cmd.equals("SYST")) {
                reply("215 UNIX Type: L8");
            } else if (cmd.equals("FEAT")) {
                reply("211-Features:\r\n SIZE\r\n MDTM\r\n EPSV\r\n PASV\r\n211 End");
            } else if (cmd.equals("OPTS")) {
                // Any option gets 200, whether it is OPTS UTF8 ON or one the server does not know,
                // where RFC 2389 servers answer 501 to an option they don't recognise.
                reply("200 OK");
            } else if (cmd.equals("NOOP")) {
                reply("200 OK");
            } else if (!loggedIn) {
                reply("530 Not logged in");
            } else if (cmd.equals("PWD") || cmd.equals("XPWD")) {
                reply("257 \"" + cwd + "\" is the current directory");
            } else if (cmd.equals("CWD") || cmd.equals("CDUP")) {
                String dir = resolve(cmd.equals("CDUP") ? ".." : arg);
                if (isDirectory(dir)) {
                    cwd = dir;
                    reply("250 Directory changed to " + cwd);
                } else {
                    reply("550 " + arg + ": No such directory");
                }
            } else if (cmd.equals("TYPE")) {
                binary = arg.toUpperCase(Locale.US).startsWith("I") || arg.toUpperCase(Locale.US).startsWith("L");
                reply("200 Type set to " + (binary ? "I" : "A"));
            } else if (cmd.equals("MODE") || cmd.equals("STRU")) {
                // Any argument is accepted, such as MODE C or STRU P, though data always goes as a
                // plain stream of the file's bytes; a standard server answers 504 to a mode or
                // structure it doesn't support.
                reply("200 OK");
            } else if (cmd.equals("PASV")) {
                openPassive();
                InetAddress address = control.getLocalAddress();
                byte[] b = address instanceof Inet4Address ? address.getAddress() : new byte[]{127, 0, 0, 1};
                int p = passive.getLocalPort();
                reply("227 Entering Passive Mode (" + (b[0] & 0xff) + "," + (b[1] & 0xff) + "," + (b[2] & 0xff) + ","
                        + (b[3] & 0xff) + "," + (p >> 8) + "," + (p & 0xff) + ")");
            } else if (cmd.equals("EPSV")) {
                openPassive();
                reply("229 Entering Extended Passive Mode (|||" + passive.getLocalPort() + "|)");
            } else if (cmd.equals("LIST") || cmd.equals("NLST")) {
                list(cmd.equals("NLST"), stripOptions(arg));
            } else if (cmd.equals("RETR")) {
                String path = resolve(arg);
                byte[] content = content(path, System.currentTimeMillis());
                if (content == null) {
                    reply("550 " + arg + ": No such file");
                } else {
                    transfer(binary ? content : toNetAscii(content), "Opening data connection for " + arg);
                }
            } else if (cmd.equals("SIZE")) {
                byte[] content = content(resolve(arg), System.currentTimeMillis());
                // SIZE always gives the unconverted length, so in ASCII mode RETR sends one byte
                // more per line feed than it says (a body with 30 line feeds arrives 30 bytes
                // longer); RFC 3659 servers give the count for the current TYPE.
                reply(content == null ? "550 " + arg + ": No such file" : "213 " + content.length);
            } else if (cmd.equals("MDTM")) {
                String path = resolve(arg);
                long now = System.currentTimeMillis();
                if (content(path, now) == null) {
                    reply("550 " + arg + ": No such file");
                } else {
                    reply("213 " + format("yyyyMMddHHmmss", UTC, modified(path, now)));
                }
            } else if (cmd.equals("ABOR")) {
                // A transfer runs to its end inside the RETR or LIST call before the next command
                // is read, so ABOR never cuts one short and always answers 225; a standard server
                // that aborts a running transfer answers 426 and then 226.
                closePassive();
                reply("225 No transfer in progress");
            } else {
                reply("502 Command not implemented");
            }
            return true;
        }

        private void list(boolean namesOnly, String arg) throws IOException {
            long now = System.currentTimeMillis();
            String path = arg.length() == 0 ? cwd : resolve(arg);
            List<String> names = new ArrayList<String>();
            if (isDirectory(path)) {
                names.addAll(directory(path, now));
            } else if (content(path, now) != null) {
                names.add(path);
            } else {
                reply("550 " + arg + ": No such file or directory");
                return;
            }
            StringBuilder listing = new StringBuilder();
            for (String entry : names) {
                String name = entry.substring(entry.lastIndexOf('/') + 1);
                if (namesOnly) {
                    listing.append(name);
                } else if (isDirectory(entry)) {
                    listing.append(unixLine("drwxr-xr-x", 4096, modified(entry, now), name));
                } else {
                    listing.append(unixLine("-rw-r--r--", content(entry, now).length, modified(entry, now), name));
                }
                listing.append("\r\n");
            }
            transfer(listing.toString().getBytes(ISO_8859_1), "Opening data connection for file list");
        }

        private void transfer(byte[] data, String preliminary) throws IOException {
            if (passive == null) {
                reply("425 Use PASV or EPSV first");
                return;
            }
            reply("150 " + preliminary);
            Socket dataSocket = null;
            try {
                dataSocket = passive.accept();
                OutputStream os = dataSocket.getOutputStream();
                os.write(data);
                os.flush();
            } catch (SocketTimeoutException e) {
                closePassive();
                reply("425 No data connection");
                return;
            } finally {
                if (dataSocket != null) {
                    dataSocket.close();
                }
            }
            closePassive();
            reply("226 Transfer complete");
        }

        private void openPassive() throws IOException {
            closePassive();
            passive = new ServerSocket(0, 1, control.getLocalAddress());
            passive.setSoTimeout(10000);
        }

        private void closePassive() {
            if (passive != null) {
                try {
                    passive.close();
                } catch (IOException e) {
                    // ignore
                }
                passive = null;
            }
        }

        private String resolve(String arg) {
            String path = arg.startsWith("/") ? arg : cwd + "/" + arg;
            List<String> parts = new ArrayList<String>();
            for (String part : path.split("/")) {
                if (part.length() == 0 || part.equals(".")) {
                    continue;
                }
                if (part.equals("..")) {
                    if (!parts.isEmpty()) {
                        parts.remove(parts.size() - 1);
                    }
                } else {
                    parts.add(part);
                }
            }
            StringBuilder sb = new StringBuilder();
            for (String part : parts) {
                sb.append('/').append(part);
            }
            return sb.length() == 0 ? "/" : sb.toString();
        }

        private void reply(String text) throws IOException {
            out.write(text + "\r\n");
            out.flush();
        }
    }

    private static String stripOptions(String arg) {
        String rest = arg;
        while (rest.startsWith("-")) {
            int sp = rest.indexOf(' ');
            rest = sp < 0 ? "" : rest.substring(sp + 1).trim();
        }
        return rest;
    }

    private static String unixLine(String perms, long size, long time, String name) {
        return String.format(Locale.US, "%s    1 ftp      ftp      %10d %s %s", perms, size,
                format("MMM dd HH:mm", TimeZone.getDefault(), time), name);
    }

    private static byte[] toNetAscii(byte[] data) {
        String text = new String(data, ISO_8859_1).replace("\r\n", "\n").replace("\n", "\r\n");
        return text.getBytes(ISO_8859_1);
    }

    // ---- the file tree, computed from the time of the request ----

    private static boolean isDirectory(String path) {
        return path.equals("/") || path.equals("/xml");
    }

    /** Full paths of the entries of a directory. */
    private static List<String> directory(String path, long now) {
        List<String> entries = new ArrayList<String>();
        if (path.equals("/")) {
            entries.add("/xml");
            long issue = dwdIssue(now);
            entries.add("/" + dwdName(issue - 6 * HOUR));
            entries.add("/" + dwdName(issue));
        } else if (path.equals("/xml")) {
            for (String name : ieFiles(now).keySet()) {
                entries.add("/xml/" + name);
            }
        }
        return entries;
    }

    private static long modified(String path, long now) {
        if (path.startsWith("/" + DWD_PREFIX)) {
            Long issue = dwdIssueOf(path.substring(1));
            return issue == null ? now : issue;
        }
        return ieIssue(now);
    }

    /** The file's bytes, or null when there is no such file. */
    private static byte[] content(String path, long now) {
        if (path.startsWith("/" + DWD_PREFIX)) {
            Long issue = dwdIssueOf(path.substring(1));
            if (issue == null || issue > dwdIssue(now)) {
                return null;
            }
            return dwdForecast(issue).getBytes(ISO_8859_1);
        }
        if (path.startsWith("/xml/")) {
            String xml = ieFiles(now).get(path.substring(5));
            return xml == null ? null : xml.getBytes(UTF_8);
        }
        return null;
    }

    private static String format(String pattern, TimeZone zone, long time) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(zone);
        return f.format(new Date(time));
    }

    // ---- DWD (Deutscher Wetterdienst) sea weather report, JSON ----

    private static long dwdIssue(long now) {
        return now / (6 * HOUR) * (6 * HOUR);
    }

    private static String dwdName(long issue) {
        return DWD_STEM + format("yyyyMMdd_HHmm", UTC, issue) + ".json";
    }

    private static Long dwdIssueOf(String name) {
        if (!name.startsWith(DWD_STEM) || !name.endsWith(".json")) {
            return null;
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US);
            f.setTimeZone(UTC);
            f.setLenient(false);
            long time = f.parse(name.substring(DWD_STEM.length(), name.length() - 5)).getTime();
            return dwdName(time).equals(name) ? time : null;
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /**
     * Field names follow DWDForecast (autor, source, "forecast area", issued, weatherreport),
     * WeatherReport (situation, weatherforecast), WeatherForecast (until, forecast) and Forecast
     * (area, text). issued is dd/MM/yyyy HH:mm:ss Z, as DateTimeFormatter reads it.
     */
    static String dwdForecast(long issue) {
        int h = (int) (issue / (6 * HOUR));
        String[] dirs = {"Nord", "Nordost", "Ost", "S\u00fcdost", "S\u00fcd", "S\u00fcdwest", "West", "Nordwest"};
        String[] areas = {"Westliche Ostsee", "S\u00fcdliche Ostsee", "Boddengew\u00e4sser Ost", "S\u00fcd\u00f6stliche Ostsee",
                "Zentrale Ostsee", "Deutsche Bucht", "Nordsee Ost", "Elbm\u00fcndung", "Ems-M\u00fcndung"};
        String[] seas = {"0,5 Meter", "1 Meter", "1,5 Meter", "2 Meter", "2,5 Meter"};
        StringBuilder forecasts = new StringBuilder();
        for (int i = 0; i < areas.length; i++) {
            int force = 3 + (h + 3 * i) % 5;
            if (i > 0) {
                forecasts.append(",\n");
            }
            forecasts.append("            {\"area\": \"").append(areas[i]).append("\", \"text\": \"")
                    .append(dirs[(h + i) % dirs.length]).append(" ").append(force).append(", sp\u00e4ter ")
                    .append(dirs[(h + i + 1) % dirs.length]).append(" ").append(Math.max(2, force - 1))
                    .append(", See ").append(seas[(h + i) % seas.length]).append(", gute Sicht.\"}");
        }
        return "{\n"
                + "  \"autor\": \"Deutscher Wetterdienst\",\n"
                + "  \"source\": \"Seewetterdienst Hamburg\",\n"
                + "  \"forecast area\": \"Nord- und Ostsee\",\n"
                + "  \"issued\": \"" + format("dd/MM/yyyy HH:mm:ss Z", GERMAN, issue) + "\",\n"
                + "  \"weatherreport\": [\n"
                + "    {\n"
                + "      \"situation\": \"Hoch " + (1015 + h % 15) + " \u00fcber S\u00fcdskandinavien, wenig \u00e4ndernd. Tief "
                + (990 + h % 12) + " westlich von Irland, langsam nordostw\u00e4rts ziehend.\",\n"
                + "      \"weatherforecast\": [\n"
                + "        {\n"
                + "          \"until\": \"g\u00fcltig bis " + format("dd.MM.yyyy HH:mm", UTC, issue + 24 * HOUR) + " UTC\",\n"
                + "          \"forecast\": [\n"
                + forecasts + "\n"
                + "          ]\n"
                + "        }\n"
                + "      ]\n"
                + "    }\n"
                + "  ]\n"
                + "}\n";
    }

    // ---- Met Eireann, XML ----

    /** The 6-hourly issue the Irish files carry. */
    private static long ieIssue(long now) {
        return now / (6 * HOUR) * (6 * HOUR);
    }

    /** yyyy-MM-dd'T'HH:mm:ss+01:00 in Irish time. */
    private static String ieTime(long time) {
        String t = format("yyyy-MM-dd'T'HH:mm:ssZ", IRISH, time);
        return t.substring(0, t.length() - 2) + ":" + t.substring(t.length() - 2);
    }

    static Map<String, String> ieFiles(long now) {
        long issue = ieIssue(now);
        int h = (int) (issue / (6 * HOUR));
        Map<String, String> files = new LinkedHashMap<String, String>();
        files.put("Met-Sea-area.xml", ieSeaArea(issue, h));
        files.put("xWarningPage.xml", ieWarnings(issue, h));
        files.put("xInland_Lake_Forecast.xml", ieInlandLakes(issue, h));
        files.put("xcoastal.xml", ieCoastal(issue, h));
        files.put("observations.xml", ieObservations(issue, h));
        return files;
    }

    private static final String[] IE_DIRS = {"North", "Northeast", "East", "Southeast", "South", "Southwest", "West",
            "Northwest"};

    private static String wind(int h, int i) {
        int force = 3 + (h + 2 * i) % 5;
        return IE_DIRS[(h + i) % IE_DIRS.length] + " force " + force + " to " + (force + 1)
                + ", veering " + IE_DIRS[(h + i + 1) % IE_DIRS.length].toLowerCase(Locale.US) + " later.";
    }

    private static String weather(int h, int i) {
        String[] wx = {"Mainly dry.", "Showers.", "Rain at times.", "Scattered showers, dry later.", "Drizzle and mist patches."};
        return wx[(h + i) % wx.length];
    }

    private static String visibility(int h, int i) {
        String[] vis = {"Good.", "Good, moderate in showers.", "Moderate to poor in rain.", "Good, occasionally moderate."};
        return vis[(h + i) % vis.length];
    }

    private static boolean gale(int h) {
        return h % 4 == 0;
    }

    static String ieSeaArea(long issue, int h) {
        String[][] coasts = {
                {"Malin Head to Carlingford Lough", "0"},
                {"Carlingford Lough to Carnsore Point", "1"},
                {"Carnsore Point to Mizen Head", "2"},
                {"Mizen Head to Loop Head", "3"},
                {"Loop Head to Erris Head", "4"},
                {"Erris Head to Malin Head", "5"},
                {"Irish Sea", "6"}};
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<sea-area-forecast>\n");
        x.append("  <title>Sea area forecast for Irish coastal waters and the Irish Sea</title>\n");
        x.append("  <until until-time=\"").append(ieTime(issue + 24 * HOUR)).append("\"/>\n");
        x.append("  <issued issued-time=\"").append(ieTime(issue)).append("\"/>\n");
        x.append("  <gale status=\"").append(gale(h) ? "Gale warning in operation" : "No gale warning in operation")
                .append("\"/>\n");
        x.append("  <small-craft status=\"").append(h % 2 == 0 ? "Small craft warning in operation"
                : "No small craft warning in operation").append("\"/>\n");
        x.append("  <Swell status=\"").append(h % 3 == 0 ? "Swell warning: west coast, 4 to 5 metres"
                : "No swell warning in operation").append("\"/>\n");
        x.append("  <met-sit time=\"").append(ieTime(issue)).append("\">\n");
        x.append("    <head>Meteorological situation at ").append(format("HH:mm", IRISH, issue)).append("</head>\n");
        x.append("    <text>A depression of ").append(985 + h % 15)
                .append(" hPa west of Ireland will track slowly northeast, with a ridge of high pressure following behind it.</text>\n");
        x.append("  </met-sit>\n");
        for (String[] coast : coasts) {
            int i = Integer.parseInt(coast[1]);
            x.append("  <coast>\n");
            x.append("    <area>").append(coast[0]).append("</area>\n");
            x.append("    <wind>").append(wind(h, i)).append("</wind>\n");
            x.append("    <weather>").append(weather(h, i)).append("</weather>\n");
            x.append("    <visibility>").append(visibility(h, i)).append("</visibility>\n");
            x.append("  </coast>\n");
        }
        x.append("  <outlook outlook-time=\"").append(ieTime(issue + 48 * HOUR)).append("\">\n");
        x.append("    <head>Outlook for further 24 hours until</head>\n");
        x.append("    <text>").append(wind(h + 1, 0)).append(" ").append(weather(h + 1, 0)).append("</text>\n");
        x.append("  </outlook>\n");
        x.append("</sea-area-forecast>\n");
        return x.toString();
    }

    static String ieWarnings(long issue, int h) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<WebWarning>\n");
        if (gale(h)) {
            x.append("  <WarnType name=\"Marine\">\n    <Warning-type>\n")
                    .append("      <awareness-level>Yellow</awareness-level>\n")
                    .append("      <IssueTime>").append(ieTime(issue)).append("</IssueTime>\n")
                    .append("      <Header>Gale Warning</Header>\n")
                    .append("      <WarnText>Southwest winds will reach gale force 8 at times on Irish coastal waters from Mizen Head to Erris Head.</WarnText>\n")
                    .append("    </Warning-type>\n  </WarnType>\n");
        }
        x.append("  <WarnType name=\"Small Craft\">\n    <Warning-type>\n")
                .append("      <awareness-level>").append(h % 2 == 0 ? "Yellow" : "Green").append("</awareness-level>\n")
                .append("      <IssueTime>").append(ieTime(issue)).append("</IssueTime>\n")
                .append("      <Header></Header>\n")
                .append("      <WarnText>").append(h % 2 == 0
                        ? "Winds will reach force 6 at times on coasts from Carnsore Point to Loop Head."
                        : "No small craft warning in operation.").append("</WarnText>\n")
                .append("    </Warning-type>\n  </WarnType>\n");
        x.append("</WebWarning>\n");
        return x.toString();
    }

    static String ieInlandLakes(long issue, int h) {
        String[] lakes = {"Lough Derg", "Lough Ree", "Lough Corrib", "Lough Mask", "Lough Erne"};
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<inland-lake-forecast>\n");
        x.append("  <title>Inland Lakes Forecast</title>\n");
        x.append("  <issued issued-time=\"").append(ieTime(issue)).append("\"/>\n");
        x.append("  <lake-met-sit time=\"").append(ieTime(issue)).append("\">\n");
        x.append("    <head>General situation</head>\n");
        x.append("    <text>Low pressure to the west of Ireland will bring a breezy day with showers over the lakes.</text>\n");
        x.append("  </lake-met-sit>\n");
        for (int i = 0; i < lakes.length; i++) {
            int force = 2 + (h + i) % 4;
            x.append("  <lake>\n");
            x.append("    <area>").append(lakes[i]).append("\n</area>\n");
            x.append("    <wind>").append(IE_DIRS[(h + i) % IE_DIRS.length]).append(" force ").append(force)
                    .append(" to ").append(force + 1).append(".</wind>\n");
            x.append("    <weather>").append(weather(h, i)).append("</weather>\n");
            x.append("    <visibility>").append(visibility(h, i)).append("</visibility>\n");
            x.append("    <windsovernight>").append(IE_DIRS[(h + i + 2) % IE_DIRS.length]).append(" force ")
                    .append(Math.max(1, force - 1)).append(".</windsovernight>\n");
            x.append("    <outlook>").append(weather(h + 1, i)).append("</outlook>\n");
            x.append("  </lake>\n");
        }
        x.append("</inland-lake-forecast>\n");
        return x.toString();
    }

    static String ieCoastal(long issue, int h) {
        String[] stations = {"Malin Head", "M1 Buoy", "Dublin Bay", "Roches Point", "Valentia", "Mace Head", "Belmullet"};
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<coastal-reports>\n");
        x.append("  <title>Coastal Reports</title>\n");
        x.append("  <coastalvalid valid-time=\"").append(ieTime(issue)).append("\"/>\n");
        for (int i = 0; i < stations.length; i++) {
            x.append("  <report>\n");
            x.append("    <label>").append(stations[i]).append("</label>\n");
            x.append("    <text>").append(IE_DIRS[(h + i) % IE_DIRS.length]).append(" ").append(3 + (h + i) % 4)
                    .append(", ").append(weather(h, i).replace(".", "")).append(", ").append(8 + (h + i) % 20)
                    .append(" km, ").append(995 + (h + 3 * i) % 25).append(" hPa</text>\n");
            x.append("  </report>\n");
        }
        x.append("</coastal-reports>\n");
        return x.toString();
    }

    static String ieObservations(long issue, int h) {
        String[] stations = {"Dublin Airport", "Shannon Airport", "Cork Airport", "Malin Head", "Valentia"};
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<observations time=\"")
                .append(ieTime(issue)).append("\">\n");
        for (int i = 0; i < stations.length; i++) {
            x.append("  <station name=\"").append(stations[i]).append("\">\n");
            x.append("    <temp unit=\"C\">").append(8 + (h + i) % 10).append("</temp>\n");
            x.append("    <weather_text>").append(weather(h, i)).append("</weather_text>\n");
            x.append("    <wind_speed unit=\"km/h\">").append(10 + (h + 7 * i) % 40).append("</wind_speed>\n");
            x.append("    <wind_direction>").append(IE_DIRS[(h + i) % IE_DIRS.length]).append("</wind_direction>\n");
            x.append("    <humidity unit=\"%\">").append(70 + (h + i) % 25).append("</humidity>\n");
            x.append("    <rainfall unit=\"mm\">").append((h + i) % 4).append("</rainfall>\n");
            x.append("    <pressure unit=\"hPa\">").append(995 + (h + 3 * i) % 25).append("</pressure>\n");
            x.append("  </station>\n");
        }
        x.append("</observations>\n");
        return x.toString();
    }
}
