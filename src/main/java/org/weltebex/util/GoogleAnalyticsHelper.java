package org.weltebex.util;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.WeltebexApplication;

/**
 * Sends Google Analytics hits through WeltebexApplication.tracker, as plain parameter maps with the
 * Measurement Protocol keys ("&t" hit type, "&cd" screen, "&ec"/"&ea"/"&el"/"&ev" event, ...).
 * Every method does nothing while the tracker is null, so analytics never fails a caller. The
 * application argument is only the caller's context; the tracker is static.
 */
public class GoogleAnalyticsHelper {

    /** Analytics truncates exception descriptions at 150 bytes. */
    private static final int MAX_DESCRIPTION = 150;

    /** A screen view of screenName. */
    public static void sendView(WeltebexApplication application, String screenName) {
        Map<String, String> hit = hit("screenview");
        put(hit, "&cd", screenName);
        send(hit);
    }

    public static void sendEvent(WeltebexApplication application, String category, String action) {
        send(event(category, action, null));
    }

    /** An event with a label, e.g. the screen or item that was clicked. */
    public static void sendClickEvent(WeltebexApplication application, String category, String action, String label) {
        send(event(category, action, label));
    }

    /** As the 4-argument form, with a numeric value (a position or id). */
    public static void sendClickEvent(WeltebexApplication application, String category, String action, String label, long value) {
        Map<String, String> hit = event(category, action, label);
        hit.put("&ev", String.valueOf(value));
        send(hit);
    }

    /**
     * A non-fatal exception, described as "where: ExceptionClass: message". A null exception is
     * sent with the location only.
     */
    public static void sendExceptionEvent(WeltebexApplication application, String where, Throwable e) {
        StringBuilder description = new StringBuilder();
        if (!StringUtil.isEmpty(where)) {
            description.append(where);
        }
        if (e != null) {
            if (description.length() > 0) {
                description.append(": ");
            }
            description.append(e.getClass().getSimpleName());
            if (e.getMessage() != null) {
                description.append(": ").append(e.getMessage());
            }
        }
        if (description.length() > MAX_DESCRIPTION) {
            description.setLength(MAX_DESCRIPTION);
        }
        Map<String, String> hit = hit("exception");
        hit.put("&exd", description.toString());
        hit.put("&exf", "0");
        send(hit);
    }

    /** A user timing, e.g. how long an API call or a download took, in milliseconds. */
    public static void sendTimingEvent(WeltebexApplication application, String category, String variable, String label, long millis) {
        Map<String, String> hit = hit("timing");
        put(hit, "&utc", category);
        put(hit, "&utv", variable);
        put(hit, "&utl", label);
        hit.put("&utt", String.valueOf(millis));
        send(hit);
    }

    private static Map<String, String> event(String category, String action, String label) {
        Map<String, String> hit = hit("event");
        put(hit, "&ec", category);
        put(hit, "&ea", action);
        put(hit, "&el", label);
        return hit;
    }

    private static Map<String, String> hit(String type) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", type);
        return hit;
    }

    /** Null values are left out of the hit. */
    private static void put(Map<String, String> hit, String key, String value) {
        if (value != null) {
            hit.put(key, value);
        }
    }

    private static void send(Map<String, String> hit) {
        Tracker tracker = WeltebexApplication.tracker;
        if (tracker != null) {
            tracker.send(hit);
        }
    }
}
