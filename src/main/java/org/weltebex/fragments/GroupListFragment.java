/*
 * Lists the signed-in user's groups, with the institution's image, name and department above them.
 * Groups are the entries of the user's cached courses whose type is "group" in any letter case;
 * when there are none, an update service is started. A local broadcast receiver, registered only
 * while the fragment is both visible and resumed, rebuilds the list from the cache after each
 * update or handles session and network errors. Two flags limit registration, the service start
 * and the analytics view to one run per visible period, done by whichever of onResume and
 * setUserVisibleHint comes last.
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

public class GroupListFragment extends Fragment {
    private ArrayList<Course> courses;
    RecyclerView courseListView;
    BroadcastReceiver coursesBroadcastReceiver;
    View view;
    /**
     * Set by setUserVisibleHint; onResume does its setup only when this is true.
     */
    boolean fragmentVisible = false;
    /**
     * True while the receiver is registered for the current visible period. It stops onResume and
     * setUserVisibleHint from registering twice or sending the view twice.
     */
    boolean fragmentLoaded = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_course_list, container, false);

        final UserInfo userInfo = UserInfo.getInstance(getActivity());
        ImageView inst_image = (ImageView) view.findViewById(R.id.inst_image);
        ((WeltebexActivity) getActivity()).loadImage(userInfo.getInstitutionImageUrl(), inst_image, R.drawable.weltebex_logo);

        TextView inst_name = (TextView) view.findViewById(R.id.inst_name);
        inst_name.setText(userInfo.getInstitutionName());
        TextView dept_name = (TextView) view.findViewById(R.id.dept_name);
        TextView current_courses = (TextView) view.findViewById(R.id.current_courses);
        current_courses.setText("CURRENT GROUPS");

        // An empty department hides the field instead of showing a blank line.
        if ("".equals(userInfo.getDepartment())) {
            dept_name.setVisibility(View.GONE);
        } else {
            dept_name.setText(userInfo.getDepartment());
        }
        // Example: cached types "Group", "course" and "GROUP" leave two entries in courses.
        ArrayList<Course> tempCourses = new ArrayList<Course>(userInfo.getCourses().values());
         courses = new ArrayList<Course>();
        for(Course course:tempCourses){
            if(course.getCourseType().equalsIgnoreCase("group")){
                courses.add(course);
            }
        }
        // With no groups cached, the service is asked for fresh data, and its results arrive
        // through the receiver.
        if(courses.size() == 0){
            Intent updaterIntent = new Intent(getActivity(), CoursesUpdater.class);
            getActivity().startService(updaterIntent);
        }
        courseListView = (RecyclerView) view.findViewById(R.id.course_list);
        // The adapter keeps this same list object, so the receiver clears and refills it in place
        // rather than assigning a new one.
        final CourseListAdapter adapter = new CourseListAdapter(getActivity(), courses, "home");
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(
                getActivity(), LinearLayoutManager.VERTICAL, false);
        courseListView.setLayoutManager(mLayoutManager);
        courseListView.setAdapter(adapter);
        coursesBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast can arrive after the fragment has left its activity, and the steps
                // below need the activity.
                if (getActivity() == null){
                    return;
                }
                if (intent.hasExtra("exception")){
                    if ("session_expired".equals(intent.getStringExtra("exception"))){
                        WeltebexUtils.sendToLogin(getActivity());
                    }else if ("no_network".equals(intent.getStringExtra("exception"))){
                        ((WeltebexActivity) getActivity()).addNoNetworkIcon();
                    }
                    return;
                }else{
                    // Rebuilds the list with the same group filter as onCreateView, reading the
                    // cache the service has updated.
                    courses.clear();
                    ArrayList<Course> tempCourses = new ArrayList<Course>(userInfo.getCourses().values());
                    for(Course course:tempCourses){
                        if(course.getCourseType().equalsIgnoreCase("group")){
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
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(coursesBroadcastReceiver);
        // Clearing the flag lets the next onResume register again while the fragment is still
        // visible.
        fragmentLoaded = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the hint may not be set yet. In that case setUserVisibleHint does
        // this work later, once the view exists.
        if (fragmentVisible && !fragmentLoaded) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(coursesBroadcastReceiver, new IntentFilter("courseworkUpdate"));
            if(courses.size() == 0){
                Intent updaterIntent = new Intent(getActivity(), CoursesUpdater.class);
                getActivity().startService(updaterIntent);
            }
            GoogleAnalyticsHelper.sendView(((WeltebexApplication) getActivity().getApplication()), "core_courses_courses");
            fragmentLoaded = true;
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            fragmentVisible = true;
            // The view check covers a hint that comes before onCreateView, when the receiver
            // doesn't exist yet; onResume then does the setup instead.
            if (view != null && !fragmentLoaded && getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(coursesBroadcastReceiver, new IntentFilter("courseworkUpdate"));
                if(courses.size() == 0){
                    Intent updaterIntent = new Intent(getActivity(), CoursesUpdater.class);
                    getActivity().startService(updaterIntent);
                }
                GoogleAnalyticsHelper.sendView(((WeltebexApplication) getActivity().getApplication()), "core_courses_courses");
                fragmentLoaded = true;
            }
        } else {
            // Hiding ends the visible period. Both flags reset and the receiver is dropped, so the
            // next show registers it again.
            fragmentVisible = false;
            fragmentLoaded = false;
            if (getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(coursesBroadcastReceiver);
            }
        }
    }

}
