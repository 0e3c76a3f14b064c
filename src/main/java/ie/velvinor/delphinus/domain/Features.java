/*
 * Holds the app's features as mapped by Gson, with one nullable Feature per known key;
 * @SerializedName ties the snake_case keys to fields. list() walks the declared fields by
 * reflection, keeps the non-null Feature values and sorts them by order. activeFeatureCount and
 * getSingleLaunchActivity both work from that list. getSingleLaunchActivity turns the sailing or
 * performance feature name into the activity class to start.
 */
package ie.velvinor.delphinus.domain;

import com.google.gson.annotations.SerializedName;

import ie.velvinor.delphinus.activity.PerformanceModeActivity;
import ie.velvinor.delphinus.activity.TripCreationActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Features {

    /**
     * A null field means the feature was absent, and list() leaves it out.
     */
    private Feature sailing;
    private Feature performance;
    private Feature logging;
    /**
     * Gson reads this field from the ext_web_link key. The other annotated fields follow the same
     * pattern, and unannotated fields use their own names.
     */
    @SerializedName("ext_web_link")
    private Feature extWebLink;
    @SerializedName("sms_donate")
    private Feature smsDonate;
    private Feature weather;
    @SerializedName("emergency_call")
    private Feature emergencyCall;
    @SerializedName("trip_history")
    private Feature tripHistory;
    private Feature checklist;
    @SerializedName("busy_waterways")
    private Feature busyWaterways;
    @SerializedName("enc_data")
    private Feature encData;
    private Feature explorer;
    @SerializedName("help_each_other")
    private Feature helpEachOther;
    @SerializedName("lifeboat_stations")
    private Feature lifeboatStations;
    @SerializedName("message_centre")
    private Feature messageCentre;
    @SerializedName("nearby_information")
    private Feature nearbyInformation;
    @SerializedName("port_information")
    private Feature portInformation;
    @SerializedName("safety_information")
    private Feature safetyInformation;
    @SerializedName("vhf_channels")
    private Feature vhfChannels;

    public Feature getSailing() {
        return sailing;
    }

    public void setSailing(Feature sailing) {
        this.sailing = sailing;
    }

    public Feature getPerformance() {
        return performance;
    }

    public void setPerformance(Feature performance) {
        this.performance = performance;
    }

    public Feature getLogging() {
        return logging;
    }

    public void setLogging(Feature logging) {
        this.logging = logging;
    }

    public Feature getExtWebLink() {
        return extWebLink;
    }

    public void setExtWebLink(Feature extWebLink) {
        this.extWebLink = extWebLink;
    }

    public Feature getSmsDonate() {
        return smsDonate;
    }

    public void setSmsDonate(Feature smsDonate) {
        this.smsDonate = smsDonate;
    }

    public Feature getWeather() {
        return weather;
    }

    public void setWeather(Feature weather) {
        this.weather = weather;
    }

    public Feature getEmergencyCall() {
        return emergencyCall;
    }

    public void setEmergencyCall(Feature emergencyCall) {
        this.emergencyCall = emergencyCall;
    }

    public Feature getTripHistory() {
        return tripHistory;
    }

    public void setTripHistory(Feature tripHistory) {
        this.tripHistory = tripHistory;
    }

    public Feature getChecklist() {
        return checklist;
    }

    public void setChecklist(Feature checklist) {
        this.checklist = checklist;
    }

    public Feature getBusyWaterways() {
        return busyWaterways;
    }

    public void setBusyWaterways(Feature busyWaterways) {
        this.busyWaterways = busyWaterways;
    }

    public Feature getEncData() {
        return encData;
    }

    public void setEncData(Feature encData) {
        this.encData = encData;
    }

    public Feature getExplorer() {
        return explorer;
    }

    public void setExplorer(Feature explorer) {
        this.explorer = explorer;
    }

    public Feature getHelpEachOther() {
        return helpEachOther;
    }

    public void setHelpEachOther(Feature helpEachOther) {
        this.helpEachOther = helpEachOther;
    }

    public Feature getLifeboatStations() {
        return lifeboatStations;
    }

    public void setLifeboatStations(Feature lifeboatStations) {
        this.lifeboatStations = lifeboatStations;
    }

    public Feature getMessageCentre() {
        return messageCentre;
    }

    public void setMessageCentre(Feature messageCentre) {
        this.messageCentre = messageCentre;
    }

    public Feature getNearbyInformation() {
        return nearbyInformation;
    }

    public void setNearbyInformation(Feature nearbyInformation) {
        this.nearbyInformation = nearbyInformation;
    }

    public Feature getPortInformation() {
        return portInformation;
    }

    public void setPortInformation(Feature portInformation) {
        this.portInformation = portInformation;
    }

    public Feature getSafetyInformation() {
        return safetyInformation;
    }

    public void setSafetyInformation(Feature safetyInformation) {
        this.safetyInformation = safetyInformation;
    }

    public Feature getVhfChannels() {
        return vhfChannels;
    }

    public void setVhfChannels(Feature vhfChannels) {
        this.vhfChannels = vhfChannels;
    }

    /**
     * Runs reflection and sorting on every call and returns a new list each time, so changing the
     * result does not affect this object.
     */
    public List<Feature> list() {
        List<Feature> activeFeatures = new ArrayList<>();

        // Collect every non-null Feature field, then sort them by their order
        Field[] fields = this.getClass().getDeclaredFields();
        // Fields of any other type are skipped by the instanceof check below. Private fields
        // declared by Features itself can be read from inside the class without setAccessible.
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];

            try {
                Object featureValue = field.get(this);
                if (featureValue != null && (featureValue instanceof Feature)) {
                    activeFeatures.add((Feature) featureValue);
                }

            } catch (IllegalAccessException e) {
                // A field that cannot be read is printed and skipped, and the list is built from
                // the rest.
                e.printStackTrace();
            }
        }

        // Sorts ascending by order. Collections.sort is stable, so features with equal order keep
        // the order getDeclaredFields returned, which Java does not fix.
        Collections.sort(activeFeatures, new Comparator<Feature>() {
            @Override
            public int compare(Feature lhs, Feature rhs) {
                return Integer.valueOf(lhs.getOrder()).compareTo(rhs.getOrder());
            }
        });

        return activeFeatures;
    }

    /**
     * Counts the non-null features by building and sorting the full list.
     */
    public int activeFeatureCount() {
        return list().size();
    }

    /**
     * Returns null when neither feature name appears in the list.
     */
    public Class getSingleLaunchActivity() {
        List<Feature> features = list();

        Class launchClazz = null;

        // The loop does not stop at a match, so when both features are present, the one later in
        // the sorted list, with the higher order, decides the class.
        for (int i = 0; i < features.size(); i++) {
            Feature feature = features.get(i);
            // Calls equals on getName(), so a feature with a null name throws here.
            if (feature.getName().equals("jalmeria.FEATURE_SAILING")) {
                launchClazz = TripCreationActivity.class;
            } else if (feature.getName().equals("jalmeria.FEATURE_PERFORMANCE")) {
                launchClazz = PerformanceModeActivity.class;
            }
        }

        return launchClazz;
    }
}
