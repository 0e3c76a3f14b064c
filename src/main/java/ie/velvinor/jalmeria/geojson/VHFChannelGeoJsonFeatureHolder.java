/*
 * Extends the feature holder with a list of VHF channel entries, each giving a channel, its hours
 * and a mandatory flag as plain strings.
 */
package ie.velvinor.jalmeria.geojson;

import com.google.maps.android.geojson.GeoJsonFeature;

import java.util.ArrayList;
import java.util.List;

public class VHFChannelGeoJsonFeatureHolder extends JalmeRiaGeoJsonFeatureHolder {

    /**
     * A non-static inner class, so each instance must be created through an enclosing holder.
     */
    public class VHFChannelFeature
    {
        private String channel;
        private String hours;
        private String mandatory;

        public VHFChannelFeature(String channel, String hours, String mandatory)
        {
            this.channel = channel;
            this.hours = hours;
            this.mandatory = mandatory;
        }

        public String getChannel() {
            return channel;
        }

        public String getHours() {
            return hours;
        }

        public String getMandatory() {
            return mandatory;
        }
    }

    /**
     * Null until the first entry is added, so the getter returns null for a holder with no
     * channels.
     */
    private List<VHFChannelFeature> vhfChannelFeatureList;

    public VHFChannelGeoJsonFeatureHolder(GeoJsonFeature geoJsonFeature, float distanceFrom) {
        super(geoJsonFeature, distanceFrom);
    }

    public void addVHFChannelFeature(VHFChannelFeature VHFChannelFeature)
    {
        // The list is created on the first add, and later adds append to it in call order.
        if (vhfChannelFeatureList == null)
        {
            vhfChannelFeatureList = new ArrayList<>();
        }

        vhfChannelFeatureList.add(VHFChannelFeature);
    }

    public List<VHFChannelFeature> getVhfChannelFeatureList() {
        return vhfChannelFeatureList;
    }
}
