/*
 * Background task that sends a new vessel, its user and image bytes to serviceClient.addVessel and
 * returns the reference id that comes back. The constructor sets up the progress dialog and the
 * post-action command that the base task uses around the call.
 */
package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vessel;

import jalmeria.R;

public class AddVesselTask extends DelphinusRoboAsyncTask<String> {

    private static final String TAG = AddVesselTask.class.getName();

    private byte[] imageData;

    private String vesselCreationErrorMessage;
    private Vessel vessel;
    private User user;

    public AddVesselTask(Activity activity,
                         User user,
                         Vessel vessel,
                         byte[] imageData,
                         PostActionCommand theCommand,
                         String theDialogMessage) {
        super(activity);

        // Read from resources at construction, using the activity, before any background work
        // runs.
        this.vesselCreationErrorMessage = activity.getString(R.string.vesselCreationError);

        // Built with the activity, so the dialog belongs to that activity's window.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(theDialogMessage);
        command = theCommand;
        this.vessel = vessel;
        this.imageData = imageData;
        this.user = user;
    }

    @Override
    public String doCall() {
        // vessel must not be null, since its name is read before the service call.
        Log.d(TAG, "Creating vessel named " + vessel.getName());
        // A failing call throws out of doCall, and no id is returned.
        String referenceId = serviceClient.addVessel(user, vessel, imageData);
        return referenceId;
    }

}
