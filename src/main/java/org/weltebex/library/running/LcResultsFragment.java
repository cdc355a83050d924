/*
 * Shows the score screen for a quiz report item. On each resume a background task loads the
 * questions that belong to the item the report points at, and rebuilds each question's chosen
 * answer from its saved response JSON. On the UI thread it then swaps the result into the question
 * list shared with the adapter, and computes the score text. Every task is remembered so that
 * onDestroy can cancel them.
 */
package org.weltebex.library.running;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.weltebex.adapter.library.ExerciseResultsAdapter;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexLibraryDatabaseHelper;
import org.weltebex.library.models.LibraryItem;
import org.weltebex.models.library.LC_Question;
import org.weltebex.models.library.LC_Question_AnswerChoice;
import org.json.JSONObject;

public class LcResultsFragment extends LibraryRunningItemFragment{
    RecyclerView questionList;
    TextView score;
    ExerciseResultsAdapter adapter;
    /**
     * The adapter holds this same list, so it is only changed in place (clear and addAll), never
     * reassigned, or the adapter would keep showing an old list.
     */
    ArrayList<LC_Question> questions = new ArrayList<>();
    /**
     * Each task started by onResume is added here and never removed, so onDestroy cancels all of
     * them.
     */
    ArrayList<AsyncTask<?,?,?>> asyncTasks = new ArrayList<>();
    View view;

    public LcResultsFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)  {
        view = inflater.inflate(R.layout.lc_excercise_results, container, false);
        questionList = (RecyclerView) view.findViewById(R.id.question_list);
        score = (TextView) view.findViewById(R.id.score);
        adapter = new ExerciseResultsAdapter(getActivity(), questions, caller, false);
        questionList.setLayoutManager(new LinearLayoutManager(getActivity()));
        questionList.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh load runs on every resume, so answers saved while the fragment was paused show
        // up.
        GetQuestions t = new GetQuestions();
        asyncTasks.add(t);
        t.execute();
    }

    @Override
    public void onDestroy() {
        for(AsyncTask t : asyncTasks){
            t.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Each question is worth 1 mark with no penalty unless its item has a "marks" property. For
     * example, marks "2" and negative_marks "0.5" add 2 to the total; a correct answer adds 2, and
     * a wrong selected answer takes off 0.5.
     */
    private void populateView(){
        float right = 0;
        float totalScore = 0;
        for(LC_Question q : questions){
            LibraryItem i = q.getItem();
            float marks = 1;
            float negMarks =0;
            if(i!=null){
                i = q.getItem();
                if(i.getProperties().get("marks")!=null){
                    try{
                        marks =Float.parseFloat( i.getProperties().get("marks"));
                    }catch(Exception e){}
                    try{
                        // The penalty is read only when "marks" exists, and stays 0 if it is
                        // missing or not a number.
                        negMarks = Float.parseFloat( i.getProperties().get("negative_marks"));
                    }catch(Exception e){}
                }

                totalScore = totalScore + marks;
            }else{
                totalScore = totalScore + 1;
            }

            if(q.isCorrectAnswer()){
                right = right + marks;
            }else if(q.getSelectedChoice()!=null){
                right = right - negMarks;
            }
        }
        float percent = 0;
        if(questions.size() >0){
            percent = right/(float)questions.size();
        }
        // The pattern prints at most two decimals and drops trailing zeros, so 3.5 out of 4.0
        // shows as "3.5/4".
        score.setText(MessageFormat.format("{0,number,#.##}",right) + "/" + MessageFormat.format("{0,number,#.##}",totalScore));
        adapter.notifyDataSetChanged();
    }

    private class GetQuestions extends AsyncTask<Void,Void,Void>{
        private ArrayList<LC_Question> loaded = new ArrayList<>();
        @Override
        protected Void doInBackground(Void... params) {
            // Children are looked up through the report's "original_type" and "original_id"
            // properties, not through the report's own id.
            ArrayList<LibraryItem> links = WeltebexLibraryDatabaseHelper.getChildItems(item.getProperties().get("original_type"),item.getProperties().get("original_id"));
            ArrayList<LC_Question> questionList = new ArrayList<>();
            for(LibraryItem i: links){
                LC_Question lcQ = new LC_Question(i.getId(), i.getItemName(), null, i);
                try {
                    // The response maps question ids to chosen answer item ids, and only the key
                    // equal to this item's id is used. Null or malformed JSON is swallowed, which
                    // leaves the question unanswered.
                    JSONObject selectedAnswers = new JSONObject(i.getResponseJson());
                    Iterator<String> iterator = selectedAnswers.keys();
                    while (iterator.hasNext()) {
                        String answeredQ = iterator.next();
                        if (answeredQ.equals(i.getId())) {
                            String answeredAid = selectedAnswers.getString(answeredQ);
                            LibraryItem ai = WeltebexLibraryDatabaseHelper.getItem(answeredAid);
                            if (ai != null) {
                                LC_Question_AnswerChoice ca = new LC_Question_AnswerChoice(ai);
                                lcQ.setSelectedChoice(ca);
                            }
                        }
                    }

                }catch (Exception e){}
                questionList.add(lcQ);
            }
            // The list is built off the UI thread and only handed over here; the shared list is
            // touched in onPostExecute.
            loaded = questionList;
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            // A task cancelled in onDestroy must not touch the list or views of a destroyed
            // fragment.
            if (!this.isCancelled()) {
                questions.clear();
                questions.addAll(loaded);
                populateView();
            }
        }
    }

    @Override
    public String getResponseJson(){
        // The results screen collects no answers of its own.
        return "";
    }

    @Override
    public boolean allowNextButton() {
        return true;
    }
}
