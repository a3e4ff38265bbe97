package com.google.android.gms.analytics;

/*
 * Stand-in for the Google Analytics Tracker (see GoogleAnalytics): send() records the hit with the
 * tracking id in GoogleAnalytics.getSentHits() and logs it, unless the app has opted out.
 */

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics mAnalytics;
    private final String mTrackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        if (mAnalytics.getAppOptOut()) {
            return;
        }
        // Adds only &tid, unlike the library's fuller hit.
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", mTrackingId);
        mAnalytics.getSentHits().add(hit);
        Log.i("GoogleAnalytics", "hit sent: " + hit);
    }
}
