/*
 * Marks one message as read on the server and tracks progress in app preferences under a key built
 * from the message id. The key is set to "VIEWED" before the server call and to "MARKED" once both
 * the server call and the local user update have finished.
 */
package ie.velvinor.delphinus.task;

import android.app.ProgressDialog;
import android.content.Context;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.repository.AppPreferences;

import jalmeria.R;

public class MarkMessageAsReadTask extends DelphinusRoboAsyncTask<Void> {

    private final String messageId;
    private final User user;
    private final String userId;
    private final AppPreferences prefs;

    public MarkMessageAsReadTask(Context context, String messageId, User user, PostActionCommand<Void> theCommand) {
        super(context);

        this.command = theCommand;
        this.messageId = messageId;
        this.user = user;
        this.userId = user.getUserId();
        this.progressDialog = new ProgressDialog(context);

        progressDialog.setMessage(context.getString(R.string.simpleOneMomentPlease));
        this.prefs = AppPreferences.getInstance();
    }

    @Override
    public Void doCall() {
        // Written first, so if the server call throws, the stored state stays at "VIEWED" and
        // never reaches "MARKED".
        prefs.put("MESSAGE_" + messageId, "VIEWED");
        serviceClient.markMessageAsRead(messageId, userId);
        user.markMessageAsViewed(messageId);
        prefs.put("MESSAGE_" + messageId, "MARKED");

        return null;
    }
}
