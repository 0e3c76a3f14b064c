/*
 * Runs the home launch pad. doCreate builds the views and starts the weather and
 * phone-verification presenters. It may show a welcome dialog for the current version code, and it
 * hides or shows launch-pad tiles according to which features the signed-in user has. While
 * fine-location permission is held, onResume connects a location client; once connected, it asks
 * for high-accuracy updates every 60 seconds, and each fix is written into the current-location
 * label. onPause and onDestroy detach and disconnect that client. The nested listener classes
 * reach the activity only through weak references, so a pending callback does not keep a finished
 * activity alive.
 */
package ie.velvinor.jalmeria.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusActivity;
import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.activity.IPanPanModeView;
import ie.velvinor.delphinus.activity.ITripModeView;
import ie.velvinor.delphinus.activity.IVerifyPhoneNumberView;
import ie.velvinor.delphinus.activity.VerifyPhoneNumberPresenter;
import ie.velvinor.delphinus.domain.Features;
import ie.velvinor.delphinus.location.JalmeRiaLocationClient;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.ui.assistant.Screen;
import ie.velvinor.delphinus.util.GeneralUtil;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.delphinus.util.SpannableUtils;
import ie.velvinor.delphinus.weather.IWeatherView;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import jalmeria.R;

public class JalmeRiaActivity extends DelphinusRoboSherlockActivity implements IWeatherView, IVerifyPhoneNumberView, IPanPanModeView, Assistable  {

	private static final String HELP_SCREEN_LAUNCH_PAD = "HELP_SCREEN_LAUNCH_PAD";
	
	private RelativeLayout rootLayout;
	private View helpBackground;
	
	private TextView currentLocationValue;
	private LinearLayout sailAndTrackModeContainer;
	private RelativeLayout explorerLaunchPadItem;
	private RelativeLayout sailPlanLongLaunchPadItem;
	private RelativeLayout trackModeLongLaunchPadItem;
	private RelativeLayout emergencyCallLaunchPadItem;
	private ViewGroup shareLocationContainer;
	
	private Dialog welcomeMessageAlertDialog;
	private View messageDialogView;
	private AppPreferences prefs;
	private String welcomeTextTemplate;
	private JalmeRiaLocationClient jalmeRiaLocationClient;
	
	private JalmeriaOnLocationChangeListener jalmeriaOnLocationChangeListener;
	
	/**
	 * Built at field initialisation, before doCreate runs, so the presenter is bound to this
	 * activity as its view from the start.
	 */
	private VerifyPhoneNumberPresenter verifyPhoneNumberPresenter = new VerifyPhoneNumberPresenter(this);
	
	@Override
	public boolean ignoreNullUser(){
		return false;
	}
	
	private void initializeView() {
		helpBackground = findViewById(R.id.helpBackground);
		rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
		currentLocationValue = (TextView) findViewById(R.id.currentLocationValue);
		sailAndTrackModeContainer = (LinearLayout) findViewById(R.id.sailAndTrackModeContainer);
		explorerLaunchPadItem = (RelativeLayout) findViewById(R.id.explorerLaunchPadItem);
		sailPlanLongLaunchPadItem = (RelativeLayout) findViewById(R.id.sailPlanLongLaunchPadItem);
		trackModeLongLaunchPadItem = (RelativeLayout) findViewById(R.id.trackModeLongLaunchPadItem);
		emergencyCallLaunchPadItem = (RelativeLayout) findViewById(R.id.emergencyCallLaunchPadItem);
		shareLocationContainer = (ViewGroup) findViewById(R.id.shareLocationContainer);
		initializeShareLocation();
	}
	
	private void initializeResources() {
		welcomeTextTemplate = getResources().getString(R.string.welcomeBodyMessage);
	}

	/**
	 * Override to set the content view to be used for the activity
	 */
	@Override
	public void doSetContentView() {
		setContentView(R.layout.jalmeria_activity_layout);
	}
	
	@Override
	public void doCreate(Bundle savedInstanceState) {
		initializeView();
		initializeResources();
		prefs = AppPreferences.getInstance();
		// Sets the inherited analytics fields flurryEvent and flurryParameters for this screen;
		// depth "0" is used here.
		flurryEvent = "HomeScreen";
		flurryParameters = ImmutableMap.<String, String>builder()
				.put("Action","Viewed")
				.put("Depth","0")
				.build();
		weatherPresenter.doOnCreate();
		verifyPhoneNumberPresenter.doOnCreate();
		// When verification is required, the nav drawer stays locked until
		// VerifyPhoneTripModeViewCallback.doCallback unlocks it.
		if (verifyPhoneNumberPresenter.phoneVerificationRequired()) {
			lockNavDrawer();
			verifyPhoneNumberPresenter.showPhoneVerificationScreen(new VerifyPhoneTripModeViewCallback(verifyPhoneNumberPresenter));
		} else {
			verifyPhoneNumberPresenter.remove();
		}
		int versionCode = getVersion();
		// onClickContinue records the acknowledgement under "MESSAGE_" followed by this version
		// code.
		if (!prefs.acknowledgedWelcomeForVersion(versionCode)) {
			showUpdateMessageDialog(String.valueOf(versionCode));
		
		}
		assistant = ((DelphinusApplication)getApplication()).getAssistant();
		jalmeRiaLocationClient = new JalmeRiaLocationClient(this);
		Features features = DelphinusApplication.getSignedInUser().getFeatures();
		// The combined sail-and-track container shows only when explorer, sailing and performance
		// are all present; otherwise the long single tiles below take its place. Example: explorer
		// missing, sailing and performance present: the container and the explorer tile become
		// GONE, and both long tiles become VISIBLE.
		if(features.getExplorer() == null || features.getSailing() == null || features.getPerformance() == null){
			sailAndTrackModeContainer.setVisibility(View.GONE);
		}
		
		if(features.getExplorer() == null){
			explorerLaunchPadItem.setVisibility(View.GONE);
		}
		
		// This test reads the visibility set just above, so the container check must run before
		// these long-tile checks.
		if(features.getSailing() != null && sailAndTrackModeContainer.getVisibility() == View.GONE){
			sailPlanLongLaunchPadItem.setVisibility(View.VISIBLE);
		}
		
		if(features.getPerformance() != null && sailAndTrackModeContainer.getVisibility() == View.GONE){
			trackModeLongLaunchPadItem.setVisibility(View.VISIBLE);
		}
		
		if(features.getEmergencyCall() == null){
			// INVISIBLE, unlike GONE, keeps the tile's layout space, so the neighbouring tiles do
			// not shift.
			emergencyCallLaunchPadItem.setVisibility(View.INVISIBLE);
		}
		// Must exist before the connected action runs, because executeAction passes this listener
		// to requestLocationUpdates.
		jalmeriaOnLocationChangeListener = new JalmeriaOnLocationChangeListener(this);
		if(requiredPermissionsMissing()) {
			// The results arrive in onRequestPermissionsResult, which toggles the share-location
			// container.
			requestRequiredPermissions();
		}
	}
	
	/**
	 * Called from initializeView and from every onResume, so a permission granted or revoked
	 * outside the app is reflected when the screen returns.
	 */
	private void initializeShareLocation(){
		boolean permissionGranted = locationPermissionGranted();
		if(permissionGranted)
			showShareLocation();
		else
			hideShareLocation();
	}
	
	public void showShareLocation(){
		shareLocationContainer.setVisibility(View.VISIBLE);
	}
	
	public void hideShareLocation(){
		shareLocationContainer.setVisibility(View.INVISIBLE);
	}

	@Override
	protected boolean doInitialiseHelpScreen() {
		return true;
	}
	
	@Override
	public void displayHelp() {
		// Guarded so that a repeated help request does not rebuild the screen while it is already
		// showing.
		if( ! assistant.isScreenShowing(HELP_SCREEN_LAUNCH_PAD) ){
			initHelpScreen(false);
			
			assistant.show(HELP_SCREEN_LAUNCH_PAD); 
		}
	}
	
	/**
	 * Builds four untitled sections in order, each pairing a homeN string with its homeN image,
	 * over helpBackground inside rootLayout.
	 */
	private void initHelpScreen(boolean longScreen) {
		Screen screen = assistant.newScreen(HELP_SCREEN_LAUNCH_PAD,
				this, 
				helpBackground, 
				rootLayout,
				longScreen);
			
		screen.addSectionWithStringAndImage(
				null, 
				R.string.home1, 
				R.drawable.home_1);
		screen.addSectionWithStringAndImage(
				null, 
				R.string.home2, 
				R.drawable.home_2);
		screen.addSectionWithStringAndImage(
				null, 
				R.string.home3, 
				R.drawable.home_3);
		screen.addSectionWithStringAndImage(
				null, 
				R.string.home4, 
				R.drawable.home_4);
	}
	
	@Override
	protected void clearAppAssistant() {}
	
	private void registerForLocationUpdates(){
		// Without permission nothing connects. The client is recreated if it is null, so a
		// reconnect after onPause still has one.
		if(locationPermissionGranted()) {
			if(jalmeRiaLocationClient == null) {
				jalmeRiaLocationClient = new JalmeRiaLocationClient(this);
			}
			jalmeRiaLocationClient.connect(new LaunchPadLocationClientOnConnectedAction(this));
		}
	}
	
	/**
	 * Runs once the location client has connected and asks for updates every 60000 ms (60 seconds)
	 * at high accuracy, delivered to the activity's change listener.
	 */
	private static final class LaunchPadLocationClientOnConnectedAction implements JalmeRiaLocationClient.IOnConnectedAction {

		private WeakReference<JalmeRiaActivity> jalmeRiaActivityRef;
		
		public LaunchPadLocationClientOnConnectedAction(JalmeRiaActivity jalmeRiaActivity) {
			this.jalmeRiaActivityRef = new WeakReference<JalmeRiaActivity>(jalmeRiaActivity);
		}
		
		@Override
		public void executeAction() {
			LocationRequest locationRequest = LocationRequest.create();
			locationRequest.setInterval(60000);
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			jalmeRiaActivityRef.get().jalmeRiaLocationClient.requestLocationUpdates(locationRequest, jalmeRiaActivityRef.get().jalmeriaOnLocationChangeListener);
		}
		
	}
	
	private static class JalmeriaOnLocationChangeListener implements LocationListener {

		private WeakReference<JalmeRiaActivity> jalmeRiaActivityRef;
		
		public JalmeriaOnLocationChangeListener(JalmeRiaActivity jalmeRiaActivity) {
			this.jalmeRiaActivityRef = new WeakReference<JalmeRiaActivity>(jalmeRiaActivity);
		}
		
		@Override
		public void onLocationChanged(Location location) {
			// If the activity has been collected, the fix is dropped.
			if(jalmeRiaActivityRef.get() != null)
				jalmeRiaActivityRef.get().updateCurrentLocation(location);
		}
		
	}
	
	private void updateCurrentLocation(Location location){
		// The label reads "latitude | longitude". Each part goes through MapHelper.decimalToDDM,
		// with true for latitude and false for longitude. The fix is then handed to the inherited
		// setLastLocation.
		currentLocationValue.setText(MapHelper.decimalToDDM(location.getLatitude(), true) + " | " + MapHelper.decimalToDDM(location.getLongitude(), false));
		setLastLocation(location);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Location updates stop while paused. onResume reconnects through
		// registerForLocationUpdates. There is no client while the user is being fetched again.
		if (jalmeRiaLocationClient != null) {
			jalmeRiaLocationClient.detach();
			jalmeRiaLocationClient.disconnect();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Until NullUserHelper has fetched the user again, doCreate has not built the screen.
		if (DelphinusApplication.getSignedInUser() != null) {
			registerForLocationUpdates();
			initializeShareLocation();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		verifyPhoneNumberPresenter.detach();
		weatherPresenter.detach();
		currentLocationValue = null;
		// Dismissing a dialog that is still showing avoids leaking its window when the activity is
		// destroyed.
		if (welcomeMessageAlertDialog != null && welcomeMessageAlertDialog.isShowing()) {
			welcomeMessageAlertDialog.dismiss();
		}
		if (jalmeRiaLocationClient != null) {
			jalmeRiaLocationClient.detach();
			jalmeRiaLocationClient.disconnect();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles the fine-location entry here to toggle the share container, then passes the
		// remaining entries to the superclass. Example: permissions [COARSE, FINE] with results
		// [GRANTED, DENIED] give index 1; the container is hidden, and the superclass receives
		// [COARSE] and [GRANTED].
		if(Arrays.asList(permissions).contains(Manifest.permission.ACCESS_FINE_LOCATION)){
			int permissionIndex = Arrays.asList(permissions).indexOf(Manifest.permission.ACCESS_FINE_LOCATION);
			if(grantResults[permissionIndex] == PackageManager.PERMISSION_GRANTED) {
				showShareLocation();
			} else {
				hideShareLocation();
			}
			super.onRequestPermissionsResult(requestCode,
					GeneralUtil.removeByIndex(permissions, permissionIndex),
					GeneralUtil.removeByIndex(grantResults, permissionIndex));
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void showPhoneNumberRequiredWarning() {}

	@Override
	public void onLayoutPhoneVerificationScreen() {}

	@Override
	public void showTripCreationView(boolean showRemainingTripsDialog,
			boolean verificationRequired) {}

	@Override
	public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}

	@Override
	public boolean doCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void doOnRestoreInstanceState(Bundle savedInstanceState) {}

	@Override
	protected boolean doOnBackPressed() {
		boolean handled = false;
		
		// Back first closes an open weather panel. Returning false leaves the press to the base
		// class.
		if(weatherPresenter.isVisible()) {
			weatherPresenter.close();
			handled = true;
		}
		
		return handled;
	}
	
	@Override
	public void editPhoneNumber(View v) {
		verifyPhoneNumberPresenter.editPhoneNumber();
	}
	
	/**
	 * The dialog is built once and reused, so later calls only re-show it if it is hidden.
	 * setCancelable(false) means back or an outside touch cannot close it; only the continue
	 * button does.
	 */
	private void showUpdateMessageDialog(final String messageId) {
		if( welcomeMessageAlertDialog == null) {
			welcomeMessageAlertDialog = new Dialog(this);
			welcomeMessageAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			welcomeMessageAlertDialog.setCancelable(false);
			welcomeMessageAlertDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg));
			welcomeMessageAlertDialog.setContentView(R.layout.dynamic_message_dialog);
			
			TextView msgBody = (TextView)welcomeMessageAlertDialog.findViewById(R.id.welcomeBodyMessage);
			msgBody.setText(String.format(welcomeTextTemplate, appName));
			// The casts throw if the text is not Spannable, and the exception is swallowed, so the
			// text simply keeps its underlines.
			try {
				SpannableUtils.removeUnderlines((Spannable)((TextView)welcomeMessageAlertDialog.findViewById(R.id.welcomeBodyMessage)).getText());
			} catch(Exception ex){}
			try {
				SpannableUtils.removeUnderlines((Spannable)((TextView)welcomeMessageAlertDialog.findViewById(R.id.welcomeLink)).getText());
			} catch(Exception ex){}
			
			Button btn = (Button)welcomeMessageAlertDialog.findViewById(R.id.continueBtn);
			
			welcomeMessageAlertDialog.show();
			
			// The listener carries messageId, which becomes the acknowledgement key on click.
			btn.setOnClickListener(new ContinueBtnOnClickListener(this, messageId));
		} else {
			if(!welcomeMessageAlertDialog.isShowing()) {
				welcomeMessageAlertDialog.show();
			}
		}
	}
	
	private static final class ContinueBtnOnClickListener implements View.OnClickListener{

		private String messageId;
		private WeakReference<JalmeRiaActivity> jalmeRiaActivityWeakReference;
		
		public ContinueBtnOnClickListener(JalmeRiaActivity jalmeRiaActivity, String messageId) {
			this.messageId = messageId;
			this.jalmeRiaActivityWeakReference = new WeakReference<JalmeRiaActivity>(jalmeRiaActivity);
		}
		
		@Override
		public void onClick(View v) {
			if(jalmeRiaActivityWeakReference.get() != null)
				jalmeRiaActivityWeakReference.get().onClickContinue(messageId);
		}
		
	}
	
	private static final class MessageImageOnClickListener implements View.OnClickListener {

		private WeakReference<JalmeRiaActivity> jalmeRiaActivityWeakReference;
		
		public MessageImageOnClickListener(JalmeRiaActivity jalmeRiaActivity) {
			this.jalmeRiaActivityWeakReference = new WeakReference<JalmeRiaActivity>(jalmeRiaActivity);
		}
		
		@Override
		public void onClick(View v) {
			if(jalmeRiaActivityWeakReference.get() != null)
				jalmeRiaActivityWeakReference.get().onClickMessageImage();
		}
    	
    }
	
	/**
	 * Opens the privacy-charter link string in whatever app handles ACTION_VIEW for that URI.
	 */
	private void onClickMessageImage() {
    	Intent browseResponsibilityLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacyCharterLink)));
    	startActivity(browseResponsibilityLinkIntent);
	}
	
	/**
	 * Example: version code 42 stores "MESSAGE_42".
	 */
	private void onClickContinue(String messageId) {
		welcomeMessageAlertDialog.dismiss();
		prefs.setAcknowledgedWelcome("MESSAGE_" + messageId);
	}
	
	/**
	 * Returns the installed package's versionCode, or 0 if the package lookup throws
	 * NameNotFoundException.
	 */
	public int getVersion() {
        int version = 0;
        try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
        return version;
    }
	
	/**
	 * Passed to showPhoneVerificationScreen. doCallback unlocks the nav drawer through the
	 * presenter's view, cast to DelphinusActivity, and then calls remove() on the presenter, which
	 * is what doCreate does when no verification is needed.
	 */
	private static final class VerifyPhoneTripModeViewCallback implements ITripModeView.ITripModeViewCallback {

		private WeakReference<VerifyPhoneNumberPresenter> verifyPhoneNumberPresenterWeakReference;
		
		public VerifyPhoneTripModeViewCallback(VerifyPhoneNumberPresenter verifyPhoneNumberPresenter) {
			this.verifyPhoneNumberPresenterWeakReference = new WeakReference<VerifyPhoneNumberPresenter>(verifyPhoneNumberPresenter);
		}
		
		@Override
		public void doCallback() {
			IVerifyPhoneNumberView iVerifyPhoneNumberView = verifyPhoneNumberPresenterWeakReference.get().getView();
			if(iVerifyPhoneNumberView != null) {
				((DelphinusActivity)iVerifyPhoneNumberView).unlockNavDrawer();
			}
			verifyPhoneNumberPresenterWeakReference.get().remove();
		}
		
	}
}
