/*
 * Robolectric tests drive the app's materials screens against a local ApiServer stub: the course's
 * MATERIALS tab with its group boxes, a single material's detail screen, one group's list, file
 * and image downloads, posting a document or a link, and a video link playing in the feed. Each
 * test gets a new server from start and stops it in stop. Each test signs in through AppHost,
 * builds an activity with the extras its real caller passes, then pumps started services and the
 * main looper until the expected state shows. Shared helpers find visible text in view trees,
 * climb to list rows, and drive popup and options menus.
 */
package org.weltebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.download.WeltebexDownloadManager;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import org.weltebex.fragments.FeedFragment;
import org.weltebex.fragments.MaterialDetailFragment;
import org.weltebex.fragments.MaterialFragment;
import org.weltebex.fragments.WeltebexYoutubeFragment;
import org.weltebex.models.UserInfo;
import org.weltebex.stubs.server.ApiServer;
import org.weltebex.stubs.server.MaterialsApi;
import org.weltebex.weltebex.AddMaterialActivity;
import org.weltebex.weltebex.CourseActivity;
import org.weltebex.weltebex.CourseworkDetailActivity;
import org.weltebex.weltebex.HomeActivity;
import org.weltebex.weltebex.MaterialActivity;
import org.weltebex.weltebex.R;
import org.weltebex.weltebex.ShowTopicsActivity;

/** Materials: the MATERIALS tab, one material, one group's list. */
@RunWith(RobolectricTestRunner.class)
public class MaterialsJobsTest {

    /**
     * Accounts passed to AppHost.signIn; the teacher posts and opens a group's list, while the
     * student's view leaves out materials hidden from students.
     */
    static final String TEACHER = "teacher@weltebex.test";
    static final String STUDENT = "student@weltebex.test";

    /**
     * Replaced before every test; tests read server.state to compare uploaded or downloaded bytes
     * and the fields of posted materials.
     */
    ApiServer server;

    @Before
    public void start() throws Exception {
        server = startOnDevice();
    }

    /** A fresh server and fresh local broadcasts on a device with an id, which the app sends with every call. */
    static ApiServer startOnDevice() throws Exception {
        // The server comes up before the broadcast reset and the device id, so every screen the
        // test builds later sees all three.
        ApiServer server = AppHost.startServer();
        // Done before any screen is built, so a materialGroupUpdate sent in this test reaches only
        // this test's receivers.
        freshLocalBroadcasts();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "b6-device");
        return server;
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void materialsTabListsTheCoursesMaterialsAndAGroupBoxEach() throws Exception {
        AppHost.signIn(STUDENT, "Study#2024");
        CourseActivity course = openCourse(201, "MATERIALS");
        View tab = materialsTab(course);
        // Waits until the list holds four materials; the answers file is not among them for a
        // student.
        AppHost.await(() -> count(tab, R.id.course_material_list) == 4);
        assertNotNull(withText(tab, "Kinematics worksheet.pdf"));
        assertNull("hidden from students", withText(tab, "Answers to problem set 1.pdf"));
        ViewGroup groups = tab.findViewById(R.id.material_groups);
        // Two group boxes must exist before the double update below, so the count afterwards shows
        // whether boxes were added twice.
        AppHost.await(() -> groups.getChildCount() == 2);
        // Two group updates in a row: the second load's clear runs before the first load's boxes come.
        LocalBroadcastManager.getInstance(course).sendBroadcastSync(new Intent("materialGroupUpdate"));
        LocalBroadcastManager.getInstance(course).sendBroadcastSync(new Intent("materialGroupUpdate"));
        // Three rounds of real sleep plus idle give both group loads time to finish and post their
        // boxes to the main thread.
        for (int step = 0; step < 3; step++) {
            Thread.sleep(400);
            AppHost.idle();
        }
        // Still two: the boxes from both loads did not pile up to four.
        assertEquals(2, groups.getChildCount());
        // The group box is the parent of its title text; its nested list is counted next.
        View kinematics = withText(groups, "Kinematics").getParent() instanceof View
                ? (View) withText(groups, "Kinematics").getParent() : null;
        assertEquals(2, count(kinematics, R.id.group_materials));
        assertNotNull(withText(kinematics, "Free fall diagram.png"));
    }

    @Test
    public void aMaterialOpenedFromTheFeedIsFetchedAndShown() throws Exception {
        AppHost.signIn(STUDENT, "Study#2024");
        // As FeedAdapter opens a material row: no body, nothing stored yet.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseworkDetailActivity.class)
                .putExtra("type", "material").putExtra("id", "303").putExtra("courseId", 201)
                .putExtra("materialType", "url").putExtra("title", "Lecture notes: Newton's laws")
                .putExtra("relatedType", "course");
        // Built with only the extras a feed row supplies, so the screen must fetch the material
        // itself.
        CourseworkDetailActivity detail = Robolectric.buildActivity(CourseworkDetailActivity.class, intent).setup().get();
        // Runs the service the detail screen started, which fetches material 303 from the server.
        AppHost.runStartedServices();
        WebView web = detail.findViewById(R.id.material_web_view);
        // A link material ends with the web view loading its URL rather than loaded data.
        AppHost.await(() -> "https://en.wikipedia.org/wiki/Newton%27s_laws_of_motion".equals(shadowOf(web).getLastLoadedUrl()));
        // The fetched material is also stored locally.
        assertNotNull(WeltebexDatabaseHelper.getMaterial("303"));
    }

    @Test
    public void aTappedRowOpensItsMaterial() throws Exception {
        AppHost.signIn(STUDENT, "Study#2024");
        CourseActivity course = openCourse(201, "MATERIALS");
        View tab = materialsTab(course);
        AppHost.await(() -> withText(tab, "Course outline") != null);
        // Clicks the whole row, which holds the click handler, not just its title text.
        row(withText(tab, "Course outline")).performClick();
        // The tap starts an intent naming the material by type and id; the same intent then builds
        // the detail screen.
        Intent next = shadowOf(course).getNextStartedActivity();
        assertEquals("material", next.getStringExtra("type"));
        assertEquals("312", next.getStringExtra("id"));
        CourseworkDetailActivity detail = Robolectric.buildActivity(CourseworkDetailActivity.class, next).setup().get();
        AppHost.runStartedServices();
        WebView web = detail.findViewById(R.id.material_web_view);
        // This material has a body, so the web view gets it through loadData instead of a URL.
        AppHost.await(() -> shadowOf(web).getLastLoadData() != null);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("Kinematics, then dynamics."));
        // The detail screen hosts its content in the fragment tagged course_detail.
        assertTrue(((MaterialDetailFragment) detail.getSupportFragmentManager().findFragmentByTag("course_detail")).isAdded());
    }

    @Test
    public void aGroupsListShowsThatGroupsMaterials() throws Exception {
        AppHost.signIn(TEACHER, "Teach#2024");
        // Courses are cached first, as the group list runs with a course already known.
        cacheCourses();
        // The extras MaterialGroupFragment gives it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MaterialActivity.class)
                .putExtra("group_id", 301).putExtra("group_name", "Kinematics").putExtra("course_id", 201);
        MaterialActivity list = Robolectric.buildActivity(MaterialActivity.class, intent).setup().get();
        AppHost.runStartedServices();
        ListView view = list.findViewById(R.id.material_list);
        // The adapter is set once the group's materials load; Kinematics has two.
        AppHost.await(() -> view.getAdapter() != null && view.getAdapter().getCount() == 2);
        // The action bar title comes from the group_name extra.
        assertEquals("Kinematics", list.getSupportActionBar().getTitle());
        // A null view is enough here: position 0 picks the first material and starts its detail
        // screen.
        view.performItemClick(null, 0, 0);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(CourseworkDetailActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aFileMaterialDownloadsOpensAndIsDeletedFromItsRow() throws Exception {
        AppHost.signIn(TEACHER, "Teach#2024");
        // Storage permissions and a mounted external state let the download write to the shared
        // documents folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CourseActivity course = openCourse(201, "MATERIALS");
        View tab = materialsTab(course);
        AppHost.await(() -> withText(tab, "Kinematics worksheet.pdf") != null);
        View row = row(withText(tab, "Kinematics worksheet.pdf"));
        // On a row not yet downloaded, the actions button starts the download instead of opening a
        // menu.
        row.findViewById(R.id.material_actions).performClick();
        // The toast with the file name marks the download's end; awaitDownloads keeps services and
        // delayed callbacks running until then.
        awaitDownloads(() -> "Kinematics worksheet.pdf Downloaded".equals(ShadowToast.getTextOfLatestToast()));
        File file = new File(WeltebexDownloadManager.getDocumentsStorageDir("weltebex"), "Kinematics worksheet.pdf");
        // The saved file must match, byte for byte, what the server holds under that key.
        assertArrayEquals(server.state.file("MzEw"), Files.readAllBytes(file.toPath()));
        View shown = row(withText(tab, "Kinematics worksheet.pdf"));
        // The row's icon switches to the downloaded icon.
        assertEquals(course.getString(R.string.ic_circledown), ((TextView) shown.findViewById(R.id.material_action_icon)).getText().toString());
        View inGroup = row(withText(tab.findViewById(R.id.material_groups), "Kinematics worksheet.pdf"));
        // The copy of the same material inside its group box switches too; searching within
        // material_groups skips the tab's main list, which comes first.
        assertEquals(course.getString(R.string.ic_circledown), ((TextView) inGroup.findViewById(R.id.material_action_icon)).getText().toString());

        // open: a viewer app gets the file
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf");
        // A resolvable viewer activity is registered for the PDF's view intent.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.viewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(course.getPackageManager()).addResolveInfoForIntent(view, viewer);
        // On a downloaded row the actions button opens a popup; here its view item is chosen.
        actions(shown, R.id.item_view_downloaded);
        Intent chooser = shadowOf(course).getNextStartedActivity();
        // The app starts a chooser, and the view intent it wraps must point at the downloaded
        // file.
        Intent opened = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(file), opened.getData());

        // delete
        actions(shown, R.id.item_delete_downloaded);
        // Deleting is done once the file is gone and the row shows the cloud download icon again.
        AppHost.await(() -> !file.exists() && course.getString(R.string.ic_clouddownload).equals(((TextView)
                row(withText(tab, "Kinematics worksheet.pdf")).findViewById(R.id.material_action_icon)).getText().toString()));
        // The stored material no longer keeps a download location.
        assertNull(WeltebexDatabaseHelper.getMaterial("310").getDownloadUri());
    }

    @Test
    public void aPostedDocumentIsUploadedPublishedAndListedForStudents() throws Exception {
        AppHost.signIn(TEACHER, "Teach#2024");
        cacheCourses();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        byte[] bytes = "%PDF-1.4 notes on momentum".getBytes("UTF-8");
        // PickedFiles.pick returns a content Uri for these bytes, as a document picker would.
        Uri picked = PickedFiles.pick("Momentum notes.pdf", bytes);
        // A provider's stream (a pipe) reports nothing available before it is read.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(bytes) { @Override public int available() { return 0; } });
        // The feed's add sheet opens the topic picker with the course of the tapped material row.
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), ShowTopicsActivity.class)
                .putExtra("courseId", "201").putExtra("IsFromPostToCourse", false);
        ShowTopicsActivity topics = Robolectric.buildActivity(ShowTopicsActivity.class, pick).setup().get();
        Spinner modules = topics.findViewById(R.id.module_spinner);
        // Waits for the course's three modules to load into the spinner.
        AppHost.await(() -> modules.getAdapter() != null && modules.getAdapter().getCount() == 3);
        // Selecting without animation; module index 2 is the one whose group id is checked below.
        modules.setSelection(2, false);
        AppHost.idle();
        Spinner topic = topics.findViewById(R.id.topic_spinner);
        // Topic index 1 of that module; its id also lands on the posted material.
        topic.setSelection(1, false);
        AppHost.idle();
        // Continue starts AddMaterialActivity with the chosen course, group and topic as extras,
        // reused for every add screen below.
        topics.findViewById(R.id.continue_btn).performClick();
        Intent intent = shadowOf(topics).getNextStartedActivity();
        AddMaterialActivity add = Robolectric.buildActivity(AddMaterialActivity.class, intent).setup().get();
        add.findViewById(R.id.item_upload_doc).performClick();
        Intent chooser = shadowOf(add).getNextStartedActivityForResult().intent;
        // Hands the picked Uri back as the chooser's result, which attaches the document.
        shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(View.VISIBLE, add.findViewById(R.id.attachment_layout).getVisibility());
        ((CheckBox) add.findViewById(R.id.publish_CB)).setChecked(true);
        add.findViewById(R.id.post_button).performClick();
        // A successful post finishes the screen and returns to HomeActivity.
        AppHost.await(add::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());

        JsonObject m = server.state.byField("materials", "title", "Momentum notes.pdf");
        // For an uploaded document the server record's body holds the MIME type.
        assertEquals("application/pdf", m.get("body").getAsString());
        assertTrue(m.get("visible").getAsBoolean());
        // Group 302 and topic 403 follow from the spinner choices above.
        assertEquals(302, m.get("group_id").getAsInt());
        assertEquals(403, m.get("topic_id").getAsInt());
        // The stored file, found by the material's id, equals the picked bytes.
        assertArrayEquals(bytes, server.state.file(MaterialsApi.fileKey(m.get("id").getAsString())));

        // As a student the new material shows in the tab, since it was published.
        AppHost.signIn(STUDENT, "Study#2024");
        View tab = materialsTab(openCourse(201, "MATERIALS"));
        AppHost.await(() -> withText(tab, "Momentum notes.pdf") != null);

        // The server goes away once the materials are created: neither a hidden document whose
        // upload fails nor a link whose publishing fails is reported as posted.
        AppHost.signIn(TEACHER, "Teach#2024");
        // No publish box is ticked, so this document is posted hidden.
        AddMaterialActivity hidden = Robolectric.buildActivity(AddMaterialActivity.class, intent).setup().get();
        hidden.findViewById(R.id.item_upload_doc).performClick();
        shadowOf(hidden).receiveResult(shadowOf(hidden).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        AddMaterialActivity link = Robolectric.buildActivity(AddMaterialActivity.class, intent).setup().get();
        link.findViewById(R.id.item_url).performClick();
        ((TextView) link.findViewById(R.id.title_ET)).setText("Momentum quiz");
        ((TextView) link.findViewById(R.id.url_ET)).setText("https://example.org/momentum-quiz");
        ((CheckBox) link.findViewById(R.id.publish_CB)).setChecked(true);
        // Async tasks now queue on a paused executor, so the test chooses when each background
        // step runs.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        hidden.findViewById(R.id.post_button).performClick();
        link.findViewById(R.id.post_button).performClick();
        // Runs the queued creation calls while the server is still up.
        background.runAll();
        // With the server gone, the follow-up upload and publish steps queued by the first round
        // fail.
        server.stop();
        AppHost.idle();
        background.runAll();
        AppHost.idle();
        // Neither screen finishes, and the error toast is shown instead.
        assertFalse(hidden.isFinishing() || link.isFinishing());
        assertEquals(hidden.getString(R.string.system_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aYouTubeLinkInTheFeedPlaysInItsRow() throws Exception {
        JsonObject item = new JsonObject();
        item.addProperty("id", "330");
        item.addProperty("type", "material");
        item.addProperty("course_id", 201);
        item.addProperty("author_id", 101);
        // Feed times use this UTC pattern; the item is dated a minute ago.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        item.addProperty("time", utc.format(new Date(System.currentTimeMillis() - 60000)));
        item.addProperty("title", "Video: projectile motion");
        item.addProperty("mtype", "url");
        item.addProperty("file_type", "text/html");
        // A video link; the part after v= becomes the player's video id and fragment tag.
        item.addProperty("href", "https://www.youtube.com/watch?v=Kx3nPz7Qd0A");
        // Added to the server's feed before sign-in, so the first feed load includes it.
        server.state.list("feed_items").add(item);
        AppHost.signIn(STUDENT, "Study#2024");
        // Clearing the stored last-update time before HomeActivity starts means the feed is loaded
        // without one.
        UserInfo.getInstance(RuntimeEnvironment.getApplication()).setFeedLastUpdated(null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppHost.runStartedServices();
        RecyclerView rows = home.findViewById(R.id.list_feed);
        AppHost.await(() -> withText(rows, "Video: projectile motion") != null);
        // Tapping the preview area, not the row, starts the inline player.
        row(withText(rows, "Video: projectile motion")).findViewById(R.id.feed_preview).performClick();
        AppHost.idle();
        Fragment feed = home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FeedFragment).findFirst().get();
        // The video fragment is a child of FeedFragment, and its player is tagged with the video
        // id.
        WeltebexYoutubeFragment video = (WeltebexYoutubeFragment) feed.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof WeltebexYoutubeFragment).findFirst().get();
        YouTubePlayerSupportFragment player = (YouTubePlayerSupportFragment)
                video.getChildFragmentManager().findFragmentByTag("Kx3nPz7Qd0A");
        assertEquals("Kx3nPz7Qd0A", player.getPlayer().getVideoId());
        // The player both has the link's video id and is playing.
        assertTrue(player.getPlayer().isPlaying());
    }

    @Test
    public void anImageDownloadsFromItsDetailMenuWithAThumbnailAndIsDeleted() throws Exception {
        AppHost.signIn(STUDENT, "Study#2024");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CourseActivity course = openCourse(201, "MATERIALS");
        View tab = materialsTab(course);
        AppHost.await(() -> withText(tab, "Free fall diagram.png") != null);
        // Tapping the image row starts its detail screen; the started intent builds it.
        row(withText(tab, "Free fall diagram.png")).performClick();
        CourseworkDetailActivity detail = Robolectric.buildActivity(CourseworkDetailActivity.class,
                shadowOf(course).getNextStartedActivity()).setup().get();
        AppHost.runStartedServices();
        MaterialDetailFragment shown = (MaterialDetailFragment) detail.getSupportFragmentManager().findFragmentByTag("course_detail");
        // An image material shows in the image view, and its menu offers download before anything
        // is saved.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.material_image).getVisibility());
        assertTrue(menu(detail, shown).findItem(R.id.download).isVisible());

        // The options menu item starts the download; awaitDownloads waits for its toast.
        shadowOf(detail).clickMenuItem(R.id.download);
        awaitDownloads(() -> "Free fall diagram.png Downloaded".equals(ShadowToast.getTextOfLatestToast()));
        // Images are saved under the images folder, not the documents folder used for files.
        File file = new File(WeltebexDownloadManager.getImagesStorageDir("weltebex"), "Free fall diagram.png");
        assertArrayEquals(server.state.file("MzEx"), Files.readAllBytes(file.toPath()));
        // A thumbnail is written beside the image under the same name with a .thumb suffix.
        assertTrue(new File(file.getPath() + ".thumb").exists());
        // Rebuilt after the download: download is hidden and delete is shown.
        Menu menu = menu(detail, shown);
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.delete).isVisible());

        shadowOf(detail).clickMenuItem(R.id.delete);
        // Deleting from the detail menu closes the screen and removes the file.
        AppHost.await(detail::isFinishing);
        assertFalse(file.exists());
    }

    // ---- helpers ----

    /**
     * Local broadcasts start with no receivers, as in a new process: LocalBroadcastManager is a
     * static that outlives earlier tests, whose screens were never destroyed.
     */
    static void freshLocalBroadcasts() throws Exception {
        // Clearing the private static mInstance makes the next getInstance build a new manager
        // with no receivers.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** CourseActivity as CourseListAdapter starts it, once the course list is cached. */
    static CourseActivity openCourse(int id, String tab) throws Exception {
        // The course type extra is read from the cached course list, so courses must be cached
        // before the intent is made.
        cacheCourses();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseActivity.class)
                .putExtra("course_id", id).putExtra("tab", tab).putExtra("course_type",
                        UserInfo.getInstance(RuntimeEnvironment.getApplication()).getCourses().get(id).getCourseType());
        CourseActivity course = Robolectric.buildActivity(CourseActivity.class, intent).setup().get();
        // Idling lets the activity start its services; the second pass runs services queued while
        // the first pass ran.
        AppHost.idle();
        AppHost.runStartedServices();
        AppHost.runStartedServices();
        return course;
    }

    /** Runs CoursesUpdater as the courses tab starts it. */
    static void cacheCourses() throws Exception {
        android.content.Context c = RuntimeEnvironment.getApplication();
        // Started directly, then run by AppHost so the courses land in UserInfo before the test
        // goes on.
        c.startService(new Intent(c, org.weltebex.services.CoursesUpdater.class));
        AppHost.runStartedServices();
    }

    static View materialsTab(Activity course) {
        ViewPager pager = course.findViewById(R.id.view_pager);
        // Page 1 of the course pager is the materials tab; instantiateItem returns that page's
        // fragment.
        Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
        assertTrue(f instanceof MaterialFragment);
        return f.getView();
    }

    /**
     * Returns 0 while the list has no adapter, so await can poll it before the first load ends.
     */
    static int count(View root, int listId) {
        RecyclerView list = root.findViewById(listId);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Picks an item of a downloaded row's actions menu. */
    static void actions(View row, int item) {
        // Works only on a downloaded row, where the button opens a popup rather than starting a
        // download.
        row.findViewById(R.id.material_actions).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the item found by id, as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        // Lets whatever the chosen item posts to the main thread run.
        AppHost.idle();
    }

    /** The detail screen's options as the fragment sets them now. */
    static Menu menu(Activity activity, Fragment fragment) {
        // A PopupMenu with no anchor supplies an empty menu to fill.
        Menu menu = new PopupMenu(activity, null).getMenu();
        // Calling onCreateOptionsMenu again shows the items as the fragment's current state sets
        // them, e.g. download hidden after saving.
        fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
        return menu;
    }

    /** Runs what FileDownloader starts and lets its delayed callbacks through until done. */
    static void awaitDownloads(BooleanSupplier done) throws Exception {
        // Gives downloads fifteen seconds of real time; the timeout message carries the latest
        // toast.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out " + ShadowToast.getTextOfLatestToast());
            AppHost.runStartedServices();
            // Advancing the main looper by 200 ms releases callbacks the downloader posted with a
            // delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // A short real sleep lets background threads progress between rounds.
            Thread.sleep(20);
        }
    }

    /** The first TextView under root showing exactly this text, or null. */
    static View withText(View root, String text) {
        // Only a visible TextView matches, so texts of hidden views are skipped.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())
                && root.getVisibility() == View.VISIBLE) return root;
        // Depth first in child order: when a title shows both in the main list and in a group box,
        // the one met first wins, which is why a group's copy is searched from material_groups.
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = withText(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The list row holding this view. */
    static View row(View v) {
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }
}
