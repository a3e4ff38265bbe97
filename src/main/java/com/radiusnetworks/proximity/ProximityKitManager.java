package com.radiusnetworks.proximity;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.radiusnetworks.device.DeviceMonitor;
import com.radiusnetworks.proximity.analytics.Analytics;
import com.radiusnetworks.proximity.beacon.BeaconManager;
import com.radiusnetworks.proximity.geofence.GeofenceManager;
import com.radiusnetworks.proximity.geofence.GeofenceServiceManager;
import com.radiusnetworks.proximity.geofence.GooglePlayServicesException;
import com.radiusnetworks.proximity.licensing.Configuration;
import com.radiusnetworks.proximity.model.Kit;
import com.radiusnetworks.proximity.proximitykit.BeaconAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Use of {@link com.radiusnetworks.proximity.model.Kit} and its internals requires a ProximityKitManager
 * instance. This is the primary entry point for usage of the SDK.
 * Instantiation should occur during application startup and be accessed as a global instance.
 *
 * @see #getInstance
 */

public class ProximityKitManager {

    private static final String PROPERTIES_FILE_NAME = "ProximityKit.properties";
    private static final String TAG = "ProximityKitManager";
    private static final long ONE_HOUR_IN_MS = 1000 * 60 * 60;
    /**
     * Long.MIN_VALUE makes outOfSync() true for any positive interval. MIN_VALUE plus the interval
     * cannot overflow, so it stays far below elapsedRealtime().
     */
    private static final long NOT_SYNCED = Long.MIN_VALUE;
    private static final int DEFAULT_EXP_BASE = 3;


    private static final Object singletonInstanceLock = new Object();
    private static volatile ProximityKitManager instance;
    /**
     * The no-arg Handler binds to the looper of the constructing thread, so the manager must be
     * built on a thread that has a looper. Timed syncs and retries run on that thread.
     */
    private final Handler handler = new Handler();
    private final Runnable syncTimer = new Runnable() {
        @Override
        public void run() {
            timedSync();
        }
    };
    private final Analytics analytics;
    private final DeviceMonitor deviceMonitor;
    private Kit kit;
    NetworkMonitor netMonitor;
    private KitConfig config;
    private long maxWaitInterval;
    private RetryStrategy syncRetryStrategy;
    private long lastSuccessfulSync;
    private GeofenceManager geofenceManagerInstance = null;
    private BeaconAdapter beaconAdapter;


    private ProximityKitSyncNotifier proximityKitSyncNotifier;


    private ProximityKitGeofenceNotifier proximityKitGeofenceNotifier;
    private ProximityKitMonitorNotifier proximityKitMonitorNotifier;
    /**
     * @deprecated defer context interactions to the BeaconManager
     */
    @Deprecated
    protected Context context;
    @Deprecated
    private int maxRegionsBeforeRollup = -1;
    volatile boolean mStarted = false;

    private ProximityKitRangeNotifier proximityKitRangeNotifier;



    private ProximityKitManager(Context context, KitConfig config) {
        // Assigned before resetSync(), then overwritten from config.syncInterval further down.
        // setSyncInterval's five-minute floor is not applied to the configured value.
        maxWaitInterval = ONE_HOUR_IN_MS;
        resetSync();
        this.context = context.getApplicationContext();
        this.config = config;
        analytics = Analytics.getInstanceForApplication(this.context);
        DeviceMonitor.setAppContext(this.context);
        deviceMonitor = new DeviceMonitor();
        geofenceManagerInstance = null;
        // This also caps the exponential retry delay in nextExpWaitInMs.
        maxWaitInterval = config.syncInterval;
        netMonitor = new NetworkMonitor(this.context, this.config);
    }


    /**
     * Creates a new ProximityKitManager that uses the properties file instead of explicit configuration.
     * There can only be 1 manager instance at a time. If one is already configured, that previous instance
     * should be {@link #stop()}ed before a new one is created.
     *
     * @param context context
     * @deprecated in favor of using {@link #getInstance(android.content.Context, KitConfig)},
     * or in the case of {@link com.radiusnetworks.proximity.proximitykit.ProximityKitApplication}, create
     * a `ProximityKit.properties` file and use {@link com.radiusnetworks.proximity.proximitykit.ProximityKit#getInstance(android.content.Context)}.
     */
    @Deprecated
    protected ProximityKitManager(Context context) {
        // Throws IllegalStateException when the properties resource is missing or cannot be read.
        this(context, configFromProperties());
    }

    /**
     * Stops listening for geofences
     */
    public synchronized void disableGeofences() {
        if (geofenceManagerInstance != null) {
            // The geofence manager is only started while running, so stop() is only called in that
            // case.
            if (mStarted) {
                geofenceManagerInstance.stop();
            }
            geofenceManagerInstance = null;
        }
    }

    /**
     * Enables Geofence and begins receiving Geofence callbacks
     *
     * @throws GooglePlayServicesException if unable to connect to google play services and the user
     *                                     has not allowed unsupported configurations
     * @see KitConfig#allowUnsupportedGooglePlay
     */
    public synchronized void enableGeofences() throws GooglePlayServicesException {
        if (geofenceManagerInstance != null) { // geofences already enabled
            return;
        }

        geofenceManagerInstance = GeofenceServiceManager.getGeofenceManager(context, config.allowUnsupportedGooglePlay);

        // When not yet started, activation is left to start(), which activates a non-null geofence
        // manager.
        if (mStarted) {
            activateGeofences();
        }
    }

    /**
     * Returns an application's global instance of ProximityKitManager.
     *
     * @param context android context
     * @return a global instance of ProximityKitManager
     * @deprecated in favor of using {@link #getInstance(android.content.Context, KitConfig)},
     * or in the case of {@link com.radiusnetworks.proximity.proximitykit.ProximityKitApplication}, create
     * a `ProximityKit.properties` file and use {@link com.radiusnetworks.proximity.proximitykit.ProximityKit#getInstance(android.content.Context)}.
     */
    @Deprecated
    public static ProximityKitManager getInstanceForApplication(Context context) {
        // Double-checked locking on the volatile field. Licensing is initialized only on the path
        // that takes the lock.
        ProximityKitManager manager = instance;
        if (manager == null) {
            synchronized (singletonInstanceLock) {
                manager = instance;
                if (manager == null) {
                    manager = new ProximityKitManager(context);
                    instance = manager;
                }
                // initialize licensing
                BeaconManager.getInstanceForApplication(manager.context);
            }
        }
        return manager;
    }

    /**
     * Returns an application's global instance of ProximityKitManager.
     *
     * @param context android context
     * @return a global instance of ProximityKitManager
     */
    public static ProximityKitManager getInstance(Context context, KitConfig config) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (config == null) {
            throw new NullPointerException("config cannot be null");
        }
        synchronized (singletonInstanceLock) {
            // A stopped previous instance is silently replaced. A running one must be stopped
            // first, or this throws.
            if (instance != null) {
                Log.w(TAG, "An instance of `ProximityKitManager` has already been initialized.\n" +
                        "Running multiple instances together is currently not supported and will result in unexpected behavior. " +
                        "This will replace the previously configured instance.");
                if (instance.mStarted) {
                    throw new IllegalStateException("An instance of `ProximityKitManager` is already running. Stop all instances before configuring a new one.");
                }
            }
            instance = new ProximityKitManager(context, config);
            BeaconManager.getInstanceForApplication(instance.context).getLicenseManager().reconfigure(new Configuration(instance.context, instance.config));
            return instance;
        }
    }

    private static KitConfig configFromProperties() {
        InputStream in = ProximityKitManager.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE_NAME);
        if (in == null) {
            throw new IllegalStateException("Missing " + PROPERTIES_FILE_NAME + " file. " +
                    "Please download a new configuration file from Radius Networks. If using Android Studio, copy this " +
                    PROPERTIES_FILE_NAME + " file to the app/src/main/resources directory of your project. If using Eclipse, copy the " +
                    PROPERTIES_FILE_NAME + " file into the src folder of your project.");
        }

        Properties p = new Properties();
        try (in) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to load " + PROPERTIES_FILE_NAME, e);
        }
        return new KitConfig(p);
    }

    private long nextExpWaitInMs(int exp) {
        return nextExpWaitInMs(exp, DEFAULT_EXP_BASE);
    }

    /**
     * @param exp  current count of exponential wait
     * @param base any integer base number
     * @return next wait value in milliseconds
     */
    private long nextExpWaitInMs(int exp, int base) {
        // Math.pow grows without bound, but the cast saturates at Long.MAX_VALUE. For example,
        // base 2 and exp 3 give 8000 ms. The result is never above maxWaitInterval.
        return Math.min((long) Math.pow(base, exp) * 1000, maxWaitInterval);
    }

    /**
     * @return an instance of the beacon manager
     * @deprecated defer context interactions to the BeaconManager
     */
    @Deprecated
    public BeaconManager getBeaconManager() {
        return BeaconManager.getInstanceForApplication(context);
    }

    /**
     * Turns on ProximityKit logging. This is useful when integrating ProximityKit into an
     * Android project and testing that things are working as expected.
     */
    public static void debugOn() {
        GeofenceServiceManager.debugOn();
        BeaconManager.setDebug(true);
    }

    /**
     * Checks the last retrieved configuration for cellular data permissions.
     * A minor configuration point disallows our SDK from using cellular data at all.
     */
    public boolean isCellularDataAllowed() {
        return config.isCellularDataAllowed();
    }

    /**
     * The kit configuration that is currently in use by the manager.
     *
     * @return the configuration model
     */
    public KitConfig kitConfig() {
        return config;
    }

    /**
     * Enables all configured services.
     * <p>
     * This must be called each time this application comes back into the foreground
     * to ensure that ProximityKit callbacks work.
     */
    public synchronized void start() {
        if (mStarted) {
            return;
        }

        // Only one manager may run at a time. Starting one makes it the global instance, even if
        // it was not built through getInstance.
        synchronized (singletonInstanceLock) {
            if (instance != null && instance.mStarted) {
                throw new IllegalStateException("A manger instance is already running. Stop the running instance before starting another one.");
            }
            instance = this;
            mStarted = true;
        }

        if (geofenceManagerInstance == null) {
            Log.i(TAG, "Geofences are disabled");
        } else {
            activateGeofences();
        }

        if (deviceMonitor.isBleAvailable()) {
            if (beaconAdapter == null) {
                beaconAdapter = new BeaconAdapter(this, context);
            }
            beaconAdapter.start();
        } else {
            Log.w(TAG, "Beacon detection requites API Level 18+ and the BLE feature. Beacons will not be detected.");
        }

        // The cached kit is applied before the first network sync, so regions are available at
        // once. A kit set manually is kept as is.
        loadCachedKit();
        // timedSync() syncs immediately and then reschedules itself every maxWaitInterval until
        // stop().
        timedSync();
        SyncOnEventBroadcastReceiver.addManager(this);
    }

    /**
     * Disables all services. Useful for when the application goes into the background or
     * a component should be inactive until a later time.
     */
    public synchronized void stop() {
        SyncOnEventBroadcastReceiver.removeManager(this);
        // Cancels the pending timer and drops the retry state. Retry runnables that are already
        // posted are not removed, but performSync() returns early once mStarted is false.
        resetSync();

        // Checking mStarted avoids stopping a geofence manager that was enabled but never started.
        if (geofenceManagerInstance != null && mStarted) {
            geofenceManagerInstance.stop();
        }
        if (beaconAdapter != null) {
            beaconAdapter.stop();
        }
        mStarted = false;
    }

    /**
     * Shuts down all services and then starts them back up.
     *
     * @deprecated in favor of {@link #stop()} followed by {@link #start()}
     */
    @Deprecated
    public synchronized void restart() {
        stop();
        getBeaconManager().licenseChanged(context);

        getBeaconManager().getLicenseManager().reconfigure(new Configuration(context, config));
        start();
    }

    /**
     * Pulls the latest Kit information from the server regardless of a previous sync's time.
     * Any data that is downloaded will be cached and automatically used when the manager is started.
     * {@link #start()} must be called first.
     */
    public void sync() {
        if (!mStarted) {
            Log.w(TAG, "Call start() before attempting to manually sync.");
            return;
        }
        performSync();
    }

    /**
     * Sync with the remote server if a sync wait interval has passed. This will not force sync data.
     * Use {@link #sync()} to force a data synchronization.
     *
     * @deprecated replaced by {@link #sync()}.
     */
    @Deprecated
    protected void syncIfNeeded() {
        if (mStarted && outOfSync()) {
            sync();
        }
    }

    public ProximityKitGeofenceNotifier getProximityKitGeofenceNotifier() {
        return proximityKitGeofenceNotifier;
    }

    /**
     * Sets a single notifier to receive Geofence lifecycle events. This object will receive updates
     * when the manager enters and exits geofence regions.
     */
    public synchronized void setProximityKitGeofenceNotifier(ProximityKitGeofenceNotifier proximityKitGeofenceNotifier) {
        this.proximityKitGeofenceNotifier = proximityKitGeofenceNotifier;

        // While stopped, the notifier is only stored. activateGeofences() hands it over at the
        // next start().
        if (mStarted && geofenceManagerInstance != null) {
            geofenceManagerInstance.setNotifier(this.proximityKitGeofenceNotifier);
        }
    }

    public synchronized void setProximityKitMonitorNotifier(ProximityKitMonitorNotifier notifier) {
        this.proximityKitMonitorNotifier = notifier;
    }

    public ProximityKitMonitorNotifier getProximityKitMonitorNotifier() {
        return proximityKitMonitorNotifier;
    }

    /**
     * Sets a single notifier to receive range state change events. This object will receive updates
     * when the manager transitions between regions.
     */
    public synchronized void setProximityKitRangeNotifier(ProximityKitRangeNotifier rangeNotifier) {
        this.proximityKitRangeNotifier = rangeNotifier;
    }

    public ProximityKitRangeNotifier getProximityKitRangeNotifier() {
        return proximityKitRangeNotifier;
    }

    public synchronized void setProximityKitSyncNotifier(ProximityKitSyncNotifier syncNotifier) {
        this.proximityKitSyncNotifier = syncNotifier;
    }

    public ProximityKitSyncNotifier getProximityKitSyncNotifier() {
        return proximityKitSyncNotifier;
    }

    public Kit getKit() {
        return kit;
    }

    /**
     * @deprecated use sync() to download and set a Kit
     */
    @Deprecated
    public synchronized void setKit(Kit kit) {
        this.kit = kit;
    }

    private void resetSync() {
        handler.removeCallbacks(syncTimer);
        syncRetryStrategy = null;
        lastSuccessfulSync = NOT_SYNCED;
    }

    void performSync() {
        if (!mStarted) {
            Log.w(TAG, "Cannot sync. The Proximity Kit manager is not running.");
            return;
        }
        if (netMonitor.isOffline()) {
            Log.i(TAG, "Cannot sync. No allowed network available.");
            return;
        }

        // Chosen once per streak of failures: exponential retries only when the data is already
        // stale, otherwise no retry. It is cleared on success or reset.
        ensureRetryStrategy();
        ProximityKitPersister persister = new ProximityKitPersister(context, config);
        persister.loadKitFromCloud(new ProximityKitPersister.SyncCallback() {
            @Override
            public void didSync(Kit kit) {
                // The sync time is recorded even when the kit is null, which resets the staleness
                // clock for outOfSync().
                lastSuccessfulSync = SystemClock.elapsedRealtime();
                syncRetryStrategy = null;
                if (kit != null) {
                    processKit(kit);
                }
                analytics.uploadAnalyticsToServer();

                // Work that does not depend on the running state is done above. Only the listener
                // callback is skipped after stop().
                if (!mStarted) {
                    Log.w(TAG, "Cloud sync is done but the Proximity Kit manager is not running.");
                    return;
                }

                // notify our listener
                ProximityKitSyncNotifier syncNotifier = proximityKitSyncNotifier;
                if (syncNotifier != null) {
                    syncNotifier.didSync();
                }
            }

            @Override
            public void didFailSync(Exception e) {
                Log.d(TAG, "FAILED: Loading from cloud with notifier: " + proximityKitSyncNotifier);
                ProximityKitSyncNotifier syncNotifier = proximityKitSyncNotifier;
                if (syncNotifier != null) {
                    syncNotifier.didFailSync(e);
                }
                // The retry strategy can be null here if stop() ran while the request was in
                // flight, which avoids rescheduling.
                if (syncRetryStrategy != null) {
                    syncRetryStrategy.retry();
                }
            }
        });
    }

    /**
     * Limits the Kit sync to a specific Kit identifier.
     *
     * @param uniqueAppId a required string provided by Radius Networks
     * @deprecated in favor of manually using a {@link com.radiusnetworks.proximity.licensing.Configuration}.
     */
    @Deprecated
    public void setPartnerIdentifier(String uniqueAppId) {
        getBeaconManager().getLicenseManager().setPartnerId(uniqueAppId);
    }

    /**
     * Removes the assigned unique application ID. See {@link #setPartnerIdentifier(String)}.
     *
     * @deprecated in favor of manually using a {@link com.radiusnetworks.proximity.licensing.Configuration}.
     */
    @Deprecated
    public void clearPartnerIdentifier() {
        getBeaconManager().getLicenseManager().setPartnerId(null);
    }

    /**
     * Adjust how often the SDK syncs with Proximity Kit. When the SDK first starts up, it contacts the server for
     * the latest configuration from the cloud. Frequent synchronization helps keep app data and configuration always
     * fresh. However, excessive synchronization may result in higher data usage and bandwidth costs.
     * <p>
     * The interval is given in milliseconds. The minimum interval is 5 minutes.
     *
     * @param milliseconds interval between sync
     */
    public void setSyncInterval(long milliseconds) {
        // The floor is 300000 ms, five minutes. The new value takes effect at the next scheduled
        // sync.
        if (milliseconds < 1000 * 60 * 5) {
            milliseconds = 1000 * 60 * 5; // set to 5 minutes minimum to prevent absurdly small values
        }
        maxWaitInterval = milliseconds;
    }

    long getSyncInterval() {
        return maxWaitInterval;
    }

    boolean isRunning() {
        return mStarted;
    }

    /**
     * @param maxRegionsBeforeRollup the desired threshold for number of regions before a broader monitor/range is used
     * @deprecated No threshold is required. The SDK will always use a single region. Condition processing will occur
     * as events are received by the SDK.
     */
    @Deprecated
    public void setMaxRegionsBeforeRollup(int maxRegionsBeforeRollup) {
        this.maxRegionsBeforeRollup = maxRegionsBeforeRollup;
    }

    /**
     * @see BeaconManager#getBackgroundScanPeriod()
     * Proximity Kit manages the number of app regions that are monitored and ranged.
     * @deprecated see {@link BeaconManager#getBackgroundScanPeriod()} to manage scanning intervals.
     */
    @Deprecated
    public int getMaxRegionsBeforeRollup() {
        return maxRegionsBeforeRollup;
    }

    private void activateGeofences() {
        if (geofenceManagerInstance == null) {
            return;
        }

        geofenceManagerInstance.setNotifier(proximityKitGeofenceNotifier);
        geofenceManagerInstance.start();
        if (kit != null) {
            geofenceManagerInstance.resetGeofences(kit.getGeofences());
        }
    }

    private void processKit(Kit kit) {
        this.kit = kit;
        Map<String, String> analytics = new HashMap<String, String>();
        // supplementConfig receives the kit's analytics URL, and the licensing configuration is
        // rebuilt from the result.
        analytics.put("PKAnalyticsURL", this.kit.getAnalyticsURL()); // legacy url
        this.config = KitConfig.supplementConfig(this.config, analytics);
        BeaconManager.getInstanceForApplication(context).getLicenseManager().reconfigure(new Configuration(context, this.config));

        // The kit and config are stored even when stopped, so the next start() has them, but
        // regions and geofences are not pushed.
        if (!mStarted) { // service has since shutdown, do not process this kit
            return;
        }

        if (beaconAdapter != null) {
            beaconAdapter.updateRegions();
        }

        if (geofenceManagerInstance == null) {
            // A non-null map is only logged here, because geofences are disabled.
            if (this.kit.getMap() != null) {
                Log.w(TAG, "Geofences are disabled but were received from the cloud");
            }
        } else {
            geofenceManagerInstance.resetGeofences(this.kit.getGeofences());
        }
    }

    private void loadCachedKit() {
        if (kit != null) {
            // manually set Kits take precedence
            return;
        }

        Kit k = new KitCache(context).load(config.getApiUrl());
        if (k != null) {
            processKit(k);
        }
    }

    private void ensureRetryStrategy() {
        if (syncRetryStrategy != null) {
            return;
        }

        if (outOfSync()) {
            syncRetryStrategy = new ExponentialRetries();
        } else {
            syncRetryStrategy = new NoRetry();
        }
    }

    private boolean outOfSync() {
        // Stale means no successful sync within the last maxWaitInterval of elapsed realtime,
        // which is monotonic and unaffected by wall-clock changes.
        return lastSuccessfulSync + maxWaitInterval < SystemClock.elapsedRealtime();
    }

    private synchronized void timedSync() {
        if (!mStarted) {
            return;
        }
        performSync();
        // The next run is posted whether or not this sync succeeds. Failures are handled
        // separately by the retry strategy.
        handler.postDelayed(syncTimer, maxWaitInterval);
    }

    /**
     * Clears the stored analytics data and stops the manager.
     */
    void reset() {
        analytics.resetDatabase();
        stop();
    }

    @Deprecated
    static void clearSingleton() {
        // The instance is reset outside the singleton lock: start() takes the instance's lock and
        // then this one, so holding both here in the other order could deadlock.
        ProximityKitManager manager;
        synchronized (singletonInstanceLock) {
            manager = instance;
            instance = null;
        }
        if (manager != null) {
            manager.reset();
        }
    }

    private interface RetryStrategy {
        void retry();
    }

    private class NoRetry implements RetryStrategy {
        @Override
        public void retry() {
        }
    }

    private class ExponentialRetries implements RetryStrategy {
        int retryCount = 0;
        int maxRetries = 10;

        @Override
        public void retry() {
            // At most 10 retries, with delays of 2, 4, 8 and so on seconds, capped at
            // maxWaitInterval. Each retry calls ensureRetryStrategy(), which keeps this same
            // instance until a success clears it.
            if (retryCount < maxRetries) {
                retryCount += 1;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performSync();
                    }
                }, nextExpWaitInMs(retryCount, 2));
            }
        }
    }

    /**
     * @return always {@code null}
     */
    @Deprecated
    public BeaconAdapter getBeaconAdapter() {
        return null;
    }
}
