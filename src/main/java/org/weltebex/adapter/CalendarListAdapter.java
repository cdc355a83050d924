/*
 * List adapter for calendar items. It picks an icon glyph by item type (assignment, exam, anything
 * else as institution) and shows the title. It shows the course name and color circle from the
 * UserInfo course map, or the institution name when no course matches. A badge shows the start
 * date's day of month and abbreviated month. A new row is inflated on every call, and a null start
 * date is replaced on the item itself with the current time.
 */
package org.weltebex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.weltebex.weltebex.R;
import org.weltebex.models.CalendarItem;
import org.weltebex.models.Course;
import org.weltebex.models.UserInfo;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.Icon;
import org.weltebex.util.DateUtil;

public class CalendarListAdapter extends ArrayAdapter<CalendarItem> {
    Context context;

    ArrayList<CalendarItem> items;

    public CalendarListAdapter(Context context, ArrayList<CalendarItem> items) {
        super(context, R.layout.list_calendar, items);

        this.context = context;
        this.items = items;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent ) {
        CalendarItem item = items.get(position);

        UserInfo userInfo = UserInfo.getInstance(context);

        // A null item skips the lookup, and an id missing from the map also gives null; both lead
        // to the institution fallback below.
        Course course = item == null ? null : userInfo.getCourses().get(item.getCourseId());

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.list_calendar, parent, false);

        if (item == null) {
            return rowView;
        }

        Icon typeIcon = (Icon) rowView.findViewById(R.id.type_icon);
        typeIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());

        // The literal comes first, so a null type falls through to the institution icon without
        // throwing.
        if ("assignment".equals(item.getType())) {
            typeIcon.setText(context.getString(R.string.ic_assignment));
        }

        else if ("exam".equals(item.getType())) {
            typeIcon.setText(context.getString(R.string.ic_exam));
            // Only exams set a color; since every row is freshly inflated, the other branches need
            // no reset.
            typeIcon.setTextColor(context.getResources().getColor(R.color.ExamIconColor));
        }

        else {
            typeIcon.setText(context.getString(R.string.ic_institution));
        }

        TextView title = (TextView) rowView.findViewById(R.id.title);
        title.setText(item.getTitle());

        TextView courseName = (TextView) rowView.findViewById(R.id.course_name);
        View courseCircle = rowView.findViewById(R.id.course_circle);

        if (course != null) {
            courseName.setText(course.getName());
            ((GradientDrawable) courseCircle.getBackground()).setColor(Color.parseColor("#" + course.getColor()));
        }
        else {
            courseName.setText(userInfo.getInstitutionName());
            courseCircle.setVisibility(View.GONE);
        }

        TextView abbrDateTextView = (TextView) rowView.findViewById(R.id.item_due_date);
        // This runs before the null check below, so DateUtil.timelineAbrFuture receives the raw
        // start value, null included.
        abbrDateTextView.setText(DateUtil.timelineAbrFuture(item.getStart()));

        // The current time is written into the item, so later calls and other readers of the list
        // see it as the start.
        if (item.getStart() == null) {
            item.setStart(new Date());
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(item.getStart());

        TextView dateView = (TextView) rowView.findViewById(R.id.calendar_badge_date);
        dateView.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));

        TextView monthView = (TextView) rowView.findViewById(R.id.calendar_badge_month);
        // "MMM" gives the short month name in the default locale.
        monthView.setText(new SimpleDateFormat("MMM").format(item.getStart()));

        return rowView;
    }
}
