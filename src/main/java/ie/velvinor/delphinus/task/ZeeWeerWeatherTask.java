/*
 * Fetches a ZeeWeer forecast for one fixed position. Each constructor stores the coordinates and
 * takes the shared service client, and doCall, run by the DelphinusRoboAsyncTask base, asks that
 * client for the forecast dated today.
 */
package ie.velvinor.delphinus.task;

import android.app.ProgressDialog;
import android.content.Context;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.weather.ZeeWeerResponse;
import ie.velvinor.delphinus.net.ZeeWeerWeatherServiceClient;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Task to return a series of weather gram forecasts from ZeeWeer
 */
public class ZeeWeerWeatherTask extends DelphinusRoboAsyncTask<ZeeWeerResponse> {

    /**
     * Kept as strings and passed unchanged to the client.
     */
    private final String latitude;
    private final String longitude;

    private ZeeWeerWeatherServiceClient weatherServiceClient;

    public ZeeWeerWeatherTask(Context context, PostActionCommand theCommand, String latitude, String longitude) {
        super(context, theCommand);
        this.latitude = latitude;
        this.longitude = longitude;
        weatherServiceClient = ZeeWeerWeatherServiceClient.getInstance();
    }

    public ZeeWeerWeatherTask(Context context, PostActionCommand theCommand, String latitude, String longitude, ProgressDialog progressDialog) {
        super(context, theCommand, progressDialog);
        this.latitude = latitude;
        this.longitude = longitude;
        weatherServiceClient = ZeeWeerWeatherServiceClient.getInstance();
    }

    @Override
    public ZeeWeerResponse doCall() {
        // Gives today's date as two-digit day, two-digit month and four-digit year with no
        // separators, in the device's default time zone; built on each call because
        // SimpleDateFormat holds mutable state.
        SimpleDateFormat zeeWeerDateFormat = new SimpleDateFormat("ddMMyyyy");
        return weatherServiceClient.getWeather(latitude, longitude, zeeWeerDateFormat.format(new Date()));
    }
}
