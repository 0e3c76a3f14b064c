/*
 * Parses a sea-area forecast XML stream into one IEMetSeaAreaReport. parse creates a new report in
 * a field, opens a pull parser with namespace processing off, moves to the root tag and passes
 * control to readFeed. readFeed sends each child element of the root to a reader method, and every
 * reader writes into that shared field. Elements that carry only attributes set a single value,
 * met-sit and outlook each build a nested object, and each coast element appends one IEMetCoast.
 * Two overlapping parses on one instance would write into the same report.
 */
package ie.velvinor.delphinus.weather.ie;

import android.util.Xml;

import ie.velvinor.delphinus.weather.AbstractJalmeRiaXmlPullParser;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IEMetSeaAreaXmlParser extends AbstractJalmeRiaXmlPullParser<IEMetSeaAreaReport> {

    /**
     * Names are compared with equals, so case must match exactly: the swell element is the
     * capitalised Swell, while the rest are lower case.
     */
    public static final String SEA_AREA_FORECAST = "sea-area-forecast";
    public static final String TITLE = "title";
    public static final String UNTIL = "until";
    public static final String UNTIL_TIME = "until-time";
    public static final String ISSUED = "issued";
    public static final String ISSUED_TIME = "issued-time";
    public static final String GALE = "gale";
    public static final String SMALL_CRAFT = "small-craft";
    public static final String MET_SIT = "met-sit";
    public static final String HEAD = "head";
    public static final String TEXT = "text";
    public static final String COAST = "coast";
    public static final String AREA = "area";
    public static final String WIND = "wind";
    public static final String WEATHER = "weather";
    public static final String VISIBILITY = "visibility";
    public static final String OUTLOOK = "outlook";
    public static final String OUTLOOK_TIME = "outlook-time";
    public static final String TIME = "time";
    public static final String SWELL = "Swell";
    public static final String STATUS = "status";

    /**
     * Holds the report being built. parse sets it and every read method fills it, so these helpers
     * only work after parse has created it.
     */
    private IEMetSeaAreaReport ieMetSeaAreaReport;

    public IEMetSeaAreaReport parse(InputStream weatherFeed) throws XmlPullParserException, IOException {
        ieMetSeaAreaReport = new IEMetSeaAreaReport();
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // The stream is decoded as UTF-8, whatever encoding the document declares.
        parser.setInput(weatherFeed, "UTF-8");
        // nextTag moves past the prolog and whitespace to the root start tag. readFeed then
        // requires that tag to be sea-area-forecast and throws XmlPullParserException otherwise.
        parser.nextTag();
        return readFeed(parser);
    }

    private IEMetSeaAreaReport readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, SEA_AREA_FORECAST);
        // The loop stops at the first END_TAG that next returns. That is the root's own end tag
        // only because every branch leaves the parser on the end tag of the child it handled. Text
        // between children is ignored by the START_TAG test.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // A repeated title, until, issued, gale, small-craft, met-sit, outlook or Swell
                // element overwrites the earlier value. Coast elements instead accumulate in
                // document order.
                if (name.equals(TITLE)) {
                    ieMetSeaAreaReport.setTitle(readTagText(parser, TITLE));
                } else if (name.equals(UNTIL)) {
                    readUntil(parser);
                } else if (name.equals(ISSUED)) {
                    readIssued(parser);
                } else if (name.equals(GALE)) {
                    readGale(parser);
                } else if (name.equals(SMALL_CRAFT)) {
                    readSmallCraft(parser);
                } else if (name.equals(MET_SIT)) {
                    readMetSit(parser);
                } else if (name.equals(COAST)) {
                    readCoast(parser);
                } else if (name.equals(OUTLOOK)) {
                    readOutlook(parser);
                } else if (name.equals(SWELL)) {
                    readSwell(parser);
                } else {
                    skip(parser);
                }
            }
        }
        return ieMetSeaAreaReport;
    }

    /**
     * The until element must have no child elements. For <until until-time="T"/> the parser
     * reports a start tag and then an end tag, so nextTag lands on the end tag and require passes.
     * A child element makes require throw, and a missing attribute stores null. The issued, gale,
     * small-craft and Swell readers below follow the same pattern, and the last three all read a
     * status attribute.
     */
    private void readUntil(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, UNTIL);
        ieMetSeaAreaReport.setUntil(parser.getAttributeValue(null, UNTIL_TIME));
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, ns, UNTIL);
    }

    private void readIssued(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, ISSUED);
        ieMetSeaAreaReport.setIssued(parser.getAttributeValue(null, ISSUED_TIME));
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, ns, ISSUED);
    }

    private void readGale(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, GALE);
        ieMetSeaAreaReport.setGale(parser.getAttributeValue(null, STATUS));
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, ns, GALE);
    }

    private void readSmallCraft(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, SMALL_CRAFT);
        ieMetSeaAreaReport.setSmallCraft(parser.getAttributeValue(null, STATUS));
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, ns, SMALL_CRAFT);
    }

    private void readSwell(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, SWELL);
        ieMetSeaAreaReport.setSwell(parser.getAttributeValue(null, STATUS));
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, ns, SWELL);
    }

    /**
     * Builds a situation from the time attribute and the head and text children, and skips any
     * other children. The object is stored only after the closing met-sit tag is reached, so an
     * error partway through leaves the previous situation in place.
     */
    private void readMetSit(XmlPullParser parser) throws IOException, XmlPullParserException {
        IEMetSituation ieMetSituation = new IEMetSituation();
        parser.require(XmlPullParser.START_TAG, ns, MET_SIT);
        ieMetSituation.setTime(parser.getAttributeValue(null, TIME));
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals(HEAD)) {
                    ieMetSituation.setHead(readTagText(parser, HEAD));
                } else if (name.equals(TEXT)) {
                    ieMetSituation.setText(readTagText(parser, TEXT));
                } else {
                    skip(parser);
                }
            }
        }
        ieMetSeaAreaReport.setSituation(ieMetSituation);
    }

    /**
     * Each coast element yields a new IEMetCoast that is appended to the report. Its area, wind,
     * weather and visibility are left unset when the matching child element is absent.
     */
    private void readCoast(XmlPullParser parser) throws IOException, XmlPullParserException {
        IEMetCoast coast = new IEMetCoast();
        parser.require(XmlPullParser.START_TAG, ns, COAST);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals(AREA)) {
                    coast.setArea(readTagText(parser, AREA));
                } else if (name.equals(WIND)) {
                    coast.setWind(readTagText(parser, WIND));
                } else if (name.equals(WEATHER)) {
                    coast.setWeather(readTagText(parser, WEATHER));
                } else if (name.equals(VISIBILITY)) {
                    coast.setVisibility(readTagText(parser, VISIBILITY));
                } else {
                    skip(parser);
                }
            }
        }
        ieMetSeaAreaReport.addCoast(coast);
    }

    /**
     * Works like readMetSit, except the time comes from the outlook-time attribute.
     */
    private void readOutlook(XmlPullParser parser) throws IOException, XmlPullParserException {
        IEMetOutlook outlook = new IEMetOutlook();
        parser.require(XmlPullParser.START_TAG, ns, OUTLOOK);
        outlook.setTime(parser.getAttributeValue(null, OUTLOOK_TIME));
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals(HEAD)) {
                    outlook.setHead(readTagText(parser, HEAD));
                } else if (name.equals(TEXT)) {
                    outlook.setText(readTagText(parser, TEXT));
                } else {
                    skip(parser);
                }
            }
        }
        ieMetSeaAreaReport.setOutlook(outlook);
    }
}
