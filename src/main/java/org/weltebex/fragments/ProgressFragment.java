/*
 * Shows the signed-in user's institution, department, and overall attendance and grade progress,
 * with a per-course list below. GetProgressSummary reads the data from the local database, and
 * getView applies it on the main thread. getView updates the summary widgets and refills the
 * summaries list and grades map that CourseProgressAdapter was built with. While the fragment is
 * visible and resumed, it registers a local receiver for "progressUpdate" and starts the
 * ProgressUpdater service; each broadcast without an exception reloads from the database. The
 * fragmentVisible and fragmentLoaded flags make that setup run once per visible period and reset
 * it on pause or when hidden.
 */
package org.weltebex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.weltebex.adapter.CourseProgressAdapter;
import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.models.AttendanceSummary;
import org.weltebex.models.StudentGrade;
import org.weltebex.models.UserInfo;
import org.weltebex.services.ProgressUpdater;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;

public class ProgressFragment extends Fragment {


    CourseProgressAdapter adapter;
    /**
     * Shared by reference with the adapter. getView clears and refills this list in place, so
     * notifyDataSetChanged shows the new rows.
     */
    ArrayList<AttendanceSummary> summaries = new ArrayList<>();
    /**
     * Per-course grades keyed by course id, also shared with the adapter; entries are overwritten
     * per course and never removed here.
     */
    Map<Integer,StudentGrade> grades = new HashMap<>();

    BroadcastReceiver attendanceBroadcastReceiver;
    RelativeLayout gradeLayout;
    View view;
    /**
     * fragmentVisible follows the visibility hint. fragmentLoaded records that the receiver is
     * registered and the service started for the current visible period.
     */
    boolean fragmentVisible = false;
    boolean fragmentLoaded = false;
    /**
     * Lets the host set visibility directly; onResume only loads when this flag is true.
     */
    public void setFragmentVisible(boolean isFragmentVisble) {
        this.fragmentVisible = isFragmentVisble;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        UserInfo userInfo = UserInfo.getInstance(getActivity());

        View view = inflater.inflate(R.layout.fragment_progress,container, false);


        ImageView instImage = (ImageView)view.findViewById(R.id.inst_image);
        ((WeltebexActivity)getActivity()).loadImage(userInfo.getInstitutionImageUrl(),instImage, R.drawable.weltebex_logo);
        TextView instName = (TextView)view.findViewById(R.id.inst_name);
        instName.setText(userInfo.getInstitutionName());

        TextView deptName = (TextView)view.findViewById(R.id.dept_name);
        deptName.setText(userInfo.getDepartment());

        RecyclerView googleListView = (RecyclerView)view.findViewById(R.id.course_progress_detail);
        googleListView.setNestedScrollingEnabled(false);
        adapter = new CourseProgressAdapter(getActivity(),summaries,grades);

        googleListView.setAdapter(adapter);
        googleListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        attendanceBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast can arrive after the fragment has left its activity, and every
                // branch below needs the activity.
                if(getActivity()==null){
                    return;
                }

                // An "exception" extra reports a failed update. "session_expired" sends the user
                // to login and "no_network" shows the no-network icon. Any other value is ignored
                // and nothing is reloaded.
                if(intent.hasExtra("exception")){
                    if("session_expired".equals(intent.getStringExtra("exception"))){
                        WeltebexUtils.sendToLogin(getActivity());
                    }else if("no_network".equals(intent.getStringExtra("exception"))){

                        ((WeltebexActivity)getActivity()).addNoNetworkIcon();
                    }
                }else{
                    // A successful update means the database has new data, so it is read again.
                    new GetProgressSummary().execute();
                }


            }
        };

        gradeLayout = (RelativeLayout)view.findViewById(R.id.grade_layout);
        // The grade section is shown only for premium users.
        if(userInfo.isPremium()){
            gradeLayout.setVisibility(View.VISIBLE);
        }else{
            gradeLayout.setVisibility(View.GONE);
        }
        this.view = view;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loading waits until the fragment is both visible and resumed; fragmentLoaded prevents a
        // second registration if setUserVisibleHint already did it.
        if(fragmentVisible){
            if(!this.fragmentLoaded){
                LocalBroadcastManager.getInstance(getActivity()).
                        registerReceiver(attendanceBroadcastReceiver, new IntentFilter("progressUpdate"));
                Intent intent = new Intent(getActivity(), ProgressUpdater.class);
                getActivity().startService(intent);
                new GetProgressSummary().execute();
                this.fragmentLoaded = true;

            }

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if(isVisibleToUser){

            this.fragmentVisible = true;
            // Before onCreateView the view is null, so only the flag is set here and onResume does
            // the loading later.
            if(this.view!=null){

                if(!this.fragmentLoaded){
                    LocalBroadcastManager.getInstance(getActivity()).
                            registerReceiver(attendanceBroadcastReceiver, new IntentFilter("progressUpdate"));
                    if(getActivity()!=null) {
                        Intent intent = new Intent(getActivity(), ProgressUpdater.class);
                        getActivity().startService(intent);
                        new GetProgressSummary().execute();
                        this.fragmentLoaded = true;
                    }
                }
            }

            if(getActivity()!=null) {
                GoogleAnalyticsHelper.sendView(
                        (WeltebexApplication) getActivity().getApplication(), "core_courses_progress");
            }

        }else{
            // Hiding resets fragmentLoaded, so the next visible period registers the receiver and
            // starts the service again.
            this.fragmentVisible = false;
            this.fragmentLoaded = false;
            if(getActivity()!=null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(attendanceBroadcastReceiver);
            }
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; clearing fragmentLoaded lets the next onResume
        // set everything up again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(attendanceBroadcastReceiver);
        this.fragmentLoaded = false;
    }


    private class GetProgressSummary extends AsyncTask<Void, Void, Void> {
        /**
         * These shadow the fragment's fields. They hold the freshly read rows, which getView then
         * copies into the shared list and map.
         */
        private ArrayList<AttendanceSummary> summaries;
        private ArrayList<StudentGrade> grades;



        @Override
        public Void doInBackground(Void... voids) {
            summaries = WeltebexDatabaseHelper.getAttendanceSummary();
            grades = WeltebexDatabaseHelper.getGradesSummary(0);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try{
                // The task may finish after the fragment is detached or the task is cancelled, and
                // in that case the UI update is skipped.
                if(getActivity()==null || isCancelled()){
                    return;
                }
                ((WeltebexActivity)getActivity()).hideLoadingAnimation();
                getView(summaries, grades);
            }catch (Exception e){
            }

        }
    }

    /**
     * Applies one database read to the screen. The overall attendance row is the one with course
     * id 0, and the overall grade is the one with course id 0 or less. Every other row goes into
     * the adapter's collections. Any exception silently stops the update partway through.
     */
    public synchronized void getView(List<AttendanceSummary> attendances, List<StudentGrade> studentGrades) {


        try {
            TextView noAttendanceMsg = (TextView) view.findViewById(R.id.empty_attendance);
            View progressBar = view.findViewById(R.id.progress_bar);
            View attendanceTotalBar = view.findViewById(R.id.attendance_total_bar);

            // Starts by assuming attendance data exists; the empty case below switches the message
            // back on.
            if(noAttendanceMsg!=null){
                noAttendanceMsg.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                attendanceTotalBar.setVisibility(View.VISIBLE);
            }
            ((WeltebexActivity)getActivity()).hideLoadingAnimation();

            if (attendances == null) {
                attendances = new ArrayList<>();
            }
            // With no rows at all, the message explains the missing attendance. When the
            // no-network icon is showing, a no-network note is appended.
            if (attendances.size() == 0) {
                noAttendanceMsg.setText(getActivity().getString(R.string.empty_attendance_msg));

                View noNetworkIcon = view.findViewById(R.id.no_network_icon);
                if (noNetworkIcon != null && noNetworkIcon.getVisibility() == View.VISIBLE) {
                    noAttendanceMsg.setText(getActivity().getString(R.string.empty_note) + getActivity().getString(R.string.no_network_note));
                }
                if (noAttendanceMsg != null) {
                    noAttendanceMsg.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    attendanceTotalBar.setVisibility(View.GONE);
                }
            }
            // Cleared before refilling so the adapter does not keep courses from an earlier read.
            summaries.clear();

            for (AttendanceSummary attendance : attendances) {

                if (attendance.getCourseId() == 0) {

                    TextView attendancePercentage = (TextView) view.findViewById(R.id.attendance_percentage);
                    // Float division gives a 0–1 ratio. For example, 18 present of 24 gives 0.75,
                    // shown as "75%". A total of 0 gives 0.
                    float attendancePercent = attendance.getTotal() == 0 ? 0f : Float.valueOf(attendance.getPresent()) / Float.valueOf(attendance.getTotal());

                    attendancePercentage.setText(MessageFormat.format("{0,number,#%}", attendancePercent));


                    View presentByTotal = view.findViewById(R.id.attendance_progress_bar);
                    presentByTotal.setVisibility(View.VISIBLE);

                    // The ratio becomes the bar's layout weight, so the bar's width follows the
                    // attendance share within its row.
                    TableRow.LayoutParams params = new TableRow.LayoutParams(
                            presentByTotal.getLayoutParams().width,
                            presentByTotal.getLayoutParams().height,
                            attendancePercent
                    );

                    // Converts 4dp and 10dp to whole pixels for this screen; at density 2.0 they
                    // become 8px and 20px.
                    int marginTopBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getActivity().getResources().getDisplayMetrics());
                    int marginLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

                    params.setMargins(marginLeftRight, marginTopBottom, marginLeftRight, marginTopBottom);

                    presentByTotal.setLayoutParams(params);
                    double percentage = attendancePercent;

                    // Colour bands are below 0.5, from 0.5 to below 0.75, and 0.75 or more; for
                    // example, 0.6 takes the attendance_under_75 colour.
                    if (percentage < 0.5) {
                        presentByTotal.setBackgroundColor(getResources().getColor(R.color.attendance_under_50));
                    } else if (percentage < 0.75) {
                        presentByTotal.setBackgroundColor(getResources().getColor(R.color.attendance_under_75));

                    } else {

                        presentByTotal.setBackgroundColor(getResources().getColor(R.color.attendance_under_100));
                    }
                } else {
                    summaries.add(attendance);

                }
            }

            TextView gradesProgressTxt = (TextView) view.findViewById(R.id.grade_progress);
            TextView gradePercentage = (TextView) view.findViewById(R.id.grades_percentage);

            // With no grade rows the text says none are posted, and the per-course map keeps its
            // earlier entries.
            if (studentGrades.size() == 0) {
                gradesProgressTxt.setText(R.string.no_grades_posted);
            } else {
                for (StudentGrade grade : studentGrades) {

                    if (grade.getCourseId() > 0) {
                        grades.put(grade.getCourseId(), grade);
                    } else {
                        if (grade.getProgessPercentage() > 0) {
                            // DecimalFormat("#") drops the fraction, so 62.4 shows as "62% grading
                            // complete."; a value of zero or less shows the incomplete text.
                            gradesProgressTxt.setText(new DecimalFormat("#").format(grade.getProgessPercentage()) + "% grading complete.");
                        } else {
                            gradesProgressTxt.setText("Grades are incomplete.");
                        }

                        if (grade.getGradePoints() > 0) {
                            // Shows points as whole numbers, e.g. 45 of 60 as "45/60"; when the
                            // points are 0, the earlier text stays.
                            gradePercentage.setText(MessageFormat.format("{0,number,#}", grade.getGradePoints()) + "/" + MessageFormat.format("{0,number,#}", grade.getMaxGradePoints()));
                        }
                    }
                }
            }
            // One notify covers both the list and the map, since the adapter holds the same
            // instances.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {

        }
    }


}
