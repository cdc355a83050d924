/*
 * Fetches one assignment or exam by id from the API, saves it to the local database and broadcasts
 * ASSIGNMENT_UPDATE_INTENT locally. On session expiry or network failure, the broadcast carries an
 * "exception" extra instead.
 */
package org.weltebex.services;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.exception.NoInternetConnectionException;
import org.weltebex.exception.SessionExpiredExeption;
import org.weltebex.models.Assignment;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.json.JSONObject;

public class AssignmentUpdaterService extends BaseUpdateService {

    @Override
    public void handleIntent(Intent intent) {
        ANALYTICS_TAG = "AssignmentUpdaterService";
        // Turns off the count bucket in the base service, which still reports request timing.
        reportCount = false;

        Intent updatedIntent = new Intent(WeltebexFirebaseMessagingService.ASSIGNMENT_UPDATE_INTENT);

        try {
            String type = intent.getStringExtra("type");
            String id = intent.getStringExtra("id");

            // Any type other than "assignment", including null, requests the exam path. Type
            // "assignment" with id "42" yields the endpoint plus "assignment/42".
            String requestUrl = getResources().getText(R.string.API_ENDPOINT) + ("assignment".equals(type) ? "assignment" : "exam") + "/" + id;
            String response = WeltebexServiceHandler.execute(this, requestUrl, WeltebexServiceHandler.GET, new HashMap<String, String>());

            // The reply carries no type, so the requested one is kept (an exam stays an exam).
            Assignment assignment = Assignment.parseFromJson(new JSONObject(response));
            assignment.setType("assignment".equals(type) ? "assignment" : "exam");
            WeltebexDatabaseHelper.saveAssignment(assignment);
        } catch (Exception ex) {
            // Other failures, such as malformed JSON, send the broadcast with no exception extra,
            // which looks the same as success.
            GoogleAnalyticsHelper.sendExceptionEvent((WeltebexApplication) getApplication(), "", ex);
            if (ex instanceof SessionExpiredExeption) {
                updatedIntent.putExtra("exception", "session_expired");
            } else if (ex instanceof SocketTimeoutException || ex instanceof NoInternetConnectionException) {
                updatedIntent.putExtra("exception", "no_network");
            }
        }

        // Sent on success and failure alike, so listeners always get a reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(updatedIntent);
    }
}
