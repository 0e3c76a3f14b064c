/*
 * Presenter that loads an IEMetReport in the background and shows it in the IEMetWeatherLayout of
 * the activity it is given. The weather view is cast to both Context and Activity, so it must be
 * both. doOnCreate must run before show, because it fetches the ConnectivityManager, the progress
 * message and the layout. show checks connectivity, shows a non-cancelable progress dialog and
 * starts an IEMetWeatherTask. The task's callback either renders the report or shows an error
 * dialog.
 */
package ie.velvinor.delphinus.weather.ie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.task.meteireann.IEMetWeatherTask;
import ie.velvinor.delphinus.weather.IWeatherPresenter;
import ie.velvinor.delphinus.weather.IWeatherView;

import org.springframework.http.HttpStatus;

import jalmeria.R;

public class IEMetWeatherPresenter implements IWeatherPresenter {

    private IWeatherView weatherView;
    private ConnectivityManager connectivityManager;
    private ProgressDialog progressDialog;
    private String oneMomentPlease;
    private IEMetWeatherLayout weatherLayout;
    /**
     * Set by doOnCreate and reported by isCreated, so callers can tell whether the lookups above
     * have been done.
     */
    private boolean isCreated;

    public IEMetWeatherPresenter(IWeatherView weatherView) {
        this.weatherView = weatherView;
    }

    @Override
    public void doOnCreate() {
        connectivityManager = (ConnectivityManager) ((Context) weatherView).getSystemService(Context.CONNECTIVITY_SERVICE);

        oneMomentPlease = ((Activity) weatherView).getString(R.string.simpleOneMomentPlease);
        weatherLayout = (IEMetWeatherLayout) ((Activity)weatherView).findViewById(R.id.weatherContainer);

        isCreated = true;
    }

    /**
     * Returns false before doOnCreate, since weatherLayout is still null then.
     */
    public boolean isVisible() {
        return weatherLayout != null && weatherLayout.getVisibility() == View.VISIBLE;
    }

    public void close() {
        if (weatherLayout != null) {
            weatherLayout.hide();
        }
    }

    public void show() {
        if (isConnected()) {
            progressDialog = new ProgressDialog((Context) weatherView);
            progressDialog.setMessage(oneMomentPlease);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // The progress dialog is also passed to the task. Success renders into weatherLayout,
            // and both error callbacks show the same generic weather error dialog.
            new IEMetWeatherTask((Context) weatherView, new PostActionCommand<IEMetReport>() {
                @Override
                public void onError(String message) {
                    showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                }

                @Override
                public void onError(HttpStatus statusCode, String responseBody) {
                    showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                }

                @Override
                public void executeAction(IEMetReport ieMetReport) {
                    weatherLayout.render(ieMetReport);
                }
            }, progressDialog).execute();
        } else {
            showDialog(R.string.connectionRequiredForFeature, R.string.dataConnectionRequiredTitle);
        }
    }

    @Override
    public void show(double latitude, double longitude) {
        // latitude and longitude ignored
        show();
    }

    /**
     * Drops the reference to the view; after this, the Context casts in show and showDialog
     * receive null.
     */
    public void detach() {
        weatherView = null;
    }

    @Override
    public boolean isCreated() {
        return isCreated;
    }

    /**
     * Shows a non-cancelable alert with one OK button whose listener dismisses it, so that button
     * is the only way to close the dialog.
     */
    private void showDialog(int messageResId, int titleResId) {
        Dialog dialog = new AlertDialog.Builder((Context)weatherView)
                .setMessage(messageResId)
                .setTitle(titleResId)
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
        dialog.show();
    }

    private boolean isConnected() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        // A network that is still connecting counts as connected, and having no active network
        // counts as no connection.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

}
