/*
 * Starts a trip on the server, saves it locally, and then sets a repeating TripExistanceChecker
 * alarm. doCall stamps the client version on the trip. When connected, it sends the trip with its
 * type turned into the default-language name. It copies the emergency numbers, balance, trip id
 * and token from the response, puts back the localised type and stores the trip with
 * tripDAO.startTrip. When offline, it shows a dialog and returns null. The alarm is set in both
 * cases.
 */
package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.CreateTripResponse;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.receivers.TripExistanceChecker;

import jalmeria.R;

public class CreateTripTask extends DelphinusRoboAsyncTask<CreateTripResponse> {

    /**
     * Read once, when the task is built; the balance update and the alarm extra both need it to be
     * non-null.
     */
    private final User user;
    private Trip trip;
    private AlarmManager alarmManager;

    public CreateTripTask(Activity theActivity,
                          PostActionCommand<CreateTripResponse> theCommand,
                          Trip theTrip,
                          String theDialogMessage) {

        super(theActivity);

        this.trip = theTrip;
        command = theCommand;
        progressDialog = new ProgressDialog(theActivity);
        progressDialog.setMessage(theDialogMessage);
        this.user = DelphinusApplication.getSignedInUser();
        alarmManager = (AlarmManager) theActivity.getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public CreateTripResponse doCall() {
        CreateTripResponse createTripResponse = null;
        trip.setClientVersion(DelphinusApplication.getVersionName());
        if (isConnected()) {
            // Saved so the trip stored locally keeps the type the user saw.
            String preTranslateTypeValue = trip.getType();
            translateTripTypeToEnglish(trip);
            // If this throws, the local save and the alarm are both skipped.
            createTripResponse = serviceClient.createTrip(trip);
            trip.setEmergencyNumbers(createTripResponse.getEmergencyNumbers());
            user.setCredit(createTripResponse.getBalance());
            // Swap the type back to localised value.
            trip.setType(preTranslateTypeValue);
            trip.setTripId(createTripResponse.getTripId());
            trip.setTripToken(createTripResponse.getToken());
            // Runs after the type is put back, so the local record has the localised type together
            // with the server's id and token.
            tripDAO.startTrip(trip);
        } else {
            // createTripResponse stays null on this path, so doCall returns null.
            DelphinusActivity.showNetworkConnectionRequiredDialog(context,
                    R.string.dataConnectionRequiredToStartTripMessage);
        }

        // Runs whether or not the trip was created.
        prepareTripExistanceAlarm();

        return createTripResponse;
    }


    /**
     * Request code 0 makes this PendingIntent equal to an earlier one for the same receiver, which
     * is what lets cancel remove the old alarm; FLAG_UPDATE_CURRENT puts this user's id in it.
     */
    private void prepareTripExistanceAlarm() {

        Intent receiverIntent = new Intent(context, TripExistanceChecker.class);
        // The checker receives the signed-in user's id as the "user_id" extra.
        receiverIntent.putExtra("user_id", user.getUserId());

        // The alarm first fires at the current wall-clock time, then every 300000 ms (5 × 60 ×
        // 1000). RTC_WAKEUP wakes the device for it.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0,
                receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Ensure only one pending intent is active
        alarmManager.cancel(alarmPendingIntent);
        // Check every 5 minutes.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                5 * 60 * 1000L, alarmPendingIntent);
    }

    /**
     * Scans tripTypes for an exact match and replaces the type with the entry at the same index in
     * defaultTripTypes. Example: a match at index 2 becomes defaultTripTypes[2]. With no match,
     * the type is left as it is.
     */
    private void translateTripTypeToEnglish(Trip pendingTrip) {
        String[] localisedTripTypes = context.getResources().getStringArray(R.array.tripTypes);
        String[] baseTripTypes = context.getResources().getStringArray(R.array.defaultTripTypes);

        for (int i = 0; i < localisedTripTypes.length; i++) {
            String localisedTripType = localisedTripTypes[i];
            if (localisedTripType.equals(pendingTrip.getType())){
                pendingTrip.setType(baseTripTypes[i]);
                break;
            }
        }
    }

}
