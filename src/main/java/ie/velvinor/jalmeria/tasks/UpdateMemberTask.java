/*
 * Pushes member changes to the service and then logs in again with the stored credentials. The
 * returned User therefore reflects the updated profile.
 */
package ie.velvinor.jalmeria.tasks;

import android.app.ProgressDialog;
import android.content.Context;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.LoginRequest;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.jalmeria.model.UpdateMemberRequest;

public class UpdateMemberTask extends DelphinusRoboAsyncTask<User> {
	
	private UpdateMemberRequest updateMemberRequest;
	
	public UpdateMemberTask(Context context, PostActionCommand theCommand,
			ProgressDialog theProgressDialog, UpdateMemberRequest updateMemberRequest) {
		super(context, theCommand, theProgressDialog);
		this.updateMemberRequest = updateMemberRequest;
	}

	@Override
	public User doCall() {
		serviceClient.updateMember(updateMemberRequest);
		AppPreferences prefs = AppPreferences.getInstance();
		// The login must follow updateMember, or the returned User would show the old data. It
		// relies on AppPreferences still holding the current username and password.
		return serviceClient.login(new LoginRequest(prefs.getUsername(), prefs.getPassword()));
	}
	
}
