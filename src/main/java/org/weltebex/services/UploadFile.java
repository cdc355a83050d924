package org.weltebex.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.HomeActivity;
import org.weltebex.weltebex.R;
import org.weltebex.models.Course;
import org.weltebex.models.PostMaterialResponse;
import org.weltebex.models.UserInfo;

/**
 * Uploads one file plus course fields as a multipart POST in the background, then moves the user
 * on according to the bundle flags.
 */
public class UploadFile extends AsyncTask<Void, Void, String> {
	Activity context;
	Bundle bundle;
	ProgressDialog pDialog;
	Button postButton;
	String base64Str;
	Uri fileUri;
	public UploadFile(Activity context, Bundle bundle, ProgressDialog pDialog, String base64Str) {
		this.context=context;
		this.bundle=bundle;
		this.pDialog=pDialog;
		this.base64Str=base64Str;
		fileUri = bundle.getParcelable("uri");
	}
	
	public UploadFile(Activity context, Bundle bundle, ProgressDialog pDialog, String base64Str, Button postButton) {
		this.context=context;
		this.bundle=bundle;
		this.pDialog=pDialog;
		this.postButton=postButton;
		this.base64Str=base64Str;
		fileUri = bundle.getParcelable("uri");
	}

	@Override
	protected String doInBackground(Void... arg0) {
		try{
			// course_id and parent_id both carry courseId, so the upload is parented to the course
			// itself.
			Map<String, String> map = new HashMap<String, String>();
			map.put("course_id", bundle.getString("courseId"));
			map.put("parent_type", "course");
			map.put("parent_id", bundle.getString("courseId"));
			map.put("type", "material");
			String url = context.getString(R.string.API_ENDPOINT)+"resource/"+base64Str;
			// Failures inside multipartRequest come back as its exception message rather than
			// reaching this catch.
			// Only the last path segment is sent as the file name.
			String[] q = bundle.getString("AttachedFilePath").split("/");
			return multipartRequest(context, url, map, fileUri, q[q.length - 1], "file", bundle.getString("DocType"));
		}catch(Exception ex){
			ex.printStackTrace();
			return "";
		}
		
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Checked in order: a failed upload (its result "", null or an exception message, not a
		// JSON object) closes the dialog and shows the error, leaving the user on the screen; a
		// hidden post returns to HomeActivity with the activities above it cleared, a course post
		// hands off to PostToCourse, and anything else goes to PublishInPublic.
		if(result==null || !result.startsWith("{")){
			if(pDialog!=null)
				pDialog.dismiss();
			Toast.makeText(context, context.getString(R.string.system_error), Toast.LENGTH_LONG).show();
		}else if(!bundle.getBoolean("IsVisible")){
			if(pDialog!=null)
				pDialog.dismiss();
			Toast.makeText(context, context.getString(R.string.post_success_material), Toast.LENGTH_LONG).show();
			Intent i = new Intent(context,HomeActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(i);
			context.finish();
		}else if(bundle.getBoolean("IsFromPostToCourse")){
			if(pDialog!=null)
				pDialog.dismiss();
			Gson gson = new Gson();
			PostMaterialResponse pMResponse = gson.fromJson(bundle.getString("MaterialIdByCourse"), PostMaterialResponse.class);
			// courseId must parse as an int or NumberFormatException is thrown here, and context
			// must be a WeltebexActivity for the cast below.
			Course courseObj = UserInfo.getInstance(context).getCourses().get(Integer.parseInt(bundle.getString("courseId")));
			String msg = bundle.getString("Message");
			new PostToCourse((WeltebexActivity)context, courseObj, msg, postButton, pMResponse, bundle).execute();
		}else{
			new PublishInPublic(context, bundle, pDialog).execute();
		}
	}

	/**
	 * Sends the content at uri as part "filefield", with filepath unchanged as the file name, then
	 * every entry of parmas as a text part. Returns the response body, or the exception message on
	 * any failure, including a non-200 status.
	 */
	public static String multipartRequest(Context context, String urlTo, Map<String, String> parmas, Uri uri, String filepath, String filefield, String fileMimeType) {
			InputStream instream = null;
			HttpURLConnection connection = null;
			DataOutputStream outputStream = null;
			try{
			/*Add user credentials*/
			String apiKey = UserInfo.getInstance(context).getApiKey();
			String deviceId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			parmas.put("apiVersion", "2.2");
			if(apiKey!=null)
				parmas.put("apiKey", apiKey);
			parmas.put("deviceId", deviceId);
			parmas.put("appVersion", "2.2.3");
			String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";

			String twoHyphens = "--";
			String lineEnd = "\r\n";

			int bytesRead, bufferSize;

			int maxBufferSize = 1024 * 1024;

			instream = context.getContentResolver().openInputStream(uri);

			URL url = new URL(urlTo);
			connection = (HttpURLConnection) url.openConnection();
			/* Allow Inputs & Outputs. */
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			/* Enable POST method. */
			connection.setRequestMethod("POST");

			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("ENCTYPE", "multipart/form-data");
			connection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);

			outputStream = new DataOutputStream(connection.getOutputStream());
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\""
					+ filefield + "\"; filename=\"" + filepath + "\"" + lineEnd);
			outputStream.writeBytes("Content-Type: " + fileMimeType + lineEnd);
			outputStream.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);

			outputStream.writeBytes(lineEnd);

			bufferSize = maxBufferSize;
			byte[] buffer = new byte[bufferSize];

			/* Read file and write it into the form..... */
			bytesRead = instream.read(buffer, 0, bufferSize);

			while (bytesRead > 0) {
				outputStream.write(buffer, 0, bytesRead);
				bytesRead = instream.read(buffer, 0, bufferSize);
			}
			outputStream.writeBytes(lineEnd);

			/* Add post params */

			Iterator<String> keys = parmas.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				String value = parmas.get(key);

				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				outputStream
						.writeBytes("Content-Disposition: form-data; name=\""
								+ key + "\"" + lineEnd);
				outputStream.writeBytes("Content-Type: text/plain" + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(value);
				outputStream.writeBytes(lineEnd);
			}

			/* Send multipart form data necesssary after file data... */
			outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			/* Responses from the server (code and message) */
			int serverResponseCode = connection.getResponseCode();
			if (serverResponseCode!=HttpURLConnection.HTTP_OK){
				throw new Exception("Failed to upload code:" + serverResponseCode + " " + connection.getResponseMessage());
			}
			
			/* Get Response */
			
			InputStream is = connection.getInputStream();
			String response = convertStreamToString(is);

			instream.close();
			is.close();
			outputStream.flush();
			outputStream.close();
			return response;
		}catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		}finally{
			try{ if(instream!=null) instream.close(); }catch(IOException e){ e.printStackTrace(); }
			try{ if(outputStream!=null) outputStream.close(); }catch(IOException e){ e.printStackTrace(); }
			if(connection!=null)
				connection.disconnect();
		}
	}

	/**
	 * Line breaks are dropped, so a body of "a\nb" returns "ab". Read errors are logged and
	 * whatever text was read so far is returned.
	 */
	private static String convertStreamToString(InputStream inputStream) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}
}
