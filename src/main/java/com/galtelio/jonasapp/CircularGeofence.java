package com.galtelio.jonasapp;

import android.location.Location;

/**
 * A circle around a latitude/longitude centre, radius in metres (CustomLocationManager compares it
 * with Location.distanceTo).
 */
public class CircularGeofence {

    private Location _location;
    private double _radius;

    public CircularGeofence(double latitude, double longitude, double radius)
    {
        // The provider name is left empty. The location serves only as the centre point.
        this._location = new Location("");
        this._location.setLatitude(latitude);
        this._location.setLongitude(longitude);
        // The radius is not checked, so zero or a negative value is stored as given.
        this._radius = radius;
    }

    //getter methods
    public Location getLocation(){ return _location; }
    public double getRadius(){ return _radius; }
}
