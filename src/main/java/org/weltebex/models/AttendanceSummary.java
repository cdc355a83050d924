/*
 * Holds one course's attendance counts and builds lists of them from JSON, sorted by course id.
 * parseFromJson reads whichever keys are present and returns null on a wrong-typed value.
 * parseFromJsonArray drops those nulls, and if reading the array itself fails, it keeps the
 * entries parsed so far.
 */
package org.weltebex.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.weltebex.util.DateUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceSummary implements Comparable<AttendanceSummary> {
	int courseId;
	int present;
	int total;
	String absentOn;
	Date timeStamp;

	public int getCourseId() {
		return courseId;
	}

	public void setCourseId(int courseId) {
		this.courseId = courseId;
	}

	public int getPresent() {
		return present;
	}

	public void setPresent(int present) {
		this.present = present;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public String getAbsentOn() {
		return absentOn;
	}

	public void setAbsentOn(String absentOn) {
		this.absentOn = absentOn;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * Absent keys keep defaults: 0 for the counts, and null for absentOn and timeStamp.
	 * lastModified supplies timeStamp.
	 */
	public static AttendanceSummary parseFromJson(JSONObject jsonObject) {
		AttendanceSummary summary = null;
		try {
			summary = new AttendanceSummary();
			if (jsonObject.has("courseId")) {
				summary.courseId = jsonObject.getInt("courseId");
			}

			if (jsonObject.has("present")) {
				summary.present = jsonObject.getInt("present");
			}

			if (jsonObject.has("total")) {
				summary.total = jsonObject.getInt("total");
			}

			if (jsonObject.has("absentOn")) {
				summary.absentOn = jsonObject.getString("absentOn");
			}

			if (jsonObject.has("lastModified")) {
				summary.timeStamp = DateUtil.parseRFC3339Date(jsonObject
						.getString("lastModified"));
			}
			return summary;
		} catch (Exception ex) {
			return null;
		}
	}

	public static ArrayList<AttendanceSummary> parseFromJsonArray(
			JSONArray jsonArray) {
		ArrayList<AttendanceSummary> returnSummaries = new ArrayList<AttendanceSummary>();
		AttendanceSummary tempAttendanceSummary = null;
		try {
			for (int index = 0; index < jsonArray.length(); index++) {
				tempAttendanceSummary = AttendanceSummary
						.parseFromJson(jsonArray.getJSONObject(index));
				if (tempAttendanceSummary != null) {
					returnSummaries.add(tempAttendanceSummary);
				}
			}
		} catch (Exception ex) {

		}
		// Sorting also runs on a partial list after a failure.
		Collections.sort(returnSummaries);
		return returnSummaries;
	}

	@Override
	public int compareTo(AttendanceSummary another) {
		return this.courseId-another.courseId;
	}

}
