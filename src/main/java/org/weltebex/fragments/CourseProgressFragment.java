/*
 * Shows one course's attendance and grades, read from the local database, in two lists: a grid of
 * absent days and a list of grades. onCreateView builds both lists and a receiver. onResume
 * registers that receiver for "progressUpdate" broadcasts, starts ProgressUpdater and runs a
 * GetProgressSummary load. The load reads and groups rows off the UI thread, then copies them into
 * the collections the grades adapter holds and renders through getView(AttendanceSummary). onPause
 * cancels the tracked loads and unregisters the receiver, so the receiver is only registered
 * between onResume and onPause.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.weltebex.adapter.AbsentDaysAdapter;
import org.weltebex.adapter.CourseGradesAdapter;
import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.models.AttendanceSummary;
import org.weltebex.models.StudentGrade;
import org.weltebex.services.ProgressUpdater;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.util.UIUtils;

public class CourseProgressFragment extends Fragment {

    /**
     * Screen name sent to analytics each time the view is created.
     */
    public static final String SCREEN_NAME = "course_progress";
    RecyclerView absentDetails;
    AbsentDaysAdapter adapter;
    int courseId;
    BroadcastReceiver attendanceBroadcastReceiver;
    CourseGradesAdapter gradesAdapter;
    RecyclerView gradesSection;
    /**
     * Passed by reference to CourseGradesAdapter, so it is refilled in place with clear/addAll and
     * never reassigned, or the adapter would keep showing the old list.
     */
    ArrayList<StudentGrade> itemGrades = new ArrayList<>();
    /**
     * Also shared with the grades adapter by reference; maps the id of each top-level "item" grade
     * to its detail rows.
     */
    Map<Integer, ArrayList<StudentGrade>> detailedGrades = new HashMap<>();
    View view;
    /**
     * Loads started since the last onResume; onPause cancels every entry and onResume clears the
     * list before starting a new load.
     */
    List<AsyncTask<Void,Void,Void>> asyncTasks = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GoogleAnalyticsHelper.sendView((WeltebexApplication) getActivity().getApplication(), SCREEN_NAME);
        View v = inflater.inflate(R.layout.fragment_course_progress, container, false);
        this.view = v;

        adapter = new AbsentDaysAdapter(new ArrayList<String>(), getActivity());
        absentDetails = (RecyclerView) v.findViewById(R.id.absent_grid);

        // Column count is the screen width divided by the value getPixels returns for 70, with
        // integer division. For example, 1080 / 210 gives 5 columns and the remainder is dropped.
        int spanCount = UIUtils.getScreenWidth(getActivity())/ UIUtils.getPixels(70,getActivity());

        RecyclerView.LayoutManager manager = new GridLayoutManager(getActivity(), spanCount);
        absentDetails.setLayoutManager(manager);
        absentDetails.setAdapter(adapter);

        gradesSection = (RecyclerView) v.findViewById(R.id.grade_section);

        gradesAdapter = new CourseGradesAdapter(getActivity(), itemGrades, detailedGrades);

        RecyclerView.LayoutManager manager2 = new LinearLayoutManager(getActivity());
        gradesSection.setLayoutManager(manager2);
        gradesSection.setAdapter(gradesAdapter);

        Intent intent = getActivity().getIntent();
        // Course id from the hosting activity's intent, 0 when the extra is missing. Both database
        // queries use it.
        this.courseId = intent.getIntExtra("course_id",0);

        attendanceBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An "exception" extra takes priority over a reload. Its value is matched
                // literally.
                if(intent.hasExtra("exception")){
                    if("session_expired".equals(intent.getStringExtra("exception"))){
                        WeltebexUtils.sendToLogin(getActivity());
                    }else if("no_network".equals(intent.getStringExtra("exception"))){
                        ((WeltebexActivity) getActivity()).addNoNetworkIcon();
                    }
                }else {
                    // Each reload is tracked so a later onPause can cancel it along with the
                    // others.
                    GetProgressSummary getProgressSummary = new GetProgressSummary();
                    asyncTasks.add(getProgressSummary);
                    getProgressSummary.execute();
                }
            }
        };


        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts that arrive while the
        // fragment is paused are not handled.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(attendanceBroadcastReceiver,
                new IntentFilter("progressUpdate"));
        // The service is started on every resume. The local load below shows stored data at once,
        // and later "progressUpdate" broadcasts trigger further loads.
        Intent intent = new Intent(getActivity(), ProgressUpdater.class);
        getActivity().startService(intent);
        // Drops the tasks that were cancelled in the previous onPause, so the list only holds this
        // resume's loads.
        asyncTasks.clear();;
        GetProgressSummary getProgressSummary = new GetProgressSummary();
        asyncTasks.add(getProgressSummary);
        getProgressSummary.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        for (AsyncTask<Void,Void,Void> task : asyncTasks){
            // After cancel, onPostExecute returns early, so a late result never touches a detached
            // view.
            task.cancel(true);
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(attendanceBroadcastReceiver);
    }

    /**
     * Renders one load result; this overload takes an AttendanceSummary and is separate from
     * Fragment.getView(). On null it shows an empty message, which gets a no-network note appended
     * when the no-network icon is visible, refreshes the grades and returns.
     */
    public void getView(AttendanceSummary result){
        // Clears the grid's child views before new data is bound.
        absentDetails.removeAllViews();
        TextView noDetails = (TextView) view.findViewById(R.id.no_attendance_taken);
        // Hidden on every render and shown again only for a null result or a zero total.
        noDetails.setVisibility(View.GONE);
        ((WeltebexActivity) getActivity()).hideLoadingAnimation();

        if(null==result) {
            noDetails.setText(getActivity().getString(R.string.empty_attendance_msg));
            View noNetIcon = view.findViewById(R.id.no_network_icon);
            if(null!=noNetIcon && noNetIcon.getVisibility()==View.VISIBLE)
                noDetails.setText(getActivity().getString(R.string.empty_note)+getActivity().getString(R.string.no_network_note));
            noDetails.setVisibility(View.VISIBLE);
            gradesAdapter.notifyDataSetChanged();
            return;
        }

        TextView percentage = (TextView) view.findViewById(R.id.attendance_percentage);
        RelativeLayout progressLayout = (RelativeLayout) view.findViewById(R.id.progress_attendance);

        // Computed before the zero check. With a total of 0 the float division gives NaN or
        // Infinity, but the value is only shown when the total is non-zero. Example: 18 present
        // out of 20 gives 0.9.
        float per = Float.valueOf(result.getPresent())/Float.valueOf(result.getTotal());
        TextView attendanceDesc = (TextView) view.findViewById(R.id.attendance_detail);

        // With no classes recorded, the message shows and the progress ring and percentage are
        // hidden.
        if(result.getTotal()==0){
            noDetails.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            percentage.setVisibility(View.GONE);
        }else {
            // The "#%" pattern multiplies by 100 and shows a whole number, so 0.9 becomes "90%".
            percentage.setText(MessageFormat.format("{0,number,#%}", per));
        }

        // A total of 0 with 0 present also lands here, so the adapter is cleared and the text
        // reads "present for all classes".
        if(result.getPresent()>=result.getTotal()) {
            attendanceDesc.setText("Marked present for all classes.");
            adapter.clear();
            adapter.notifyDataSetChanged();
        }else{
            // Example: total 20 and present 18 gives "Marked absent for 2 out of 20 classes."
            attendanceDesc.setText("Marked absent for "+(result.getTotal()-result.getPresent())+
                    " out of "+result.getTotal()+" classes.");
            // The absent dates come as one string joined by "<br/>"; splitting it gives one grid
            // cell per date.
            String[] absentDaysArray = result.getAbsentOn().split("<br/>");
            adapter.clear();
            adapter.getAbsentDays().addAll(Arrays.asList(absentDaysArray));
            adapter.notifyDataSetChanged();
        }

        // Runs on both the full and the zero-total path, after onPostExecute has already refilled
        // the shared grade collections.
        gradesAdapter.notifyDataSetChanged();

    }

    /**
     * Loads one course's progress from the database off the UI thread. It keeps its results in its
     * own fields until onPostExecute publishes them.
     */
    private class GetProgressSummary extends AsyncTask<Void,Void,Void>{

        AttendanceSummary result;
        ArrayList<StudentGrade> loadedItems = new ArrayList<>();
        Map<Integer, ArrayList<StudentGrade>> loadedDetails = new HashMap<>();

        @Override
        protected Void doInBackground(Void... params) {
            result = WeltebexDatabaseHelper.getAttendanceSummary(courseId);
            // This local list shadows the field of the same name, so the field keeps the
            // attendance summary for onPostExecute.
            ArrayList<StudentGrade> result =  WeltebexDatabaseHelper.getGradesSummary(courseId);
            // Rows are collected into task-local collections here and copied into the ones the
            // grades adapter reads on the UI thread in onPostExecute.
            for(StudentGrade grade : result){
                // A row of parent type "item" is top-level. Its details are the other rows whose
                // item id equals its parent id, found by a full scan for each top-level row, and
                // they are stored under the top-level row's own id.
                if("item".equals(grade.getParentType())){
                    loadedItems.add(grade);
                    ArrayList<StudentGrade> detailed = new ArrayList<>();
                    for (StudentGrade item : result) {
                        if(!"item".equals(item.getParentType()) && item.getItemId()==grade.getParentId()){
                            detailed.add(item);
                        }
                    }
                    loadedDetails.put(grade.getId(), detailed);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Skips a load that onPause cancelled after the background work had finished.
            if(isCancelled())
                return;
            try {
                // getActivity() is null once the fragment is detached, so nothing is rendered in
                // that case.
                if (null != getActivity() && !isCancelled()) {
                    ((WeltebexActivity) getActivity()).hideLoadingAnimation();
                    itemGrades.clear();
                    itemGrades.addAll(loadedItems);
                    // Entries are added or replaced by grade id; unlike itemGrades, the map is not
                    // cleared first.
                    detailedGrades.putAll(loadedDetails);
                    getView(result);
                }
            }catch (Exception e){
                // errors while updating the view are ignored
            }

        }
    }

}
