/*
 * Shows the institution header and the user's entries of type "course", taken from the cached
 * UserInfo, in a vertical RecyclerView. The list is filled in onCreateView, and CoursesUpdater is
 * started when it is empty. A local receiver for "courseworkUpdate" refills the list on success,
 * or handles "session_expired" and "no_network" exceptions. It is registered while the page is
 * visible and unregistered on pause or hide. setUserVisibleHint and onResume share fragmentVisible
 * and fragmentLoaded, so registration, the refresh and the screen view happen once per showing.
 */
package org.weltebex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.weltebex.adapter.CourseListAdapter;
import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.R;
import org.weltebex.models.Course;
import org.weltebex.models.UserInfo;
import org.weltebex.services.CoursesUpdater;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;

public class CourseListFragment extends Fragment {

    View view;
    RecyclerView courseListView;
    /**
     * The receiver clears and refills this same list rather than replacing it, then notifies the
     * adapter it was built with.
     */
    private ArrayList<Course> courses;
    BroadcastReceiver coursesBroadcastReceiver;
    boolean fragmentVisible = false;
    boolean fragmentLoaded = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_list, container,
                false);
        this.view = view;
        UserInfo userInfo = UserInfo.getInstance(getActivity());
        ImageView instImageView = (ImageView)view.findViewById(R.id.inst_image);
        ((WeltebexActivity)getActivity()).loadImage(userInfo.getInstitutionImageUrl(),
                instImageView,
                R.drawable.weltebex_logo);
        TextView name = (TextView)view.findViewById(R.id.inst_name);
        name.setText(userInfo.getInstitutionName());
        TextView dept = (TextView)view.findViewById(R.id.dept_name);
        // An empty department hides its line instead of leaving a blank row.
        if ("".equals(userInfo.getDepartment())){
            dept.setVisibility(View.GONE);
        } else {
            dept.setText(userInfo.getDepartment());
        }
        courses = new ArrayList<>();
        // Iterates a copy of the map's values. The case-insensitive match keeps "Course" or
        // "COURSE" too, and drops every other type.
        for (Course course : new ArrayList<>(userInfo.getCourses().values())) {
            if (course.getCourseType().equalsIgnoreCase("course")) {
                courses.add(course);
            }
        }
        // A refresh is started only when nothing usable is cached. Otherwise the cached courses
        // are shown as they are.
        if (courses.size() == 0){
            Intent intent = new Intent(getActivity(), CoursesUpdater.class);
            getActivity().startService(intent);
        }
        courseListView = (RecyclerView)view.findViewById(R.id.course_list);
        // Declared final so the receiver below can notify the same adapter.
        final CourseListAdapter adapter = new CourseListAdapter(getActivity(), courses, "home");
        courseListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        courseListView.setAdapter(adapter);

        coursesBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent){
                // A broadcast can arrive after detach, and every branch needs the activity.
                if (getActivity() == null){
                    return;
                }
                if (intent.hasExtra("exception")){
                    if ("session_expired".equals(intent.getStringExtra("exception"))){
                        WeltebexUtils.sendToLogin(getActivity());
                    } else if ("no_network".equals(intent.getStringExtra("exception"))){
                        ((WeltebexActivity) getActivity()).addNoNetworkIcon();
                    }
                } else {
                    courses.clear();
                    // Re-reads the UserInfo captured in onCreateView, assuming the updater
                    // refreshed its course map before broadcasting.
                    for (Course course : new ArrayList<>(userInfo.getCourses().values())) {
                        if (course.getCourseType().equalsIgnoreCase("course")) {
                            courses.add(course);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        };
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resetting fragmentLoaded lets onResume register and refresh again if the page is still
        // visible.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(coursesBroadcastReceiver);
        fragmentLoaded = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This loads when the page became visible before the view existed, or after a pause. Otherwise
        // setUserVisibleHint has already done it and set fragmentLoaded.
        if (fragmentVisible && !fragmentLoaded){
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(coursesBroadcastReceiver,
                    new IntentFilter("courseworkUpdate"));
            // Same rule as in onCreateView: the updater is started only while the list is empty.
            if (courses.size() == 0) {
                Intent intent = new Intent(getActivity(), CoursesUpdater.class);
                getActivity().startService(intent);
            }
            GoogleAnalyticsHelper.sendView(((WeltebexApplication) getActivity().getApplication()),
                    "core_courses_courses");
            fragmentLoaded = true;
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            fragmentVisible = true;
            if (view != null && !fragmentLoaded){
                // Returning before setting fragmentLoaded leaves the load to onResume once an
                // activity exists.
                if (getActivity() == null){
                    return;
                }
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(coursesBroadcastReceiver,
                        new IntentFilter("courseworkUpdate"));
                if (courses.size() == 0) {
                    Intent intent = new Intent(getActivity(), CoursesUpdater.class);
                    getActivity().startService(intent);
                }
                GoogleAnalyticsHelper.sendView(((WeltebexApplication) getActivity().getApplication()),
                        "core_courses_courses");
                fragmentLoaded = true;
            }
        } else {
            fragmentVisible = false;
            // Clearing both flags makes the next showing register the receiver again.
            fragmentLoaded = false;
            if (getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(coursesBroadcastReceiver);
            }
        }
    }
}
