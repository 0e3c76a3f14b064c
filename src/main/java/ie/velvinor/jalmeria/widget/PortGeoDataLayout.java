/*
 * Fills a scrollable detail view with the properties of a port given as a GeoJSON feature: name,
 * VHF channel, address, phone, web, email, description and coordinates. onFinishInflate finds the
 * child views and saves their layout text as format patterns, which layoutGeoData later fills with
 * values. Optional fields are hidden first and each is shown again only when its property holds a
 * usable value. Phone, web, email and description are set as spannable text whose underlines are
 * then removed, while channel and address are set as plain formatted text.
 */
package ie.velvinor.jalmeria.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.maps.android.geojson.GeoJsonFeature;
import com.google.maps.android.geojson.GeoJsonPoint;

import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.delphinus.util.SpannableUtils;

import jalmeria.R;

public class PortGeoDataLayout extends ScrollView implements IJalmeRiaGeoDataLayout {

    private TextView nameTextView;
    private TextView channelTextView;
    private TextView addressTextView;
    private TextView coordinatesTextView;
    private TextView phoneTextView;
    private TextView emailTextView;
    private TextView webTextView;
    private TextView descriptionTextView;

    /**
     * Each label is the text the layout gives its view, read once in onFinishInflate and later
     * used as a String.format pattern, so a value appears only where that text holds a specifier
     * such as %s.
     */
    private String channelTextViewLabel;
    private String addressTextViewLabel;
    private String coordinatesTextViewLabel;
    private String phoneTextViewLabel;
    private String emailTextViewLabel;
    private String webTextViewLabel;

    public PortGeoDataLayout(Context context) {
        super(context);
    }

    public PortGeoDataLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PortGeoDataLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Must run before layoutGeoData, which uses these fields. The labels are read here, before any
     * setText, because later reads would return a displayed value instead of the pattern.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        nameTextView = (TextView) findViewById(R.id.name);
        channelTextView = (TextView) findViewById(R.id.channel);
        addressTextView = (TextView) findViewById(R.id.address);
        coordinatesTextView = (TextView) findViewById(R.id.coordinates);
        phoneTextView = (TextView) findViewById(R.id.phone);
        emailTextView = (TextView) findViewById(R.id.email);
        webTextView = (TextView) findViewById(R.id.web);
        descriptionTextView = (TextView) findViewById(R.id.description);

        channelTextViewLabel = channelTextView.getText().toString();
        addressTextViewLabel = addressTextView.getText().toString();
        coordinatesTextViewLabel = coordinatesTextView.getText().toString();
        phoneTextViewLabel = phoneTextView.getText().toString();
        emailTextViewLabel = emailTextView.getText().toString();
        webTextViewLabel = webTextView.getText().toString();
    }


    /**
     * Layout {@link GeoJsonFeature} data to related UI views
     *
     * @param geoJsonFeature  {@link GeoJsonFeature} with data to be displayed in UI.
     */
    @Override
    public void layoutGeoData(GeoJsonFeature geoJsonFeature) {

        // The name is always set, even when the property is null, and unlike the optional fields
        // its visibility is never changed.
        nameTextView.setText(geoJsonFeature.getProperty("name"));

        // Hides the optional fields so each setValueIfAvailable call below decides again whether
        // its field shows, rather than keeping state from the previously shown port.
        resetGeoView();

        setValueIfAvailable(geoJsonFeature, channelTextView, "vhfChannel", false, channelTextViewLabel);
        setValueIfAvailable(geoJsonFeature, addressTextView, "address", false, addressTextViewLabel);
        // The true flag routes phone, web, email and description through
        // applyForegroundSpanColorTo; description passes a null pattern, so its text is shown as
        // given.
        setValueIfAvailable(geoJsonFeature, phoneTextView, "phone", true, phoneTextViewLabel);
        setValueIfAvailable(geoJsonFeature, webTextView, "web", true, webTextViewLabel);
        setValueIfAvailable(geoJsonFeature, emailTextView, "email", true, emailTextViewLabel);
        setValueIfAvailable(geoJsonFeature, descriptionTextView, "description", true, null);

        // Coordinates are always shown and the feature must have Point geometry for this cast to
        // succeed.
        GeoJsonPoint point = (GeoJsonPoint) geoJsonFeature.getGeometry();

        coordinatesTextView.setText(String.format(coordinatesTextViewLabel,
                MapHelper.decimalToDMS(point.getCoordinates().latitude, true) + ", " +
                        MapHelper.decimalToDMS(point.getCoordinates().longitude, false)
        ));
    }

    /**
     * Hide the optional property TextViews
     */
    private void resetGeoView() {
        channelTextView.setVisibility(GONE);
        addressTextView.setVisibility(GONE);
        phoneTextView.setVisibility(GONE);
        webTextView.setVisibility(GONE);
        emailTextView.setVisibility(GONE);
    }

    /**
     * If the value for a {@link GeoJsonFeature} property exists, set the value in the {@link TextView}
     * and make visible.
     *
     * @param geoJsonFeature     {@link GeoJsonFeature} containing properties data.
     * @param textView           {@link TextView} to set and display property value in UI.
     * @param featurePropertyName  String to identify the Feature property whose value will be checked.
     * @param applySpanForeground  Flag to indicate whether the text should be set as a link without underlines.
     * @param stringFormat       Format to apply the String to before setting textView value.
     */
    private void setValueIfAvailable(GeoJsonFeature geoJsonFeature, TextView textView,
                                     String featurePropertyName, boolean applySpanForeground, String stringFormat) {

        String geoJsonPropertyValue = geoJsonFeature.getProperty(featurePropertyName);
        // A value is treated as absent when it is null, empty, the literal text "null" or only
        // whitespace; in each of those cases the view is hidden.
        if (!TextUtils.isEmpty(geoJsonPropertyValue) && geoJsonPropertyValue.equals("null") == false &&
                geoJsonPropertyValue.trim().length() != 0) {
            textView.setVisibility(VISIBLE);

            // Link values (phone, web, email)
            if (applySpanForeground) {
                applyForegroundSpanColorTo(geoJsonFeature, textView, featurePropertyName, stringFormat);
            } else
            {
                geoJsonPropertyValue = geoJsonPropertyValue.toString();

                // Channel numbers may arrive with a trailing ".0": "16.0" becomes "16", while
                // "0.0" becomes "0", which hides the view as no channel.
                if ("vhfChannel".equals(featurePropertyName)) {
                    geoJsonPropertyValue = geoJsonPropertyValue.replace(".0", "");
                    if ("0".equals(geoJsonPropertyValue))
                    {
                        textView.setVisibility(GONE);
                        return;
                    }
                }

                // With a pattern such as a label "Address: %s", the value is put in place of the
                // specifier before display.
                if (stringFormat != null) {
                    geoJsonPropertyValue = String.format(stringFormat, geoJsonPropertyValue);
                }
                textView.setText(geoJsonPropertyValue);
            }
        } else {
            textView.setVisibility(GONE);
        }
    }

    /**
     * Setting the text with BufferType.SPANNABLE makes getText return a Spannable, which the cast
     * at the end relies on; the text, formatted when a pattern is given, is then passed to
     * SpannableUtils.removeUnderlines. No channel handling applies on this path.
     */
    private void applyForegroundSpanColorTo(GeoJsonFeature geoJsonFeature, TextView textView, String propertyName, String stringFormat) {
        String text = geoJsonFeature.getProperty(propertyName);

        if (stringFormat != null) {
            textView.setText(String.format(stringFormat, text), TextView.BufferType.SPANNABLE);
        } else {
            textView.setText(text, TextView.BufferType.SPANNABLE);
        }
        SpannableUtils.removeUnderlines((Spannable) textView.getText());
    }
}
