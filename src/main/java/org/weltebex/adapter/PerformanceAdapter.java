/*
 * Shows one row per student with name, registration ID, attendance and grade percentages, and a
 * thumbnail. updateList swaps in the data and onBindViewHolder fills each row. A zero attendance
 * or grade hides that field but keeps its space, and a missing image id falls back to the guest
 * picture. The Context passed in must be a WeltebexActivity whenever a row carries an image.
 */
package org.weltebex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.R;
import org.weltebex.models.StudentListResponse;
import org.weltebex.view.RoundedImageView;

public class PerformanceAdapter extends RecyclerView.Adapter<PerformanceAdapter.ViewHolder> {

    /**
     * Null until updateList is called; getItemCount reports zero rows then.
     */
    private List<StudentListResponse> tempList;
    private LayoutInflater mInflater;
    private Context context;

    public PerformanceAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_performance_student, parent, false);
        return new ViewHolder(view);
    }

    private StudentListResponse getItem(int index) {
        return tempList.get(index);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        StudentListResponse item = getItem(position);
        holder.studentName.setText(item.getName());
        holder.studentID.setText("ID : " +item.getRegn());


        // Zero is read as no data, and the view turns INVISIBLE so the columns stay aligned. Both
        // branches set visibility, which a recycled holder needs.
        if (item.getAttendancePercentage() != 0){
            holder.studentAttendance.setVisibility(View.VISIBLE);
            holder.studentAttendance.setText(item.getAttendancePercentage()+"%");
        } else {
            holder.studentAttendance.setVisibility(View.INVISIBLE);
        }

        if (item.getGradePercentage() != 0.0f){
            holder.studentGrade.setVisibility(View.VISIBLE);
            // Formats to two decimals, e.g. 87.456 gives "87.46%". The decimal separator follows
            // the default locale.
            holder.studentGrade.setText( String.format("%.02f", item.getGradePercentage()) + "%");
        } else {
            holder.studentGrade.setVisibility(View.INVISIBLE);
        }


        if(item.getImgUrl() != null) {
            // E.g. image id "abc" gives API_ENDPOINT + "resource/abc/thumb". The cast needs a
            // WeltebexActivity context, else a ClassCastException when a row has an image.
            String profileImageEndpoint = context.getString(R.string.API_ENDPOINT)+"resource/"+item.getImgUrl()+"/thumb";
            ((WeltebexActivity)context).loadImage(profileImageEndpoint, holder.imageStudent, R.drawable.guest_profile_image);
        } else {
            // Setting the guest image here also clears a picture left in a recycled row.
            holder.imageStudent.setImageResource(R.drawable.guest_profile_image);
        }
    }

    @Override
    public int getItemCount() {
        return (tempList != null) ? tempList.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView studentName;
        TextView studentID;
        TextView studentAttendance;
        TextView studentGrade;
        RoundedImageView imageStudent;

        public ViewHolder(View itemView) {
            super(itemView);
            studentName = (TextView) itemView.findViewById(R.id.student_name);
            studentID = (TextView) itemView.findViewById(R.id.student_id);
            studentAttendance = (TextView) itemView.findViewById(R.id.student_attendance);
            studentGrade = (TextView) itemView.findViewById(R.id.student_grade);
            imageStudent =  (RoundedImageView) itemView.findViewById(R.id.student_img);
        }
    }

    /**
     * Replaces the list by reference and redraws all rows; null shows nothing.
     */
    public void updateList(List<StudentListResponse> tempList) {
        this.tempList = tempList;
        notifyDataSetChanged();
    }
}
