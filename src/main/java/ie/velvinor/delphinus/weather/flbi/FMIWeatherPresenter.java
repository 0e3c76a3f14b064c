/*
 * Shows a weather forecast, either for the device's current position or for a given latitude and
 * longitude. doOnCreate must run first, because it looks up the layout, the connectivity manager
 * and the progress message that the later calls use. show() checks for a network, puts up a
 * progress dialog, schedules a 20-second location timeout on a Handler and connects the location
 * client. Once connected, a single high-accuracy fix is requested; that fix cancels the timeout,
 * starts render() and tears the client down. render() runs FMIWeatherTask, whose callbacks either
 * hand the forecasts to the layout or show an error dialog and send a local broadcast.
 */
package ie.velvinor.delphinus.weather.flbi;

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
import ie.velvinor.delphinus.task.FMIWeatherTask;
import ie.velvinor.delphinus.weather.IWeatherPresenter;
import ie.velvinor.delphinus.weather.IWeatherView;

import java.lang.ref.WeakReference;

import org.springframework.http.HttpStatus;

import jalmeria.R;

public class FMIWeatherPresenter implements IWeatherPresenter {

    /**
     * Set only by doOnCreate and never reset, so isCreated() stays true after detach.
     */
    private boolean isCreated;
    private ProgressDialog progressDialog;
    private ConnectivityManager connectivityManager;
    private FMIWeatherLayout weatherLayout;
    /**
     * Held weakly so a pending timeout or task does not keep the screen alive; after detach()
     * every get() returns null.
     */
    private WeakReference<IWeatherView> weatherView;
    /**
     * Created lazily by show() and set to null after a fix, so the next show() builds a new
     * client; the timeout path disconnects it but keeps the reference for reuse.
     */
    private JalmeRiaLocationClient jalmeRiaLocationClient;
    private String oneMomentPlease;

    /**
     * No Android lookups happen here; they wait for doOnCreate, when the view is ready.
     */
    public FMIWeatherPresenter(IWeatherView weatherView) {
        this.weatherView = new WeakReference<IWeatherView>(weatherView);
    }

    @Override
    public void doOnCreate() {
        // The casts require the view to be an Activity, and the layout is found by its id in that
        // activity.
        weatherLayout = (FMIWeatherLayout) ((Activity)weatherView.get()).findViewById(R.id.weatherContainer);
        connectivityManager = (ConnectivityManager) ((Context)weatherView.get()).getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        oneMomentPlease = ((Activity)weatherView.get()).getString(R.string.simpleOneMomentPlease);
        isCreated = true;
    }

    /**
     * A null active network, as when no network is up, counts as offline; a connection still being
     * set up counts as online.
     */
    private boolean isConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    @Override
    public void show() {
        // Offline, only the dialog is shown: no progress dialog, timeout or location request is
        // started.
        if(!isConnected()) {
            showDialog(R.string.connectionRequiredForFeature, R.string.dataConnectionRequiredTitle);
        } else {
            progressDialog = new ProgressDialog((Context)weatherView.get());
            progressDialog.setMessage(oneMomentPlease);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The same Handler is passed to the connected action and on to render(), so
            // removeCallbacksAndMessages on it can cancel this timeout from either place.
            Handler handler = new Handler();
            // The 20000 ms timeout is cancelled when a fix arrives or the forecast task reports
            // back, so only a slow location fix ends in the timeout path.
            handler.postDelayed(new LocationTimeoutHandler(this), 20000L);
            if(jalmeRiaLocationClient == null) {
                jalmeRiaLocationClient = new JalmeRiaLocationClient(((Context)weatherView.get()).getApplicationContext());
            }
            jalmeRiaLocationClient.connect(new FMIWeatherOnConnectedAction(this, handler));
        }
    }

    /**
     * A static class with a weak reference, so the 20-second delayed message does not keep the
     * presenter alive.
     */
    private static final class LocationTimeoutHandler implements Runnable {

        private WeakReference<FMIWeatherPresenter> fmiWeatherPresenterWeakReference;



        public LocationTimeoutHandler(FMIWeatherPresenter fmiWeatherPresenter) {
            this.fmiWeatherPresenterWeakReference = new WeakReference<FMIWeatherPresenter>(fmiWeatherPresenter);
        }


        @Override
        public void run() {
            // If the presenter has already been collected, the timeout does nothing.
            if(fmiWeatherPresenterWeakReference.get() != null) {
                fmiWeatherPresenterWeakReference.get().handleLocationTimeout();
            }
        }
    }

    /**
     * Returns early once the view is gone, so no dialog is built on a closed screen. Otherwise it
     * stops location work, removes the progress dialog and shows the location error.
     */
    private void handleLocationTimeout() {
        if(weatherView.get() == null) {
            return;
        }
        if(jalmeRiaLocationClient != null) {
            jalmeRiaLocationClient.detach();
            jalmeRiaLocationClient.disconnect();
        }
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        showDialog(R.string.weatherLocationErrorMessage, R.string.weatherErrorTitle);
    }

    /**
     * Runs when the location client reports a connection; it keeps the presenter and the Handler
     * only weakly.
     */
    private static final class FMIWeatherOnConnectedAction implements JalmeRiaLocationClient.IOnConnectedAction {

        private WeakReference<FMIWeatherPresenter> fmiWeatherPresenterWeakReference;
        private WeakReference<Handler> handlerWeakReference;

        public FMIWeatherOnConnectedAction(FMIWeatherPresenter fmiWeatherPresenter, Handler handler) {
            this.fmiWeatherPresenterWeakReference = new WeakReference<FMIWeatherPresenter>(fmiWeatherPresenter);
            this.handlerWeakReference = new WeakReference<Handler>(handler);
        }

        @Override
        public void executeAction() {
            // Interval 0, fastest interval 0 and one update together ask for a single
            // high-accuracy fix as soon as one is available.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(0L);
            locationRequest.setFastestInterval(0L);
            locationRequest.setNumUpdates(1);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // If the presenter has been collected, no request is made and nothing else happens.
            if(fmiWeatherPresenterWeakReference.get() != null) {
                fmiWeatherPresenterWeakReference.get().jalmeRiaLocationClient.requestLocationUpdates(locationRequest, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // A fix has arrived, so the location timeout is cancelled before rendering.
                        Handler timeoutHandler = handlerWeakReference.get();
                        if (timeoutHandler != null) {
                            timeoutHandler.removeCallbacksAndMessages(null);
                        }
                        // The Handler is passed on so the forecast callbacks can also clear it
                        // when the task reports back.
                        fmiWeatherPresenterWeakReference.get().render(location.getLatitude(), location.getLongitude(), handlerWeakReference.get());
                        fmiWeatherPresenterWeakReference.get().jalmeRiaLocationClient.detach();
                        fmiWeatherPresenterWeakReference.get().jalmeRiaLocationClient.disconnect();
                        // Clearing the field makes the next show() create a fresh client.
                        fmiWeatherPresenterWeakReference.get().jalmeRiaLocationClient = null;
                    }
                });
            }
        }
    }

    /**
     * The handler is null when called from show(lat, lng), because that path schedules no timeout;
     * the progress dialog is passed to the task.
     */
    private void render(double lat, double lng, final Handler handler) {
        FMIWeatherTask task = new FMIWeatherTask((Context)weatherView.get(), new PostActionCommand<FMIForecasts>() {
            @Override
            public void onError(String error) {
                // Both error callbacks do the same three things, whichever failure variant the
                // task reports.
                removeCallbacksAndDismiss();
                showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                broadcastWeatherServiceError();
            }

            @Override
            public void onError(HttpStatus status, String error) {
                removeCallbacksAndDismiss();
                showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                broadcastWeatherServiceError();
            }

            private void broadcastWeatherServiceError() {
                // The application context is used here, so the broadcast does not depend on the
                // weakly held view.
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(DelphinusApplication.getContext());
                Intent weatherServiceErrorIntent = new Intent("jalmeria.ACTION_WEATHER_SERVICE_ERROR");
                localBroadcastManager.sendBroadcast(weatherServiceErrorIntent);
            }

            private void removeCallbacksAndDismiss() {
                // The null check covers the show(lat, lng) path, where no Handler exists.
                if(handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }

            @Override
            public void executeAction(FMIForecasts weatherDetail) {
                removeCallbacksAndDismiss();
                weatherLayout.render(weatherDetail);
            }
        }, progressDialog, lat, lng);
        task.execute();
    }

    /**
     * Only hides the layout; any running task or location client is left as it is.
     */
    @Override
    public void close() {
        if(weatherLayout != null) {
            weatherLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Skips the connectivity check and the location lookup, going straight to the forecast task
     * with no timeout.
     */
    @Override
    public void show(double lat, double lng) {
        progressDialog = new ProgressDialog((Context)weatherView.get());
        progressDialog.setMessage(oneMomentPlease);
        progressDialog.setCancelable(false);
        progressDialog.show();
        render(lat, lng, null);
    }

    @Override
    public void detach() {
        // Once the reference is cleared, a later timeout returns early instead of showing a
        // dialog.
        weatherView.clear();
        if(jalmeRiaLocationClient != null) {
            jalmeRiaLocationClient.detach();
            jalmeRiaLocationClient.disconnect();
        }
    }

    @Override
    public boolean isVisible() {
        // False before doOnCreate, while the layout is still null.
        return weatherLayout != null && weatherLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isCreated() {
        return isCreated;
    }

    /**
     * Builds a non-cancellable alert with a single OK button that closes it; it needs the view to
     * still be present.
     */
    private void showDialog(int messageId, int titleId) {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder((Context)weatherView.get());
        dialog = builder
                .setMessage(messageId)
                .setTitle(titleId)
                .setCancelable(false)
                .setNeutralButton(R.string.OK, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .create();
        dialog.show();
    }
}
