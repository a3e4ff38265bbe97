package com.radiusnetworks.proximity.geofence.v4;

/**
 * The transition decoder chosen for Google Play services 4.x: decodes geofencing intents as the
 * v11 adapter does.
 */
public class LocationAdapter extends com.radiusnetworks.proximity.geofence.v11.EventAdapter {
    /**
     * Built when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final LocationAdapter instance = new LocationAdapter();

    protected LocationAdapter() {
    }

    public static LocationAdapter getInstance() {
        return instance;
    }
}
