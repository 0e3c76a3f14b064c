package ie.velvinor.delphinus.activity;

import android.app.ProgressDialog;

/**
 * The trip summary screen as its presenters see it. It must be a DelphinusActivity.
 */
public interface ITripSummaryView {

	ProgressDialog getProgressDialog(int messageId);

	void handleError();

	void showNoPingsMessage();

	void handleNothingToShare();

	void goToTripCreationScreen();

	void showAnalyticsHelpIfRequired();

	void finish();
}
