package org.weltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.weltebex.guest.GuestActivity;
import org.weltebex.guest.fragments.LoginFragment;
import org.weltebex.guest.fragments.NewAppUpdatesFragment;
import org.weltebex.models.UserInfo;
import org.weltebex.stubs.server.ApiServer;
import org.weltebex.stubs.server.State;
import com.google.gson.JsonObject;
import org.weltebex.custom.FlowLayout;
import org.weltebex.weltebex.HomeActivity;
import org.weltebex.weltebex.R;
import org.weltebex.weltebex.SetUpAccountForStudent;
import org.weltebex.weltebex.SetUpAccountForTeacher;

/** The sign-in and account jobs, through the app's screens, against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private ApiServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        UserInfo.getInstance(app).reset(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The guest landing as the launcher opens it when nobody is signed in. */
    private GuestActivity guestLanding() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(GuestActivity.class, next).setup().get();
    }

    private static Fragment shown(GuestActivity guest) {
        AppHost.idle();
        return guest.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void guestLogsInThenSetsUpOrGoesHome() throws Exception {
        GuestActivity guest = guestLanding();
        guest.findViewById(R.id.log_in_link).performClick();
        View login = shown(guest).getView();
        assertTrue(shown(guest) instanceof LoginFragment);
        type(login, R.id.username, "newteacher@weltebex.test");
        type(login, R.id.password, "Setup#2024");
        login.findViewById(R.id.login).performClick();
        AppHost.await(() -> shown(guest) instanceof NewAppUpdatesFragment);
        View welcome = shown(guest).getView();
        assertTrue(((TextView) welcome.findViewById(R.id.post_login_welcome)).getText().toString()
                .contains("Greenfield College"));
        welcome.findViewById(R.id.next).performClick();
        Intent next = shadowOf(guest).getNextStartedActivity();
        assertEquals(SetUpAccountForTeacher.class.getName(), next.getComponent().getClassName());
        assertEquals("tk-103-nina", UserInfo.getInstance(app).getApiKey());
    }

    /** The intent the welcome screen builds for an account that is not set up. */
    private Intent setupIntent(Class<?> cls) {
        return new Intent(app, cls).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("setup", true);
    }

    private JsonObject user(long id) {
        return server.state.byId("users", id);
    }

    private static void assertStartedHome(android.app.Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void teacherSetsUpAccount() throws Exception {
        AppHost.signIn("newteacher@weltebex.test", "Setup#2024");
        SetUpAccountForTeacher setup = Robolectric.buildActivity(SetUpAccountForTeacher.class,
                setupIntent(SetUpAccountForTeacher.class)).setup().get();
        Spinner levels = setup.findViewById(R.id.teaching_spinner);
        AppHost.await(() -> levels.getAdapter() != null);
        levels.setSelection(2);
        FlowLayout bubbles = setup.findViewById(R.id.discipline_layout);
        AppHost.await(() -> bubbles.getChildCount() == 6);
        bubbles.getChildAt(1).findViewById(R.id.item_text).performClick();
        bubbles.getChildAt(0).findViewById(R.id.item_text).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.discipline_name)).setText("Astrophysics");
        add.findViewById(R.id.add_discipline).performClick();
        AppHost.await(() -> bubbles.getChildCount() == 3);
        ((EditText) setup.findViewById(R.id.et_inst_name)).setText("Hillside College");
        setup.continueClick(null);
        AppHost.await(() -> State.flag(user(103), "sign_up"));
        AppHost.idle();
        assertStartedHome(setup);
        assertTrue(UserInfo.getInstance(app).isSignUp());
        assertEquals(2, user(103).getAsJsonArray("discipline_ids").size());
        assertEquals("Hillside College", server.state.byId("institutions", State.num(user(103), "institution_id")).get("name").getAsString());
    }

    @Test
    public void studentSetsUpAccount() throws Exception {
        AppHost.signIn("newstudent@weltebex.test", "Setup#2024");
        SetUpAccountForStudent setup = Robolectric.buildActivity(SetUpAccountForStudent.class,
                setupIntent(SetUpAccountForStudent.class)).setup().get();
        Spinner levels = setup.findViewById(R.id.education_spinner);
        AppHost.await(() -> levels.getAdapter() != null);
        levels.setSelection(2);
        ((Spinner) setup.findViewById(R.id.academic_spinner)).setSelection(1);
        ((EditText) setup.findViewById(R.id.et_inst_name)).setText("Greenfield College");
        ((EditText) setup.findViewById(R.id.regn_no)).setText("GC2026-001");
        setup.continueClick(null);
        AppHost.await(() -> State.flag(user(104), "sign_up"));
        AppHost.idle();
        assertStartedHome(setup);
        assertTrue(UserInfo.getInstance(app).isSignUp());
        assertEquals("Undergraduate", State.str(user(104), "education_level"));
        assertEquals("2026-2027", State.str(user(104), "year"));
    }
}
