/*
 * Posts a local notification when its broadcast arrives, then records it as an
 * ON_LOCAL_NOTIFICATION event. The text comes from a string resource id in the "message" extra.
 * Tapping the notification opens SplashscreenActivity, and it plays the default notification sound
 * and dismisses itself when tapped.
 */
package ie.velvinor.delphinus.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import ie.velvinor.delphinus.activity.SplashscreenActivity;
import ie.velvinor.delphinus.logger.JalmeRiaEventLogger;

import jalmeria.R;

public class TimeElapsedReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent myIntent = new Intent(context, SplashscreenActivity.class);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				myIntent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		builder.setSmallIcon(R.drawable.notification);
		builder.setContentTitle(context.getString(R.string.etaTitle));
		// The extra holds a resource id, not text. When it is missing, getIntExtra returns
		// R.string.etaMessageOverdue, so an intent with no extras still shows the overdue message.
		String message = context.getString(intent.getIntExtra("message",
				R.string.etaMessageOverdue));
		builder.setContentText(message);
		builder.setAutoCancel(true);
		builder.setTicker(message);
		builder.setContentIntent(pendingIntent);
		builder.setSound(RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		Notification notification = builder.getNotification();

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id is used, so a second broadcast replaces the visible notification rather than
		// adding another one.
		notificationManager.notify(R.id.time_elapsed_notification, notification);
		JalmeRiaEventLogger.LoggableEventMessageBuilder messageBuilder = JalmeRiaEventLogger
				.createNewLogEvent(JalmeRiaEventLogger.LoggableEventEnum.ON_LOCAL_NOTIFICATION);
		// The logged event records the resolved message text, not the resource id.
		messageBuilder.setNotificationType(message);
		messageBuilder.build();
	}

}
