/*
 * Adds wave parameters from a second XML feed to an existing FMIForecasts instead of building a
 * new one. Each time the time element changes, it looks up the forecast already stored for that
 * time and sets the following parameters on that object in place. Times that have no stored entry
 * give null, and their parameters are dropped. Returns the same object it was given.
 */
package ie.velvinor.delphinus.weather.flbi;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FMIWamXmlParser {

    // We don't use namespaces.
    private static final String ns = null;

    private FMIForecasts fmiForecasts;

    private static final String BSWFS_TIME             = "BsWfs:Time";
    private static final String BSWFS_PARAMETER_NAME   = "BsWfs:ParameterName";

    /**
     * Precondition: fmiForecasts must already hold a map, or the first get throws
     * NullPointerException. Its time strings must parse to the same Dates as the base feed's, or
     * nothing matches.
     */
    public FMIForecasts parse(String weatherFeed, FMIForecasts fmiForecasts) throws XmlPullParserException, IOException {

        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(weatherFeed));

        String currentTime = null;
        FMIForecast forecast = null;

        for (int eventType= parser.getEventType(); eventType!=XmlPullParser.END_DOCUMENT ; eventType= parser.next()){

            if (eventType == XmlPullParser.START_TAG) {

                String name = parser.getName();
                String value;

                if (BSWFS_PARAMETER_NAME.equals(name)) {

                    // Same stepping as the base parser: end tag, whitespace and value start tag
                    // are skipped before nextText reads the value.
                    if (parser.next() == XmlPullParser.TEXT) {

                        String parameterName = parser.getText();
                        parser.next();
                        parser.next();
                        parser.next();
                        value = parser.nextText();
                        // forecast is null before the first time element and for any time the base
                        // feed did not contain.
                        if (forecast != null) {
                            forecast.set(parameterName, value);
                        }
                    }

                } else if (BSWFS_TIME.equals(name)) {

                    String newTime = parser.nextText();

                    // Repeats of the same time keep the forecast already looked up and skip the
                    // map lookup.
                    if (!newTime.equals(currentTime)) {
                        currentTime = newTime;
                        forecast = fmiForecasts.get(currentTime);
                    }
                }
            }
        }

        return fmiForecasts;
    }
}
