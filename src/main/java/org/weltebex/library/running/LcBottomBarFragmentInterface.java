/*
 * Callbacks a bottom-bar screen implements, for tab navigation, moving to an item, showing the
 * next button and header, and handling back.
 */
package org.weltebex.library.running;

public interface LcBottomBarFragmentInterface {

    void requestNavigateTab(int tabPosition, int index);

    void tabChange(int tabIndex, String tabId);

    // pass the screen id here for navigation
    void navigateToItem(String itemId);

    void showNextButton();

    void showHeader(CharSequence headerTitle, int headerColor);

    boolean onBackPressed();
}
