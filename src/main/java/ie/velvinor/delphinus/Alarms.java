/*
 * Schedules and cancels up to five wall-clock alarms relative to an ETA, each delivering a
 * broadcast to TimeElapsedReciever that carries a message string resource id. setUpStatics builds
 * the shared AlarmManager and one PendingIntent per enabled threshold into static fields, which
 * startClock then schedules and cancelAlarm cancels. Both public entry points call setUpStatics
 * first, so the static fields never need to survive between calls or process restarts. A threshold
 * is enabled unless its R.integer value equals THRESHOLD_DISABLED, and the same check gates both
 * creating and scheduling each alarm.
 */
package ie.velvinor.delphinus;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import ie.velvinor.delphinus.receivers.TimeElapsedReciever;

import java.util.Date;

import jalmeria.R;

/**
 * Configures and starts the alarm clock.
 */
public class Alarms {
    /**
     * Sentinel resource value: a threshold integer equal to -9999 gets no PendingIntent and no
     * alarm, so -9999 ms can never be used as a real offset.
     */
    public static final int THRESHOLD_DISABLED = -9999;

    private static Intent warningIntent;
    private static Intent overdueIntent;
    private static Intent expiredIntent;
    private static Intent repeatingIntent;
    private static Intent lateIntent;

    /**
     * Rebuilt by setUpStatics on each startClock or cancelAlarm call; a field stays null, or keeps
     * its earlier value, when its threshold is disabled, which is why cancelAlarmIntent checks for
     * null.
     */
    private static PendingIntent warningPendingIntent;
    private static PendingIntent overduePendingIntent;
    private static PendingIntent expiredPendingIntent;
    private static PendingIntent repeatingPendingIntent;
    private static PendingIntent latePendingIntent;

    private static AlarmManager manager;

    /**
     * Adds ETA offsets to the supplied date and starts the alarm manager. There are five
     * offsets, defined in R.integer; an offset set to THRESHOLD_DISABLED is skipped.
     * All alarms are delivered to TimeElapsedReciever.
     * <ul>
     *     <li>warningThreshold - warning notification</li>
     *     <li>etaExpiredThreshold - ETA expired notification</li>
     *     <li>etaLateThreshold - late notification</li>
     *     <li>etaOverdueThreshold - overdue notification</li>
     *     <li>etaRepeatingThreshold - notification repeated every fifteen minutes</li>
     * </ul>
     * <p>
     * The measurements should be express in milliseconds; for example to allow a 4 hour offset
     * allow (4 * 60 * 60) * 1000
     *
     * @param context AlarmManager requires the application context
     * @param eta     the date/time of the ETA/ The offsets will be added to the value.
     */
    public static void startClock(Context context, Date eta) {
        // Offsets are added to this epoch-millisecond value; for example an ETA of 10:00 with an
        // etaLateThreshold of 1800000 gives a late alarm at 10:30.
        long ts = eta.getTime();

        setUpStatics(context);
        // RTC_WAKEUP reads the time as wall-clock milliseconds and wakes the device; set replaces
        // any alarm already scheduled for the same PendingIntent, so calling startClock again
        // reschedules rather than duplicates.
        if (thresholdEnabled(context, R.integer.warningThreshold)) {
            manager.set(
                    AlarmManager.RTC_WAKEUP, ts + context.getResources().getInteger(R.integer.warningThreshold), warningPendingIntent);
        }
        if (thresholdEnabled(context, R.integer.etaExpiredThreshold)) {
            manager.set(
                    AlarmManager.RTC_WAKEUP, ts + context.getResources().getInteger(R.integer.etaExpiredThreshold), expiredPendingIntent);
        }
        if (thresholdEnabled(context, R.integer.etaLateThreshold)) {
            manager.set(
                    AlarmManager.RTC_WAKEUP, ts + context.getResources().getInteger(R.integer.etaLateThreshold), latePendingIntent);
        }
        if (thresholdEnabled(context, R.integer.etaOverdueThreshold)) {
            manager.set(
                    AlarmManager.RTC_WAKEUP, ts + context.getResources().getInteger(R.integer.etaOverdueThreshold), overduePendingIntent);
        }
        if (thresholdEnabled(context, R.integer.etaRepeatingThreshold)) {
            // First fires at ts plus the offset, then every 900000 ms (fifteen minutes) until
            // cancelled.
            manager.setRepeating(
                    AlarmManager.RTC_WAKEUP, ts + context.getResources().getInteger(R.integer.etaRepeatingThreshold), AlarmManager.INTERVAL_FIFTEEN_MINUTES, repeatingPendingIntent);
        }
    }

    private static boolean thresholdEnabled(Context context, int id) {
        return context.getResources().getInteger(id) != THRESHOLD_DISABLED;
    }

    /**
     * Obtains the AlarmManager and builds one broadcast PendingIntent per enabled threshold. The
     * five Intents differ only in their extras, which PendingIntent matching ignores, so the
     * distinct request codes (the notification ids) are what keep the five alarms separate.
     * FLAG_UPDATE_CURRENT returns the existing matching PendingIntent with its extras refreshed,
     * which lets cancelAlarm rebuild and cancel alarms scheduled by an earlier call.
     */
    private static void setUpStatics(Context context) {
        manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (thresholdEnabled(context, R.integer.warningThreshold)) {
            warningIntent = new Intent(context, TimeElapsedReciever.class);
            // The extra is an int string resource id rather than resolved text.
            warningIntent.putExtra("message", R.string.etaMessageWarning);
            warningPendingIntent = PendingIntent.getBroadcast(context, R.id.time_warning_notification, warningIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        if (thresholdEnabled(context, R.integer.etaExpiredThreshold)) {
            expiredIntent = new Intent(context, TimeElapsedReciever.class);
            expiredIntent.putExtra("message", R.string.etaExpired);
            expiredPendingIntent = PendingIntent.getBroadcast(context, R.id.eta_expired_notification, expiredIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        if (thresholdEnabled(context, R.integer.etaLateThreshold)) {
            lateIntent = new Intent(context, TimeElapsedReciever.class);
            lateIntent.putExtra("message", R.string.etaMessageLate);
            latePendingIntent = PendingIntent.getBroadcast(context, R.id.eta_late_notification, lateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        if (thresholdEnabled(context, R.integer.etaOverdueThreshold)) {
            overdueIntent = new Intent(context, TimeElapsedReciever.class);
            overdueIntent.putExtra("message", R.string.etaMessageOverdue);
            // The overdue alarm uses time_elapsed_notification as its request code, the same id
            // cancelAlarm removes from the notification tray.
            overduePendingIntent = PendingIntent.getBroadcast(context, R.id.time_elapsed_notification, overdueIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        if (thresholdEnabled(context, R.integer.etaRepeatingThreshold)) {
            repeatingIntent = new Intent(context, TimeElapsedReciever.class);
            repeatingIntent.putExtra("message", R.string.etaRepeatingNotification);
            repeatingPendingIntent = PendingIntent.getBroadcast(context, R.id.eta_repeating_notification, repeatingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Removes any notifications previously shown and cancels the scheduled alarms.
     *
     * @param context AlarmManager requires the application context
     */
    public static void cancelAlarm(Context context) {
        // Rebuilding the PendingIntents first gives cancelAlarmIntent objects that match the
        // scheduled alarms even when the static fields were lost with the process.
        setUpStatics(context);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are cancelled by the same five ids used as PendingIntent request codes.
        notificationManager.cancel(R.id.time_warning_notification);
        notificationManager.cancel(R.id.time_elapsed_notification);
        notificationManager.cancel(R.id.eta_repeating_notification);
        notificationManager.cancel(R.id.eta_expired_notification);
        notificationManager.cancel(R.id.eta_late_notification);
        cancelAlarmIntent(warningPendingIntent);
        cancelAlarmIntent(overduePendingIntent);
        cancelAlarmIntent(expiredPendingIntent);
        cancelAlarmIntent(repeatingPendingIntent);
        cancelAlarmIntent(latePendingIntent);
    }

    /**
     * Skips null because a threshold disabled when setUpStatics runs never gets a PendingIntent.
     */
    private static void cancelAlarmIntent(PendingIntent pendingAlarmIntent) {
        if (pendingAlarmIntent != null) {
            manager.cancel(pendingAlarmIntent);
        }
    }

    public static void restartAlarms(Context context, Date eta) {
        // Cancelling first clears shown notifications and pending alarms before the new ETA is
        // scheduled.
        cancelAlarm(context);
        startClock(context, eta);
    }
}
