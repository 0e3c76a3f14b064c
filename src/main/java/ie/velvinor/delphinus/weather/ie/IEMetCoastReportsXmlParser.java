/*
 * Turns a coastal reports XML stream into one IEMetCoastalReport. parse() creates a fresh result,
 * sets up a pull parser without namespace processing, moves to the root element and calls
 * readFeed. readFeed walks the root's children, reading the title text, the valid time from the
 * coastalvalid attribute and each report element. All the reader methods write to the one result
 * field, which parse() replaces at the start of every call.
 */
package ie.velvinor.delphinus.weather.ie;

import android.util.Xml;

import ie.velvinor.delphinus.weather.AbstractJalmeRiaXmlPullParser;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IEMetCoastReportsXmlParser extends AbstractJalmeRiaXmlPullParser<IEMetCoastalReport> {
    public static final String COASTAL_REPORTS = "coastal-reports";
    public static final String TITLE = "title";
    public static final String COASTALVALID = "coastalvalid";
    public static final String VALID_TIME = "valid-time";
    public static final String REPORT = "report";
    public static final String LABEL = "label";
    public static final String TEXT = "text";

    private IEMetCoastalReport ieMetCoastalReport;


    @Override
    protected IEMetCoastalReport parse(InputStream in) throws XmlPullParserException, IOException {
        ieMetCoastalReport = new IEMetCoastalReport();
        final XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, "UTF-8");
        // Moves to the root start tag; readFeed's require then throws if the root is not
        // coastal-reports.
        parser.nextTag();
        return readFeed(parser);
    }

    private IEMetCoastalReport readFeed(final XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, COASTAL_REPORTS);
        // Each child handler reads its whole element, so the END_TAG that ends this loop is the
        // root's own closing tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(TITLE)) {
                ieMetCoastalReport.setTitle(readTagText(parser, TITLE));
            } else if (name.equals(COASTALVALID)) {
                readValidTime(parser);
            } else if (name.equals(REPORT)) {
                readReport(parser);
            } else {
                skip(parser);
            }
        }
        return ieMetCoastalReport;
    }

    private void readReport(final XmlPullParser parser) throws IOException, XmlPullParserException {
        // An inner-class instance tied to the current result.
        IEMetCoastalReport.Report report = ieMetCoastalReport.new Report();
        parser.require(XmlPullParser.START_TAG, ns, REPORT);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(LABEL)) {
                report.setLabel(readTagText(parser, LABEL));
            } else if (name.equals(TEXT)) {
                report.setText(readTagText(parser, TEXT));
            } else {
                skip(parser);
            }
        }
        // Reports are added in document order once each one closes; repeated labels or texts
        // inside one report keep only the last value.
        ieMetCoastalReport.add(report);
    }

    private void readValidTime(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, COASTALVALID);
        // getAttributeValue returns null if the valid-time attribute is absent, and that null is
        // stored.
        ieMetCoastalReport.setValidTime(parser.getAttributeValue(null, VALID_TIME));
        // coastalvalid must be empty apart from whitespace, or nextTag throws before the end-tag
        // check.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, ns, COASTALVALID);
    }
}
