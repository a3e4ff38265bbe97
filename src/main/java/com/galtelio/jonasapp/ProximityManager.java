/*
 * Wraps the ProximityKit manager in one shared instance and forwards its beacon and geofence
 * callbacks to a delegate. init must run before startManager, because startManager builds the kit
 * manager from the context and KitConfig that init stores. stopManager stops the kit manager and
 * drops it, so a later startManager obtains one again. Each region callback is re-posted to the
 * stored activity's UI thread and dropped if no delegate is set when it runs; sync results are
 * only logged.
 */
package com.galtelio.jonasapp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.radiusnetworks.proximity.KitConfig;
import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitGeofenceNotifier;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.ProximityKitMonitorNotifier;
import com.radiusnetworks.proximity.ProximityKitRangeNotifier;
import com.radiusnetworks.proximity.ProximityKitSyncNotifier;
import com.radiusnetworks.proximity.geofence.GooglePlayServicesException;

import java.util.Collection;
import java.util.Properties;

/**
 * Runs ProximityKit for activity tracking: syncs the kit from its URL with its token, and hands the
 * beacon and geofence events to the ProximityManagerInterface on the UI thread.
 */
public class ProximityManager implements ProximityKitMonitorNotifier, ProximityKitRangeNotifier, ProximityKitGeofenceNotifier, ProximityKitSyncNotifier {

    private static final String TAG = "ProximityManager";

    /**
     * Created lazily by getInstance; the context, activity and delegate it holds stay until init
     * or the setter replaces them.
     */
    private static ProximityManager sInstance;

    private Context mContext;
    /**
     * Every region callback calls runOnUiThread on it, so init must have run before the kit
     * manager can call back.
     */
    private Activity mActivity;
    private KitConfig mKitConfig;
    /**
     * Null before startManager and after stopManager; stopManager uses that to do nothing when
     * nothing is running.
     */
    private ProximityKitManager mProximityKitManager;
    private ProximityManagerInterface mProximityManagerInterface;

    /**
     * synchronized so two threads calling at once still get the same instance.
     */
    public static synchronized ProximityManager getInstance() {
        if (sInstance == null) {
            sInstance = new ProximityManager();
        }
        return sInstance;
    }

    /**
     * The activity's UI thread receives the events.
     */
    public void init(Context context, Activity activity, String kitUrl, String kitToken) {
        mContext = context;
        mActivity = activity;

        // Only the URL and token are set, so KitConfig falls back to a one-hour sync interval and
        // leaves unsupported Play services versions disallowed.
        Properties properties = new Properties();
        properties.setProperty(KitConfig.CONFIG_API_URL, kitUrl);
        properties.setProperty(KitConfig.CONFIG_API_TOKEN, kitToken);
        mKitConfig = new KitConfig(properties);
    }

    /**
     * May be set or cleared at any time; a posted callback reads the field when it runs, not when
     * it was posted.
     */
    public void setProximityManagerInterface(ProximityManagerInterface proximityManagerInterface) {
        mProximityManagerInterface = proximityManagerInterface;
    }

    public void startManager() {
        // The four setters below all register this object, so it receives monitor, range, geofence
        // and sync callbacks.
        mProximityKitManager = ProximityKitManager.getInstance(mContext, mKitConfig);
        mProximityKitManager.setProximityKitMonitorNotifier(this);
        mProximityKitManager.setProximityKitRangeNotifier(this);
        mProximityKitManager.setProximityKitGeofenceNotifier(this);
        mProximityKitManager.setProximityKitSyncNotifier(this);

        // Without usable Play services the beacons still work, only geofences are left off.
        try {
            mProximityKitManager.enableGeofences();
        } catch (GooglePlayServicesException e) {
            Log.d(TAG, "Geofences not enabled:" + e.getLocalizedMessage() + "|");
        }

        // Started after geofences are tried, so a Play services failure still leaves the beacon
        // side running.
        mProximityKitManager.start();
    }

    public void stopManager() {
        if (mProximityKitManager == null) {
            return;
        }

        mProximityKitManager.stop();
        // Cleared so a second stopManager returns early and the next startManager obtains a
        // manager anew.
        mProximityKitManager = null;
    }

    // ***** ProximityKit notifier implementations start *****
    @Override
    public void didSync() {
        Log.d(TAG, "didSync");
    }

    @Override
    public void didFailSync(Exception e) {
        // Only logged; the delegate is not told of sync success or failure.
        Log.d(TAG, "didFailSync:" + e + "|");
    }

    @Override
    public void didEnterRegion(final ProximityKitBeaconRegion region) {
        // region is captured as final so the Runnable can deliver it later on the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked inside the Runnable, so a delegate cleared between posting and running
                // receives nothing.
                if (mProximityManagerInterface != null) {
                    mProximityManagerInterface.didEnterRegion(region);
                }
            }
        });
    }

    @Override
    public void didExitRegion(final ProximityKitBeaconRegion region) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProximityManagerInterface != null) {
                    mProximityManagerInterface.didExitRegion(region);
                }
            }
        });
    }

    @Override
    public void didDetermineStateForRegion(final int state, final ProximityKitBeaconRegion region) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProximityManagerInterface != null) {
                    mProximityManagerInterface.didDetermineStateForRegion(state, region);
                }
            }
        });
    }

    @Override
    public void didRangeBeaconsInRegion(final Collection<ProximityKitBeacon> beacons, final ProximityKitBeaconRegion region) {
        // The beacons collection is handed to the delegate as received, not copied.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProximityManagerInterface != null) {
                    mProximityManagerInterface.didRangeBeaconsInRegion(beacons, region);
                }
            }
        });
    }

    @Override
    public void didEnterGeofence(final ProximityKitGeofenceRegion region) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProximityManagerInterface != null) {
                    mProximityManagerInterface.didEnterGeofence(region);
                }
            }
        });
    }

    @Override
    public void didExitGeofence(final ProximityKitGeofenceRegion region) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProximityManagerInterface != null) {
                    mProximityManagerInterface.didExitGeofence(region);
                }
            }
        });
    }

    @Override
    public void didDetermineStateForGeofence(final int state, final ProximityKitGeofenceRegion region) {
        // state is passed through unchanged as the kit reported it.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProximityManagerInterface != null) {
                    mProximityManagerInterface.didDetermineStateForGeofence(state, region);
                }
            }
        });
    }
    // ***** ProximityKit notifier implementations end *****
}
