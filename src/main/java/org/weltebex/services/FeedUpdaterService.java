/*
 * Fetches activity feed entries from the API, optionally scoped to one course and to entries
 * before a given time. It writes them through WeltebexDatabaseHelper.updateFeed and announces the
 * result on "feedUpate". Results travel in a Bundle under the "bundle" extra: the course id and
 * raw response on success, or an exception code on failure. The user's feed-updated time is
 * stamped and saved on every run.
 */
package org.weltebex.services;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.exception.NoInternetConnectionException;
import org.weltebex.exception.SessionExpiredExeption;
import org.weltebex.models.UserInfo;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.DateUtil;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.json.JSONArray;

public class FeedUpdaterService extends BaseUpdateService {
    @Override
    public void handleIntent(Intent intent) {
        ANALYTICS_TAG = "FeedUpdaterService";

        Intent localIntent = new Intent("feedUpate");
        String response;
        Bundle bundle = new Bundle();
        try {
            String url = getResources().getText(R.string.API_ENDPOINT) + "activity";
            Map<String, String> urlParam = new HashMap<>();
            try {
                if (intent.hasExtra("endTime")) {
                    Calendar cal = Calendar.getInstance();
                    // An endTime is moved back one day before it is sent, so noon on some day
                    // becomes end_time at noon the day before; an unparsable value drops end_time
                    // and the request still goes out.
                    cal.setTime(DateUtil.parseRFC3339Date(intent.getStringExtra("endTime")));
                    cal.add(Calendar.DATE, -1);
                    urlParam.put("end_time", WeltebexUtils.getDateInRFC3339Format(cal.getTime()));
                }
            } catch (Exception ignored){}

            int courseId = 0;
            if (intent.hasExtra("courseId")) {
                // Course-scoped runs report under a different analytics tag; without a courseId no
                // course_id is sent and the bundle carries 0.
                ANALYTICS_TAG = "CourseFeedUpdaterService";
                courseId = intent.getIntExtra("courseId", 0);
                urlParam.put("course_id", String.valueOf(courseId));
            }

            urlParam.put("page_size", "100");

            response = WeltebexServiceHandler.execute(this, url, WeltebexServiceHandler.GET, urlParam);
            JSONArray feeds = new JSONArray(response);
            count = feeds.length();
            WeltebexDatabaseHelper.updateFeed(feeds);

            bundle.putInt("courseId", courseId);
            bundle.putString("feeds", response);
        } catch (Exception e) {
            GoogleAnalyticsHelper.sendExceptionEvent((WeltebexApplication) getApplication(), "", e);
            if (e instanceof SessionExpiredExeption) bundle.putString("exception", "session_expired"); else if (e instanceof SocketTimeoutException || e instanceof NoInternetConnectionException) bundle.putString("exception", "no_network");
        }

        // This stamp and save run after the try block, so a failed fetch still updates the
        // last-updated time.
        UserInfo userInfo = UserInfo.getInstance(this);
        userInfo.setFeedLastUpdated(new Date());
        userInfo.save(this);

        localIntent.putExtra("bundle", bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
