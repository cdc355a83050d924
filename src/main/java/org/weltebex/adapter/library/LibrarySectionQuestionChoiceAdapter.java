/*
 * Lists the answer choices of a question, each as a radio row or as a dropdown of whole numbers,
 * and keeps the user's pick in adapter-level fields that the holders write and the caller reads
 * through selectedId, selectedValue and selectedChoice. A preset selection passed to the
 * constructor is matched as rows bind. Tapping a radio row toggles the pick and calls
 * notifyDataSetChanged so every row rebinds with the right checked state; in review mode rows are
 * locked and tinted to show the correct answer and a wrong pick. Changes of selection ask the
 * caller to show its next button.
 */
package org.weltebex.adapter.library;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.weltebex.weltebex.R;
import org.weltebex.library.models.LibraryItem;
import org.weltebex.library.running.LcBottomBarFragmentInterface;
import org.weltebex.models.library.LC_Question_AnswerChoice;

public class LibrarySectionQuestionChoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each tint list gives the same color for enabled and disabled, so a button's tint does not
     * change when it is disabled.
     */
    private static final ColorStateList UNCHECKED_COLORSTATE_LIST = new ColorStateList(
            new int[][]{
                    new int[]{-android.R.attr.state_enabled}, //disabled
                    new int[]{android.R.attr.state_enabled} //enabled
            },
            new int[]{
                    Color.parseColor("#aeaeae") // disabled
                    , Color.parseColor("#aeaeae") //enabled
            }
    );
    private static final ColorStateList CHECKED_COLORSTATE_LIST = new ColorStateList(
            new int[][]{
                    new int[]{-android.R.attr.state_enabled}, //disabled
                    new int[]{android.R.attr.state_enabled} //enabled
            },
            new int[]{
                    Color.BLACK // disabled
                    , Color.BLACK // enabled
            }
    );
    private static final ColorStateList CORRECT_COLORSTATE_LIST = new ColorStateList(
            new int[][]{
                    new int[]{-android.R.attr.state_enabled}, //disabled
                    new int[]{android.R.attr.state_enabled} //enabled
            },
            new int[]{
                    Color.parseColor("#0cc49f") // disabled
                    , Color.parseColor("#0cc49f") // enabled
            }
    );
    private static final ColorStateList INCORRECT_COLORSTATE_LIST = new ColorStateList(
            new int[][]{
                    new int[]{-android.R.attr.state_enabled}, //disabled
                    new int[]{android.R.attr.state_enabled} //enabled
            },
            new int[]{
                    Color.parseColor("#d04d4d") // disabled
                    , Color.parseColor("#d04d4d") // enabled
            }
    );

    /**
     * May start as a preset pick from the constructor; RadioAnswerChoice.bind swaps in this list's
     * own instance when it matches by equals.
     */
    LC_Question_AnswerChoice selectedChoice = null;
    List<LC_Question_AnswerChoice> answerChoices;
    Activity activity;
    LcBottomBarFragmentInterface caller;
    /**
     * For radio rows these hold the choice's id and external id; for a dropdown both hold the
     * chosen number as text. Both stay null until a matching row binds or a pick is made.
     */
    private String selectedId, selectedValue;
    private RadioGroup radioGroup;
    Context context;
    private boolean reviewMode = false;

    /**
     * The raw ArrayList is stored as a list of LC_Question_AnswerChoice, so any other element type
     * fails only when its row is bound. activity must not be null, as findViewById is called on it
     * here.
     */
    public LibrarySectionQuestionChoiceAdapter(Context context, ArrayList answerChoices, Activity a, LcBottomBarFragmentInterface caller, LC_Question_AnswerChoice selectedChoice, boolean inReviewMode) {
        this.answerChoices = answerChoices;
        this.activity = a;
        this.caller = caller;
        this.selectedChoice = selectedChoice;
        this.context = context;
        this.reviewMode = inReviewMode;
        this.radioGroup = activity.findViewById(R.id.lc_answer_choices_group);
    }

    public String selectedId() {
        return this.selectedId;
    }

    public String selectedValue() {
        return this.selectedValue;
    }

    public LC_Question_AnswerChoice selectedChoice() {
        return selectedChoice;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int viewType = getItemViewType(position);
        switch (viewType) {
            case 0:
                ((RadioAnswerChoice) holder).bind(answerChoices.get(position));
                return;
            case 1:
                ((DropdownAnswerChoice) holder).bind(answerChoices.get(position));
                return;
            default:
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A choice with no type is shown as a radio row.
        if (answerChoices.get(position).getType() == null) {
            return 0;
        }
        String type = answerChoices.get(position).getType();
        // Only the exact "Dropdown" gives 1; "Radio" and any unknown type give 0.
        switch (type) {
            case "Radio":
                return 0;
            case "Dropdown":
                return 1;
            default:
                return 0;
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the activity rather than the stored context.
        LayoutInflater inflater = LayoutInflater.from(activity);

        switch (viewType) {
            case 0:
                return new RadioAnswerChoice(inflater.inflate(R.layout.lc_component_radio_answer_choice,
                        parent, false));
            case 1:
                return new DropdownAnswerChoice(inflater.inflate(R.layout.lc_component_dropdown_answer_choice,
                        parent, false));

            default:
                // Not reached, since getItemViewType returns only 0 or 1.
                return null;
        }
    }

    @Override
    public int getItemCount() {
        if (this.answerChoices != null) return answerChoices.size();
        else return 0;
    }

    /**
     * A dropdown row whose spinner items are the whole numbers between the item's r_min and r_max
     * properties.
     */
    private class DropdownAnswerChoice extends RecyclerView.ViewHolder
            implements AdapterView.OnItemSelectedListener {

        View view;
        private Spinner answerChoiceDropdown;
        LC_Question_AnswerChoice choice;
        List<String> rangeValues;


        public DropdownAnswerChoice(View itemView) {
            super(itemView);
            this.view = itemView;
            answerChoiceDropdown = itemView.findViewById(R.id.dropdown_answer_choice);
            answerChoiceDropdown.setOnItemSelectedListener(this);
        }

        public void bind(LC_Question_AnswerChoice choice) {

            if (choice == null) {
                return;
            }

            this.choice = choice;
            LibraryItem item = choice.getItem();

            // Integer.valueOf throws NumberFormatException when r_min or r_max is missing or not a
            // whole number.
            int minValue = Integer.valueOf(item.getProperties().get("r_min"));
            int maxValue = Integer.valueOf(item.getProperties().get("r_max"));

            rangeValues = new ArrayList<>();

            // Builds the inclusive range as strings, e.g. r_min 1 and r_max 5 give "1" to "5",
            // five entries; r_min above r_max gives an empty list.
            while (minValue <= maxValue) {
                rangeValues.add(String.valueOf(minValue));
                minValue++;
            }

            ArrayAdapter<String> adp = new ArrayAdapter<String>(LibrarySectionQuestionChoiceAdapter.this.context, android.R.layout.simple_spinner_item, rangeValues);
            adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            answerChoiceDropdown.setAdapter(adp);

        }

        /**
         * Runs whenever the spinner reports a selection and makes this row's choice the pick.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            // Unlike the radio path, caller is used here without a null check, so a dropdown needs
            // a caller.
            LibrarySectionQuestionChoiceAdapter.this.selectedChoice = this.choice;
            // Both id and value are the picked number as text, e.g. "3".
            LibrarySectionQuestionChoiceAdapter.this.selectedId = this.rangeValues.get(pos);
            LibrarySectionQuestionChoiceAdapter.this.selectedValue = this.rangeValues.get(pos);
            LibrarySectionQuestionChoiceAdapter.this.caller.showNextButton();
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private class RadioAnswerChoice extends RecyclerView.ViewHolder {
        View view;
        private AppCompatRadioButton answerChoiceOption;


        public RadioAnswerChoice(View itemView) {
            super(itemView);
            this.view = itemView;
            answerChoiceOption = itemView.findViewById(R.id.radioBtn);

        }

        public void bind(LC_Question_AnswerChoice choice) {

            if (choice == null) {
                return;
            }

            answerChoiceOption.setText(choice.getValue());

            // equals lets a preset pick held in another instance match; storing this instance
            // makes the reference test in the click listener below work for it.
            if (choice.equals(LibrarySectionQuestionChoiceAdapter.this.selectedChoice)) {
                LibrarySectionQuestionChoiceAdapter.this.selectedId = choice.getId();
                LibrarySectionQuestionChoiceAdapter.this.selectedValue = choice.getExternalId();
                LibrarySectionQuestionChoiceAdapter.this.selectedChoice = choice;
            }

            // Review mode always shows the next button and freezes the row: the no-op listener
            // replaces any toggle listener a recycled row still holds, and the button is made
            // unclickable.
            if (LibrarySectionQuestionChoiceAdapter.this.reviewMode) {
                if (LibrarySectionQuestionChoiceAdapter.this.caller != null) {
                    LibrarySectionQuestionChoiceAdapter.this.caller.showNextButton();
                }

                // The correct choice is checked whether or not it was picked; a wrong pick is
                // checked with the incorrect tint, and every other choice is cleared.
                if (choice.getIsCorrect()) {
                    answerChoiceOption.setChecked(true);
                    CompoundButtonCompat.setButtonTintList(answerChoiceOption, CORRECT_COLORSTATE_LIST);
                } else if (choice.equals(LibrarySectionQuestionChoiceAdapter.this.selectedChoice)) {
                    answerChoiceOption.setChecked(true);
                    CompoundButtonCompat.setButtonTintList(answerChoiceOption, INCORRECT_COLORSTATE_LIST);
                } else {
                    answerChoiceOption.setChecked(false);
                    CompoundButtonCompat.setButtonTintList(answerChoiceOption, UNCHECKED_COLORSTATE_LIST);
                }

                this.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                answerChoiceOption.invalidate();
                answerChoiceOption.setClickable(false);
                return;
            }

            // Undoes setClickable(false) left by a review-mode bind of this recycled holder.
            answerChoiceOption.setClickable(true);

            // Checked state is set on every bind because views are recycled and would otherwise
            // keep another choice's state.
            if (choice.equals(LibrarySectionQuestionChoiceAdapter.this.selectedChoice)) {
                answerChoiceOption.setChecked(true);
                answerChoiceOption.setSupportButtonTintList(CHECKED_COLORSTATE_LIST);
                if (LibrarySectionQuestionChoiceAdapter.this.caller != null) {
                    LibrarySectionQuestionChoiceAdapter.this.caller.showNextButton();
                }
            } else {
                answerChoiceOption.setChecked(false);
                answerChoiceOption.setSupportButtonTintList(UNCHECKED_COLORSTATE_LIST);
            }

            View.OnClickListener choiceClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reference equality: tapping the current pick again clears all three fields,
                    // otherwise this choice becomes the pick. notifyDataSetChanged rebinds every
                    // row so only one shows checked, and the caller is told in both cases.
                    if (LibrarySectionQuestionChoiceAdapter.this.selectedChoice == choice) {
                        LibrarySectionQuestionChoiceAdapter.this.selectedChoice = null;
                        LibrarySectionQuestionChoiceAdapter.this.selectedId = null;
                        LibrarySectionQuestionChoiceAdapter.this.selectedValue = null;
                        LibrarySectionQuestionChoiceAdapter.this.notifyDataSetChanged();
                        if (LibrarySectionQuestionChoiceAdapter.this.caller != null) {
                            LibrarySectionQuestionChoiceAdapter.this.caller.showNextButton();
                        }

                    } else {
                        LibrarySectionQuestionChoiceAdapter.this.selectedChoice = choice;
                        LibrarySectionQuestionChoiceAdapter.this.selectedId = choice.getId();
                        LibrarySectionQuestionChoiceAdapter.this.selectedValue = choice.getExternalId();
                        LibrarySectionQuestionChoiceAdapter.this.notifyDataSetChanged();
                        if (LibrarySectionQuestionChoiceAdapter.this.caller != null) {
                            LibrarySectionQuestionChoiceAdapter.this.caller.showNextButton();
                        }
                    }
                }
            };

            // The same listener on the row and on the button lets a tap on either toggle the pick.
            this.view.setOnClickListener(choiceClickListener);
            this.answerChoiceOption.setOnClickListener(choiceClickListener);
            answerChoiceOption.invalidate();
        }
    }
}
