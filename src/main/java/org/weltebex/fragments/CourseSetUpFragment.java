/*
 * Lists the students of one course, fetched from the server, and lets the user invite students by
 * email or open the course's pending requests. onCreateView wires the list, the pending-request
 * link and the add button, then runs GetStudentsList; swipe-to-refresh runs it again. The add
 * dialog splits its input into valid addresses, joins them into the shared field s, and
 * AddStudentsToCourseTask posts them; s is reset only after the server replies without an "error"
 * key. The course id comes from the hosting activity's "course_id" extra and is passed on to
 * PendingRequestsActivity.
 */
package org.weltebex.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.weltebex.adapter.StudentsListAdapter;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.PendingRequestsActivity;
import org.weltebex.weltebex.R;
import org.weltebex.models.StudentListResponse;
import org.weltebex.models.UserInfo;
import org.weltebex.util.WeltebexUtils;
import org.json.JSONObject;

public class CourseSetUpFragment extends Fragment implements View.OnClickListener {

    TextView pendingRequestsView;
    ImageView addStudentsBtn;
    int courseId;
    RecyclerView studentsListView;
    /**
     * Written by GetStudentsList on its background thread and read in its onPostExecute; it stays
     * null when parsing fails or the reply is null.
     */
    List<StudentListResponse> studentsList;
    StudentsListAdapter adapter;
    TextView noStudentsAvailable;
    /**
     * Used only by GetStudentsList. It is created when null and never reset, so only the first
     * load shows it and later refreshes show just the swipe indicator.
     */
    ProgressDialog pDialog;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Joined invitation addresses. The add dialog sets it, AddStudentsToCourseTask sends it, and
     * it is set back to empty after a reply without an "error" key.
     */
    String s = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_coursesetup, container, false);
        pendingRequestsView = (TextView) v.findViewById(R.id.pending_request);
        addStudentsBtn = (ImageView) v.findViewById(R.id.add_students);
        studentsListView = (RecyclerView) v.findViewById(R.id.students_list_view);
        noStudentsAvailable = (TextView) v.findViewById(R.id.no_students_available);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_layout);

        RecyclerView.LayoutManager manager = new LinearLayoutManager(getActivity());
        studentsListView.setLayoutManager(manager);

        DividerItemDecoration dividerDecoration = new DividerItemDecoration(studentsListView.getContext(),
                ((LinearLayoutManager) manager).getOrientation());
        studentsListView.addItemDecoration(dividerDecoration);
        adapter = new StudentsListAdapter(getActivity());
        studentsListView.setAdapter(adapter);

        // The fragment is the listener and dispatches on the view id in onClick.
        pendingRequestsView.setOnClickListener(CourseSetUpFragment.this);

        Intent courseIntent = getActivity().getIntent();
        // Defaults to 0 when the extra is missing; it is used in both request URLs and is
        // forwarded to the pending-requests screen.
        courseId = courseIntent.getIntExtra("course_id", 0);

        addStudentsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDisciplineDialog();
            }
        });



        // Initial load; each swipe refresh starts a new task instance, since an AsyncTask can only
        // be executed once.
        new GetStudentsList().execute();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetStudentsList().execute();
            }
        });


        return v;
    }



    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.pending_request){
            // Opens the pending requests for the same course id.
            Intent pendingRequestIntent = new Intent(getActivity(), PendingRequestsActivity.class);
            pendingRequestIntent.putExtra("course_id", courseId);
            startActivity(pendingRequestIntent);
        }
    }

    /**
     * Shows a full-width dialog pinned to the bottom that takes invitation addresses, validates
     * them and starts AddStudentsToCourseTask after it closes. The dialog can be dismissed by
     * touching outside it or pressing back.
     */
    private void showAddDisciplineDialog() {

        final Dialog disciplineDialog = new Dialog(getActivity(), R.style.AppTheme_FloatingDialog);
        disciplineDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        disciplineDialog.setContentView(R.layout.view_add_discipline);
        disciplineDialog.setCanceledOnTouchOutside(true);
        disciplineDialog.setCancelable(true);

        final EditText disciplineName = (EditText) disciplineDialog.findViewById(R.id.discipline_name);
        disciplineName.setInputType(33);
        disciplineName.setHint("Enter a valid email address");

        final Button addDisciplineBtn = (Button) disciplineDialog.findViewById(R.id.add_discipline);

        TextView aboutText = (TextView) disciplineDialog.findViewById(R.id.choose_text);
        aboutText.setText("Write the student's email address to invite him to this course.");

        addDisciplineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String disciplineValue = disciplineName.getText().toString();
                // An empty field keeps the dialog open with an error, before any address check.
                if (disciplineValue.isEmpty()) {
                    disciplineName.setError("Write the student's email address");
                } else if(!WeltebexUtils.isValidEmail(disciplineName.getText().toString())){
                    disciplineName.setError("Please enter a valid email address");
                }else{
                    disciplineDialog.dismiss();

                    List<String> students = new ArrayList<String>();

                    for (String student : disciplineName.getText().toString().split(" ")){
                        for(String possibleEmail : student.split("\\n")){
                            if(WeltebexUtils.isValidEmail(possibleEmail)){
                                students.add(possibleEmail);
                            }

                        }
                    }

                    // When no piece is valid, s keeps its previous value, which is empty unless an
                    // earlier send failed.
                    if(students.size()>0){
                        s = WeltebexUtils.convertListToString(students);
                    }

                    // Sent even when the list above is empty.
                    new AddStudentsToCourseTask().execute();

                }
            }
        });

        Window window = disciplineDialog.getWindow();
        // Full width and content height; the gravity on the next line pins the dialog to the
        // bottom edge.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);

        disciplineDialog.show();
    }

    /**
     * Posts s to the server and shows the result as a toast. This task's own pDialog field hides
     * the fragment's, and since each task is a new instance it is always null here, so every send
     * shows a dialog.
     */
    class AddStudentsToCourseTask extends AsyncTask<Void, Void, String>{

        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pDialog == null) {
                pDialog = new ProgressDialog(getActivity());
                pDialog.setCancelable(false);
                pDialog.setMessage("Please wait...");
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            try{
                Map<String,String> params = new HashMap<>();
                // The request carries the user's API key, the joined addresses and the course id
                // as a string.
                params.put("apiKey", UserInfo.getInstance(getActivity()).getApiKey());
                params.put("student_emails", s);
                params.put("course_id",courseId+"");
                String url = getActivity().getString(R.string.API_ENDPOINT)+"open_app/students";
                // The reply body is returned as-is; onPostExecute parses it as JSON.
                return WeltebexServiceHandler.execute(getActivity(), url, WeltebexServiceHandler.POST, params);
            }catch (Exception e){
                e.printStackTrace();
            }
            // Any failure returns null. Parsing null then throws inside onPostExecute's try, where a
            // failure message is shown.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try{
                // The dialog is dismissed before parsing, so it goes away even when the reply is not
                // valid JSON.
                pDialog.dismiss();
                JSONObject result = new JSONObject(s);
                // A reply with an "error" key shows that message; otherwise "status" is shown and
                // the fragment's s is cleared. The parameter s shadows that field, hence the
                // qualified name.
                if(result.has("error")){
                    Toast.makeText(getActivity(), result.getString("error"), Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getActivity(), result.getString("status"), Toast.LENGTH_LONG).show();
                    CourseSetUpFragment.this.s = "";
                }
            }catch (Exception e){
                e.printStackTrace();
                // Covers a null reply, invalid JSON and a reply missing "status".
                Toast.makeText(getActivity(), "Could not send the invitation", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches the course's students and parses them with Gson. The task returns null on success
     * and an error text on failure, and onPostExecute picks the message or the list from that.
     */
    private class GetStudentsList extends AsyncTask<Void, Void, String> {


        @Override
        protected String doInBackground(Void... voids) {

            try {

                Map<String, String> params = new HashMap<>();
                params.put("course_id", String.valueOf(courseId));
                params.put("limited",String.valueOf(1));

                // The course id goes in the URL path and also as a request parameter.
                String url = getActivity().getString(R.string.API_ENDPOINT) + "course/"+ String.valueOf(courseId)+"/students";


                String studentsListResult = WeltebexServiceHandler.execute(getActivity(),url, WeltebexServiceHandler.GET, params);

                Gson gson = new Gson();
                Type listGsonType = new TypeToken<List<StudentListResponse>>() {
                }.getType();
                // A null reply parses to a null list, which onPostExecute treats like an empty
                // one.
                studentsList = gson.fromJson(studentsListResult, listGsonType);


            } catch (Exception e) {
                e.printStackTrace();
                // Any non-null return marks failure; onPostExecute only checks that it is non-null
                // and shows a fixed message.
                return e.toString();
            }
            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pDialog == null) {
                pDialog = new ProgressDialog(getActivity());
                pDialog.setCancelable(false);
                pDialog.setMessage("Please Wait...");
                pDialog.show();
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismisses the dialog and stops the refresh indicator on both success and failure.
            if (pDialog != null)
                pDialog.dismiss();
            if (swipeRefreshLayout != null)
                swipeRefreshLayout.setRefreshing(false);
            if (result != null) {
                Toast.makeText(getActivity(), "Could not load the students list", Toast.LENGTH_LONG).show();
                return;
            }

            // A null or empty list shows the message and keeps the swipe layout, so the list can
            // still be refreshed.
            if (studentsList != null && studentsList.size() > 0) {
                // A non-empty list hides the message and replaces the adapter's data.
                noStudentsAvailable.setVisibility(View.GONE);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                adapter.updateStudentsList(studentsList);
            } else {
                noStudentsAvailable.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                // An empty list is still handed to the adapter; a null one is not.
                if (studentsList != null)
                    adapter.updateStudentsList(studentsList);
            }
        }


    }

}
