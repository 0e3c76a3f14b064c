/*
 * Turns a forecast XML string into a YrNoForecast by walking it with an Android pull parser, using
 * nested read methods that mirror the element nesting. parse resets the shared yrNoForecast field
 * and moves to the root tag; readFeed then dispatches each child of weatherdata to a helper that
 * fills the field, and skip consumes unrecognised elements. Every helper is entered on its
 * element's START_TAG and must leave the parser on that element's own END_TAG, because each
 * calling loop stops at the first END_TAG its next() returns. Several helpers require an exact
 * child order and throw XmlPullParserException when the feed differs.
 */
package ie.velvinor.delphinus.weather.rs;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a yr.no forecast XML feed, given as a String, into a YrNoForecast.
 */
public class YrNoForecastXmlParser {

    // We don't use namespaces
    private static final String ns = null;

    /**
     * Result under construction, shared by all read methods; parse replaces it with a fresh
     * instance on every call, so nothing carries over between feeds.
     */
    private YrNoForecast yrNoForecast;

    /**
     * nextTag moves past leading whitespace to the first START_TAG, which readFeed requires to be
     * weatherdata; non-whitespace text before it makes nextTag throw.
     */
    public YrNoForecast parse(String weatherFeed) throws XmlPullParserException, IOException {
        yrNoForecast = new YrNoForecast();
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(weatherFeed));
        parser.nextTag();
        return readFeed(parser);
    }

    private YrNoForecast readFeed(XmlPullParser parser) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, ns, "weatherdata");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("location")) {
                readTimezone(parser, yrNoForecast);
            } else if (name.equals("credit")) {
                readAttribution(parser, yrNoForecast);
            } else if (name.equals("forecast")) {
                readForecast(parser);
            } else if (name.equals("meta")) {
                // meta must hold lastupdate first, then exactly one more element of any name and
                // content, then close; the final require throws if anything else follows.
                parser.require(XmlPullParser.START_TAG, ns, "meta");
                parser.nextTag();
                yrNoForecast.setLastUpdated(readTagText(parser, "lastupdate"));
                parser.nextTag();
                skip(parser); // Skips the tag that follows lastupdate
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, ns, "meta");
            } else {
                skip(parser);
            }
        }
        return yrNoForecast;
    }

    /**
     * Stores the id attribute of a timezone child and skips every other child of location; the
     * nextTag after reading expects timezone to be an empty element and lands on its END_TAG. If
     * several timezone elements appear, the last one wins.
     */
    private void readTimezone(XmlPullParser parser, YrNoForecast yrNoForecast) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "location");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("timezone")) {
                yrNoForecast.setTimezone(parser.getAttributeValue(null, "id"));
                parser.nextTag();
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "location");
    }

    /**
     * Requires credit to contain exactly one empty link element and nothing else; its text and url
     * attributes become the attribution label and target, stored as null when absent.
     */
    private void readAttribution(XmlPullParser parser, YrNoForecast yrNoForecast) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "credit");
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ns, "link");
        yrNoForecast.setAttribution(parser.getAttributeValue(null, "text"));
        yrNoForecast.setAttributionUrl(parser.getAttributeValue(null, "url"));
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, ns, "link");
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, ns, "credit");
    }

    private String readTagText(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, tagName);
        String tagText = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, tagName);
        return tagText;
    }

    // Extracts the text value of the current tag.
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Starts empty so an element with no text yields an empty string: for an empty element
        // next() returns END_TAG directly, already where readTagText expects the parser to be; for
        // text content, nextTag steps from the text to the END_TAG. Example:
        // <lastupdate>X</lastupdate> gives "X", <lastupdate/> gives "".
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Each reader replaces the corresponding list on yrNoForecast, so a repeated text or tabular
     * element keeps only its last occurrence; any other child of forecast is skipped.
     */
    private void readForecast(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "forecast");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the text tag
            if (name.equals("text")) {
                readTextForecast(parser);
            } else if (name.equals("tabular")) {
                readTimes(parser);
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "forecast");
    }

    /**
     * text must open with a location element and contain nothing after it; within location, each
     * time element is scanned for title and body children.
     */
    private void readTextForecast(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "text");
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ns, "location");

        List<YrNoTextForecast> yrNoTextForecasts = new ArrayList<>();
        YrNoTextForecast yrNoTextForecast = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("time")) {
                parser.require(XmlPullParser.START_TAG, ns, "time");
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    // A title starts a new entry and a body completes the most recent one and adds
                    // it to the list, so an entry is kept only once its body is read and a title
                    // with no following body is dropped.
                    if (name.equals("title")) {
                        yrNoTextForecast = new YrNoTextForecast();
                        yrNoTextForecast.setTitle(readTagText(parser, "title"));
                    } else if (name.equals("body")) {
                        yrNoTextForecast.setBody(readTagText(parser, "body"));
                        yrNoTextForecasts.add(yrNoTextForecast);
                    } else {
                        skip(parser);
                    }
                }
                parser.require(XmlPullParser.END_TAG, ns, "time");
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "location");
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, ns, "text");
        // The list is set even when no time entry produced one, giving an empty rather than null
        // text forecast list.
        yrNoForecast.setTextForecasts(yrNoTextForecasts);
    }

    // Parses the time entries of a tabular element, from the yr.no XML schema
    private void readTimes(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Collects one item per time child in feed order and skips other children; the list is
        // stored once the loop reaches the closing tabular tag.
        parser.require(XmlPullParser.START_TAG, ns, "tabular");
        List<YrNoTabularForecastItem> yrNoTabularForecastItems = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("time")) {
                yrNoTabularForecastItems.add(readTime(parser));
            } else {
                skip(parser);
            }
        }
        yrNoForecast.setForecastTable(yrNoTabularForecastItems);
        parser.require(XmlPullParser.END_TAG, ns, "tabular");
    }

    // Parses the contents of a time, from the yr.no XML schema
    private YrNoTabularForecastItem readTime(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Each recognised child is expected to be an empty element whose attributes carry the
        // values, so a single nextTag must land on its END_TAG. Unknown children are skipped and
        // missing ones leave the field unset.
        YrNoTabularForecastItem yrNoTabularForecastItem = new YrNoTabularForecastItem();
        parser.require(XmlPullParser.START_TAG, ns, "time");
        yrNoTabularForecastItem.setFrom(parser.getAttributeValue(null, "from"));
        yrNoTabularForecastItem.setTo(parser.getAttributeValue(null, "to"));
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("symbol")) {
                parser.require(XmlPullParser.START_TAG, ns, "symbol");
                yrNoTabularForecastItem.setSymbolName(parser.getAttributeValue(null, "name"));
                // The var is rewritten into a resource-style name: "mf/" becomes "mf_" and every
                // dot becomes an underscore, e.g. "mf/x.y" becomes "mf_x_y"; the layout later
                // looks this name up as a drawable.
                yrNoTabularForecastItem.setSymbolVar(parser.getAttributeValue(null, "var").replace("mf/", "mf_").replace(".", "_"));
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, ns, "symbol");
            } else if (name.equals("precipitation")) {
                parser.require(XmlPullParser.START_TAG, ns, "precipitation");
                yrNoTabularForecastItem.setRainfall(parser.getAttributeValue(null, "value"));
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, ns, "precipitation");
            } else if (name.equals("windDirection")) {
                parser.require(XmlPullParser.START_TAG, ns, "windDirection");
                yrNoTabularForecastItem.setWindDirection(parser.getAttributeValue(null, "name"));
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, ns, "windDirection");
            } else if (name.equals("windSpeed")) {
                parser.require(XmlPullParser.START_TAG, ns, "windSpeed");
                yrNoTabularForecastItem.setWindSpeed(parser.getAttributeValue(null, "mps"));
                yrNoTabularForecastItem.setWindDescription(parser.getAttributeValue(null, "name"));
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, ns, "windSpeed");
            } else if (name.equals("temperature")) {
                parser.require(XmlPullParser.START_TAG, ns, "temperature");
                yrNoTabularForecastItem.setTemperature(parser.getAttributeValue(null, "value"));
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, ns, "temperature");
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "time");
        return yrNoTabularForecastItem;
    }

    /**
     * Consumes the current element and all its descendants by counting nesting depth, stopping on
     * its matching END_TAG. For <a><b/></a> entered at a: b's start raises depth to 2, b's end
     * lowers it to 1, a's end to 0. Throws IllegalStateException unless called on a START_TAG;
     * text events leave depth unchanged.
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
