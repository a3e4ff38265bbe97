package com.galtelio.jonasapp;

import com.google.android.gms.maps.model.LatLng;

/**
 * A polygon given by its corners; only the first locationCoordinatesCount corners are used.
 */
public class PolygonalGeofence {

    /**
     * The array may be longer than the count. Readers must stop at getLocationCoordinatesCount,
     * not at the array length.
     */
    private LatLng[] _locationCoordinates;
    private Integer _locationCoordinatesCount;

    public PolygonalGeofence(LatLng[] locationCoordinates, Integer locationCoordinatesCount)
    {
        this._locationCoordinates = locationCoordinates;
        this._locationCoordinatesCount = locationCoordinatesCount;
    }

    //getter methods
    public LatLng[] getLocationCoordinates(){ return _locationCoordinates; }
    public Integer getLocationCoordinatesCount(){ return _locationCoordinatesCount; }
}
