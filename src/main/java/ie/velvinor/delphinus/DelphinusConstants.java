/*
 * Holds the string keys, numeric codes and fixed thresholds that the rest of the app shares, so
 * that the sender and receiver of an intent, broadcast or stored preference agree by using the
 * same field. Every field of an interface is implicitly public, static and final, so the repeated
 * modifiers change nothing, and a class that implements the interface can use the names without
 * qualifying them. TripMetricsCalculator, for example, builds its local speed broadcast from
 * PERF_PING_SPEED_ACTION and PERF_PING_SPEED_EXTRA. All of these are compile-time constants, so
 * classes compiled against them copy the literal values in, and changing a value means recompiling
 * every user.
 */
package ie.velvinor.delphinus;

/**
 * Constants class for use across all activities, services etc
 *
 */
public interface DelphinusConstants {

	/**
	 * In the usual Java date-pattern letters this is day/month/four-digit year, then 24-hour time
	 * with seconds, then a numeric zone offset such as +0100 from the letter Z.
	 */
	public static final String DELPHINUS_DATETIME_FORMAT 				= "dd/MM/yyyy HH:mm:ss Z";
	/**
	 * This shorter pattern uses a two-digit year and hyphens, and it keeps hours and minutes with
	 * no seconds and no zone, so text in this form cannot carry the offset back when parsed.
	 */
	public static final String DELPHINUS_SIMPLE_DATETIME_FORMAT 		= "dd-MM-yy HH:mm";
	
	public static final String FLAG_ALPHA_ACTIVE 						= "flag_alpha_active";	

	// SharedPreference fields
	public static final String SHARED_PREFERENCE 						= "DELPHINUS_SHARED_PREFERENCES";
	/**
	 * These are keys inside the preferences file named by SHARED_PREFERENCE. Changing the text of
	 * a key leaves any value already stored under the old text unread.
	 */
	public static final String SIGNAL_STRENGTH 							= "DELPHINUS_SIGNAL_STRENGTH";
	public static final String USERNAME									= "DELPHINUS_USERNAME";
	public static final String PASSWORD									= "DELPHINUS_PASSWORD";	
		
	public static final String UPLOAD_IN_PROGRESS 						= "upload_in_progress";
	public static final String PHONE_NUMBER_VERIFIED					= "jalmeria.PHONE_NUMBER_VERFIED";

	// Active state for flag alphas
	public static final String ACTIVE									= "active";
	
	public static final String UPLOAD_COMPLETE 							= "upload_complete";
	public static final String UPLOAD_ERROR 							= "upload_error";
	
	// Trip Status
	public static final String TRACKING								 	= "tracking";
	/**
	 * COMPLETED and IN_PROGRESS are uppercase while the other trip states are lowercase. String
	 * comparison is case-sensitive, so a stored state must match this exact text, and "completed"
	 * would match none of these values.
	 */
	public static final String COMPLETED 								= "COMPLETED";
	public static final String IN_PROGRESS 								= "IN_PROGRESS";
	public static final String ORPHANED									= "orphaned";	
	public static final String CLOSED 									= "closed";
	public static final String SUSPENDED 								= "suspended";
	public static final String PENDING									= "pending";
	public static final String SUBMITTED 								= "submitted";
	
	// Activity extra tags for Boats, Trips and FlagAlphas
	public static final String EXTRA_ASSET 								= "jalmeria.EXTRA_ASSET";	
	
	public static final String EXTRA_VESSEL_ID 							= "jalmeria.EXTRA_VESSEL_ID";
	/**
	 * This holds "TRIP_ID_EXTRA", a different key from EXTRA_TRIP_ID ("TRIP_ID") further down, so
	 * an id put under one key cannot be read back under the other.
	 */
	public static final String TRIP_ID_EXTRA 							= "TRIP_ID_EXTRA";
	
	// Trip stats
	public static final String TRIP_TOKEN_EXTRA 						= "jalmeria.TRIP_TOKEN_EXTRA";
	public static final String TRIP_START_TIME_EXTRA 					= "jalmeria.TRIP_START_TIME_EXTRA";
	public static final String TRIP_END_TIME_EXTRA						= "jalmeria.TRIP_END_TIME_EXTRA";
	public static final String TRIP_FASTEST_ONE_MIN_EXTRA 				= "jalmeria.TRIP_FASTEST_ONE_MIN_EXTRA";
	public static final String TRIP_FASTEST_FIVE_MIN_EXTRA 				= "jalmeria.TRIP_FASTEST_FIVE_MIN_EXTRA";
	
	public static final String PERFORMANCE_UPLOAD_STATUS_EXTRA 			= "jalmeria.PERFORMANCE_UPLOAD_STATUS_EXTRA";
	public static final String PERFORMANCE_TRIP_UPLOADED_ACTION 		= "jalmeria.PERFORMANCE_TRIP_UPLOADED_ACTION";
	public static final String PERFORMANCE_TRIP_ID_EXTRA 				= "jalmeria.PERFORMANCE_TRIP_ID_EXTRA";
	
	// Trip points state
	public static final String POINT_SELECTION 							= "pointSelection";
	public static final String NEW_POINTS 								= "newPoints";
	public static final String TRIP_POINT_EDITABLE 						= "tripPointEditable";
	public static final String PENDING_CLOSE 							= "pending_close";
	public static final String IGNORE_MARKER_INFO_CONTENTS 				= "IGNORE_MARKER_INFO_CONTENTS";
	
	// Intent extra tag Constants to pass selection onto Maps
	public static final String EXTRA_KEY_LOCATION 						= "location";
	public static final String EXTRA_KEY_RADIUS 						= "radius";
	public static final String EXTRA_KEY_FORCEREFRESH					= "force_refresh";	
	public static final String EXTRA_KEY_LOC_PROV_ENABLE_ALL			= "enable_all_loc_providers";
	public static final String EXTRA_KEY_LOC_PROV_DISABLE_ALL			= "disable_all_loc_providers";
	public static final String EXTRA_KEY_LOC_PROV_EXPAND_DISTANCE_FILTER = "disable_gps_provider";	// Legacy name only				
	public static final String EXTRA_KEY_LOC_PROV_USE_WARNING_MIN_DIST = "use_warning_min_dist";	// Use the warning distance filter even if not on roaming
	
	public static final String EXTRA_LATITUDE 							= "jalmeria.EXTRA_LATITUDE";
	public static final String EXTRA_LONGITUDE 							= "jalmeria.EXTRA_LONGITUDE";
	public static final String EXTRA_LATLNG 							= "jalmeria.EXTRA_LATLNG";
	public static final String EXTRA_DATE_TIME 							= "DATE_TIME";
	
	public static final String NAME_EXTRA 								= "ie.velvinor.delphinus.NAME_EXTRA";
	public static final String START_POINT_EXTRA								= "jalmeria.START_POINT_EXTRA";		
	
	public static final String ASSISTIVE_SERVICE						= "ASSISTIVE_SERVICE";
	public static final String EMERGENCY_SERVICE						= "EMERGENCY_SERVICE";
		
	// Common action/extras related to menu position judgement activities
	public static final String ACTION_ABOUT_MENU_POSITION 				= "jalmeria.ACTION_ABOUT_MENU_POSITION";
	public static final String EXTRA_ABOUT_MENU_POSITION 				= "jalmeria.EXTRA_ABOUT_MENU_POSITION";
	
	public static final String ACTION_PORT_INFO_ROW_CLICKED 			= "jalmeria.ACTION_PORT_INFO_ROW_CLICKED";
	
	public static final String EXTRA_SAFETY_INFO_POSITION 				= "jalmeria.EXTRA_SAFETY_INFO_POSITION";
	public static final String ACTION_SAFETY_INFO_POSITION 				= "jalmeria.ACTION_SAFETY_INFO_POSITION";	
	
	public static final String EXTRA_EMERGENCY_CONTACT 					= "jalmeria.EXTRA_EMERGENCY_CONTACT";
	
	public static final String EXTRA_CHECKLIST_PAGE						= "jalmeria.EXTRA_CHECKLIST_PAGE";
	
	// Activity constants for Edit Pings/End Points
	public static final int GEOPOINT_EDIT_OK							= 1;
	/**
	 * The two edit outcomes are the distinct values 1 and 2, so a caller can tell them apart by
	 * comparing ints.
	 */
	public static final int GEOPOINT_EDIT_NO_PRESS 						= 2;
	
	/**
	 * EDIT_GEOPOINT is 0, UPDATE_TRIP_REQUEST is 1 and TRIP_UPDATED further down is 2, so each of
	 * the three is a distinct int.
	 */
	public static final int EDIT_GEOPOINT								= 0;
	public static final int UPDATE_TRIP_REQUEST							= 1;
	
	public static final String SMS_DONATE_SERIALIZED_NAME 				= "sms_donate";
	
	// Default zoom setting 
	public static final int DEFAULT_RADIUS								= 150;
		
	// Default map coord for Geo-Points
	public static final String CURRENT_POSITION 						= "CURRENT_POSITION"; 
	
	// Default preference indicating the frequency of collection of data
	public static final int CONTINUOUS_FREQUENCY 						= 100;
	/**
	 * The three frequency levels are 100, 50 and 0, each distinct, so a stored value names exactly
	 * one level. They are not the millisecond intervals of the TRACK_ONLY_MODE_* constants.
	 */
	public static final int TEN_MINUTE_FREQUENCY 						= 50;
	public static final int THIRTY_MINUTE_FREQUENCY 					= 0;
	
	// Subscription/purchase settings
	public static final String PERFORMANCE_MODE_EXTRA					= "jalmeria.PERFORMANCE_MODE";
	public static final String PERFORMANCE_REPORTS_MODE_EXTRA			= "jalmeria.PERFORMANCE_REPORTS_MODE";
	public static final String JALMERIA_MODE_EXTRA						= "jalmeria.JALMERIA_MODE";
	public static final String TRACKING_MODE_EXTRA						= "jalmeria.TRACKING_MODE_EXTRA";
	public static final String END_POINT_EXTRA					 		= "jalmeria.END_POINT_EXTRA";
	public static final String FROM_TRIP_HISTORY						= "jalmeria.FROM_TRIP_HISTORY";
	
	/**
	 * These are preference keys, so changing the text of one orphans any value already saved under
	 * the old text. Intent extra keys only need the sender and receiver to read the same field.
	 */
	public static final String PREFS_SELECTED_MAP_TYPE					= "jalmeria.PREFS_SELECTED_MAP_TYPE";
	public static final String PREFS_TILESET_MODIFIED					= "jalmeria.PREFS_TILESET_MODIFIED";
	public static final String PREFS_TRACK_ONLY_FREQUENCY				= "jalmeria.PREFS_TRACK_ONLY_FREQUENCY";
	public static final String PREFS_ENC_WARNING_SHOW_ACTIVE_TRIP		= "jalmeria.PREFS_ENC_WARNING_SHOW_ACTIVE_TRIP";
	public static final String PREFS_ENC_WARNING_SHOW_TRIP_REVIEW		= "jalmeria.PREFS_ENC_WARNING_SHOW_ACTIVE_TRIP";
	public static final String PREFS_DEVICE_ID							= "jalmeria.DEVICE_ID";
	
	public static final int CHARACTER_COUNT_LIMIT						= 140;

	public static final String FILE_PATH							 	= "FILE_PATH";
	
	/**
	 * Trip flags are the strings "1" and "2" (see IN_TRIP_STATUS), not ints, so they must be
	 * compared as text with equals.
	 */
	public static final String OUT_OF_TRIP_STATUS						= "2";
	
	// Battery levels
	public static final float WARNING_BATTERY_LEVEL						= 30.0f;
	/**
	 * The critical level sits below the warning level, 10.0 against 30.0.
	 */
	public static final float CRITICAL_BATTERY_LEVEL					= 10.0f;
	
	/**
	 * The photo request codes 11000, 11001, 12000 and 12001 are each distinct and lie well above
	 * the permission codes 0 to 8, so the two groups cannot collide.
	 */
	public static final int RETAKE_PHOTO_REQUEST_CODE					= 11001;
	public static final int SELECT_IMAGE_REQUEST_CODE					= 11000;
	public static final int INCIDENT_PHOTO_REQUEST						= 12000;

	public static final String PHOTO_INCIDENT							= "PHOTO_INCIDENT";
	public static final int INCIDENT_PHOTO_LIBRARY_REQUEST				= 12001;
	
	/**
	 * The permission request codes run from 0 (REQUEST_ALL) through 8 with no value repeated, so a
	 * result callback can tell the requests apart. A new request needs an unused number, and note
	 * that the numbers are not declared in order, since 6 appears after 8.
	 */
	public static final int REQUEST_LOCATION 							= 1;
	
	public static final int REQUEST_CALL_PHONE                          = 2;
	public static final int REQUEST_CONTACTS                          	= 3;
	public static final int REQUEST_EMERGENCY_CALL                      = 4;
	public static final int REQUEST_CAMERA							    = 5;
	public static final int REQUEST_INCIDENT_PHOTO_CAMERA_PERMISSIONS   = 7;

	public static final int REQUEST_INCIDENT_PHOTO_LIBRARY_PERMISSIONS  = 8;


	public static final int REQUEST_CAMERA_AND_STORAGE									= 6;
	
	/**
	 * 30 * 1000 = 30000 milliseconds, which is thirty seconds.
	 */
	public static final int EMERGENCY_CALL_SCREEN_REFRESH_TIME			= 30 * 1000;
		
	// Permissions
	public static final int REQUEST_ALL 								= 0;

	/**
	 * 1000 * 60 * 5 = 300000 milliseconds, which is five minutes. NORM_MIN_DISTANCE (1000) is half
	 * of WARNING_MIN_DISTANCE (2000).
	 */
	public static final int NORM_MIN_TIME 								= 1000 * 60 * 5;
	public static final int NORM_MIN_DISTANCE 							= 1000;	
	
	public static final int WARNING_MIN_DISTANCE						= 2000;
	
	/**
	 * 1000 * 60 * 10 = 600000 ms and 1000 * 60 * 30 = 1800000 ms. Both int products stay far below
	 * Integer.MAX_VALUE.
	 */
	public static final int TRACK_ONLY_MODE_TEN_MINUTES					= 1000 * 60 * 10;
	public static final int TRACK_ONLY_MODE_THIRTY_MINUTES				= 1000 * 60 * 30;
	
	/**
	 * The one-time and continuous track-only modes share the same distance value, 10.
	 */
	public static final int TRACK_ONLY_MODE_ONE_TIME_DISTANCE			= 10;
	public static final int TRACK_ONLY_MODE_CONTINUOUS_DISTANCE			= 10;
	
	public static final int MAX_DISTANCE								= 0;
	
	/**
	 * Multiplying metres by this factor gives nautical miles; for example, 1852 metres times
	 * 0.000539957 is about 1.0.
	 */
	public static final double NM_IN_A_METRE							= 0.000539957;
	
	/**
	 * This value is negative, so it never equals a distance returned by Location.distanceBetween,
	 * which is never below zero. The literal -9999 converts to float exactly, so an == comparison
	 * against it holds.
	 */
	public static final float NULL_DISTANCE								= -9999;
	
	/**
	 * These are broadcast action strings, and a receiver's filter matches only this exact text.
	 */
	public static final String BROADCAST_ACCOUNT_UPDATED				= "jalmeria.BROADCAST_ACCOUNT_UPDATED";
	
	public static final String BROADCAST_NOTIFICATION_COUNT_UPDATE		= "jalmeria.BROADCAST_NOTIFICATION_COUNT_UPDATE";
	public static final String BROADCAST_EXTRA_FLAG_ALPHA_CODE			= "jalmeria.BROADCAST_EXTRA_FLAG_ALPHA_CODE";
	
	public static final String BROADCAST_NOTIFICATION_FLAG_ALPHA		= "jalmeria.BROADCAST_NOTIFICATION_FLAG_ALPHA";
	
	public static final String EXTRA_USER_ID							= "user_id";
	
	public static final String EXTRA_TRIP_ID							= "TRIP_ID";
	public static final String IN_TRIP_STATUS							= "1";
	public static final String FEATURE_WEATHER							= "jalmeria.FEATURE_WEATHER";	
	
	public static final String FEATURE_LOGGING							= "jalmeria.FEATURE_LOGGING";
	
	public static final String FEATURE_PERFORMANCE						= "jalmeria.FEATURE_PERFORMANCE";
	
	public static final String FEATURE_SAILING							= "jalmeria.FEATURE_SAILING";
    
	public static final String FEATURE_SMS_DONATE						= "jalmeria.FEATURE_SMS_DONATE";

    public static final String FEATURE_CHECKLIST						= "jalmeria.FEATURE_CHECKLIST";
    
    public static final String FEATURE_EXT_WEB_LINL						= "jalmeria.FEATURE_EXT_WEB_LINK";
    

    public static final String ACTION_LOGOUT 							= "jalmeria.ACTION_LOGOUT"; 
	
	public static final String ACTION_WEATHER_SERVICE_ERROR				= "jalmeria.ACTION_WEATHER_SERVICE_ERROR";
	
	public static final float ANCHOR_U									= 0.55f;
	public static final float ANCHOR_V									= 0.77f;
	
	// Broadcast action for changes in viewed/marked message status
	public static final String BROADCAST_MESSAGE							= "jalmeria.BROADCAST_MESSAGE"; 
	
	// Message state for Message Centre
	public static final String MESSAGE_STATE_MARKED						= "MARKED";
	/**
	 * The message states are uppercase, unlike most status values here, so matches must use the
	 * same case.
	 */
	public static final String MESSAGE_STATE_VIEWED						= "VIEWED";
	
	// Message action from Broadcaster
	public static final String ACTION_MESSAGE_CENTRE_MESSAGE_AVAILABLE	= "jalmeria.ACTION_MESSAGE_CENTRE_MESSAGE_AVAILABLE";
	public static final String EXTRA_MESSAGE_CENTRE_MESSAGE				= "jalmeria.EXTRA_MESSAGE_CENTRE_MESSAGE";
	public static final String EXTRA_MESSAGE_CENTRE_MESSAGE_ID			= "jalmeria.EXTRA_MESSAGE_CENTRE_MESSAGE_ID";
	public static final String EXTRA_MESSAGE_CENTRE_LAST_BROADCAST		= "jalmeria.EXTRA_MESSAGE_CENTRE_LAST_BROADCAST";
	public static final String MESSAGE_PREFIX							= "MESSAGE_"; 
		
	//Timestamp of the most recent successful subscription validation request.
	public static final String LAST_SUCCESSFUL_SUB_CHECK_TIMESTAMP 		= "LAST_SUCCESSFUL_SUB_CHECK_TIMESTAMP";
	
	/**
	 * This value contains a space and is uppercase, so it never equals CLOSED ("closed").
	 */
	public static final String OPERATOR_CLOSED							= "OPERATOR CLOSED";	
	
	public static final String NEW_USER_REGISTRATION 					= "NEW_USER_REGISTRATION";
	
	// Min trip minutes to record/show/store
	public static final int MINIMUM_TRIP_DURATION						= 15;
	
	public static final int TRIP_UPDATED								= 2;
	
	/**
	 * 15 * 60 * 1000 = 900000 milliseconds, which is fifteen minutes and the same value as
	 * ALARM_INTERVAL. Both are long, whereas MINIMUM_TRIP_DURATION states fifteen as a count of
	 * minutes.
	 */
	public static final long MAX_TIME                     				= 15 * 60 * 1000;
	
	/**
	 * This is a two-character string, not a number.
	 */
	public static final String ZERO_TIME								= "00";
	
	public static final long ALARM_INTERVAL								= 15 * 60 * 1000;
	
	public static final String VERSION									= "version";
	
	public static final String YES										= "yes";
	
	public static final String TOS										= "tos";
	
	public static final String EULA										= "eula";
	
	/**
	 * This key is prefixed with the full package name, unlike the shorter prefixes used elsewhere.
	 * Only the exact text matters when matching it.
	 */
	public static final String ACTIVE_LOCATION_UPDATE_PROVIDER_DISABLED = "ie.velvinor.delphinus.active_location_update_provider_disabled";
	
	public static final String BROADCAST_TRIP_STARTED 					= "jalmeria.BROADCAST_TRIP_STARTED";
	public static final String BROADCAST_TRIP_STOPPED 					= "jalmeria.BROADCAST_TRIP_STOPPED";
	
	// trip report intent extras
	public static final String REPORT_INTENT_ACCURACY					= "accuracy";
	/**
	 * This value is uppercase, while the other report extras are short lowercase keys such as
	 * "lat" and "long".
	 */
	public static final String REPORT_INTENT_PENDING					= "REPORT_INTENT_PENDING";
	public static final String REPORT_INTENT_TIME						= "time";
	public static final String REPORT_INTENT_LONG						= "long";
	public static final String REPORT_INTENT_LAT						= "lat";
	
	public static final String REPORT_FILTER							=  "trip_in_progress_report";
	
	public static final String MAP_CACHE_REFRESH_DATE					= "jalmeria.MAP_CACHE_REFRESH_DATE";
	
	public static final int PING_BATCH_SIZE								= 25;
		
	public static final String PENDING_UPLOAD							= "pending_upload";
	
	// Performance Insight data.
	public static final String PERF_PING_SPEED_ACTION 					= "jalmeria.PERF_PING_SPEED_ACTION";
	/**
	 * TripMetricsCalculator.broadcastSpeed sends a local broadcast with PERF_PING_SPEED_ACTION and
	 * puts the ping's speed under this key as a String. That speed may be the one-decimal average
	 * produced by "%.1f", such as "4.2", so a receiver reads it as text and parses it itself.
	 */
	public static final String PERF_PING_SPEED_EXTRA 					= "jalmeria.PERF_PING_SPEED_EXTRA";

    // Reporting
    public static final String LOCATION_PENDING                         = "location_pending";

    public static final String APPTAG                                   = "JalmeRia";
    
    public static final String JALMERIA_INFORMATIONAL_NOTIFICATION_CHANNEL_ID = "Informational";
    
    public static final String SAIL_PLAN_START_POINT					= "SAIL_PLAN_START_POINT"; 
    public static final String SAIL_PLAN_WAY_POINT						= "SAIL_PLAN_WAY_POINT";
    public static final String SAIL_PLAN_END_POINT						= "SAIL_PLAN_END_POINT";
    
  	public static final String SKU_JALMERIA_SUBSCRIPTION					= "delphinus_sar_subscription";

  	/**
  	 * These are stored preference keys, so changing their text leaves previously saved values
  	 * under the old keys.
  	 */
  	public static final String PREF_PURCHASE_TOKEN 						= "JALMERIA_PURCHASE_TOKEN";
  	public static final String PREF_USER 								= "jalmeria.USER";
    
}
