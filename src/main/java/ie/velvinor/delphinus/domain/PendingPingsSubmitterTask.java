/*
 * Uploads pings stored as pending to the server in batches and records each accepted batch in the
 * database. It also announces each result to the app through local broadcasts. Regular pending
 * pings are loaded from tripDAO inside submitPendingPingsToServer. Performance pings are passed
 * in, flagged with PERF_MODE and sent through submitTransaction, which saves each batch as a
 * pending transaction before sending it. Both paths use the tripDAO and serviceClient from
 * DelphinusRoboAsyncTask and stop at the first failing batch by throwing, so batches already
 * accepted stay marked and later ones are left untouched.
 */
package ie.velvinor.delphinus.domain;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.jalmeria.model.PingResponse;
import ie.velvinor.jalmeria.utils.Transaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import jalmeria.R;

public abstract class PendingPingsSubmitterTask<T> extends DelphinusRoboAsyncTask
{
    /**
     * Static, yet every constructor reassigns it to the running subclass's simple name, so with
     * several subclasses it holds the name of whichever was constructed last.
     */
    protected static String TAG;

    public PendingPingsSubmitterTask(Context context)
    {
        super(context);
        TAG = this.getClass().getSimpleName();
    }

    /**
     * Loads all pending pings from tripDAO and lets a Transaction built with 25 split them into
     * batches. Every batch is sent under the caller's transId and the given trip's id. Nothing
     * happens when the DAO returns null or an empty list.
     */
    protected void submitPendingPingsToServer(Trip trip, String transId) throws Exception
    {
        Log.d(TAG, "Submitting ping(s) with trip id " + trip.getTripId());
        List<SinglePing> pings = tripDAO.getAllPendingPings();
        if (pings != null && !pings.isEmpty()) {
            Log.d(TAG, "Found " + pings.size() + " previously pending pings to submit to server during ping submission.");
            Transaction<SinglePing> transaction = new Transaction<SinglePing>(25, pings);
            for(int i=0; i < transaction.getNumberOfBatches(); i++) {
                List<SinglePing> pendingPings = transaction.getBatch(i);
                // A new Ping is built per batch, but unlike submitTransaction all batches here
                // share the same transId.
                final Ping p = new Ping(trip.getTripId(), transId);
                p.setClientVersion(DelphinusApplication.getVersionName());
                // addPings reverses pendingPings in place, so from here on pendingPings.get(0) is
                // the batch's last element as Transaction returned it.
                p.addPings(pendingPings);
                PingResponse pingResponse = null;
                try {
                    Log.d(TAG, "Submitting ping to server: " + p.toString());
                    pingResponse = serviceClient.ping(p);
                    // Only one ping of the batch, the first of the reversed list, is shown to the
                    // UI, and only after the server call returned.
                    broadcastPing(pendingPings.get(0));
                    broadcastPingResponse(pingResponse, trip.getTripId(), false);
                    if (p.getTripPoints().size() > 1) {
                        Log.d(TAG, "Total of " + p.getTripPoints().size() + " pending pings successfully submitted to the server.");
                    } else {
                        Log.d(TAG, "Ping(s) registered with transaction id " + p.getTransId());
                    }
                    if (pendingPings == null) {
                        pendingPings = new ArrayList<SinglePing>(1);
                    }
                    // Marking as submitted happens only after serviceClient.ping and both
                    // broadcasts succeeded; if any of them throws, this batch keeps its state and
                    // the loop ends.
                    tripDAO.updatePendingPingsToSubmitted(pendingPings, trip.getTripId());
                } catch (final Exception e) {
                    // Any exception from the try block, including from the broadcasts or the DAO
                    // update, is replaced by one that carries only the transId, without the
                    // original cause.
                    throw new Exception("Failed to send ping to server with transId " + p.getTransId() + ". Logging ping for future submission to server.");
                }
            }
        }
    }

    /**
     * Sets PERF_MODE on each ping before batching the list through submitTransaction. The loop
     * reads perfPings.size() before the null check below, so callers must pass a list, not null.
     */
    protected void submitPendingPerformanceSafetyPingsToServer(String tripId, List<SinglePing> perfPings) throws Exception
    {
        for (int l = 0; l < perfPings.size(); l++) {
            SinglePing singlePing = perfPings.get(l);
            PingStateDecorator psd = PingStateDecorator.getPendingInstance(singlePing);
            // The test needs every bit of PERF_MODE to be present; a state holding only some of
            // those bits is decorated again.
            if ((singlePing.getPingState() & PingStateDecorator.PERF_MODE) != PingStateDecorator.PERF_MODE)
                psd.decorate(PingStateDecorator.PERF_MODE);
        }

        if (perfPings != null && !perfPings.isEmpty()) {
            Log.d(TAG, "Found " + perfPings.size() + " previously pending performance pings to submit to server during ping submission.");
            Transaction<SinglePing> transaction = new Transaction<SinglePing>(25, perfPings);
            submitTransaction(transaction, tripId);
        }
    }

    /**
     * Each batch is first stored through setPendingPerfPingTransaction with the transaction id and
     * its index as a string ("0", "1", ...), then sent as its own Ping. After a success it is
     * marked "submitted"; a failure throws and leaves later batches unsent.
     */
    protected void submitTransaction(Transaction<SinglePing> transaction, String tripId) throws Exception
    {
        for (int i = 0; i < transaction.getNumberOfBatches(); i++) {

            List<SinglePing> pings = transaction.getBatch(i);

            // save this batch to the DB in case we interrupt (or fail) during
            // send
            tripDAO.setPendingPerfPingTransaction(pings, tripId, transaction.getTransactionId(), String.valueOf(i));

            // Each batch gets a fresh random transId, so the id in a failure message is the
            // batch's, not the Transaction's id.
            final Ping p = new Ping(tripId, UUID.randomUUID().toString());
            p.setClientVersion(DelphinusApplication.getVersionName());
            p.addPings(pings);
            PingResponse pingResponse = null;
            try {
                Log.d(TAG, "Submitting performance pings to server: " + p.toString());
                pingResponse = serviceClient.ping(p);
                // true tells receivers of the notification broadcast that the pings were
                // performance pings.
                broadcastPingResponse(pingResponse, tripId, true);
                if (p.getTripPoints().size() > 1) {
                    Log.d(TAG, "Total of " + p.getTripPoints().size() + " pending performance pings successfully submitted to the server.");
                } else {
                    Log.d(TAG, "Performance Ping(s) registered with transaction id " + p.getTransId());
                }
                if (pings == null) {
                    pings = new ArrayList<SinglePing>(1);
                }
                tripDAO.markPendingPerfPingsAs(pings, tripId, "submitted");
            } catch (final Exception e) {
                e.printStackTrace();
                throw new Exception("Failed to send ping to server with transId " + p.getTransId() + ". Logging ping for future submission to server.");
            }
        }
    }

    /**
     * Sends a "trip_in_progress_report" local broadcast. With a ping it carries the current time,
     * not the ping's, formatted by the reportDateFormat string resource, plus the ping's latitude,
     * longitude and horizontal accuracy.
     */
    private void broadcastPing(SinglePing ping)
    {
        final Intent intent = new Intent("trip_in_progress_report");
        if (ping != null) {
            SimpleDateFormat sd = new SimpleDateFormat(context.getString(R.string.reportDateFormat));
            intent.putExtra("time", sd.format(Calendar.getInstance().getTime()));
            intent.putExtra("lat", ping.getLatitude());
            intent.putExtra("long", ping.getLongitude());
            intent.putExtra("accuracy", ping.getHorizontalAccuracy());
        } else {
            // send an intent to tell the activity to update the UI
            intent.putExtra("REPORT_INTENT_PENDING", true);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Broadcasts only when the response has at least one notification code, and then only the
     * first code. pingResponse is dereferenced straight away, so it must not be null.
     */
    private void broadcastPingResponse(PingResponse pingResponse, String tripId, boolean mode)
    {
        if (pingResponse.getNotificationCodes() != null && pingResponse.getNotificationCodes().size() > 0) {
            Intent intent = new Intent("jalmeria.BROADCAST_NOTIFICATION_FLAG_ALPHA");
            intent.putExtra("TRIP_ID_EXTRA", tripId);
            intent.putExtra("jalmeria.TRACKING_MODE_EXTRA", mode);

            // Just send the first code
            Integer responseCode = pingResponse.getNotificationCodes().get(0);
            intent.putExtra("jalmeria.BROADCAST_EXTRA_FLAG_ALPHA_CODE", responseCode);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Lets subclasses tell the UI that pings are pending, with no location in the intent.
     */
    protected void broadcastPendingPing()
    {
        broadcastPing(null);
    }

}
