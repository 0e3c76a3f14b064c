/*
 * Singleton store for settings, credentials, the current trip and help-screen flags, all kept in
 * one SecurePreferences instance held in a static field. The first construction moves the entries
 * of two plain SharedPreferences files into that store, clears them and sets a marker key. Getters
 * return fixed defaults when a key is missing. The trip and help-screen map are stored as Gson
 * JSON. The help map is cached in memory and reset by every clear.
 */
package ie.velvinor.delphinus.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.domain.Trip;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AppPreferences {
	
	private static final String SHARED_PREF_NAME = "Delph";
	/**
	 * Only the presence of this key is checked. Once it is stored, later constructions skip the
	 * migration.
	 */
	private static final String SAFE_TRX_ENCRYPTED = "JalmeRia.Encrypted";
	private static final String LOG_TAG = "AppPreferences";
	private static final String TRIP = "trip";
	private static final String ASSISTANT = "help";
	private static final String RUN_ONCE_PREF_NAME = "run_once";
	private static final String[] CLEAR_ON_UPDATE_OR_LOGOUT_KEYS = {"help", "eula"};


	/**
	 * Lazily loaded cache of screen name to viewed flag. Null means it is reloaded from the "help"
	 * key on next use.
	 */
	private HashMap<String, Boolean> helpScreenMap = null;
	private static SharedPreferences prefs;
	
	private Context context;
	private static AppPreferences instance;
	
	private AppPreferences(Context context){
		this.context = context;
		if (prefs == null) {
			prefs = new SecurePreferences(context);
		}
		// The run-once file is migrated before the main file. The marker is written only after
		// both, so a process killed midway repeats the migration on the next construction.
		if (!prefs.contains(SAFE_TRX_ENCRYPTED)) {
			SharedPreferences runOncePrefs = context.getSharedPreferences(RUN_ONCE_PREF_NAME, Context.MODE_PRIVATE);
			encryptAndClear(runOncePrefs, prefs);			
			
			SharedPreferences unsecurePrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
			encryptAndClear(unsecurePrefs, prefs);
			prefs.edit().putBoolean(SAFE_TRX_ENCRYPTED, true).commit();
		}
	}
	
	/**
	 * Synchronized so concurrent first callers share a single instance, built with the application
	 * context.
	 */
	public static synchronized AppPreferences getInstance() {
		if (instance == null) 
			instance = new AppPreferences(DelphinusApplication.getContext());
		return instance;
	}

	@SuppressWarnings("unchecked")
	private void encryptAndClear(SharedPreferences unsecurePrefs, SharedPreferences securePrefs) {
		Map<String, ?> prefsMap = unsecurePrefs.getAll();
		Map.Entry<String, ?> pairs;
		SecurePreferences.Editor securePrefsEditor = (SecurePreferences.Editor) securePrefs.edit();
		for (Iterator<? extends Map.Entry<String, ?>> iterator = prefsMap.entrySet().iterator(); iterator.hasNext();) {
			pairs = iterator.next();
			Object value = pairs.getValue();
			// Only Boolean, String, Integer and Long values are copied. Any other type is dropped,
			// since the source is cleared afterwards.
			if (value instanceof Boolean) {
				securePrefsEditor.putBoolean(pairs.getKey(), (Boolean)value);
			} else if (value instanceof String) {
				securePrefsEditor.putString(pairs.getKey(), (String)value);
			} else if (value instanceof Integer) {
				securePrefsEditor.putInt(pairs.getKey(), (Integer)value);
			} else if (value instanceof Long) {
				securePrefsEditor.putLong(pairs.getKey(), (Long)value);
			}
		}
		// The plain file is cleared only if the secure commit succeeded, so a failed write leaves
		// the original values in place.
		if (securePrefsEditor.commit()) {
			SharedPreferences.Editor edit = unsecurePrefs.edit();
			edit.clear();
			edit.commit();
		}
	}

	public Trip getTrip() {
		Gson gson = new Gson();
		String tripString = prefs.getString(TRIP, null);
		Trip trip;
		// A missing key yields a new empty Trip rather than null.
		if (tripString == null) {
			trip = new Trip();
		}
		else  {
			trip = gson.fromJson(tripString, Trip.class);
		}
		return trip;
	}
	
	public void setTrip(Trip theTrip) {
		Gson gson = new Gson();
		String tripString = gson.toJson(theTrip);
		if (tripString != null && !TextUtils.isEmpty(tripString)) {
			SecurePreferences.Editor tripEditor = (SecurePreferences.Editor) prefs.edit();
			tripEditor.putString(TRIP, tripString);
			tripEditor.commit();
		}
		else  {
			Log.w(LOG_TAG, "Trying to save an empty or a null object!");
		}
	}
	
	public void setPurchaseToken(String productId, String theToken) {
		// Tokens are stored per product, for example "JALMERIA_PURCHASE_TOKEN_" + productId. A null
		// token removes the key.
		setString("JALMERIA_PURCHASE_TOKEN_" + productId, theToken);
	}

	public String getPurchaseToken(String productId) {
		return getString("JALMERIA_PURCHASE_TOKEN_" + productId);
	}
	
	public boolean containsPurchaseToken(String productId) {
		return contains("JALMERIA_PURCHASE_TOKEN_" + productId);
	}
	
	public void removeTrip() {
		SecurePreferences.Editor tripEditor = (SecurePreferences.Editor) prefs.edit();
		tripEditor.remove(TRIP);
		tripEditor.commit();
	}
	
	public void setHelpScreenViewed(String theScreenName, boolean isViewed) {
		initHelpScreenMapIfNecessary();
		Boolean viewedObj = helpScreenMap.get(theScreenName);
		// Writes only when the flag is new or changed. For example, a stored true set to true
		// again causes no write. Otherwise the whole map is serialized again under "help".
		if (viewedObj == null || viewedObj != isViewed) {
			helpScreenMap.put(theScreenName, isViewed);
			Gson gson = new Gson();
			String assistantString = gson.toJson(helpScreenMap);
			if (!TextUtils.isEmpty(assistantString)) {
				SecurePreferences.Editor assistantEditor = (SecurePreferences.Editor) prefs.edit();
				assistantEditor.putString(ASSISTANT, assistantString);
				assistantEditor.commit();
			}
			else  {
				Log.w(LOG_TAG, "Trying to save an empty or a null AppAssistant object!");
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void initHelpScreenMapIfNecessary() {
		if (helpScreenMap == null) {
			Gson gson = new Gson();
			String mapJsonString = prefs.getString(ASSISTANT, null);
			if (mapJsonString == null) {
				helpScreenMap = new HashMap<String, Boolean>();
			}
			else  {
				// Gson parses the raw map's JSON booleans as Boolean values, so the lookups
				// elsewhere get Boolean objects.
				helpScreenMap = gson.fromJson(mapJsonString, HashMap.class);
			}
		}
	}
	
	public boolean isHelpScreenViewed(String theScreenName) {
		initHelpScreenMapIfNecessary();
		boolean viewed = false;
		// A null screen name counts as viewed, while a name that was never stored counts as not
		// viewed.
		if (theScreenName != null) {
			Boolean viewedObj = helpScreenMap.get(theScreenName);
			if (viewedObj != null) 
				viewed = viewedObj;
		}
		else  {
			viewed = true;
		}
		return viewed;
	}

	public void setPassword(String password) {
		setString("DELPHINUS_PASSWORD", password);
	}
	
	public String getPassword() {
		return getString("DELPHINUS_PASSWORD");
	}
	
	public void setUsername(String email) {
		setString("DELPHINUS_USERNAME", email);
	}
	
	public String getUsername() {
		return getString("DELPHINUS_USERNAME");
	}
	
	public Long getLong(String theName) {
		// A missing key gives 0, so this never returns null.
		return Long.valueOf(prefs.getLong(theName, 0));
	}

	public String getString(String theName) {
		return prefs.getString(theName, null);
	}
	
	public boolean getBool(String theName) {
		return prefs.getBoolean(theName, false);
	}
	
	public int getInt(String theName) {
		return prefs.getInt(theName, 0);
	}
	
	protected void setString(String theName, String theValue) {
    	SecurePreferences.Editor prefsEditor = (SecurePreferences.Editor) prefs.edit();
    	// A null value removes the key, so getString returns null afterwards, the same as for a
    	// key never set.
    	if (theValue == null) {
    		prefsEditor.remove(theName);
    	}
    	else  {
    		prefsEditor.putString(theName, theValue);
    	}
		prefsEditor.commit();
	}	

	public boolean contains(String keyExtra) {
		return prefs.contains(keyExtra);
	}
	
	public void put(String theKey, boolean theValue) {
    	SecurePreferences.Editor prefsEditor = (SecurePreferences.Editor) prefs.edit();
    	prefsEditor.putBoolean(theKey, theValue);
    	prefsEditor.commit();
	}
	
	public void put(String theKey, String theValue) {
    	SecurePreferences.Editor prefsEditor = (SecurePreferences.Editor) prefs.edit();
    	prefsEditor.putString(theKey, theValue);
    	prefsEditor.commit();
	}
	
	public void put(String theKey, int theValue) {
    	SecurePreferences.Editor prefsEditor = (SecurePreferences.Editor) prefs.edit();
    	prefsEditor.putInt(theKey, theValue);
    	prefsEditor.commit();
	}
	
	public void put(String theKey, long theValue) {
    	SecurePreferences.Editor prefsEditor = (SecurePreferences.Editor) prefs.edit();
    	prefsEditor.putLong(theKey, theValue);
    	prefsEditor.commit();
	}
	
	public void remove(String theKey) {
    	SecurePreferences.Editor prefsEditor = (SecurePreferences.Editor) prefs.edit();
    	prefsEditor.remove(theKey);
    	prefsEditor.commit();
	}
	
	public void setAcceptedEULA(int versionNumber) {
    	SecurePreferences.Editor prefsEditor = (SecurePreferences.Editor) prefs.edit();
    	// Version and EULA flag are committed in one edit.
    	prefsEditor.putInt("version", versionNumber);
    	prefsEditor.putBoolean("eula", true);
    	prefsEditor.commit();
    }
	
	public void setFlagAlphaStatus(boolean flagStatus) {
    	SecurePreferences.Editor prefsEditor = (SecurePreferences.Editor) prefs.edit();
    	prefsEditor.putBoolean("flag_alpha_active", flagStatus);
    	prefsEditor.commit();
	}
	
	public void setAcknowledgedWelcome(String key) {
		SecurePreferences.Editor prefsEditor = (SecurePreferences.Editor) prefs.edit();
    	// acknowledgedWelcomeForVersion reads keys of the form "MESSAGE_" plus a version code, and
    	// clear always keeps keys with that prefix.
    	prefsEditor.putBoolean(key, true);
    	prefsEditor.commit();
	}
	
	public boolean hasAcceptedEULA() {
		return prefs.getBoolean("eula", false);
	}
	
	public boolean hasActiveFlagAlpha() {
		return prefs.getBoolean("flag_alpha_active", false);
	}
	
	public int getVersion() {
		// Gives -1 until setAcceptedEULA has stored a version.
		return prefs.getInt("version", -1);
	}
	
	public void clearOnLogout() {
		// This keeps EULA acceptance, the version and the help-screen map. Credentials, the
		// phone-verified flag, the device ID and the stored user are removed.
		clear(Arrays.asList("eula", "version", ASSISTANT));
		// Also drops the user held by the application, not only the stored keys.
		DelphinusApplication.setUser(null);
	}

	public void clearOnUpdateOrNewInstall() {
		// Only credentials and the phone-verified flag survive, with "MESSAGE_" keys. EULA,
		// version, help map, trip and device ID are removed, so hasAcceptedEULA then returns
		// false.
		clear(Arrays.asList("jalmeria.PHONE_NUMBER_VERFIED", "DELPHINUS_USERNAME", "DELPHINUS_PASSWORD"));
	}	
	
	@SuppressWarnings("unchecked")
	private void clear(List exclusionKeys) {
		// clears everything except the excluded keys and the welcome message flags
		SecurePreferences.Editor prefsEditor = (SecurePreferences.Editor) prefs.edit();
    	// Removals are queued on one editor and committed once after the loop.
    	Map<String, ?> theMap = prefs.getAll();
    	if (theMap != null) {
	    	Set<String> theSet = theMap.keySet();
	    	Iterator<String> theIterator = theSet.iterator();
	    	String nextKey;
    		while (theIterator.hasNext()) {
    			nextKey = theIterator.next();
    			// Example: with exclusions {"eula"}, "eula" and "MESSAGE_12" are kept and "trip"
    			// is removed.
    			if (!exclusionKeys.contains(nextKey) && nextKey != null && !nextKey.startsWith("MESSAGE_")) {
    				prefsEditor.remove(nextKey);
    			}
    		}
    		prefsEditor.commit();
    	}
    	// Drops the cache so the next help-screen call reloads from the store, where the "help"
    	// key may now be gone.
    	helpScreenMap = null;
	}

	public boolean acknowledgedWelcomeForVersion(int versionCode) {
		return prefs.getBoolean("MESSAGE_" + versionCode, false);
	}

	public void markPhoneNumberAsVerified() {
		SecurePreferences.Editor prefsEditor = (SecurePreferences.Editor) prefs.edit();
    	prefsEditor.putBoolean("jalmeria.PHONE_NUMBER_VERFIED", true);
    	prefsEditor.commit();
	}
	
	public boolean phoneNumberVerified() {
		return prefs.getBoolean("jalmeria.PHONE_NUMBER_VERFIED", false);
	}
	
	protected String getVersionName() {
		// Returned if the package lookup throws NameNotFoundException.
		String versionName = "0.01";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	/**
	 * @return the stored device ID; on first use the Android ID, or a random UUID if that is missing
	 */
	public String getDeviceId() {
		String deviceId = prefs.getString("jalmeria.DEVICE_ID", null);
		if (deviceId == null) {
			deviceId = Settings.Secure.getString(DelphinusApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			if (deviceId == null || deviceId.length() == 0) {
				deviceId = UUID.randomUUID().toString();
			}
			// The chosen id is stored, so later calls return the same value even when it came from
			// the random UUID.
			SecurePreferences.Editor prefsEditor = (SecurePreferences.Editor) prefs.edit();
	    	prefsEditor.putString("jalmeria.DEVICE_ID", deviceId);
	    	prefsEditor.commit();
		}
		return deviceId;
	}

	public void setTilesetModified(long tilesetModified) {
		SecurePreferences.Editor prefsEditor = (SecurePreferences.Editor) prefs.edit();
    	prefsEditor.putLong("jalmeria.PREFS_TILESET_MODIFIED", tilesetModified);
    	prefsEditor.commit();
	}

	public long getTilesetModified() {
		// Gives 0 when no modification time has been stored.
		return prefs.getLong("jalmeria.PREFS_TILESET_MODIFIED", 0);
	}
	
	public int getSelectedMapType(String key){
		// Gives -1 when no map type is stored under the key.
		return prefs.getInt(key, -1);
	}
}
