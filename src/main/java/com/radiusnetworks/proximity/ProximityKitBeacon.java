package com.radiusnetworks.proximity;

import org.altbeacon.beacon.Beacon;

import java.util.Map;

/**
 * A ranged beacon together with the attributes the kit gives it (for example "alias").
 */
public class ProximityKitBeacon extends Beacon {
    private final Map<String, String> attributes;

    public ProximityKitBeacon(Beacon beacon, Map<String, String> attributes) {
        // The beacon's fields come from the Beacon copy constructor. attributes is kept as given
        // and may be null.
        super(beacon);
        this.attributes = attributes;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
