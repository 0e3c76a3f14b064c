/*
 * Custom Android view that inflates its own layout and renders a YrNoWeatherData into it. Each
 * constructor calls init, which inflates the layout into this view and caches its child views and
 * format strings; render then fills the heading, last-update line, text forecast, per-date
 * forecast blocks and attribution link, and finally makes the view visible. Forecast rows are
 * built from two inflated templates, a block per date and an item per row, with dates formatted
 * through DateTimeFormatter using the forecast's timezone.
 */
package ie.velvinor.delphinus.weather.rs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.util.List;

import jalmeria.R;

public class YrNoWeatherLayout extends RelativeLayout {
    private LayoutInflater layoutInflater;
    private TextView heading;
    private TextView lastUpdated;
    private String lastUpdatedPlaceholder;
    private TextView attribution;
    private TextView textForecast;

    private String yrNoWindDescriptionPlaceholder;

    private LinearLayout forecastContainer;

    public YrNoWeatherLayout(Context context) {
        super(context);
        init();
    }

    public YrNoWeatherLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public YrNoWeatherLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.yrno_weather_layout, this, true);
        heading = (TextView) findViewById(R.id.heading);
        forecastContainer = (LinearLayout) findViewById(R.id.forecastContainer);
        lastUpdated = (TextView) findViewById(R.id.lastUpdated);
        // The inflated text is kept as a format template before render overwrites the view, so
        // each later render still formats from the original template.
        lastUpdatedPlaceholder = lastUpdated.getText().toString();
        attribution = (TextView) findViewById(R.id.attribution);
        yrNoWindDescriptionPlaceholder = getContext().getString(R.string.yrNowindDescriptionPlaceholder);
        textForecast = (TextView) findViewById(R.id.textForecast);
    }

    /**
     * Clears previous blocks first so calling render again replaces rather than appends. Requires
     * the locations list to be non-empty, since its first entry supplies the heading, and expects
     * the forecast to carry a forecast table.
     */
    public void render(final YrNoWeatherData yrNoWeatherData) {
        forecastContainer.removeAllViews();
        YrNoLocation yrNoLocation = yrNoWeatherData.getYrNoLocations().getLocations().get(0);
        heading.setText(yrNoLocation.getTranslation().getName());
        lastUpdated.setText(String.format(lastUpdatedPlaceholder, DateTimeFormatter.yrNoDateToRSWeatherDate(yrNoWeatherData.getYrNoForecast().getLastUpdated(), yrNoWeatherData.getYrNoForecast().getTimezone())));
        setTextForecast(yrNoWeatherData.getYrNoForecast().getTextForecasts());
        List<YrNoTabularForecastItem> yrNoTabularForecastItems = yrNoWeatherData.getYrNoForecast().getForecastTable();
        String forecastBlockDate = null;
        LinearLayout blockContainerLayout = null;
        // Groups the forecast items into one block per date
        for (int i = 0; i < yrNoTabularForecastItems.size(); i++) {
            YrNoTabularForecastItem yrNoTabularForecastItem = yrNoTabularForecastItems.get(i);
            // Seeds the date from the first item so the comparison below never calls equals on
            // null.
            if (forecastBlockDate == null) {
                forecastBlockDate = DateTimeFormatter.yrNoDateToRSWeatherBlockDate(yrNoTabularForecastItem.getFrom(), yrNoWeatherData.getYrNoForecast().getTimezone());
            }
            // A new block starts for the first item or whenever the item's block date differs from
            // the current one, and the finished block is attached only then. Example with dates A,
            // A, B: the first item opens block A, the second joins it, the third attaches A and
            // opens B, and the last-index check attaches B; an empty table adds nothing.
            if (!forecastBlockDate.equals(DateTimeFormatter.yrNoDateToRSWeatherBlockDate(yrNoTabularForecastItem.getFrom(), yrNoWeatherData.getYrNoForecast().getTimezone())) || blockContainerLayout == null) {
                forecastBlockDate = DateTimeFormatter.yrNoDateToRSWeatherBlockDate(yrNoTabularForecastItem.getFrom(), yrNoWeatherData.getYrNoForecast().getTimezone());
                if (blockContainerLayout != null) {
                    forecastContainer.addView(blockContainerLayout);
                }
                blockContainerLayout = addNewPeriodBlockToForecastContainer(yrNoTabularForecastItem, yrNoWeatherData.getYrNoForecast().getTimezone());
            }
            blockContainerLayout.addView(addNewBlockPeriodItem(yrNoTabularForecastItem, yrNoWeatherData.getYrNoForecast().getTimezone()));
            if (i == yrNoTabularForecastItems.size() - 1) {
                forecastContainer.addView(blockContainerLayout);
            }
        }

        // The credit is underlined through HTML, and a click opens the attribution URL, read from
        // the captured data at click time, in an external viewer.
        attribution.setText(Html.fromHtml("<u>" + yrNoWeatherData.getYrNoForecast().getAttribution() + "</u>"));
        attribution.setTextColor(ContextCompat.getColor(DelphinusApplication.getContext(), R.color.jalmeria_blue));
        attribution.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(yrNoWeatherData.getYrNoForecast().getAttributionUrl()));
                // NEW_TASK is required because the activity is started from the application
                // context rather than from an Activity.
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                DelphinusApplication.getContext().startActivity(browserIntent);
            }
        });
        show();
    }

    private LinearLayout addNewBlockPeriodItem(YrNoTabularForecastItem yrNoTabularForecastItem, String timezone) {
        // Inflated without a parent so the caller decides where it goes; render appends it to the
        // current date block.
        LinearLayout forecastItemLayout = (LinearLayout) layoutInflater.inflate(R.layout.yrno_forecast_block_item, null, false);
        TextView period = (TextView) forecastItemLayout.findViewById(R.id.period);
        period.setText(DateTimeFormatter.yrNoFromToDateToString(yrNoTabularForecastItem.getFrom(), yrNoTabularForecastItem.getTo(), timezone));
        TextView temperature = (TextView) forecastItemLayout.findViewById(R.id.temperature);
        temperature.setText(yrNoTabularForecastItem.getTemperature() + "\u00b0C");
        TextView cloudDescription = (TextView) forecastItemLayout.findViewById(R.id.cloud);
        cloudDescription.setText(yrNoTabularForecastItem.getSymbolName());
        TextView rainfall = (TextView) forecastItemLayout.findViewById(R.id.rainfall);
        rainfall.setText(yrNoTabularForecastItem.getRainfall() + "mm");
        TextView windDescription = (TextView) forecastItemLayout.findViewById(R.id.windDescription);
        // The wind template receives description, speed and direction in that order.
        windDescription.setText(String.format(yrNoWindDescriptionPlaceholder, yrNoTabularForecastItem.getWindDescription(), yrNoTabularForecastItem.getWindSpeed(), yrNoTabularForecastItem.getWindDirection()));
        // Symbol names not starting with mf get a yrno_ prefix before the drawable lookup, e.g.
        // "04" becomes "yrno_04" while "mf_x_y" is used as is; a result of 0 leaves the template's
        // image untouched.
        int symbolResource = DelphinusApplication.getResourceIdentifier(!yrNoTabularForecastItem.getSymbolVar().startsWith("mf") ? "yrno_" + yrNoTabularForecastItem.getSymbolVar() : yrNoTabularForecastItem.getSymbolVar(), "drawable");
        if (symbolResource != 0) {
            ImageView symbol = (ImageView) forecastItemLayout.findViewById(R.id.symbol);
            symbol.setImageResource(symbolResource);
        }
        return forecastItemLayout;
    }

    /**
     * Only creates and labels the block with the item's formatted date; render attaches it to
     * forecastContainer once the block is complete.
     */
    private LinearLayout addNewPeriodBlockToForecastContainer(YrNoTabularForecastItem yrNoTabularForecastItem, String timezone) {
        LinearLayout blockContainerLayout = (LinearLayout) layoutInflater.inflate(R.layout.yrno_forecast_block, null, false);
        TextView blockDate = (TextView) blockContainerLayout.findViewById(R.id.blockDate);
        blockDate.setText(DateTimeFormatter.yrNoDateToRSWeatherBlockDate(yrNoTabularForecastItem.getFrom(), timezone));
        return blockContainerLayout;
    }


    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        // GONE also removes the view from layout measurement, unlike INVISIBLE.
        setVisibility(GONE);
    }

    public void setTextForecast(List<YrNoTextForecast> textForecasts) {
        // A null or empty list hides the text forecast view; otherwise each entry becomes a bold
        // title and its body, each followed by two HTML line breaks, rendered as one spanned text.
        if (textForecasts == null || textForecasts.isEmpty()) {
            textForecast.setVisibility(GONE);
        } else {
            StringBuilder forecastBuilder = new StringBuilder();
            for (int i = 0; i < textForecasts.size(); i++) {
                YrNoTextForecast yrNoTextForecast = textForecasts.get(i);
                forecastBuilder.append("<b>").append(yrNoTextForecast.getTitle()).append("</b><br><br>");
                forecastBuilder.append(yrNoTextForecast.getBody()).append("</b><br><br>");
            }
            textForecast.setText(Html.fromHtml(forecastBuilder.toString()));
        }
    }

}
