/*
 * Runs performance-trip tracking as a foreground started service. Each onStartCommand swaps in a
 * fresh phone signal-strength listener and re-registers FlagAlphaReceiver for local flag-alpha
 * broadcasts. It then starts PerformanceTrackingServiceOrchestrator and posts the ongoing
 * notification. onDestroy undoes the listener, the orchestrator and the receiver in that order.
 * START_STICKY asks the system to recreate the service if it is killed. Because onBind returns
 * null, the service can only be started, never bound.
 */
package ie.velvinor.delphinus.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import ie.velvinor.delphinus.activity.SplashscreenActivity;
import ie.velvinor.delphinus.listeners.DelphinusPhoneStateListener;
import ie.velvinor.delphinus.receivers.FlagAlphaReceiver;

import jalmeria.R;

public class TrackPerformanceTripService extends Service {

    /**
     * Replaced on every start command; the old instance is unsubscribed first.
     */
    private DelphinusPhoneStateListener delphinusPhoneStateListener;
    private TelephonyManager telephonyManager;
    /***
     * Receives the local flag alpha notification broadcasts.
     */
    private BroadcastReceiver flagAlphaBroadcastReceiver =
            new FlagAlphaReceiver(this);


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d("TrackPerformTripService", "Checking for active performance trip");

        // Fetched on each start command; onDestroy relies on it having been set here.
        telephonyManager = (TelephonyManager) getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Null only on the first start. Unsubscribing the old listener first stops two listeners
        // from receiving signal updates at once.
        if (delphinusPhoneStateListener != null) {
            telephonyManager.listen(delphinusPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        delphinusPhoneStateListener = new DelphinusPhoneStateListener();
        telephonyManager.listen(
                delphinusPhoneStateListener,
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        // Unregistering first keeps one registration across repeated start commands.
        // LocalBroadcastManager ignores the unregister of a receiver that was never registered, so
        // the first start is fine.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(flagAlphaBroadcastReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver((flagAlphaBroadcastReceiver),
                        new IntentFilter("jalmeria.BROADCAST_NOTIFICATION_FLAG_ALPHA"));

        // Called again on every start command, not only the first.
        PerformanceTrackingServiceOrchestrator.start();

        // Uses the same notification id as TrackTripService, so both post into the same
        // notification slot.
        startForeground(R.id.track_trip_notification, createNotification());

        return START_STICKY;
    }

    /**
     * Builds the non-dismissable notification that the foreground service needs; tapping it opens
     * SplashscreenActivity.
     */
    private Notification createNotification() {
        Context context = getApplicationContext();

        Intent notificationIntent = new Intent(context, SplashscreenActivity.class);
        // Request code 0 with no flags, so each call gets back the equal PendingIntent rather than
        // a new one.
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
        // These flags stop the user from swiping or clearing the notification while the service
        // runs.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR
                | Notification.FLAG_ONGOING_EVENT;

        return notification;
    }


    @Override
    public void onDestroy() {
        // Assumes onStartCommand has already run, since both telephonyManager and the listener are
        // first set there.
        telephonyManager.listen(delphinusPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        PerformanceTrackingServiceOrchestrator.stop();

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
