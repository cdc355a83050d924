/*
 * Robolectric tests of taking attendance and of choosing a module and topic, run against a fresh
 * ApiServer with the teacher signed in. Robolectric does not launch the activities that an
 * activity starts. So each step reads the intent that the previous screen started and builds the
 * next activity from it, in this chain: home feed sheet, calendar, day screen, attendance sheet,
 * or the topic picker. Small helpers find a calendar cell by date, find a view by class, and read
 * the newest record of a server list. Assertions compare that record, and the extras passed
 * between screens, with what was chosen.
 */
package org.weltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.weltebex.CoursesJobsTest.course;
import static org.weltebex.CoursesJobsTest.lastToast;
import static org.weltebex.CoursesJobsTest.withText;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.weltebex.stubs.server.ApiServer;
import org.weltebex.stubs.server.State;
import org.weltebex.weltebex.AddMaterialActivity;
import org.weltebex.weltebex.AttendanceSheetActivity;
import org.weltebex.weltebex.HomeActivity;
import org.weltebex.weltebex.PostActivity;
import org.weltebex.weltebex.R;
import org.weltebex.weltebex.SelectTimeAttendanceActivity;
import org.weltebex.weltebex.ShowTopicsActivity;
import org.weltebex.weltebex.TakeAttendanceActivity;

/**
 * Attendance (the calendar, the day's classes, the roster), picking a module and topic, and the
 * rules they rest on: which days open, the module/topic branches.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceJobsTest {

    /**
     * Tests inspect and edit the server's data, such as a course's restrictions, through this
     * field.
     */
    ApiServer server;

    /**
     * The server must be running before signIn, because signIn posts to the server's login.
     */
    @Before
    public void start() throws Exception {
        server = AppHost.startServer();
        AppHost.signIn(CoursesJobsTest.TEACHER, "Teach#2024");
    }

    /**
     * Frees the fixed port for the next test.
     */
    @After
    public void stop() {
        server.stop();
    }

    /** The feed's FAB sheet, then the first course row under one of its headings. */
    Intent fromFabSheet(int listId) throws Exception {
        // Builds the home screen, opens the feed's floating-button sheet and clicks the first
        // course under the given heading. It returns the intent home started, without launching
        // that activity.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewGroup) FeedJobsTest.openSheet(home).findViewById(listId)).getChildAt(0).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * The sheet passes the calendar its courseId as the string "201". The day screen later
     * receives an int.
     */
    TakeAttendanceActivity calendar() throws Exception {
        Intent intent = fromFabSheet(R.id.attendace_course_list);
        assertEquals("201", intent.getStringExtra("courseId"));
        TakeAttendanceActivity take = Robolectric.buildActivity(TakeAttendanceActivity.class, intent).setup().get();
        // Waits until the loading dialog has closed, so the calendar's grid holds the month's
        // data.
        AppHost.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        return take;
    }

    /** The calendar's cell for the day (going back a month at a time), as the grid draws it. */
    static View cell(Activity take, Calendar day) {
        // The lookup uses the day at midnight, so the caller's time of day does not stop a date
        // from matching.
        Date date = midnight(day).getTime();
        // Up to 60 months are tried. After each miss the loop clicks the first Button in the
        // window, which it relies on being the previous-month control.
        for (int tries = 0; tries < 60; tries++) {
            GridView grid = find(take.getWindow().getDecorView(), GridView.class);
            int position = ((org.weltebex.custom.GridAdapter) grid.getAdapter()).getPosition(date);
            // Inflates the cell fresh from the adapter with no recycled view. Its click therefore
            // goes through whatever listener the adapter attaches.
            if (position >= 0) return grid.getAdapter().getView(position, null, grid);
            ((View) find(take.getWindow().getDecorView(), android.widget.Button.class)).performClick();
        }
        // Sixty months back without a match means the date is not reachable this way.
        throw new AssertionError("no cell for " + date);
    }

    /**
     * Works on a clone, so the caller's calendar keeps its time.
     */
    static Calendar midnight(Calendar c) {
        Calendar m = (Calendar) c.clone();
        m.set(Calendar.HOUR_OF_DAY, 0);
        m.set(Calendar.MINUTE, 0);
        m.set(Calendar.SECOND, 0);
        m.set(Calendar.MILLISECOND, 0);
        return m;
    }

    /**
     * Keeps the current time of day; cell() strips it later.
     */
    static Calendar daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c;
    }

    /**
     * Depth-first, the root included; returns the first view of the class in child order, or null
     * if none exists.
     */
    @SuppressWarnings("unchecked")
    static <T> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** SelectTimeAttendanceActivity once its three calls have filled the day's classes and spinners. */
    static SelectTimeAttendanceActivity day(Intent intent) throws Exception {
        // The module spinner gets its adapter once loading is done, so waiting for it means the
        // screen is ready to be driven.
        SelectTimeAttendanceActivity select = Robolectric.buildActivity(SelectTimeAttendanceActivity.class, intent).setup().get();
        Spinner modules = select.findViewById(R.id.related_module_spinner);
        AppHost.await(() -> modules.getAdapter() != null);
        return select;
    }

    /**
     * Spinner selection callbacks arrive through the looper rather than inside setSelection.
     * Idling ensures dependent views have updated before the next step.
     */
    static void choose(Activity a, int spinnerId, int position) {
        ((Spinner) a.findViewById(spinnerId)).setSelection(position);
        AppHost.idle();
    }

    @Test
    public void takeAttendanceForTodayMarksTheTopicDoneAndTheCalendarDay() throws Exception {
        TakeAttendanceActivity take = calendar();
        // Today's cell opens the day screen, which offers the time picker for a new class.
        cell(take, Calendar.getInstance()).performClick();
        SelectTimeAttendanceActivity select = day(shadowOf(take).getNextStartedActivity());
        assertEquals(View.VISIBLE, select.findViewById(R.id.add_time_layout).getVisibility());
        TimePicker time = select.findViewById(R.id.time_picker);
        time.setHour(9);
        time.setMinute(30);
        choose(select, R.id.mark_as_spinner, 1);
        choose(select, R.id.topic_covered_spinner, 3);
        // Topic position 3 is "Acceleration" (id 402), whose done_on is checked below.
        assertEquals("Acceleration", ((org.weltebex.models.GetTopicsCoveredResponse)
                ((Spinner) select.findViewById(R.id.topic_covered_spinner)).getSelectedItem()).getTopicName());
        assertEquals(View.VISIBLE, select.findViewById(R.id.mark_topic_done).getVisibility());
        ((CheckBox) select.findViewById(R.id.mark_topic_done)).setChecked(true);
        select.findViewById(R.id.continue_attendance).performClick();
        // The next activity starts only after the server replies.
        AppHost.await(() -> shadowOf(select).peekNextStartedActivity() != null);
        // The topic's done date is stored in UTC, ending in "Z".
        assertTrue(State.str(server.state.byId("lesson_topics", 402), "done_on").endsWith("Z"));

        AttendanceSheetActivity sheet = Robolectric.buildActivity(AttendanceSheetActivity.class,
                shadowOf(select).getNextStartedActivity()).setup().get();
        AppHost.await(() -> withText(sheet.getWindow().getDecorView(), "Sam Rao") != null);
        // The roster loads with the student marked present; the all-absent menu item clears that.
        assertTrue(find(sheet.getWindow().getDecorView(), CheckBox.class).isChecked());
        shadowOf(sheet).clickMenuItem(R.id.action_all_absent);
        AppHost.await(() -> !find(sheet.getWindow().getDecorView(), CheckBox.class).isChecked());
        sheet.findViewById(R.id.submit).performClick();
        AppHost.await(sheet::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(sheet).getNextStartedActivity().getComponent().getClassName());

        // The newest class schedule records the course, 2 units, the topic, and student 102 as
        // absent.
        JsonObject taken = last("class_schedules");
        assertEquals(201, State.num(taken, "course_id"));
        assertEquals(2, State.num(taken, "units"));
        assertEquals(402, State.num(taken, "topic_id"));
        assertEquals("{\"student_id\":102,\"present\":false}", State.array(taken, "attendance").get(0).toString());

        TakeAttendanceActivity again = calendar();
        // Reopening the calendar shows today's event marker, so the new class is part of what the
        // calendar loads.
        assertEquals(View.VISIBLE, cell(again, Calendar.getInstance()).findViewById(R.id.event_id).getVisibility());
    }

    @Test
    public void aClassFrom2330EndsOnTheNextDayForTheTopicAndTheSchedule() throws Exception {
        SelectTimeAttendanceActivity select = day(today());
        TimePicker time = select.findViewById(R.id.time_picker);
        time.setHour(23);
        time.setMinute(30);
        choose(select, R.id.topic_covered_spinner, 3);
        ((CheckBox) select.findViewById(R.id.mark_topic_done)).setChecked(true);
        select.findViewById(R.id.continue_attendance).performClick();
        AppHost.await(() -> shadowOf(select).peekNextStartedActivity() != null);
        AttendanceSheetActivity sheet = Robolectric.buildActivity(AttendanceSheetActivity.class,
                shadowOf(select).getNextStartedActivity()).setup().get();
        AppHost.await(() -> withText(sheet.getWindow().getDecorView(), "Sam Rao") != null);
        sheet.findViewById(R.id.submit).performClick();
        AppHost.await(sheet::isFinishing);

        JsonObject taken = last("class_schedules");
        // Compared as Instant values, so the check does not depend on how the timestamps are
        // formatted.
        Instant end = Instant.parse(State.str(taken, "start")).plus(Duration.ofHours(1));
        assertEquals(end, Instant.parse(State.str(server.state.byId("lesson_topics", 402), "done_on")));
        assertEquals(end, Instant.parse(State.str(taken, "end")));
    }

    @Test
    public void submittingTheSheetOfflineSaysItWasNotSavedAndStaysOpen() throws Exception {
        SelectTimeAttendanceActivity select = day(today());
        select.findViewById(R.id.continue_attendance).performClick();
        AttendanceSheetActivity sheet = Robolectric.buildActivity(AttendanceSheetActivity.class,
                shadowOf(select).getNextStartedActivity()).setup().get();
        AppHost.await(() -> withText(sheet.getWindow().getDecorView(), "Sam Rao") != null);
        // The count is taken after the roster has loaded while still online. Only the submit
        // happens offline.
        int classes = server.state.list("class_schedules").size();
        shadowOf((ConnectivityManager) sheet.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        sheet.findViewById(R.id.submit).performClick();
        // The refused submit leaves the sheet open and adds no schedule.
        AppHost.await(() -> "Attendance was not saved".equals(lastToast()));
        assertFalse(sheet.isFinishing());
        assertEquals(classes, server.state.list("class_schedules").size());
    }

    /**
     * Nov 4 2026 already holds a class (schedule 602). Opening it shows the stored attendance, and
     * resubmitting updates that record.
     */
    @Test
    public void aDayWithAClassOpensItsSheetWithTheStoredAttendance() throws Exception {
        TakeAttendanceActivity take = calendar();
        Calendar nov4 = Calendar.getInstance();
        // Only the date changes; cell() strips the kept time of day.
        nov4.set(2026, Calendar.NOVEMBER, 4);
        View day = cell(take, nov4);
        assertEquals(View.VISIBLE, day.findViewById(R.id.event_id).getVisibility());
        day.performClick();
        Intent intent = shadowOf(take).getNextStartedActivity();
        // The dates use a 1-based month without zero padding, and the end date is the following
        // day.
        assertEquals("2026-11-4", intent.getStringExtra("StartDate"));
        assertEquals("2026-11-5", intent.getStringExtra("EndDate"));
        SelectTimeAttendanceActivity select = day(intent);
        assertEquals(View.VISIBLE, select.findViewById(R.id.times_exist_layout).getVisibility());
        ViewGroup classes = select.findViewById(R.id.classes_taken_recycler_view);
        assertEquals(1, classes.getChildCount());
        // The stored 9:00 class is listed as already taken.
        assertNotNull(withText(classes, "9:00 AM Class: Taken"));
        classes.getChildAt(0).performClick();

        Intent view = shadowOf(select).getNextStartedActivity();
        // The click opens the sheet in view mode for the stored class.
        assertTrue(view.getBooleanExtra(AttendanceSheetActivity.ATTENDANCE_VIEW, false));
        AttendanceSheetActivity sheet = Robolectric.buildActivity(AttendanceSheetActivity.class, view).setup().get();
        assertEquals("Acceleration", CoursesJobsTest.text(sheet, R.id.selected_course_topic));
        // the stored absence replaces the roster's default
        AppHost.await(() -> !find(sheet.getWindow().getDecorView(), CheckBox.class).isChecked());
        find(sheet.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        sheet.findViewById(R.id.submit).performClick();
        AppHost.await(sheet::isFinishing);
        // Schedule 602 now records student 102 as present.
        assertEquals("{\"student_id\":102,\"present\":true}",
                State.array(server.state.byId("class_schedules", 602), "attendance").get(0).toString());
    }

    @Test
    public void calendarOpensTodayAndRecentDaysButNotFutureOrRestrictedOnes() throws Exception {
        JsonObject mechanics = course(server, 201);
        // The course object is edited before calendar() runs, and the calendar then loads these
        // restrictions.
        mechanics.addProperty("restrict_post_attendance", true);
        mechanics.addProperty("restrict_days", 3);
        TakeAttendanceActivity take = calendar();

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        cell(take, tomorrow).performClick();
        assertEquals("You cannot take attendance for future dates", lastToast());
        // A refused day starts no activity.
        assertEquals(null, shadowOf(take).getNextStartedActivity());

        cell(take, daysAgo(5)).performClick();
        assertTrue(lastToast().startsWith("Attendance entries are not allowed to be posted."));
        assertEquals(null, shadowOf(take).getNextStartedActivity());

        cell(take, daysAgo(2)).performClick();
        Intent recent = shadowOf(take).getNextStartedActivity();
        assertEquals(SelectTimeAttendanceActivity.class.getName(), recent.getComponent().getClassName());
        // The day screen receives courseId as an int.
        assertEquals(201, recent.getIntExtra("courseId", 0));

        cell(take, Calendar.getInstance()).performClick();
        assertNotNull(shadowOf(take).getNextStartedActivity());
    }

    /** The day screen for today, as the calendar opens it. */
    Intent today() {
        // Builds the day screen's intent in the calendar's format: "YYYY-M-D" with a 1-based
        // month. The end date comes from add(), so the month and year roll over; for example, Dec
        // 31 gives an end date in January of the next year.
        Calendar c = Calendar.getInstance(), next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 1);
        return new Intent(RuntimeEnvironment.getApplication(), SelectTimeAttendanceActivity.class)
                .putExtra("StartDate", c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH))
                .putExtra("EndDate", next.get(Calendar.YEAR) + "-" + (next.get(Calendar.MONTH) + 1) + "-" + next.get(Calendar.DAY_OF_MONTH))
                .putExtra("courseId", 201).putExtra("CourseName", "Mechanics");
    }

    /**
     * Waits for the sheet's intent and consumes it. The next call therefore sees only a later
     * start.
     */
    static Bundle sheetData(Activity select) throws InterruptedException {
        AppHost.await(() -> shadowOf(select).peekNextStartedActivity() != null);
        return shadowOf(select).getNextStartedActivity().getBundleExtra(AttendanceSheetActivity.ATTENDANCE_BUNDLE);
    }

    @Test
    public void newTopicNeedsAModuleAndANewModuleIsCreatedWithIt() throws Exception {
        SelectTimeAttendanceActivity select = day(today());
        choose(select, R.id.topic_covered_spinner, 1);
        assertEquals(View.VISIBLE, select.findViewById(R.id.related_module_layout).getVisibility());
        ((EditText) select.findViewById(R.id.add_topic_et)).setText("Projectiles");
        select.findViewById(R.id.continue_attendance).performClick();
        assertEquals("Please select a module for your topic", lastToast());

        choose(select, R.id.related_module_spinner, 1);
        assertEquals(View.VISIBLE, select.findViewById(R.id.add_module_et).getVisibility());
        select.findViewById(R.id.continue_attendance).performClick();
        assertEquals("Please write module name", lastToast());
        ((EditText) select.findViewById(R.id.add_module_et)).setText("Motion in two dimensions");
        select.findViewById(R.id.continue_attendance).performClick();
        Bundle data = sheetData(select);
        JsonObject module = last("lesson_modules"), topic = last("lesson_topics");
        assertEquals("Motion in two dimensions", State.str(module, "name"));
        assertEquals("Projectiles", State.str(topic, "name"));
        assertEquals(State.num(module, "id"), State.num(topic, "module_id"));
        // The sheet receives the new topic's id in its bundle.
        assertEquals(State.num(topic, "id"), data.getInt("TopicID"));

        // an existing module: only the topic is created; leaving "add new topic" drops the new module
        choose(select, R.id.related_module_spinner, 3);
        ((EditText) select.findViewById(R.id.add_topic_et)).setText("Friction");
        select.findViewById(R.id.continue_attendance).performClick();
        // Module position 3 is module 302; the new "Friction" topic is created under it.
        assertEquals(302, State.num(server.state.byId("lesson_topics", sheetData(select).getInt("TopicID")), "module_id"));
        choose(select, R.id.related_module_spinner, 1);
        choose(select, R.id.topic_covered_spinner, 0);
        select.findViewById(R.id.continue_attendance).performClick();
        // Topic position 0 gives TopicID 0. The module count stays at the value it had after the
        // one module created above, so the leftover module name is not sent.
        assertEquals(0, sheetData(select).getInt("TopicID"));
        assertEquals(3, server.state.list("lesson_modules").size());
    }

    /**
     * The list's final entry, which the tests take as the record just created. An empty list would
     * throw.
     */
    JsonObject last(String list) {
        return server.state.list(list).get(server.state.list(list).size() - 1).getAsJsonObject();
    }

    @Test
    public void pickModuleAndTopicBeforePostingOrAddingAMaterial() throws Exception {
        Intent intent = fromFabSheet(R.id.my_course_list);
        ShowTopicsActivity topics = Robolectric.buildActivity(ShowTopicsActivity.class, intent).setup().get();
        Spinner modules = topics.findViewById(R.id.module_spinner);
        AppHost.await(() -> modules.getAdapter() != null);
        // Three entries in the module spinner.
        assertEquals(3, modules.getAdapter().getCount());
        assertEquals(View.GONE, topics.findViewById(R.id.topic_layout).getVisibility());
        choose(topics, R.id.module_spinner, 1);
        assertEquals(View.VISIBLE, topics.findViewById(R.id.topic_layout).getVisibility());
        choose(topics, R.id.topic_spinner, 2);
        topics.findViewById(R.id.continue_btn).performClick();
        Intent post = shadowOf(topics).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(201, post.getIntExtra("courseId", 0));
        assertEquals(301, post.getIntExtra("ModuleId", 0));
        assertEquals(402, post.getIntExtra("TopicId", 0));

        Intent material = fromFabSheet(R.id.material_course_list);
        ShowTopicsActivity forMaterial = Robolectric.buildActivity(ShowTopicsActivity.class, material).setup().get();
        AppHost.await(() -> ((Spinner) forMaterial.findViewById(R.id.module_spinner)).getAdapter() != null);
        choose(forMaterial, R.id.module_spinner, 1);
        choose(forMaterial, R.id.topic_spinner, 2);
        choose(forMaterial, R.id.module_spinner, 2);
        forMaterial.findViewById(R.id.continue_btn).performClick();
        Intent add = shadowOf(forMaterial).getNextStartedActivity();
        assertEquals(AddMaterialActivity.class.getName(), add.getComponent().getClassName());
        // For materials, courseId is passed as a string; for posts it is an int.
        assertEquals("201", add.getStringExtra("courseId"));
        assertEquals(302, add.getIntExtra("ModuleId", 0));
        // The default of -1 means 0 proves the extra was sent as 0 rather than left out. Switching
        // module dropped topic 402.
        assertEquals(0, add.getIntExtra("TopicId", -1));

        choose(forMaterial, R.id.module_spinner, 0);
        assertEquals(View.GONE, forMaterial.findViewById(R.id.topic_layout).getVisibility());
        forMaterial.findViewById(R.id.continue_btn).performClick();
        Intent none = shadowOf(forMaterial).getNextStartedActivity();
        // The first module entry hides the topic list and sends 0 for both ids.
        assertEquals(0, none.getIntExtra("ModuleId", -1));
        assertEquals(0, none.getIntExtra("TopicId", -1));
    }
}
