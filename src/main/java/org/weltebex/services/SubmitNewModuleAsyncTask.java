/*
 * Creates a lesson-plan module for a course, then continues the attendance flow. The constructor
 * copies course id, module name, topic flag and topic name from the bundle, and sets up a progress
 * dialog if none was given. doInBackground POSTs to course/<id>/lesson_plan/module. When
 * isNewTopicAdded is set, onPostExecute stores the new module id in the bundle and chains to
 * SubmitNewTopicAsyncTask with the same dialog; otherwise it opens AttendanceSheetActivity with
 * the bundle.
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

public class SubmitNewModuleAsyncTask extends AsyncTask<Void, Void, String> {

	Context context;
	Bundle bundle;
	String moduleName;
	String topicName;
	int courseId;
	ProgressDialog pDialog;
	boolean isNewTopicAdded;

	public SubmitNewModuleAsyncTask(Context context, ProgressDialog pDialog,
			Bundle bundle) {
		this.context = context;
		this.bundle = bundle;
		// Read with getInt, so a missing key gives course id 0.
		courseId = bundle.getInt("courseId");
		moduleName = bundle.getString("ModuleName");
		isNewTopicAdded = bundle.getBoolean("isNewTopicAdded");
		topicName = bundle.getString("TopicName");

		// A dialog created here is shown only in onPreExecute. If the chain continues it is passed
		// on to the topic task and stays open.
		if (pDialog == null) {
			pDialog = new ProgressDialog(context);
			pDialog.setCancelable(false);
			pDialog.setMessage("Please wait...");
		}
		this.pDialog = pDialog;

	}

	@Override
	protected String doInBackground(Void... arg0) {

		try {
			String rslt = null;
			Map<String, String> params = new HashMap<String, String>();
			params.put("course_id", String.valueOf(courseId));
			// With no name, only course_id is sent.
			if (moduleName != null && !moduleName.isEmpty()) {
				params.put("name", moduleName);
			}

			WeltebexServiceHandler weltebexServiceHandler = new WeltebexServiceHandler();
			String apiURL = context.getString(R.string.API_ENDPOINT)
					+ "course/" + String.valueOf(courseId)
					+ "/lesson_plan/module";
			rslt = weltebexServiceHandler.execute(context, apiURL,
					WeltebexServiceHandler.POST, params);
			return rslt;

		} catch (Exception e) {
			e.printStackTrace();
		}
		// A null result makes Gson return null below, which ends the topic branch silently. The
		// non-topic branch does not read the result.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (isNewTopicAdded) {
			Gson gson = new Gson();
			NewTopicResponse client = gson.fromJson(result,
					NewTopicResponse.class);
			if (client == null) {
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
				return;
			}

			// The topic task's constructor reads ModuleID from this bundle, so it must be set
			// before that task is created.
			bundle.putInt("ModuleID", client.getId());
			new SubmitNewTopicAsyncTask(context, pDialog, bundle).execute();

		} else {
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			Intent attendActivity = new Intent(context,
					AttendanceSheetActivity.class);
			attendActivity.putExtra("AttendanceBundleData", bundle);
			context.startActivity(attendActivity);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (pDialog != null && !pDialog.isShowing()) {
			pDialog.show();
		}
	}
}
