package com.radiusnetworks.proximity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the SDK may use the network now: some network must be connected, and a cellular
 * one only counts when the configuration allows cellular data.
 */
public class NetworkMonitor {
    private final Context context;
    private final KitConfig config;

    public NetworkMonitor(Context context, KitConfig config) {
        // The application context, so no activity is held by the monitor.
        this.context = context.getApplicationContext();
        this.config = config;
    }

    @SuppressWarnings("deprecation")
    public boolean isOffline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network counts as offline.
        NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return true;
        }
        // Any connected non-mobile network, such as Wi-Fi, is online; mobile is online only when
        // cellular data is allowed.
        return info.getType() == ConnectivityManager.TYPE_MOBILE && !config.isCellularDataAllowed();
    }
}
