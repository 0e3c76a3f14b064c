/*
 * Shows a flag-alpha alert for a trip, as a notification or a dialog, depending on the context the
 * receiver was built with. A broadcast must carry a non-zero code and a code that maps to a
 * message, and only code 1 currently has a message. Both forms lead to the active-trip map
 * activity with the trip id and tracking-mode extras from the broadcast.
 */
package ie.velvinor.delphinus.receivers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.ActiveTripMapActivity;

import jalmeria.R;

/**
 * Handles a 'flag alpha' broadcast, allows a common 'flag alpha' view to
 * handle application (Activity) and background (Service or Application) states.
 */
public class FlagAlphaReceiver extends BroadcastReceiver {
    /**
     * This context, not the receive context, decides the presentation: a Service or Application
     * shows a notification, an Activity shows a dialog, and any other type shows nothing.
     */
    private final Context context;

    /**
     * The given context is kept for the receiver's lifetime and used for building notifications,
     * dialogs and activity starts.
     */
    public FlagAlphaReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context rxCtx, Intent intent) {
        if (intent != null) {
            // The code is read as a boxed Integer, so a missing extra gives null instead of
            // failing.
            Integer notificationCode = (Integer) intent.getExtras().get("jalmeria.BROADCAST_EXTRA_FLAG_ALPHA_CODE");
            String tripId = intent.getExtras().getString("TRIP_ID_EXTRA");
            boolean isTrackingMode = intent.getExtras().getBoolean("jalmeria.TRACKING_MODE_EXTRA");

            // A code of 0 or a missing code is ignored.
            if (notificationCode != null && notificationCode != 0) {
                // determine if this is a notification.
                if (context instanceof Service || context instanceof Application) {
                    this.displayFlagAlphaNotification(notificationCode, tripId, isTrackingMode);
                } else if (context instanceof Activity) {
                    this.displayFlagAlphaDialog(notificationCode, tripId, isTrackingMode);
                }
            }
        }
    }

    /**
     * Does nothing when the code has no message.
     */
    private void displayFlagAlphaNotification(int notificationCode, String tripId, boolean isTrackingMode) {
        String message = getFlagAlphaNotificationMessage(notificationCode);

        if (message != null && !message.isEmpty()) {
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.notification)
                            .setContentTitle(context.getString(R.string.flag_alpha_notification_title_1))
                            .setContentText(message)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(context.getString(R.string.flag_alpha_notification_title_1)))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                            .setAutoCancel(true);

            // Creates an Intent for the Activity
            Intent resultIntent = new Intent(context, ActiveTripMapActivity.class);
            resultIntent.putExtra("TRIP_ID_EXTRA", tripId);
            resultIntent.putExtra("jalmeria.TRACKING_MODE_EXTRA", isTrackingMode);

            // Request code 0 with FLAG_UPDATE_CURRENT means a newer alert replaces the trip id and
            // tracking mode held by an earlier pending intent. The fixed notification id also
            // replaces any earlier flag-alpha notification.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(context, 0, resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(resultPendingIntent);
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(R.id.flag_alpha_notification, notificationBuilder.build());
        }
    }

    /**
     * Needs an Activity context, since the dialog is shown in that activity's window.
     */
    private void displayFlagAlphaDialog(int notificationCode, final String tripId, final boolean trackingMode) {
        String message = this.getFlagAlphaNotificationMessage(notificationCode);
        if (message != null && !message.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.notification_dialog_title))
                    .setMessage(message)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // dismiss
                            dialogInterface.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.view_map, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The application context is used only to name the target component,
                            // while the stored context starts the activity.
                            Intent openMessageHandler = new Intent(DelphinusApplication.getContext(),
                                    ActiveTripMapActivity.class);
                            // Starts the map activity in a new task.
                            openMessageHandler.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            openMessageHandler.putExtra("TRIP_ID_EXTRA", tripId);
                            openMessageHandler.putExtra("jalmeria.TRACKING_MODE_EXTRA", trackingMode);
                            context.startActivity(openMessageHandler);
                        }
                    });

            builder.create().show();
        }
    }

    /**
     * Code 1 maps to the single message resource. Any other code returns null, which suppresses
     * both the notification and the dialog.
     */
    private String getFlagAlphaNotificationMessage(int notificationCode) {
        return notificationCode == 1 ? context.getString(R.string.flag_alpha_notification_message_1) : null;
    }
}
