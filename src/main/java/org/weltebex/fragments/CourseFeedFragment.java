/*
 * Reuses FeedFragment's screen for a single course. It reads course_id and course_name from the
 * hosting activity's intent before the parent builds the view. When the feed list exists and is
 * empty, a "post_to_course" placeholder carrying the course id is inserted first. The floating
 * action button and the search bar are then hidden.
 */
package org.weltebex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.weltebex.weltebex.R;
import org.weltebex.models.Feed;

public class CourseFeedFragment extends FeedFragment {


    protected static final String SCREEN_NAME = "course_feed";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle extras = getActivity().getIntent().getExtras();

        if (extras != null) {
            // If reading the extras throws, courseId falls back to 0, while courseName keeps its
            // value.
            try {
                courseId = extras.getInt("course_id");
                courseName = extras.getString("course_name");
            } catch (Exception e){
                courseId = 0;
            }
        }
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (feeds != null && feeds.size() == 0) {
            Feed feed = new Feed();
            feed.setCourseId(courseId);
            feed.setType("post_to_course");
            feeds.add(0, feed);
        }
        View searchView = view.findViewById(R.id.search_top_bar);
        FloatingActionButton fab = (FloatingActionButton)view.findViewById(R.id.fab);
        fab.hide();
        if (searchView != null) {
            searchView.setVisibility(View.GONE);
        }
        return view;
    }
}
