/*
 * A RelativeLayout that inflates its own content and displays an FMIForecasts. init inflates
 * fmi_weather_layout, caches the child views and loads the format labels. render fills the header
 * from the earliest forecast, then builds one block of hourly rows per calendar day: the first
 * block takes the "hourly" title and the rest take a weekday date. setWeatherSymbol sets the
 * shared field forecastExists, and addForecastBlock reads it right after each row's icon call to
 * decide whether to add the row, so that order matters. render ends by making the view visible.
 */
package ie.velvinor.delphinus.weather.flbi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import jalmeria.R;

public class FMIWeatherLayout extends RelativeLayout {

    private LinearLayout blocksContainer;

    private TextView location;

    private TextView headerDate;

    private ImageView headerPressureImage;

    private ImageView headerWindDir;

    private TextView headerTemperature;

    private TextView headerPressure;

    private TextView headerHumidity;

    private TextView headerWindSpeed;

    private TextView headerPrecipitationOneHr;

    private TextView headerPrecipitationAmount;

    private TextView waveHeight;

    private TextView wavePeriod;

    private TextView waveDirection;

    private LinearLayout waveDataContainer;

    private LayoutInflater layoutInflater;

    /**
     * The label strings act as String.format patterns that each take one value argument.
     */
    private String pressureLabel;

    private String humidityLabel;

    private String precipitation1HrLabel;

    private String precipitationAmountLabel;

    private String windSpeedLabel;

    /**
     * Written by every setWeatherSymbol call and read by addForecastBlock right after the call
     * made for the same row.
     */
    private boolean forecastExists;

    private static final String NAN = "NaN";

    public FMIWeatherLayout(Context context) {
        super(context);
        init();
    }

    public FMIWeatherLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FMIWeatherLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this before render can run, so the cached views are set. Inflating
     * with this as root and attach true makes the layout's views children, which is why
     * findViewById on this finds them.
     */
    private void init() {
        layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.fmi_weather_layout, this, true);

        blocksContainer = (LinearLayout) findViewById(R.id.blocksContainer);

        pressureLabel = getResources().getString(R.string.pressureLabel);
        humidityLabel = getResources().getString(R.string.humidityLabel);
        precipitation1HrLabel = getResources().getString(R.string.precipitationOneHrLabel);
        precipitationAmountLabel = getResources().getString(R.string.precipitationAmountLabel);
        windSpeedLabel = getResources().getString(R.string.windSpeedLabel);

        location = (TextView) findViewById(R.id.location);
        headerDate = (TextView) findViewById(R.id.headerDate);
        headerPressureImage = (ImageView) findViewById(R.id.headerPressureImage);
        headerWindDir = (ImageView) findViewById(R.id.headerWindDir);
        headerTemperature = (TextView) findViewById(R.id.headerTemperature);
        waveHeight = (TextView) findViewById(R.id.waveHeight);
        wavePeriod = (TextView) findViewById(R.id.wavePeriod);
        waveDirection = (TextView) findViewById(R.id.waveDirection);
        waveDataContainer = (LinearLayout) findViewById(R.id.waveDataContainer);

        headerPressure = (TextView) findViewById(R.id.headerPressure);
        headerWindSpeed = (TextView) findViewById(R.id.headerWindSpeed);
        headerHumidity = (TextView) findViewById(R.id.headerHumidity);
        headerPrecipitationAmount = (TextView) findViewById(R.id.headerPrecipitationAmount);
        headerPrecipitationOneHr = (TextView) findViewById(R.id.headerPrecipitationOneHr);
    }

    /**
     * Preconditions: the forecast map must be non-null and non-empty, since iterator().next()
     * throws NoSuchElementException on an empty map. The header values that are split or parsed
     * below must also be non-null.
     */
    public void render(FMIForecasts fmiForecasts) {

        location.setText(fmiForecasts.getLocation());

        String timestamp = fmiForecasts.getTimestamp();
        headerDate.setText(DateTimeFormatter.fmiDateToHeaderDisplayDate(timestamp));

        Map<Date, FMIForecast> forecasts = fmiForecasts.getForecasts();

        // The map is sorted ascending, so the first value and the first key are the earliest entry
        // and belong together.
        FMIForecast headerForecast = forecasts.values().iterator().next();
        Date fcakey = forecasts.keySet().iterator().next();

        Calendar fcacal = Calendar.getInstance();
        fcacal.setTime(fcakey);

        // Formats in the device's default time zone, the same zone Calendar.getInstance uses, so
        // the hour and the day boundaries agree.
        SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm");
        String time = hourMinuteFormat.format(fcakey);
        setWeatherSymbol(dayOrNight(time), headerForecast.getWeatherSymbol3(), headerPressureImage);
        headerWindDir.animate().rotation(headerForecast.getCorrectedFloatWindDirection());
        // Splitting on the dot keeps the integer part, which truncates rather than rounds: "12.7"
        // shows "12°C" and "-0.4" shows "-0°C".
        headerTemperature.setText(headerForecast.getTemperature().split("\\.")[0] + "°C");
        headerPressure.setText(String.format(pressureLabel, headerForecast.getPressure()));
        headerWindSpeed.setText(String.format(windSpeedLabel, headerForecast.getWindSpeedMs()));
        headerHumidity.setText(String.format(humidityLabel, headerForecast.getHumidity().split("\\.")[0]));
        headerPrecipitationOneHr.setText(String.format(precipitation1HrLabel, headerForecast.getPrecipitation1Hr()));
        headerPrecipitationAmount.setText(String.format(precipitationAmountLabel, headerForecast.getPrecipitationAmount()));


        // The container is hidden only when all three wave values are unusable. If just one is
        // usable, the others still show with their units, e.g. period "NaN" shows "NaNs".
        if (headerForecast.hasWaveForecast()) {
            waveDataContainer.setVisibility(VISIBLE);
            waveHeight.setText(headerForecast.getWaveHeight() + "m");
            wavePeriod.setText(headerForecast.getWavePeriod() + "s");
            waveDirection.setText(headerForecast.getWaveDirection() + "°");
        } else {
            waveDataContainer.setVisibility(GONE);
        }

        // Clears earlier blocks so that repeated render calls don't stack days.
        blocksContainer.removeAllViews();
        // zeroCalendar changes fcacal itself to midnight of the first forecast's day and returns
        // it.
        Calendar hourlyBlockDate = zeroCalendar(fcacal);

        // The first block covers the first day and returns midnight of the next day found, or null
        // when there is none.
        hourlyBlockDate = addForecastBlock(hourlyBlockDate, forecasts, getResources().getString(R.string.hourly));

        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM dd");

        // Ends when a block finds no later day. Each block rescans the keys from the start, so
        // work grows with days times entries.
        while (hourlyBlockDate != null) {
            hourlyBlockDate = addForecastBlock(hourlyBlockDate, forecasts, sdf.format(hourlyBlockDate.getTime()));
        }

        show();
    }

    /**
     * The regex strips a trailing dot and zeros, so "3.0" becomes drawable name "day_3" or
     * "night_3", while "3.5" keeps its decimals. A "NaN" symbol leaves the image unchanged and
     * clears forecastExists.
     */
    private void setWeatherSymbol(int dayOrNight, String weatherSymbol3, ImageView imageView) {

        if (!NAN.equals(weatherSymbol3)) {

            forecastExists = true;

            imageView.setImageResource(DelphinusApplication.getResourceIdentifier((dayOrNight == 0 ? "day_" : "night_") + weatherSymbol3.replaceAll("\\.0*$", ""), "drawable"));
        } else {
            forecastExists = false;
        }
    }

    // 0 for day (06:00 to 20:59), 1 for night
    private int dayOrNight(String timespec) {

        // Only the hour counts: "05:59" gives 5, which is night (1); "20:59" is day (0); "21:00"
        // is night.
        int hour = Integer.parseInt(timespec.split(":")[0]);
        return (hour >= 6 && hour < 21 ? 0 : 1);
    }

    // Adds the rows for the day of fcaStartCalendar and returns the start of the next day, or null if none
    private Calendar addForecastBlock(Calendar fcaStartCalendar, Map<Date, FMIForecast> forecasts, String title) {

        // Inflated with no parent and not attached, so it is added to blocksContainer explicitly
        // once all its rows are built.
        LinearLayout block = (LinearLayout) layoutInflater.inflate(R.layout.fmi_weather_block, null, false);

        TextView tblockTitle = (TextView) block.findViewById(R.id.blockTitle);
        tblockTitle.setText(title);

        Set<Date> keys = forecasts.keySet();
        SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm");

        Calendar nextBlockStart = null;

        // Keys run in ascending order and are compared at midnight. With a Monday start: a Sunday
        // 23:00 key is before and skipped, Monday 09:00 equals the start and becomes a row, and
        // Tuesday 00:00 is after, so it becomes nextBlockStart and the loop stops.
        for (Date fca : keys) {

            Calendar cal = Calendar.getInstance();
            cal.setTime(fca);
            // Truncates this key's own Calendar copy so it can be compared to the day start with
            // before and after, which compare milliseconds.
            zeroCalendar(cal);

            if (cal.before(fcaStartCalendar)) {

                continue;
            }
            if (cal.after(fcaStartCalendar)) {

                nextBlockStart = cal;
                break;
            }

            LinearLayout row = (LinearLayout) layoutInflater.inflate(R.layout.fmi_weather_row, null, false);

            FMIForecast fma = forecasts.get(fca);

            TextView hour = (TextView) row.findViewById(R.id.hour);
            hour.setText(hourMinuteFormat.format(fca));

            int dayOrNight = dayOrNight(hourMinuteFormat.format(fca));
            ImageView weatherIcon = (ImageView) row.findViewById(R.id.weatherIcon);
            setWeatherSymbol(dayOrNight,fma.getWeatherSymbol3(),weatherIcon);

            TextView temperature = (TextView) row.findViewById(R.id.temperature);
            temperature.setText(fma.getTemperature().split("\\.")[0] + "°C");

            ImageView windDirection = (ImageView) row.findViewById(R.id.windDirection);
            windDirection.animate().rotation(fma.getCorrectedFloatWindDirection());

            TextView windSpeed = (TextView) row.findViewById(R.id.windSpeed);
            windSpeed.setText(String.format(windSpeedLabel, fma.getWindSpeedMs()));

            TextView precipitationAmount = (TextView) row.findViewById(R.id.precipitationAmount);
            precipitationAmount.setText(fma.getPrecipitationAmount() + "mm");

            TextView precipitationOneHr = (TextView) row.findViewById(R.id.precipitationOneHr);
            precipitationOneHr.setText(fma.getPrecipitation1Hr() + "mm/h");

            // Rows whose weather symbol is "NaN" are built but not added. The block is still added
            // even when it has no rows, and then it shows only its title.
            if (forecastExists) {
                block.addView(row);
            }
        }

        blocksContainer.addView(block);

        return nextBlockStart;
    }

    /**
     * Sets the given Calendar to midnight in place and returns the same object.
     */
    private Calendar zeroCalendar(Calendar cal) {

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

}
