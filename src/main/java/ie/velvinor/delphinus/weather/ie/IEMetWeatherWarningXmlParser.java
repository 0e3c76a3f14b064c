/*
 * Parses a weather-warning XML stream whose root is WebWarning into an IEMetWeatherWarningReport.
 * Each WarnType child becomes one IEMetWeatherWarning, named by its name attribute.
 * readWarningType reads every Warning-type element inside it to fill the level, issue time, header
 * and text. The warning is added to the report only after its WarnType end tag is reached, and all
 * other elements are handed to skip.
 */
package ie.velvinor.delphinus.weather.ie;

import android.util.Xml;

import ie.velvinor.delphinus.weather.AbstractJalmeRiaXmlPullParser;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IEMetWeatherWarningXmlParser extends AbstractJalmeRiaXmlPullParser<IEMetWeatherWarningReport> {

    public static final String WEB_WARNING = "WebWarning";
    public static final String WARNING_TYPE = "Warning-type";
    public static final String WARN_TYPE = "WarnType";
    public static final String AWARENESS_LEVEL = "awareness-level";
    public static final String NAME = "name";
    public static final String ISSUE_TIME = "IssueTime";
    public static final String HEADER = "Header";
    public static final String WARN_TEXT = "WarnText";

    /**
     * Replaced on each parse call; readFeed adds warnings to it and returns it.
     */
    private IEMetWeatherWarningReport ieMetWeatherWarningReport;

    public IEMetWeatherWarningReport parse(InputStream weatherFeed) throws XmlPullParserException, IOException {
        ieMetWeatherWarningReport = new IEMetWeatherWarningReport();
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(weatherFeed, "UTF-8");
        parser.nextTag();
        return readFeed(parser);
    }

    private IEMetWeatherWarningReport readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, WEB_WARNING);
        // Both nested loops stop at the first END_TAG that next returns. That is the enclosing
        // element's own end tag as long as each inner call leaves the parser on its child's end
        // tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals(WARN_TYPE)) {
                    // This require always passes, because the branch is taken only when the name
                    // already equals WarnType.
                    parser.require(XmlPullParser.START_TAG, ns, WARN_TYPE);
                    IEMetWeatherWarning ieMetWeatherWarning = new IEMetWeatherWarning();
                    ieMetWeatherWarning.setName(parser.getAttributeValue(null, NAME));

                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            if (parser.getName().equals(WARNING_TYPE)) {
                                readWarningType(parser, ieMetWeatherWarning);
                            } else {
                                skip(parser);
                            }
                        }
                    }

                    // A WarnType with no Warning-type child is still added, with only its name set
                    // by this code.
                    ieMetWeatherWarningReport.add(ieMetWeatherWarning);
                } else {
                    skip(parser);
                }
            }
        }

        return ieMetWeatherWarningReport;
    }

    /**
     * When a WarnType holds several Warning-type elements, each one writes into the same warning
     * object, so later values overwrite earlier ones field by field.
     */
    private void readWarningType(XmlPullParser parser, IEMetWeatherWarning ieMetWeatherWarning) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, WARNING_TYPE);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals(AWARENESS_LEVEL)) {
                    ieMetWeatherWarning.setLevel(readTagText(parser, AWARENESS_LEVEL));
                } else if (name.equals(ISSUE_TIME)) {
                    ieMetWeatherWarning.setIssuedAt(readTagText(parser, ISSUE_TIME));
                } else if (name.equals(HEADER)) {
                    ieMetWeatherWarning.setHeader(readTagText(parser, HEADER));
                } else if (name.equals(WARN_TEXT)) {
                    ieMetWeatherWarning.setText(readTagText(parser, WARN_TEXT));
                } else {
                    skip(parser);
                }
            }
        }
    }
}
