/*
 * Lets the user write a help request whose category, detail and screen texts all come from the
 * launching intent, then posts it to the feedback endpoint on a background task. onCreate reads
 * these extras and wires the submit button. submit checks the text and starts SendFeedBack, whose
 * onPostExecute either shows an error or switches the screen to a thank-you state. The shared
 * submitComplete flag turns the same button from "send" into "close" once a send has succeeded.
 */
package org.weltebex.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;
import org.weltebex.exception.NoInternetConnectionException;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.util.UIUtils;

/**
 * This Dialog Activity allows the user to request help on a specific topic of
 * interest. The topic is decided upstream and is passed to this activity when
 * it is fired off.
 * 
 */
public class NeedHelpActivity extends Activity {

	private static final String SCREEN_NAME = "need_help";

	/**
	 * helpCategory and helpDetail are sent as their own parameters and are also written into the
	 * body text.
	 */
	String helpCategory;
	String helpDetail;
	String helpTitle;
	String helpMessage;
	String buttonActionTitle;
	String thanksTitle;
	String thanksMessage;

	EditText feedbackView;
	View clear_focus;
	TextView errorMsg;
	TextView message;
	TextView header;
	TextView submitButton;
	FrameLayout progress;

	/**
	 * Read by the button listener: false means a click submits, true means it finishes the
	 * activity.
	 */
	Boolean submitComplete = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above must run before this call, because Android rejects window
		// features once content has been set.
		setContentView(R.layout.dialog_need_help);

		feedbackView = (EditText) findViewById(R.id.feedback_text);
		header = (TextView) findViewById(R.id.note_1);
		clear_focus = (View)findViewById(R.id.clear_focus);
		submitButton = (TextView) findViewById(R.id.submit_button);
		errorMsg = (TextView) findViewById(R.id.feedback_error_msg);
		message = (TextView) findViewById(R.id.msg);
		progress = (FrameLayout) findViewById(R.id.progress);

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!submitComplete) {
					submit();
				} else {
					finish();
				}
			}

		});
		
		Intent intent = getIntent();

		helpCategory = intent.getStringExtra("helpCategory");
		helpDetail = intent.getStringExtra("helpDetail");

		helpTitle = intent.getStringExtra("helpTitle");
		helpMessage = intent.getStringExtra("helpMessage");
		buttonActionTitle = intent.getStringExtra("buttonActionTitle");
		thanksTitle = intent.getStringExtra("thanksTitle");
		thanksMessage = intent.getStringExtra("thanksMessage");

		// When an extra is missing, the text from the layout stays in place.
		if (helpTitle != null) {
			header.setText(helpTitle);
		}

		if (helpMessage != null) {
			message.setText(helpMessage);
		}

		if (buttonActionTitle != null) {
			submitButton.setText(buttonActionTitle);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalyticsHelper.sendView((WeltebexApplication)getApplication(), SCREEN_NAME);		
	}
	
	public void submit() {
		GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication)this.getApplication(), SCREEN_NAME, "feedback_submit", "", 0);
		String message = feedbackView.getText().toString();

		UIUtils.hideSoftKeyboard(this);
		// Moving focus to clear_focus takes the cursor out of the text field after the keyboard is
		// hidden.
		clear_focus.requestFocus();
		// Empty or whitespace-only text only shows the error and starts no request.
		if (message == null || message.trim().equals("")) {
			errorMsg.setVisibility(View.VISIBLE);
		} else {
			errorMsg.setVisibility(View.GONE);
			(new SendFeedBack()).execute();
		}
	}

	private class SendFeedBack extends AsyncTask<Void, Void, String> {

		private String feedback;
		private Exception exception;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// disable the button
			submitButton.setEnabled(false);
			progress.setVisibility(View.VISIBLE);
			// The text is read here on the UI thread so that doInBackground does not have to touch
			// the view.
			feedback = feedbackView.getText().toString();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			try {
				Map<String, String> params = new HashMap<String, String>();
				
				// For category "billing", detail "refund" and feedback "hi", this gives "Category:
				// billing.  Detail: refund.  hi". A null extra appears as the word "null".
				String body = "Category: " + helpCategory + ".  Detail: " + helpDetail + ". " + " " + feedback;
				
				params.put("category", helpCategory);
				params.put("detail", helpDetail);
				params.put("body", body);
				
				// getText returns a CharSequence, and the string concatenation turns it into a
				// String, so the cast below holds.
				Object path = NeedHelpActivity.this.getResources().getText(
						R.string.API_ENDPOINT)
						+ "feedback";

				String response = null;
				response = WeltebexServiceHandler.execute(
						NeedHelpActivity.this,
						(String) path, WeltebexServiceHandler.POST, params);

				return response;
			} catch (Exception e) {
				exception = e;
				GoogleAnalyticsHelper.sendExceptionEvent((WeltebexApplication)getApplication(), SCREEN_NAME, e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(String response) {
			// Only a thrown exception counts as failure; the response text itself is never
			// checked.
			if (exception != null) {
				// if the exception is due to non-availability of the network,
				// provide that information
				if (exception instanceof NoInternetConnectionException) {
					errorMsg.setText(NeedHelpActivity.this.getResources()
							.getString(R.string.no_network_error));
				} else {
					errorMsg.setText(getString(R.string.feedback_techincal_error));
				}

				errorMsg.setVisibility(View.VISIBLE);
				// re-enable the button
				submitButton.setEnabled(true);
			} else {
				// From now on a click on the button closes the dialog instead of sending again.
				submitComplete = true;
				submitButton.setEnabled(true);

				if (thanksTitle != null) {
					header.setText(thanksTitle);
				} else {
					header.setText("Message sent!");
				}

				if (thanksMessage != null) {
					message.setText(thanksMessage);
				} else {
					message.setText(R.string.feedback_thanks);
				}

				feedbackView.setVisibility(View.GONE);

				submitButton.setText("Close");
			}

			// The progress overlay is hidden in both branches.
			progress.setVisibility(View.GONE);
		}
	}
}
