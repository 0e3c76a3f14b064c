/*
 * Fetches marine weather for a position and shows it, as the presenter behind an IWeatherView that
 * must also be an Activity. doOnCreate binds every view and format string and must run before any
 * show call. show() checks connectivity, opens a progress dialog, arms a 20-second location
 * timeout and asks JalmeRiaLocationClient for a single high-accuracy fix; the show overloads that
 * take coordinates skip the location lookup. render starts ZeeWeerWeatherTask, and its callback
 * either fills the views, tide lines and barometer graph from the ZeeWeerResponse or shows an
 * error dialog and sends a local error broadcast. The last response is kept so the tide toggle can
 * redraw the tide lines without a new request, and detach releases the view, the timeout and the
 * location client.
 */
package ie.velvinor.delphinus.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.weather.LiveWeather;
import ie.velvinor.delphinus.domain.weather.Tide;
import ie.velvinor.delphinus.domain.weather.TideName;
import ie.velvinor.delphinus.domain.weather.Trend;
import ie.velvinor.delphinus.domain.weather.ZeeWeerResponse;
import ie.velvinor.delphinus.location.JalmeRiaLocationClient;
import ie.velvinor.delphinus.task.ZeeWeerWeatherTask;
import ie.velvinor.delphinus.view.ZeeWeerWeatherLayout;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.http.HttpStatus;

import jalmeria.R;

import uk.ac.cam.cl.dtg.snowdon.LineGraphView;

public class ZeeWeerWeatherPresenter implements IWeatherPresenter {

    /**
     * Obtained in doOnCreate; isConnected reads it, so show() cannot run before doOnCreate.
     */
    private ConnectivityManager connectivityManager;
    /**
     * Replaced on every show() that opens a dialog, and passed to ZeeWeerWeatherTask in render.
     * show(LatLng) reuses whatever instance this field already holds.
     */
    private ProgressDialog progressDialog;

    private String oneMomentPlease;
    private ZeeWeerWeatherLayout weatherLayout;

    //weather
    private TextView place;
    private TextView update;
    private TextView temp;
    private TextView feelsLike;
    private ImageView weatherIcon;
    private TextView visibility;
    private TextView humidity;
    private TextView dewPoint;
    private TextView dayLight;
    private String weatherServiceProvider;

    //wind
    private TextView windSpeedOne;
    private TextView windSpeedTwo;
    private ImageView windDirection;
    private TextView samenv;

    //waves
    private TextView waveHeight;
    private ImageView waveDirection;
    private ImageView swellDirection;
    private TextView timeBetweenWaves;
    private TextView waveFrequency;
    private TextView swell;
    private TextView waterTemp;

    //special
    private TextView outlook;
    private TextView warning;

    //forecast
    private TextView forecastTrend;
    private TextView forecastPressure;

    //tide
    private TextView highTide;
    private TextView lowTide;
    private TextView tideNameTV;

    //air pressure
    private TextView airPressure;
    private LineGraphView airPressureGraph;

    //tide
    private ToggleButton tideSwitch;

    //strings
    private String airPressureValue;
    private String visibilityValue;
    private String humidityValue;
    /**
     * Format patterns like this one are loaded once in doOnCreate and filled with String.format in
     * the task callback; updateLabel receives the local HH:mm time at which the response arrived.
     */
    private String updateLabel;
    private String tempLabel;
    private String feelsLikeLabel;
    private String waveHeightValue;
    private String waterTempValue;
    private String timeBetweenWavesValue;
    private String waveFrequencyValue;
    private String swellValue;
    private String forecastTrendRes;
    private String forecastPressureRes;
    private String highTideRes;
    private String lowTideRes;

    /**
     * Created lazily in show() and set to null after a fix arrives, so the next show() builds a
     * fresh client.
     */
    private JalmeRiaLocationClient jalmeRiaLocationClient;

    /**
     * Holds the handler carrying the pending 20-second timeout so detach can cancel it.
     */
    private Handler locationTimeoutHandler;

    /**
     * Becomes true only at the end of doOnCreate, once every view and string field is set.
     */
    private boolean isCreated;

    /**
     * Weak, so the presenter does not keep the Activity alive. Every use casts get() to Context or
     * Activity, so the view must be both.
     */
    private WeakReference<IWeatherView> weatherView;
    /**
     * Last response from the task, null included; the tide toggle redraws from it without a new
     * request.
     */
    private ZeeWeerResponse weatherData;

    /**
     * Drawable names are built as this prefix plus a lowercase wind direction or a weather image
     * qualifier, looked up by name at run time.
     */
    private static final String DRAWABLE_PREFIX = "zeeweer_";

    /**
     * First tide name of the latest tide redraw, or an empty string when the response lists none.
     */
    private String tideName;

    public ZeeWeerWeatherPresenter(IWeatherView weatherView) {
        this.weatherView = new WeakReference<>(weatherView);
    }

    @Override
    public void show() {
        // Without an active or connecting network, only an information dialog is shown: no
        // progress dialog, no timeout, no location request.
        if (isConnected()) {
            progressDialog = new ProgressDialog((Context) weatherView.get());
            progressDialog.setMessage(oneMomentPlease);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Unless cancelled first, the timeout runs handleLocationTimeout after 20000 ms. A fix
            // cancels it; so do a task result, a task error and detach.
            Handler handler = new Handler();
            handler.postDelayed(new LocationTimeoutHandler(this), 20000);
            // Stored so detach can cancel the timeout; the same handler also goes to the connected
            // action, which cancels it when a fix arrives.
            locationTimeoutHandler = handler;
            if(jalmeRiaLocationClient == null) {
                // Built with the application context so the client does not hold the Activity.
                jalmeRiaLocationClient = new JalmeRiaLocationClient(((Context) weatherView.get()).getApplicationContext());
            }
            // The connected action keeps only weak references to this presenter and handler, so a
            // slow connection does not keep either alive.
            jalmeRiaLocationClient.connect(new ZeeWeerLocatonClientOnConnectedAction(this, handler));
        } else {
            showDialog(R.string.connectionRequiredForFeature, R.string.dataConnectionRequiredTitle);
        }
    }

    /**
     * Runs when no fix arrived within 20 seconds: the location client stops, the progress dialog
     * closes if it is still up, and an error dialog is shown.
     */
    private void handleLocationTimeout() {
        if(jalmeRiaLocationClient != null) {
            jalmeRiaLocationClient.detach();
            jalmeRiaLocationClient.disconnect();
        }
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        showDialog(R.string.weatherLocationErrorMessage, R.string.weatherErrorTitle);
    }

    /**
     * Skips location lookup and opens no new progress dialog; a null handler is passed because no
     * location timeout is pending.
     */
    public void show(LatLng point) {
        render(point.latitude, point.longitude, null);
    }

    /**
     * The handler is the location-timeout handler when the call comes from a fix and null
     * otherwise. Every callback path cancels its pending messages first, so the timeout dialog
     * cannot appear after data or an error has already arrived.
     */
    private void render(final double latitude, final double longitude, final Handler handler) {
        ZeeWeerWeatherTask zeeWeerWeatherTask =
                new ZeeWeerWeatherTask(
                        (Context) weatherView.get(),
                        new PostActionCommand<ZeeWeerResponse>() {
                            @Override
                            public void onError(String message) {
                                removeCallbacksAndDismiss();
                                showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                                broadcastWeatherServiceError();
                            }

                            // Sent through LocalBroadcastManager, so only receivers registered in
                            // this app process see the error action.
                            private void broadcastWeatherServiceError() {
                                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(DelphinusApplication.getContext());
                                Intent weatherServiceErrorIntent = new Intent("jalmeria.ACTION_WEATHER_SERVICE_ERROR");
                                localBroadcastManager.sendBroadcast(weatherServiceErrorIntent);
                            }

                            @Override
                            public void onError(HttpStatus statusCode, String responseBody) {
                                removeCallbacksAndDismiss();
                                showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                                broadcastWeatherServiceError();
                            }

                            private void removeCallbacksAndDismiss() {
                                if (handler != null) {
                                    handler.removeCallbacksAndMessages(null);
                                }
                            }

                            @Override
                            public void executeAction(ZeeWeerResponse result) {
                                removeCallbacksAndDismiss();
                                // Stored before the null check, so a null result also clears the
                                // data the tide toggle would redraw from.
                                weatherData = result;
                                if (result == null) {
                                    showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                                    broadcastWeatherServiceError();
                                } else {
                                    LiveWeather weather = result.getWeather();
                                    if (weather != null) {
                                        place.setText(weather.getPlace());
                                        // Shows when the response was received on the device, not
                                        // a time taken from the response.
                                        update.setText(String.format(updateLabel, (new SimpleDateFormat("HH:mm")).format(new Date())));
                                        temp.setText(String.format(tempLabel, weather.getTemp()));
                                        feelsLike.setText(String.format(feelsLikeLabel, weather.getFeelsLikeTemp()));
                                        windSpeedOne.setText(String.format("%1$s bft | %2$s m/s", weather.getBeaufortScale(), weather.getWindSpeedMs()));
                                        windSpeedTwo.setText(String.format("%1$s knp | %2$s km/h", weather.getWindSpeedKnots(), weather.getWindSpeedKmh()));
                                        samenv.setText(weather.getSamenv());

                                        // The values "oosten" and "west", in any case, shorten to
                                        // "o" and "w"; any other value is lowercased as it is and
                                        // used as the drawable name suffix.
                                        String windDir = weather.getWindDirection();
                                        if ("oosten".equalsIgnoreCase(windDir)) {
                                            windDir = "o";
                                        } else if ("west".equalsIgnoreCase(windDir)) {
                                            windDir = "w";
                                        }
                                        // getIdentifier returns 0 when no drawable matches the
                                        // built name, and that id goes straight to
                                        // setImageResource.
                                        final int windDirectionIconId = ((Context) weatherView.get()).getResources().getIdentifier(DRAWABLE_PREFIX + windDir.toLowerCase(), "drawable", ((Context) weatherView.get()).getPackageName());
                                        windDirection.setImageResource(windDirectionIconId);

                                        final int weatherIconId = ((Context) weatherView.get()).getResources().getIdentifier(DRAWABLE_PREFIX + weather.getImageQualifer(), "drawable", ((Context) weatherView.get()).getPackageName());
                                        weatherIcon.setImageResource(weatherIconId);
                                        airPressure.setText(String.format(airPressureValue, weather.getAirPressureHectopascal()));
                                        visibility.setText(String.format(visibilityValue, weather.getVisibility()));
                                        humidity.setText(String.format(humidityValue, weather.getLv()));
                                        dewPoint.setText(weather.getDewPoint() + "\u00B0" + "C");
                                        dayLight.setText(weather.getSunRise() + "-" + weather.getSunSet());
                                        // Rotates or hides the wave and swell arrows from the
                                        // direction strings; see convertToInt for which strings
                                        // count as directions.
                                        setWaveAndSwellIcons(weather);
                                        waveHeight.setText(String.format(waveHeightValue, weather.getGolfSig()));
                                        timeBetweenWaves.setText(String.format(timeBetweenWavesValue, weather.getpSig()));
                                        waveFrequency.setText(String.format(waveFrequencyValue, weather.getPeakFrequency()));
                                        waterTemp.setText(String.format(waterTempValue, weather.getWaterTemp()));
                                        swell.setText(String.format(swellValue, weather.getSwell()));

                                        warning.setText(weather.getWarning());
                                        outlook.setText(weather.getOutlook());

                                        // Tides are first drawn with the coastal difference and
                                        // the "NAP" suffix, whatever state the tide switch is in.
                                        setTideData(result.getTideName(), result.getTides(), true);

                                        Trend forecast = result.getTrend();
                                        // With no trend in the response, both forecast views keep
                                        // their earlier text.
                                        if (forecast != null) {
                                            forecastTrend.setText(String.format(forecastTrendRes, forecast.getState(), forecast.getDifference()));
                                            forecastPressure.setText(String.format(forecastPressureRes, weather.getAirPressureHectopascal(), weather.getAirPressureTorr()));
                                        }

                                        // Only the first map of the list is plotted; each key is a
                                        // numeric x value and each map value the matching pressure
                                        // reading.
                                        List<LinkedHashMap<String, String>> barometerData = result.getBarometer();
                                        if (barometerData != null && !barometerData.isEmpty()) {
                                            try {
                                                LinkedHashMap<String, String> barometerReadings = barometerData.get(0);
                                                ArrayList<String> keys = new ArrayList<>(barometerReadings.keySet());
                                                // Keys are plotted in the reverse of the map's
                                                // insertion order, so the last inserted reading
                                                // comes first on the graph.
                                                Collections.reverse(keys);
                                                String[] xLabels = new String[keys.size()];
                                                float[] xVals = new float[xLabels.length];
                                                int count = 0;
                                                for (String key : keys) {
                                                    xLabels[count] = key;
                                                    xVals[count] = Float.parseFloat(key);
                                                    count++;
                                                }
                                                // X positions are spread evenly from 0 and never
                                                // reach 1. For example, 4 keys give step 0.25 and
                                                // positions 0, 0.25, 0.5, 0.75.
                                                float xIncr = 1f / (float) (keys.size());
                                                float[] xPositions = new float[keys.size()];
                                                float[] yVals = new float[keys.size()];
                                                for (int i = 0; i < xLabels.length; i++) {
                                                    yVals[i] = Float.parseFloat(barometerReadings.get(xLabels[i]));
                                                    xPositions[i] = (float) i * xIncr;
                                                    // Odd-indexed labels are blanked so only every other
                                                    // key is printed; labels at indices 0 and 2 of 4
                                                    // stay.
                                                    xLabels[i] = (i % 2 == 0 ? xLabels[i] : "");
                                                }

                                                airPressureGraph.setXLabels(xLabels);
                                                airPressureGraph.setXLabelPositions(xPositions);

                                                // Three y labels sit at a quarter, half and three
                                                // quarters of the graph height, and get min, mean
                                                // and max below.
                                                airPressureGraph.setYLabelPositions(new float[]{0.25f, 0.5f, 0.75f});
                                                float max = 0f;
                                                float min = 0f;
                                                float total = 0f;
                                                for (int i = 0; i < yVals.length; i++) {
                                                    float current = yVals[i];
                                                    // The first reading seeds min and max. After that a
                                                    // value can only be below min or above max, never
                                                    // both, so the else-if misses no case.
                                                    if (i == 0) {
                                                        max = current;
                                                        min = current;
                                                        total = total + current;
                                                    } else {
                                                        if (current < min) {
                                                            min = current;
                                                        } else if (current > max) {
                                                            max = current;
                                                        }
                                                        total = total + current;
                                                    }
                                                }

                                                // mid is the mean, not the midpoint of min and max.
                                                // For example, readings 1010, 1014 and 1012 give min
                                                // 1010, max 1014 and mean 1012.0.
                                                float mid = total / yVals.length;
                                                airPressureGraph.setYLabels(new String[]{String.valueOf(min), String.format("%.1f", mid), String.valueOf(max)});
                                                float[][] theData = {xPositions, yVals};

                                                // Pads the y range by half the spread on each side.
                                                // For min 1010 and max 1014, the adjustment is 2 and
                                                // the plotted range runs from 1008 to 1016.
                                                float indicatorYAdjustment = 0.5f * (max - min);
                                                airPressureGraph.setData(new float[][][]{theData}, 0f, 1f, min - indicatorYAdjustment, max + indicatorYAdjustment);
                                                airPressureGraph.setDataSetColours(new int[]{Color.WHITE});
                                                airPressureGraph.setVisibility(View.VISIBLE);
                                            } catch (Exception e) {
                                                airPressureGraph.setVisibility(View.GONE);
                                            }
                                        } else {
                                            airPressureGraph.setVisibility(View.GONE);
                                        }
                                        // Only a response with LiveWeather reaches this line; a
                                        // response without it gets the no-data dialog instead.
                                        weatherLayout.show();
                                    } else {
                                        showDialog(R.string.noWeatherDataMessage, R.string.noWeatherDataTitle);
                                    }
                                }
                            }
                        }
                        , Double.toString(latitude),
                        Double.toString(longitude), progressDialog);
        // The request runs asynchronously; every view update above happens later in the
        // PostActionCommand callbacks.
        zeeWeerWeatherTask.execute();
    }

    /**
     * Returns null for null, empty or non-numeric text, and 0 for a lone "-" with or without
     * surrounding spaces. Other text is parsed without trimming, so "90" gives 90 but " 90 " gives
     * null.
     */
    private Integer convertToInt(String directionAsString) {
        Integer toReturn = null;
        if (!TextUtils.isEmpty(directionAsString)) {
            if (directionAsString.trim().equals("-")) {
                toReturn = 0;
            } else {
                try {
                    toReturn = Integer.parseInt(directionAsString);
                } catch (NumberFormatException nfe) {
                    toReturn = null;
                }
            }
        }
        return toReturn;
    }

    /**
     * Each arrow turns to its value in degrees over 3000 ms with a bounce; a null value hides the
     * arrow instead.
     */
    private void setWaveAndSwellIcons(LiveWeather weather) {
        Integer waveDir = convertToInt(weather.getrSig());
        Integer swellDir = convertToInt(weather.getSwellDirection());
        if (waveDir != null) {
            waveDirection.setVisibility(View.VISIBLE);
            waveDirection.animate().rotation(waveDir).setDuration(3000).setInterpolator(new BounceInterpolator()).start();
        } else {
            waveDirection.setVisibility(View.GONE);
        }
        if (swellDir != null) {
            swellDirection.setVisibility(View.VISIBLE);
            swellDirection.animate().rotation(swellDir).setDuration(3000).setInterpolator(new BounceInterpolator()).start();
        } else {
            swellDirection.setVisibility(View.GONE);
        }
    }

    /**
     * Each tide goes to the high-water line when its type is "HW", in any case, and to the
     * low-water line otherwise. useCoastalValue picks the difference value with "NAP" or the
     * getLat value with "LAT".
     */
    private void setTideData(List<TideName> tideNames, List<Tide> tides, boolean useCoastalValue) {
        StringBuilder highTideBuilder = new StringBuilder();
        StringBuilder lowTideBuilder = new StringBuilder();
        tideName = (tideNames.size() == 0 ? "" : tideNames.get(0).getName());
        for (int i = 0; i < tides.size(); i++) {
            Tide current = tides.get(i);
            buildTideString(("HW".equalsIgnoreCase(current.getTide()) ? highTideBuilder : lowTideBuilder), current, useCoastalValue);
        }
        highTide.setText(String.format(highTideRes, highTideBuilder.toString()));
        lowTide.setText(String.format(lowTideRes, lowTideBuilder.toString()));
        tideNameTV.setText(tideName);
    }

    /**
     * Separates entries with " | ". For example, two high waters give "06:10, 45 cm NAP | 18:40,
     * 52 cm NAP" before that text is put into the highTide format string.
     */
    private StringBuilder buildTideString(StringBuilder builder, Tide tide, boolean useCoastalValue) {
        if (builder.length() > 0) {
            builder.append(" | ");
        }
        builder.append(tide.getTime()).append(", ").append((useCoastalValue ? tide.getDifference() : tide.getLat())).append(" cm ").append((useCoastalValue ? "NAP" : "LAT"));
        return builder;
    }

    /**
     * The dialog cannot be cancelled by back or outside touch; only its OK button closes it.
     */
    private void showDialog(int messageId, int titleId) {
        Dialog alertDialog = new AlertDialog.Builder((Context) weatherView.get())
                .setMessage(messageId)
                .setTitle(titleId)
                .setCancelable(false)
                .setNeutralButton(R.string.OK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }
                )
                .create();
        alertDialog.show();
    }


    /**
     * A network that is still connecting counts as connected here.
     */
    private boolean isConnected() {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }

    /**
     * Must run after the Activity's layout is set, since every view is looked up in the Activity
     * by id. The isCreated flag is set last to show that binding finished.
     */
    public void doOnCreate() {
        weatherLayout = (ZeeWeerWeatherLayout) ((Activity) weatherView.get()).findViewById(R.id.weatherContainer);
        oneMomentPlease = ((Activity) weatherView.get()).getString(R.string.simpleOneMomentPlease);

        place = (TextView) find(R.id.place);
        update = (TextView) find(R.id.update);
        temp = (TextView) find(R.id.temp);
        feelsLike = (TextView) find(R.id.feelsLike);
        updateLabel = ((Activity) weatherView.get()).getString(R.string.weatherUpdate);
        tempLabel = ((Activity) weatherView.get()).getString(R.string.tempLabel);
        feelsLikeLabel = ((Activity) weatherView.get()).getString(R.string.feelsLikeLabel);

        windSpeedOne = (TextView) find(R.id.windSpeedOne);
        windSpeedTwo = (TextView) find(R.id.windSpeedTwo);
        windDirection = (ImageView) find(R.id.windDirection);
        samenv = (TextView) find(R.id.samenv);
        weatherIcon = (ImageView) find(R.id.weatherIcon);

        airPressure = (TextView) find(R.id.airPressure);
        airPressureValue = ((Activity) weatherView.get()).getString(R.string.airPressureValue);
        visibility = (TextView) find(R.id.visibility);
        visibilityValue = ((Activity) weatherView.get()).getString(R.string.visibilityValue);
        humidity = (TextView) find(R.id.humidity);
        humidityValue = ((Activity) weatherView.get()).getString(R.string.humidityValue);
        dewPoint = (TextView) find(R.id.dewPoint);
        dayLight = (TextView) find(R.id.dayLight);

        waveFrequencyValue = ((Activity) weatherView.get()).getString(R.string.waveFrequencyValue);
        waveHeightValue = ((Activity) weatherView.get()).getString(R.string.waveHeightValue);
        waveHeight = (TextView) find(R.id.waveHeight);
        waveDirection = (ImageView) find(R.id.waveDirection);
        swellDirection = (ImageView) find(R.id.swellDirection);
        timeBetweenWavesValue = ((Activity) weatherView.get()).getString(R.string.timeBetweenWavesValue);
        timeBetweenWaves = (TextView) find(R.id.timeBetweenWaves);
        waveFrequencyValue = ((Activity) weatherView.get()).getString(R.string.waveFrequencyValue);
        waveFrequency = (TextView) find(R.id.waveFrequency);
        swellValue = ((Activity) weatherView.get()).getString(R.string.swellValue);
        swell = (TextView) find(R.id.swell);
        waterTempValue = ((Activity) weatherView.get()).getString(R.string.waterTempValue);
        waterTemp = (TextView) find(R.id.waterTemp);

        outlook = (TextView) find(R.id.outlook);
        warning = (TextView) find(R.id.warning);

        forecastTrend = (TextView) find(R.id.forecastTrend);
        forecastPressure = (TextView) find(R.id.forecastPressure);
        forecastTrendRes = ((Activity) weatherView.get()).getString(R.string.forecastTrend);
        forecastPressureRes = ((Activity) weatherView.get()).getString(R.string.forecastPressure);

        highTideRes = ((Activity) weatherView.get()).getString(R.string.highTide);
        lowTideRes = ((Activity) weatherView.get()).getString(R.string.lowTide);
        highTide = (TextView) find(R.id.highTide);
        lowTide = (TextView) find(R.id.lowTide);
        tideNameTV = (TextView) find(R.id.tideName);
        tideSwitch = (ToggleButton) find(R.id.tideSwitch);
        // The listener reads weatherData at toggle time, so a toggle before any response only
        // changes the text colour.
        setOnCheckedListener(tideSwitch);

        airPressureGraph = (LineGraphView) find(R.id.airPressureGraph);

        connectivityManager = (ConnectivityManager) ((Context) weatherView.get()).getSystemService(Context.CONNECTIVITY_SERVICE);
        isCreated = true;
    }

    private void setOnCheckedListener(ToggleButton tideSwitch) {
        tideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the getLat values with "LAT" in black text; unchecked goes back to
                // the coastal values with "NAP" in white.
                if (isChecked) {
                    buttonView.setTextColor(Color.BLACK);
                    if (weatherData != null) {
                        setTideData(weatherData.getTideName(), weatherData.getTides(), false);
                    }
                } else {
                    if (weatherData != null) {
                        setTideData(weatherData.getTideName(), weatherData.getTides(), true);
                    }
                    buttonView.setTextColor(Color.WHITE);
                }
            }
        });
    }

    private View find(int id) {
        return ((Activity) weatherView.get()).findViewById(id);
    }

    /**
     * The layout is made invisible, not removed, so isVisible returns false. The arrows go back to
     * 0 degrees so the next rotation animates from north.
     */
    public void close() {
        if (weatherLayout != null) {
            weatherLayout.setVisibility(View.INVISIBLE);
            waveDirection.setRotation(0);
            swellDirection.setRotation(0);
        }
    }

    /**
     * Coordinates are given, so no location lookup or timeout is set up; the progress dialog still
     * covers the request.
     */
    @Override
    public void show(double latitude, double longitude) {
        progressDialog = new ProgressDialog((Context) weatherView.get());
        progressDialog.setMessage(oneMomentPlease);
        progressDialog.setCancelable(false);
        progressDialog.show();
        render(latitude, longitude, null);
    }

    /**
     * After the reference is cleared, no pending timeout runs and the location client stops, so no
     * late fix calls render for this presenter.
     */
    public void detach() {
        weatherView.clear();
        if (locationTimeoutHandler != null) {
            locationTimeoutHandler.removeCallbacksAndMessages(null);
        }
        if(jalmeRiaLocationClient != null) {
            jalmeRiaLocationClient.detach();
            jalmeRiaLocationClient.disconnect();
        }
    }

    /**
     * True only between a successful render and close; a GONE or INVISIBLE layout reports false.
     */
    @Override
    public boolean isVisible() {
        return weatherLayout != null && weatherLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isCreated() { return isCreated; }

    /**
     * Holds the presenter and the timeout handler weakly, so a pending location callback keeps
     * neither alive.
     */
    private static final class ZeeWeerLocatonClientOnConnectedAction implements JalmeRiaLocationClient.IOnConnectedAction {

        private WeakReference<ZeeWeerWeatherPresenter> zeeWeerWeatherPresenterWeakReference;
        private WeakReference<Handler> handlerWeakReference;

        public ZeeWeerLocatonClientOnConnectedAction(ZeeWeerWeatherPresenter zeeWeerWeatherPresenter, Handler handler) {
            this.zeeWeerWeatherPresenterWeakReference = new WeakReference<>(zeeWeerWeatherPresenter);
            this.handlerWeakReference = new WeakReference<>(handler);
        }

        @Override
        public void executeAction() {

            // Asks for exactly one high-accuracy update with zero intervals, so the client
            // delivers the first fix it gets and then stops.
            LocationRequest highAccuracyLocationRequest = LocationRequest.create();
            highAccuracyLocationRequest.setInterval(0);
            highAccuracyLocationRequest.setFastestInterval(0);
            highAccuracyLocationRequest.setNumUpdates(1);
            highAccuracyLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // Once the presenter has been collected, no location updates are requested.
            if(zeeWeerWeatherPresenterWeakReference.get() != null) {
                zeeWeerWeatherPresenterWeakReference.get().jalmeRiaLocationClient.requestLocationUpdates(highAccuracyLocationRequest, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // A fix has arrived, so the location timeout is cancelled before rendering.
                        // Only then is the client released and nulled for the next show().
                        Handler timeoutHandler = handlerWeakReference.get();
                        if (timeoutHandler != null) {
                            timeoutHandler.removeCallbacksAndMessages(null);
                        }
                        zeeWeerWeatherPresenterWeakReference.get().render(location.getLatitude(), location.getLongitude(), handlerWeakReference.get());
                        zeeWeerWeatherPresenterWeakReference.get().jalmeRiaLocationClient.detach();
                        zeeWeerWeatherPresenterWeakReference.get().jalmeRiaLocationClient.disconnect();
                        zeeWeerWeatherPresenterWeakReference.get().jalmeRiaLocationClient = null;
                    }
                });
            }
        }
    }

    /**
     * Posted with a 20000 ms delay by show(). It holds the presenter weakly and does nothing if
     * the presenter has already been collected.
     */
    private static final class LocationTimeoutHandler implements Runnable {

        private WeakReference<ZeeWeerWeatherPresenter> zeeWeerWeatherPresenterWeakReference;

        public LocationTimeoutHandler(ZeeWeerWeatherPresenter zeeWeerWeatherPresenter) {
            this.zeeWeerWeatherPresenterWeakReference = new WeakReference<>(zeeWeerWeatherPresenter);
        }

        @Override
        public void run() {
            if(zeeWeerWeatherPresenterWeakReference.get() != null) {
                zeeWeerWeatherPresenterWeakReference.get().handleLocationTimeout();
            }
        }
    }
}
