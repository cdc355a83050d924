/*
 * Holds notice entries: the Feed fields plus message lines, option maps, and action and feedback
 * texts. parseFromJson reads only the "content" object. Unlike Feed.parseFromJson, it sets no
 * time, course, author or comments and writes nothing to the database.
 */
package org.weltebex.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Feed for entries whose content type is "weltebex_notice". Feed.parseFromJson hands the whole entry
 * to parseFromJson here instead of parsing it itself.
 */
public class WeltebexFeed extends Feed {

	/**
	 * Feed.parseFromJson compares content "type" with this value to decide whether to delegate
	 * here.
	 */
	public static final String WELTEBEX_FEED_TYPE = "weltebex_notice";
	
	protected List<String> messages;
	/**
	 * Each option map has "name" and "title" keys and, when sent, "addl_text".
	 */
	protected List<Map<String,String>> options;
	protected String actionURI;
	protected String actionButtonText;
	protected String feedbackResponseText;
	protected String feedbackResponseButtonText;
	
	public List<String> getMessages() {
		return messages;
	}

	public void setMessages(List<String> messages) {
		this.messages = messages;
	}
	
	public List<Map<String, String>> getOptions() {
		return options;
	}

	public void setOptions(List<Map<String, String>> options) {
		this.options = options;
	}

	public String getActionURI() {
		return actionURI;
	}

	public void setActionURI(String actionUri) {
		this.actionURI = actionUri;
	}

	public String getActionButtonText() {
		return actionButtonText;
	}

	public void setActionButtonText(String actionButtonText) {
		this.actionButtonText = actionButtonText;
	}

	public String getFeedbackResponseText() {
		return feedbackResponseText;
	}

	public void setFeedbackResponseText(String feedbackResponseText) {
		this.feedbackResponseText = feedbackResponseText;
	}

	public String getFeedbackResponseButtonText() {
		return feedbackResponseButtonText;
	}

	public void setFeedbackResponseButtonText(String feedbackResponseButtonText) {
		this.feedbackResponseButtonText = feedbackResponseButtonText;
	}

	public static WeltebexFeed parseFromJson(JSONObject json) {
		WeltebexFeed feed;
		try {
			feed = new WeltebexFeed();
			// The type is set from the constant, not read from content.
			feed.setType(WELTEBEX_FEED_TYPE);
			// "content" and its "id" are required; without either the method returns null.
			JSONObject content = json.getJSONObject("content");
			feed.setId(content.getString("id"));
			if(content.has("title"))
				feed.title = content.getString("title");
			// messages and options stay null, not empty, when their keys are absent.
			if(content.has("messages")){
				if(feed.messages == null)
					feed.messages = new ArrayList<String>();
				// Messages keep array order; an unreadable element fails the whole parse.
				JSONArray messages = content.getJSONArray("messages");
				for (int i = 0; i < messages.length(); i++) 
					feed.messages.add(messages.getString(i));				
			}
			if(content.has("options")){
				if(feed.options == null)
					feed.options = new ArrayList<Map<String,String>>();
				JSONArray options = content.getJSONArray("options");
				// An option missing "name" or "title" fails the whole notice, not just that
				// option.
				for (int i = 0; i < options.length(); i++) {
					Map<String,String> option =new HashMap<String, String>();
					JSONObject optionObj = options.getJSONObject(i);
					option.put("name", optionObj.getString("name"));
					option.put("title", optionObj.getString("title"));
					if(optionObj.has("addl_text"))
						option.put("addl_text", optionObj.getString("addl_text"));
					feed.options.add(option);
				}
			}
			// The remaining four texts are optional and stay null when absent. The JSON key is
			// "actionUri" while the field is actionURI.
			if(content.has("actionUri"))
				feed.actionURI = content.getString("actionUri");
			if(content.has("actionButtonText"))
				feed.actionButtonText = content.getString("actionButtonText");
			if(content.has("feedbackResponseText"))
				feed.feedbackResponseText = content.getString("feedbackResponseText");
			if(content.has("feedbackResponseButtonText"))
				feed.feedbackResponseButtonText = content.getString("feedbackResponseButtonText");
		} catch (Exception e) {
			return null;
		}
		return feed;
	}

}
