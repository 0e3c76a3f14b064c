/*
 * Background task that registers a new user through serviceClient.createUser and returns no value.
 * The constructor sets the progress dialog message and the post-action command that the base task
 * uses around the call.
 */
package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.RegisterUserRequest;

import jalmeria.R;

public class CreateUserTask extends DelphinusRoboAsyncTask<Void> {

    private static final String TAG = CreateUserTask.class.getName();
    private String userCreationErrorMessage;
    private RegisterUserRequest user;

    public CreateUserTask(Activity activity,
                          RegisterUserRequest user,
                          PostActionCommand theCommand,
                          String theDialogMessage) {
        super(activity);

        // Read from resources at construction, using the activity, before any background work
        // runs.
        this.userCreationErrorMessage = activity.getString(R.string.userCreationError);

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(theDialogMessage);
        command = theCommand;
        this.user = user;
    }

    @Override
    public Void doCall() {
        // user must not be null, since its name is read before the service call.
        Log.d(TAG, "Creating user named " + user.getName());
        // Any exception from the call leaves doCall without reaching the return.
        serviceClient.createUser(user);
        return null;
    }

}
