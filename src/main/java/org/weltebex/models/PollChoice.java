package org.weltebex.models;

import java.util.ArrayList;

import org.weltebex.models.library.PollContentItem;

/**
 * One answer choice of a poll: its id within the poll, its position, the raw JSON of the choice
 * node, its vote count and share, and the content items (text or image) that render it.
 */
public class PollChoice {

    private int pollId;
    private String choiceId;
    private int sequence;
    private String choiceJson;
    private int count;
    /**
     * Share of all votes, 0 to 100. Kept as a float so callers can format it with "%.0f".
     */
    private float percentage;
    private ArrayList<PollContentItem> contentItems = new ArrayList<PollContentItem>();

    public PollChoice() {

    }

    public int getPollId() {
        return pollId;
    }

    public void setPollId(int pollId) {
        this.pollId = pollId;
    }

    public String getChoiceId() {
        return choiceId;
    }

    public void setChoiceId(String choiceId) {
        this.choiceId = choiceId;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getChoiceJson() {
        return choiceJson;
    }

    public void setChoiceJson(String choiceJson) {
        this.choiceJson = choiceJson;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public float getPercentage() {
        return percentage;
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
    }

    /**
     * Never null; callers add to the returned list directly.
     */
    public ArrayList<PollContentItem> getContentItems() {
        return contentItems;
    }

}
