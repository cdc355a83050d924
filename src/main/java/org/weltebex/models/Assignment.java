/*
 * Holds one course assignment, built either from positional values or from a JSON object.
 * parseFromJson fills fields from whichever keys are present. It then hands the material, comments
 * and submissions parts to the parse methods, which fill the lists, keep the raw JSON text, and
 * save materials, material tags and submissions through WeltebexDatabaseHelper. Instances pass
 * between components as a Parcelable whose write and read order must match field for field.
 * Assignments sort by due date.
 */
package org.weltebex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.util.DateUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Assignment implements Comparable<Assignment>, Parcelable {

	protected int id;
	protected int courseId;
	protected String type;
	protected String feedId;
	protected String title;
	protected String description;
	protected Date dueDate;
	protected double gradePoints;
	protected boolean visible;
	protected int totalCount;
	protected int submissionCount;
	protected boolean allowOnlineSubmission;
	/**
	 * The value constructors and parseFromJson create these lists empty. The no-argument
	 * constructor leaves all three null, and the parcel constructor leaves comments null.
	 */
	protected ArrayList<Material> materials;
	protected ArrayList<Comment> comments;
	protected ArrayList<Submissions> submissions;
	/**
	 * Raw JSON text kept by the parse methods alongside the parsed lists.
	 */
	protected String commentsJson;
	protected String materialsJson;
	protected String submissionsJson;

	public int getId() {
		return id;
	}

	public int getCourseId() {
		return courseId;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public double getGradePoints() {
		return gradePoints;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isAllowOnlineSubmission() {
		return allowOnlineSubmission;
	}

	public String getFeedId() {
		return feedId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public ArrayList<Comment> getComments() {
		return comments;
	}

	public void setComments(ArrayList<Comment> comments) {
		this.comments = comments;
	}

	public ArrayList<Material> getMaterials() {
		return materials;
	}

	public String getCommentsJson() {
		return commentsJson;
	}

	public void setCommentJson(String commentsJson) {
		this.commentsJson = commentsJson;
	}

	public String getMaterialsJson() {
		return materialsJson;
	}

	public String getSubmissionsJson() {
		return submissionsJson;
	}

	public void setSubmissionsJson(String submissionsJson) {
		this.submissionsJson = submissionsJson;
	}

	public ArrayList<Submissions> getSubmissions() {
		return submissions;
	}

	public void setSubmissions(ArrayList<Submissions> submissions) {
		this.submissions = submissions;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getSubmissionCount() {
		return submissionCount;
	}

	public void setSubmissionCount(int submissionCount) {
		this.submissionCount = submissionCount;
	}

	public Assignment() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes. Changing one without the other shifts every
	 * later field.
	 */
	protected Assignment(Parcel in) {
		type = in.readString();
		id = in.readInt();
		courseId = in.readInt();
		title = in.readString();
		description = in.readString();
		gradePoints = in.readDouble();
		// Booleans travel as a byte, and any nonzero byte reads as true.
		visible = in.readByte() != 0;
		totalCount = in.readInt();
		submissionCount = in.readInt();
		allowOnlineSubmission = in.readByte() != 0;
		feedId = in.readString();
		materials = in.createTypedArrayList(Material.CREATOR);
		submissions = in.createTypedArrayList(Submissions.CREATOR);
		commentsJson = in.readString();
		materialsJson = in.readString();
		submissionsJson = in.readString();
	}

	public static final Creator<Assignment> CREATOR = new Creator<Assignment>() {
		@Override
		public Assignment createFromParcel(Parcel in) {
			return new Assignment(in);
		}

		@Override
		public Assignment[] newArray(int size) {
			return new Assignment[size];
		}
	};

	/**
	 * visible and allowOnlineSubmission become true only for the value 1, so 0 or 2 both mean
	 * false. An unparsable dueDate stays null, and an unparsable gradePoints stays 0.0.
	 */
	public Assignment(int id, int courseId, String title, String description,
			String dueDate, String gradePoints, String type, String feedId,
			int visible, int totalCount, int submissionCounter,
			int allowOnlineSubmission) {
		this.id = id;
		this.courseId = courseId;
		this.title = title;
		this.description = description;
		this.type = type;
		this.feedId = feedId;
		this.visible = false;
		this.allowOnlineSubmission = false;
		if (visible == 1) {
			this.visible = true;
		}
		if (allowOnlineSubmission == 1) {
			this.allowOnlineSubmission = true;
		}
		try {
			this.dueDate = DateUtil.parseRFC3339Date(dueDate);
		} catch (Exception e) {
		}
		try {
			this.gradePoints = Double.parseDouble(gradePoints);
		} catch (Exception ex) {
		}

		this.materials = new ArrayList<Material>();
		this.comments = new ArrayList<Comment>();
		this.submissions = new ArrayList<Submissions>();
		this.totalCount = totalCount;
		this.submissionCount = submissionCounter;
	}

	/**
	 * Same as the constructor above, except that allowOnlineSubmission is always true.
	 */
	public Assignment(int id, int courseId, String title, String description,
			String dueDate, String gradePoints, String type, String feedId,
			int visible, int totalCount, int submissionCounter) {
		this.id = id;
		this.courseId = courseId;
		this.title = title;
		this.description = description;
		this.type = type;
		this.feedId = feedId;
		this.visible = false;
		this.allowOnlineSubmission = true;
		if (visible == 1) {
			this.visible = true;
		}
		try {
			this.dueDate = DateUtil.parseRFC3339Date(dueDate);
		} catch (Exception e) {
		}
		try {
			this.gradePoints = Double.parseDouble(gradePoints);
		} catch (Exception ex) {
		}

		this.materials = new ArrayList<Material>();
		this.comments = new ArrayList<Comment>();
		this.submissions = new ArrayList<Submissions>();
		this.totalCount = totalCount;
		this.submissionCount = submissionCounter;
	}

	/**
	 * Both counts start at 0 and online submission is allowed.
	 */
	public Assignment(int id, int courseId, String title, String description,
			String dueDate, String gradePoints, String type, String feedId,
			int visible) {
		this.id = id;
		this.courseId = courseId;
		this.title = title;
		this.description = description;
		this.type = type;
		this.feedId = feedId;
		this.visible = false;
		this.allowOnlineSubmission = true;
		if (visible == 1) {
			this.visible = true;
		}
		try {
			this.dueDate = DateUtil.parseRFC3339Date(dueDate);
		} catch (Exception e) {
		}
		try {
			this.gradePoints = Double.parseDouble(gradePoints);
		} catch (Exception ex) {
		}

		this.materials = new ArrayList<Material>();
		this.comments = new ArrayList<Comment>();
		this.submissions = new ArrayList<Submissions>();
		this.totalCount = 0;
		this.submissionCount = 0;
	}

	/**
	 * Each parsed material is replaced by the stored material with the same id when one exists. It
	 * is then tagged with this assignment's id and type, and with the tag type assignment when
	 * type is null. The whole materials list is saved, including entries added earlier, and then
	 * the tags. A JSONException stops the loop and skips both saves, yet materialsJson is still
	 * set.
	 */
	public void parseMaterial(JSONArray materialArray) {
		if (materialArray == null) {
			return;
		}
		ArrayList<MaterialTag> materialTags = new ArrayList<MaterialTag>();
		try {
			for (int index = 0; index < materialArray.length(); index++) {
				Material material = Material
						.parseFromJson(materialArray.getJSONObject(index));
				if (material != null) {
					Material temp = WeltebexDatabaseHelper.getMaterial(material
							.getId());
					if (temp != null) {
						material = temp;
					}
					materials.add(material);
					MaterialTag materialTag = new MaterialTag();
					materialTag.setMaterialId(material.getId());
					materialTag.setTagId(String.valueOf(id));
					if (this.type == null) {
						materialTag
								.setTagType("assignment");
					} else {
						materialTag.setTagType(this.type);
					}
					materialTags.add(materialTag);
				}
			}
			WeltebexDatabaseHelper.saveMaterial(materials);
			WeltebexDatabaseHelper.saveMaterialTags(materialTags);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.materialsJson = materialArray.toString();
	}

	/**
	 * Each key maps to one comment object, and the key is passed to Comment.parseFromJson with it.
	 * commentsJson is set before parsing, so it holds the text even if parsing stops at a
	 * non-object value. Comments are not saved to the database here.
	 */
	public void parseComments(JSONObject jsonComments) {
		if (jsonComments == null) {
			return;
		}
		this.commentsJson = jsonComments.toString();
		try {
			Iterator<String> keys = jsonComments.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Comment comment = Comment.parseFromJson(key,
						jsonComments.getJSONObject(key));
				if (comment != null)
					comments.add(comment);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The collected submissions are saved once. Any exception skips that save, yet submissionsJson
	 * is still set.
	 */
	public void parseSubmissions(JSONArray jsonSubmissions) {
		if (jsonSubmissions == null) {
			return;
		}
		try {
			for (int index = 0; index < jsonSubmissions.length(); index++) {
				Submissions submission = Submissions
						.parseFromJson(jsonSubmissions.getJSONObject(index));
				if (submission != null) {
					submissions.add(submission);
				}
			}
			WeltebexDatabaseHelper.saveSubmissions(submissions);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.submissionsJson = jsonSubmissions.toString();
	}

	/**
	 * Absent keys keep Java defaults. A wrong-typed scalar, a course without an integer id, or any
	 * exception outside the inner catches returns null. type is never set here, so material tags
	 * built from this path use the tag type assignment.
	 */
	public static Assignment parseFromJson(JSONObject jsonObject) {
		Assignment assignment = null;
		try {
			assignment = new Assignment();
			assignment.materials = new ArrayList<Material>();
			assignment.comments = new ArrayList<Comment>();
			assignment.submissions = new ArrayList<Submissions>();
			if (jsonObject.has("id")) {
				assignment.id = jsonObject.getInt("id");
			}
			if (jsonObject.has("title")) {
				assignment.title = jsonObject.getString("title");
			}
			if (jsonObject.has("description")) {
				assignment.description = jsonObject.getString("description");
			}
			if (jsonObject.has("grade_points")) {
				assignment.gradePoints = jsonObject.getDouble("grade_points");
			}
			if (jsonObject.has("total_count")) {
				assignment.totalCount = jsonObject.getInt("total_count");
			}
			if (jsonObject.has("submission_count")) {
				assignment.submissionCount = jsonObject.getInt("submission_count");
			}
			// A null course leaves courseId at 0.
			if (jsonObject.has("course") && !jsonObject.isNull("course")) {
				assignment.courseId = jsonObject.getJSONObject("course").getInt(
						"id");
			}

			if (jsonObject.has("visible")) {
				assignment.visible = jsonObject.getBoolean("visible");
			}
			if (jsonObject.has("AllowOnlineSubmission")) {
				assignment.allowOnlineSubmission = jsonObject
						.getBoolean("AllowOnlineSubmission");
			}

			// The value under start becomes dueDate; without it, dueDate stays null.
			if (jsonObject.has("start")) {
				assignment.dueDate = DateUtil.parseRFC3339Date(jsonObject
						.getString("start"));
			}
			// Runs after id is set, because the material tags use the id.
			if (jsonObject.has("material")
					&& !jsonObject.isNull("material")) {
				// A value of the wrong type only skips this part, and the assignment is still
				// returned.
				try {
					assignment.parseMaterial(jsonObject
							.getJSONArray("material"));
				} catch (JSONException e) {
				}
			}
			if (jsonObject.has("comments")
					&& !jsonObject.isNull("comments")) {
				try {
					assignment.parseComments(jsonObject
							.getJSONObject("comments"));
				} catch (JSONException e) {
				}
			}
			if (jsonObject.has("submissions")
					&& !jsonObject.isNull("submissions")) {
				try {
					assignment.parseSubmissions(jsonObject
							.getJSONArray("submissions"));
				} catch (JSONException e) {
				}
			}
			return assignment;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;

		}
	}

	@Override
	public int compareTo(Assignment another) {
		return this.dueDate.compareTo(another.dueDate);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeInt(id);
		dest.writeInt(courseId);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeDouble(gradePoints);
		dest.writeByte((byte) (visible ? 1 : 0));
		dest.writeInt(totalCount);
		dest.writeInt(submissionCount);
		dest.writeByte((byte) (allowOnlineSubmission ? 1 : 0));
		dest.writeString(feedId);
		dest.writeTypedList(materials);
		dest.writeTypedList(submissions);
		dest.writeString(commentsJson);
		dest.writeString(materialsJson);
		dest.writeString(submissionsJson);
	}

}
