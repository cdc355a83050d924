/*
 * Swaps the fragment shown in R.id.layout_home as action bar tabs change. Selecting a tab replaces
 * the container's content with its fragment, unselecting removes it, and reselecting a
 * FeedFragment tab refreshes that feed. A tab built with no fragment but with an activity finishes
 * that activity when selected instead.
 */
package org.weltebex.weltebex;

import android.app.Activity;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.weltebex.fragments.FeedFragment;

public class TabListener implements ActionBar.TabListener {
    private Fragment fragment;
    private Activity activity = null;

    public TabListener(Fragment fragment) {
        this.fragment = fragment;
    }

    public TabListener(Fragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (fragment != null) {
            ft.replace(R.id.layout_home, fragment);
        } else if (this.activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        ft.remove(fragment);

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (fragment instanceof FeedFragment) {
            ((FeedFragment) fragment).refresh();
        }
    }
}
