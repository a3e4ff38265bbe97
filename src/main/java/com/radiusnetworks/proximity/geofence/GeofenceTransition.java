/*
 * Holds one decoded geofencing event as immutable fields, built only through its two static
 * factories. An error event has transitionType -1 and an empty id list. A transition event has
 * errorCode 0 and its own copy of the ids. Callers check hasError first and then read either the
 * error code or the type and ids.
 */
package com.radiusnetworks.proximity.geofence;

import java.util.ArrayList;
import java.util.List;

/**
 * A geofencing event decoded from the intent Google Play services sends: either an error code, or
 * a transition type with the request ids of the geofences it concerns.
 */
public class GeofenceTransition {
    /**
     * The transition codes this library uses; adapters map each Play services transition onto one
     * of them.
     */
    public static final int TRANSITION_ENTER = 1;
    public static final int TRANSITION_EXIT = 2;
    public static final int TRANSITION_DWELL = 4;

    private final boolean error;
    private final int errorCode;
    private final int transitionType;
    private final ArrayList<String> geofenceIds;

    private GeofenceTransition(boolean error, int errorCode, int transitionType, List<String> geofenceIds) {
        this.error = error;
        this.errorCode = errorCode;
        this.transitionType = transitionType;
        // Copies the caller's list, so later changes to that list do not alter this event.
        this.geofenceIds = new ArrayList<String>(geofenceIds);
    }

    public static GeofenceTransition newError(int errorCode) {
        // -1 is not one of the transition constants, so an error event read as a transition
        // matches no case.
        return new GeofenceTransition(true, errorCode, -1, new ArrayList<String>());
    }

    public static GeofenceTransition newTransition(int transitionType, List<String> geofenceIds) {
        return new GeofenceTransition(false, 0, transitionType, geofenceIds);
    }

    public boolean hasError() {
        return error;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getTransitionType() {
        return transitionType;
    }

    /**
     * Returns the stored list itself, and GeofenceService puts it straight into the broadcast
     * extras.
     */
    public ArrayList<String> getGeofenceIds() {
        return geofenceIds;
    }

    @Override
    public String toString() {
        // Shows only the fields that apply to the kind of event.
        return error ? "GeofenceTransition{errorCode=" + errorCode + "}"
                : "GeofenceTransition{type=" + transitionType + ", ids=" + geofenceIds + "}";
    }
}
