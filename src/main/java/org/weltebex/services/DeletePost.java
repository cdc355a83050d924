/*
 * Deletes a course post on the server from a background thread, then removes its local copy and
 * updates the UI. The AsyncTask callbacks run in order. onPreExecute shows a blocking progress
 * dialog, and doInBackground sends an HTTP DELETE and removes the database row. onPostExecute
 * judges success from the stored exception and the response text, then either notifies feed
 * listeners and drops the entry from the activity or shows an alert.
 */
package org.weltebex.services;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.exception.NoInternetConnectionException;
import org.weltebex.models.Feed;
import org.weltebex.models.UserInfo;
import org.weltebex.util.GoogleAnalyticsHelper;

public class DeletePost extends AsyncTask<Void, Void, String > {
    public static final String DELETE_POST_EVENT = "delete_post";
    Feed feed;
    WeltebexActivity activity;
    /**
     * Set by doInBackground when the request fails and read afterwards in onPostExecute, which
     * uses it to pick the outcome and the alert text.
     */
    Exception exception;
    UserInfo userInfo;
    ProgressDialog pDialog;

    public DeletePost(WeltebexActivity activity, Feed feed) {
        this.activity = activity;
        userInfo = UserInfo.getInstance(activity);
        this.feed = feed;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = new ProgressDialog(activity);
        // Not cancelable, so the dialog stays until onPostExecute dismisses it on either branch.
        pDialog.setCancelable(false);
        pDialog.setMessage("Deleting post...");
        pDialog.show();
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            Map<String , String> data = new HashMap<String, String>();
            // The post id goes in the URL path; course_id travels as request data.
            data.put("course_id", String.valueOf(feed.getCourseId()));
            WeltebexServiceHandler sh = new WeltebexServiceHandler();
            String postUrl = activity.getString(R.string.API_ENDPOINT) + "course/post/" + feed.getId() ;
            String response = sh.execute(activity, postUrl, WeltebexServiceHandler.DELETE, data);
            // The local row is deleted only after the server call returns without throwing. It is
            // keyed by the feed's own type, as the rows are stored.
            WeltebexDatabaseHelper.deleteFeed(feed.getType(), feed.getId());
            return response;
        } catch (Exception e) {
            exception = e;
            // A null result on its own already forces the failure branch.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Success needs no exception, a non-null response, and a body that is either empty or free
        // of the substring "error"; a body containing "error" anywhere counts as failure.
        if (this.exception == null && result != null && ( result.isEmpty() || !result.contains("error"))) {
            // check if the post was successfully deleted
            GoogleAnalyticsHelper.sendEvent((WeltebexApplication)activity.getApplication(), DELETE_POST_EVENT, DELETE_POST_EVENT + "_" + userInfo.getUserType() + "_" + "success");
            Toast.makeText(activity, "Post Deleted Successfully!", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent("feedUpate");
            Bundle bundle = new Bundle();
            intent.putExtra("data", bundle);
            // Feed screens listen for "feedUpate" and refresh. The bundle is sent empty. A refresh
            // only merges, so the entry also leaves the screen here.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            activity.removeFeedEntry(feed);
            pDialog.dismiss();
        } else {
            // the post deletion failed show error
            GoogleAnalyticsHelper.sendEvent((WeltebexApplication)activity.getApplication(), DELETE_POST_EVENT, DELETE_POST_EVENT + "_" + userInfo.getUserType() + "_" + "failed");
            // The progress dialog is dismissed before the alert is built, so only the alert
            // remains on screen.
            pDialog.dismiss();
            final AlertDialog ad = new AlertDialog.Builder(activity).create();
            ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ad.dismiss();
                        }
                    });
            // Only a NoInternetConnectionException gets the network title; timeouts, session
            // expiry and error bodies all share the generic message.
            if (this.exception != null && this.exception instanceof NoInternetConnectionException){
                ad.setTitle(activity.getString(R.string.no_network_error));
                ad.setMessage("You cannot post messages when not connected to internet.");
            } else {
                ad.setTitle("Error");
                ad.setMessage("There was an error posting your message.");
            }
            ad.show();
        }
    }

}
