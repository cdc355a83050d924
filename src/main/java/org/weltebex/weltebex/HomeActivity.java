/*
 * The signed-in start screen. onCreate sends a user with no API key to the guest landing and stops
 * there. Otherwise it registers the push token if that is not done yet, then builds four tabs on
 * the bottom bar, preselecting library when the intent's "tab" extra is "library" and feed
 * otherwise. onNewIntent can switch an open screen to the library tab, and both paths store a
 * submitted search query as a recent suggestion. Feed changes reported through removeFeedEntry and
 * reloadComments go to the one feed fragment made in onCreate.
 */
package org.weltebex.weltebex;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.ViewGroup;

import com.google.firebase.messaging.FirebaseMessaging;

import org.weltebex.bar.BottomBar;
import org.weltebex.bar.FontIconBottomBarTab;
import org.weltebex.fragments.CoursesFragment;
import org.weltebex.fragments.FeedFragment;
import org.weltebex.fragments.UserFragment;
import org.weltebex.library.fragments.LibraryMarketplaceFragment;
import org.weltebex.models.Feed;
import org.weltebex.models.UserInfo;
import org.weltebex.search.WeltebexSuggestionsProvider;
import org.weltebex.services.FireBaseRegistrationHelper;
import org.weltebex.util.WeltebexUtils;

/**
 * The signed-in start: a bottom bar with the feed, courses, library and you tabs.
 */
public class HomeActivity extends WeltebexActivity {

    public static final String TAB_LIBRARY = "library";
    /**
     * Zero-based index of the library tab in the order passed to setItems (feed 0, courses 1,
     * library 2, you 3); reordering the tabs means changing this too.
     */
    private static final int LIBRARY_TAB_POSITION = 2;

    private BottomBar bar;
    /**
     * Held so removeFeedEntry and reloadComments reach the same fragment the feed tab shows;
     * assigned only in onCreate, after the sign-in check.
     */
    private FeedFragment feedFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserInfo.getInstance(this).getApiKey() == null) {
            // sendToLogin finishes this activity, and the return keeps the layout and tabs from
            // being built for a signed-out user.
            WeltebexUtils.sendToLogin(this);
            return;
        }
        if (!UserInfo.getInstance(this).isFirebaseRegistered()) {
            // A token that came before sign-in was dropped: the device's token is registered now.
            Context context = getApplicationContext();
            // getToken answers later on a listener; the server call then runs on AsyncTask's
            // background executor, and the lambda keeps the application context rather than this
            // activity.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token ->
                    AsyncTask.execute(() -> FireBaseRegistrationHelper.sendFirebaseTokenToServer(context, token)));
        }
        setContentView(R.layout.activity_home);
        bar = BottomBar.attach(this, savedInstanceState, 0, 0);

        feedFragment = new FeedFragment();
        FontIconBottomBarTab feed = new FontIconBottomBarTab(getString(R.string.ic_feed), "Feed", feedFragment);
        FontIconBottomBarTab courses = new FontIconBottomBarTab(getString(R.string.ic_cap), "Courses", new CoursesFragment());
        FontIconBottomBarTab library = new FontIconBottomBarTab(getString(R.string.ic_library), "Library",
                new LibraryMarketplaceFragment());
        FontIconBottomBarTab you = new FontIconBottomBarTab(getString(R.string.ic_you), "You", new UserFragment());
        // the selected tab must be known before setItems draws the bar
        (TAB_LIBRARY.equals(getIntent().getStringExtra("tab")) ? library : feed).setSelected(true);
        bar.setItems(feed, courses, library, you);
        handleSearch(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent, not the one that first created
        // the activity.
        setIntent(intent);
        // An already open screen is switched by clicking the library tab's view, the same path a
        // user's tap takes.
        if (TAB_LIBRARY.equals(intent.getStringExtra("tab"))) {
            ((ViewGroup) bar.findViewById(R.id.bottom_bar_item_container)).getChildAt(LIBRARY_TAB_POSITION).performClick();
        }
        handleSearch(intent);
    }

    /** A query submitted on a tab's search view is kept for the suggestions. */
    private void handleSearch(Intent intent) {
        // Intents without ACTION_SEARCH, such as a plain launch, save nothing.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            new SearchRecentSuggestions(this, WeltebexSuggestionsProvider.AUTHORITY, WeltebexSuggestionsProvider.MODE)
                    .saveRecentQuery(intent.getStringExtra(SearchManager.QUERY), null);
        }
    }

    @Override
    public void removeFeedEntry(Feed feed) {
        feedFragment.removeFeedEntry(feed);
    }

    @Override
    public void reloadComments(Feed feed) {
        // A reload of comments is handed to the feed fragment as addFeedEntry with the same feed.
        feedFragment.addFeedEntry(feed);
    }
}
