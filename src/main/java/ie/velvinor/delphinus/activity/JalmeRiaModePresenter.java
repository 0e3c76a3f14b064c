/*
 * Shows the trip-creation screen for this mode. The view is held only through the inherited weak
 * tripModeView reference. setMainViewFlipper must run before showTripCreationView, which flips to
 * the flipper's first child and then lets the view handle its layout.
 */
package ie.velvinor.delphinus.activity;

import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import java.lang.ref.WeakReference;

/**
 * JalmeRia mode presenter. The pager and map-type hooks are deliberately empty, and doDetach has
 * nothing to release.
 */
public class JalmeRiaModePresenter extends AbstractTripModePresenter implements IMapTypePresenter {
    private static final String TAG = JalmeRiaModePresenter.class.getSimpleName();

    private ViewFlipper mainViewFlipper;

    public JalmeRiaModePresenter(IJalmeRiaModeView jalmeRiaModeView) {
        // The view is stored behind a WeakReference so the presenter does not keep the activity
        // alive; every later use goes through tripModeView.get().
        this.tripModeView = new WeakReference<ITripModeView>(jalmeRiaModeView);
    }
    
    @Override
	protected void doDetach() {
	}

	public void setMainViewFlipper(ViewFlipper mainViewFlipper) {
        this.mainViewFlipper = mainViewFlipper;
    }
    
    /**
     * Child 0 is made visible before processLayoutConditions runs, so the view works against the
     * creation layout; both flags are passed through unchanged.
     */
    public void showTripCreationView(boolean showRemainingTripsDialog, boolean waitForLayout) {
    	mainViewFlipper.setDisplayedChild(0);
    	((IJalmeRiaModeView)tripModeView.get()).processLayoutConditions(showRemainingTripsDialog, waitForLayout);
    }

    public void setPagerPanel(RelativeLayout rLPagerPanelSwipe) {}

	@Override
	public void setMapTypeButtons(RadioButton heatTypeBtn,
			RadioButton parkingTypeBtn) {
	}

	@Override
	public void switchMapType(int viewIndex) {
    	//do nothing
    }
}
