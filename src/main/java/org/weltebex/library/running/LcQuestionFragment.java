/*
 * Shows one multiple-choice question. onCreateView restores any saved answer from the item's
 * response JSON, builds an LC_Question from it and attaches adapters for the question copy, the
 * answer choices and, in review mode, the explanations. Each onResume starts GetQuestionDetails,
 * which reads the question's child items from the database, sorts them by type into those lists,
 * records the correct choice and then calls populateView. In review mode, populateView shows a
 * Correct, Incorrect or Not Answered header through caller. onPause cancels a pending load, and
 * getResponseJson writes the selection back in the same shape onCreateView reads.
 */
package org.weltebex.library.running;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.weltebex.adapter.library.LibrarySectionDocumentAdapter;
import org.weltebex.adapter.library.LibrarySectionQuestionChoiceAdapter;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexLibraryDatabaseHelper;
import org.weltebex.library.models.LibraryItem;
import org.weltebex.models.library.LC_Question;
import org.weltebex.models.library.LC_Question_AnswerChoice;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.util.WeltebexTypefaceSpan;
import org.weltebex.util.StringUtil;
import org.weltebex.view.LatoTypefaceHolder;
import org.json.JSONException;
import org.json.JSONObject;

public class LcQuestionFragment extends LibraryRunningItemFragment {

    /**
     * Null until onCreateView runs with an item; onResume loads details only when it is set.
     */
    LC_Question question;
    RecyclerView answerChoicesRecycleView;
    RecyclerView questionCopy;
    RecyclerView narrationsView;

    LibrarySectionQuestionChoiceAdapter choiceAdapter;
    LibrarySectionDocumentAdapter copyAdapter;
    LibrarySectionDocumentAdapter narrationsAdapter;

    GetQuestionDetails getQuestionDetails;

    View view;
    View explanationHeader;
    /**
     * Set by GetQuestionDetails to the choice flagged correct; if several are flagged, the last
     * one wins. It stays null when no loaded choice is flagged.
     */
    LC_Question_AnswerChoice correctAnswer = null;

    @Override
    public boolean allowNextButton() {
        // Next is enabled only once a choice is selected.
        return choiceAdapter != null && choiceAdapter.selectedChoice() != null;
    }


    @Override
    public String getResponseJson() {
        JSONObject json = new JSONObject();

        try {
            // Two entries: the choice id under the question id, and the choice value under the
            // question's external id. onCreateView reads back the first as the choice id and the
            // second as the choice's external id. A JSONException ends the puts, and the keys
            // added so far are returned.
            json.put(question.getId(), choiceAdapter.selectedId());
            json.put(question.getExternalId(), choiceAdapter.selectedValue());
        }
        catch (JSONException e) {
            // don't worry
        }

        return json.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_library_course_question, container, false);

        if (this.item != null) {

            LibraryItem savedChoice = null;
            LC_Question_AnswerChoice selectedChoice = null;

            // A missing or empty response leaves the question unanswered.
            if (!StringUtil.isEmpty(this.item.getResponseJson())) {

                try {
                    JSONObject json = new JSONObject(this.item.getResponseJson());

                    if (json.has(this.item.getId())) {

                        savedChoice = new LibraryItem();
                        savedChoice.setId(json.getString(this.item.getId()));

                        // The restored choice carries only the saved id and, if present, the saved
                        // external id.
                        selectedChoice = new LC_Question_AnswerChoice(savedChoice);

                        try {
                            if (json.has(this.item.getExternalId())) {
                                selectedChoice.setExternalId(json.getString(this.item.getExternalId()));
                            }
                        } catch (JSONException e1) {
                            // don't worry about adding the external id
                        }

                    }
                } catch (JSONException e) {
                    // don't worry about grabbing the json response
                    // we'll just pretend it didn't exist
                }
            }

            question = new LC_Question(this.item.getId(), this.item.getItemName(), selectedChoice, item);

            question.setExternalId(this.item.getExternalId());

            // populate COPY (Document part of question) into a recycle viewer
            this.questionCopy = (RecyclerView) view.findViewById(R.id.questionCopy);
            // The adapters receive the question's lists before they are filled; populateView
            // notifies them after GetQuestionDetails has filled them.
            copyAdapter = new LibrarySectionDocumentAdapter(question.getQuestionCopyItems(), getActivity());
            questionCopy.setNestedScrollingEnabled(false);
            questionCopy.setLayoutManager(new LinearLayoutManager(getActivity()));
            questionCopy.setAdapter(copyAdapter);

            // populate ANSWER CHOICES into a recycle viewer
            this.answerChoicesRecycleView = (RecyclerView) view.findViewById(R.id.answerChoices);
            ArrayList<LC_Question_AnswerChoice> choices = question.getAnswerChoices();
            // Passes caller and reviewMode so the adapter can report selections and show review
            // state.
            choiceAdapter = new LibrarySectionQuestionChoiceAdapter(getActivity(),
                    choices, getActivity(), caller, question.getSelectedChoice(), reviewMode);
            answerChoicesRecycleView.setNestedScrollingEnabled(false);
            answerChoicesRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
            answerChoicesRecycleView.setAdapter(choiceAdapter);

            // populate ANSWER EXPLANATION (Documents) into a recycle viewer
            if (reviewMode) {
                this.narrationsView = (RecyclerView) view.findViewById(R.id.textNarrationRecycleView);
                narrationsAdapter = new LibrarySectionDocumentAdapter(
                        question.getAnswerExplanationItems(), getActivity());
                narrationsView.setNestedScrollingEnabled(false);
                narrationsView.setLayoutManager(new LinearLayoutManager(getActivity()));
                narrationsView.setAdapter(narrationsAdapter);
            }

            // for the "explanations" header
            explanationHeader = view.findViewById(R.id.explanationHeader);

            View searchTopBar = view.findViewById(R.id.search_top_bar);
            if (searchTopBar != null) {
                searchTopBar.setVisibility(View.GONE);
            }

            // ADDING ANIMATION
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_section);
            view.startAnimation(animation);
        }

        return view;
    }

    /**
     * Cancelling here makes onPostExecute return early, so a pending load does not touch the views
     * after the fragment pauses.
     */
    @Override
    public void onPause() {
        if (getQuestionDetails != null) {
            getQuestionDetails.cancel(true);
        }

        super.onPause();
    }

    /**
     * Details are reloaded on every resume, which is why onPostExecute clears the lists first.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (question != null) {
            getQuestionDetails = new GetQuestionDetails();
            getQuestionDetails.execute();
        }
    }

    /**
     * Null until a load has found a choice flagged correct.
     */
    public LC_Question_AnswerChoice getCorrectAnswer() {
        return correctAnswer;
    }

    private void populateView() {

        if (reviewMode) {

            // Three cases: a selection equal to the correct choice gives Correct, any other
            // selection gives Incorrect, and no selection gives Not Answered. Before details load,
            // correctAnswer is null, so a selected question shows Incorrect.
            if (correctAnswer != null && correctAnswer.equals(question.getSelectedChoice())) {

                int bgColor = ContextCompat.getColor(getActivity(), R.color.correct_answer_color);
                caller.showHeader(getCorrectAnswerText(), bgColor);

            } else if (question.getSelectedChoice() != null){
                int bgColor = ContextCompat.getColor(getActivity(), R.color.incorrect_answer_color);
                caller.showHeader(getIncorrectAnswerText(), bgColor);
            } else {
                int bgColor = ContextCompat.getColor(getActivity(), R.color.incorrect_answer_color);
                caller.showHeader(getNotAnsweredText(), bgColor);
            }

            this.narrationsView = (RecyclerView) view.findViewById(R.id.textNarrationRecycleView);
        }

        copyAdapter.notifyDataSetChanged();
        choiceAdapter.notifyDataSetChanged();
        if (narrationsAdapter != null) {
            narrationsAdapter.notifyDataSetChanged();

            // The explanations header is toggled only in review mode, the only mode where
            // narrationsAdapter exists, and hides when there are no explanation items.
            if (question.getAnswerExplanationItems().size() == 0) {
                explanationHeader.setVisibility(View.GONE);
            } else {
                explanationHeader.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The span ranges assume the icon string is one character: icon at 0..1, then "   Correct" is
     * 10 characters, so the label font spans 1..11.
     */
    protected CharSequence getCorrectAnswerText() {

        SpannableStringBuilder text = new SpannableStringBuilder(getContext().getString(R.string.ic_check));
        text.append("   Correct");
        text.setSpan(new WeltebexTypefaceSpan("", IcomoonTypefaceHolder.getTypeface()), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        text.setSpan(new WeltebexTypefaceSpan("black", LatoTypefaceHolder.getTypeface("black")),1,11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return text;
    }

    protected CharSequence getIncorrectAnswerText() {

        // Same layout: "   Incorrect" is 12 characters, so the label span ends at 1 + 12 = 13.
        SpannableStringBuilder text = new SpannableStringBuilder(getContext().getString(R.string.ic_x));
        text.append("   Incorrect");
        text.setSpan(new WeltebexTypefaceSpan("", IcomoonTypefaceHolder.getTypeface()), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        text.setSpan(new WeltebexTypefaceSpan("black", LatoTypefaceHolder.getTypeface("black")),1,13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return text;
    }

    protected CharSequence getNotAnsweredText() {

        // "   Not Answered" is 15 characters, so the label span ends at 1 + 15 = 16.
        SpannableStringBuilder text = new SpannableStringBuilder(getContext().getString(R.string.ic_x));
        text.append("   Not Answered");
        text.setSpan(new WeltebexTypefaceSpan("", IcomoonTypefaceHolder.getTypeface()), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        text.setSpan(new WeltebexTypefaceSpan("black", LatoTypefaceHolder.getTypeface("black")),1,16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return text;
    }

    /**
     * Reads the children off the UI thread; onPostExecute then sorts them on the UI thread and
     * refreshes the view.
     */
    private class GetQuestionDetails extends AsyncTask<Void,Void,Void> {

        private ArrayList<LibraryItem> children;

        @Override
        protected Void doInBackground(Void... arg0) {
            children = WeltebexLibraryDatabaseHelper.getChildItems("Question", item.getId());
            return null;
        }

        @Override
        protected void onPostExecute(Void dummy) {

            if (isCancelled()) {
                return;
            }

            // Cleared first because this runs on every resume and would otherwise add the same
            // copy, choices and explanations again.
            question.getAnswerChoices().clear();
            question.getQuestionCopyItems().clear();
            question.getAnswerExplanationItems().clear();

            for (LibraryItem child : children) {

                child.getItemContentType();

                // Children of any other type are ignored; a child with a null type would throw
                // NullPointerException in this switch.
                switch (child.getItemType()) {
                    case "Image":

                        try {
                            if (child.getProperties() != null) {
                                // An image is shown only when it has a non-empty
                                // image_file_location; an exception here just skips that image.
                                if (!StringUtil.isEmpty(child.getProperties().get("image_file_location"))) {
                                    question.addQuestionCopyItem(child);
                                }
                            }
                        } catch (Exception e) {
                            // don't worry about error
                        }

                        break;
                    case "Text":
                        question.addQuestionCopyItem(child);
                        break;
                    case "Choice":

                        try {
                            if (child.getProperties() != null) {
                                LC_Question_AnswerChoice c
                                        = new LC_Question_AnswerChoice(child);

                                // An exception while building the choice skips only that choice.
                                if (c.getIsCorrect()) {
                                    correctAnswer = c;
                                }

                                question.addAnswerChoice(c);
                            }
                        } catch (Exception e) {
                            // don't worry about error
                        }

                        break;
                    case "AnswerExp":
                        question.addAnswerExplanationItem(child);
                        break;

                }
            }

            // With no copy items, the question's own item is shown as its copy, but only when the
            // question has a non-empty name.
            if (question.getQuestionCopyItems().size() == 0 && !StringUtil.isEmpty(question.getName())) {
                question.getQuestionCopyItems().add(question.getItem());
            }

            // Runs only after all lists are rebuilt, so the header and the adapters see the
            // complete data.
            populateView();
        }
    }

}
