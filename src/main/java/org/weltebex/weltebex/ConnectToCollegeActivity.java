/*
 * Collects a student's name, email, college, phone and registration number, posts them to the
 * contact/connect endpoint, and then lets the user set a password. Three scroll views share one
 * screen. The data form shows first, and the SubmitInfo response swaps it for either a thank-you
 * panel, when the server returns a null user, or a proceed panel. On the success path the returned
 * user record is saved and the response token is kept in a field. createPassword later hands that
 * token to UpdatePassword, so it relies on a successful SubmitInfo having run first. A successful
 * password update opens the home screen as a fresh task.
 */
package org.weltebex.weltebex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.weltebex.models.UserInfo;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.util.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectToCollegeActivity extends WeltebexActivity {
    private EditText name;
    private EditText email;
    private EditText collegeName;
    private EditText phone;
    private EditText regnNumber;
    private EditText password;
    private EditText confirmPassword;
    private TextView connectbtn;
    /**
     * Shared by both background tasks. Each onPreExecute creates a new non-cancelable dialog here,
     * and each onPostExecute dismisses whichever dialog the field holds at that moment.
     */
    private ProgressDialog progressDialog;
    private ScrollView dataForm;
    /**
     * The thank-you and proceed panels replace dataForm after a submission; which one appears
     * depends on whether the server returned a user record.
     */
    private ScrollView thankyouMessage;
    private ScrollView proceedMessage;
    private TextView proceedMessage1;
    /**
     * pwMsg reports password-step errors and msg reports form and submission errors; connect and
     * createPassword hide their own message view before checking again.
     */
    private TextView pwMsg;
    private TextView msg;
    public static final String SCREEN_NAME= "connect_to_college";
    /**
     * Set only from the token key of a successful connect response, so it is null until then; it
     * is passed unchanged to UpdatePassword.
     */
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_to_college);

        dataForm = (ScrollView) findViewById(R.id.data_form);
        thankyouMessage = (ScrollView) findViewById(R.id.thank_you);
        proceedMessage = (ScrollView) findViewById(R.id.proceed_to_home);
        name = (EditText) findViewById(R.id.name);
        email = (EditText) findViewById(R.id.email);
        collegeName = (EditText) findViewById(R.id.college);
        phone = (EditText) findViewById(R.id.phone);
        regnNumber = (EditText) findViewById(R.id.regn_number);
        password = (EditText) findViewById(R.id.password);
        confirmPassword = (EditText) findViewById(R.id.confirm_password);
        proceedMessage1 = (TextView) findViewById(R.id.proceed_msg1);
        pwMsg = (TextView) findViewById(R.id.pw_msg);
        msg = (TextView) findViewById(R.id.msg);

        connectbtn = (TextView) findViewById(R.id.connectbtn);
        regnNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // TYPE_NULL is 0, the action id an Enter key reports. Requiring a null event or
                // ACTION_DOWN keeps a key press that also reports ACTION_UP from submitting twice,
                // while Go submits exactly like the connect button.
                if ((actionId == EditorInfo.IME_ACTION_GO) || (actionId == EditorInfo.TYPE_NULL
                        && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))) {
                    connect();
                }
                // Returning true consumes every editor action, including ones that do not submit,
                // so the keyboard's default handling never runs for this field.
                return true;
            }
        });

        connectbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connect();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sends a screen view every time the activity becomes visible, not only on first creation.
        GoogleAnalyticsHelper.sendView((WeltebexApplication)getApplication(), SCREEN_NAME);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
        // Every close, including one through finish(View), plays the slide-out-bottom animation.
        overridePendingTransition(R.anim.abc_slide_out_bottom, R.anim.abc_slide_out_bottom);
    }

    /**
     * Takes a View so it can serve as a click handler; the view argument is ignored.
     */
    public void finish(View v) {
        finish();
    }

    /**
     * Name, college and registration number are checked for non-empty text, email through
     * validateEmail, and phone is not checked. Failures are collected rather than stopping early,
     * so an empty name plus a bad email shows two lines, and msg is shown only when at least one
     * check fails.
     */
    private boolean validateData() {
        StringBuilder sb = new StringBuilder();
        boolean validInputs = true;

        if (StringUtil.isEmpty(name.getText().toString())) {
            sb.append("* Name is required\n");
            validInputs = false;
        }
        if (!(WeltebexUtils.validateEmail(email.getText().toString()))) {
            sb.append("* Please enter valid email\n");
            validInputs = false;
        }
        if (StringUtil.isEmpty(collegeName.getText().toString())) {
            sb.append("* College Name is required\n");
            validInputs = false;
        }
        if(StringUtil.isEmpty(regnNumber.getText().toString())) {
            sb.append("* Registration (or Hall Ticket) Number is required\n");
            validInputs = false;
        }

        if (!validInputs) {
            msg.setText(sb.toString());
            msg.setVisibility(View.VISIBLE);
        }

        return validInputs;
    }

    /**
     * Clears the previous error first so that a passing retry leaves no stale message; a
     * SubmitInfo task starts only when validateData returns true.
     */
    public void connect() {
        msg.setVisibility(View.GONE);
        msg.setText("");

        if( validateData() ) {
                new SubmitInfo().execute();
        }
    }

    /**
     * Checks run in order and stop at the first failure, so only one message shows: missing
     * password, missing confirmation, mismatch, then the validatePassword rule. Both values are
     * trimmed first, so surrounding spaces never cause a mismatch and are not seen by
     * validatePassword.
     */
    public void createPassword(View view) {
        pwMsg.setVisibility(View.GONE);
        String pw = password.getText().toString().trim();
        String cpw = confirmPassword.getText().toString().trim();

        if(StringUtil.isEmpty(pw)) {
            pwMsg.setText("* Password is required");
            pwMsg.setVisibility(View.VISIBLE);
            return;
        }

        if(StringUtil.isEmpty(cpw)) {
            pwMsg.setText("* Confirm Password is required");
            pwMsg.setVisibility(View.VISIBLE);
            return;
        }
        if(!pw.equals(cpw)) {
            pwMsg.setText("* Passwords do not match");
            pwMsg.setVisibility(View.VISIBLE);
            return;
        }
        if(!WeltebexUtils.validatePassword(pw)) {
            pwMsg.setText("* Passwords must be a minimum of 8 characters containing at lease one number. ");
            pwMsg.setVisibility(View.VISIBLE);
            return;
        }

        // The token comes from the earlier connect response, and the password sent is the trimmed
        // value.
        new UpdatePassword(token, pw).execute();
    }

    public void sendToFeed(){
        Intent homeActivityIntent = new Intent(this, HomeActivity.class);
        // NEW_TASK together with CLEAR_TASK removes this activity and everything beneath it, so
        // back from the home screen cannot return here.
        homeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // HomeActivity receives both login and autologin set to true.
        homeActivityIntent.putExtra("login", true);
        homeActivityIntent.putExtra("autologin", true);
        startActivity(homeActivityIntent);
    }

    /**
     * Posts the form off the main thread. The field values are copied in onPreExecute, on the UI
     * thread, so doInBackground never reads the views.
     */
    private class SubmitInfo extends AsyncTask<Void, Void, String> {

        /**
         * Set when the request throws; onPostExecute checks it before trying to parse the
         * response.
         */
        private Exception exception;
        private String name;
        private String email;
        private String college;
        private String phone;
        private String regnNumber;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Non-cancelable, so the back key cannot dismiss it while the request runs; it stays
            // up until onPostExecute.
            progressDialog = new ProgressDialog(ConnectToCollegeActivity.this);
            progressDialog.setMessage("Submitting Information ...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            // These task fields shadow the activity's EditText fields of the same names, hence the
            // explicit outer-class qualifier.
            name = ConnectToCollegeActivity.this.name.getText().toString();
            email = ConnectToCollegeActivity.this.email.getText().toString();
            college = ConnectToCollegeActivity.this.collegeName.getText().toString();
            phone = ConnectToCollegeActivity.this.phone.getText().toString();
            regnNumber = ConnectToCollegeActivity.this.regnNumber.getText().toString();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("name", name);
                params.put("email", email);
                params.put("college", college);
                params.put("phone", phone);
                params.put("regn", regnNumber);
                // autologin is always sent as the string true alongside the five form values;
                // phone may be empty because validation skips it.
                params.put("autologin", "true");

                // The path has no leading slash, so the API_ENDPOINT resource must end with one;
                // for example, base/ plus contact/connect gives base/contact/connect.
                String url = getResources().getText(R.string.API_ENDPOINT) + "contact/connect";
                return WeltebexServiceHandler.execute(getApplication(), url, WeltebexServiceHandler.POST, params);
            } catch (Exception e) {
                // Any exception from building or sending the request is reported to analytics and
                // turned into a null result flagged by exception.
                GoogleAnalyticsHelper.sendExceptionEvent((WeltebexApplication) getApplication(), SCREEN_NAME, e);
                this.exception = e;
                return null;
            }
        }


        @Override
        protected void onPostExecute(String response) {
            // An exception, a status other than OK, or unparsable JSON shows the generic error on
            // the form. Status OK with a JSON null response shows the thank-you panel, and status
            // OK with a user object saves it and shows the proceed panel. Status OK without a
            // response key changes no panel.
            if(exception != null) {
                msg.setVisibility(View.VISIBLE);
                msg.setText("There was an error processing your request.");
            } else {
                try {
                    JSONObject jsonResp = new JSONObject(response);
                    if(jsonResp.has("status") && jsonResp.getString("status").equals("OK")) {
                        if(jsonResp.has("response")) {
                            String jUserInfo = jsonResp.getString("response");
                            // getString returns the text null for a JSON null value, so this
                            // string comparison is what detects a null response.
                            if(jUserInfo == null || jUserInfo.equals("null")) {
                                GoogleAnalyticsHelper.sendEvent((WeltebexApplication) getApplication(), SCREEN_NAME, "connection_unsuccessful");
                                dataForm.setVisibility(View.GONE);
                                thankyouMessage.setVisibility(View.VISIBLE);
                            } else {
                                // The value is read again as an object; if response holds some
                                // other plain string, this throws JSONException and leads to the
                                // generic error.
                                JSONObject userJson = jsonResp.getJSONObject("response");
                                UserInfo userInfo = UserInfo.getInstance(getApplicationContext());
                                // Saving happens before the message below, which reads the
                                // institution name from the same UserInfo instance.
                                userInfo.save(getApplicationContext(), userJson);
                                // Without a token key the field keeps its previous value, which is
                                // null on a first submission.
                                if(jsonResp.has("token")) {
                                    token = jsonResp.getString("token");
                                }
                                dataForm.setVisibility(View.GONE);
                                // The resource is a format string that receives the institution
                                // name as its argument.
                                proceedMessage1.setText(String.format(getResources().getString(R.string.connect_to_college_proceed_msg), userInfo.getInstitutionName()));
                                proceedMessage.setVisibility(View.VISIBLE);
                                GoogleAnalyticsHelper.sendEvent((WeltebexApplication) getApplication(), SCREEN_NAME, "connection_successful");
                            }
                        }
                    } else {
                        msg.setVisibility(View.VISIBLE);
                        msg.setText("There was an error processing your request.");
                    }
                } catch (JSONException e) {
                    msg.setVisibility(View.VISIBLE);
                    msg.setText("There was an error processing your request.");
                }
            }
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(thankyouMessage.getWindowToken(), 0);
            // The keyboard is hidden and the dialog dismissed on every outcome, so the form can be
            // corrected and resubmitted after an error.
            progressDialog.dismiss();

        }

    }

    /**
     * Sends the new password with the token from the connect step to user/password/reset. The
     * response body is not read, so any reply that raises no exception leads to the home screen.
     */
    private class UpdatePassword extends AsyncTask<Void, Void, String> {
        private Exception exception;
        private String password;
        private String token;

        /**
         * Both values are captured at construction on the UI thread, so the background thread
         * never touches the views.
         */
        public UpdatePassword(String token, String password) {
            super();
            this.token = token;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ConnectToCollegeActivity.this);
            progressDialog.setMessage("Updating Password ...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                Map<String, String> updateParams = new HashMap<String, String>();
                updateParams.put("password", password);
                updateParams.put("token", token);
                String url = getResources().getText(R.string.API_ENDPOINT) + "user/password/reset";
                return WeltebexServiceHandler.execute(getApplication(), url, WeltebexServiceHandler.POST, updateParams);
            } catch (Exception e) {
                GoogleAnalyticsHelper.sendExceptionEvent((WeltebexApplication) getApplication(), SCREEN_NAME, e);
                exception = e;
            }

            // Reached only after a caught exception, which onPostExecute reports through the
            // exception field.
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            // On failure the user stays on the proceed panel and can try again. On success the
            // analytics event is sent before navigating home.
            if(exception != null) {
                pwMsg.setVisibility(View.VISIBLE);
                pwMsg.setText("There was an error updating your password. Please try again.");
            } else {
                GoogleAnalyticsHelper.sendEvent((WeltebexApplication) getApplication(), SCREEN_NAME, "password_update");
                sendToFeed();
            }
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(proceedMessage.getWindowToken(), 0);
            progressDialog.dismiss();
        }
    }
}
