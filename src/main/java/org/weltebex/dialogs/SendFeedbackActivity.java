/*
 * Sends free-text feedback to the feedback endpoint on a background task and reports the outcome
 * in the same dialog. submit rejects blank input and starts SendFeedBack. onPreExecute locks both
 * buttons and copies the text. doInBackground posts the text, keeping any exception for
 * onPostExecute, which shows an error and re-enables submit, or hides the form and shows thanks.
 */
package org.weltebex.dialogs;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;
import org.weltebex.exception.NoInternetConnectionException;
import org.weltebex.util.GoogleAnalyticsHelper;

/**
 * This Dialog Activity allows the user to send feedback to Weltebex.
 * 
 */
public class SendFeedbackActivity extends Activity {
	
	private static final String SCREEN_NAME = "feedback";
	
	EditText feedbackView;
	Button submitButton;
	Button cancelButton;
	TextView errorMsg;
	TextView message;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_send_feedback);

        feedbackView = (EditText) findViewById(R.id.feedback_text);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        submitButton = (Button) findViewById(R.id.submit_button);
        errorMsg = (TextView) findViewById(R.id.feedback_error_msg);
        message = (TextView) findViewById(R.id.msg);
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalyticsHelper.sendView((WeltebexApplication)getApplication(), SCREEN_NAME);
	}
	
	public void submit(View view) {
		GoogleAnalyticsHelper.sendEvent((WeltebexApplication)getApplication(), SCREEN_NAME, "feedback_submit");
		
		String feedback = feedbackView.getText().toString();

		// Text that is empty or only whitespace shows the error and sends nothing.
		if (feedback == null || feedback.trim().equals("")) {
			errorMsg.setVisibility(View.VISIBLE);
		} else {
			errorMsg.setVisibility(View.GONE);
			(new SendFeedBack()).execute();
		}
	}

	public void close(View view) {
		finish();
	}
	
	private class SendFeedBack extends AsyncTask<Void, Void, String> {
		
		private String feedback;
	    private Exception exception;

	    @Override
		protected void onPreExecute() {
	        super.onPreExecute();

	        // disable the button
	        submitButton.setEnabled(false);
	        // disable the cancel button
	        cancelButton.setEnabled(false);
	        // The text is copied on the UI thread so that the background step never reads the
	        // EditText.
	        feedback = feedbackView.getText().toString();
	    }
	    
	    @Override
	    protected String doInBackground(Void... feedback) {
	        try {                
	        	Map<String, String> params  = new HashMap<String, String>();
	        	params.put("body", this.feedback);
	        	
		    	Object path = SendFeedbackActivity.this.getResources().getText(R.string.API_ENDPOINT) + "feedback";
		    	
		    	String response = null;
				response = WeltebexServiceHandler.execute(SendFeedbackActivity.this, (String) path, WeltebexServiceHandler.POST, params);
				
		        return response;
	        } catch (Exception e) {
	        	exception = e;
	        	GoogleAnalyticsHelper.sendExceptionEvent((WeltebexApplication)getApplication(), SCREEN_NAME, e);
	        	return null;
	        }
	    }

	    @Override
		protected void onPostExecute(String response) {
	    	// Only an exception marks failure; the returned response is not inspected.
	    	if (exception != null) {
	    		// if the exception is due to non-availability of the network, provide that information
	        	if (exception instanceof NoInternetConnectionException) {
	        		errorMsg.setText(SendFeedbackActivity.this.getResources().getString(R.string.no_network_error));
	        	} else {
	        		errorMsg.setText(getString(R.string.feedback_techincal_error));
	        	}
	    		
	    		errorMsg.setVisibility(View.VISIBLE);
	    		// re-enable the button
	            submitButton.setEnabled(true);
	    	} else {
	    		// On success the submit button disappears, so the feedback cannot be sent twice.
	    		submitButton.setVisibility(View.GONE);
	    		message.setText(getString(R.string.feedback_thanks));
	    		errorMsg.setVisibility(View.GONE);
	    		feedbackView.setVisibility(View.GONE);
	    		
	    	}
	    	// In both outcomes the cancel button becomes an enabled "Close" button, so the user
	    	// can always leave.
	    	cancelButton.setText("Close");
	    	cancelButton.setEnabled(true);
		}
	}
}
