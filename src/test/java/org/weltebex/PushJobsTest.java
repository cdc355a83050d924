/*
 * Robolectric tests for the push messaging service and the profile refresh, against a stub API
 * server. A new device token is checked on both the server's user record and the local UserInfo. A
 * feed message is checked to add a userfeed row, send a local broadcast and post a notification; a
 * delete message removes that row, and a logout message clears the session and the server's
 * tokens. Two more tests start HomeActivity after sign-in: one checks that the token is registered
 * only on the first start, the other that department, program, year and section are copied from
 * the server.
 */
package org.weltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.weltebex.guest.GuestActivity;
import org.weltebex.models.UserInfo;
import org.weltebex.services.WeltebexFirebaseMessagingService;
import org.weltebex.stubs.server.ApiServer;
import org.weltebex.weltebex.HomeActivity;
import org.weltebex.weltebex.WeltebexApplication;

/** Push messages and the profile refresh, against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private ApiServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The feed payload used for both insert and delete; its content id and type are what feedRows
     * counts on.
     */
    private static final String POST = "{\"action\":\"new\",\"time\":\"2026-12-17T09:00:00Z\",\"course_id\":0,"
            + "\"content\":{\"type\":\"post\",\"id\":\"9001\",\"title\":\"Lab moves to Friday\"},"
            + "\"author\":{\"id\":\"101\",\"name\":\"Tara Mehta\",\"img_url\":\"u101\",\"type\":\"teacher\"}}";

    /**
     * Counts userfeed rows for parent 9001 of type post, so it reads 1 after the message is stored
     * and 0 after the delete.
     */
    private static long feedRows() {
        return DatabaseUtils.queryNumEntries(WeltebexApplication.dbHelper.getReadableDatabase(), "userfeed",
                "parentid = ? AND parenttype = ?", new String[] {"9001", "post"});
    }

    @Test
    public void pushRegistersTokenShowsFeedAndLogsOut() throws Exception {
        AppHost.signIn("student@weltebex.test", "Study#2024");
        WeltebexFirebaseMessagingService push = Robolectric.setupService(WeltebexFirebaseMessagingService.class);
        // Calls the token callback directly; the server is expected to store the token first in
        // user 102's gcm_tokens and locally in UserInfo.
        push.onNewToken("device-token-1");
        JsonObject sam = server.state.byId("users", 102);
        assertEquals("device-token-1", sam.getAsJsonArray("gcm_tokens").get(0).getAsString());
        assertEquals("device-token-1", UserInfo.getInstance(app).getFirebaseToken());

        List<Intent> updates = new ArrayList<>();
        // The receiver is registered before the message arrives, so the first feed broadcast is
        // captured in updates.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter(WeltebexFirebaseMessagingService.FEED_UDPATE_INTENT));
        // notify set to true asks for a notification in addition to storing the feed item.
        push.onMessageReceived(new RemoteMessage("/topics/global", Map.of("feed", POST, "notify", "true")));
        // Idling lets work posted to the main looper finish before the row count and notification
        // are read.
        AppHost.idle();
        assertEquals(1, feedRows());
        assertEquals(POST, updates.get(0).getBundleExtra("bundle").getString("feed"));
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
        assertEquals("Weltebex Update", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tara Mehta has posted a new message", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // The same payload with delete set removes the row it added earlier.
        push.onMessageReceived(new RemoteMessage("/topics/global", Map.of("feed", POST, "delete", "true")));
        assertEquals(0, feedRows());

        // A logout message starts GuestActivity from the application context, clears the stored
        // key, and empties the server's token list.
        push.onMessageReceived(new RemoteMessage("/topics/global", Map.of("logout", "true")));
        assertEquals(GuestActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertNull(UserInfo.getInstance(app).getApiKey());
        assertEquals(0, sam.getAsJsonArray("gcm_tokens").size());
    }

    @Test
    public void theFirstSignedInStartRegistersTheDevicesTokenOnce() throws Exception {
        AppHost.signIn("student@weltebex.test", "Study#2024");
        JsonObject sam = server.state.byId("users", 102);
        Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
        // The first signed-in start registers asynchronously, so the test waits for the local
        // registered flag.
        AppHost.await(() -> UserInfo.getInstance(app).isFirebaseRegistered());
        assertEquals(UserInfo.getInstance(app).getFirebaseToken(), sam.getAsJsonArray("gcm_tokens").get(0).getAsString());

        // Removing the token on the server makes any second registration visible as a new entry.
        sam.getAsJsonArray("gcm_tokens").remove(0);
        Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
        // The half-second sleep and idle give a background registration time to run before the
        // list is checked still empty.
        Thread.sleep(500);
        AppHost.idle();
        assertEquals(0, sam.getAsJsonArray("gcm_tokens").size());
    }

    @Test
    public void profileRefreshFillsDepartmentProgramYearAndSection() throws Exception {
        AppHost.signIn("newstudent@weltebex.test", "Setup#2024");
        JsonObject omar = server.state.byId("users", 104);
        // The fields are set on the server record of user 104 before HomeActivity starts, so the
        // refresh it runs reads them.
        omar.addProperty("department", "Chemistry");
        omar.addProperty("program", "B.Sc. Chemistry");
        omar.addProperty("year", "2026");
        omar.addProperty("section", "B");
        Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
        AppHost.runStartedServices();
        UserInfo user = UserInfo.getInstance(app);
        assertEquals("Chemistry", user.getDepartment());
        assertEquals("B.Sc. Chemistry", user.getProgram());
        assertEquals("2026", user.getYear());
        assertEquals("B", user.getSection());
    }
}
