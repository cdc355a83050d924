/*
 * Backs a month calendar grid where each cell is one Date from monthlyDates, showing its day
 * number, greyed when outside currentDate's month, highlighted when it is today, and marked with
 * an event indicator when a Schedule starts on that day. Tapping a cell opens
 * SelectTimeAttendanceActivity with a one-day StartDate/EndDate range and the course, unless the
 * date is in the future or, with restrictPostAttendance on, too many days in the past.
 * updateEvents and setCourseID swap the schedule and course settings and redraw the grid through
 * notifyDataSetChanged.
 */
package org.weltebex.custom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.weltebex.weltebex.R;
import org.weltebex.weltebex.SelectTimeAttendanceActivity;
import org.weltebex.models.Schedule;
import org.weltebex.util.DateUtil;

/**
 * The superclass is given no backing list, so getCount, getItem and getPosition are overridden to
 * read monthlyDates instead.
 */
public class GridAdapter extends ArrayAdapter {

    private static final String TAG = GridAdapter.class.getSimpleName();

    /**
     * Cells in grid order; the position passed to getView indexes directly into this list.
     */
    private List<Date> monthlyDates;
    /**
     * Only its month and year are read, to decide which cells belong to the displayed month.
     */
    private Calendar currentDate;
    /**
     * May be null or empty, in which case no cell shows an event indicator.
     */
    private List<Schedule> allEvents;
    private Context context;
    private LayoutInflater mInflater;
    private int courseId;
    private String courseName;
    private boolean restrictPostAttendance;
    /**
     * Compared against a whole-day difference when restrictPostAttendance is true.
     */
    private int restrictTime;

    public GridAdapter(Context context, List<Date> monthlyDates, Calendar currentDate, List<Schedule> allEvents, int courseId, String courseName, boolean restrictPostAttendance, int restrictTime) {
        super(context, R.layout.single_cell_layout);
        this.context = context;
        this.monthlyDates = monthlyDates;
        this.currentDate = currentDate;
        this.allEvents = allEvents;
        this.courseId = courseId;
        this.courseName = courseName;
        this.mInflater = LayoutInflater.from(context);
        this.restrictPostAttendance = restrictPostAttendance;
        this.restrictTime = restrictTime;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Date date = monthlyDates.get(position);
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(date);
        final int displayDayValue = dateCal.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so March gives 2 and is stored as 3; every month
        // comparison and intent string below uses this 1-based form.
        final int displayMonth = dateCal.get(Calendar.MONTH) + 1;
        final int displayYear = dateCal.get(Calendar.YEAR);
        int currentMonth = currentDate.get(Calendar.MONTH) + 1;
        int currentYear = currentDate.get(Calendar.YEAR);

        View view;
        // Recycled cells keep the colour, typeface and indicator state of their previous date,
        // which is why every branch below sets all three explicitly.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.single_cell_layout, parent, false);
        } else {
            view = convertView;
        }
        //Add day to calendar
        TextView calendarDate = (TextView) view.findViewById(R.id.calendar_date_id);
        calendarDate.setText(String.valueOf(displayDayValue));

        Calendar today = Calendar.getInstance();
        int todayDay = today.get(Calendar.DAY_OF_MONTH);
        int todayMonth = today.get(Calendar.MONTH) + 1;
        int todayYear = today.get(Calendar.YEAR);

        //Add events to calendar
        if (displayMonth == currentMonth && displayYear == currentYear) {
            // Today is highlighted only when it lies in the displayed month, since this check sits
            // inside the month test.
            if(todayDay == displayDayValue && todayMonth == displayMonth && todayYear == displayYear) {
                calendarDate.setTextColor(Color.parseColor("#c9187a"));
                calendarDate.setTypeface(null, Typeface.BOLD);
            }
            else{
                calendarDate.setTextColor(Color.parseColor("#000000"));
                calendarDate.setTypeface(null, Typeface.NORMAL);
            }

            TextView eventId = view.findViewById(R.id.event_id);
            // Hidden first so a cell stays unmarked when no schedule matches or the list is empty.
            eventId.setVisibility(View.GONE);

            Calendar calEvents = Calendar.getInstance();
            if (allEvents != null && allEvents.size() > 0) {
                for(int i=0; i < allEvents.size(); i++ ){
                    String scheduleDate = allEvents.get(i).getStart();
                    // A missing start is normalised to an empty string before it is handed to
                    // DateUtil.formatTransactionDate.
                    if(scheduleDate == null || scheduleDate.isEmpty())
                        scheduleDate = "";
                    Date fromDate = DateUtil.formatTransactionDate(scheduleDate);
                    calEvents.setTime(fromDate);
                    // Only day, month and year are compared, so the time of day of the schedule
                    // start is ignored; the loop stops at the first match so a later miss cannot
                    // hide the indicator again.
                    if(displayDayValue == calEvents.get(Calendar.DAY_OF_MONTH)
                            && displayMonth == calEvents.get(Calendar.MONTH) + 1
                            && displayYear == calEvents.get(Calendar.YEAR)){
                        eventId.setVisibility(View.VISIBLE);
                        break;
                    }
                    else {
                        eventId.setVisibility(View.GONE);
                    }
                }
            }
        }
        else {
            // Leading and trailing days from adjacent months are greyed and never show an
            // indicator, whatever their events.
            calendarDate.setTextColor(Color.parseColor("#cccccc"));
            view.findViewById(R.id.event_id).setVisibility(View.GONE);
            calendarDate.setTypeface(null, Typeface.NORMAL);
        }

        // A new listener replaces any earlier one on a recycled view; it captures this cell's date
        // values, and reads courseId and courseName from the fields when tapped.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calCurr = Calendar.getInstance();
                int currDay = calCurr.get(Calendar.DAY_OF_MONTH);
                int currMonth = calCurr.get(Calendar.MONTH) + 1;
                int currYear = calCurr.get(Calendar.YEAR);

                // Today is always allowed, before any restriction check is reached.
                if(currDay == displayDayValue && currMonth == displayMonth && currYear == displayYear) {
                    // Display selected date
                    Toast.makeText(context, "Clicked on date : " + displayDayValue + "/" + displayMonth + "/" + displayYear, Toast.LENGTH_LONG).show();

                    Intent in = new Intent(context, SelectTimeAttendanceActivity.class);
                    // Parts are not zero-padded, so day 5 of month 3 is sent as year-3-5.
                    in.putExtra("StartDate", displayYear + "-" + displayMonth + "-" + displayDayValue);

                    Calendar calEnddDate = Calendar.getInstance();
                    calEnddDate.setTime(dateCal.getTime());
                    // Adding a day through Calendar rolls the month and year, so day 31 of month
                    // 12 becomes day 1 of month 1 of the next year.
                    calEnddDate.add(Calendar.DAY_OF_MONTH, +1);
                    in.putExtra("EndDate", calEnddDate.get(Calendar.YEAR) + "-" + (calEnddDate.get(Calendar.MONTH) + 1) + "-" + calEnddDate.get(Calendar.DAY_OF_MONTH));

                    in.putExtra("courseId", courseId);
                    in.putExtra("CourseName", courseName);
                    context.startActivity(in);
                }
                else if(dateCal.before(calCurr)){
                    if(restrictPostAttendance){
                        // DateUtil.getDifferenceDays measures from the cell date to now; the entry
                        // opens only when this is strictly below restrictTime, so restrictTime 3
                        // allows differences 0 to 2 and blocks 3, and restrictTime 0 blocks every
                        // past date.
                        long days = DateUtil.getDifferenceDays(dateCal.getTimeInMillis(), calCurr.getTimeInMillis());
                        if(days < restrictTime){
                            // Display selected date
                            Toast.makeText(context, "Clicked on date : " + displayDayValue + "/" + displayMonth + "/" + displayYear, Toast.LENGTH_LONG).show();

                            Intent in = new Intent(context, SelectTimeAttendanceActivity.class);
                            in.putExtra("StartDate", displayYear + "-" + displayMonth + "-" + displayDayValue);

                            Calendar calEnddDate = Calendar.getInstance();
                            calEnddDate.setTime(dateCal.getTime());
                            calEnddDate.add(Calendar.DAY_OF_MONTH, +1);
                            in.putExtra("EndDate", calEnddDate.get(Calendar.YEAR) + "-" + (calEnddDate.get(Calendar.MONTH) + 1) + "-" + calEnddDate.get(Calendar.DAY_OF_MONTH));

                            in.putExtra("courseId", courseId);
                            in.putExtra("CourseName", courseName);
                            context.startActivity(in);
                        }
                        else{
                            Toast.makeText(context, "Attendance entries are not allowed to be posted. For additional information, please contact your college administrator.", Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // Without the restriction any past date opens the attendance screen.
                        Toast.makeText(context, "Clicked on date : " + displayDayValue + "/" + displayMonth + "/" + displayYear, Toast.LENGTH_LONG).show();

                        Intent in = new Intent(context, SelectTimeAttendanceActivity.class);
                        in.putExtra("StartDate", displayYear + "-" + displayMonth + "-" + displayDayValue);

                        Calendar calEnddDate = Calendar.getInstance();
                        calEnddDate.setTime(dateCal.getTime());
                        calEnddDate.add(Calendar.DAY_OF_MONTH, +1);
                        in.putExtra("EndDate", calEnddDate.get(Calendar.YEAR) + "-" + (calEnddDate.get(Calendar.MONTH) + 1) + "-" + calEnddDate.get(Calendar.DAY_OF_MONTH));

                        in.putExtra("courseId", courseId);
                        in.putExtra("CourseName", courseName);
                        context.startActivity(in);
                    }
                }
                else{
                    // Any date not today and not before now falls here.
                    Toast.makeText(context, "You cannot take attendance for future dates", Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    @Override
    public int getCount() {
        // The grid shows exactly one cell per entry in monthlyDates.
        return monthlyDates.size();
    }

    @Override
    public Object getItem(int position) {
        return monthlyDates.get(position);
    }

    @Override
    public int getPosition(Object item) {
        // Relies on Date.equals, so only a Date with the same instant is found; otherwise -1.
        return monthlyDates.indexOf(item);
    }


    /**
     * Replaces schedule and course settings together and redraws every cell; monthlyDates and
     * currentDate stay as given to the constructor.
     */
    public void updateEvents(List<Schedule> allEvents, int courseId, String courseName, boolean restrictPostAttendance, int restrictTime){
        this.allEvents = allEvents;
        this.courseId = courseId;
        this.courseName = courseName;
        this.restrictPostAttendance = restrictPostAttendance;
        this.restrictTime = restrictTime;
        notifyDataSetChanged();
    }

    /**
     * Changes only the course passed to the attendance screen; events and restriction settings are
     * kept.
     */
    public void setCourseID(int courseId, String courseName){
        this.courseId = courseId;
        this.courseName = courseName;
        notifyDataSetChanged();
    }

    private void createAttendance(){

    }
}
