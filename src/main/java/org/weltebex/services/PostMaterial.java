/*
 * Creates a material record on the server from values in a Bundle, then starts the next task in
 * the posting chain. doInBackground POSTs to "material" with visible=false. onPostExecute takes
 * the first returned id and stores it, with the raw response, in the same bundle. It then hands
 * the bundle and the progress dialog to UploadFile, PostToCourse or PublishInPublic, or finishes
 * directly. Failures return "" from the background step, which leads to a "could not create"
 * toast.
 */
package org.weltebex.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.HomeActivity;
import org.weltebex.weltebex.R;
import org.weltebex.models.Course;
import org.weltebex.models.PostMaterialResponse;
import org.weltebex.models.UserInfo;

public class PostMaterial extends AsyncTask<Void, Void, String> {

	Bundle bundle;
	/**
	 * Stays null unless the response parses and has an id list. When it is null, onPostExecute
	 * stops with the failure toast.
	 */
	String materialID;
	ProgressDialog pDialog;
	Button postButton;
	Activity context;

	/**
	 * With this constructor postButton stays null, and that null is what gets passed on to
	 * UploadFile or PostToCourse.
	 */
	public PostMaterial(Activity context, Bundle bundle,
			ProgressDialog pDialog) {
		this.context = context;
		this.bundle = bundle;
		this.pDialog = pDialog;
	}

	public PostMaterial(Activity context, Bundle bundle,
			ProgressDialog pDialog, Button postButton) {
		this.context = context;
		this.bundle = bundle;
		this.pDialog = pDialog;
		this.postButton = postButton;
	}

	@Override
	protected String doInBackground(Void... arg0) {

		try {
			String rslt = "";
			Map<String, String> params = new HashMap<String, String>();
			params.put("course_id", bundle.getString("courseId"));
			params.put("parent_type", "course");
			params.put("parent_id", bundle.getString("courseId"));
			params.put("material_type", bundle.getString("MaterialType"));
			params.put("title", bundle.getString("ItemURLTitle"));
			params.put("topic_id", bundle.getString("TopicId"));
			params.put("group_id", bundle.getString("ModuleId"));
			// The filename is sent only when it is non-null and non-empty.
			if(bundle.getString("FileName")!=null && !bundle.getString("FileName").isEmpty()){
			params.put("filename", bundle.getString("FileName"));
			}
			// For "url" in any letter case, body is the link and content_type is text/plain. For
			// any other type, DocType is sent as both body and content_type.
			if (bundle.getString("MaterialType")
					.equalsIgnoreCase("url")) {
				params.put("body", bundle.getString("ItemURL"));
				params.put("content_type", "text/plain");
			} else {

				params.put("body", bundle.getString("DocType"));
				params.put("content_type", bundle.getString("DocType"));
			}
			// Every material is created hidden. Later tasks in the chain publish it or attach it
			// to a post.
			params.put("visible", String.valueOf(false));

			WeltebexServiceHandler weltebexServiceHandler = new WeltebexServiceHandler();
			String apiURL = context.getString(R.string.API_ENDPOINT)
					+ "material";
			rslt = weltebexServiceHandler.execute(context, apiURL,
					WeltebexServiceHandler.POST, params);
			return rslt;

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Gson parses this empty string to null, so an exception here ends in the failure toast.
		return "";
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// A dialog is created and shown only when the caller passed none. Either way the same
		// reference is later handed down the chain, which dismisses it.
		if (pDialog == null) {
			pDialog = new ProgressDialog(context);
			pDialog.setCancelable(false);
			pDialog.setMessage("Please wait...");
			pDialog.show();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			Gson gson = new Gson();
			PostMaterialResponse postMaterialResponse = gson.fromJson(result,
					PostMaterialResponse.class);
			if (postMaterialResponse != null) {
				if (postMaterialResponse.getId() != null) {
					// Only the first id is used; for ids [a, b], materialID becomes a.
					materialID = postMaterialResponse.getId().get(0);

				}
			}

			if (materialID == null) {
				if (pDialog != null) {
					pDialog.dismiss();
				}
				Toast.makeText(context,
						"Could not create the material. Please try again.",
						Toast.LENGTH_LONG).show();
				return;
			}
			bundle.putString("MaterialID", materialID);
			// The raw response JSON is kept under "MaterialIdByCourse" for the later tasks in the
			// chain.
			bundle.putString("MaterialIdByCourse", result);
			String b64 = null;

				// NO_WRAP: the text goes into the upload URL, so it must not end with a line break.
				b64 = Base64.encodeToString(
						materialID.getBytes("UTF-8"), Base64.NO_WRAP);		
			

			// Routing: a url that is not visible goes straight to HomeActivity. A visible url goes
			// to PostToCourse when IsFromPostToCourse is set, otherwise to PublishInPublic. Every
			// other type goes to UploadFile with the Base64 id.
			if ("url".equalsIgnoreCase(bundle
					.getString("MaterialType"))) {
				if (!bundle.getBoolean("IsVisible")) {
					if (pDialog != null){
						pDialog.dismiss();
				}

				Toast.makeText(context,
						context.getString(R.string.post_success_material),
						Toast.LENGTH_LONG).show();
				Intent intent = new Intent(context, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);

				
				context.finish();
			} else{

					if (bundle.getBoolean("IsFromPostToCourse")) {
						if (pDialog != null) {
							pDialog.dismiss();
						}
						String message = bundle.getString("Message");
						UserInfo userInfo = UserInfo.getInstance(context);
						Map<Integer, Course> courseList = userInfo
								.getCourses();
						// courseId is stored as a string and parsed to match the integer keys of
						// the cached course map; "42" looks up key 42.
						Course course = courseList.get(Integer
								.parseInt(bundle.getString("courseId")));

						// This cast requires the context to be a WeltebexActivity on this path.
						new PostToCourse((WeltebexActivity) context, course,
								message, postButton, postMaterialResponse,
								bundle).execute();

					} else {
						new PublishInPublic(context, bundle, pDialog)
								.execute();
					}

				}
			} else {
				// Both uploads get the encoded id. The post-to-course variant also passes the
				// button.
				if (bundle.getBoolean("IsFromPostToCourse")) {
					UploadFile uploadFile = new UploadFile(context, bundle,
							pDialog, b64, postButton);
					uploadFile.execute();
				} else {
					UploadFile uploadFile = new UploadFile(context, bundle,
							pDialog, b64);
					uploadFile.execute();
				}
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
