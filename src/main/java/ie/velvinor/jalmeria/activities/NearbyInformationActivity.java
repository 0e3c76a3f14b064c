/*
 * Shows a menu of nearby-information categories and, when one is tapped, lists the matching
 * GeoJSON features near the user. launchActivity builds a callback for the tapped category and
 * passes it to getCurrentLocation. That method either builds a Location from a LatLng passed in
 * the intent, or asks the location client for a single high-accuracy fix. The fix is written into
 * the shared location field before the callback runs, and every callback reads that field to
 * filter and list features. List items can open layered detail views (port or station detail
 * layouts, or a zoomable waterway image), and back presses peel these off one at a time.
 */
package ie.velvinor.jalmeria.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.geojson.GeoJsonFeature;
import com.joanzapata.iconify.widget.IconTextView;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.domain.Feature;
import ie.velvinor.delphinus.domain.Features;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.location.JalmeRiaLocationClient;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.jalmeria.annotation.Nullable;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;
import ie.velvinor.jalmeria.geojson.GeoJsonParser;
import ie.velvinor.jalmeria.geojson.GeoResourceHelper;
import ie.velvinor.jalmeria.geojson.JalmeRiaGeoJsonFeatureHolder;
import ie.velvinor.jalmeria.geojson.VHFChannelGeoJsonFeatureHolder;
import ie.velvinor.jalmeria.widget.BusyWaterwaysListAdapter;
import ie.velvinor.jalmeria.widget.LifeboatStationsAdapter;
import ie.velvinor.jalmeria.widget.OptionalNearbyInfoListAdaptor;
import ie.velvinor.jalmeria.widget.PortGeoDataLayout;
import ie.velvinor.jalmeria.widget.StationGeoDataLayout;
import ie.velvinor.jalmeria.widget.VHFChannelsAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import jalmeria.R;

/**
 * Implements View.OnTouchListener only to highlight the chevron of the option being pressed; each
 * visible option layout is registered as a touch source during doCreate.
 */
public class NearbyInformationActivity extends DelphinusRoboSherlockActivity
		implements View.OnTouchListener, Assistable {

	/**
	 * Sentinel meaning no waterway image is selected; onResume compares against it before
	 * reloading, and doOnBackPressed restores it when the image is dismissed.
	 */
	public static final int NO_WW_IDENTIFIER = 9999;
	
	/**
	 * Created lazily in getCurrentLocation and only when no LatLng came with the intent, so it can
	 * still be null in onPause and in the dialog cancel listener.
	 */
	private JalmeRiaLocationClient jalmeRiaLocationClient;

    /**
     * Read from the intent extra "jalmeria.EXTRA_LATLNG" in doCreate; when present it replaces any
     * device fix.
     */
    @Nullable
	private LatLng providedLatLng;
	
	/**
	 * Most recent captured location, shared by every category callback; it is cleared in onPause,
	 * so each tap after a resume waits for a new fix.
	 */
	private Location location;
	
	/**
	 * Drawable id of the waterway image on screen, kept so onResume can reload the bitmap that
	 * onPause recycled.
	 */
	private int waterwayResourceIdentifier = NO_WW_IDENTIFIER;

	private RelativeLayout listViewContainer;
	private ListView nearbyListView;
	private SubsamplingScaleImageView waterwayImage;
	private RelativeLayout waterwayImageContainer;
	private PortGeoDataLayout portGeoDataLayout;
	private StationGeoDataLayout stationInfoDetailLayout;
	
	/**
	 * Used only by the lifeboat-station branch, which loads its features through this helper
	 * instead of a raw resource.
	 */
	private GeoResourceHelper geoResourceHelper;
	
	// Keeps the latest callback reachable while the weakly held location request is pending.
	private IOnLocationCapturedCallback pendingLocationCallback;
	
	/**
	 * Invoked once a location is available; the implementations read the activity's location field
	 * instead of receiving it as an argument.
	 */
	private interface IOnLocationCapturedCallback {
		void onLocationCaptured();
	}

	/**
	 * Runs after the location client connects and requests the single update; both references are
	 * weak, so a pending connection does not by itself keep the activity or the callback
	 * reachable.
	 */
	private static final class OnLocationCapturedOnConnectedAction implements JalmeRiaLocationClient.IOnConnectedAction {

        private WeakReference<NearbyInformationActivity> nearbyInformationActivityWeakReference;
        private WeakReference<IOnLocationCapturedCallback> iOnLocationCapturedCallbackWeakReference;

        public OnLocationCapturedOnConnectedAction(NearbyInformationActivity nearbyInformationActivity, IOnLocationCapturedCallback iOnLocationCapturedCallback) {
            nearbyInformationActivityWeakReference = new WeakReference<NearbyInformationActivity>(nearbyInformationActivity);
            iOnLocationCapturedCallbackWeakReference = new WeakReference<IOnLocationCapturedCallback>(iOnLocationCapturedCallback);
        }

        @Override
        public void executeAction() {
            nearbyInformationActivityWeakReference.get().requestLocationUpdate(iOnLocationCapturedCallbackWeakReference.get());
        }
    }

    /**
     * Receives the single fix and stores it in the activity before invoking the callback, because
     * the callbacks read the location field.
     */
    private static final class NearbyInfoLocationListener implements LocationListener {

        private WeakReference<NearbyInformationActivity> nearbyInformationActivityWeakReference;
        private WeakReference<IOnLocationCapturedCallback> iOnLocationCapturedCallbackWeakReference;

        public NearbyInfoLocationListener(NearbyInformationActivity nearbyInformationActivity, IOnLocationCapturedCallback iOnLocationCapturedCallback) {
            nearbyInformationActivityWeakReference = new WeakReference<NearbyInformationActivity>(nearbyInformationActivity);
            iOnLocationCapturedCallbackWeakReference = new WeakReference<IOnLocationCapturedCallback>(iOnLocationCapturedCallback);
        }

        @Override
        public void onLocationChanged(Location location) {
            // If the activity has been collected, the fix is dropped; if only the callback has
            // been collected, the location is still stored but nothing is shown.
            if (nearbyInformationActivityWeakReference.get() != null) {
                nearbyInformationActivityWeakReference.get().location = location;
                if (iOnLocationCapturedCallbackWeakReference.get() != null) {
                    iOnLocationCapturedCallbackWeakReference.get().onLocationCaptured();
                }
            }
        }
    }

	/**
	 * Returns false so the event is not consumed and the view's other handling, such as its click,
	 * still proceeds.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// highlight the chevron while the item is pressed
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				((IconTextView) v.findViewWithTag("chevron")).setText("{icm-chevron-on}");
				break;
			case MotionEvent.ACTION_UP:
				((IconTextView) v.findViewWithTag("chevron")).setText("{icm-chevron}");
		}
		return false;
	}
	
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

	/**
	 * Hides the topmost layer in a fixed order: waterway image, port detail, station detail, then
	 * the list itself. For example, with the list and a port detail both showing, the first press
	 * hides the detail, the second hides the list, and a third returns false.
	 */
	@Override
	protected boolean doOnBackPressed() {
		boolean handled = false;
		// check for layered viewing permutations
		if (waterwayImageContainer.getVisibility() == View.VISIBLE) {
			// Resetting to the sentinel stops onResume from reloading an image the user has
			// already closed.
			waterwayResourceIdentifier = NO_WW_IDENTIFIER;
			waterwayImageContainer.setVisibility(View.GONE);
			handled = true;
		}
		else if (portGeoDataLayout.getVisibility() == View.VISIBLE) {
			portGeoDataLayout.setVisibility(View.GONE); 
			handled = true;
		}
		else if (stationInfoDetailLayout.getVisibility() == View.VISIBLE) {
			stationInfoDetailLayout.setVisibility(View.GONE);
			handled = true;
		}
		else if (listViewContainer.getVisibility() == View.VISIBLE) {
			// need to hide nearby list view and return to menu
			listViewContainer.setVisibility(View.GONE);
			handled = true;
		}
		
		return handled;
	}
	
	/**
	 * Must run before anything else in doCreate, because the category initialisers and later
	 * handlers use these view fields.
	 */
	private void initializeView() {
		vhfChannelsOption = ((LinearLayout) findViewById(R.id.vhfChannelsOption));
    	portInformationOption = ((LinearLayout) findViewById(R.id.portInformationOption));
    	lifeboatStationsOption = ((LinearLayout) findViewById(R.id.lifeboatStationsOption));
    	busyWaterwaysJunctionOption = ((LinearLayout) findViewById(R.id.busyWaterwaysJunctionOption));
    	doctorsOption = ((LinearLayout) findViewById(R.id.doctorsOption));
    	vetsOption = ((LinearLayout) findViewById(R.id.vetsOption));
    	fuelOption = ((LinearLayout) findViewById(R.id.fuelOption));

    	watersportShopOption = ((LinearLayout) findViewById(R.id.watersportsshopsOption));
    	divinglocationsShopOption = ((LinearLayout) findViewById(R.id.divinglocationsOption));
    	shipyardsOption = ((LinearLayout) findViewById(R.id.shipyardsOption));
    	yachtrentalOption = ((LinearLayout) findViewById(R.id.yachtrentalOption));
    	marinaOption = ((LinearLayout) findViewById(R.id.marinaOption));
    	
    	listViewContainer = ((RelativeLayout) findViewById(R.id.listViewContainer));
    	nearbyListView = ((ListView) findViewById(R.id.nearbyListView));

    	portGeoDataLayout = ((PortGeoDataLayout) findViewById(R.id.portInfoDetailLayout));
    	stationInfoDetailLayout = ((StationGeoDataLayout) findViewById(R.id.stationInfoDetailLayout));
    	waterwayImage = ((SubsamplingScaleImageView) findViewById(R.id.waterwayImage));
    	waterwayImageContainer= ((RelativeLayout) findViewById(R.id.waterwayImageContainer));
	}
	
	@Override
	public void doSetContentView() {
		setContentView(R.layout.activity_nearby_info_layout);
	}

	/**
	 * Feature categories are hidden when the signed-in user lacks that feature. Optional
	 * categories are hidden when no raw resource with their name exists. Visible options only get
	 * the chevron touch listener here.
	 */
	@Override
	public void doCreate(Bundle savedInstanceState) {
		initializeView();
		
		final User user = DelphinusApplication.getSignedInUser();
		geoResourceHelper = new GeoResourceHelper();
		
		if (getIntent().getExtras() != null) {
			// The LatLng is read once here; getCurrentLocation later turns it into a Location each
			// time a category is tapped.
			providedLatLng = (LatLng) getIntent().getExtras().getParcelable("jalmeria.EXTRA_LATLNG");
		}

		final Features features = user.getFeatures();
		
		// setup features for the specific user
		initialiseFeatureCategory(features.getVhfChannels(), vhfChannelsOption);
		initialiseFeatureCategory(features.getPortInformation(), portInformationOption);
		initialiseFeatureCategory(features.getLifeboatStations(), lifeboatStationsOption);
		// optional categories are shown when their raw resource exists
		initialiseOptionalCategories();
		
		// Sets the screen event name stored in the inherited flurryEvent field.
		flurryEvent = "NearbyInformationListScreen";
	}

	/**
	 * A null feature means the user has no access, so the option is removed from the layout;
	 * otherwise only the touch highlight is attached.
	 */
	private void initialiseFeatureCategory(final Feature feature, final LinearLayout optionView) {
		if (feature == null) {
			optionView.setVisibility(View.GONE);
		}
		else {
			optionView.setOnTouchListener(this);
		} 
	}

    private LinearLayout busyWaterwaysJunctionOption;
    private LinearLayout vhfChannelsOption;
    private LinearLayout portInformationOption;
    private LinearLayout lifeboatStationsOption;
    private LinearLayout doctorsOption;
    private LinearLayout vetsOption;
    private LinearLayout fuelOption;
    private LinearLayout watersportShopOption;
    private LinearLayout divinglocationsShopOption;
    private LinearLayout shipyardsOption;
    private LinearLayout yachtrentalOption;
    private LinearLayout marinaOption;

	/**
	 * These names double as raw resource names. Each name must match the one passed to
	 * showOptionalCategory in launchActivity, for example "doctor" in both places. Ports are not
	 * checked here, because their visibility depends on the user's features.
	 */
	private void initialiseOptionalCategories() {
		setOptionalCategoryVisibility("waterways", busyWaterwaysJunctionOption);
		setOptionalCategoryVisibility("doctor", doctorsOption);
		setOptionalCategoryVisibility("vet", vetsOption);
		setOptionalCategoryVisibility("fuel", fuelOption);
		setOptionalCategoryVisibility("watersportsshops", watersportShopOption);
		setOptionalCategoryVisibility("divinglocations", divinglocationsShopOption);
		setOptionalCategoryVisibility("shipyards", shipyardsOption);
		setOptionalCategoryVisibility("yachtrental", yachtrentalOption);
		setOptionalCategoryVisibility("marina", marinaOption);
	}

	/**
	 * Hides the option when hasGeoResource finds no raw resource, so a category without data never
	 * reaches launchActivity.
	 */
	private void setOptionalCategoryVisibility(String resource, LinearLayout optionLayout) {
		if (hasGeoResource(resource)) {
			optionLayout.setOnTouchListener(this);
		}
		else {
			optionLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Detaches and then disconnects the client so a fix that arrives while paused reaches no
	 * callback.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// disconnect from the location client
		if (jalmeRiaLocationClient != null) {
			jalmeRiaLocationClient.detach();
			jalmeRiaLocationClient.disconnect();
		}
		location = null;
		
		// free up ww layout
		if (waterwayImageContainer.getVisibility() == View.VISIBLE)
			waterwayImage.recycle();
	}
	
	/**
	 * Counterpart of onPause: any waterway still selected is reloaded from its drawable id.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// reload the waterway image that was released in onPause
		if (waterwayResourceIdentifier != NO_WW_IDENTIFIER) {
			waterwayImage.setImage(ImageSource.resource(waterwayResourceIdentifier));
		}
	}
	
	/**
	 * Returns a new, unshown dialog on each call; launchActivity shows it and each category path
	 * dismisses it.
	 */
	public ProgressDialog getProgressDialog(){
		ProgressDialog progressDialog = new ProgressDialog(this);
	    progressDialog.setMessage(getString(R.string.simpleOneMomentPlease));
	    return progressDialog;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		waterwayImage = null;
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
     * Dispatches on the id of the tapped option view. The one-element array lets the anonymous
     * callbacks assign the adapter they build later, and lets item click listeners read it back.
     * The progress dialog is shown before dispatch, and each path dismisses it once its list is
     * ready.
     */
    @SuppressWarnings("unchecked")
    public void launchActivity(View view) {
    	
    	final int id = view.getId();
    	final ArrayAdapter[] adapter = {null};
    	
    	final ProgressDialog progressDialog = getProgressDialog();
		// Cancelling the dialog detaches the location client, so a fix still pending no longer
		// fills the list.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (jalmeRiaLocationClient != null) {
					jalmeRiaLocationClient.detach();
				}
			}
		});
		progressDialog.show();
    	// VHF features come from the bundled vhfchannels resource, are filtered with a distance
    	// argument of 10, then grouped by location before display.
    	if (id == R.id.vhfChannelsOption) {
    		FlurryAgentUtils.logEvent("NearbyInformationItemScreen",
                    ImmutableMap.builder().put("Action", "Viewed")
                            .put("ListItemName", "vhf").build());
    		
	        IOnLocationCapturedCallback iOnLocationCapturedCallback = new IOnLocationCapturedCallback() {
				
				@Override
				public void onLocationCaptured() {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							adapter[0] = new VHFChannelsAdapter(NearbyInformationActivity.this, 
																R.layout.vhfchannel_row, 
																groupChannels(MapHelper.filterNearbyFeaturesByNM(getFeatures(R.raw.vhfchannels), location, 10)));
							nearbyListView.setAdapter(adapter[0]);
							// Clears any item listener left by an earlier category, so VHF rows
							// open no detail view.
							nearbyListView.setOnItemClickListener(null);
							progressDialog.dismiss();
							if (listViewContainer.getVisibility() != View.VISIBLE) {
								listViewContainer.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			};
				
	        getCurrentLocation(iOnLocationCapturedCallback);
    		
    	}
		else if (id == R.id.portInformationOption) {
			FlurryAgentUtils.logEvent("NearbyInformationItemScreen",
                    ImmutableMap.builder().put("Action", "Viewed")
                            .put("ListItemName", "ports").build());
			
			// Ports reuse the optional-category path with the "ports" resource, so their details
			// appear in portGeoDataLayout.
			showOptionalCategory("ports", progressDialog, adapter);
    	}
		else if (id == R.id.lifeboatStationsOption) {
			FlurryAgentUtils.logEvent("NearbyInformationItemScreen",
                    ImmutableMap.builder().put("Action", "Viewed")
                            .put("ListItemName", "lifeboat_stations").build());
    		
			IOnLocationCapturedCallback iOnLocationCapturedCallback = new IOnLocationCapturedCallback() {
				
				@Override
				public void onLocationCaptured() {
					
					// Unlike the other categories, lifeboat stations load through
					// GeoResourceHelper and are filtered with a larger distance argument of 25.
					geoResourceHelper.geoResourceFromLocation(location, "lifeboat_stations", new GeoResourceHelper.IOnGeoResourceLoadedCallback(){
				        @Override
				        public void onResourceLoaded(List<GeoJsonFeature> geoJsonFeatures) {
				            // A null result only dismisses the dialog, and the list keeps whatever
				            // category it showed before.
				            if (geoJsonFeatures != null) {
				                adapter[0] = new LifeboatStationsAdapter(NearbyInformationActivity.this,
																R.layout.lifeboat_station_row,
																MapHelper.filterNearbyFeaturesByNM(geoJsonFeatures, location, 25));
				                nearbyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				                    @Override
				                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                    // Each list item is a JalmeRiaGeoJsonFeatureHolder, and its
                                    // feature fills the station detail layer that back press
                                    // removes first among the detail layers.
                                    stationInfoDetailLayout.layoutGeoData(((JalmeRiaGeoJsonFeatureHolder) adapter[0].getItem(position)).getGeoJsonFeature());

                                    stationInfoDetailLayout.setVisibility(View.VISIBLE);
                            }
                        });
                        nearbyListView.setAdapter(adapter[0]);
                        progressDialog.dismiss();
                        if (listViewContainer.getVisibility() != View.VISIBLE) {
                            listViewContainer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        progressDialog.dismiss();
                    }
                    }

                });
        }
    };

    getCurrentLocation(iOnLocationCapturedCallback);
    }
    else if (id == R.id.busyWaterwaysJunctionOption) {
    	FlurryAgentUtils.logEvent("NearbyInformationItemScreen",
                ImmutableMap.builder().put("Action", "Viewed")
                        .put("ListItemName", "waterways").build());
    
    	// Waterways use the raw "waterways" resource, and each row opens a full-screen, zoomable
    	// image instead of a detail layout.
    	IOnLocationCapturedCallback iOnLocationCapturedCallback = new IOnLocationCapturedCallback() {
    		
    		@Override
			public void onLocationCaptured() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						adapter[0] = new BusyWaterwaysListAdapter(NearbyInformationActivity.this,
															R.layout.waterway_row,
															MapHelper.filterNearbyFeaturesByNM(getFeatures(getGeoResource("waterways")), location, 10));
														
						nearbyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					        @Override
					        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					        	JalmeRiaGeoJsonFeatureHolder waterwayHolder = (JalmeRiaGeoJsonFeatureHolder) adapter[0].getItem(position);
					        	// free up resources to avoid OOM
					        	waterwayImage.recycle();
					        	
					        	// The feature's "file" property names a drawable resource. The id
					        	// is stored so onResume can reload it and back press can clear it.
					        	waterwayResourceIdentifier = DelphinusApplication.getResourceIdentifier(waterwayHolder.getGeoJsonFeature().getProperty("file"), "drawable");
					        	waterwayImage.setImage(ImageSource.resource(waterwayResourceIdentifier));
					        	waterwayImageContainer.setVisibility(View.VISIBLE);
					        }
				        });
						
						progressDialog.dismiss();
						nearbyListView.setAdapter(adapter[0]);
						if (listViewContainer.getVisibility() != View.VISIBLE) {
							listViewContainer.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		};
			
    	getCurrentLocation(iOnLocationCapturedCallback);
    	
    }
	else if (id == R.id.doctorsOption) {
		FlurryAgentUtils.logEvent("NearbyInformationItemScreen",
                ImmutableMap.builder().put("Action", "Viewed")
                        .put("ListItemName", "doctors").build());
		
		showOptionalCategory("doctor", progressDialog, adapter);
    	
    }
	else if (id == R.id.vetsOption) {
		FlurryAgentUtils.logEvent("NearbyInformationItemScreen",
                ImmutableMap.builder().put("Action", "Viewed")
                        .put("ListItemName", "vets").build());
		
		showOptionalCategory("vet", progressDialog, adapter);
    	
    }
	else if (id == R.id.fuelOption) {
		FlurryAgentUtils.logEvent("NearbyInformationItemScreen",
                ImmutableMap.builder().put("Action", "Viewed")
                        .put("ListItemName", "fuel").build());
		
		showOptionalCategory("fuel", progressDialog, adapter);
    	
    }
	else if (id == R.id.watersportsshopsOption)  {
		showOptionalCategory("watersportsshops", progressDialog, adapter);
	}
	else if (id == R.id.divinglocationsOption) {
		showOptionalCategory("divinglocations", progressDialog, adapter);
	}
	else if (id == R.id.shipyardsOption) {
		showOptionalCategory("shipyards", progressDialog, adapter);
	}
	else if (id == R.id.yachtrentalOption) {
		showOptionalCategory("yachtrental", progressDialog, adapter);
	}
	else if (id == R.id.marinaOption) {
		showOptionalCategory("marina", progressDialog, adapter);
	}
    else {
    	// An unrecognised view id starts no location request, so the dialog is closed at once.
    	progressDialog.dismiss();
    }
    }
    
    /**
     * Shared path for categories backed by a raw GeoJSON resource named after the category. Once a
     * location arrives, it filters features with a distance argument of 10, lists them with
     * OptionalNearbyInfoListAdaptor, and opens the port detail layout on item tap. The list and
     * dialog are touched inside runOnUiThread because the callback may run off the UI thread.
     */
    private void showOptionalCategory(final String resource, final ProgressDialog progressDialog, final ArrayAdapter[] adapter) {

        IOnLocationCapturedCallback iOnLocationCapturedCallback = new IOnLocationCapturedCallback() {

            @Override
            public void onLocationCaptured() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        adapter[0] = new OptionalNearbyInfoListAdaptor(NearbyInformationActivity.this,
                                R.layout.optional_nearby_info_row,
                                MapHelper.filterNearbyFeaturesByNM(getFeatures(getGeoResource(resource)), location, 10));
                        nearbyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                portGeoDataLayout.layoutGeoData(((JalmeRiaGeoJsonFeatureHolder) adapter[0].getItem(position)).getGeoJsonFeature());

                                portGeoDataLayout.setVisibility(View.VISIBLE);
                            }
                        });

                        nearbyListView.setAdapter(adapter[0]);
                        progressDialog.dismiss();
                        if (listViewContainer.getVisibility() != View.VISIBLE) {
                            listViewContainer.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        };

        getCurrentLocation(iOnLocationCapturedCallback);
    }
    
    /**
     * Looks up a raw resource by name; hasGeoResource treats an id of 0 as absent.
     */
    private int getGeoResource(String resourceName) {
        return DelphinusApplication.getResourceIdentifier(resourceName, "raw");
    }
    
    private boolean hasGeoResource(String resourceName) {
    	return DelphinusApplication.getResourceIdentifier(resourceName, "raw") != 0;
    }
    
    // group vhf channels by location
    private List<VHFChannelGeoJsonFeatureHolder> groupChannels(List<JalmeRiaGeoJsonFeatureHolder> features) {

        // Keyed by each feature's "location" property, so channels at one place share one holder.
        // A HashMap also accepts a null key, so features with no location end up together.
        // Example: features (X, channel 16), (X, channel 12) and (Y, channel 16) give holder X
        // with channels 12 and 16, and holder Y with channel 16.
        Map<String, VHFChannelGeoJsonFeatureHolder> vhfChannelGeoJsonFeatureHolderMap = new HashMap<String, VHFChannelGeoJsonFeatureHolder>();
        VHFChannelGeoJsonFeatureHolder vhfHolder;
        for (int i = 0; i < features.size(); i++) {
            JalmeRiaGeoJsonFeatureHolder featureHolder = features.get(i);
            String featureLocation = featureHolder.getGeoJsonFeature().getProperty("location");
            if (vhfChannelGeoJsonFeatureHolderMap.containsKey(featureLocation)) {
                // add VHFChannelFeature object to existing holder
                vhfHolder = vhfChannelGeoJsonFeatureHolderMap.get(featureLocation);
            } else {
                // create new holder, add VHFChannelFeature objects to it
                vhfHolder = new VHFChannelGeoJsonFeatureHolder(featureHolder.getGeoJsonFeature(), featureHolder.getDistanceFrom());
                vhfChannelGeoJsonFeatureHolderMap.put(featureLocation, vhfHolder);
            }
            // create and add channel feature
            GeoJsonFeature feature = featureHolder.getGeoJsonFeature();
            vhfHolder.addVHFChannelFeature(
                    vhfHolder.new VHFChannelFeature(
                            feature.getProperty("channel"),
                            feature.getProperty("hours"),
                            feature.getProperty("mandatory")
                    )
            );
        }

        // The list follows the HashMap's value order, so holders are not ordered by distance or
        // name.
        List<VHFChannelGeoJsonFeatureHolder> vhfChannelGeoJsonFeatureHolders = new ArrayList<VHFChannelGeoJsonFeatureHolder>(vhfChannelGeoJsonFeatureHolderMap.values());

        // sort the channel list of each holder by channel so that presentation
        // is consistent

        for (int i = 0; i < vhfChannelGeoJsonFeatureHolders.size(); i++) {

            VHFChannelGeoJsonFeatureHolder holder = vhfChannelGeoJsonFeatureHolders.get(i);

            if (holder != null) {
                // Sorts each holder's channel list in place through its getter, so the holder
                // itself ends up sorted.
                Collections.sort(holder.getVhfChannelFeatureList(), new Comparator<VHFChannelGeoJsonFeatureHolder.VHFChannelFeature>() {
                    @Override
                    public int compare(VHFChannelGeoJsonFeatureHolder.VHFChannelFeature t1, VHFChannelGeoJsonFeatureHolder.VHFChannelFeature t2) {
                        return t1.getChannel().compareTo(t2.getChannel());
                    }
                });
            }

        }

        return vhfChannelGeoJsonFeatureHolders;

    }
    
    /**
     * Sizes the buffer from available(), fills it with a single read, and decodes it with the
     * platform default charset. It returns null when the read fails, and the stream is closed in
     * either case.
     */
    private String resourceToString(int resourceId) {
        InputStream inputStream = getResources().openRawResource(resourceId);
        String jsonString = null;
        try {
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);

			jsonString = new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        
        return jsonString;
    }
    
    /**
     * A JSON parse failure yields an empty list, so the adapters receive no features instead of
     * null.
     */
    private List<GeoJsonFeature> getFeatures(int resourceId) {
        List<GeoJsonFeature> features = null;
		try {
			GeoJsonParser mParser = new GeoJsonParser(new JSONObject(resourceToString(resourceId)));
	        features = mParser.getFeatures();
		} catch (JSONException e) {
			e.printStackTrace();
			features = new ArrayList<GeoJsonFeature>(0);
		}
    	return features;
    }
	
	/**
	 * Interval 0, fastest interval 0 and a single update together ask for one high-accuracy fix as
	 * soon as possible. The listener holds the activity and the callback weakly.
	 */
	private void requestLocationUpdate(IOnLocationCapturedCallback iOnLocationCapturedCallback) {
		// create a single high accuracy location request
		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setInterval(0);
		locationRequest.setFastestInterval(0);
		locationRequest.setNumUpdates(1);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		
		LocationListener currentLocListener = new NearbyInfoLocationListener(this, iOnLocationCapturedCallback);
		
		jalmeRiaLocationClient.requestLocationUpdates(locationRequest, currentLocListener);
	}
	
	/**
	 * With a LatLng from the intent, the callback runs synchronously on the calling thread.
	 * Otherwise the callback waits for a device fix: the request is sent now if the client is
	 * connected, or after connecting through OnLocationCapturedOnConnectedAction.
	 */
	private void getCurrentLocation(IOnLocationCapturedCallback iOnLocationCapturedCallback) {

		if (providedLatLng == null) {
			// Only the most recent callback is held strongly. An earlier tap's callback becomes
			// only weakly reachable, so it may be collected and its fix dropped.
			pendingLocationCallback = iOnLocationCapturedCallback;
			if (jalmeRiaLocationClient == null) {
				jalmeRiaLocationClient = new JalmeRiaLocationClient(this);
			}
			
			if (jalmeRiaLocationClient.isConnected()) {
				requestLocationUpdate(iOnLocationCapturedCallback);
			} // else the on-connected action requests the update
			else {
				jalmeRiaLocationClient.connect(new OnLocationCapturedOnConnectedAction(this, iOnLocationCapturedCallback));
			}
		}
		else { // a location was passed in with the intent, use it
			// The provider string is only a label on this synthetic Location; only its latitude
			// and longitude are set.
			location = new Location("JalmeRia Provided Location");
			location.setLatitude(providedLatLng.latitude);
			location.setLongitude(providedLatLng.longitude);
			if (iOnLocationCapturedCallback != null) {
				iOnLocationCapturedCallback.onLocationCaptured();
			}
		}
	}

}
