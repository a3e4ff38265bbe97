package com.radiusnetworks.proximity.geofence;

/**
 * The outcome of a {@link GooglePlayAdapter} call: a Google Play services status code, 0 being
 * success.
 */
public class AdapterStatus {
    /**
     * The same value as CommonStatusCodes.SUCCESS, which the v11 adapter returns.
     */
    public static final int SUCCESS = 0;

    private final int statusCode;

    public AdapterStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Every nonzero code counts as failure, including timeouts and interruptions.
     */
    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "AdapterStatus{statusCode=" + statusCode + "}";
    }
}
