/*
 * Saves a journey log entry to the local trip store. The entry holds a comment, incident type and
 * optional media file, plus location, battery, network and signal data. When a file path is given,
 * the file is first added to the gallery. With a known location the entry is written at once.
 * Without one, a location client is connected and a single high-accuracy fix is requested, and the
 * listener writes the entry when the fix arrives. In that case doCall returns before the entry
 * exists, so the task finishing does not mean the entry is saved.
 */
package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.SinglePhotoPing;
import ie.velvinor.delphinus.location.JalmeRiaLocationClient;
import ie.velvinor.delphinus.util.BatteryLevelUtil;
import ie.velvinor.delphinus.util.PhotoHelper;

import java.util.UUID;

import jalmeria.R;

public class SaveJourneyLogForUploadTask extends DelphinusRoboAsyncTask<Void> {

    private final String comment;
    private final String tripId;
    private final String incidentType;
    private final String mediaDateTime;
    private final Location location;

    private String TAG = this.getClass().getSimpleName();
    private String filePath;

    public SaveJourneyLogForUploadTask(Activity activity, String comment, String incidentType, String filePath, String tripId, PostActionCommand theCommand, Location theLocation, String mediaDateTime) {
        super(activity);

        this.comment = comment;
        this.filePath = filePath;
        this.tripId = tripId;

        // Converted once here, so both entry paths in doCall store the same converted value.
        this.incidentType = DelphinusApplication.translateTagTypeToEnglish(incidentType);

        this.progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.simpleOneMomentPlease));

        this.command = theCommand;
        this.location = theLocation;
        this.mediaDateTime = mediaDateTime;
    }

    @Override
    public Void doCall() {

        // A gallery failure is printed and ignored, and the entry is still saved.
        if(filePath != null) {
            try {
                PhotoHelper.getInstance().galleryAddPic(context, filePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Created before branching and final so the listener can capture it; a delayed entry keeps
        // this id.
        final String transactionId = UUID.randomUUID().toString();

        if(location != null) {
            SinglePhotoPing singlePhotoPing = new SinglePhotoPing(location, tripId,
                    BatteryLevelUtil.getRealTimeBatteryLevel(context), getNetworkName(), transactionId, getSignalStrength(), incidentType, DelphinusApplication.getVersionName(), mediaDateTime);
            singlePhotoPing.setComment(comment);
            // Entries with a known location are saved synchronously, before doCall returns.
            tripDAO.addJourneyLogEntry(singlePhotoPing, filePath);
        } else {

            // Used only on this branch, where the caller supplied no location.
            final JalmeRiaLocationClient jalmeRiaLocationClient = new JalmeRiaLocationClient(context.getApplicationContext());

            jalmeRiaLocationClient.connect(new JalmeRiaLocationClient.IOnConnectedAction() {
                @Override
                public void executeAction() {
                    LocationRequest oneTimeLocationRequest = LocationRequest.create();

                    // Zero intervals with a single update ask for one fix as soon as it can be
                    // had, at high accuracy.
                    oneTimeLocationRequest.setInterval(0);
                    oneTimeLocationRequest.setFastestInterval(0);
                    oneTimeLocationRequest.setNumUpdates(1);
                    oneTimeLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                    // Request a single location update; the listener saves the journey log entry
                    // once it arrives and then releases the location client.
                    jalmeRiaLocationClient.requestLocationUpdates(oneTimeLocationRequest, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {

                            Log.i(TAG, "Received location change. Adding location information on photo ping.");

                            SinglePhotoPing singlePhotoPing = new SinglePhotoPing(location, tripId,
                                    BatteryLevelUtil.getRealTimeBatteryLevel(context), getNetworkName(), transactionId, getSignalStrength(), incidentType, DelphinusApplication.getVersionName(), mediaDateTime);
                            singlePhotoPing.setComment(comment);
                            tripDAO.addJourneyLogEntry(singlePhotoPing, filePath);

                            // The client is detached and disconnected only after the entry has
                            // been written.
                            jalmeRiaLocationClient.detach();
                            jalmeRiaLocationClient.disconnect();

                        }
                    });

                }
            });

        }

        return null;
    }
}
