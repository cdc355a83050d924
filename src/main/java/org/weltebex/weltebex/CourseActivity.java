/*
 * Shows one course as a collapsing header over a tabbed pager of fragments for feed, materials,
 * coursework, progress or performance, and setup. onCreate first requires an API key, otherwise it
 * sends the user to login. It then reads course_id and course_type from the intent, looks the
 * course up in the user's saved courses, and builds the tabs. Which pages exist depends on user
 * type and premium status. The pager adapter decides the pages, while tabMap maps names from an
 * optional tab extra to positions. When the course is absent, a CoursesUpdater service is started
 * and the header is not coloured or titled.
 */
package org.weltebex.weltebex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.weltebex.adapter.FeedAdapter;
import org.weltebex.fragments.CourseFeedFragment;
import org.weltebex.fragments.CourseProgressFragment;
import org.weltebex.fragments.CourseSetUpFragment;
import org.weltebex.fragments.CourseworkFragment;
import org.weltebex.fragments.MaterialFragment;
import org.weltebex.fragments.PerformanceFragment;
import org.weltebex.models.Course;
import org.weltebex.models.Feed;
import org.weltebex.models.UserInfo;
import org.weltebex.services.CoursesUpdater;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.Icon;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.util.UIUtils;
import org.weltebex.view.WeltebexTabLayout;

public class CourseActivity extends WeltebexActivity{

    ViewPager viewPager;
    WeltebexTabLayout tabLayout;
    /**
     * Kept with its concrete type so reloadComments and removeFeedEntry can call it directly.
     */
    CourseFeedFragment feedFragment = new CourseFeedFragment();
    Fragment courseworkFragment= new CourseworkFragment();
    Fragment materialFragment = new MaterialFragment();
    Fragment attendanceFragment = new CourseProgressFragment();
    Fragment performanceFragment = new PerformanceFragment();
    Fragment courseSetUpFragment = new CourseSetUpFragment();

    int courseId;
    String courseType;
    Course course;
    /**
     * Maps tab names, as sent in the tab extra, to pager positions; SETUP is added only for
     * teachers without premium.
     */
    private Map<String, Integer> tabMap = new HashMap<String, Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserInfo mUserInfo = UserInfo.getInstance(getApplicationContext());
        // Without an API key the user is sent to login, and onCreate returns before any layout or
        // tab is set up.
        if( mUserInfo.getApiKey() == null) {
            WeltebexUtils.sendToLogin(this);
            return;
        }

        setContentView(R.layout.layout_course_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitle(" ");
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            int scrollRange = -1;
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The scroll range is read on the first offset callback, once layout has happened,
                // and then cached.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // verticalOffset runs from 0 when expanded to minus the range when collapsed, so
                // this is the scroll distance left in pixels; with a range of 300, an offset of
                // -250 gives 50.
                double alpha = (double)(scrollRange + verticalOffset);
                // Within the last 100 pixels, 1 - alpha/100 is passed to addAlpha, so 50 pixels
                // left gives 0.5 and full collapse gives 1. Further out, isShow makes the title
                // blank once instead of on every scroll event.
                if ( alpha < 100 ) {
                    String argbColor = UIUtils.addAlpha("#FFFFFF", (1 - (alpha/100)));
                    int alphaColor = Color.parseColor(argbColor);
                    collapsingToolbarLayout.setCollapsedTitleTextColor(alphaColor);
                    if(course != null)
                        collapsingToolbarLayout.setTitle(course.getName());
                    isShow = true;
                } else if(isShow) {
                    collapsingToolbarLayout.setTitle(" ");
                    isShow = false;
                }
            }
        });

        // course_id defaults to 0 when absent, and course may come back null, which the header
        // code below checks.
        courseId = getIntent().getIntExtra("course_id", 0);
        courseType = getIntent().getStringExtra("course_type");
        course = mUserInfo.getCourses().get(courseId);

        tabMap.put("LATEST", 0);
        tabMap.put("MATERIALS", 1);
        tabMap.put("COURSEWORK", 2);
        tabMap.put("PROGRESS", 3);
        // Only teachers without premium get a SETUP entry, so for them a tab extra of SETUP maps
        // to position 4.
        if(UserInfo.getInstance(this).getUserType().equalsIgnoreCase("teacher") && !mUserInfo.isPremium())
            tabMap.put("SETUP", 4);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The adapter constructor registers a page listener on viewPager, so viewPager must be
        // assigned before the adapter is built.
        viewPager.setAdapter(new CourseFragmentPagerAdapter(getSupportFragmentManager(), this));

        tabLayout = (WeltebexTabLayout) findViewById(R.id.sliding_tabs);
        // The tab layout is told to expect as many tabs as tabMap has entries.
        tabLayout.setTabChildCount(tabMap.size());
        tabLayout.setupWithViewPager(viewPager);

        ImageView headerBackgroundImage = (ImageView) collapsingToolbarLayout.findViewById(R.id.header_background_image);
        if(course == null) {
            // With no cached course, a CoursesUpdater refresh is started and the header keeps its
            // layout defaults.
            startService(new Intent(this, CoursesUpdater.class));
        } else {
            // The stored colour has no leading hash; for example, 3F51B5 becomes #3F51B5 for
            // parseColor. The same colour fills the scrim, the header background and the status
            // bar.
            int intColor = Color.parseColor("#" + course.getColor());

            collapsingToolbarLayout.setContentScrimColor(intColor);
            headerBackgroundImage.setBackgroundColor(intColor);
            UIUtils.setStatusBarColor(intColor, getWindow(), true, false);

            TextView headerCourseName = (TextView) collapsingToolbarLayout.findViewById(R.id.header_course_name);
            String showCode = "";
            // The course code is appended to the header name only for non-premium users.
            if(!mUserInfo.isPremium())
                showCode = "(Code: " + course.getCourseCode() + ")";
            headerCourseName.setText(course.getName().concat(showCode));
        }

        ImageView headerInstImage = (ImageView) collapsingToolbarLayout.findViewById(R.id.header_inst_image);
        loadImage(mUserInfo.getInstitutionImageUrl(), headerInstImage, R.drawable.weltebex_logo);
        Icon capImage = (Icon) collapsingToolbarLayout.findViewById(R.id.cap_image_header);
        capImage.setTypeface(IcomoonTypefaceHolder.getTypeface());
        capImage.setText(R.string.ic_cap);
        TextView profName = (TextView) collapsingToolbarLayout.findViewById(R.id.prof_name);
        if(course != null)
            profName.setText(course.getProfessorName());

        // An optional tab extra such as COURSEWORK selects position 2; a name not in tabMap is
        // ignored.
        if(getIntent().hasExtra("tab")) {
            String tab = getIntent().getStringExtra("tab");
            Integer tabPosition = tabMap.get(tab);
            if(tabPosition != null) {
                tabLayout.getTabAt(tabPosition).select();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow, closes the screen with the slide-out animation.
        finish();
        super.overridePendingTransition(R.anim.slide_out__start, R.anim.slide_out__end);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UserInfo mUserInfo = UserInfo.getInstance(this);
        // Only students close the course screen after POST_TO_COURSE_REQUEST_CODE returns OK.
        if( requestCode == FeedAdapter.POST_TO_COURSE_REQUEST_CODE && resultCode == RESULT_OK && "student".equals(mUserInfo.getUserType())  ) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen name follows the selected tab position; a position outside 0 to 4 sends an
        // empty name.
        int currentTab = tabLayout.getSelectedTabPosition();
        String screenName = "";
        switch(currentTab) {
            case 0:
                screenName = "course_feed";
                break;
            case 1:
                screenName = "course_materials";
                break;
            case 2:
                screenName = "course_coursework";
                break;
            case 3:
                screenName = "course_progress";
                break;
            case 4:
                screenName = "course_setup";
                break;
        }

        GoogleAnalyticsHelper.sendView((WeltebexApplication)getApplication(), screenName);
    }

    @Override
    public void reloadComments(Feed feed) {
        // Forwards feed updates to the feed tab.
        feedFragment.addFeedEntry(feed);
    }

    @Override
    public void removeFeedEntry(Feed feed) {
        feedFragment.removeFeedEntry(feed);
    }

    /**
     * Builds parallel title and fragment lists in the constructor. Three common tabs come first,
     * then PROGRESS for students or PERFORMANCE for everyone else, plus a setup tab for
     * non-students without premium.
     */
    private class CourseFragmentPagerAdapter extends FragmentPagerAdapter {
        private List<String> tabTitles = new ArrayList<String>();
        private List<Fragment> tabFragments = new ArrayList<Fragment>();
        private Context context;
        private final Context changeListenerContext;
        /**
         * Starts at 4 and becomes 5 only when the setup tab is added, keeping getCount equal to
         * the list sizes.
         */
        int PAGE_COUNT = 4;

        public CourseFragmentPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
            this.changeListenerContext = context;
            tabTitles.add("LATEST");
            tabTitles.add("MATERIALS");
            tabTitles.add("COURSEWORK");

            tabFragments.add(feedFragment);
            tabFragments.add(materialFragment);
            tabFragments.add(courseworkFragment);

            UserInfo mUserInfo = UserInfo.getInstance(context);

            if( mUserInfo.getUserType().equalsIgnoreCase("student") ) {
                tabTitles.add("PROGRESS");
                tabFragments.add(attendanceFragment);
            } else {
                tabTitles.add("PERFORMANCE");
                tabFragments.add(performanceFragment);
                if(!UserInfo.getInstance(CourseActivity.this).isPremium()) {
                    PAGE_COUNT = 5;
                    // courseType from the intent picks the label: course gives COURSE SETUP, and
                    // any other value, including null, gives GROUP SETUP.
                    if ("course".equalsIgnoreCase(courseType))
                        tabTitles.add("COURSE SETUP");
                    else tabTitles.add("GROUP SETUP");
                    tabFragments.add(courseSetUpFragment);
                }
            }
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Hides the keyboard on every page switch; the context is the activity passed
                    // into the adapter.
                    UIUtils.hideSoftKeyboard((Activity) changeListenerContext);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int pos) {
            return tabFragments.get(pos);
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return tabTitles.get(pos);
        }

    }

}
