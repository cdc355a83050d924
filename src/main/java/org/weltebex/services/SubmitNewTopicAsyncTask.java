/*
 * Creates a lesson-plan topic, or patches one as done, then opens the attendance sheet. The
 * constructor reads course, module, topic and completion values from the bundle; the module id may
 * have been set by SubmitNewModuleAsyncTask. doInBackground picks the patch or create endpoint
 * from MarkTopicDone. onPostExecute dismisses the dialog first, then stores the returned id as
 * TopicID and starts AttendanceSheetActivity only when the response parses.
 */
package org.weltebex.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.AttendanceSheetActivity;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;
import org.weltebex.models.NewTopicResponse;

public class SubmitNewTopicAsyncTask extends AsyncTask<Void, Void, String> {

	Context context;
	Bundle bundle;
	String topicName;
	int courseId;
	int courseModuleID;
	ProgressDialog pDialog;
	boolean isNewTopicAdded;
	int topicID;
	boolean isTopicDone;
	/**
	 * The constructor overwrites this default with the bundle value, which is null when
	 * "EndDateTime" is missing.
	 */
	String endDate = "";

	public SubmitNewTopicAsyncTask(Context context, ProgressDialog pDialog,
			Bundle bundle) {
		this.context = context;
		this.bundle = bundle;
		courseId = bundle.getInt("courseId");
		courseModuleID = bundle.getInt("ModuleID");
		topicName = bundle.getString("TopicName");
		isNewTopicAdded = bundle.getBoolean("isNewTopicAdded");
		topicID = bundle.getInt("TopicID");

		if (pDialog == null) {
			pDialog = new ProgressDialog(context);
			pDialog.setCancelable(false);
			pDialog.setMessage("Posting message...");
		}
		this.pDialog = pDialog;
		endDate = bundle.getString("EndDateTime");
		isTopicDone = bundle.getBoolean("MarkTopicDone");

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The dialog is dismissed before the result is parsed, so it also closes when nothing is
		// returned.
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}

		Gson gson = new Gson();
		NewTopicResponse client = gson
				.fromJson(result, NewTopicResponse.class);
		// A null result, whether from an exception or no response, parses to null here and leaves
		// the user on the current screen.
		if (client == null) {
			return;
		}
		// The server's id replaces any TopicID already in the bundle before it is passed to the
		// attendance screen.
		bundle.putInt("TopicID", client.getId());

		Intent attendActivity = new Intent(context,
				AttendanceSheetActivity.class);
		attendActivity.putExtra("AttendanceBundleData", bundle);
		context.startActivity(attendActivity);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (pDialog != null && !pDialog.isShowing()) {
			pDialog.show();
		}

	}

	@Override
	protected String doInBackground(Void... arg0) {
		try {
			String rslt = null;

			Map<String, String> params = new HashMap<String, String>();
			params.put("course_id", String.valueOf(courseId));
			params.put("course_module", String.valueOf(courseModuleID));
			params.put("name", topicName);

			// Done and new sends a patch without topic_id; done and existing adds topic_id; not
			// done creates a topic, and enddate and topic_id are never sent.
			if (isTopicDone) {
				params.put("enddate", endDate);

				if (!isNewTopicAdded) {
					params.put("topic_id", String.valueOf(topicID));
				}

				WeltebexServiceHandler weltebexServiceHandler = new WeltebexServiceHandler();

				String apiURL = context.getString(R.string.API_ENDPOINT)
						+ "course/" + String.valueOf(courseId)
						+ "/lesson_plan/topic/patch";
				rslt = weltebexServiceHandler.execute(context, apiURL,
						WeltebexServiceHandler.POST, params);
			} else {
				WeltebexServiceHandler weltebexServiceHandler = new WeltebexServiceHandler();

				String apiURL = context.getString(R.string.API_ENDPOINT)
						+ "course/" + String.valueOf(courseId)
						+ "/lesson_plan/topic";
				rslt = weltebexServiceHandler.execute(context, apiURL,
						WeltebexServiceHandler.POST, params);
			}

			return rslt;

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returned after any exception. onPostExecute then ends without navigating.
		return null;
	}
}
