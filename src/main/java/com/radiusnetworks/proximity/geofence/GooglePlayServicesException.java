package com.radiusnetworks.proximity.geofence;

/**
 * Thrown when geofencing cannot be set up on the Google Play services the app declares.
 */
public class GooglePlayServicesException extends Exception {
    /**
     * Checked, so callers must handle a failed geofencing setup.
     */
    public GooglePlayServicesException(String message) {
        super(message);
    }
}
