/*
 * Lets a signed-in user look up a course by its code, then join it or request access when the join
 * is refused. One text field supplies the course code to three background tasks. All three share
 * the activity's pDialog and userInfo. GetCourseFromCode fetches the course details and reveals
 * the info panel. JoinCourseTask posts the join and may switch to the request-access panel.
 * RequestAccessTask posts the access request. Editing the code hides both panels and shows the
 * verify button again. onBackPressed steps back from the request-access panel to the course info,
 * and onDestroy releases the dialog.
 */
package org.weltebex.weltebex;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.weltebex.models.UserInfo;
import org.weltebex.util.UIUtils;
import org.json.JSONObject;

public class JoinCourseAfterLoginActivity extends WeltebexActivity {

    /**
     * Despite its name, etFirstName holds the course code that every task sends as course_code.
     */
    EditText etFirstName;
    TextView verify, courseName, courseCreator, reenterCourse, invite;
    LinearLayout courseInfoLayout;
    LinearLayout requestAccessLayout;
    UserInfo userInfo;
    /**
     * One dialog is shared by all three tasks. The first task to run creates it, and later tasks
     * reuse it with show and hide.
     */
    ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_join_course);
        getSupportActionBar().setTitle(getString(R.string.join_course));
        bindViews();
        // The screen starts with the course info hidden and only the verify control showing.
        courseInfoLayout.setVisibility(View.GONE);
        verify.setVisibility(View.VISIBLE);
        userInfo = UserInfo.getInstance(this);

        // The keyboard's Go action verifies the code, as the verify button does. Returning true
        // consumes the action, and any other action falls through to default handling.
        etFirstName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    new GetCourseFromCode().execute();
                    return true;
                }
                return false;
            }
        });
        etFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the code hides the displayed course info and the request-access
                // panel, so the code must be verified again.
                courseInfoLayout.setVisibility(View.GONE);
                verify.setVisibility(View.VISIBLE);
                requestAccessLayout.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Only characters 55 to 65 of the string resource are clickable. These offsets must be
        // updated whenever the text changes. Clearing the field in onClick also fires the
        // TextWatcher, which hides the panels and shows verify again.
        UIUtils.setSpannableTextView(reenterCourse,
         getResources().getString(R.string.click_here_to_reneter_code),
         55, 65, new ClickableSpan() {
            @Override
            public void onClick(View widget) {
               etFirstName.setText("");
               etFirstName.requestFocus();
               courseInfoLayout.setVisibility(View.GONE);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        });
    }

    private void bindViews() {
        etFirstName = (EditText) findViewById(R.id.et_first_name);
        courseName = (TextView) findViewById(R.id.course_name);
        courseCreator = (TextView) findViewById(R.id.course_creator);
        reenterCourse = (TextView) findViewById(R.id.reenter_course);
        invite = (TextView) findViewById(R.id.invite);
        verify = (TextView) findViewById(R.id.verify);
        courseInfoLayout = (LinearLayout) findViewById(R.id.course_info_layout);
        requestAccessLayout = (LinearLayout) findViewById(R.id.request_access_layout);
    }

    public void onVerifyClick(View view) {
        new GetCourseFromCode().execute();
    }

    public void onJoinCourseClick(View view) {
        new JoinCourseTask().execute();
    }

    public void onRequestAccessClick(View view) {
        new RequestAccessTask().execute();
    }

    @Override
    public void onBackPressed() {
        // From the request-access panel, Back returns to the course info view instead of closing
        // the screen.
        if (requestAccessLayout.getVisibility() == View.VISIBLE) {
            courseInfoLayout.setVisibility(View.VISIBLE);
            verify.setVisibility(View.GONE);
            requestAccessLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    class GetCourseFromCode extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created lazily on first use and then shown again on every run.
            if (pDialog == null) {
                pDialog = new ProgressDialog(JoinCourseAfterLoginActivity.this);
                pDialog.setCancelable(false);
                pDialog.setMessage("Please wait...");
            }
            pDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                Map<String, String> postDataParams = new HashMap<>();
                postDataParams.put("apiKey", userInfo.getApiKey());
                postDataParams.put("course_code", etFirstName.getText().toString());

                // Unlike the other two tasks, this one sends its parameters with GET.
                String url = getString(R.string.API_ENDPOINT) + "open_app/coursedetails";

                String jsonStr = WeltebexServiceHandler.execute(JoinCourseAfterLoginActivity.this,
                        url, WeltebexServiceHandler.GET, postDataParams);
                return jsonStr;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // hide keeps the dialog so the next task can show it again. Only onDestroy
                // dismisses it.
                pDialog.hide();
                // A null result throws here. The catch only logs it, so the user sees no message.
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has("error")) {
                    Toast.makeText(JoinCourseAfterLoginActivity.this, jsonObject.getString("error"),
                            Toast.LENGTH_LONG).show();
                } else {
                    // The info panel is shown before the names are read. Both the course_name and
                    // professor_name keys must be present, or getString throws into the catch.
                    courseInfoLayout.setVisibility(View.VISIBLE);
                    verify.setVisibility(View.GONE);
                    courseName.setText(jsonObject.getString("course_name"));
                    courseCreator.setText(jsonObject.getString("professor_name"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class JoinCourseTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pDialog == null) {
                pDialog = new ProgressDialog(JoinCourseAfterLoginActivity.this);
                pDialog.setCancelable(false);
                pDialog.setMessage("Please wait...");
            }
            pDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                Map<String, String> postDataParams = new HashMap<>();
                postDataParams.put("apiKey", userInfo.getApiKey());
                postDataParams.put("course_code", etFirstName.getText().toString());

                String url = getString(R.string.API_ENDPOINT) + "open_app/joincourse";

                String jsonStr = WeltebexServiceHandler.execute(JoinCourseAfterLoginActivity.this,
                        url, WeltebexServiceHandler.POST, postDataParams);
                return jsonStr;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                pDialog.hide();

                // A null reply only hides the dialog and leaves the screen as it was.
                if (result != null) {
                    JSONObject jsonObject = new JSONObject(result);
                    // A status key means success. Its text is shown and the screen closes.
                    if (jsonObject.has("status")) {
                        Toast.makeText(JoinCourseAfterLoginActivity.this, jsonObject.getString("status"),
                                Toast.LENGTH_LONG).show();
                        JoinCourseAfterLoginActivity.this.finish();
                    } else {
                        Toast.makeText(JoinCourseAfterLoginActivity.this, jsonObject.getString("error"),
                                Toast.LENGTH_LONG).show();
                        // An error whose text contains the substring author switches to the
                        // request-access panel. Any other error closes the screen.
                        if (jsonObject.getString("error").contains("author")) {
                            courseInfoLayout.setVisibility(View.GONE);
                            verify.setVisibility(View.GONE);
                            requestAccessLayout.setVisibility(View.VISIBLE);
                        } else {
                            JoinCourseAfterLoginActivity.this.finish();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class RequestAccessTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pDialog == null) {
                pDialog = new ProgressDialog(JoinCourseAfterLoginActivity.this);
                pDialog.setCancelable(false);
                pDialog.setMessage("Please wait...");
            }
            pDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                Map<String, String> postDataParams = new HashMap<>();
                postDataParams.put("apiKey", userInfo.getApiKey());
                postDataParams.put("course_code", etFirstName.getText().toString());

                String url = getString(R.string.API_ENDPOINT) + "open_app/course/requestaccess";

                String jsonStr = WeltebexServiceHandler.execute(JoinCourseAfterLoginActivity.this,
                        url, WeltebexServiceHandler.POST, postDataParams);
                return jsonStr;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                pDialog.hide();
                if (result != null) {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("status")) {
                        Toast.makeText(JoinCourseAfterLoginActivity.this,
                                jsonObject.getString("status"), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(JoinCourseAfterLoginActivity.this,
                                jsonObject.getString("error"), Toast.LENGTH_LONG).show();
                    }
                    // The screen closes after both a status reply and an error reply. It stays
                    // open only when the reply is null or parsing throws.
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog and drops the reference as the activity goes away, so no dialog stays
        // tied to a destroyed window.
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }
}
