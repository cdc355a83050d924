/*
 * Rebuilds one course's coursework by calling two endpoints in turn, assignments and then exams.
 * Both are parsed into Assignment objects in one list, and that list is saved with
 * WeltebexDatabaseHelper.saveCoursework. A "courseworkUpdate" broadcast follows every run and
 * carries an exception extra for session expiry or network failure.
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
import org.weltebex.models.Assignment;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.json.JSONArray;
import org.json.JSONObject;

public class CourseworkUpdaterService extends BaseUpdateService {
    @Override
    public void handleIntent(Intent intent) {
        ANALYTICS_TAG = "CourseworkUpdaterService";
        String response;
        Intent localIntent = new Intent("courseworkUpdate");
        try {
            Map<String, String> urlParam = new HashMap<>();
            // A missing courseId extra sends course_id "0"; the same parameter map is reused for
            // the exam request.
            int courseId = intent.getIntExtra("courseId", 0);
            urlParam.put("course_id", String.valueOf(courseId));
            String url = getResources().getText(R.string.API_ENDPOINT) + "assignment/all";
            response = WeltebexServiceHandler.execute(this, url, WeltebexServiceHandler.GET, urlParam);
            JSONArray jsonArray = new JSONArray(response);
            ArrayList<Assignment> cws = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                Assignment asg = Assignment.parseFromJson(obj);
                // Entries for which parseFromJson returns null are skipped rather than failing the
                // update.
                if (asg != null) cws.add(asg);
            }

            url = getResources().getText(R.string.API_ENDPOINT) + "exam/all";
            response = WeltebexServiceHandler.execute(this, url, WeltebexServiceHandler.GET, urlParam);
            jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                Assignment asg = Assignment.parseFromJson(obj);
                if (asg != null) {
                    // Exam rows are told apart from assignments only by this type, which is set
                    // after parsing.
                    asg.setType("exam");
                    cws.add(asg);
                }
            }
            // count covers both lists, so 3 assignments and 2 exams give 5.
            count = cws.size();
            // Saving happens only after both requests succeed; if the exam call throws, the parsed
            // assignments are dropped and nothing is stored.
            WeltebexDatabaseHelper.saveCoursework(cws);
        } catch (Exception e) {
            GoogleAnalyticsHelper.sendExceptionEvent((WeltebexApplication) getApplication(), "", e);
            // Other exceptions, such as malformed JSON, send the broadcast with no exception
            // extra.
            if (e instanceof SessionExpiredExeption) localIntent.putExtra("exception", "session_expired"); else if (e instanceof SocketTimeoutException || e instanceof NoInternetConnectionException) localIntent.putExtra("exception", "no_network");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
