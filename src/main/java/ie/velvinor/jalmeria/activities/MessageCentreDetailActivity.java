/*
 * Shows one message-centre broadcast passed in through the intent, then marks it as read on the
 * server. The delete handler removes the broadcast from the local trip store and closes the screen
 * when that succeeds. On every resume, the action-bar badge is set to one less than the stored
 * notification count, and pending OneSignal notifications are cleared.
 */
package ie.velvinor.jalmeria.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.onesignal.OneSignal;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.task.MarkMessageAsReadTask;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.jalmeria.annotation.Nullable;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;
import ie.velvinor.jalmeria.model.JalmeRiaBroadcast;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import jalmeria.R;

public class MessageCentreDetailActivity extends DelphinusRoboSherlockActivity implements Assistable {
    private TextView dateTime;
    private TextView title;
    private TextView message;

    private TripDAO tripDAO;

    /**
     * Stays null when the intent has no extras or no message; then nothing is displayed, the
     * message is not marked read and flurryEvent is not set here.
     */
    @Nullable
    private JalmeRiaBroadcast jalmeRiaBroadcast;

    @Override
    protected boolean doInitialiseHelpScreen() {
        return false;
    }

    @Override
    protected void clearAppAssistant() {
    }

    @Override
    public boolean ignoreNullUser() {
        return false;
    }

    @Override
    protected boolean doOnBackPressed() {
        return false;
    }

    private void initializeView() {
        dateTime = (TextView)findViewById(R.id.dateTime);
        title = (TextView)findViewById(R.id.title);
        message = (TextView)findViewById(R.id.message);
    }

    @Override
    public void doSetContentView() {
        setContentView(R.layout.activity_message_centre_detail);
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        initializeView();

        tripDAO = TripDAO.getInstance();

        // Get the message passed from the message centre.
        if (getIntent().getExtras() != null) {
            // The extra is cast straight to JalmeRiaBroadcast, so it must have been put into the
            // intent as that serializable type.
            jalmeRiaBroadcast = (JalmeRiaBroadcast)getIntent().getSerializableExtra("jalmeria.EXTRA_MESSAGE_CENTRE_MESSAGE");
        }

        // Display the details of the message
        if (jalmeRiaBroadcast != null) {
            dateTime.setText(DateTimeFormatter.formatForMessageCentre(jalmeRiaBroadcast.getCreatedDateTime()));
            title.setText(jalmeRiaBroadcast.getTitle());
            // The text comes from the broadcast's nested message object.
            message.setText(jalmeRiaBroadcast.getMessage().getMessage());

            flurryEvent = "MessageCentreDetailScreen";
            // Marks the message as read for the signed-in user as soon as it is displayed; no
            // completion command is passed.
            new MarkMessageAsReadTask(this, jalmeRiaBroadcast.get_id(), DelphinusApplication.getSignedInUser(), null).execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Decrement the count of outstanding notifications
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(DelphinusApplication.getContext());
        // Example: a stored count of 3 shows 2 on the badge, and a count of 0 leaves the badge
        // alone. The stored count is only read here, never written, so each resume uses the same
        // stored value.
        int currentOutstandingNotifications = pref.getInt("NOTIFICATION_COUNT", 0);
        if (currentOutstandingNotifications > 0) {
            delphinusActionBar.setNotificationCount(currentOutstandingNotifications - 1);
        }
        OneSignal.clearOneSignalNotifications();

        updateNavigationMenuBadge();
    }

    @Override
    public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
        return false;
    }

    @Override
    public boolean doCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void doOnRestoreInstanceState(Bundle savedInstanceState) {

    }

    /**
     * Public with a View parameter so the layout can bind it as a click handler. It relies on
     * jalmeRiaBroadcast having been set in doCreate.
     */
    public void deleteMessage(final View view) {
        // Logs the button press together with the current screen name that doCreate set.
        FlurryAgentUtils.logEvent("DeleteMessageButton", ImmutableMap.builder()
                .put("Action", "Pressed")
                .put("CurrentScreen", flurryEvent)
                .build());

        // Delete the message
        new DelphinusRoboAsyncTask<Void>(getApplicationContext(), new PostActionCommand() {
            @Override
            public void onError(String message) {
                Toast.makeText(MessageCentreDetailActivity.this, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(HttpStatus statusCode, String responseBody) {
                Toast.makeText(MessageCentreDetailActivity.this, statusCode.value() + " " + statusCode.getReasonPhrase(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void executeAction(Object result) {
                finish();
            }

        }) {

            @Override
            public Void doCall() {
                // The broadcast is removed from the local store by its id.
                tripDAO.deleteBroadcast(jalmeRiaBroadcast.get_id());

                return null;
            }

        }.execute();
    }


}
