package ie.velvinor.delphinus.weather;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;

/**
 * A screen that can show the weather overlay. Implementations must be Activities, because the
 * presenters cast the view to Activity and to Context.
 */
public interface IWeatherView {

    void showWeather(View view);

    void showWeatherForLocation(LatLng latLng);
}
