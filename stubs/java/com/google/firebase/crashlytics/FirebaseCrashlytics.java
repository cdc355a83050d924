/*
 * Stand-in for Google's Firebase Crashlytics SDK, which no registry serves: one process-wide
 * instance whose collection switch is kept in memory; nothing is reported anywhere.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private volatile boolean collectionEnabled;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /** For inspection. */
    public boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }
}
