package com.radiusnetworks.proximity.licensing;

import android.content.Context;

/**
 * Holds the current {@link Configuration} and partner id of the app. It makes no licence decision:
 * others read the configuration from it (the analytics upload takes its URL and token here).
 */
public class LicenseManager {
    private final Context context;
    /**
     * Volatile, so a configuration set by reconfigure on one thread is seen by readers on other
     * threads without locking.
     */
    private volatile Configuration configuration;
    private volatile String partnerId;

    public LicenseManager(Context context) {
        this.context = context;
    }

    /**
     * Readers see either the old configuration or this one; nothing is merged.
     */
    public void reconfigure(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * @return the last configuration given, or null before the first
     */
    public Configuration getConfiguration() {
        return configuration;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }
}
