/*
 * Builds a new FMIForecasts from one XML feed string with a pull parser that does not process
 * namespaces, so element names are matched with their prefixes. It records the collection's
 * timeStamp attribute. It then groups each run of parameter elements under the most recent time
 * element into one FMIForecast, and stores that forecast when the time changes and once more after
 * the document ends. The result can be passed to FMIWamXmlParser, which looks up the same times to
 * add wave values.
 */
package ie.velvinor.delphinus.weather.flbi;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FMIHirlamXmlParser {

    // We don't use namespaces.
    private static final String ns = null;

    /**
     * Replaced on every parse call, so concurrent parse calls on one instance would overwrite each
     * other's result.
     */
    private FMIForecasts fmiForecasts;

    private static final String WFS_FEATURE_COLLECTION = "wfs:FeatureCollection";
    private static final String BSWFS_TIME             = "BsWfs:Time";
    private static final String BSWFS_PARAMETER_NAME   = "BsWfs:ParameterName";

    public FMIForecasts parse(String weatherFeed) throws XmlPullParserException, IOException {

        fmiForecasts = new FMIForecasts();

        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(weatherFeed));

        String currentTime = null;
        FMIForecast forecast = null;

        for (int eventType=parser.getEventType(); eventType!=XmlPullParser.END_DOCUMENT ; eventType=parser.next()){

            if (eventType == XmlPullParser.START_TAG) {

                String name = parser.getName();
                String value;

                if (WFS_FEATURE_COLLECTION.equals(name)) {
                    value = parser.getAttributeValue(ns, "timeStamp");
                    fmiForecasts.setTimestamp(value);

                } else if (BSWFS_PARAMETER_NAME.equals(name)) {

                    // After the name text, three next() calls step over the name's end tag, the
                    // whitespace text and the value element's start tag, and nextText then reads
                    // the value. If the whitespace between the elements is missing, the count
                    // shifts and nextText throws XmlPullParserException. A time element must come
                    // before the first parameter, because forecast stays null until then.
                    if (parser.next() == XmlPullParser.TEXT) {

                        String parameterName = parser.getText();
                        parser.next();
                        parser.next();
                        parser.next();
                        value = parser.nextText();
                        forecast.set(parameterName, value);
                    }

                } else if (BSWFS_TIME.equals(name)) {

                    String newTime = parser.nextText();

                    // The time element repeats for every parameter, so a new forecast starts only
                    // when the time differs. For times T1, T1, T2, the second T1 reuses the
                    // forecast and T2 stores T1's forecast before starting a fresh one.
                    if (!newTime.equals(currentTime)) {
                        if (currentTime == null) {
                            currentTime = newTime;
                        } else {
                            fmiForecasts.add(currentTime, forecast);
                            currentTime = newTime;
                        }
                        forecast = new FMIForecast();
                    }
                }
            }
        }
        // Stores the last group, because no later time change is left to trigger its add.
        if (currentTime != null) {
            fmiForecasts.add(currentTime, forecast);
        }

        return fmiForecasts;
    }
}
