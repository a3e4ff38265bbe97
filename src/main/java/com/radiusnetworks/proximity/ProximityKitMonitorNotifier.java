package com.radiusnetworks.proximity;

/**
 * Hears entries into and exits from the kit's beacon regions. State is
 * {@link org.altbeacon.beacon.MonitorNotifier#INSIDE} or {@link org.altbeacon.beacon.MonitorNotifier#OUTSIDE}.
 */
public interface ProximityKitMonitorNotifier {
    void didEnterRegion(ProximityKitBeaconRegion region);

    void didExitRegion(ProximityKitBeaconRegion region);

    /**
     * state is one of the two MonitorNotifier constants; no unknown value is listed for beacon
     * regions.
     */
    void didDetermineStateForRegion(int state, ProximityKitBeaconRegion region);
}
