/*
 * Shows a screen where the user changes the password. Focus listeners run validateData, which
 * checks only fields that are not being edited. submit sets checkAllFields around a single
 * validation call and, if it passes, starts SubmitPasswordChange. That task posts the current and
 * new passwords to user/password and then shows either an error under the current password or a
 * success message. Both outcomes leave the cancel button labelled "Close" and enabled.
 */
package org.weltebex.dialogs;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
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
import org.weltebex.exception.InvalidRequestException;
import org.weltebex.exception.NoInternetConnectionException;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;

public class ChangePasswordActivity  extends Activity {
  private static final String SCREEN_NAME = "change_password";
    Button cancelButton;
    EditText confirmNewPassword;
    TextView cpErrorMessage;
    EditText currentPassword;
    TextView message;
    EditText newPassword;
    TextView npErrorMessage;
    TextView confirmNpErrorMessage;

    Button submitButton;
    /**
     * Set true only for the validateData call inside submit. It forces the confirmation check even
     * when that field has focus.
     */
    private boolean checkAllFields;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_password);
        currentPassword = (EditText) findViewById(R.id.current_password);
        newPassword = (EditText) findViewById(R.id.new_password);
        confirmNewPassword = (EditText) findViewById(R.id.confirm_new_password);

        cpErrorMessage = (TextView) findViewById(R.id.cp_error_msg);
        npErrorMessage = (TextView) findViewById(R.id.np_error_msg);
        confirmNpErrorMessage = (TextView) findViewById(R.id.confirm_np_error_msg);
        this.message = (TextView) findViewById(R.id.msg);
        this.submitButton = (Button) findViewById(R.id.submit_button);
        this.cancelButton = (Button) findViewById(R.id.cancel_button);
        // The current password is checked only when it loses focus.
        this.currentPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateData();
                }
            }
        });
        // The new and confirm listeners run on both focus gain and loss. validateData itself skips
        // whichever field is focused.
        this.newPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateData();
            }
        });
        this.confirmNewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateData();
            }
        });

        // Below SDK 26 the screen requests portrait. On 26 and later the orientation is left unset
        // here.
        if (Build.VERSION.SDK_INT < 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

  @Override
  public void onStart() {
    super.onStart();
    GoogleAnalyticsHelper.sendView( ((WeltebexApplication)getApplication()),SCREEN_NAME);
  }

    /**
     * Only fields without focus are checked, except that submit always checks the
     * confirmation field, so the field being typed in never shows an error; its
     * old error is hidden first. The current password needs at least 2 characters. The new one
     * must pass WeltebexUtils.validatePassword, and the confirmation must match it exactly. Any
     * failed check returns false.
     */
    protected boolean validateData() {
        boolean dataIsValid = true;
        String currentPassword = this.currentPassword.getText().toString();
        String newPassword = this.newPassword.getText().toString();
        String confirmNewPassword = this.confirmNewPassword.getText().toString();

        // Only the focused field's error is hidden, because it is the one being typed in. Errors
        // on the other fields stay until they are re-checked below.
        if (this.currentPassword.hasFocus()) {
            cpErrorMessage.setVisibility(View.GONE);
        } else if (this.newPassword.hasFocus()) {
            npErrorMessage.setVisibility(View.GONE);
        } else if (this.confirmNewPassword.hasFocus()) {
            confirmNpErrorMessage.setVisibility(View.GONE);
        }

        // A length of at least 2 is the only local rule for the current password: "a" fails and
        // "ab" passes. The server checks the value itself.
        if ((currentPassword == null || currentPassword.length()<2) && !this.currentPassword.hasFocus()) {
            dataIsValid = false;
            cpErrorMessage.setText(getString(R.string.current_password_validation_error));
            cpErrorMessage.setVisibility(View.VISIBLE);
        }
        // This check has no checkAllFields override, so if the new-password field still has focus
        // at submit its rule is skipped for that call.
        if (!this.newPassword.hasFocus() && !WeltebexUtils.validatePassword(newPassword)) {
            dataIsValid = false;
            npErrorMessage.setText(getString(R.string.new_password_validation_error));
            npErrorMessage.setVisibility(View.VISIBLE);
        }
        // Example: new "abc123" with confirmation "abc12" fails here when submitting or when the
        // confirmation field is not focused.
        if ((checkAllFields || !this.confirmNewPassword.hasFocus()) && !newPassword.equals(confirmNewPassword)) {
            dataIsValid = false;
            confirmNpErrorMessage.setText(getString(R.string.confirm_password_validation_erorr));
            confirmNpErrorMessage.setVisibility(View.VISIBLE);
        }

        return dataIsValid;
    }

    /**
     * Finishes without setting a result, even after a successful change.
     */
    public void close(View view) {
        this.finish();
    }

    public void submit(View view) {
      GoogleAnalyticsHelper.sendClickEvent(((WeltebexApplication)getApplication()), SCREEN_NAME,"change_password_click","",0);

        // checkAllFields is reset right after the call, so later focus-driven validations skip the
        // focused confirmation field again.
        checkAllFields = true;
        boolean dataIsValid = this.validateData();
        checkAllFields = false;
        if (dataIsValid) {
            SubmitPasswordChange emailAsyncTask = new SubmitPasswordChange();
            emailAsyncTask.execute();
        }

    }


    /**
     * Sends both passwords off the UI thread. Any failure is kept in exception for onPostExecute.
     */
    private class SubmitPasswordChange extends AsyncTask<Void, Void, String> {
        private Exception exception;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            submitButton.setEnabled(false);
            cancelButton.setEnabled(false);
        }

        @Override
        protected String doInBackground(Void... urls) {
            // Both values are read from the input fields when the background step starts.
            String oldPassword = ChangePasswordActivity.this.currentPassword.getText().toString();
            String newPassword = ChangePasswordActivity.this.newPassword.getText().toString();
            try {

                Map<String, String> data = new HashMap<String, String>();
                data.put("current_password", oldPassword);
                data.put("new_password", newPassword);
                // The URL is the API_ENDPOINT string resource followed by "user/password".
                String bypassURL = getResources().getText(R.string.API_ENDPOINT) + "user/password";

                return WeltebexServiceHandler.execute(ChangePasswordActivity.this,bypassURL, WeltebexServiceHandler.POST, data);
            } catch (Exception e) {
                // Every exception is logged to analytics and stored, and null is returned. Success
                // is decided only by exception being null, and the response string is not read.
                GoogleAnalyticsHelper.sendExceptionEvent(((WeltebexApplication)getApplication()), SCREEN_NAME,e);
                this.exception = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(String forgotPasswordResponse) {

            if (exception != null) {
                // All failures are shown in the current-password error view.
                // InvalidRequestException shows the wrong-current-password message, a missing
                // network shows the network error, and anything else shows the technical error.
                if (exception instanceof InvalidRequestException) {
                    cpErrorMessage.setText(getString(R.string.current_password_error));
                } else if (exception instanceof NoInternetConnectionException) {
                    cpErrorMessage.setText(getResources().getString(R.string.no_network_error));
                } else {
                    cpErrorMessage.setText(getString(R.string.password_technical_error));
                }
                cpErrorMessage.setVisibility(View.VISIBLE);

                // Only submit is re-enabled here. The cancel button is re-enabled after this
                // branch for both outcomes.
                submitButton.setEnabled(true);

            } else {
                // On success every input and error view is hidden, leaving only the message and
                // the cancel button.
                ChangePasswordActivity.this.submitButton.setVisibility(View.GONE);
                ChangePasswordActivity.this.currentPassword.setVisibility(View.GONE);
                ChangePasswordActivity.this.newPassword.setVisibility(View.GONE);
                ChangePasswordActivity.this.confirmNewPassword.setVisibility(View.GONE);
                ChangePasswordActivity.this.cpErrorMessage.setVisibility(View.GONE);
                ChangePasswordActivity.this.npErrorMessage.setVisibility(View.GONE);
                ChangePasswordActivity.this.confirmNpErrorMessage.setVisibility(View.GONE);
                ChangePasswordActivity.this.message.setText(getString(R.string.password_updated));
                GoogleAnalyticsHelper.sendEvent(((WeltebexApplication)getApplication()), SCREEN_NAME,"password_update");

            }
            // Runs for both outcomes, so after a failure the button also reads "Close", though the
            // form stays usable.
            ChangePasswordActivity.this.cancelButton.setText("Close");
            ChangePasswordActivity.this.cancelButton.setEnabled(true);

        }
    }


}
