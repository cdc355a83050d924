/*
 * Screen for creating or editing a course or group: it collects a name, a description, a
 * discipline level and an academic year, then posts them to the server. onCreate reads the intent
 * extras, fills the year spinner from a resource array and starts GetCourseDisciplines to fill the
 * discipline spinner; both lists put a "-Select-" entry at position 0, which the click handlers
 * reject as no choice. Continue and Save run CreateCourseTask, and Update runs UpdateCourseTask;
 * both refresh the locally stored course list through UIUtils and may open AddStudentsActivity.
 * onActivityResult switches to edit mode when a course id comes back, and onResume repeats that
 * check. The tasks share the activity's fields (disciplineLevels, courseId, courseCode,
 * isContinueClicked), and they index disciplineLevels by spinner position, so they depend on the
 * list the discipline fetch loaded.
 */
package org.weltebex.weltebex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.weltebex.adapter.AcademicSpinnerAdapter;
import org.weltebex.adapter.TeachingLevelAdapter;
import org.weltebex.models.GetCourseListResponse;
import org.weltebex.models.TeachingLevelResponse;
import org.weltebex.models.UserInfo;
import org.weltebex.util.UIUtils;
import org.json.JSONObject;

public class CreateCourseActivity extends WeltebexActivity {

    /**
     * Raw academic years from R.array.academic_years, kept without the "-Select-" placeholder that
     * the spinner list adds.
     */
    String[] years;
    UserInfo userInfo;

    Spinner disciplinesSpinner, academicSpinner;
    String apiKey;

    public static final String COURSE_TYPE = "course_type";
    public static final String COURSE_ID = "course_id";
    TextView tvName;
    TextView tvDescription;
    EditText etGroupName;
    EditText etDescription;
    Switch switchStudyGroup;
    Switch switchAttendance;
    Switch switchMarkGrades;
    /**
     * Server discipline levels with a "-Select-" entry inserted at index 0, so a discipline
     * spinner position can be used directly as an index into this list.
     */
    List<TeachingLevelResponse> disciplineLevels;
    TeachingLevelAdapter teachingAdapter;
    /**
     * Set by the Continue and Save handlers and read in CreateCourseTask.onPostExecute to choose
     * between opening AddStudentsActivity (true) and finishing (false).
     */
    boolean isContinueClicked = false;
    String courseType;
    String courseId;
    /**
     * Starts from the COURSE_CODE extra, is overwritten by a successful create, and is what
     * UpdateCourseTask writes into the stored course entry.
     */
    String courseCode;
    Button updateBtn;
    LinearLayout buttonsLayout;
    public static final String COURSE_CODE = "course_code";
    public static final String HEADER_TEXT = "header_text";
    /**
     * Request code used whenever AddStudentsActivity is started from this screen.
     */
    public static final int REQUEST_ADD = 20;
    /**
     * Result code that makes onActivityResult close this screen.
     */
    public static final int RESULT_ADDED = 4;
    /**
     * Email string returned by AddStudentsActivity; it is passed back to that screen when an
     * update reopens it.
     */
    String emails;
    LinearLayout switchLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_create_course);
        bindViews();
        // The create-mode buttons are shown by default; onResume switches to the single Update
        // button once courseId is known.
        updateBtn.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.VISIBLE);
        courseType = getIntent().getStringExtra(COURSE_TYPE);
        courseId = getIntent().getStringExtra(COURSE_ID);
        courseCode = getIntent().getStringExtra(COURSE_CODE);
        getSupportActionBar().setTitle(getIntent().getStringExtra(HEADER_TEXT));
        userInfo = UserInfo.getInstance(this);
        apiKey = userInfo.getApiKey();
        // The COURSE_TYPE extra must be supplied, since equals is called on it; "course" selects
        // course wording and any other value selects group wording.
        if (courseType.equals("course")) {
            tvName.setText("Course Name");
            etGroupName.setHint("Enter course name");
            tvDescription.setText("Course Description");
            etDescription.setHint("Describe your course");
        } else {
            tvName.setText("Group Name");
            etGroupName.setHint("Enter group name");
            tvDescription.setText("Group Description");
            etDescription.setHint("Describe your group");
        }
        years = getResources().getStringArray(R.array.academic_years);
        // Builds the year list with "-Select-" first, so with four years in the resource the
        // spinner holds five entries and position 1 is years[0].
        List<String> desciplineLevels = new ArrayList<>();
        desciplineLevels.add("-Select-");
        for (String str : years) {
            desciplineLevels.add(str);
        }
        // Runs asynchronously, so the discipline spinner has no adapter until
        // GetCourseDisciplines.onPostExecute sets one.
        new GetCourseDisciplines().execute();
        AcademicSpinnerAdapter aa = new AcademicSpinnerAdapter(this, R.layout.spinner_item_selected, new ArrayList<>(desciplineLevels));
        aa.setDropDownViewResource(R.layout.spinner_item);
        academicSpinner.setAdapter(aa);
        // The study-group switch only shows or hides switchLayout; its state is not sent with the
        // create or update request.
        switchStudyGroup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    switchLayout.setVisibility(View.VISIBLE);
                } else {
                    switchLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreate and again when returning from AddStudentsActivity, so an
        // edit passed in through COURSE_ID or a course created earlier both show edit mode here.
        if (courseId != null && !courseId.isEmpty()) {
            getSupportActionBar().setTitle(getResources().getString(R.string.edit_course));
            updateBtn.setVisibility(View.VISIBLE);
            buttonsLayout.setVisibility(View.GONE);
        } else {
            updateBtn.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.VISIBLE);
        }
    }

    private void bindViews() {
        tvName = findViewById(R.id.tv_name);
        tvDescription = findViewById(R.id.tv_description);
        etGroupName = findViewById(R.id.et_group_name);
        etDescription = findViewById(R.id.et_description);
        disciplinesSpinner = findViewById(R.id.disciplines_spinner);
        academicSpinner = findViewById(R.id.academic_spinner);
        switchStudyGroup = findViewById(R.id.switch_study_group);
        switchLayout = findViewById(R.id.switch_layout);
        switchAttendance = findViewById(R.id.switch_attendance);
        switchMarkGrades = findViewById(R.id.switch_mark_grades);
        updateBtn = findViewById(R.id.btn_update);
        buttonsLayout = findViewById(R.id.button_layout);
    }

    /**
     * Checks, in this order, name, description, discipline and year, and stops at the first
     * failure with a toast. The flag is set first, so a successful create goes on to adding
     * students.
     */
    public void onContinueClick(View view) {
        isContinueClicked = true;
        if (etGroupName.getText().toString().isEmpty()) {
            etGroupName.requestFocus();
            Toast.makeText(this, "Please enter a name", Toast.LENGTH_LONG).show();
        } else if (etDescription.getText().toString().isEmpty()) {
            etDescription.requestFocus();
            Toast.makeText(this, "Please enter description", Toast.LENGTH_LONG).show();
        } else if (disciplinesSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(this, "Please select a discipline level", Toast.LENGTH_LONG).show();
        } else if (academicSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(this, "Please select an academic year", Toast.LENGTH_LONG).show();
        } else {
            new CreateCourseTask().execute();
        }
    }

    /**
     * Runs the same checks as Continue but tests the year before the discipline; clearing the flag
     * makes the activity finish after the course is created.
     */
    public void onSaveClick(View view) {
        isContinueClicked = false;
        if (etGroupName.getText().toString().isEmpty()) {
            etGroupName.requestFocus();
            Toast.makeText(this, "Please enter a name", Toast.LENGTH_LONG).show();
        } else if (etDescription.getText().toString().isEmpty()) {
            etDescription.requestFocus();
            Toast.makeText(this, "Please enter description", Toast.LENGTH_LONG).show();
        } else if (academicSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(this, "Please select an academic year", Toast.LENGTH_LONG).show();
        } else if (disciplinesSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(this, "Please select a discipline level", Toast.LENGTH_LONG).show();
        } else {
            new CreateCourseTask().execute();
        }
    }

    /**
     * Uses the same validation order as Save, then sends the edit through UpdateCourseTask instead
     * of creating a course.
     */
    public void onUpdateClick(View view) {
        isContinueClicked = false;
        if (etGroupName.getText().toString().isEmpty()) {
            etGroupName.requestFocus();
            Toast.makeText(this, "Please enter a name", Toast.LENGTH_LONG).show();
        } else if (etDescription.getText().toString().isEmpty()) {
            etDescription.requestFocus();
            Toast.makeText(this, "Please enter description", Toast.LENGTH_LONG).show();
        } else if (academicSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(this, "Please select an academic year", Toast.LENGTH_LONG).show();
        } else if (disciplinesSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(this, "Please select a discipline level", Toast.LENGTH_LONG).show();
        } else {
            new UpdateCourseTask().execute();
        }
    }

    /**
     * Loads the discipline levels for the discipline spinner, showing a non-cancelable progress
     * dialog while the request runs.
     */
    class GetCourseDisciplines extends AsyncTask<Void, Void, String> {

        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each execute() uses a new task instance, so pDialog is null here and the dialog is
            // created and shown on every run.
            if (pDialog == null) {
                pDialog = new ProgressDialog(CreateCourseActivity.this);
                pDialog.setCancelable(false);
                pDialog.setMessage("Please wait...");
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                Map<String, String> postData = new HashMap<>();
                postData.put("apiKey", apiKey);
                // The request is a GET built from the API_ENDPOINT string resource, with apiKey as
                // its only parameter.
                String url = getString(R.string.API_ENDPOINT) + "open_app/coursedisciplines";
                return WeltebexServiceHandler.execute(CreateCourseActivity.this,url, WeltebexServiceHandler.GET, postData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null result reaches onPostExecute, where response.startsWith throws; the catch
            // block then shows the generic toast.
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {
                pDialog.dismiss();
                // A body that starts with "{" and contains "error" is shown as a server error; any
                // other body is parsed as a JSON array of TeachingLevelResponse.
                if (response.startsWith("{") && response.contains("error")) {
                    JSONObject json = new JSONObject(response);
                    Toast.makeText(CreateCourseActivity.this, json.getString("error"), Toast.LENGTH_LONG).show();
                } else {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<TeachingLevelResponse>>() {
                    }.getType();
                    disciplineLevels = gson.fromJson(response, listType);
                    // The placeholder keeps disciplineLevels aligned with the spinner. If the
                    // server returns 3 levels, the list has 4 entries, and spinner position 2 is
                    // the second server level.
                    TeachingLevelResponse resp = new TeachingLevelResponse();
                    resp.setSelected(true);
                    resp.setName("-Select-");
                    disciplineLevels.add(0, resp);
                    if (!CollectionUtils.isEmpty(disciplineLevels)) {
                        teachingAdapter = new TeachingLevelAdapter(CreateCourseActivity.this, R.layout.spinner_item_selected, disciplineLevels);
                        teachingAdapter.setDropDownViewResource(R.layout.spinner_item);
                        disciplinesSpinner.setAdapter(teachingAdapter);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(CreateCourseActivity.this, "Something is wrong, please try after sometime.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts a new course or group built from the form, then stores it in the local course list.
     */
    class CreateCourseTask extends AsyncTask<Void, Void, String> {

        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pDialog == null) {
                pDialog = new ProgressDialog(CreateCourseActivity.this);
                pDialog.setCancelable(false);
                pDialog.setMessage("Please wait...");
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                Map<String, String> postData = new HashMap<>();
                postData.put("apiKey", apiKey);
                postData.put("course_name", etGroupName.getText().toString());
                postData.put("description", etDescription.getText().toString());
                // The year goes under "year" here but under "term" in UpdateCourseTask, and the
                // discipline goes as discipline_id plus discipline_name instead of "program".
                postData.put("year", (String)academicSpinner.getSelectedItem());
                // Because of the placeholder at index 0, the validated spinner position (at least
                // 1) selects the matching server level.
                TeachingLevelResponse resp = disciplineLevels.get(disciplinesSpinner.getSelectedItemPosition());
                postData.put("discipline_id", resp.getId());
                postData.put("discipline_name", resp.getDiscipline());
                postData.put("course_type", courseType);
                String url = getString(R.string.API_ENDPOINT) + "open_app/addcourse";
                return WeltebexServiceHandler.execute(CreateCourseActivity.this,url, WeltebexServiceHandler.POST, postData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {
                pDialog.dismiss();
                // The response must be a JSON object. A null or non-object body throws, and the
                // catch block shows the generic toast.
                JSONObject json = new JSONObject(response);
                if (json.has("error")) {
                    Toast.makeText(CreateCourseActivity.this, json.getString("error"), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(CreateCourseActivity.this, json.getString("status"), Toast.LENGTH_LONG).show();
                    // The local entry takes its id and code from the server response and its name
                    // from the form. It is added with a null index, while the update path passes a
                    // list position.
                    GetCourseListResponse courseListResponse = new GetCourseListResponse();
                    courseListResponse.setCourseCode(json.getString("course_code"));
                    // Kept on the activity so a later update in this session records the same
                    // course code.
                    courseCode = json.getString("course_code");
                    courseListResponse.setId(json.getString("course_id"));
                    courseListResponse.setName(etGroupName.getText().toString());
                    courseListResponse.setCourseType(courseType);
                    UIUtils.addCourseToList(CreateCourseActivity.this,courseListResponse,null);
                    // Continue opens the add-students screen for the new course, and its result
                    // comes back through onActivityResult; Save finishes this screen at once.
                    if (isContinueClicked) {
                        Intent intent = new Intent(CreateCourseActivity.this, AddStudentsActivity.class);
                        intent.putExtra(AddStudentsActivity.COURSE_NAME, etGroupName.getText().toString());
                        intent.putExtra(AddStudentsActivity.COURSE_DISCIPLINE, disciplineLevels.get(disciplinesSpinner.getSelectedItemPosition()).getDiscipline());
                        intent.putExtra(AddStudentsActivity.COURSE_DESCRIPTION, etDescription.getText().toString());
                        intent.putExtra(COURSE_ID, json.getString("course_id"));
                        intent.putExtra(COURSE_TYPE, courseType);
                        startActivityForResult(intent, REQUEST_ADD);
                    } else {
                        finish();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(CreateCourseActivity.this, "Something is wrong, please try after sometime.", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Sends an edit of the course in courseId. It uses the keys term and program, with no
     * discipline_id, then updates the matching stored entry and always opens AddStudentsActivity.
     */
    class UpdateCourseTask extends AsyncTask<Void, Void, String> {

        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pDialog == null) {
                pDialog = new ProgressDialog(CreateCourseActivity.this);
                pDialog.setCancelable(false);
                pDialog.setMessage("Please wait...");
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                Map<String, String> postData = new HashMap<>();
                postData.put("apiKey", apiKey);
                postData.put("course_id", courseId);
                postData.put("course_name", etGroupName.getText().toString());
                postData.put("description", etDescription.getText().toString());
                postData.put("term", (String)academicSpinner.getSelectedItem());
                TeachingLevelResponse resp = disciplineLevels.get(disciplinesSpinner.getSelectedItemPosition());
                postData.put("program", resp.getDiscipline());
                postData.put("course_type", courseType);
                String url = getString(R.string.API_ENDPOINT) + "open_app/patch/opencourse";
                return WeltebexServiceHandler.execute(CreateCourseActivity.this,url, WeltebexServiceHandler.POST, postData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {
                pDialog.dismiss();
                JSONObject json = new JSONObject(response);
                if (json.has("error")) {
                    Toast.makeText(CreateCourseActivity.this, json.getString("error"), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(CreateCourseActivity.this, json.getString("status"), Toast.LENGTH_LONG).show();
                    GetCourseListResponse courseListResponse = new GetCourseListResponse();
                    // Finds the stored entry whose id, compared as a string and ignoring case,
                    // equals courseId, and counts the entries skipped before it. For ids [5, 9,
                    // 12] and courseId "9", index becomes 1 and that entry is reused.
                    List<GetCourseListResponse> coursesList = UIUtils.getCoursesList(CreateCourseActivity.this);
                    int index=0;
                    // If the list is null, index stays 0 and a fresh entry is used. If no id
                    // matches, index ends equal to the list size and the fresh entry is passed
                    // with that index.
                    if (coursesList != null){
                        for (GetCourseListResponse listResponse : coursesList) {
                            if(String.valueOf(listResponse.getId()).equalsIgnoreCase(courseId)){
                                courseListResponse=listResponse;
                                break;
                            }
                            index++;
                        }
                    }
                    // The course code is the one the create response or the COURSE_CODE extra gave,
                    // because the update response is not read for it.
                    courseListResponse.setCourseCode(courseCode);
                    // id, name and type are overwritten from the current form and fields, so a
                    // reused entry keeps only its other stored properties.
                    courseListResponse.setId(courseId);
                    courseListResponse.setName(etGroupName.getText().toString());
                    courseListResponse.setCourseType(courseType);
                    UIUtils.addCourseToList(CreateCourseActivity.this,courseListResponse,index);

                    // Unlike a create, a successful update always goes on to AddStudentsActivity,
                    // passing the emails it returned last time so that screen can start from them.
                    Intent intent = new Intent(CreateCourseActivity.this, AddStudentsActivity.class);
                    intent.putExtra(AddStudentsActivity.COURSE_NAME, etGroupName.getText().toString());
                    intent.putExtra(AddStudentsActivity.COURSE_DISCIPLINE, disciplineLevels.get(disciplinesSpinner.getSelectedItemPosition()).getDiscipline());
                    intent.putExtra(AddStudentsActivity.COURSE_DESCRIPTION, etDescription.getText().toString());
                    intent.putExtra(COURSE_ID, courseId);
                    intent.putExtra(AddStudentsActivity.EMAILS, emails);
                    intent.putExtra(COURSE_TYPE, courseType);
                    startActivityForResult(intent, REQUEST_ADD);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(CreateCourseActivity.this, "Something is wrong, please try after sometime.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The request code is not checked, so any RESULT_OK result is read as a return from
     * AddStudentsActivity carrying COURSE_ID and EMAILS extras.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Storing the returned id turns later button presses into updates of that course
            // instead of new creates.
            courseId = data.getStringExtra(COURSE_ID);
            emails = data.getStringExtra(AddStudentsActivity.EMAILS);
            // A non-empty returned id switches to edit mode with only the Update button; an empty
            // or missing id restores the create-mode buttons.
            if (courseId != null && !courseId.isEmpty()) {
                getSupportActionBar().setTitle(getResources().getString(R.string.edit_course));
                updateBtn.setVisibility(View.VISIBLE);
                buttonsLayout.setVisibility(View.GONE);
            } else {
                updateBtn.setVisibility(View.GONE);
                buttonsLayout.setVisibility(View.VISIBLE);
            }
        } else if (resultCode == RESULT_ADDED) {
            finish();
        }
    }
}
