/*
 * Stand-in for Google Analytics for Android (play-services-analytics), which no registry serves:
 * a tracker that keeps every hit it is sent in a list for inspection instead of dispatching it.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private volatile boolean exceptionReporting;
    private volatile boolean autoActivityTracking;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    public void enableAutoActivityTracking(boolean enable) {
        autoActivityTracking = enable;
    }

    /**
     * Records a copy of the hit's parameters, with "&tid" set to this tracker's id. Safe from any
     * thread.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        hits.add(hit);
    }

    /** A copy of the hits sent so far, oldest first, for inspection. */
    public List<Map<String, String>> getHits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    /** For inspection. */
    public boolean isExceptionReportingEnabled() {
        return exceptionReporting;
    }

    /** For inspection. */
    public boolean isAutoActivityTrackingEnabled() {
        return autoActivityTracking;
    }
}
