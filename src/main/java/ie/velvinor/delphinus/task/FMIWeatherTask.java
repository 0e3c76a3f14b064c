/*
 * Builds a weather forecast for one coordinate pair from two requests to the configured service.
 * The HIRLAM surface response is parsed into a new FMIForecasts, the location is named by reverse
 * geocoding, and the WAM response is then parsed into the same object. Both requests go through
 * one static OkHttpClient with a disk cache. I/O errors and a HIRLAM parse error become
 * WeatherServiceException; a WAM parse error is only printed, so the surface forecast is still
 * returned.
 */
package ie.velvinor.delphinus.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.weather.flbi.FMIForecasts;
import ie.velvinor.delphinus.weather.flbi.FMIHirlamXmlParser;
import ie.velvinor.delphinus.weather.flbi.FMIWamXmlParser;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

import jalmeria.R;

public class FMIWeatherTask extends DelphinusRoboAsyncTask<FMIForecasts> {
	
	private static final String MULTI_POINT_COVERAGE = "multipointcoverage";
	private static final String SIMPLE = "simple";
	private static final String HIRLAM = "hirlam::surface";
	private static final String WAM = "wam";
	/**
	 * Created by the first task constructed and reused by later ones, so all tasks share its
	 * response cache.
	 */
	private static OkHttpClient okHttpClient;
	
	private String serviceUrl;
	private String weatherServiceAPIKey;
	
	private final double latitude;
	private final double longitude;
	
	private void initializeResources(final Context context) {
		this.serviceUrl = context.getResources().getString(R.string.weatherServiceUrl);
		this.weatherServiceAPIKey = context.getResources().getString(R.string.weatherServiceAPIKey);
	}
	
	public FMIWeatherTask(final Context context, final PostActionCommand theCommand, final ProgressDialog theProgressDialog,
			final double latitude, final double longitude) {
		super(context, theCommand, theProgressDialog);
		this.initializeResources(context);
		this.latitude = latitude;
		this.longitude = longitude;
		
		if (FMIWeatherTask.okHttpClient == null) {
			FMIWeatherTask.okHttpClient = new OkHttpClient();
			// The cache holds up to 1,024,000 bytes in the app's cache directory.
			FMIWeatherTask.okHttpClient.setCache(new Cache(context.getCacheDir(), 1024000L));
		}
	}
	
	@Override
	public FMIForecasts doCall() {
		final String[] fmiDates = DateTimeFormatter.nowToFMIWeatherServiceDataFormat();
		// The format arguments are, in order: API key, model, response type, "lat,lon", and the
		// two date strings. For example, 53.35 and -6.26 become "53.35,-6.26".
		Request request = new Request.Builder()
			.url(String.format(this.serviceUrl, this.weatherServiceAPIKey, HIRLAM, SIMPLE, 
							   Double.toString(this.latitude).replace(",", ".") + "," + 
							   Double.toString(this.longitude).replace(",", "."), fmiDates[0], fmiDates[1]))
			.build();

		try {
			Response response = FMIWeatherTask.okHttpClient.newCall(request).execute();
			
			FMIHirlamXmlParser fmiHirlamXmlParser = new FMIHirlamXmlParser();

			FMIForecasts fmiForecasts = null;

			try {
				// A parse failure here ends the call before the geocoding and the second request
				// run.
				fmiForecasts = fmiHirlamXmlParser.parse(response.body().string());
			} catch (XmlPullParserException e) {
				throw new WeatherServiceException(e.getMessage());
			}
			
			Geocoder geocoder = new Geocoder(this.getContext(), Locale.getDefault());
			// Asks for at most one address; an IOException from the geocoder is caught below like
			// a network failure.
			List<Address> addresses = geocoder.getFromLocation(
				this.latitude,
				this.longitude,
				1
			);
			
			// Get the first available name for the location. If there are no addresses 
			// available, then leave the field blank.
			
			if (addresses != null && !addresses.isEmpty()) {
				final Address address = addresses.get(0);
				final String name;
				
				// Without a sub-admin area, the first address line is used; otherwise the result
				// is "SubAdminArea, Country".
				if (address.getSubAdminArea() == null) {
					name = address.getAddressLine(0);
				} else {
					name = address.getSubAdminArea() + ", " + address.getCountryName();
				}
				
				fmiForecasts.setLocation(name);
			}
			
			
			request = new Request.Builder()
				.url(String.format(this.serviceUrl, this.weatherServiceAPIKey, WAM, SIMPLE, 
						   Double.toString(this.latitude).replace(",", ".") + "," + 
						   Double.toString(this.longitude).replace(",", "."), fmiDates[0], fmiDates[1]))
				.build();

			response = FMIWeatherTask.okHttpClient.newCall(request).execute();
			
			FMIWamXmlParser fmiWamXmlParser = new FMIWamXmlParser();
			
			try {
				// Fills wave data into the existing forecasts object instead of creating a new
				// one.
				fmiWamXmlParser.parse(response.body().string(), fmiForecasts);
			} catch (final XmlPullParserException e) {
				e.printStackTrace();
			}
			
			return fmiForecasts;
			
		} catch (IOException e) {
			throw new WeatherServiceException(e.getMessage());
		}		
	}
}
