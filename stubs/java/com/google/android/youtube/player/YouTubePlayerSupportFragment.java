/*
 * Stand-in for the YouTube Android Player API, which no registry serves (and whose fragment is
 * built on the old support library): an androidx Fragment whose view is an empty frame and
 * whose player is a RecordingYouTubePlayer.
 */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * initialize is answered once the fragment's view exists (at once if it already does): failure
 * for an empty key, otherwise success with a new player. The player is released with the view.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private String developerKey;
    private YouTubePlayer.OnInitializedListener pendingListener;
    private RecordingYouTubePlayer player;
    private boolean restored;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.developerKey = developerKey;
        this.pendingListener = listener;
        if (getView() != null) {
            deliverInitialization();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        restored = savedInstanceState != null;
        deliverInitialization();
    }

    @Override
    public void onDestroyView() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroyView();
    }

    private void deliverInitialization() {
        YouTubePlayer.OnInitializedListener listener = pendingListener;
        if (listener == null) {
            return;
        }
        pendingListener = null;
        if (developerKey == null || developerKey.isEmpty()) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
            return;
        }
        if (player != null) {
            player.release();
        }
        player = new RecordingYouTubePlayer();
        listener.onInitializationSuccess(this, player, restored);
    }

    /** The current player, or null before initialization and after the view is gone; for inspection. */
    public RecordingYouTubePlayer getPlayer() {
        return player;
    }
}
