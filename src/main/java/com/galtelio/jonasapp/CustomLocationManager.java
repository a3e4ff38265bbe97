package com.galtelio.jonasapp;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;

/**
 * Single application-wide holder of the user's location, built in a static initializer through the
 * Google API client, and able to test that location against circular and polygonal geofences.
 */
public class CustomLocationManager implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult> {
    private final static String TAG = "MainActivity";

    /**
     * Created in the static block below, so AppManager.getAppContext must already return a context
     * when this class is first loaded; with null, _googleApiClient stays null.
     */
    private static CustomLocationManager _sharedManager;

    private Context _context;

    private Activity _activity;
    private GoogleApiClient _googleApiClient;
    private LocationRequest _locationRequest;
    private Location _lastLocation;

    //Used to Display the Google Location Services prompt to ask for permission from the user to access his Location Settings (GPS settings)
    public static final int REQUEST_CHECK_SETTINGS = 999;

    //The Location Services prompt is only displayed to the user if this variable is set to true
    private boolean displayLocationServicesPrompt = true;

    private final int UPDATE_INTERVAL = 1000; // 1 sec
    private final int FASTEST_INTERVAL = 900; // 900 mseconds

    /**
     * Single application instance
     */
    public static CustomLocationManager getInstance() {
        return _sharedManager;
    }

    static {
        _sharedManager = new CustomLocationManager();
    }

    /**
     * Singleton constructor
     */
    private CustomLocationManager() {
        //Get the application context
        _context = AppManager.getAppContext();

        //Initialize the Google API
        initGoogleApi();
    }

    public void setActivity(Activity currentActivity) {
        //Since the Google Location Services prompt request needs an activity (Context) to be displayed, set the current Activity to display the prompt
        _activity = currentActivity;
    }

    /**
     * Even-odd ray casting with longitude as the vertical axis; each edge the ray crosses flips
     * the result, so an odd number of crossings means inside.
     */
    private boolean checkUserLocationIfWithinPolygonalGeofence(Location myLocation, LatLng[] clubLocationCoordinates, Integer clubLocationCoordinatesCount) {
        //Init vars
        Integer i, j;
        boolean result = false;
        // j trails i by one vertex, starting at the last one, so the closing edge from the last
        // vertex back to the first is also tested.
        for (i = 0, j = clubLocationCoordinatesCount - 1; i < clubLocationCoordinatesCount; j = i++) {
            //Check if the Y value of the current location coordinate is greater than the user's current location
            //Reset the 'result' variable depending of the answer
            if (((clubLocationCoordinates[i].longitude > myLocation.getLongitude()) != (clubLocationCoordinates[j].longitude > myLocation.getLongitude())) &&
                    (myLocation.getLatitude() < (clubLocationCoordinates[j].latitude - clubLocationCoordinates[i].latitude) * (myLocation.getLongitude() - clubLocationCoordinates[i].longitude) / (clubLocationCoordinates[j].longitude - clubLocationCoordinates[i].longitude) + clubLocationCoordinates[i].latitude)) {
                result = !result;
            }
        }

        return result;
    }

    private void getLastKnownLocation() {
        //Construct a LocationRequest Object to request a quality-of-service for location updates from the FusedLocationProviderApi
        _locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL);

        //Create a LocationSettingsRequest.Builder to build LocationSettingsRequest objects
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(_locationRequest);

        //Checks whether all of the location settings are satisfied.
        PendingResult<LocationSettingsResult> locationSettingsPendingResult = LocationServices.SettingsApi.checkLocationSettings(_googleApiClient, builder.build());

        //The result is delivered to the onResult method, where the location settings check is processed
        locationSettingsPendingResult.setResultCallback(this);
    }

    /**
     * Call from the activity's onActivityResult for REQUEST_CHECK_SETTINGS with its result code.
     */
    public void handleUserResponseFromLocationServicesPrompt(int requestResultCode) {
        switch (requestResultCode) {
            // All required changes were successfully made, obtain the user's last known location available
            case Activity.RESULT_OK:
                _lastLocation = LocationServices.FusedLocationApi.getLastLocation(_googleApiClient);

                if (_lastLocation != null) {
                    Log.d(TAG, "handleUserResponseFromLocationServicesPrompt _lastLocation.getLatitude():" + _lastLocation.getLatitude() + "|_lastLocation.getLongitude():" + _lastLocation.getLongitude() + "|");
                } else {
                    Log.d(TAG, "handleUserResponseFromLocationServicesPrompt _lastLocation null");
                }

                startLocationUpdates();
                break;

            //Permission not granted for location services
            case Activity.RESULT_CANCELED:

                break;
        }

        //Since we received the response from the Location Services prompt, allow the prompt to be displayed again
        displayLocationServicesPrompt = true;
    }

    private void initGoogleApi() {
        // Without a context there is no client, and the later connect and disconnect calls would
        // fail.
        if (_context == null) {
            return;
        }

        //Build the Google API instance, which will be used to get the location of the user
        if (_googleApiClient == null) {
            _googleApiClient = new GoogleApiClient.Builder(_context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Checks if the current user location is within a circle centered around a specific latitude/longitude given a radius value
     *
     * @param circularGeofence The circular geofence object with latitude/longitude values for its center
     * @return User location is inside circular geofence ?
     */
    public boolean isUserLocationWithinACircularGeofence(CircularGeofence circularGeofence) {
        // Needs a location fix first; _lastLocation is null until onResult or onLocationChanged
        // sets it.
        Location targetLocation = circularGeofence.getLocation();

        double locationRadius = circularGeofence.getRadius();

        //We use the 'distance To' method to check if the distance between the current user location & target location is below the radius value
        if (_lastLocation.distanceTo(targetLocation) <= locationRadius) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks if the current user location is within 1 circle among an array of circles
     * It uses the isUserLocationWithinACircularGeofence() method for each item in the circular geofence object array
     *
     * @param circularGeofenceArray The circular geofence array that contains a list of circular geofences represented as objects
     * @return User location is inside any of the given circular geofence ?
     */
    public boolean isUserLocationWithinOneOfCircularGeofences(CircularGeofence circularGeofenceArray[]) {
        for (CircularGeofence circularGeofence : circularGeofenceArray) {
            if (isUserLocationWithinACircularGeofence(circularGeofence)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Test if the current user location is within a hardcoded polygon
     *
     * @return User location is inside the hardcoded polygon ?
     */
    public boolean isUserLocationWithinPolygonalGeofence_Test() {
        // Fixed four-vertex polygon used only by this test method.
        LatLng[] locationCoordinates = new LatLng[]{
                new LatLng(43.84729, -79.32943),
                new LatLng(43.84707, -79.32952),
                new LatLng(43.84669, -79.32792),
                new LatLng(43.84691, -79.32783)
        };

        Integer locationCoordinatesCount = 4;

        return checkUserLocationIfWithinPolygonalGeofence(_lastLocation, locationCoordinates, locationCoordinatesCount);
    }

    /**
     * Check if the current user location is within a polygonal builder based on the passed locationCoordinates (array of latitude / longitude), and the number of items active in the array
     *
     * @param polygonalGeofence The polygonal geofence object, containing the location coordinates, which is an array of latitude/longitude, and the Integer for the number of items in the array that is active
     * @return boolean
     */
    public boolean isUserLocationWithinPolygonalGeofence(PolygonalGeofence polygonalGeofence) {
        boolean result = checkUserLocationIfWithinPolygonalGeofence(_lastLocation, polygonalGeofence.getLocationCoordinates(), polygonalGeofence.getLocationCoordinatesCount());

        return result;
    }

    /**
     * Check if the current user location is within 1 polygonal builder based on the passed locationCoordinates (array of latitude / longitude), and the number of items active in the array
     * This method loops through each polygonal builder
     *
     * @param polygonalGeofenceArray The polygonal geofence array, containing the necessary properties to build the polygon (array of coordinates and number of items on the array)
     * @return boolean
     */
    public boolean isUserLocationWithinPolygonalGeofences(PolygonalGeofence[] polygonalGeofenceArray) {
        boolean result = false;

        // Stops at the first polygon that contains the location; an empty array gives false.
        for (PolygonalGeofence polygonalGeofence : polygonalGeofenceArray) {
            result = checkUserLocationIfWithinPolygonalGeofence(_lastLocation, polygonalGeofence.getLocationCoordinates(), polygonalGeofence.getLocationCoordinatesCount());
            if (result) {
                break;
            }
        }

        return result;
    }

    private void startLocationUpdates() {
        // The final argument to requestLocationUpdates() is a LocationListener
        LocationServices.FusedLocationApi.requestLocationUpdates(_googleApiClient, _locationRequest, this);
    }

    /**
     * Connecting leads to onConnected, then the settings check, then location updates; none of
     * this happens before connect.
     */
    public void startUpdatingLocation() {
        _googleApiClient.connect();
    }

    public void stopUpdatingLocation() {
        _googleApiClient.disconnect();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged location.getLatitude():" + location.getLatitude() + "|location.getLongitude():" + location.getLongitude() + "|");

        //Update the last known user location
        _lastLocation = location;
    }

    /**
     * Google Api - Connection callback
     * Called by Google API when the the app is connected to the Google Api
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");

        getLastKnownLocation();
    }

    /**
     * Google Api - Connection callback
     * Called by Google API when the the app is disconnected to the Google Api
     */
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "onConnectionSuspended");

        //Empty
    }

    /**
     * Google Api - Listener callback
     * Provides callbacks if connecting to Google API's fails
     */
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed");

        //Empty
    }

    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();

        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                //Fetch the last known location (GPS coordinates) of the user
                //In some rare situations, this could be null.
                //Therefore, check for null values in the Location object before using it
                //We perform a null-pointer check
                _lastLocation = LocationServices.FusedLocationApi.getLastLocation(_googleApiClient);

                if (_lastLocation != null) {
                    Log.d(TAG, "onResult _lastLocation.getLatitude():" + _lastLocation.getLatitude() + "|_lastLocation.getLongitude():" + _lastLocation.getLongitude() + "|");
                } else {
                    Log.d(TAG, "onResult _lastLocation null");
                }

                startLocationUpdates();
                break;

            // Opening the settings dialog needs an Activity, so setActivity must be called before
            // this point.
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                if (displayLocationServicesPrompt) {
                    try {
                        status.startResolutionForResult(_activity, REQUEST_CHECK_SETTINGS);
                        displayLocationServicesPrompt = false;
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }
}
