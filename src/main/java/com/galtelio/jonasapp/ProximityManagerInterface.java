/*
 * Receives the seven kit events ProximityManager forwards, for beacon regions and geofences alike;
 * each method takes the same arguments as the kit notifier method of the same name, and none
 * returns anything.
 */
package com.galtelio.jonasapp;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import java.util.Collection;

/**
 * ProximityManager's delegate (MainActivity): the ProximityKit beacon and geofence events, each
 * called on the UI thread.
 */
public interface ProximityManagerInterface {

    void didEnterRegion(ProximityKitBeaconRegion region);

    void didExitRegion(ProximityKitBeaconRegion region);

    void didDetermineStateForRegion(int state, ProximityKitBeaconRegion region);

    void didRangeBeaconsInRegion(Collection<ProximityKitBeacon> beacons, ProximityKitBeaconRegion region);

    void didEnterGeofence(ProximityKitGeofenceRegion geofenceRegion);

    void didExitGeofence(ProximityKitGeofenceRegion geofenceRegion);

    void didDetermineStateForGeofence(int state, ProximityKitGeofenceRegion geofenceRegion);
}
