/*
 * Runs an emergency-call overlay. Touches on the view container go to a gesture detector bound to
 * PanPanDot. When the dot's animation starts, a location client connects and asks for
 * high-accuracy updates; when it ends, the overlay layout is shown, or the activity is first asked
 * for permission. Each location fix refreshes the coordinate, heading and speed text and rebuilds
 * the call buttons from EmergencyCallDetails. Confirming a button press reports the call, when a
 * location is known, and then dials through makeCall. The activity is held weakly, and nested
 * listeners hold the presenter weakly.
 */
package ie.velvinor.delphinus.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.location.JalmeRiaLocationClient;
import ie.velvinor.delphinus.task.RegisterOneTimePingTask;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.delphinus.view.PanPanDot;
import ie.velvinor.jalmeria.annotation.Nullable;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;
import ie.velvinor.jalmeria.model.EmergencyCallDetails;
import ie.velvinor.jalmeria.tasks.OutOfTripEmergencyCallTask;
import ie.velvinor.jalmeria.utils.EmergencyCallResolver;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import jalmeria.R;

public class PanPanPresenter {

    /**
     * Shared by every instance; the pattern gives day/month/year, 24-hour time with seconds, and a
     * numeric zone offset, and it formats the press time sent with out-of-trip calls.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss Z");

    /**
     * Set and cleared within the same positive-button handler, around the reporting and dialling
     * steps.
     */
    private boolean btnClicked = false;
    private GestureDetectorCompat detector;
    /**
     * Latest fix from the location listener. While it is still null, a confirmed call only dials
     * and sends no ping or out-of-trip report.
     */
    private Location location;
    /**
     * Passed to RegisterOneTimePingTask and set only through setTripMode; it stays 0 until then.
     */
    private int tripMode;
    private EmergencyCallResolver emergencyCallResolver;
    /**
     * Read once from a boolean resource in the constructor; prepareView uses it to choose
     * location-based resolution or fixed details from resources.
     */
    private boolean geoBasedEmergencyCall;
    private JalmeRiaLocationClient jalmeRiaLocationClient;

    // variable for flurry
    private Date currentDateTime;
    /**
     * Both values are refreshed on each button press, before the dialog opens, and go to
     * OutOfTripEmergencyCallTask on confirmation.
     */
    private String locationDateTime;
    private String appVersion;

    /**
     * Weak, so the presenter does not keep the activity alive; detach replaces this field itself
     * with null rather than clearing the reference.
     */
    private WeakReference<DelphinusActivity> activity;

    /**
     * The annotated views come from findViewById in initializeView and are null if the layout
     * lacks the id; setUp checks only viewContainer.
     */
    @Nullable
    private TextView latitudeTextView;
    @Nullable
    private TextView longitudeTextView;
    @Nullable
    private TextView speedTextView;
    @Nullable
    private TextView headingTextView;
    @Nullable
    private ViewGroup viewContainer;
    @Nullable
    private RelativeLayout panPanLayout;
    @Nullable
    private PanPanDot panPanDot;
    /**
     * Created once in setUp and kept so enable can reinstall the same listener after disable
     * removed it.
     */
    private ViewContainerOnTouchListener viewContainerOnTouchListener;

    /**
     * Views and the resource flag are read here, so the activity's content view must already be
     * set when the presenter is built.
     */
    public PanPanPresenter(DelphinusActivity context) {
        this.activity = new WeakReference<DelphinusActivity>(context);
        this.emergencyCallResolver = EmergencyCallResolver.getInstance(context);
        initializeView(context);
        initializeResources(context);
    }

    private void initializeView(Activity activity) {
        latitudeTextView = (TextView) activity.findViewById(R.id.geoLineOne);
        longitudeTextView = (TextView) activity.findViewById(R.id.geoLineTwo);
        speedTextView = (TextView) activity.findViewById(R.id.panPanSpeed);
        headingTextView = (TextView) activity.findViewById(R.id.panPanHeading);
        viewContainer = (ViewGroup) activity.findViewById(R.id.viewContainer);
        panPanLayout = (RelativeLayout) activity.findViewById(R.id.panPan);
        panPanDot = (PanPanDot) activity.findViewById(R.id.panPanDot);
    }

    private void initializeResources(Activity activity) {
        this.geoBasedEmergencyCall = activity.getResources().getBoolean(R.bool.geoBasedEmergencyCall);
    }

    /**
     * Returns before wiring anything when there is no signed-in user, the user lacks the
     * emergency-call feature, or the container view is absent; the detector then stays null and
     * onTouchEvent skips gesture handling.
     */
    public void setUp() {
        if (DelphinusApplication.getSignedInUser() == null || DelphinusApplication.getSignedInUser().getFeatures().getEmergencyCall() == null) {
            return;
        }
        if (viewContainer == null) {
            return;
        }

        viewContainerOnTouchListener = new ViewContainerOnTouchListener(this);
        viewContainer.setOnTouchListener(viewContainerOnTouchListener);

        // Returning true consumes every touch on the overlay, so touches do not pass to the
        // container behind it.
        panPanLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Builds the buttons before any fix exists; in geo mode this goes through
        // resolveWithoutLocation.
        prepareView(this, null, geoBasedEmergencyCall);

        // One-shot listener: lets the dot run its layout work once sizes are known, then
        // unregisters, using the removal method that exists on the running SDK.
        panPanDot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                panPanDot.doOnGlobalLayout();
                if (android.os.Build.VERSION.SDK_INT < 16) {
                    //noinspection deprecation - Need to branch here because this method doesn't exist on this phone
                    panPanDot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    removeOnGlobalLayoutListener(); // Separate method here so that the method only runs on API 16
                }
            }

            @TargetApi(16)
            private void removeOnGlobalLayoutListener() {
                panPanDot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // Inside a ScrollView, the dot gets the current scroll amount on every scroll change as
        // its Y offset.
        if (viewContainer.getParent() instanceof ScrollView) {
            ((ScrollView) viewContainer.getParent()).getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    panPanDot.setYOffset(((ScrollView) viewContainer.getParent()).getScrollY());
                }
            });
        }

        // The dot receives the detected gestures, with long press turned on.
        detector = new GestureDetectorCompat(activity.get(), panPanDot);
        detector.setIsLongpressEnabled(true);

        // This listener links the dot's animation to location capture, overlay display and
        // cleanup.
        panPanDot.setOnAnimationListener(new PanPanDotAnimationListener(this));
    }

    /**
     * Removes container touch handling; enable restores the listener that setUp created.
     */
    public void disable() {
        viewContainer.setOnTouchListener(null);
    }

    public void enable() {
        viewContainer.setOnTouchListener(viewContainerOnTouchListener);
    }

    /**
     * Shows a button and its caption only when hasActiveNumbers is true and the number is
     * non-empty. In every other case both views are set to GONE, and any earlier click listener
     * stays attached.
     */
    private void setUpButton(RelativeLayout panPanLayout, String type, int btnResId, int subDescResId, int callType, String title, String message, String number, boolean hasActiveNumbers) {
        if (hasActiveNumbers) {
            if (number != null && !TextUtils.isEmpty(number)) {
                callNumberOnPress(panPanLayout.findViewById(btnResId), number, message, title, callType);
                ((TextView) panPanLayout.findViewById(subDescResId)).setText(title);
                panPanLayout.findViewById(btnResId).setVisibility(View.VISIBLE);
                panPanLayout.findViewById(subDescResId).setVisibility(View.VISIBLE);
            } else {
                panPanLayout.findViewById(btnResId).setVisibility(View.GONE);
                panPanLayout.findViewById(subDescResId).setVisibility(View.GONE);
            }
        } else {
            panPanLayout.findViewById(btnResId).setVisibility(View.GONE);
            panPanLayout.findViewById(subDescResId).setVisibility(View.GONE);
        }
    }

    /**
     * Each call replaces the click listener. The number, message, title and call type are captured
     * at that moment, and each location update rebinds them through prepareView.
     */
    private void callNumberOnPress(View btn, final String number, final String message, final String title, final int callType) {
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // get current time for flurry
                currentDateTime = Calendar.getInstance().getTime();
                // The timestamp and version record when the button was pressed, not when the call
                // was confirmed.
                locationDateTime = simpleDateFormat.format(currentDateTime);
                appVersion = DelphinusApplication.getVersionName() + "-android";


                // The dialog is not cancelable, so only the cancel or call button closes it.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity.get());
                alertBuilder.setMessage(message)
                        .setCancelable(false)
                        .setTitle(title)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.callLabel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // The analytics event is logged on every confirmation, before the
                                // btnClicked check.
                                FlurryAgentUtils.logEvent("EmergencyCallButton", ImmutableMap.<String, String>builder()
                                        .put("Action", "Pressed")
                                        .put("CurrentScreen", activity.get().getFlurryEvent())
                                        .build());
                                if (!btnClicked) {
                                    btnClicked = true;

                                    // Reporting needs a known location, but the number is dialled
                                    // either way.
                                    if (location != null) {

                                        // An active trip sends a one-time ping with tripMode.
                                        // Otherwise an out-of-trip task carries the number, app
                                        // version and press timestamp.
                                        if (DelphinusApplication.hasActiveTrip()) {
                                            RegisterOneTimePingTask registerOneTimePingTask = new RegisterOneTimePingTask(
                                                    activity.get(), location, tripMode, callType);
                                            registerOneTimePingTask.execute();
                                        } else {
                                            OutOfTripEmergencyCallTask outOfTripEmergencyCallTask = new OutOfTripEmergencyCallTask(activity.get(), location, appVersion, locationDateTime, callType, number);
                                            outOfTripEmergencyCallTask.execute();
                                        }
                                    }

                                    makeCall(number);

                                    btnClicked = false;
                                }
                            }

                        });

                alertBuilder.show();

            }

        });
    }

    /**
     * The call intent is pinned to the telecom package on API 21 and above and to the phone
     * package below that. Without CALL_PHONE, the activity is asked to request the permission for
     * this number and nothing starts here. With the permission, the call starts and the activity's
     * pending number is cleared.
     */
    public void makeCall(String number) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            intent.setPackage("com.android.server.telecom");
        } else {
            intent.setPackage("com.android.phone");
        }
        intent.setData(Uri.parse("tel:" + number));
        if (!activity.get().permissionGranted(Manifest.permission.CALL_PHONE)) {
            activity.get().requestMakeCallPermission(number);
        } else {
            activity.get().startActivity(intent);
            activity.get().setPendingCallNumber(null);
        }
    }

    /**
     * Skips the dot animation: starts location capture, logs the same overlay event as
     * onAnimationEnd, and shows the overlay at once.
     */
    public void launchEmergencyCallImmediately() {
        captureLocation();

        FlurryAgentUtils.logViewedActionEvent("DistressCallOverlayScreen");

        show();
    }

    public void show() {
        if (activity.get().emergencyCallPermissionGranted()) {
            panPanLayout.setVisibility(View.VISIBLE);
        } else {
            // resume the emergency call overlay once the permission is granted
            activity.get().setPendingNavigationAction(4);
            activity.get().requestEmergencyCallPermission();
        }
    }

    /**
     * Static and given the presenter explicitly so the static nested location listener can call
     * it. With geo mode off, resource details are used even when latLng is present. With geo mode
     * on, a null latLng uses resolveWithoutLocation and any other latLng uses resolveForLocation.
     * The three buttons carry different flags: primary gets EMERGENCY_CALL|LAND_CALL, secondary
     * gets EMERGENCY_CALL, and assistance gets ASSISTANCE_CALL. All three share one
     * hasActiveNumbers result.
     */
    private static void prepareView(PanPanPresenter panPanPresenter, LatLng latLng, boolean geoBasedEmergencyCall) {

        EmergencyCallDetails emergencyCallDetails;
        if (geoBasedEmergencyCall) {
            if (latLng == null) {
                emergencyCallDetails = panPanPresenter.emergencyCallResolver.resolveWithoutLocation();
            } else {
                emergencyCallDetails = panPanPresenter.emergencyCallResolver.resolveForLocation(latLng);
            }
        } else {
            emergencyCallDetails = EmergencyCallDetails.fromResources(panPanPresenter.activity.get());
        }

        panPanPresenter.setUpButton(panPanPresenter.panPanLayout, "EMERGENCY_SERVICE", R.id.emergencyBtn, R.id.emerSubDesc, PingStateDecorator.EMERGENCY_CALL | PingStateDecorator.LAND_CALL, emergencyCallDetails.getEmergencyCallTitle(), emergencyCallDetails.getEmergencyCallMessage(), emergencyCallDetails.getEmergencyCallNumber(), emergencyCallDetails.hasActiveNumbers());
        panPanPresenter.setUpButton(panPanPresenter.panPanLayout, "EMERGENCY_SERVICE", R.id.secondaryEmergencyBtn, R.id.secondaryEmerSubDesc, PingStateDecorator.EMERGENCY_CALL, emergencyCallDetails.getSecondaryEmergencyCallTitle(), emergencyCallDetails.getSecondaryEmergencyCallMessage(), emergencyCallDetails.getSecondaryEmergencyCallNumber(), emergencyCallDetails.hasActiveNumbers());
        panPanPresenter.setUpButton(panPanPresenter.panPanLayout, "ASSISTIVE_SERVICE", R.id.assistanceBtn, R.id.assistSubDesc, PingStateDecorator.ASSISTANCE_CALL, emergencyCallDetails.getAssistanceCallTitle(), emergencyCallDetails.getAssistanceCallMessage(), emergencyCallDetails.getAssistanceCallNumber(), emergencyCallDetails.hasActiveNumbers());
    }

    /**
     * The client is created once from the application context, but each call connects it again
     * with a new action.
     */
    private void captureLocation() {
        if (jalmeRiaLocationClient == null) {
            jalmeRiaLocationClient = new JalmeRiaLocationClient(activity.get().getApplicationContext());
        }
        jalmeRiaLocationClient.connect(new LocationCapturedOnConnectedAction(this));
    }

    /**
     * Every event goes to the detector first. Only an action value equal to ACTION_UP also
     * notifies the dot, and only while the dot is visible.
     */
    public void onTouchEvent(MotionEvent event){
        if(detector != null) detector.onTouchEvent(event);
        switch ( event.getAction() ) {
            case MotionEvent.ACTION_UP:
                if(panPanDot != null && panPanDot.getVisibility() == View.VISIBLE) {
                    panPanDot.doOnActionUpEvent();
                }
                break;
            default:
                break;
        }

    }

    /**
     * False when the overlay layout was not found.
     */
    public boolean isVisible() {
        return panPanLayout != null && panPanLayout.getVisibility() == View.VISIBLE;
    }

    public void close() {
        // The location client is disconnected whether or not the overlay was actually showing.
        if (panPanLayout != null && panPanLayout.getVisibility() == View.VISIBLE) {
            panPanLayout.setVisibility(View.GONE);
        }
        if (jalmeRiaLocationClient != null) {
            jalmeRiaLocationClient.disconnect();
        }
    }

    /**
     * Drops the activity field, then detaches and disconnects the location client. After this,
     * calls that use activity.get() cannot reach an activity.
     */
    public void detach(){
        activity = null;
        if (jalmeRiaLocationClient != null) {
            jalmeRiaLocationClient.detach();
            jalmeRiaLocationClient.disconnect();
        }
    }

    /**
     * Takes effect at the next prepareView, which runs on the next location fix.
     */
    public void setEmergencyCallResolver(EmergencyCallResolver emergencyCallResolver) {
        this.emergencyCallResolver = emergencyCallResolver;
    }

    public void setTripMode(int tripMode) {
        this.tripMode = tripMode;
    }

    /**
     * Holds the presenter weakly; every callback checks that it is still reachable before acting.
     */
    private static final class PanPanDotAnimationListener implements PanPanDot.OnPanPanDotAnimationListener {

        private WeakReference<PanPanPresenter> panPanPresenterWeakReference;

        public PanPanDotAnimationListener(PanPanPresenter panPanPresenter) {
            this.panPanPresenterWeakReference = new WeakReference<PanPanPresenter>(panPanPresenter);
        }

        @Override
        public void onAnimationStart() {
            // Capture starts as the animation begins, so a fix can arrive before the overlay
            // appears.
            if (panPanPresenterWeakReference.get() != null) {
                panPanPresenterWeakReference.get().captureLocation();
            }
        }

        @Override
        public void onAnimationEnd() {
            if (panPanPresenterWeakReference.get() != null) {
                // show either reveals the overlay or defers it behind the permission request.
                panPanPresenterWeakReference.get().show();
                FlurryAgentUtils.logViewedActionEvent("DistressCallOverlayScreen");
            }
        }

        @Override
        public void onAnimationCancel() {
            // On cancel, location work stops and the overlay stays hidden; nothing happens if
            // capture never created a client.
            if (panPanPresenterWeakReference.get() != null
                    && panPanPresenterWeakReference.get().jalmeRiaLocationClient != null) {
                panPanPresenterWeakReference.get().jalmeRiaLocationClient.detach();
                panPanPresenterWeakReference.get().jalmeRiaLocationClient.disconnect();
            }
        }
    }

    /**
     * Forwards every container touch to the presenter and always reports it as consumed.
     */
    private static final class ViewContainerOnTouchListener implements View.OnTouchListener {

        private WeakReference<PanPanPresenter> panPanPresenterWeakReference;

        public ViewContainerOnTouchListener(PanPanPresenter panPanPresenter) {
            this.panPanPresenterWeakReference = new WeakReference<PanPanPresenter>(panPanPresenter);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            panPanPresenterWeakReference.get().onTouchEvent(event);
            return true;
        }
    }

    /**
     * Runs once the location client reports a connection and subscribes to high-accuracy updates.
     */
    private static final class LocationCapturedOnConnectedAction implements JalmeRiaLocationClient.IOnConnectedAction {

        private WeakReference<PanPanPresenter> panPanPresenterWeakReference;

        public LocationCapturedOnConnectedAction(PanPanPresenter panPanPresenter) {
            this.panPanPresenterWeakReference = new WeakReference<PanPanPresenter>(panPanPresenter);
        }

        @Override
        public void executeAction() {
            if (panPanPresenterWeakReference.get() != null) {
                LocationRequest highAccuracyLocationRequest = LocationRequest.create();
                // Both intervals are 30 000 ms, so fixes are requested every 30 seconds and no
                // faster.
                highAccuracyLocationRequest.setInterval(1000 * 30);
                highAccuracyLocationRequest.setFastestInterval(1000 * 30);
                highAccuracyLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                panPanPresenterWeakReference.get().jalmeRiaLocationClient.requestLocationUpdates(highAccuracyLocationRequest, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // Each fix is stored for the call tasks and passed to the activity while
                        // the field is non-null. It also updates the four text views and rebuilds
                        // the buttons for the new position, so geo-based numbers follow the
                        // device.
                        panPanPresenterWeakReference.get().location = location;
                        if (panPanPresenterWeakReference.get().activity != null) {
                            panPanPresenterWeakReference.get().activity.get().setLastLocation(location);
                        }
                        panPanPresenterWeakReference.get().latitudeTextView.setText(MapHelper.decimalToDDM(location.getLatitude(), true));
                        panPanPresenterWeakReference.get().longitudeTextView.setText(MapHelper.decimalToDDM(location.getLongitude(), false));
                        // Bearing and speed are turned into strings before formatting; the zero
                        // check then works on the formatted text.
                        String heading = MapHelper.printHeading(String.valueOf(location.getBearing()));
                        String speed = MapHelper.printSpeedShortHand(String.valueOf(location.getSpeed()));
                        heading = checkForZero(heading);
                        speed   = checkForZero(speed);
                        panPanPresenterWeakReference.get().headingTextView.setText(heading);
                        panPanPresenterWeakReference.get().speedTextView.setText(speed);

                        prepareView(panPanPresenterWeakReference.get(), new LatLng(location.getLatitude(), location.getLongitude()), panPanPresenterWeakReference.get().geoBasedEmergencyCall);
                    }
                });

            }
        }

        /**
         * Replaces a zero reading with dashes while keeping the unit. For example, "0°" becomes "-
         * - °", and a string whose first space-separated token is "0.0" or "0,0" becomes "- - "
         * plus its second token. The comma form covers decimal-comma output, and any other string
         * is returned unchanged.
         */
        private static String checkForZero(String test) {
            String[] temp = test.split(" ");
            return test.equals("0°") ? "- - °" :
                    temp[0].equals("0.0") ? "- - " + temp[1] :
                    temp[0].equals("0,0") ? "- - " + temp[1] : test;
        }
    }

}
