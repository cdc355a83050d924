/*
 * Shows one card per top-level grade in itemGrades, with its name, its weight as a percentage of
 * the course grade and its points over the maximum. Under each card it builds a nested list of
 * detail rows, taken from detailedGrades by looking up the top-level grade's id. RecyclerView
 * drives the flow: onCreateViewHolder inflates a card, and onBindViewHolder hands the grade at
 * that position to the holder's bind, which fills the text and rebuilds the nested rows. Numbers
 * are printed with the pattern "{0,number,#}", which rounds to a whole number with no grouping
 * separator.
 */
package org.weltebex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

import org.weltebex.weltebex.R;
import org.weltebex.models.StudentGrade;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.Icon;

public class CourseGradesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<StudentGrade> itemGrades;
    /**
     * Keyed by the id of a top-level grade in itemGrades; a missing key or a null list means that
     * card shows no detail rows.
     */
    private Map<Integer, ArrayList<StudentGrade>> detailedGrades;

    public CourseGradesAdapter(Context context, ArrayList<StudentGrade> itemGrades, Map<Integer, ArrayList<StudentGrade>> detailedGrades) {
        this.context = context;
        this.itemGrades = itemGrades;
        this.detailedGrades = detailedGrades;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        View view = mInflater.inflate(R.layout.list_course_grades, parent, false);
        return new GradesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GradesViewHolder gradesViewHolder = (GradesViewHolder) holder;
        StudentGrade grade = itemGrades.get(position);
        gradesViewHolder.bind(grade);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so RecyclerView never calls onBindViewHolder and
        // itemGrades.get is never reached.
        return this.itemGrades != null ? this.itemGrades.size() : 0;
    }

    private class GradesViewHolder extends RecyclerView.ViewHolder {
        private StudentGrade grade;
        private TextView itemName, itemDescription, itemGrade;
        private LinearLayout detailedGrades;
        private View view;

        public GradesViewHolder(View itemView) {
            super(itemView);

            this.view = itemView;

            itemName = (TextView) itemView.findViewById(R.id.item_name);
            itemDescription = (TextView) itemView.findViewById(R.id.item_description);
            itemGrade = (TextView) itemView.findViewById(R.id.item_grade);
            detailedGrades = (LinearLayout) itemView.findViewById(R.id.detailed_grades);
        }

        public void bind(StudentGrade grade) {

            this.grade = grade;

            this.itemName.setText(grade.getParentName());
            // The weight is rounded to a whole number before the suffix is added, so a weight of
            // 25.6 shows as "26% of Course Grade".
            this.itemDescription.setText(MessageFormat.format("{0,number,#}", grade.getWeight()) + "% of Course Grade");
            this.itemGrade.setText(MessageFormat.format("{0,number,#}", grade.getGradePoints()) + "/" + MessageFormat.format("{0,number,#}", grade.getMaxGradePoints()));

            // Holders are recycled, so the nested rows from the grade this card showed before must
            // be cleared; otherwise each rebind would append more rows under the old ones.
            detailedGrades.removeAllViews();
            if(CourseGradesAdapter.this.detailedGrades.get(grade.getId()) != null) {
                for (StudentGrade detGrade: CourseGradesAdapter.this.detailedGrades.get(grade.getId())) {
                    // Each detail row is a fresh view, inflated on every bind with no parent and
                    // then appended to the nested layout.
                    View detailView = View.inflate(context, R.layout.list_course_grade_detail, null);
                    Icon icon = (Icon) detailView.findViewById(R.id.grade_icon);
                    icon.setText(context.getString(R.string.ic_grade));
                    icon.setTypeface(IcomoonTypefaceHolder.getTypeface());

                    TextView detailName = (TextView) detailView.findViewById(R.id.detail_name);
                    detailName.setText(detGrade.getParentName());

                    TextView detailScore = (TextView) detailView.findViewById(R.id.detail_score);
                    detailScore.setText(MessageFormat.format("{0,number,#}", detGrade.getGradePoints()) + "/" + MessageFormat.format("{0,number,#}", detGrade.getMaxGradePoints()));

                    TextView detailPercentage = (TextView) detailView.findViewById(R.id.detail_percentage);
                    // The percentage is printed as it is, with no scaling by 100, so 87.4 shows as
                    // "87%".
                    detailPercentage.setText(MessageFormat.format("{0,number,#}", detGrade.getGradePercentage()) + "%");

                    detailedGrades.addView(detailView);
                }
            }
        }
    }
}
