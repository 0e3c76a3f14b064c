/*
 * Application subclass that sets up push notifications, icon fonts, analytics, web debugging and
 * an Android O notification channel in onCreate, and keeps process-wide static state reached
 * through static helpers. onCreate stores the instance that getContext, getTypeface, getLocale and
 * JalmeRiaResources read, so those helpers only work after the platform has created the
 * application. The signed-in user lives in a static field backed by JSON in the default shared
 * preferences; vessel types and a lazily created TripDAO are also static. The two OneSignal
 * handlers count received notifications, broadcast each one locally, and route opened
 * notifications carrying a message id to the splash screen.
 */
package ie.velvinor.delphinus;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.joanzapata.iconify.Iconify;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import ie.velvinor.delphinus.activity.SplashscreenActivity;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.Feature;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.logger.JalmeRiaEventLogger;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.ui.assistant.AppAssistant;
import ie.velvinor.jalmeria.activities.JalmeRiaActivity;
import ie.velvinor.jalmeria.domain.Activity;
import ie.velvinor.jalmeria.domain.VesselType;
import ie.velvinor.jalmeria.fonts.IcoMoonModule;
import ie.velvinor.jalmeria.model.MessageCentreMessage;
import ie.velvinor.jalmeria.model.JalmeRiaBroadcast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

import jalmeria.R;

public class DelphinusApplication extends MultiDexApplication {


    /**
     * Shared-preferences key for a counter that MessageCentreNotificationReceivedHandler
     * increments on each received notification.
     */
    public static final String PREF_NOTIFICATION_COUNT = "NOTIFICATION_COUNT";
    private static DelphinusApplication instance;
    private static HashMap<String, Typeface> typefaceCache = new HashMap<String, Typeface>();
    private static TripDAO tripDAO;
    /**
     * In-memory copy of the signed-in user; set only by setUser, read first by getSignedInUser and
     * read alone by loggingEnabled and updateVessels.
     */
    private static User user;
    private static List<VesselType> vesselTypes;
    /**
     * One Gson used both to serialise the user in setUser and to parse it in getSignedInUser.
     */
    private static Gson gson = new Gson();
    private AppAssistant assistant;

	public static Context getContext() {
        return instance.getApplicationContext();
	}

    public static List<VesselType> getVesselTypes() {
        return vesselTypes;
    }

    public static void setVesselTypes(List<VesselType> vesselTypes) {
        DelphinusApplication.vesselTypes = vesselTypes;
    }

    /**
     * Maps the stored track-only frequency setting to an interval: 100 gives 0, 50 gives 10, 0
     * gives 30, and any other stored value falls through to 0.
     */
    public static int getTrackModeRecordingInterval() {
        AppPreferences prefs = AppPreferences.getInstance();
        int performanceInterval = prefs.getInt("jalmeria.PREFS_TRACK_ONLY_FREQUENCY");
        switch (performanceInterval) {
            case 100:
                return 0;
            case 50:
                return 10;
            case 0:
                return 30;
            default:
                return 0;
        }
    }

	@Override
	public void onCreate() {
		super.onCreate();

        // OneSignal Initialization
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new MessageCentreNotificationOpenedHandler())
                .setNotificationReceivedHandler(new MessageCentreNotificationReceivedHandler())
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None)
                .init();

		// Must be set before anything calls getContext or the other static helpers that read
		// instance.
		instance = this;

		Iconify.with(new IcoMoonModule());
        JalmeRiaEventLogger.logEvent(JalmeRiaEventLogger.LoggableEventEnum.ON_USER_START_APPLICATION);

        // setWebContentsDebuggingEnabled exists from API 19, hence the KITKAT check; flags is a
        // bitmask, so a non-zero AND with FLAG_DEBUGGABLE means the build is debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) )
            {
                // enable Chrome Web Inspector for debuggable builds
                WebView.setWebContentsDebuggingEnabled( true );
            }
        }

        // Flurry is only started when the string resource holds a key, so a build with an empty
        // flurryApiKey skips analytics.
        String flurryApiKey = getString(R.string.flurryApiKey);
        if (!TextUtils.isEmpty(flurryApiKey)) {
            new FlurryAgent.Builder()
                    .withLogEnabled(false)
                    .build(this, flurryApiKey);
        }

        // Notification channels exist from Android O; notifications posted to the "Informational"
        // channel id get high importance, red lights and vibration. Calling
        // createNotificationChannel on each launch with an existing id leaves the user's changes
        // to that channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel("Informational", "JalmeRia Informational", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(channel);
        }
	}

    /**
     * Returns the in-memory user if set; otherwise it parses the JSON stored under "jalmeria.USER",
     * or returns null if nothing is stored. The parsed user is not cached, so each call parses
     * again until setUser runs.
     */
    public static User getSignedInUser() {
        User retVal = null;

        if (user != null) {
            retVal = user;
        } else {
            // fall back to the user persisted in the shared preferences
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(DelphinusApplication.getContext());
            String userJson = sharedPref.getString("jalmeria.USER", null);

            if (userJson != null) {
                retVal = gson.fromJson(userJson, User.class);
            }
        }
        return retVal;
    }

    /**
     * Persists synchronously with commit before updating the in-memory field, so getSignedInUser
     * in a later process reads the same user.
     */
    public static void setUser(User userArg) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(DelphinusApplication.getContext());
        SharedPreferences.Editor editor = sharedPref.edit();

        String userJson = gson.toJson(userArg);
        editor.putString("jalmeria.USER", userJson);
        editor.commit();

        user = userArg;
    }

    /**
     * Lazily creates one AppAssistant per application object; setAssistant can replace it.
     */
    public AppAssistant getAssistant() {
        if (assistant == null) {
            assistant = new AppAssistant();
        }
        return assistant;
    }
    public void setAssistant(AppAssistant assistant) {
        this.assistant = assistant;
    }

    /**
     * Creates a new Typeface from the asset file on every call.
     */
    public static Typeface getTypeface(String file) {
		Typeface result = Typeface.createFromAsset(instance.getApplicationContext().getAssets(), file);
		
		return result;
	}

    /**
     * Reads only the in-memory user, so it returns false until setUser has run in this process
     * even if a user is persisted.
     */
    public static boolean loggingEnabled() {
        return user != null && user.getFeature("jalmeria.FEATURE_LOGGING") != null;
    }

    /**
     * Replaces the user's vessels in place: an existing list is cleared and refilled rather than
     * swapped, so holders of that list see the new contents, and a null argument leaves it empty.
     * Expects setUser to have set the in-memory user.
     */
    public static void updateVessels(List<Vessel> vessels) {
        if (user.getVessels() == null) {
            user.setVessels(new ArrayList<Vessel>());
        } else {
            user.getVessels().clear();
        }

        if (vessels != null) {
            user.getVessels().addAll(vessels);
        }
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes is 0 when the label was given as plain text rather than a string resource, in
        // which case nonLocalizedLabel holds it.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * False when the signed-in user has no feature of that name; expects a signed-in user.
     */
    public static final boolean requiresCreditForFeature(String featureName) {
        Feature feature = getSignedInUser().getFeature(featureName);
        return feature != null && feature.isCreditRequired();
    }

    public static final Locale getLocale() {
        return instance.getResources().getConfiguration().locale;
    }

    public static String getVersionName() {
        return "2018.1.7";
    }
    public static String getStoredDeviceId() {
        final AppPreferences prefs = AppPreferences.getInstance();
        return prefs.getDeviceId();
    }

    /**
     * Chooses JalmeRiaActivity when useMenu holds, otherwise the single activity named by the
     * user's features.
     */
    public static Class launch() {
        User user = getSignedInUser();
        Class launchActivityClazz;
        if (useMenu(user)) {
            launchActivityClazz = JalmeRiaActivity.class;
        } else {
            launchActivityClazz = user.getFeatures().getSingleLaunchActivity();
        }
        return launchActivityClazz;
    }

    /**
     * True only when a user, given or looked up, has more than one active feature: a count of 2
     * gives true, 1 or 0 gives false, and no user gives false.
     */
    public static boolean useMenu(User user) {
        boolean useMenuResult = true;
        if (user == null) {
            user = getSignedInUser();
        }
        if (user == null || user.getFeatures().activeFeatureCount() <= 1) {
            useMenuResult = false;
        }
        return useMenuResult;
    }

    public static boolean useMenu() {
        return useMenu(null);
    }

    public static boolean deviceSimOperatorSupported() {
        final Context context = getContext();
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSimOperator returns the MCC followed by the MNC as digits, so the first three
        // characters are the mobile country code compared with the supportedMCC resource; an empty
        // result leaves the answer false.
        final String mccMnc = telephonyManager.getSimOperator();
        boolean simSupported = false;
        if (!TextUtils.isEmpty(mccMnc)) {
            final String deviceMcc = mccMnc.substring(0, 3);
            final String applicationMCC = context.getString(R.string.supportedMCC);
            if (applicationMCC.equals(deviceMcc)) {
                simSupported = true;
            }
        }
        return simSupported;
    }

    /**
     * Returns the first vessel type's own activity list whose type equals the argument, not a
     * copy, or a new empty list when none matches or vessel types are not loaded.
     */
    public static List<Activity> getActivitiesForVesselType(String type) {
        List<Activity> activities = new ArrayList<Activity>();
        if (vesselTypes != null) {
            for (int i=0; i < vesselTypes.size(); i++) {
                VesselType vesselType = vesselTypes.get(i);
                if (vesselType.getType().equals(type)) {
                    activities = vesselType.getActivities();
                    break;
                }
            }
        }
        return activities;
    }

    /**
     * With no break, the last activity whose id matches wins; returns null when none matches, and
     * the description follows the application locale's language.
     */
    public static String getLocalisedActivityDescriptionFor(String vesselType, String activityType) {
        List<Activity> vesselActivities = getActivitiesForVesselType(vesselType);

        String activityDescription = null;

        for (int i=0; i < vesselActivities.size(); i++) {
            Activity activity = vesselActivities.get(i);
            if (activity.get_id().equals(activityType)) {
                activityDescription = activity.byLanguage(DelphinusApplication.getLocale().getLanguage());
            }
        }
        return activityDescription;
    }

    /**
     * Whether a track-only (performance) trip is in progress.
     */
    public static boolean hasActiveTrackOnlyTrip() {
        // The TripDAO is created on first use and then shared by the three trip checks.
        if (tripDAO == null) {
            tripDAO = new TripDAO();
        }
        return tripDAO.getPerformanceTrip() != null;
    }

    /**
     * Whether there is a track-only (performance) trip or an active trip.
     */
    public static boolean hasActiveTrip() {
        if (tripDAO == null) {
            tripDAO = new TripDAO();
        }
        return tripDAO.getPerformanceTrip() != null || tripDAO.getActiveTrip() != null;
    }
    /**
     * Like hasActiveTrip, but also counts a pending trip through getActiveOrPendingTrip.
     */
    public static boolean hasActiveOrPendingTrip() {
        if (tripDAO == null) {
            tripDAO = new TripDAO();
        }
        return tripDAO.getPerformanceTrip() != null || tripDAO.getActiveOrPendingTrip() != null;
    }

    public static int getResourceIdentifier(String name, String type) {
        // Looks the name up in this application's package; Resources.getIdentifier returns 0 when
        // no such resource exists.
        int result = getContext().getResources().getIdentifier(name, type, getContext().getPackageName());
        return result;
    }

    public static int getPixelsFromDp(float dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5.
        int pixels = (int) (dpValue * scale + 0.5f);

        return pixels;
    }

    public static String resourceToString(int resource) {
        InputStream inputStream = getContext().getResources().openRawResource(resource);

        String result = null;
        try {
            // Sizes the buffer from available() and fills it with a single read, then decodes with
            // the platform default charset; any exception is printed and leaves the result null.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            result = new String(buffer);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The stream is closed in every case, and a failure to close is only printed.
            try {
                inputStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    public static String getClientDefaultLanguageCode() {
        return getContext().getResources().getString(R.string.defaultLanguage);
    }

    public static String translateTagTypeToEnglish(String tagType) {
        String[] localisedTagTypes = JalmeRiaResources.getResources().getStringArray(R.array.tagTypes);
        String[] baseTagTypes = JalmeRiaResources.getResources().getStringArray(R.array.defaultTagTypes);
        // Stays null when the tag type is not in the localised array.
        String translatedTagType = null;
        // both arrays share the same order, so the index maps a localised tag type to its default
        for (int i = 0; i < localisedTagTypes.length; i++) {
            String localisedTagType = localisedTagTypes[i];
            if (localisedTagType.equals(tagType)) {
                translatedTagType = baseTagTypes[i];
                break;
            }
        }
        return translatedTagType;
    }

    /**
     * Static access to the application's Resources through instance, valid only after onCreate.
     */
    public static class JalmeRiaResources {
        public static Resources getResources() {
            return instance.getResources();
        }
    }

    /**
     * Inner class so it can reach getContext, extractBroadcast and startActivity on the
     * application.
     */
    private class MessageCentreNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
        // This fires when a notification is opened by tapping on it.
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            JalmeRiaBroadcast broadcast = extractBroadcast(result.notification);
            String messageId = broadcast != null ? broadcast.get_id() : null;

            // only notifications carrying a message id open the message centre
            if (messageId != null) {
                Intent openMessageHandler = new Intent(getContext(), SplashscreenActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application context rather than from an activity.
                openMessageHandler.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                openMessageHandler.putExtra("jalmeria.EXTRA_MESSAGE_CENTRE_MESSAGE_ID", messageId);
                startActivity(openMessageHandler);
            }
        }
    }

    /**
     * Builds a JalmeRiaBroadcast from the notification's title, body and the messageId entry of
     * its additional data. A missing messageId makes getString throw JSONException, so the method
     * returns null and the opened handler starts nothing.
     */
    private JalmeRiaBroadcast extractBroadcast(OSNotification notification) {
        JalmeRiaBroadcast retVal;
        try {
            String messageId = notification.payload.additionalData.getString("messageId");
            String subject = notification.payload.title;
            String message = notification.payload.body;
            retVal = new JalmeRiaBroadcast();
            retVal.set_id(messageId);
            retVal.setTitle(subject);
            retVal.setMessage(new MessageCentreMessage(message));
        } catch (JSONException ex) {
            retVal = null;
        }
        return retVal;
    }

    private class MessageCentreNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {
        @Override
        public void notificationReceived(OSNotification notification) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(DelphinusApplication.getContext());
            // increment the stored count of received notifications
            int notificationCount = sharedPref.getInt(PREF_NOTIFICATION_COUNT, 0);
            notificationCount = notificationCount + 1;
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(PREF_NOTIFICATION_COUNT, notificationCount);
            editor.commit();

            // The local broadcast carries the extracted broadcast, which is null when the payload
            // lacks a messageId.
            Intent updateWidgetIntent = new Intent("jalmeria.BROADCAST_NOTIFICATION_COUNT_UPDATE");
            updateWidgetIntent.putExtra("jalmeria.BROADCAST_MESSAGE", extractBroadcast(notification));
            LocalBroadcastManager.getInstance(DelphinusApplication.getContext()).sendBroadcast(updateWidgetIntent);
        }
    }

}
