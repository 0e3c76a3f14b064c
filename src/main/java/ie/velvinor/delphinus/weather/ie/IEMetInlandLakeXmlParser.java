/*
 * Turns an inland lake forecast XML stream into one IEMetInlandLakeReport. parse() resets the
 * result, sets up a UTF-8 pull parser without namespaces, steps to the root and hands over to
 * readFeed. readFeed sends each child of the root to a reader: the title text, the issued-time
 * attribute of issued, the lake-met-sit section and each lake. Each lake becomes an
 * IEMetInlandLake, while the time, head and text from lake-met-sit are stored on the report
 * itself. Every reader writes to the shared result field, and any element it does not name is
 * passed to skip.
 */
package ie.velvinor.delphinus.weather.ie;

import android.util.Xml;

import ie.velvinor.delphinus.weather.AbstractJalmeRiaXmlPullParser;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IEMetInlandLakeXmlParser extends AbstractJalmeRiaXmlPullParser<IEMetInlandLakeReport> {

    public static final String INLAND_LAKE_FORECAST = "inland-lake-forecast";
    public static final String ISSUED = "issued";
    public static final String ISSUED_TIME = "issued-time";
    public static final String LAKE = "lake";
    public static final String AREA = "area";
    public static final String WIND = "wind";
    public static final String WEATHER = "weather";
    public static final String VISIBILITY = "visibility";
    public static final String WINDSOVERNIGHT = "windsovernight";
    public static final String OUTLOOK = "outlook";
    public static final String LAKE_MET_SIT = "lake-met-sit";
    public static final String TIME = "time";
    public static final String HEAD = "head";
    public static final String TEXT = "text";

    private IEMetInlandLakeReport ieMetInlandLakeReport;


    @Override
    protected IEMetInlandLakeReport parse(InputStream in) throws XmlPullParserException, IOException {
        ieMetInlandLakeReport = new IEMetInlandLakeReport();
        final XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, "UTF-8");
        // Steps past any prolog to the root start tag; readFeed then requires it to be
        // inland-lake-forecast.
        parser.nextTag();
        return readFeed(parser);
    }

    private IEMetInlandLakeReport readFeed(final XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, INLAND_LAKE_FORECAST);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // The title tag is matched by a literal string, not by a constant like the other tags.
            if (name.equals("title")) {
                ieMetInlandLakeReport.setTitle(readTagText(parser, "title"));
            } else if (name.equals(ISSUED)) {
                readIssued(parser);
            } else if (name.equals(LAKE_MET_SIT)) {
                readLakeMetSit(parser);
            } else if (name.equals(LAKE)) {
                readLake(parser);
            } else {
                skip(parser);
            }
        }
        return ieMetInlandLakeReport;
    }

    /**
     * Builds one lake from its area, wind, weather, visibility, overnight winds and outlook
     * children, in any order; a field with no matching child stays unset.
     */
    private void readLake(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, LAKE);
        IEMetInlandLake ieMetInlandLake = new IEMetInlandLake();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(AREA)) {
                ieMetInlandLake.setArea(readTagText(parser, AREA));
            } else if (name.equals(WIND)) {
                ieMetInlandLake.setWind(readTagText(parser, WIND));
            } else if (name.equals(WEATHER)) {
                ieMetInlandLake.setWeather(readTagText(parser, WEATHER));
            } else if (name.equals(VISIBILITY)) {
                ieMetInlandLake.setVisibility(readTagText(parser, VISIBILITY));
            } else if (name.equals(WINDSOVERNIGHT)) {
                ieMetInlandLake.setWindsOvernight(readTagText(parser, WINDSOVERNIGHT));
            } else if (name.equals(OUTLOOK)) {
                ieMetInlandLake.setOutlook(readTagText(parser, OUTLOOK));
            } else {
                skip(parser);
            }
        }
        // Lakes are appended in document order after each closing tag; a repeated child overwrites
        // the earlier value.
        ieMetInlandLakeReport.add(ieMetInlandLake);
    }

    private void readIssued(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, ISSUED);
        // A missing issued-time attribute gives null, which is stored as the issued time.
        ieMetInlandLakeReport.setIssuedTime(parser.getAttributeValue(null, ISSUED_TIME));
        // issued must be empty apart from whitespace, since nextTag throws on text and the next
        // step requires its end tag.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, ns, ISSUED);
    }

    private void readLakeMetSit(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, LAKE_MET_SIT);
        // The time attribute is read before the loop moves the parser off the start tag, where the
        // attribute is no longer available.
        ieMetInlandLakeReport.setTime(parser.getAttributeValue(null, TIME));
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(HEAD)) {
                // With several head or text elements, the last one wins, since each is set
                // directly on the report.
                ieMetInlandLakeReport.setHead(readTagText(parser, HEAD));
            } else if (name.equals(TEXT)) {
                ieMetInlandLakeReport.setText(readTagText(parser, TEXT));
            } else {
                skip(parser);
            }
        }
    }
}
