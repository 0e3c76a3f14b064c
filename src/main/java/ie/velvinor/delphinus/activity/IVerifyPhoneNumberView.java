package ie.velvinor.delphinus.activity;

import android.view.View;

/**
 * A screen that shows the phone verification overlay. It must be an Activity holding the overlay's
 * views.
 */
public interface IVerifyPhoneNumberView {

	void showPhoneNumberRequiredWarning();

	void onLayoutPhoneVerificationScreen();

	void showTripCreationView(boolean showRemainingTripsDialog, boolean verificationRequired);

	void editPhoneNumber(View v);
}
