/*
 * Grid adapter that turns a month Calendar into an array of day labels: blank cells before the
 * weekday of the 1st, then "1" up to the month's last day. The constructor moves the passed
 * calendar to day 1, so DAY_OF_WEEK gives the weekday of the month's first day. update() does not
 * move it, so callers pass a calendar already on day 1. getView only reads the label array, and
 * getItem and getItemId carry no data.
 */
package org.weltebex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.weltebex.weltebex.R;
import org.weltebex.models.CalendarItem;

/**
 * Adapter that displays the days
 * of the month passed
 *
 */
public class CalendarAdapter extends BaseAdapter {

    private ArrayList<CalendarItem> items;

    private String[] days;

    static final int FIRST_DAY_OF_WEEK = 0;

    private Calendar month;

    private Calendar selectedDate;

    private Context context;

    public CalendarAdapter(Context context, Calendar monthCalendar, ArrayList<CalendarItem> items) {
        this.context = context;
        month = monthCalendar;
        // The clone is taken before the day is changed, so selectedDate keeps the original day;
        // month and the caller share one object, which moves to day 1.
        selectedDate = (Calendar) monthCalendar.clone();
        monthCalendar.set(Calendar.DAY_OF_MONTH, 1);

        this.items = items;

        refreshDays();
    }

    /**
     * Refreshes the month
     *
     * @param monthCalendar month
     */
    public void update(Calendar monthCalendar, ArrayList<CalendarItem> itemSet) {
        this.items = itemSet;
        this.month = monthCalendar;
        refreshDays();
    }


    @Override
    public int getCount() {
        return days.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    // create a new view for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (convertView == null)
        {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.grid_calendar_item, null);
        }

        // The label is set on every call, so a recycled cell shows its current day.
        TextView dayView = (TextView) v.findViewById(R.id.date);
        dayView.setText(days[position]);

        return v;
    }


    public void refreshDays() {
        int lastDay = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        // DAY_OF_WEEK is 1 for Sunday; with FIRST_DAY_OF_WEEK at 0, a Sunday start needs no
        // padding.
        int firstDay = month.get(Calendar.DAY_OF_WEEK);

        if (firstDay == 1) {
            days = new String[lastDay + (FIRST_DAY_OF_WEEK * 0)];
        } else {
            // A 30-day month starting on Wednesday (4) gets 30 + 4 - 1 = 33 cells: three blanks,
            // then days 1 to 30.
            days = new String[lastDay + firstDay - (FIRST_DAY_OF_WEEK + 1)];
        }

        int j = FIRST_DAY_OF_WEEK + 1;
        int i = 0;
        int day = 1;
        if (firstDay > 1) {
            // Index firstDay - 1 is blanked here and then overwritten with "1" by the next loop,
            // because j starts at firstDay and writes index j - 1.
            for (i = 0; i < firstDay - FIRST_DAY_OF_WEEK; i++) {
                    days[i] = "";
            }
            j = firstDay;
        }
        // The loop runs to the array's end, so the last cell gets lastDay.
        for (; j <= days.length; j++) {
            days[j-1] = day + "";
           day++;
        }
    }

}
