/*
 * Shows an enrolled product's course content as a one-page tabbed pager whose single page is a
 * sections list fragment. Once the host passes a product through setProductData, every resume
 * starts a background task. That task reads the product's milestones from the library database,
 * fills in each milestone's content packs and child sections, and replaces the shared milestones
 * list. When the task finishes, populateView hands that list to the sections fragment, builds a
 * fresh pager adapter and tab strip, and may select a tab named in the activity's intent. Every
 * started task is kept so that onDestroy can cancel them all.
 */
package org.weltebex.library.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexLibraryDatabaseHelper;
import org.weltebex.library.models.LibraryEnrollment;
import org.weltebex.library.models.LibraryMilestone;
import org.weltebex.library.models.LibraryProduct;
import org.weltebex.util.UIUtils;
import org.weltebex.view.WeltebexTabLayout;

public class LibraryCourseDetailsEnrolled extends Fragment implements RequestScrollPositionInterface {

    /**
     * Stays null until setProductData is called; while it is null, onResume starts no load.
     */
    LibraryProduct product = null;
    LibraryEnrollment enrollment;
    /**
     * GetMilestones fills this on its worker thread and populateView reads it afterwards; the same
     * list object is handed to the sections fragment.
     */
    ArrayList<LibraryMilestone> milestones = new ArrayList<>();
    View view;
    ViewPager viewPager;
    private Map<String, Integer> tabMap = new HashMap<>();
    /**
     * Every task started in onResume is kept here, finished ones included, so onDestroy can cancel
     * whichever are still running.
     */
    private ArrayList<AsyncTask<Void, Void, Void>> asyncTasks = new ArrayList<>();
    /**
     * Kept so that the next adapter built by populateView can detach the previous listener from
     * the pager.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Created on the first populateView and reused on later resumes; it is null until then.
     */
    LibraryCourseSectionsListFragment libraryCourseSectionsListFragment;

    /**
     * Must run before onResume, or no milestones are loaded.
     */
    public void setProductData(LibraryProduct product, LibraryEnrollment enrollment) {
        this.product = product;
        this.enrollment = enrollment;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.library_fragment_course_details_enrolled, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new load starts on every resume, so coming back to the screen rereads the database and
        // rebuilds the pager.
        if (product != null && getActivity() != null) {
            GetMilestones getMilestones = new GetMilestones();
            asyncTasks.add(getMilestones);
            getMilestones.execute();
        }


    }

    @Override
    public String onRequestScrollInteractions() {
        // Delegates to the sections list and returns null until the first finished load has
        // created it.
        if (libraryCourseSectionsListFragment != null) {
            return libraryCourseSectionsListFragment.onRequestScrollInteractions();
        }
        return null;
    }

    @Override
    public void onDestroy() {
        for (AsyncTask<Void, Void, Void> asyncTask : asyncTasks) {
            asyncTask.cancel(true);
        }
        super.onDestroy();
    }

    private void populateView() {

        //if milestone packs and sections are loaded.
        //set them to the sublist fragments and initialize view pager.

        if (libraryCourseSectionsListFragment == null) {
            // The fragment must exist before the adapter below is built, because the adapter
            // copies this field into its page array when it is constructed.
            libraryCourseSectionsListFragment = LibraryCourseSectionsListFragment.newInstance(this);
        }

        libraryCourseSectionsListFragment.setMilestoneData(milestones, product);

        // The pager is looked up before the adapter is created, since the adapter's constructor
        // attaches its listener to this field.
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        viewPager.setAdapter(new CourseFragmentPagerAdapter(getChildFragmentManager(), getActivity()));

        WeltebexTabLayout tabLayout = (WeltebexTabLayout) view.findViewById(R.id.sliding_tabs);
        tabLayout.setTabChildCount(1);
        tabLayout.setupWithViewPager(viewPager);

        // The intent's "tab" extra is looked up in tabMap to get a position; a name that is not in
        // the map leaves the default tab selected.
        if (getActivity().getIntent().hasExtra("tab")) {
            String tab = getActivity().getIntent().getStringExtra("tab");
            Integer tabPos = tabMap.get(tab);
            if (tabPos != null) {
                //select the tab that is in the intent 'extras'
                tabLayout.getTabAt(tabPos).select();
            }
        }
    }

    private class GetMilestones extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (product != null) {
                // Each milestone gets its content packs by milestone id and its sections as child
                // items of type "milestone", keyed by the id as a string; for example, id 7 gives
                // the key "7".
                ArrayList<LibraryMilestone> ms = WeltebexLibraryDatabaseHelper.getMilestones(product.getId());

                for (LibraryMilestone m : ms) {
                    m.setPacks(WeltebexLibraryDatabaseHelper.getContentPacks(m.getId()));
                    m.setSections(WeltebexLibraryDatabaseHelper.getChildItems("milestone", String.valueOf(m.getId())));
                }

                // Clearing and refilling keeps the list object that the sections fragment already
                // holds, instead of swapping in a new one.
                milestones.clear();
                milestones.addAll(ms);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A task that onDestroy has cancelled leaves the view alone.
            if (!isCancelled()) {
                populateView();
            }
        }
    }

    private class CourseFragmentPagerAdapter extends FragmentPagerAdapter {
        /**
         * Must match the length of both arrays below, because getItem and getPageTitle index them
         * directly by position.
         */
        final int PAGE_COUNT = 1;
        private String[] tabTitles = new String[]{"SECTIONS"};
        /**
         * Takes the field's value at construction time, which is why populateView creates the
         * fragment first.
         */
        private Fragment[] tabFragments = new Fragment[]{libraryCourseSectionsListFragment};
        private Context context;
        private final Context changeListenerContext;

        public CourseFragmentPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
            changeListenerContext = context;
            // Each populateView builds a new adapter; removing the old listener keeps a single
            // listener on the pager instead of one more per resume.
            if (pageChangeListener != null) {
                viewPager.removeOnPageChangeListener(pageChangeListener);
            }
            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                // The cast assumes the stored context is the host activity, which holds because
                // populateView passes getActivity().
                @Override
                public void onPageSelected(int position) {
                    //On page changes get the view that has focus and hide the keyboard if it is open.
                    UIUtils.hideSoftKeyboard((Activity) changeListenerContext);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };
            viewPager.addOnPageChangeListener(pageChangeListener);
        }

        @Override
        public Fragment getItem(int position) {
            return tabFragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }

}
