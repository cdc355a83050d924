package org.weltebex.weltebex;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.weltebex.util.WeltebexUtils;

/**
 * After sign-up: asks the user to verify the email address given, then to log in.
 */
public class EmailAuthenticationActivity extends WeltebexActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_authentication);
        ((TextView) findViewById(R.id.email_sent_message))
                .setText(getString(R.string.email_authentication_message, getIntent().getStringExtra("email")));
    }

    /** Bound from the layout's onClick. */
    public void goToLogin(View view) {
        WeltebexUtils.sendToLogin(this, false);
    }
}
