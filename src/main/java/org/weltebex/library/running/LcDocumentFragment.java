/*
 * Shows the Text items under the current library item as a vertical list. onCreateView inflates
 * the layout and binds an adapter to itemList. Each onResume starts GetDocumentChildren, which
 * reads child items from the database off the UI thread and refills itemList in onPostExecute.
 * When the adapter reports ready through onAdapterViewReady, a mask over the list fades out and is
 * removed. onCreateView must run first, because both later steps use the docAdapter and fadeMask
 * it assigns.
 */
package org.weltebex.library.running;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.weltebex.adapter.library.LibrarySectionDocumentAdapter;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexLibraryDatabaseHelper;
import org.weltebex.library.models.LibraryItem;

public class LcDocumentFragment extends LibraryRunningItemFragment implements LcDocumentAdapterInterface{
    protected static final String SCREEN_NAME = "course_feed";
    RecyclerView sectionList;
    LibrarySectionDocumentAdapter docAdapter;
    /**
     * Passed to the adapter in onCreateView; onPostExecute refills it in place and then notifies
     * docAdapter.
     */
    ArrayList<LibraryItem> itemList = new ArrayList<>();
    View fadeMask;
    /**
     * Stays null until the first onAdapterViewReady that has a context. Once it is set, later
     * calls do nothing, so the mask fades only once per fragment instance.
     */
    Animation fadeInAnimation;
    View view;

    @Override
    public boolean allowNextButton() {
        return true;
    }

    @Override
    public String getResponseJson() {
        return null;
    }

    @Override
    public void onAdapterViewReady() {
        // animate the fadeout mask
        if (fadeInAnimation == null && getContext() != null) {
            fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_mask);
            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                // When the fade ends, the mask is detached from its parent so it no longer lies
                // over the list.
                @Override
                public void onAnimationEnd(Animation animation) {
                    ((ViewGroup)fadeMask.getParent()).removeView(fadeMask);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            fadeMask.startAnimation(fadeInAnimation);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_library_course_document, container, false);
        sectionList = view.findViewById(R.id.document_parts);
        fadeMask = view.findViewById(R.id.fadeMask);
        docAdapter = new LibrarySectionDocumentAdapter(itemList, getActivity(), this);
        sectionList.setNestedScrollingEnabled(false);
        sectionList.setLayoutManager(new LinearLayoutManager(getActivity()));
        sectionList.setAdapter(docAdapter);

        View searchTopBar = view.findViewById(R.id.search_top_bar);
        if (searchTopBar != null) {
            searchTopBar.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new task runs on every resume, so the list reloads each time the screen comes back.
        new GetDocumentChildren().execute();
    }


    private class GetDocumentChildren extends AsyncTask<Void, Void, ArrayList<LibraryItem>> {
        @Override
        protected ArrayList<LibraryItem> doInBackground(Void... params) {
            ArrayList<LibraryItem> texts = new ArrayList<>();
            // With no current item the task returns an empty list and the screen shows no text.
            if (item != null) {
                ArrayList<LibraryItem> childItems = WeltebexLibraryDatabaseHelper.getChildItems(item.getItemType(),
                        item.getId());
                // A Text item with no children is listed by itself, so a leaf text page still
                // shows its own content.
                if (childItems.size() == 0) {
                    if ("Text".equals(item.getItemType())) {
                        childItems.add(item);
                    }
                }

                for (LibraryItem childItem : childItems) {
                    // Only children of type Text are kept, and any other type is skipped.
                    switch (childItem.getItemType()) {
                        case "Text":
                            texts.add(childItem);
                            break;
                    }
                }
            }
            return texts;
        }

        @Override
        protected void onPostExecute(ArrayList<LibraryItem> texts) {
            // The adapter's list is refilled here, on the UI thread that reads it; cleared first so
            // repeated resumes do not duplicate entries.
            itemList.clear();
            itemList.addAll(texts);
            docAdapter.notifyDataSetChanged();
        }
    }
}
