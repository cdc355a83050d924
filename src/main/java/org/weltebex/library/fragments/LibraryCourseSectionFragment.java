/*
 * Shows one tab per library section given to setTabsData and puts the chosen section's fragment
 * under the tabs, in a child fragment container. Tab building reads the section list, the
 * requested current section and the product, so setTabsData must run before onCreateView.
 * selectTab is the one path for changing section. It records the position and the caller action,
 * restyles the tab, notifies fragmentCommunicator, swaps the child fragment and reports the
 * section id to the hosting activity. If the new fragment is an LcExamFragment, the tab row is
 * hidden and the options menu is rebuilt with a countdown timer and a pause icon. The lifecycle
 * callbacks and the timer callbacks then stop, restart or reset that timer.
 */
package org.weltebex.library.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import org.weltebex.weltebex.LibraryCourseSectionRunningActivity;
import org.weltebex.weltebex.R;
import org.weltebex.library.models.LibraryItem;
import org.weltebex.library.models.LibraryProduct;
import org.weltebex.library.running.LcBottomBarActivityInterface;
import org.weltebex.library.running.LcBottomBarFragmentInterface;
import org.weltebex.library.running.LcExamFragment;
import org.weltebex.library.running.LcSectionFragment;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.Icon;
import org.weltebex.util.ICountdownTimer;
import org.weltebex.util.UIUtils;
import org.weltebex.view.WeltebexTabLayout;
import org.weltebex.view.CountdownTimerTextView;

/**
 * Acts as the bottom-bar host for section fragments and as the caller that receives countdown
 * timer events.
 */
public class LibraryCourseSectionFragment extends Fragment implements LcBottomBarActivityInterface, ICountdownTimer {

    /**
     * Set from outside; selectTab calls its tabChange only when it is non-null.
     */
    public LcBottomBarFragmentInterface fragmentCommunicator;
    WeltebexTabLayout tabLayout;
    /**
     * Holds the reason for the last selection: "initial", "selected", "next" or "previous". It
     * stays "select" until selectTab first runs.
     */
    protected String tabCallerAction = "select";
    protected int currentTabPosition = 0;
    /**
     * Index i here is tab index i, because onCreateView adds tabs in list order.
     */
    protected ArrayList<LibraryItem> tabSectionsModel = new ArrayList<>();

    /**
     * True while the shown section fragment is an LcExamFragment. It decides whether the menu
     * shows a timer and whether titles reach the app bar.
     */
    protected boolean examMode = false;
    CountdownTimerTextView timer;
    Icon pause;
    LcSectionFragment currentSectionFragment;
    protected LibraryItem currentSection;
    protected LibraryProduct product;


    /**
     * Clears the list before copying so that repeated calls replace the sections instead of
     * appending. The list keeps its own references, and duplicates are kept.
     */
    public void setTabsData(ArrayList<LibraryItem> sections, LibraryItem currentSection, LibraryProduct product) {
        this.tabSectionsModel.clear();
        this.tabSectionsModel.addAll(sections);
        this.currentSection = currentSection;
        this.product = product;
    }

    @Override
    public void navigateNextScreen(Boolean allow, String callerAction) {
        if (allow) {
            Log.i("BB", "ALLOW GO NEXT");
            nextTab();
        } else {
            Log.i("BB", "DONT ALLOW GO NEXT");
        }
    }

    @Override
    public void navigateToScreen(int tabPosition) {
        // Unlike goToTab, this does not check for an "unavailable" status before selecting.
        selectTab(tabPosition, "selected");
    }

    @Override
    public int getCurrentTabPosition() {
        return currentTabPosition;
    }

    @Override
    public void setTabAsCompleted(int position) {
        // Looks up the item by position, so an index outside the section list throws from
        // ArrayList.get.
        setTabAsCompleted(position, tabSectionsModel.get(position));
    }

    @Override
    public void navigateBackScreen(Boolean allow, String callerAction) {
        if (allow) {
            Log.i("BB", "ALLOW GO BACK");
            previousTab();
        } else {
            Log.i("BB", "DONT ALLOW GO BACK");
        }
    }

    @Override
    public void setAppbarTitle(String title) {
        // While an exam runs, the title is dropped so the app bar keeps the exam timer.
        if (examMode) {
            return;
        }

        if (getActivity() != null && getActivity() instanceof LibraryCourseSectionRunningActivity) {
            ((LibraryCourseSectionRunningActivity) getActivity()).setAppbarTitle(title);
        }
    }

    @Override
    public void finishLevel() {
        getActivity().finish();
    }

    @Override
    public void notifyDataSetChanged() {
    }

    // LIFE CYCLE
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the fragment gets no onCreateOptionsMenu, and no timer or pause item
        // is ever built.
        setHasOptionsMenu(true);
    }

    /**
     * Passes true as the second argument; onPause passes false for the same call.
     */
    protected void requestPause() {
        if (currentSectionFragment != null && currentSectionFragment instanceof LcExamFragment) {
            ((LcExamFragment) currentSectionFragment).requestPauseExam(timer.getElapsedTime(), true);
            if (timer != null)
                timer.stop();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (examMode) {
            // A timer is built only when the current section has a "duration" property.
            boolean validTimer = currentSection != null & currentSection.getProperties().get("duration") != null;

            if (validTimer) {
                try {
                    inflater.inflate(R.menu.menu_exam_appbar, menu);
                    timer = (CountdownTimerTextView) menu.findItem(R.id.clock_countdown).getActionView();
                    timer.setPadding(25, 0, 25, 0);

                    // The duration is scaled by 60 and any "elapsed_time" is taken off it. For
                    // example, duration "45" and elapsed_time "600" give maxDuration 2700,
                    // overallDuration 2100 and warning 270.
                    int maxDuration = Integer.parseInt(currentSection.getProperties().get("duration")) * 60;
                    int overallDuration = currentSection.getProperties().get("elapsed_time") != null ?
                            maxDuration - Integer.parseInt(currentSection.getProperties().get("elapsed_time")) : maxDuration;
                    timer.setCaller(this);
                    timer.setMaxDuration(maxDuration);
                    timer.setOverallDuration(overallDuration);

                    timer.setWarningDuration(maxDuration / 10);
                    timer.run();

                    pause = (Icon) menu.findItem(R.id.clock_pause).getActionView();
                    pause.setTypeface(IcomoonTypefaceHolder.getTypeface());
                    pause.setText(R.string.ic_pause);
                    pause.setTextSize(14);
                    pause.setTextColor(getResources().getColor(R.color.white));
                    pause.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestPause();
                        }
                    });

                    timer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestPause();
                        }
                    });
                } catch (Exception ignore) {
                    // A failed parse, a missing menu item or a wrong view type lands here.
                    // Removing both items and nulling the fields lets the later null checks skip
                    // all timer work.
                    menu.removeItem(R.id.clock_countdown);
                    menu.removeItem(R.id.clock_pause);
                    timer = null;
                    pause = null;
                }
            }

        } else {
            // Outside exam mode, every menu item this fragment or others added is removed.
            menu.clear();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the pause item is handled here. Unlike requestPause, this path does not stop the
        // timer.
        if (item.getItemId() != R.id.clock_pause) {
            return super.onOptionsItemSelected(item);
        }
        if (currentSectionFragment != null && currentSectionFragment instanceof LcExamFragment) {
            ((LcExamFragment) currentSectionFragment).requestPauseExam(timer.getElapsedTime(), true);
        }
        return true;
    }

    // VIEW CONTROLS
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lc_running_section, container, false);
        // The tab count is set before any tab is added. Adding tabs may call selectTab, which
        // replaces the child fragment while the view is still being built.
        tabLayout = (WeltebexTabLayout) view.findViewById(R.id.sliding_tabs);

        tabLayout.setTabChildCount(tabSectionsModel.size());
        for (int i = 0; i < tabSectionsModel.size(); i++) {
            addTab(i, tabSectionsModel.get(i));
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the section list goes into the bundle; currentSection, product and the tab position
        // are not saved.
        outState.putParcelableArrayList("sections", tabSectionsModel);
    }


    @Override
    public void onPause() {
        // Saves elapsed time through the exam fragment and stops the clock, but only when a timer
        // was built.
        if (currentSectionFragment != null && currentSectionFragment instanceof LcExamFragment) {
            if (timer != null) {
                ((LcExamFragment) currentSectionFragment).requestPauseExam(timer.getElapsedTime(), false);
                timer.stop();
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Rebuilds the timer from the section properties each time, using the same numbers as
        // onCreateOptionsMenu.
        if (examMode && timer != null) {
            boolean validTimer = currentSection != null & currentSection.getProperties().get("duration") != null;

            if (validTimer) {
                // The timer is stopped before it is set up again, so run() never starts a second
                // count on a running one.
                timer.stop();
                int maxDuration = Integer.parseInt(currentSection.getProperties().get("duration")) * 60;
                int overallDuration = currentSection.getProperties().get("elapsed_time") != null ?
                        maxDuration - Integer.parseInt(currentSection.getProperties().get("elapsed_time")) : maxDuration;

                timer.setCaller(this);
                timer.setMaxDuration(maxDuration);
                timer.setOverallDuration(overallDuration);

                timer.setWarningDuration(maxDuration / 10);
                timer.run();
            }
        }

        super.onResume();
    }

    // TAB CONTROLS
    public String getTabCallerAction() {
        return tabCallerAction;
    }


    /**
     * Styles a tab from the item's status. "Complete" shows as completed. "InProgress" shows as
     * selected and is also selected when the requested section is not in the list; with several
     * such items the last one wins. Any other status shows as disabled. An id match with
     * currentSection then selects the tab. For example, with A Complete, B InProgress and C
     * requested and listed, B only looks selected and C becomes the active tab.
     */
    protected void addTab(int tabPosition, LibraryItem item) {
        TabLayout.Tab tab = tabLayout.newTab();

        tabLayout.addTab(tab);

        if ("Complete".equals(item.getStatus())) {
            setTabAsCompleted(tabPosition, item);
        } else if ("InProgress".equals(item.getStatus())) {
            setTabAsSelected(tabPosition, item);
            // A listed requested section is selected at its own position below, so it wins.
            if (!tabSectionsModel.contains(currentSection)) {
                selectTab(tabPosition, "initial");
            }
        } else {

            // Disabled tabs stay clickable when there is no product or the product is not
            // sequential.
            setTabAsDisabled(tabPosition, item, product == null || product != null && !product.isSequential());
        }

        // Ids are compared with ==, separate from the list membership check above.
        if (currentSection.getId() == item.getId()) {
            selectTab(tabPosition, "initial");
            setTabAsSelected(tabPosition, item);
        }
    }

    /**
     * Puts a freshly inflated completed view on the tab. The first child of the tab layout, cast
     * to LinearLayout, holds one view per tab. Position 0 never has its clickability changed.
     */
    public void setTabAsCompleted(int tabPosition, LibraryItem item) {
        TabLayout.Tab tab = tabLayout.getTabAt(tabPosition);
        View completedTab = LayoutInflater.from(getActivity()).inflate(R.layout.lc_running_tab_completed, null);
        Icon circle = (Icon) completedTab.findViewById(R.id.circle);
        circle.setTypeface(IcomoonTypefaceHolder.getTypeface());

        TextView title = (TextView) completedTab.findViewById(androidx.media.R.id.title);
        title.setText(item.getItemName());

        removeCustomViewFromTab(tab);
        tab.setCustomView(completedTab);

        if (tabPosition > 0) {
            LinearLayout ll = (LinearLayout) tabLayout.getChildAt(0);
            ll.getChildAt(tabPosition).setClickable(true);
        }
    }

    /**
     * Compares tabs by reference and returns -1 when nothing matches in the scanned range.
     */
    protected int findTabPosition(TabLayout.Tab tab) {
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            TabLayout.Tab tabChild = tabLayout.getTabAt(i);
            if (tab == tabChild) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The circle shows a 1-based number, so position 2 shows "3". Position 0 keeps the layout's
     * default circle text.
     */
    public void setTabAsSelected(int tabPosition, LibraryItem item) {
        TabLayout.Tab tab = tabLayout.getTabAt(tabPosition);
        View tabView = LayoutInflater.from(getActivity()).inflate(R.layout.lc_running_tab_selected, null);
        TextView circle = (TextView) tabView.findViewById(R.id.circle);

        TextView title = (TextView) tabView.findViewById(androidx.media.R.id.title);
        title.setText(item.getItemName());

        removeCustomViewFromTab(tab);
        tab.setCustomView(tabView);
        if (tabPosition > 0) {
            circle.setText(Integer.toString(tabPosition + 1));
            LinearLayout ll = (LinearLayout) tabLayout.getChildAt(0);
            ll.getChildAt(tabPosition).setClickable(true);
        }
    }

    /**
     * The click listener calls selectTab directly, so the clickable flag alone decides whether a
     * disabled tab can be opened. No status check applies there.
     */
    public void setTabAsDisabled(int tabPosition, LibraryItem item, boolean clickable) {
        TabLayout.Tab tab = tabLayout.getTabAt(tabPosition);
        View tabView = LayoutInflater.from(getActivity()).inflate(R.layout.lc_running_tab_disabled, null);
        TextView circle = (TextView) tabView.findViewById(R.id.circle);
        TextView title = (TextView) tabView.findViewById(androidx.media.R.id.title);
        title.setText(item.getItemName());

        removeCustomViewFromTab(tab);

        tab.setCustomView(tabView);
        if (tabPosition > 0) {
            circle.setText(Integer.toString(tabPosition + 1));
            tabView.setClickable(clickable);
            LinearLayout ll = (LinearLayout) tabLayout.getChildAt(0);
            ll.getChildAt(tabPosition).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(tabPosition, "selected");
                }
            });
            ll.getChildAt(tabPosition).setClickable(clickable);
        }
    }

    /**
     * The caller action is stored before tabChange so listeners see the new value.
     * currentSectionFragment and currentSection change at once, even though commit() applies the
     * replacement later.
     */
    public void selectTab(int newTabPosition, String callerAction) {
        tabCallerAction = callerAction;
        tabLayout.getTabAt(newTabPosition).select();
        currentTabPosition = newTabPosition;

        setTabAsSelected(newTabPosition, tabSectionsModel.get(newTabPosition));

        UIUtils.hideSoftKeyboard(getActivity());
        if (fragmentCommunicator != null) {
            fragmentCommunicator.tabChange(currentTabPosition, tabCallerAction);
        }


        LibraryItem item = tabSectionsModel.get(newTabPosition);
        // The fragment gets this as its bottom-bar host, plus the tab layout's child count and the
        // product.
        LcSectionFragment fragment = LcSectionFragment.newInstance(currentTabPosition, tabLayout.getChildCount(),
                item, this, product);
        fragment.setData(item.getCurrentItem(), tabSectionsModel.size(), newTabPosition);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.course_running_section, fragment);
        transaction.commit();

        currentSectionFragment = fragment;
        currentSection = item;

        if (getActivity() instanceof LibraryCourseSectionRunningActivity) {
            ((LibraryCourseSectionRunningActivity) getActivity()).updateSectionId(item.getId());
        }

        // Only the exam branch invalidates the menu, so onCreateOptionsMenu runs again with
        // examMode true and the new currentSection.
        if (fragment instanceof LcExamFragment) {
            examMode = true;
          getActivity().invalidateOptionsMenu();
            hideTabLayout();
        } else {
            examMode = false;
            showTabLayout();
        }
    }

    /**
     * Detaches the tab's old custom view from its parent before it is replaced. Android refuses to
     * add a view that still has a parent.
     */
    protected void removeCustomViewFromTab(TabLayout.Tab tab) {
        View customView = (View) tab.getCustomView();
        if (customView != null) {
            ViewParent parentCustomView = customView.getParent();
            if (parentCustomView != null) {
                ((ViewGroup) parentCustomView).removeView(customView);
            }
        }
    }

    public void nextTab() {
        // Stops at the last tab and skips a next section marked "unavailable". With 4 sections and
        // current position 3, nothing happens.
        if (currentTabPosition < tabSectionsModel.size() - 1 && !"unavailable".equals(tabSectionsModel.get(currentTabPosition + 1).getStatus())) {
            selectTab(currentTabPosition + 1, "next");
        }
    }

    public void goToTab(int tabPosition) {
        // Refuses sections marked "unavailable"; any other status is selected.
        if (!"unavailable".equals(tabSectionsModel.get(tabPosition).getStatus())) {
            selectTab(tabPosition, "selected");
        }
    }

    public void previousTab() {
        // Does nothing on the first tab or when the previous section is "unavailable".
        if (currentTabPosition > 0) {
            LibraryItem tabModel = tabSectionsModel.get(currentTabPosition - 1);
            if (currentTabPosition != 0 && !"unavailable".equals((tabModel).getStatus())) {
                selectTab(currentTabPosition - 1, "previous");
            }
        }
    }

    protected void hideTabLayout() {
        // Only a VISIBLE tab row is hidden; an INVISIBLE one is left as it is.
        if (tabLayout != null && tabLayout.getVisibility() == View.VISIBLE) {
            tabLayout.setVisibility(View.GONE);
        }
    }

    protected void showTabLayout() {
        if (tabLayout != null && tabLayout.getVisibility() == View.GONE) {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTimerExpired() {
        if (currentSectionFragment != null && currentSectionFragment instanceof LcExamFragment) {
            ((LcExamFragment) currentSectionFragment).submitExamOnTimer();
        }

    }

    @Override
    public void onDisableTimer() {
        // An exam without a usable duration has no timer or pause item to hide.
        if (currentSectionFragment != null && currentSectionFragment instanceof LcExamFragment && timer != null) {
            timer.stop();
            timer.setVisibility(View.GONE);
            pause.setVisibility(View.GONE);
        }
    }

    @Override
    public void resetTimer(int maxduration, int overallDuration) {
        if (currentSectionFragment != null && currentSectionFragment instanceof LcExamFragment) {
            if (timer != null) {
                timer.setMaxDuration(maxduration);
                timer.setOverallDuration(overallDuration);
                timer.setWarningDuration(maxduration / 10);
                timer.run();
            }
        }
    }
}
