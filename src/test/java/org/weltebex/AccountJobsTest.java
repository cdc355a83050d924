/*
 * Robolectric tests that drive the sign-in, sign-up, setup, course-joining and upgrade screens
 * against the ApiServer started through AppHost, then check both what the screens show or start
 * and the records in the server's state. setUp gives each test a newly started server and a
 * signed-out UserInfo, and tearDown stops that server. Robolectric does not launch started
 * activities, so tests read the recorded intent with next() and build the following screen from it
 * with start(). Server answers arrive asynchronously, so tests wait with AppHost.await before
 * asserting.
 */
package org.weltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.weltebex.guest.GuestActivity;
import org.weltebex.guest.fragments.LoginFragment;
import org.weltebex.guest.fragments.NewAppUpdatesFragment;
import org.weltebex.models.UserInfo;
import org.weltebex.stubs.server.ApiServer;
import org.weltebex.stubs.server.State;
import com.google.gson.JsonObject;
import org.weltebex.custom.FlowLayout;
import org.weltebex.weltebex.ConnectToCollegeActivity;
import org.weltebex.weltebex.CreateAccountByStudent;
import org.weltebex.weltebex.CreateAccountByTeacher;
import org.weltebex.weltebex.EmailAuthenticationActivity;
import org.weltebex.weltebex.GetWeltebexActivity;
import org.weltebex.weltebex.HomeActivity;
import org.weltebex.weltebex.InvalidCourseCodeActivity;
import org.weltebex.weltebex.JoinCourseActivity;
import org.weltebex.weltebex.JoinCourseAfterLoginActivity;
import org.weltebex.weltebex.LoginActivity;
import org.weltebex.weltebex.NewToWeltebexActivity;
import org.weltebex.weltebex.RolesActivity;
import org.weltebex.dialogs.UpdateWeltebexActivity;
import org.weltebex.weltebex.R;
import org.weltebex.weltebex.SetUpAccountForStudent;
import org.weltebex.weltebex.SetUpAccountForTeacher;

/** The sign-in and account jobs, through the app's screens, against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Set anew in setUp before each test; tests read its state to see what the screens posted.
     */
    private ApiServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        // Every test begins signed out; guestLanding depends on this, since HomeActivity redirects
        // to the guest landing only when no API key is stored.
        UserInfo.getInstance(app).reset(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The guest landing as the launcher opens it when nobody is signed in. */
    static GuestActivity guestLanding() {
        // With no API key, HomeActivity's onCreate calls sendToLogin, so the first started intent
        // is the guest landing with new-task and clear-task flags, which is then built as a real
        // activity.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(GuestActivity.class, next).setup().get();
    }

    static Fragment shown(GuestActivity guest) {
        // Idles first so the lookup sees the fragment that the last click put in place.
        AppHost.idle();
        return guest.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void guestLogsInThenSetsUpOrGoesHome() throws Exception {
        // The new teacher account is not yet set up, so after login the guest landing shows the
        // welcome fragment naming the college, and its next button starts SetUpAccountForTeacher.
        GuestActivity guest = guestLanding();
        guest.findViewById(R.id.log_in_link).performClick();
        View login = shown(guest).getView();
        assertTrue(shown(guest) instanceof LoginFragment);
        type(login, R.id.username, "newteacher@weltebex.test");
        type(login, R.id.password, "Setup#2024");
        login.findViewById(R.id.login).performClick();
        // Login answers asynchronously, so the fragment is checked only after the wait succeeds.
        AppHost.await(() -> shown(guest) instanceof NewAppUpdatesFragment);
        View welcome = shown(guest).getView();
        assertTrue(((TextView) welcome.findViewById(R.id.post_login_welcome)).getText().toString()
                .contains("Greenfield College"));
        welcome.findViewById(R.id.next).performClick();
        Intent next = shadowOf(guest).getNextStartedActivity();
        assertEquals(SetUpAccountForTeacher.class.getName(), next.getComponent().getClassName());
        // The key the server returned for this account is now held by UserInfo.
        assertEquals("tk-103-nina", UserInfo.getInstance(app).getApiKey());

        // a login that answers after its screen was left is dropped without a crash
        org.robolectric.android.controller.ActivityController<GuestActivity> screen =
                Robolectric.buildActivity(GuestActivity.class).setup();
        GuestActivity again = screen.get();
        again.findViewById(R.id.log_in_link).performClick();
        View form = shown(again).getView();
        type(form, R.id.username, "newteacher@weltebex.test");
        type(form, R.id.password, "Setup#2024");
        // PausedExecutorService queues tasks without running them; overrideExecutor routes
        // AsyncTask work onto it, so the login request is held until runAll.
        org.robolectric.android.util.concurrent.PausedExecutorService held = new org.robolectric.android.util.concurrent.PausedExecutorService();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held);
        form.findViewById(R.id.login).performClick();
        // The screen is destroyed before the held request runs, so its answer reaches a destroyed
        // activity; this part passes as long as runAll and idle throw nothing.
        screen.pause().stop().destroy();
        held.runAll();
        AppHost.idle();
    }

    /** The intent the welcome screen builds for an account that is not set up. */
    private Intent setupIntent(Class<?> cls) {
        // Built by hand with the new-task and clear-task flags and the setup extra, so the setup
        // screens are tested without going through login and the welcome fragment.
        return new Intent(app, cls).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("setup", true);
    }

    private JsonObject user(long id) {
        return server.state.byId("users", id);
    }

    private static void assertStartedHome(android.app.Activity activity) {
        assertEquals(HomeActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    /** The intent of the next activity the screen started. */
    static Intent next(android.app.Activity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call gives the next
        // one or null; the awaits use peekNextStartedActivity, which leaves the intent in place
        // for this call.
        return shadowOf(activity).getNextStartedActivity();
    }

    static <T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
        // setup runs the activity through create, start and resume, so its views exist when the
        // test touches them.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void teacherSetsUpAccount() throws Exception {
        // The setup screen is opened already signed in as the new teacher, whose server record is
        // user 103.
        AppHost.signIn("newteacher@weltebex.test", "Setup#2024");
        SetUpAccountForTeacher setup = Robolectric.buildActivity(SetUpAccountForTeacher.class,
                setupIntent(SetUpAccountForTeacher.class)).setup().get();
        Spinner levels = setup.findViewById(R.id.teaching_spinner);
        // The spinner's adapter appears only once its choices have loaded, so the selection waits
        // for it.
        AppHost.await(() -> levels.getAdapter() != null);
        levels.setSelection(2);
        FlowLayout bubbles = setup.findViewById(R.id.discipline_layout);
        // Six discipline bubbles are offered; one is picked, the first opens the add dialog where
        // Astrophysics is typed, and after adding, the layout holds three bubbles.
        AppHost.await(() -> bubbles.getChildCount() == 6);
        bubbles.getChildAt(1).findViewById(R.id.item_text).performClick();
        bubbles.getChildAt(0).findViewById(R.id.item_text).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.discipline_name)).setText("Astrophysics");
        add.findViewById(R.id.add_discipline).performClick();
        AppHost.await(() -> bubbles.getChildCount() == 3);
        ((EditText) setup.findViewById(R.id.et_inst_name)).setText("Hillside College");
        setup.continueClick(null);
        // continueClick posts the setup; Home being started marks the end of that round trip.
        AppHost.await(() -> shadowOf(setup).peekNextStartedActivity() != null);
        assertStartedHome(setup);
        assertTrue(State.flag(user(103), "sign_up"));
        assertTrue(UserInfo.getInstance(app).isSignUp());
        // The server ends with two discipline ids and an institution record named as typed.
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
        // Index 2 of the education levels and index 1 of the academic years end up stored as
        // Undergraduate and 2026-2027, as the last two asserts check.
        levels.setSelection(2);
        ((Spinner) setup.findViewById(R.id.academic_spinner)).setSelection(1);
        ((EditText) setup.findViewById(R.id.et_inst_name)).setText("Greenfield College");
        ((EditText) setup.findViewById(R.id.regn_no)).setText("GC2026-001");
        setup.continueClick(null);
        AppHost.await(() -> shadowOf(setup).peekNextStartedActivity() != null);
        assertStartedHome(setup);
        assertTrue(State.flag(user(104), "sign_up"));
        assertTrue(UserInfo.getInstance(app).isSignUp());
        assertEquals("Undergraduate", State.str(user(104), "education_level"));
        assertEquals("2026-2027", State.str(user(104), "year"));
    }

    @Test
    public void logInFromLoginActivity() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        View forgot = login.findViewById(R.id.forgot_password_link);
        // With the keyboard up, the forgot-password link is hidden, and it comes back when the
        // keyboard goes.
        keyboard(login, true);
        assertEquals(View.GONE, forgot.getVisibility());
        keyboard(login, false);
        assertEquals(View.VISIBLE, forgot.getVisibility());
        type(login.getWindow().getDecorView(), R.id.username, "student@weltebex.test");
        type(login.getWindow().getDecorView(), R.id.password, "Study#2024");
        login.findViewById(R.id.login).performClick();
        AppHost.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent home = next(login);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home is started with the login extra set, and UserInfo holds the student's first name
        // from the server's answer.
        assertTrue(home.getBooleanExtra("login", false));
        assertEquals("Sam", UserInfo.getInstance(app).getFirstName());
    }

    /** The input method takes the lower 40% of the screen (or goes away): the visible frame shrinks. */
    private static void keyboard(android.app.Activity activity, boolean shown) {
        View root = activity.getWindow().getDecorView();
        // Example: a decor view 1000 pixels high gives a display height of 600 while shown and
        // 1000 when hidden; dispatchOnGlobalLayout then runs the screen's layout listeners so they
        // see the change.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(shown ? root.getHeight() * 6 / 10 : root.getHeight());
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        AppHost.idle();
    }

    @Test
    public void newToWeltebexConnectsToCollegeAndCreatesPassword() throws Exception {
        // wantToGetWeltebex starts GetWeltebexActivity, which is built only to show it opens; the
        // connect link then starts ConnectToCollegeActivity.
        NewToWeltebexActivity newTo = start(NewToWeltebexActivity.class, new Intent(app, NewToWeltebexActivity.class));
        newTo.wantToGetWeltebex(null);
        start(GetWeltebexActivity.class, next(newTo));
        newTo.findViewById(R.id.connect_to_college_link).performClick();
        ConnectToCollegeActivity connect = start(ConnectToCollegeActivity.class, next(newTo));
        View form = connect.getWindow().getDecorView();
        type(form, R.id.name, "Omar Khan");
        type(form, R.id.email, "newstudent@weltebex.test");
        type(form, R.id.college, "Greenfield College");
        type(form, R.id.regn_number, "GC2026-104");
        connect.findViewById(R.id.connectbtn).performClick();
        // The proceed layout becomes visible once the server has answered; by then one contact
        // record exists for the request.
        AppHost.await(() -> connect.findViewById(R.id.proceed_to_home).getVisibility() == View.VISIBLE);
        assertTrue(text(connect, R.id.proceed_msg1).startsWith("Greenfield College"));
        assertEquals(1, server.state.list("contacts").size());
        type(form, R.id.password, "Fresh2026");
        type(form, R.id.confirm_password, "Fresh2026");
        // createPassword stores the password on user 104 and starts Home with the autologin extra,
        // with that user's API key already held by UserInfo.
        connect.createPassword(null);
        AppHost.await(() -> shadowOf(connect).peekNextStartedActivity() != null);
        assertEquals("Fresh2026", State.str(user(104), "password"));
        Intent home = next(connect);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("autologin", false));
        assertEquals("sk-104-omar", UserInfo.getInstance(app).getApiKey());
    }

    @Test
    public void studentAndTeacherSignUp() throws Exception {
        GuestActivity guest = guestLanding();
        guest.findViewById(R.id.new_to_weltebex_link).performClick();
        // The new-to-Weltebex link on the guest landing only shows a dialog whose message mentions
        // closing, so the roles screen is started directly below.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()
                .toString().contains("closing"));

        RolesActivity roles = start(RolesActivity.class, new Intent(app, RolesActivity.class));
        roles.studentClick(null);
        CreateAccountByStudent student = start(CreateAccountByStudent.class, next(roles));
        student.joinCourseClick(null);
        JoinCourseActivity join = start(JoinCourseActivity.class, next(student));
        // noCourseCodeClick starts InvalidCourseCodeActivity, built here only to show it opens;
        // the test then goes on with the join form.
        join.noCourseCodeClick(null);
        start(InvalidCourseCodeActivity.class, next(join));
        fillSignUp(join, "Lena", "Park", "lena@weltebex.test");
        // The course code PHYGRP puts the new student into course 202, as checked against the
        // server below.
        type(join.getWindow().getDecorView(), R.id.et_course_code, "PHYGRP");
        join.onSignUpClick(null);
        AppHost.await(() -> shadowOf(join).peekNextStartedActivity() != null);
        EmailAuthenticationActivity sent = start(EmailAuthenticationActivity.class, next(join));
        assertTrue(text(sent, R.id.email_sent_message).contains("lena@weltebex.test"));
        JsonObject lena = server.state.userByEmail("lena@weltebex.test");
        assertTrue(State.holds(server.state.byId("courses", 202).getAsJsonArray("students"), State.num(lena, "id")));
        // goToLogin calls sendToLogin without resetting the user, and the started intent is the
        // guest landing.
        sent.goToLogin(null);
        assertEquals(GuestActivity.class.getName(), next(sent).getComponent().getClassName());

        roles.teacherClick(null);
        CreateAccountByTeacher teacher = start(CreateAccountByTeacher.class, next(roles));
        // The teacher form is the join form with its course field hidden, and its sign-up is
        // stored with user_type teacher.
        assertEquals(View.GONE, teacher.findViewById(R.id.course_layout).getVisibility());
        fillSignUp(teacher, "Ravi", "Iyer", "ravi@weltebex.test");
        teacher.onSignUpClick(null);
        AppHost.await(() -> shadowOf(teacher).peekNextStartedActivity() != null);
        assertEquals(EmailAuthenticationActivity.class.getName(), next(teacher).getComponent().getClassName());
        assertEquals("teacher", State.str(server.state.userByEmail("ravi@weltebex.test"), "user_type"));
    }

    /**
     * Example: the password Secret#2026 has 11 characters with a digit, an upper and a lower case
     * letter and a '#', so it passes both validatePassword and isValidPassword; the 10-digit
     * mobile number fits validatePhone's 7 to 15 digits.
     */
    static void fillSignUp(android.app.Activity form, String first, String last, String email) {
        View v = form.getWindow().getDecorView();
        type(v, R.id.et_first_name, first);
        type(v, R.id.et_last_name, last);
        type(v, R.id.et_email, email);
        type(v, R.id.et_password, "Secret#2026");
        type(v, R.id.et_mobile_num, "9876500999");
    }

    @Test
    public void studentJoinsOpenGroupAndAsksForClosedCourse() throws Exception {
        AppHost.signIn("newstudent@weltebex.test", "Setup#2024");
        // Both joins reuse this intent with the group course_type and header extras; the course
        // code is typed into the field with id et_first_name.
        Intent intent = new Intent(app, JoinCourseAfterLoginActivity.class).putExtra("course_type", "group")
                .putExtra("header_text", "Join a group");
        JoinCourseAfterLoginActivity join = start(JoinCourseAfterLoginActivity.class, intent);
        type(join.getWindow().getDecorView(), R.id.et_first_name, "PHYGRP");
        join.onVerifyClick(null);
        AppHost.await(() -> join.findViewById(R.id.course_info_layout).getVisibility() == View.VISIBLE);
        assertEquals("Physics Study Group", text(join, R.id.course_name));
        assertEquals("Tara Mehta", text(join, R.id.course_creator));
        // PHYGRP is joined at once and the screen finishes, with user 104 added to course 202's
        // students.
        join.onJoinCourseClick(null);
        AppHost.await(join::isFinishing);
        assertTrue(State.holds(server.state.byId("courses", 202).getAsJsonArray("students"), 104));

        JoinCourseAfterLoginActivity ask = start(JoinCourseAfterLoginActivity.class, intent);
        type(ask.getWindow().getDecorView(), R.id.et_first_name, "PHY101");
        ask.onVerifyClick(null);
        AppHost.await(() -> ask.findViewById(R.id.course_info_layout).getVisibility() == View.VISIBLE);
        // PHY101, course 201, is not joined directly: joining shows the request-access layout, and
        // requesting access finishes the screen with a toast and a pending entry for user 104.
        ask.onJoinCourseClick(null);
        AppHost.await(() -> ask.findViewById(R.id.request_access_layout).getVisibility() == View.VISIBLE);
        assertTrue(text(ask, R.id.reenter_course).contains("click here"));
        ask.onRequestAccessClick(null);
        AppHost.await(ask::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("sent to the teacher"));
        assertEquals(104, State.num(server.state.byId("courses", 201).getAsJsonArray("pending").get(0).getAsJsonObject(), "user_id"));
    }

    @Test
    public void upgradePromptShowsMessageAndOpensStore() {
        Intent intent = new Intent(app, UpdateWeltebexActivity.class).putExtra("upgrade_message",
                "This course needs <b>Weltebex 2.3</b>.");
        UpdateWeltebexActivity prompt = start(UpdateWeltebexActivity.class, intent);
        // The HTML in the upgrade_message extra is rendered, so the shown text has the bold tags
        // stripped.
        assertEquals("This course needs Weltebex 2.3.", text(prompt, R.id.upgrade_message));
        prompt.submit(null);
        // submit starts a market URI for the app's package and finishes the prompt.
        assertEquals("market://details?id=org.weltebex.weltebex", next(prompt).getData().toString());
        assertTrue(prompt.isFinishing());
    }
}
