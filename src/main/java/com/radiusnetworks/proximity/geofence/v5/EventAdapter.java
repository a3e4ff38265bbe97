package com.radiusnetworks.proximity.geofence.v5;

/**
 * The transition decoder chosen for Google Play services 5.x: decodes geofencing intents as the
 * v11 adapter does.
 */
public class EventAdapter extends com.radiusnetworks.proximity.geofence.v11.EventAdapter {
    /**
     * Built when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final EventAdapter instance = new EventAdapter();

    protected EventAdapter() {
    }

    public static EventAdapter getInstance() {
        return instance;
    }
}
