package com.radiusnetworks.proximity;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

import java.util.Map;

/**
 * A beacon region of the kit: the beacon's three identifiers plus its name, identifier and
 * attributes. The identifier is also the altbeacon region's unique id.
 */
public class ProximityKitBeaconRegion extends Region implements ProximityRegion {
    private final String name;
    private final Map<String, String> attributes;

    public ProximityKitBeaconRegion(String identifier, String name, Identifier id1, Identifier id2,
                                    Identifier id3, Map<String, String> attributes) {
        // identifier becomes the altbeacon unique id, so two kit regions with the same identifier
        // count as the same altbeacon region.
        super(identifier, id1, id2, id3);
        this.name = name;
        this.attributes = attributes;
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public String getIdentifier() {
        // The unique id given as identifier at construction.
        return getUniqueId();
    }

    @Override
    public String getName() {
        return name;
    }
}
