/*
 * Wraps a library item as one answer choice, reading its id, external id and its value, is_correct
 * and render_as properties once in the constructor. Later changes to the item are not reflected
 * unless the setters are used.
 */
package org.weltebex.models.library;

import org.weltebex.library.models.LibraryItem;

public class LC_Question_AnswerChoice {

    private String id;
    private String value;
    private String externalId;
    private boolean isCorrect;
    /**
     * Compared against type, which holds the render_as property verbatim, so the two constants
     * differ in case as well as in text.
     */
    public static final String CHOICE_RADIO = "radio";
    public static final String CHOICE_DROPDOWN = "Dropdown";

    private String type; // "render_as" property, e.g. 'radio' or 'Dropdown'

    private LibraryItem item;

    public String getId(){
        return  this.id;
    }

    public String getValue() {
        return this.value;
    }

    public Boolean getIsCorrect() {
        return this.isCorrect;
    }

    public void setValue(String value){
        this.value = value;
    }

    public void setId(String id){
        this.id = id;
    }

    public void setIsCorrect(Boolean isCorrect){
        this.isCorrect = isCorrect;
    }

    public String getExternalId(){
        return this.externalId;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LibraryItem getItem() {
        return item;
    }

    public void setItem(LibraryItem item) {
        this.item = item;
    }

    public void setExternalId(String externalId){
        this.externalId = externalId;
    }

    public LC_Question_AnswerChoice(LibraryItem item) {
        this.item = item;
        this.id = item.getId();
        this.value = item.getProperties().get("value");
        // Only the exact string "true" marks a choice correct; a missing property, "True" or "1"
        // leaves it false.
        this.isCorrect = "true".equals(item.getProperties().get("is_correct"));
        this.externalId = item.getExternalId();

        this.type = item.getProperties().get("render_as");
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof LC_Question_AnswerChoice)) {
            return false;
        } else if (this == o) {
            return true;
        }

        // Equality depends on id alone, so two choices with the same id but a different value or
        // correctness are equal.
        return id.equals(((LC_Question_AnswerChoice) o).id);
    }
}
