/*
 * Builds a bottom tab bar that wraps an activity's existing content. attach lifts the content view
 * out of the activity's content frame and puts the bar there, and the first setItems inflates the
 * bar layout and moves that content into the bar's user content container. Each tab has a position
 * that keys three maps, holding its analytics label, its fragment and its view, plus a string tag
 * marking it active or inactive. Selecting a tab replaces the content container with that tab's
 * fragment, and unselecting removes the old fragment; the bar hides itself while the soft keyboard
 * is open.
 */
package org.weltebex.bar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.R;
import org.weltebex.ui.fonticon.Icon;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.util.UIUtils;

public class BottomBar extends RelativeLayout implements View.OnClickListener {
    private static final String ACTIVE_TAG = "ACTIvE";
    private static final String INACTIVE_TAG = "INACTIVE";
    protected ViewGroup mItemContainer;
    /**
     * Keys are tab positions, which match each tab view's child index in mItemContainer when items
     * are added once into an empty container; findTabPosition relies on that match.
     */
    protected Map<Integer, Fragment> mFragmentMap = new HashMap<>();
    protected Map<Integer, String> analyticsEventMap = new HashMap<>();
    protected Map<Integer, View> viewsMap = new HashMap<>();
    protected Context mContext;
    protected ViewGroup mUserContentContainer;
    protected View mUserContent;
    protected ViewGroup mOuterContainer;
    protected Activity mActivity;

    public BottomBar(Activity context, int actionBarHeight, int tabOnTop) {
        super(context);
        mContext = context;
        mActivity = context;
    }

    /*
     * Moves the activity's current content view into the bar
     * and puts the bar in its place.
     */
    public static BottomBar attach(Activity activity, Bundle savedInstanceState, int actionBarHeight, int tabOnTop) {
        BottomBar bar = new BottomBar(activity, actionBarHeight, tabOnTop);
        ViewGroup decorView = (ViewGroup) activity.findViewById(android.R.id.content);
        bar.mUserContent = decorView.getChildAt(0);
        decorView.removeView(bar.mUserContent);

        // Index 0 makes the bar the first child of the content frame. The lifted content shows
        // again only when setItems triggers initializeViews, so attach must be followed by
        // setItems.
        decorView.addView(bar, 0);
        return bar;
    }

    @Override
    public void onClick(View v) {
        // Every tab view gets a tag in updateItems. A tap on an inactive tab logs that tab's title
        // as the analytics action, then unselects the active tab before selecting this one, so the
        // old fragment is removed before the new one replaces the container.
        if (v.getTag().equals(INACTIVE_TAG)) {
            int current_position = findTabPosition(v);
            String event = analyticsEventMap.get(current_position);
            GoogleAnalyticsHelper.sendClickEvent(
                    (WeltebexApplication) mContext.getApplicationContext(),
                    "bottom_bar", event, "", 0);
            unselectTab(findViewWithTag(ACTIVE_TAG));
            selectTab(v);
        } else {
            // A tap on the tab that is already active scrolls a list with id list_feed back to its
            // top if the bar's hierarchy holds one, and does nothing otherwise.
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list_feed);
            if (recyclerView != null) {
                recyclerView.smoothScrollToPosition(0);
            }
        }
    }

    public void setItems(BottomBarItemBase... items) {
        updateItems(items);
    }

    /**
     * Runs once, from the first updateItems call, because mItemContainer stays null until this
     * method sets it.
     */
    protected void initializeViews() {
        ViewCompat.setElevation(this, UIUtils.getPixels(8, mContext));
        View rootView = inflate(mContext, R.layout.bottom_bar_item_container, this);
        mUserContentContainer = (ViewGroup) rootView.findViewById(R.id.user_content_container);
        mOuterContainer = (ViewGroup) rootView.findViewById(R.id.bottom_bar_outer_container);
        mItemContainer = (ViewGroup) rootView.findViewById(R.id.bottom_bar_item_container);
        // Moves the content view taken by attach into the bar, so attach must have set
        // mUserContent first.
        mUserContentContainer.addView(mUserContent);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                // The gap between the root view's height and the bottom of the visible frame is
                // taken as the keyboard height. For example, a 1920 px root whose visible frame
                // ends at 1100 gives 820, which is above 200, so the bar is hidden.
                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > 200) {
                    /*
                     * Keyboard is open
                     */
                    mOuterContainer.setVisibility(View.GONE);
                }
                if (keypadHeight <= 200) {
                    /*
                     * Keyboard is closed
                     */
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mOuterContainer.setVisibility(View.VISIBLE);
                        }
                    }, 50);

                }
            }
        });
    }

    protected void updateItems(BottomBarItemBase... items) {
        if (mItemContainer == null) {
            initializeViews();
        }
        LinearLayout.LayoutParams params = null;
        int width = 0;
        if (items != null && items.length > 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Tabs share the screen width equally by integer division, so 1080 px over 4 items
            // gives 270 px each, and any remainder pixels go unused.
            width = displayMetrics.widthPixels / items.length;
        }
        int nextPosition = 0;
        for (BottomBarItemBase item : items) {
            View view = item.getView(mContext);
            params = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            view.setOnClickListener(this);
            // Positions count from 0 in item order and serve as the key in all three maps.
            analyticsEventMap.put(nextPosition, item.getTitle());
            mFragmentMap.put(nextPosition, item.getFragment());
            viewsMap.put(nextPosition, view);
            nextPosition++;

            mItemContainer.addView(view, params);
        }
        // Tags and the starting selection are set in a second pass, once every tab view is in the
        // container. A selected item makes selectTab load its fragment at once.
        for (int i = 0; i < items.length; i++) {
            BottomBarItemBase item = items[i];
            View view = viewsMap.get(i);
            if (item.isSelected()) {
                view.setTag(ACTIVE_TAG);
                selectTab(view);
            } else {
                view.setTag(INACTIVE_TAG);
            }
        }
    }

    /**
     * Greys the tab's icon and title where present, marks the tab inactive and commits removal of
     * its fragment, which is found by the view's child index.
     */
    protected void unselectTab(View viewWithTag) {
        Icon fontIcon = (Icon) viewWithTag.findViewById(R.id.font_icon);
        TextView title = viewWithTag.findViewById(androidx.media.R.id.title);
        if (fontIcon != null) {
            fontIcon.setTextColor(mContext.getResources().getColor(R.color.bottom_bar_tab_inactive));
        }
        if (title != null) {
            title.setTextColor(mContext.getResources().getColor(R.color.bottom_bar_tab_inactive));
        }
        viewWithTag.setTag(INACTIVE_TAG);
        Fragment fragment = mFragmentMap.get(findTabPosition(viewWithTag));
        FragmentManager fragmentManager = ((WeltebexActivity) mContext).getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(fragment);
        fragmentTransaction.commit();
    }

    protected void selectTab(View v) {
        // Hides the keyboard before switching. Unlike unselectTab, the icon and title views are
        // used without null checks, so the tab layout must contain both.
        UIUtils.hideSoftKeyboard(mActivity);
        Icon fontIcon = (Icon) v.findViewById(R.id.font_icon);
        TextView title = v.findViewById(androidx.media.R.id.title);
        fontIcon.setTextColor(mContext.getResources().getColor(R.color.weltebex_logo_color));
        title.setTextColor(mContext.getResources().getColor(R.color.weltebex_logo_color));
        v.setTag(ACTIVE_TAG);
        Fragment fragment = mFragmentMap.get(findTabPosition(v));
        FragmentManager fragmentManager = ((WeltebexActivity) mContext).getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace swaps whatever fragment is in the user content container for this tab's
        // fragment, in a transaction that commit schedules rather than runs at once.
        fragmentTransaction.replace(R.id.user_content_container, fragment);
        fragmentTransaction.commit();
    }

    protected int findTabPosition(View viewWithTag) {
        for (int i = 0; i < mItemContainer.getChildCount(); i++) {
            if (mItemContainer.getChildAt(i).equals(viewWithTag)) {
                return i;
            }
        }
        // A view that is not one of the tab children falls back to position 0, the first tab.
        return 0;
    }

}
