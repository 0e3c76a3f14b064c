package ie.velvinor.delphinus.activity;

/**
 * The sail-plan screen as its JalmeRiaModePresenter sees it.
 */
public interface IJalmeRiaModeView extends ITripModeView {

	void processLayoutConditions(boolean showRemainingTripsDialog, boolean waitForLayout);

	void showPhoneNumberRequiredWarning();
}
