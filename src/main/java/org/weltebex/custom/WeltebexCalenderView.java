package org.weltebex.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.weltebex.models.Schedule;

/**
 * Month calendar for taking attendance: a header with previous/next month buttons and the month's
 * title, a row of weekday names, and a 7-column grid of 42 days starting with the week of the 1st
 * (the locale's first weekday). GridAdapter draws the cells, marks days with a schedule and opens
 * attendance entry on tap. Built in code, so it needs no layout of its own.
 */
public class WeltebexCalenderView extends LinearLayout {

    private static final int DAYS_IN_GRID = 42;
    private static final int DAYS_IN_WEEK = 7;

    private final Calendar currentMonth = Calendar.getInstance();
    private final SimpleDateFormat titleFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
    private TextView monthTitle;
    private GridView calendarGrid;
    private GridAdapter adapter;

    private List<Schedule> events;
    private int courseId;
    private String courseName;
    private boolean restrictPostAttendance;
    private int restrictTime;

    public WeltebexCalenderView(Context context) {
        super(context);
        init();
    }

    public WeltebexCalenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Days start at midnight, so GridAdapter's day differences count calendar days.
        currentMonth.set(Calendar.DAY_OF_MONTH, 1);
        currentMonth.set(Calendar.HOUR_OF_DAY, 0);
        currentMonth.set(Calendar.MINUTE, 0);
        currentMonth.set(Calendar.SECOND, 0);
        currentMonth.set(Calendar.MILLISECOND, 0);

        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button previous = new Button(getContext());
        previous.setText("<");
        previous.setContentDescription("Previous month");
        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonth(-1);
            }
        });
        Button next = new Button(getContext());
        next.setText(">");
        next.setContentDescription("Next month");
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonth(1);
            }
        });
        monthTitle = new TextView(getContext());
        monthTitle.setGravity(Gravity.CENTER);
        monthTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        monthTitle.setTypeface(null, Typeface.BOLD);
        header.addView(previous, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        header.addView(monthTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        header.addView(next, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        addView(buildWeekdayRow(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        calendarGrid = new GridView(getContext());
        calendarGrid.setNumColumns(DAYS_IN_WEEK);
        calendarGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        addView(calendarGrid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        showMonth(0);
    }

    /** Short weekday names, starting with the locale's first day of the week. */
    private View buildWeekdayRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        String[] names = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        int first = currentMonth.getFirstDayOfWeek();
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            TextView day = new TextView(getContext());
            day.setGravity(Gravity.CENTER);
            // Calendar weekdays run from SUNDAY (1) to SATURDAY (7).
            day.setText(names[(first - 1 + i) % DAYS_IN_WEEK + 1]);
            row.addView(day, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        return row;
    }

    /**
     * Moves the shown month by monthOffset (0 redraws it) and gives the grid a new adapter for
     * that month, carrying the events and course settings over.
     */
    private void showMonth(int monthOffset) {
        currentMonth.add(Calendar.MONTH, monthOffset);
        monthTitle.setText(titleFormat.format(currentMonth.getTime()));

        Calendar day = (Calendar) currentMonth.clone();
        int offset = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + DAYS_IN_WEEK) % DAYS_IN_WEEK;
        day.add(Calendar.DAY_OF_MONTH, -offset);
        List<Date> dates = new ArrayList<>(DAYS_IN_GRID);
        for (int i = 0; i < DAYS_IN_GRID; i++) {
            dates.add(day.getTime());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        adapter = new GridAdapter(getContext(), dates, (Calendar) currentMonth.clone(), events,
                courseId, courseName, restrictPostAttendance, restrictTime);
        calendarGrid.setAdapter(adapter);
    }

    /** The course that attendance taken from this calendar is for. */
    public void setCourseID(int courseId, String courseName) {
        this.courseId = courseId;
        this.courseName = courseName;
        adapter.setCourseID(courseId, courseName);
    }

    /**
     * Marks the days that have a schedule and sets the posting rule: with restrictPostAttendance,
     * past days older than restrictTime days cannot be opened. Kept when the month changes.
     */
    public void setUpEvents(List<Schedule> events, int courseId, String courseName, boolean restrictPostAttendance, int restrictTime) {
        this.events = events;
        this.courseId = courseId;
        this.courseName = courseName;
        this.restrictPostAttendance = restrictPostAttendance;
        this.restrictTime = restrictTime;
        adapter.updateEvents(events, courseId, courseName, restrictPostAttendance, restrictTime);
    }
}
