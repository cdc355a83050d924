/*
 * Shows a course's attendance calendar. onCreate reads the course id and name from the intent,
 * adds a WeltebexCalenderView to the root layout and starts GetAttendanceDates. That task loads
 * the course's schedules in the background, storing them and the restriction settings in fields,
 * and onPostExecute then passes these to the calendar. onPause and onPostExecute share pDialog, so
 * either one may be the one to close it.
 */
package org.weltebex.weltebex;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.weltebex.custom.WeltebexCalenderView;
import org.weltebex.models.GetAttendanceListResponse;
import org.weltebex.models.Schedule;
import org.json.JSONObject;

public class TakeAttendanceActivity extends WeltebexActivity {

    public static final String COURSE_NAME = "CourseName";
    public static final String COURSE_ID = "courseId";
    private LinearLayout rootView;
    private int courseId;
    private List<Schedule> scheduleList;
    private ProgressDialog pDialog;
    private WeltebexCalenderView calendarView;
    private String courseName;
    /**
     * These stay false and 0 unless a response is parsed.
     */
    private boolean restrictPostAttendance = false;
    private int restrictTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_take_attendance);
        // The course id arrives as a string extra and is parsed here, so it must be numeric text.
        courseId = Integer.parseInt(getIntent().getStringExtra(COURSE_ID));
        courseName = getIntent().getStringExtra(COURSE_NAME);

        rootView = (LinearLayout) findViewById(R.id.root_view);
        calendarView = new WeltebexCalenderView(this);
        calendarView.setCourseID(this.courseId, courseName);
        rootView.addView(calendarView);
        new GetAttendanceDates().execute();
    }


    public class GetAttendanceDates extends AsyncTask<Void, Void, List<Schedule>> {
        @Override
        protected List<Schedule> doInBackground(Void... params) {
            try {
                Map<String, String> nameValuePairs = new HashMap<>();
                nameValuePairs.put("course_id", String.valueOf(courseId));
                // Only schedules whose attendance has already been taken are requested.
                String url = getString(R.string.API_ENDPOINT) + "course/" + String.valueOf(courseId) + "/schedule?attendance_taken=true";
                String serviceResponse = WeltebexServiceHandler.execute(TakeAttendanceActivity.this, url, WeltebexServiceHandler.GET, nameValuePairs);
                // Parsing into a JSONObject first means a body that is not a JSON object throws
                // here and is caught, leaving scheduleList and the restriction fields as they
                // were.
                JSONObject jsonObject = new JSONObject(serviceResponse);

                Gson gson = new Gson();
                GetAttendanceListResponse response = gson.fromJson(jsonObject.toString(), GetAttendanceListResponse.class);
                scheduleList = response.getSchedule();
                restrictPostAttendance = response.isRestrictPostAttendance();
                restrictTime = response.getRestrictTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns the field, which is null when the request failed before it was set.
            return scheduleList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(TakeAttendanceActivity.this);
            pDialog.setCancelable(false);
            pDialog.setMessage("Please wait...");
            pDialog.show();
        }

        @Override
        protected void onPostExecute(List<Schedule> postResponse) {
            super.onPostExecute(postResponse);
            // The dialog is also cleared in onPause
            if (pDialog != null) {
                pDialog.dismiss();
            }
            // The calendar gets events only for a non-empty list; otherwise it stays as created in
            // onCreate.
            if (scheduleList != null && scheduleList.size() > 0) {
                calendarView.setUpEvents(scheduleList, courseId, courseName, restrictPostAttendance, restrictTime);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pDialog != null) {
            if (pDialog.isShowing())
                pDialog.dismiss();
            // Clearing the field lets onPostExecute skip a dialog already dismissed here.
            pDialog = null;
        }
    }

}
