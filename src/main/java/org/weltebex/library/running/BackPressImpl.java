package org.weltebex.library.running;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

/**
 * Back handling for a fragment that shows its screens as child fragments on a back stack: Back
 * goes to the child first, then pops the child back stack.
 */
public class BackPressImpl implements OnBackPressListener {

    private final Fragment parentFragment;

    public BackPressImpl(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    /**
     * Returns false, leaving Back to the caller, when the fragment is not attached or its child
     * back stack is empty. Otherwise the visible child that is an OnBackPressListener handles it
     * if it can, else the top entry is popped; either way the press counts as handled.
     */
    @Override
    public boolean onBackPressed() {
        if (parentFragment == null || !parentFragment.isAdded()) {
            return false;
        }
        FragmentManager childManager = parentFragment.getChildFragmentManager();
        if (childManager.getBackStackEntryCount() == 0) {
            return false;
        }
        List<Fragment> children = childManager.getFragments();
        for (int i = children.size() - 1; i >= 0; i--) {
            Fragment child = children.get(i);
            if (child instanceof OnBackPressListener && child.isVisible()) {
                if (((OnBackPressListener) child).onBackPressed()) {
                    return true;
                }
                break;
            }
        }
        childManager.popBackStack();
        return true;
    }
}
