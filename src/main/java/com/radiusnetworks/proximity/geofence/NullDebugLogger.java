/*
 * Implements DebugLogger with no-op switches and logd() returning false, so message building is
 * skipped and logd(tag, message) discards its input.
 */
package com.radiusnetworks.proximity.geofence;

/**
 * A {@link DebugLogger} that never logs.
 */
public class NullDebugLogger implements DebugLogger {
    @Override
    public void debugOn() {
    }

    @Override
    public void debugOff() {
    }

    @Override
    public boolean logd() {
        return false;
    }

    @Override
    public void logd(String tag, String message) {
    }
}
