/*
 * Takes a username and password, posts them to the API's login endpoint on a background AsyncTask,
 * and routes the reply. If the status is "1", the returned data object is stored through UserInfo
 * and a "new" NewAppUpdatesFragment replaces this screen. Otherwise an error line appears under
 * the form. The button, the keyboard GO action and the pDialog field connect the UI to the task:
 * login disables the button and hides the message, onPreExecute reads the fields and shows a
 * non-cancelable progress dialog, and onPostExecute dismisses it and re-enables the button.
 */
package org.weltebex.guest.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.HomeActivity;
import org.weltebex.weltebex.R;
import org.weltebex.exception.NoInternetConnectionException;
import org.weltebex.models.UserInfo;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.util.UIUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {
	private static final String SCREEN_NAME = "login";

	/**
	 * Each Login task creates this dialog in onPreExecute and dismisses it in onPostExecute, so it
	 * only refers to the most recent attempt.
	 */
	private ProgressDialog pDialog;
	private EditText username;
	private EditText password;
	private TextView login;
	private TextView message;
	TextView forgotPassword;

	RelativeLayout loginScreenLinks;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_guest_login, container, false);

		username = (EditText) rootView.findViewById(R.id.username);
		password = (EditText) rootView.findViewById(R.id.password);
		login = (TextView) rootView.findViewById(R.id.login);
		message = (TextView) rootView.findViewById(R.id.msg);
		forgotPassword = (TextView) rootView.findViewById(R.id.forgot_password_link);
		forgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginFragment.this.forgotPassword(v);
			}
		});

		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginFragment.this.login(v);
			}
		});

		// Pressing GO on the password keyboard submits the form with a null view; other actions
		// return false so the keyboard handles them as usual.
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	@Override
        	public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        		boolean handled = false;
        		if (id == EditorInfo.IME_ACTION_GO) {
	        		login(null);
	        		handled = true;
	        	}
				return handled;
        	}
        });

		// ADJUST_RESIZE shrinks the window when the keyboard opens, so the form and its links stay
		// reachable.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		GoogleAnalyticsHelper.sendView((WeltebexApplication) getActivity().getApplication(), SCREEN_NAME);
		return rootView;
	}

	/**
	 * The view parameter is unused and may be null when called from the keyboard action.
	 */
	public void login(View view) {
    	// Ensure the keyboard is closed so we can see the login box.
    	UIUtils.hideSoftKeyboard(getActivity());
    	
		GoogleAnalyticsHelper.sendClickEvent(((WeltebexApplication) getActivity().getApplication()), SCREEN_NAME,
				"login_click", "", 0);
		// Disabling the button keeps a second request from starting while one is running, and
		// onPostExecute turns it back on.
		login.setEnabled(false);

		message.setVisibility(TextView.GONE);

		// An AsyncTask instance can execute only once, so each attempt needs a new one.
		Login loginObj = new Login();
		loginObj.execute();
	}

	public void forgotPassword(View view) {
		GoogleAnalyticsHelper.sendClickEvent(((WeltebexApplication) getActivity().getApplication()), SCREEN_NAME,
				"forgot_password_click", "", 0);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.forgot_password_url)));
		startActivity(browserIntent);
	}

	/**
	 * Field values and the application context are read in onPreExecute on the main thread, because
	 * views and a possibly detached fragment must not be touched from doInBackground.
	 */
	private class Login extends AsyncTask<Void, Void, String> {
		/**
		 * Set only when the request throws; a non-null value means doInBackground returned null
		 * and onPostExecute shows an error instead of parsing.
		 */
		private Exception exception = null;
		private String userName;
		private String pw;
		private Context context;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only the username is trimmed, so leading or trailing spaces in the password are sent
			// as typed.
			userName = username.getText().toString().trim();
			pw = password.getText().toString();
			// The application context is kept because doInBackground must not touch the fragment,
			// which may be detached by then.
			context = getActivity().getApplicationContext();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Logging in...");
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(Void... args) {
			try {
				Map<String, String> data = new HashMap<String, String>();
				data.put("username", userName);
				data.put("password", pw);

				// The path is joined by plain concatenation, so an endpoint string ending in
				// "api/" yields "api/login".
				String url = context.getResources().getText(R.string.API_ENDPOINT) + "login";

				return WeltebexServiceHandler.execute(context, url, WeltebexServiceHandler.POST,
						data);
			} catch (Exception e) {
				GoogleAnalyticsHelper.sendExceptionEvent(((WeltebexApplication) context), SCREEN_NAME, e);
				exception = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// The screen may have been rotated or left while the request ran; its window and
			// dialog went with it.
			if (getActivity() == null) {
				return;
			}
			pDialog.dismiss();
			JSONObject json;
			if (exception != null) {
				exception.printStackTrace();
				message.setVisibility(TextView.VISIBLE);
				// Maps failures to messages: no connection or an unresolved host gives the network
				// error string, a timeout gives a fixed text, and anything else gives the generic
				// system error.
				if (exception instanceof NoInternetConnectionException || exception instanceof UnknownHostException) {
					message.setText(getString(R.string.no_network_error));
				} else if (exception instanceof SocketTimeoutException) {
					message.setText("Unable to contact service. Please check your internet connection and try again.");
				} else {
					message.setText(getResources().getText(R.string.system_error));
				}
			} else {
				try {
					// A success needs both a "status" of "1" and a "data" object; if either key is
					// missing, getString or getJSONObject throws and the catch below shows the
					// system error.
					json = new JSONObject(result);
					if ("1".equals(json.getString("status"))) {
						GoogleAnalyticsHelper.sendEvent(((WeltebexApplication)getActivity().getApplication()), SCREEN_NAME, "login_complete");

						JSONObject data = json.getJSONObject("data");
						UserInfo userInfo = org.weltebex.models.UserInfo
								.getInstance(getActivity().getApplicationContext());
						// The data is saved before the welcome screen opens because
						// NewAppUpdatesFragment reads the API key from UserInfo and sends the user
						// back to login when it is null.
						userInfo.save(getActivity().getApplicationContext(), data);
						sendToWelcomeMessage();
					} else {
						message.setVisibility(TextView.VISIBLE);
						message.setText("Your username or password is incorrect.");
					}
				} catch (JSONException e) {
					message.setVisibility(TextView.VISIBLE);
					message.setText(getResources().getText(R.string.system_error));
				}
			}
			// Reached after every branch except the detached-activity return, so a failed attempt
			// can be retried.
			login.setEnabled(true);
		}
	}

	public void sendToFeed() {
		Intent intent = new Intent(getActivity(), HomeActivity.class);
		// Clearing the task keeps Back from returning to the login screen once HomeActivity is
		// open.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		intent.putExtra("login", true);
		startActivity(intent);
	}

	public void sendToWelcomeMessage() {
		// Kind "new" keeps the fragment's defaults: the new-user layout with justLoggedIn set to
		// true.
		NewAppUpdatesFragment messageFragment = NewAppUpdatesFragment.newInstance("new");
		Bundle extras = getActivity().getIntent().getExtras();
		messageFragment.setArguments(extras);
		// The four animations are, in order, enter, exit, and the reversed pair used when Back
		// pops this transaction.
		getActivity().getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(
						R.anim.vertical_scroll__bottom_to_in_view, R.anim.vertical_scroll__up_and_out,
						R.anim.vertical_scroll__up_and_out__reverse,
						R.anim.vertical_scroll__bottom_to_in_view__reverse)
				.replace(R.id.fragment_container, messageFragment).addToBackStack("transaction").commit();
	}
}
