package com.radiusnetworks.proximity.licensing;

import android.content.Context;

import com.radiusnetworks.proximity.KitConfig;

/**
 * The kit configuration a {@link LicenseManager} is given, with the application context it
 * belongs to.
 */
public class Configuration {
    private final Context context;
    private final KitConfig kitConfig;

    public Configuration(Context context, KitConfig kitConfig) {
        // Keeps only the application context, so a configuration that outlives an activity does
        // not hold it; a null context fails here.
        this.context = context.getApplicationContext();
        this.kitConfig = kitConfig;
    }

    public KitConfig getKitConfig() {
        return kitConfig;
    }
}
