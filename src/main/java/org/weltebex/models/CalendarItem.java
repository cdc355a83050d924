/*
 * Holds one calendar entry read from JSON: course and parent ids, description, title, type and
 * start and end dates. parseArrayFromJson walks a JSON array and passes each object to
 * parseFromJson, keeping only entries that parse. The setters let callers build or adjust items by
 * hand.
 */
package org.weltebex.models;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.weltebex.util.DateUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarItem {
	
	private int courseId;
	private String description;
	
	private int parentId;
	
	private String title;
	private String type;
	private Date start;
	private Date end;
	
	public int getCourseId() {
		return courseId;
	}

	public String getDescription() {
		return description;
	}

	public int getParentId() {
		return parentId;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}
	public void setCourseId(int courseId) {
		this.courseId = courseId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public void setStart(Date start) {
		this.start = start;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	/**
	 * Every key read here is required, including "start" and "end". A missing or mistyped key
	 * raises JSONException and the method returns null. Only failures to parse the date text are
	 * tolerated.
	 */
	public static CalendarItem parseFromJson(JSONObject json) {
		CalendarItem item;
		try {
			item = new CalendarItem();
			item.courseId = json.getInt("course_id");
			item.description = json.getString("description");
			item.parentId = json.getInt("parent_id");
			item.title = json.getString("title");
			item.type = json.getString("type");
			// A ParseException leaves the remaining dates null. If start fails to parse, end is
			// never read, so both stay null.
			try{
				item.start = DateUtil.parseRFC3339Date(json.getString("start"));
				item.end = DateUtil.parseRFC3339Date(json.getString("end"));
		    }catch(ParseException e){		    	
		    }
		} catch (JSONException e) {
			return null;
		}
		return item;
	}
	
	/**
	 * Never returns null; an empty array gives an empty list.
	 */
	public static ArrayList<CalendarItem> parseArrayFromJson(JSONArray jsonArray){
		ArrayList<CalendarItem> calendarItems = new ArrayList<CalendarItem>();
		try{
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				CalendarItem item = parseFromJson(json);
				if(item != null)
					calendarItems.add(item);
			}
		}catch(JSONException e){
			// Reached when an element is not a JSON object. Items parsed before it are returned
			// and later ones are dropped.
			return calendarItems;			
		}
			
		return calendarItems;
	}
}
