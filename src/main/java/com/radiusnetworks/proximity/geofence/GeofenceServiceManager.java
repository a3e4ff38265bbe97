package com.radiusnetworks.proximity.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.radiusnetworks.proximity.analytics.Analytics;
import com.radiusnetworks.proximity.geofence.v4.LocationAdapter;

/**
 * <b>Internal Use Only</b><br/>
 * This primary interface into the system is the Geofence Service Manager.<br/>
 * The Geofence Service Manager sets up the proper adapters for the current version of
 * Google Play Services.
 *
 * @see GeofenceManager
 */
public class GeofenceServiceManager {

    /**
     * The minimum version of Google Play Services supported.
     */
    public static final int MIN_GOOGLE_PLAY_VERSION = 4242000;

    /**
     * The maximum version of Google Play Services supported.
     */
    public static final int MAX_GOOGLE_PLAY_VERSION = 12000000;
    /**
     * Display-only forms of the two bounds above, used solely in the error message text, so keep
     * them in step with the integer constants.
     */
    public static final String MIN_GOOGLE_PLAY_VERSION_FORMATTED = "4.2.42";
    public static final String MAX_GOOGLE_PLAY_VERSION_FORMATTED = "< 12.0";

    /**
     * The minimum required SDK version.
     *
     * @hide
     */
    public static final int REQUIRED_MIN_SDK = Build.VERSION_CODES.GINGERBREAD;

    private static final String TAG = "GeofenceServiceManager";
    private static final String GOOGLE_VERSION_NAME_ERROR_MESSAGE = "Google Play services version must be registered in AndroidManifest.xml.";
    private static final String DEPRECATION_MESSAGE = "DEPRECATED: Google Play services version %d will no longer be supported after the next major release.";
    private static final String SUPPORTED_GOOGLE_VERSION_ERROR_MESSAGE = "Only supported for Google Play Services Library versions " + MIN_GOOGLE_PLAY_VERSION_FORMATTED + " through " + MAX_GOOGLE_PLAY_VERSION_FORMATTED;
    private static final String ALLOWING_UNSUPPORTED_GOOGLE_VERSION_MESSAGE = "Google Play version is not supported. Usage may cause unexpected runtime crashes.";

    private static final String MIN_SDK_ERROR_MESSAGE = "Not supported prior to SDK 9. Method invocation ignored.";

    /**
     * Guards the one-time creation of sInstance; sInstance is volatile so the unlocked first read
     * in getGeofenceManager sees a fully built manager.
     */
    private static final Object lock = new Object();
    private static volatile GeofenceManager sInstance = null;

    /**
     * Shared by every manager built here, so debugOn and debugOff also affect adapters created
     * earlier; logging stays off until debugOn is called.
     */
    private static final DebugLogger sDebugLogger = new DebugLogger() {

        private boolean mDebug = false;

        @Override
        public void debugOn() {
            mDebug = true;
        }

        @Override
        public void debugOff() {
            mDebug = false;
        }

        @Override
        public boolean logd() {
            return mDebug;
        }

        @Override
        public void logd(String tag, String message) {
            if (!mDebug) {
                return;
            }
            Log.d(tag, message);
        }
    };

    /**
     * Placeholder until newInstance installs a version-specific adapter; it returns null, so
     * transitions read before the first manager is created come back null.
     */
    private static GeofenceTransitionAdapter sTransitions = new GeofenceTransitionAdapter() {
        @Override
        public GeofenceTransition newGeofenceTransition(Intent intent) {
            logd(TAG, "Received request to process geofence intent but adapter is not set: " + intent.toString());
            return null;
        }
    };

    /**
     * Turn debugging on for the Google Play services adapters.
     */
    public static void debugOn() {
        sDebugLogger.debugOn();
    }

    /**
     * Turn debugging off for the Google Play services adapters.
     */
    public static void debugOff() {
        sDebugLogger.debugOff();
    }

    /**
     * Log the input with the input tag if debugging is on.
     *
     * @param tag     for the logging
     * @param message to be logged
     */
    public static void logd(String tag, String message) {
        sDebugLogger.logd(tag, message);
    }

    /**
     * The primary entry point into the geofence service system.
     *
     * @param context      a valid application context.
     * @param allowedUntested true to allow unsupported versions of Google Play Services false to disallow.
     * @return a instance of a Geofence Manager setup with the correct adapters registered for the version of Google Play Services in use.
     */
    public static GeofenceManager getGeofenceManager(Context context, boolean allowedUntested) throws GooglePlayServicesException {

        // Double-checked locking: read the volatile field once into a local, and only take the
        // lock when no manager exists yet.
        GeofenceManager instance = sInstance;
        if (instance == null) {
            synchronized (lock) {
                instance = sInstance;
                if (instance == null) {
                    // Prerequisites are checked only on first creation; later calls return the
                    // cached manager whatever context or allowedUntested they pass.
                    int version = checkGeofencingPrerequisites(context, allowedUntested);
                    instance = newInstance(context, version, allowedUntested);
                    sInstance = instance;
                }
            }
        }
        return instance;
    }

    /**
     * Chooses the adapter pair for the installed library version and, as a side effect, replaces
     * sTransitions so getGeofenceTransition decodes intents with the matching adapter.
     */
    private static GeofenceManager newInstance(Context context, int version, boolean allowUntested) throws GooglePlayServicesException {
        int googlePlayManagerVersion = getGeofenceManagerVersion(version);
        GooglePlayAdapter googlePlayAdapter;
        Intent intent = new Intent(context, GeofenceService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent for
        // GeofenceService on each call, updating its extras instead of creating a new one.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        switch (googlePlayManagerVersion) {
            case 4:
                // Versions in the 4 and 5 bands still work but log a deprecation warning with the
                // raw version code.
                Log.w(TAG, String.format(DEPRECATION_MESSAGE, version));

                googlePlayAdapter = new com.radiusnetworks.proximity.geofence.v4.GooglePlayAdapter(context, pendingIntent);
                sTransitions = LocationAdapter.getInstance();
                break;
            case 5:
                Log.w(TAG, String.format(DEPRECATION_MESSAGE, version));

                googlePlayAdapter = new com.radiusnetworks.proximity.geofence.v5.GooglePlayAdapter(context, pendingIntent);
                sTransitions = com.radiusnetworks.proximity.geofence.v5.EventAdapter.getInstance();
                break;
            case 8:
                googlePlayAdapter = new com.radiusnetworks.proximity.geofence.v8.GooglePlayAdapter(context, pendingIntent);
                sTransitions = com.radiusnetworks.proximity.geofence.v8.EventAdapter.getInstance();
                break;
            case 11:
                googlePlayAdapter = new com.radiusnetworks.proximity.geofence.v11.GooglePlayAdapter(context, pendingIntent);
                sTransitions = com.radiusnetworks.proximity.geofence.v11.EventAdapter.getInstance();
                break;
            // Bucket 0, anything below 4000000, is reached only when checkGeofencingPrerequisites
            // let an unsupported version through; it then falls back to the v11 adapters, or
            // throws when untested versions are not allowed.
            default:
                if (!allowUntested) {
                    throw new GooglePlayServicesException(GOOGLE_VERSION_NAME_ERROR_MESSAGE);
                }

                googlePlayAdapter = new com.radiusnetworks.proximity.geofence.v11.GooglePlayAdapter(context, pendingIntent);
                sTransitions = com.radiusnetworks.proximity.geofence.v11.EventAdapter.getInstance();
        }

        // The manager is wired to the application's analytics logger and the shared debug logger
        // defined above.
        return GeofenceManager.getInstanceForApplication(context, googlePlayAdapter)
                              .useAnalyticsLogger(Analytics.getInstanceForApplication(context).getAnalyticsLogger())
                              .useDebugLogger(sDebugLogger);
    }

    /**
     * Thresholds are tested from highest to lowest, so each version lands in the highest band it
     * reaches: 12500000 gives 11, 8487000 gives 8, 5077000 gives 5, 3000000 gives 0.
     */
    private static int getGeofenceManagerVersion(int version) {
        int geofenceManagerVersion;
        if (version >= 11000000) {
            geofenceManagerVersion = 11;
        } else if (version >= 8000000) {
            geofenceManagerVersion = 8;
        } else if (version >= 5000000) {
            geofenceManagerVersion = 5;
        } else if (version >= 4000000) {
            geofenceManagerVersion = 4;
        } else {
            geofenceManagerVersion = 0;
        }
        return geofenceManagerVersion;
    }

    /**
     * Retrieve desired values from the Google Play Service geofence event.
     *
     * @param geofencingEvent intent containing all the fields of interest.
     * @return an instance of a GeofenceTransition.
     */
    public static GeofenceTransition getGeofenceTransition(Intent geofencingEvent) {
        // Delegates to whichever adapter newInstance last installed; before that the placeholder
        // returns null.
        return sTransitions.newGeofenceTransition(geofencingEvent);
    }

    /**
     * Check that all the prerequisites for the geofencing software are met.
     * If any of the tests fail a GooglePlayServicesException is thrown with
     * a cause.
     *
     * @param context a valid application context.
     * @return the version of the Google Play Services being used.
     * @throws GooglePlayServicesException
     */
    private static int checkGeofencingPrerequisites(Context context, boolean allowUnsupported) throws GooglePlayServicesException {

        String versionNotSupportedMessage = SUPPORTED_GOOGLE_VERSION_ERROR_MESSAGE;

        int version = getGooglePlayServicesLibraryVersionCode(context);
        logd(TAG, "GOOGLE_PLAY_SERVICES_VERSION_CODE = " + version);

        // Zero means the manifest meta-data was absent or the package lookup failed, so no version
        // is known.
        if (version == 0) {
            throw new GooglePlayServicesException(GOOGLE_VERSION_NAME_ERROR_MESSAGE);
        } else if ((version < MIN_GOOGLE_PLAY_VERSION) || (version > MAX_GOOGLE_PLAY_VERSION)) {
            // version < 4242000 || version > 12000000
            if (!allowUnsupported) {
                // Bounds are inclusive: 4242000 and 12000000 both pass.
                throw new GooglePlayServicesException(versionNotSupportedMessage);
            }
            // With unsupported versions allowed, the version is still returned and used to pick
            // adapters.
            Log.w(TAG, ALLOWING_UNSUPPORTED_GOOGLE_VERSION_MESSAGE);
        }

        return version;
    }

    private static int getGooglePlayServicesLibraryVersionCode(Context context) {
        int version = 0;
        try {
            // Reads the Google Play services version that the app declares in its own manifest
            // meta-data, not the version installed on the device.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // Bundle.getInt returns 0 when the key is missing, which
                // checkGeofencingPrerequisites reports as a missing manifest entry.
                version = info.metaData.getInt("com.google.android.gms.version");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup leaves version at 0, so the caller throws the manifest registration
            // error.
            e.printStackTrace();
        }
        return version;
    }
}
