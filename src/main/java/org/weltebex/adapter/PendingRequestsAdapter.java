/*
 * Lists pending course invitations, one row per email, and lets the user accept or reject each
 * one. updateStudentsList swaps in the list and redraws. onBindViewHolder fills a row and stores
 * the email in the tags of both buttons. The holder's click handler reads that tag back, starts a
 * ManageInvitations with courseId and an accept flag, then shows the server's message and closes
 * the hosting Activity. setCourseId must be called before any click, since courseId is read only
 * at click time.
 */
package org.weltebex.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.weltebex.weltebex.R;
import org.weltebex.models.PendingStudentItem;
import org.weltebex.models.UserInfo;
import org.weltebex.view.RoundedImageView;
import org.json.JSONObject;

public class PendingRequestsAdapter extends RecyclerView.Adapter<PendingRequestsAdapter.ViewHolder> {

    /**
     * Backing rows; null until updateStudentsList is called, and getItemCount treats null as zero
     * rows.
     */
    private List<PendingStudentItem> tempList;
    private LayoutInflater mInflater;
    private Activity context;
    /**
     * Course sent with each accept or reject; stays 0 unless setCourseId is called.
     */
    int courseId;
    String name;

    public PendingRequestsAdapter(Activity context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        UserInfo loggedInUserInfo = UserInfo.getInstance(context);
        // Built as the first name, a space, then the last name of the logged-in user.
        name = loggedInUserInfo.getFirstName() + " " + loggedInUserInfo.getLastName();
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_pending_request, parent, false);
        return new ViewHolder(view);
    }

    private PendingStudentItem getItem(int index) {
        return tempList.get(index);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        PendingStudentItem item = getItem(position);
        final String emailId = item.getEmail();
        holder.studentName.setText(emailId);
        holder.studentID.setText("Invited by : " + item.getInvitedBy());

        // An invitation whose inviter is "teacher" (in any case) shows only the reject button. Any
        // other inviter, including null, shows both buttons.
        if ("teacher".equalsIgnoreCase(item.getInvitedBy())) {
            holder.studentReject.setVisibility(View.VISIBLE);
            holder.studentAccept.setVisibility(View.GONE);
        } else {
            holder.studentReject.setVisibility(View.VISIBLE);
            holder.studentAccept.setVisibility(View.VISIBLE);
        }
        // Both buttons carry the row's email, so onClick can read it without the adapter position.
        // The tags are reset on every bind, so a recycled holder never sends the previous row's
        // email.
        holder.studentAccept.setTag(emailId);
        holder.studentReject.setTag(emailId);
    }

    @Override
    public int getItemCount() {
        return (tempList != null) ? tempList.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView studentName;
        TextView studentID;
        ImageView studentAccept;
        ImageView studentReject;
        RoundedImageView imageStudent;

        public ViewHolder(View itemView) {
            super(itemView);
            studentName = (TextView) itemView.findViewById(R.id.student_name);
            studentID = (TextView) itemView.findViewById(R.id.student_id);
            studentAccept = (ImageView) itemView.findViewById(R.id.student_add);
            studentReject = (ImageView) itemView.findViewById(R.id.student_remove);
            imageStudent =  (RoundedImageView) itemView.findViewById(R.id.student_img);
            studentAccept.setOnClickListener(this);
            studentReject.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The clicked view's id picks the action: student_add sends accept as true and
            // student_remove sends it as false, both for the email in the view's tag.
            int id = view.getId();
            final String emailId = (String) view.getTag();
            if (id == R.id.student_add) {
                ManageInvitations manageInvitations = new ManageInvitations(context, courseId,emailId, true , new onManageCompleted() {
                    @Override
                    public void afterManageComplete(String result) {
                        try {
                            // A result that is not valid JSON, or a reply with neither "error" nor
                            // "status", throws into the catch below. The catch only prints the
                            // trace, so no toast appears and the Activity stays open.
                            JSONObject output = new JSONObject(result);
                            // This branch is taken only when the parsed object has an "error" key.
                            if(result.startsWith("{") && output.has("error")) {
                                Toast.makeText(context, output.getString("error"), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, output.getString("status"), Toast.LENGTH_LONG).show();
                            }
                            // Reached after either message, so the screen closes whether the
                            // server reported an error or a status.
                            context.finish();
                        }catch (Exception exception){
                            exception.printStackTrace();
                        }
                    }
                });
                manageInvitations.execute(new Void[0]);
            } else if (id == R.id.student_remove) {
                // Same flow as accept, with the flag false.
                ManageInvitations manageInvitations = new ManageInvitations(context, courseId,emailId, false , new onManageCompleted() {
                    @Override
                    public void afterManageComplete(String result) {
                        try {
                            JSONObject output = new JSONObject(result);
                            if(result.startsWith("{") && output.has("error")) {
                                Toast.makeText(context, output.getString("error"), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, output.getString("status"), Toast.LENGTH_LONG).show();
                            }
                            context.finish();
                        }catch (Exception exception){
                            exception.printStackTrace();
                        }
                    }
                });
                manageInvitations.execute(new Void[0]);
            }
        }
    }

    /**
     * Replaces the list by reference and redraws every row; passing null empties the view.
     */
    public void updateStudentsList(List<PendingStudentItem> tempList) {
        this.tempList = tempList;
        notifyDataSetChanged();
    }

    /**
     * Callback handed to ManageInvitations; it receives the raw response text, which the click
     * handlers parse as JSON.
     */
    public interface onManageCompleted{
        void afterManageComplete(String result);
    }
}
