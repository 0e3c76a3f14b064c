package ie.velvinor.delphinus.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.ui.Counter;
import ie.velvinor.jalmeria.activities.ManageVesselsWebActivity;
import ie.velvinor.jalmeria.activities.JalmeRiaActivity;
import ie.velvinor.jalmeria.widget.VesselArrayAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

import jalmeria.R;

/**
 * Presenter for a trip-mode screen. It fills the vessel spinner and the two soul counters, and
 * starts the chosen tracking Activity. The view is held weakly, so every call into it assumes
 * detach() has not run yet. Subclasses release their own state in doDetach().
 */
public abstract class AbstractTripModePresenter {
	/**
	 * Request code for the vessel management screen; the view receives the result under this code.
	 */
	public static final int ADD_VESSEL = 1002;

	/**
	 * Held weakly so the presenter does not keep the Activity alive. After detach() get() returns
	 * null, so any later call through it throws.
	 */
	protected WeakReference<ITripModeView> tripModeView;
	protected Spinner vesselNameSP;
	protected TextView adultCountTV;
	protected TextView childCountTV;
	
    private View adultPlusBT;
    private View adultMinusBT;
    private View childPlusBT;
    private View childMinusBT;
    
	private int initialAdultCount;
	private int initialChildCount;
	
	
	/**
	 * This method initialises the 'vessel name/no.' spinner at the top of
	 * the screen. It ensures the presenter tracks user selection of vessels and
	 * ensures the view is matched with the appropriate spinner entry.
	 * 
	 * @param onVesselNameSetCallback - a callback for task completion
	 * @param vesselIdx - the selected vessel
	 */
	public void initVesselNameSpinner(
			ITripModeView.ITripModeViewCallback onVesselNameSetCallback, int vesselIdx) {
			
			User theUser = DelphinusApplication.getSignedInUser();
			List<Vessel> vessels = null;
		 	if (theUser != null) {
		 		vessels = theUser.getVessels();
		 	}
		 	// The spinner is built when the user has vessels or the caller names an index.
		 	// Otherwise the screen closes; in menu mode the main screen is first brought forward.
		 	if ((vessels != null && vessels.isEmpty() == false) || vesselIdx != -1) {
				Context context = DelphinusApplication.getContext();
				Resources res = context.getResources(); 
			 	if (vessels != null) {
				 	// Position of the "Add vessel" entry, one past the last vessel. For example,
				 	// three vessels sit at 0..2 and "Add vessel" at 3.
				 	final int lastPosition = vessels.size();
					// Leave room for the fixed "Add vessel" entry at the end
					Vessel vesselsWithFixed[] = new Vessel[vessels.size() + 1];
					// The array is one longer than the list, so toArray fills it in place and
					// nulls the spare slot. That slot is overwritten just below.
					vesselsWithFixed = vessels.toArray(vesselsWithFixed);
					
					// Make an "Add vessel" entry
					Vessel addMeVessel = new Vessel();
					addMeVessel.setName(res.getString(R.string.addVesselPrompt));
					vesselsWithFixed[vesselsWithFixed.length - 1] = addMeVessel;
					
					//Create and set spinner adapter.
					VesselArrayAdapter vesselArrayAdapter = 
							new VesselArrayAdapter((Context) tripModeView.get(),
							   R.layout.spinner_item, vesselsWithFixed);
		
					vesselNameSP.setAdapter(vesselArrayAdapter);
		    	 	vesselNameSP.setOnItemSelectedListener(
		    	 			new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?> arg0, View v,
										int position, long id) {
									// Picking the fixed entry opens vessel management and reports
									// no vessel to the view.
									if (position == lastPosition) {
										// "Add vessel" selected
										Intent addVesselIntent = new Intent((Activity) tripModeView.get(), 
												ManageVesselsWebActivity.class);
										((Activity) tripModeView.get()).startActivityForResult(addVesselIntent, ADD_VESSEL);
									}
									else {
										// This user is setting the vessel name selected
										tripModeView.get().setCurrentSelectedVesselIdx(
												position,
												(Vessel) vesselNameSP.getAdapter().getItem(position));
									}
								}
			
								@Override
								public void onNothingSelected(AdapterView<?> arg0) {
									// Do nothing!
								}
							}
		    	 		);	
		    	 	// Set after the listener, so the selection can reach the view through it. An
		    	 	// index equal to lastPosition opens vessel management.
		    	 	vesselNameSP.setSelection(vesselIdx);
		    	 	if (onVesselNameSetCallback != null) {
		    	 		onVesselNameSetCallback.doCallback();
		    	 	}
			 	}
			 	else {
					// There is a user but no vessel list, and an index was given: go straight to
					// adding a vessel.
					Intent addVesselIntent = new Intent((Activity) tripModeView.get(), 
							ManageVesselsWebActivity.class);
					((Activity) tripModeView.get()).startActivityForResult(addVesselIntent, ADD_VESSEL);
			 	}
		 	} else {
		 		if(DelphinusApplication.useMenu()) {
		 		    Intent jalmeRiaIntent = new Intent((Activity) tripModeView.get(),
		 			    JalmeRiaActivity.class);
		 		    jalmeRiaIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		 		    ((Activity) tripModeView.get()).startActivity(jalmeRiaIntent);
		 		}
		 		((Activity) tripModeView.get()).finish();
		 	}
	}
	
	/**
	 * Views and initial counts must be set through the setters first, or the counters get null
	 * views and zero counts. The two strings name the increment and decrement events.
	 */
	public void initSoulCounters() {
		new Counter(1, adultCountTV, adultPlusBT, adultMinusBT, initialAdultCount, 
		    ((DelphinusActivity) tripModeView.get()).getFlurryEvent(), "IncAdultCountButton", "DecAdultCountButton");
		new Counter(0, childCountTV, childPlusBT, childMinusBT, initialChildCount, 
		    ((DelphinusActivity) tripModeView.get()).getFlurryEvent(), "IncChildCountButton", "DecChildCountButton");

	}

	/**
	 * Rebuilds the whole spinner, with a fresh adapter and listener, on each call.
	 */
	public void setSelectedVessel(int vesselIndex, ITripModeView.ITripModeViewCallback onVesselNameSetCallback) {
		initVesselNameSpinner(onVesselNameSetCallback, vesselIndex);
	}
	
	/**
	 * Begin trip tracking in an Activity of the given Class and apply a (possibly no-op) animation transition
	 * 
	 * @param clazz - Activity class
	 * @param animationEnterId - activity enter animation
	 * @param animationExitId - activity exit animation
	 */
    public void startChosenMode(Class clazz, int animationEnterId, int animationExitId) {
	    // The transition is set right after startActivity. The Activity finishes so this screen
	    // leaves the back stack.
	    Intent intent = new Intent((Context) tripModeView.get(), clazz);
	    ((Activity) tripModeView.get()).startActivity(intent);
	    ((Activity) tripModeView.get()).overridePendingTransition(animationEnterId, animationExitId);
	    ((Activity) tripModeView.get()).finish();
    }

	public void setVesselNameSP(Spinner vesselNameSP) {
		this.vesselNameSP = vesselNameSP;
	}

	public void setAdultCountTV(TextView adultCountTV) {
		this.adultCountTV = adultCountTV;
	}

	public void setAdultPlusBT(View adultPlusBT) {
		this.adultPlusBT = adultPlusBT;
	}

	public void setAdultMinusBT(View adultMinusBT) {
		this.adultMinusBT = adultMinusBT;
	}

	public void setChildCountTV(TextView childCountTV) {
		this.childCountTV = childCountTV;
	}

	public void setChildPlusBT(View childPlusBT) {
		this.childPlusBT = childPlusBT;
	}

	public void setChildMinusBT(View childMinusBT) {
		this.childMinusBT = childMinusBT;
	}

	public void setInitialAdultCount(String adultNo) {
		// Throws NumberFormatException for null or non-numeric text; "2" gives 2.
		initialAdultCount = Integer.parseInt(adultNo);
	}

	public void setInitialChildCount(String childNo) {
		initialChildCount = Integer.parseInt(childNo);
	}
	
	/**
	 * Should the ActionBar home icon still operate normally?
	 * 
	 * @return true
	 */
	protected boolean proceedWithActionBarTap() {
		// Default allows the tap; subclasses override to intercept it.
		return true;
	} 

	/**
	 * We are disappearing. Deallocate variables.
	 */
	public void detach() {
		// Subclass cleanup runs while the view reference is still set. The listener is then
		// dropped, because its anonymous class holds this presenter.
		doDetach();
		if (vesselNameSP != null) {
			vesselNameSP.setOnItemSelectedListener(null);
		}
		tripModeView.clear();
	}
	
	/**
	 * Deallocate variables.
	 */
	protected abstract void doDetach();
}
