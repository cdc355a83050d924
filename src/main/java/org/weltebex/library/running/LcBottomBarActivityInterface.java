/*
 * Host-side contract for bottom-bar screens, covering the tab position and its completion, moving
 * between screens, refreshing, finishing the level and setting the app bar title.
 */
package org.weltebex.library.running;

public interface LcBottomBarActivityInterface {
    int getCurrentTabPosition();

    void setTabAsCompleted(int position);

    void navigateToScreen(int position);

    void navigateNextScreen(Boolean hasSlideAnimation, String slideDirection);

    void navigateBackScreen(Boolean hasSlideAnimation, String slideDirection);

    void notifyDataSetChanged();

    void finishLevel();

    void setAppbarTitle(String title);
}
