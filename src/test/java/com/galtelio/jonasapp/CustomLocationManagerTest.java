/*
 * Drives the CustomLocationManager singleton by feeding it fixes through onLocationChanged, then
 * checks its circular and polygonal geofence answers and its reaction to a location settings
 * result that needs the user. Every query goes through the at helper, so the singleton's last fix
 * is replaced before each check. The settings test also binds an activity and starts updates
 * before handing results to onResult.
 */
package com.galtelio.jonasapp;

import android.app.*;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.*;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** CustomLocationManager's checks of the fix Play services reports, and its answer to the location settings result. */
@RunWith(RobolectricTestRunner.class)
public class CustomLocationManagerTest {

    /**
     * Sets AppManager's context before touching the singleton, then reports the fix and returns
     * that same instance, so each query sees only the position given here.
     */
    private static CustomLocationManager at(double latitude, double longitude) {
        AppManager.setAppContext(RuntimeEnvironment.getApplication());
        Location fix = new Location("fused");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        CustomLocationManager.getInstance().onLocationChanged(fix);
        return CustomLocationManager.getInstance();
    }

    @Test
    public void circularGeofencesAnswerInsideAndOutside() {
        // Radii are in metres; the first fence lies far from both test points, so the array
        // answers follow the second fence alone.
        CircularGeofence[] fences = {new CircularGeofence(44, -79, 150), new CircularGeofence(43.65, -79.38, 150)};
        assertTrue(at(43.651, -79.38).isUserLocationWithinACircularGeofence(fences[1])); // 111 m north of the centre
        assertTrue(at(43.651, -79.38).isUserLocationWithinOneOfCircularGeofences(fences));
        assertFalse(at(43.652, -79.38).isUserLocationWithinACircularGeofence(fences[1])); // 222 m
        assertFalse(at(43.652, -79.38).isUserLocationWithinOneOfCircularGeofences(fences));
    }

    @Test
    public void polygonRuleIsRayCasting() {
        // A U: the notch between its arms (latitude 1..3, longitude 1..2) is outside; the last corner is past the count.
        double[] u = {0, 0, 3, 0, 3, 1, 1, 1, 1, 2, 3, 2, 3, 3, 0, 3, 9, 1.5};
        // Nine corners are built but the fence is given a count of 8, so the ninth corner at
        // latitude 9 must be ignored; if it were used, (3.5, 1.5) would fall inside the spike it
        // adds.
        LatLng[] corners = new LatLng[9];
        for (int i = 0; i < 9; i++) corners[i] = new LatLng(u[2 * i], u[2 * i + 1]);
        // The first fence is a small triangle far from every test point, so the array check can
        // pass only through the U.
        PolygonalGeofence[] fences = {new PolygonalGeofence(new LatLng[]{new LatLng(50, 50), new LatLng(51, 50), new LatLng(50, 51)}, 3),
                new PolygonalGeofence(corners, 8)};
        // These points lie in the U's base (latitude 0.5), its left arm (longitude 0.5) and its
        // right arm (longitude 2.5).
        for (double[] p : new double[][]{{0.5, 1.5}, {2, 0.5}, {2.5, 2.5}}) {
            assertTrue(at(p[0], p[1]).isUserLocationWithinPolygonalGeofence(fences[1]));
            assertTrue(at(p[0], p[1]).isUserLocationWithinPolygonalGeofences(fences));
        }
        // (2, 1.5) sits in the notch, inside the U's bounding box, so only an edge-crossing rule
        // rejects it; (3.5, 1.5) is where the ignored ninth corner would reach; (2, 3.5) is past
        // the right edge.
        for (double[] p : new double[][]{{2, 1.5}, {3.5, 1.5}, {2, 3.5}}) assertFalse(at(p[0], p[1]).isUserLocationWithinPolygonalGeofences(fences));
    }

    @Test
    public void settingsResultNeedingTheUserShowsTheLocationPromptOnceUntilAnswered() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CustomLocationManager manager = at(0, 0);
        manager.setActivity(activity);
        manager.startUpdatingLocation();
        // A RESOLUTION_REQUIRED status that carries a PendingIntent is the case in which the
        // manager starts the resolution prompt for a result.
        LocationSettingsResult needsUser = new LocationSettingsResult(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null,
                PendingIntent.getActivity(activity, 0, new Intent("location-settings"), PendingIntent.FLAG_IMMUTABLE)));
        // The same result arrives twice while the first prompt is unanswered; only one prompt may
        // start.
        manager.onResult(needsUser);
        manager.onResult(needsUser);
        assertEquals(CustomLocationManager.REQUEST_CHECK_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Null here proves the second onResult started nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The user's answer clears the pending prompt, so the next result prompts again.
        manager.handleUserResponseFromLocationServicesPrompt(Activity.RESULT_CANCELED);
        manager.onResult(needsUser);
        assertEquals(CustomLocationManager.REQUEST_CHECK_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // The second prompt is answered too, so the shared singleton is not left waiting on it.
        manager.handleUserResponseFromLocationServicesPrompt(Activity.RESULT_CANCELED);
    }
}
