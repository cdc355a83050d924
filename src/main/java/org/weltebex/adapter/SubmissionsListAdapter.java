/*
 * Lists submissions with the student's name, ID and picture. Each row shows either the submission
 * date with a download button, or a red "Not Submitted". Tapping the download button hands that
 * row's Submissions object to the DownloadClick given to the constructor. The Activity passed in
 * must be a WeltebexActivity whenever a student has an image.
 */
package org.weltebex.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.R;
import org.weltebex.weltebex.ViewSubmissionsActivity;
import org.weltebex.models.Student;
import org.weltebex.models.Submissions;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.DateUtil;
import org.weltebex.view.RoundedImageView;

public class SubmissionsListAdapter extends RecyclerView.Adapter<SubmissionsListAdapter.ViewHolder> {

    /**
     * Null until updateSubmissionsList is called; getItemCount reports zero rows then.
     */
    private List<Submissions> tempList;
    private LayoutInflater mInflater;
    private Activity context;
    /**
     * Receives the Submissions row whose download button was tapped.
     */
    private ViewSubmissionsActivity.DownloadClick downloadClick;

    public SubmissionsListAdapter(Activity context, ViewSubmissionsActivity.DownloadClick downloadClick){
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.downloadClick = downloadClick;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_view_submission,parent,false);
        return new ViewHolder(view);
    }

    private Submissions getItem(int index) {
        return tempList.get(index);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Submissions submissions = getItem(position);
        Student student = submissions.getStudent();
        // With no student, the name and ID are cleared and the guest image is shown, so a recycled
        // holder does not keep the previous row's values.
        if (student != null) {
            holder.studentName.setText(student.getName());
            holder.studentId.setText("ID : " + student.getRegn());
            if (student.getImgUrl() != null) {
                // E.g. image id "abc" gives API_ENDPOINT + "resource/abc/thumb".
                String profileImageEndpoint = context.getString(R.string.API_ENDPOINT) + "resource/" + student.getImgUrl() + "/thumb";
                ((WeltebexActivity) context).loadImage(profileImageEndpoint, holder.studentImg, R.drawable.guest_profile_image);
            } else {
                holder.studentImg.setImageResource(R.drawable.guest_profile_image);
            }
        } else {
            holder.studentName.setText("");
            holder.studentId.setText("");
            holder.studentImg.setImageResource(R.drawable.guest_profile_image);
        }

        // A non-empty resource id marks the row as submitted; null or "" shows it as not
        // submitted.
        if (submissions.getResourceId() != null && ! submissions.getResourceId().isEmpty()){
            Date submittedDate = null;
            try {
                // A date that fails to parse leaves submittedDate null, and that null is still
                // passed to formatDateObj below.
                submittedDate = DateUtil.parseRFC3339Date(submissions.getSubmittedOn());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            holder.submissionStatus.setText("Submitted on "+WeltebexUtils.formatDateObj(submittedDate));
            // Grey text for submitted rows. Both branches set the color, so a recycled row never
            // keeps the red of a missing submission.
            holder.submissionStatus.setTextColor(Color.parseColor("#868686"));
            holder.downloadSubmission.setVisibility(View.VISIBLE);
        } else {
            holder.submissionStatus.setText("Not Submitted");
            holder.submissionStatus.setTextColor(Color.parseColor("#FF0000"));
            // GONE also removes the button's space, so the tap target exists only on submitted
            // rows.
            holder.downloadSubmission.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return (tempList != null) ? tempList.size() : 0;
    }

    /**
     * Non-static, so onClick can read the adapter's current list through getItem.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        RoundedImageView studentImg;
        TextView studentName;
        TextView studentId;
        TextView submissionStatus;
        ImageView downloadSubmission;

        public ViewHolder(View itemView) {
            super(itemView);
            studentImg = (RoundedImageView) itemView.findViewById(R.id.student_img);
            studentName = (TextView) itemView.findViewById(R.id.student_name);
            studentId = (TextView) itemView.findViewById(R.id.student_id);
            submissionStatus = (TextView) itemView.findViewById(R.id.submission_status);
            downloadSubmission = (ImageView) itemView.findViewById(R.id.download_submission);
            downloadSubmission.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION (-1) for a row being removed or before the
            // next layout, so such clicks are ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Looks the row up at click time, so it uses the list set by the latest
            // updateSubmissionsList.
            downloadClick.onDownloadClicked(getItem(position));
        }
    }

    /**
     * Replaces the list by reference and redraws; null shows no rows.
     */
    public void updateSubmissionsList(List<Submissions> tempList) {
        this.tempList = tempList;
        notifyDataSetChanged();
    }
}
