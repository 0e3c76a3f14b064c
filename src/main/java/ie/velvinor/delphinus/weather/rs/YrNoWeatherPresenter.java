/*
 * Shows a YR.no forecast either for given coordinates or for a fresh location fix. show() first
 * checks the network and puts up a non-cancellable progress dialog. It then schedules a 20 second
 * timeout on a Handler and connects a location client. Once connected, the client requests one
 * high-accuracy update; the fix cancels the timeout and calls render. render runs a
 * YrNoWeatherTask with the coordinates, the progress dialog and a language code, and passes the
 * result to the layout or shows an error dialog and sends a local broadcast. show(latitude,
 * longitude) skips the location step. doOnCreate must run before either show, and the view and
 * presenter are held through weak references so pending callbacks do not keep them reachable.
 */
package ie.velvinor.delphinus.weather.rs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.location.JalmeRiaLocationClient;
import ie.velvinor.delphinus.task.YrNoWeatherTask;
import ie.velvinor.delphinus.weather.IWeatherPresenter;
import ie.velvinor.delphinus.weather.IWeatherView;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.springframework.http.HttpStatus;

import jalmeria.R;

/**
 * YR.no weather platform presenter. Renders forecasts from YR.no Weather service.
 * Weather reports can be requested with or without a fix. If no fix is supplied the GPS receiver is engaged
 * to request one.
 */
public class YrNoWeatherPresenter implements IWeatherPresenter {

    /**
     * Set only in doOnCreate; isConnected dereferences it, so calling show() before doOnCreate
     * throws a NullPointerException.
     */
    private ConnectivityManager connectivityManager;

    /**
     * Held weakly so the presenter does not keep the view alive; detach clears it, after which
     * get() returns null. The view object is cast to Activity and Context, so it must be an
     * Activity.
     */
    private WeakReference<IWeatherView> weatherView;

    private YrNoWeatherLayout weatherLayout;

    /**
     * Replaced on every show call; the same instance is handed to the weather task.
     */
    private ProgressDialog progressDialog;

    private String oneMomentPlease;

    /**
     * Created lazily by show() and reused across calls; it is set to null once a fix has been
     * handled, so the next show() builds a new client.
     */
    private JalmeRiaLocationClient jalmeRiaLocationClient;

    /**
     * Set by doOnCreate and never reset.
     */
    private boolean isCreated;

    public YrNoWeatherPresenter(IWeatherView weatherView) {
        this.weatherView = new WeakReference<>(weatherView);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doOnCreate() {

        // findViewById returns null if no weatherContainer exists; close and isVisible check for
        // null, but render would fail.
        this.weatherLayout = (YrNoWeatherLayout)
                ((Activity) this.weatherView.get()).findViewById(R.id.weatherContainer);

        this.connectivityManager = (ConnectivityManager) ((Context) this.weatherView.get())
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        this.oneMomentPlease = ((Activity) this.weatherView.get()).getString(R.string.simpleOneMomentPlease);

        this.isCreated = true;
    }

    /**
     * False when there is no active network at all, as getActiveNetworkInfo then returns null.
     */
    private boolean isConnected() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void show() {

        // Are we connected?
        if (this.isConnected()) {

            // The dialog is shown before the location request, so it stays up through both the
            // wait for a fix and the forecast download.
            this.progressDialog = new ProgressDialog((Context) weatherView.get());

            this.progressDialog.setMessage(this.oneMomentPlease);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();

            // Init a handler to dismiss the progress dialog and stop waiting for a location fix
            // after 20 seconds.
            Handler handler = new Handler();
            // 20000 ms is 20 s. The timeout is cancelled when a fix arrives or the weather task
            // reports back through this handler. If no fix arrives in time, the location client is
            // released and the location error is shown.
            handler.postDelayed(new YrNoWeatherPresenter.LocationTimeoutHandler(this), 20000);

            // Reuses a client left from an earlier call if it was not yet released.
            if (this.jalmeRiaLocationClient == null) {
                this.jalmeRiaLocationClient = new JalmeRiaLocationClient(
                        ((Context) this.weatherView.get()).getApplicationContext()
                );
            }
            // The handler travels with the connected action to render, where the task callbacks
            // use it to cancel the timeout.
            this.jalmeRiaLocationClient.connect(
                    new YrNoWeatherPresenter.YrNoWeatherOnConnectedAction(this, handler)
            );
        } else {
            // Without a network only the dialog is shown: no progress dialog, no timeout and no
            // location request.
            this.showDialog(R.string.connectionRequiredForFeature, R.string.dataConnectionRequiredTitle);
        }
    }

    /**
     * Runs on the handler 20 s after show() unless a fix or a task result cancelled it. It
     * releases the location client, dismisses the progress dialog if still showing, and shows the
     * error only while the view exists. The client field is not nulled here, so a later show()
     * reuses the same client object.
     */
    private void handleLocationTimeout() {

        if (this.jalmeRiaLocationClient != null) {
            this.jalmeRiaLocationClient.detach();
            this.jalmeRiaLocationClient.disconnect();
        }

        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        // showDialog builds its AlertDialog from weatherView.get(), so after detach the error is
        // skipped.
        if (this.weatherView.get() == null) {
            return;
        }
        this.showDialog(R.string.weatherLocationErrorMessage, R.string.weatherErrorTitle);
    }

    /**
     * Holds the presenter weakly so the queued 20 s callback does not keep it reachable.
     */
    private static final class LocationTimeoutHandler implements Runnable {

        private WeakReference<YrNoWeatherPresenter> yrNoWeatherPresenterWeakReference;

        public LocationTimeoutHandler(YrNoWeatherPresenter yrNoWeatherPresenter) {
            this.yrNoWeatherPresenterWeakReference = new WeakReference<>(yrNoWeatherPresenter);
        }

        @Override
        public void run() {
            // If the presenter was collected before the timeout fires, nothing happens.
            if (this.yrNoWeatherPresenterWeakReference.get() != null) {
                this.yrNoWeatherPresenterWeakReference.get().handleLocationTimeout();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        // INVISIBLE keeps the layout's space; isVisible then reports false.
        if (this.weatherLayout != null) {
            this.weatherLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void show(double latitude, double longitude) {

        // Coordinates are already known, so there is no connectivity check and no timeout, and
        // render receives a null handler.
        this.progressDialog = new ProgressDialog((Context) this.weatherView.get());

        this.progressDialog.setMessage(this.oneMomentPlease);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();


        this.render(latitude, longitude, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void detach() {
        // Ensure that the detached presenter cannot set data on the weak reference.
        this.weatherView.clear();
        // Releases a client that may still be waiting for a fix. A pending timeout still fires
        // later, releases the client again and returns before its dialog because the view
        // reference is cleared.
        if (this.jalmeRiaLocationClient != null) {
            this.jalmeRiaLocationClient.detach();
            this.jalmeRiaLocationClient.disconnect();
        }
    }

    /**
     * Query whether weather view is visible.
     * @return Return true if this view is visible.
     */
    @Override
    public boolean isVisible() {
        return this.weatherLayout != null && this.weatherLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCreated() {
        return this.isCreated;
    }

    /**
     * handler is the timeout handler from show() or null from show(latitude, longitude); each
     * callback cancels it before acting. Errors show a dialog and broadcast, success renders into
     * the layout.
     */
    private void render(double latitude, double longitude, final Handler handler) {

        YrNoWeatherTask yrNoWeatherTask = new YrNoWeatherTask(
                (Context) this.weatherView.get(), new PostActionCommand<YrNoWeatherData>() {

            @Override
            public void onError(String message) {
                this.removeCallbacksAndDismiss();
                YrNoWeatherPresenter.this.showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                this.broadcastWeatherServiceError();
            }

            private void broadcastWeatherServiceError() {
                LocalBroadcastManager localBroadcastManager =
                        LocalBroadcastManager.getInstance(DelphinusApplication.getContext());
                // LocalBroadcastManager delivers only to receivers registered inside this app
                // process.
                Intent intent = new Intent("jalmeria.ACTION_WEATHER_SERVICE_ERROR");
                localBroadcastManager.sendBroadcast(intent);
            }

            @Override
            public void onError(HttpStatus httpStatus, String message) {
                this.removeCallbacksAndDismiss();
                YrNoWeatherPresenter.this.showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                this.broadcastWeatherServiceError();
            }

            // Passing null to removeCallbacksAndMessages drops every pending callback on the
            // handler; show() creates a fresh handler each call, so that is only the location
            // timeout.
            private void removeCallbacksAndDismiss() {
                if (handler != null) {
                    // Cancel the pending location timeout.
                    handler.removeCallbacksAndMessages(null);
                }
            }

            @Override
            public void executeAction(YrNoWeatherData yrNoWeatherData) {
                this.removeCallbacksAndDismiss();
                // Uses the layout found in doOnCreate; the view reference is not consulted here.
                YrNoWeatherPresenter.this.weatherLayout.render(yrNoWeatherData);
            }
        },
                this.progressDialog,
                this.resolveLanguage(),
                latitude,
                longitude
        );
        yrNoWeatherTask.execute();
    }

    /**
     * Maps the app locale's language to a three-letter code: "en" gives "eng", "nn" gives "nno",
     * and every other language gives "nob". For example a locale of nn_NO has language "nn" and
     * yields "nno", while de_DE falls through to "nob".
     */
    private String resolveLanguage() {

        Locale locale = DelphinusApplication.getLocale();

        String langCode;

        if (locale.getLanguage().equals(new Locale("en").getLanguage())) {
            langCode = "eng";
        } else if (locale.getLanguage().equals(new Locale("nn").getLanguage())) {
            langCode = "nno";
        } else {
            langCode = "nob";
        }
        return langCode;
    }

    /**
     * Builds a non-cancellable alert with a single OK button that dismisses it; the context comes
     * from weatherView.get(), so the view must not be detached.
     */
    private void showDialog(int messageID, int titleID) {
        Dialog dialog = new AlertDialog.Builder((Context) weatherView.get())
                .setMessage(messageID)
                .setTitle(titleID)
                .setCancelable(false)
                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * No location query has been made so attempt to get a fix for the request.
     */
    private static final class YrNoWeatherOnConnectedAction implements JalmeRiaLocationClient.IOnConnectedAction {

        /**
         * Both references are weak so the connected action keeps neither the presenter nor the
         * handler reachable.
         */
        private WeakReference<YrNoWeatherPresenter> yrNoWeatherPresenterWeakReference;

        private WeakReference<Handler> handlerWeakReference;

        public YrNoWeatherOnConnectedAction(YrNoWeatherPresenter yrNoWeatherPresenter, Handler handler) {
            this.yrNoWeatherPresenterWeakReference = new WeakReference<>(yrNoWeatherPresenter);
            this.handlerWeakReference = new WeakReference<>(handler);
        }

        @Override
        public void executeAction() {

            // Interval and fastest interval of 0 ask for a fix as soon as possible, and
            // setNumUpdates(1) ends the request after that one fix.
            LocationRequest locationRequest = LocationRequest.create();

            locationRequest.setInterval(0);
            locationRequest.setFastestInterval(0);
            locationRequest.setNumUpdates(1);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // If the presenter has been collected no request is made; the timeout then also does
            // nothing, as it holds the presenter weakly too.
            if (this.yrNoWeatherPresenterWeakReference.get() != null) {
                this.yrNoWeatherPresenterWeakReference.get().jalmeRiaLocationClient.requestLocationUpdates(
                        locationRequest, new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {

                                // A fix has arrived, so the location timeout is cancelled before
                                // rendering. Rendering starts before the client is released.
                                Handler timeoutHandler = YrNoWeatherOnConnectedAction.this.handlerWeakReference.get();
                                // Cancelling here stops the timeout from firing during the
                                // download and showing a location error for a fix that did arrive.
                                if (timeoutHandler != null) {
                                    timeoutHandler.removeCallbacksAndMessages(null);
                                }
                                YrNoWeatherOnConnectedAction.this.yrNoWeatherPresenterWeakReference.get().render(
                                        location.getLatitude(),
                                        location.getLongitude(),
                                        YrNoWeatherOnConnectedAction.this.handlerWeakReference.get()
                                );

                                // Detach from the location client.
                                YrNoWeatherOnConnectedAction.this.yrNoWeatherPresenterWeakReference.get()
                                        .jalmeRiaLocationClient.detach();
                                // Disconnect the location client.
                                YrNoWeatherOnConnectedAction.this.yrNoWeatherPresenterWeakReference.get()
                                        .jalmeRiaLocationClient.disconnect();

                                // Clearing the field makes the next show() create a fresh client,
                                // and makes a later detach skip the client.
                                YrNoWeatherOnConnectedAction.this.yrNoWeatherPresenterWeakReference.get()
                                        .jalmeRiaLocationClient = null;
                            }
                        }
                );
            }
        }
    }
}
