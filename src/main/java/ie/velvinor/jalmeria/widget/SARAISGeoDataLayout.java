/*
 * Shows a search and rescue vessel from a GeoJSON feature: a picture, the ship name, the formatted
 * position time, the call sign and the MMSI. The picture is found by turning the ship name, or the
 * call sign when the name is empty, into a drawable resource name. If no drawable is found, a
 * placeholder is shown. onFinishInflate must run first, since it looks up the views that
 * layoutGeoData fills.
 */
package ie.velvinor.jalmeria.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.maps.android.geojson.GeoJsonFeature;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.util.DateTimeFormatter;

import jalmeria.R;

public class SARAISGeoDataLayout extends ScrollView implements IJalmeRiaGeoDataLayout {

    /**
     * Both classes list only lowercase accented letters, so they match only after the input has
     * been lowercased.
     */
    private String O_REGEX = "[ôöòóœøōõ]";
    private String A_REGEX = "[àáâæãåā]";

    private ImageView vesselImage;
    private TextView vesselNameTextView;
    private TextView positionTimeTextView;
    private TextView callSignTextView;
    private TextView mmsiTextView;

    public SARAISGeoDataLayout(Context context) {
        super(context);
    }

    public SARAISGeoDataLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SARAISGeoDataLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        vesselImage = (ImageView) findViewById(R.id.vesselImage);
        vesselNameTextView = (TextView) findViewById(R.id.vesselName);
        positionTimeTextView = (TextView) findViewById(R.id.positionTime);
        callSignTextView = (TextView) findViewById(R.id.callSign);
        mmsiTextView = (TextView) findViewById(R.id.mmsi);
    }



    @Override
    public void layoutGeoData(GeoJsonFeature geoJsonFeature) {

        String vesselName = geoJsonFeature.getProperty("shipName");
        // An empty or null ship name falls back to the call sign, and a null result becomes "" so
        // the string operations below do not receive null.
        String imageName = TextUtils.isEmpty(vesselName) ? geoJsonFeature.getProperty("callSign") : vesselName;
        int drawableId = vesselNameToDrawableRes(imageName == null ? "" : imageName);
        vesselImage.setImageResource(drawableId);
        // A lookup that finds no drawable leaves the image empty, and the placeholder is set
        // instead.
        if (vesselImage.getDrawable() == null) {
            vesselImage.setImageResource(R.drawable.no_image_available);
        }
        // The name view gets the raw ship name, not the call-sign fallback used for the image.
        vesselNameTextView.setText(vesselName);

        positionTimeTextView.setText(DateTimeFormatter.formatForSarVesselGeoView(geoJsonFeature.getProperty("positionDateTime")));

        callSignTextView.setText(geoJsonFeature.getProperty("callSign"));

        mmsiTextView.setText(geoJsonFeature.getProperty("mmsi"));

    }


    private int vesselNameToDrawableRes(String vesselName) {
        // Builds a resource name: "Sæbjörg II" is lowercased to "sæbjörg ii", the accented letters
        // become "sabjorg ii", then spaces and hyphens turn into underscores and dots are dropped,
        // giving "sabjorg_ii".
        vesselName = replaceHighAsciiWithLowerAscii(vesselName)
                .replace(" ", "_")
                .replace("-", "_")
                .replace(".", "");


        int resourceId = DelphinusApplication.getResourceIdentifier(vesselName.toLowerCase(), "drawable");
        return resourceId;
    }

    /**
     * Vessel names with special characters in them will not resolve to a drawable.
     * This method will attempt to replace them with characters that will.
     */
    private String replaceHighAsciiWithLowerAscii(String string) {
        // Lowercasing first lets the lowercase-only character classes match letters that were
        // uppercase in the input.
        return string.toLowerCase()
                .replaceAll(O_REGEX, "o")
                .replaceAll(A_REGEX, "a");
    }
}
