/*
 * Turns a ProximityRegion into an Intent whose action marks an enter or an exit and whose extras
 * carry the region's identifier and name. The attributes are added only when the region has some.
 * Both public factories go through newIntent, so enter and exit broadcasts always have the same
 * extras layout.
 */
package com.radiusnetworks.proximity;

import android.content.Intent;

import java.util.HashMap;

/**
 * Builds the local broadcasts sent when a region is entered or exited.
 */
public class RegionEvent {
    public static final String ACTION_REGION_ENTER = "com.radiusnetworks.proximity.REGION_ENTER";
    public static final String ACTION_REGION_EXIT = "com.radiusnetworks.proximity.REGION_EXIT";
    public static final String EXTRA_REGION_IDENTIFIER = "com.radiusnetworks.proximity.REGION_IDENTIFIER";
    public static final String EXTRA_REGION_NAME = "com.radiusnetworks.proximity.REGION_NAME";
    /**
     * A HashMap of the region's attributes (a Serializable extra).
     */
    public static final String EXTRA_REGION_ATTRIBUTES = "com.radiusnetworks.proximity.REGION_ATTRIBUTES";

    public static Intent newEnterIntent(ProximityRegion region) {
        return newIntent(ACTION_REGION_ENTER, region);
    }

    public static Intent newExitIntent(ProximityRegion region) {
        return newIntent(ACTION_REGION_EXIT, region);
    }

    private static Intent newIntent(String action, ProximityRegion region) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_REGION_IDENTIFIER, region.getIdentifier());
        intent.putExtra(EXTRA_REGION_NAME, region.getName());
        // When the region has no attributes the extra is left out, so a receiver reading it gets
        // null rather than an empty map.
        if (region.getAttributes() != null) {
            // Copied into a HashMap because putExtra needs a Serializable value, and the Map
            // interface alone is not one.
            intent.putExtra(EXTRA_REGION_ATTRIBUTES, new HashMap<String, String>(region.getAttributes()));
        }
        return intent;
    }
}
