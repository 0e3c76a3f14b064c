/*
 * A do-nothing weather presenter: it only records that doOnCreate ran, always reports itself not
 * visible, and ignores every show, close and detach call.
 */
package ie.velvinor.delphinus.weather;

public class DefaultWeatherPresenter implements IWeatherPresenter {

    /**
     * Starts false and is set only by doOnCreate.
     */
    private boolean isCreated;

    @Override
    public void doOnCreate() {
        isCreated = true;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public void close() {
        // do nothing
    }

    @Override
    public void show() {
        // do nothing
    }

    @Override
    public void show(double latitude, double longitude) {
        // do nothing
    }

    @Override
    public void detach() {
        // do nothing
    }

    @Override
    public boolean isCreated() {
        return isCreated;
    }

}
