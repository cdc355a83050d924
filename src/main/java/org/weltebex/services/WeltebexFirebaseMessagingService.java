/*
 * Receives push messages and device tokens. A message with a feed payload updates or deletes that
 * feed in the local database, and may raise a notification when the current user did not author
 * the event. It then broadcasts FEED_UDPATE_INTENT with every data field. Other messages only
 * raise a notification from "msg" when notify is "true". Notifications share one ID and a static
 * counter, so a burst collapses into one entry titled with the count. New tokens are forwarded to
 * the server through FireBaseRegistrationHelper.
 */
package org.weltebex.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.HomeActivity;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.models.Author;
import org.weltebex.models.Feed;
import org.weltebex.models.UserInfo;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.json.JSONArray;
import org.json.JSONObject;

public class WeltebexFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "WeltebexFCMService";

    public static final String CALENDAR_UPDATE_INTENT = "calendarUpdate";

    public static final String COURSEWORK_UPDATE_INTENT = "courseworkUpdate";

    public static final String MATERIAL_UPDATE_INTENT = "materialUpdate";

    public static final String ASSIGNMENT_UPDATE_INTENT = "assignmentUpdate";

    public static final String PROGRESS_UPDATE_INTENT = "progressUpdate";

    public static final String FEED_UDPATE_INTENT = "feedUpate";

    public static final String MATERIAL_DETAIL_UPDATE_INTENT = "materialDetailUpdate";
    public static final String MATERIAL_GROUP_UPDATE_INTENT = "materialGroupUpdate";
    /**
     * Holds the same action string as COURSEWORK_UPDATE_INTENT, so a receiver registered for
     * either gets broadcasts sent with both.
     */
    public static final String COURSES_UPDATE_INTENT = "courseworkUpdate";


    /**
     * Counts notifications shown since the last reset and is shared by all instances; it is
     * changed only through the synchronized updatePendingNotifications.
     */
    private static int pendingNotifications = 0;

    @Override
    public void onNewToken(String token) {
        System.out.println("Firebase token registered");
        // Runs whenever FCM issues a token, including rotations, and hands it to the helper to
        // send to the server.
        FireBaseRegistrationHelper.sendFirebaseTokenToServer(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Counted for every message before parsing, including ones that later fail or are ignored.
        GoogleAnalyticsHelper.sendEvent((WeltebexApplication) getApplication(), "WeltebexFCMService", "notification");

        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        String message = data.get("feed");

        UserInfo userInfo = UserInfo.getInstance(this);

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        try {
            String delete = data.get("delete");
            String notify = data.get("notify");

            // Checked first, so a logout flag wins even when the message also carries a feed; a
            // missing user also logs out.
            if (userInfo == null || "true".equals(data.get("logout"))) {
                WeltebexUtils.logoutUser(this);
            } else if (data.get("feed") != null) {
                // Malformed JSON lands in the catch below and is reported to analytics, with no
                // database change or broadcast.
                JSONObject feedJson = new JSONObject(data.get("feed"));

                if ("true".equals(delete)) {
                    // Deletions skip the ownership check applied to updates.
                    WeltebexDatabaseHelper.deleteFeed(new JSONArray().put(feedJson));
                } else {
                    // A feed for another user returns early, so neither a notification nor a
                    // broadcast is sent.
                    if (!WeltebexDatabaseHelper.feedBelongsToUser(feedJson, userInfo)) return;
                    WeltebexDatabaseHelper.updateFeed(new JSONArray().put(feedJson));
                }

                if ("true".equals(notify)) {
                    Feed feed = Feed.parseFromJson(feedJson);
                    int hideNotification = 0;
                    int userId = userInfo.getId();

                    // For comments, the last comment's author decides; otherwise the feed author
                    // does. If that author is the current user, say id 7 on both sides, the
                    // notification is suppressed because it reports the user's own action.
                    if ("comment".equals(feed.getAction())) {
                        if (feed.getComments() != null && feed.getComments().size() > 0) {
                            Author commentAuthor = feed.getComments().get(feed.getComments().size() - 1).getAuthor();
                            if (commentAuthor != null && commentAuthor.getId() == userId) {
                                hideNotification = 1;
                            }
                        }
                    } else if (feed.getAuthor() != null && feed.getAuthor().getId() == userId) {
                        hideNotification = 1;
                    }


                    if (hideNotification == 0) sendNotification(feed);
                }

                Intent updatedIntent = new Intent(FEED_UDPATE_INTENT);

                Bundle extras = new Bundle();
                // Every data field is copied as a string, so receivers see the raw payload,
                // including the feed JSON and the delete and notify flags.
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    extras.putString(entry.getKey(), entry.getValue());
                }

                updatedIntent.putExtra("bundle", extras);

                // Sent for deletions and updates alike, whether or not a notification was shown.
                LocalBroadcastManager.getInstance(this).sendBroadcast(updatedIntent);

            } else {
                if ("true".equals(notify)) {
                    String notificationMessage = data.get("msg");
                    sendNotification(notificationMessage);
                }
            }
        } catch (Exception ex) {
            GoogleAnalyticsHelper.sendExceptionEvent((WeltebexApplication) getApplication(), TAG, ex);
        }

    }

    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, HomeActivity.class);
        // Tapping opens HomeActivity, clearing any activities above an existing instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets the intent fire once; FLAG_IMMUTABLE is required for PendingIntents
        // on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        int icon = R.mipmap.ic_launcher;

        // The silhouette drawable is used from Lollipop on; older versions fall back to the
        // launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon = R.drawable.silhoutte_logo;
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The count goes up before the title is built. The first notification reads "Weltebex Update"
        // and the third reads "3 Updates from Weltebex".
        updatePendingNotifications(true, false);

        String notificationTitle = pendingNotifications == 1 ? "Weltebex Update" : pendingNotifications + " Updates from Weltebex";
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O. Creating one that already exists does not reset its
        // importance, so repeating this on every notification leaves a user-changed setting in
        // place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("weltebex_notifications",
                    "Weltebex Notification",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The body is parsed as HTML, so the <b> tags from getNotificationText render as bold.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "weltebex_notifications")
                .setSmallIcon(icon)
                .setColor(getResources().getColor(R.color.weltebex_logo_color))
                .setContentTitle(notificationTitle)
                .setContentText(Html.fromHtml(messageBody))
                .setAutoCancel(true).setSound(defaultSoundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);


        // The fixed ID makes each notification replace the previous one, which is why the title
        // carries the running count.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    private void sendNotification(Feed feed) {
        sendNotification(getNotificationText(feed));
    }

    /**
     * Builds the HTML text by checking, in order, for a post with an author, then the add or new,
     * update, comment and absent actions; anything else gives an empty string. An update of type
     * "assignment" titled "Essay" with no author reads "Updated assignment Essay".
     */
    private String getNotificationText(Feed feed) {
        StringBuilder feedHtml = new StringBuilder();
        // A post without an author falls through to the action checks.
        if ("post".equals(feed.getType()) && feed.getAuthor() != null) {
            feedHtml.append("<b>" + feed.getAuthor().getName() + "</b> has posted a new message");
        } else if ("add".equals(feed.getAction()) || "new".equals(feed.getAction())) {
            feedHtml.append(feed.getAuthor() != null ? "<b>" + feed.getAuthor().getName() + "</b> has added new " : "New ");
            feedHtml.append(feed.getType());
            feedHtml.append(" ");
            feedHtml.append(feed.getTitle());
        } else if ("update".equals(feed.getAction())) {
            feedHtml.append(feed.getAuthor() != null ? "<b>" + feed.getAuthor().getName() + "</b> has updated " : "Updated ");
            feedHtml.append(feed.getType());
            feedHtml.append(" ");
            feedHtml.append(feed.getTitle());
        } else if ("comment".equals(feed.getAction())) {
            // Names the author of the last comment when there is one, and otherwise uses the
            // generic "New Comment on" text.
            if (feed.getComments() != null && feed.getComments().size() > 0 &&
                    feed.getComments().get(feed.getComments().size() - 1).getAuthor() != null) {
                feedHtml.append("<b>" + feed.getComments().get(feed.getComments().size() - 1).getAuthor().getName() + "</b>");

                feedHtml.append(" commented on ");
                feedHtml.append(feed.getType());
                feedHtml.append(" ");
                feedHtml.append(feed.getTitle());
            } else {
                feedHtml.append("New Comment on ");
                feedHtml.append(feed.getType());
                feedHtml.append(" ");
                feedHtml.append(feed.getTitle());
            }
        } else if ("absent".equals(feed.getAction())) {
            feedHtml.append("Marked absent for ");
            feedHtml.append(feed.getCourseName());
        }

        return feedHtml.toString();

    }

    /**
     * The increment runs before the reset, so passing both as true leaves the counter at 0.
     */
    public static synchronized void updatePendingNotifications(boolean increment, boolean reset) {
        if (increment) pendingNotifications++;
        if (reset) pendingNotifications = 0;
    }

    /**
     * Registers the token with POST, or removes it with DELETE, at user/gcmToken, sending the api
     * key along; failures propagate to the caller.
     */
    private void sendRegistrationToServer(final String token, final String apiKey, final boolean isNewRegistration) throws Exception {
        String uri = getResources().getText(R.string.API_ENDPOINT) + "user/gcmToken";

        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("apiKey", apiKey);

        WeltebexServiceHandler.execute(this, uri, isNewRegistration ? WeltebexServiceHandler.POST : WeltebexServiceHandler.DELETE, params);
    }

}
