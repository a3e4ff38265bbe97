package com.radiusnetworks.proximity.model;

import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import org.altbeacon.beacon.Identifier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A kit as the kit URL serves it. The JSON is one object:
 * <pre>
 * {
 *   "name": "Example Venue",                         (not read; keys not named here are ignored)
 *   "analytics_url": "http://localhost:8765/kit/analytics",   (optional)
 *   "ibeacons": [                                    (optional)
 *     { "identifier": "front-door",                  (optional, else "uuid_major_minor")
 *       "name": "Front door",
 *       "uuid": "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", "major": 1, "minor": 2,
 *       "attributes": { "alias": "FD01" } }           (optional, string values)
 *   ],
 *   "map": {                                         (optional: no map, no geofences)
 *     "overlays": [
 *       { "identifier": "club",                      (optional)
 *         "name": "Club house",
 *         "latitude": 43.65, "longitude": -79.38, "radius": 150.0,   (radius in metres)
 *         "attributes": { "alias": "CLUB" } }        (optional, string values)
 *     ]
 *   }
 * }
 * </pre>
 */
public class Kit {
    private final String analyticsURL;
    private final List<ProximityKitBeaconRegion> beaconRegions = new ArrayList<ProximityKitBeaconRegion>();
    private final List<KitOverlay> map;
    private final List<ProximityKitGeofenceRegion> geofences = new ArrayList<ProximityKitGeofenceRegion>();

    /**
     * @throws JSONException when a required value is missing or of the wrong type
     * @throws IllegalArgumentException when a beacon id or a geofence position is invalid
     */
    public Kit(JSONObject json) throws JSONException {
        analyticsURL = optString(json, "analytics_url");

        JSONArray beacons = json.optJSONArray("ibeacons");
        if (beacons != null) {
            for (int i = 0; i < beacons.length(); i++) {
                // Every entry must be an object with uuid, major and minor; one bad entry throws,
                // and no Kit is made.
                JSONObject b = beacons.getJSONObject(i);
                String uuid = b.getString("uuid");
                int major = b.getInt("major");
                int minor = b.getInt("minor");
                String identifier = optString(b, "identifier");
                if (identifier == null) {
                    // For example, major 1 and minor 2 give "<uuid>_1_2".
                    identifier = uuid + "_" + major + "_" + minor;
                }
                beaconRegions.add(new ProximityKitBeaconRegion(identifier, optString(b, "name"),
                        Identifier.parse(uuid), Identifier.fromInt(major), Identifier.fromInt(minor),
                        attributes(b)));
            }
        }

        JSONObject mapJson = json.optJSONObject("map");
        // No "map" gives a null map and no geofences; a map without "overlays" gives an empty list
        // instead.
        if (mapJson == null) {
            map = null;
        } else {
            List<KitOverlay> overlays = new ArrayList<KitOverlay>();
            JSONArray overlaysJson = mapJson.optJSONArray("overlays");
            if (overlaysJson != null) {
                for (int i = 0; i < overlaysJson.length(); i++) {
                    KitOverlay overlay = new KitOverlay(overlaysJson.getJSONObject(i));
                    overlays.add(overlay);
                    // Overlays and geofences are added together, so geofence i comes from overlay
                    // i.
                    geofences.add(new ProximityKitGeofenceRegion(overlay));
                }
            }
            // Already unmodifiable, so getMap returns it as is.
            map = Collections.unmodifiableList(overlays);
        }
    }

    static String optString(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null, so both give null; any other
        // value comes back as text, e.g. 5 as "5".
        return json.isNull(key) ? null : json.optString(key);
    }

    static Map<String, String> attributes(JSONObject json) {
        // Never null: with no "attributes" object the map is empty.
        Map<String, String> result = new HashMap<String, String>();
        JSONObject attributes = json.optJSONObject("attributes");
        if (attributes != null) {
            Iterator<String> keys = attributes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A JSON null value is kept as a null entry, not dropped.
                result.put(key, optString(attributes, key));
            }
        }
        return result;
    }

    public String getAnalyticsURL() {
        return analyticsURL;
    }

    public List<ProximityKitBeaconRegion> getBeaconRegions() {
        return Collections.unmodifiableList(beaconRegions);
    }

    /**
     * @return the overlays of the kit's map, or null when the kit has no map
     */
    public List<KitOverlay> getMap() {
        return map;
    }

    public List<ProximityKitGeofenceRegion> getGeofences() {
        return Collections.unmodifiableList(geofences);
    }
}
