/*
 * Refreshes the student's attendance and grade summaries in the local database and announces
 * completion. handleIntent makes two GET requests in sequence, parses each JSON array and saves
 * it. Each fetch has its own try block, so a failure in the first still lets the second run. A
 * single local "progressUpdate" broadcast is sent at the end, with an "exception" extra when a
 * session or network error occurred.
 */
package org.weltebex.services;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.exception.NoInternetConnectionException;
import org.weltebex.exception.SessionExpiredExeption;
import org.weltebex.models.AttendanceSummary;
import org.weltebex.models.StudentGrade;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.json.JSONArray;

public class ProgressUpdater extends BaseUpdateService {

	@Override
	public void handleIntent(Intent intent) {
        ANALYTICS_TAG = "ProgressUpdater";
		Intent resultIntent = new Intent("progressUpdate");

		String rslt = null;

		// fetching attendance data
		try {
			WeltebexServiceHandler weltebexServiceHandler = new WeltebexServiceHandler();
			String apiURL = getResources().getText(R.string.API_ENDPOINT)
					+ "attendance_summary";
			rslt = weltebexServiceHandler.execute(this, apiURL,
					WeltebexServiceHandler.GET, new HashMap<String, String>());

			JSONArray jsonArray = new JSONArray(rslt);
                        ArrayList<AttendanceSummary> attendance = 
                                AttendanceSummary.parseFromJsonArray(jsonArray);
			// Stores the number of attendance entries in the inherited count field.
			count = attendance.size();

			WeltebexDatabaseHelper.saveAttendanceSummary(attendance);
		} catch (Exception e) {
            GoogleAnalyticsHelper.sendExceptionEvent((WeltebexApplication)this.getApplication(), "", e);
			// Session expiry maps to "session_expired", and timeouts or no connection map to
			// "no_network". Other exceptions add no extra. The grades block can overwrite this
			// value: an expired session here followed by a timeout there leaves "no_network".
			if (e instanceof SessionExpiredExeption) {
				resultIntent.putExtra("exception", "session_expired");
			} else if (e instanceof SocketTimeoutException
					|| e instanceof NoInternetConnectionException) {
				resultIntent.putExtra("exception", "no_network");
			}
		}

		// fetching grades data
		try {
			WeltebexServiceHandler weltebexServiceHandler = new WeltebexServiceHandler();
			String apiURL = getResources().getText(R.string.API_ENDPOINT)
					+ "student/grade_summary";
			rslt = weltebexServiceHandler.execute(this, apiURL,
					WeltebexServiceHandler.GET, new HashMap<String, String>());

			JSONArray jsonArray = new JSONArray(rslt);
			ArrayList<StudentGrade> grades = StudentGrade
					.parseFromJsonArray(jsonArray);

			WeltebexDatabaseHelper.updateAllGrades(grades);
		} catch (Exception e) {
            GoogleAnalyticsHelper.sendExceptionEvent((WeltebexApplication)this.getApplication(), "", e);
			if (e instanceof SessionExpiredExeption) {
				resultIntent.putExtra("exception", "session_expired");
			} else if (e instanceof SocketTimeoutException
					|| e instanceof NoInternetConnectionException) {
				resultIntent.putExtra("exception", "no_network");
			}
		}

		// Sent exactly once, after both fetches, whether they succeeded or failed.
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
