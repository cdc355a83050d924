/*
 * Stand-in for Google Analytics for Android (play-services-analytics), which no registry serves:
 * one instance per process that creates Trackers; its dispatch period is only remembered,
 * since hits stay in memory.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private int localDispatchPeriod = 1800;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** Seconds between dispatches of queued hits. */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        localDispatchPeriod = dispatchPeriodInSeconds;
    }

    /** For inspection. */
    public int getLocalDispatchPeriod() {
        return localDispatchPeriod;
    }

    /** A new tracker for the property trackingId ("UA-..."). */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
