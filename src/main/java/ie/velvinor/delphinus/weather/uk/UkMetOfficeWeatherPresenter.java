/*
 * Shows the Met Office shipping forecast, which is not tied to a location. doOnCreate caches the
 * connectivity manager, the progress message and the layout, and must run before show(). show()
 * checks the network and puts up a non-cancellable progress dialog. It then runs a
 * UkMetWeatherTask with that dialog, rendering the report on success or showing an error dialog.
 * The view is held strongly until detach sets it to null, after which error dialogs are skipped.
 */
package ie.velvinor.delphinus.weather.uk;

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
import ie.velvinor.delphinus.task.UkMetWeatherTask;
import ie.velvinor.delphinus.weather.IWeatherPresenter;
import ie.velvinor.delphinus.weather.IWeatherView;

import org.springframework.http.HttpStatus;

import jalmeria.R;

/**
 * UK Met office weather provider. The shipping forecast is not location specific, so any supplied
 * location is ignored.
 */
public class UkMetOfficeWeatherPresenter implements IWeatherPresenter {

    private ConnectivityManager connectivityManager;

    /**
     * Strong reference to the view, which is cast to Activity and Context, so it must be an
     * Activity; detach sets it to null.
     */
    private IWeatherView weatherView;

    private UkMetOfficeWeatherLayout weatherLayout;

    private ProgressDialog progressDialog;

    private String oneMomentPlease;

    private boolean isCreated;

    public UkMetOfficeWeatherPresenter(IWeatherView weatherView) {
        this.weatherView = weatherView;
    }

    /**
     * Sets the three fields that show(), isVisible and close depend on.
     */
    public void doOnCreate() {

        this.connectivityManager =
                (ConnectivityManager) ((Context) this.weatherView).getSystemService(Context.CONNECTIVITY_SERVICE);

        this.oneMomentPlease =
                ((Activity) this.weatherView).getString(R.string.simpleOneMomentPlease);

        this.weatherLayout =
                (UkMetOfficeWeatherLayout)
                        ((Activity) this.weatherView).findViewById(R.id.weatherContainer);
        this.isCreated = true;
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
     * hide() sets GONE, so the layout's space is released.
     */
    public void close() {
        if (this.weatherLayout != null) {
            this.weatherLayout.hide();
        }
    }

    public void show() {

        // Are we connected?
        if (this.isConnected()) {

            this.progressDialog = new ProgressDialog((Context) this.weatherView);

            this.progressDialog.setMessage(this.oneMomentPlease);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();

            // The task receives the progress dialog; none of the callbacks here dismiss it.
            UkMetWeatherTask ukMetWeatherTask =
                    new UkMetWeatherTask(
                            (Context) this.weatherView,
                            new PostActionCommand<UkMetOfficeReport>() {

                                @Override
                                public void onError(String message) {
                                    // Errors only show a dialog; unlike the YR.no presenter, no
                                    // broadcast is sent.
                                    UkMetOfficeWeatherPresenter.this.showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                                }

                                @Override
                                public void onError(HttpStatus httpStatus, String message) {
                                    UkMetOfficeWeatherPresenter.this.showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                                }

                                @Override
                                public void executeAction(UkMetOfficeReport ukMetWeatherFormat) {
                                    // Renders into the layout cached in doOnCreate.
                                    UkMetOfficeWeatherPresenter.this.weatherLayout.render(ukMetWeatherFormat);
                                }
                            },
                            this.progressDialog);
            ukMetWeatherTask.execute();

        } else {
            // Without a network only the dialog appears and no task runs.
            this.showDialog(R.string.connectionRequiredForFeature, R.string.dataConnectionRequiredTitle);
        }
    }

    @Override
    public void show(double latitude, double longitude) {
        // The coordinates are ignored and the full forecast is requested.
        this.show();
    }

    @Override
    public void detach() {
        // Release the reference to the view.
        this.weatherView = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCreated() {
        return this.isCreated;
    }

    private void showDialog(int messageID, int titleID) {
        // A task finishing after detach has its error dropped instead of building a dialog without
        // a context.
        if (weatherView == null) {
            return;
        }
        Dialog dialog = new AlertDialog.Builder((Context) weatherView)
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

    private boolean isConnected() {
        // False when no active network exists, as getActiveNetworkInfo then returns null.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
