/*
 * Fetches the detail of one material from the API, parses it into a Material and saves it as a
 * one-item list through WeltebexDatabaseHelper.saveMaterial. It then sends a
 * "materialDetailUpdate" broadcast. The material's parent defaults to the course itself when the
 * intent names no related item.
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
import org.json.JSONObject;

public class MaterialDetailUpdaterService extends BaseUpdateService {
    @Override
    public void handleIntent(Intent intent) {
        ANALYTICS_TAG = "MaterialDetailUpdaterService";
        Intent localIntent = new Intent("materialDetailUpdate");
        try {
            String url = getResources().getText(R.string.API_ENDPOINT) + "material/detail/";
            Map<String, String> urlParam = new HashMap<>();
            String relatedType = intent.getStringExtra("relatedType");
            String relatedId = intent.getStringExtra("relatedId");
            int courseId = intent.getIntExtra("courseId", 0);
            urlParam.put("course_id", String.valueOf(courseId));
            // With no relatedType or relatedId and courseId 7, the request sends parent_type
            // "course" and parent_id "7"; supplying both makes the parent that related item
            // instead.
            urlParam.put("parent_type", relatedType == null ? "course" : relatedType);
            // materialId is read as a String extra; if it is absent, the map holds null for
            // material_id.
            urlParam.put("material_id", intent.getStringExtra("materialId"));
            urlParam.put("parent_id", relatedId == null ? String.valueOf(courseId) : relatedId);

            String response = WeltebexServiceHandler.execute(this, url, WeltebexServiceHandler.GET, urlParam);
            Material materialDetail = Material.parseFromJson(new JSONObject(response));

            ArrayList<Material> materials = new ArrayList<>();
            materials.add(materialDetail);
            // count is 1 whenever this line is reached, since the list holds exactly the one
            // parsed detail.
            count = materials.size();
            WeltebexDatabaseHelper.saveMaterial(materials);
        } catch(Exception e) {
            GoogleAnalyticsHelper.sendExceptionEvent((WeltebexApplication) getApplication(), "", e);
            // Session expiry and network failures set the exception extra; other errors do not.
            if (e instanceof SessionExpiredExeption) localIntent.putExtra("exception", "session_expired"); else if (e instanceof SocketTimeoutException || e instanceof NoInternetConnectionException) localIntent.putExtra("exception", "no_network");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
