package com.radiusnetworks.proximity;

/**
 * Hears the outcome of each kit sync; called on the main thread.
 */
public interface ProximityKitSyncNotifier {
    void didSync();

    /**
     * e is the exception that ended the sync.
     */
    void didFailSync(Exception e);
}
