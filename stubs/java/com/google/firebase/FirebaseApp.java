/*
 * Stand-in for Google's Firebase core SDK (com.google.firebase:firebase-common), which the build
 * does not get from a registry: only initializeApp, which the app calls once from its Application.
 */
package com.google.firebase;

import android.content.Context;

/**
 * The default app of the process, created by the first initializeApp. It holds no options.
 */
public class FirebaseApp {

    private static FirebaseApp sDefault;

    private FirebaseApp() {
    }

    /**
     * Creates the default app, or returns it when it already exists.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefault == null) {
            sDefault = new FirebaseApp();
        }
        return sDefault;
    }
}
