/*
 * Hosts the course screens as tabs in a ViewPager: courses, groups, calendar and, for users whose
 * type is "student", progress. The four child fragments are created once in the constructor and
 * returned by position from CourseFragmentPagerAdapter, whose page count and titles depend on the
 * user type read from UserInfo. onCreateView links the pager to the tab layout and hides the
 * keyboard when the page changes. onResume reports the selected tab's screen name to analytics.
 */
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

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.R;
import org.weltebex.models.UserInfo;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.util.UIUtils;
import org.weltebex.view.WeltebexTabLayout;

public class CoursesFragment extends Fragment {

    Fragment courseListFragment;
    Fragment groupListFragment;
    Fragment calendarFragement;
    Fragment progressFragment;
    WeltebexTabLayout tabLayout;

    /**
     * All four pages are created even for non-students. With a count of 3, the adapter never asks
     * for index 3.
     */
    public CoursesFragment() {
        courseListFragment = new CourseListFragment();
        groupListFragment = new GroupListFragment();
        calendarFragement = new CalendarFragment();
        progressFragment = new ProgressFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_core_tab_layout, container, false);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        // The child fragment manager keeps the tab pages nested inside this fragment.
        viewPager.setAdapter(new CourseFragmentPagerAdapter(getChildFragmentManager(), getActivity()));

        UIUtils.customizeSearchView(view, getActivity());

        tabLayout = (WeltebexTabLayout) view.findViewById(R.id.sliding_tabs);
        // The tab layout is told the page count before it is linked to the pager.
        tabLayout.setTabChildCount(viewPager.getAdapter().getCount());
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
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
        if(getActivity()==null)
            return;
        // Runs on every resume, before the screen name is sent.
        WeltebexUtils.showMaterialsInLibraryDialog(getActivity());
        String screenName = "";
        // Positions 0, 2 and 3 get a screen name. Any other position, including 1 (the groups,
        // which send their own) or -1 when no tab is selected, sends an empty name.
        switch (tabLayout.getSelectedTabPosition()){
            case 0:
                screenName = "core_courses_courses";
                break;
            case 2:
                screenName = "core_courses_calendar";
                break;
            case 3:
                screenName = "core_courses_progress";
                break;
        }
        GoogleAnalyticsHelper.sendView((WeltebexApplication) getActivity().getApplication(), screenName);
    }

    private class CourseFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * Three pages for non-students; the constructor raises it to 4 for students. tabTitles has
         * 3 entries until then, while tabFragments always has 4, and getCount keeps positions
         * within both.
         */
        int PAGE_COUNT = 3;
        private String tabTitles[] = new String[]{"Courses", "Groups", "Calendar"};
        private Fragment[] tabFragments = new Fragment[]{courseListFragment, groupListFragment, calendarFragement, progressFragment};
        private Context context;

        public CourseFragmentPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
            // A case-insensitive match, so "Student" also gets the Progress tab.
            if("student".equalsIgnoreCase(UserInfo.getInstance(context).getUserType())) {
                PAGE_COUNT = 4;
                tabTitles = new String[]{"Courses", "Groups", "Calendar", "Progress"};
            }
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // The position lies in 0 to getCount()-1, so index 3 is only used for students.
            return tabFragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
