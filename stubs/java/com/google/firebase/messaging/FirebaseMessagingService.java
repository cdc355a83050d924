/*
 * Stand-in for Google's Firebase Messaging SDK, which the build does not take from a registry:
 * the base of the app's push service. Nothing delivers pushes; tests call onMessageReceived and
 * onNewToken on the service directly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    /** Called with a new registration token. Does nothing by default. */
    public void onNewToken(String token) {
    }

    /** Called for each push message. Does nothing by default. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** The service is started, never bound. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
