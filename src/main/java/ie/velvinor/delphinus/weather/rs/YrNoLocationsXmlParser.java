/*
 * Builds a YrNoLocations from a locations XML string using an Android pull parser. parse resets
 * the shared yrNoLocations field and moves to the root tag; readFeed requires it to be locations
 * and hands each location child to readLocation, which appends one entry per element in document
 * order, while skip discards any other child together with its subtree.
 */
package ie.velvinor.delphinus.weather.rs;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a yr.no locations XML feed, given as a String, into YrNoLocations.
 */
public class YrNoLocationsXmlParser {

    // We don't use namespaces
    private static final String ns = null;

    private YrNoLocations yrNoLocations;

    public YrNoLocations parse(String weatherFeed) throws XmlPullParserException, IOException {
        yrNoLocations = new YrNoLocations();
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(weatherFeed));
        parser.nextTag();
        return readFeed(parser);
    }

    /**
     * Returns once the loop reaches the END_TAG of locations; a feed with no location children
     * yields an object whose list is still null.
     */
    private YrNoLocations readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, ns, "locations");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("location")) {
                readLocation(parser);
            } else {
                skip(parser);
            }
        }
        return yrNoLocations;
    }

    /**
     * Accepts only a location whose sole child is an empty translation element: nextTag must land
     * on translation's START_TAG, then its END_TAG, then location's END_TAG, and any other
     * structure throws. Attributes absent from the feed are stored as null.
     */
    private void readLocation(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "location");
        YrNoLocation yrNoLocation = new YrNoLocation();
        yrNoLocation.setGeoBase(parser.getAttributeValue(null, "geobase"));
        yrNoLocation.setGeoBaseId(parser.getAttributeValue(null, "geobaseid"));
        yrNoLocation.setPrio(parser.getAttributeValue(null, "prio"));
        yrNoLocation.setD(parser.getAttributeValue(null, "d"));
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ns, "translation");
        YrNoTranslation yrNoTranslation = new YrNoTranslation();
        yrNoTranslation.setLang(parser.getAttributeValue(null, "lang"));
        yrNoTranslation.setName(parser.getAttributeValue(null, "name"));
        yrNoTranslation.setType(parser.getAttributeValue(null, "type"));
        yrNoTranslation.setPath(parser.getAttributeValue(null, "path"));
        yrNoLocation.setTranslation(yrNoTranslation);
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, ns, "translation");
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, ns, "location");
        yrNoLocations.addLocation(yrNoLocation);
    }

    /**
     * Same depth counting as in the forecast parser: returns on the END_TAG that matches the
     * current START_TAG.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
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
