/*
 * Turns the feed string into a UkMetOfficeReport by recursive descent over pull-parser events.
 * parse sets up the parser and moves it onto the root tag. readFeed then dispatches each child of
 * report by name, and readBlocks, readBlock, readB60Block and readForecast each loop over their
 * own children in the same way. Every reader starts on its own start tag and returns on its
 * matching end tag, which lets the caller's loop carry on. The report being filled is a field
 * shared by readFeed and readBlocks, which is why parse replaces it at the start of every call.
 */
package ie.velvinor.delphinus.weather.uk;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a UK Met Office shipping forecast XML feed, given as a String, into a UkMetOfficeReport:
 *
 * <pre>
 * &lt;report&gt;
 *   &lt;title/&gt; &lt;validFrom/&gt; &lt;validTo/&gt; &lt;generalSituation/&gt;
 *   &lt;blocks&gt; &lt;block&gt; &lt;h/&gt; &lt;sw/&gt; &lt;forecast/&gt; &lt;outlook/&gt; &lt;/block&gt; ... &lt;/blocks&gt;
 *   &lt;b60ReportBlock&gt; &lt;vu/&gt; &lt;validity/&gt; &lt;gn/&gt; &lt;sw/&gt; &lt;forecast/&gt; &lt;outlook/&gt; &lt;/b60ReportBlock&gt;
 *   &lt;copyright/&gt;
 * &lt;/report&gt;
 * </pre>
 *
 * where forecast and outlook each hold title, w (wind), ss (sea state), wt (weather) and v
 * (visibility). Unknown elements are skipped.
 */
public class UkMetOfficeXmlParser {

    /**
     * Names are matched with equals, so matching is case-sensitive. TITLE serves both the report
     * title and each forecast's title, and SW serves both kinds of block.
     */
    public static final String REPORT = "report";
    public static final String TITLE = "title";
    public static final String VALID_FROM = "validFrom";
    public static final String VALID_TO = "validTo";
    public static final String GENERAL_SITUATION = "generalSituation";
    public static final String COPYRIGHT = "copyright";
    public static final String BLOCKS = "blocks";
    public static final String BLOCK = "block";
    public static final String B60 = "b60ReportBlock";
    public static final String H = "h";
    public static final String SW = "sw";
    public static final String VU = "vu";
    public static final String VALIDITY = "validity";
    public static final String GN = "gn";
    public static final String FORECAST = "forecast";
    public static final String OUTLOOK = "outlook";
    public static final String W = "w";
    public static final String SS = "ss";
    public static final String WT = "wt";
    public static final String V = "v";

    // We don't use namespaces
    private static final String ns = null;

    /**
     * Holds the result of the current parse() call, so one instance must not run two parses at
     * once.
     */
    private UkMetOfficeReport ukMetOfficeReport;

    public UkMetOfficeReport parse(String weatherFeed) throws XmlPullParserException, IOException {
        // A fresh report on each call, so nothing from an earlier parse carries over.
        ukMetOfficeReport = new UkMetOfficeReport();
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing off, getName returns the tag name as written, and require is
        // called with a null namespace.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(weatherFeed));
        // nextTag moves past the XML declaration and leading whitespace onto the root start tag;
        // readFeed then requires it to be report and throws XmlPullParserException if it is not.
        parser.nextTag();
        return readFeed(parser);
    }

    private UkMetOfficeReport readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, REPORT);
        // The loop stops at the first END_TAG at this level, which is the end of report. This
        // holds because each child is consumed entirely, by its reader or by skip, before next is
        // called again.
        while (parser.next() != XmlPullParser.END_TAG) {
            // Whitespace text and other events that are not start tags, found between children,
            // are passed over.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(TITLE)) {
                ukMetOfficeReport.setTitle(readTagText(parser, TITLE));
            } else if (name.equals(VALID_FROM)) {
                ukMetOfficeReport.setValidFrom(readTagText(parser, VALID_FROM));
            } else if (name.equals(VALID_TO)) {
                ukMetOfficeReport.setValidTo(readTagText(parser, VALID_TO));
            } else if (name.equals(GENERAL_SITUATION)) {
                ukMetOfficeReport.setGeneralSituation(readTagText(parser, GENERAL_SITUATION));
            } else if (name.equals(COPYRIGHT)) {
                ukMetOfficeReport.setCopyright(readTagText(parser, COPYRIGHT));
            } else if (name.equals(BLOCKS)) {
                // readBlocks appends directly to the shared report instead of returning a list.
                readBlocks(parser);
            } else if (name.equals(B60)) {
                // A repeated element overwrites the earlier one, so a second b60ReportBlock, or a
                // second title, keeps only the last value.
                ukMetOfficeReport.setB60ReportBlock(readB60Block(parser));
            } else {
                // An unknown element is consumed whole, nested children included, so this loop
                // stays at its own depth.
                skip(parser);
            }
        }
        // Any field whose element never appeared is still null here.
        return ukMetOfficeReport;
    }

    /**
     * The blocks are added in feed order.
     */
    private void readBlocks(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, BLOCKS);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals(BLOCK)) {
                // Blocks are added in the order they appear; two blocks with the same heading are
                // both kept.
                ukMetOfficeReport.addBlock(readBlock(parser));
            } else {
                skip(parser);
            }
        }
        // Confirms the loop stopped on the end of blocks; any other end tag raises
        // XmlPullParserException.
        parser.require(XmlPullParser.END_TAG, ns, BLOCKS);
    }

    private UkMetOfficeReportBlock readBlock(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, BLOCK);
        // A new block for each element; any field without a matching child stays null.
        UkMetOfficeReportBlock block = new UkMetOfficeReportBlock();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(H)) {
                block.setH(readTagText(parser, H));
            } else if (name.equals(SW)) {
                // Element text is stored as-is; for example "1" stays the string "1".
                block.setSw(readTagText(parser, SW));
            } else if (name.equals(FORECAST)) {
                // forecast and outlook share readForecast, and the tag name is passed so its
                // require checks match the element that is actually open.
                block.setForecast(readForecast(parser, FORECAST));
            } else if (name.equals(OUTLOOK)) {
                block.setOutlook(readForecast(parser, OUTLOOK));
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, BLOCK);
        return block;
    }

    private UkMetOfficeB60ReportBlock readB60Block(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, B60);
        UkMetOfficeB60ReportBlock block = new UkMetOfficeB60ReportBlock();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(VU)) {
                block.setVu(readTagText(parser, VU));
            } else if (name.equals(VALIDITY)) {
                block.setValidity(readTagText(parser, VALIDITY));
            } else if (name.equals(GN)) {
                block.setGn(readTagText(parser, GN));
            } else if (name.equals(SW)) {
                block.setSw(readTagText(parser, SW));
            } else if (name.equals(FORECAST)) {
                block.setForecast(readForecast(parser, FORECAST));
            } else if (name.equals(OUTLOOK)) {
                block.setOutlook(readForecast(parser, OUTLOOK));
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, B60);
        return block;
    }

    /**
     * Reads a forecast or outlook element, whose children are the same.
     */
    private UkMetOfficeForecast readForecast(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        // Requiring tagName rather than a fixed name lets one reader serve both forecast and
        // outlook.
        parser.require(XmlPullParser.START_TAG, ns, tagName);
        UkMetOfficeForecast forecast = new UkMetOfficeForecast();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(TITLE)) {
                forecast.setTitle(readTagText(parser, TITLE));
            } else if (name.equals(W)) {
                forecast.setW(readTagText(parser, W));
            } else if (name.equals(SS)) {
                forecast.setSs(readTagText(parser, SS));
            } else if (name.equals(WT)) {
                forecast.setWt(readTagText(parser, WT));
            } else if (name.equals(V)) {
                forecast.setV(readTagText(parser, V));
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, tagName);
        return forecast;
    }

    /**
     * Wraps readText between two require checks. A tag that holds child elements instead of text
     * therefore fails with XmlPullParserException: readText sees a START_TAG, returns "", and the
     * second require then fails because the parser is not on an end tag.
     */
    private String readTagText(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, tagName);
        String tagText = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, tagName);
        return tagText;
    }

    // Extracts the text value of the current tag.
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // An empty element such as <sw/> or <sw></sw> gives "". next goes straight to END_TAG, the
        // if is skipped, and the parser already sits on the end tag that readTagText requires
        // next.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // nextTag moves past any trailing whitespace onto the end tag, leaving the parser
            // where readTagText's second require expects it.
            parser.nextTag();
        }
        return result;
    }

    /**
     * Consumes the current element and all its children, leaving the parser on the matching end
     * tag.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // skip must start on a start tag; called on anything else, it throws
        // IllegalStateException.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // depth counts the elements still open. For <a><b/></a>, starting on a, the events START
        // b, END b and END a take depth from 1 to 2, 1 and 0, so the loop stops on the end of a.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
