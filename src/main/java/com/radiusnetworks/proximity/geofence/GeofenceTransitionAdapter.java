package com.radiusnetworks.proximity.geofence;

import android.content.Intent;

/**
 * Decodes the geofencing intent of one version of Google Play services.
 */
public interface GeofenceTransitionAdapter {
    /**
     * @return the decoded event, or null when the intent is not a geofencing event
     */
    GeofenceTransition newGeofenceTransition(Intent intent);
}
