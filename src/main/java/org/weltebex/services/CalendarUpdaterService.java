/*
 * Pulls the calendar event list from the API, parses it into CalendarItem objects and saves them
 * through WeltebexDatabaseHelper, then signals completion with a local "calendarUpdate" broadcast.
 * Failures go to analytics and become an exception extra on that same broadcast.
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
import org.weltebex.models.CalendarItem;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.json.JSONArray;

public class CalendarUpdaterService extends BaseUpdateService {
    @Override
    public void handleIntent(Intent intent) {
        ANALYTICS_TAG = "CalendarUpdaterService";

        Intent localIntent = new Intent("calendarUpdate");
        try {
            WeltebexServiceHandler sh = new WeltebexServiceHandler();
            String url = getResources().getText(R.string.API_ENDPOINT) + "calendar";
            Map<String, String> urlParam = new HashMap<>();
            urlParam.put("type", "list");
            urlParam.put("page_size", "100");
            // One request asks for at most 100 events and carries the device's current time in RFC
            // 3339 form; no further pages are fetched.
            urlParam.put("client_time", WeltebexUtils.getPresentDateRFC3339());
            String response = sh.execute(this, url, WeltebexServiceHandler.GET, urlParam);
            JSONArray events = new JSONArray(response);
            ArrayList<CalendarItem> items = CalendarItem.parseArrayFromJson(events);
            count = items.size();
            WeltebexDatabaseHelper.saveCalendar(items);
        } catch (Exception e) {
            GoogleAnalyticsHelper.sendExceptionEvent((WeltebexApplication) getApplication(), "", e);
            // A session expiry maps to "session_expired", and a socket timeout or missing
            // connection maps to "no_network"; any other exception leaves the extra unset.
            if (e instanceof SessionExpiredExeption) localIntent.putExtra("exception", "session_expired"); else if (e instanceof SocketTimeoutException || e instanceof NoInternetConnectionException) localIntent.putExtra("exception", "no_network");
        }
        // Sent whether or not the update worked, so receivers tell the cases apart only by the
        // extra.
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
