/*
 * Posts a comment on a feed item and then either refreshes the activity's comment list or shows an
 * error dialog. onPreExecute locks the button and shows a progress dialog. doInBackground posts to
 * the "comment" endpoint and, when the response carries an "id", saves the comment locally; any
 * exception is kept in a field rather than thrown. onPostExecute reads that field and the result
 * on the UI thread to choose between success and failure.
 */
package org.weltebex.services;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.exception.NoInternetConnectionException;
import org.weltebex.models.Feed;
import org.weltebex.models.UserInfo;
import org.json.JSONObject;

public class PostComment extends AsyncTask<Void, Void, String> {

    private WeltebexActivity activity = null;
    private Button buttonView = null;
    private String comment = null;
    private UserInfo userInfo = null;
    private Feed feed = null;
    /**
     * Set only in doInBackground's catch block and read in onPostExecute. It carries a background
     * failure to the UI thread.
     */
    private Exception exception = null;
    ProgressDialog progressDialog;

    
    public PostComment(WeltebexActivity activity, Button edittext, Feed feed, String comment) {
        this.activity = activity;
        this.buttonView = edittext;
        this.comment = comment;
        this.feed = feed;
        this.userInfo = UserInfo.getInstance(activity);
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Disabling the button stops a second post while this one is running. Only the failure
        // branch of onPostExecute enables it again.
        buttonView.setEnabled(false);
       progressDialog = new ProgressDialog(activity);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Posting comment...");
		progressDialog.show();
    }

    @Override
    protected String doInBackground(Void... arg0) {
        String rslt = null;
        try {
            Map<String,String> params = new HashMap<String,String>();
            params.put("course_id", String.valueOf(feed.getCourseId()));
            params.put("parent_type", feed.getType());
            params.put("parent_id", feed.getId());
            params.put("body", comment);
            // The material parent is sent as the course id, the same value as course_id.
            params.put("material_parent_id",String.valueOf(feed.getCourseId()));
            params.put("material_parent_type",feed.getParentType());
            WeltebexServiceHandler weltebexServiceHandler = new WeltebexServiceHandler();
            String apiURL = activity.getString(R.string.API_ENDPOINT) + "comment";
            rslt = weltebexServiceHandler.execute(activity, apiURL, WeltebexServiceHandler.POST, params);
            
            // add the comment to the database
            JSONObject jsonResponse = new JSONObject(rslt); 

            if (jsonResponse.has("id")) {
                String commentId = jsonResponse.getString("id");
                // The feed returned by the helper replaces the field, and onPostExecute passes it
                // to reloadComments. A response without "id" keeps the original feed and saves
                // nothing locally.
                feed = WeltebexDatabaseHelper.addComment(feed.getCourseId(), feed.getType(), feed.getId(), commentId, comment, userInfo);
            }
        } catch (Exception e) {
            this.exception = e;
        }
        
        return rslt;
    }
    
    @Override
    protected void onPostExecute(String result) {
        // A response that is not a JSON object makes the parse above throw, so it counts as a
        // failure even if the server stored the comment.
        if (exception != null || result == null) {
        	
        	progressDialog.dismiss();
            
        	AlertDialog ad = new AlertDialog.Builder(activity).create();
    		
    		ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int which) {
                    ad.dismiss();
                } 
            });
    		// Only NoInternetConnectionException gets the network message. Any other exception, or
    		// a null result with no exception, gets the generic error.
    		if (exception != null && exception instanceof NoInternetConnectionException) {
    			ad.setTitle(activity.getString(R.string.no_network_error));
    			ad.setMessage("You cannot post comments when not connected to internet.");
    		} else {
    			ad.setTitle("Error");
    			ad.setMessage("There was an error updating your comment.");
    			
    		}
            ad.show();
            
            buttonView.setEnabled(true);
            // On failure the keyboard is hidden, and the window is set so it stays hidden behind
            // the alert.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            
        } else {
            // The list is refreshed before the progress dialog is dismissed.
            activity.reloadComments(feed);
        	progressDialog.dismiss();
        }
    }

}
