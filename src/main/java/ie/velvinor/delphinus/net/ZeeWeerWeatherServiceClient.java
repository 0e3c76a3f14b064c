/*
 * Fetches weather for a location and date with an HTTP GET and parses the JSON body into a
 * ZeeWeerResponse. One lazily created instance reads the URL template from app resources once,
 * when it is constructed. Each getWeather call then builds a new REST template with a 5000
 * timeout, fills in the URL and decodes the body with Gson.
 */
package ie.velvinor.delphinus.net;

import android.content.Context;

import com.google.gson.Gson;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.client.DelphinusRestTemplate;
import ie.velvinor.delphinus.domain.weather.ZeeWeerResponse;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.StringHttpMessageConverter;

import jalmeria.R;

public class ZeeWeerWeatherServiceClient {
    private Context context;
    /**
     * Volatile, so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile ZeeWeerWeatherServiceClient instance;
    private String weatherServiceUrl;

    public static ZeeWeerWeatherServiceClient getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both passed the first
            // check from each building an instance.
            synchronized (ZeeWeerWeatherServiceClient.class) {
                if (instance == null) {
                    instance = new ZeeWeerWeatherServiceClient();
                }
            }
        }
        return instance;
    }

    private void initializeResource() {
        weatherServiceUrl = context.getResources().getString(R.string.weatherServiceUrl);
    }

    private ZeeWeerWeatherServiceClient() {
        // Needs the application context to be ready before the first getInstance call.
        this.context = DelphinusApplication.getContext();
        this.initializeResource();
    }

    public ZeeWeerResponse getWeather(String latitude, String longitude, String date) {
        // initialize RestTemplate
        int timeout = 5000;
        DelphinusRestTemplate restTemplate = new DelphinusRestTemplate(timeout);
        // Lets exchange return the body as a raw String for Gson to parse.
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

        HttpHeaders headers = new HttpHeaders();
        HttpEntity<?> entity = new HttpEntity<>(headers);
        // The template's format slots are filled in the order latitude, longitude, date, so the
        // template must expect them in that order.
        String url = String.format(weatherServiceUrl, latitude, longitude, date);

        // make a request and map json response to response object
        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

        ZeeWeerResponse weatherResponse = null;

        // Exceptions thrown by exchange are not caught and reach the caller. Gson also returns
        // null for a null or empty body.
        if (responseEntity != null) {
            String responseBody = responseEntity.getBody();
            Gson gson = new Gson();
            weatherResponse =  gson.fromJson(responseBody, ZeeWeerResponse.class);
        }
        return weatherResponse;
    }
}
