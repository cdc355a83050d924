/*
 * Shows the course's pending requests by placing one PendingRequestFragment in the fragment
 * container, with the launching intent's whole extras bundle as its arguments.
 */
package org.weltebex.weltebex;

import android.os.Bundle;
import android.widget.FrameLayout;

import org.weltebex.fragments.PendingRequestFragment;

public class PendingRequestsActivity extends WeltebexActivity {

    public static final String COURSE_ID = "course_id";
    FrameLayout frameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_request);

        frameLayout = (FrameLayout) findViewById(R.id.fragment_container);
        getSupportActionBar().setTitle(getString(R.string.pending_requests));

        // When the activity is recreated, the fragment manager restores the existing fragment.
        // Adding another here would stack a second copy.
        if (savedInstanceState != null) return;
        PendingRequestFragment pendingRequestFragment = new PendingRequestFragment();
        pendingRequestFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).add(R.id.fragment_container, pendingRequestFragment).commit();
    }
}
