package com.radiusnetworks.proximity;

import java.util.Map;

/**
 * A region defined in a kit (a beacon region or a geofence) with the name, identifier and
 * attributes the kit gives it.
 */
public interface ProximityRegion {
    /**
     * May return null; RegionEvent checks for it before copying.
     */
    Map<String, String> getAttributes();

    String getIdentifier();

    String getName();
}
