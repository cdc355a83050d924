/*
 * Hosts the library screen as a two-tab pager and, on each resume, refreshes the user's saved
 * library into the local database. The pager adapter returns the same two child fragment instances
 * held in fields, and switchTabs moves the selection between them. onResume registers a receiver
 * and starts LibraryUpdateService for the user's library under the marketplace action. The
 * receiver saves each enrollment with its product in the background, and onPause unregisters it.
 */
package org.weltebex.library.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexLibraryDatabaseHelper;
import org.weltebex.library.models.LibraryEnrollment;
import org.weltebex.services.library.LibraryUpdateService;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.util.UIUtils;
import org.weltebex.view.WeltebexTabLayout;
import org.json.JSONArray;

public class LibraryMarketplaceFragment extends Fragment {

    private BroadcastReceiver mylibraryBroadcastReceiver;

    WeltebexTabLayout slidingTabs;
    /**
     * Created together with this fragment; the adapter hands out these same two objects for
     * positions 0 and 1.
     */
    Fragment exploreMaterialFragment = new LibraryMarketplaceMaterialsFragment();
    Fragment myLibraryFragment = new MyLibraryFragement();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View viewroot = inflater.inflate(R.layout.fragment_core_tab_layout,
                container, false);

        ViewPager viewPager = (ViewPager) viewroot.findViewById(R.id.view_pager);
        viewPager.setAdapter(new LibraryMarketplaceFragmentPagerAdapter(getChildFragmentManager(), getActivity()));

        UIUtils.customizeSearchView(viewroot, getActivity());

        slidingTabs = (WeltebexTabLayout) viewroot.findViewById(R.id.sliding_tabs);
        // Two tabs, matching the adapter's PAGE_COUNT.
        slidingTabs.setTabChildCount(2);
        slidingTabs.setupWithViewPager(viewPager);

        // Parses the enrollment array and saves only the enrollments that carry a product, each as
        // the pair enrollment then product; parse errors are ignored, and nothing on screen is
        // refreshed after the save.
        mylibraryBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String result = intent.getStringExtra("result");
                    JSONArray jarray = new JSONArray(result);
                    List<LibraryEnrollment> enrolled = LibraryEnrollment.parseFromJson(jarray);
                    ArrayList<Object> lproducts = new ArrayList<Object>();
                    for (LibraryEnrollment enrolledObj : enrolled) {
                        if (enrolledObj.getProduct() != null) {
                            lproducts.add(enrolledObj);
                            lproducts.add(enrolledObj.getProduct());
                        }
                    }

                    SaveLibraryObjects ex = new SaveLibraryObjects(lproducts);
                    ex.execute();
                } catch (Exception e) {
                }
            }

        };
        return viewroot;
    }

    /**
     * Selects the other tab: position 0 goes to 1, and any other position goes to 0.
     */
    public void switchTabs() {

        TabLayout.Tab exploreTab = slidingTabs.getTabAt(0);
        TabLayout.Tab myLibraryTab = slidingTabs.getTabAt(1);

        int tabPosition = slidingTabs.getSelectedTabPosition();

        if (tabPosition == 0) {
            myLibraryTab.select();
        } else {
            exploreTab.select();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mylibraryBroadcastReceiver);
    }

    private class SaveLibraryObjects extends AsyncTask<Void, Void, Void> {

        ArrayList<Object> objects;

        public SaveLibraryObjects(ArrayList<Object> objects) {
            this.objects = objects;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            WeltebexLibraryDatabaseHelper.saveLibraryObjects(objects);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent i = new Intent(getActivity(), LibraryUpdateService.class);
        i.putExtra("uri", "/content/mylibrary");
        // Shares the MARKETPLACE_INTENT action with LibraryMarketplaceExploreFragment, so any
        // receiver registered for that action at the time gets this reply.
        i.putExtra("intentName", LibraryMarketplaceExploreFragment.MARKETPLACE_INTENT);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mylibraryBroadcastReceiver, new IntentFilter(LibraryMarketplaceExploreFragment.MARKETPLACE_INTENT));
        if(getActivity() != null){
            WeltebexUtils.showMaterialsInLibraryDialog(getActivity());
            getActivity().startService(i);
            int tabPosition = slidingTabs.getSelectedTabPosition();
            String analyticsLabel = "";
            // The screen-view name follows the selected tab; any other position sends an empty
            // name.
            switch (tabPosition){
                case 0:
                    analyticsLabel = "core_library_explore";
                    break;
                case 1:
                    analyticsLabel = "core_library_mylibrary";
                    break;
            }
            GoogleAnalyticsHelper.sendView((WeltebexApplication) getActivity().getApplication(), analyticsLabel);
        }
    }

    /**
     * Fixed two-page adapter in which positions 0 and 1 map to the title and fragment at the same
     * index, so PAGE_COUNT has to stay equal to both array lengths.
     */
    private class LibraryMarketplaceFragmentPagerAdapter extends FragmentPagerAdapter {
        final int PAGE_COUNT = 2;
        private String tabTitles[] = new String[]{"LIBRARY", "SAVED"};
        private Fragment tabFragments[] = new Fragment[]{exploreMaterialFragment, myLibraryFragment};
        private Context context;

        public LibraryMarketplaceFragmentPagerAdapter(FragmentManager fm, Context context) {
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

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

    }
}
