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
import org.weltebex.weltebex.LibraryCourseActivity;
import org.weltebex.weltebex.R;

/** The library's jobs through the app's screens, against the API replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class LibraryJobsTest {

    static final int PHYSICS = 301;

    ApiServer server;
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        AppHost.signIn("student@weltebex.test", "Study#2024");
        // the device's free space, as a phone would report it
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 90000, 90000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---- host ----

    /** Runs started services and lets the main looper's clock run until the condition holds. */
    static void pump(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            AppHost.runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    static TextView text(View root, int id) {
        return root.findViewById(id);
    }

    /** The first view under root showing exactly this text. */
    static View withText(View root, String text) {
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

    JsonObject enrollment(long productId) {
        for (JsonElement e : server.state.list("library_enrollments")) {
            JsonObject en = e.getAsJsonObject();
            if (en.get("ProductId").getAsLong() == productId && en.get("user_id").getAsLong() == 102) return en;
        }
        return null;
    }

    /** The course screen as a library row opens it. */
    LibraryCourseActivity openCourse(int productId) throws Exception {
        Intent intent = new Intent(app, LibraryCourseActivity.class).putExtra("product_id", productId);
        LibraryCourseActivity course = Robolectric.buildActivity(LibraryCourseActivity.class, intent).setup().get();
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
        assertEquals("FREE", text(course, R.id.course_price).getText().toString());
        text(course, R.id.course_price).performClick();
        pump(course::isFinishing);
        Intent restart = shadowOf(course).getNextStartedActivity();
        LibraryCourseActivity enrolled = Robolectric.buildActivity(LibraryCourseActivity.class, restart).setup().get();
        pump(() -> shows(enrolled, "SECTIONS") && shows(enrolled, "Motion"));
        return enrolled;
    }

    // ---- jobs ----

    @Test
    public void addFreeCourseInstallsFirstSection() throws Exception {
        LibraryCourseActivity enrolled = installFree(PHYSICS);
        assertTrue(shows(enrolled, "Basics"));
        assertTrue(shows(enrolled, "Practice"));
        assertTrue(shows(enrolled, "Final test"));
        JsonObject en = enrollment(PHYSICS);
        assertEquals("Downloaded", en.get("Status").getAsString());
        assertEquals("[501]", en.get("downloaded_packs").toString());
    }
}
