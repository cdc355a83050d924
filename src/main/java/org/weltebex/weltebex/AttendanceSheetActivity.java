/*
 * Runs a screen that loads a course's students, lets the user mark each one present or absent, and
 * posts the result. onCreate reads the session details from the intent and starts GetStudentsList,
 * which fills tempList and the adapter. In view mode that task then chains to GetAbsentStudents,
 * which overlays the saved present flags, and submitting posts straight to the attendance endpoint
 * with the schedule id from the intent. Otherwise submitting first runs GetClassScheduleID to
 * create a schedule and then posts with the returned id. The tasks share one progress dialog,
 * tempList and scheduleID, so the order in which they run matters.
 */
package org.weltebex.weltebex;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.weltebex.adapter.MarkAttendanceAdapter;
import org.weltebex.models.GetAbsentStudentsList;
import org.weltebex.models.NewTopicResponse;
import org.weltebex.models.StudentListResponse;
import org.weltebex.util.DateUtil;

public class AttendanceSheetActivity extends WeltebexActivity {
    /**
     * Intent extra keys callers use: the bundle of session details, the view-mode flag and the
     * existing class schedule id.
     */
    public static final String ATTENDANCE_BUNDLE = "AttendanceBundleData";
    public static final String ATTENDANCE_VIEW = "ViewAttendance";
    public static final String CLASS_SCHEDULE_ID = "ClassScheduleID";

    /**
     * Holds the parsed server response as returned; it stays null when the load failed.
     */
    private List<StudentListResponse> studentsList;
    /**
     * Working list shown by the adapter, changed by the bulk menu actions and the saved-attendance
     * overlay, and serialized on submit. It starts empty and non-null, so the size checks below
     * never meet null.
     */
    private List<StudentListResponse> tempList = new ArrayList<>();
    private TextView selectedDate, selectedCourseTopic, submitBtn;
    private RecyclerView attendanceListView;
    private MarkAttendanceAdapter adapter;
    private Bundle bundle;
    private ProgressDialog pDialog;
    private SearchView searchView;
    /**
     * scheduleID starts as the intent value (0 when absent) and is replaced by the id of a newly
     * created schedule before a non-view submit.
     */
    private int courseId, topicID, units, scheduleID;
    private String startDate, startTime, endTime, topicName, courseName;
    private boolean isViewType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layyout_attendance_sheet);

        bindViews();

        // The intent must carry this bundle; each lookup below falls back to 0 or an empty string
        // when its key is missing.
        bundle = getIntent().getBundleExtra(ATTENDANCE_BUNDLE);
        courseId = bundle.getInt("courseId", 0);
        startDate = bundle.getString("StartDate", "");
        startTime = bundle.getString("StartTime", "");
        endTime = bundle.getString("EndTime", "");
        topicName = bundle.getString("TopicName", "");
        courseName = bundle.getString("CourseName", "");
        topicID = bundle.getInt("TopicID", 0);
        units = bundle.getInt("Units", 0);
        isViewType = getIntent().getBooleanExtra(ATTENDANCE_VIEW, false);
        scheduleID = getIntent().getIntExtra(CLASS_SCHEDULE_ID, 0);
        String displayDate = DateUtil.getDayDate(startDate);
        String displayTime = DateUtil.formatTime(startTime);
        // The header reads as date and time joined by a comma, both formatted by DateUtil.
        selectedDate.setText(displayDate + ", " + displayTime);

        // Chooses the label text: course "Maths" and topic "Fractions" give "Maths, Fractions"; if
        // only one is set, that one is shown; if both are empty the layout's text is left
        // unchanged.
        if (!courseName.isEmpty() && !topicName.isEmpty())
            selectedCourseTopic.setText(courseName + ", " + topicName);
        else if (courseName.isEmpty() && !topicName.isEmpty())
            selectedCourseTopic.setText(topicName);
        else if (topicName.isEmpty() && !courseName.isEmpty())
            selectedCourseTopic.setText(courseName);

        if (isViewType)
            getSupportActionBar().setTitle("View Attendance");

        // The student load runs in the background once the views are bound, since its result goes
        // straight into attendanceListView.
        new GetStudentsList().execute();
    }

    private void bindViews() {
        selectedDate = (TextView) findViewById(R.id.selected_date);
        selectedCourseTopic = (TextView) findViewById(R.id.selected_course_topic);
        attendanceListView = (RecyclerView) findViewById(R.id.list_view);
        attendanceListView.setLayoutManager(new LinearLayoutManager(this));
        attendanceListView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        submitBtn = (TextView) findViewById(R.id.submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // View mode already has a schedule id and posts directly; otherwise a class
                // schedule must be created first so its id can go into the attendance post.
                if (isViewType)
                    new SubmitAttendance().execute();
                else
                    new GetClassScheduleID().execute();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_attendance_sheet, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search_view);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }

        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (studentsList.contains(query)) {
                        adapter.getFilter().filter(query);
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filters the list on every keystroke, not only on submit.
                    adapter.getFilter().filter(newText);
                    return false;
                }
            });

        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_all_present:
                // Sets the flag on the same objects the adapter shows and passes the list back so
                // the rows redraw; with no students loaded nothing happens.
                if (tempList != null && tempList.size() > 0) {
                    for (StudentListResponse slr : tempList) {
                        slr.setPresent(true);
                    }
                    if (adapter != null)
                        adapter.updateList(tempList);
                }
                break;
            case R.id.action_all_absent:
                if (tempList != null && tempList.size() > 0) {
                    for (StudentListResponse slr : tempList) {
                        slr.setPresent(false);
                    }
                    if (adapter != null)
                        adapter.updateList(tempList);
                }
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }

        // Returns true for every item, including ids not handled above.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Close the search on the first backPressed
        if (!searchView.isIconified()) {
            searchView.setIconified(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Loads the course's students into studentsList and tempList, then either closes the dialog
     * or, in view mode, hands over to GetAbsentStudents.
     */
    private class GetStudentsList extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is created and shown only if none exists yet; later tasks reuse the same
            // instance.
            if (pDialog == null) {
                pDialog = new ProgressDialog(AttendanceSheetActivity.this);
                pDialog.setCancelable(false);
                pDialog.setMessage("Posting attendance...");
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("course_id", String.valueOf(courseId));
                params.put("limited", String.valueOf(1));

                String url = getString(R.string.API_ENDPOINT) + "course/" + String.valueOf(courseId) + "/students";
                String jsonResponse = WeltebexServiceHandler.execute(AttendanceSheetActivity.this, url, WeltebexServiceHandler.GET, params);

                Gson gson = new Gson();
                Type listType = new TypeToken<List<StudentListResponse>>() {
                }.getType();
                // If the response is null, Gson returns null and addAll then throws; the catch
                // absorbs it, tempList stays empty and the toast below fires.
                studentsList = gson.fromJson(jsonResponse, listType);
                tempList.addAll(studentsList);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String jsonResponse) {
            super.onPostExecute(jsonResponse);

            // The adapter is only created when students were loaded, so it remains null after an
            // empty or failed load.
            if (tempList != null && tempList.size() > 0) {
                adapter = new MarkAttendanceAdapter(AttendanceSheetActivity.this);
                attendanceListView.setAdapter(adapter);
                adapter.updateList(tempList);
            }

            if (studentsList == null)
                Toast.makeText(AttendanceSheetActivity.this, "Could not load the student list", Toast.LENGTH_LONG).show();

            // In view mode the dialog stays open until GetAbsentStudents finishes and dismisses
            // it.
            if (!isViewType) {
                if (pDialog != null)
                    pDialog.dismiss();
            } else {

                new GetAbsentStudents().execute();
            }
        }
    }

    /**
     * Posts the present flag of every student in tempList for the current schedule id and returns
     * to HomeActivity when the handler gives back a result.
     */
    private class SubmitAttendance extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Only view mode shows the dialog here; on the create-schedule path GetClassScheduleID
            // has already shown it and left it open.
            if (isViewType) {
                if (pDialog == null) {
                    pDialog = new ProgressDialog(AttendanceSheetActivity.this);
                    pDialog.setCancelable(false);
                    pDialog.setMessage("Please wait...");
                }
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("course_id", String.valueOf(courseId));
                params.put("class_schedule_id", String.valueOf(scheduleID));

                // Builds the JSON array by hand. Students 5 present and 7 absent give
                // [{"student_id":5,"present":true},{"student_id":7,"present":false}]; the comma
                // goes only between objects, and an empty list gives [].
                StringBuffer buffer = new StringBuffer();
                buffer.append("[");
                int size = tempList.size();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        StudentListResponse slr = tempList.get(i);
                        buffer.append("{\"student_id\":" + slr.getUserId() + ",\"present\":" + slr.isPresent());
                        if (i == size - 1)
                            buffer.append("}");
                        else
                            buffer.append("},");
                    }
                }
                buffer.append("]");
                String st = String.valueOf(buffer);

                // The whole array travels as the string value of a single form parameter.
                params.put("students", st);

                String url = getString(R.string.API_ENDPOINT) + "course/" + String.valueOf(courseId) + "/attendance";
                return WeltebexServiceHandler.execute(AttendanceSheetActivity.this, url, WeltebexServiceHandler.POST, params);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String jsonResponse) {
            super.onPostExecute(jsonResponse);
            if (pDialog != null)
                pDialog.dismiss();

            // A null result, from an exception or from the handler, keeps the user on this screen
            // with the dialog closed and a message shown. On success it returns to HomeActivity,
            // clearing the activities above it.
            if (jsonResponse != null) {
                Intent home = new Intent(AttendanceSheetActivity.this, HomeActivity.class);
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(home);
                finish();
            } else {
                Toast.makeText(AttendanceSheetActivity.this, "Attendance was not saved", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches the attendance already stored for this schedule and copies each record's present
     * flag onto the matching loaded student.
     */
    private class GetAbsentStudents extends AsyncTask<Void, Void, List<GetAbsentStudentsList>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected List<GetAbsentStudentsList> doInBackground(Void... voids) {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("course_id", String.valueOf(courseId));

                // The schedule id in the path comes from the intent, as this task runs only in
                // view mode.
                String url = getString(R.string.API_ENDPOINT) + "course/" + String.valueOf(courseId) + "/attendance/" + String.valueOf(scheduleID);
                String jsonResponse = WeltebexServiceHandler.execute(AttendanceSheetActivity.this, url, WeltebexServiceHandler.GET, params);

                Gson gson = new Gson();
                Type listType = new TypeToken<List<GetAbsentStudentsList>>() {
                }.getType();
                return gson.fromJson(jsonResponse, listType);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<GetAbsentStudentsList> list) {
            super.onPostExecute(list);

            // Closes the dialog that GetStudentsList left open for view mode.
            if (pDialog != null)
                pDialog.dismiss();

            // For each student, every record is scanned; a record with the same user id copies its
            // present flag. If several match, the last one wins, and students without a record
            // keep the flag they were parsed with.
            if (tempList != null && tempList.size() > 0 && list != null && list.size() > 0) {
                for (StudentListResponse listResponse : tempList) {
                    int studentID = listResponse.getUserId();
                    for (GetAbsentStudentsList listResponse2 : list) {
                        // The topic label is overwritten by each record that carries a topic, so
                        // it ends up showing the last such record's topic name.
                        if (listResponse2.getClassSchedule() != null && listResponse2.getClassSchedule().getCourseTopic() != null)
                            selectedCourseTopic.setText("" + listResponse2.getClassSchedule().getCourseTopic().getTopicName());

                        if (studentID == listResponse2.getStudent().getUserId()) {
                            listResponse.setPresent(listResponse2.isPresent());
                        }
                    }
                }
                adapter.updateList(tempList);
            }
        }
    }

    /**
     * Creates a class schedule for this session from the bundle values, then stores the returned
     * id in scheduleID and starts SubmitAttendance.
     */
    private class GetClassScheduleID extends AsyncTask<Void, Void, NewTopicResponse> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (pDialog == null) {
                pDialog = new ProgressDialog(AttendanceSheetActivity.this);
                pDialog.setCancelable(false);
                pDialog.setMessage("Please wait...");
            }
            pDialog.show();
        }

        @Override
        protected NewTopicResponse doInBackground(Void... voids) {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("course_id", String.valueOf(courseId));
                params.put("classScheduleId", String.valueOf(0));
                // Start combines the session date with its time using a "T" separator before
                // formatting. End is the end date-time worked out on the time screen, which moves
                // to the next day when the class runs past midnight.
                params.put("end", bundle.getString("EndDateTime", DateUtil.formatEndDate(startDate + "T" + endTime)));
                params.put("start", DateUtil.formatEndDate(startDate + "T" + startTime));
                // Topic and units come from the bundle and default to 0 when they were not passed.
                params.put("topic", String.valueOf(topicID));
                params.put("units", String.valueOf(units));

                String url = getString(R.string.API_ENDPOINT) + "course/" + String.valueOf(courseId) + "/class_schedule";
                String jsonResponse = WeltebexServiceHandler.execute(AttendanceSheetActivity.this, url, WeltebexServiceHandler.POST, params);

                Gson gson = new Gson();
                // The response is read as a NewTopicResponse, whose id becomes the schedule id for
                // the attendance post.
                return gson.fromJson(jsonResponse, NewTopicResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(NewTopicResponse jsonResponse) {
            super.onPostExecute(jsonResponse);

            // On failure no attendance is posted: the dialog closes, a message is shown and the
            // user stays on this screen.
            if (jsonResponse == null) {
                if (pDialog != null)
                    pDialog.dismiss();
                Toast.makeText(AttendanceSheetActivity.this, "Attendance was not saved", Toast.LENGTH_LONG).show();
                return;
            }
            // The dialog is left open here on purpose; SubmitAttendance dismisses it when the post
            // finishes.
            scheduleID = jsonResponse.getId();
            new SubmitAttendance().execute();
        }

    }

}
