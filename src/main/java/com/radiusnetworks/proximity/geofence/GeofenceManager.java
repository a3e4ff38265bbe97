/*
 * Keeps the platform's registered geofences in step with a wanted set, and turns incoming geofence
 * broadcasts into notifier, analytics and local-broadcast callbacks. Calling start registers one
 * receiver for the geofence actions and for the system location-mode change. After that,
 * resetGeofences swaps in a new wanted map and queues a sync on a shared single-thread executor;
 * resetGeofences does nothing before start. The sync diffs the wanted map (canonGeofences) against
 * the registered map (monitoredGeofences) and asks the play adapter to remove and add the
 * difference. Calling stop empties the wanted map, unregisters the receiver and queues a clear of
 * everything still registered.
 */
package com.radiusnetworks.proximity.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.radiusnetworks.proximity.ProximityKitGeofenceNotifier;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.ProximityRegion;
import com.radiusnetworks.proximity.RegionEvent;
import com.radiusnetworks.proximity.analytics.AnalyticsGeofenceLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GeofenceManager {
    private static final String TAG = "GeofenceManager";

    private static final String MODE_CHANGED_ACTION = "android.location.MODE_CHANGED";

    /**
     * Placeholders are the identity hash in hex, request id, latitude, longitude and radius;
     * Locale.US keeps a dot as the decimal separator on any device locale.
     */
    private static final String SHORT_GEOFENCE_FORMAT = "{Geofence@%1$x:%2$s (%3$f, %4$f, %5$f)}";

    private DebugLogger logger = new NullDebugLogger();
    private final GooglePlayAdapter playAdapter;

    /**
     * Volatile because the sync action reads it on the executor thread while start and stop write
     * it on the caller's thread.
     */
    private volatile boolean isStarted = false;
    /**
     * The wanted set, keyed by request id. It is never mutated, only replaced whole, so readers
     * copy the reference once and work on that snapshot.
     */
    private Map<String, ProximityKitGeofenceRegion> canonGeofences = Collections.emptyMap();
    /**
     * Geofences the adapter has accepted, as far as this class knows. Both the executor thread and
     * the broadcast receiver change it, hence the concurrent map.
     */
    private final Map<String, ProximityKitGeofenceRegion> monitoredGeofences = new ConcurrentHashMap<String, ProximityKitGeofenceRegion>();

    private final Context appContext;
    private final boolean sendLocalNotifications;
    /**
     * Built in field initializers, so they exist before the constructor body runs; the same
     * receiver instance is later passed to both register and unregister.
     */
    private final IntentFilter broadcastFilter = buildBroadcastFilter();
    private final BroadcastReceiver broadcastReceiver = buildBroadcastReceiver();

    private ProximityKitGeofenceNotifier geofenceNotifier;
    private AnalyticsGeofenceLogger analyticsLogger;

    private static final Object lock = new Object();
    private static volatile GeofenceManager instance = null;

    /**
     * Static and single-threaded, so queued sync and clear actions run one at a time in the order
     * they were submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static String shortString(ProximityKitGeofenceRegion geofence) {
        return String.format(Locale.US, SHORT_GEOFENCE_FORMAT,
                             System.identityHashCode(geofence), geofence.getRequestId(),
                             geofence.getLatitude(), geofence.getLongitude(), geofence.getRadius());
    }

    /**
     * The empty case must return early: with no elements the buffer is "[" and trimming two
     * characters would call setLength(-1) and throw. For two geofences, "[A, B, " is trimmed to
     * "[A, B" and then closed.
     */
    private static String shortString(Collection<ProximityKitGeofenceRegion> geofences) {
        if (geofences.isEmpty()) {
            return "[]";
        } else {
            StringBuilder buffer = new StringBuilder("[");
            for (ProximityKitGeofenceRegion geofence: geofences) {
                buffer.append(shortString(geofence));
                buffer.append(", ");
            }
            //noinspection StringBufferReplaceableByString
            buffer.setLength(buffer.length() - 2);
            buffer.append(']');
            return buffer.toString();
        }
    }

    /**
     * Double-checked locking on the volatile instance. Only the first call's context and adapter
     * are used, and later arguments are ignored.
     */
    static GeofenceManager getInstanceForApplication(Context context, GooglePlayAdapter adapter)
            throws GooglePlayServicesException {
        GeofenceManager result = instance;
        if (result == null) {
            synchronized (lock) {
                result = instance;
                if (result == null) {
                    result = instance = new GeofenceManager(context, adapter);
                }
            }
        }
        return result;
    }

    private GeofenceManager(Context appContext, GooglePlayAdapter playAdapter)
            throws GooglePlayServicesException {
        this.appContext = appContext;
        this.playAdapter = playAdapter;

        LocalBroadcastManager localBroadcastManager = null;
        try {
            // A NoClassDefFoundError here means the androidx local-broadcast class is absent, and
            // it leaves sendLocalNotifications false.
            localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
        } catch (NoClassDefFoundError e) {
            Log.w(TAG, "Android compat lib not available local notifications will be disabled");
        }
        this.sendLocalNotifications = localBroadcastManager != null;
    }

    /**
     * Starts geofence monitoring
     */
    public synchronized void start() {
        // Repeated start calls are no-ops, so the receiver is registered only once per start/stop
        // cycle.
        if (isStarted) {
            return;
        }
        isStarted = true;
        registerBroadcastReceiver();
        logger.logd(TAG, StringResources.start_geofence_manager());
    }

    /**
     * Stops geofence monitoring
     */
    public synchronized void stop() {
        if (! isStarted) {
            return;
        }

        isStarted = false;
        logger.logd(TAG, StringResources.stop_geofence_manager());

        // Emptied before the clear action is queued. A sync already waiting on the executor then
        // sees isStarted false and returns without re-adding anything.
        canonGeofences = Collections.emptyMap();
        logger.logd(TAG, StringResources.geofences_action_stop());

        unregisterBroadcastReceiver();
        logger.logd(TAG, StringResources.geofence_action_stop_successful());

        // Runs after any sync queued earlier, so it removes whatever that sync last registered.
        executor.execute(getClearGeofencesAction());
    }

    /**
     * Resolves ids against a snapshot of the wanted map. Ids not in it are dropped, and a null
     * list gives an empty result; for example, ids ["a", "x"] with wanted {a} give [a].
     */
    private List<ProximityKitGeofenceRegion> getGeofences(List<String> requestIds) {
        List<ProximityKitGeofenceRegion> geofences = new ArrayList<ProximityKitGeofenceRegion>();
        Map<String, ProximityKitGeofenceRegion> geofencesById = this.canonGeofences;
        if (requestIds != null) {
            for (String requestId: requestIds) {
                ProximityKitGeofenceRegion geofence = geofencesById.get(requestId);
                if (geofence != null) {
                    geofences.add(geofence);
                }
            }
        }
        return geofences;
    }

    /**
     * Replaces the currently monitored geofences with the specified geofences
     * @param geofences The new set of geofences to monitor
     */
    public synchronized void resetGeofences(List<ProximityKitGeofenceRegion> geofences) {
        if (! isStarted) {
            return;
        }
        // With duplicate request ids in the list, the later geofence replaces the earlier one in
        // the map.
        canonGeofences = Collections.unmodifiableMap(createGeofenceIdMapFrom(geofences));
        executor.execute(getSyncGeofencesAction());
    }

    /**
     * Sets the notifier object that will receive geofence enter and exit callbacks
     * @param notifier the object to receive geofence enter/exit callbacks
     */
    public void setNotifier(ProximityKitGeofenceNotifier notifier) {
        this.geofenceNotifier = notifier;
    }

    /**
     * Sets the Analytics logger object that will log enter and exit events.
     * This can be set to <code>null</code> or not set at all to disable it
     * @param analyticsLogger the analytics logger object
     * @return this manager for chaining
     * @hide
     */
    GeofenceManager useAnalyticsLogger(AnalyticsGeofenceLogger analyticsLogger) {
        this.analyticsLogger = analyticsLogger;
        return this;
    }

    /**
     * Sets the debug logger object that will receive debugging messages
     * @param logger the logger for debug messages
     * @return this manager for chaining
     */
    GeofenceManager useDebugLogger(DebugLogger logger) {
        this.logger = logger;
        return this;
    }

    private Map<String, ProximityKitGeofenceRegion> createGeofenceIdMapFrom(List<ProximityKitGeofenceRegion> geofences) {
        Map<String, ProximityKitGeofenceRegion> geofencesById = new HashMap<String, ProximityKitGeofenceRegion>();
        for (ProximityKitGeofenceRegion geofence: geofences) {
            geofencesById.put(geofence.getRequestId(), geofence);
        }
        return geofencesById;
    }

    private void registerBroadcastReceiver() {
        // Geofence actions arrive through the local broadcast manager, while the system
        // location-mode change needs a context-level registration.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(broadcastReceiver, broadcastFilter);
        appContext.registerReceiver(broadcastReceiver, new IntentFilter(MODE_CHANGED_ACTION));
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(broadcastReceiver);
        appContext.unregisterReceiver(broadcastReceiver);
    }

    private Runnable getClearGeofencesAction() {
        return new Runnable() {
            public void run() {
                // Skips the adapter call when nothing is registered.
                if (monitoredGeofences.isEmpty()) { return; }

                // Copies the map so the removal request and its log show one fixed set. The
                // records are cleared only if the adapter reports success, so after a failure they
                // remain for a later attempt.
                Map<String, ProximityKitGeofenceRegion> obsoleteGeofences = new HashMap<String, ProximityKitGeofenceRegion>(monitoredGeofences);
                AdapterStatus removeGeofencesStatus = playAdapter.removeGeofences(obsoleteGeofences.values());
                if (removeGeofencesStatus.isSuccess()) {
                    if (logger.logd()) {
                        logger.logd(TAG, StringResources.geofences_action_remove_success(shortString(obsoleteGeofences.values())));
                    }
                    monitoredGeofences.clear();
                } else {
                    Log.e(TAG, StringResources.geofences_action_remove_fail(
                            playAdapter, removeGeofencesStatus.getStatusCode(), shortString(obsoleteGeofences.values())));
                }
            }
        };
    }

    private Runnable getSyncGeofencesAction() {
        return new Runnable() {
            public void run() {
                // Checked when the action runs, not when it was queued, because stop may have run
                // in between.
                if (! isStarted) { return; }

                Map<String, ProximityKitGeofenceRegion> wantedGeofences = canonGeofences;
                Map<String, ProximityKitGeofenceRegion> obsoleteGeofences = new HashMap<String, ProximityKitGeofenceRegion>(monitoredGeofences);
                List<ProximityKitGeofenceRegion> missingGeofences = new ArrayList<ProximityKitGeofenceRegion>();
                // Removing each wanted id from the copy leaves only the obsolete ones behind.
                // Example: registered {a, b}, wanted {a, c} with a unchanged gives obsolete {b}
                // and missing [c]. A changed region a is re-added but not removed first, and ids
                // never registered pass null to regionEquals.
                for (ProximityKitGeofenceRegion geofence: wantedGeofences.values()) {
                    ProximityKitGeofenceRegion known = obsoleteGeofences.remove(geofence.getRequestId());
                    if (! geofence.regionEquals(known)) {
                        missingGeofences.add(geofence);
                    }
                }

                // May be called with an empty collection when nothing is obsolete.
                AdapterStatus removeGeofencesStatus = playAdapter.removeGeofences(obsoleteGeofences.values());
                if (removeGeofencesStatus.isSuccess()) {
                    if (logger.logd()) {
                        logger.logd(TAG, StringResources.geofences_action_remove_success(shortString(obsoleteGeofences.values())));
                    }
                    // Only obsolete ids are dropped from the record, and only on success; after a
                    // failure they stay recorded, so the next sync tries to remove them again.
                    for (String requestId: obsoleteGeofences.keySet()) {
                        monitoredGeofences.remove(requestId);
                    }
                } else {
                    Log.e(TAG, StringResources.geofences_action_remove_fail(
                            playAdapter, removeGeofencesStatus.getStatusCode(), shortString(obsoleteGeofences.values())));
                }

                // The add runs whether or not the removal succeeded.
                AdapterStatus addGeofencesStatus = playAdapter.addGeofences(appContext, missingGeofences);
                if (addGeofencesStatus.isSuccess()) {
                    if (logger.logd()) {
                        logger.logd(TAG, StringResources.geofences_action_add_success(shortString(missingGeofences)));
                    }
                    // Records every wanted geofence, not just the missing ones, so the entry for a
                    // changed region now holds the new object.
                    monitoredGeofences.putAll(wantedGeofences);
                } else {
                    Log.e(TAG, StringResources.geofences_action_add_fail(
                            playAdapter, addGeofencesStatus.getStatusCode(), shortString(missingGeofences)));
                }
            }
        };
    }

    private BroadcastReceiver buildBroadcastReceiver() {
        return new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Logs before the null check, so a null intent is also logged.
                logger.logd(TAG, StringResources.geofence_event_received(intent));
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (action == null) {
                    Log.e(TAG, "No action set for geofence intent: " + intent); //NON-NLS
                    return;
                }

                switch (action) {
                    case "com.radiusnetworks.proximity.geofence.GEOFENCE_EXIT":
                        // The notifier field is read once into a local so that one callback
                        // sequence uses the same object throughout.
                        ProximityKitGeofenceNotifier exitListener = geofenceNotifier;
                        if (exitListener == null) {
                            Log.w(TAG, "No PK geofence monitor notifier set. Ignoring monitoring callback"); //NON-NLS
                            return;
                        }
                        logger.logd(TAG, "Calling notifier: " + exitListener);
                        // Ids come from a string-list extra and are matched against the current
                        // wanted map, so ids dropped by a recent reset are ignored.
                        List<ProximityKitGeofenceRegion> exitGeofences = getGeofences(intent.getStringArrayListExtra("com.radiusnetworks.proximity.geofence.GEOFENCE_IDS"));
                        // For each geofence the order is: analytics, local broadcast, exit
                        // callback, then state 0.
                        for (ProximityKitGeofenceRegion exitedGeofence: exitGeofences) {
                            if (analyticsLogger != null) {
                                analyticsLogger.didExitGeofence(exitedGeofence);
                            }
                            sendExitBroadcast(exitedGeofence);
                            exitListener.didExitGeofence(exitedGeofence);
                            // state 0: outside
                            exitListener.didDetermineStateForGeofence(0, exitedGeofence);
                        }
                        break;
                    case "com.radiusnetworks.proximity.geofence.GEOFENCE_ENTER":
                        ProximityKitGeofenceNotifier enterListener = geofenceNotifier;
                        if (enterListener == null) {
                            Log.w(TAG, "No PK geofence monitor notifier set. Ignoring monitoring callback"); //NON-NLS
                            return;
                        }
                        logger.logd(TAG, "Calling notifier: " + enterListener);
                        List<ProximityKitGeofenceRegion> enterGeofences = getGeofences(intent.getStringArrayListExtra("com.radiusnetworks.proximity.geofence.GEOFENCE_IDS"));
                        for (ProximityKitGeofenceRegion enteredGeofence: enterGeofences) {
                            if (analyticsLogger != null) {
                                analyticsLogger.didEnterGeofence(enteredGeofence);
                            }
                            sendEnterBroadcast(enteredGeofence);
                            enterListener.didEnterGeofence(enteredGeofence);
                            // state 1: inside
                            enterListener.didDetermineStateForGeofence(1, enteredGeofence);
                        }
                        break;
                    case "com.radiusnetworks.proximity.geofence.GEOFENCE_ERROR":
                        // A missing status extra defaults to Integer.MIN_VALUE, which is passed on
                        // to the adapter to be classified.
                        int errorCode = intent.getIntExtra("com.radiusnetworks.proximity.geofence.GEOFENCE_STATUS", Integer.MIN_VALUE);
                        String errorType = playAdapter.getErrorType(errorCode);
                        switch (errorType) {
                            case "GEOFENCE_NOT_AVAILABLE":
                                // Clearing the record makes the next sync treat every wanted
                                // geofence as missing and add it again.
                                monitoredGeofences.clear();
                                ProximityKitGeofenceNotifier unavailableListener = geofenceNotifier;
                                // Returning here, rather than breaking, also skips the debug log
                                // below.
                                if (unavailableListener == null) { return; }
                                // Every wanted geofence is reported as state -1, whether or not it
                                // had been registered.
                                for (ProximityKitGeofenceRegion wasUnavailableGeofence: canonGeofences.values()) {
                                    // state -1: unknown
                                    unavailableListener.didDetermineStateForGeofence(
                                            -1, wasUnavailableGeofence);
                                }
                                logger.logd(TAG, "Location services connection lost: monitored geofences cleared."); //NON-NLS
                                break;
                            case "GEOFENCE_TOO_MANY_GEOFENCES":
                                Log.e(TAG, "Too many geofences have been registered"); //NON-NLS
                                break;
                            case "GEOFENCE_TOO_MANY_PENDING_INTENTS":
                                Log.e(TAG, "Too many geofence pending intents have been used"); //NON-NLS
                                break;
                            default:
                                Log.e(TAG, "Unknown geofence error (code=" + errorCode + "): " + errorType); //NON-NLS
                                break;
                        }
                        break;
                    default:
                        // The mode-change action has no case label of its own, so it is matched
                        // here. The dwell action passes the filter but also ends up in this branch
                        // and is logged as unknown.
                        if (MODE_CHANGED_ACTION.equals(action)) {
                            try {
                                processLocationServicesMode(context);
                            } catch (Settings.SettingNotFoundException e) {
                                Log.w(TAG, "Unable to find location services setting", e); //NON-NLS
                            }
                        } else {
                            Log.w(TAG, "Unknown geofence action: " + action); //NON-NLS
                        }
                        break;
                }
            }
        };
    }

    @SuppressWarnings("deprecation")
    private void processLocationServicesMode(Context context) throws Settings.SettingNotFoundException {
        // Throws SettingNotFoundException when the setting is missing; the receiver catches it and
        // logs a warning.
        int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        // Any mode other than off queues a sync. For example, after a GEOFENCE_NOT_AVAILABLE error
        // has cleared the record, turning location back on re-registers the whole wanted set.
        if (mode != Settings.Secure.LOCATION_MODE_OFF) {
            executor.execute(getSyncGeofencesAction());
        }

        // The mode name is worked out only when debug logging is enabled.
        if (logger.logd()) {
            String modeName;
            switch (mode) {
                case Settings.Secure.LOCATION_MODE_OFF:
                    modeName = "LOCATION_MODE_OFF";
                    break;
                case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                    modeName = "LOCATION_MODE_SENSORS_ONLY";
                    break;
                case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                    modeName = "LOCATION_MODE_BATTERY_SAVING";
                    break;
                case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                    modeName = "LOCATION_MODE_HIGH_ACCURACY";
                    break;
                default:
                    modeName = "Unknown mode";
                    break;
            }
            logger.logd(TAG, "Received location services mode change (mode=" + mode + "): " + modeName);
        }
    }

    /**
     * Under the platform's matching rules, intents with no category still match, and so do intents
     * whose only category is this one.
     */
    private IntentFilter buildBroadcastFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory("com.radiusnetworks.proximity.geofence.GEOFENCE_SERVICE");
        filter.addAction("com.radiusnetworks.proximity.geofence.GEOFENCE_DWELL");
        filter.addAction("com.radiusnetworks.proximity.geofence.GEOFENCE_ENTER");
        filter.addAction("com.radiusnetworks.proximity.geofence.GEOFENCE_ERROR");
        filter.addAction("com.radiusnetworks.proximity.geofence.GEOFENCE_EXIT");
        return filter;
    }

    private void sendEnterBroadcast(ProximityRegion region) {
        // A no-op when the local broadcast manager could not be loaded at construction.
        if (! sendLocalNotifications) { return; }
        sendLocalBroadcast(RegionEvent.newEnterIntent(region));
    }

    private void sendExitBroadcast(ProximityRegion region) {
        if (! sendLocalNotifications) { return; }
        sendLocalBroadcast(RegionEvent.newExitIntent(region));
    }

    private void sendLocalBroadcast(Intent intent) {
        // Limits delivery to receivers in this application's own package.
        intent.setPackage(appContext.getPackageName());
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }
}
