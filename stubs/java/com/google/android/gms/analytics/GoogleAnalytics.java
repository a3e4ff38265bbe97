package com.google.android.gms.analytics;

/*
 * Stand-in for the Google Analytics tracker API (com.google.android.gms.analytics), because no served
 * package of it works here: the current one's implementation is not served, and older ones fail against
 * the Play services this app builds with. It sends nothing over the network: the hits
 * its trackers are sent are kept in getSentHits() and logged; an opted-out app keeps and logs none.
 */

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private boolean mAppOptOut;
    // Each hit is the map the Tracker was sent, plus "&tid" (the tracking id of that tracker).
    private final List<Map<String, String>> mSentHits = new ArrayList<>();

    private GoogleAnalytics() {
    }

    /**
     * The context is ignored; the library sets itself up from it.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return mAppOptOut;
    }

    public List<Map<String, String>> getSentHits() {
        return mSentHits;
    }
}
