/*
 * FrameLayout that inflates youtube_view into itself and hosts a YouTube player fragment in its
 * youtubeplayerfragment frame. setupYouTubePlayer has two paths. The first time, it creates the
 * fragment, starts its initialization and puts it into that frame under the tag "YouTubePlayer".
 * After a player exists, it cues videoId again. The player arrives later in
 * onInitializationSuccess, which stores it, cues videoId and shows the frame. fragmentManager and
 * youTubeView must be non-null when setupYouTubePlayer runs.
 */
package org.weltebex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import org.weltebex.weltebex.R;

public class WeltebexYouTubeView extends FrameLayout {

    YouTubePlayer youTubePlayer;
    FrameLayout youTubeView;
    private String videoId;

    YouTubePlayerSupportFragment YTPlayerSupportFragment;
    private FragmentManager fragmentManager;

    private String YOUTUBE_APIKEY;

    {

        YOUTUBE_APIKEY  = "YOUR_YOUTUBE_API_KEY";
    }

    public WeltebexYouTubeView(Context context) {
        super(context);
        init();
    }

    public WeltebexYouTubeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WeltebexYouTubeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void setupYouTubePlayer() {
        YouTubePlayer.OnInitializedListener onInitializedListener = new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {
                // Keeps the player so later setupYouTubePlayer calls can cue a new video without
                // starting initialization again.
                WeltebexYouTubeView.this.youTubePlayer = youTubePlayer;
                WeltebexYouTubeView.this.youTubePlayer.cueVideo(videoId);
                youTubeView.setVisibility(VISIBLE);
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

            }
        };

        if (YTPlayerSupportFragment == null) {
            /*Remove any existing fragment with the same tag before initializing again*/
            Fragment previousYouTubeFragment = fragmentManager.findFragmentByTag("YouTubePlayer");
            if (previousYouTubeFragment != null) {
                fragmentManager.beginTransaction().remove(previousYouTubeFragment).commit();
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            YTPlayerSupportFragment = YouTubePlayerSupportFragment.newInstance();
            YTPlayerSupportFragment.initialize(YOUTUBE_APIKEY, onInitializedListener);
            // The new fragment replaces whatever is in youTubeView's container. commit() is
            // applied asynchronously.
            fragmentTransaction.replace(youTubeView.getId(), YTPlayerSupportFragment, "YouTubePlayer");
            fragmentTransaction.commit();
        } else {
            if (youTubePlayer != null) {
                try {
                    youTubePlayer.cueVideo(videoId);
                } catch (Exception e) {
                    // If cueing throws, both references are cleared and the method calls itself,
                    // which takes the creation path and starts a fresh fragment.
                    youTubePlayer = null;
                    YTPlayerSupportFragment = null;
                    setupYouTubePlayer();
                }
                youTubeView.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // onFinishInflate runs when this view is inflated from XML, so youTubeView is only set in
        // that case.
        youTubeView = (FrameLayout) this.findViewById(R.id.youtubeplayerfragment);
    }

    private void init() {
        // Attaches the inflated layout as children of this frame.
        inflate(getContext(), R.layout.youtube_view, this);
    }
}
