package com.radiusnetworks.proximity.geofence;

import android.content.Context;

import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import java.util.Collection;
import java.util.List;

/**
 * Registers geofences with one version of Google Play services. Calls block until Play services
 * answers, so they are made off the main thread.
 */
public interface GooglePlayAdapter {
    /**
     * In the v11 adapter an empty list succeeds without contacting Play services, and context is
     * used for the location permission check.
     */
    AdapterStatus addGeofences(Context context, List<ProximityKitGeofenceRegion> geofences);

    /**
     * The v11 adapter removes geofences by request id.
     */
    AdapterStatus removeGeofences(Collection<ProximityKitGeofenceRegion> geofences);

    /**
     * @return the status code's name, e.g. "GEOFENCE_NOT_AVAILABLE", "GEOFENCE_TOO_MANY_GEOFENCES",
     * "GEOFENCE_TOO_MANY_PENDING_INTENTS" (the names {@link StringResources} and
     * {@link GeofenceManager} switch on); never null
     */
    String getErrorType(int statusCode);
}
