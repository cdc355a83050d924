/*
 * Shows a searchable attendance sheet in a RecyclerView, one row per student with name, ID and a
 * checkbox that writes the present flag straight into the student object. updateList must be
 * called first to supply the list; until then the adapter reports zero rows. Two references are
 * kept: filterList is the full list and tempList holds the rows on screen, which CustomFilter
 * replaces with name matches. Filtered results hold the same student objects, so a mark made while
 * filtered also shows in the full list.
 */
package org.weltebex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.weltebex.weltebex.R;
import org.weltebex.models.StudentListResponse;

public class MarkAttendanceAdapter extends RecyclerView.Adapter<MarkAttendanceAdapter.ViewHolder> implements Filterable {
    /**
     * Rows currently shown. Positions in onBindViewHolder and in the checkbox listener index this
     * list, not the full one.
     */
    private List<StudentListResponse> tempList;
    /**
     * Full list from the last updateList call, which every filter pass searches.
     */
    private List<StudentListResponse> filterList;
    private CustomFilter filter;
    private LayoutInflater mInflater;
    private Context context;

    public MarkAttendanceAdapter(Context ctx) {
        this.context = ctx;
        this.mInflater = LayoutInflater.from(ctx);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_attendance_sheet, parent, false);
        return new ViewHolder(view);
    }

    private StudentListResponse getItem(int position) {
        return tempList.get(position);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        StudentListResponse item = getItem(position);
        holder.studentName.setText(item.getName());
        holder.studentID.setText("ID : " + item.getRegn());
        // The listener reads the position back from this tag when it fires, so it acts on the
        // row's current student.
        holder.markCheckbox.setTag(position);
        // Clearing the listener before the checked state is touched keeps the old listener from
        // running while the row is rebound.
        holder.markCheckbox.setOnCheckedChangeListener(null);
        holder.markCheckbox.setSelected(item.isPresent());
        holder.markCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Integer pos = (Integer) holder.markCheckbox.getTag();
                StudentListResponse currentStudent = getItem(pos);

                // Unchecked paints the row with divider_color and marks the student absent;
                // checked paints it white and marks the student present.
                if (!isChecked) {
                    holder.studentItem.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color));
                    currentStudent.setPresent(false);
                } else {
                    holder.studentItem.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    currentStudent.setPresent(true);
                }
            }
        });

        // Runs after the new listener is attached, so a change of checked state here passes
        // through that listener, which sets the row colour.
        holder.markCheckbox.setChecked(item.isPresent());
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView studentName, studentID;
        CheckBox markCheckbox;
        RelativeLayout studentItem;

        public ViewHolder(View itemView) {
            super(itemView);

            studentName = (TextView) itemView.findViewById(R.id.student_name);
            studentID = (TextView) itemView.findViewById(R.id.student_id);
            markCheckbox = (CheckBox) itemView.findViewById(R.id.check_box);
            studentItem = (RelativeLayout) itemView.findViewById(R.id.item_student_attendance);
        }
    }

    @Override
    public int getItemCount() {
        return tempList != null ? tempList.size() : 0;
    }

    @Override
    public Filter getFilter() {
        // One filter instance is created on first use and reused after that.
        if (filter == null) {
            filter = new CustomFilter();
        }
        return filter;
    }

    /**
     * Both references point at the same list, so the view resets to unfiltered.
     */
    public void updateList(List<StudentListResponse> item) {
        tempList = item;
        filterList = item;
        notifyDataSetChanged();
    }

    public class CustomFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();
            // Matching is a case-insensitive substring test on the name. For example, query "ann"
            // becomes "ANN" and matches "Joanna" as "JOANNA". A null or empty query returns the
            // full list.
            if (charSequence != null && charSequence.length() > 0) {
                charSequence = charSequence.toString().toUpperCase();
                ArrayList<StudentListResponse> filteredList = new ArrayList<>();

                for (int i = 0; i < filterList.size(); i++) {
                    if (filterList.get(i).getName().toUpperCase().contains(charSequence)) {
                        filteredList.add(filterList.get(i));
                    }
                }

                results.count = filteredList.size();
                results.values = filteredList;
            } else {
                results.count = filterList.size();
                results.values = filterList;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResult) {
            // Runs on the UI thread after filtering: the shown rows become the result and the
            // whole list redraws.
            tempList = (List<StudentListResponse>) filterResult.values;
            notifyDataSetChanged();
        }
    }
}
