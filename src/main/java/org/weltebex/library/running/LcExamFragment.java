/*
 * Runs an exam section: it shows the current question with its sequence number and a bookmark
 * toggle, and a header bar that opens a list of every question in the section. Tapping the bar
 * calls toggleQuestionsView. If the list is closed, it starts GetQuestions, which reads the
 * section's child items from the library database; populateQuestionDropdown then shows the list
 * with a Submit Exam button. Each submit path first shows a dialog and then runs
 * SaveSection(false, true), while pausing runs SaveSection(true, false, timeLeft). Each background
 * task is added to the inherited asyncTasks list. Review mode stops the timer, hides the bookmark
 * and never offers Submit.
 */
package org.weltebex.library.running;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.weltebex.adapter.library.ExerciseResultsAdapter;
import org.weltebex.weltebex.LibraryCourseSectionRunningActivity;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexLibraryDatabaseHelper;
import org.weltebex.library.models.LibraryItem;
import org.weltebex.models.library.LC_Question;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.Icon;
import org.weltebex.util.StringUtil;

public class LcExamFragment extends LcSectionFragment implements LcBottomBarFragmentInterface {

    /**
     * Shows whether the question list is open: the circledown glyph when closed and the selected
     * variant while the list is shown.
     */
    Icon downArrowIcon;
    Icon bookmarkIcon;
    View currentItemBar;

    RecyclerView questionList;
    ExerciseResultsAdapter adapter;
    /**
     * Backing list for the question-list adapter. GetQuestions clears and refills this same
     * object, so the adapter built in setupViews keeps pointing at it.
     */
    ArrayList<LC_Question> questions = new ArrayList<LC_Question>();

    /**
     * Cast from the host in setupViews and null-checked before each action-bar call.
     */
    LibraryCourseSectionRunningActivity activity;

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_lc_running_section_exam_inner, container, false);
    }

    @Override
    protected void setupViews(){
        TextView itemSequence = (TextView)view.findViewById(R.id.title_circle);

        currentItemBar = view.findViewById(R.id.current_item_bar);
        TextView titleBarCurrentItem = (TextView)view.findViewById(R.id.question_title);
        bookmarkIcon = (Icon)view.findViewById(R.id.bookmark_icon);
        downArrowIcon = (Icon)view.findViewById(R.id.downarrow_icon);

        // When the item has no sequence, the circle and the title bar keep whatever text the
        // layout gives them.
        String sequence = currentItem.getProperties().get("sequence");

        if (!StringUtil.isEmpty(sequence)) {
            itemSequence.setText(sequence);
            titleBarCurrentItem.setText("Question " + sequence);
        }

        downArrowIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());
        // Starts unselected; loadFragment then sets the real state from the item's "bookmark"
        // property.
        bookmarkIcon.setText(R.string.ic_bookmark_unselected);

        // Only outside review mode does the bookmark icon get the icon font and a click handler;
        // in review mode it is removed from the layout.
        if (!isReviewMode()) {

            bookmarkIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());
            bookmarkIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flip and the database write run off the UI thread; the icon is updated
                    // in onPostExecute.
                    ToggleBookmarkQuestion toggle = new ToggleBookmarkQuestion();
                    asyncTasks.add(toggle);
                    toggle.execute();
                }
            });
        } else {
            timer.onDisableTimer();
            bookmarkIcon.setVisibility(View.GONE);
        }

        downArrowIcon.setText(R.string.ic_circledown);
        currentItemBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleQuestionsView();
            }
        });

        // A host that is not a LibraryCourseSectionRunningActivity makes this cast throw
        // ClassCastException.
        activity = (LibraryCourseSectionRunningActivity) getActivity();
        questionList = (RecyclerView)view.findViewById(R.id.question_list);
        adapter = new ExerciseResultsAdapter(getActivity(), questions, LcExamFragment.this, true);
        questionList.setLayoutManager(new LinearLayoutManager(getActivity()));
        questionList.setAdapter(adapter);
    }

    @Override
    protected void loadFragment(){
        super.loadFragment();

        // The duration property is in minutes and the timer counts in seconds, while elapsed_time
        // is subtracted as seconds. For example, duration "30" with elapsed_time "600" gives 1800
        // total and 1200 left. A value that is not an integer string leaves the exam untimed, as
        // the section fragment then built no timer. Review mode never starts the timer.
        if (timer != null && section.getProperties().get("duration") != null && !isReviewMode()) {
            try {
                int duration = Integer.parseInt(section.getProperties().get("duration")) * 60;
                int timeLeft = duration;

                if (section.getProperties().get("elapsed_time") != null) {
                    int timeElapsed = Integer.parseInt(section.getProperties().get("elapsed_time"));
                    // The result is not clamped: duration "30" with elapsed_time "2000" gives 1800
                    // - 2000 = -200, which is passed to resetTimer as it is.
                    timeLeft = duration - timeElapsed;
                }
                timer.resetTimer(duration, timeLeft);
            } catch (NumberFormatException ignore) {
            }
        }

        // If the question list was left open when the fragment loads again, it switches back to
        // the question view so the new item is visible.
        if (questionList.getVisibility() == View.VISIBLE && mainLayout.getVisibility() == View.GONE) {
            questionList.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
        }

        // Only the exact string "true" counts as bookmarked; a missing property or any other value
        // shows the unselected glyph.
        if ("true".equals(currentItem.getProperties().get("bookmark"))) {
            bookmarkIcon.setText(R.string.ic_bookmark_selected);
        } else {
            bookmarkIcon.setText(R.string.ic_bookmark_unselected);
        }
    }

    /**
     * Undoes the list mode that populateQuestionDropdown set up, by removing the Submit button and
     * restoring the action bar, before the parent navigates to the chosen item.
     */
    @Override
    public void navigateToItem(String itemId){
        hideBottomBarActionButton();
        if (activity != null) {
            activity.showActionBar();
        }
        super.navigateToItem(itemId);
    }

    /**
     * Asks for confirmation before saving; choosing No closes the dialog and nothing is saved. The
     * confirmed save always runs as SaveSection(false, true).
     */
    protected void saveSection(boolean saveInBackground, boolean checkResponse) {

        new AlertDialog.Builder(getActivity())
                .setTitle("Are you Sure?")
                .setMessage("Are you sure you want to submit this test?")
                .setPositiveButton("Yes, Submit", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Same steps as the other submit paths: clear list-mode UI, then start the
                        // save task.
                        hideBottomBarActionButton();
                        if (activity != null) {
                            activity.showActionBar();
                        }
                        SaveSection save = new SaveSection(false, true);
                        asyncTasks.add(save);
                        save.execute();
                    }
                })
                .setNegativeButton("No", null).show();
    }

    /**
     * Closing the list updates the footer, resets the arrow, removes Submit and restores the
     * action bar, but only when footerTitle exists; otherwise just the two views are swapped.
     * Example: sequence "3" and total_children "10" give "3 of 10".
     */
    protected void toggleQuestionsView() {
        if (questionList.getVisibility() == View.VISIBLE) {
            questionList.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);

            if (footerTitle != null) {
                String totalItems = section.getProperties().get("total_children");
                String sequence = currentItem.getProperties().get("sequence");

                if (!StringUtil.isEmpty(totalItems) && !StringUtil.isEmpty(sequence)) {
                    footerTitle.setText(sequence + " of " + totalItems);
                } else {
                    footerTitle.setText("");
                }

                downArrowIcon.setText(R.string.ic_circledown);
                hideBottomBarActionButton();
                if (activity != null) {
                    activity.showActionBar();
                }
            }

        } else {
            // Opening the list always reloads the children from the database instead of reusing
            // the questions already held.
            GetQuestions getCourses = new GetQuestions();
            asyncTasks.add(getCourses);
            getCourses.execute();
        }
    }

    /**
     * Called when time runs out. The dialog is not cancelable and has only a submit button, so
     * back or an outside tap cannot dismiss it; the exam is left only by submitting.
     */
    public void submitExamOnTimer() {

        new AlertDialog.Builder(getActivity())
            .setTitle("Time Expired")
            .setMessage("Exam time has expired. Please submit your exam.")
            .setPositiveButton("Yes, Submit", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    hideBottomBarActionButton();
                    if (activity != null) {
                        activity.showActionBar();
                    }
                    SaveSection save = new SaveSection(false, true);
                    asyncTasks.add(save);
                    save.execute();
                }
            })
            .setCancelable(false).show();

    }

    /**
     * Run by the Submit Exam button that populateQuestionDropdown installs.
     */
    protected void requestSubmitExam() {
        new AlertDialog.Builder(getActivity())
            .setTitle("Are you Sure?")
            .setMessage("Are you sure you want to submit this test?")
            .setPositiveButton("Yes, Submit", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    hideBottomBarActionButton();
                    if (activity != null) {
                        activity.showActionBar();
                    }
                    SaveSection save = new SaveSection(false, true);
                    asyncTasks.add(save);
                    save.execute();
                }
            })
            .setNegativeButton("No", null).show();
    }

    /**
     * timeLeft is handed to SaveSection so the remaining time is saved with the paused section.
     * When prompt is false, the save starts right away with no dialog.
     */
    public void requestPauseExam(long timeLeft, boolean prompt) {

        if (prompt) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Are you Sure?")
                    .setMessage("Are you sure you want to pause this test?")
                    .setPositiveButton("Yes, Pause", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            SaveSection save = new SaveSection(true, false, timeLeft);
                            asyncTasks.add(save);
                            save.execute();
                        }
                    })
                    .setNegativeButton("No", null).show();
        } else {
            SaveSection save = new SaveSection(true, false, timeLeft);
            asyncTasks.add(save);
            save.execute();
        }
    }

    /**
     * Called from GetQuestions after questions has been refilled, so notifyDataSetChanged makes
     * the adapter redraw the new list.
     */
    protected void populateQuestionDropdown() {
        questionList.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);

        downArrowIcon.setText(R.string.ic_circledown_selected);
        if (activity != null) {
            activity.hideActionBar();
        }
        adapter.notifyDataSetChanged();

        // show the submit button while the question list is open
        if (footerTitle != null && !isReviewMode()) {

            showBottomBarActionButton("Submit Exam", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestSubmitExam();
                }
            });
        }
    }

    /**
     * In an exam Next is always enabled, even for an unanswered question.
     */
    @Override
    protected boolean allowNextButton() {
        return true;
    }

    /**
     * Flips the current item's "bookmark" between "true" and "false" and writes the whole item
     * back with updateItem.
     */
    private class ToggleBookmarkQuestion extends AsyncTask<Void,Void,Void> {

        @Override
        protected Void doInBackground(Void... arg0) {

            if ("true".equals(currentItem.getProperties().get("bookmark"))) {
                currentItem.getProperties().put("bookmark", "false");
            } else {
                currentItem.getProperties().put("bookmark", "true");
            }

            WeltebexLibraryDatabaseHelper.updateItem(currentItem);

            return null;
        }

        @Override
        protected void onPostExecute(Void dummy) {

            // A cancelled task skips only the icon update; the property change and the database
            // write have already happened in doInBackground.
            if (!isCancelled()) {

                if ("true".equals(currentItem.getProperties().get("bookmark"))) {
                    bookmarkIcon.setText(R.string.ic_bookmark_selected);
                } else {
                    bookmarkIcon.setText(R.string.ic_bookmark_unselected);
                }
            }

        }
    }

    /**
     * Collects the rows into its own children list on the worker thread and copies them into
     * questions on the UI thread, so the adapter's list changes only on the main thread.
     */
    private class GetQuestions extends AsyncTask<Void,Void,Void> {

        private final ArrayList<LC_Question> children = new ArrayList<LC_Question>();

        @Override
        protected Void doInBackground(Void... arg0) {

            ArrayList<LibraryItem> items = WeltebexLibraryDatabaseHelper.getChildItems(section.getItemType(), section.getId());

            for(LibraryItem item : items) {
                // Each child is wrapped with no selected choice and keeps its LibraryItem.
                children.add(new LC_Question(item.getId(), item.getItemName(), null, item));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void dummy) {

            if (!isCancelled()) {
                questions.clear();
                questions.addAll(children);
                populateQuestionDropdown();
            }
        }

    }

}
