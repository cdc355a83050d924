/*
 * Shows a screen where the user changes the phone number stored in UserInfo. onCreate shows the
 * current number if there is one and attaches focus listeners that run validateData as fields
 * change. submit validates with isSaving true and starts SubmitPhoneNumber, which posts the number
 * with the user's lowercased email to user/patch. On success the number is saved to UserInfo and
 * dataUpdated is set, which close turns into RESULT_OK.
 */
package org.weltebex.dialogs;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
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
import org.weltebex.models.UserInfo;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;

public class ChangePhoneActivity extends Activity {
  private static final String SCREEN_NAME = "change_phone";
  Button cancelButton;
    TextView cnpErrorMessage;
    TextView message;
    EditText newPhone;
    EditText confirmPhone;
    TextView currentPhone;
    TextView npErrorMessage;
    Button submitButton;
    /**
     * Loaded in onCreate. It is used to show the current number, to send the email, and to save
     * the new number.
     */
    UserInfo userInfo;

    /**
     * Becomes true only after a successful update. close reads it to decide on RESULT_OK.
     */
    boolean dataUpdated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_change_phone);

        userInfo = UserInfo.getInstance(ChangePhoneActivity.this);

        this.newPhone = (EditText) findViewById(R.id.new_phone);
        // Only the keyboard type is set here, so WeltebexUtils.validatePhone stays the check on what
        // was entered.
        newPhone.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        confirmPhone = (EditText) findViewById(R.id.confirm_new_phone);
        confirmPhone.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        this.cancelButton = (Button) findViewById(R.id.cancel_button);
        this.submitButton = (Button) findViewById(R.id.submit_button);

        currentPhone = (TextView) findViewById(R.id.current_phone);
        // The current-number label is shown only when a non-null, non-empty number is stored.
        if(userInfo.getPhoneNumber()!=null&&!"".equals(userInfo.getPhoneNumber())){
            currentPhone.setVisibility(View.VISIBLE);
            currentPhone.setText(Html.fromHtml("Current Phone: <b>" + userInfo.getPhoneNumber() + "</b>"));
        }else {
            currentPhone.setVisibility(View.GONE);
        }


        this.message = (TextView) findViewById(R.id.msg);
        this.npErrorMessage = (TextView) findViewById(R.id.np_error_msg);
        this.cnpErrorMessage = (TextView) findViewById(R.id.confirm_np_error_msg);
        this.newPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // v.hasFocus() gives the same value as hasFocus, so the check runs only when focus
                // is lost.
                if (!v.hasFocus()) {
                    validateData(false);
                }
            }
        });
        this.confirmPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                   // Runs on both focus gain and loss. Mismatch errors still appear only when
                   // saving.
                   validateData(false);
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

    protected boolean validateData(boolean isSaving) {
        boolean dataIsValid = true;
        // Both error texts are reset on every call because a failed request may have written a
        // network or technical message into npErrorMessage.
        this.npErrorMessage.setText(getString(R.string.phone_validation_error));
        this.cnpErrorMessage.setText(getString(R.string.confirm_phone_validation_error));
        String newPhone = this.newPhone.getText().toString();
        String confirmNewPhone = this.confirmPhone.getText().toString();

        // The focused field's old error is hidden, since it is being edited.
        if (this.newPhone.hasFocus()) {
            this.npErrorMessage.setVisibility(View.GONE);
        } else if (this.confirmPhone.hasFocus()) {
            this.cnpErrorMessage.setVisibility(View.GONE);
        }
        if (!this.newPhone.hasFocus() && !WeltebexUtils.validatePhone(newPhone)) {
            dataIsValid = false;
            this.npErrorMessage.setVisibility(View.VISIBLE);
        }
        // A mismatch makes the result false even while typing, but the error shows only when
        // saving. Example: "555" and "55" return false silently on a focus change and show the
        // confirm error on submit.
        if (!newPhone.equals(confirmNewPhone)) {
            dataIsValid = false;
            if (isSaving)
           this.cnpErrorMessage.setVisibility(View.VISIBLE);
        }

        return dataIsValid;
    }


    /**
     * Sets RESULT_OK only after a successful update, then finishes.
     */
    public void close(View view) {
        if(dataUpdated){
            setResult(Activity.RESULT_OK);
        }
        this.finish();
    }

    public void submit(View view) {
        if (this.validateData(true)) {
            // Reached only after validation passes, so it hides the error views that were shown
            // before the request starts.
            clearErrors();
            SubmitPhoneNumber phoneAsyncTask = new SubmitPhoneNumber();
            phoneAsyncTask.execute();
        }

    }

    protected void clearErrors() {
        npErrorMessage.setVisibility(View.GONE);
        cnpErrorMessage.setVisibility(View.GONE);
    }

    /**
     * Posts the number off the UI thread. Any failure is kept in exception for onPostExecute.
     */
    private class SubmitPhoneNumber extends AsyncTask<Void, Void, String> {
        private Exception exception;
        private String phoneNumber;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The number is read on the UI thread before the background step, and both the request
            // and the saved value use this copy.
            phoneNumber = ChangePhoneActivity.this.newPhone.getText().toString();
            submitButton.setEnabled(false);
            cancelButton.setEnabled(false);
        }

        @Override
        protected String doInBackground(Void... urls) {
            try {
                Map<String, String> data = new HashMap<String, String>();
                data.put("phone", phoneNumber);
                // The stored email is lowercased before sending. If no email is stored,
                // toLowerCase throws a NullPointerException, which the catch below turns into the
                // technical error.
                data.put("email", userInfo.getEmail().toLowerCase());
                // The URL is the API_ENDPOINT string resource followed by "user/patch", sent as a
                // POST.
                return WeltebexServiceHandler.execute(ChangePhoneActivity.this,getResources().getText(R.string.API_ENDPOINT) + "user/patch", WeltebexServiceHandler.POST, data);
            } catch (Exception e) {
                // Every exception is logged to analytics and stored, and null is returned. Success
                // depends only on exception being null.
                GoogleAnalyticsHelper.sendExceptionEvent(((WeltebexApplication)getApplication()), SCREEN_NAME,e);
                this.exception = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(String registerResponse) {
            if (this.exception != null) {
                // A missing network shows the network error, and any other failure shows the phone
                // technical error. Both buttons come back on so the user can retry or leave.
                if (exception instanceof NoInternetConnectionException) {
                    npErrorMessage.setText(getResources().getString(R.string.no_network_error));
                } else {
                    npErrorMessage.setText(getString(R.string.phone_technical_error));
                }
                cancelButton.setEnabled(true);
                submitButton.setEnabled(true);
                npErrorMessage.setVisibility(View.VISIBLE);
            } else {
                // Success hides the inputs, the submit button and the old current-number label,
                // and changes cancel to "Close".
                message.setText(getString(R.string.phone_updated));
                newPhone.setVisibility(View.GONE);
                confirmPhone.setVisibility(View.GONE);
                submitButton.setVisibility(View.GONE);
                cancelButton.setText("Close");
                cancelButton.setEnabled(true);
                currentPhone.setVisibility(View.GONE);
                // The new number is saved in the shared UserInfo before dataUpdated is set, so the
                // caller gets RESULT_OK only after the save.
                userInfo.setPhoneNumber(phoneNumber);
                userInfo.save(ChangePhoneActivity.this);
                dataUpdated = true;
                GoogleAnalyticsHelper.sendEvent(((WeltebexApplication)getApplication()), SCREEN_NAME,"phone_update");
            }
        }
    }


}
