package com.radiusnetworks.proximity;

import java.util.Map;
import java.util.Properties;

/**
 * The settings a {@link ProximityKitManager} runs with, read from {@link Properties} whose keys are
 * the "PK…" names below (the same names a {@code ProximityKit.properties} file uses):
 * <ul>
 *     <li>{@value #CONFIG_API_URL}: the kit URL (required)</li>
 *     <li>{@value #CONFIG_API_TOKEN}: the kit token sent in the Authorization header</li>
 *     <li>{@value #CONFIG_ANALYTICS_URL}: where analytics are uploaded (the kit gives it too)</li>
 *     <li>{@value #CONFIG_SYNC_INTERVAL}: milliseconds between syncs, one hour when absent</li>
 *     <li>{@value #CONFIG_CELLULAR_DATA}: "false" keeps the SDK off cellular data</li>
 *     <li>{@value #CONFIG_ALLOW_UNSUPPORTED_GOOGLE_PLAY}: "true" allows untested Play services versions</li>
 * </ul>
 */
public class KitConfig {
    public static final String CONFIG_API_URL = "PKKitURL";
    public static final String CONFIG_API_TOKEN = "PKAPIToken";
    public static final String CONFIG_ANALYTICS_URL = "PKAnalyticsURL";
    public static final String CONFIG_SYNC_INTERVAL = "PKSyncInterval";
    public static final String CONFIG_CELLULAR_DATA = "PKCellularDataAllowed";
    public static final String CONFIG_ALLOW_UNSUPPORTED_GOOGLE_PLAY = "PKAllowUnsupportedGooglePlay";

    /**
     * 1000 * 60 * 60 = 3,600,000 ms, one hour; it fits in an int before widening.
     */
    private static final long DEFAULT_SYNC_INTERVAL = 1000 * 60 * 60;

    /**
     * Milliseconds between two timed syncs; also the longest wait between retries.
     */
    public long syncInterval;

    /**
     * When true, Play services versions outside the supported range still get a geofence manager.
     */
    public boolean allowUnsupportedGooglePlay;

    private final Properties properties;

    public KitConfig(Properties properties) {
        // Copied, so later changes to the caller's Properties do not reach this config.
        this.properties = new Properties();
        this.properties.putAll(properties);
        String interval = this.properties.getProperty(CONFIG_SYNC_INTERVAL);
        // " 60000 " gives 60000. A value that is not a number throws NumberFormatException from
        // the constructor.
        syncInterval = (interval == null) ? DEFAULT_SYNC_INTERVAL : Long.parseLong(interval.trim());
        // Only "true", in any case, turns this on; absent means false.
        allowUnsupportedGooglePlay = Boolean.parseBoolean(this.properties.getProperty(CONFIG_ALLOW_UNSUPPORTED_GOOGLE_PLAY));
    }

    /**
     * Returns a new configuration made of the given one plus the given "PK…" values; a null value
     * leaves the setting as it was.
     */
    public static KitConfig supplementConfig(KitConfig config, Map<String, String> values) {
        Properties p = new Properties();
        p.putAll(config.properties);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // A null value is skipped, but an empty string still replaces the setting.
            if (entry.getValue() != null) {
                p.setProperty(entry.getKey(), entry.getValue());
            }
        }
        KitConfig result = new KitConfig(p);
        // Values changed on the fields directly are carried over.
        result.syncInterval = config.syncInterval;
        result.allowUnsupportedGooglePlay = config.allowUnsupportedGooglePlay;
        return result;
    }

    public String getApiUrl() {
        return properties.getProperty(CONFIG_API_URL);
    }

    public String getApiToken() {
        return properties.getProperty(CONFIG_API_TOKEN);
    }

    public String getAnalyticsUrl() {
        return properties.getProperty(CONFIG_ANALYTICS_URL);
    }

    public boolean isCellularDataAllowed() {
        // Absent, or any value other than "false", allows cellular data.
        return !"false".equalsIgnoreCase(properties.getProperty(CONFIG_CELLULAR_DATA));
    }
}
