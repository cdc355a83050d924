/*
 * Collects a student's education level, academic year, institute, registration number and optional
 * website, then submits them to the server. onCreate fills the year spinner from a resource array
 * and starts GetTeachingLevels, which fetches the education levels and fills the other spinner.
 * continueClick validates the form and runs SetUpTeacherAccount, which posts it to the student
 * setup endpoint. On success, sign-up is saved and HomeActivity opens in a fresh task. Both tasks
 * read the apiKey loaded in onCreate and show a non-cancellable progress dialog.
 */
package org.weltebex.weltebex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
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
import org.weltebex.models.TeachingLevelResponse;
import org.weltebex.models.UserInfo;
import org.weltebex.util.WeltebexUtils;
import org.json.JSONObject;

public class SetUpAccountForStudent extends WeltebexActivity {

    String apiKey;
    UserInfo userInfo;
    String years[];
    Spinner educationSpinner, academicSpinner;
    EditText etWebsiteUrl, etInstName, regnNo;
    TeachingLevelAdapter teachingAdapter;
    /**
     * Server levels with a "-Select-" entry inserted at index 0, so spinner positions index the
     * list directly; it stays null until GetTeachingLevels parses a response.
     */
    List<TeachingLevelResponse> teachingLevels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_account_student);
        getSupportActionBar().setTitle(getString(R.string.setup_account));

        bindViews();
        userInfo = UserInfo.getInstance(this);
        apiKey = userInfo.getApiKey();

        years = getResources().getStringArray(R.array.academic_years);
        ArrayList<String> academicyears = new ArrayList<>();
        // The placeholder at position 0 is what continueClick rejects; with three years in the
        // resource, positions 1 to 3 are the real years.
        academicyears.add("-Select-");
        for (String s : years) {
            academicyears.add(s);
        }
        AcademicSpinnerAdapter dataAdapter = new AcademicSpinnerAdapter(this, R.layout.spinner_item_selected, academicyears);
        dataAdapter.setDropDownViewResource(R.layout.spinner_item);

        academicSpinner.setAdapter(dataAdapter);

        new GetTeachingLevels().execute();

    }

    private void bindViews() {
        educationSpinner = (Spinner) findViewById(R.id.education_spinner);
        academicSpinner = (Spinner) findViewById(R.id.academic_spinner);
        etInstName = (EditText) findViewById(R.id.et_inst_name);
        etWebsiteUrl = (EditText) findViewById(R.id.et_website_url);
        regnNo = (EditText) findViewById(R.id.regn_no);
    }

    public void continueClick(View view) {

        // "<= 0" also catches -1, the position reported when the spinner has no adapter because
        // the levels never loaded.
        if (educationSpinner.getSelectedItemPosition() <= 0) {
            Toast.makeText(this, "Please select the education level", Toast.LENGTH_LONG).show();
        } else if (academicSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(this, "Please select an academic year", Toast.LENGTH_LONG).show();
        } else if (etInstName.getText().toString().isEmpty()) {
            etInstName.requestFocus();
            Toast.makeText(this, "Please enter the institute name", Toast.LENGTH_LONG).show();
        } else if (!etWebsiteUrl.getText().toString().isEmpty() && !WeltebexUtils.isValidUrl(etWebsiteUrl.getText().toString())) {
            etWebsiteUrl.requestFocus();
            Toast.makeText(this, "Please enter a valid website URL", Toast.LENGTH_LONG).show();
        } else {
            // Submits the student form to the student setup endpoint.
            new SetUpTeacherAccount().execute();
        }

    }

    public void sendToFeed() {
        UserInfo.getInstance(this).saveSignUp(this, true);
        Intent feed = new Intent(this, HomeActivity.class);
        // NEW_TASK with CLEAR_TASK discards the back stack, so Back from the feed cannot return to
        // this form.
        feed.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        feed.putExtra("newUpdateSplashScreenShown", true);
        startActivity(feed);
    }

    class SetUpTeacherAccount extends AsyncTask<Void, Void, String> {

        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task instance owns its dialog field, so every execution creates and shows a new
            // one.
            if (pDialog == null) {
                pDialog = new ProgressDialog(SetUpAccountForStudent.this);
                pDialog.setCancelable(false);
                pDialog.setMessage("Please wait...");
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {

            try {

                Map<String, String> params1 = new HashMap<String, String>();
                params1.put("apiKey", apiKey);
                // The spinner position maps straight to a list index because both hold the
                // placeholder at 0, and continueClick has already required a position above 0.
                params1.put("education_level_name", teachingLevels.get(educationSpinner.getSelectedItemPosition()).getName());
                params1.put("regn", regnNo.getText().toString());
                params1.put("inst_name", etInstName.getText().toString());
                // The academic term sent is the selected year's display string.
                params1.put("academic_term", (String) academicSpinner.getSelectedItem());
                params1.put("website", etWebsiteUrl.getText().toString());

                // Making a request to url and getting response
                String url = getString(R.string.API_ENDPOINT) + "open_app/student/" + "setupuraccount";
                // Returns the raw response, or null after any exception; a null result makes the
                // JSONObject constructor in onPostExecute throw, which ends in the generic failure
                // toast.
                String jsonStr = WeltebexServiceHandler.execute(SetUpAccountForStudent.this, url, WeltebexServiceHandler.POST, params1);

                return jsonStr;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                pDialog.dismiss();
                JSONObject jsonObj = new JSONObject(result);
                // Any "error" key counts as failure and its text is shown; otherwise the "status"
                // text is shown and the feed opens.
                if (jsonObj.has("error")) {
                    Toast.makeText(SetUpAccountForStudent.this, jsonObj.getString("error"), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(SetUpAccountForStudent.this, jsonObj.getString("status").toString(), Toast.LENGTH_LONG).show();
                    sendToFeed();
                }
            } catch (Exception e) {

                e.printStackTrace();
                Toast.makeText(SetUpAccountForStudent.this, "Unable to set up the account. Please try again.", Toast.LENGTH_LONG).show();

            }
        }
    }

    class GetTeachingLevels extends AsyncTask<Void, Void, String> {

        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pDialog == null) {
                pDialog = new ProgressDialog(SetUpAccountForStudent.this);
                pDialog.setCancelable(false);
                pDialog.setMessage("Please wait...");
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {

            try {

                Map<String, String> params1 = new HashMap<String, String>();
                params1.put("apiKey", apiKey);

                // Making a request to url and getting response
                String url = getString(R.string.API_ENDPOINT) + "open_app/" + "teachinglevels";
                // A GET carrying only the api key.
                String jsonStr = WeltebexServiceHandler.execute(SetUpAccountForStudent.this, url, WeltebexServiceHandler.GET, params1);

                return jsonStr;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                pDialog.dismiss();
                // A response counts as an error only if it starts with "{" and contains "error"
                // anywhere; anything else is parsed as a JSON array of levels. A null result
                // throws here and is reported by the catch.
                if (result.startsWith("{") && result.contains("error")) {
                    JSONObject jsonObject2 = new JSONObject(result);
                    Toast.makeText(SetUpAccountForStudent.this, jsonObject2.getString("error"), Toast.LENGTH_LONG).show();
                } else {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<TeachingLevelResponse>>() {
                    }.getType();
                    teachingLevels = gson.fromJson(result, listType);
                    TeachingLevelResponse t = new TeachingLevelResponse();
                    t.setSelected(true);
                    t.setName("-Select-");
                    // Inserting the placeholder at index 0 keeps spinner positions aligned with
                    // continueClick's position-0 check and with the list lookup in
                    // SetUpTeacherAccount.
                    teachingLevels.add(0, t);
                    if (!CollectionUtils.isEmpty(teachingLevels)) {
                        teachingAdapter = new TeachingLevelAdapter(SetUpAccountForStudent.this, R.layout.spinner_item_selected, teachingLevels);
                        teachingAdapter.setDropDownViewResource(R.layout.spinner_item);
                        educationSpinner.setAdapter(teachingAdapter);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(SetUpAccountForStudent.this, "Unable to load education levels. Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
