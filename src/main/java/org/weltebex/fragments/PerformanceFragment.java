/*
 * Shows each student's attendance and grade percentages for one course, with pull-to-refresh.
 * Loading is a chain of three AsyncTasks. GetStudentsList fetches the roster and, only if it is
 * non-empty, starts GetAttendanceSummary, whose onPostExecute starts GetGradeSummary. The tasks
 * pass results through fragment fields, and the last one merges both summaries into the students
 * by user id before handing the list to the adapter. The progress dialog and refresh spinner are
 * cleared either at the end of the chain or when the roster comes back empty.
 */
package org.weltebex.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.weltebex.adapter.PerformanceAdapter;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;
import org.weltebex.models.AttendanceSummaryResponse;
import org.weltebex.models.GradebookResponse;
import org.weltebex.models.StudentListResponse;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PerformanceFragment extends Fragment {
    /**
     * Screen name sent to analytics each time the view is created.
     */
    public static final String SCREEN_NAME = "course_progress";

    public PerformanceFragment() {
        // Required empty public constructor
    }

    RecyclerView performanceLV;
    TextView noPrefsText;
    /**
     * Held by the fragment rather than by a task, so it is created and shown only on the first
     * load. Once set it is never cleared, so later refreshes show only the swipe spinner.
     */
    ProgressDialog pDialog;
    int courseId;
    PerformanceAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * These three fields are filled on background threads and read by the next step of the chain;
     * a failed fetch leaves the previous value in place.
     */
    List<StudentListResponse> studentsList;
    AttendanceSummaryResponse attendanceSummaryResponse;
    GradebookResponse gradebookResponse;
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GoogleAnalyticsHelper.sendView(
                (WeltebexApplication)getActivity().getApplication(),SCREEN_NAME);

        View view = inflater.inflate(R.layout.fragment_course_performance,container, false);
        this.view = view;
        performanceLV = (RecyclerView)view.findViewById(R.id.performance_LV);
        noPrefsText = (TextView)view.findViewById(R.id.no_perf_available);
        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_layout);
        adapter = new PerformanceAdapter(getActivity());
        performanceLV.setLayoutManager(new LinearLayoutManager(getActivity()));
        performanceLV.setAdapter(adapter);
        // The course id comes from the hosting activity's intent, not from fragment arguments, and
        // defaults to 0.
        courseId=getActivity().getIntent().getIntExtra("course_id",0);

        // Starts the chain; the refresh listener restarts it from the roster step with new task
        // instances.
        new GetStudentsList().execute();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetStudentsList().execute();
            }
        });
        return view;
    }


    private class GetStudentsList extends AsyncTask<Void,Void,String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(pDialog==null){
                pDialog = new ProgressDialog(getActivity());
                pDialog.setCancelable(false);
                pDialog.setMessage("Please Wait...");
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            try{
                Map<String,String> params = new HashMap<>();
                params.put("course_id",String.valueOf(courseId));
                // Both query parameters are sent as strings, e.g. course_id "7" and limited "1";
                // the same id also forms the path "course/7/students".
                params.put("limited",String.valueOf(1));
                WeltebexServiceHandler serviceHandler = new WeltebexServiceHandler();
                String apiEndPoint = getActivity().getString(R.string.API_ENDPOINT);
                apiEndPoint += "course/"+String.valueOf(courseId)+"/students";
                String response = serviceHandler.execute(getActivity(),apiEndPoint,WeltebexServiceHandler.GET,params);
                Gson gson = new Gson();
                Type listType = new TypeToken<List<StudentListResponse>>(){}.getType();
                studentsList = gson.fromJson(response,listType);

            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Only a non-empty roster continues the chain, so the dialog and spinner stay up until
            // GetGradeSummary finishes.
            if(studentsList!=null && studentsList.size()>0){
                noPrefsText.setVisibility(View.GONE);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                performanceLV.setVisibility(View.VISIBLE);
                new GetAttendanceSummary().execute();
            }else{
                // With no students the chain stops here, so this branch must clear the dialog and
                // spinner itself.
                if(swipeRefreshLayout!=null){
                    swipeRefreshLayout.setRefreshing(false);
                }
                if(pDialog!=null) {
                    pDialog.dismiss();
                }
                noPrefsText.setVisibility(View.VISIBLE);
                performanceLV.setVisibility(View.GONE);

            }
        }
    }

    private class GetAttendanceSummary extends AsyncTask<Void,Void,String>{


        @Override
        protected String doInBackground(Void... voids) {

            try{
                Map<String,String> params = new HashMap<>();
                params.put("course_id",String.valueOf(courseId));
                WeltebexServiceHandler serviceHandler = new WeltebexServiceHandler();
                String apiEndPoint = getActivity().getString(R.string.API_ENDPOINT);
                apiEndPoint += "course/"+String.valueOf(courseId)+"/attendance/summary";
                String response = serviceHandler.execute(getActivity(),apiEndPoint,WeltebexServiceHandler.GET,params);
                Gson gson = new Gson();
                // A failure here is caught and logged. onPostExecute still starts the grade step,
                // which then merges whatever attendance value the field holds.
                attendanceSummaryResponse=gson.fromJson(response,AttendanceSummaryResponse.class);

            }catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The steps run in sequence rather than in parallel, so the grade step sees the
            // attendance field already set.
            new GetGradeSummary().execute();

        }
    }

    private class GetGradeSummary extends AsyncTask<Void,Void,String>{

        @Override
        protected String doInBackground(Void... voids) {

            try{
                Map<String,String> params = new HashMap<>();
                params.put("course_id",String.valueOf(courseId));
                WeltebexServiceHandler serviceHandler = new WeltebexServiceHandler();
                String apiEndPoint = getActivity().getString(R.string.API_ENDPOINT);
                apiEndPoint += "course/"+String.valueOf(courseId)+"/gradebook/summary";
                String response = serviceHandler.execute(getActivity(),apiEndPoint,WeltebexServiceHandler.GET,params);
                Gson gson = new Gson();
                gradebookResponse=gson.fromJson(response,GradebookResponse.class);

            }catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(pDialog!=null) {
                pDialog.dismiss();
            }
            if(swipeRefreshLayout!=null){
                swipeRefreshLayout.setRefreshing(false);
            }
            // If either summary, or the map inside it, is null, its percentages are left unset and
            // the students are still shown.
            try{
                // Each summary's per-student map becomes a JSONObject keyed by user id as text, so
                // the lookups below use String.valueOf(userId).
                JSONObject studentAttendanceJson = attendanceSummaryResponse != null ? objectToJSONObject(attendanceSummaryResponse.getStudentData()) : null;
                JSONObject courseGradeJson = gradebookResponse != null ? objectToJSONObject(gradebookResponse.getCourseGrades()) : null;
                int studentCount=studentsList.size();
                for (int i=0;i<studentCount;i++){
                    StudentListResponse student = studentsList.get(i);
                    int userId=student.getUserId();
                    // Example: user 42 with attendance data {"42":{"percentage":80}} gets
                    // setAttendancePercentage(80). A student missing from the map keeps whatever
                    // percentage it already had.
                    if(studentAttendanceJson!=null && studentAttendanceJson.has(String.valueOf(userId))){
                        JSONObject jsonObject = studentAttendanceJson.getJSONObject(""+userId);
                        if(jsonObject.has("percentage")){
                            // If the value cannot be read as an int, getInt throws. The catch
                            // below then ends the whole loop and skips the adapter update.
                            int percentage = jsonObject.getInt("percentage");
                            student.setAttendancePercentage(percentage);
                        }

                    }
                    if(courseGradeJson!=null && courseGradeJson.has(String.valueOf(userId))){
                        JSONObject jsonObject = courseGradeJson.getJSONObject(""+userId);
                        if(jsonObject.has("percentage")){
                            // The value is read as a string and then parsed, so both a JSON number
                            // 72.5 and a quoted "72.5" give 72.5f.
                            float percentage = Float.parseFloat(jsonObject.getString("percentage"));
                            student.setGradePercentage(percentage);
                        }
                    }
                }
                // Reached only if every student was processed without an exception.
                adapter.updateList(studentsList);

            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Round-trips any Gson-serializable object through JSON text to get an org.json view of it. A
     * null object serializes to "null", which parses to JSONObject.NULL rather than a JSONObject,
     * so the method returns null. Arrays and primitives also give null.
     */
    public static JSONObject objectToJSONObject(Object object){
        Object json = null;
        JSONObject jsonObject = null;
        try {
            String output = new Gson().toJson(object);
            json = new JSONTokener(output).nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json instanceof JSONObject) {
            jsonObject = (JSONObject) json;
        }
        return jsonObject;
    }
}
