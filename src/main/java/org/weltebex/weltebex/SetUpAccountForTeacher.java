/*
 * Runs the teacher account setup screen: it loads teaching levels into a spinner, fetches
 * disciplines whenever the chosen level changes, and shows disciplines as tappable bubbles in a
 * flow layout. The user can also search the full list in a dialog or post a new discipline. Four
 * AsyncTask subclasses make the network calls through WeltebexServiceHandler and update the
 * activity's fields on the main thread. The fields disciplineLevels, teachingLevels and idList are
 * shared by the tasks, the bubble handlers and the continue button, and the spinner position
 * doubles as an index into teachingLevels. Submitting validates the form, posts the setup, then
 * opens HomeActivity.
 */
package org.weltebex.weltebex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.weltebex.adapter.ListAdapter;
import org.weltebex.adapter.TeachingLevelAdapter;
import org.weltebex.custom.FlowLayout;
import org.weltebex.models.TeachingLevelResponse;
import org.weltebex.models.UserInfo;
import org.weltebex.util.WeltebexUtils;
import org.json.JSONObject;

public class SetUpAccountForTeacher extends WeltebexActivity {
    Spinner teachingSpinner;
    EditText etInstName, etWebsiteUrl;
    FlowLayout disciplineLayout;
    /**
     * Full discipline list for the current teaching level, replaced on each level change or when
     * the search dialog is confirmed; the selected flags of its elements are the source of the ids
     * sent on continue.
     */
    List<TeachingLevelResponse> disciplineLevels;
    /**
     * Server teaching levels with a '-Select-' placeholder at index 0, so list indices match
     * spinner positions.
     */
    List<TeachingLevelResponse> teachingLevels;
    TeachingLevelAdapter teachingAdapter;
    String apiKey;
    UserInfo userInfo;
    /**
     * Last spinner position that triggered a discipline fetch; starting at 0 keeps the spinner's
     * first callback, for the placeholder, from fetching.
     */
    int teachSpinnerPos = 0;
    LayoutInflater mInflater;
    /**
     * Joined ids of the selected disciplines, sent as course_discipline_ids; createFlowBubbles
     * resets it to an empty string and continueClick rebuilds it.
     */
    String idList = null;
    /**
     * One progress dialog shared by all four tasks, created by whichever task starts first.
     */
    ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_account_teacher);
        bindViews();
        getSupportActionBar().setTitle(getString(R.string.setup_account));
        userInfo = UserInfo.getInstance(this);
        apiKey = userInfo.getApiKey();
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The spinner stays empty until GetTeachingLevels sets its adapter, so no level can be
        // chosen before this load finishes.
        new GetTeachingLevels().execute();
        teachingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a change of position fetches disciplines; a callback for the position
                // already fetched, including the initial position 0, does nothing.
                if (teachSpinnerPos != position) {
                    new GetDisciplinesForTeachingLevel().execute();
                    teachSpinnerPos = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void bindViews() {
        teachingSpinner = (Spinner) findViewById(R.id.teaching_spinner);
        etInstName = (EditText) findViewById(R.id.et_inst_name);
        etWebsiteUrl = (EditText) findViewById(R.id.et_website_url);
        disciplineLayout = (FlowLayout) findViewById(R.id.discipline_layout);
    }

    /**
     * Handler for the continue button. It collects the ids of selected disciplines, then checks
     * the form in a fixed order and reports only the first failure: placeholder level, empty
     * institute name, a website that is present but invalid, then no discipline. The website is
     * optional; only a non-empty value goes through isValidUrl.
     */
    public void continueClick(View view) {
        List<String> ids = new ArrayList<>();
        if (this.disciplineLevels != null && disciplineLevels.size() > 0) {
            for (TeachingLevelResponse resp : disciplineLevels) {
                if (resp.isSelected()) {
                    ids.add(resp.getId());
                }
            }
        }
        // idList is overwritten only when something is selected; with nothing selected, the
        // discipline check below stops the submit.
        if (ids.size() > 0) {
            this.idList = WeltebexUtils.convertListToString(ids);
        }
        // check validation
        if (teachingSpinner.getSelectedItemPosition() == 0) {
            // Position 0 is the '-Select-' placeholder that GetTeachingLevels inserts.
            Toast.makeText(this, "Please select a teaching level", Toast.LENGTH_LONG).show();
        } else if (this.etInstName.getText().toString().isEmpty()) {
            this.etInstName.requestFocus();
            Toast.makeText(this, "Please enter the institute name", Toast.LENGTH_LONG).show();
        } else if (!this.etWebsiteUrl.getText().toString().isEmpty()
                && !WeltebexUtils.isValidUrl(this.etWebsiteUrl.getText().toString())) {
            this.etWebsiteUrl.requestFocus();
            Toast.makeText(this, "Please enter a valid website URL", Toast.LENGTH_LONG).show();
        } else if (ids.size() <= 0) {
            Toast.makeText(this, "Please select at least one discipline.", Toast.LENGTH_LONG).show();
        } else {
            new SetUpTeacherAccount().execute();
        }
    }

    /**
     * Opens a full-screen dialog listing all disciplines of the current level, with a search box
     * that filters the list as text changes. If no disciplines are loaded, it asks for a teaching
     * level instead, because disciplines only arrive after a level is chosen.
     */
    public void onAdvanceSearchClick(View view) {
        if (this.disciplineLevels != null && disciplineLevels.size() > 0) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialog_discipline);

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            final ListView listView = (ListView) dialog.findViewById(R.id.list_view);
            SearchView search = (SearchView) dialog.findViewById(R.id.search);
            final Button button = (Button) dialog.findViewById(R.id.ok_disciplines);
            final ListAdapter adapter = new ListAdapter(dialog.getContext(), this.disciplineLevels);
            search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filtering is handed to the adapter's Filter on every keystroke; returning
                    // false leaves the SearchView's default handling in place.
                    adapter.getFilter().filter(newText);
                    return false;
                }
            });
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // The adapter's list replaces disciplineLevels, so selections made in the
                    // dialog become what continueClick reads.
                    disciplineLevels = adapter.getDisciplines();
                    List<TeachingLevelResponse> tempList = new ArrayList<>();
                    for (TeachingLevelResponse resp : disciplineLevels) {
                        if (resp.isSelected()) {
                            tempList.add(resp);
                        }
                    }
                    dialog.dismiss();
                    // Passing false shows every selected discipline rather than only the first
                    // five.
                    createFlowBubbles(tempList, false);
                }
            });
            search.setActivated(true);
            search.setQueryHint("Type your keyword here");
            // Expands the search field and then clears its focus; together with
            // SOFT_INPUT_STATE_HIDDEN above, this opens the dialog with the field ready but the
            // keyboard not requested.
            search.onActionViewExpanded();
            search.setIconified(false);
            search.clearFocus();
            dialog.show();
            // The adapter is attached 200 ms after show(), so the list fills in only after that
            // delay.
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setAdapter(adapter);
                }
            }, 200);
        } else {
            Toast.makeText(this, "Please select a teaching level", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records sign-up as done and opens HomeActivity; the NEW_TASK | CLEAR_TASK flags remove this
     * screen from the back stack.
     */
    public void sendToFeed() {
        UserInfo.getInstance(this).saveSignUp(this, true);
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("newUpdateSplashScreenShown", true);
        startActivity(intent);
    }

    /**
     * Rebuilds the bubble area: it clears the area, adds an 'Add' bubble with tag 0 that opens
     * showAddDisciplineDialog, then adds the discipline bubbles. isRecreate is passed on as
     * addBubbles' loadDefault. An empty list leaves the layout as it was.
     */
    private void createFlowBubbles(final List<TeachingLevelResponse> disciplineLevels, boolean isRecreate) {
        if (!CollectionUtils.isEmpty(disciplineLevels)) {
            disciplineLayout.removeAllViews();
            // Cleared because the visible selection is being redrawn; continueClick recomputes it
            // from disciplineLevels before submitting.
            idList = "";
            View view = mInflater.inflate(R.layout.item_circular_view, disciplineLayout, false);
            TextView tvText = (TextView) view.findViewById(R.id.item_text);
            tvText.setText("Add");
            tvText.setBackground(getResources().getDrawable(R.drawable.rounded_background));
            tvText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_disc, 0, 0, 0);
            tvText.setTag(0);
            tvText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddDisciplineDialog();
                }
            });
            disciplineLayout.addView(view);
            addBubbles(disciplineLevels, isRecreate);
        }
    }

    /**
     * Inflates one bubble per list entry, tagged with index + 1 because tag 0 belongs to the Add
     * bubble. With loadDefault, the leading entries are shown regardless of selection; otherwise
     * only selected entries are shown. Example: after a level change with eight disciplines,
     * GetDisciplinesForTeachingLevel passes five, and all five appear next to Add.
     */
    private void addBubbles(final List<TeachingLevelResponse> disciplineLevelsList, boolean loadDefault) {
        // The count is capped at five only in default mode; for example, a list of 12 gives 5 with
        // loadDefault and 12 without.
        int count = loadDefault ? Math.min(5, disciplineLevelsList.size()) : disciplineLevelsList.size();
        for (int i = 0; i < count; i++) {
            View view = mInflater.inflate(R.layout.item_circular_view, disciplineLayout, false);
            TextView tvText = (TextView) view.findViewById(R.id.item_text);
            TeachingLevelResponse resp = disciplineLevelsList.get(i);
            tvText.setText(resp.getName());
            if (resp.isSelected()) {
                tvText.setBackground(getResources().getDrawable(R.drawable.rounded_background_selected));
            } else {
                tvText.setBackground(getResources().getDrawable(R.drawable.rounded_background));
            }
            tvText.setTag(i + 1);
            tvText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag minus one maps the tapped bubble back to its entry in the list this
                    // bubble was built from.
                    int viewTag = (int) v.getTag();
                    TeachingLevelResponse teachingLevelResponse = disciplineLevelsList.get(viewTag - 1);
                    if (teachingLevelResponse.isSelected()) {
                        teachingLevelResponse.setSelected(false);
                        v.setBackground(getResources().getDrawable(R.drawable.rounded_background));
                    } else {
                        teachingLevelResponse.setSelected(true);
                        v.setBackground(getResources().getDrawable(R.drawable.rounded_background_selected));
                    }
                    // Redraws with loadDefault false, so after any tap only the selected entries
                    // remain; tapping a selected bubble deselects it and it disappears. The
                    // entries are the same objects held in disciplineLevels, so continueClick sees
                    // the changed flag.
                    createFlowBubbles(disciplineLevelsList, false);
                }
            });
            // A child count of 6 means Add plus five bubbles, so default mode never shows more
            // than that.
            if (disciplineLayout.getChildCount() < 6 && loadDefault) {
                disciplineLayout.addView(view);
            } else {
                if (!loadDefault && resp.isSelected()) {
                    disciplineLayout.addView(view);
                }
            }
        }
    }

    /**
     * Bottom-anchored dialog for naming a new discipline. An empty name keeps the dialog open with
     * an error on the field; otherwise the dialog closes and AddDisciplinesForTeachingLevel posts
     * the name for the current level.
     */
    private void showAddDisciplineDialog() {
        final Dialog dialog = new Dialog(this, R.style.AppTheme_FloatingDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_add_discipline);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        final EditText disciplineName = (EditText) dialog.findViewById(R.id.discipline_name);
        Button addDiscipline = (Button) dialog.findViewById(R.id.add_discipline);
        addDiscipline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> disciplineIds = new ArrayList<>();
                if (disciplineLevels != null && disciplineLevels.size() > 0) {
                    for (TeachingLevelResponse resp : disciplineLevels) {
                        if (resp.isSelected()) {
                            disciplineIds.add(resp.getId());
                        }
                    }
                }
                if (disciplineName.getText().toString().isEmpty()) {
                    disciplineName.setError("Write your discipline name or you can go back to set up.");
                } else {
                    dialog.dismiss();
                    new AddDisciplinesForTeachingLevel(disciplineName.getText().toString()).execute();
                }
            }
        });

        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        dialog.show();
    }

    /**
     * Fetches teaching levels with a GET that carries only apiKey, then fills the spinner. Any
     * exception in doInBackground yields null, which makes onPostExecute throw and show the
     * load-failure toast.
     */
    class GetTeachingLevels extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the first task to run creates the shared dialog; the setup task also shows it
            // again when it already exists. Every task's onPostExecute hides it.
            if (pDialog == null) {
                pDialog = new ProgressDialog(SetUpAccountForTeacher.this);
                pDialog.setCancelable(false);
                pDialog.setMessage("Please wait...");
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... arg1) {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("apiKey", apiKey);
                String url = getString(R.string.API_ENDPOINT) + "open_app/teachinglevels";
                return WeltebexServiceHandler.execute(SetUpAccountForTeacher.this, url, WeltebexServiceHandler.GET, params);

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
                // A JSON object that mentions 'error' is treated as a failure; anything else is
                // parsed as a JSON array of levels.
                if (result.startsWith("{") && result.contains("error")) {
                    JSONObject resultObj = new JSONObject(result);
                    Toast.makeText(SetUpAccountForTeacher.this, resultObj.getString("error"), Toast.LENGTH_LONG).show();
                } else {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<TeachingLevelResponse>>() {
                    }.getType();
                    teachingLevels = gson.fromJson(result, listType);
                    // The placeholder has no id and sits at index 0, which is why continueClick
                    // rejects spinner position 0.
                    TeachingLevelResponse response = new TeachingLevelResponse();
                    response.setSelected(true);
                    response.setName("-Select-");
                    teachingLevels.add(0, response);
                    if (!CollectionUtils.isEmpty(teachingLevels)) {
                        teachingAdapter = new TeachingLevelAdapter(SetUpAccountForTeacher.this,
                                R.layout.spinner_item_selected, teachingLevels);
                        teachingAdapter.setDropDownViewResource(R.layout.spinner_item);
                        teachingSpinner.setAdapter(teachingAdapter);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(SetUpAccountForTeacher.this, "Unable to load teaching levels. Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches disciplines for the level at the spinner's current position, sent as dept, and shows
     * the first five as bubbles. Failures, including a null result, are only printed, and the
     * bubble area keeps its previous content.
     */
    class GetDisciplinesForTeachingLevel extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pDialog == null) {
                pDialog = new ProgressDialog(SetUpAccountForTeacher.this);
                pDialog.setCancelable(false);
                pDialog.setMessage("Please wait...");
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... arg1) {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("dept", teachingLevels.get(teachingSpinner.getSelectedItemPosition()).getId());
                params.put("apiKey", apiKey);
                String url = getString(R.string.API_ENDPOINT) + "open_app/disciplines";
                return WeltebexServiceHandler.execute(SetUpAccountForTeacher.this, url, WeltebexServiceHandler.GET, params);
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
                if (result.startsWith("{") && result.contains("error")) {
                    JSONObject resultObj = new JSONObject(result);
                    Toast.makeText(SetUpAccountForTeacher.this, resultObj.getString("error"), Toast.LENGTH_LONG).show();
                } else {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<TeachingLevelResponse>>() {
                    }.getType();
                    // disciplineLevels keeps the full list for the search dialog and for
                    // continueClick, while only a copy of its first entries goes to the bubbles.
                    disciplineLevels = gson.fromJson(result, listType);
                    List<TeachingLevelResponse> disciplineList = new ArrayList<>();
                    // show at most the first five disciplines
                    for (int i = 0; i < Math.min(5, disciplineLevels.size()); i++) {
                        disciplineList.add(disciplineLevels.get(i));
                    }
                    // true selects default mode, so these bubbles appear whether or not the
                    // disciplines are selected.
                    createFlowBubbles(disciplineList, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a discipline name typed by the user for the current teaching level. On success, the
     * returned object is marked selected, put at the front of disciplineLevels, and all selected
     * disciplines are redrawn, so the new one shows as a bubble at once.
     */
    class AddDisciplinesForTeachingLevel extends AsyncTask<Void, Void, String> {
        /**
         * Discipline name from the dialog, sent as the name parameter.
         */
        String disctext;

        public AddDisciplinesForTeachingLevel(String disctext) {
            this.disctext = disctext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pDialog == null) {
                pDialog = new ProgressDialog(SetUpAccountForTeacher.this);
                pDialog.setCancelable(false);
                pDialog.setMessage("Please wait...");
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... arg1) {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("teaching_level_id", teachingLevels.get(teachingSpinner.getSelectedItemPosition()).getId());
                params.put("apiKey", apiKey);
                params.put("name", disctext);
                String url = getString(R.string.API_ENDPOINT) + "open_app/adddiscipline";

                return WeltebexServiceHandler.execute(SetUpAccountForTeacher.this, url, WeltebexServiceHandler.POST, params);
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
                // The response is parsed as a JSON object; an error key shows the server message,
                // and a parse failure is only printed.
                JSONObject resultObj = new JSONObject(result);
                if (resultObj.has("error")) {
                    Toast.makeText(SetUpAccountForTeacher.this, resultObj.getString("error"), Toast.LENGTH_LONG).show();
                } else {
                    Gson gson = new Gson();
                    Type listType = TeachingLevelResponse.class;
                    TeachingLevelResponse respObj = gson.fromJson(result, listType);
                    respObj.setSelected(true);
                    // Inserting at the front shifts every index, which the bubbles tolerate
                    // because they are rebuilt from this list right after, with fresh tags.
                    disciplineLevels.add(0, respObj);
                    createFlowBubbles(disciplineLevels, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Submits the form fields and the joined discipline ids with a POST; on success, setup ends
     * through sendToFeed.
     */
    class SetUpTeacherAccount extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pDialog == null) {
                pDialog = new ProgressDialog(SetUpAccountForTeacher.this);
                pDialog.setCancelable(false);
                pDialog.setMessage("Please wait...");
            }
            pDialog.show();
        }

        @Override
        protected String doInBackground(Void... arg1) {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("apiKey", apiKey);
                // The spinner position indexes teachingLevels directly; continueClick has already
                // made sure it is not the placeholder.
                params.put("teaching_level_id", teachingLevels.get(teachingSpinner.getSelectedItemPosition()).getId());
                params.put("inst_name", etInstName.getText().toString());
                // idList was set by continueClick just before this task started.
                params.put("course_discipline_ids", idList);
                params.put("website", etWebsiteUrl.getText().toString());
                String url = getString(R.string.API_ENDPOINT) + "open_app/setupuraccount";

                return WeltebexServiceHandler.execute(SetUpAccountForTeacher.this, url, WeltebexServiceHandler.POST, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                pDialog.dismiss();
                // Unlike the other tasks, this response is always parsed as a JSON object. If
                // parsing fails, the exception is caught, the user is told the setup failed and
                // stays on this screen.
                JSONObject resultObj = new JSONObject(result);
                if (resultObj.has("error")) {
                    Toast.makeText(SetUpAccountForTeacher.this, resultObj.getString("error"), Toast.LENGTH_LONG).show();
                } else {
                    // On success, the server's status text is shown, then sendToFeed leaves this
                    // screen.
                    Toast.makeText(SetUpAccountForTeacher.this, resultObj.getString("status"), Toast.LENGTH_LONG).show();
                    sendToFeed();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(SetUpAccountForTeacher.this, "Unable to set up the account. Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
