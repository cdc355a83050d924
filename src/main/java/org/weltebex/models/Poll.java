/*
 * Models a poll that is built in steps from several server responses. parseFromJson reads
 * enrollment and player data into ids, action URLs and the submitted flag. parseChildren walks the
 * poll's content tree to rebuild the choice list and question content, with each part made by
 * parseContentItem. parseReportData then writes vote counts and percentages into those choices,
 * and it matches results only against choices already loaded, so parseChildren must run first for
 * counts to appear. Each parser catches its own exceptions, so a malformed response keeps whatever
 * was set before the failure and no error reaches the caller.
 */
package org.weltebex.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.weltebex.models.library.PollContentItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Poll {
    private int id;
    private String pollUrl;
    private String reportUrl;
    /**
     * The content of both lists is replaced by parseChildren, which clears them first; the setters
     * swap the list objects themselves.
     */
    private ArrayList<PollContentItem> question = new ArrayList<PollContentItem>();
    private ArrayList<PollChoice> choices = new ArrayList<PollChoice>();
    private String questionJson;
    private String questionId;
    private String submitUrl;
    /**
     * True when the last parsed node's user_interactions contains a submit key.
     */
    private boolean submitted;
    private int milestoneId;
    private String questionNodeId;
    private int enrollId;
    private String pollNodeId;
    private Date lastUpdatedDate;
    private String pollActivityId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPollUrl() {
        return pollUrl;
    }

    public void setPollUrl(String pollUrl) {
        this.pollUrl = pollUrl;
    }

    public String getReportUrl() {
        return reportUrl;
    }

    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    public ArrayList<PollContentItem> getQuestion() {
        return question;
    }

    public void setQuestion(ArrayList<PollContentItem> question) {
        this.question = question;
    }

    public ArrayList<PollChoice> getChoices() {
        return choices;
    }

    public void setChoices(ArrayList<PollChoice> choices) {
        this.choices = choices;
    }

    public String getQuestionJson() {
        return questionJson;
    }

    public void setQuestionJson(String questionJson) {
        this.questionJson = questionJson;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getSubmitUrl() {
        return submitUrl;
    }

    public void setSubmitUrl(String submitUrl) {
        this.submitUrl = submitUrl;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public int getMilestoneId() {
        return milestoneId;
    }

    public void setMilestoneId(int milestoneId) {
        this.milestoneId = milestoneId;
    }

    public String getQuestionNodeId() {
        return questionNodeId;
    }

    public void setQuestionNodeId(String questionNodeId) {
        this.questionNodeId = questionNodeId;
    }

    public int getEnrollId() {
        return enrollId;
    }

    public void setEnrollId(int enrollId) {
        this.enrollId = enrollId;
    }

    public String getPollNodeId() {
        return pollNodeId;
    }

    public void setPollNodeId(String pollNodeId) {
        this.pollNodeId = pollNodeId;
    }

    public Date getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(Date lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }

    public String getPollActivityId() {
        return pollActivityId;
    }

    public void setPollActivityId(String pollActivityId) {
        this.pollActivityId = pollActivityId;
    }

    /**
     * Expected shape: sequences.children holds the poll node under some key, and only the first
     * key the iterator returns is used. That node's sequences.items lists Choices and QuestionCopy
     * as arrays of objects with an id, and each id is looked up in the node's own
     * sequences.children for its content. Both lists are cleared first, so a call replaces earlier
     * results, and input without sequences leaves them empty.
     */
    public void parseChildren(JSONObject childrenObject) {
        try {
            getChoices().clear();
            getQuestion().clear();
            if (!childrenObject.has("sequences")) {
                return;
            }
            JSONObject sequencesObject = childrenObject.getJSONObject("sequences");
            if (sequencesObject.has("children")) {
                JSONObject children = sequencesObject.getJSONObject("children");
                if (children.keys().hasNext()) {
                    JSONObject pollObject = children.getJSONObject(children.keys().next());
                    if (pollObject.has("sequences")) {
                        JSONObject pollSequencesObject = pollObject.getJSONObject("sequences");
                        JSONObject pollChildrenObject = null;
                        if (pollSequencesObject.has("children")) {
                            pollChildrenObject = pollSequencesObject.getJSONObject("children");
                        }
                        if (pollSequencesObject.has("items")) {
                            JSONObject items = pollSequencesObject.getJSONObject("items");
                            if (items.has("Choices")) {
                                JSONArray choicesArray = items.getJSONArray("Choices");
                                for (int i = 0; i < choicesArray.length(); i++) {
                                    JSONObject choiceNode = choicesArray.getJSONObject(i);
                                    // Entries without an id, or whose id has no matching child,
                                    // are skipped but still use up their index, so sequence values
                                    // can have gaps: with Choices a, b, c and b missing, the
                                    // choices get sequences 0 and 2.
                                    if (choiceNode.has("id") && pollChildrenObject != null && pollChildrenObject.has(choiceNode.getString("id"))) {
                                        String id = choiceNode.getString("id");
                                        JSONObject obj = pollChildrenObject.getJSONObject(id);
                                        PollChoice pollChoice = new PollChoice();
                                        pollChoice.setPollId(this.id);
                                        pollChoice.setChoiceId(id);
                                        pollChoice.setSequence(i);
                                        pollChoice.setChoiceJson(obj.toString());
                                        // Each choice holds exactly one content item, built from
                                        // its child object.
                                        PollContentItem contentItem = parseContentItem(id, obj);
                                        pollChoice.getContentItems().add(contentItem);
                                        getChoices().add(pollChoice);
                                    }
                                }
                            }
                            if (items.has("QuestionCopy")) {
                                JSONArray questionCopyArray = items.getJSONArray("QuestionCopy");
                                for (int i = 0; i < questionCopyArray.length(); i++) {
                                    JSONObject childNode = questionCopyArray.getJSONObject(i);
                                    if (childNode.has("id") && pollChildrenObject != null && pollChildrenObject.has(childNode.getString("id"))) {
                                        String id = childNode.getString("id");
                                        JSONObject obj = pollChildrenObject.getJSONObject(id);
                                        PollContentItem contentItem = parseContentItem(id, obj);
                                        // Overwrites the item id that parseContentItem set from
                                        // the child id, so question parts carry the poll id
                                        // instead.
                                        contentItem.setItemId(String.valueOf(this.id));
                                        getQuestion().add(contentItem);
                                    }
                                }
                            }
                        }
                    }
                }

            }
        } catch (Exception ex) {
            // Logged with an empty tag; choices and question parts added before the failure remain
            // in the lists.
            Log.e("", ex.getMessage());
        }
    }


    /**
     * Only keys that are present are copied, so absent fields keep their earlier values and a
     * second call merges into the first. A value of the wrong type throws JSONException, which is
     * swallowed and stops the remaining assignments.
     */
    public void parseFromJson(JSONObject pollJson) {
        try {
            if (pollJson.has("enrollment")) {
                JSONObject enrollObject = pollJson.getJSONObject("enrollment");
                if (enrollObject.has("ID")) {
                    this.enrollId = enrollObject.getInt("ID");
                }
            }

            if (pollJson.has("player")) {
                JSONObject player = pollJson.getJSONObject("player");
                if (player.has("child")) {
                    // player.child supplies the question's node and content ids, while player.node
                    // below describes the poll activity itself and its action URLs.
                    JSONObject child = player.getJSONObject("child");
                    if (child.has("node_id")) {
                        this.questionNodeId = child.getString("node_id");
                    }
                    if (child.has("content_id")) {
                        this.questionId = child.getString("content_id");
                    }
                }
                if (player.has("node")) {
                    JSONObject node = player.getJSONObject("node");
                    if (node.has("actions")) {
                        JSONObject actions = node.getJSONObject("actions");
                        if (actions.has("report")) {
                            this.reportUrl = actions.getString("report");
                        }
                        if (actions.has("submit")) {
                            this.submitUrl = actions.getString("submit");
                        }
                    }
                    if (node.has("content_id")) {
                        this.pollActivityId = node.getString("content_id");
                    }
                    if (node.has("node_id")) {
                        this.pollNodeId = node.getString("node_id");
                    }
                    if (node.has("milestone_id")) {
                        this.milestoneId = node.getInt("milestone_id");
                    }
                    if (node.has("json_url")) {
                        this.pollUrl = node.getString("json_url");
                    }

                    // submitted changes only when user_interactions is present; any submit entry,
                    // whatever its value, counts as submitted.
                    if (node.has("user_interactions")) {
                        JSONObject userInteractions = node.getJSONObject("user_interactions");
                        if (userInteractions.has("submit")) {
                            this.submitted = true;
                        } else {
                            this.submitted = false;
                        }
                    }
                }
            }

            if (pollJson.has("report")) {
                pollJson.getJSONObject("report");
            }

        } catch (JSONException ex) {
        }
    }

    /**
     * Accepts either an object with a results field or an object whose data field is a JSON string
     * holding one; anything else returns without touching the counts.
     */
    public void parseReportData(JSONObject reportObject) {
        try {
            if (reportObject.has("data")) {
                String data = reportObject.getString("data");
                // data holds JSON as text, so it is parsed and replaces reportObject; if the
                // parsed text has no results, nothing below runs.
                reportObject = new JSONObject(data);
            } else if (!reportObject.has("results")) {
                return;
            }
            if (reportObject.has("results")) {
                JSONObject result = reportObject.getJSONObject("results");
                int totalVotes = 0;
                // Counts are reset to 0 before matching, so a choice missing from results shows
                // zero rather than an old count.
                HashMap<String, PollChoice> mapVotes = new HashMap<>();
                for (PollChoice choice : this.choices) {
                    choice.setCount(0);
                    mapVotes.put(choice.getChoiceId(), choice);
                }
                Iterator<String> keyIterator = result.keys();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    // results maps choice id to vote count; keys for unknown choices are ignored.
                    PollChoice pollChoice = mapVotes.get(key);
                    if (pollChoice != null) {
                        pollChoice.setCount(result.getInt(key));
                    }
                }

                for (PollChoice choice : this.choices) {
                    totalVotes += choice.getCount();
                }
                // With zero total votes the percentages are not recomputed and keep their previous
                // values.
                if (totalVotes != 0) {
                    for (PollChoice choice : this.choices) {
                        // Integer division truncates, so percentages can sum below 100: counts 1,
                        // 1 and 1 give 33 each, a total of 99, and counts 2 and 1 give 66 and 33.
                        int percentage = (choice.getCount() * 100) / totalVotes;
                        choice.setPercentage(percentage);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("", ex.getMessage());
        }
    }

    /**
     * Builds one content part whose sequence is always 1. A properties object supplies the text
     * value and the render_as type, defaulting to Text; without properties the type is left unset.
     * An Image entry in external_link_params sets the URL and forces the type to Image, overriding
     * render_as.
     */
    private PollContentItem parseContentItem(String id, JSONObject choiceObject) throws JSONException {
        PollContentItem contentItem = new PollContentItem();
        contentItem.setPollId(this.id);
        contentItem.setItemId(id);
        contentItem.setSequence(1);
        if (choiceObject.has("properties")) {
            JSONObject propertiesObject = choiceObject.getJSONObject("properties");
            if (propertiesObject.has("value")) {
                contentItem.setContent(propertiesObject.getString("value"));
            }
            if (propertiesObject.has("render_as")) {
                contentItem.setContentType(propertiesObject.getString("render_as"));
            } else {
                contentItem.setContentType("Text");
            }
        }
        if (choiceObject.has("external_link_params")) {
            JSONObject externalLinkObject = choiceObject.getJSONObject("external_link_params");
            if (externalLinkObject.has("Image")) {
                contentItem.setUrl(externalLinkObject.getString("Image"));
                contentItem.setContentType("Image");
            }
        }
        return contentItem;
    }
}
