/*
 * Robolectric tests that drive the sign-in, account setup, connect-to-college, sign-up and
 * settings screens against a fresh local ApiServer for each test. They check the error text each
 * screen shows, and they check the server's data to confirm that refused input changed nothing.
 * Activities are started, typed into and read through the AccountJobsTest helpers, with no stored
 * sign-in at the start of each test. Network replies are posted back to the main looper, so every
 * check that depends on the server first waits through AppHost.await.
 */
package org.weltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.weltebex.AccountJobsTest.fillSignUp;
import static org.weltebex.AccountJobsTest.next;
import static org.weltebex.AccountJobsTest.start;
import static org.weltebex.AccountJobsTest.text;
import static org.weltebex.AccountJobsTest.type;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.weltebex.dialogs.ChangeEmailActivity;
import org.weltebex.dialogs.ChangePasswordActivity;
import org.weltebex.dialogs.ChangePhoneActivity;
import org.weltebex.dialogs.SendFeedbackActivity;
import org.weltebex.guest.fragments.NewAppUpdatesFragment;
import org.weltebex.models.UserInfo;
import org.weltebex.stubs.server.ApiServer;
import org.weltebex.stubs.server.State;
import org.weltebex.weltebex.ConnectToCollegeActivity;
import org.weltebex.weltebex.HomeActivity;
import org.weltebex.weltebex.JoinCourseActivity;
import org.weltebex.weltebex.JoinCourseAfterLoginActivity;
import org.weltebex.weltebex.R;
import org.weltebex.weltebex.SetUpAccountForStudent;
import org.weltebex.weltebex.SetUpAccountForTeacher;

/** The checks and error paths of the sign-in and account screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    /**
     * Tests read the server's data (users, contacts, feedback) to prove what the app did or did
     * not send.
     */
    private ApiServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Resetting UserInfo means no stored sign-in from an earlier test carries over. The null API
     * key asserted in the login test depends on this.
     */
    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        UserInfo.getInstance(app).reset(app);
    }

    /**
     * Stopping the server lets the next test's startServer bind the same fixed port.
     */
    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The window's decor view is the root that type() and the other helpers search for field ids,
     * so every view in the activity is reachable.
     */
    private static View form(Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * Polls until the most recent toast contains the text, or fails after AppHost.await's limit.
     * The null check covers the time before any toast has been shown, and contains() lets a longer
     * message match its key phrase.
     */
    private static void awaitToast(String text) throws InterruptedException {
        AppHost.await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(text));
    }

    /**
     * Covers two refused attempts, a wrong-case password and then empty fields, followed by the
     * path a signed-in user takes from the updates screen to HomeActivity.
     */
    @Test
    public void loginRefusesWrongPasswordAndEmptyFieldsThenSendsSignedUpUserHome() throws Exception {
        org.weltebex.guest.GuestActivity landing = AccountJobsTest.guestLanding();
        landing.findViewById(R.id.log_in_link).performClick();
        View login = AccountJobsTest.shown(landing).getView();
        View msg = login.findViewById(R.id.msg);
        type(login, R.id.username, "student@weltebex.test");
        type(login, R.id.password, "study#2024");
        login.findViewById(R.id.login).performClick();
        // "study#2024" differs from the stored "Study#2024" only in the case of its first letter,
        // so the server refuses it.
        AppHost.await(() -> msg.getVisibility() == View.VISIBLE);
        assertEquals("Your username or password is incorrect.", ((android.widget.TextView) msg).getText().toString());
        type(login, R.id.username, "");
        type(login, R.id.password, "");
        login.findViewById(R.id.login).performClick();
        // The message is still visible from the first attempt, so visibility alone would pass at
        // once. The wait also needs the login button enabled again, which marks the second attempt
        // as finished.
        AppHost.await(() -> msg.getVisibility() == View.VISIBLE && login.findViewById(R.id.login).isEnabled());
        assertEquals("Your username or password is incorrect.", ((android.widget.TextView) msg).getText().toString());
        // Neither failed attempt stored an API key.
        assertNull(UserInfo.getInstance(app).getApiKey());

        // Stores the user directly through the server's login, bypassing the form, so the next
        // part starts already signed in.
        AppHost.signIn("student@weltebex.test", "Study#2024");
        org.weltebex.guest.GuestActivity guest = start(org.weltebex.guest.GuestActivity.class, new Intent());
        // commitNow adds the fragment synchronously, so its next button exists for the click that
        // follows.
        guest.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, NewAppUpdatesFragment.newInstance("new")).commitNow();
        guest.findViewById(R.id.next).performClick();
        Intent home = next(guest);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The home screen must be told it was reached by logging in.
        assertTrue(home.getBooleanExtra("login", false));
    }

    /**
     * The teacher's checks fire one at a time, in this order: teaching level, institute name,
     * website URL, then discipline. Each continueClick shows only the first check that fails.
     */
    @Test
    public void setupNeedsLevelInstituteValidWebsiteAndDiscipline() throws Exception {
        AppHost.signIn("newteacher@weltebex.test", "Setup#2024");
        SetUpAccountForTeacher teacher = start(SetUpAccountForTeacher.class, new Intent(app, SetUpAccountForTeacher.class));
        Spinner levels = teacher.findViewById(R.id.teaching_spinner);
        // The spinner gets its adapter only after loading, so selecting earlier would have nothing
        // to select.
        AppHost.await(() -> levels.getAdapter() != null);
        teacher.continueClick(null);
        assertEquals("Please select a teaching level", ShadowToast.getTextOfLatestToast());
        levels.setSelection(1);
        // Choosing a level loads its disciplines; the wait ends once four rows exist.
        AppHost.await(() -> ((android.view.ViewGroup) teacher.findViewById(R.id.discipline_layout)).getChildCount() == 4);
        teacher.continueClick(null);
        assertEquals("Please enter the institute name", ShadowToast.getTextOfLatestToast());
        type(form(teacher), R.id.et_inst_name, "Hillside College");
        type(form(teacher), R.id.et_website_url, "not a site");
        teacher.continueClick(null);
        assertEquals("Please enter a valid website URL", ShadowToast.getTextOfLatestToast());
        // With the URL cleared, the next refusal concerns disciplines, which shows an empty
        // website passes the URL check.
        type(form(teacher), R.id.et_website_url, "");
        teacher.continueClick(null);
        assertEquals("Please select at least one discipline.", ShadowToast.getTextOfLatestToast());

        // Signing in again replaces the stored user. The teacher's screen stays open and is used
        // again at the end of the test.
        AppHost.signIn("newstudent@weltebex.test", "Setup#2024");
        SetUpAccountForStudent student = start(SetUpAccountForStudent.class, new Intent(app, SetUpAccountForStudent.class));
        Spinner education = student.findViewById(R.id.education_spinner);
        AppHost.await(() -> education.getAdapter() != null);
        education.setSelection(1);
        // An education level alone is not enough: the student screen then asks for the academic
        // year.
        student.continueClick(null);
        assertEquals("Please select an academic year", ShadowToast.getTextOfLatestToast());

        // a teacher's setup that cannot be sent says so
        ((android.view.ViewGroup) teacher.findViewById(R.id.discipline_layout)).getChildAt(1).findViewById(R.id.item_text).performClick();
        // With no active network the teacher's completed setup cannot be sent, and the screen
        // reports that with a toast.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        teacher.continueClick(null);
        awaitToast("Unable to set up the account");
        // Neither of the two setup users (103, 104) received the sign_up flag, so nothing reached
        // the server.
        assertFalse(State.flag(server.state.byId("users", 103), "sign_up") || State.flag(server.state.byId("users", 104), "sign_up"));
    }

    /**
     * An empty connect form lists every missing field at once, one "* " line each. A filled form
     * for an unknown email is stored as a contact and thanked. The password step then checks for a
     * match before checking length.
     */
    @Test
    public void connectListsMissingFieldsThanksUnknownPeopleAndChecksPasswords() throws Exception {
        ConnectToCollegeActivity connect = start(ConnectToCollegeActivity.class, new Intent(app, ConnectToCollegeActivity.class));
        connect.connect();
        assertEquals("* Name is required\n* Please enter valid email\n* College Name is required\n"
                + "* Registration (or Hall Ticket) Number is required\n", text(connect, R.id.msg));
        type(form(connect), R.id.name, "Ana Silva");
        type(form(connect), R.id.email, "ana@elsewhere.test");
        type(form(connect), R.id.college, "Riverside College");
        type(form(connect), R.id.regn_number, "RC-9");
        connect.connect();
        AppHost.await(() -> connect.findViewById(R.id.thank_you).getVisibility() == View.VISIBLE);
        // The first contact entry holds the college that was just typed.
        assertEquals("Riverside College", State.str(server.state.list("contacts").get(0).getAsJsonObject(), "college"));
        type(form(connect), R.id.password, "short");
        type(form(connect), R.id.confirm_password, "other");
        // "short" and "other" are both under 8 characters, yet the mismatch message appears, so
        // the match check runs before the length check.
        connect.createPassword(null);
        assertEquals("* Passwords do not match", text(connect, R.id.pw_msg));
        type(form(connect), R.id.confirm_password, "short");
        connect.createPassword(null);
        // Compared by prefix because the length message goes on past this sentence.
        assertTrue(text(connect, R.id.pw_msg).startsWith("* Passwords must be a minimum of 8 characters"));
    }

    /**
     * Local checks show as EditText errors. Server refusals, an unknown course code or a
     * registered email, show as toasts and leave the screen, the users list and the activity stack
     * unchanged.
     */
    @Test
    public void signUpChecksFieldsAndRefusesTakenEmailOrUnknownCode() throws Exception {
        JoinCourseActivity join = start(JoinCourseActivity.class, new Intent(app, JoinCourseActivity.class));
        fillSignUp(join, "L", "Park", "lena@weltebex.test");
        join.onSignUpClick(null);
        // "L" has one character, below the first-name minimum.
        assertEquals("First Name must be more than 2 characters", ((EditText) join.findViewById(R.id.et_first_name)).getError());
        fillSignUp(join, "Lena", "Park", "lena@weltebex.test");
        type(form(join), R.id.et_password, "secret2026");
        join.onSignUpClick(null);
        // "secret2026" fails the password composition rule. Only the message's opening words are
        // compared.
        assertTrue(((EditText) join.findViewById(R.id.et_password)).getError().toString().startsWith("Password must contain"));

        fillSignUp(join, "Lena", "Park", "lena@weltebex.test");
        type(form(join), R.id.et_course_code, "NOPE42");
        join.onSignUpClick(null);
        awaitToast("No course or group has the code NOPE42");

        // The user count is taken before the attempt, so that the later assert proves the refused
        // sign-up created no account.
        int users = server.state.list("users").size();
        fillSignUp(join, "Sam", "Rao", "student@weltebex.test");
        type(form(join), R.id.et_course_code, "PHYGRP");
        join.onSignUpClick(null);
        awaitToast("This email is already registered");
        assertFalse(join.isFinishing());
        assertEquals(users, server.state.list("users").size());
        assertNull(shadowOf(join).getNextStartedActivity());
    }

    /**
     * Each settings dialog is fed input it must refuse. Email and phone format errors and blank
     * feedback are caught on the device without waiting. A wrong current password needs the
     * server's reply. In each refused case the stored data is unchanged.
     */
    @Test
    public void settingsDialogsShowTheirErrors() throws Exception {
        AppHost.signIn("student@weltebex.test", "Study#2024");
        ChangeEmailActivity email = start(ChangeEmailActivity.class, new Intent(app, ChangeEmailActivity.class));
        type(form(email), R.id.email, "teacher@weltebex");
        type(form(email), R.id.confirm_email, "teacher@weltebex");
        email.submit(null);
        // "teacher@weltebex" has no domain suffix. The error is read without waiting, so it comes
        // from the local check.
        assertEquals(app.getString(R.string.email_input_data_error), text(email, R.id.email_err_msg));
        type(form(email), R.id.email, "teacher@weltebex.test");
        type(form(email), R.id.confirm_email, "teacher@weltebex.test");
        email.submit(null);
        // A well-formed address that another user holds is refused only after the server replies,
        // hence the wait.
        AppHost.await(() -> text(email, R.id.email_err_msg).equals(app.getString(R.string.email_already_taken)));

        ChangePasswordActivity password = start(ChangePasswordActivity.class, new Intent(app, ChangePasswordActivity.class));
        type(form(password), R.id.current_password, "Wrong#2024");
        type(form(password), R.id.new_password, "Study2026!");
        type(form(password), R.id.confirm_new_password, "Study2026!");
        password.submit(null);
        View cpError = password.findViewById(R.id.cp_error_msg);
        AppHost.await(() -> cpError.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.current_password_error), text(password, R.id.cp_error_msg));
        // User 102, the student signed in above, still has the old password.
        assertEquals("Study#2024", State.str(server.state.byId("users", 102), "password"));
        type(form(password), R.id.current_password, "Study#2024");
        type(form(password), R.id.confirm_new_password, "Study2026?");
        password.findViewById(R.id.confirm_new_password).requestFocus();
        password.submit(null);
        // Runs posted work so the confirm field's error is in place before it is read.
        AppHost.idle();
        assertEquals(app.getString(R.string.confirm_password_validation_erorr), text(password, R.id.confirm_np_error_msg));
        assertEquals(View.VISIBLE, password.findViewById(R.id.confirm_np_error_msg).getVisibility());
        // A mismatched confirmation ("Study2026!" versus "Study2026?") also leaves the stored
        // password unchanged.
        assertEquals("Study#2024", State.str(server.state.byId("users", 102), "password"));

        ChangePhoneActivity phone = start(ChangePhoneActivity.class, new Intent(app, ChangePhoneActivity.class));
        type(form(phone), R.id.new_phone, "12");
        type(form(phone), R.id.confirm_new_phone, "12");
        phone.findViewById(R.id.submit_button).requestFocus();
        phone.submit(null);
        assertEquals(View.VISIBLE, phone.findViewById(R.id.np_error_msg).getVisibility());

        SendFeedbackActivity feedback = start(SendFeedbackActivity.class, new Intent(app, SendFeedbackActivity.class));
        type(form(feedback), R.id.feedback_text, "   ");
        feedback.submit(null);
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.feedback_error_msg).getVisibility());
        // Whitespace-only feedback counts as empty; nothing is stored on the server.
        assertEquals(0, server.state.list("feedback").size());
    }

    @Test
    public void joinAfterLoginShowsUnknownCode() throws Exception {
        AppHost.signIn("newstudent@weltebex.test", "Setup#2024");
        JoinCourseAfterLoginActivity join = start(JoinCourseAfterLoginActivity.class,
                new Intent(app, JoinCourseAfterLoginActivity.class));
        // The course code is typed into the field whose id is et_first_name on this screen.
        type(form(join), R.id.et_first_name, "NOPE42");
        join.onVerifyClick(null);
        awaitToast("No course or group has the code NOPE42");
        // The course info panel stays hidden when the code matches nothing.
        assertEquals(View.GONE, join.findViewById(R.id.course_info_layout).getVisibility());
    }
}
