/*
 * Builds the row view for one comment position; it is a plain helper, not an Android adapter. Each
 * row shows the author's thumbnail, loaded through the activity when images are enabled. It also
 * shows the author name in bold with the body as HTML and clickable links, plus a relative day and
 * clock time. Rows written by the logged-in user get a delete icon. Confirming starts
 * DeleteComment, which sends a DELETE request, removes the comment from the local database, and on
 * success rebuilds commentsView through WeltebexUtils.populateComments with the remaining
 * comments.
 */
package org.weltebex.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.models.Comment;
import org.weltebex.models.Feed;
import org.weltebex.models.UserInfo;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.Icon;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.DateUtil;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.view.RoundedImageView;

public class CommentArrayAdapter {
    private final Context context;
    private final ArrayList<Comment> values;
    private final Feed feed;
    private final WeltebexActivity activity;
    /**
     * The container that gets rebuilt after a successful delete.
     */
    private ViewGroup commentsView;
    private boolean renderImages = true;

    public CommentArrayAdapter(Context context, WeltebexActivity activity, ArrayList<Comment> values,
                               boolean renderImages, Feed feed, ViewGroup commentsView) {
        this.context = context;
        this.values = values;
        this.activity = activity;
        this.renderImages = renderImages;
        this.feed = feed;
        this.commentsView = commentsView;
    }

    public View getView(int position, ViewGroup parent) {
        // The comment is read before the null check below; a null entry returns the bare layout.
        final Comment comment = values.get(position);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.layout_comments, parent, false);
        if (values.get(position) == null) {
            return rowView;
        }

        RoundedImageView userImageView = (RoundedImageView) rowView.findViewById(R.id.user_img);

        if (renderImages && comment.getAuthor() != null && comment.getAuthor().getImageUrl() != null) {
            // The thumbnail URL is the API_ENDPOINT string resource + "resource/" + the author's
            // image value + "/thumb"; the guest image is the placeholder during the load.
            String url = context.getResources().getText(R.string.API_ENDPOINT) + "resource/" + comment.getAuthor().getImageUrl() + "/thumb";
            activity.loadImage(url, userImageView, R.drawable.guest_profile_image);
        } else {
            userImageView.setImageResource(R.drawable.guest_profile_image);
        }

        String authorName = comment.getAuthor() != null ? comment.getAuthor().getName() : null;
        // The author name is HTML-escaped before it is bolded, but the body goes into
        // Html.fromHtml as is, so its markup renders.
        String data = "<b>" + (authorName != null ? TextUtils.htmlEncode(authorName) : null) + "</b> " + comment.getBody();

        TextView commentTextView = (TextView) rowView.findViewById(R.id.comment);
        // Lets links in the rendered HTML respond to taps.
        commentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        commentTextView.setText(Html.fromHtml(data));

        TextView timeView = (TextView) rowView.findViewById(R.id.time_text);
        // The relative part from DateUtil.dueDateAbbr is followed by a 12-hour clock time such as
        // "@ 03:05 PM".
        timeView.setText(DateUtil.dueDateAbbr(comment.getTimeStamp(), "") + " " + new SimpleDateFormat("'@' hh:mm a").format(comment.getTimeStamp()));

        final UserInfo userInfo = UserInfo.getInstance(context);

        // The delete icon is shown only when the author's id matches the logged-in user's id;
        // otherwise it keeps its layout visibility.
        if (comment.getAuthor() != null && comment.getAuthor().getId() == userInfo.getId()) {
            Icon deleteIcon = (Icon) rowView.findViewById(R.id.comment_delete);
            deleteIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());
            deleteIcon.setVisibility(View.VISIBLE);

            deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A confirmation dialog guards the delete; "No" only closes it.
                    new AlertDialog.Builder(context)
                            .setMessage("Are you sure you want to delete the comment?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new DeleteComment(comment).execute();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            });
        }
        return rowView;
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread around the network and database work in
     * doInBackground, and the progress dialog spans the whole operation.
     */
    private class DeleteComment extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;
        private Exception exception;
        private Comment comment;

        public DeleteComment(Comment comment) {
            this.comment = comment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Deleting Comment");
            progressDialog.show();
        }

        protected String doInBackground(Void... v) {
            try {
                Map<String, String> parameters = new HashMap<String, String>();
                // The course id is sent both as course_id and as material_parent_id, with the
                // parent type fixed to "course".
                parameters.put("course_id", String.valueOf(comment.getCourseId()));
                parameters.put("material_parent_id", String.valueOf(comment.getCourseId()));
                parameters.put("material_parent_type", "course");
                parameters.put("parent_type", comment.getParentType());
                parameters.put("parent_id", String.valueOf(comment.getParentId()));
                parameters.put("id", comment.getId());

                String url = context.getResources().getText(R.string.API_ENDPOINT) + "comment";
                // The local database row is removed only if the service call returns without
                // throwing; any exception is sent to analytics and kept for onPostExecute.
                WeltebexServiceHandler.execute(context, url, WeltebexServiceHandler.DELETE, parameters);
                WeltebexDatabaseHelper.deleteComment(feed, comment);
            } catch (Exception e) {
                GoogleAnalyticsHelper.sendExceptionEvent(((WeltebexApplication) context.getApplicationContext()), "comment", e);
                this.exception = e;
            }

            return null;
        }

        protected void onPostExecute(String result) {
            // The stored exception alone picks the message, and the dialog is dismissed in both
            // branches.
            if (this.exception != null) {
                Toast.makeText(context, "There was an error deleting the comment. Please try again.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "Comment Deleted!", Toast.LENGTH_LONG).show();
                ArrayList<Comment> comments = new ArrayList<>();
                // Builds a new list instead of editing values. Comments with a null id are dropped
                // too: ids [a, b, null] with b deleted leave [a].
                for (Comment i : values) {
                    if (i.getId() != null && !i.getId().equals(comment.getId())) {
                        comments.add(i);
                    }
                }
                WeltebexUtils.populateComments(commentsView, context, comments, feed, false);
            }
            progressDialog.dismiss();
        }
    }
}
