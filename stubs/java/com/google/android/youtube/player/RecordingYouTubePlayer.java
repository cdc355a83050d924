/*
 * Stand-in for the YouTube Android Player API, which no registry serves: a player without video
 * that records what it was asked to show and reports the matching listener events at once.
 */
package com.google.android.youtube.player;

/**
 * Calls after release (the fragment's view was destroyed) throw IllegalStateException, as the
 * real player does.
 */
public class RecordingYouTubePlayer implements YouTubePlayer {

    private PlayerStateChangeListener stateListener;
    private PlaybackEventListener playbackListener;
    private String videoId;
    private int positionMillis;
    private boolean playing;
    private boolean fullscreen;
    private int fullscreenControlFlags;
    private boolean released;

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        checkNotReleased();
        stateListener = listener;
    }

    @Override
    public void setPlaybackEventListener(PlaybackEventListener listener) {
        checkNotReleased();
        playbackListener = listener;
    }

    @Override
    public void cueVideo(String videoId) {
        cueVideo(videoId, 0);
    }

    @Override
    public void cueVideo(String videoId, int timeMillis) {
        if (open(videoId, timeMillis) && playing) {
            playing = false;
            if (playbackListener != null) {
                playbackListener.onStopped();
            }
        }
    }

    @Override
    public void loadVideo(String videoId) {
        if (open(videoId, 0)) {
            playing = true;
            if (playbackListener != null) {
                playbackListener.onPlaying();
            }
            if (stateListener != null) {
                stateListener.onVideoStarted();
            }
        }
    }

    /** Switches to videoId and reports loading; false, after onError, for an empty id. */
    private boolean open(String videoId, int timeMillis) {
        checkNotReleased();
        if (videoId == null || videoId.isEmpty()) {
            if (stateListener != null) {
                stateListener.onError(ErrorReason.NOT_PLAYABLE);
            }
            return false;
        }
        this.videoId = videoId;
        this.positionMillis = Math.max(0, timeMillis);
        if (stateListener != null) {
            stateListener.onLoading();
            stateListener.onLoaded(videoId);
        }
        return true;
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
        checkNotReleased();
        this.fullscreen = fullscreen;
    }

    @Override
    public void setFullscreenControlFlags(int controlFlags) {
        checkNotReleased();
        this.fullscreenControlFlags = controlFlags;
    }

    @Override
    public int getCurrentTimeMillis() {
        checkNotReleased();
        return positionMillis;
    }

    /** Ends the player; YouTubePlayerSupportFragment calls it when its view goes. */
    void release() {
        released = true;
        playing = false;
    }

    private void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("This YouTubePlayer has been released");
        }
    }

    /** The last cued or loaded video id, for inspection. */
    public String getVideoId() {
        return videoId;
    }

    /** True after loadVideo, false after cueVideo; for inspection. */
    public boolean isPlaying() {
        return playing;
    }

    /** For inspection. */
    public boolean isFullscreen() {
        return fullscreen;
    }

    /** For inspection. */
    public int getFullscreenControlFlags() {
        return fullscreenControlFlags;
    }

    /** For inspection. */
    public boolean isReleased() {
        return released;
    }
}
