/*
 * Ends one trip, named by its id, on the server for the given user, and shows the endTripProgress
 * text while the call runs. It reads and writes no local trip data.
 */
package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.ProgressDialog;

import ie.velvinor.delphinus.command.PostActionCommand;

import jalmeria.R;

public class StopTripOnServerTask extends DelphinusRoboAsyncTask<Void> {

    private final String tripId;
    private final String userId;

    public StopTripOnServerTask(Activity activity, String theTripId, String theUserId, PostActionCommand<Void> theCommand){
        super(activity);
        tripId = theTripId;
        userId = theUserId;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(context.getString(R.string.endTripProgress));
        command = theCommand;
    }

    @Override
    public Void doCall() {
        serviceClient.endTrip(tripId, userId);
        return null;
    }
}
