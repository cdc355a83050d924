/*
 * Keeps the server's copy of this device's Firebase messaging token in step with the signed-in
 * user and the local UserInfo record. Registration first removes any previously stored token, then
 * POSTs the new one; only if that succeeds does it store the token and subscribe to the topics.
 * Removal DELETEs the token, clears the stored data and unsubscribes. Both public methods share
 * one private request helper.
 */
package org.weltebex.services;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;
import org.weltebex.models.UserInfo;
import org.weltebex.util.GoogleAnalyticsHelper;

public class FireBaseRegistrationHelper{
    private static final String[] TOPICS = {"global"};

    public static void sendFirebaseTokenToServer(Context context, String token) {
        UserInfo userInfo = UserInfo.getInstance(context);
        if( userInfo.getId() == 0|| userInfo.getApiKey() == null) return;

        if (userInfo.getFirebaseToken() != null) {
            // The old token is deleted on the server and cleared locally whether or not that
            // request worked.
            sendFirebaseTokenToServer(context, userInfo.getFirebaseToken(), userInfo.getApiKey(), true);
            userInfo.saveFirebaseData(context, false, null);
        }

        // If the POST fails, the stored token stays cleared, and no subscription or analytics
        // event happens.
        if (sendFirebaseTokenToServer(context, token, userInfo.getApiKey(), false)) {
            userInfo.saveFirebaseData(context, true, token);
            subscribe();

            GoogleAnalyticsHelper.sendEvent((WeltebexApplication)context.getApplicationContext(), "GCMRegistrationService", "GCMRegistration");
        }
    }

    public static void removeFirebaseTokenFromServer(Context context, String token, String userApiKey) {
        UserInfo userInfo = UserInfo.getInstance(context);

        // Local data is cleared and topics are dropped even when the server call fails, since its
        // result is ignored here.
        sendFirebaseTokenToServer(context, token, userApiKey, true);
        userInfo.saveFirebaseData(context, false, null);
        unsubscribe();
        GoogleAnalyticsHelper.sendEvent((WeltebexApplication)context.getApplicationContext(), "GCMRegistrationService", "GCMUnRegistration");
    }

    private static boolean sendFirebaseTokenToServer(Context context, String token, String userApiKey, boolean remove) {
        Map<String, String> data = new HashMap<>();
        String url = context.getResources().getText(R.string.API_ENDPOINT) + "user/gcmToken";
        data.put("token", token);
        data.put("apiKey", userApiKey);
        // DELETE removes the token, POST registers it.
        int requestMethod = remove ? WeltebexServiceHandler.DELETE : WeltebexServiceHandler.POST ;
        try {
            // The response body is not examined, so any call that does not throw counts as
            // success.
            WeltebexServiceHandler.execute(context, url, requestMethod, data);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static void subscribe() {
        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    private static void unsubscribe() {
        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }
    }
}
