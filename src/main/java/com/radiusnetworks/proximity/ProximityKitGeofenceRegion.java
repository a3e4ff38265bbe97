package com.radiusnetworks.proximity;

import com.google.android.gms.location.Geofence;
import com.radiusnetworks.proximity.model.KitOverlay;

import java.util.Locale;
import java.util.Map;

/**
 * Contains data about the location, radius, identifier and optional attributes of a {@link Geofence}.
 *
 * @see ProximityKitManager#setProximityKitGeofenceNotifier(ProximityKitGeofenceNotifier)
 */
public class ProximityKitGeofenceRegion implements ProximityRegion {
    /**
     * Positional format arguments: simple class name, identity hash in hex, latitude, longitude,
     * radius, then requestId, name and attributes.
     */
    private static final String DEFAULT_STRING_FORMAT = "%1$s@%2$x (%3$f, %4$f, %5$f) { requestId=%6$s name=%7$s attributes=%8$s }";

    private final Double latitude;
    private final Double longitude;
    private final Double radius; // in meters
    private final String requestId;
    private final Map<String, String> attributes;
    private final String name;
    private final String identifier;

    public ProximityKitGeofenceRegion(KitOverlay overlay) {
        Double lat = overlay.getLatitude();
        // Bounds are inclusive, so exactly -90 or 90 is accepted. A null latitude from the overlay
        // fails here on unboxing.
        if (lat < -90 || lat > 90) {
            throw new IllegalArgumentException("latitude is outside range: -90.0 to 90.0");
        }

        Double lon = overlay.getLongitude();
        if (lon < -180 || lon > 180) {
            throw new IllegalArgumentException("longitude is outside range: -180.0 to 180.0");
        }

        Double rad = overlay.getRadius();
        // Written as a negated comparison so that NaN, which compares false with everything, is
        // rejected along with zero and negative radii.
        if (!(rad > 0)) {
            throw new IllegalArgumentException("radius must be greater than 0");
        }

        latitude = lat;
        longitude = lon;
        radius = rad;
        attributes = overlay.getAttributes();
        name = overlay.getName();
        identifier = overlay.getIdentifier();
        // Without an identifier the request id is built from the geometry, e.g.
        // "Geofence:40.0,-75.0:100.0", so two unnamed regions at the same spot and radius share a
        // request id.
        if (identifier == null)
            requestId = "Geofence:" + latitude + "," + longitude + ":" + radius;
        else {
            requestId = identifier;
        }
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getRadius() {
        return radius;
    }

    public String getRequestId() {
        return requestId;
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @return a built {@link Geofence} instance
     * @deprecated Access to Geofence objects should be through the ProximityKitManager and GeofenceManager.
     */
    @Deprecated
    public Geofence asGeofence() {
        // The radius is narrowed to float here, so doubles that differ only beyond float precision
        // give the same circle.
        return new Geofence.Builder()
                .setRequestId(getRequestId())
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(getLatitude(), getLongitude(), getRadius().floatValue())
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    /**
     * Determines if the 2 provided regions have identical location and radius info.
     * Note that this will return true if the only reason the two regions aren't equal objects is
     * an id or name mismatch.
     *
     * @param r a region to compare against
     * @return true if the two regions have identical location and radius info
     */
    public boolean regionEquals(ProximityKitGeofenceRegion r) {
        // Boxed Double.equals compares exact bit patterns, so 0.0 and -0.0 differ and NaN equals
        // NaN. Name, identifier and attributes are ignored.
        return (r != null &&
                this.latitude.equals(r.getLatitude()) &&
                this.longitude.equals(r.getLongitude()) &&
                this.radius.equals(r.getRadius()));
    }

    @Override
    public String toString() {
        // Locale.US keeps the decimal point a '.' whatever the device locale.
        return String.format(Locale.US, DEFAULT_STRING_FORMAT,
                this.getClass().getSimpleName(),
                System.identityHashCode(this),
                latitude, longitude, radius, requestId, name, attributes);
    }
}
