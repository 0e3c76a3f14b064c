/*
 * Applies a change to an active trip. The new ETA, adult and child counts, destination and
 * waypoint go to the server under the trip id and user id. The same values are then written to the
 * local trip identified by systemId.
 */
package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.ProgressDialog;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.ETA;
import ie.velvinor.delphinus.domain.TripPoint;

public class UpdateTripTask extends DelphinusRoboAsyncTask<Void> {

    /**
     * Key for the local store. It is kept apart from tripId, which is used only in the server
     * call.
     */
    private final String systemId;
    private final String tripId;
    private final String userId;
    private final ETA newEta;
    private final int adultSouls;
    private final int childSouls;
    private final TripPoint newDestination;
    private final TripPoint newWaypoint;



    public UpdateTripTask(String systemId, String tripId, String userId, ETA newEta,
                          int adultSouls, int childSouls, TripPoint newDestination, TripPoint newWaypoint,
                          Activity activity, PostActionCommand theCommand, String theDialogMessage){
        super(activity);
        this.systemId = systemId;
        this.tripId = tripId;
        this.userId = userId;
        this.newEta = newEta;
        this.adultSouls = adultSouls;
        this.childSouls = childSouls;
        this.newDestination = newDestination;
        this.newWaypoint = newWaypoint;
        command = theCommand;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(theDialogMessage);
    }

    @Override
    public Void doCall() {
        // The server call comes first. If it throws, the local update below is skipped, so the
        // local trip changes only after the server call returns.
        serviceClient.updateActiveTrip(tripId, userId, adultSouls, childSouls, newDestination, newEta, newWaypoint);

        tripDAO.updateTrip(systemId, newDestination, newEta, adultSouls, childSouls, newWaypoint);
        return null;
    }
}
