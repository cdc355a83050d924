/*
 * Shows a screen where the user changes the account email. onCreate shows the stored address and
 * attaches focus listeners that run validateData as the fields change. submit validates with
 * isSubmit set, then starts SubmitChangeEmail. That task reads the new address on the UI thread,
 * posts it to the user/email endpoint in the background, and on success saves it into UserInfo and
 * sets dataUpdated. close turns dataUpdated into RESULT_OK for the caller.
 */
package org.weltebex.dialogs;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;
import org.weltebex.exception.DuplicateResourceException;
import org.weltebex.exception.NoInternetConnectionException;
import org.weltebex.models.UserInfo;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;

public class ChangeEmailActivity extends Activity {
    /**
     * Label used for every analytics view, click, event and exception sent from this screen.
     */
    private static final String SCREEN_NAME = "change_email";
    Button cancelButton;
    EditText confirmEmail;
    TextView confirmEmailErrorMessage;
    EditText email;
    TextView emailErrorMessage;
    TextView msg;
    Button submitButton;
    /**
     * Read once in onCreate from UserInfo. The task sends it as the "key" value.
     */
    String userEmail;
    /**
     * Becomes true only after the server accepts the new address. close uses it to decide whether
     * to report RESULT_OK.
     */
    boolean dataUpdated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_email);

        email = findViewById(R.id.email);
        confirmEmail = findViewById(R.id.confirm_email);
        emailErrorMessage = findViewById(R.id.email_err_msg);
        confirmEmailErrorMessage = findViewById(R.id.confirm_email_err_msg);

        submitButton = findViewById(R.id.submit_button);
        cancelButton = findViewById(R.id.cancel_button);
        msg = findViewById(R.id.msg);

        TextView currentEmail = findViewById(R.id.current_email);

        // Below SDK 26 the screen requests portrait. On 26 and later the orientation is left unset
        // here.
        if (Build.VERSION.SDK_INT < 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        UserInfo user = UserInfo.getInstance(ChangeEmailActivity.this);
        userEmail = user.getEmail();

        // accounts with a generated placeholder address have no real email yet
        if (userEmail == null || userEmail.endsWith("users.example")) {
            currentEmail.setVisibility(View.GONE);
            msg.setText(getString(R.string.change_email_msg_noemail));
            submitButton.setText(getString(R.string.change_email_button_text_noemail));
        } else {
            currentEmail.setVisibility(View.VISIBLE);
            // Html.fromHtml renders the stored address in bold after the label.
            currentEmail.setText(Html.fromHtml("Current Email: <b>" + userEmail + "</b>"));
        }

        // The email field is checked only when it loses focus, so no error appears while the user
        // is typing in it.
        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateData(false);
                }
            }
        });

        // This listener runs on both focus gain and loss. While the confirm field has focus,
        // validateData skips the mismatch check, so only a format error on the email field can
        // appear then.
        confirmEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateData(false);
            }
        });
    }

  @Override
  public void onStart() {
    super.onStart();

    GoogleAnalyticsHelper.sendView( ((WeltebexApplication)getApplication()),SCREEN_NAME);

  }

  /**
   * Runs the full check with isSubmit true, so a mismatch is reported even while the confirm field
   * is focused. Stale error views are cleared before the request starts.
   */
  public void submit(View view) {
        GoogleAnalyticsHelper.sendClickEvent(((WeltebexApplication)getApplication()), SCREEN_NAME,"change_email_click","",0);

        if (validateData(true)) {
            clearErrors();
            SubmitChangeEmail emailAsyncTask = new SubmitChangeEmail();
            emailAsyncTask.execute();
        }
    }

    /**
     * Reports RESULT_OK only after a successful update and logs an analytics event for it.
     * Otherwise the screen finishes with no result set.
     */
    public void close(View view) {
        if (dataUpdated) {

          GoogleAnalyticsHelper.sendEvent(((WeltebexApplication)getApplication()), SCREEN_NAME,"email_update");

          setResult(Activity.RESULT_OK);
        }

        this.finish();

    }

  /**
   * The format error comes first: the mismatch check runs only once the address passes
   * WeltebexUtils.validateEmail. A mismatch counts only on submit or when the confirm field lacks
   * focus. Error views are only shown here; clearErrors hides them.
   */
  protected boolean validateData(boolean isSubmit) {

        String emailValue = email.getText().toString();
        String confirmEmailValue = confirmEmail.getText().toString();

        boolean dataIsValid = true;

        if (!WeltebexUtils.validateEmail(emailValue)) {
            dataIsValid = false;
            emailErrorMessage.setText(R.string.email_input_data_error);
            emailErrorMessage.setVisibility(View.VISIBLE);
        } else if (!emailValue.equals(confirmEmailValue)&&(isSubmit||!confirmEmail.hasFocus())) {
            dataIsValid = false;
            // When the address format is fine but the confirmation differs, the old format error
            // is hidden, so only the mismatch error shows.
            emailErrorMessage.setVisibility(View.GONE);
            confirmEmailErrorMessage.setText(R.string.confirm_email_input_data_error);
            confirmEmailErrorMessage.setVisibility(View.VISIBLE);
        }

        return dataIsValid;
    }

    /**
     * Server outcomes use the email error view. The success text also passes through here before
     * clearErrors hides it.
     */
    protected void displayError(String message) {
        emailErrorMessage.setText(message);
        emailErrorMessage.setVisibility(View.VISIBLE);
    }

    protected void clearErrors() {
        emailErrorMessage.setVisibility(View.GONE);
        confirmEmailErrorMessage.setVisibility(View.GONE);
    }

    /**
     * Sends the change request off the UI thread. Any failure is kept in exception for
     * onPostExecute to handle.
     */
    private class SubmitChangeEmail extends AsyncTask<Void, Void, String> {

        String confirmEm;
        String newEmail;
        private Exception exception;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both buttons stay disabled while the request runs. Only the failure branch of
            // onPostExecute turns them back on in the same state.
            submitButton.setEnabled(false);
            cancelButton.setEnabled(false);
            // The new address is read here on the UI thread, and doInBackground uses this copy.
            newEmail = email.getText().toString();
        }

        @Override
        protected String doInBackground(Void... urls) {
            try {
                Map<String, String> data = new HashMap<String, String>();
                data.put("email", newEmail);
                // The current address is sent as "key", Base64-encoded from its default-charset
                // bytes. Base64.DEFAULT adds a trailing line break. If no address is stored, the
                // key is empty.
                data.put("key", userEmail == null ? "" : Base64.encodeToString(userEmail.getBytes(), Base64.DEFAULT));
                // The URL is the API_ENDPOINT string resource followed by "user/email".
                String bypassURL = getResources().getText(R.string.API_ENDPOINT) + "user/email";

                return WeltebexServiceHandler.execute(ChangeEmailActivity.this, bypassURL, WeltebexServiceHandler.POST, data);

            } catch (Exception e) {

                // Every exception is logged to analytics and stored, and null is returned.
                // onPostExecute decides success only from whether exception is null and never
                // reads the response string.
                GoogleAnalyticsHelper.sendExceptionEvent(((WeltebexApplication)getApplication()), SCREEN_NAME,e);

                this.exception = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(String bypassResponse) {
            if (exception != null) {
                // The checks run from most specific to most general: a duplicate address shows
                // "already taken", a missing network shows the network error, and anything else
                // shows the system error.
                if (exception instanceof DuplicateResourceException) {
                    displayError(getString(R.string.email_already_taken));
                } else if (exception instanceof NoInternetConnectionException) {
                    displayError(getResources().getString(R.string.no_network_error));
                } else {
                    displayError(getResources().getString(R.string.system_error));
                }

                submitButton.setEnabled(true);
                cancelButton.setEnabled(true);

            } else {

                // clearErrors hides the error view straight after it gets the success text. The
                // visible confirmation comes from the msg text set below.
                displayError(getString(R.string.email_updated));
                clearErrors();

                findViewById(R.id.current_email).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.msg)).setText(getString(R.string.email_updated));
                submitButton.setVisibility(View.GONE);
                email.setVisibility(View.GONE);
                confirmEmail.setVisibility(View.GONE);
                // The cancel button now reads "Close". Pressing it calls close, which returns
                // RESULT_OK because dataUpdated is set below.
                cancelButton.setText("Close");
                cancelButton.setEnabled(true);

                // update email
                UserInfo user = UserInfo.getInstance(ChangeEmailActivity.this);
                // The new address is saved in the shared UserInfo so that other screens reading it
                // see the change.
                user.setEmail(newEmail);
                user.save(ChangeEmailActivity.this);

                ChangeEmailActivity.this.dataUpdated = true;
            }
        }
    }

}
