package ie.velvinor.delphinus.weather;

/**
 * A weather overlay shown over an IWeatherView. doOnCreate() must run, after the view's layout is
 * in place, before show() is called.
 */
public interface IWeatherPresenter {

    void doOnCreate();

    boolean isVisible();

    void close();

    void show();

    void show(double latitude, double longitude);

    void detach();

    boolean isCreated();
}
