/*
 * Fetches the materials in one group of a course, tags each with the group id it was requested
 * for, and saves them through WeltebexDatabaseHelper.saveMaterial. A "materialUpdate" broadcast
 * follows on every run.
 */
package org.weltebex.services;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.exception.NoInternetConnectionException;
import org.weltebex.exception.SessionExpiredExeption;
import org.weltebex.models.Material;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.json.JSONArray;

public class MaterialUpdateService extends BaseUpdateService {
    @Override
    public void handleIntent(Intent intent) {
        ANALYTICS_TAG = "MaterialUpdaterService";
        // Counting is turned off, and count is never set.
        reportCount = false;
        Intent localIntent = new Intent("materialUpdate");
        try {
            String url = getResources().getText(R.string.API_ENDPOINT) + "material";
            // groupId is kept in a local because it is both sent as group_id and written onto
            // every parsed material; missing extras give 0 for both ids.
            int groupId = intent.getIntExtra("groupId", 0);
            Map<String, String> urlParam = new HashMap<>();
            urlParam.put("course_id", String.valueOf(intent.getIntExtra("courseId", 0)));
            urlParam.put("group_id", String.valueOf(groupId));

            String response = WeltebexServiceHandler.execute(this, url, WeltebexServiceHandler.GET, urlParam);
            JSONArray array = new JSONArray(response);
            ArrayList<Material> materials = Material.parseFromJsonArray(array);
            for (Material m: materials) {
                // The group comes from the request, not the response, so materials are stored
                // under the group that was asked for.
                m.setGroupId(groupId);
            }
            WeltebexDatabaseHelper.saveMaterial(materials);
        } catch (Exception e) {
            GoogleAnalyticsHelper.sendExceptionEvent((WeltebexApplication) getApplication(), "", e);
            // Only session expiry and network failures set the exception extra.
            if (e instanceof SessionExpiredExeption) localIntent.putExtra("exception", "session_expired"); else if (e instanceof SocketTimeoutException || e instanceof NoInternetConnectionException) localIntent.putExtra("exception", "no_network");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
