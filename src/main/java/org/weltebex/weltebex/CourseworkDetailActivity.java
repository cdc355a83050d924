/*
 * Hosts a single detail fragment under the tag course_detail, chosen by the type extra. material
 * gives a material detail, overview gives a library HTML page, and any other value gives an
 * assignment. The tag lookup runs first, so a fragment the manager has restored is reused rather
 * than a second one being added. reloadComments passes feed updates on only when the hosted
 * fragment is an assignment and the entry has comments.
 */
package org.weltebex.weltebex;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.weltebex.fragments.AssignmentFragment;
import org.weltebex.fragments.MaterialDetailFragment;
import org.weltebex.library.fragments.LibraryHtmlFragment;
import org.weltebex.models.Feed;

public class CourseworkDetailActivity extends WeltebexActivity {

    public static final String MATERIAL_TYPE="material";
    public static final String COURSE_OVERVIEW_TYPE = "overview";
    String detailType;
    Fragment detailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_coursework_detail);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent incoming = getIntent();

        // When present, the title extra replaces the action bar title.
        if(incoming.hasExtra("title")) {
            actionBar.setTitle(incoming.getExtras().getString("title"));
        }
        // With no extras at all, no fragment is added and detailFragment stays null.
        if(incoming.getExtras() != null) {
            detailType = incoming.getExtras().getString("type");
            detailFragment = getSupportFragmentManager().findFragmentByTag("course_detail");
            if (detailFragment != null) {
                // The fragment manager has already restored the detail fragment.
            } else if (MATERIAL_TYPE.equals(detailType)) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                detailFragment = new MaterialDetailFragment();
                fragmentTransaction.add(R.id.layout_cousework, detailFragment, "course_detail");
                fragmentTransaction.commit();
            } else if (COURSE_OVERVIEW_TYPE.equals(detailType)) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                detailFragment = new LibraryHtmlFragment();
                fragmentTransaction.add(R.id.layout_cousework, detailFragment, "course_detail");
                fragmentTransaction.commit();
            } else {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                detailFragment = new AssignmentFragment();
                fragmentTransaction.add(R.id.layout_cousework, detailFragment, "course_detail");
                fragmentTransaction.commit();
            }
        }
    }

    @Override
    public void reloadComments(Feed feedEntry) {
        if(detailFragment instanceof AssignmentFragment) {
            if(feedEntry !=null && feedEntry.getComments() !=null )
                ((AssignmentFragment) detailFragment).reloadCommets(feedEntry);
        }
    }
}
