/*
 * Runs each incoming intent on the IntentService worker thread, one at a time. It decodes the
 * intent through GeofenceServiceManager into a GeofenceTransition and re-sends the result as an
 * in-process broadcast. Error events carry only their status code, and enter, exit and dwell
 * events carry the triggering request ids. Intents that are null, that do not decode, or that have
 * an unrecognised transition type produce no broadcast.
 */
package com.radiusnetworks.proximity.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives the geofencing PendingIntent of Google Play services, decodes it with the adapter of the
 * Play services version in use and hands it to {@link GeofenceManager} as a local broadcast: action
 * GEOFENCE_ENTER, GEOFENCE_EXIT, GEOFENCE_DWELL (with the request ids in GEOFENCE_IDS) or
 * GEOFENCE_ERROR (with the status code in GEOFENCE_STATUS), category GEOFENCE_SERVICE.
 */
@SuppressWarnings("deprecation")
public class GeofenceService extends IntentService {
    private static final String TAG = "GeofenceService";

    public static final String CATEGORY_GEOFENCE_SERVICE = "com.radiusnetworks.proximity.geofence.GEOFENCE_SERVICE";
    public static final String ACTION_GEOFENCE_ENTER = "com.radiusnetworks.proximity.geofence.GEOFENCE_ENTER";
    public static final String ACTION_GEOFENCE_EXIT = "com.radiusnetworks.proximity.geofence.GEOFENCE_EXIT";
    public static final String ACTION_GEOFENCE_DWELL = "com.radiusnetworks.proximity.geofence.GEOFENCE_DWELL";
    public static final String ACTION_GEOFENCE_ERROR = "com.radiusnetworks.proximity.geofence.GEOFENCE_ERROR";
    public static final String EXTRA_GEOFENCE_IDS = "com.radiusnetworks.proximity.geofence.GEOFENCE_IDS";
    public static final String EXTRA_GEOFENCE_STATUS = "com.radiusnetworks.proximity.geofence.GEOFENCE_STATUS";

    public GeofenceService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Logged before the null check, so even a null intent shows up in the debug log.
        GeofenceServiceManager.logd(TAG, StringResources.geofence_event_received(intent));
        if (intent == null) {
            return;
        }
        GeofenceTransition transition = GeofenceServiceManager.getGeofenceTransition(intent);
        // A null transition means the intent was not a geofencing event, and it is dropped without
        // any broadcast.
        if (transition == null) {
            return;
        }

        Intent broadcast;
        if (transition.hasError()) {
            Log.e(TAG, StringResources.geofence_transition_error_detail(transition.getErrorCode()));
            broadcast = new Intent(ACTION_GEOFENCE_ERROR);
            // Error broadcasts carry only the status code, with no geofence ids.
            broadcast.putExtra(EXTRA_GEOFENCE_STATUS, transition.getErrorCode());
        } else {
            switch (transition.getTransitionType()) {
                case GeofenceTransition.TRANSITION_ENTER:
                    broadcast = new Intent(ACTION_GEOFENCE_ENTER);
                    break;
                case GeofenceTransition.TRANSITION_EXIT:
                    broadcast = new Intent(ACTION_GEOFENCE_EXIT);
                    break;
                case GeofenceTransition.TRANSITION_DWELL:
                    broadcast = new Intent(ACTION_GEOFENCE_DWELL);
                    break;
                // Reached when the adapter passed an unknown Play transition through unchanged.
                // The event is logged and dropped.
                default:
                    Log.e(TAG, StringResources.geofence_transition_invalid_type(
                            transition.getTransitionType(), transition.getGeofenceIds()));
                    return;
            }
            // All three transition kinds carry the ids, which may be an empty list when the event
            // named no geofences.
            broadcast.putStringArrayListExtra(EXTRA_GEOFENCE_IDS, transition.getGeofenceIds());
        }
        broadcast.addCategory(CATEGORY_GEOFENCE_SERVICE);
        // Limits the intent to this app's package, on top of LocalBroadcastManager delivering only
        // within the process.
        broadcast.setPackage(getPackageName());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
