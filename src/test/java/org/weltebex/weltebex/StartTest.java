/*
 * Runs the launcher HomeActivity under Robolectric with the stored UserInfo in two states. With
 * the user cleared, HomeActivity finishes and starts GuestActivity; that activity is then built
 * from the captured intent to check that it shows GuestLandingFragment. With a teacher record
 * saved, the test reads which BottomBar tab is active, first on a plain launch and then with a
 * "tab" extra of "library". Each test resets UserInfo first, so a user saved by another test
 * cannot change the outcome.
 */
package org.weltebex.weltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.weltebex.guest.GuestActivity;
import org.weltebex.guest.fragments.GuestLandingFragment;
import org.weltebex.models.UserInfo;

/** The app's start: HomeActivity, the launcher, with and without a stored user. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutUserEndsOnGuestLanding() {
        UserInfo.getInstance(RuntimeEnvironment.getApplication()).reset(RuntimeEnvironment.getApplication());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(GuestActivity.class.getName(), next.getComponent().getClassName());
        // Building GuestActivity from the captured intent gives it whatever extras HomeActivity
        // put on it.
        GuestActivity guest = Robolectric.buildActivity(GuestActivity.class, next).setup().get();
        assertTrue(guest.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof GuestLandingFragment);
    }

    @Test
    public void withUserShowsFeedOrLibraryTab() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        UserInfo.getInstance(context).reset(context);
        // org.json accepts the unquoted keys and single-quoted strings in this literal.
        UserInfo.getInstance(context).save(context, new JSONObject(
                "{id:2, api_key:'k', email:'t@example.org', institution_id:1, user_type:'teacher', image_url:'',"
                        + " sign_up:true}"));
        assertEquals("Feed", selectedTab(Robolectric.buildActivity(HomeActivity.class).setup().get()));
        Intent library = new Intent(context, HomeActivity.class).putExtra("tab", "library");
        assertEquals("Library", selectedTab(Robolectric.buildActivity(HomeActivity.class, library).setup().get()));
    }

    /** The title of the tab BottomBar marks active. */
    private static String selectedTab(HomeActivity home) {
        ViewGroup tabs = home.findViewById(R.id.bottom_bar_item_container);
        // findViewWithTag gives null when no tab carries "ACTIvE", so a missing active tab fails
        // here with a NullPointerException rather than with an assertion.
        return ((TextView) tabs.findViewWithTag("ACTIvE").findViewById(R.id.title)).getText().toString();
    }
}
