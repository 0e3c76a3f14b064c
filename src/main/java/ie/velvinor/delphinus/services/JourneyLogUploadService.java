/*
 * Uploads every pending journey-log photo that the trip DAO returns, one at a time. Each photo is
 * marked pending_upload, posted with its trip point, then marked submitted, and its image file is
 * deleted. A failure sets the photo back to pending so a later run can retry it. A static flag
 * makes an intent that arrives during a run do nothing.
 */
package ie.velvinor.delphinus.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.PhotoPing;
import ie.velvinor.delphinus.domain.PhotoTripPoint;
import ie.velvinor.delphinus.domain.SinglePhotoPing;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.util.BitmapUtils;

import java.io.File;
import java.util.List;

import jalmeria.R;

public class JourneyLogUploadService extends IntentService {
    /**
     * Reset after the outer try, which catches every Exception, so a failed read of the pending
     * list does not leave later runs blocked.
     */
    private static boolean uploadInProcess = false;

    public JourneyLogUploadService() {
        super("JourneyLogUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (!uploadInProcess) {
            try {
                uploadInProcess = true;
                TripDAO tripDAO = new TripDAO();
                List<SinglePhotoPing> pendingJourneyLogs = tripDAO.getPendingPhotoTripPoints();
                // A null or empty list means there is nothing to upload.
                if (pendingJourneyLogs != null && !pendingJourneyLogs.isEmpty()) {


                for (SinglePhotoPing singlePing : pendingJourneyLogs) {

                    try {
                        // The state is set before the upload so the record shows it is in flight;
                        // the catch below returns it to pending.
                        tripDAO.markJourneyLogAs(singlePing.get_id(), singlePing.getTripId(), "pending_upload");

                        PhotoTripPoint photoTripPoint = new PhotoTripPoint(singlePing);
                        PhotoPing photoPing = new PhotoPing(
                                photoTripPoint,
                                singlePing.getTripId(),
                                singlePing.getTransId(),
                                singlePing.getClientVersion()
                        );
                        // The server's response is ignored; getting past this call without an
                        // exception is what counts as success.
                        callUploadService(singlePing.getFilePath(), photoPing);

                        tripDAO.markJourneyLogAs(singlePing.get_id(), singlePing.getTripId(), "submitted");
                        // Deletion runs only after the record is marked submitted. A failed
                        // deletion is logged and does not undo that state.
                        try {
                            if (singlePing.getFilePath() != null && singlePing.getFilePath().length() > 0) {
                                File theFile = new File(singlePing.getFilePath());
                                if (theFile.exists()) {
                                    theFile.delete();
                                }
                            }
                        } catch (Exception e) {
                            Log.e("JourneyLogUploadService", "Failed to delete photograph post upload. Cause: " + e.getMessage());
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Log.e("JourneyLogUploadService", "Failed to upload pending photo ping " + singlePing.getComment() + ", " + singlePing.getFilePath());
                        tripDAO.markJourneyLogAs(singlePing.get_id(), singlePing.getTripId(), "pending");
                    }
                }
                }

            } catch (Exception e) {
                Log.e("JourneyLogUploadService", "Failed to read pending journey logs. Cause: " + e.getMessage(), e);
            }
            uploadInProcess = false;
        }
    }

    private void callUploadService(String cameraImageFileName, PhotoPing photoPing) throws Exception {

        ServiceClient serviceClient = new ServiceClient(getApplicationContext());
        serviceClient.setBaseServiceUrl(getString(R.string.baseUrl));
        serviceClient.postPhoto(photoPing, BitmapUtils.decodeAndCompressSampledBitmapFromFile(cameraImageFileName));
    }
}
