package com.radiusnetworks.proximity.geofence;

/**
 * Debug logging that can be switched on and off.
 */
public interface DebugLogger {
    /**
     * Turns on logging for the logd calls that follow.
     */
    void debugOn();

    void debugOff();

    /**
     * @return true when debug messages are logged, so callers can skip building them
     */
    boolean logd();

    void logd(String tag, String message);
}
