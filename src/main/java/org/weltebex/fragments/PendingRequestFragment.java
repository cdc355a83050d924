/*
 * Shows the pending student requests for one course in a swipe-to-refresh list. onCreateView reads
 * the course id from the fragment arguments, connects a RecyclerView to a PendingRequestsAdapter
 * and starts a GetPendingStudentsList task. Each pull-to-refresh starts another such task. The
 * task fetches the list off the main thread and stores it in the studentsList field. Then, on the
 * main thread, it either hands the list to the adapter or shows the empty message.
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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import org.weltebex.adapter.PendingRequestsAdapter;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;
import org.weltebex.models.PendingStudentItem;

public class PendingRequestFragment extends Fragment {

    RecyclerView pendingRequestsView;
    TextView noRequestsAvailable;
    /**
     * Written by the background task and read in onPostExecute; it is never reset between runs.
     */
    List<PendingStudentItem> studentsList;
    int courseId;
    PendingRequestsAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;
    public PendingRequestFragment(){
        // Null Constructor
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pending_request,container, false);
        pendingRequestsView = (RecyclerView) view.findViewById(R.id.pending_request);
        noRequestsAvailable = (TextView) view.findViewById(R.id.no_requests_available);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_layout);

        // A missing "course_id" argument falls back to 0, which then goes into both the adapter
        // and the request path.
        courseId = getArguments().getInt("course_id",0);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        pendingRequestsView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(pendingRequestsView.getContext(),
                layoutManager.getOrientation());
        pendingRequestsView.addItemDecoration(dividerItemDecoration);

        adapter = new PendingRequestsAdapter(getActivity());
        adapter.setCourseId(courseId);
        pendingRequestsView.setAdapter(adapter);
        // The first load runs as soon as the view exists. The refresh listener below creates a new
        // task instance each time, because an AsyncTask can execute only once.
        new GetPendingStudentsList().execute();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
              new GetPendingStudentsList().execute();
            }
        });

        return view;
    }

    private class GetPendingStudentsList extends AsyncTask<Void, Void, String>{


        /**
         * Each task instance owns its own dialog, so this is always null when onPreExecute runs.
         * As a result every fetch, refreshes included, shows its own non-cancelable dialog.
         */
        ProgressDialog pDialog;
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
                HashMap<String,String> params = new HashMap<>();
                WeltebexServiceHandler serviceHandler = new WeltebexServiceHandler();
                String apiEndPoint = getActivity().getString(R.string.API_ENDPOINT);
                // For course id 7 the appended path is "open_app/course/7/students/pending"; the
                // parameter map stays empty for this GET.
                apiEndPoint += "open_app/course/"+String.valueOf(courseId)+"/students/pending";
                String response = serviceHandler.execute(getActivity(),apiEndPoint,WeltebexServiceHandler.GET,params);
                Gson gson = new Gson();
                Type listType = new TypeToken<List<PendingStudentItem>>(){}.getType();
                // Gson maps the JSON array into PendingStudentItem objects. Any failure, network
                // or parse, is caught below and leaves studentsList at its value from the previous
                // run.
                studentsList = gson.fromJson(response,listType);
            }catch (Exception e){
                e.printStackTrace();
            }
            // The result string is unused; onPostExecute reads studentsList instead.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(pDialog!=null){
                pDialog.dismiss();
            }
            // Stops the pull-to-refresh spinner whichever way the fetch ended.
            if(swipeRefreshLayout!=null){
                swipeRefreshLayout.setRefreshing(false);
            }

            // A null list and an empty list both count as no requests.
            if(studentsList!=null && studentsList.size()>0){
                noRequestsAvailable.setVisibility(View.GONE);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                pendingRequestsView.setVisibility(View.VISIBLE);
                adapter.updateStudentsList(studentsList);
            }else{
                // Only the list is hidden, so the swipe layout keeps pull-to-refresh available.
                noRequestsAvailable.setVisibility(View.VISIBLE);
                pendingRequestsView.setVisibility(View.GONE);
            }

        }
    }
}
