/*
 * Uploads one incident photo. It builds a photo ping from the intent's location, trip id, user id,
 * time and file path, plus the device's battery level, network name and signal strength. It then
 * posts the compressed image to the server and shows a success or failure notification. On success
 * it copies the server's media and transaction ids onto the ping and saves it through the trip DAO
 * when a trip id is present. A static flag makes an intent that arrives while an upload is running
 * return without uploading; that intent is dropped, not queued.
 */
package ie.velvinor.delphinus.services;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.IncidentPhotoResponse;
import ie.velvinor.delphinus.domain.PhotoPing;
import ie.velvinor.delphinus.domain.PhotoTripPoint;
import ie.velvinor.delphinus.domain.SinglePhotoPing;
import ie.velvinor.delphinus.listeners.DelphinusPhoneStateListener;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.util.BatteryLevelUtil;
import ie.velvinor.delphinus.util.BitmapUtils;

import java.io.File;
import java.util.UUID;

import jalmeria.R;

public class IncidentPhotoUploadService extends IntentService {
    /**
     * Static, so it is shared by every instance; it is set for the length of an upload and cleared
     * in the finally block.
     */
    private static boolean uploadInProcess = false;

    public IncidentPhotoUploadService() {
        super("IncidentPhotoUploadService");
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onHandleIntent(Intent intent) {
        Location location = (Location) intent.getExtras().get("location");
        String tripId = intent.getStringExtra("TRIP_ID");
        String userId = intent.getStringExtra("user_id");

        float realTimeBatteryLevel = BatteryLevelUtil.getRealTimeBatteryLevel(getApplicationContext());
        // A fresh random id for each intent; it is replaced by the server's transaction id after a
        // successful post.
        String transId = UUID.randomUUID().toString();
        String dateTime = intent.getStringExtra("DATE_TIME");
        String file_path = intent.getStringExtra("FILE_PATH");
        if (!uploadInProcess) {
            try {
                uploadInProcess = true;
                SinglePhotoPing singlePhotoPing = new SinglePhotoPing(location,
                        tripId,
                        realTimeBatteryLevel,
                        getNetworkName(this),
                        transId,
                        getSignalStrength(),
                        "PHOTO_INCIDENT", DelphinusApplication.getVersionName(),
                        dateTime
                );
                // When the intent carries no path, the fixed image file in the app's internal
                // files directory is used instead.
                if (file_path != null){
                    singlePhotoPing.setFilePath(file_path);
                }else {
                    singlePhotoPing.setFilePath(cameraImageFilePath());   // no path given: use the camera image
                }

                // This inner try covers the upload, so its failures log the ping's comment and
                // file path. The outer try catches failures while building the ping itself, such
                // as errors from its constructor or from the telephony lookup.
                try {
                    PhotoTripPoint photoTripPoint = new PhotoTripPoint(singlePhotoPing);
                    PhotoPing photoPing = new PhotoPing(
                            photoTripPoint,
                            singlePhotoPing.getTripId(),
                            userId,
                            singlePhotoPing.getTransId(),
                            singlePhotoPing.getClientVersion()
                    );
                    // Any exception here skips the success notification, the status update and the
                    // save, and goes to the catch below.
                    IncidentPhotoResponse response = callUploadService(singlePhotoPing.getFilePath(), photoPing);
                    showIncidentPhotoNotification(getString(R.string.incidentPhotoNotificationSuccess));
                    // The status and ids are set only after a successful post, so the saved record
                    // holds the server's values.
                    singlePhotoPing.setStatus("submitted");
                    singlePhotoPing.setPhotoId(response.getMediaId());
                    singlePhotoPing.setTransId(response.getTransId());
                    // Pings without a trip id are uploaded but not stored locally.
                    if(singlePhotoPing.getTripId()!=null){
                        tripDAO.saveIncidentPhotoPing(singlePhotoPing);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("IncidentPhotoUpldSvc", "Failed to upload pending photo ping " + singlePhotoPing.getComment() + ", " + singlePhotoPing.getFilePath());
                    showIncidentPhotoNotification(getString(R.string.incidentPhotoNotificationFailure));
                }
            } catch (Exception e) {
                Log.e("IncidentPhotoUpldSvc", "Exception creating photo ping ", e);
                showIncidentPhotoNotification(getString(R.string.incidentPhotoNotificationFailure));
            } finally {
                // Cleared even after a failure, so one failed upload does not block later intents.
                uploadInProcess = false;
            }
        }
    }

    private void showIncidentPhotoNotification(String notificationMessage) {
        // Uses the "Informational" channel id, high priority and all default sound, light and
        // vibration settings; tapping the notification dismisses it.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "Informational")
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle(getString(R.string.incidentPhotoNotificationTitle))
                        .setContentText(notificationMessage)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.incidentPhotoNotificationTitle)))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is fixed, so each new result replaces the previous incident photo
        // notification instead of adding another.
        notificationManager.notify(R.id.incident_photo_notification, builder.build());
    }

    private String cameraImageFilePath() {
        // A fixed name under internal storage, so every intent without a path uploads this same
        // file.
        File file = new File(getFilesDir(), "tripImage.jpg");
        return file.getAbsolutePath();
    }

    private IncidentPhotoResponse callUploadService(String cameraImageFileName, PhotoPing photoPing) throws Exception {

        ServiceClient serviceClient = new ServiceClient(getApplicationContext());
        serviceClient.setBaseServiceUrl(getString(R.string.baseUrl));
        // The image is decoded and compressed from the file path before posting; the returned
        // response supplies the media and transaction ids used by the caller.
        IncidentPhotoResponse incidentPhotoResponse = serviceClient.postPhoto(photoPing, BitmapUtils.decodeAndCompressSampledBitmapFromFile(cameraImageFileName));
        return incidentPhotoResponse;
    }

    protected String getNetworkName(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Joins the operator name and the network type's integer code with ", ".
        return telephonyManager.getNetworkOperatorName() + ", " + telephonyManager.getNetworkType();
    }

    protected int getSignalStrength() {
        // Reads a value held statically by the phone state listener, so it is whatever that
        // listener last stored.
        return DelphinusPhoneStateListener.getSignalStrength();
    }

    /**
     * Created with each service instance; used only to save successful pings that carry a trip id.
     */
    TripDAO tripDAO = new TripDAO();
}
