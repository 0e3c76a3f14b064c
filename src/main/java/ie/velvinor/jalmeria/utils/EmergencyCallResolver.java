/*
 * Picks the emergency and assistance call details to show for a position by testing it against
 * zones configured in app resources. Roaming country codes come from a string array and are tried
 * in order. The code "knrm" is first matched against GeoJSON features in a raw resource. Each code
 * is then matched against numbered polygon strings until one contains the point. The first
 * matching zone name becomes the prefix of the string resource names read into an
 * EmergencyCallDetails object. When nothing matches, or no position is given, the prefix is the
 * home country code plus "_default".
 */
package ie.velvinor.jalmeria.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.Geometry;
import com.cocoahero.android.geojson.MultiPolygon;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.jalmeria.model.EmergencyCallDetails;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import jalmeria.R;

public class EmergencyCallResolver {

    private final static String TAG = "EmergencyCallResolver";

    /**
     * Shared instance, created lazily by the first getInstance call without locking; later calls
     * return it and ignore their context argument.
     */
    private static EmergencyCallResolver instance;
    /**
     * Context given at construction and used to load the country settings; resolveForLocation
     * reads resources through the application context instead.
     */
    private final Context context;

    /**
     * Country codes in the order they are tested; the first code with a matching zone wins, so
     * this order sets priority where zones overlap.
     */
    private String[] roamingCountries;
    /**
     * Prefix of the fallback zone, used as homeCountry + "_default".
     */
    private String homeCountry;

    public static EmergencyCallResolver getInstance(Context context){

        if(instance == null) {
            instance = new EmergencyCallResolver(context);
        }

        return instance;
    }

    private EmergencyCallResolver(Context context){
        this.context = context;
        initializeResources(context);
    }

    private void initializeResources(Context context){
        //initialize roaming countries
        roamingCountries = context.getResources().getStringArray(R.array.roamingCountries);
        homeCountry = context.getResources().getString(R.string.homeCountry);
    }

    public EmergencyCallDetails resolveForLocation(LatLng latLng){

        final Context context = DelphinusApplication.getContext();

        EmergencyCallDetails emergencyCallDetails = null;

        final Resources resources = context.getResources();

        // With a null position the loop is skipped and the home default is used, which is how
        // resolveWithoutLocation works.
        if(latLng != null) {

            //check to see if we are in any of type zones that might be in an emergency situation

            for (int i = 0; i < roamingCountries.length; i++) {
                final String countryCode = roamingCountries[i];

                String emergencyCallZone = null;
                boolean inZone = false;


                //handle knrm zones
                if ("knrm".equals(countryCode)) {

                    // A matching feature names the zone by its "type" property, so type "x" gives
                    // "knrm_x"; a JSONException while reading it leaves inZone false, so the
                    // numbered zones are still tried.
                    final Feature feature = process(latLng, context, countryCode);
                    if (feature != null) {
                        try {
                            emergencyCallZone = countryCode + "_" + feature.getProperties().get("type");
                            inZone = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The pre-increment below makes the first name tried countryCode + "_zone_1".
                int zoneCounter = 0;

                //handle country zones
                while (!inZone) {

                    final String resourceName = countryCode + "_zone_" + (++zoneCounter);
                    final int resourceId = getResourceIdentifier(resourceName, context, resources);
                    if(resourceId == 0){
                        break;
                    }

                    final String zone = resources.getString(resourceId);
                    // The assignment inside the test sets inZone to the geodesic containment
                    // result, so a miss moves on to the next number and a hit ends the loop.
                    if ((inZone = PolyUtil.containsLocation(latLng, polygonToLatLngList(zone), true))) {
                        emergencyCallZone = resourceName;
                    }
                }

                // Stops at the first country with a match, so later countries are not checked.
                if (inZone) {
                    emergencyCallDetails = populateEmergencyCallDetails(emergencyCallZone, context);
                    break;
                }
            }
        }

        //If all else fails, use the code for the country's home zone
        if(emergencyCallDetails == null){

            // A homeCountry of "xx" reads keys starting "xx_default_", such as
            // xx_default_emergencycall_number, so those resources must exist.
            final String emergencyCallZone = homeCountry + "_default";
            emergencyCallDetails = populateEmergencyCallDetails(emergencyCallZone, context);
        }

        return emergencyCallDetails;
    }

    /**
     * Same as resolveForLocation(null), so it always yields the home country default details.
     */
    public EmergencyCallDetails resolveWithoutLocation(){
        return this.resolveForLocation(null);
    }

    /**
     * Populates all details from resources based on the emergencycallzone
     */
    private static EmergencyCallDetails populateEmergencyCallDetails(String emergencyCallZone, Context context){

        final Resources resources = context.getResources();
        final EmergencyCallDetails emergencyCallDetails = new EmergencyCallDetails();

        // Each key is the zone name plus a suffix. A missing key resolves to identifier 0, and
        // getString then throws Resources.NotFoundException, so every required key must exist for
        // every zone that can match.
        emergencyCallDetails.setEmergencyCallTitle(resources.getString(
                    getResourceIdentifier(emergencyCallZone + "_emergencycall_title", context, resources)));

        emergencyCallDetails.setEmergencyCallMessage(resources.getString(
                    getResourceIdentifier(emergencyCallZone + "_emergencycall_message", context, resources)));

        emergencyCallDetails.setEmergencyCallNumber(resources.getString(
                    getResourceIdentifier(emergencyCallZone + "_emergencycall_number", context, resources)));

        // The secondary number is optional: identifier 0 skips the whole secondary block, but once
        // the number exists its title and message are required too.
        final int secondaryEmergencyCallResourceId = getResourceIdentifier(emergencyCallZone + "_secondary_emergencycall_number", context, resources);
        if(secondaryEmergencyCallResourceId != 0){
            emergencyCallDetails.setSecondaryEmergencyCallTitle(resources.getString(
                        getResourceIdentifier(emergencyCallZone + "_secondary_emergencycall_title", context, resources)));

            emergencyCallDetails.setSecondaryEmergencyCallMessage(resources.getString(
                        getResourceIdentifier(emergencyCallZone + "_secondary_emergencycall_message", context, resources)));

            emergencyCallDetails.setSecondaryEmergencyCallNumber(resources.getString(
                        getResourceIdentifier(emergencyCallZone + "_secondary_emergencycall_number", context, resources)));
        }

        emergencyCallDetails.setAssistanceCallTitle(resources.getString(
                getResourceIdentifier(emergencyCallZone + "_assistance_title", context, resources)));

        emergencyCallDetails.setAssistanceCallMessage(resources.getString(
                getResourceIdentifier(emergencyCallZone + "_assistance_message", context, resources)));

        emergencyCallDetails.setAssistanceCallNumber(resources.getString(
                getResourceIdentifier(emergencyCallZone + "_assistance_number", context, resources)));

        return emergencyCallDetails;
    }

    private Feature process(LatLng latLng, Context context, String countryCode){

        Feature result = null;

        //retrieve the zone data from the resources
        final int resourceID = context.getResources().getIdentifier(countryCode + "_zones", "raw", context.getPackageName());

        try {

            // With no raw resource named countryCode + "_zones" the method returns null without
            // reading anything.
            if(resourceID != 0){

                final InputStream zoneStream = context.getResources().openRawResource(resourceID);
                FeatureCollection featureCollection;
                try {
                    // The cast assumes the top-level GeoJSON object is a FeatureCollection; the
                    // finally block closes the stream whether or not parsing succeeds.
                    featureCollection = (FeatureCollection)GeoJSON.parse(zoneStream);
                } finally {
                    zoneStream.close();
                }

                // Only the search is timed, not the parsing; the duration is logged at debug
                // level.
                final long startTime = System.currentTimeMillis();

                final List<Feature> features = featureCollection.getFeatures();
                Geometry geometry = null;

                // Not reset per feature, but it is always false when a new feature starts, because
                // a true value breaks out below; features with other geometry types are passed
                // over with it still false.
                boolean inZone = false;

                for(int i=0; i< features.size(); i++) {

                    final Feature feature = features.get(i);
                    geometry = feature.getGeometry();

                    if (geometry instanceof Polygon) {
                        Polygon polygon  = (Polygon)geometry;
                        inZone = processPolygon(latLng, polygon);

                    } else if (geometry instanceof MultiPolygon) {

                        MultiPolygon multiPolygon = (MultiPolygon)geometry;

                        final List<Polygon> polygons = multiPolygon.getPolygons();
                        // A MultiPolygon matches if any one of its polygons contains the point.
                        for(int j=0; j<polygons.size(); j++){
                            final Polygon polygon = polygons.get(j);
                            inZone = processPolygon(latLng, polygon);
                            if(inZone){
                                break;
                            }
                        }
                    }

                    // Features are tested in file order, so the first containing feature wins
                    // where features overlap.
                    if(inZone){
                        result = feature;
                        break;
                    }

                }

                final long endTime = System.currentTimeMillis();
                Log.d(TAG, "Time taken to process location: " + (endTime-startTime) + ". Match found " + (result != null));
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Null covers a missing resource, no containing feature, and IO or JSON errors, which are
        // printed and not rethrown.
        return result;
    }

    /**
     * Applies GeoJSON ring rules: ring 0 is the outer boundary and must contain the point, and
     * later rings are holes that must not. Containment is compared with (j == 0). Being outside
     * the outer ring gives false == true, which is false. Being inside a hole gives true == false,
     * also false. Either result stops the scan, and a polygon with no rings returns false.
     */
    private boolean processPolygon(LatLng latLng, Polygon polygon){

        boolean inPolygon = false;

        List<Ring> rings = polygon.getRings();

        for(int j=0; j<rings.size(); j++){

            Ring ring = rings.get(j);
            List<Position> positions = ring.getPositions();

            inPolygon = polygonContainsLocation(latLng, toLatLngs(positions)) == (j == 0);
            if(!inPolygon){
                break;
            }

        }

        return inPolygon;
    }

    /**
     * Builds each LatLng from the position's named latitude and longitude getters, so no axis swap
     * is needed here.
     */
    private List<LatLng> toLatLngs(List<Position> positions){

        List<LatLng> latLngPositions = new ArrayList<>(positions.size());

        for(int i=0; i<positions.size(); i++){

            Position position = positions.get(i);
            latLngPositions.add(new LatLng(position.getLatitude(), position.getLongitude()));
        }

        return latLngPositions;
    }

    /**
     * Indicates if the location is within the supplied polygon area
     */
    private boolean polygonContainsLocation(LatLng point, List<LatLng> polygon){
       // The true flag selects geodesic edges rather than rhumb lines, as the numbered string
       // zones also use.
       return PolyUtil.containsLocation(point, polygon, true);
    }


    /**
     * Looks up a string resource by name in the app package; it returns 0 when no such resource
     * exists, which callers treat as not found.
     */
    private static int getResourceIdentifier(String resourceName, Context context, Resources resources){
        return resources.getIdentifier(resourceName, "string", context.getPackageName());
    }

    /**
     * Parses space-separated coordinate pairs: "-6.2,53.3 -6.1,53.4" gives LatLng(53.3,-6.2) and
     * LatLng(53.4,-6.1). A doubled space yields an empty token with no second element, which
     * throws ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
     */
    static List<LatLng> polygonToLatLngList(String polygonAsString){

        String[] latLngPairs = polygonAsString.split(" ");
        final List<LatLng> latLngs = new ArrayList<>();

        for(int i=0; i<latLngPairs.length; i++){

            // each pair is "longitude,latitude"
            String pointSplit[] = latLngPairs[i].split(",");
            latLngs.add(new LatLng(Double.parseDouble(pointSplit[1]), Double.parseDouble(pointSplit[0])));
        }

        return latLngs;
    }
}
