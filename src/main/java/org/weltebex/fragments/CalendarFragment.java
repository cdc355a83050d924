/*
 * Shows the user's calendar items as a list or as a month grid. The items are read from the local
 * database by a background task. Loading depends on page visibility: setUserVisibleHint and
 * onResume, when the page is visible but not yet loaded, run GetCalendar, register a local
 * receiver for "calendarUpdate" and start CalendarUpdaterService. onPause and hiding the page
 * unregister that receiver. A broadcast with no "exception" extra reloads the items from the
 * database. A "session_expired" exception sends the user to login, and "no_network" adds a
 * no-network icon.
 */
package org.weltebex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Calendar;

import org.weltebex.adapter.CalendarAdapter;
import org.weltebex.adapter.CalendarListAdapter;
import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.CourseworkDetailActivity;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.models.CalendarItem;
import org.weltebex.services.CalendarUpdaterService;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.IconButton;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;

public class CalendarFragment extends Fragment {

    /**
     * View modes compared against viewState: 0 means list only, 1 means GetCalendar's result also
     * fills the month grid.
     */
    private static final int VIEW_STATE_LIST = 0;
    private static final int VIEW_STATE_GRID = 1;
    View view;
    View listView;
    View gridView;
    /**
     * Month shown by the grid. It starts at the current date in onCreateView, and nextMonth and
     * previousMonth change this same object in place.
     */
    private Calendar month;
    /**
     * Replaced as a whole by each GetCalendar result, never appended to. The list click handler
     * indexes it by position, so it must hold what the current list adapter was built with.
     */
    private ArrayList<CalendarItem> items = new ArrayList<CalendarItem>();
    private int viewState = VIEW_STATE_LIST;
    /**
     * These flags make the load, receiver registration and service start happen once per time the
     * page becomes visible. Hiding the page or pausing resets fragmentLoaded.
     */
    boolean fragmentVisible = false;
    boolean fragmentLoaded = false;
    /**
     * Built once per view in onCreateView. The same instance is registered and unregistered, so
     * register calls made before onCreateView runs would pass null.
     */
    BroadcastReceiver calendarBroadcastReceiver;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the container to the fragment framework.
        View view = inflater.inflate(R.layout.fragment_calendar, container,
                false);

        this.view = view;
        listView = view.findViewById(R.id.calendar_list_view);
        // The list starts visible and the grid hidden, matching the initial VIEW_STATE_LIST.
        listView.setVisibility(View.VISIBLE);
        gridView = view.findViewById(R.id.calendar_month_view);
        gridView.setVisibility(View.GONE);
        month = Calendar.getInstance();
        calendarBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent){
                // A broadcast can arrive after the fragment is detached, and every branch below
                // needs the activity.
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
                    // Success carries no data in the intent, so the items are read again from the
                    // database on a background thread.
                    new GetCalendar().execute();
                }
            }
        };
        return view;
    }

    /**
     * Swaps visibility to the grid and fills its header with the month name and four-digit year.
     * The first call creates the adapter; later calls update that same adapter with the current
     * month and items, then notify it.
     */
    protected void populateCalendarGrid() {
        listView.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
        TextView calMonth = (TextView)gridView.findViewById(R.id.calendar_month);
        calMonth.setText(DateFormat.format("MMMM yyyy", month));
        IconButton nextButton = (IconButton)gridView.findViewById(R.id.next_month);
        IconButton prevButton = (IconButton)gridView.findViewById(R.id.previous_month);
        IconButton switchButton = (IconButton)gridView.findViewById(R.id.switch_view);
        nextButton.setTypeface(IcomoonTypefaceHolder.getTypeface());
        prevButton.setTypeface(IcomoonTypefaceHolder.getTypeface());
        switchButton.setTypeface(IcomoonTypefaceHolder.getTypeface());
        GridView grid = (GridView)gridView.findViewById(R.id.calendar_grid);
        if (grid.getAdapter() == null){
            grid.setAdapter(new CalendarAdapter(getActivity(), month, items));
        } else {
            ((CalendarAdapter) grid.getAdapter()).update(month, items);
            ((CalendarAdapter) grid.getAdapter()).notifyDataSetChanged();
        }
    }

    public void nextMonth() {
        // Calendar.add carries over the year, so adding 1 to December gives January of the next
        // year.
        month.add(Calendar.MONTH, +1);
        populateCalendarGrid();
        // Asks for a redraw of the grid container after the adapter was refreshed.
        gridView.invalidate();
    }

    public void previousMonth() {
        month.add(Calendar.MONTH, -1);
        populateCalendarGrid();
        gridView.invalidate();
    }

    public void switchView() {
    }

    protected void getGridView() {


    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops updates while paused. Resetting fragmentLoaded makes onResume reload if the page
        // is still visible.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(calendarBroadcastReceiver);
        fragmentLoaded = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This covers the case where the visible hint arrived before the view existed, when
        // setUserVisibleHint could not load yet, and a return to the page after a pause.
        if (fragmentVisible && !fragmentLoaded){
            new GetCalendar().execute();
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(calendarBroadcastReceiver,
                    new IntentFilter("calendarUpdate"));
            Intent intent = new Intent(getActivity(), CalendarUpdaterService.class);
            getActivity().startService(intent);
            fragmentLoaded = true;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser){
            fragmentVisible = true;
            // A null view means onCreateView has not run yet, so loading is left to onResume
            // through fragmentVisible.
            if (view != null && !fragmentLoaded){
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(calendarBroadcastReceiver,
                        new IntentFilter("calendarUpdate"));
                // fragmentLoaded is set only when the load ran, so a missing activity leaves the
                // load for a later call.
                if (getActivity() != null) {
                    new GetCalendar().execute();
                    Intent intent = new Intent(getActivity(), CalendarUpdaterService.class);
                    getActivity().startService(intent);
                    fragmentLoaded = true;
                }
            }
            if (getActivity() != null) {
                // Sent on every visible hint, even when the page was already loaded.
                GoogleAnalyticsHelper.sendView(((WeltebexApplication) getActivity().getApplication()),
                        "core_courses_calendar");
            }

        } else {
            fragmentVisible = false;
            // Resetting here makes the next showing reload and register again.
            fragmentLoaded = false;
            if (getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(calendarBroadcastReceiver);
            }
        }
    }

    /**
     * Builds a new list adapter on each call and replaces the click listener. The empty-calendar
     * text is hidden first and shown again only when items is empty.
     */
    protected void populateCalendarList() {
        TextView emptyCalendar = (TextView)view.findViewById(R.id.empty_calendar);
        emptyCalendar.setVisibility(View.GONE);
        gridView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        ListView list = (ListView)listView.findViewById(R.id.calendar_list);
        list.setAdapter(new CalendarListAdapter(getActivity(), items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position maps straight into items, because the adapter was built from this same
                // list.
                CalendarItem selectedItem = items.get(position);
                // Items of type "institution" open nothing. Other types open the coursework detail
                // with the type, the parent id as a string, and the course id.
                if (selectedItem != null && !selectedItem.getType().equals("institution")) {
                    Intent intent = new Intent(getActivity(), CourseworkDetailActivity.class);
                    intent.putExtra("type", selectedItem.getType());
                    intent.putExtra("id", String.valueOf(selectedItem.getParentId()));
                    intent.putExtra("course_id", selectedItem.getCourseId());
                    getActivity().startActivity(intent);
                }
            }
        });
        if (items.size() == 0){
            View errorView = view.findViewById(R.id.no_network_icon);
            emptyCalendar.setText(getActivity().getString(R.string.empty_calendar));
            // When this fragment's view shows the no-network icon, the empty message gets a note
            // that the data may be stale.
            if (errorView != null && errorView.getVisibility() == View.VISIBLE){
                emptyCalendar.setText(getActivity().getString(R.string.empty_calendar) +
                        getActivity().getString(R.string.no_network_note));
            }
            emptyCalendar.setVisibility(View.VISIBLE);
        }
        ((WeltebexActivity) getActivity()).hideLoadingAnimation();
    }

    /**
     * Reads the calendar from the database off the main thread and renders it on the main thread.
     */
    private class GetCalendar extends
            AsyncTask<Void, Void, ArrayList<CalendarItem>> {


        public GetCalendar() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<CalendarItem> doInBackground(Void... params) {
            return WeltebexDatabaseHelper.getCalendar();
        }

        @Override
        protected void onPostExecute(ArrayList<CalendarItem> result) {
            // Drops the result if the fragment was detached or the task was cancelled while it
            // ran.
            if (getActivity() == null || isCancelled()){
                return;
            }
            ((WeltebexActivity)getActivity()).hideLoadingAnimation();
            items = result;
            if (viewState == VIEW_STATE_GRID){
                populateCalendarGrid();
            }
            populateCalendarList();
        }

    }
}
