/*
 * Lists the user's courses, one row each, with a coloured circle, the course name and, for
 * non-premium users only, the course code. Each row's divider line is hidden on the last row, so
 * the list ends without a trailing line. Tapping a row sends an analytics click event and opens
 * CourseActivity, passing the course's id, name, code and type, plus the tab name given to the
 * constructor. The holder keeps the Course it last bound, and its click handler reads that field.
 */
package org.weltebex.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.CourseActivity;
import org.weltebex.weltebex.R;
import org.weltebex.models.Course;
import org.weltebex.models.UserInfo;
import org.weltebex.util.GoogleAnalyticsHelper;

public class CourseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final ArrayList<Course> courses;
    /**
     * Passed through unchanged as the "tab" extra of every Intent this adapter starts.
     */
    private String tabName;

    public CourseListAdapter(Context context, ArrayList<Course> courses, String tabName) {
        this.context = context;
        this.courses = courses;
        this.tabName = tabName;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView;
        rootView = inflater.inflate(R.layout.list_course, parent, false);
        return new CourseViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Course course = courses.get(position);
        CourseViewHolder courseViewHolder = (CourseViewHolder) holder;
        courseViewHolder.bind(course);
        // The divider depends on the position and the total count. With 3 courses, position 2
        // hides its line and positions 0 and 1 show theirs.
        courseViewHolder.addDivider(position, getItemCount());
    }

    @Override
    public int getItemCount() {
        // Unlike the other adapters here, this one does no null check, so courses must be
        // non-null.
        return courses.size();
    }

    @Override
    public int getItemViewType(int position){
        // Every row uses the same layout, so all holders are CourseViewHolder and the cast in
        // onBindViewHolder holds.
        return 0;
    }

    private class CourseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView courseName, courseCode;
        View courseCircle, div;
        Course course;

        public CourseViewHolder(View itemView) {
            super(itemView);

            courseCircle = itemView.findViewById(R.id.course_circle);
            courseName = (TextView) itemView.findViewById(R.id.course_name);
            div = itemView.findViewById(R.id.divider_line);
            courseCode = (TextView) itemView.findViewById(R.id.course_code);

            itemView.setOnClickListener(this);
        }

        public void bind(Course course) {

            this.course = course;
            // A null course is still stored, so onClick returns early for this row, but the views
            // keep whatever an earlier bind put in them.
            if(course == null) {
                return;
            }
            // The circle's background must be a GradientDrawable. The colour is stored as hex
            // without "#", so "92cd62" becomes "#92cd62", and Color.parseColor throws
            // IllegalArgumentException on a malformed value.
            GradientDrawable drawable = (GradientDrawable) this.courseCircle.getBackground();
            drawable.setColor(Color.parseColor("#" + course.getColor()));

            this.courseName.setText(course.getName());

            // Both branches set the visibility, because a recycled holder may still carry the
            // state left by a row of the other kind.
            if(!UserInfo.getInstance(context).isPremium()) {
                this.courseCode.setVisibility(View.VISIBLE);
                this.courseCode.setText("Code: " + course.getCourseCode());
            }else{
                this.courseCode.setVisibility(View.GONE);
            }
        }

        public void addDivider(int pos, int size) {
            // Only the final position hides the line; every other row shows it again, in case the
            // holder was last used for the final row.
            if (pos == size - 1) {
                div.setVisibility(View.GONE);
            } else {
                div.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            if (course == null) {
                return;
            }

            GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) context.getApplicationContext(), "core_courses_courses", "couse_select", course.getName(), course.getId());

            // The extras carry enough data for CourseActivity to show the course without a lookup:
            // its id, name, code and type, and which tab to open.
            Intent intent = new Intent(context, CourseActivity.class);
            intent.putExtra("course_id", course.getId());
            intent.putExtra("course_name", course.getName());
            intent.putExtra("course_code", course.getCourseCode());
            intent.putExtra("tab", tabName);
            intent.putExtra("course_type", course.getCourseType());

            context.startActivity(intent);
        }
    }
}
