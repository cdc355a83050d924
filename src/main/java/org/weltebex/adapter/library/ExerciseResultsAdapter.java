/*
 * Lists questions in one of two row styles, chosen once by examMode. Report rows show a check or
 * cross icon for the answer. Exam rows show a numbered circle whose background reflects the
 * question's status, plus an optional bookmark. Tapping any row passes the bound question's id to
 * caller.navigateToItem. A null question list simply gives zero rows.
 */
package org.weltebex.adapter.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.weltebex.weltebex.R;
import org.weltebex.library.models.LibraryItem;
import org.weltebex.library.running.LcBottomBarFragmentInterface;
import org.weltebex.models.library.LC_Question;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.Icon;

public class ExerciseResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    LcBottomBarFragmentInterface caller;
    ArrayList<LC_Question> questions;
    /**
     * Chooses both the layout and the holder class. onBindViewHolder casts holders according to
     * this flag, so it has to match the value used when the holders were created or the cast
     * fails.
     */
    boolean examMode;

    public ExerciseResultsAdapter(Context context, ArrayList<LC_Question> questions, LcBottomBarFragmentInterface caller, boolean examMode) {
        super();
        this.context = context;
        this.questions = questions;
        this.caller = caller;
        this.examMode = examMode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // getItemViewType is not overridden, so every holder has the same view type and this flag
        // alone picks the holder class.
        if (examMode) {
            view = LayoutInflater.from(context).inflate(R.layout.lc_exam_question_list, parent, false);
            return new ExamQuestionListViewHolder(view);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.lc_report_question_list, parent, false);
            return new ExerciseResultViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (examMode) {
            ((ExamQuestionListViewHolder) holder).bind(questions.get(position));
        } else {
            ((ExerciseResultViewHolder) holder).bind(questions.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        return questions != null ? questions.size() : 0;
    }

    private class ExerciseResultViewHolder extends RecyclerView.ViewHolder {
        public View view;
        Icon typeIcon;
        TextView itemTitle;

        public ExerciseResultViewHolder(View view) {
            super(view);

            this.view = view;
            typeIcon = view.findViewById(R.id.answer_result_icon);
            typeIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());
            itemTitle = view.findViewById(R.id.title);
        }

        public void bind(final LC_Question question) {
            if (question == null) {
                return;
            }
            LibraryItem item = question.getItem();
            if (item != null) {
                try {
                    // parseInt is only a test of whether the item name is numeric. Example: name
                    // "12" with sequence "3" shows "Question 3", and "12" with no sequence shows
                    // "12". A non-numeric name such as "Intro" throws, and the catch shows the
                    // name unchanged. Because any Exception is caught, a null name or null
                    // properties map also falls back to the name.
                    Integer.parseInt(item.getItemName());
                    String sequence = item.getProperties().get("sequence");
                    itemTitle.setText(sequence != null ? "Question " + sequence : item.getItemName());
                } catch (Exception e) {
                    itemTitle.setText(item.getItemName());
                }
            }

            // Every bind first sets the check in the correct colour and then overwrites both for
            // wrong answers. A recycled row therefore never keeps the previous question's icon.
            typeIcon.setText(context.getString(R.string.ic_check));
            typeIcon.setTextColor(ContextCompat.getColor(context, R.color.correct_answer_color));

            if (!question.isCorrectAnswer()) {
                typeIcon.setText(context.getString(R.string.ic_x));

                // Both cases show the cross. A question with no selected choice gets the
                // star_not_selected colour, while a wrong selected choice gets the incorrect
                // colour.
                if (question.getSelectedChoice() == null)
                    typeIcon.setTextColor(ContextCompat.getColor(context, R.color.star_not_selected));
                else
                    typeIcon.setTextColor(ContextCompat.getColor(context, R.color.incorrect_answer_color));
            }

            // A new listener is set on each bind and captures this question, so a recycled row
            // navigates to the question it now shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    caller.navigateToItem(question.getId());
                }
            });
        }
    }

    private class ExamQuestionListViewHolder extends RecyclerView.ViewHolder {
        public View view;
        Icon bookMark;
        TextView itemTitle;
        TextView questionCircle;

        public ExamQuestionListViewHolder(View view) {
            super(view);

            this.view = view;
            bookMark = view.findViewById(R.id.bookmark_icon);
            bookMark.setTypeface(IcomoonTypefaceHolder.getTypeface());
            itemTitle = view.findViewById(R.id.question_list_title);
            questionCircle = view.findViewById(R.id.question_list_circle);
        }

        public void bind(final LC_Question question) {
            if (question == null) {
                return;
            }
            LibraryItem item = question.getItem();
            if (item != null) {

                if (item.getProperties().get("sequence") != null) {
                    itemTitle.setText("Question " + item.getProperties().get("sequence"));
                    questionCircle.setText((CharSequence) item.getProperties().get("sequence"));
                } else {
                    // Both outcomes set the title to the question's own name, so without a
                    // sequence the numeric test does not change the text. The circle is emptied.
                    try {
                        Integer.parseInt(item.getItemName());
                        itemTitle.setText(question.getName());
                    } catch (Exception e) {
                        itemTitle.setText(question.getName());
                    }
                    questionCircle.setText("");
                }

                // When the status property is absent, the circle has no background, as in a new
                // row. Any value other than "viewed" or "answered" shows as disabled.
                if (item.getProperties().get("exam_mode_status") != null) {
                    if ("viewed".equals(item.getProperties().get("exam_mode_status"))) {
                        questionCircle.setBackground(context.getResources().getDrawable(R.drawable.lc_tab_circle_selected));
                    } else if ("answered".equals(item.getProperties().get("exam_mode_status"))) {
                        questionCircle.setBackground(context.getResources().getDrawable(R.drawable.lc_tab_circle_completed));
                    } else {
                        questionCircle.setBackground(context.getResources().getDrawable(R.drawable.lc_tab_circle_disabled));
                    }

                } else {
                    questionCircle.setBackground(null);
                }

                // The bookmark shows only when the property is exactly the string "true". An
                // absent or other value hides it with GONE, so it takes no space.
                if ("true".equals(item.getProperties().get("bookmark"))) {
                    bookMark.setVisibility(View.VISIBLE);
                } else {
                    bookMark.setVisibility(View.GONE);
                }
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    caller.navigateToItem(question.getId());
                }
            });
        }
    }
}
