/*
 * Sends a new email address through the serviceClient inherited from DelphinusRoboAsyncTask. The
 * command and progress dialog go to the base class, which handles the follow-up after doCall.
 */
package ie.velvinor.jalmeria.tasks;

import android.app.ProgressDialog;
import android.content.Context;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;

public class ChangeEmailTask extends DelphinusRoboAsyncTask<Void> {
	
	private String newEmail;
	
	public ChangeEmailTask(Context context, PostActionCommand theCommand,
			ProgressDialog theProgressDialog, String newEmail) {
		super(context, theCommand, theProgressDialog);
		this.newEmail = newEmail;
	}

	@Override
	public Void doCall() {
		serviceClient.changeEmail(newEmail);
		// Void result, so null is the only value to return.
		return null;
	}
	
}
