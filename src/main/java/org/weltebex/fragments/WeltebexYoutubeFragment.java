/*
 * Embeds a YouTube player for the video id set through setVideoId, and hides the layout's title
 * and description. Each onResume calls setupYouTubePlayer. On the first call, or after the player
 * was dropped, it adds a YouTubePlayerSupportFragment as a child tagged with the video id and
 * initializes it with the API key from resources. On success, the listener keeps the player,
 * attaches the two listeners and loads the video. Later resumes reuse the kept player to load the
 * video again.
 */
package org.weltebex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import org.weltebex.weltebex.R;

public class WeltebexYoutubeFragment extends Fragment {


        View view;
        YouTubePlayerSupportFragment youtubeFragment;
        YouTubePlayer youTubePlayer;
        FrameLayout youtubeFragmentView;
        /**
         * Must be set before the fragment resumes, since it is both the child fragment's tag and
         * the video that gets loaded.
         */
        String videoId;
        boolean videoplaying = false;
        /**
         * Read in onCreateView, so the view must exist before setupYouTubePlayer initializes a
         * player.
         */
        private String YOUTUBE_APIKEY;
        public void setVideoId(String videoId){
            this.videoId = videoId;
        }

        @Override
        public View onCreateView(LayoutInflater layoutInflater,
                                 ViewGroup viewGroup, Bundle bundle)
        {
            view = layoutInflater.inflate(R.layout.youtube_view, viewGroup,
                    false);
            YOUTUBE_APIKEY = getResources().getString(R.string.youtube_api_key);
            youtubeFragmentView = (FrameLayout) view.findViewById(R.id.youtubeplayerfragment);
            TextView video_title = (TextView) view.findViewById(R.id.video_title);
            TextView video_description = (TextView) view.findViewById(R.id.video_description);
            video_title.setVisibility(View.GONE);
            video_description.setVisibility(View.GONE);
            return view;
        }

        @Override
        public void onResume() {
            // Runs on every resume, so coming back to the fragment loads the video again.
            setupYouTubePlayer();

            super.onResume();
        }

        private class YoutubeStateChangeListener implements YouTubePlayer.PlayerStateChangeListener {
            @Override
            public void onLoading() {
            }

            @Override
            public void onLoaded(String s) {
            }

            @Override
            public void onAdStarted() {
            }

            @Override
            public void onVideoStarted() {
            }

            @Override
            public void onVideoEnded() {
                // Leaves fullscreen once playback finishes.
                youTubePlayer.setFullscreen(false);
            }

            @Override
            public void onError(YouTubePlayer.ErrorReason errorReason) {
            }
        }

        private class YoutubePlaybackEventListener implements YouTubePlayer.PlaybackEventListener {

            @Override
            public void onPlaying() {

            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onStopped() {

            }

            @Override
            public void onBuffering(boolean b) {

            }

            @Override
            public void onSeekTo(int i) {

            }
        }

        private void setupYouTubePlayer() {
            YouTubePlayer.OnInitializedListener listner = new YouTubePlayer.OnInitializedListener() {
                @Override
                public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                        youTubePlayer = player;
                        // Passing 0 clears all fullscreen control flags, so the player applies
                        // none of the library's automatic fullscreen behaviours.
                        player.setFullscreenControlFlags(0);


                        youTubePlayer.setPlayerStateChangeListener(new YoutubeStateChangeListener());
                        youTubePlayer.setPlaybackEventListener(new YoutubePlaybackEventListener());

                        // loadVideo both loads and starts playback of the stored id.
                        youTubePlayer.loadVideo(videoId);
                        videoplaying = true;
                        youtubeFragmentView.setVisibility(View.VISIBLE);
                }



                @Override
                public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                        // Clear the child fragment so the next resume builds a new player.
                        youTubePlayer = null;
                        youtubeFragment = null;
                }
            };

            // Only the first setup builds the child fragment. youtubeFragment stays non-null
            // afterwards unless the catch below or a failed initialization clears it.
            if (youtubeFragment == null) {
                FragmentManager fragmentManager = getChildFragmentManager();
                // A child fragment left under the same tag is removed in the same transaction
                // before the new one is added.
                Fragment prev = fragmentManager.findFragmentByTag(videoId);
                FragmentTransaction ft = fragmentManager.beginTransaction();
                if (prev != null) {
                    ft.remove(prev);
                }
                youtubeFragment = YouTubePlayerSupportFragment.newInstance();
                youtubeFragment.initialize(YOUTUBE_APIKEY, listner);
                // Puts the new player fragment into the frame layout, tagged with the video id
                // that prev was looked up by.
                ft.replace(youtubeFragmentView.getId(), youtubeFragment, videoId);
                ft.commit();

            } else {
                // While initialization is still pending, youTubePlayer is null and nothing happens
                // here; the success callback loads the video when it fires.
                if (youTubePlayer != null) {
                    try {
                        youTubePlayer.loadVideo(videoId);

                    } catch (Exception e) {
                        // Player was released; rebuild it from scratch
                        youTubePlayer = null;
                        youtubeFragment = null;
                        // With both fields cleared, this call takes the first branch and builds a
                        // new child fragment, so the recursion goes only one level deep.
                        setupYouTubePlayer();
                    }
                    // Shows the frame layout again after the player reloads the video or is
                    // rebuilt.
                    youtubeFragmentView.setVisibility(View.VISIBLE);
                }

            }
        }

}
