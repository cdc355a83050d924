/*
 * Shows a course's assignments as a sorted list read from the local database, and keeps it current
 * while the screen is in front. Each resume starts an updater service for the course and loads the
 * stored rows at once. The service then reports through a local broadcast, which either triggers
 * another database load or handles a session or network error. Loads run off the UI thread and
 * refill the one list the adapter was built over, so the adapter only needs a change notification.
 */
package org.weltebex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import org.weltebex.adapter.CourseworkAdapter;
import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.models.Assignment;
import org.weltebex.services.CourseworkUpdaterService;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;

public class CourseworkFragment extends Fragment {
    BroadcastReceiver courseworkBroadcastReceiver;
    RecyclerView listView;
    CourseworkAdapter adapter;
    View view;
    /**
     * Owned by the fragment and handed to the adapter in onCreate. It is cleared and refilled in
     * place, never replaced, so the adapter always sees the current rows.
     */
    ArrayList<Assignment> assignments = new ArrayList<Assignment>();
    /**
     * Stays 0 when the activity has no extras or reading them throws; a missing key also gives 0
     * from Bundle.getInt.
     */
    int courseId=0;
    String courseName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new CourseworkAdapter(assignments, getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GoogleAnalyticsHelper.sendView(((WeltebexApplication) getActivity().getApplication()), "course_coursework");
        Bundle b = getActivity().getIntent().getExtras();
        if(b!= null){
            try {
                courseId = b.getInt("course_id");
                courseName = b.getString("course_name");
            } catch (Exception ex) {
                courseId = 0;
            }
        }
        view = inflater.inflate(R.layout.fragment_coursework, container, false);
        listView = (RecyclerView) view.findViewById(R.id.coursework_items);
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // The receiver is only created here; it listens between onResume and onPause.
        courseworkBroadcastReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("exception")){
                    // An error broadcast never reloads. An expired session goes to login, no
                    // network shows the icon, and any other exception value is ignored.
                    if ("session_expired".equals(intent.getStringExtra("exception"))){
                        WeltebexUtils.sendToLogin(getActivity());
                    }else if ("no_network".equals(intent.getStringExtra("exception"))){
                        ((WeltebexActivity) getActivity()).addNoNetworkIcon();
                    }
                    return;
                }
                new GetCoursework().execute();
            }
        };
        return view;
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(courseworkBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before the service starts means a broadcast it sends right after finishing
        // reaches this receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(courseworkBroadcastReceiver, new IntentFilter("courseworkUpdate"));
        Intent updaterIntent = new Intent(getActivity(), CourseworkUpdaterService.class);
        updaterIntent.putExtra("courseId", courseId);
        getActivity().startService(updaterIntent);
        // Stored rows show right away instead of waiting for the service's broadcast.
        new GetCoursework().execute();
    }

    // Refreshes the list and shows the empty message (with a network note when offline) if there is nothing to show.
    private synchronized void getView(ArrayList<Assignment> output) {
        final TextView emptyViewMessage = (TextView) view.findViewById(R.id.empty_coursework);
        // The message is hidden first so that a list which has gained rows since the last load
        // doesn't keep showing it.
        emptyViewMessage.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        ((WeltebexActivity) getActivity()).hideLoadingAnimation();
        // Example: with no rows and the no-network icon visible, the message reads the empty text
        // followed by the network note. With the icon absent or hidden, it reads the empty text
        // alone.
        if(output.size()==0){
            View networkIcon=view.findViewById(R.id.no_network_icon);
            emptyViewMessage.setText(getActivity().getString(R.string.empty_coursework));
            if(networkIcon!=null && networkIcon.getVisibility()==View.VISIBLE){
                emptyViewMessage.setText(emptyViewMessage.getText()+getActivity().getString(R.string.no_network_note));
            }
            emptyViewMessage.setVisibility(View.VISIBLE);
        }
    }

    private class GetCoursework extends AsyncTask<Void, Void, ArrayList<Assignment>> {

        @Override
        protected ArrayList<Assignment> doInBackground(Void... params) {
            ArrayList<Assignment> assignments = WeltebexDatabaseHelper.getCoursework(courseId);
            // Sorting uses Assignment's own ordering, since Collections.sort needs the elements to
            // be Comparable.
            Collections.sort(assignments);
            return assignments;
        }

        @Override
        protected void onPostExecute(ArrayList<Assignment> output) {
            // Skips the update when the fragment has left its activity or the task was cancelled,
            // because the steps below use getActivity().
            if (getActivity()==null || isCancelled()) return;
            ((WeltebexActivity) getActivity()).hideLoadingAnimation();
            assignments.clear();
            assignments.addAll(output);
            getView(output);
        }
    }
}
