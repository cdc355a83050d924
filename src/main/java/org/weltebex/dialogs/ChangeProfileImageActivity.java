package org.weltebex.dialogs;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.R;
import org.weltebex.models.UserInfo;
import org.weltebex.util.WeltebexUtils;

/**
 * This Dialog Activity allows user to change their profile picture and confirm their choice.
 * User can chose existing picture from photo gallery or take a new photo by pulling up
 * the native camera on the device.
 */
public class ChangeProfileImageActivity extends WeltebexActivity {
	
	/**
	 * Current image; each rotation replaces it, and this is the bitmap that is uploaded and
	 * returned.
	 */
	private Bitmap bitmap;
	/**
	 * Either the empty MediaStore row made in openCamera or the Uri a gallery pick returns.
	 */
	private Uri imageUri;
	private Button submit;
	private Button cancel;
	private Button retake;
	private Button rotate;
	private ImageView image;
	private static final int CAPTURE_IMAGE_REQUEST_CODE = 100;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.dialog_profile_photo);
        
        final ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setLogo(R.color.transperent);
        }
        
        // The picker opens as soon as the dialog starts. Cancelling it finishes the activity, so
        // the dialog never shows without an image.
        openCamera(null);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
        	// set visibility for change photo layout
        	View layout = findViewById(R.id.change_photo_layout);
        	layout.setVisibility(View.VISIBLE);
        		
        	rotate = (Button)findViewById(R.id.rotate);
        	retake = (Button)findViewById(R.id.retake);
        	submit = (Button)findViewById(R.id.submit_button);
        	cancel = (Button)findViewById(R.id.cancel_button);
        	
            // a picked image comes back as Uri data, a captured one is stored at imageUri
        	try {
        		// A gallery pick returns its Uri in data. A capture with EXTRA_OUTPUT writes to
        		// the row made in openCamera, so imageUri is kept. instanceof is false for a null
        		// Uri.
        		if (data != null && data.getData() instanceof Uri) {
        			if (imageUri != null && !imageUri.equals(data.getData())) {
        				getContentResolver().delete(imageUri, null, null);
        			}
        			imageUri = data.getData();
        		}
				bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
        	} catch (Exception e) {
        		Toast.makeText(this, "There was an error retrieving the image from source", Toast.LENGTH_LONG).show();
        		finish();
        	}
        	image = (ImageView)findViewById(R.id.profile_image);
        	image.setImageBitmap(bitmap);
        } else if (resultCode == RESULT_CANCELED) {
        	// user cancelled Image capture
        	if (imageUri != null) {
        		getContentResolver().delete(imageUri, null, null);
        	}
        	finish();
        } else {
        	// failed to capture image
        	Toast.makeText(this, "There was an error saving picture. Please try again.", Toast.LENGTH_LONG).show();
    		finish();
        }
    }
	
	/**
	 * This method open the native camera on the device to let user take a new photo
	 * @param view
	 */
	public void openCamera(View view) {
		ContentValues values = new ContentValues();
	    values.put(MediaStore.Images.Media.TITLE, "Weltebex Profile Picture");
	    values.put(MediaStore.Images.Media.DESCRIPTION, "Uploaded from Camera");
	    // Inserts an empty image row. Its Uri is where camera apps write the photo, and
	    // onActivityResult reads the photo back from it.
	    imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		// first create all the different capture intents
		final List<Intent> cameraIntents = new ArrayList<Intent>();
	    final PackageManager packageManager = getPackageManager();
	    final java.util.List<ResolveInfo> listCam = packageManager.queryIntentActivities(intent, 0);
	    // add all the intents to the list
	    for(ResolveInfo res : listCam) {
	        // One copy per camera app, so each chooser entry targets that app and carries the
	        // output Uri.
	        final Intent finalIntent = new Intent(intent);
	        finalIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
	        finalIntent.setPackage(res.activityInfo.packageName);
	        finalIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
	        cameraIntents.add(finalIntent);
	    }
	    
	    // next we create an intent to pick from the photo gallery
	    final Intent galleryIntent = new Intent();
	    galleryIntent.setType("image/*");
	    galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
	    
	    // then just merge these two intents in one and add it to the chooser dialog
	    final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Picture Source");
	    // Camera apps are listed next to the gallery pickers in the same chooser.
	    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
	    
	    // also set the output location on the base capture intent
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

	    // finally drop the intent to the screen
	    startActivityForResult(chooserIntent, CAPTURE_IMAGE_REQUEST_CODE);
	}
	
	/**
	 * This method rotates the existing image by 90 degree each time user clicks on the
	 * rotate button
	 * @param view
	 */
	public void rotate(View view) {
		Matrix matrix = new Matrix();
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// rotations add up
		matrix.postRotate((float) 90);
		// Each call rotates the current bitmap, so turns add up and four taps return to the start.
		// Width and height swap, e.g. 640x480 becomes 480x640.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		image.setImageBitmap(bitmap);
	}

	
	public void cancel(View view) {
		finish();
	}
	
	public void submit(View view) {
		(new UploadImage()).execute();
	}

	private class UploadImage extends AsyncTask<Void, Void, String> {
		/**
		 * Stays 0 if no response status was read.
		 */
		private int responseCode = 0;
		private Exception exception;
	    ProgressDialog progressDialog;

	    @Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// disable all buttons, since we do not want them to click on
			// the same photo many times and trigger multiple backend requests
			submit.setEnabled(false);
			cancel.setEnabled(false);
			retake.setEnabled(false);
			rotate.setEnabled(false);
			
			progressDialog = new ProgressDialog(ChangeProfileImageActivity.this);
			progressDialog.setMessage("Updating Picture");
			progressDialog.show();
		}
	    
	    @Override
	    protected String doInBackground(Void... urls) {
	        HttpURLConnection urlConnection = null;
	        DataOutputStream request = null;
	        try {

	        	UserInfo user = UserInfo.getInstance(ChangeProfileImageActivity.this);
	        	String imagePath = user.getImageUrl();
	        	
	        	// Base64 output can hold '+', '/', '=' and, with DEFAULT, a trailing newline.
	        	// URL-encoding makes them safe in the path, e.g. the newline becomes %0A.
	        	String encoding = Base64.encodeToString(imagePath.getBytes(), Base64.DEFAULT);
	        	URL url = new URL(getString(R.string.PROFILE_IMAGE_ENDPOINT) + URLEncoder.encode(encoding,"utf-8"));
	    		
	    		String lineEnd = "\r\n";
	    		String twoHyphens = "--";
	    		// Must match the boundary in the Content-Type header. Parts open with "--*****"
	    		// and the body closes with "--*****--".
	    		String boundary =  "*****";
	    		
	    		
	    		urlConnection = (HttpURLConnection) url.openConnection();
	    		urlConnection.setDoInput(true);
	    		urlConnection.setDoOutput(true);
	    		urlConnection.setUseCaches(false);
	    		urlConnection.setRequestMethod("POST");
	    		urlConnection.setRequestProperty("Connection", "Keep-Alive");
	    		urlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
	    		urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
	    		
	    		request = new DataOutputStream (urlConnection.getOutputStream());
	    		
	    		request.writeBytes(twoHyphens + boundary + lineEnd); 
	    		request.writeBytes("Content-Disposition: form-data; name=\"file\";filename=image.jpg" + lineEnd); 
	    		// The blank line ends the part headers; the JPEG bytes follow directly.
	    		request.writeBytes(lineEnd); 
	    		
	    		// convert Bitmap to byte array which is to be sent in the request
	    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    		// JPEG at full quality, matching the image.jpg filename in the part header.
	    		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
	    		byte[] data = bos.toByteArray();
	    		
	    		// originally the file in full length
	    		int bytesRemaining = data.length;
	    		int bufferLength = 0;
	    		// Writes in chunks of at most 1 MiB. A 2.5 MiB image goes as 1 MiB, 1 MiB, 0.5
	    		// MiB, each from offset length minus bytes remaining.
	    		int maxBufferSize = 1024*1024;

	    		while(bytesRemaining > 0) {
	    		    bufferLength = Math.min(bytesRemaining, maxBufferSize);
	    		    request.write(data, data.length-bytesRemaining, bufferLength);
	    		    bytesRemaining -= bufferLength;
	    		}
	    		
	    		// CRLF ends the data. The closing boundary carries the trailing "--".
	    		request.writeBytes(lineEnd); 
	    		request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd); 
	    		
	    		// Sends the request and blocks for the status. Errors are kept for onPostExecute,
	    		// because the UI may only be touched there.
	    		responseCode = urlConnection.getResponseCode();
	            
	        } catch (Exception e) {
               exception = e;
	        } finally {
	        	if (request != null) {
	        		try {
	        			request.close();
	        		} catch (IOException e) {
	        			// ignore
	        		}
	        	}
	        	if (urlConnection != null) {
	        		urlConnection.disconnect();
	        	}
	        }
	        // The outcome travels in responseCode and exception, not the return value.
	        return null;
	    }

	    @Override
		protected void onPostExecute(String response) {
	    	progressDialog.dismiss();
	    	Intent returnIntent = new Intent();
	    	
	    	// if the response is successful, show toast, otherwise show error message
	    	if (exception == null && responseCode == HttpURLConnection.HTTP_OK) {
	    		Toast.makeText(ChangeProfileImageActivity.this, "Profile Picture Updated!", Toast.LENGTH_LONG).show();
	    		
	    		// clear the image from the cache to retrieve the latest version
		    	String imageUrl = getString(R.string.API_ENDPOINT) + "resource/" + UserInfo.getInstance(ChangeProfileImageActivity.this).getImageUrl() + "/thumb";
		    	clearImageFromCache(imageUrl);
		    	
		    	// scale the bitmap before sending it back to profile page
		    	Bitmap newBitmap = WeltebexUtils.getScaledBitmap(bitmap, 200);
	    		returnIntent.putExtra("profile_image", newBitmap);
	    	} else {
	    		Toast.makeText(ChangeProfileImageActivity.this, "There was an error saving picture. Please try again.", Toast.LENGTH_LONG).show();
	    	}
	        
	    	// Both outcomes return RESULT_OK; only a successful upload adds profile_image.
	    	setResult(RESULT_OK, returnIntent);
			finish();
		}
	}
}
