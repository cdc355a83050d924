/*
 * Stand-in for the YouTube Android Player API, which no registry serves: the outcomes of
 * YouTubePlayerSupportFragment.initialize that the stand-in produces.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    /** initialize got a null or empty API key. */
    DEVELOPER_KEY_INVALID
}
