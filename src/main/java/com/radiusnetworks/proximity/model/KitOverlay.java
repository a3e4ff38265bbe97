/*
 * Reads one map overlay from its JSON object into a circle with a name, an identifier and string
 * attributes; Kit builds one for each entry of "overlays" and wraps each in a geofence region.
 */
package com.radiusnetworks.proximity.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * A circular area on the kit's map, which becomes a geofence. See {@link Kit} for the JSON.
 */
public class KitOverlay {
    private final Double latitude;
    private final Double longitude;
    private final Double radius;
    private final Map<String, String> attributes;
    private final String name;
    private final String identifier;

    /**
     * Latitude, longitude and radius are required: getDouble throws JSONException when one is
     * missing or cannot be read as a number, and that fails the whole Kit. Name and identifier are
     * null when absent or JSON null.
     */
    public KitOverlay(JSONObject json) throws JSONException {
        latitude = json.getDouble("latitude");
        longitude = json.getDouble("longitude");
        radius = json.getDouble("radius");
        attributes = Kit.attributes(json);
        name = Kit.optString(json, "name");
        identifier = Kit.optString(json, "identifier");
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

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }
}
