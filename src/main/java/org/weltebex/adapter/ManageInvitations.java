/*
 * Sends a teacher's decision on a course invitation to the API in the background: a POST with the
 * course id, the invitee's email and an accept flag. A progress dialog that cannot be cancelled is
 * shown before the request and dismissed afterwards. The response string, or null if the call
 * threw, is then handed to the given callback on the UI thread.
 */
package org.weltebex.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;

public class ManageInvitations extends AsyncTask<Void, Void, String> {
    PendingRequestsAdapter.onManageCompleted onManageCompleted;
    boolean isAccepted;
    String email;
    Context context;
    ProgressDialog pDialog;
    int courseId;

    public ManageInvitations(Context context, int courseId, String email, boolean isAccepted, PendingRequestsAdapter.onManageCompleted onManageCompleted) {
        this.context = context;
        this.courseId = courseId;
        this.email = email;
        this.isAccepted = isAccepted;
        this.onManageCompleted = onManageCompleted;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            Map<String, String> nameValuePairs = new HashMap<>();

            nameValuePairs.put("course_id", String.valueOf(courseId));
            nameValuePairs.put("email", email);
            // Sent as the text "true" or "false".
            nameValuePairs.put("accept", String.valueOf(isAccepted));

            String url = context.getString(R.string.API_ENDPOINT) + "open_app/teacher/course/manageinvitations";

            return WeltebexServiceHandler.execute(context, url, WeltebexServiceHandler.POST, nameValuePairs);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog cannot be cancelled, so it stays until onPostExecute dismisses it.
        if (pDialog == null) {
            pDialog = new ProgressDialog(context);
            pDialog.setCancelable(false);
            pDialog.setMessage("Please Wait...");
            pDialog.show();
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (null != pDialog) {
            pDialog.dismiss();
        }

        // Called after the dialog is dismissed, with the raw response or null.
        onManageCompleted.afterManageComplete(s);
    }
}
