/*
 * Drives the weather view for one host activity. The activity is held through a weak reference.
 * doOnCreate looks up the layout, the connectivity service and the wait message from that
 * activity, and it must run before show. show checks the network, opens a progress dialog that
 * cannot be cancelled and starts a DWDWeatherTask. The task's callback either renders a valid
 * forecast into the layout or shows an error dialog, and on service errors it also sends a local
 * broadcast. detach clears the reference, after which showDialog does nothing.
 */
package ie.velvinor.delphinus.weather.dgzrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.weather.IWeatherPresenter;
import ie.velvinor.delphinus.weather.IWeatherView;

import java.lang.ref.WeakReference;

import org.springframework.http.HttpStatus;

import jalmeria.R;

public class DWDWeatherPresenter implements IWeatherPresenter {

    /**
     * Weak so the presenter does not keep the activity alive. The referent is cast to both
     * Activity and Context, so these casts throw unless the view is an Activity.
     */
    private WeakReference<IWeatherView> weatherView;

    private DWDWeatherLayout weatherLayout;
    private ConnectivityManager connectivityManager;
    private String oneMomentPlease;
    private ProgressDialog progressDialog;
    private boolean isCreated;

    public DWDWeatherPresenter(IWeatherView weatherView) {
        this.weatherView = new WeakReference<IWeatherView>(weatherView);
    }

    @Override
    public void doOnCreate() {
        weatherLayout = (DWDWeatherLayout)((Activity)weatherView.get()).findViewById(R.id.weatherContainer);
        connectivityManager = (ConnectivityManager)((Context)weatherView.get()).getSystemService(Context.CONNECTIVITY_SERVICE);
        oneMomentPlease = ((Activity)weatherView.get()).getString(R.string.simpleOneMomentPlease);

        isCreated = true;
    }

    private boolean isConnected() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // isConnectedOrConnecting also counts a network that is still being set up, so show may
        // start a request before the link is fully up.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    @Override
    public boolean isVisible() {
        return weatherLayout != null && weatherLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void close() {
        if (weatherLayout != null) {
            // INVISIBLE keeps the layout's space, unlike DWDWeatherLayout.hide, which uses GONE.
            // In both cases isVisible then returns false.
            weatherLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void show() {
        if (this.isConnected()) {
            // A new dialog is created on each show and handed to the task in render, so this
            // assignment must come before render.
            progressDialog = new ProgressDialog((Context)weatherView.get());
            progressDialog.setMessage(oneMomentPlease);
            progressDialog.setCancelable(false);
            progressDialog.show();
            render();
        } else {
            showDialog(R.string.connectionRequiredForFeature, R.string.dataConnectionRequiredTitle);
        }
    }

    private void render() {
        DWDWeatherTask dwdWeatherTask = new DWDWeatherTask((Context)weatherView.get(), new PostActionCommand<DWDForecast>() {
            @Override
            public void executeAction(DWDForecast dwdForecast) {

                // A null or incomplete forecast gets the same error dialog as a failed request,
                // but no broadcast is sent.
                if (dwdForecast == null || !dwdForecast.isValid()) {
                    showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                } else {
                    weatherLayout.render(dwdForecast);
                }
            }

            @Override
            public void onError(String responseBody) {
                showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                broadcastWeatherServiceError();
            }

            @Override
            public void onError(HttpStatus statusCode, String responseBody) {
                showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                broadcastWeatherServiceError();
            }

            private void broadcastWeatherServiceError() {
                // Uses the application context rather than the activity, so the broadcast is still
                // sent after detach.
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(DelphinusApplication.getContext());
                localBroadcastManager.sendBroadcast(new Intent("jalmeria.ACTION_WEATHER_SERVICE_ERROR"));
            }
        }, progressDialog);
        dwdWeatherTask.execute();
    }

    @Override
    public void show(double latitude, double longitude) {
        // The coordinates are not used; the task fetches the same forecast for any position.
        show();
    }

    @Override
    public void detach() {
        weatherView.clear();
    }

    @Override
    public boolean isCreated() {
        return isCreated;
    }

    private void showDialog(int messageId, int title) {
        Context context = (Context)weatherView.get();
        // Null once detach has run or the activity has been collected; no dialog can be built
        // then.
        if (context == null) {
            return;
        }
        Dialog d = new AlertDialog.Builder(context).setMessage(messageId).setTitle(title)
                .setCancelable(false)
                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .create();
        d.show();
    }
}
