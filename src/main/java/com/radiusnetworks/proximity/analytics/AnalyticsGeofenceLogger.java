/*
 * Forwards geofence entries and exits to Analytics.logGeofenceEvent under the matching event name,
 * which stores a row stamped with the current time. The constructor is package-private, and the
 * instance Analytics creates is bound to that Analytics.
 */
package com.radiusnetworks.proximity.analytics;

import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

/**
 * Records geofence entries and exits for the next analytics upload.
 */
public class AnalyticsGeofenceLogger {
    private final Analytics analytics;

    AnalyticsGeofenceLogger(Analytics analytics) {
        this.analytics = analytics;
    }

    public void didEnterGeofence(ProximityKitGeofenceRegion region) {
        analytics.logGeofenceEvent(Analytics.EVENT_GEOFENCE_ENTER, region);
    }

    public void didExitGeofence(ProximityKitGeofenceRegion region) {
        analytics.logGeofenceEvent(Analytics.EVENT_GEOFENCE_EXIT, region);
    }
}
