/*
 * Builds one list row per trip with a status icon, start date, vessel name and trip id. Tapping a
 * row opens TripSummaryActivity with the trip's details as extras. The delete button asks for
 * confirmation, logs an analytics event, then runs a background task that deletes the trip
 * remotely (when it has a trip id) and locally. After that it either removes the trip from the
 * adapter or, for the last trip, shows a message and finishes the activity. StatusUpdateReceiver
 * changes the status of a matching performance trip from a broadcast and refreshes the list.
 */
package ie.velvinor.delphinus.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import ie.velvinor.delphinus.activity.TripSummaryActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.BaseTrip;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;

import java.util.List;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import jalmeria.R;

public class TripHistoryAdapter extends ArrayAdapter<BaseTrip> {

    /**
     * Used both to start activities and, after the last trip is deleted, cast to Activity and
     * finished, so it must be an Activity.
     */
    private final Context context;
    /**
     * The same list object passed to the superclass; StatusUpdateReceiver changes trips in it by
     * index.
     */
    private final List<BaseTrip> trips;
    /**
     * One spinning animation created on first need and shared by every uploading row.
     */
    private Animation rotateAnimation;

    public TripHistoryAdapter(Context context, List<BaseTrip> objects) {
        super(context, R.layout.trip_history_row, objects);
        this.context = context;
        this.trips = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        BaseTrip trip = trips.get(position);
        // Each call inflates a new row with no parent.
        View row = layoutInflater.inflate(R.layout.trip_history_row, null);

        ImageView statusIcon = (ImageView) row.findViewById(R.id.statusIcon);
        setStatusIcon(statusIcon,
                row.findViewById(R.id.verticalStrap),
                trip.getStatus(),
                trip instanceof PerformanceTrip);

        TypefacedTextView date = (TypefacedTextView) row.findViewById(R.id.dataFieldValue1);
        date.setText(DateTimeFormatter.formatForTripHistory(trip.getStartDateTime()));

        TypefacedTextView vesselName = (TypefacedTextView) row.findViewById(R.id.vesselName);
        vesselName.setText(trip.getVesselName());

        TypefacedTextView tripId = (TypefacedTextView) row.findViewById(R.id.tripId);
        tripId.setText(trip.getTripId());

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, TripSummaryActivity.class);

                // The trip is looked up by the captured position when clicked, not when the row
                // was built.
                BaseTrip baseTrip = getItem(position);
                boolean isPerformanceTrip = (baseTrip instanceof PerformanceTrip);

                intent.putExtra("jalmeria.FROM_TRIP_HISTORY", true);
                // Performance trips open in performance mode; all others use the default mode.
                intent.putExtra("jalmeria.TRACKING_MODE_EXTRA", isPerformanceTrip ? "jalmeria.PERFORMANCE_MODE" : "jalmeria.JALMERIA_MODE");
                intent.putExtra("TRIP_ID_EXTRA", baseTrip.getTripId());
                intent.putExtra("ie.velvinor.delphinus.NAME_EXTRA", baseTrip.getVesselName());
                intent.putExtra("jalmeria.TRIP_START_TIME_EXTRA", baseTrip.getStartDateTime());
                intent.putExtra("jalmeria.TRIP_END_TIME_EXTRA", baseTrip.getEndDateTime());
                intent.putExtra("jalmeria.TRIP_TOKEN_EXTRA", baseTrip.getTripToken());

                // Only performance trips carry the fastest one-minute and five-minute index
                // extras.
                if (isPerformanceTrip) {
                    intent.putExtra("jalmeria.TRIP_FASTEST_ONE_MIN_EXTRA", ((PerformanceTrip)baseTrip).getFastestOneMinIndexes());
                    intent.putExtra("jalmeria.TRIP_FASTEST_FIVE_MIN_EXTRA", ((PerformanceTrip)baseTrip).getFastestFiveMinIndexes());
                }

                context.startActivity(intent);
            }
        });

        final View deleteButton = row.findViewById(R.id.deleteTripBtn);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Confirmation dialog; setCancelable(false) means only its two buttons close it.
                Dialog dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.deleteTripMessage)
                .setTitle(R.string.deleteTripTitle)
                .setPositiveButton(R.string.deleteTripLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        FlurryAgentUtils.logEvent("DeleteTripButton", ImmutableMap.builder()
                                .put("Action", "Pressed")
                                .put("CurrentScreen", "TripHistoryListScreen")
                                .build());

                        dialog.dismiss();

                        // The progress dialog and its message are handed to the task below.
                        ProgressDialog progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage(context.getResources().getString(R.string.deletingTripMessage));

                        new DelphinusRoboAsyncTask<BaseTrip>(context, new PostActionCommand<BaseTrip>() {

                            // This and the HTTP-status variant below both show the same generic
                            // error dialog.
                            @Override
                            public void onError(final String exceptionMessage) {

                                Dialog dialog = new AlertDialog.Builder(context)
                                .setMessage(R.string.genericErrorMessage)
                                .setTitle(R.string.genericErrorTitle)
                                .setPositiveButton(R.string.okBtnLabel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        dialog.dismiss();
                                    }
                                })
                                .create();

                                dialog.show();
                            }

                            @Override
                            public void onError(final HttpStatus statusCode, final String body) {

                                Dialog dialog = new AlertDialog.Builder(context)
                                .setMessage(R.string.genericErrorMessage)
                                .setTitle(R.string.genericErrorTitle)
                                .setPositiveButton(R.string.okBtnLabel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        dialog.dismiss();
                                    }
                                })
                                .create();

                                dialog.show();
                            }

                            @Override
                            public void executeAction(final BaseTrip baseTrip) {

                                int tripCount = getCount();

                                // The deleted trip is still in the list, so one left means none remain
                                if (tripCount <= 1) {

                                    // Cancelling or pressing OK both dismiss the dialog and finish
                                    // the hosting activity.
                                    AlertDialog dialog = new AlertDialog.Builder(context)
                                    .setMessage(R.string.noRacingTripsMessage)
                                    .setTitle(R.string.noRacingTripsTitle)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {

                                            dialog.dismiss();
                                            ((Activity) context).finish();
                                        }
                                    })
                                    .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            dialog.dismiss();
                                            ((Activity) context).finish();
                                        }
                                    })
                                    .create();

                                    dialog.show();

                                } else {

                                    // Removing through the adapter and then notifying makes the
                                    // list redraw without the trip.
                                    TripHistoryAdapter.this.remove(baseTrip);
                                    notifyDataSetChanged();
                                }
                            }

                        }, progressDialog) {

                            @Override
                            public BaseTrip doCall() {

                                // The trip is fetched again by position when the task runs, so
                                // position must still refer to the trip the user chose.
                                BaseTrip baseTrip = TripHistoryAdapter.this.getItem(position);

                                // A trip with no trip id is deleted only locally; the local delete
                                // always runs, even with a null trip id.
                                if (baseTrip.getTripId() != null) {
                                    serviceClient.deleteTrip(baseTrip.getTripId());
                                }

                                tripDAO.deleteTripFromDb(baseTrip.getTripId(), baseTrip.get_id(), baseTrip.getMode(), baseTrip.getUserId());

                                return baseTrip;
                            }

                        }.execute();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create();

                dialog.show();
            }
        });

        return row;
    }

    /**
     * Pending, uploading and closing states show the plain mode circle and hide the strap;
     * upload_in_progress also spins it. upload_error shows the error icon, and upload_complete or
     * closed shows a check with the strap visible. Any other status leaves the row's layout
     * defaults.
     */
    private void setStatusIcon(ImageView statusIcon, View verticalStrap,
            String status, boolean isPerformanceTrip) {

        if ("pending_upload".equals(status)
                || "upload_in_progress".equals(status)
                || "pending_close".equals(status))
        {

            statusIcon.setImageResource(isPerformanceTrip ? R.drawable.performance_circle : R.drawable.safety_circle);
            verticalStrap.setVisibility(View.INVISIBLE);

            if ("upload_in_progress".equals(status)) {

                if (rotateAnimation == null) {

                    // One full turn per second around the icon's centre, repeating forever at
                    // constant speed.
                    rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setRepeatCount(Animation.INFINITE);
                    rotateAnimation.setDuration(1000);
                    rotateAnimation.setInterpolator(new LinearInterpolator());
                }

                statusIcon.setAnimation(rotateAnimation);

            }

        } else if ("upload_error".equals(status)) {

            statusIcon.setImageResource(R.drawable.per_progress_error);
            verticalStrap.setVisibility(View.INVISIBLE);

        } else if ("upload_complete".equals(status) || "closed".equals(status)) {

            statusIcon.setImageResource(isPerformanceTrip  ? R.drawable.performance_check : R.drawable.safety_check);
            verticalStrap.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public BaseTrip getItem(int position) {
        return super.getItem(position);
    }

    /**
     * Finds the first performance trip whose local id equals the broadcast id, sets its new
     * status, refreshes the list and stops. Other trips are skipped, and nothing changes if no
     * trip matches.
     */
    public class StatusUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String _id = intent.getStringExtra("jalmeria.PERFORMANCE_TRIP_ID_EXTRA");
            String status = intent.getStringExtra("jalmeria.PERFORMANCE_UPLOAD_STATUS_EXTRA");

            for (int i = 0; i < trips.size(); i++) {

                BaseTrip theTrip = trips.get(i);
                if (theTrip instanceof PerformanceTrip) {
                    PerformanceTrip performanceTrip = (PerformanceTrip) theTrip;
                    // Throws NullPointerException if a performance trip in the list has a null
                    // local id.
                    if (performanceTrip.get_id().equals(_id)) {
                        performanceTrip.setStatus(status);
                        notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }
}
