/*
 * Posts a message to a course, optionally with materials created earlier in the posting chain, and
 * records the outcome. The four-argument constructor posts plain text; the six-argument one adds a
 * PostMaterialResponse and bundle, which add material fields to the request and change where the
 * user is sent on success. doInBackground POSTs to course/<id>/post and saves the post locally
 * when the response has an "id"; exceptions are kept in a field. onPostExecute sends a success or
 * failure analytics event, then either shows an error dialog or finishes the activity.
 */
package org.weltebex.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.HomeActivity;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.exception.NoInternetConnectionException;
import org.weltebex.models.Course;
import org.weltebex.models.PostMaterialResponse;
import org.weltebex.models.UserInfo;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.json.JSONObject;

public class PostToCourse extends AsyncTask<Void, Void, String> {

    /**
     * This is both the analytics event category and the prefix of its label; a user type T gives
     * "post_T_success" or "post_T_failed".
     */
    public static final String POST_EVENT = "post";
    
    
	WeltebexActivity activity = null;

	Button buttonView = null;
	String message = null;
	Course course = null;
	UserInfo userInfo = null;
	ProgressDialog pDialog;
	/**
	 * Non-null only through the six-argument constructor. It controls the extra request fields and
	 * the navigation on success.
	 */
	PostMaterialResponse postMaterialList;
	Bundle bundle;

	Exception exception;

	public PostToCourse(WeltebexActivity activity, Course course, String message,
			Button editText) {
		this.activity = activity;
		this.course = course;
		this.message = message;
		this.buttonView = editText;
		this.userInfo = UserInfo.getInstance(activity);
	}

	public PostToCourse(WeltebexActivity activity, Course course, String message,
			Button editText, PostMaterialResponse postMaterialResponse,
			Bundle bundle) {
		this.activity = activity;
		this.course = course;
		this.message = message;
		this.buttonView = editText;
		this.userInfo = UserInfo.getInstance(activity);
		this.postMaterialList = postMaterialResponse;
		this.bundle = bundle;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Disabling blocks a repeat post while this one runs. Only the failure branch enables it
		// again.
		buttonView.setEnabled(false);
		pDialog = new ProgressDialog(activity);
		pDialog.setCancelable(false);
		pDialog.setMessage("Posting message...");
		pDialog.show();

	}

	@Override
	protected String doInBackground(Void... arg0) {
		String rslt = null;
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("course_id", String.valueOf(course.getId()));
			params.put("body", message);

			if (postMaterialList != null) {
				// The Gson JSON of getIdsByCourse() is wrapped in square brackets; JSON text J is
				// sent as "[J]".
				StringBuffer materialListRef = new StringBuffer();
				materialListRef.append("[");
				String idsByCourseJson = new Gson().toJson(postMaterialList
						.getIdsByCourse());
				materialListRef.append(idsByCourseJson);
				materialListRef.append("]");
				String materialList = String.valueOf(materialListRef);

				params.put("material", materialList);
				// The same string goes under both material keys.
				params.put("materials_by_course", materialList);
				params.put("private_user", String.valueOf(false));
			}

			WeltebexServiceHandler weltebexServiceHandler = new WeltebexServiceHandler();
			String apiURL = activity.getString(R.string.API_ENDPOINT)
					+ "course/" + course.getId() + "/post";
			rslt = weltebexServiceHandler.execute(activity, apiURL,
					WeltebexServiceHandler.POST, params);

			// add the new post to the database
			JSONObject jsonResponse = new JSONObject(rslt);

			if (jsonResponse.has("id")) {
				String postId = jsonResponse.getString("id");
				// For a plain post, the material list and the bundle passed here are both null.
				WeltebexDatabaseHelper.addPost(postId, course, message, userInfo,
						postMaterialList, bundle);
			}
		} catch (Exception e) {
			this.exception = e;
		}

		return rslt;
	}

	@Override
	protected void onPostExecute(String result) {
		// Failure means a stored exception or a null result. A JSON response without "id" still
		// counts as success, with no local save.
		if (exception != null || result == null) {
			GoogleAnalyticsHelper.sendEvent((WeltebexApplication) activity.getApplication(), POST_EVENT, POST_EVENT + "_" + userInfo.getUserType() + "_failed");

			pDialog.dismiss();
			AlertDialog ad = new AlertDialog.Builder(activity).create();

			ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ad.dismiss();
						}
					});
			// Only a missing connection gets the network-specific text. Every other failure shows
			// the generic error.
			if (exception != null
					&& exception instanceof NoInternetConnectionException) {
				ad.setTitle(activity.getString(R.string.no_network_error));
				ad.setMessage("You cannot post messages when not connected to internet.");
			} else {
				ad.setTitle("Error");
				ad.setMessage("There was an error posting your message.");

			}
			ad.show();

			buttonView.setEnabled(true);
			// The keyboard is hidden and kept hidden while the alert is up.
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			activity.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		} else {
			GoogleAnalyticsHelper.sendEvent((WeltebexApplication) activity.getApplication(), POST_EVENT, POST_EVENT + "_" + userInfo.getUserType() + "_success");
			Toast.makeText(activity, R.string.post_success_message,
					Toast.LENGTH_SHORT).show();
			// A post with materials clears the stack back to HomeActivity. A plain post returns
			// RESULT_OK to the screen that started this activity.
			if (postMaterialList != null) {
				Intent intent = new Intent(activity, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				activity.finish();

			} else {
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			}
			// The dialog is dismissed after finish() has been requested.
			pDialog.dismiss();
		}
	}

}
