package com.radiusnetworks.proximity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Syncs the running managers again when the network comes back. It listens for connectivity
 * changes from the first manager added until the last one is removed; connectivity broadcasts are
 * not delivered to manifest receivers on Android 7+, so it registers itself at run time.
 */
@SuppressWarnings("deprecation")
public class SyncOnEventBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "SyncOnEventReceiver";

    /**
     * Guarded by the class lock; addManager keeps each manager in it at most once.
     */
    private static final List<ProximityKitManager> managers = new ArrayList<ProximityKitManager>();
    private static SyncOnEventBroadcastReceiver registeredReceiver;
    private static Context registeredContext;

    public static synchronized void addManager(ProximityKitManager manager) {
        if (managers.contains(manager)) {
            return;
        }
        managers.add(manager);
        if (registeredReceiver == null) {
            // The first manager's context is kept, because unregistering must use the context the
            // receiver was registered with.
            registeredContext = manager.context;
            registeredReceiver = new SyncOnEventBroadcastReceiver();
            // Registered once for all managers; later additions only join the list.
            registeredContext.registerReceiver(registeredReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static synchronized void removeManager(ProximityKitManager manager) {
        managers.remove(manager);
        // Unregistered only when the last manager leaves; removing a manager that is not listed
        // changes nothing.
        if (managers.isEmpty() && registeredReceiver != null) {
            registeredContext.unregisterReceiver(registeredReceiver);
            registeredReceiver = null;
            registeredContext = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast replayed at registration is not news: start() has just synced.
        if (isInitialStickyBroadcast()) {
            return;
        }
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                || intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            return;
        }
        List<ProximityKitManager> toSync;
        synchronized (SyncOnEventBroadcastReceiver.class) {
            // Copied under the lock so sync() runs without holding it and concurrent adds or
            // removes cannot disturb the loop.
            toSync = new ArrayList<ProximityKitManager>(managers);
        }
        for (ProximityKitManager manager : toSync) {
            // Managers stay listed until removed, so stopped or still offline ones are skipped
            // here.
            if (manager.isRunning() && !manager.netMonitor.isOffline()) {
                Log.d(TAG, "Network is back, syncing " + manager);
                manager.sync();
            }
        }
    }
}
