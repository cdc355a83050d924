package org.weltebex.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.HomeActivity;
import org.weltebex.weltebex.R;

/**
 * Publishes a material created earlier (bundle key "MaterialID") in its course, then, once the
 * server has published it, returns to HomeActivity.
 */
class PublishInPublic extends AsyncTask<Void, Void, String> {
	Bundle bundle;
	Activity context;
	ProgressDialog pDialog;
	Button postButton;

	public PublishInPublic(Activity context, Bundle bundle,
			ProgressDialog pDialog) {
		this.context = context;
		this.bundle = bundle;
		this.pDialog = pDialog;

	}

	@Override
	protected String doInBackground(Void... arg0) {

		try {
			String rslt = "";
			Map<String, String> params = new HashMap<String, String>();
			params.put("course_id", bundle.getString("courseId"));
			params.put("parent_type", "course");
			params.put("parent_id", bundle.getString("courseId"));
			params.put("type", "material");
			params.put("id", bundle.getString("MaterialID"));

			WeltebexServiceHandler weltebexServiceHandler = new WeltebexServiceHandler();
			String apiURL = context.getString(R.string.API_ENDPOINT) + "publish";
			rslt = weltebexServiceHandler.execute(context, apiURL,
					WeltebexServiceHandler.POST, params);
			return rslt;

		} catch (Exception e) {
			// Failures are only printed, and the result becomes an empty string.
			e.printStackTrace();
		}
		return "";
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected void onPostExecute(String result) {

		super.onPostExecute(result);

		if (pDialog != null)
			pDialog.dismiss();

		// A failed request ("" from the catch above, null after a redirect to login) or the
		// server's refusal (an object with "error") shows the error and leaves the user on the
		// screen; only a publish that went through shows the success toast and navigates.
		if (result == null || result.isEmpty() || result.contains("error")) {
			Toast.makeText(context,
					context.getString(R.string.system_error),
					Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(context,
				context.getString(R.string.post_success_material),
				Toast.LENGTH_LONG).show();
		Intent intent = new Intent(context, HomeActivity.class);
		// The activities above HomeActivity are cleared, and this activity finishes after starting
		// it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		context.finish();

	}
}
