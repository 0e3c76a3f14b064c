/*
 * Lists the user's locally stored alert and performance trips, each tagged with its mode and
 * sorted by start time. A sync button sends the ids of the listed trips to SyncTripsTask and
 * rebuilds the list when the task returns. Each rebuild creates a new adapter with its own
 * receiver for the performance-trip-uploaded local broadcast. The resumed flag ties that
 * receiver's registration to the onResume/onPause window, so a rebuild while resumed moves the
 * registration to the new receiver. A help overlay is built and shown through the application's
 * AppAssistant when it reports that help is due.
 */
package ie.velvinor.delphinus.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.BaseTrip;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripMode;
import ie.velvinor.delphinus.net.model.SyncTripsResponse;
import ie.velvinor.delphinus.task.SyncTripsTask;
import ie.velvinor.delphinus.ui.assistant.AppAssistant;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.view.TripHistoryAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.springframework.http.HttpStatus;

import jalmeria.R;

public class TripHistoryActivity extends DelphinusRoboSherlockActivity implements Assistable {

	private static final String HELP_SCREEN_NAME = "HELP_TRIP_HISTORY_SCREEN";
	private AppAssistant appAssistant;	
	private TripHistoryAdapter tripHistoryAdapter;
	private ListView tripHistoryList;
	private RelativeLayout rootLayout;
	private View helpBackground;
	private TripDAO tripDAO;
	/**
	 * Kept so onPause can dismiss the no-trips dialog if it is still showing.
	 */
	private Dialog dialog;
	private LocalBroadcastManager localBroadcastManager;
	private TripHistoryAdapter.StatusUpdateReceiver statusUpdateReceiver;
	/**
	 * Ids of the trips currently listed, rebuilt on every reload and passed to SyncTripsTask.
	 */
	private List<String> currentTripIds = new ArrayList<String>();
	private Button syncButton;
	private String syncingTripHistory;
	private String syncTripsLabel;
	private String syncTripsProgressLabel;
	/**
	 * True only between onResume and onPause; it decides whether a rebuilt receiver must be
	 * registered immediately.
	 */
	private boolean resumed;

	@Override
	protected void clearAppAssistant() {
		if (appAssistant != null) {
			appAssistant.removeScreen(HELP_SCREEN_NAME);
		}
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
		tripHistoryList = (ListView)findViewById(R.id.tripHistoryList);
		rootLayout = (RelativeLayout)findViewById(R.id.rootLayout);
		helpBackground = findViewById(R.id.helpBackground);
		syncButton = (Button)findViewById(R.id.syncTripsButton);
	}
	
	private void initializeResources() {
		syncingTripHistory = getResources().getString(R.string.syncingTripsLabel);
		syncTripsLabel = getResources().getString(R.string.syncTripsLabel);
		syncTripsProgressLabel = getResources().getString(R.string.syncTripsProgressLabel);
	}

	@Override
	public void doSetContentView() {
		setContentView(R.layout.activity_trip_history);
	}

	@Override
	public void doCreate(Bundle savedInstanceState) {
		initializeView();
		initializeResources();
		appAssistant = ((DelphinusApplication)getApplication()).getAssistant();	
		this.tripDAO = TripDAO.getInstance();	
		flurryEvent = "TripHistoryListScreen";
		// Must run in doCreate because onResume registers the receiver through
		// localBroadcastManager, and both are first set here.
		retrieveAndDisplayTrips();
	}

	private void retrieveAndDisplayTrips() {
		// A null list from the DAO is treated as empty for both trip kinds.
		List<PerformanceTrip> performanceTrips = this.tripDAO.getAllPerformanceTrips();

		if (performanceTrips != null) {
			for (PerformanceTrip performanceTrip : performanceTrips) {
				// The mode is set only on the in-memory objects, marking which source each merged
				// entry came from.
				performanceTrip.setMode(TripMode.PERFORMANCE);
			}
		}

		List<Trip> alertTrips = this.tripDAO.getAllAlertTrips();

		if (alertTrips != null) {
			for (Trip trip : alertTrips) {
				trip.setMode(TripMode.SAILING);
			}
		}

		List<BaseTrip> allTrips = new ArrayList<BaseTrip>();
		if (alertTrips != null) {
			allTrips.addAll(alertTrips);
		}
		if (performanceTrips != null) {
			allTrips.addAll(performanceTrips);
		}

		// Ascending by parsed start date, so the oldest trip is first; the dates are parsed again
		// on every comparison.
		Collections.sort(allTrips, new Comparator<BaseTrip>() {
            @Override
            public int compare(BaseTrip lhs, BaseTrip rhs) {
                return DateTimeFormatter.parse(lhs.getStartDateTime()).compareTo(DateTimeFormatter.parse(rhs.getStartDateTime()));
            }
        });

		tripHistoryAdapter = new TripHistoryAdapter(this, allTrips);
		this.currentTripIds.clear();
		for (BaseTrip trip : allTrips) {
			this.currentTripIds.add(trip.getTripId());
		}
		// A new receiver is bound to the new adapter. onResume registers it and onPause
		// unregisters it; a reload while resumed swaps the registration here.
		if (resumed) {
			localBroadcastManager.unregisterReceiver(statusUpdateReceiver);
		}
		// An inner instance bound to the new adapter; keeping the old receiver would update an
		// adapter no longer attached to the list.
		statusUpdateReceiver = tripHistoryAdapter.new StatusUpdateReceiver();
		tripHistoryList.setAdapter(tripHistoryAdapter);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		if (resumed) {
			localBroadcastManager.registerReceiver(statusUpdateReceiver, new IntentFilter("jalmeria.PERFORMANCE_TRIP_UPLOADED_ACTION"));
		}
	}

	private void initHelpScreen() {
		// Rebuilt on every show, with one section holding the listed-trips text and image.
		appAssistant.newScreen(HELP_SCREEN_NAME, this, helpBackground, rootLayout, false).addSectionWithStringAndImage(null, R.string.per_listed_trips, R.drawable.per_listed_trips);		
	}

	private void showHelp() {
		// Skips rebuilding and showing the overlay while it is already on screen.
		if (appAssistant != null && !appAssistant.isScreenShowing(HELP_SCREEN_NAME)) {
			initHelpScreen();
			appAssistant.show(HELP_SCREEN_NAME);
		}	
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Relies on doCreate having created both the manager and the receiver.
		this.localBroadcastManager.registerReceiver(this.statusUpdateReceiver, new IntentFilter("jalmeria.PERFORMANCE_TRIP_UPLOADED_ACTION"));
		resumed = true;
		if (appAssistant != null && appAssistant.needsToShowHelpFor(this, HELP_SCREEN_NAME)) {
			showHelp();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Unregisters whichever receiver the latest rebuild created.
		if (this.localBroadcastManager != null) {
			localBroadcastManager.unregisterReceiver(this.statusUpdateReceiver);
		}
		resumed = false;
	}

	@Override
	public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
		return true;
	}

	@Override
	public void doOnRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public boolean doCreateOptionsMenu(Menu menu) {		
		return true;
	}

	@Override
	public void displayHelp() {
		showHelp();
	}

	public void syncTrips(View view) {
		// Uses the signed-in user, the ids of the trips now listed and the syncing text as
		// progress label.
		SyncTripsTask task = new SyncTripsTask(this, new SyncPostAction(), DelphinusApplication.getSignedInUser(), this.currentTripIds, this.syncingTripHistory);
		task.execute();
	}

	@Override
	protected boolean doInitialiseHelpScreen() {
		return true;
	}
	
	private class SyncPostAction implements PostActionCommand<SyncTripsResponse> {
		@Override
		public void onError(String message) {
			
		}

		@Override
		public void onError(HttpStatus statusCode, String responseBody) {
			
		}

		@Override
		public void executeAction(SyncTripsResponse result) {
			if (result == null) {
				return; // offline: the task has shown the connection-required dialog
			}
			final int maxProgressCount = 3;
			// Reloads from the DAO and rebuilds the adapter, re-registering the receiver if the
			// activity is resumed.
			retrieveAndDisplayTrips();
			// An empty list after sync shows the no-trips dialog; it is stored in the field so
			// onPause can dismiss it.
			if (tripHistoryAdapter.getCount() == 0) {
				dialog = new AlertDialog.Builder(TripHistoryActivity.this)
					.setMessage(R.string.noRacingTripsMessage)
					.setTitle(R.string.noRacingTripsTitle)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();						
					}
				}).setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
				dialog.show();
			} else {
				int numberToBeAdded = result.getTripsToAdd().size();
				// The first count is capped at 3: with 5 trips to add the label is formatted with
				// 3 and 5, and with 2 it is formatted with 2 and 2.
				int shownCount = (numberToBeAdded <= maxProgressCount) ? numberToBeAdded : maxProgressCount;
				String progress = String.format(syncTripsProgressLabel, shownCount, numberToBeAdded);
				syncButton.setText(syncTripsLabel + " " + progress);
			}
		}
	}
}
