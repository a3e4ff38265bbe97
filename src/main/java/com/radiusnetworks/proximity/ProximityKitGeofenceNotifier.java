package com.radiusnetworks.proximity;

/**
 * Hears geofence transitions of the kit's geofences. State is 1 inside, 0 outside, -1 unknown.
 */
public interface ProximityKitGeofenceNotifier {
    /**
     * Called on each transition into the region's geofence.
     */
    void didEnterGeofence(ProximityKitGeofenceRegion region);

    void didExitGeofence(ProximityKitGeofenceRegion region);

    /**
     * state takes the values listed on the interface; -1 means not yet known.
     */
    void didDetermineStateForGeofence(int state, ProximityKitGeofenceRegion region);
}
