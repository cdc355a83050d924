/*
 * Holds one quiz question built from library items: its answer choices, the items shown as the
 * question text and as the explanation, and the choice the user picked. Lists start empty. They
 * are filled one item at a time with the add methods, or wholesale with the set methods, which
 * replace the contents in place. Correctness is read from the selected choice, so it changes
 * whenever setSelectedChoice is called.
 */
package org.weltebex.models.library;

import java.util.ArrayList;

import org.weltebex.library.models.LibraryItem;

public class LC_Question {
    private String id;
    private String name;
    private String externalId;
    private LibraryItem item;
    private ArrayList<LC_Question_AnswerChoice> answerChoices = new ArrayList<>();
    private ArrayList<LibraryItem> questionCopyItems = new ArrayList<>();
    private ArrayList<LibraryItem> answerExplanationItems = new ArrayList<>();
    /**
     * Package-private and may be null until a choice is made; isCorrectAnswer treats null as a
     * wrong answer.
     */
    LC_Question_AnswerChoice selectedChoice;



    public LC_Question(String id, String name,  LC_Question_AnswerChoice selectedChoice, LibraryItem item){
        this.id = id;
        this.name = name;
        this.selectedChoice = selectedChoice;
        this.item = item;
    }

    public String getId(){
        return this.id;
    }

    public String getName(){
        return this.name;
    }

    /**
     * Returns the live internal list, not a copy, so changes made through it show up in the
     * question.
     */
    public ArrayList getAnswerChoices(){
        return this.answerChoices;
    }

    public ArrayList getQuestionCopyItems(){
        return this.questionCopyItems;
    }

    public ArrayList getAnswerExplanationItems(){
        return this.answerExplanationItems;
    }

    public String getExternalId(){
        return this.externalId;
    }

    public void setExternalId(String externalId){
        this.externalId = externalId;
    }

    public LibraryItem getItem() {
        return item;
    }

    public void setItem(LibraryItem item) {
        this.item = item;
    }

    /**
     * Clears first and then copies, so the list object itself is kept. Passing in the very list
     * returned by the getter empties it before the copy and leaves it empty.
     */
    public void setQuestionCopyItems(ArrayList arrayList){
        this.questionCopyItems.clear();
        this.questionCopyItems.addAll(arrayList);
    }

    public void setAnswerExplanationItemsItems(ArrayList arrayList){
        this.answerExplanationItems.clear();
        this.answerExplanationItems.addAll(arrayList);
    }

    public void setAnswerChoices(ArrayList<LC_Question_AnswerChoice> arrayList){
        this.answerChoices.clear();
        this.answerChoices.addAll(arrayList);
    }

    public boolean isCorrectAnswer(){
        if(selectedChoice != null){
            return selectedChoice.getIsCorrect();
        }
        return false;
    }

    public LC_Question_AnswerChoice getSelectedChoice() {
        return selectedChoice;
    }

    public void setSelectedChoice(LC_Question_AnswerChoice selectedChoice) {
        this.selectedChoice = selectedChoice;
    }

    public void addAnswerChoice(LC_Question_AnswerChoice answerChoice){
        answerChoices.add(answerChoice);
    }

    public void addQuestionCopyItem(LibraryItem item) {
        questionCopyItems.add(item);
    }

    public void addAnswerExplanationItem(LibraryItem item) {
        answerExplanationItems.add(item);
    }
}
