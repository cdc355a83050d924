/*
 * Models one comment on a feed entry, built either by parseFromJson from its JSON object plus a
 * separate timestamp string, or directly through the public constructor. compareTo orders comments
 * by timestamp.
 */
package org.weltebex.models;

import java.util.Date;

import org.weltebex.util.DateUtil;
import org.json.JSONObject;

public class Comment implements Comparable<Comment>{

	private int courseId;
	
	private String id;
	private String parentType;
	private String parentId;
	private Author author;
	private String body;
	private Date timeStamp;

	private Comment(){
		
	}
	
	public Comment(Author author, String body, Date timeStamp) {
		this.author = author;
		this.body = body;
		this.timeStamp = timeStamp;
	}

	public String getId() {
		return id;
	}

	public int getCourseId() {
		return courseId;
	}

	public String getParentType() {
		return parentType;
	}

	public String getParentId() {
		return parentId;
	}

	public Author getAuthor() {
		return author;
	}

	public String getBody() {
		return body;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}
	
	/**
	 * The timestamp comes from the caller, not from json; Feed.parseFromJson passes the comment's
	 * key in its "comments" object. Author, body and a parsable timestamp are required, and any
	 * failure returns null. The four has-guarded keys stay 0 or null when absent.
	 */
	public static Comment parseFromJson(String timeStamp, JSONObject json) {
		Comment comment;
		try {
			comment = new Comment();
			comment.author = Author.parseFromJson(json.getJSONObject("author"));
			comment.body = json.getString("body");
			comment.timeStamp = DateUtil.parseRFC3339Date(timeStamp);
			if(json.has("course_id"))
				comment.courseId = json.getInt("course_id");
			if(json.has("parent_type"))
				comment.parentType = json.getString("parent_type");			
			if(json.has("parent_id"))
				comment.parentId = json.getString("parent_id");
			if(json.has("id"))
				comment.id = json.getString("id");
		}catch(Exception e) {
			return null;
		}
		return comment;
	}
	
	/**
	 * Orders oldest first. Both comments need a non-null timestamp.
	 */
	@Override
	public int compareTo(Comment comment) {
		return this.timeStamp.compareTo(comment.timeStamp);
	}
}
