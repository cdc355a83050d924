/*
 * Builds the rows of a course picker backed by an ArrayAdapter, using one layout for both the
 * closed view and the drop-down rows. Both getView and getDropDownView go through getCustomView,
 * which inflates a new row on every call and fills in the course's name, its numeric id and a
 * coloured circle. The circle takes the course's colour from the course cache in UserInfo, or
 * falls back to a fixed default when the id is not cached.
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

import java.util.ArrayList;

import org.weltebex.weltebex.R;
import org.weltebex.models.Course;
import org.weltebex.models.UserInfo;

public class CourseSelectorAdapter extends ArrayAdapter<Course> {
    private final Context context;
    private final ArrayList<Course> values;

    public CourseSelectorAdapter(Context context, ArrayList<Course> values) {
        super(context, R.layout.course_selector_item, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // convertView is not passed on, so every call inflates a new row instead of reusing one.
        return getCustomView(position, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, parent);
    }

    private View getCustomView(int position, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Course course = values.get(position);

        View rowView = inflater.inflate(R.layout.course_selector_item, parent, false);
        // A null entry gets the inflated row with none of its fields filled in.
        if(course == null) {
            return rowView;
        }
        TextView textView = (TextView) rowView.findViewById(R.id.course_name);
        TextView courseID = (TextView) rowView.findViewById(R.id.course_id);
        View circle = rowView.findViewById(R.id.course_circle);

        textView.setText(course.getName());
        courseID.setText(String.valueOf(course.getId()));

        // Used when the course id is not in the course cache in UserInfo.
        final int defaultColor = Color.parseColor("#92cd62");
        int courseColor = defaultColor;
        if(UserInfo.getInstance(context).getCourses().get(course.getId()) != null) {
            // The cached colour is hex without "#", like the other adapters, so "#" is added
            // before parsing.
            courseColor = Color.parseColor("#" + UserInfo.getInstance(context).getCourses().get(course.getId()).getColor());
        }
        GradientDrawable drawable = (GradientDrawable) circle.getBackground();
        drawable.setColor(courseColor);

        return rowView;
    }
}
