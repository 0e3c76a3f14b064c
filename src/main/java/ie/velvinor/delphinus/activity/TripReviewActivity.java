/*
 * Screen for reviewing and editing the signed-in user's active or pending trip: the ETA date and
 * time, adult and child counts, the destination and an optional waypoint, with the active Ice
 * entries listed. doCreate binds the widgets, then initScreen loads the trip from TripDAO, fills
 * the fields and starts background reverse geocoding that labels the PointsSelector. A
 * "tripPointEditable" local broadcast records which point is selected; updateTripPoint then opens
 * EditTripPointActivity, and onActivityResult stores the returned coordinates and geocodes the
 * labels again. The eta Calendar is shared: the pickers change it and updateTrip reads it, checks
 * it and sends it with any edited points in an UpdateTripTask.
 */
package ie.velvinor.delphinus.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewFlipper;

import ie.velvinor.delphinus.Alarms;
import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.ETA;
import ie.velvinor.delphinus.domain.Ice;
import ie.velvinor.delphinus.domain.InvalidETAException;
import ie.velvinor.delphinus.domain.SelectedPoint;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.task.UpdateTripTask;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.delphinus.view.PointsSelector;
import ie.velvinor.delphinus.view.TitledDatePickerDialog;
import ie.velvinor.delphinus.view.TitledTimePickerDialog;
import ie.velvinor.delphinus.view.TypefacedTextView;
import ie.velvinor.jalmeria.activities.EmergencyContactsActivity;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import jalmeria.R;

public class TripReviewActivity extends DelphinusRoboSherlockActivity implements Assistable{
	
	/**
	 * Key under which the help screen is registered through helpScreenName and removed in
	 * clearAppAssistant; initHelpScreen registers the literal "reviewScreen", so the two must stay
	 * equal.
	 */
	private static final String HELP_SCREEN_NAME = "reviewScreen";
	private static final int MANAGE_ICE = 1;
	
	private View helpBackground;
	private RelativeLayout rootLayout;
	private ScrollView scrollView;
	private RelativeLayout pagerPanel;
	
	/**
	 * Filled only by the broadcast receiver; updateTripPoint and onActivityResult read it to
	 * decide whether the waypoint or the destination is being edited.
	 */
	private SelectedPoint selectedPoint;
	private ViewFlipper viewFlipper;
    /**
     * The forward pair is the flipper's default; the backward pair is swapped in only for the
     * showPrevious step in doOnBackPressed.
     */
    private Animation inForwardAnimation;
    private Animation outForwardAnimation;
    private Animation inBackwardAnimation;
    private Animation outBackwardAnimation;
    private PointsSelector pointsSelector;

	// Initialise fields
	private TextView etaTimeTextView;
	private TextView etaDateTextView;
	private TextView vesselNameTextView;
	private TextView childCountTextView;
	private TextView adultCountTextView;
	
	private ImageView pointEditImageView;
	private ImageView iceEditImageView;
	private TypefacedTextView ices;
		
	private TextView vesselTypeTextView;
	
    private TripDAO tripDAO;
	
	// Trip fields
    private TripPoint editedWayPoint;
    private TripPoint editedDestPoint;

	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts reach it only while the
	 * screen is in the foreground. The edit icon shows only for a selected index above 0, so index
	 * 0, the start point, can never be edited.
	 */
	private BroadcastReceiver editablePointBroadCastBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			selectedPoint = (SelectedPoint) intent.getParcelableExtra("pointSelection");
			if (selectedPoint.getSelectedPoint() > 0) {
				pointEditImageView.setVisibility(View.VISIBLE);
			} else {
				pointEditImageView.setVisibility(View.INVISIBLE);
			}
		}

	};

	/**
	 * Builds a comma-separated list from the first word of each active Ice name, skipping inactive
	 * entries; e.g. active names "A B" and "C" give "A, C". Returns an empty string when no entry
	 * is active.
	 */
	private String getIceNames() {
		final User user = DelphinusApplication.getSignedInUser();

		StringBuffer iceNames = new StringBuffer();
		for (final Ice ice : user.getIces()) {
			if (ice.isActive()) {
				String[] names = ice.getName().split(" ");
				// The separator goes only before the second and later names, so there is no
				// leading comma.
				if (iceNames.length() != 0) {
					iceNames.append(", ");
				}
				iceNames.append(names[0]);
			}
		}
		
		return iceNames.toString();
	}
	
	/**
	 * The contacts screen edits the Ice list elsewhere; onResume rebuilds the ices text, so
	 * changes show when this screen comes back.
	 */
	private void initIceManagement() {
		this.iceEditImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		    	Intent intent = new Intent(TripReviewActivity.this, EmergencyContactsActivity.class);
                startActivity(intent);
			}
		});
	}
	
	/**
	 * Built in initScreen from the etaDateFormat resource and used for every ETA date shown.
	 */
	private SimpleDateFormat formatter;

	/**
	 * Working copy of the trip's ETA. The date and time pickers change it in place, and
	 * calendarToEta and the alarm restart read it.
	 */
	private Calendar eta;

	private Trip activeTrip;
	
	/**
	 * initializeView must run first because initScreen writes to the bound widgets. The screen is
	 * filled only when a user is signed in.
	 */
	@Override
	public void doCreate(Bundle savedInstanceState) {
		initializeView();
		
		this.tripDAO = TripDAO.getInstance();
		
		DelphinusApplication delphinusApplication =
				(DelphinusApplication)getApplication();
        User u = delphinusApplication.getSignedInUser();
        
        if (u != null) {
	       initScreen();
        }
        
	    flurryEvent = "TripReviewAndEditScreen";
	    helpScreenName = HELP_SCREEN_NAME;
	}

	/**
	 * Also called from doOnRestoreInstanceState. formatter and eta must be set before
	 * populateFields, which reads both to format the ETA.
	 */
	public void initScreen() {
		this.formatter = new SimpleDateFormat(getResources().getString(R.string.etaDateFormat));
		
		this.activeTrip = this.tripDAO.getActiveOrPendingTrip();
		
		this.eta = Calendar.getInstance();
		eta.setTime(activeTrip.getEtaDate());
		
		populateFields(activeTrip);

		initETADatePicker();
		initETATimePicker();
		
		initAnimations();
		initIceManagement();
		
		// The forward animations are the default for any flip that doOnBackPressed does not
		// handle.
		this.viewFlipper.setInAnimation(inForwardAnimation);
        this.viewFlipper.setOutAnimation(outForwardAnimation);
	}

	private void initAnimations() {
		this.inForwardAnimation  = AnimationUtils.loadAnimation(this, R.anim.flipin_forward);
        this.outForwardAnimation = AnimationUtils.loadAnimation(this, R.anim.flipout_forward);
        this.inBackwardAnimation  = AnimationUtils.loadAnimation(this, R.anim.flipin_backward);
        this.outBackwardAnimation = AnimationUtils.loadAnimation(this, R.anim.flipout_backward);
	}

	private void initializeView() {
	    // Initialise widget fields.
	    this.etaTimeTextView = (TextView)findViewById(R.id.txt_eta);
	    this.etaDateTextView = (TextView)findViewById(R.id.txt_date);
	    this.vesselNameTextView = (TextView)findViewById(R.id.txt_vesselName);
	    this.childCountTextView = (TextView)findViewById(R.id.childrenTV);
	    this.adultCountTextView = (TextView)findViewById(R.id.adultsTV);
	    this.rootLayout = (RelativeLayout)findViewById(R.id.rootLayout);
	    this.helpBackground = findViewById(R.id.helpBackground);
	    this.scrollView = (ScrollView)findViewById(R.id.reviewScrollView);
	    this.pagerPanel = (RelativeLayout)findViewById(R.id.pagerPanel);
	    this.ices = (TypefacedTextView) findViewById(R.id.txt_ices);
	    this.iceEditImageView = (ImageView) findViewById(R.id.iceEdit);
	    this.viewFlipper = (ViewFlipper)findViewById(R.id.tripReviewFlipper);
	    this.vesselTypeTextView = (TextView) findViewById(R.id.txt_vesselType);
	    this.pointsSelector = (PointsSelector)findViewById(R.id.pointsSelector);
	    this.pointEditImageView = (ImageView) findViewById(R.id.pointEdit);
	}

	/**
	 * Copies the trip into the widgets and sizes the selector at 3 points when the trip has a
	 * waypoint, otherwise 2. Only the first waypoint and the first destination point are passed on
	 * for geocoding.
	 */
	private void populateFields(Trip trip) {
		this.vesselNameTextView.setText(trip.getVesselName());
		this.etaTimeTextView.setText(DateTimeFormatter.formatTime(eta.get(Calendar.HOUR_OF_DAY), eta.get(Calendar.MINUTE)));
		this.etaDateTextView.setText(formatter.format(trip.getEtaDate()));
		this.childCountTextView.setText(trip.getChildSouls());
		this.adultCountTextView.setText(trip.getAdultSouls());
		this.vesselTypeTextView.setText(trip.getType());

		// Overwrites the raw type set just above with the localised description looked up from the
		// matching vessel's type.
		this.vesselTypeTextView.setText(DelphinusApplication.getLocalisedActivityDescriptionFor(
				getVesselTypeVesselReferenceId(trip.getVesselReferenceId()), trip.getType()));

		//Populate the waypoint map
        pointsSelector.setSelectorSize(trip.getWaypoints() != null && !trip.getWaypoints().isEmpty()?3:2);
        getAddressLinesForTripPoints(trip, trip.getStartPoint(),
                ((trip.getWaypoints() != null && !trip.getWaypoints().isEmpty())?trip.getWaypoints().get(0):null), trip.getDestinationPoints().get(0));
	}
	
	/**
	 * Scans every vessel of the signed-in user; if several share the reference id the last one
	 * wins, and null is returned when none match.
	 */
	private String getVesselTypeVesselReferenceId(String vesselReferenceId) {
		List<Vessel> vessels = DelphinusApplication.getSignedInUser().getVessels();
		String vesselType = null;
		for (int i=0; i<vessels.size(); i++) {
			Vessel aVessel = vessels.get(i);
			if (aVessel.getReferenceId().equals(vesselReferenceId)) {
				vesselType = aVessel.getType();
			}
		}
		return vesselType;
	}

	@Override
	public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
	    // Unused.
		return false;
	}

	@Override
	public boolean doCreateOptionsMenu(Menu menu) {
	    //nothing here yet
		return true;
	}

	@Override
	public void doOnRestoreInstanceState(Bundle savedInstanceState) {
	    // Initialise the screen.
		initScreen();
	}
	
    /**
     * Reverse-geocodes each point on a background thread, asking for one result per point, and
     * feeds the labels to the selector on the UI thread. way may be null, in which case only start
     * and end are looked up.
     */
    private void getAddressLinesForTripPoints(final Trip trip, final TripPoint start, final TripPoint way, final TripPoint end) {
        
	    new AsyncTask<Void, Void, String[]>() {
	        
	        protected String[] doInBackground(Void... asyncTaskParams) {
	            String[] addresses = null;
	     
	            Geocoder geocoder = new Geocoder(TripReviewActivity.this, Locale.getDefault());
	            
	            try {
	                List<Address> geoResponse;
	                
	                geoResponse = geocoder.getFromLocation(Double.parseDouble(start.getLatitude()),
	                		Double.parseDouble(start.getLongitude()), 1);
	                
	                String startAddress;
	                // An empty geocoder reply yields the literal "Unknown." rather than the
	                // resource string used when the whole lookup fails.
	                if (!geoResponse.isEmpty()) {
	                    Address address = geoResponse.get(0);
	                    startAddress = getAddressLineFromAddress(address);
	                }
	                else
	                    startAddress = "Unknown.";
	                
	                String wayAddress = null;
	                
	                if (way != null) {
    	                geoResponse = geocoder.getFromLocation(Double.parseDouble(way.getLatitude()),
                                Double.parseDouble(way.getLongitude()), 1);
                        
    	                if (!geoResponse.isEmpty()) {
                            Address address = geoResponse.get(0);
                            wayAddress = getAddressLineFromAddress(address);
                        }
                        else
                            wayAddress = "Unknown.";
	                }
	                
	                geoResponse = geocoder.getFromLocation(Double.parseDouble(end.getLatitude()),
                            Double.parseDouble(end.getLongitude()), 1);
                    
                    String endAddress;
                    if (!geoResponse.isEmpty()) {
                        Address address = geoResponse.get(0);
                        endAddress = getAddressLineFromAddress(address);
                    }
                    else
                        endAddress = "Unknown.";
                    
                    // The array is {start, end} without a waypoint and {start, way, end} with one;
                    // onPostExecute relies on this length to find the end label.
                    if (way == null)
                        addresses = new String[]{startAddress, endAddress};
                    else
                        addresses = new String[]{startAddress, wayAddress, endAddress};
            
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	            
	            return addresses;
	        }
	        
	        @Override
	        public void onPostExecute(String[] result) {
                List<String> wayPoints = new ArrayList<String>();
                MapHelper mapHelper = new MapHelper(TripReviewActivity.this);

                StringBuilder builder = new StringBuilder();
                    final String unknownAddress = getString(R.string.unknownAddress);
                    builder.append(result != null?result[0]:unknownAddress)
                           .append("\n")
                           .append(mapHelper.decimalToDDM(Double.parseDouble(start.getLatitude()), true))
                           .append(", ")
                           .append(mapHelper.decimalToDDM(Double.parseDouble(start.getLongitude()), false));
                    wayPoints.add(builder.toString());
                
                if (way != null) {
                    builder = new StringBuilder();
                    builder.append(result != null?result[1]:getString(R.string.unknownAddress))
                           .append("\n") 
                           .append(mapHelper.decimalToDDM(Double.parseDouble(way.getLatitude()), true))
                           .append(", ")
                           .append(mapHelper.decimalToDDM(Double.parseDouble(way.getLongitude()), false));
                    wayPoints.add(builder.toString());
                }
                
                builder = new StringBuilder();
                // Picks the end label by array length: 3 gives index 2 and 2 gives index 1. When
                // result is null, index is ignored and unknownAddress is used.
                int index = 0;
                if (result != null)
                    if (result.length == 3)
                        index = 2;
                    else
                        index = 1;
                builder.append(result != null?result[index]:unknownAddress)
                       .append("\n")
                       .append(mapHelper.decimalToDDM(Double.parseDouble(end.getLatitude()), true))
                       .append(", ")
                       .append(mapHelper.decimalToDDM(Double.parseDouble(end.getLongitude()), false));
                wayPoints.add(builder.toString());
                
                pointsSelector.setWaypoints(wayPoints);
                
                // The replay makes the selector redraw its current selection with the new labels,
                // without waiting for another touch.
                if (pointsSelector.getLastEvent() != null) {
                    // Replay the last touch so the selector refreshes with the new waypoints
                    pointsSelector.onTouchEvent(pointsSelector.getLastEvent());
                }
            }

            // Keeps the first address line only when it is not empty and differs from the country,
            // locality and sub-locality, then appends sub-locality and locality; e.g. line "Quay
            // St", sub-locality "Docks", locality "Town" give "Quay St", separator, "Docks",
            // separator, "Town". If nothing remains, the unknownAddress string is returned.
            private String getAddressLineFromAddress(Address theAddress) {
                final StringBuilder builder = new StringBuilder();
                
                final String line = theAddress.getAddressLine(0);
                final String subLocality = theAddress.getSubLocality();
                final String locality = theAddress.getLocality();
                
                if (!TextUtils.isEmpty(line) && !line.equals(theAddress.getCountryName()) && !line.equals(locality) && !line.equals(subLocality)) {
                    builder.append(line);
                }
                
                addNonEmptyStringToBuffer(builder, subLocality);
                addNonEmptyStringToBuffer(builder, locality);
                
                String addressToDisplay = builder.toString();
                
                if (TextUtils.isEmpty(addressToDisplay)) {
                   addressToDisplay = getResources().getString(R.string.unknownAddress);
                }
                
                return addressToDisplay;
            }
            
            // The separator is added only when the builder already has text, so the result never
            // starts with one.
            private void addNonEmptyStringToBuffer(StringBuilder theBuilder, String theValue){
                if(!TextUtils.isEmpty(theValue)){
                    if(!TextUtils.isEmpty(theBuilder.toString())){
                        theBuilder.append(getResources().getString(R.string.separator));
                    }
                    theBuilder.append(theValue);
                }
            }

	    }.execute(new Void[]{});
    }
	
	
	/**
	 * Sections are added in the order they are shown; the scroll view and the pager panel limit
	 * are handed to the assistant for positioning.
	 */
	private void initHelpScreen(boolean waitLayout) {
		assistant.newScreen("reviewScreen", this, this.helpBackground, this.rootLayout, waitLayout)
				.addSectionWithStringAndImage(null, R.string.review_vessel, R.drawable.review_vessel)
				.addSectionWithStringAndImage(null, R.string.review_eta_edit, R.drawable.review_eta_edit)
				.addSectionWithStringAndImage(null, R.string.review_people_edit, R.drawable.review_people_edit)
				.addSectionWithStringAndImage(null, R.string.review_triptype, R.drawable.review_triptype)
                .addSectionString(null, R.string.review_ice)
				.addSectionString(null, R.string.review_slider_edit)
				.setScrollView(this.scrollView)
				.setLimit(this.pagerPanel);
	}

	@Override
	protected void onResume() {
		super.onResume();
	    // Paired with the unregister call in onPause; registering here means each return to the
	    // screen re-registers after each pause.
	    LocalBroadcastManager.getInstance(this).registerReceiver(editablePointBroadCastBroadcastReceiver,
	    		new IntentFilter("tripPointEditable"));
	    
	    // Rebuilt on every resume so edits made in the emergency contacts screen appear.
	    ices.setText(getIceNames());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(TripReviewActivity.this)
				.unregisterReceiver(editablePointBroadCastBroadcastReceiver);
	}
	
	/**
	 * Only the hour and minute of eta change; its date is kept, and the picker opens on the
	 * current eta time.
	 */
	private void initETATimePicker() {
	    this.etaTimeTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TitledTimePickerDialog tpd = new TitledTimePickerDialog(TripReviewActivity.this, new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						eta.set(Calendar.HOUR_OF_DAY, hourOfDay);
						eta.set(Calendar.MINUTE, minute);
						
						etaTimeTextView.setText(DateTimeFormatter.formatTime(hourOfDay, minute));
					}
				}, eta.get(Calendar.HOUR_OF_DAY), eta.get(Calendar.MINUTE), true, getResources().getString(R.string.etaTimePrompt));
				tpd.show();
			}});
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initETADatePicker() {
	    this.etaDateTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TitledDatePickerDialog tpd = 
						new TitledDatePickerDialog(TripReviewActivity.this, 
								new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year, int month, int day) {
								// DatePicker months are zero-based, the same as Calendar, so month
								// is passed through unchanged; hour and minute of eta are kept.
								eta.set(year, month, day);
								
								etaDateTextView.setText(formatter.format(eta.getTime()));
							}}, eta.get(Calendar.YEAR), eta.get(Calendar.MONTH), eta.get(Calendar.DAY_OF_MONTH), getResources().getString(R.string.etaDatePrompt));
				// setMinDate is available only above API 10, which the TargetApi annotation
				// covers; earlier past dates are caught later by calendarToEta.
				if (Build.VERSION.SDK_INT > 10)
				    tpd.getDatePicker().setMinDate(new Date().getTime() - 1000);
				tpd.show();
			}
	    	
	    });
	}
	
    /**
     * Leaves without saving; the eta and point edits held in fields are discarded.
     */
    public void cancel(View view) {
        finish();
    }
    
    /**
     * Sends the ETA, both counts and any edited points (null when unedited) in an UpdateTripTask.
     * An ETA rejected by calendarToEta shows an alert and keeps the screen open so it can be
     * corrected.
     */
    public void updateTrip(View view) {
        final DelphinusApplication app =
        		(DelphinusApplication)getApplication();
        final String userId = app.getSignedInUser().getUserId();
        
        try {
            ETA newETA = calendarToEta();
            // The counts are read back from the text views, which increase and decrease keep as
            // plain integers.
            int adultSouls = Integer.parseInt(adultCountTextView.getText().toString());
            int childSouls = Integer.parseInt(childCountTextView.getText().toString());
            UpdateTripTask updateTripTask = new UpdateTripTask(activeTrip.get_id(), activeTrip.getTripId(), userId, newETA, adultSouls, childSouls, editedDestPoint, editedWayPoint, this,
                    new PostActionCommand(){
                        @Override public void onError(String message) {
                        	// Either error path shows a dialog whose OK button closes the screen,
                        	// dropping the edits.
                        	showDialog(getString(R.string.updateTripError), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                	finish();
                                }
                            });
                        }
                        
                        @Override 
                        public void onError(HttpStatus statusCode, String responseBody) {
                        	showDialog(getString(R.string.updateTripError), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                        }

                        @Override
                        public void executeAction(Object result) {
                            // Alarms are reset to the new ETA before finishing with result code 2,
                            // which tells the caller the trip changed.
                            Alarms.restartAlarms(TripReviewActivity.this, eta.getTime());
                            setResult(2);
                            finish();
                        }
                    }, getString(R.string.updateTripProgress)); 
            updateTripTask.execute();
        } catch (InvalidETAException e1) {
            displayError(getString(R.string.etaErrorTitle), getString(R.string.etaErrorMessage));
        }       
    }

    /**
     * Rejects an ETA less than 15 minutes after now; e.g. at 10:00 an ETA of 10:10 throws
     * InvalidETAException while 10:20 passes. Both the ETA and its creation time are formatted in
     * the default time zone with its offset.
     */
    private ETA calendarToEta() throws InvalidETAException {
        Calendar comparator = Calendar.getInstance();
        comparator.add(Calendar.MINUTE, 15);
        
        Date etaDate = eta.getTime();
        if (etaDate.before(comparator.getTime()))
            throw new InvalidETAException();
        
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss Z");
        ETA etaObject = new ETA();
        etaObject.setDateTime(simpleDateFormat.format(etaDate));
        etaObject.setCreateDateTime(simpleDateFormat.format(new Date()));
        
        return etaObject;
    }
    
    private void displayError(String theTitle, String theMessage) {
        new AlertDialog.Builder(this).setTitle(theTitle).setMessage(theMessage).setNeutralButton(R.string.OK, null).create().show();
    }
    
    /**
     * Selection index 1 of 3 points means the waypoint; every other case edits the destination. An
     * edited point is preferred over the trip's own, so repeated edits start from the latest
     * coordinates. Request code 0 is the one onActivityResult handles.
     */
    public void updateTripPoint(View view) {
        Intent intent = new Intent(this, EditTripPointActivity.class);
        TripPoint pointIntentData;
        String intentName = "endpoint";
        if (this.selectedPoint.getTotalPoints() == 3 && this.selectedPoint.getSelectedPoint() == 1) {
            pointIntentData = (editedWayPoint != null?editedWayPoint:activeTrip.getWaypoint());
            intentName = "waypoint";
            
            FlurryAgentUtils.logEvent("EditWaypointButton",
    				ImmutableMap.<String, String> builder().put("Action", "Pressed").put(
    						"CurrentScreen", "SailPlanTripInProgressScreen")
    						.build());
        } else {
            pointIntentData = (editedDestPoint != null?editedDestPoint:activeTrip.getLastEndPoint());
        }
        
        intent.putExtra(intentName, pointIntentData);
        intent.putExtra("TRIP_ID_EXTRA", activeTrip.getTripId());
        startActivityForResult(intent, 0);
    }

    
    /**
     * Result code 1 carries the new coordinates as [latitude, longitude]. Other result codes leave
     * everything unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch(requestCode) {
        case(0) : {
          if (resultCode == 1) {
              final double[] updateCoords = data.getDoubleArrayExtra("newPoints");
              
              TripPoint wayPoint = null;
              
              // Chooses the waypoint to show in the refreshed labels: the earlier edit if any,
              // otherwise the trip's own waypoint, otherwise none.
              if ((this.editedWayPoint == null) && (this.activeTrip.getWaypoints() != null) && !this.activeTrip.getWaypoints().isEmpty())
                  wayPoint = this.activeTrip.getWaypoint();
              else if (this.editedWayPoint != null)
                  wayPoint = this.editedWayPoint;
              
              // Same waypoint test as updateTripPoint, so the coordinates go to the point that was
              // opened for editing.
              if (this.selectedPoint.getTotalPoints() == 3 && this.selectedPoint.getSelectedPoint() == 1) {
                  this.editedWayPoint = new TripPoint();
                  this.editedWayPoint.setLatitude(String.valueOf(updateCoords[0]));
                  this.editedWayPoint.setLongitude(String.valueOf(updateCoords[1]));
                  wayPoint = this.editedWayPoint;
              } else {
                  this.editedDestPoint = new TripPoint();
                  this.editedDestPoint.setLatitude(String.valueOf(updateCoords[0]));
                  this.editedDestPoint.setLongitude(String.valueOf(updateCoords[1]));
              }

              // Geocodes again with the latest points so the selector shows the edited location;
              // the start point is never changed here.
              getAddressLinesForTripPoints(this.activeTrip, this.activeTrip.getStartPoint(), wayPoint, this.editedDestPoint==null?this.activeTrip.getLastEndPoint():this.editedDestPoint);
          }
          break;
        }
      }
    }
	
	/**
	 * On the second flipper page, flips back with the backward animations, then restores the
	 * forward pair for the next flip. Returning true consumes the back press; on the first page
	 * false lets the normal back handling run.
	 */
	@Override
	protected boolean doOnBackPressed() {
		boolean result = false;
		if (viewFlipper.getDisplayedChild() == 1) {
			viewFlipper.setInAnimation(this.inBackwardAnimation);
			viewFlipper.setOutAnimation(this.outBackwardAnimation);

			viewFlipper.showPrevious();

			viewFlipper.setInAnimation(this.inForwardAnimation);
			viewFlipper.setOutAnimation(this.outForwardAnimation);

			result = true;
		}
		return result;
	}
	
	/**
	 * Skipped once the activity is finishing, so no dialog is attached to a screen that is
	 * closing.
	 */
	private void showDialog(String theMessage, DialogInterface.OnClickListener neutralButtonListener)
	{
		if (!this.isFinishing())
		{
			final Dialog dialog =
					new AlertDialog.Builder(this)
							.setMessage(theMessage)
							.setNeutralButton(R.string.OK, neutralButtonListener)
							.create();
			dialog.show();			
		}
	}
	
    /**
     * Each tap adds one to the count tied to the tapped button's id.
     */
    public void increase(View view) {
    	if (view.getId() == R.id.adultPlusBT) {
    		int tempCount = Integer.parseInt(this.adultCountTextView.getText().toString());
    		this.adultCountTextView.setText( Integer.toString(tempCount + 1));
    	}else if (view.getId() == R.id.childrenPlusBT) {
    		int tempCount = Integer.parseInt(this.childCountTextView.getText().toString());
    		this.childCountTextView.setText( Integer.toString(tempCount + 1));
    	}
    }
    
    /**
     * Adults never drop below 1 and children never drop below 0; e.g. at one adult the minus
     * button leaves the count at 1.
     */
    public void decrease(View view) {
    	if (view.getId() == R.id.adultMinusBT) {
    		int tempCount = Integer.parseInt(this.adultCountTextView.getText().toString());
    		if (tempCount != 1)
    			this.adultCountTextView.setText( Integer.toString(tempCount - 1));
    	}else if (view.getId() == R.id.childrenMinusBT) {
    		int tempCount = Integer.parseInt(this.childCountTextView.getText().toString());
    		if (tempCount != 0)
    			this.childCountTextView.setText( Integer.toString(tempCount - 1));
    	}
    }

	/**
	 * Builds the help screen without waiting for layout and reports that one was set up.
	 */
	@Override
	protected boolean doInitialiseHelpScreen() {
		initHelpScreen(false);
		return true;
	}

	@Override
	public void doSetContentView() {
	    // We want to set content view for this Activity.
		setContentView(R.layout.trip_review);
	}

	@Override
	protected void clearAppAssistant() {
		// The assistant may not exist yet, so removal only happens when it is present.
		if (assistant != null) {
			assistant.removeScreen(HELP_SCREEN_NAME);	
		}
	}

	@Override
	public boolean ignoreNullUser() {
		return false;
	}
}
