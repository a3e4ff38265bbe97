package com.radiusnetworks.proximity;

import java.util.Collection;

/**
 * Hears each ranging cycle of a kit beacon region, with the beacons seen in it (possibly none).
 */
public interface ProximityKitRangeNotifier {
    /**
     * Called for every cycle, including cycles in which the collection is empty.
     */
    void didRangeBeaconsInRegion(Collection<ProximityKitBeacon> beacons, ProximityKitBeaconRegion region);
}
