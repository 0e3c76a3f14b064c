/*
 * Builds and drives the side navigation menu of a DelphinusActivity screen: it finds the menu's
 * option views, shows or hides them from the signed-in user's feature set, and sends each tap to
 * doAction, which starts, reorders or finishes activities, or opens dialogs and panels.
 * Construction registers three local broadcast receivers (trip started, trip stopped, account
 * updated) that swap the trip-in-progress group in and out or recompute feature visibility. setUp
 * must then run with the activity before any method that touches views, because every view field
 * and the toggle stay null until then. destroy releases the views and listeners, while
 * deregisterBroadcastReceivers has to be called separately to drop the receivers. Click listeners
 * and receivers reach the drawer, and the listeners the activity, only through weak references.
 */
package ie.velvinor.jalmeria;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.gson.Gson;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusActivity;
import ie.velvinor.delphinus.activity.DonateActivity;
import ie.velvinor.delphinus.activity.LoginActivity;
import ie.velvinor.delphinus.activity.PerformanceModeActivity;
import ie.velvinor.delphinus.activity.TripCreationActivity;
import ie.velvinor.delphinus.activity.TripInProgressActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.Features;
import ie.velvinor.delphinus.domain.TripState;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.services.TrackTripService;
import ie.velvinor.delphinus.task.StopCurrentlyActiveOrPendingTripTask;
import ie.velvinor.delphinus.weather.IWeatherView;
import ie.velvinor.jalmeria.activities.AboutActivity;
import ie.velvinor.jalmeria.activities.AppAndLinksActivity;
import ie.velvinor.jalmeria.activities.ExplorerActivity;
import ie.velvinor.jalmeria.activities.MessageCentreListActivity;
import ie.velvinor.jalmeria.activities.NearbyInformationActivity;
import ie.velvinor.jalmeria.activities.ProfileActivity;
import ie.velvinor.jalmeria.activities.JalmeRiaActivity;
import ie.velvinor.jalmeria.activities.SafetyInformationActivity;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;
import ie.velvinor.jalmeria.model.AppAndLinks;

import java.lang.ref.WeakReference;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import jalmeria.R;

public class JalmeRiaNavigationDrawer {

    /**
     * Action codes given to doAction and, for the location-gated options, stored on the activity
     * as its pending navigation action. Each option view is bound to one code in
     * initialiseOnClickListenersForNavOptions, and ACTION_EMERGENCY_CALL is bound to two views.
     * doAction compares codes with ==, so each value must stay distinct, and none may equal -1,
     * which this class passes to setPendingNavigationAction after a granted explorer or nearby
     * launch.
     */
    public static final int ACTION_HOME = 0;
    public static final int ACTION_SAIL_PLAN = 1;
    public static final int ACTION_TRACK_ONLY = 2;
    public static final int ACTION_MY_PROFILE = 3;
    public static final int ACTION_EMERGENCY_CALL = 4;
    public static final int ACTION_EXPLORER = 5;
    public static final int ACTION_WEATHER = 6;
    public static final int ACTION_NEARBY_INFO = 7;
    public static final int ACTION_SAFETY_INFO = 8;
    public static final int ACTION_MESSAGE_CENTRE = 9;
    public static final int ACTION_DONATE = 10;
    public static final int ACTION_APPS_AND_INFO = 11;
    public static final int ACTION_ABOUT = 12;
    public static final int ACTION_LOGOUT = 13;
    public static final int ACTION_TRIP_IN_PROGRESS = 14;

    /**
     * Each view field is filled by initializeView during setUp and set back to null by destroy.
     * Most methods dereference these fields without null checks, so they require setUp to have run
     * and destroy not to have.
     */
    private DrawerLayout drawerLayout;
    private View navGroupTripInProgress;
    private ScrollView navigationScrollView;
    private View emergencyCallNavOption;
    private View emergencyCallNavOptionGroup;
    private View trackOnlyNavOption;
    private View sailPlanNavOption;
    private View explorerNavOption;
    private View weatherNavOption;
    private View nearbyInfoNavOption;
    private View safetyInfoNavOption;
    private View messageCentreNavOption;
    private View donateNavOption;
    private View tripInProgressNavOption;
    private View homeNavOption;
    private View profileNavOption;
    private View appAndLinksNavOption;
    private View aboutNavOption;
    private View logoutNavOption;
    private View tripInProgressEmergencyCallNavOption;
    private LinearLayout navGroupOne;
    private LinearLayout navGroupTwo;
    private View navGroupTwoDividerOne;
    private View navGroupTwoDividerTwo;
    private LinearLayout navGroupThree;
    private View navGroupThreeDividerOne;
    private View navGroupThreeDividerTwo;
    private View navGroupThreeDividerThree;
    private LinearLayout navGroupFour;
    private View navGroupFourDividerOne;
    private View navGroupFourDividerTwo;
    /**
     * Created only in setUp. onPostCreate and destroy test it for null to tell whether setUp has
     * run.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Parsed from a raw JSON resource in setUp. setFeatureVisibility reads it to decide whether
     * the Apps and Links option appears.
     */
    private AppAndLinks appAndLinks;
    /**
     * Read from a boolean resource. doAction uses it to choose between the in-app DonateActivity
     * and opening donateUrl in whatever app handles that URI.
     */
    private boolean basicDonateView;
    /**
     * Both logout strings are cached at setUp, so the logout dialogs and the stop-trip task can
     * use them later without a resource lookup.
     */
    private String loggingOutMessage;
    private String closingActiveTripOnLogoutMessage;
    private String donateUrl;
    /**
     * The receiver instances are kept in fields so that deregisterBroadcastReceivers can
     * unregister the exact objects that were registered.
     */
    private StartTripBroadcastReceiver startTripBroadcastReceiver;
    private StopTripBroadcastReceiver stopTripBroadcastReceiver;
    private AccountUpdatedBroadcastReceiver accountUpdatedBroadcastReceiver;
    /**
     * Obtained as a singleton in the instance initializer. The logout flow uses it to ask whether
     * an active or pending trip exists.
     */
    private TripDAO tripDAO;

    {
        // An instance initializer runs before the constructor body, so tripDAO is already set when
        // the receivers are registered.
        tripDAO = TripDAO.getInstance();
    }

    /**
     * The receivers are registered against the application context as soon as the object exists,
     * before setUp and independently of any activity. They remain registered until
     * deregisterBroadcastReceivers is called.
     */
    public JalmeRiaNavigationDrawer() {
        registerBroadcastReceivers();
    }

    /**
     * Every option, group and divider is looked up by id in the activity's current content view,
     * so setContentView must already have run. The group views, drawer_layout and
     * navigationScrollView are cast, so those ids must be LinearLayout, DrawerLayout and
     * ScrollView views, or a ClassCastException follows.
     */
    private void initializeView(Activity activity) {
        navGroupTripInProgress = activity.findViewById(R.id.navGroupTripInProgress);
        emergencyCallNavOption = activity.findViewById(R.id.emergencyCallNavOption);
        emergencyCallNavOptionGroup = activity.findViewById(R.id.emergencyCallNavOptionGroup);
        trackOnlyNavOption = activity.findViewById(R.id.trackOnlyNavOption);
        sailPlanNavOption = activity.findViewById(R.id.sailPlanNavOption);
        explorerNavOption = activity.findViewById(R.id.explorerNavOption);
        weatherNavOption = activity.findViewById(R.id.weatherNavOption);
        nearbyInfoNavOption = activity.findViewById(R.id.nearbyInfoNavOption);
        safetyInfoNavOption = activity.findViewById(R.id.safetyInfoNavOption);
        messageCentreNavOption = activity.findViewById(R.id.messageCentreNavOption);
        donateNavOption = activity.findViewById(R.id.donateNavOption);
        tripInProgressNavOption = activity.findViewById(R.id.tripInProgressNavOption);
        homeNavOption = activity.findViewById(R.id.homeNavOption);
        profileNavOption = activity.findViewById(R.id.profileNavOption);
        appAndLinksNavOption = activity.findViewById(R.id.appAndLinksNavOption);
        aboutNavOption = activity.findViewById(R.id.aboutNavOption);
        logoutNavOption = activity.findViewById(R.id.logoutNavOption);
        tripInProgressEmergencyCallNavOption = activity.findViewById(R.id.tripInProgressEmergencyCallNavOption);

        navGroupOne = (LinearLayout) activity.findViewById(R.id.navGroupOne);
        navGroupTwo = (LinearLayout) activity.findViewById(R.id.navGroupTwo);
        navGroupTwoDividerOne = activity.findViewById(R.id.navGroupTwoDividerOne);
        navGroupTwoDividerTwo = activity.findViewById(R.id.navGroupTwoDividerTwo);
        navGroupThree = (LinearLayout) activity.findViewById(R.id.navGroupThree);
        navGroupThreeDividerOne = activity.findViewById(R.id.navGroupThreeDividerOne);
        navGroupThreeDividerTwo = activity.findViewById(R.id.navGroupThreeDividerTwo);
        navGroupThreeDividerThree = activity.findViewById(R.id.navGroupThreeDividerThree);
        navGroupFour = (LinearLayout) activity.findViewById(R.id.navGroupFour);
        navGroupFourDividerOne = activity.findViewById(R.id.navGroupFourDividerOne);
        navGroupFourDividerTwo = activity.findViewById(R.id.navGroupFourDividerTwo);

        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        navigationScrollView = (ScrollView) activity.findViewById(R.id.navigationScrollView);
    }

    /**
     * Resource values are read once per setUp. The donate flag and URL and the two logout messages
     * are later used only inside doAction.
     */
    private void initializeResources(Activity activity) {
        basicDonateView = activity.getResources().getBoolean(R.bool.basicDonateView);
        loggingOutMessage = activity.getResources().getString(R.string.loggingOutMessage);
        closingActiveTripOnLogoutMessage = activity.getResources().getString(R.string.closingActiveTripOnLogoutMessage);
        donateUrl = activity.getResources().getString(R.string.donateUrl);
    }

    /**
     * Each call creates three new receivers and overwrites the fields, so a later
     * deregisterBroadcastReceivers removes only the instances from the most recent call.
     */
    public void registerBroadcastReceivers() {
        startTripBroadcastReceiver = new StartTripBroadcastReceiver(this);
        stopTripBroadcastReceiver = new StopTripBroadcastReceiver(this);
        // LocalBroadcastManager delivers only inside this process. The action strings here must
        // match exactly the ones the senders use for trip start, trip stop and account update.
        LocalBroadcastManager.getInstance(DelphinusApplication.getContext()).registerReceiver(startTripBroadcastReceiver, new IntentFilter("jalmeria.BROADCAST_TRIP_STARTED"));
        LocalBroadcastManager.getInstance(DelphinusApplication.getContext()).registerReceiver(stopTripBroadcastReceiver, new IntentFilter("jalmeria.BROADCAST_TRIP_STOPPED"));
        accountUpdatedBroadcastReceiver = new AccountUpdatedBroadcastReceiver(this);
        LocalBroadcastManager.getInstance(DelphinusApplication.getContext()).registerReceiver(accountUpdatedBroadcastReceiver, new IntentFilter("jalmeria.BROADCAST_ACCOUNT_UPDATED"));
    }

    /**
     * The order matters. Views are found first, because the listeners and setFeatureVisibility
     * dereference them. Resources are read before any tap can reach doAction. appAndLinks is
     * parsed before setFeatureVisibility, which reads it. The toggle is attached last. If a trip
     * is already active, the trip group is shown at once, because the start broadcast may have
     * been sent before this screen's drawer existed.
     */
    public void setUp(final DelphinusActivity context) {
        initializeView(context);
        initializeResources(context);
        initialiseOnClickListenersForNavOptions(context);

        final Gson gson = new Gson();
        // Gson maps the raw resource text onto AppAndLinks. setFeatureVisibility checks both the
        // object and its list for null, so a resource that yields neither leaves the Apps and
        // Links option hidden.
        appAndLinks = gson.fromJson(DelphinusApplication.resourceToString(R.raw.app_and_links), AppAndLinks.class);

        setFeatureVisibility();

        // The anonymous subclass only adds analytics when the drawer opens. onDrawerClosed simply
        // delegates, so closing behaves exactly as the base toggle does.
        mDrawerToggle = new ActionBarDrawerToggle(
                context, drawerLayout, R.string.drawer_open, R.string.drawer_close
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Each opening logs two events: a screen view for the menu, and a button press
                // tagged with the current screen's Flurry event name from the activity.
                FlurryAgentUtils.logViewedActionEvent("BurgerMenuScreen");
                FlurryAgentUtils.logEvent("BurgerMenuButton", ImmutableMap.<String, String>builder().put("Action", "Pressed").put("CurrentScreen", context.getFlurryEvent()).build());
            }
        };

        // The toggle must be registered as a drawer listener to follow slide, open and close
        // events. Enabling the indicator shows the drawer icon in the action bar.
        drawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.setDrawerIndicatorEnabled(true);

        if (DelphinusApplication.hasActiveTrip()) {
            updateOnStartTrip();
        }
    }

    /**
     * A feature counts as enabled when its getter returns non-null, and getSignedInUser must
     * return a user. Some dividers are written by more than one block, and the last write wins.
     * With sailing present and performance and explorer absent, the sailing block sets
     * navGroupTwoDividerOne VISIBLE and the performance block then sets it GONE. With all three
     * absent, it ends VISIBLE. navGroupThreeDividerOne is decided by the weather block alone,
     * because that block runs after the nearby block.
     */
    private void setFeatureVisibility() {
        Features features = DelphinusApplication.getSignedInUser().getFeatures();

        // Only the group view is toggled here, so every child of emergencyCallNavOptionGroup is
        // hidden or shown together.
        if (features.getEmergencyCall() == null) {
            emergencyCallNavOptionGroup.setVisibility(View.GONE);
        } else {
            emergencyCallNavOptionGroup.setVisibility(View.VISIBLE);
        }

        if (features.getExplorer() == null) {
            explorerNavOption.setVisibility(View.GONE);
            navGroupTwoDividerTwo.setVisibility(View.GONE);
        } else {
            explorerNavOption.setVisibility(View.VISIBLE);
            navGroupTwoDividerTwo.setVisibility(View.VISIBLE);
        }

        if (features.getSailing() == null) {
            sailPlanNavOption.setVisibility(View.GONE);
            navGroupTwoDividerOne.setVisibility(View.GONE);
        } else {
            sailPlanNavOption.setVisibility(View.VISIBLE);
            navGroupTwoDividerOne.setVisibility(View.VISIBLE);
        }

        // When performance is absent, the track-only option is hidden and navGroupTwoDividerOne is
        // overridden: it becomes visible only if sailing and explorer are both absent too. When
        // performance is present, the divider keeps whatever the sailing block set.
        if (features.getPerformance() == null) {
            trackOnlyNavOption.setVisibility(View.GONE);
            if ((features.getSailing() == null) && (features.getExplorer() == null)) {
                navGroupTwoDividerOne.setVisibility(View.VISIBLE);
            } else {
                navGroupTwoDividerOne.setVisibility(View.GONE);
            }
        } else {
            trackOnlyNavOption.setVisibility(View.VISIBLE);
        }

        if (features.getMessageCentre() == null) {
            messageCentreNavOption.setVisibility(View.GONE);
            navGroupThreeDividerThree.setVisibility(View.GONE);
        } else {
            messageCentreNavOption.setVisibility(View.VISIBLE);
            navGroupThreeDividerThree.setVisibility(View.VISIBLE);
        }

        if (features.getSafetyInformation() == null) {
            safetyInfoNavOption.setVisibility(View.GONE);
            navGroupThreeDividerTwo.setVisibility(View.GONE);
        } else {
            safetyInfoNavOption.setVisibility(View.VISIBLE);
            navGroupThreeDividerTwo.setVisibility(View.VISIBLE);
        }

        if (features.getNearbyInformation() == null) {
            nearbyInfoNavOption.setVisibility(View.GONE);
            navGroupThreeDividerOne.setVisibility(View.GONE);
        } else {
            nearbyInfoNavOption.setVisibility(View.VISIBLE);
            navGroupThreeDividerOne.setVisibility(View.VISIBLE);
        }

        if (features.getWeather() == null) {
            weatherNavOption.setVisibility(View.GONE);
            navGroupThreeDividerOne.setVisibility(View.GONE);
        } else {
            weatherNavOption.setVisibility(View.VISIBLE);
            navGroupThreeDividerOne.setVisibility(View.VISIBLE);
        }

        // Visibility of the donate option depends only on the smsDonate feature. basicDonateView
        // decides only what a tap opens.
        if (features.getSmsDonate() == null) {
            donateNavOption.setVisibility(View.GONE);
            navGroupFourDividerOne.setVisibility(View.GONE);
        } else {
            donateNavOption.setVisibility(View.VISIBLE);
            navGroupFourDividerOne.setVisibility(View.VISIBLE);
        }

        // The checks short-circuit left to right, so getList is never called on a null appAndLinks
        // and isEmpty is never called on a null list.
        if ((appAndLinks != null) && (appAndLinks.getList() != null) && !appAndLinks.getList().isEmpty()) {
            appAndLinksNavOption.setVisibility(View.VISIBLE);
            navGroupFourDividerTwo.setVisibility(View.VISIBLE);
        } else {
            appAndLinksNavOption.setVisibility(View.GONE);
            navGroupFourDividerTwo.setVisibility(View.GONE);
        }
    }

    /**
     * Each option view gets its own listener carrying an action code and an analytics button name.
     * Both emergency-call views share the same code and name, so presses from either group log
     * identically.
     */
    private void initialiseOnClickListenersForNavOptions(final DelphinusActivity context) {
        tripInProgressNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_TRIP_IN_PROGRESS, context, "TripInProgressButton"));
        homeNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_HOME, context, "HomeButton"));
        profileNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_MY_PROFILE, context, "MyProfileButton"));
        emergencyCallNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_EMERGENCY_CALL, context, "EmergencyCallButton"));
        trackOnlyNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_TRACK_ONLY, context, "TrackOnlyButton"));
        sailPlanNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_SAIL_PLAN, context, "SailPlanButton"));
        explorerNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_EXPLORER, context, "ExplorerButton"));
        weatherNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_WEATHER, context, "LocalWeatherButton"));
        nearbyInfoNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_NEARBY_INFO, context, "NearbyInformationButton"));
        safetyInfoNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_SAFETY_INFO, context, "SafetyInformationButton"));
        messageCentreNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_MESSAGE_CENTRE, context, "MessageCenterButton"));
        donateNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_DONATE, context, "DonateButton"));
        appAndLinksNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_APPS_AND_INFO, context, "AppAndLinksButton"));
        aboutNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_ABOUT, context, "AboutButton"));
        logoutNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_LOGOUT, context, "LogOutButton"));
        tripInProgressEmergencyCallNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_EMERGENCY_CALL, context, "EmergencyCallButton"));
    }

    private View.OnClickListener createOnClickListenerForAction(int action, DelphinusActivity context, String flurryBtn) {
        return new LaunchPadActionOnClickListener(this, context, action, flurryBtn);
    }

    /**
     * The listener is a static nested class, so it holds no hidden reference to the drawer. It
     * reaches the drawer and activity only through weak references, so a view's listener does not
     * keep either alive. onClick dereferences both get() results directly.
     */
    private static class LaunchPadActionOnClickListener implements View.OnClickListener {
        private final WeakReference<JalmeRiaNavigationDrawer> jalmeRiaNavigationDrawerWeakReference;
        private final WeakReference<DelphinusActivity> contextWeakReference;
        private final int action;
        private final String flurryBtn;

        public LaunchPadActionOnClickListener(JalmeRiaNavigationDrawer jalmeRiaNavigationDrawer, DelphinusActivity context, int action, String flurryBtn) {
            this.jalmeRiaNavigationDrawerWeakReference = new WeakReference<>(jalmeRiaNavigationDrawer);
            this.contextWeakReference = new WeakReference<>(context);
            this.action = action;
            this.flurryBtn = flurryBtn;
        }

        @Override
        public void onClick(View v) {
            // The press is logged before doAction runs, so the recorded screen name is the one the
            // user tapped on, even if doAction then finishes that activity.
            FlurryAgentUtils.logEvent(flurryBtn, ImmutableMap.<String, String>builder().put("Action", "Pressed").put("CurrentScreen", contextWeakReference.get().getFlurryEvent()).build());
            jalmeRiaNavigationDrawerWeakReference.get().doAction(contextWeakReference.get(), action);
        }
    }

    /**
     * Preferences are cleared before LoginActivity starts. CLEAR_TOP removes activities above an
     * existing LoginActivity. The local "jalmeria.ACTION_LOGOUT" broadcast goes out to any
     * listeners after that.
     */
    private void goToLoginScreen(final Context context) {
        AppPreferences preferenceHelper = AppPreferences.getInstance();
        preferenceHelper.clearOnLogout();
        final Intent intent = new Intent(context.getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);

        final Intent logoutBroadcast = new Intent();
        logoutBroadcast.setAction("jalmeria.ACTION_LOGOUT");
        LocalBroadcastManager.getInstance(context).sendBroadcast(logoutBroadcast);
    }

    /**
     * The neutral OK button runs the caller's listener and Cancel only dismisses, so the caller's
     * action happens only on OK. The logout flow uses it to warn that an active trip will be
     * closed.
     */
    private void showDialog(String theMessage, DialogInterface.OnClickListener neutralButtonListener, Activity activity) {
        Dialog dialog = new AlertDialog.Builder(activity)
                .setMessage(theMessage)
                .setNeutralButton(R.string.OK, neutralButtonListener)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Returns true when the toggle handled the item, such as a tap on the drawer icon, and the
     * caller can then stop its own menu handling. mDrawerToggle must exist, so setUp must have
     * run.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return mDrawerToggle.onOptionsItemSelected(item);
    }

    /**
     * This syncs the indicator with the drawer's open or closed state. It does nothing before
     * setUp, which creates the toggle (a screen still waiting for its user has none yet).
     */
    public void onPostCreate() {
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    /**
     * The drawer and the activity's pan-pan and weather panels are closed before any branch runs.
     * Each branch then either acts on the current screen or launches a target. When the current
     * activity already is the target, contextIsSelf is set instead. finishCurrentActivity marks
     * branches that want the current screen closed, and the final block may also close it in other
     * cases.
     */
    public void doAction(final DelphinusActivity activity, int action) {
        boolean contextIsSelf = false;
        // The drawer is closed before navigating, so it is not left open on a screen that stays in
        // the back stack.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        }
        activity.closePanPan(null);
        activity.closeWeather(null);

        boolean finishCurrentActivity = false;

        // A track-only trip routes to PerformanceModeActivity and any other trip to
        // TripInProgressActivity. REORDER_TO_FRONT brings an existing instance forward instead of
        // stacking a second one, and the current screen is finished. Already being on the target
        // does nothing.
        if (action == ACTION_TRIP_IN_PROGRESS) {
            if (DelphinusApplication.hasActiveTrackOnlyTrip()) {
                if (!(activity instanceof PerformanceModeActivity)) {
                    activity.startActivity(createReorderToFrontActivity(activity, PerformanceModeActivity.class));
                    finishCurrentActivity = true;
                }
            } else {
                if (!(activity instanceof TripInProgressActivity)) {
                    activity.startActivity(createReorderToFrontActivity(activity, TripInProgressActivity.class));
                    finishCurrentActivity = true;
                }
            }
        } else if (action == ACTION_SAIL_PLAN) {
            // This is location-gated. Without ACCESS_FINE_LOCATION nothing is launched here: the
            // action code is stored on the activity as pending and the permission request is made.
            // With permission, it reorders TripCreationActivity to the front and finishes the
            // current screen, unless that screen already is the target.
            if (activity.permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (!(activity instanceof TripCreationActivity)) {
                    activity.startActivity(createReorderToFrontActivity(activity, TripCreationActivity.class));
                    finishCurrentActivity = true;
                } else {
                    contextIsSelf = true;
                }
            } else {
                activity.setPendingNavigationAction(ACTION_SAIL_PLAN);
                activity.requestFineLocationPermission();

            }
        } else if (action == ACTION_WEATHER) {
            // Weather opens a panel in place through showWeather on screens implementing
            // IWeatherView and does nothing on other screens. The final block never finishes the
            // screen for this action.
            if (activity instanceof IWeatherView) {
                activity.showWeather(null);
            }
        } else if (action == ACTION_HOME) {
            // CLEAR_TOP, not reorder, is used for home. If JalmeRiaActivity is already in the
            // task, the activities above it are removed.
            if (!(activity instanceof JalmeRiaActivity)) {
                final Intent intent = new Intent(activity, JalmeRiaActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                finishCurrentActivity = true;
            } else {
                contextIsSelf = true;
            }
        } else if (action == ACTION_LOGOUT) {
            // Logout takes two steps. After the confirmation, the tracking service is stopped
            // first, before the trip check, so it stays stopped even if the user then cancels the
            // second dialog. With an active or pending trip, a second dialog warns that the trip
            // will be closed and runs the stop task only on OK. Without one, the login screen
            // opens directly.
            Dialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.logout)
                    .setMessage(R.string.logoutConfirmationMessage)
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            final Intent intent = new Intent(activity, TrackTripService.class);
                            activity.stopService(intent);

                            // The user id is read now, before goToLoginScreen clears the
                            // preferences, and handed to the stop task.
                            final String userId = DelphinusApplication.getSignedInUser().getUserId();

                            final TripState tripState = tripDAO.getActiveOrPendingTrip();

                            if (tripState != null) {

                                showDialog(closingActiveTripOnLogoutMessage, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // All three task outcomes, an error message, an HTTP error
                                        // status or a successful result, end in goToLoginScreen,
                                        // so logging out finishes whether or not the trip could be
                                        // stopped on the server. loggingOutMessage is passed to
                                        // the task.
                                        final StopCurrentlyActiveOrPendingTripTask stopCurrentlyActiveOrPendingTripTask = new StopCurrentlyActiveOrPendingTripTask(activity, userId, new PostActionCommand<StopCurrentlyActiveOrPendingTripTask.StopSailPlanResults>() {
                                            @Override
                                            public void onError(String message) {
                                                goToLoginScreen(activity);
                                            }

                                            @Override
                                            public void onError(HttpStatus statusCode, String responseBody) {
                                                goToLoginScreen(activity);
                                            }

                                            @Override
                                            public void executeAction(StopCurrentlyActiveOrPendingTripTask.StopSailPlanResults result) {
                                                goToLoginScreen(activity);
                                            }
                                        }, loggingOutMessage);
                                        stopCurrentlyActiveOrPendingTripTask.execute();
                                    }
                                }, activity);

                            } else {
                                goToLoginScreen(activity);
                            }
                        }
                    })
                    .create();
            // Logout is excluded from the final finish block, because the dialog needs its
            // activity to stay alive. Leaving the screen happens through the login intent.
            dialog.show();
        } else if (action == ACTION_TRACK_ONLY) {
            // Unlike the other launches, track-only uses CLEAR_TOP, so an existing
            // PerformanceModeActivity has the activities above it removed. Without permission, it
            // falls back to the same pending-action path as sail plan.
            if (activity.permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (!(activity instanceof PerformanceModeActivity)) {
                    final Intent intent = new Intent(activity, PerformanceModeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    finishCurrentActivity = true;
                } else {
                    contextIsSelf = true;
                }
            } else {
                activity.setPendingNavigationAction(ACTION_TRACK_ONLY);
                activity.requestFineLocationPermission();
            }
        } else if (action == ACTION_EMERGENCY_CALL) {
            // The emergency call is handled by the current activity itself. The final block never
            // finishes the screen for this action, so the user stays where the call was placed.
            if (activity instanceof DelphinusActivity) {
                activity.emergencyCall(null);
            }
        } else if (action == ACTION_MY_PROFILE) {
            // This branch never sets finishCurrentActivity, but the final block can still finish
            // the screen the profile was opened from. From AboutActivity, for example, About is
            // finished.
            if (!(activity instanceof ProfileActivity)) {
                activity.startActivity(createReorderToFrontActivity(activity, ProfileActivity.class));
            } else {
                contextIsSelf = true;
            }
        } else if (action == ACTION_EXPLORER) {
            if (activity.permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (!(activity instanceof ExplorerActivity)) {
                    activity.startActivity(createReorderToFrontActivity(activity, ExplorerActivity.class));
                } else {
                    contextIsSelf = true;
                }
                // With permission granted, the pending navigation action is set to -1 whether or
                // not a launch happened. Without permission, ACTION_EXPLORER is stored as pending
                // instead.
                activity.setPendingNavigationAction(-1);
            } else {
                activity.setPendingNavigationAction(ACTION_EXPLORER);
                activity.requestFineLocationPermission();
            }
        } else if (action == ACTION_NEARBY_INFO) {
            // The self check comes before the permission check, so tapping Nearby on its own
            // screen never triggers a permission request.
            if (!(activity instanceof NearbyInformationActivity)) {
                if (activity.permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    activity.startActivity(createReorderToFrontActivity(activity, NearbyInformationActivity.class));
                    activity.setPendingNavigationAction(-1);
                } else {
                    activity.setPendingNavigationAction(ACTION_NEARBY_INFO);
                    activity.requestFineLocationPermission();
                }

            } else {
                contextIsSelf = true;
            }
        } else if (action == ACTION_MESSAGE_CENTRE) {
            if (!(activity instanceof MessageCentreListActivity)) {
                activity.startActivity(createReorderToFrontActivity(activity, MessageCentreListActivity.class));
            } else {
                contextIsSelf = true;
            }
        } else if (action == ACTION_SAFETY_INFO) {
            if (!(activity instanceof SafetyInformationActivity)) {
                activity.startActivity(createReorderToFrontActivity(activity, SafetyInformationActivity.class));
            } else {
                contextIsSelf = true;
            }
        } else if (action == ACTION_APPS_AND_INFO) {
            if (!(activity instanceof AppAndLinksActivity)) {
                activity.startActivity(createReorderToFrontActivity(activity, AppAndLinksActivity.class));
            } else {
                contextIsSelf = true;
            }
        } else if (action == ACTION_ABOUT) {
            if (!(activity instanceof AboutActivity)) {
                activity.startActivity(createReorderToFrontActivity(activity, AboutActivity.class));
            } else {
                contextIsSelf = true;
            }
        } else if (action == ACTION_DONATE) {
            // The donate option is excluded from the final finish block, so the current screen
            // stays beneath DonateActivity or the external viewer.
            if (!basicDonateView) {
                Intent donationIntent = new Intent(activity, DonateActivity.class);
                activity.startActivity(donationIntent);
            } else {
                // ACTION_VIEW on the parsed URI opens any app that handles it. If no app handles
                // it, startActivity throws ActivityNotFoundException.
                Uri uri = Uri.parse(donateUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            }
        }

        // The current screen is finished when a branch asked for it. It is also finished when all
        // of the following hold: the action is not weather, emergency call or donate; the screen
        // was not already the target; the screen is neither TripInProgressActivity nor
        // JalmeRiaActivity; and the screen is not a PerformanceModeActivity during a track-only
        // trip. Example: choosing Safety from AboutActivity launches SafetyInformationActivity and
        // finishes About, while choosing it from JalmeRiaActivity leaves home in the stack.
        if (action != ACTION_LOGOUT) {
            // Don't finish PerformanceModeActivity if we have a Track Only trip
            if (!finishCurrentActivity && action != ACTION_WEATHER && action != ACTION_EMERGENCY_CALL && !contextIsSelf
                    && action != ACTION_DONATE && !(activity instanceof TripInProgressActivity) && !(activity instanceof JalmeRiaActivity)
                    && (!DelphinusApplication.hasActiveTrackOnlyTrip() || !(activity instanceof PerformanceModeActivity))) {
                finishCurrentActivity = true;
            }

            if (finishCurrentActivity) {
                activity.finish();
            }
        }
    }

    /**
     * With REORDER_TO_FRONT, an existing instance of the class in the task is moved to the top and
     * kept as it is. A new instance is created only when none exists.
     */
    private Intent createReorderToFrontActivity(Context context, Class activityClazz) {
        final Intent intent = new Intent(context, activityClazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    /**
     * Called from setUp when a trip is already active and from the trip-started receiver. Groups
     * one and two are hidden and the trip group shown, while groups three and four keep their
     * state.
     */
    public void updateOnStartTrip() {
        navGroupOne.setVisibility(View.GONE);
        navGroupTwo.setVisibility(View.GONE);
        navGroupTripInProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses updateOnStartTrip. It does not rerun setFeatureVisibility, so the options inside
     * groups one and two keep the visibility set earlier.
     */
    public void updateOnStopTrip() {
        navGroupOne.setVisibility(View.VISIBLE);
        navGroupTwo.setVisibility(View.VISIBLE);
        navGroupTripInProgress.setVisibility(View.GONE);
    }

    /**
     * Call this before destroy. destroy nulls the start and stop receiver fields, and after that
     * only the account receiver could still be reached through its field.
     */
    public void deregisterBroadcastReceivers() {
        LocalBroadcastManager.getInstance(DelphinusApplication.getContext()).unregisterReceiver(this.startTripBroadcastReceiver);
        LocalBroadcastManager.getInstance(DelphinusApplication.getContext()).unregisterReceiver(this.stopTripBroadcastReceiver);
        LocalBroadcastManager.getInstance(DelphinusApplication.getContext()).unregisterReceiver(this.accountUpdatedBroadcastReceiver);
    }

    /**
     * Closes the Drawer if it is open.
     *
     * @return Whether the Drawer was open so the caller can do something appropriate
     */
    public boolean closeIfNecessary() {
        boolean closed = false;
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            closed = true;
        }
        return closed;
    }

    /**
     * LOCKED_CLOSED closes the drawer and keeps user gestures from opening it, until unlock sets
     * UNLOCKED again. Both methods require setUp, since drawerLayout is null before it.
     */
    public void lock() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlock() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Click listeners are removed before the view fields are dropped, so the views no longer point
     * back to this drawer. The receivers stay registered until deregisterBroadcastReceivers is
     * called. Other methods will throw after this, because the views and toggle are null. Without
     * setUp (a screen left while its user was being fetched again) there is nothing to release.
     */
    public void destroy() {
        if (mDrawerToggle == null) {
            return;
        }
        // navGroupTripInProgress and emergencyCallNavOptionGroup never had a click listener set,
        // so they are only nulled.
        navGroupTripInProgress = null;
        emergencyCallNavOption.setOnClickListener(null);
        emergencyCallNavOption = null;
        emergencyCallNavOptionGroup = null;
        trackOnlyNavOption.setOnClickListener(null);
        trackOnlyNavOption = null;
        sailPlanNavOption.setOnClickListener(null);
        sailPlanNavOption = null;
        explorerNavOption.setOnClickListener(null);
        explorerNavOption = null;
        weatherNavOption.setOnClickListener(null);
        weatherNavOption = null;
        nearbyInfoNavOption.setOnClickListener(null);
        nearbyInfoNavOption = null;
        safetyInfoNavOption.setOnClickListener(null);
        safetyInfoNavOption = null;
        messageCentreNavOption.setOnClickListener(null);
        messageCentreNavOption = null;
        donateNavOption.setOnClickListener(null);
        donateNavOption = null;
        tripInProgressNavOption.setOnClickListener(null);
        tripInProgressNavOption = null;
        homeNavOption.setOnClickListener(null);
        homeNavOption = null;
        profileNavOption.setOnClickListener(null);
        profileNavOption = null;
        appAndLinksNavOption.setOnClickListener(null);
        appAndLinksNavOption = null;
        aboutNavOption.setOnClickListener(null);
        aboutNavOption = null;
        logoutNavOption.setOnClickListener(null);
        logoutNavOption = null;
        tripInProgressEmergencyCallNavOption.setOnClickListener(null);
        tripInProgressEmergencyCallNavOption = null;

        navGroupOne = null;
        navGroupTwo = null;
        navGroupTwoDividerOne = null;
        navGroupTwoDividerTwo = null;
        navGroupThree = null;
        navGroupThreeDividerOne = null;
        navGroupThreeDividerTwo = null;
        navGroupThreeDividerThree = null;
        navGroupFour = null;
        navGroupFourDividerOne = null;

        drawerLayout = null;
        navigationScrollView = null;

        mDrawerToggle = null;

        // Nulling these fields does not unregister anything. LocalBroadcastManager keeps its own
        // reference to each registered receiver until unregisterReceiver is called with it.
        startTripBroadcastReceiver = null;
        stopTripBroadcastReceiver = null;
        tripDAO = null;
    }

    /**
     * The receivers are static with a weak reference, so the process-wide broadcast manager does
     * not keep the drawer, and through its views the activity, reachable. onReceive dereferences
     * get() directly.
     */
    private static class StartTripBroadcastReceiver extends BroadcastReceiver {
        private WeakReference<JalmeRiaNavigationDrawer> jalmeRiaNavigationDrawerWeakReference;

        public StartTripBroadcastReceiver(JalmeRiaNavigationDrawer jalmeRiaNavigationDrawer) {
            jalmeRiaNavigationDrawerWeakReference = new WeakReference<JalmeRiaNavigationDrawer>(jalmeRiaNavigationDrawer);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the action matched by the filter matters here. The intent's contents are not
            // read.
            jalmeRiaNavigationDrawerWeakReference.get().updateOnStartTrip();
        }
    }

    private static class StopTripBroadcastReceiver extends BroadcastReceiver {
        private WeakReference<JalmeRiaNavigationDrawer> jalmeRiaNavigationDrawerWeakReference;

        public StopTripBroadcastReceiver(JalmeRiaNavigationDrawer jalmeRiaNavigationDrawer) {
            jalmeRiaNavigationDrawerWeakReference = new WeakReference<JalmeRiaNavigationDrawer>(jalmeRiaNavigationDrawer);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            jalmeRiaNavigationDrawerWeakReference.get().updateOnStopTrip();
        }
    }

    private static class AccountUpdatedBroadcastReceiver extends BroadcastReceiver {
        private WeakReference<JalmeRiaNavigationDrawer> jalmeRiaNavigationDrawerWeakReference;

        public AccountUpdatedBroadcastReceiver(JalmeRiaNavigationDrawer jalmeRiaNavigationDrawer) {
            jalmeRiaNavigationDrawerWeakReference = new WeakReference<JalmeRiaNavigationDrawer>(jalmeRiaNavigationDrawer);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // When the account changes, the signed-in user's features are re-read and visibility
            // is reapplied, so options appear or disappear on the open screen without rebuilding
            // it.
            jalmeRiaNavigationDrawerWeakReference.get().setFeatureVisibility();
        }
    }
}
