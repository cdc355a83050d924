package org.weltebex.guest;

import android.os.Bundle;

import org.weltebex.guest.fragments.GuestLandingFragment;
import org.weltebex.weltebex.R;
import org.weltebex.weltebex.WeltebexFragmentActivity;

/**
 * The signed-out start: hosts the guest landing, then the login and welcome screens it leads to.
 */
public class GuestActivity extends WeltebexFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new GuestLandingFragment()).commit();
        }
    }
}
