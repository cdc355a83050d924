/*
 * Shows one row per AttendanceSummary, with the course's colour and name, its attendance as a
 * percentage and, when one exists, its grade points. The course comes from the course cache in
 * UserInfo and the grade from the grades map, both looked up by the summary's course id. When the
 * course is missing from the cache, the row stays blank and not clickable, and CoursesUpdater is
 * started. Tapping a filled row logs an analytics event and opens CourseActivity on the "PROGRESS"
 * tab, using the Course stored by the holder's last bind.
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

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.CourseActivity;
import org.weltebex.weltebex.R;
import org.weltebex.models.AttendanceSummary;
import org.weltebex.models.Course;
import org.weltebex.models.StudentGrade;
import org.weltebex.models.UserInfo;
import org.weltebex.services.CoursesUpdater;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.Icon;
import org.weltebex.util.GoogleAnalyticsHelper;

public class CourseProgressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<AttendanceSummary> summaries;
    /**
     * Keyed by course id. It must be non-null, because bind calls get on it for every row; a
     * missing key hides the grade views.
     */
    Map<Integer, StudentGrade> grades;
    Context context;
    UserInfo userInfo;

    public CourseProgressAdapter(Context context, ArrayList<AttendanceSummary> summaries, Map<Integer, StudentGrade> grades) {
        this.summaries = summaries;
        this.grades = grades;
        this.context = context;
        // Fetched once, at construction; each bind reads the course cache through this same
        // instance.
        this.userInfo = UserInfo.getInstance(this.context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        View view = mInflater.inflate(R.layout.list_item_course_progress, parent, false);
        return new CourseProgressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AttendanceSummary summary = summaries.get(position);
        CourseProgressViewHolder gradesViewHolder = (CourseProgressViewHolder) holder;
        gradesViewHolder.bind(summary);

        // The divider is handled here instead of in the holder: the last row hides it, and every
        // other row shows it again, for recycled holders.
        View div = holder.itemView.findViewById(R.id.divider_line);

        if (position == getItemCount() - 1) {
            div.setVisibility(View.GONE);
        } else {
            div.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return this.summaries != null ? this.summaries.size() : 0;
    }

    private class CourseProgressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        View courseCircle;
        TextView courseName, attendancePercentage,gradePercentage;
        Course course;
        Icon iconAttendance, iconGrade;

        public CourseProgressViewHolder(View itemView) {
            super(itemView);

            courseCircle = itemView.findViewById(R.id.course_circle);
            courseName = (TextView) itemView.findViewById(R.id.course_name);
            iconAttendance = (Icon) itemView.findViewById(R.id.attendance_icon);

            // The icons' glyphs and typeface never change from row to row, so they are set once,
            // when the holder is created, and not on each bind.
            iconAttendance.setText(R.string.ic_attendance);
            iconAttendance.setTypeface(IcomoonTypefaceHolder.getTypeface());
            attendancePercentage = (TextView) itemView.findViewById(R.id.course_attendance_percentage);

            iconGrade = (Icon) itemView.findViewById(R.id.grade_icon);
            iconGrade.setText(R.string.ic_grade);
            iconGrade.setTypeface(IcomoonTypefaceHolder.getTypeface());
            gradePercentage = (TextView) itemView.findViewById(R.id.grade_percentage);
        }

        public void bind(AttendanceSummary summary) {
            // The course field is overwritten on every bind, even with null; onClick relies on it
            // matching the row currently shown.
            course = userInfo.getCourses().get(summary.getCourseId());

            // When the course is not in the cache, this starts CoursesUpdater and clears the name,
            // colour and click listener for this bind.
            if(course == null){
                // The service is started again on every bind of a row whose course is missing, not
                // just once.
                Intent intent = new Intent(context, CoursesUpdater.class);
                context.startService(intent);
                ((GradientDrawable) courseCircle.getBackground()).setColor(Color.parseColor(FeedAdapter.DEFAULT_COURSE_COLOR));
                courseName.setText("");
                // Removing the listener keeps onClick, which reads course without a null check,
                // from running for a row whose course is null.
                itemView.setOnClickListener(null);
            }else{
                GradientDrawable drawable = (GradientDrawable) courseCircle.getBackground();
                drawable.setColor(Color.parseColor("#" + course.getColor()));
                courseName.setText(course.getName());
                itemView.setOnClickListener(this);
            }

            // With no sessions (total zero), the rate is 0, which avoids dividing by zero. The
            // values are converted to Float so the division is not integer division: present 17 of
            // total 20 gives 0.85, which the "#%" pattern multiplies by 100 and shows as "85%".
            float perc = summary.getTotal() == 0 ? 0f : (Float.valueOf(summary.getPresent()) / Float.valueOf(summary.getTotal()));
            attendancePercentage.setText(MessageFormat.format("{0,number,#%}", perc));

            StudentGrade grade = grades.get(summary.getCourseId());

            // Both branches set visibility, because a recycled holder may have hidden the grade
            // views for an earlier row.
            if(grade == null) {
                iconGrade.setVisibility(View.GONE);
                gradePercentage.setVisibility(View.GONE);
            }else {
                iconGrade.setVisibility(View.VISIBLE);
                gradePercentage.setVisibility(View.VISIBLE);
                // Shows points over the maximum, not a percentage: 42.6 of 50 shows as "43/50".
                gradePercentage.setText(MessageFormat.format("{0,number,#}", grade.getGradePoints()) + "/" + MessageFormat.format("{0,number,#}", grade.getMaxGradePoints()));
            }
        }

        @Override
        public void onClick(View v) {
            GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) context.getApplicationContext(), "core_courses_progress", "course_progress_click", course.getName(), course.getId());
            Intent intent = new Intent(context, CourseActivity.class);
            intent.putExtra("course_id", course.getId());
            intent.putExtra("course_name", course.getName());
            intent.putExtra("tab", "PROGRESS");

            context.startActivity(intent);
        }
    }
}
