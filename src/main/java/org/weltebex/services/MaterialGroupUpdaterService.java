/*
 * Loads the material groups of one course from the API and parses them with
 * MaterialGroup.parsefromJsonArray. It saves them via WeltebexDatabaseHelper, then sends a
 * "materialGroupUpdate" broadcast whether or not this worked. Failures go to analytics first.
 */
package org.weltebex.services;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.exception.NoInternetConnectionException;
import org.weltebex.exception.SessionExpiredExeption;
import org.weltebex.models.MaterialGroup;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.json.JSONArray;

public class MaterialGroupUpdaterService extends BaseUpdateService {

    @Override
    public void handleIntent(Intent intent) {
        ANALYTICS_TAG = "MaterialGroupUpdaterService";
        // Counting is switched off, and count is never assigned here.
        reportCount = false;
        Intent localIntent = new Intent("materialGroupUpdate");
        try {

            String url = getResources().getText(R.string.API_ENDPOINT) + "material_group";
            Map<String, String> urlParam = new HashMap<>();
            // A missing courseId extra requests course_id "0".
            int courseId = intent.getIntExtra("courseId", 0);
            urlParam.put("course_id", String.valueOf(courseId));

            String response = WeltebexServiceHandler.execute(this, url, WeltebexServiceHandler.GET, urlParam);
            JSONArray array = new JSONArray(response);
            // Parsing and saving share one statement, so a parse failure saves nothing.
            WeltebexDatabaseHelper.saveMaterialGroups(MaterialGroup.parsefromJsonArray(array));
        } catch (Exception e) {
            GoogleAnalyticsHelper.sendExceptionEvent((WeltebexApplication) getApplication(), "", e);
            // Session expiry maps to "session_expired", and timeouts and lost connections map to
            // "no_network"; other exceptions add no extra.
            if (e instanceof SessionExpiredExeption) localIntent.putExtra("exception", "session_expired"); else if (e instanceof SocketTimeoutException || e instanceof NoInternetConnectionException) localIntent.putExtra("exception", "no_network");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
