/*
 * Fetches one weather document from the URL in the weatherServiceUrl resource and parses it with
 * UkMetOfficeXmlParser into a UkMetOfficeReport. Network and parse failures are rethrown as
 * WeatherServiceException, which carries only the original message.
 */
package ie.velvinor.delphinus.task;

import android.app.ProgressDialog;
import android.content.Context;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.weather.uk.UkMetOfficeReport;
import ie.velvinor.delphinus.weather.uk.UkMetOfficeXmlParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import jalmeria.R;

public class UkMetWeatherTask extends DelphinusRoboAsyncTask<UkMetOfficeReport> {

    private String serviceUrl;
    /**
     * One client shared by every instance of this class, so all instances use the same response
     * cache.
     */
    private static OkHttpClient okHttpClient;


    private void initializeResources(Context context){
        serviceUrl = context.getResources().getString(R.string.weatherServiceUrl);
    }

    public UkMetWeatherTask(Context context, PostActionCommand theCommand, ProgressDialog theProgressDialog){
        super(context, theCommand, theProgressDialog);
        initializeResources(context);

        // Created by the first constructor call only. Its cache sits in the app's cache directory
        // with a limit of 1024000 bytes, which is 1000 KiB.
        if(okHttpClient == null) {
            okHttpClient = new OkHttpClient();
            okHttpClient.setCache(new Cache(context.getCacheDir(), 1024000));
        }
    }

    @Override
    public UkMetOfficeReport doCall() {

        UkMetOfficeReport wreport;

        // The URL has no parameters, so every run asks for the same resource.
        com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder().url(serviceUrl).build();

        com.squareup.okhttp.Response response;

        try {
            response = okHttpClient.newCall(request).execute();
        }catch(IOException e){
            throw new WeatherServiceException(e.getMessage());
        }

        try {

            // The whole body is read into one string before parsing, and the parsed report is
            // returned directly.
            String dox = response.body().string();

            UkMetOfficeXmlParser ukMetOfficeXmlParser = new UkMetOfficeXmlParser();
            wreport = ukMetOfficeXmlParser.parse(dox);

            return wreport;


        }catch(XmlPullParserException e){
            throw new WeatherServiceException(e.getMessage());
        }catch(IOException e){
            throw new WeatherServiceException(e.getMessage());
        }
    }
}
