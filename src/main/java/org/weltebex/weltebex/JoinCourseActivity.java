/*
 * Collects a student's sign-up details, checks them on the main thread and posts them to the
 * server from a background task. onCreate binds the views, fills the country spinner and wires up
 * the password toggle and the two underlined links. onSignUpClick runs the field checks in a fixed
 * order and starts FreeSignUpStudent only when every check passes. That task reads the form fields
 * and the apiKey field and posts them to the URL built from signUpPath. Its onPostExecute turns
 * the JSON reply into a toast and, on success, opens the email authentication screen with the
 * entered email.
 */
package org.weltebex.weltebex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.weltebex.adapter.CountriesAdapter;
import org.weltebex.models.Country;
import org.weltebex.models.SignUpResponse;
import org.weltebex.models.UserInfo;
import org.weltebex.util.AppConstants;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.Countries;
import org.weltebex.util.UIUtils;
import org.weltebex.view.WeltebexTextView;
import org.json.JSONObject;

/**
 * showDailog, which termsAndConditionsClick calls, is not declared here and so comes from a
 * superclass.
 */
public class JoinCourseActivity extends WeltebexActivity {

    LinearLayout courseLayout;
    EditText etFirstName, etLastName, etEmail, etPassword, etMobileNum, etCourseCode;
    WeltebexTextView btnSignUp;
    /**
     * The spinner listener sets dialCode to the selected country's dial code. apiKey is read once
     * in onCreate and later sent as the apiKey request field.
     */
    String dialCode, apiKey;
    Spinner countrySpinner;
    TextView termsConditions, noCourseCode;
    CheckBox showPwd;
    View viewDivider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.teacher_create_account);
        getSupportActionBar().setTitle(getString(R.string.join_course));
        // bindViews must run before any view field is used below, or those fields are still null.
        bindViews();

        // The key is copied once at creation, so a later change in UserInfo does not reach this
        // screen.
        apiKey = UserInfo.getInstance(this).getApiKey();
        // The course-code section is made visible so the user can fill in join_code.
        courseLayout.setVisibility(View.VISIBLE);
        CountriesAdapter countriesAdapter = new CountriesAdapter(JoinCourseActivity.this,
                R.layout.item_country, Countries.COUNTRIES);

        // The keyboard is hidden before the dropdown opens. Returning false leaves the touch
        // unconsumed, so the spinner still handles it and opens.
        countrySpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UIUtils.hideSoftKeyboard(JoinCourseActivity.this);
                return false;
            }
        });
        countrySpinner.setAdapter(countriesAdapter);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same adapter built from Countries.COUNTRIES, so the
                // item always matches the visible row.
                Country country = countriesAdapter.getItem(position);
                dialCode = country.getDialCode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no selection, the code falls back to the first country in the list.
                Country country = countriesAdapter.getItem(0);
                dialCode = country.getDialCode();
            }
        });
        showPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // A null transformation shows the password as plain text. Unchecking the box
                    // puts a new masking transformation back.
                    etPassword.setTransformationMethod(null);
                } else {
                    etPassword.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });
        String strTerms = getString(R.string.weltebex_terms);
        termsConditions.setPaintFlags(TextPaint.UNDERLINE_TEXT_FLAG);
        // The span covers the whole string, from 0 to its length, so the entire label is one link.
        UIUtils.createHyperlinkTextView(termsConditions, strTerms, 0, strTerms.length());
        String strNOCourse = getString(R.string.no_course_code);
        noCourseCode.setPaintFlags(TextPaint.UNDERLINE_TEXT_FLAG);
        UIUtils.createHyperlinkTextView(noCourseCode, strNOCourse, 0, strNOCourse.length());
    }

    /** Where the form is posted: student sign-up here. */
    protected String signUpPath() {
        // Because this method is protected, a subclass can override it to send the same form to
        // another path. doInBackground appends its result to API_ENDPOINT.
        return AppConstants.STUDENT_SIGN_UP;
    }

    /**
     * The checks run in order and stop at the first failure, marking that field with an error and
     * focusing it. For example, a one-letter first name fails the second branch, and a
     * seven-character password fails the length check before the pattern check is reached. Mobile
     * number and course code are not checked.
     */
    public void onSignUpClick(View view) {

            if (etFirstName.getText().toString().isEmpty()) {
                etFirstName.setError("Please enter a valid first name");
                etFirstName.requestFocus();
            } else if (etFirstName.getText().toString().length() < 2) {
                etFirstName.setError("First Name must be more than 2 characters");
                etFirstName.requestFocus();
            } else if (etLastName.getText().toString().isEmpty()) {
                etLastName.setError("Please enter a valid last name");
                etLastName.requestFocus();
            } else if (etLastName.getText().toString().length() < 2) {
                etLastName.setError("Last Name must be more than 2 characters");
                etLastName.requestFocus();
            } else if (!WeltebexUtils.isValidEmail(etEmail.getText().toString())) {
                etEmail.setError("Please enter a valid email address");
                etEmail.requestFocus();
            } else if (etPassword.getText().toString().length() < 8) {
                etPassword.setError("Please follow the instructions while entering the password");
                etPassword.requestFocus();
            } else if (!WeltebexUtils.isValidPassword(etPassword.getText().toString())) {
                etPassword.setError("Password must contain at least one upper case, one lower case alphabets, one number and a special character");
                etPassword.requestFocus();
            } else {
                // A new task is created on each click because an AsyncTask instance can execute
                // only once.
                new FreeSignUpStudent().execute();
            }


    }

    /**
     * Each cast must match the widget type in the layout, or findViewById's result throws
     * ClassCastException here.
     */
    private void bindViews() {
        courseLayout = (LinearLayout) findViewById(R.id.course_layout);
        etCourseCode = (EditText) findViewById(R.id.et_course_code);
        etFirstName = (EditText) findViewById(R.id.et_first_name);
        etLastName = (EditText) findViewById(R.id.et_last_name);
        etMobileNum = (EditText) findViewById(R.id.et_mobile_num);
        viewDivider = findViewById(R.id.view_divider);
        countrySpinner = (Spinner) findViewById(R.id.country_spinner);
        etEmail = (EditText) findViewById(R.id.et_email);
        etPassword = (EditText) findViewById(R.id.et_password);
        btnSignUp = (WeltebexTextView) findViewById(R.id.btn_sign_up);
        showPwd = (CheckBox) findViewById(R.id.show_pwd);
        termsConditions = (TextView) findViewById(R.id.terms_and_conditions);
        noCourseCode = (TextView) findViewById(R.id.no_course_code);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void termsAndConditionsClick(View v) {
        // Shows the bundled HTML asset in the dialog, using the terms_conditions string as its
        // title.
        showDailog(getResources().getString(R.string.terms_conditions), "file:///android_asset/html/weltebex_terms.html");
    }

    public void noCourseCodeClick(View view) {
        startActivity(new Intent(this, InvalidCourseCodeActivity.class));
    }

    /**
     * As an inner class, the task reads the activity's fields directly and holds a reference to
     * the activity while it runs.
     */
    class FreeSignUpStudent extends AsyncTask<Void, Void, String> {
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // pDialog belongs to this task instance, so it is always null here. Each run creates
            // and shows its own non-cancelable dialog.
            if (pDialog == null) {
                pDialog = new ProgressDialog(JoinCourseActivity.this);
                pDialog.setCancelable(false);
                pDialog.setMessage("Please wait...");
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {

            try {
                // The keys are the server's field names, and the values are the raw field text
                // with no trimming.
                Map<String, String> postDataParams = new HashMap<>();
                postDataParams.put("apiKey", apiKey);
                postDataParams.put("first_name", etFirstName.getText().toString());
                postDataParams.put("last_name", etLastName.getText().toString());
                postDataParams.put("email", etEmail.getText().toString());
                postDataParams.put("password", etPassword.getText().toString());
                postDataParams.put("mobilenumber", etMobileNum.getText().toString());
                postDataParams.put("join_code", etCourseCode.getText().toString());

                // The URL is the API_ENDPOINT string resource followed by signUpPath, which by
                // default is AppConstants.STUDENT_SIGN_UP.
                String url = getString(R.string.API_ENDPOINT) + signUpPath();

                String jsonStr = WeltebexServiceHandler.execute(JoinCourseActivity.this,
                        url, WeltebexServiceHandler.POST, postDataParams);
                return jsonStr;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any exception yields null. onPostExecute then fails on parsing and shows the generic
            // failure toast.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The dialog is dismissed before the response is examined, so it closes even when
                // parsing throws. A null result throws at the next line and is reported by the
                // catch.
                pDialog.dismiss();
                JSONObject json = new JSONObject(result);
                // Only JSON objects with an "error" key take the error path, and the message is
                // read from that key.
                if (json.has("error")) {
                    Toast.makeText(JoinCourseActivity.this, json.getString("error"), Toast.LENGTH_LONG)
                            .show();
                } else {
                    Gson gson = new Gson();
                    SignUpResponse response = gson.fromJson(result, SignUpResponse.class);
                    // The status string must parse as an integer, or the catch reports it. 0
                    // means failure and 1 means success; any other value shows nothing.
                    int status = Integer.parseInt(response.getStatus());
                    switch (status) {
                        case 0:
                            Log.e("CREATE_STUDENT", response.getMessage());
                            // The logged text is the message field, while the user sees the error
                            // field.
                            Toast.makeText(JoinCourseActivity.this, response.getError(),
                                    Toast.LENGTH_LONG).show();
                            break;
                        case 1:
                            Toast.makeText(JoinCourseActivity.this, "Successfully created the account. " +
                                    "Kindly login to continue.", Toast.LENGTH_LONG).show();
                            // The entered email is passed on to the verification screen. This
                            // activity is not finished, so it stays on the back stack.
                            Intent emailAuth = new Intent(JoinCourseActivity.this,
                                    EmailAuthenticationActivity.class);
                            emailAuth.putExtra("email", etEmail.getText().toString());
                            startActivity(emailAuth);
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // This one toast covers a null reply, JSON that does not parse, a missing or
                // non-numeric status and any other exception above.
                Toast.makeText(JoinCourseActivity.this, "Sign-up failed. Please try again.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }


}
