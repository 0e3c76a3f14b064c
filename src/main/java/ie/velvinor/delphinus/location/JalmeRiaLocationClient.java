package ie.velvinor.delphinus.location;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles all interactions with google location services.
 */
public class JalmeRiaLocationClient implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = JalmeRiaLocationClient.class.getSimpleName();
    /**
     * This is null when the client is built from a Context. Permission prompts are then skipped.
     */
    private DelphinusRoboSherlockActivity activity;
    /**
     * This is null in the Context constructor. Play services error dialogs and resolutions are
     * then skipped.
     */
    private WeakReference<Activity> activityWeakReference;
    private GoogleApiClient mLocationClient;
    private IOnConnectedAction onConnectedAction;
    /**
     * This is a raw list holding both LocationListener and PendingIntent entries.
     * removeLocationUpdates tells them apart by type.
     */
    private List locationListeners;

    public JalmeRiaLocationClient(DelphinusRoboSherlockActivity activity) {
        this.activity = activity;
        mLocationClient = new GoogleApiClient.Builder(activity.getApplicationContext())
                .addApi(LocationServices.API)
                .build();
        locationListeners = new ArrayList();
        activityWeakReference = new WeakReference<>(activity);
    }

    /**
     * There is no activity here. A missing permission makes location calls return null or do
     * nothing, without prompting.
     */
    public JalmeRiaLocationClient(Context context) {
        mLocationClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .build();
        locationListeners = new ArrayList();
    }

    /**
     * Checks if the location Services are connected
     *
     * @return true if the client exists and is connected
     */
    public boolean isConnected() {
        return mLocationClient != null ? mLocationClient.isConnected() : false;
    }

    /**
     * Connects to Google Play Location Services
     * Allows to pass an action thru the {@link IOnConnectedAction} to be execute once the service is connected.
     */
    public void connect(IOnConnectedAction onConnectedAction) {
        // disconnect() unregisters these callbacks, so every connect registers them again.
        mLocationClient.registerConnectionCallbacks(this);
        mLocationClient.registerConnectionFailedListener(this);

        // Without Play services nothing connects and the action never runs.
        if (playServicesAvailable()) {
            // When already connected the action runs at once and the stored action is left
            // unchanged.
            if (mLocationClient.isConnected()) {
                if (onConnectedAction != null) {
                    onConnectedAction.executeAction();
                }
            } else {
                // onConnected runs this action. Calling connect() while disconnected clears any
                // earlier action, because it passes null.
                this.onConnectedAction = onConnectedAction;
                mLocationClient.connect();
            }
        }
    }

    /**
     * Connects to Google Play Location Services
     */
    public void connect() {
        connect(null);
    }

    /**
     * Disconnects from the location Services
     */
    public void disconnect() {
        if (mLocationClient != null) {
            mLocationClient.unregisterConnectionCallbacks(this);
            mLocationClient.unregisterConnectionFailedListener(this);
            // Exceptions are swallowed so that teardown callers carry on.
            try {
                mLocationClient.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes all location updates and drops the pending connected action
     */
    public void detach() {
        // Afterwards hasLocationUpdatesRegistered() is false and a later connection runs no
        // action.
        removeLocationUpdates();
        onConnectedAction = null;
    }

    /**
     * Returns the client last location if present
     *
     * @return the last known location, or null if unavailable or not permitted
     */
    public Location getLastLocation() {
        Location lastLocation = null;

        // Without permission this returns null. Only an activity-backed client asks for
        // permission, and the caller has to try again after it is granted.
        if (ContextCompat.checkSelfPermission(DelphinusApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
        } else if (activity != null) {
            activity.requestFineLocationPermission();
        }

        return lastLocation;
    }

    /**
     * Checks to see if the user has google play services installed on their device.
     *
     * @return true if google play services are available
     */
    private boolean playServicesAvailable() {
        boolean available;
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(DelphinusApplication.getContext());
        if (resultCode == ConnectionResult.SUCCESS) {
            available = true;
        } else {
            available = false;
            if (activityWeakReference != null && activityWeakReference.get() != null) {
                Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activityWeakReference.get(), resultCode, 0);

                if (dialog != null) {
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismissing the dialog ends the activity, because location cannot
                            // work without Play services.
                            activityWeakReference.get().finish();
                        }
                    });

                    dialog.show();
                }
            }
        }

        return available;
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (onConnectedAction != null) {
            onConnectedAction.executeAction();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // After a suspension, callers must request updates and set an action again.
        detach();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (activityWeakReference != null && activityWeakReference.get() != null) {
            if (connectionResult.hasResolution()) {
                try {
                    // This uses the same request code as showErrorDialog, so the activity sees
                    // both in onActivityResult.
                    connectionResult.startResolutionForResult(activityWeakReference.get(), 9000);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            } else {
                showErrorDialog(connectionResult.getErrorCode());
            }
        }
    }

    /**
     * Create dialog relative to the type of error
     *
     * @param errorCode the google play services error code
     */
    private void showErrorDialog(int errorCode) {
        // The activity must be a FragmentActivity, because the cast below throws otherwise.
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, activityWeakReference.get(), 9000);

        if (errorDialog != null) {
            // create fragment to display the dialog
            ErrorDialogFragment errorFragment = new ErrorDialogFragment();
            errorFragment.setDialog(errorDialog);
            Bundle args = new Bundle();
            args.putInt("errorCode", errorCode);
            errorFragment.setArguments(args);

            // show the dialog
            errorFragment.show(((FragmentActivity) activityWeakReference.get()).getSupportFragmentManager(), "JalmeRia");
        }
    }

    /**
     * Create location update requests using a {@link LocationListener}
     *
     * @param locationRequest The {@link LocationRequest}
     * @param listener        The {@link LocationListener}
     */
    public void requestLocationUpdates(LocationRequest locationRequest, LocationListener listener) {
        if (ContextCompat.checkSelfPermission(DelphinusApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mLocationClient, locationRequest, listener);
            // The listener is recorded only when the request was actually made. Without
            // permission, hasLocationUpdatesRegistered() stays false.
            locationListeners.add(listener);
        } else if (activity != null) {
            activity.requestFineLocationPermission();
        }
    }

    /**
     * Create location update requests using pending intents
     *
     * @param locationRequest The {@link LocationRequest}
     * @param pendingIntent   The PendingIntent to be fired
     */
    public void requestLocationUpdates(LocationRequest locationRequest, PendingIntent pendingIntent) {
        if (ContextCompat.checkSelfPermission(DelphinusApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mLocationClient, locationRequest, pendingIntent);
            locationListeners.add(pendingIntent);
        } else if (activity != null) {
            activity.requestFineLocationPermission();
        }
    }

    /**
     * Removes all the location updates regardless of whether they are created using a {@link LocationListener} or pending intents
     */
    private void removeLocationUpdates() {
        if (locationListeners != null) {
            for (Object listener : locationListeners) {
                // The fused API needs a connected client. When disconnected, only the local list
                // is cleared.
                if (mLocationClient.isConnected()) {
                    if (listener instanceof LocationListener) {
                        LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, (LocationListener) listener);
                    } else {
                        LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, (PendingIntent) listener);
                    }
                }
            }

            locationListeners.clear();
        }
    }

    /**
     * Check if the service has been registered for location updates
     *
     * @return true if registered location updates
     */
    public boolean hasLocationUpdatesRegistered() {
        // This is true after any permitted request, until detach() or a connection suspension.
        return !locationListeners.isEmpty();
    }

    public interface IOnConnectedAction {
        public void executeAction();
    }

    /**
     * Defines a fragment to display an error dialog.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        private Dialog mDialog = null;

        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (mDialog == null && getArguments() != null) {
                mDialog = GooglePlayServicesUtil.getErrorDialog(getArguments().getInt("errorCode"), getActivity(), 9000);
            }
            return mDialog != null ? mDialog : super.onCreateDialog(savedInstanceState);
        }
    }
}
