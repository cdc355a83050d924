/*
 * Signs a user in with a username and password, then sends them either to the home feed or to
 * account setup. Tapping login or pressing the keyboard's Go action calls login(), which disables
 * the button and runs the Login task. The task shows a blocking progress dialog, posts the
 * credentials to the API login endpoint off the main thread, and keeps any exception. Its
 * onPostExecute either shows an error message or saves the returned user data and routes by
 * account state. A SoftKeyboard watcher broadcasts local "keyboard" intents. These reach the
 * receiver only between onResume and onPause, and it hides the forgot-password link while the
 * keyboard is open.
 */
package org.weltebex.weltebex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.weltebex.exception.NoInternetConnectionException;
import org.weltebex.models.UserInfo;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.util.SoftKeyboard;
import org.weltebex.util.UIUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * Serves as the analytics screen name and as the category for this screen's click, exception
     * and completion events.
     */
    private static final String SCREEN_NAME = "login";
    RelativeLayout loginScreenLinks;
    private EditText username, password;
    private TextView login, message;
    TextView forgotPassword;
    BroadcastReceiver keyboardBroadcastReceiver;
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Window window = getWindow();
        UIUtils.setStatusBarColor(getResources().getColor(R.color.guest_status_bar), window, false, true);

        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);

        login = (TextView) findViewById(R.id.login);
        message = (TextView) findViewById(R.id.msg);
        forgotPassword = (TextView) findViewById(R.id.forgot_password_link);

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                forgotPassword(v);
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                login(v);
            }
        });

        // Hiding the link while the keyboard is open frees space in the resized layout. The link
        // shows again when the keyboard closes.
        keyboardBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                boolean keyboardOpen = intent.getBooleanExtra("keyboard_open", false);
                if (keyboardOpen) {
                    forgotPassword.setVisibility(View.GONE);
                } else {
                    forgotPassword.setVisibility(View.VISIBLE);
                }
            }
        };


        // Only IME_ACTION_GO is consumed. Returning false for other actions leaves their default
        // handling in place. login ignores its view argument, so null is passed.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    login(null);
                    handled = true;
                }
                return handled;
            }
        });


        RelativeLayout rl = (RelativeLayout) findViewById(R.id.main_login_screen);

        // Resize mode makes the window shrink the layout when the keyboard opens. SoftKeyboard is
        // given that root layout to watch.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        SoftKeyboard sk = new SoftKeyboard(rl, (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE));

        // The callbacks do not touch views directly. They send local broadcasts, which only have
        // an effect while the receiver registered in onResume is active.
        sk.setSoftKeyboardCallback(new SoftKeyboard.SoftKeyboardChanged() {

            @Override
            public void onSoftKeyboardHide() {

                Intent intent = new Intent("keyboard");
                intent.putExtra("keyboard_open", false);
                LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(intent);
            }

            @Override
            public void onSoftKeyboardShow() {
                Intent intent = new Intent("keyboard");
                intent.putExtra("keyboard_open", true);
                LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the unregister call in onPause, so the receiver is active
        // only while the screen is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(keyboardBroadcastReceiver, new IntentFilter("keyboard"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(keyboardBroadcastReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Send event
        GoogleAnalyticsHelper.sendView((WeltebexApplication) getApplication(), SCREEN_NAME);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is overridden after the back navigation so the screen leaves downward.
        super.overridePendingTransition(R.anim.vertical_scroll__in_via_top, R.anim.vertical_scroll__out_via_bottom);
    }

    /**
     * Both overloads are overridden so that every launch from this screen slides up, including the
     * browser link, the feed and the setup screens.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        super.overridePendingTransition(R.anim.vertical_scroll__bottom_to_in_view__start, R.anim.vertical_scroll__up_and_out__end);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
        super.overridePendingTransition(R.anim.vertical_scroll__bottom_to_in_view__start, R.anim.vertical_scroll__up_and_out__end);
    }

    public void login(View view) {
        UIUtils.hideSoftKeyboard(LoginActivity.this);

        GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) getApplication(), SCREEN_NAME, "login_click", "", 0);

        // The button stays disabled until onPostExecute re-enables it, so repeated taps cannot
        // start a second login. The old error message is hidden first.
        login.setEnabled(false);
        message.setVisibility(View.GONE);
        new Login().execute();
    }

    public void forgotPassword(View view) {
        GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) getApplication(), SCREEN_NAME, "forgot_password_click", "", 0);

        // The URL comes from a string resource and opens in whatever app handles ACTION_VIEW for
        // it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.forgot_password_url))));
    }

    public void sendToFeed() {
        Intent intent = new Intent(this, HomeActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so pressing back on the feed does not
        // return to login.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("login", true);
        startActivity(intent);
    }


    private class Login extends AsyncTask<Void, Void, String> {

        private String userName, pw;
        private Exception exception = null;

        protected void onPreExecute() {
            super.onPreExecute();
            // The fields are read on the main thread before the background work starts. The
            // username is trimmed; the password is kept exactly as typed.
            userName = username.getText().toString().trim();
            pw = password.getText().toString();

            pDialog = new ProgressDialog(LoginActivity.this);
            pDialog.setMessage("Logging in ...");
            pDialog.setCancelable(false);
            pDialog.show();

        }

        /**
         * Any failure is stored rather than thrown, and null is returned. onPostExecute then
         * branches on the exception, not on the result.
         */
        protected String doInBackground(Void... arg0) {
            try {
                Map<String, String> loginParams = new HashMap<String, String>();
                loginParams.put("username", userName);
                loginParams.put("password", pw);

                // The URL is the API_ENDPOINT string resource with "login" appended, so the
                // resource value must end in a path separator.
                String loginUrl = getResources().getText(R.string.API_ENDPOINT) + "login";

                return WeltebexServiceHandler.execute(getApplication(), loginUrl, WeltebexServiceHandler.POST, loginParams);
            } catch (Exception e) {
                GoogleAnalyticsHelper.sendExceptionEvent((WeltebexApplication) getApplication(), SCREEN_NAME, e);
                exception = e;
            }
            return null;
        }

        protected void onPostExecute(String result) {

            pDialog.dismiss();

            if (exception != null) {
                exception.printStackTrace();

                message.setVisibility(View.VISIBLE);
                // No-internet and unknown-host errors show the network message, and a timeout
                // shows its own text. Every other exception shows the generic system error.
                if (exception instanceof NoInternetConnectionException || exception instanceof UnknownHostException)
                    message.setText(getString(R.string.no_network_error));
                else if (exception instanceof SocketTimeoutException)
                    message.setText("Unable to contact service. Please check your internet connection and try again.");
                else
                    message.setText(getResources().getText(R.string.system_error));

            } else {

                try {

                    JSONObject jsonObject = new JSONObject(result);

                    // Success requires status to equal the string "1". Any other value gives the
                    // credentials message. A missing status or data key throws a JSONException and
                    // gives the system error.
                    if ("1".equals(jsonObject.getString("status"))) {

                        GoogleAnalyticsHelper.sendEvent((WeltebexApplication) getApplication(), SCREEN_NAME, "login_complete");

                        jsonObject = jsonObject.getJSONObject("data");
                        UserInfo userInfo = UserInfo.getInstance(getApplicationContext());
                        userInfo.save(getApplicationContext(), jsonObject);

                        // Users who are signed up or premium go straight to the feed. Everyone
                        // else must finish account setup first.
                        if (userInfo.isSignUp() || userInfo.isPremium())
                            sendToFeed();
                        else
                            setUpAccount(userInfo);

                    } else {
                        message.setVisibility(View.VISIBLE);
                        message.setText("Your username or password is incorrect.");
                    }

                } catch (JSONException e) {
                    message.setVisibility(View.VISIBLE);
                    message.setText(getResources().getText(R.string.system_error));
                }
            }
            // Reached after every branch, including errors, so the user can always try again.
            login.setEnabled(true);
        }

        private void setUpAccount(UserInfo userInfo) {

            Intent intent;
            // Only the exact type "teacher" gets the teacher setup. Any other value, including
            // null, gets the student setup.
            if ("teacher".equals(userInfo.getUserType())) {
                intent = new Intent(LoginActivity.this, SetUpAccountForTeacher.class);
            } else {
                intent = new Intent(LoginActivity.this, SetUpAccountForStudent.class);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("setup", true);
            startActivity(intent);
        }
    }
}
