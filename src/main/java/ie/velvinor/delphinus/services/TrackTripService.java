/*
 * Runs sail-plan trip tracking as a foreground started service. onStartCommand subscribes the
 * signal-strength listener and reads the active or pending trip through TripDAO. It passes that
 * trip's ETA to SailPlanServiceOrchestrator and schedules JourneyLogUploadService as a repeating
 * alarm. It then posts the ongoing notification and registers FlagAlphaReceiver. onDestroy stops
 * the listener, cancels the alarm through the PendingIntent kept in a field, stops orchestrator
 * tracking and unregisters the receiver. START_STICKY asks the system to recreate the service if
 * it is killed.
 */
package ie.velvinor.delphinus.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import ie.velvinor.delphinus.activity.SplashscreenActivity;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.TripState;
import ie.velvinor.delphinus.listeners.DelphinusPhoneStateListener;
import ie.velvinor.delphinus.receivers.FlagAlphaReceiver;

import jalmeria.R;

public class TrackTripService extends Service {

    /**
     * Alarm interval in milliseconds: the first upload is due one second after scheduling, then
     * one each second after. From API 19 on, repeating alarms are inexact, so delivery may be
     * later.
     */
    private static final int PERIOD = 1000;
    /**
     * Built once and reused across start commands, unlike the performance service, which swaps in
     * a new one each time.
     */
    private DelphinusPhoneStateListener delphinusPhoneStateListener;
    private TelephonyManager telephonyManager;
    private AlarmManager alarmManager;
    /**
     * Kept so onDestroy can cancel exactly the alarm set in scheduleJourneyLogUpload.
     */
    private PendingIntent pendingUploadIntent;
    /***
     * Receives the local flag alpha notification broadcasts.
     */
    private BroadcastReceiver flagAlphaBroadcastReceiver =
            new FlagAlphaReceiver(this);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        telephonyManager = (TelephonyManager) getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Listening again with the same listener object updates its subscription instead of adding
        // a second one.
        if (delphinusPhoneStateListener == null) {
            delphinusPhoneStateListener = new DelphinusPhoneStateListener();
        }
        telephonyManager.listen(
                delphinusPhoneStateListener,
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        TripDAO tripDAO = new TripDAO();
        // A trip must exist here, because getEtaDate is called on the result with no null check.
        // Callers such as StartTrackingIfNeededService only start this service after seeing a
        // non-null result from this same query.
        TripState pendingTrip = tripDAO.getActiveOrPendingTrip();

        // A fresh orchestrator is built here; onDestroy builds another one to stop tracking.
        SailPlanServiceOrchestrator sailPlanServiceOrchestrator =
                new SailPlanServiceOrchestrator(getApplicationContext());
        sailPlanServiceOrchestrator.startTracking(pendingTrip.getEtaDate());

        // Runs on every start command. The PendingIntent is equal each time (same service, request
        // code 0), so AlarmManager replaces the earlier alarm instead of adding another.
        scheduleJourneyLogUpload();

        startForeground(R.id.track_trip_notification, createNotification());

        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(flagAlphaBroadcastReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(
                        (flagAlphaBroadcastReceiver),
                        new IntentFilter("jalmeria.BROADCAST_NOTIFICATION_FLAG_ALPHA"));

        return START_STICKY;
    }

    private void scheduleJourneyLogUpload() {
        // Stored in a field for the cancel in onDestroy.
        alarmManager = (AlarmManager) getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);

        Intent uploadIntent = new Intent(getApplicationContext(), JourneyLogUploadService.class);
        // Request code 0 and no flags, so this matches any earlier equal PendingIntent, which is
        // what lets cancel find it.
        pendingUploadIntent = PendingIntent.getService(getApplicationContext(),
                0, uploadIntent, 0);

        // ELAPSED_REALTIME counts time since boot, so changes to the wall clock do not shift it,
        // and it does not wake a sleeping device. Example: at elapsed time 50000 ms, the first
        // trigger is 51000 ms, then 52000 ms, and so on.
        alarmManager.setRepeating(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + PERIOD,
                PERIOD,
                pendingUploadIntent);
    }

    /**
     * Builds the same non-dismissable notification as the performance service; tapping it opens
     * SplashscreenActivity.
     */
    private Notification createNotification() {
        Context context = getApplicationContext();

        Intent notificationIntent = new Intent(context, SplashscreenActivity.class);
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.notification);
        builder.setContentTitle(context.getString(R.string.trackServiceTitle));
        String message = context.getString(R.string.trackServiceMessage);
        builder.setContentText(message);
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setTicker(message);
        builder.setContentIntent(intent);

        Notification notification = builder.getNotification();
        // These flags stop the user from clearing the notification while tracking runs.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR
                | Notification.FLAG_ONGOING_EVENT;

        return notification;
    }


    @Override
    public void onDestroy() {
        // Assumes onStartCommand ran first; telephonyManager, alarmManager and pendingUploadIntent
        // are all set only there.
        telephonyManager.listen(delphinusPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        alarmManager.cancel(pendingUploadIntent);
        SailPlanServiceOrchestrator sailPlanServiceOrchestrator =
                new SailPlanServiceOrchestrator(getApplicationContext());
        // Stopping goes through a new orchestrator, not the instance used in onStartCommand.
        sailPlanServiceOrchestrator.stopTracking();

        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(flagAlphaBroadcastReceiver);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind to this service.
        return null;
    }
}
