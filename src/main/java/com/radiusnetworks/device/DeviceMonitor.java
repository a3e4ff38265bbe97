package com.radiusnetworks.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.UUID;

/**
 * Gathers device and app details for request headers; all state is static and shared across
 * instances.
 */
public class DeviceMonitor {

	private static final String TAG = "DeviceMonitor";
	
	private static final String UNKNOWN_VALUE_PLACEHOLDER = "unknown";
	
    private static final String FRAMEWORK_PREFERENCE_FILE = "rn_framework_app_info";
    private static final String LEGACY_PK_APP_ID_KEY = "radius_proximity_device_id";
    private static final String LEGACY_CK_DEVICE_ID_FILE = "device_id.xml";
    private static final String APP_ID_KEY = "rn_framework_app_id";
    /**
     * A random UUID made once per process; used as the app id until a stored id is read or
     * written.
     */
    private static final String APP_ID_BASE = UUID.randomUUID().toString();
    
    // application context shared by all instances
    static volatile Context appContext;
    
    private static final Object lock = new Object();

	private static volatile String appId;
	private static final String FRAMEWORK_VERSION = "0.14.0";
	
	private static final String DEVICE_PLATFORM = "android";
	private static String DEVICE_MODEL;

	private static final String DEVICE_BUILD =
			android.os.Build.VERSION.RELEASE +"+" + android.os.Build.DISPLAY + "-" + android.os.Build.VERSION.INCREMENTAL;
	
	/**
	 * With all parts null this is "unknown-unknown-unknown".
	 */
	private static final String UNKNOWN_APP_VERSION = formatAppVersion(null, null, null);
	
	private static volatile String appVersion;

	static {	
		appId = APP_ID_BASE;
		appVersion = UNKNOWN_APP_VERSION;

		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;

		// Avoids repeating the manufacturer when the model name already begins with it.
		if (model.startsWith(manufacturer)) {
			DEVICE_MODEL = android.os.Build.BRAND +" "+ model;
		} else {
			DEVICE_MODEL = android.os.Build.BRAND +" "+ manufacturer +" "+ model;
		}
	}
	
	/**
	 * Initializes the internal state for this {@code DeviceMonitor} class.  The application
	 * {@link Context} must be set before ANY {@link DeviceMonitor} operation is executed.
	 * 
	 * @param context
	 */
	public static void setAppContext(Context context) {
		if(context == null) throw new NullPointerException("context cannot be null");
		// Double-checked with the volatile field, so only the first non-null context ever
		// initializes the state.
		if(appContext != null) return;
		
		synchronized (lock) {
			// do nothing if already initialized
			if(appContext == null) {
				// The application context is kept so no Activity is held for the process lifetime.
				appContext = context.getApplicationContext();
				// Legacy cleanup must run before generateAppId so a migrated legacy id is what
				// gets read.
				cleanLegacyIds(appContext);
				generateAppId(appContext);
				generateAppVersion(appContext);
			}
		}
	}
	
	// restores the initial static state
	static void reset() {
		// Does not clear the stored preferences; the next setAppContext reloads the stored id.
		appId = APP_ID_BASE;
		appContext = null;
		appVersion = UNKNOWN_APP_VERSION;
	}
	
	/**
	 * Cleans up legacy app identifiers
	 * 
	 * @param context
	 *      Android {@link Context}
	 */
	@SuppressWarnings("deprecation")
    private static void cleanLegacyIds(Context context) {
	
		// silently set legacy values
		initLegacyId(context);
		
		// silently remove legacy values
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			// The legacy file can only be deleted this way from API 24 on; older devices keep it.
			context.deleteSharedPreferences(LEGACY_CK_DEVICE_ID_FILE);
		}
		
		SharedPreferences legacyPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The legacy key is removed after initLegacyId has copied it.
		legacyPreferences.edit().remove(LEGACY_PK_APP_ID_KEY).commit();
	}
	
	private static String formatAppVersion(String appPackage, String appCode, String appName) {
	    appPackage = (appPackage == null) ? UNKNOWN_VALUE_PLACEHOLDER : appPackage;
        appCode = (appCode == null) ? UNKNOWN_VALUE_PLACEHOLDER : appCode;
        appName = (appName == null) ? UNKNOWN_VALUE_PLACEHOLDER : appName;
        return (appPackage + "-"+appCode + "-"+appName);
    }
	
	private static void generateAppId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(FRAMEWORK_PREFERENCE_FILE, Context.MODE_PRIVATE);
		String idString = null;
		
		try {
			idString = preferences.getString(APP_ID_KEY, null);
			// Parsing through UUID rejects malformed stored ids and normalizes valid ones.
			if(idString != null) {
				UUID uuid = UUID.fromString(idString);
				idString = uuid.toString();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error occurred while getting app id", e);
			idString = null;
		}
		// Any missing or unreadable id falls back to this process's random UUID, which is then
		// stored so later runs reuse it.
		appId = (idString == null) ? APP_ID_BASE : idString;
		boolean status = preferences.edit().putString(APP_ID_KEY, appId).commit();
		if(!status) {
		    Log.w(TAG, "App ID could not be written to persistent storage.");
		}
	}
	
	private static void generateAppVersion(Context context) {
		String appPackage = context.getPackageName();
		String appCode = null;
		String appName = null;
		
		try {
			PackageInfo packageInfo = 
					context.getPackageManager().getPackageInfo(appPackage, PackageManager.GET_META_DATA);
			// A failed package lookup leaves code and name null, which become "unknown" in the
			// result.
			appCode = String.valueOf(packageInfo.versionCode);
			appName = packageInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Invalid package name: "+appPackage, e);
		}

		String formattedAppVersion = formatAppVersion(appPackage, appCode, appName);
		appVersion = formattedAppVersion;
	}
	
	/**
	 * Initializes the app id using the legacy value only when the new value doesn't exist already.
	 * 
	 * @param context
	 *      Android {@link Context}
	 */
	@SuppressWarnings("deprecation")
	private static void initLegacyId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(FRAMEWORK_PREFERENCE_FILE, Context.MODE_PRIVATE);
		// Copies the legacy id only when no new id exists; if the legacy id is null, the stored
		// value stays unset and generateAppId later writes a fresh one.
		if(preferences != null && !preferences.contains(APP_ID_KEY)) {
			try {
				SharedPreferences legacyPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				String legacyId = legacyPreferences.getString(LEGACY_PK_APP_ID_KEY, null);
				preferences.edit().putString(APP_ID_KEY, legacyId).commit();
			} catch (Exception e) {
				// do nothing
			}
		}
	}
	
	/**
   * The uniquely generated device identifier.
   *
   * @return the {@link String} representation
   */
  public String getAppId() {
    return appId;
  }
  
  /**
   * The assumed value of the Android package name, version name, and version code.  If the app
   * version cannot be obtained from the environment then the return string should contain the
   * placeholder {@value #UNKNOWN_VALUE_PLACEHOLDER}.
   * 
   * @return {@link String}
   */
  public String getAppVersion() {
    return appVersion;
  }
  
  /**
   * The OS release, display and incremental build of the device
   *
   * @return the {@link String} representation
   */
  public String getBuild() {
    return DEVICE_BUILD;
  }

  /**
   * The framework version of the current API
   *
   * @return the {@link String} representation
   */
  public String getFrameworkVersion() {
    return FRAMEWORK_VERSION;
  }
  
  /**
   * The device brand, manufacturer and model
   * 
   * @return the {@link String} representation
   */
  public String getModel() {
    return DEVICE_MODEL;
  }
  
  /**
   * The device platform (Android, iOS)
   *
   * @return the {@link String} representation
   */
  public String getPlatform() {
    return DEVICE_PLATFORM;
  }
  
  /**
   * True if the underlying operating platform supports BLE, otherwise false.
   * 
   * @return true if BLE is supported, otherwise false
   * 
   * @throws IllegalStateException if the app context has not been set
   */
  public boolean isBleAvailable() {
    // Reads the volatile field once so the null check and the use see the same context.
    Context context = appContext;
    if(context == null)
      throw new IllegalStateException("Application context has not been set");
    
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
  }
}
