/*
 * Base for the fragments that show one library item while it runs. The factory picks the concrete
 * fragment from the item's type and hands it the item, the bottom-bar caller and the review flag,
 * which subclasses read from the protected fields. Subclasses must decide whether Next is allowed
 * and supply their response JSON.
 */
package org.weltebex.library.running;

import androidx.fragment.app.Fragment;

import org.weltebex.library.models.LibraryItem;

public abstract class LibraryRunningItemFragment extends Fragment {
    protected LibraryItem item;
    protected LcBottomBarFragmentInterface caller;
    protected boolean reviewMode = false;

    /**
     * "Document", "Text" and any unknown type all get the document view. The switch on a String
     * throws NullPointerException if the item type is null.
     */
    public static LibraryRunningItemFragment newInstance(LibraryItem item, LcBottomBarFragmentInterface caller, boolean reviewMode){
        LibraryRunningItemFragment fragment;
        switch(item.getItemType()){
            case "Document":
                fragment = new LcDocumentFragment();
                break;
            case "Text":
                fragment = new LcDocumentFragment();
                break;
            case "Question":
                fragment = new LcQuestionFragment();
                break;
            case "Report":
                fragment = new LcResultsFragment();
                break;
            case "Hyperlink":
                fragment = new LcHyperlinkFragment();
                break;
            case "YouTube":
                fragment = new LcYouTubeFragment();
                break;
            default:
                fragment = new LcDocumentFragment();
                break;
        }
        // The data is set on the instance directly, not through fragment arguments.
        fragment.setData(item, caller, reviewMode);
        return fragment;
    }

    public void setData(LibraryItem item, LcBottomBarFragmentInterface caller, boolean reviewMode){
        this.item = item;
        this.caller = caller;
        this.reviewMode = reviewMode;
    }

    //method to prevent user from proceeding unless the minimum requirments have been met.
    public abstract boolean allowNextButton();

    //returns any responses that may have been saved in the form of a parsable JSON
    public abstract String getResponseJson();
}
