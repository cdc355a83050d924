/*
 * Robolectric tests for the You tab in HomeActivity: the profile view and sign-out, changing
 * email, phone and password, uploading and deleting the profile photo, and sending help and
 * feedback, all against a stub API server. setUp signs in as a student, opens the You tab and
 * keeps its UserFragment, whose child fragments page looks up by class. Each dialog activity is
 * started from the intent the settings page recorded, and results are passed back to HomeActivity
 * by hand. Two tests hold AsyncTask work in a paused executor, remove the fragment, then run the
 * held work to check that it still reaches the server.
 */
package org.weltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.weltebex.AccountJobsTest.next;
import static org.weltebex.AccountJobsTest.start;
import static org.weltebex.AccountJobsTest.text;
import static org.weltebex.AccountJobsTest.type;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.weltebex.dialogs.ChangeEmailActivity;
import org.weltebex.dialogs.ChangePasswordActivity;
import org.weltebex.dialogs.ChangePhoneActivity;
import org.weltebex.dialogs.ChangeProfileImageActivity;
import org.weltebex.dialogs.NeedHelpActivity;
import org.weltebex.dialogs.SendFeedbackActivity;
import org.weltebex.fragments.HelpFragment;
import org.weltebex.fragments.UserFragment;
import org.weltebex.fragments.UserSettingsFragment;
import org.weltebex.fragments.YouFragment;
import org.weltebex.guest.GuestActivity;
import org.weltebex.models.UserInfo;
import org.weltebex.stubs.server.ApiServer;
import org.weltebex.stubs.server.State;
import org.weltebex.weltebex.HomeActivity;
import org.weltebex.weltebex.R;

/** The You tab, its settings and help, through HomeActivity, against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private ApiServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    private HomeActivity home;
    /**
     * The You tab's container fragment; its child fragments are the profile, settings and help
     * pages.
     */
    private UserFragment you;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        AppHost.signIn("student@weltebex.test", "Study#2024");
        // The login extra marks this start as coming right after sign-in.
        home = start(HomeActivity.class, new Intent(app, HomeActivity.class).putExtra("login", true));
        ((ViewGroup) home.findViewById(R.id.bottom_bar_item_container)).getChildAt(3).performClick();
        AppHost.idle();
        you = (UserFragment) home.getSupportFragmentManager().findFragmentById(R.id.user_content_container);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the view of the first child fragment of the given class; if none is attached, it
     * throws AssertionError so the test fails with the class named.
     */
    private View page(Class<? extends Fragment> cls) {
        for (Fragment f : you.getChildFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f.getView();
        }
        throw new AssertionError(cls + " not shown");
    }

    private static String shown(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A field of the signed-in student's record on the server. */
    private String stored(String field) {
        return State.str(server.state.byId("users", 102), field);
    }

    @Test
    public void youTabShowsProfileAndSignsOut() throws Exception {
        View youPage = page(YouFragment.class);
        assertEquals("Sam Rao", shown(youPage, R.id.usr_name));
        assertEquals("student@weltebex.test", shown(youPage, R.id.usr_email));
        android.widget.ImageView photo = youPage.findViewById(R.id.usr_image);
        // the stored picture (96 px) replaces the placeholder, scaled by the loader to a 100 px edge
        AppHost.await(() -> photo.getDrawable().getIntrinsicWidth() == 100);
        // Tapping the badge moves the pager to item 1, the settings page.
        youPage.findViewById(R.id.user_badge).performClick();
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) you.getView().findViewById(R.id.view_pager)).getCurrentItem());
        View settings = page(UserSettingsFragment.class);
        assertEquals("+91 98765 00102", shown(settings, R.id.usr_phone));
        assertEquals("Version 2.2.3", shown(settings, R.id.app_version));
        // Signing out starts GuestActivity and clears the stored key.
        settings.findViewById(R.id.signout_clickable).performClick();
        assertEquals(GuestActivity.class.getName(), next(home).getComponent().getClassName());
        assertNull(UserInfo.getInstance(app).getApiKey());
    }

    @Test
    public void settingsChangeEmailPhoneAndPassword() throws Exception {
        View settings = page(UserSettingsFragment.class);
        settings.findViewById(R.id.email_clickable).performClick();
        // The request is kept so its result can be fed back to HomeActivity once the email screen
        // closes.
        ShadowActivity.IntentForResult emailRequest = shadowOf(home).getNextStartedActivityForResult();
        ChangeEmailActivity email = start(ChangeEmailActivity.class, emailRequest.intent);
        View form = email.getWindow().getDecorView();
        type(form, R.id.email, "sam.rao@weltebex.test");
        type(form, R.id.confirm_email, "sam.rao@weltebex.test");
        // submit and close take a View and are called with null here instead of tapping a button.
        email.submit(null);
        AppHost.await(() -> "sam.rao@weltebex.test".equals(stored("email")));
        AppHost.await(() -> text(email, R.id.msg).equals(app.getString(R.string.email_updated)));
        email.close(null);
        // The result is delivered by hand, since the test environment does not route it back; the
        // settings page then shows the new email.
        shadowOf(home).receiveResult(emailRequest.intent, shadowOf(email).getResultCode(), null);
        assertEquals("sam.rao@weltebex.test", shown(page(UserSettingsFragment.class), R.id.usr_email));

        settings.findViewById(R.id.phone_clickable).performClick();
        ChangePhoneActivity phone = start(ChangePhoneActivity.class, shadowOf(home).getNextStartedActivityForResult().intent);
        type(phone.getWindow().getDecorView(), R.id.new_phone, "9876512345");
        type(phone.getWindow().getDecorView(), R.id.confirm_new_phone, "9876512345");
        phone.submit(null);
        AppHost.await(() -> "9876512345".equals(stored("phone_number")));
        AppHost.await(() -> text(phone, R.id.msg).equals(app.getString(R.string.phone_updated)));
        // A phone change updates both the server record and the local UserInfo.
        assertEquals("9876512345", UserInfo.getInstance(app).getPhoneNumber());

        settings.findViewById(R.id.password_clickable).performClick();
        // The password screen is started from the next started intent; its result is not passed
        // back.
        ChangePasswordActivity password = start(ChangePasswordActivity.class, next(home));
        View pw = password.getWindow().getDecorView();
        type(pw, R.id.current_password, "Study#2024");
        type(pw, R.id.new_password, "Study2026!");
        type(pw, R.id.confirm_new_password, "Study2026!");
        password.submit(null);
        AppHost.await(() -> "Study2026!".equals(stored("password")));
        AppHost.await(() -> text(password, R.id.msg).equals(app.getString(R.string.password_updated)));

        // an account with no stored email sets one
        server.state.byId("users", 102).remove("email");
        // Clearing the local email as well makes the dialog start with no email stored.
        UserInfo.getInstance(app).setEmail(null);
        ChangeEmailActivity setEmail = start(ChangeEmailActivity.class, new Intent(app, ChangeEmailActivity.class));
        type(setEmail.getWindow().getDecorView(), R.id.email, "sam@weltebex.test");
        type(setEmail.getWindow().getDecorView(), R.id.confirm_email, "sam@weltebex.test");
        setEmail.submit(null);
        AppHost.await(() -> "sam@weltebex.test".equals(stored("email")));
    }

    @Test
    public void profilePhotoUploadedThenDeleted() throws Exception {
        View settings = page(UserSettingsFragment.class);
        // Camera and storage permissions are granted up front so the photo menu's actions run
        // without asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        settings.findViewById(R.id.change_photo_clickable).performClick();
        ShadowPopupMenu menu = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        // The popup's listener is called directly with the upload item, as a tap on that item
        // would.
        menu.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.item_upload));
        ShadowActivity.IntentForResult photoRequest = shadowOf(home).getNextStartedActivityForResult();
        ChangeProfileImageActivity photo = start(ChangeProfileImageActivity.class, photoRequest.intent);

        // the picker gives back a picture the user chose
        Uri picked = Uri.parse("content://media/external/images/media/77");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40 by 30 bitmap compressed to JPEG at quality 90 gives real image bytes for the picked
        // Uri to return.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        // The photo screen opens a picker on start; answering it with the picked Uri shows the
        // preview layout.
        ShadowActivity.IntentForResult chooser = shadowOf(photo).getNextStartedActivityForResult();
        shadowOf(photo).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(View.VISIBLE, photo.findViewById(R.id.change_photo_layout).getVisibility());
        // before keeps the server's current array, so the check after upload can tell that a
        // different array has replaced it.
        byte[] before = server.state.file("u102");
        photo.submit(null);
        AppHost.await(photo::isFinishing);
        // The new bytes must be sniffed as JPEG and be a different array from the one stored
        // before.
        assertTrue(State.typeOf(server.state.file("u102")).equals("image/jpeg") && server.state.file("u102") != before);
        // The photo screen's result is handed back to HomeActivity, as after a real upload.
        shadowOf(home).receiveResult(photoRequest.intent, Activity.RESULT_OK, shadowOf(photo).getResultIntent());

        settings.findViewById(R.id.change_photo_clickable).performClick();
        ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.item_delete));
        // the user leaves the settings while the picture is being deleted
        org.robolectric.android.util.concurrent.PausedExecutorService held = new org.robolectric.android.util.concurrent.PausedExecutorService();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // commitNow removes the You fragment at once, so the held delete runs only after the
        // screen is gone.
        home.getSupportFragmentManager().beginTransaction().remove(you).commitNow();
        held.runAll();
        AppHost.idle();
        // The picture is gone from the server, so the delete finished after the fragment was
        // removed.
        assertNull(server.state.file("u102"));
    }

    @Test
    public void helpAndFeedbackArePosted() throws Exception {
        ((androidx.viewpager.widget.ViewPager) you.getView().findViewById(R.id.view_pager)).setCurrentItem(2);
        AppHost.idle();
        View help = page(HelpFragment.class);
        type(help, R.id.feedback_text, "Please add a dark theme.");
        help.findViewById(R.id.submit_button).performClick();
        AppHost.await(() -> help.findViewById(R.id.thank_you).getVisibility() == View.VISIBLE);

        page(UserSettingsFragment.class).findViewById(R.id.send_feedback_clickable).performClick();
        SendFeedbackActivity send = start(SendFeedbackActivity.class, next(home));
        type(send.getWindow().getDecorView(), R.id.feedback_text, "Exports would help.");
        send.submit(null);
        AppHost.await(() -> text(send, R.id.msg).equals(app.getString(R.string.feedback_thanks)));

        // The category and detail extras are sent with the help message; the detail comes back as
        // the detail field of the third feedback entry.
        Intent helpIntent = new Intent(app, NeedHelpActivity.class).putExtra("helpCategory", "library")
                .putExtra("helpDetail", "Mechanics Primer");
        NeedHelpActivity needHelp = start(NeedHelpActivity.class, helpIntent);
        type(needHelp.getWindow().getDecorView(), R.id.feedback_text, "The video does not start.");
        needHelp.findViewById(R.id.submit_button).performClick();
        AppHost.await(() -> text(needHelp, R.id.note_1).equals("Message sent!"));

        // Feedback entries are stored in the order sent: help page, then settings, then the help
        // request.
        com.google.gson.JsonArray sent = server.state.list("feedback");
        assertEquals(3, sent.size());
        assertEquals("Please add a dark theme.", State.str(sent.get(0).getAsJsonObject(), "body"));
        assertEquals("Exports would help.", State.str(sent.get(1).getAsJsonObject(), "body"));
        assertEquals("Mechanics Primer", State.str(sent.get(2).getAsJsonObject(), "detail"));

        // feedback from the help page still goes when the user leaves before it is sent
        org.robolectric.android.util.concurrent.PausedExecutorService held = new org.robolectric.android.util.concurrent.PausedExecutorService();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held);
        type(help, R.id.feedback_text, "Sent while leaving.");
        help.findViewById(R.id.submit_button).performClick();
        home.getSupportFragmentManager().beginTransaction().remove(you).commitNow();
        held.runAll();
        AppHost.idle();
        // The message sent while leaving becomes the fourth entry, at index 3.
        assertEquals("Sent while leaving.", State.str(server.state.list("feedback").get(3).getAsJsonObject(), "body"));
    }
}
