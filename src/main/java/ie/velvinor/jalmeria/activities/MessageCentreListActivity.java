/*
 * Lists broadcast messages and opens a detail screen for the one the user taps. doCreate binds the
 * views, reads an optional message id from the launching intent and wires the row click to
 * MessageCentreDetailActivity. Each onResume clears the notification badge and OneSignal
 * notifications, then runs GetBroadcastsTask in the background. GetBroadcastsPostActionCommand
 * receives its result on completion, shows the list newest first or the empty message, and uses
 * messageId once to open that message's detail straight away.
 */
package ie.velvinor.jalmeria.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.onesignal.OneSignal;

import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.jalmeria.annotation.Nullable;
import ie.velvinor.jalmeria.model.JalmeRiaBroadcast;
import ie.velvinor.jalmeria.widget.MessageCentreAdapter;

import java.util.Collections;
import java.util.List;

import org.springframework.http.HttpStatus;

import jalmeria.R;

public class MessageCentreListActivity extends DelphinusRoboSherlockActivity implements Assistable {

    private ListView messageCentreListView;
    private TextView noMessagesMessage;
    private ProgressBar progressBar;
    /**
     * Set in doCreate from the intent extra and reset to null once its detail screen has been
     * opened, so the detail is not reopened on a later resume.
     */
    @Nullable private String messageId;

    @Override
    protected boolean doInitialiseHelpScreen() {
        return false;
    }

    @Override
    protected void clearAppAssistant() {}

    @Override
    public boolean ignoreNullUser() {
        return false;
    }

    @Override
    protected boolean doOnBackPressed() {
        return false;
    }

    private void initializeView() {
        messageCentreListView = (ListView) findViewById(R.id.messageCentreListView);
        noMessagesMessage = (TextView) findViewById(R.id.noMessagesMessage);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    @Override
    public void doSetContentView() {
        setContentView(R.layout.activity_message_centre);
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        initializeView();

        // Null when the activity was started without this extra, which is the ordinary case when
        // it is not opened from a notification.
        messageId = getIntent().getStringExtra("jalmeria.EXTRA_MESSAGE_CENTRE_MESSAGE_ID");

        messageCentreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), MessageCentreDetailActivity.class);
                // The item comes from the adapter, which holds the reversed list, so position 0 is
                // the newest broadcast.
                intent.putExtra("jalmeria.EXTRA_MESSAGE_CENTRE_MESSAGE", (JalmeRiaBroadcast) messageCentreListView.getAdapter().getItem(position));
                startActivity(intent);
            }
        });

        flurryEvent = "MessageCentreListScreen";
    }

    @Override
    public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clear notification count
        delphinusActionBar.setNotificationCount(0);
        updateNavigationMenuBadge();

        // Clear notifications
        OneSignal.clearOneSignalNotifications();

        // onResume runs every time the screen comes back into view, including on return from the
        // detail screen, so the list is fetched again each time.
        GetBroadcastsPostActionCommand postActionCommand = new GetBroadcastsPostActionCommand();
        GetBroadcastsTask task = new GetBroadcastsTask(this, postActionCommand, progressBar);
        task.execute();
    }

    @Override
    public boolean doCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void doOnRestoreInstanceState(Bundle savedInstanceState) {
    }


    class GetBroadcastsTask extends DelphinusRoboAsyncTask<List<JalmeRiaBroadcast>> {

        public GetBroadcastsTask(Context context, PostActionCommand theCommand, ProgressBar theProgressBar) {
            super(context, theCommand, theProgressBar);
        }

        @Override
        public List<JalmeRiaBroadcast> doCall() {
            // All four arguments are passed as null, and the result may be null or empty.
            List<JalmeRiaBroadcast> broadcasts = serviceClient.getMessages(null, null, null, null);
            if(broadcasts != null && !broadcasts.isEmpty()) {
                // Only a non-empty fetch is saved, so an empty or null response leaves the stored
                // broadcasts untouched.
                tripDAO.saveBroadcasts(broadcasts);
            }
            // Returns the stored list rather than the fetched one, so broadcasts saved on earlier
            // visits still appear when nothing new arrives.
            return tripDAO.getBroadcasts();
        }
    }


    class GetBroadcastsPostActionCommand implements PostActionCommand<List<JalmeRiaBroadcast>> {

        /**
         * Errors leave the views as they were; the list or empty message from the last successful
         * load stays on screen.
         */
        @Override
        public void onError(String message) {
            // No-op
        }

        @Override
        public void onError(HttpStatus statusCode, String responseBody) {
            // No-op
        }

        @Override
        public void executeAction(List<JalmeRiaBroadcast> result) {
            if(result != null && !result.isEmpty()) {
                // Reverse the list so the newest is at the top
                Collections.reverse(result);
                messageCentreListView.setAdapter(new MessageCentreAdapter(MessageCentreListActivity.this, R.layout.message_centre_row, result));
                messageCentreListView.setVisibility(View.VISIBLE);
                noMessagesMessage.setVisibility(View.GONE);

                // If we've been launched from a push notification, pop up the details
                if(messageId != null) {
                    MessageCentreAdapter adapter = (MessageCentreAdapter) messageCentreListView.getAdapter();
                    // Pop up message deatils
                    Intent intent = new Intent(getApplicationContext(), MessageCentreDetailActivity.class);
                    intent.putExtra("jalmeria.EXTRA_MESSAGE_CENTRE_MESSAGE", adapter.getBroadcastByMessageId(messageId));
                    // Cleared before starting the detail screen so that the onResume after
                    // returning from it does not pop the same message up again.
                    messageId = null;
                    startActivity(intent);
                }
            }
            else {
                // Reached both for a null result and for an empty list.
                messageCentreListView.setVisibility(View.GONE);
                noMessagesMessage.setVisibility(View.VISIBLE);
            }
        }
    }
}
