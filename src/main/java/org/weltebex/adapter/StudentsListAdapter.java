/*
 * Lists students for course setup, each with name, ID, thumbnail and an on/off switch. The adapter
 * remembers switched-off students in a set kept across binds. onBindViewHolder points the holder
 * at its student and sets the switch from that set. The holder's listener then adds or removes
 * that student as the switch changes, and every switch starts on.
 */
package org.weltebex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.R;
import org.weltebex.models.StudentListResponse;
import org.weltebex.view.RoundedImageView;

public class StudentsListAdapter extends RecyclerView.Adapter<StudentsListAdapter.ViewHolder> {

    /**
     * Null until updateStudentsList is called; getItemCount reports zero rows then.
     */
    private List<StudentListResponse> tempList;
    // Students whose switch the user has turned off, so rebinding keeps that choice.
    private final Set<StudentListResponse> switchedOffStudents =
            Collections.newSetFromMap(new IdentityHashMap<StudentListResponse, Boolean>());
    private LayoutInflater mInflater;
    private Context context;

    public StudentsListAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_course_setup_student, parent, false);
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
        // Each bind restores the switch state the user last chose for this student (on by default).
        // setChecked also fires the listener set in the holder, so logic added there runs on each
        // bind.
        holder.item = item;
        // The holder's item is set just above so that the listener fired here records the change
        // for this student. Otherwise it would record it for the student the recycled holder
        // showed before.
        holder.studentSwitch.setChecked(!switchedOffStudents.contains(item));

        if(item.getImgUrl() != null) {
            // E.g. image id "abc" gives API_ENDPOINT + "resource/abc/thumb". The cast needs a
            // WeltebexActivity context.
            String profileImageEndpoint = context.getString(R.string.API_ENDPOINT)+"resource/"+item.getImgUrl()+"/thumb";
            ((WeltebexActivity)context).loadImage(profileImageEndpoint, holder.imageStudent, R.drawable.guest_profile_image);
        } else {
            // Also clears a previous row's picture from a recycled holder.
            holder.imageStudent.setImageResource(R.drawable.guest_profile_image);
        }
    }

    @Override
    public int getItemCount() {
        return (tempList != null) ? tempList.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener{

        TextView studentName;
        TextView studentID;
        Switch studentSwitch;
        RoundedImageView imageStudent;
        /**
         * Student currently bound to this holder; null until the first bind.
         */
        StudentListResponse item;

        public ViewHolder(View itemView) {
            super(itemView);
            studentName = (TextView) itemView.findViewById(R.id.student_name);
            studentID = (TextView) itemView.findViewById(R.id.student_id);
            studentSwitch = (Switch) itemView.findViewById(R.id.student_switch);
            imageStudent =  (RoundedImageView) itemView.findViewById(R.id.student_img);
            studentSwitch.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Skips changes made before the first bind, when no student is attached.
            if (item == null) {
                return;
            }
            // E.g. turning a student's switch off adds that student, and turning it on again
            // removes them, so the set holds only switched-off students.
            if (b) {
                switchedOffStudents.remove(item);
            } else {
                switchedOffStudents.add(item);
            }
        }
    }

    /**
     * Replaces the list by reference and redraws; the switched-off set is kept.
     */
    public void updateStudentsList(List<StudentListResponse> tempList) {
        this.tempList = tempList;
        notifyDataSetChanged();
    }
}
