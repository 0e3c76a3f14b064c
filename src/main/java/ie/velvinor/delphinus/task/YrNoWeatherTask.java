/*
 * Gets a forecast in two requests. The first fills the weatherServiceUrl pattern with language,
 * latitude and longitude and returns a location list. The path of the first location's translation
 * then fills the secondaryWeatherServiceUrl pattern to request that place's forecast. Both parsed
 * results are stored together in one YrNoWeatherData. IO and XML errors from either step become a
 * WeatherServiceException with the original message.
 */
package ie.velvinor.delphinus.task;

import android.app.ProgressDialog;
import android.content.Context;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.weather.rs.YrNoForecast;
import ie.velvinor.delphinus.weather.rs.YrNoForecastXmlParser;
import ie.velvinor.delphinus.weather.rs.YrNoLocations;
import ie.velvinor.delphinus.weather.rs.YrNoLocationsXmlParser;
import ie.velvinor.delphinus.weather.rs.YrNoWeatherData;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import jalmeria.R;

public class YrNoWeatherTask extends DelphinusRoboAsyncTask<YrNoWeatherData> {

    private final String language;
    private final double latitude;
    private final double longitude;
    private String serviceUrl;
    private String secondaryWeatherServiceUrl;
    /**
     * A static client of its own, separate from UkMetWeatherTask's, shared by all instances of
     * this class.
     */
    private static OkHttpClient okHttpClient;

    private void initializeResources(Context context){
        serviceUrl = context.getResources().getString(R.string.weatherServiceUrl);
        secondaryWeatherServiceUrl = context.getResources().getString(R.string.secondaryWeatherServiceUrl);
    }

    public YrNoWeatherTask(Context context, PostActionCommand theCommand, ProgressDialog theProgressDialog, String language, double latitude, double longitude){
        super(context, theCommand, theProgressDialog);
        initializeResources(context);
        this.language = language;
        this.latitude = latitude;
        this.longitude = longitude;
        // Created once, by the first instance, with a 1024000-byte cache in the app's cache
        // directory.
        if(okHttpClient == null) {
            okHttpClient = new OkHttpClient();
            okHttpClient.setCache(new Cache(context.getCacheDir(), 1024000));
        }
    }

    @Override
    public YrNoWeatherData doCall() {

        YrNoWeatherData wreport = null;

        // String.format fills the pattern with language, latitude and longitude in that order. The
        // coordinates go in as Double.toString text with any comma replaced by a dot, so 53.35
        // becomes "53.35".
        com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                .url(String.format(serviceUrl, language, Double.toString(latitude).replace(",", "."), Double.toString(longitude).replace(",", ".")))
                .build();

        com.squareup.okhttp.Response response;

        try {
            response = okHttpClient.newCall(request).execute();

            YrNoLocationsXmlParser yrNoLocationsXmlParser = new YrNoLocationsXmlParser();
            YrNoLocations yrNoLocations = yrNoLocationsXmlParser.parse(response.body().string());

            // Only the first location is used. With an empty location list, get(0) throws
            // IndexOutOfBoundsException, which is neither of the two caught types.
            String placeForecastUrl = String.format(secondaryWeatherServiceUrl, yrNoLocations.getLocations().get(0).getTranslation().getPath());

            // request and response are reused for the second call, because the first body has
            // already been read in full.
            request = new com.squareup.okhttp.Request.Builder().url(placeForecastUrl).build();
            response = okHttpClient.newCall(request).execute();

            YrNoForecastXmlParser parser = new YrNoForecastXmlParser();
            YrNoForecast forecast = parser.parse(response.body().string());

            wreport = new YrNoWeatherData();
            wreport.setYrNoForecast(forecast);
            wreport.setYrNoLocations(yrNoLocations);

        }catch(IOException e){
            throw new WeatherServiceException(e.getMessage());
        }catch(XmlPullParserException xmlpe){
            throw new WeatherServiceException(xmlpe.getMessage());
        }

        // Reached only after both requests and both parses succeed; every failure above throws
        // instead.
        return wreport;
    }
}
