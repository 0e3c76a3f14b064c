/*
 * Turns a station observations XML stream into one IEMetObservations. parse() creates a fresh
 * result, sets up a UTF-8 pull parser without namespaces and moves to the root. readFeed takes the
 * time attribute from the observations root and turns each station child into an
 * IEMetObservationStation, named from its name attribute. Temperature, wind speed, humidity,
 * rainfall and pressure go through readStationValue, which joins the value with its unit, while
 * weather text and wind direction are kept as plain text.
 */
package ie.velvinor.delphinus.weather.ie;

import android.util.Xml;

import ie.velvinor.delphinus.weather.AbstractJalmeRiaXmlPullParser;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IEMetObservationsXmlParser extends AbstractJalmeRiaXmlPullParser<IEMetObservations> {
    private static final String OBSERVATIONS = "observations";
    private static final String TIME = "time";
    public static final String STATION = "station";
    public static final String NAME = "name";
    public static final String WEATHER_TEXT = "weather_text";
    public static final String WIND_SPEED = "wind_speed";
    public static final String TEMP = "temp";
    public static final String UNIT = "unit";
    public static final String WIND_DIRECTION = "wind_direction";
    public static final String HUMIDITY = "humidity";
    public static final String RAINFALL = "rainfall";
    public static final String PRESSURE = "pressure";

    private IEMetObservations ieMetObservations;


    @Override
    protected IEMetObservations parse(InputStream in) throws XmlPullParserException, IOException {
        ieMetObservations = new IEMetObservations();
        final XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, "UTF-8");
        parser.nextTag();
        return readFeed(parser);
    }

    private IEMetObservations readFeed(final XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, OBSERVATIONS);
        // Read while the parser still sits on the root start tag; a missing attribute gives null.
        ieMetObservations.setTime(parser.getAttributeValue(null, TIME));
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals(STATION)) {
                readStation(parser);
            } else {
                // Any root child other than station is skipped, so one unknown element does not
                // stop the parse.
                skip(parser);
            }
        }
        return ieMetObservations;
    }

    private void readStation(final XmlPullParser parser) throws IOException, XmlPullParserException {
        IEMetObservationStation ieMetObservationStation = new IEMetObservationStation();
        parser.require(XmlPullParser.START_TAG, ns, STATION);
        // The station name comes from the attribute, not from a child element.
        ieMetObservationStation.setName(parser.getAttributeValue(null, NAME));
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(TEMP)) {
                ieMetObservationStation.setTemp(readStationValue(parser, TEMP));
            } else if (name.equals(WEATHER_TEXT)) {
                ieMetObservationStation.setWeatherText(readTagText(parser, WEATHER_TEXT));
            } else if (name.equals(WIND_SPEED)) {
                ieMetObservationStation.setWindSpeed(readStationValue(parser, WIND_SPEED));
            } else if (name.equals(WIND_DIRECTION)) {
                ieMetObservationStation.setWindDirection(readTagText(parser, WIND_DIRECTION));
            } else if (name.equals(HUMIDITY)) {
                ieMetObservationStation.setHumidity(readStationValue(parser, HUMIDITY));
            } else if (name.equals(RAINFALL)) {
                ieMetObservationStation.setRainfall(readStationValue(parser, RAINFALL));
            } else if (name.equals(PRESSURE)) {
                ieMetObservationStation.setPressure(readStationValue(parser, PRESSURE));
            } else {
                skip(parser);
            }
        }
        // Stations are added in document order once each closes; a station with no recognised
        // children is still added, with only its name set.
        ieMetObservations.addStation(ieMetObservationStation);
    }

    /**
     * Reads a measured value with its unit, for example <temp unit="C"> 12 </temp> gives "12 C".
     * If the unit attribute is missing, the result is the trimmed value followed by " null".
     */
    private String readStationValue(final XmlPullParser parser, final String tag)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, tag);
        // The unit must be read before readText moves the parser off the start tag.
        String unitOfMeasure = parser.getAttributeValue(null, UNIT);
        final String stationValue = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, tag);
        // Only the value text is trimmed; the unit is appended as given, after one space.
        return stationValue.trim() + " " + unitOfMeasure;
    }
}
