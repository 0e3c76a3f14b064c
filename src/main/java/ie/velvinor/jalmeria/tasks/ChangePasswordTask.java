/*
 * Submits an old and a new password through the inherited serviceClient in the background. The
 * post-action command and progress dialog are passed to the base class, which runs them once
 * doCall completes.
 */
package ie.velvinor.jalmeria.tasks;

import android.app.ProgressDialog;
import android.content.Context;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;

public class ChangePasswordTask extends DelphinusRoboAsyncTask<Void> {
	
	private String oldPassword;
	private String newPassword;
	
	public ChangePasswordTask(Context context, PostActionCommand theCommand,
			ProgressDialog theProgressDialog, String oldPassword, String newPassword) {
		super(context, theCommand, theProgressDialog);
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
	}

	@Override
	public Void doCall() {
		serviceClient.changePassword(oldPassword, newPassword);
		return null;
	}
	
}
