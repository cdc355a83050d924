/*
 * Runs a row of tabs inside containers supplied by the caller, without being a view itself.
 * setItems adds each tab's view to the item container, records its fragment by position and tags
 * it active or inactive. A tap on an inactive tab restyles the old and new tabs and swaps the new
 * tab's fragment into the content container. Fragments go through the host fragment's child
 * manager when a host fragment is given, and through the activity's manager otherwise.
 */
package org.weltebex.bar;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.R;

public class TopBar implements View.OnClickListener {
    private static final String ACTIVE_TAG = "TOP_BAR_ACTIvE";
    private static final String INACTIVE_TAG = "TOP_BAR_INACTIVE";
    protected Fragment mFragment;
    protected WeltebexActivity mActivity;
    protected ViewGroup mItemContainer;
    protected Map<Integer, Fragment> mFragmentMap = new HashMap<>();
    protected ViewGroup mUserContentContainer;

    public TopBar(WeltebexActivity weltebexActivity, Fragment fragment, ViewGroup itemContainer, ViewGroup userContentContainer) {
        mActivity = weltebexActivity;
        mFragment = fragment;
        mItemContainer = itemContainer;
        mUserContentContainer = userContentContainer;
    }

    @Override
    public void onClick(View v) {
        if (v.getTag().equals(INACTIVE_TAG)) {
            // The active tab is found among the tapped view's siblings by its tag. Taps on the tab
            // that is already active do nothing.
            View active = ((View) v.getParent()).findViewWithTag(ACTIVE_TAG);
            if (active != null) {
                unselectTab(active);
            }
            selectTab(v);
        }
    }

    public void setItems(BottomBarItemBase... items) {
        // Without an item container, nothing is added and the items are dropped.
        if (mItemContainer == null) {
            return;
        }
        LinearLayout.LayoutParams params = null;
        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Fewer than four tabs split the screen width evenly, so 1080 px over 3 gives 360 px each.
        // Four or more tabs keep their natural width.
        if (items.length < 4) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            width = displayMetrics.widthPixels / items.length;
        }
        for (int i = 0; i < items.length; i++) {
            BottomBarItemBase item = items[i];
            View view = item.getView(mActivity);
            params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            view.setOnClickListener(this);
            mFragmentMap.put(i, item.getFragment());
            mItemContainer.addView(view, params);
            // Selection can happen in the same pass because the view is already in the container,
            // so findTabPosition finds its index.
            if (item.isSelected()) {
                view.setTag(ACTIVE_TAG);
                selectTab(view);
            } else {
                view.setTag(INACTIVE_TAG);
            }
        }
    }

    protected void unselectTab(View viewWithTag) {
        // Resets the tab to a fixed white highlight and black title. Its fragment is left in place
        // for the next selectTab to replace.
        viewWithTag.findViewById(R.id.highlight_bar).
                setBackgroundColor(Color.parseColor("#FFFFFF"));
        ((TextView) viewWithTag.findViewById(androidx.media.R.id.title)).
                setTextColor(Color.parseColor("#000000"));
        viewWithTag.setTag(INACTIVE_TAG);
    }

    protected void selectTab(View v) {
        v.findViewById(R.id.highlight_bar).
                setBackgroundColor(mActivity.getResources().getColor(R.color.weltebex_logo_color));
        ((TextView) v.findViewById(androidx.media.R.id.title)).
                setTextColor(mActivity.getResources().getColor(R.color.weltebex_logo_color));
        v.setTag(ACTIVE_TAG);
        Fragment fragment = mFragmentMap.get(findTabPosition(v));
        // A tab with no fragment only changes how it looks.
        if (fragment != null) {
            FragmentManager fragmentManager = null;
            if (mFragment != null) {
                fragmentManager = mFragment.getChildFragmentManager();
            } else {
                fragmentManager = mActivity.getSupportFragmentManager();
            }
            FragmentManager fragmentMgr = fragmentManager;
            FragmentTransaction fragmentTransaction = fragmentMgr.beginTransaction();
            fragmentTransaction.replace(mUserContentContainer.getId(), fragment);
            fragmentTransaction.commit();
        }
    }

    protected int findTabPosition(View viewWithTag) {
        for (int i = 0; i < mItemContainer.getChildCount(); i++) {
            if (mItemContainer.getChildAt(i).equals(viewWithTag)) {
                return i;
            }
        }
        // A view that is not among the tab children maps to position 0.
        return 0;
    }

}
