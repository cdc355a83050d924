/*
 * Drives the course library end to end in Robolectric. A signed-in student opens, adds, downloads,
 * runs, rates, pays for, removes and searches courses through the real screens, while a stub API
 * server answers and records the calls. Each test starts from a fresh server and broadcast
 * manager, then chains the helpers: openCourse or installFree give a course screen,
 * downloadFinalTest fetches the second section, openSection builds the running screen, and next
 * steps through it. Every wait goes through pump, which runs queued services and advances the main
 * looper's fake clock, so the waits also move exam timers forward. The static screen field follows
 * the newest screen so a timed-out wait can print what was shown.
 */
package org.weltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.weltebex.stubs.server.ApiServer;
import org.weltebex.db.WeltebexLibraryDatabaseHelper;
import org.weltebex.dialogs.LibraryCourseRating;
import org.weltebex.dialogs.NeedHelpActivity;
import org.weltebex.library.fragments.LibraryHtmlFragment;
import org.weltebex.search.WeltebexSuggestionsProvider;
import org.weltebex.weltebex.HomeActivity;
import org.weltebex.view.CountdownTimerTextView;
import org.weltebex.weltebex.LibraryCourseActivity;
import org.weltebex.weltebex.LibraryCourseSectionRunningActivity;
import org.weltebex.weltebex.R;
import org.weltebex.weltebex.WeltebexServiceHandler;

/** The library's jobs through the app's screens, against the API replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class LibraryJobsTest {

    /**
     * Product id of the free course most tests add; 302 is used as the paid course.
     */
    static final int PHYSICS = 301;

    /**
     * Started in setUp and stopped in tearDown; tests read the enrollments it stores to check what
     * the app sent.
     */
    ApiServer server;
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // a fresh process: no receiver of an earlier test's screens is left in the broadcast manager
        org.robolectric.util.ReflectionHelpers.setStaticField(
                androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        // The server must be up before signIn, since signing in is itself a request to it.
        server = AppHost.startServer();
        AppHost.signIn("student@weltebex.test", "Study#2024");
        // the device's free space, as a phone would report it
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 90000, 90000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared again after the test so the receivers of this test's screens are not kept past
        // it.
        org.robolectric.util.ReflectionHelpers.setStaticField(
                androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
    }

    // ---- host ----

    /** Runs started services and lets the main looper's clock run until the condition holds. */
    static void pump(BooleanSupplier condition) throws Exception {
        // A wall-clock limit of 20 seconds, separate from the looper's fake clock, which each
        // round moves on by 200 ms.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round runs queued services, then idles the main looper by 200 ms of fake time
            // so posted callbacks and delayed messages run, then tests the condition. Because the
            // check comes after a round, pump(() -> true) still runs exactly one round, and
            // because the fake clock advances per round, a long wait also counts down an exam
            // timer.
            AppHost.runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (condition.getAsBoolean()) return;
            // The dump of shown texts is appended so a failure says what the screens held when the
            // wait gave up.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out" + dump());
            // A short real sleep lets work on other threads, such as the stub server, move on
            // before the next round.
            Thread.sleep(20);
        }
    }

    /**
     * The newest screen built by the helpers and tests, read only by dump; it stays null until one
     * is set.
     */
    static android.app.Activity screen;

    /** The texts on the screens now shown, to tell why a wait timed out. */
    static String dump() {
        StringBuilder b = new StringBuilder();
        // Either source may be absent; with neither, the dump is empty.
        if (screen != null) texts(screen.getWindow().getDecorView(), b);
        if (org.robolectric.shadows.ShadowDialog.getLatestDialog() != null) texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), b);
        return b.toString();
    }

    /**
     * Depth-first over the view tree, appending each shown TextView's text after a " | " separator
     * in layout order.
     */
    static void texts(View v, StringBuilder b) {
        if (v instanceof TextView && v.isShown()) b.append(" | ").append(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
    }

    static TextView text(View root, int id) {
        return root.findViewById(id);
    }

    /** The first view under root showing exactly this text. */
    static View withText(View root, String text) {
        // Depth-first with children in index order, so the first match is the one earliest in
        // layout; hidden views are skipped and the match must be the whole text, not a part of it.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    static boolean shows(android.app.Activity a, String text) {
        return withText(a.getWindow().getDecorView(), text) != null;
    }

    static boolean shows(android.app.Dialog d, String text) {
        return withText(d.getWindow().getDecorView(), text) != null;
    }

    /**
     * Scans the server's enrollments for this product and user_id 102; returns null when there is
     * none, which tests use to see that no enrollment was made.
     */
    JsonObject enrollment(long productId) {
        for (JsonElement e : server.state.list("library_enrollments")) {
            JsonObject en = e.getAsJsonObject();
            if (en.get("ProductId").getAsLong() == productId && en.get("user_id").getAsLong() == 102) return en;
        }
        return null;
    }

    /** The course screen as a library row opens it. */
    LibraryCourseActivity openCourse(int productId) throws Exception {
        // Built with setup, so the activity runs through create, start and resume before the wait;
        // the header name being filled shows that the product details have loaded.
        Intent intent = new Intent(app, LibraryCourseActivity.class).putExtra("product_id", productId);
        LibraryCourseActivity course = Robolectric.buildActivity(LibraryCourseActivity.class, intent).setup().get();
        screen = course;
        pump(() -> course.findViewById(R.id.header_course_name) != null
                && text(course, R.id.header_course_name).getText().length() > 0);
        return course;
    }

    static TextView text(android.app.Activity a, int id) {
        return a.findViewById(id);
    }

    /** Adds the free course with its FREE button and waits for the restarted, enrolled screen. */
    LibraryCourseActivity installFree(int productId) throws Exception {
        LibraryCourseActivity course = openCourse(productId);
        // FREE on the price button marks an unenrolled free product; tapping it adds the course.
        assertEquals("FREE", text(course, R.id.course_price).getText().toString());
        text(course, R.id.course_price).performClick();
        // Adding the course finishes the screen and starts it again, so the enrolled view comes
        // from the next started intent, built here by hand because Robolectric does not launch it.
        pump(course::isFinishing);
        Intent restart = shadowOf(course).getNextStartedActivity();
        LibraryCourseActivity enrolled = Robolectric.buildActivity(LibraryCourseActivity.class, restart).setup().get();
        screen = enrolled;
        // The enrolled screen lists its sections under SECTIONS; Motion and Basics come from the
        // first section, installed with the course.
        pump(() -> shows(enrolled, "SECTIONS") && shows(enrolled, "Motion") && shows(enrolled, "Basics"));
        return enrolled;
    }


    /** Clicks the row of a list (the item view under its RecyclerView) that shows this text. */
    static void clickRow(android.app.Activity a, String text) {
        // Precondition: the text is shown inside a list row. The loop climbs to the view whose
        // parent is the RecyclerView; if the text is not found, the climb fails on null.
        View v = withText(a.getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) v = (View) v.getParent();
        v.performClick();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> cls) {
        // Depth-first search for the first shown view of this class, or null.
        if (cls.isInstance(root) && root.isShown()) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = find(((ViewGroup) root).getChildAt(i), cls);
                if (v != null) return v;
            }
        }
        return null;
    }

    /**
     * Controller of the latest running screen, kept so tests can pause and resume it like a user
     * leaving and returning.
     */
    org.robolectric.android.controller.ActivityController<LibraryCourseSectionRunningActivity> running;

    /** A section row of the enrolled course screen opens the running screen as the app starts it. */
    LibraryCourseSectionRunningActivity openSection(LibraryCourseActivity course, String name) {
        clickRow(course, name);
        // The row click only records the intent; the running screen is built from it here, after
        // checking that it targets the running activity.
        Intent next = shadowOf(course).getNextStartedActivity();
        assertEquals(LibraryCourseSectionRunningActivity.class.getName(), next.getComponent().getClassName());
        running = Robolectric.buildActivity(LibraryCourseSectionRunningActivity.class, next).setup();
        screen = running.get();
        return running.get();
    }

    static void next(android.app.Activity a) {
        // The footer button steps through a section's items; it must be shown, so a call at the
        // wrong step fails at once instead of doing nothing.
        View footer = a.findViewById(R.id.footer_next);
        assertTrue(footer.isShown());
        footer.performClick();
    }

    /** Downloads the course's second section from its cloud icon and waits for its rows. */
    void downloadFinalTest(LibraryCourseActivity course) throws Exception {
        // The row holding this name sits two levels above its text view; its size label must read
        // in KB before the cloud icon is tapped.
        View milestone = (View) withText(course.getWindow().getDecorView(), "Final test").getParent().getParent();
        assertTrue(text(milestone, R.id.download_file_size).getText().toString().endsWith("KB"));
        milestone.findViewById(R.id.download_icon).performClick();
        // The second section is installed once its two items are listed.
        pump(() -> shows(course, "Mechanics exam") && shows(course, "Further reading"));
    }

    @Test
    public void downloadFurtherSectionWithTwoPacks() throws Exception {
        LibraryCourseActivity course = installFree(PHYSICS);
        downloadFinalTest(course);
        assertTrue(shows(course, "Exam results"));
        // One pack came with the first section when the course was added, so three means the
        // second section brought two packs of its own.
        assertEquals(3, enrollment(PHYSICS).getAsJsonArray("downloaded_packs").size());
        // no "error installing" alert
        assertEquals(null, org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        // a pack whose zip is missing is reported to the downloader, not taken as extracted
        org.junit.Assert.assertThrows(java.io.IOException.class, () -> org.weltebex.download.ZipFileProcessor.unzip(
                Environment.getExternalStorageDirectory() + "/Weltebex", "0_0.zip"));
    }

    @Test
    public void runSectionDocumentLinkVideoThenProgressPosted() throws Exception {
        // Basics is the first section: its first item is a document with an image, shown as item 1
        // of 3.
        LibraryCourseSectionRunningActivity run = openSection(installFree(PHYSICS), "Basics");
        pump(() -> shows(run, "Velocity is the rate of change of position: distance covered per unit of time, in a given direction."));
        assertTrue(shows(run, "1 of 3"));
        assertTrue(find(run.getWindow().getDecorView(), android.widget.ImageView.class) != null);
        next(run);
        pump(() -> shows(run, "SI units of motion") && shows(run, "2 of 3"));
        // Back goes to the section's previous inner screen
        run.onBackPressed();
        // Idling lets the back step redraw before the first item's text is checked.
        AppHost.idle();
        assertTrue(shows(run, "Velocity is the rate of change of position: distance covered per unit of time, in a given direction."));
        assertTrue(!run.isFinishing());
        next(run);
        // The third item is a video with its caption.
        pump(() -> shows(run, "Velocity in one minute") && shows(run, "A short film on speed and velocity."));
        next(run);
        // the section is done: its progress is posted and the next tab opens
        pump(() -> shows(run, "What is the SI unit of velocity?") && enrollment(PHYSICS).has("progress"));
        // The server's progress map is keyed by item id; pp-basics marked complete shows that the
        // finished section was posted.
        assertEquals("complete", enrollment(PHYSICS).getAsJsonObject("progress").get("pp-basics").getAsString());
    }

    @Test
    public void exerciseGradesRightAndWrongWithExplanationsThenResults() throws Exception {
        LibraryCourseSectionRunningActivity run = openSection(installFree(PHYSICS), "Practice");
        // Practice holds questions; the footer reads SUBMIT while a question waits for an answer,
        // and next then grades it.
        pump(() -> shows(run, "What is the SI unit of velocity?") && shows(run, "metre per second"));
        assertEquals("SUBMIT", text(run, R.id.footer_next).getText().toString());
        withText(run.getWindow().getDecorView(), "metre per second").performClick();
        next(run);
        // The header gets the verdict after three spaces, so the check matches that suffix rather
        // than the word alone.
        pump(() -> text(run, R.id.section_information_header).getText().toString().endsWith("   Correct"));
        assertTrue(shows(run, "Velocity is distance over time, so its unit is the metre per second (m/s)."));
        next(run);
        // Next after a graded answer moves to the following question.
        pump(() -> shows(run, "20 m/s"));
        withText(run.getWindow().getDecorView(), "20 m/s").performClick();
        next(run);
        pump(() -> text(run, R.id.section_information_header).getText().toString().endsWith("   Incorrect"));
        assertTrue(shows(run, "Average speed is distance divided by time: 100 m / 20 s = 5 m/s."));
        // the explanation is shown once, however often the screen resumes
        running.pause().resume();
        // One pump round lets the resume's posted work run before the texts are counted; count,
        // not shows, is needed to catch an explanation added twice.
        pump(() -> true);
        assertEquals(1, count(run.getWindow().getDecorView(), "Average speed is distance divided by time: 100 m / 20 s = 5 m/s."));
        next(run);
        // One right and one wrong of two questions scores 1/2; the progress is posted as
        // submitted, not complete.
        pump(() -> text(run, R.id.score) != null && "1/2".equals(text(run, R.id.score).getText().toString())
                && enrollment(PHYSICS).has("progress"));
        assertEquals("submitted", enrollment(PHYSICS).getAsJsonObject("progress").get("pp-practice").getAsString());
    }

    static int count(View root, String text) {
        // Unlike withText, counts every shown TextView with exactly this text, so duplicates show
        // up.
        int n = root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString()) ? 1 : 0;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) n += count(((ViewGroup) root).getChildAt(i), text);
        }
        return n;
    }

    @Test
    public void examTimerQuestionListSubmitAndScoredResults() throws Exception {
        LibraryCourseActivity course = installFree(PHYSICS);
        downloadFinalTest(course);
        LibraryCourseSectionRunningActivity run = openSection(course, "Mechanics exam");
        // The exam shows its first question together with a countdown view.
        pump(() -> shows(run, "Which quantity has a direction?") && find(run.getWindow().getDecorView(), CountdownTimerTextView.class) != null);
        String left = find(run.getWindow().getDecorView(), CountdownTimerTextView.class).getText().toString();
        // The exam starts at 0:10:00; the pump rounds waiting for it advance the fake clock by 200
        // ms each, so it may already read 0:09:xx.
        assertTrue(left, left.startsWith("0:09:") || left.equals("0:10:00"));
        withText(run.getWindow().getDecorView(), "velocity").performClick();
        next(run);
        pump(() -> shows(run, "What is the unit of acceleration?"));
        withText(run.getWindow().getDecorView(), "m/s").performClick();
        next(run);
        pump(() -> shows(run, "What does a speedometer show?"));
        // the question list, and the exam submitted from it with the third question unanswered
        run.findViewById(R.id.current_item_bar).performClick();
        // The item bar opens the numbered list of questions along with the submit action.
        pump(() -> shows(run, "Question 3") && shows(run, "Submit Exam"));
        withText(run.getWindow().getDecorView(), "Submit Exam").performClick();
        // The confirmation is the latest dialog; only its positive button submits.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(shows(confirm, "Are you sure you want to submit this test?"));
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // marks 2 each, 0.5 off for a wrong answer, nothing for an unanswered one
        pump(() -> text(run, R.id.score) != null && "1.5/6".equals(text(run, R.id.score).getText().toString())
                && enrollment(PHYSICS).has("progress"));
        // Worked from the marking rule: the first answer is right for 2, the second wrong for
        // -0.5, the third empty for 0, giving 1.5 of 3 × 2 = 6.
        assertEquals("submitted", enrollment(PHYSICS).getAsJsonObject("progress").get("pp-exam").getAsString());
        // each question graded in the list: right, wrong, not answered
        assertEquals(R.color.correct_answer_color, resultColor(run, "Which quantity has a direction?"));
        assertEquals(R.color.incorrect_answer_color, resultColor(run, "What is the unit of acceleration?"));
        assertEquals(R.color.star_not_selected, resultColor(run, "What does a speedometer show?"));
        // A results row reopens its question for review; the unanswered one shows its explanation
        // under a Not Answered header.
        clickRow(run, "What does a speedometer show?");
        pump(() -> text(run, R.id.section_information_header).getText().toString().endsWith("   Not Answered"));
        assertTrue(shows(run, "It shows the speed at each instant."));
    }

    /** The colour resource of the result icon in the results row of this question. */
    int resultColor(android.app.Activity a, String question) {
        // Climbs from the question's text to its list row, as clickRow does.
        View row = withText(a.getWindow().getDecorView(), question);
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        int color = text(row, R.id.answer_result_icon).getCurrentTextColor();
        // The icon's text colour is matched against the three result colours in turn; 0 means none
        // matched.
        for (int id : new int[]{R.color.correct_answer_color, R.color.incorrect_answer_color, R.color.star_not_selected}) {
            if (app.getColor(id) == color) return id;
        }
        return 0;
    }

    @Test
    public void examPausedResumesWhereItStoppedThenTimesOut() throws Exception {
        LibraryCourseActivity course = installFree(PHYSICS);
        downloadFinalTest(course);
        LibraryCourseSectionRunningActivity run = openSection(course, "Mechanics exam");
        // Waits for the countdown, then lets 120 seconds of fake time pass on the main looper
        // before pausing.
        pump(() -> find(run.getWindow().getDecorView(), CountdownTimerTextView.class) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        // The pause button is found by its icon string resource.
        withText(run.getWindow().getDecorView(), app.getString(R.string.ic_pause)).performClick();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(shows(confirm, "Are you sure you want to pause this test?"));
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the pause saves the time used and closes the running screen.
        pump(run::isFinishing);
        // The local library item keeps the seconds used; 120 plus the pump rounds' fake time must
        // stay under 130.
        int elapsed = Integer.parseInt(WeltebexLibraryDatabaseHelper.getItem("pp-exam").getProperties().get("elapsed_time"));
        assertTrue("elapsed " + elapsed, elapsed >= 120 && elapsed < 130);
        // opened again, the countdown goes on from where it stopped
        LibraryCourseSectionRunningActivity again = openSection(course, "Mechanics exam");
        pump(() -> find(again.getWindow().getDecorView(), CountdownTimerTextView.class) != null
                && find(again.getWindow().getDecorView(), CountdownTimerTextView.class).getText().toString().startsWith("0:0"));
        String left = find(again.getWindow().getDecorView(), CountdownTimerTextView.class).getText().toString();
        // Ten minutes less the two used leaves 0:08:00, or 0:07:xx once the pump rounds have moved
        // the clock.
        assertTrue(left, left.startsWith("0:07:") || left.equals("0:08:00"));
        // when the time runs out the exam must be submitted
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        // Nine more minutes outlast the eight left, so the expiry dialog is up; confirming it
        // submits with nothing answered, scored 0/6.
        androidx.appcompat.app.AlertDialog expired = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(shows(expired, "Exam time has expired. Please submit your exam."));
        expired.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        pump(() -> text(again, R.id.score) != null && "0/6".equals(text(again, R.id.score).getText().toString()));
    }

    @Test
    public void examWithADurationNotInWholeMinutesRunsUntimedAndOpensAgainForReview() throws Exception {
        LibraryCourseActivity course = installFree(PHYSICS);
        downloadFinalTest(course);
        org.weltebex.library.models.LibraryItem exam = WeltebexLibraryDatabaseHelper.getItem("pp-exam");
        // The stored duration is changed to a value that is not a bare number of minutes, before
        // the section opens.
        exam.getProperties().put("duration", "10 min");
        WeltebexLibraryDatabaseHelper.updateItem(exam);
        LibraryCourseSectionRunningActivity run = openSection(course, "Mechanics exam");
        pump(() -> shows(run, "Which quantity has a direction?"));
        // No countdown view is shown for such a duration.
        assertEquals(null, find(run.getWindow().getDecorView(), CountdownTimerTextView.class));
        run.findViewById(R.id.current_item_bar).performClick();
        pump(() -> shows(run, "Submit Exam"));
        withText(run.getWindow().getDecorView(), "Submit Exam").performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        pump(() -> text(run, R.id.score) != null && "0/6".equals(text(run, R.id.score).getText().toString()));
        // Opened after submission, the exam shows its questions for review, the first one
        // unanswered.
        LibraryCourseSectionRunningActivity again = openSection(course, "Mechanics exam");
        pump(() -> text(again, R.id.section_information_header).getText().toString().endsWith("   Not Answered"));
    }

    @Test
    public void fetchedReadingListAndProgressPageFromTheirLinks() throws Exception {
        LibraryCourseActivity course = installFree(PHYSICS);
        downloadFinalTest(course);
        LibraryCourseSectionRunningActivity run = openSection(course, "Further reading");
        // The reading list is fetched from its link when the item opens.
        pump(() -> shows(run, "Motion in one dimension") && shows(run, "Vectors and scalars"));
        // saved with one row each: both are there after a reload
        running.pause().resume();
        pump(() -> shows(run, "Motion in one dimension") && shows(run, "Vectors and scalars"));
        // the next item's page is the server's HTML about this user's progress
        next(run);
        // The progress item renders server HTML in a WebView; Robolectric records the last
        // loadDataWithBaseURL call so its data can be read.
        pump(() -> find(run.getWindow().getDecorView(), android.webkit.WebView.class) != null
                && shadowOf(find(run.getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadDataWithBaseURL() != null);
        String page = shadowOf(find(run.getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadDataWithBaseURL().data;
        // Both sections were downloaded before this item opened, hence 2 of 2; nothing has been
        // completed yet.
        assertTrue(page, page.contains("<h3>Your progress in Physics Primer</h3><p>Sections downloaded: 2 of 2</p><p>Nothing done yet.</p>"));
    }

    @Test
    public void rateCourseFromItsMenu() throws Exception {
        LibraryCourseActivity course = installFree(PHYSICS);
        // Opens the course's overflow menu; Robolectric's popup is read back and its listener
        // called with the review item, as tapping it would.
        course.findViewById(R.id.productActionMenu).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.item_review));
        Intent next = shadowOf(course).getNextStartedActivity();
        LibraryCourseRating rating = Robolectric.buildActivity(LibraryCourseRating.class, next).setup().get();
        // Submitting without a rating keeps the screen up and shows the error.
        rating.findViewById(R.id.rating_submit).performClick();
        assertTrue(rating.findViewById(R.id.rating_error_msg).isShown());
        ((android.widget.RatingBar) rating.findViewById(R.id.library_course_ratingbar)).setRating(3);
        ((android.widget.EditText) rating.findViewById(R.id.review_text)).setText("Clear and short.");
        rating.findViewById(R.id.rating_submit).performClick();
        // A rated submit finishes the screen; the rating is posted only when the started services
        // are run.
        assertTrue(rating.isFinishing());
        AppHost.runStartedServices();
        JsonObject en = enrollment(PHYSICS);
        assertEquals(3, en.get("rating").getAsInt());
        assertEquals("Clear and short.", en.get("comment").getAsString());
        // the product's rating now counts it: (5 + 4 + 3) / 3 of 3 ratings
        JsonObject product = com.google.gson.JsonParser.parseString(org.weltebex.weltebex.WeltebexServiceHandler.execute(app,
                app.getString(R.string.LIBRARY_API_ENDPOINT) + "content/marketplace/item/301", 0, new java.util.HashMap<>()))
                .getAsJsonObject().getAsJsonObject("product");
        // The marketplace item, fetched straight from the endpoint, carries the recomputed average
        // and a count that includes this rating.
        assertEquals(4.0, product.get("Rating").getAsDouble(), 0.01);
        assertEquals(3, product.get("Ratings").getAsInt());
    }

    /** Adds a product for the signed-in user on the server, as an earlier session on another device would have. */
    void addedElsewhere(int productId) throws Exception {
        // The add endpoint takes a pay_method parameter, sent here as an empty value for a free
        // course.
        java.util.Map<String, String> params = new java.util.HashMap<>();
        params.put("pay_method", "");
        org.weltebex.weltebex.WeltebexServiceHandler.execute(app, app.getString(R.string.LIBRARY_API_ENDPOINT)
                + "content/mylibrary/" + productId + "/add", 1, params);
    }

    @Test
    public void libraryTabSavesEnrollmentsAndMyLibraryListsThem() throws Exception {
        // The server already holds an enrollment before the app has any local library.
        addedElsewhere(PHYSICS);
        // home opens on the feed, which fetches the user's courses; then the Library tab
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        screen = home;
        // The home screen's feed first fills the user's course list, which the library tab's page
        // reads.
        pump(() -> !org.weltebex.models.UserInfo.getInstance(app).getCourses().isEmpty());
        ((ViewGroup) home.findViewById(R.id.bottom_bar_item_container)).getChildAt(2).performClick();
        // the library tab fetched the user's library and saved it with its products
        pump(() -> WeltebexLibraryDatabaseHelper.getMyLibrary().size() == 1);
        // the LIBRARY page lists the user's courses for their materials
        pump(() -> shows(home, "Materials by course") && shows(home, "Mechanics"));
        // The first tab, LIBRARY, lists materials by course; the second lists the user's products.
        assertEquals("LIBRARY", ((com.google.android.material.tabs.TabLayout) home.findViewById(R.id.sliding_tabs)).getTabAt(0).getText());
        ((com.google.android.material.tabs.TabLayout) home.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        pump(() -> shows(home, "Physics Primer") && shows(home, "Weltebex Press"));
        // 4.5 is the product rating shown on its row.
        assertTrue(shows(home, "4.5"));

        // the row's menu: about opens the overview page
        View row = withText(home.getWindow().getDecorView(), "Physics Primer");
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        // The row's own menu, found under the row view so another row's menu is not opened.
        row.findViewById(R.id.productActionMenu).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The same popup's listener is called for about, help and delete without reopening it;
        // each call records its own started intent.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.item_about));
        Intent about = shadowOf(home).getNextStartedActivity();
        assertEquals("overview", about.getStringExtra("type"));
        assertTrue(about.getStringExtra("body").contains("Two sections"));
        // Built from the about intent, the page must hold a LibraryHtmlFragment to show the
        // overview body.
        org.weltebex.weltebex.CourseworkDetailActivity page = Robolectric.buildActivity(
                org.weltebex.weltebex.CourseworkDetailActivity.class, about).setup().get();
        AppHost.idle();
        assertTrue(page.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof LibraryHtmlFragment));
        // help
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.item_help));
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(NeedHelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("library", help.getStringExtra("helpCategory"));
        assertEquals("Physics Primer", help.getStringExtra("helpDetail"));
        // a row opens the course screen
        row.performClick();
        // Clicking the row opens the course by its product id.
        assertEquals(PHYSICS, shadowOf(home).getNextStartedActivity().getIntExtra("product_id", 0));
        // remove from device: gone from the list and the device, still on the server
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.item_delete));
        // Delete removes the product from the list and from the local library only; the enrollment
        // stays on the server.
        pump(() -> !shows(home, "Physics Primer"));
        assertEquals(0, WeltebexLibraryDatabaseHelper.getMyLibrary().size());
        assertTrue(enrollment(PHYSICS) != null);
        // start exploring goes back to the first page
        home.findViewById(R.id.start_exploring).performClick();
        // The empty library offers a start exploring button, which selects tab 0.
        assertEquals(0, ((com.google.android.material.tabs.TabLayout) home.findViewById(R.id.sliding_tabs)).getSelectedTabPosition());
    }

    @Test
    public void courseDetailsFromSharedLinkShowUnenrolledView() throws Exception {
        // The shared link must resolve through the manifest's intent filter to the course screen;
        // the class is then set so Robolectric can build it.
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://www.coursely.example/library/course?product_id=301"));
        assertEquals(LibraryCourseActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        link.setClassName(app, LibraryCourseActivity.class.getName());
        LibraryCourseActivity course = Robolectric.buildActivity(LibraryCourseActivity.class, link).setup().get();
        screen = course;
        // FREE marks the view of a course the user has not added.
        pump(() -> shows(course, "FREE"));
        assertTrue(shows(course, "Physics Primer"));
        assertTrue(shows(course, "Motion made simple: velocity, units and a short exam, with practice questions after each idea."));
        assertEquals("4.5", text(course, R.id.course_header_rating).getText().toString());
        // The header rating and review count come from the product details, and one preview image
        // is laid out.
        assertEquals("2", text(course, R.id.number_of_reviews).getText().toString());
        assertTrue(shows(course, "Jane Doe"));
        assertEquals(1, ((ViewGroup) course.findViewById(R.id.preview_images)).getChildCount());
        course.findViewById(R.id.lc_read_more).performClick();
        Intent overview = shadowOf(course).getNextStartedActivity();
        assertEquals("overview", overview.getStringExtra("type"));
        // Up from a link goes to the library tab
        for (int i = 0; i < ((ViewGroup) course.findViewById(R.id.toolbar)).getChildCount(); i++) {
            View v = ((ViewGroup) course.findViewById(R.id.toolbar)).getChildAt(i);
            if (v instanceof android.widget.ImageButton) v.performClick();
        }
        Intent up = shadowOf(course).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertEquals("library", up.getStringExtra("tab"));
        assertTrue(course.isFinishing());
        // turned: the screen is built again, its details with it
        org.robolectric.android.controller.ActivityController<LibraryCourseActivity> turned =
                Robolectric.buildActivity(LibraryCourseActivity.class, link).setup();
        // A second screen from the same link is recreated as a rotation would; the new activity
        // must load its details again.
        pump(() -> shows(turned.get(), "FREE"));
        // screen is set to the recreated activity so a timed-out wait dumps the new screen.
        screen = turned.recreate().get();
        pump(() -> shows(turned.get(), "Motion made simple: velocity, units and a short exam, with practice questions after each idea."));
    }

    @Test
    public void paidCourseStaysLockedWhenPayingAtCollege() throws Exception {
        // Product 302 is a paid course whose price ends in 499.
        LibraryCourseActivity course = openCourse(302);
        String price = text(course, R.id.course_price).getText().toString();
        assertTrue(price, price.endsWith(" 499"));
        text(course, R.id.course_price).performClick();
        // Tapping the price opens the payment dialog with its two choices.
        android.app.Dialog pay = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(shows(pay, "PayTM") && shows(pay, "Pay at college"));
        pay.findViewById(R.id.pay_at_college).performClick();
        // Choosing to pay at college first shows a warning section; its button then confirms.
        assertTrue(pay.findViewById(R.id.pay_at_college_warning_section).isShown());
        pay.findViewById(R.id.pay_at_college_button).performClick();
        // Once the server records a pending enrollment, the price button reads Purchase in
        // Progress and is disabled.
        pump(() -> "Purchase in Progress".equals(text(course, R.id.course_price).getText().toString()));
        assertTrue(shows(org.robolectric.shadows.ShadowDialog.getLatestDialog(), "Thank You!"));
        assertTrue(!text(course, R.id.course_price).isEnabled());
        JsonObject en = enrollment(302);
        assertEquals("InProgress", en.get("Status").getAsString());
        assertEquals("pay_at_college", en.get("PaymentMethod").getAsString());
        // opened again: the pending state is refreshed, and no section is handed out
        LibraryCourseActivity again = openCourse(302);
        // Reopened, the screen refreshes the pending state; no sections are listed or stored
        // locally.
        pump(() -> "Purchase in Progress".equals(text(again, R.id.course_price).getText().toString()));
        assertTrue(!shows(again, "SECTIONS"));
        assertEquals(0, WeltebexLibraryDatabaseHelper.getMilestones(302).size());
        // the pack itself is refused
        String answer = org.weltebex.weltebex.WeltebexServiceHandler.execute(app, app.getString(R.string.LIBRARY_API_ENDPOINT)
                + "content/mylibrary/" + en.get("ID").getAsInt() + "/parts/403/packs/504/download", WeltebexServiceHandler.GET, new java.util.HashMap<>());
        // Asking the server directly for a pack of this enrollment is refused while payment is
        // pending.
        assertTrue(answer, answer.contains("not paid"));
    }

    @Test
    public void paidCourseWithPayTmWaitsWithNoPaymentStep() throws Exception {
        LibraryCourseActivity course = openCourse(302);
        text(course, R.id.course_price).performClick();
        android.app.Dialog pay = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The online choice shows the account email to verify before continuing.
        pay.findViewById(R.id.paytm).performClick();
        assertEquals("student@weltebex.test", text(pay.findViewById(R.id.verify_details_section), R.id.usr_email).getText().toString());
        pay.findViewById(R.id.continue_to_paytm).performClick();
        // Continuing creates a pending enrollment with this payment method on the server.
        pump(() -> enrollment(302) != null);
        assertEquals("InProgress", enrollment(302).get("Status").getAsString());
        assertEquals("paytm", enrollment(302).get("PaymentMethod").getAsString());
        // no payment SDK: the screen waits, and nothing unlocks
        assertTrue(course.findViewById(R.id.productLoading).isShown());
        assertTrue(!text(course, R.id.course_price).isShown());
        assertEquals(0, WeltebexLibraryDatabaseHelper.getMilestones(302).size());
    }

    @Test
    public void searchQueryIsSavedAndSuggestedAgain() throws Exception {
        org.robolectric.android.controller.ActivityController<HomeActivity> controller = Robolectric.buildActivity(
                HomeActivity.class, new Intent(app, HomeActivity.class).putExtra("tab", "library")).setup();
        // Started on the library tab, the home screen shows its search field.
        assertTrue(controller.get().findViewById(R.id.id_search).isShown());
        // Android hands a query submitted on the search view to the searchable activity (the
        // manifest's HomeActivity); Robolectric's SearchManager has no searchable info, so the
        // host delivers that intent itself.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).setClassName(app, HomeActivity.class.getName())
                .putExtra(android.app.SearchManager.QUERY, "velocity"));
        // The suggestions provider's query path under its authority.
        android.net.Uri suggestions = android.net.Uri.parse("content://" + WeltebexSuggestionsProvider.AUTHORITY + "/search_suggest_query");
        pump(() -> {
            // The selection carries the typed prefix as its argument. The cursor is closed on each
            // poll, and a null cursor counts as not yet ready.
            try (android.database.Cursor c = app.getContentResolver().query(suggestions, null, " ?", new String[]{"vel"}, null)) {
                return c != null && c.moveToFirst() && "velocity".equals(c.getString(c.getColumnIndexOrThrow("suggest_text_1")));
            }
        });
    }

    // ---- jobs ----

    @Test
    public void addFreeCourseInstallsFirstSection() throws Exception {
        // Adding the free course lists all three sections, but only the first is installed.
        LibraryCourseActivity enrolled = installFree(PHYSICS);
        assertTrue(shows(enrolled, "Basics"));
        assertTrue(shows(enrolled, "Practice"));
        assertTrue(shows(enrolled, "Final test"));
        JsonObject en = enrollment(PHYSICS);
        // The enrollment reads Downloaded, and only pack 501, the first section's, is recorded.
        assertEquals("Downloaded", en.get("Status").getAsString());
        assertEquals("[501]", en.get("downloaded_packs").toString());
    }
}
