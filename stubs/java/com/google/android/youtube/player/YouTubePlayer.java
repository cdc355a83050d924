/*
 * Stand-in for the YouTube Android Player API, which no registry serves: the player calls and
 * listener interfaces the app uses. RecordingYouTubePlayer is the implementation handed out by
 * YouTubePlayerSupportFragment.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /** Receives the result of Provider.initialize. */
    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    /** Something that creates players, e.g. YouTubePlayerSupportFragment. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    enum ErrorReason {
        /** The video id was null or empty. */
        NOT_PLAYABLE,
        UNKNOWN
    }

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    /** Loads the video and its thumbnail without playing it. */
    void cueVideo(String videoId);

    /** As cueVideo(String), positioned at timeMillis. */
    void cueVideo(String videoId, int timeMillis);

    /** Loads the video and starts playing it. */
    void loadVideo(String videoId);

    void setFullscreen(boolean fullscreen);

    void setFullscreenControlFlags(int controlFlags);

    int getCurrentTimeMillis();
}
