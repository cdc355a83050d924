/*
 * Lets the user pick a module, and optionally a topic, of a course before moving on to add
 * material or make a post. onCreate reads the course id and mode from the intent, binds the views
 * and starts GetTopicsList. GetTopicsList loads the course's modules on a background thread and
 * fills the module spinner on the UI thread. The module listener then fills the topic spinner from
 * the chosen module, and both listeners keep moduleID and topicID current. The continue button
 * passes these ids, with the course id, to the next screen.
 */
package org.weltebex.weltebex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.weltebex.adapter.RelatedModuleAdapter;
import org.weltebex.adapter.ShowTopicAdapter;
import org.weltebex.models.GetRelatedModulesResponse;

public class ShowTopicsActivity extends WeltebexActivity {

    public static final String COURSE_ID = "courseId";
    public static final String IS_FROM_POST_TO_COURSE = "IsFromPostToCourse";
    /**
     * Chooses the next screen and how courseId is passed on: false goes to AddMaterialActivity
     * with the id as text, and true goes to PostActivity with the id parsed to an int.
     */
    boolean isFromPostToCourse;
    String courseId;


    ProgressDialog pDialog;
    List<GetRelatedModulesResponse> modulesList;
    /**
     * Topics of the selected module with a leading "no topic" entry, so positions in the topic
     * spinner index straight into this list.
     */
    List<GetRelatedModulesResponse.MaterialTopic> topicList;
    Spinner moduleSpinner, topicSpinner;
    TextView moduleTitle, topicTitle;
    LinearLayout topicLayout;
    TextView continueBtn;
    /**
     * Ids handed to the next screen; 0 means no module or no topic was chosen, which is also their
     * value until the user picks one.
     */
    int moduleID;
    int topicID;
    ShowTopicAdapter adapter;
    /**
     * Kept so onDestroy can cancel the load.
     */
    GetTopicsList getTopicsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_topics);
        isFromPostToCourse = getIntent().getBooleanExtra(IS_FROM_POST_TO_COURSE, false);
        courseId = getIntent().getStringExtra(COURSE_ID);
        bindViews();

        // The module spinner gets its adapter only when this task finishes in onPostExecute.
        getTopicsList = new GetTopicsList();
        getTopicsList.execute();

        moduleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the "no module" entry added in onPostExecute and has no id: it
                // hands on 0 and hides the topic row. Any change of module clears the topic.
                moduleID = 0;
                topicID = 0;
                if (position == 0) {
                    topicLayout.setVisibility(View.GONE);
                } else {
                    // Index 0 of modulesList is the added "no module" entry, so position 2 picks
                    // the second module returned by the server.
                    moduleID = modulesList.get(position).getId();
                    // Copy so the "no topic" entry is not added to the module's own list again on each selection
                    List<GetRelatedModulesResponse.MaterialTopic> materialTopic = modulesList.get(position).getMaterialTopic();
                    topicList = materialTopic != null ? new ArrayList<>(materialTopic) : null;
                    GetRelatedModulesResponse.MaterialTopic noTopic = new GetRelatedModulesResponse.MaterialTopic();
                    noTopic.setName(getString(R.string.no_topic));
                    if (topicList != null) {
                        // A module with topics A and B yields [no topic, A, B] here; a module with
                        // no topic list leaves topicList null and the row hidden, while an empty
                        // list still shows the row with only "no topic".
                        topicList.add(0, noTopic);
                    }
                    if (topicList != null && topicList.size() > 0) {
                        topicLayout.setVisibility(View.VISIBLE);
                        // The adapter is created once and refilled afterwards; setSelection(0)
                        // puts the topic spinner back on "no topic" for the new module.
                        if (adapter == null) {
                            adapter = new ShowTopicAdapter(ShowTopicsActivity.this, R.layout.layout_spinner_item, topicList);
                            topicSpinner.setAdapter(adapter);
                        } else {
                            adapter.updateData(topicList);
                            topicSpinner.setSelection(0);
                        }
                    } else {
                        topicLayout.setVisibility(View.GONE);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        topicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the "no topic" entry added above, which has no id: it hands on 0.
                topicID = position > 0 ? topicList.get(position).getId() : 0;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task and dismissing the dialog keep the work and the progress window from
        // outliving the activity; cancel(true) also interrupts the thread, and a cancelled
        // AsyncTask does not run onPostExecute.
        if (getTopicsList != null) {
            getTopicsList.cancel(true);
        }
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        super.onDestroy();
    }

    private void bindViews() {

        topicTitle = (TextView) findViewById(R.id.topic_title);
        topicSpinner = (Spinner) findViewById(R.id.topic_spinner);
        topicLayout = (LinearLayout) findViewById(R.id.topic_layout);
        moduleTitle = (TextView) findViewById(R.id.module_title);
        moduleSpinner = (Spinner) findViewById(R.id.module_spinner);
        continueBtn = (TextView) findViewById(R.id.continue_btn);

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                if (!isFromPostToCourse) {
                    intent = new Intent(ShowTopicsActivity.this, AddMaterialActivity.class);
                    intent.putExtra(COURSE_ID, courseId);
                } else {
                    intent = new Intent(ShowTopicsActivity.this, PostActivity.class);
                    // PostActivity receives the course id as an int, so courseId must hold numeric
                    // text on this path; AddMaterialActivity gets the raw string.
                    intent.putExtra(COURSE_ID, Integer.parseInt(courseId));
                }
                // Both ids go under literal keys, and 0 stands for none chosen.
                intent.putExtra("ModuleId", moduleID);
                intent.putExtra("TopicId", topicID);
                intent.putExtra(IS_FROM_POST_TO_COURSE, isFromPostToCourse);
                startActivity(intent);
            }
        });
    }

    /**
     * Fetches the modules of courseId as JSON and parses them into modulesList; any failure is
     * printed and yields null.
     */
    private class GetTopicsList extends AsyncTask<Void, Void, List<GetRelatedModulesResponse>> {
        @Override
        protected List<GetRelatedModulesResponse> doInBackground(Void... params) {
            try {
                Map<String, String> nameValuePairs = new HashMap<>();
                // The course id travels both in the parameter map and in the query string of the
                // GET URL.
                nameValuePairs.put("course_id", String.valueOf(courseId));
                String url = getString(R.string.API_ENDPOINT) + "material_group/?course_id=" + courseId;
                String serviceResponse = WeltebexServiceHandler.execute(ShowTopicsActivity.this, url, WeltebexServiceHandler.GET, nameValuePairs);
                Gson gson = new Gson();
                // The TypeToken keeps the generic list type, so Gson builds
                // GetRelatedModulesResponse items rather than untyped maps.
                Type listType = new TypeToken<List<GetRelatedModulesResponse>>() {
                }.getType();
                modulesList = gson.fromJson(serviceResponse, listType);
                return modulesList;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ShowTopicsActivity.this);
            // The dialog is not cancelable, so the user waits until this method's counterpart
            // onPostExecute, or onDestroy, dismisses it.
            pDialog.setCancelable(false);
            pDialog.setMessage("Please wait...");
            pDialog.show();
        }

        @Override
        protected void onPostExecute(List<GetRelatedModulesResponse> postResponse) {
            super.onPostExecute(postResponse);
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // Reads the field, not postResponse; when the load failed before assigning it, the new
            // empty list still gets the "no module" entry, so the spinner always has a position 0.
            if (modulesList == null) {
                modulesList = new ArrayList<>();
            }
            GetRelatedModulesResponse noModule = new GetRelatedModulesResponse();
            noModule.setName(getString(R.string.no_module));
            modulesList.add(0, noModule);
            RelatedModuleAdapter adapter = new RelatedModuleAdapter(ShowTopicsActivity.this, R.layout.layout_spinner_item, modulesList, true);
            moduleSpinner.setAdapter(adapter);
        }
    }
}
