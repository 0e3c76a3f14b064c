/*
 * Turns a JSON array of position records into a GeoJSON FeatureCollection. Each record must carry
 * latitude, longitude and dateTime, and each becomes one Point feature, in input order, whose
 * properties tag it as flagAlpha and copy the date time. Any JSON error, including a missing or
 * non-numeric field, is logged and rethrown as GeneralException, so callers never receive a
 * partial collection.
 */
package ie.velvinor.delphinus.util;

import android.util.Log;

import ie.velvinor.delphinus.domain.GeneralException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    public static JSONObject convertToGeoJSON(JSONArray flagAlphaObjectArray) throws GeneralException {
        JSONArray featuresArray = new JSONArray();
        JSONObject flagAlphaFullDataObject = new JSONObject();

        try {
            flagAlphaFullDataObject.put("type", "FeatureCollection");

            // An empty input array yields a collection whose features list is empty.
            for (int i = 0; i < flagAlphaObjectArray.length(); i++){
                JSONArray coordinatesArray = new JSONArray();
                JSONObject flagAlphaPropertiesObject = new JSONObject();
                JSONObject flagAlphaFeaturesObject = new JSONObject();
                JSONObject flagAlphaGeometryObject = new JSONObject();

                JSONObject flagAlphaSimpleObject = flagAlphaObjectArray.getJSONObject(i);

                Double latitude = flagAlphaSimpleObject.getDouble("latitude");
                Double longitude = flagAlphaSimpleObject.getDouble("longitude");
                // GeoJSON orders coordinates longitude first, so a record with latitude 53.3 and
                // longitude -6.2 becomes [-6.2, 53.3].
                coordinatesArray.put(longitude);
                coordinatesArray.put(latitude);

                String dateTime = flagAlphaSimpleObject.getString("dateTime");

                flagAlphaFeaturesObject.put("type", "Feature");

                flagAlphaPropertiesObject.put("featureName", "flagAlpha");
                flagAlphaPropertiesObject.put("datetime", dateTime);

                flagAlphaGeometryObject.put("type", "Point");
                flagAlphaGeometryObject.put("coordinates", coordinatesArray);

                flagAlphaFeaturesObject.put("properties", flagAlphaPropertiesObject);
                flagAlphaFeaturesObject.put("geometry", flagAlphaGeometryObject);

                featuresArray.put(flagAlphaFeaturesObject);

            }
            flagAlphaFullDataObject.put("features", featuresArray);
        } catch (JSONException e) {
            Log.e("Flag Alpha JSON String", "unexpected JSON exception", e);
            e.printStackTrace();
            // The cause is carried only as text inside the message.
            throw new GeneralException("Flag Alpha JSON Exception \n" + e);
        }

        return flagAlphaFullDataObject;
    }
}
