/*
 * Turns a Play services geofencing intent into a GeofenceTransition. It returns null when
 * GeofencingEvent cannot read the intent, and an error transition when the event reports an error.
 * Otherwise it builds a transition from the triggering geofences' request ids and the Play
 * transition, mapped onto GeofenceTransition's codes. One shared instance is used, since the
 * adapter holds no state.
 */
package com.radiusnetworks.proximity.geofence.v11;

import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.radiusnetworks.proximity.geofence.GeofenceTransition;
import com.radiusnetworks.proximity.geofence.GeofenceTransitionAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the geofencing intent of Google Play services with {@link GeofencingEvent}.
 */
public class EventAdapter implements GeofenceTransitionAdapter {
    /**
     * Stateless, so one eager instance is shared; the protected constructor leaves room for
     * subclasses.
     */
    private static final EventAdapter instance = new EventAdapter();

    protected EventAdapter() {
    }

    public static EventAdapter getInstance() {
        return instance;
    }

    @Override
    public GeofenceTransition newGeofenceTransition(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // Null here means the intent was not a geofencing event; the caller then broadcasts
        // nothing.
        if (event == null) {
            return null;
        }
        if (event.hasError()) {
            return GeofenceTransition.newError(event.getErrorCode());
        }
        List<String> ids = new ArrayList<String>();
        List<Geofence> geofences = event.getTriggeringGeofences();
        // A missing triggering list gives an empty id list rather than a null one.
        if (geofences != null) {
            for (Geofence geofence : geofences) {
                ids.add(geofence.getRequestId());
            }
        }
        return GeofenceTransition.newTransition(toTransitionType(event.getGeofenceTransition()), ids);
    }

    private static int toTransitionType(int playTransition) {
        switch (playTransition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return GeofenceTransition.TRANSITION_ENTER;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return GeofenceTransition.TRANSITION_EXIT;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                return GeofenceTransition.TRANSITION_DWELL;
            default:
                // An unknown Play value is passed through as it is, which makes GeofenceService
                // log it as an invalid type and drop it.
                return playTransition;
        }
    }
}
