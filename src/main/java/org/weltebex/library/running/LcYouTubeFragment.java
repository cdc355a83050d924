/*
 * Plays the YouTube video named by the current item's "video_id", along with its title and
 * description, inside a child player fragment. Each resume either builds and initializes a new
 * player fragment, or cues the existing player again. The item's "seek_to" property carries the
 * position between runs: it is saved in milliseconds on pause and reset to 0 when the video ends,
 * so the next cue starts where the viewer stopped. The player and fragment references are shared
 * by the init listener, the resume path and both event listeners, and are cleared together
 * whenever the player cannot be used.
 */
package org.weltebex.library.running;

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

public class LcYouTubeFragment extends LibraryRunningItemFragment implements LcDocumentAdapterInterface{
    View view;
    YouTubePlayerSupportFragment youtubeFragment;
    FrameLayout youtubeFragmentView;
    boolean videoplaying = false;
    TextView videoTitle;
    TextView videoDescription;
    YouTubePlayer youTubePlayer;
    private static final String YOUTUBE_APIKEY = "YOUR_YOUTUBE_API_KEY";


    public LcYouTubeFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)  {

        view = inflater.inflate(R.layout.youtube_view, container, false);
        youtubeFragmentView = (FrameLayout) view.findViewById(R.id.youtubeplayerfragment);
        videoTitle = (TextView) view.findViewById(R.id.video_title);
        videoDescription = (TextView) view.findViewById(R.id.video_description);
        return view;
    }

    @Override
    public void onResume() {
        // Runs before super.onResume and needs the text views from onCreateView and the item from
        // setData.
        setupYouTubePlayer();
        super.onResume();
    }

    private void setupYouTubePlayer(){
        final String videoId = item.getProperties().get("video_id");
        videoTitle.setText(item.getItemName());
        videoDescription.setText(item.getProperties().get("description"));
        YouTubePlayer.OnInitializedListener myInitListener = new YouTubePlayer.OnInitializedListener() {

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider,
                                                YouTubeInitializationResult result) {
                // Clear the child fragment so the next resume builds a new player.
                youTubePlayer = null;
                youtubeFragment = null;
            }

            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
                                                boolean wasRestored) {
                youTubePlayer = player;
                player.setPlayerStateChangeListener(new LcStateChangeListener());
                player.setPlaybackEventListener(new LcPlaybackEventListener());
                // seekTo is read when initialization succeeds, so it picks up the latest saved
                // position; cueVideo loads the video without starting it.
                player.cueVideo(videoId, seekTo());
                videoplaying = true;
                // The container is shown only once a working player exists.
                youtubeFragmentView.setVisibility(View.VISIBLE);

            }
        };

        // Null means there has been no player yet, or the last one failed or threw, so a new
        // fragment is made.
        if(youtubeFragment==null) {
            FragmentManager fm = getChildFragmentManager();
            // A fragment left under the same tag from an earlier setup is removed explicitly, so
            // that two players never share the container.
            Fragment oldFragment = fm.findFragmentByTag("YouTubePlayer");
            FragmentTransaction ft = fm.beginTransaction();
            if(oldFragment!=null){ft.remove(oldFragment);}
            youtubeFragment = YouTubePlayerSupportFragment.newInstance();
            youtubeFragment.initialize(YOUTUBE_APIKEY, myInitListener);

            ft.replace(youtubeFragmentView.getId(), youtubeFragment, "YouTubePlayer");
            ft.commit();
        }else{
            // If the fragment exists but initialization has not succeeded yet, nothing is done
            // here; the success callback does the cue.
            if(youTubePlayer!=null){
                try{
                    // This cue resumes from "seek_to". If the player has
                    // been released, the call throws. The references are then cleared and setup
                    // runs again through the null branch, so it recurses only once.
                    youTubePlayer.cueVideo(videoId, seekTo());
                }catch(Exception e){
                    youTubePlayer = null;
                    youtubeFragment = null;
                    setupYouTubePlayer();
                }

                youtubeFragmentView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Example: "seek_to" of "45000" gives 45000. A missing value, a non-numeric value, or one too
     * large for an int gives 0.
     */
    private int seekTo() {
        try{
            return Integer.parseInt(item.getProperties().get("seek_to"));
        }catch(Exception e){
            return 0;
        }
    }

    private class LcStateChangeListener implements YouTubePlayer.PlayerStateChangeListener{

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
            // Resetting to "0" makes the next resume cue the video from the start.
            item.getProperties().put("seek_to", "0");
            youTubePlayer.setFullscreen(false);

        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {

        }
    }

    private class LcPlaybackEventListener implements YouTubePlayer.PlaybackEventListener{

        @Override
        public void onPlaying() {

        }

        @Override
        public void onPaused() {
            // The pause position in milliseconds is stored on the item, and seekTo reads it back
            // on the next cue.
            long seekPos  = youTubePlayer.getCurrentTimeMillis();
            item.getProperties().put("seek_to", String.valueOf(seekPos));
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


    @Override
    public void onAdapterViewReady(){

    }

    @Override
    public String getResponseJson(){
        // A video records no response.
        return null;
    }

    @Override
    public boolean allowNextButton() {
        // Next is always allowed; watching is not required.
        return true;
    }
}
