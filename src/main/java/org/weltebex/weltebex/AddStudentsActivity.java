/*
 * Collects student email addresses for a course and sends them to the server as invitations. The
 * course name, discipline, id, type and any earlier typed emails arrive as intent extras, and a
 * text watcher keeps a running count as the user types. Invite validates the addresses with
 * getStudents and runs AddStudentsToCourseTask, which posts them to the students endpoint and, on
 * success, finishes with CreateCourseActivity.RESULT_ADDED. The edit-course button instead
 * finishes with RESULT_OK and the typed text. Back presses are ignored.
 */
package org.weltebex.weltebex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.weltebex.models.UserInfo;
import org.weltebex.util.WeltebexUtils;
import org.json.JSONObject;

public class AddStudentsActivity extends WeltebexActivity {
    EditText etEmails;
    TextView invite;
    /**
     * Intent extra keys, read in onCreate and written back in onEditCourseClick and in the success
     * result.
     */
    public static String COURSE_DESCRIPTION = "course_description";
    public static String COURSE_DISCIPLINE = "course_discipline";
    public static String COURSE_ID = "course_id";
    public static String COURSE_NAME = "course_name";
    public static String COURSE_TYPE = "course_type";
    ImageView editCourse;
    TextView courseInfo,courseName, courseDescription;
    /**
     * studentEmails holds the validated list from getStudents, which onInviteClick sets before the
     * task starts.
     */
    String courseId, courseType, apiKey, studentEmails;
    TextView studentsNo;
    public static String EMAILS = "emails";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_add_students);
        getSupportActionBar().setTitle(getString(R.string.add_students));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        bindViews();
        Intent intent = getIntent();
        courseName.setText(intent.getStringExtra(COURSE_NAME));
        // The description view is filled from the discipline extra.
        courseDescription.setText(intent.getStringExtra(COURSE_DISCIPLINE));
        courseId = intent.getStringExtra(COURSE_ID);
        courseType = intent.getStringExtra(COURSE_TYPE);
        // Prefills any text passed under EMAILS, the same key onEditCourseClick uses to return the
        // typed text.
        String studentEmails = intent.getStringExtra(EMAILS);
        if(studentEmails!=null && !studentEmails.isEmpty()){
            etEmails.setText(studentEmails);
        }
        // Group courses hide the edit-course button; every other type, including a null one, shows
        // it.
        if ("group".equalsIgnoreCase(courseType)) {
            editCourse.setVisibility(View.GONE);
        } else {
            editCourse.setVisibility(View.VISIBLE);
        }
        apiKey = UserInfo.getInstance(this).getApiKey();
        // Shows "No" until the text watcher supplies a number.
        studentsNo.setText(getString(R.string.no_students_added,"No"));

        etEmails.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i2,
                int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if(charSequence.length() ==0){
                    studentsNo.setText(getString(R.string.no_students_added,"No"));
                } else {
                    List<String> list = new ArrayList<>();
                    String[] splitString = charSequence.toString().split(" ");
                    for (String str : splitString) {
                        if (!str.isEmpty()) {
                            String[] splitSubString = str.split("\\n");
                            for (String str2 : splitSubString) {
                                if (!str2.isEmpty()) {
                                    list.add(str2);
                                }
                            }
                        }
                    }
                    String studentsNumber = String.valueOf(list.size());
                    studentsNo.setText(getString(R.string.no_students_added,studentsNumber));
                }
            }

            @Override public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void bindViews() {
        editCourse = (ImageView) findViewById(R.id.edit_course);
        courseInfo = (TextView) findViewById(R.id.course_info);
        courseName = (TextView) findViewById(R.id.course_name);
        etEmails = (EditText) findViewById(R.id.et_emails);
        invite = (TextView) findViewById(R.id.invite);
        courseDescription = (TextView) findViewById(R.id.et_course_desc);
        studentsNo = (TextView) findViewById(R.id.students_no);
    }

    public void onInviteClick(View view) {
        String inviteEmails = etEmails.getText().toString();
        studentEmails = getStudents();
        // Both checks are needed: text made only of spaces fails the first, and text with no valid
        // address, such as "hello", fails the second.
        if (inviteEmails.trim().isEmpty() || studentEmails.isEmpty()) {
            Toast.makeText(this, "Add at least one email id to invite.", Toast.LENGTH_LONG).show();
        } else {
            new AddStudentsToCourseTask().execute();
        }
    }


    /**
     * Returns RESULT_OK rather than RESULT_ADDED, carrying the course id and the raw typed text.
     */
    public void onEditCourseClick(View view) {
        Intent intent = new Intent();
        intent.putExtra(COURSE_ID, courseId);
        intent.putExtra(EMAILS, etEmails.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    // Back navigation is disabled on this screen
    @Override public void onBackPressed() {
    }

    class AddStudentsToCourseTask extends AsyncTask<Void, Void, String> {
        /**
         * Each invite creates a new task and therefore a new dialog, so the null check passes on
         * the first run of each task.
         */
        ProgressDialog pDialog;

        @Override protected void onPreExecute() {
            super.onPreExecute();
            if (pDialog == null) {
                pDialog = new ProgressDialog(AddStudentsActivity.this);
                pDialog.setCancelable(false);
                pDialog.setMessage("Please wait...");
                pDialog.show();
            }
        }

        @Override protected String doInBackground(Void... voids) {
            try {
                // onInviteClick sets studentEmails before executing, so this fallback matters only
                // when the task is started some other way.
                if (studentEmails == null) {
                    studentEmails = getStudents();
                }
                Map<String, String> params = new HashMap<>();
                params.put("apiKey", apiKey);
                params.put("student_emails", studentEmails);

                params.put("course_id", courseId);
                WeltebexServiceHandler serviceHandler = new WeltebexServiceHandler();
                // Posts apiKey, student_emails and course_id to API_ENDPOINT plus
                // "open_app/students"; any exception is logged and yields null.
                String jsonStr = serviceHandler.execute(AddStudentsActivity.this,
                    getString(R.string.API_ENDPOINT) + "open_app/students", WeltebexServiceHandler.POST, params);
                return jsonStr;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override protected void onPostExecute(String jsonStr) {
            super.onPostExecute(jsonStr);
            try {
                // The dialog is dismissed before parsing so it goes away even on a bad response. A
                // null or non-JSON reply throws here, is logged, and leaves the screen open.
                pDialog.dismiss();
                JSONObject jsonObject = new JSONObject(jsonStr);
                // A reply with an "error" key shows that message and leaves the screen open;
                // otherwise the "status" text is shown and the screen finishes.
                if (jsonObject.has("error")) {
                    Toast.makeText(AddStudentsActivity.this, jsonObject.getString("error"),
                        Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AddStudentsActivity.this, jsonObject.getString("status"),
                        Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    intent.putExtra(COURSE_ID, courseId);
                    // Success uses CreateCourseActivity.RESULT_ADDED rather than RESULT_OK, so
                    // callers must check for it.
                    setResult(CreateCourseActivity.RESULT_ADDED, intent);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Collects only addresses that pass WeltebexUtils.isValidEmail and returns "" when there are
     * none.
     */
    private String getStudents() {
        List<String> list = new ArrayList<>();
        // Splits the same way as the watcher, on spaces and then newlines, but keeps only the
        // tokens isValidEmail accepts, in typed order and with duplicates kept.
        String[] splitString = etEmails.getText().toString().split(" ");
        for (String str : splitString) {
            String[] splitSubString = str.split("\\n");
            for (String str2 : splitSubString) {
                if (WeltebexUtils.isValidEmail(str2)) {
                    list.add(str2);
                }
            }
        }
        // An empty list returns "", which onInviteClick treats as nothing to invite.
        if (list.size() > 0) {
            return WeltebexUtils.convertListToString(list);
        } else {
            return "";
        }
    }
}
