/*
 * Adds and removes geofences through the Play services GeofencingClient, bound to the
 * PendingIntent given at construction. Each call blocks on the returned Task for up to 30 seconds
 * and turns the outcome into an AdapterStatus. An empty input always returns SUCCESS without
 * contacting Play services. A missing fine-location permission or a SecurityException returns
 * DEVELOPER_ERROR. API failures keep their own status code, and other failures map to ERROR,
 * TIMEOUT or INTERRUPTED. Because of the blocking wait, these methods must not run on the main
 * thread.
 */
package com.radiusnetworks.proximity.geofence.v11;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.geofence.AdapterStatus;
import com.radiusnetworks.proximity.geofence.StringResources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Registers geofences through the {@link GeofencingClient} of Google Play services 11 and later;
 * transitions are delivered to the given PendingIntent. Each call waits for Play services' answer.
 */
public class GooglePlayAdapter implements com.radiusnetworks.proximity.geofence.GooglePlayAdapter {
    private static final String TAG = "GooglePlayAdapter";
    /**
     * The upper bound of each blocking wait in await. If it passes, the call reports TIMEOUT,
     * although the Play services task itself is not cancelled.
     */
    private static final long TIMEOUT_SECONDS = 30;

    private final GeofencingClient client;
    private final PendingIntent pendingIntent;

    public GooglePlayAdapter(Context context, PendingIntent pendingIntent) {
        this.client = LocationServices.getGeofencingClient(context);
        this.pendingIntent = pendingIntent;
    }

    @Override
    @SuppressWarnings("deprecation")
    public AdapterStatus addGeofences(Context context, List<ProximityKitGeofenceRegion> geofences) {
        // An empty list reports success with no Play services call, so it leaves the existing
        // registrations untouched.
        if (geofences.isEmpty()) {
            return new AdapterStatus(CommonStatusCodes.SUCCESS);
        }
        // Checked up front so a missing permission becomes a status code instead of an exception
        // from the client.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, StringResources.permissions_fine_location_error());
            return new AdapterStatus(CommonStatusCodes.DEVELOPER_ERROR);
        }
        List<Geofence> playGeofences = new ArrayList<Geofence>();
        for (ProximityKitGeofenceRegion geofence : geofences) {
            playGeofences.add(geofence.asGeofence());
        }
        // INITIAL_TRIGGER_ENTER makes Play services fire an enter right away for any added
        // geofence the device is already inside.
        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(playGeofences)
                .build();
        try {
            return await(client.addGeofences(request, pendingIntent));
        } catch (SecurityException e) {
            Log.e(TAG, StringResources.permissions_fine_location_error(), e);
            return new AdapterStatus(CommonStatusCodes.DEVELOPER_ERROR);
        }
    }

    @Override
    public AdapterStatus removeGeofences(Collection<ProximityKitGeofenceRegion> geofences) {
        if (geofences.isEmpty()) {
            return new AdapterStatus(CommonStatusCodes.SUCCESS);
        }
        // Removal goes by request id, so only geofences whose ids match earlier registrations are
        // affected.
        List<String> requestIds = new ArrayList<String>();
        for (ProximityKitGeofenceRegion geofence : geofences) {
            requestIds.add(geofence.getRequestId());
        }
        return await(client.removeGeofences(requestIds));
    }

    @Override
    public String getErrorType(int statusCode) {
        // Delegates the naming of the status code to Play services' GeofenceStatusCodes.
        return GeofenceStatusCodes.getStatusCodeString(statusCode);
    }

    /**
     * Turns a Task outcome into a status. A normal return gives SUCCESS. An ApiException keeps its
     * own status code, such as a geofence-limit error. Any other cause gives ERROR, and the
     * timeout and interrupt cases give TIMEOUT and INTERRUPTED.
     */
    private static AdapterStatus await(Task<Void> task) {
        try {
            Tasks.await(task, TIMEOUT_SECONDS, TimeUnit.SECONDS);
            return new AdapterStatus(CommonStatusCodes.SUCCESS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof ApiException) {
                return new AdapterStatus(((ApiException) cause).getStatusCode());
            }
            Log.e(TAG, "Geofencing request failed", cause);
            return new AdapterStatus(CommonStatusCodes.ERROR);
        } catch (TimeoutException e) {
            return new AdapterStatus(CommonStatusCodes.TIMEOUT);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException clears, so code
            // further up the worker thread can still see it.
            Thread.currentThread().interrupt();
            return new AdapterStatus(CommonStatusCodes.INTERRUPTED);
        }
    }
}
