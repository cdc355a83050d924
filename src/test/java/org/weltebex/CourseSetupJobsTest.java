/*
 * Drives a teacher's course-setup flows end to end against a stub API server that is started
 * before each test and stopped after it, with the teacher signed in first. Each test builds real
 * activities with Robolectric and clicks their views. It then waits with AppHost.await for the
 * asynchronous work to finish before checking both the server's JSON state and the course list the
 * app caches. The view helpers come from CoursesJobsTest: finding text, climbing to a row and
 * reading the latest toast. In createCourseThenInviteThenEditIt one intent is shared by the create
 * screen and two invite screens, so its create, invite, edit order must hold.
 */
package org.weltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.weltebex.CoursesJobsTest.course;
import static org.weltebex.CoursesJobsTest.lastToast;
import static org.weltebex.CoursesJobsTest.row;
import static org.weltebex.CoursesJobsTest.withText;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.weltebex.models.GetCourseListResponse;
import org.weltebex.stubs.server.ApiServer;
import org.weltebex.stubs.server.State;
import org.weltebex.util.UIUtils;
import org.weltebex.weltebex.AddStudentsActivity;
import org.weltebex.weltebex.CourseActivity;
import org.weltebex.weltebex.CreateCourseActivity;
import org.weltebex.weltebex.CreateGroupActivity;
import org.weltebex.weltebex.HomeActivity;
import org.weltebex.weltebex.JoinCourseAfterLoginActivity;
import org.weltebex.weltebex.PendingRequestsActivity;
import org.weltebex.weltebex.R;

/**
 * A teacher sets a course up: creating a course or group, editing it, inviting students, the
 * enrolled students, pending requests and invitations.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseSetupJobsTest {

    /**
     * Replaced for every test by AppHost.startServer, so server state written by one test does not
     * carry into the next.
     */
    ApiServer server;

    @Before
    public void start() throws Exception {
        server = AppHost.startServer();
        // Signs in before any activity is built; tests that need a student sign in again, which
        // replaces this session until they sign the teacher back in.
        AppHost.signIn(CoursesJobsTest.TEACHER, "Teach#2024");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The feed's FAB sheet, then one of its rows: the activity that row starts. */
    Intent fromFabSheet(int rowId) throws Exception {
        // setup() takes the activity through create, start and resume, so the feed is laid out
        // before its sheet is opened.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        FeedJobsTest.openSheet(home).findViewById(rowId).performClick();
        // Only records the start request; callers build the target activity from the returned
        // intent themselves.
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Fills the create form that the course and group screens share, so both tests can use it. The
     * disciplines spinner gets its entries asynchronously. Its adapter must exist and hold more
     * than one entry before position 1 can be selected, otherwise the selection would not land on
     * a real discipline. Position 0 of both spinners is skipped.
     */
    static void fillCourse(Activity create, String name) throws Exception {
        Spinner disciplines = create.findViewById(R.id.disciplines_spinner);
        AppHost.await(() -> disciplines.getAdapter() != null && disciplines.getAdapter().getCount() > 1);
        ((EditText) create.findViewById(R.id.et_group_name)).setText(name);
        ((EditText) create.findViewById(R.id.et_description)).setText("Light and lenses.");
        disciplines.setSelection(1);
        ((Spinner) create.findViewById(R.id.academic_spinner)).setSelection(1);
    }

    @Test
    public void createCourseThenInviteThenEditIt() throws Exception {
        // The FAB sheet row must start CreateCourseActivity, and the same intent is reused to
        // build that screen.
        Intent intent = fromFabSheet(R.id.create_course);
        assertEquals(CreateCourseActivity.class.getName(), intent.getComponent().getClassName());
        CreateCourseActivity create = Robolectric.buildActivity(CreateCourseActivity.class, intent).setup().get();
        fillCourse(create, "Optics");
        withText(create.getWindow().getDecorView(), "Continue").performClick();
        // Two things must both hold: the create screen has asked for the invite screen for a
        // result, and the cached course list already holds the new course, since the server call
        // and cache refresh run off the main thread.
        AppHost.await(() -> shadowOf(create).peekNextStartedActivityForResult() != null && isCached("Optics"));

        // The name check after the update reads this same object, so the test relies on it
        // reflecting later server changes.
        JsonObject optics = server.state.byField("courses", "name", "Optics");
        assertEquals("course", State.str(optics, "course_type"));
        assertEquals("2026-2027", State.str(optics, "year"));
        // The professor id must be the signed-in teacher's, taken from the session rather than
        // typed on the form.
        assertEquals(101, State.num(optics, "professor_id"));
        // The server-generated code must match the cached copy, which shows the cache was
        // refreshed from the server's reply.
        assertEquals(State.str(optics, "course_code"), cached("Optics").getCourseCode());
        // Takes the pending for-result start; toInvite is reused for both invite screens and again
        // for receiveResult.
        Intent toInvite = shadowOf(create).getNextStartedActivityForResult().intent;

        // invite: the counter counts every word, only valid addresses are sent
        AddStudentsActivity invite = Robolectric.buildActivity(AddStudentsActivity.class, toInvite).setup().get();
        assertEquals("Optics", CoursesJobsTest.text(invite, R.id.course_name));
        ((EditText) invite.findViewById(R.id.et_emails)).setText("student@weltebex.test\nnew.one@example.org nonsense");
        // The counter counts every whitespace-separated word, valid or not: here three words give
        // 3. Only the two valid addresses are sent, so the toast and the pending list both say 2.
        assertEquals("3 students added", CoursesJobsTest.text(invite, R.id.students_no));
        invite.findViewById(R.id.invite).performClick();
        AppHost.await(invite::isFinishing);
        assertEquals(CreateCourseActivity.RESULT_ADDED, shadowOf(invite).getResultCode());
        assertEquals("Invited 2 students to Optics", lastToast());
        // The server keeps one pending entry per invited address.
        assertEquals(2, State.array(optics, "pending").size());

        // edit: the pencil hands the course back, the screen switches to update
        AddStudentsActivity again = Robolectric.buildActivity(AddStudentsActivity.class, toInvite).setup().get();
        ((EditText) again.findViewById(R.id.et_emails)).setText("late@example.org");
        // The pencil only sets a result intent. receiveResult then hands that intent to the create
        // screen as if the invite screen had returned RESULT_OK, which switches it to update mode.
        again.findViewById(R.id.edit_course).performClick();
        shadowOf(create).receiveResult(toInvite, Activity.RESULT_OK, shadowOf(again).getResultIntent());
        // In update mode the update button shows and the create buttons' layout is hidden.
        assertEquals(View.VISIBLE, create.findViewById(R.id.btn_update).getVisibility());
        assertEquals(View.GONE, create.findViewById(R.id.button_layout).getVisibility());
        ((EditText) create.findViewById(R.id.et_group_name)).setText("Optics and Waves");
        create.findViewById(R.id.btn_update).performClick();
        // Updating again starts the invite screen for a result and refreshes the cache under the
        // new name, so both are awaited together.
        AppHost.await(() -> shadowOf(create).peekNextStartedActivityForResult() != null && isCached("Optics and Waves"));
        assertEquals("Optics and Waves", State.str(optics, "name"));
        assertEquals(State.str(optics, "course_code"), cached("Optics and Waves").getCourseCode());
        // Addresses typed on the second invite screen before the pencil was pressed come back
        // through the create screen into the next invite intent.
        assertEquals("late@example.org",
                shadowOf(create).getNextStartedActivityForResult().intent.getStringExtra(AddStudentsActivity.EMAILS));
    }

    @Test
    public void createGroupFromTheSheet() throws Exception {
        Intent intent = fromFabSheet(R.id.create_group);
        // The group row of the same sheet must open CreateGroupActivity instead.
        assertEquals(CreateGroupActivity.class.getName(), intent.getComponent().getClassName());
        CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class, intent).setup().get();
        // The label shows the group variant of the shared form, which fillCourse fills by the same
        // view ids.
        assertEquals("Group Name", CoursesJobsTest.text(create, R.id.tv_name));
        fillCourse(create, "Lab Club");
        // Save finishes the screen directly; groups have no invite step.
        withText(create.getWindow().getDecorView(), "Save").performClick();
        AppHost.await(create::isFinishing);
        assertEquals("group", State.str(server.state.byField("courses", "name", "Lab Club"), "course_type"));
        assertEquals("group", cached("Lab Club").getCourseType());
    }

    @Test
    public void inviteRefusesTextWithoutAValidEmail() throws Exception {
        // Built by hand for course 201, with the id passed as a string, so the invite screen opens
        // without going through the create screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddStudentsActivity.class)
                .putExtra(AddStudentsActivity.COURSE_ID, "201").putExtra(AddStudentsActivity.COURSE_TYPE, "course");
        AddStudentsActivity invite = Robolectric.buildActivity(AddStudentsActivity.class, intent).setup().get();
        ((EditText) invite.findViewById(R.id.et_emails)).setText("student-at-weltebex");
        invite.findViewById(R.id.invite).performClick();
        // With no valid address in the text, the screen toasts, stays open and sends nothing to
        // the server.
        assertEquals("Add at least one email id to invite.", lastToast());
        assertTrue(!invite.isFinishing());
        assertEquals(0, State.array(course(server, 201), "pending").size());
    }

    @Test
    public void setupTabListsStudentsInvitesByEmailAndWithdrawsTheInvitation() throws Exception {
        // The SETUP extra selects index 4, the last of a teacher's five tabs.
        CourseActivity home = CoursesJobsTest.openCourse(201, "SETUP");
        assertEquals(4, ((TabLayout) home.findViewById(R.id.sliding_tabs)).getSelectedTabPosition());
        View root = home.getWindow().getDecorView();
        // The enrolled students load asynchronously; waiting for a known name ensures their rows
        // exist before the ID line is checked.
        AppHost.await(() -> withText(root, "Sam Rao") != null);
        assertNotNull(withText(root, "ID : GC2024-017"));

        home.findViewById(R.id.add_students).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The add dialog reuses discipline-named ids: discipline_name is the email field and
        // add_discipline the send button.
        EditText email = dialog.findViewById(R.id.discipline_name);
        email.setText("not an email");
        dialog.findViewById(R.id.add_discipline).performClick();
        // Invalid text only sets an error on the field; the dialog stays and nothing is sent.
        assertEquals("Please enter a valid email address", email.getError().toString());
        email.setText("newstudent@weltebex.test");
        dialog.findViewById(R.id.add_discipline).performClick();
        // The invite is sent asynchronously, and this toast appears only after the server has
        // replied.
        AppHost.await(() -> "Invited 1 student to Mechanics".equals(lastToast()));
        JsonObject p = State.array(course(server, 201), "pending").get(0).getAsJsonObject();
        assertEquals("newstudent@weltebex.test", State.str(p, "email"));
        // invited_by records the inviter's role, and the pending screen uses it to decide which
        // buttons a row shows.
        assertEquals("teacher", State.str(p, "invited_by"));

        // the teacher's own invitation shows as pending, and can only be withdrawn
        home.findViewById(R.id.pending_request).performClick();
        PendingRequestsActivity pending = Robolectric.buildActivity(PendingRequestsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        AppHost.await(() -> withText(pending.getWindow().getDecorView(), "newstudent@weltebex.test") != null);
        View request = row(withText(pending.getWindow().getDecorView(), "newstudent@weltebex.test"));
        assertEquals("Invited by : teacher", ((TextView) request.findViewById(R.id.student_id)).getText().toString());
        // An invitation the teacher sent has no accept button; it can only be removed.
        assertEquals(View.GONE, request.findViewById(R.id.student_add).getVisibility());
        request.findViewById(R.id.student_remove).performClick();
        // Removing finishes the screen once the server has dropped the entry.
        AppHost.await(pending::isFinishing);
        assertEquals(0, State.array(course(server, 201), "pending").size());
    }

    @Test
    public void studentsRequestIsPendingUntilTheTeacherAcceptsIt() throws Exception {
        // the student asks from JoinCourseAfterLoginActivity
        AppHost.signIn("newstudent@weltebex.test", "Setup#2024");
        // The join screen is opened as a student, with course_type set to course.
        JoinCourseAfterLoginActivity join = Robolectric.buildActivity(JoinCourseAfterLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), JoinCourseAfterLoginActivity.class)
                        .putExtra("course_type", "course")).setup().get();
        ((EditText) join.findViewById(R.id.et_first_name)).setText("PHY101");
        // Calls the click handler directly, passing null for its view argument.
        join.onRequestAccessClick(null);
        // The code typed is course 201's code, so the request lands in that course's pending list.
        AppHost.await(() -> State.array(course(server, 201), "pending").size() == 1);

        // Signing in again replaces the student's session with the teacher's.
        AppHost.signIn(CoursesJobsTest.TEACHER, "Teach#2024");
        CourseActivity home = CoursesJobsTest.openCourse(201, "SETUP");
        AppHost.await(() -> withText(home.getWindow().getDecorView(), "Sam Rao") != null);
        home.findViewById(R.id.pending_request).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PendingRequestsActivity.class.getName(), intent.getComponent().getClassName());
        PendingRequestsActivity pending = Robolectric.buildActivity(PendingRequestsActivity.class, intent).setup().get();
        View root = pending.getWindow().getDecorView();
        AppHost.await(() -> withText(root, "newstudent@weltebex.test") != null);
        View request = row(withText(root, "newstudent@weltebex.test"));
        // A request the student made shows the student role as inviter, and the accept button is
        // visible.
        assertEquals("Invited by : student", ((TextView) request.findViewById(R.id.student_id)).getText().toString());
        assertEquals(View.VISIBLE, request.findViewById(R.id.student_add).getVisibility());
        request.findViewById(R.id.student_add).performClick();
        AppHost.await(pending::isFinishing);
        assertEquals("Omar Khan has joined Mechanics", lastToast());
        // Accepting moves student 104 into students and leaves pending empty.
        assertTrue(State.holds(State.array(course(server, 201), "students"), 104));
        assertEquals(0, State.array(course(server, 201), "pending").size());
    }

    /**
     * Reads the app's cached course list, not the server. A null list counts as not cached, so
     * this can be polled before the first fetch.
     */
    static boolean isCached(String name) {
        List<GetCourseListResponse> list = UIUtils.getCoursesList(RuntimeEnvironment.getApplication());
        return list != null && list.stream().anyMatch(c -> name.equals(c.getName()));
    }

    /**
     * Returns the first cached course with exactly this name; call it after isCached has held, as
     * the loop expects the list to exist.
     */
    static GetCourseListResponse cached(String name) {
        for (GetCourseListResponse c : UIUtils.getCoursesList(RuntimeEnvironment.getApplication())) {
            if (name.equals(c.getName())) return c;
        }
        throw new AssertionError(name + " is not in the cached course list");
    }
}
