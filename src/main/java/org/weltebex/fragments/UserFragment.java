package org.weltebex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.R;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.util.UIUtils;
import org.weltebex.view.WeltebexTabLayout;

/**
 * Primary fragment for all information concerning the current logged-in user
 */
public class UserFragment extends Fragment {
    WeltebexTabLayout slidingTabs;
    /**
     * These three instances are created with the parent and handed to the adapter, so every call
     * to getItem returns the same object for a tab.
     */
    Fragment userSettingsFragment = new UserSettingsFragment(); //SETTINGS tab
    Fragment youFragment = new YouFragment(); //YOU tab
    Fragment helpFragment = new HelpFragment(); //HELP tab


    /**
     * Overrides FragmentPagerAdapter to handle pager adapting for this main fragment.
     * Three fragments are created and returned as adapted tabs.
     */
    private class UserFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * Must equal the lengths of tabTitles and tabFragments; both are indexed directly by
         * position, so a larger count would throw ArrayIndexOutOfBoundsException.
         */
        final int PAGE_COUNT = 3;

        // Title of each tab
        private String tabTitles[] = new String[] { "YOU", "SETTINGS", "HELP" };

        // The fragments of each tab
        private Fragment tabFragments[] = new Fragment[] {
                youFragment, userSettingsFragment, helpFragment
        };

        private Context context;

        public UserFragmentPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;

        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            return tabFragments[position];
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Initialize the inflater with the desired layout
        View view = inflater.inflate(R.layout.fragment_core_tab_layout, container, false);

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);

        // IMPORTANT, use getChildFragmentManager rather than getFragmentManager
        viewPager.setAdapter(new UserFragmentPagerAdapter(getChildFragmentManager(), getActivity()));

        UIUtils.customizeSearchView(view, getActivity());


        // Give the TabLayout the ViewPager
        slidingTabs = (WeltebexTabLayout) view.findViewById(R.id.sliding_tabs);
        // Kept equal to the adapter's page count of 3.
        slidingTabs.setTabChildCount(3);
        // Runs after the ViewPager has its adapter, so the tabs are built from the adapter's page
        // titles.
        slidingTabs.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Fires on every page change, whether from a swipe or a tab tap, so the keyboard never
            // stays open across tabs.
            @Override
            public void onPageSelected(int position) {
                // Close the soft keyboard
                UIUtils.hideSoftKeyboard(getActivity());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        String screenName = "";
        // The activity is null while the fragment is detached; no analytics view is sent then.
        if(getActivity() != null) {
            // Positions follow tabTitles: 0 YOU, 1 SETTINGS, 2 HELP. Any other value, such as -1
            // when no tab is selected, leaves screenName empty, and the view is still sent.
            int childIndex = slidingTabs.getSelectedTabPosition();
            switch(childIndex) {
                case 0:
                    screenName = "core_you_you";
                    break;
                case 1:
                    screenName = "core_you_settings";
                    break;
                case 2:
                    screenName = "core_you_help";
                    break;
            }
            GoogleAnalyticsHelper.sendView((WeltebexApplication) getActivity().getApplication(), screenName);
        }
    }

    //Switches the current active tab
    public void switchTabs() {
        // Toggles between the first two tabs. From YOU (0) it goes to SETTINGS (1). From any other
        // tab, including HELP (2), it goes to YOU (0).
        TabLayout.Tab tabOne, tabTwo;
        tabOne = slidingTabs.getTabAt(0);
        tabTwo = slidingTabs.getSelectedTabPosition() == 0 ? slidingTabs.getTabAt(1) : tabOne;
        tabTwo.select();
    }
}
