/*
 * Stand-in for Google's Firebase Messaging SDK, which the build does not take from a registry:
 * a push message with its sender and data payload.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    /** data is copied; null means no payload. */
    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
    }

    /** The sender id, or "/topics/<name>" for a topic message. */
    public String getFrom() {
        return from;
    }

    /** The data payload; never null. */
    public Map<String, String> getData() {
        return data;
    }
}
