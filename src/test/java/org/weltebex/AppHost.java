package org.weltebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.weltebex.models.UserInfo;
import org.weltebex.stubs.server.ApiServer;
import org.weltebex.weltebex.WeltebexServiceHandler;

/**
 * What Android and the network do around the app in a test: the API replacement on the port the
 * endpoint strings name, the services the app starts, and the main looper.
 */
public final class AppHost {

    public static final int PORT = 8765;

    private AppHost() {
    }

    /**
     * A fresh server with the shipped data; stop it after the test. Background work that earlier
     * tests' screens left running finishes first, so it reaches neither this server nor this test.
     */
    public static ApiServer startServer() throws Exception {
        java.util.concurrent.ThreadPoolExecutor pool =
                (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0; quiet < 5; Thread.sleep(20)) {
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
        }
        // other test runs on this machine use the same port: wait for it to be free
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(100)) {
            try {
                return ApiServer.start(PORT);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    /** Signs in as the data file's user through the server's login, as LoginFragment stores it. */
    public static void signIn(String email, String password) throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        UserInfo.getInstance(context).reset(context);
        java.util.Map<String, String> params = new java.util.HashMap<>();
        params.put("username", email);
        params.put("password", password);
        String body = org.weltebex.weltebex.WeltebexServiceHandler.execute(context,
                context.getString(org.weltebex.weltebex.R.string.API_ENDPOINT) + "login", WeltebexServiceHandler.POST, params);
        UserInfo.getInstance(context).save(context, new JSONObject(body).getJSONObject("data"));
    }

    /** Runs each service the app has started, as Android would, then delivers what they posted. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent();
            } else {
                Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, 1);
            }
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background work posts back to it). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
