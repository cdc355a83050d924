/*
 * Downloads the user's course list, merges each parsed Course into the UserInfo singleton's course
 * map by id, and persists the raw JSON array through UserInfo.saveCourses. It signals completion
 * on the "courseworkUpdate" action, the same action CourseworkUpdaterService uses, so one receiver
 * hears both.
 */
package org.weltebex.services;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;
import org.weltebex.exception.NoInternetConnectionException;
import org.weltebex.exception.SessionExpiredExeption;
import org.weltebex.models.Course;
import org.weltebex.models.UserInfo;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.json.JSONArray;

public class CoursesUpdater extends BaseUpdateService {
    @Override
    public void handleIntent(Intent intent) {
        ANALYTICS_TAG = "CoursesUpdater";
        // Counting is switched off here, and count is never assigned in this service.
        reportCount = false;
        String response;
        Intent localIntent = new Intent("courseworkUpdate");
        try {
            Map<String, String> urlParam = new HashMap<>();
            WeltebexServiceHandler sh = new WeltebexServiceHandler();
            String url = getResources().getText(R.string.API_ENDPOINT) + "courses";
            urlParam.put("type", "list");
            response = sh.execute(this, url, WeltebexServiceHandler.GET, urlParam);
            JSONArray jsonArray = new JSONArray(response);
            List<Course> courses = Course.parseArrayFromJson(jsonArray);
            UserInfo userInfo = UserInfo.getInstance(this);
            // put replaces any entry with the same id; courses missing from the response are not
            // removed from the map by this loop.
            for (Course course : courses) {
                userInfo.getCourses().put(course.getId(), course);
            }
            // The raw array, not the parsed list, is what gets saved.
            userInfo.saveCourses(this, jsonArray);
        } catch (Exception e) {
            GoogleAnalyticsHelper.sendExceptionEvent((WeltebexApplication) getApplication(), "", e);
            // Session expiry maps to "session_expired", and a timeout or missing connection maps
            // to "no_network"; anything else leaves no extra.
            if (e instanceof SessionExpiredExeption) localIntent.putExtra("exception", "session_expired"); else if (e instanceof SocketTimeoutException || e instanceof NoInternetConnectionException) localIntent.putExtra("exception", "no_network");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
