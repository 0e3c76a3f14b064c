/*
 * Asks the service for the user's active trip and hands the returned string to a command. It
 * extends the raw RoboAsyncTask, so it obtains its own shared ServiceClient instance.
 */
package ie.velvinor.jalmeria.tasks;

import android.content.Context;
import android.util.Log;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.task.base.RoboAsyncTask;

public class GetActiveTripIdTask extends RoboAsyncTask {

    private static final String TAG = GetActiveTripIdTask.class.getName();

    protected ServiceClient serviceClient;
    protected PostActionCommand<String> command;

    private String userId;

    public GetActiveTripIdTask(Context context, String theUserId, PostActionCommand<String> theCommand) {
        super(context);
        this.userId = theUserId;
        this.command = theCommand;
        this.serviceClient = ServiceClient.getInstance();
    }

    @Override
    public String call() throws Exception {
        Log.d(TAG, "Checking if " + userId + " has a pre-existing trip.");
        return serviceClient.hasActiveTrip(userId);
    }

    @Override
    public void onSuccess(Object result) {
        // Execute the post operation, if any
        if (command != null) {
            // Result arrives as Object from the raw base type and is cast back to the String
            // returned by call(). A null result is passed on unchanged.
            command.executeAction((String) result);
        }
    }

}
