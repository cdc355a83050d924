/*
 * Caches the app's server data in local SQLite tables and rebuilds model objects from them: feed
 * entries, coursework, materials and their tags, material groups, calendar items, attendance
 * summaries, grades, polls and submissions. Each reader queries one table through the shared
 * WeltebexApplication.dbHelper, walks the cursor and copies columns into a model by position, so
 * every column array must stay in step with the getter indices that follow it. Feed entries are
 * kept as raw JSON in userfeed, once with courseid 0 and, in some cases, again under their course
 * id. Comment edits rewrite that JSON and mirror coursework comments into the assignment table.
 * Polls are written parent first, then their content items and choices, and getPoll reads them
 * back in the same shape. Many write methods catch and discard exceptions, so callers get no
 * signal when an item is skipped.
 */
package org.weltebex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.models.Assignment;
import org.weltebex.models.AttendanceSummary;
import org.weltebex.models.CalendarItem;
import org.weltebex.models.Comment;
import org.weltebex.models.Course;
import org.weltebex.models.Feed;
import org.weltebex.models.Material;
import org.weltebex.models.MaterialGroup;
import org.weltebex.models.MaterialTag;
import org.weltebex.models.Poll;
import org.weltebex.models.PollChoice;
import org.weltebex.models.PostMaterialResponse;
import org.weltebex.models.StudentGrade;
import org.weltebex.models.Submissions;
import org.weltebex.models.UserInfo;
import org.weltebex.models.library.PollContentItem;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.DateUtil;
import org.weltebex.util.StringUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static access to the app's local SQLite cache through WeltebexApplication.dbHelper. Most writes
 * update first and insert only when no row matched the selection's key.
 */
public class WeltebexDatabaseHelper {

	/**
	 * Returns up to 100 cached rows stored for one parent type and id, newest timestamp first,
	 * across every courseid. An entry saved under courseid 0 and also under its course can
	 * therefore come back twice.
	 */
	public static final ArrayList<Feed> getFeeds(String feedType, String feedId) {
		return getFeeds(
				new String[] { "json", "download_content_type", "download_location",
						"download_uri", "download_reference" },
						"parenttype=  ? AND parentid = ?", new String[] { feedType, feedId });
	}

	/**
	 * Pages a course's cached feed: only rows whose stored timestamp text sorts before timeStamp,
	 * newest first, at most 100. Passing the timestamp of the oldest entry already shown fetches
	 * the next older page. With courseId 0 it reads the copies kept for the combined feed.
	 */
	public final static ArrayList<Feed> getFeeds(int courseId, String timeStamp) {

		return getFeeds(new String[] { "json", "download_content_type", "download_location",
				"download_uri", "download_reference" }, "courseid=  ? AND timestamp < ? ",
				new String[] { String.valueOf(courseId), timeStamp });
	}

	/**
	 * Shared reader. colums must list json first and then the four download columns in this order,
	 * because values are read by index 0 to 4. If a row's JSON fails to parse, the exception is
	 * printed and the row is skipped. Rows that Feed.parseFromJson turns into null are also
	 * skipped, and so are entries whose download URI is the marker "deleted" written by
	 * markFeedDeleted.
	 */
	private final static ArrayList<Feed> getFeeds(String[] colums, String selection,
			String[] selectionArgs) {

		ArrayList<Feed> result = new ArrayList<Feed>();
		SQLiteDatabase db = WeltebexApplication.dbHelper.getReadableDatabase();
		Cursor cur = db.query("userfeed", colums, selection, selectionArgs, null, null,
				"timestamp DESC", " 100 ");

		// On an empty cursor moveToFirst finds no row, so without this guard the do-while would
		// read from an invalid position.
		if (cur.getCount() > 0) {

			cur.moveToFirst();

			do {
				String jsonString = cur.getString(0);

				try {
					JSONObject jObj = new JSONObject(jsonString);

					Feed feednew = Feed.parseFromJson(jObj);
					if (feednew != null) {

						// A download column overrides the parsed JSON only when it is non-empty,
						// so a feed that was never downloaded keeps whatever its JSON supplied.
						String temp = cur.getString(1);
						if (temp != null && temp.length() > 0) {

							feednew.setDownloadContentType(temp);
						}

						temp = cur.getString(2);
						if (temp != null && temp.length() > 0) {
							feednew.setDownloadLocation(temp);
						}

						temp = cur.getString(3);
						if (temp != null && temp.length() > 0) {
							feednew.setDownloadUri(temp);
						}

						temp = cur.getString(4);
						if (temp != null && temp.length() > 0) {
							// The text check on column 4 only tests that a reference is stored;
							// the value itself is read from the same column as a long.
							feednew.setDownloadReference(cur.getLong(4));
						}

						// if downloaded file is deleted, downloadUri is marked
						// deleted
						// in this case, exclude this feed from the response
						if (!"deleted".equals(feednew.getDownloadUri())) {
							result.add(feednew);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				cur.moveToNext();
			} while (!cur.isAfterLast());
		}

		cur.close();
		return result;
	}

	/**
	 * Decides whether a feed object is meant for this user. Entries with a course id of 0 or below
	 * pass, and course entries pass only when the user's course collection returns something for
	 * that id. An admin notice with course id 0 instead passes when its author's institution id is
	 * 0 or below or equals the user's: author 7 and user 7 passes, author 7 and user 9 fails.
	 */
	public static boolean feedBelongsToUser(JSONObject feedObj, UserInfo user) {

		Feed feed = Feed.parseFromJson(feedObj);

		if (feed == null) {
			return false;
		}

		boolean isValid = ((feed.getCourseId() <= 0) || (user.getCourses().get(feed.getCourseId()) != null));

		if (feed.getCourseId() == 0 && "admin_notice".equals(feed.getType())) {

			isValid = (feed.getAuthor().getInstitutionId() <= 0)
					|| (feed.getAuthor().getInstitutionId() == user.getInstitutionId());
		}

		return isValid;
	}


	/**
	 * Stores server feed entries as JSON rows keyed by course id, parent id and parent type. Every
	 * valid entry is upserted under courseid 0, the combined feed. An entry with a course id above
	 * 0 whose author is missing or has no recipient name is also upserted under its course, so
	 * getFeeds(courseId, ...) can find it. Entries lacking a type or id, or whose parsing fails,
	 * are skipped without stopping the rest of the array.
	 */
	public static void updateFeed(JSONArray jArray) {

		SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();
		for (int i = 0; i < jArray.length(); i++) {

			try {
				JSONObject jObj = jArray.getJSONObject(i);
				Feed feed = Feed.parseFromJson(jObj);

				if (feed != null && !StringUtil.isEmpty(feed.getType())
						&& !StringUtil.isEmpty(feed.getId())) {

					// insert feed in feed db

					ContentValues cv = new ContentValues();
					// The "time" field is required: if it is missing, getString throws into the
					// catch and the entry is dropped.
					cv.put("timestamp", jObj.getString("time"));
					cv.put("json", jObj.toString());

					// The course id is bound as the text "0", which selects the combined-feed copy
					// of this entry.
					int updated = db.update("userfeed", cv, "courseid = ? AND parentid = ? AND parenttype = ? ", new String[]{"0", feed.getId(), feed.getType()});

					if (updated == 0)
					{
						cv.put("courseid", "0");
						cv.put("parentid", feed.getId());
						cv.put("parenttype", feed.getType());
						db.insert("userfeed", null, cv);
					}


					// A course-scoped copy with the same timestamp and JSON. Entries addressed to
					// a named person are kept only in the combined feed.
					if ((feed.getCourseId()  > 0) && (feed.getAuthor() == null || feed.getAuthor().getToName() == null))
					{

						updated = db.update("userfeed", cv, "courseid = ? AND parentid = ? AND parenttype = ? ", new String[]{String.valueOf(feed.getCourseId()), feed.getId(), feed.getType()});

						if (updated == 0)
						{
							cv.put("courseid", feed.getCourseId());
							cv.put("parentid", feed.getId());
							cv.put("parenttype", feed.getType());
							db.insert("userfeed", null, cv);
						}

					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes the download columns of each given feed onto every stored row with the same parent id
	 * and type, so the combined copy and the course copy both change. It never inserts, so feeds
	 * that are not yet cached are ignored.
	 */
	public static void updateFeed(ArrayList<Feed> feedList) {

		SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();
		for (Feed feed : feedList) {
			try {
				ContentValues cv = new ContentValues();
				cv.put("download_content_type", feed.getDownloadContentType());
				cv.put("download_location", feed.getDownloadLocation());
				cv.put("download_uri", feed.getDownloadUri());
				cv.put("download_reference", feed.getDownloadReference());

				String selection = "parentid = ? AND parenttype = ? ";
				String[] selectionArgs = new String[] { feed.getId(), feed.getType() };
				db.update("userfeed", cv, selection, selectionArgs);

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Removes every cached copy of the entry, whatever course it was filed under. The type comes
	 * first among the arguments, while the selection binds parentid first.
	 */
	public static void deleteFeed(String feedType, String feedId) {

		SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();
		try {
			String selection = "parentid = ? AND parenttype = ? ";
			String[] selectionArgs = new String[] { feedId, feedType };
			db.delete("userfeed", selection, selectionArgs);
		} catch (Exception e) {
		}
	}

	/**
	 * Keeps the row but writes the marker "deleted" into download_uri on every copy. getFeeds
	 * checks that marker to hide the entry. A later updateFeed(ArrayList) call that writes a
	 * different URI makes the entry visible again.
	 */
	public static void markFeedDeleted(Feed feed)
	{
		SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();
		try {

			ContentValues cv = new ContentValues();
			cv.put("download_uri", "deleted");

			String selection = "parentid = ? AND parenttype = ? ";
			String[] selectionArgs = new String[] { feed.getId(), feed.getType() };
			db.update("userfeed", cv, selection, selectionArgs);
		} catch (Exception e) {
		}

	}

	/**
	 * Deletes by the shape of the server payload: each element's "content" object supplies the id
	 * and the type. An element that lacks either is skipped and the loop continues.
	 */
	public static void deleteFeed(JSONArray jArray) {


		for (int i = 0; i < jArray.length(); i++) {

			try {
				JSONObject json = jArray.getJSONObject(i);
				JSONObject content = json.getJSONObject("content");
				String id = content.getString("id");
				deleteFeed(content.getString("type"), id);

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Removes one comment from a cached feed entry and returns the entry reparsed, or null if
	 * anything throws. The JSON comes from the first matching row. Its comments map is rebuilt
	 * without the entries whose id equals comment.getId(), and the result is written to every
	 * copy. For assignment, exam and quiz entries the filtered map also replaces the comments in
	 * the assignment row.
	 */
	public static Feed deleteComment(Feed feed, Comment comment) {

		try {
			JSONObject jObj = new JSONObject();
			SQLiteDatabase dbr = WeltebexApplication.dbHelper.getReadableDatabase();
			SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();

			String selection = "parenttype=  ? AND parentid = ? ";
			String[] selectionArgs = new String[] { feed.getType(), feed.getId() };

			Cursor cur = dbr.query("userfeed", new String[] { "json" }, selection, selectionArgs,
					null, null, null);

			// With no cached row, jObj stays empty, so the update below writes only an empty
			// comments map and matches no row.
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				String jsonString = cur.getString(0);
				if (jsonString != null) {
					jObj = new JSONObject(jsonString);
				}
			}

			cur.close();

			String timestamp = WeltebexUtils.getPresentDateRFC3339();

			JSONObject comments = new JSONObject();
			JSONObject commentNew = new JSONObject();

			if (jObj.has("comments")) {
				comments = jObj.getJSONObject("comments");
			}

			// Example: comments {"t1":{"id":"a"},"t2":{"id":"b"}} with comment id "a" leaves
			// {"t2":{"id":"b"}}. Entries without an "id" field are dropped as well, because only
			// entries that have an id and differ from the target are copied.
			Iterator<String> iter = comments.keys();
			while (iter.hasNext()) {
				String key = iter.next();

				JSONObject obj = comments.getJSONObject(key);

				if (obj.has("id")) {
					if (!obj.getString("id").equals(comment.getId())) {
						commentNew.put(key, obj);
					}
				}
			}

			jObj.put("comments", commentNew);
			ContentValues cv = new ContentValues();

			cv.put("json", jObj.toString());
			db.update("userfeed", cv, selection, selectionArgs);

			// The feed id must parse as an int here. A non-numeric id, or a missing assignment
			// row, throws and makes the method return null even though the feed row was already
			// rewritten.
			if ("assignment".equals(feed.getType()) || "exam".equals(feed.getType()) || "quiz".equals(feed.getType())) {
				int courseworkId = Integer.parseInt(feed.getId());
				Assignment cw = getAssignment(courseworkId);
				cw.setCommentJson(commentNew.toString());
				cw.setCommentJson(commentNew.toString());

				saveAssignment(cw);
			}

			return Feed.parseFromJson(jObj);

		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Loads one coursework row by _id, or returns null when none is cached. Scalar columns go to
	 * the constructor by position (0 to 7, then 11 to 13). Comments (8) are parsed as a JSON
	 * object, and materials (9) and submissions (10) as JSON arrays. A column holding bad JSON
	 * just leaves that part unparsed.
	 */
	public static Assignment getAssignment(int courseworkId) {
		Assignment cw = null;

		SQLiteDatabase db = WeltebexApplication.dbHelper.getReadableDatabase();
		Cursor cur = db.query("assignment", new String[] { "courseid", "title", "description",
				"duedate", "gradepoints", "type", "feedid", "visible", "comments", "materials",
				"submissions", "total_count", "submission_count", "allow_online_submissions" },
				"_id = ?", new String[] { String.valueOf(courseworkId) }, null, null, null);
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();

			cw = new Assignment(courseworkId, cur.getInt(0), cur.getString(1),
					cur.getString(2), cur.getString(3), cur.getString(4),
					cur.getString(5), cur.getString(6), cur.getInt(7), cur.getInt(11),
					cur.getInt(12), cur.getInt(13));

			try {
				String json = cur.getString(8);
				if (json != null) {
					JSONObject jObj = new JSONObject(json);
					cw.parseComments(jObj);
				}
			} catch (JSONException e) {
			}

			try {
				String json = cur.getString(9);
				if (json != null) {
					JSONArray jArray = new JSONArray(json);
					cw.parseMaterial(jArray);
				}
			} catch (JSONException e) {
			}

			try {
				String json = cur.getString(10);
				if (json != null) {
					JSONArray jArray = new JSONArray(json);
					cw.parseSubmissions(jArray);
				}
			} catch (JSONException e) {
			}

		}
		cur.close();
		return cw;
	}

	/**
	 * Upserts the full assignment row by _id, including the counts and the online-submission flag.
	 * The due date is written as RFC 3339 text and the grade points as a string. Any exception is
	 * swallowed, so a failed save is silent.
	 */
	public static void saveAssignment(Assignment cw) {

		try {

			SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("courseid", cw.getCourseId());
			cv.put("title", cw.getTitle());
			cv.put("description", cw.getDescription());
			cv.put("gradepoints", String.valueOf(cw.getGradePoints()));
			cv.put("feedid", cw.getFeedId());
			cv.put("type", cw.getType());
			cv.put("visible", (cw.isVisible()? 1:0));
			cv.put("duedate", WeltebexUtils.getDateInRFC3339Format(cw.getDueDate()));
			cv.put("materials", cw.getMaterialsJson());
			cv.put("comments", cw.getCommentsJson());
			cv.put("submissions", cw.getSubmissionsJson());
			cv.put("total_count", cw.getTotalCount());
			cv.put("submission_count", cw.getSubmissionCount());
			cv.put("allow_online_submissions", cw.isAllowOnlineSubmission());

			String selection = "_id = ?";
			String[] selectionArgs = new String[] { String.valueOf(cw.getId()) };

			int count = db.update("assignment", cv, selection, selectionArgs);

			if (count == 0) {
				cv.put("_id", cw.getId());
				db.insert("assignment", null, cv);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Lists a course's cached coursework ordered by the stored due-date text. The column order
	 * differs from getAssignment: here materials is 9 and comments is 10, and the counts sit at 12
	 * to 14.
	 */
	public static ArrayList<Assignment> getCoursework(int courseId) {
		ArrayList<Assignment> courseworkList = new ArrayList<Assignment>();

		SQLiteDatabase db = WeltebexApplication.dbHelper.getReadableDatabase();
		Cursor cur = db
				.query("assignment", new String[] { "_id", "courseid", "title",
						"description", "duedate", "gradepoints", "type", "feedid", "visible",
						"materials", "comments", "submissions", "total_count", "submission_count",
						"allow_online_submissions" }, "courseid = ? ", new String[] { String.valueOf(courseId), },
						null, null, "duedate", null);

		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();

			do {
				Assignment cw = new Assignment(cur.getInt(0), cur.getInt(1), cur.getString(2),
						cur.getString(3), cur.getString(4), cur.getString(5),
						cur.getString(6), cur.getString(7), cur.getInt(8), cur.getInt(12),
						cur.getInt(13), cur.getInt(14));
				try {
					String json = cur.getString(9);
					if (json != null) {
						JSONArray jArray = new JSONArray(json);
						cw.parseMaterial(jArray);
					}
				} catch (JSONException e) {
				}

				try {
					String json = cur.getString(10);
					if (json != null) {
						JSONObject jObj = new JSONObject(json);
						cw.parseComments(jObj);
					}
				} catch (JSONException e) {
				}

				try {
					String json = cur.getString(11);
					if (json != null) {
						JSONArray jArray = new JSONArray(json);
						cw.parseSubmissions(jArray);
					}
				} catch (JSONException e) {
				}

				courseworkList.add(cw);

				cur.moveToNext();
			} while (!cur.isAfterLast());

		}
		cur.close();
		return courseworkList;
	}

	/**
	 * Batch variant of saveAssignment that leaves out total_count, submission_count and
	 * allow_online_submissions. An update therefore keeps their stored values, and a new row gets
	 * whatever the schema supplies. There is no try block, so an exception from the database
	 * propagates and ends the loop.
	 */
	public static void saveCoursework(ArrayList<Assignment> courseworkList) {


		SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();
		for (Assignment cw : courseworkList) {

			ContentValues cv = new ContentValues();
			cv.put("courseid", cw.getCourseId());
			cv.put("title", cw.getTitle());
			cv.put("description", cw.getDescription());
			cv.put("duedate", WeltebexUtils.getDateInRFC3339Format(cw.getDueDate()));
			cv.put("feedid", cw.getFeedId());
			cv.put("visible", (cw.isVisible()? 1:0));
			cv.put("type", cw.getType());
			cv.put("gradepoints", String.valueOf(cw.getGradePoints()));
			cv.put("materials", cw.getMaterialsJson());
			cv.put("comments", cw.getCommentsJson());
			cv.put("submissions", cw.getSubmissionsJson());

			String selection = "_id = ?";
			String[] selectionArgs = new String[] { String.valueOf(cw.getId()) };

			int count = db.update("assignment", cv, selection, selectionArgs);
			if (count == 0) {
				cv.put("_id", cw.getId());
				db.insert("assignment", null, cv);
			}
		}

	}

	/**
	 * Reads one course's material groups; with no rows the list is empty.
	 */
	public static ArrayList<MaterialGroup> getMaterialGroups(int courseId) {
		ArrayList<MaterialGroup> mgList = new ArrayList<MaterialGroup>();

		SQLiteDatabase db = WeltebexApplication.dbHelper.getReadableDatabase();
		Cursor cur = db.query("materialgroup", new String[] { "_id", "courseid", "name",
				"description" }, "courseid = ?", new String[] { String.valueOf(courseId)},
				null, null, null, null);
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();

			do {
				MaterialGroup mg = new MaterialGroup();
				mg.setId(cur.getInt(0));
				mg.setCourseId(cur.getInt(1));
				mg.setName(cur.getString(2));
				mg.setDescription(cur.getString(3));
				mgList.add(mg);

				cur.moveToNext();
			} while (!cur.isAfterLast());
		}
		cur.close();
		return mgList;
	}

	/**
	 * Upserts groups by _id, skipping any group whose id is 0.
	 */
	public static void saveMaterialGroups(ArrayList<MaterialGroup> mgList) {
		SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();
		for (MaterialGroup mg : mgList) {

			if (mg.getId() == 0) {
				continue;
			}
			ContentValues cv = new ContentValues();
			cv.put("courseid", mg.getCourseId());
			cv.put("name", mg.getName());
			cv.put("description", mg.getDescription());
			String selection = "_id = ?";
			String[] selectionArgs = new String[] { String.valueOf(mg.getId()) };
			int count = db.update("materialgroup", cv, selection, selectionArgs);

			if (count == 0) {
				cv.put("_id", mg.getId());
				db.insert("materialgroup", null, cv);
			}
		}
	}

	/**
	 * Returns the library copy of a material (groupid 0), or null. The column positions differ
	 * from the list reader: here download_location is 10 and download_reference is 11. The two
	 * dates are set only when they are stored, so otherwise the model's own defaults remain.
	 */
	public static Material getMaterial(String materialId) {
		SQLiteDatabase db = WeltebexApplication.dbHelper.getReadableDatabase();
		Cursor cur = db.query("material",
				new String[] { "material_id", "courseid", "groupid", "type", "filetype", "title",
						"body", "relatedtype", "relatedid", "status", "download_location",
						"download_reference", "download_uri", "download_content_type",
						"created_date", "last_accessed" }, "material_id = ? AND groupid = ? ",
						new String[] { materialId, "0" }, null, null, "groupid", null);
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			Material material = new Material();
			material.setId(cur.getString(0));
			material.setCourseId(cur.getInt(1));
			material.setGroupId(cur.getInt(2));
			material.setMaterialType(cur.getString(3));
			material.setFileType(cur.getString(4));
			material.setTitle(cur.getString(5));
			material.setBody(cur.getString(6));
			material.setRelatedType(cur.getString(7));
			material.setRelatedId(cur.getString(8));
			material.setStatus(cur.getString(9));
			material.setDownloadLocation(cur.getString(10));
			material.setDownloadReference(cur.getLong(11));
			material.setDownloadUri(cur.getString(12));
			material.setDownloadContentType(cur.getString(13));
			String temp;
			if ((temp = cur.getString(14)) != null) {
				material.setCreatedDate(temp);
			}
			if ((temp = cur.getString(15)) != null) {
				material.setLastAccessedDate(temp);
			}

			cur.close();
			return material;
		}
		cur.close();

		return null;
	}

	/**
	 * Defaults for the list reader: newest created first, at most 100 rows. The limit is passed to
	 * SQLite as text.
	 */
	private static String MATERIAL_DEFAULT_ORDER_BY = "created_date DESC";
	private static String MATERIAL_DEFAULT_LIMIT_TO = "100";

	/**
	 * Shared list reader for the material table. Rows with an empty body are dropped, the same
	 * rule saveMaterial applies when it skips them. A null selection reads the whole table.
	 */
	private static ArrayList<Material> getMaterial(String selection, String[] selectionArgs,
			String limitTo, String orderBy) {
		ArrayList<Material> materials = new ArrayList<Material>();
		SQLiteDatabase db = WeltebexApplication.dbHelper.getReadableDatabase();
		Cursor cur = db
				.query("material",
						new String[] { "material_id", "courseid", "groupid", "type", "filetype",
								"title", "body", "relatedtype", "relatedid", "status",
								"download_reference", "download_uri", "download_location",
								"download_content_type", "created_date", "last_accessed" },
								selection, selectionArgs, null, null, orderBy, limitTo);
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();

			String temp;
			do {
				Material material = new Material();
				material.setId(cur.getString(0));
				material.setCourseId(cur.getInt(1));
				material.setGroupId(cur.getInt(2));
				material.setMaterialType(cur.getString(3));
				material.setFileType(cur.getString(4));
				material.setTitle(cur.getString(5));
				material.setBody(cur.getString(6));
				material.setRelatedType(cur.getString(7));
				material.setRelatedId(cur.getString(8));
				material.setStatus(cur.getString(9));
				material.setDownloadReference(cur.getLong(10));
				material.setDownloadUri(cur.getString(11));
				material.setDownloadLocation(cur.getString(12));
				material.setDownloadContentType(cur.getString(13));

				if ((temp = cur.getString(14)) != null) {
					material.setCreatedDate(temp);
				}
				if ((temp = cur.getString(15)) != null) {
					material.setLastAccessedDate(temp);
				}

				if (!StringUtil.isEmpty(material.getBody())) {
					materials.add(material);
				}
				cur.moveToNext();

			} while (!cur.isAfterLast());
		}
		cur.close();
		return materials;
	}

	/**
	 * Finds materials tied to one download reference, newest first. The selection has no groupid
	 * filter, so it returns both group copies and library copies. Copying into a second list only
	 * hands back a fresh list.
	 */
	public static ArrayList<Material> getMaterialByDownloadReference(long downloadRefernce) {
		ArrayList<Material> materials = new ArrayList<Material>();

		ArrayList<Material> materials1 = getMaterial("download_reference = ?",
				new String[] { String.valueOf(downloadRefernce) }, MATERIAL_DEFAULT_LIMIT_TO,
				MATERIAL_DEFAULT_ORDER_BY);

		materials.addAll(materials1);

		return materials;
	}

	/**
	 * Course and group listing with the default limit of 100 and creation-date order.
	 */
	public static ArrayList<Material> getMaterial(int courseId, int groupId) {
		return getMaterial(courseId, groupId, MATERIAL_DEFAULT_LIMIT_TO, false);
	}

	/**
	 * Resolves each group tag to the library copy of its material. A tagged id with no library row
	 * adds null to the list, and the order follows the tag query.
	 */
	public static ArrayList<Material> getGroupMaterial(int groupId) {
		ArrayList<MaterialTag> tags = getGroupMaterialTags(groupId);
		ArrayList<Material> materials = new ArrayList<Material>();

		for (MaterialTag tag : tags) {
			materials.add(getMaterial(tag.getMaterialId()));
		}

		return materials;
	}

	/**
	 * Every material with a stored download URI, ordered by download reference, at most 100 rows.
	 */
	public static ArrayList<Material> getDownloadedMaterial() {
		return getMaterial("download_uri IS NOT NULL", null, MATERIAL_DEFAULT_LIMIT_TO,
				"download_reference");
	}

	/**
	 * Builds the filter from the two ids. A courseId above 0 selects that course, and a groupId
	 * above 0 narrows it to one group: (5, 2) gives "courseid = ? AND groupid = ?" with ["5",
	 * "2"]. A courseId of -1 selects personal items stored with course 0. Any other value, such as
	 * 0, applies no filter and lists every material. A null limit falls back to 100.
	 * orderByLastAccess puts recently opened items first and breaks ties by creation date.
	 */
	public static ArrayList<Material> getMaterial(int courseId, int groupId, String limitTo,
							  boolean orderByLastAccess) {
		String selection = null;
		String[] selectionArgs = null;

		if (limitTo == null) {
			limitTo = MATERIAL_DEFAULT_LIMIT_TO;
		}

		String orderBy = MATERIAL_DEFAULT_ORDER_BY;

		if (orderByLastAccess) {
			orderBy = "last_accessed DESC," + MATERIAL_DEFAULT_ORDER_BY;
		}

		if (courseId > 0) // material posted in course courseId
		{
			selection = "courseid = ?";
			selectionArgs = new String[] { String.valueOf(courseId) };

			if (groupId > 0) // material in particular tray of this course groupId
			{
				selection += " AND groupid = ?";
				selectionArgs = new String[] { String.valueOf(courseId), String.valueOf(groupId) };
			}
		} else if (courseId == -1) // material in personal library (not posted
		// by course)
		{
			selection = "courseid = 0";
		}

		// return material including all groups
		return getMaterial(selection, selectionArgs, limitTo, orderBy);
	}

	public static void saveMaterial(ArrayList<Material> materialList) {

		saveMaterial(materialList, false);

	}

	/**
	 * Clears download state for the given materials both in memory and in the table. reset makes
	 * saveMaterial write the null URI and location and a reference of -1, columns it otherwise
	 * leaves untouched for blank values.
	 */
	public static void clearDownloadData(ArrayList<Material> materialList) {

		for (Material m : materialList) {
			m.setDownloadUri(null);
			m.setDownloadLocation(null);
			m.setDownloadReference(-1);
		}

		saveMaterial(materialList, true);

	}

	/**
	 * Upserts each material keyed by material_id and groupid, skipping any with an empty body.
	 * Without reset, the status and download fields are written only when non-blank, and the
	 * reference only when it is above 0. A fresh copy from the server therefore does not wipe
	 * local download state. The material's tags are saved afterwards.
	 */
	public static void saveMaterial(ArrayList<Material> materialList, boolean reset) {
		if (materialList == null)
			return;
		SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();
		for (Material material : materialList) {

			if (StringUtil.isEmpty(material.getBody())) {
				continue;
			}

			ContentValues cv = new ContentValues();
			cv.put("courseid", material.getCourseId());
			cv.put("groupid", material.getGroupId());
			cv.put("type", material.getMaterialType());
			cv.put("filetype", material.getFileType());
			cv.put("title", material.getTitle());
			cv.put("body", material.getBody());
			cv.put("relatedtype", material.getRelatedType());
			cv.put("relatedid", material.getRelatedId());

			// A status of "  " trims to empty and is not written, so the stored status is kept.
			if (material.getStatus() != null && !material.getStatus().trim().equals("")) {
				cv.put("status", material.getStatus());
			}

			if (reset
					|| (material.getDownloadLocation() != null && !material
							.getDownloadLocation().trim().equals(""))) {
				cv.put("download_location", material.getDownloadLocation());
			}

			if (reset || material.getDownloadReference() > 0) {
				cv.put("download_reference", material.getDownloadReference());
			}

			if (reset
					|| (material.getDownloadUri() != null && !material.getDownloadUri().trim()
							.equals(""))) {
				cv.put("download_uri", material.getDownloadUri());
			}

			if (reset
					|| (material.getDownloadContentType() != null && !material
							.getDownloadContentType().trim().equals(""))) {
				cv.put("download_content_type", material.getDownloadContentType());
			}
			if (material.getCreatedDate() != null) {
				cv.put("created_date", material.getCreatedDate());
			}
			if (material.getLastAccessedDate() != null) {
				cv.put("last_accessed", material.getLastAccessedDate());
			}
			String selection = "material_id = ? AND groupid = ?";
			String[] selectionArgs = new String[] { material.getId(),
					String.valueOf(material.getGroupId()) };
			int count = db.update("material", cv, selection, selectionArgs);
			// A new row gets last_accessed set to the current time, which overrides any value
			// taken from the model.
			if (count == 0) {
				cv.put("last_accessed", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
						.format(new Date()));
				cv.put("material_id", material.getId());
				db.insert("material", null, cv);
			}

			// A material in a group is mirrored into a library row with groupid 0, which is the
			// row that getMaterial(String) and getGroupMaterial read. The same values, now with
			// groupid 0, are upserted by material id.
			if (material.getGroupId() > 0) {
				cv.put("groupid", 0); // material with groupid == 0 is material
				// in library and not part of any group
				count = db.update("material", cv, selection, new String[] { material.getId(), "0" });
				if (count == 0) {
					db.insert("material", null, cv);
				}
			}

			saveMaterialTags(material.getTags());

			getMaterial(material.getId());
		}
	}

	/**
	 * Lists upcoming calendar items: those whose start text is at or after the present time in RFC
	 * 3339, earliest first. The comparison is between strings, so it depends on start having been
	 * written in that format, as saveCalendar does. A start that fails to parse leaves the item
	 * without a start date.
	 */
	public static ArrayList<CalendarItem> getCalendar() {
		ArrayList<CalendarItem> result = new ArrayList<CalendarItem>();
		SQLiteDatabase db = WeltebexApplication.dbHelper.getReadableDatabase();
		Cursor cur = db.query("calendar", new String[] { "courseid", "parentid", "title", "type",
				"description", "start", "end" }, "start >= ?", new String[] { WeltebexUtils
				.getDateInRFC3339Format(new Date()) }, null, null, "start", null);
		if (cur != null && cur.getCount() > 0) {

			cur.moveToFirst();
			do {
				CalendarItem item = new CalendarItem();
				item.setCourseId(cur.getInt(0));
				item.setParentId(cur.getInt(1));
				item.setTitle(cur.getString(2));
				item.setType(cur.getString(3));
				item.setDescription(cur.getString(4));
				try {
					item.setStart(DateUtil.parseRFC3339Date(cur.getString(5)));
				} catch (Exception e) {
				}

				result.add(item);
				cur.moveToNext();

			} while (!cur.isAfterLast());
		}

		cur.close();
		return result;
	}

	/**
	 * Upserts items keyed by course id, parent id and type. Two items that share all three
	 * collapse into one row, and the last one saved wins. A null list does nothing.
	 */
	public static void saveCalendar(ArrayList<CalendarItem> calendar) {
		if (calendar == null)
			return;

		SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();
		for (CalendarItem item : calendar) {

			ContentValues cv = new ContentValues();
			cv.put("courseid", item.getCourseId());
			cv.put("description", item.getDescription());
			cv.put("parentid", item.getParentId());
			cv.put("title", item.getTitle());
			cv.put("type", item.getType());
			cv.put("start", WeltebexUtils.getDateInRFC3339Format(item.getStart()));

			String selection = "courseid = ? AND parentid = ? AND type = ?";
			String[] selectionArgs = new String[] { String.valueOf(item.getCourseId()),
					String.valueOf(item.getParentId()), item.getType() };
			int count = db.update("calendar", cv, selection, selectionArgs);

			if (count == 0) {
				db.insert("calendar", null, cv);
			}
		}
	}

	/**
	 * Builds a new post as feed JSON and caches it locally. The post text serves as the content id
	 * and the pid, so it is also the row's parentid. A new row goes under courseid 0 and, unless
	 * the author is a student, under the course as well. A student's post also names the course's
	 * professor as recipient. An existing row with the same text only has its JSON and timestamp
	 * replaced.
	 */
	public static void addPost(String text, Course course, String title, UserInfo user,
			PostMaterialResponse postMaterialResponse, Bundle postMaterialBundle) {

		try {
			String timeStamp = WeltebexUtils.getPresentDateRFC3339();

			JSONObject jAuthor = new JSONObject();
			jAuthor.put("id", user.getId());
			jAuthor.put("img_url", user.getImageUrl());
			jAuthor.put("name", user.getFirstName() + " " + user.getLastName());
			jAuthor.put("type", user.getUserType());

			if ("student".equals(user.getUserType())) {
				jAuthor.put("to_professor", course.getProfessorName());
			}

			JSONObject jFeed = new JSONObject();
			jFeed.put("author", jAuthor);
			jFeed.put("action", "add");
			jFeed.put("comments", new JSONObject());

			JSONObject jContent = new JSONObject();
			jContent.put("id", text);
			jContent.put("title", title);
			jContent.put("type", "post");

			jFeed.put("content", jContent);

			JSONObject jCourse = new JSONObject();
			jCourse.put("id", course.getId());
			jCourse.put("name", course.getName());
			jFeed.put("course", jCourse);


			if (postMaterialResponse != null && postMaterialResponse.getId() != null) {
				// Only the first returned material id is used. Its fields come from the bundle
				// keys ItemURL (a url's body) or DocType (a file's), ItemURLTitle and MaterialType.
				String materialId = postMaterialResponse.getId().get(0);

				JSONObject jMaterial = new JSONObject();
				jMaterial.put("body", "url".equals(postMaterialBundle.getString("MaterialType"))
						? postMaterialBundle.getString("ItemURL") : postMaterialBundle.getString("DocType"));
				jMaterial.put("course_id", course.getId());
				jMaterial.put("id", materialId);
				jMaterial.put("created_by", user.getId());
				jMaterial.put("related_type", "course");
				jMaterial.put("related_id", course.getId() + "");
				jMaterial.put("title", postMaterialBundle.getString("ItemURLTitle"));
				jMaterial.put("visible", true);
				jMaterial.put("type", postMaterialBundle.getString("MaterialType"));

				JSONObject jMaterials = new JSONObject();
				jMaterials.put(materialId + "", jMaterial);

				jFeed.put("material", jMaterials);
			} else {
				// Without an attached material the feed gets an empty material map.
				jFeed.put("material", new JSONObject());
			}

			jFeed.put("pid", text);

			jFeed.put("time", timeStamp);

			SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();

			String[] columns = { "json" };
			String selection = "parenttype=  ? AND parentid = ? ";
			String[] selectionArgs = new String[] { "post", text };


			ContentValues cv = new ContentValues();
			cv.put("timestamp", timeStamp);
			cv.put("json", jFeed.toString());

			// The selection has no course condition, so it rewrites every copy of a post with the
			// same text.
			int count = db.update("userfeed", cv, selection, selectionArgs);

			if (count == 0) {
				cv.put("parenttype", "post");
				cv.put("parentid", text);
				cv.put("courseid", 0);
				db.insert("userfeed", null, cv);

				cv.put("courseid", course.getId());
				if (!"student".equals(user.getUserType()))
				db.insert("userfeed", null, cv);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Appends a comment to a cached feed entry and returns the reparsed entry, or null on any
	 * error. The comment's id is the caller's timeStamp, while its key in the comments map and the
	 * row's new timestamp are the present time. Only the first matching row's JSON is read, but
	 * the rewrite goes to every copy. Coursework entries also get the comment in their assignment
	 * row.
	 */
	public static Feed addComment(int courseId, String feedType, String feedId, String timeStamp,
			String message, UserInfo user) {

		try {
			JSONObject jObj = new JSONObject();

			JSONObject jComment = new JSONObject();

			JSONObject jAuthor = new JSONObject();
			jAuthor.put("id", String.valueOf(user.getId()));
			jAuthor.put("img_url", user.getImageUrl());
			jAuthor.put("name", user.getFirstName() + " " + user.getLastName());
			jAuthor.put("type", user.getUserType());
			jComment.put("author", jAuthor);

			jComment.put("body", message);
			jComment.put("id", timeStamp);
			jComment.put("parent_id", feedId);
			jComment.put("parent_type", feedType);
			jComment.put("course_id", courseId);

			SQLiteDatabase dbr = WeltebexApplication.dbHelper.getReadableDatabase();
			SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();

			String selection = "parenttype=  ? AND parentid = ? ";
			String[] selectionArgs = new String[] { feedType, feedId };

			Cursor cur = dbr
					.query("userfeed", new String[] { "json" }, selection, selectionArgs, null, null, null);

			if (cur.getCount() > 0) {
				cur.moveToFirst();
				String jsonString = cur.getString(0);
				if (jsonString != null) {
					jObj = new JSONObject(jsonString);
				}
			}

			cur.close();

			// This check also covers the case with no cached row: jObj is then empty, has no
			// action, and nothing is written to userfeed.
			if (jObj.has("action")) {

				jObj.put("action", "comment");
				String presentTime = WeltebexUtils.getPresentDateRFC3339();

				JSONObject comments = new JSONObject();
				if (jObj.has("comments")) {
					comments = jObj.getJSONObject("comments");
				}

				comments.put(presentTime, jComment);

				jObj.put("comments", comments);

				ContentValues cv = new ContentValues();

				cv.put("timestamp", presentTime);
				cv.put("json", jObj.toString());

				db.update("userfeed", cv, selection, new String[] { feedType, feedId });
			}

			// Same parse rule as deleteComment: a non-numeric feed id or a missing assignment row
			// throws, and the method returns null.
			if ("assignment".equals(feedType) || "exam".equals(feedType) || "quiz".equals(feedType)) {
				int courseworkId = Integer.parseInt(feedId);
				Assignment cw = getAssignment(courseworkId);
				// The assignment keeps its comments as a map by time, as deleteComment writes it.
				JSONObject cwComments = cw.getCommentsJson() == null ? new JSONObject() : new JSONObject(cw.getCommentsJson());
				cwComments.put(WeltebexUtils.getPresentDateRFC3339(), jComment);
				cw.setCommentJson(cwComments.toString());
				saveAssignment(cw);
			}

			// With no cached row this parses the empty object built at the start.
			return Feed.parseFromJson(jObj);

		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Reads one course's attendance. The loop keeps overwriting the same object, so with several
	 * rows the last one read wins. With no rows the caller gets a fresh, unfilled summary rather
	 * than null. A timestamp that fails to parse is left unset.
	 */
	public static AttendanceSummary getAttendanceSummary(int courseId) {
		AttendanceSummary as = new AttendanceSummary();

			SQLiteDatabase db = WeltebexApplication.dbHelper.getReadableDatabase();

			Cursor cur = db.query("attendance_summary", new String[] { "courseid", "present",
					"total", "absent_on", "timestamp" }, "courseid=  ? ",
					new String[] { String.valueOf(courseId) }, null, null, null);

			if (cur.getCount() > 0) {

				cur.moveToFirst();

				do {
					as.setCourseId(cur.getInt(0));
					as.setPresent(cur.getInt(1));
					as.setTotal(cur.getInt(2));
					as.setAbsentOn(cur.getString(3));

					try {
						as.setTimeStamp(DateUtil.parseRFC3339Date(cur.getString(4)));
					} catch (Exception e) {
					}

					cur.moveToNext();
				} while (!cur.isAfterLast());
			}

			cur.close();

		return as;
	}

	/**
	 * Summaries for all courses, one object per row, ordered by course id.
	 */
	public static ArrayList<AttendanceSummary> getAttendanceSummary() {
		ArrayList<AttendanceSummary> as_list = new ArrayList<AttendanceSummary>();

			SQLiteDatabase db = WeltebexApplication.dbHelper.getReadableDatabase();

			Cursor cur = db.query("attendance_summary", new String[] { "courseid", "present",
					"total", "absent_on", "timestamp" }, null, null, null,
					null, "courseid ASC", null);

			if (cur.getCount() > 0) {

				cur.moveToFirst();

				do {
					AttendanceSummary as = new AttendanceSummary();
					as.setCourseId(cur.getInt(0));
					as.setPresent(cur.getInt(1));
					as.setTotal(cur.getInt(2));
					as.setAbsentOn(cur.getString(3));

					try {
						as.setTimeStamp(DateUtil.parseRFC3339Date(cur.getString(4)));
					} catch (Exception e) {
					}
					as_list.add(as);
					cur.moveToNext();
				} while (!cur.isAfterLast());
			}

			cur.close();

		return as_list;
	}

	/**
	 * Upserts summaries by course id, adding courseid to the values only for an insert. The
	 * timestamp is stored as RFC 3339 text. Each summary has its own try block, so one failing
	 * item does not stop the rest.
	 */
	public static void saveAttendanceSummary(ArrayList<AttendanceSummary> as_list) {

			SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();

			for (AttendanceSummary as : as_list) {

				try {
					ContentValues cv = new ContentValues();
					cv.put("present", as.getCourseId());
					cv.put("present", as.getPresent());
					cv.put("total", as.getTotal());
					cv.put("absent_on", as.getAbsentOn());
					cv.put("timestamp", WeltebexUtils.getDateInRFC3339Format(as.getTimeStamp()));

					String selection = "courseid = ? ";
					String[] selectionArgs = new String[] { String.valueOf(as.getCourseId()) };
					int count = db.update("attendance_summary", cv, selection, selectionArgs);

					if (count == 0) {
						cv.put("courseid", as.getCourseId());
						db.insert("attendance_summary", null, cv);
					}
				} catch (Exception e) {
				}
			}


	}

	/**
	 * Lists the material ids tagged with one group id. The returned tags take their type and id
	 * from the arguments rather than from the row, because the query already fixed both.
	 */
	public static ArrayList<MaterialTag> getGroupMaterialTags(int tagId) {
		ArrayList<MaterialTag> tags = new ArrayList<MaterialTag>();

		SQLiteDatabase db = WeltebexApplication.dbHelper.getReadableDatabase();
		Cursor cur = db
				.query("materialtag",
						new String[] { "materialid" },
						"tagtype = ? AND tagid= ?",
						new String[] { "group", String.valueOf(tagId)}, null,
						null, null, null);

		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();

			do {
				MaterialTag tag = new MaterialTag() {

				};
				tag.setMaterialId(cur.getString(0));
				tag.setTagType("group");
				tag.setTagId(String.valueOf(tagId));
				tags.add(tag);
				cur.moveToNext();
			} while (!cur.isAfterLast());
		}

		cur.close();
		return tags;
	}

	/**
	 * Lists a material's tags, sorted so that tags of the same type come together.
	 */
	public static ArrayList<MaterialTag> getMaterialTags(String materialId) {
		ArrayList<MaterialTag> tags = new ArrayList<MaterialTag>();

		SQLiteDatabase db = WeltebexApplication.dbHelper.getReadableDatabase();
		Cursor cur = db.query("materialtag", new String[] { "tagtype", "tagid" },
				"materialid = ?", new String[] { materialId }, null, null,
				"tagtype", null);

		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();

			do {
				MaterialTag tag = new MaterialTag() {

				};
				tag.setMaterialId(materialId);
				tag.setTagType(cur.getString(0));
				tag.setTagId(cur.getString(1));
				tags.add(tag);
				cur.moveToNext();
			} while (!cur.isAfterLast());
		}

		cur.close();
		return tags;

	}

	/**
	 * The selection covers every column being written, so a matching update changes nothing and
	 * only reports a count. In effect each tag is inserted once and repeats are ignored. A null
	 * list does nothing.
	 */
	public static void saveMaterialTags(ArrayList<MaterialTag> tags) {
		if (tags == null)
			return;
		SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();
		for (MaterialTag tag : tags) {

			ContentValues cv = new ContentValues();
			cv.put("materialid", tag.getMaterialId());
			cv.put("tagtype", tag.getTagType());
			cv.put("tagid", tag.getTagId());

			String selection = "materialid = ? AND tagtype = ? AND tagid = ?";
			String[] selectionArgs = new String[] { tag.getMaterialId(),
					tag.getTagType(), tag.getTagId() };
			int count = db.update("materialtag", cv, selection, selectionArgs);

			if (count == 0) {
				db.insert("materialtag", null, cv);
			}
		}
	}

	/**
	 * Reads cached grades for a course. A courseId of 0 instead selects rows with course_id 0
	 * together with every row whose parent type is course, with no arguments bound.
	 */
	public static ArrayList<StudentGrade> getGradesSummary(int courseId) {
		ArrayList<StudentGrade> grades = new ArrayList<StudentGrade>();

		SQLiteDatabase db = WeltebexApplication.dbHelper.getReadableDatabase();

		String selection = "course_id = ? ";
		String[] selectionArgs = new String[] { String.valueOf(courseId) };

		if (courseId == 0) {
			selection = "course_id = 0 OR parent_type = 'course'";
			selectionArgs = new String[] {};
		}

		Cursor cur = db
				.query("student_course_grade",
						new String[] { "grade_id", "course_id", "item_id", "parent_type",
								"parent_id", "name", "weight", "grade_points",
								"max_grade_points", "grade_progress",
								"grade_percentage", "grade_gpa", "letter_grade" },
								selection, selectionArgs, null, null, null, null);

		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();

			do {
				StudentGrade grade = new StudentGrade();
				grade.setId(cur.getInt(0));
				grade.setCourseId(cur.getInt(1));
				grade.setItemId(cur.getInt(2));
				grade.setParentType(cur.getString(3));
				grade.setParentId(cur.getInt(4));
				grade.setParentName(cur.getString(5));
				grade.setWeight(cur.getFloat(6));
				grade.setGradePoints(cur.getFloat(7));
				grade.setMaxGradePoints(cur.getFloat(8));
				grade.setProgessPercentage(cur.getFloat(9));
				grade.setGradePercentage(cur.getFloat(10));
				grade.setGradeGPA(cur.getFloat(11));
				grade.setLetterGrade(cur.getString(12));
				grades.add(grade);
				cur.moveToNext();
			} while (!cur.isAfterLast());
		}

		cur.close();
		return grades;
	}

	/**
	 * Replaces the whole grade table: all rows are deleted first, then each grade is written. A
	 * null list returns before the delete, so the existing grades stay.
	 */
	public static void updateAllGrades(ArrayList<StudentGrade> grades) {
		if (grades == null)
			return;
		SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();

		db.execSQL( "delete from student_course_grade" );

		// The table is empty at this point, so the update finds a row only when an earlier entry
		// in the same list had the same parent type, parent id and grade id. In that case the
		// later entry overwrites it.
		for (StudentGrade grade : grades) {

			ContentValues cv = new ContentValues();
			cv.put("grade_id", grade.getId());
			cv.put("course_id", grade.getCourseId());
			cv.put("item_id", grade.getItemId());
			cv.put("parent_type", grade.getParentType());
			cv.put("parent_id", grade.getParentId());
			cv.put("name", grade.getParentName());
			cv.put("weight", grade.getWeight());
			cv.put("grade_points", grade.getGradePoints());
			cv.put("grade_percentage", grade.getGradePercentage());
			cv.put("max_grade_points", grade.getMaxGradePoints());
			cv.put("grade_gpa", grade.getGradeGPA());
			cv.put("letter_grade", grade.getLetterGrade());
			cv.put("grade_progress", grade.getProgessPercentage());

			String selection = "parent_type = ? AND parent_id = ? AND grade_id = ?";
			String[] selectionArgs = new String[] { grade.getParentType(),
					String.valueOf(grade.getParentId()), String.valueOf(grade.getId()) };

				int count = db.update("student_course_grade", cv, selection, selectionArgs);

			if (count == 0) {
				db.insert("student_course_grade", null, cv);
			}
		}
	}

	/**
	 * Upserts a poll by poll_id, then its question items, then its choices. With updateLocalDate
	 * the poll's last-updated date becomes now before the row is written. Question items get
	 * sequences 0, 1, 2 in list order, and getPollContentItems sorts by that sequence.
	 */
	public static void savePoll(Poll poll, boolean updateLocalDate) {
		if (poll == null)
			return;

		if (updateLocalDate) {
			poll.setLastUpdatedDate(new Date());
		}

		SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("poll_activity_id", poll.getPollActivityId());
		cv.put("poll_question_json", poll.getQuestionJson());
		cv.put("poll_url", poll.getPollUrl());
		cv.put("report_url", poll.getReportUrl());
		cv.put("question_id", poll.getQuestionId());
		cv.put("poll_question_json", poll.getQuestionJson());
		cv.put("submit_url", poll.getSubmitUrl());
		cv.put("question_node_id", poll.getQuestionNodeId());
		cv.put("milestone_id", poll.getMilestoneId());
		cv.put("enrollment_id", poll.getEnrollId());
		cv.put("submitted", (poll.isSubmitted() ? 1 : 0));
		cv.put("poll_node_id", poll.getPollNodeId());
		cv.put("last_updated_date",
				DateUtil.getRFC3339Date(poll.getLastUpdatedDate()));

		String selection = "poll_id = ?";
		String[] selectionArgs = new String[] { String.valueOf(poll.getId()) };

		int count = db.update("poll", cv, selection, selectionArgs);

		if (count == 0) {
			cv.put("poll_id", poll.getId());
			db.insert("poll", null, cv);
		}

		int i = 0;
		for (PollContentItem pc : poll.getQuestion()) {
			pc.setSequence(i);
			savePollContentItem(pc);
			i++;
		}

		// Choice percentages need the total first. Counts of 3 and 1 give a sum of 4, so
		// savePollChoice stores 75 and 25. When every count is 0, each percentage is 0.
		int sumCount = 0;
		for (PollChoice pc : poll.getChoices()) {
			sumCount += pc.getCount();
		}
		for (PollChoice pc : poll.getChoices()) {
			savePollChoice(pc, sumCount);
		}
	}

	/**
	 * Upserts one content item keyed by poll id and item id. getPoll reads question items with the
	 * poll id as the item id, and getPollChoices reads a choice's items with the choice id. The
	 * item id therefore decides which part of the poll an item is read back under.
	 */
	public static void savePollContentItem(PollContentItem pc) {
		if (pc == null)
			return;

		SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("poll_id", pc.getPollId());
		cv.put("item_id", pc.getItemId());
		cv.put("content_type", pc.getContentType());
		cv.put("content", pc.getContent());
		cv.put("sequence", pc.getSequence());
		cv.put("url", pc.getUrl());

		String selection = "poll_id = ? AND item_id = ?";
		String[] selectionArgs = new String[] { String.valueOf(pc.getPollId()),
				pc.getItemId() };

		int count = db.update("poll_content_item", cv, selection, selectionArgs);

		if (count == 0) {
			db.insert("poll_content_item", null, cv);
			Log.d("", "");
		}

	}

	/**
	 * Stores a choice with its share of totalCount as a percentage, or 0 when totalCount is 0 or
	 * below. It then saves the choice's content items, numbered from 0 in list order.
	 */
	public static void savePollChoice(PollChoice pc, int totalCount) {
		if (pc == null)
			return;

		float percentage = (totalCount > 0) ? (pc.getCount() * 100 / totalCount)
				: 0;

		SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("poll_id", pc.getPollId());
		cv.put("choice_id", pc.getChoiceId());
		cv.put("choice_json", pc.getChoiceJson());
		cv.put("sequence", pc.getSequence());
		cv.put("count", pc.getCount());
		cv.put("percentage", percentage);

		String selection = "poll_id = ? AND choice_id = ?";
		String[] selectionArgs = new String[] { String.valueOf(pc.getPollId()),
				pc.getChoiceId() };

		int count = db.update("poll_choice", cv, selection, selectionArgs);

		if (count == 0) {
			db.insert("poll_choice", null, cv);
		}

		int i = 0;
		for (PollContentItem ci : pc.getContentItems()) {
			ci.setSequence(i);
			savePollContentItem(ci);
			i++;
		}

	}

	/**
	 * Rebuilds a poll from its row, its question items and its choices, or returns null when no
	 * row exists. A last-updated date that fails to parse falls back to the current time. The
	 * question and choice lists are cleared and then filled from their tables.
	 */
	public static Poll getPoll(int poll_id) {

		SQLiteDatabase db = WeltebexApplication.dbHelper.getReadableDatabase();

		String selection = "poll_id = ?";
		String[] selectionArgs = new String[] { String.valueOf(poll_id) };
		Cursor cur = db
				.query("poll",
						new String[] { "question_id", "report_url", "poll_question_json",
								"poll_url", "submitted", "milestone_id", "question_node_id",
								"poll_node_id", "enrollment_id", "submit_url",
								"last_updated_date", "poll_activity_id" }, selection, selectionArgs,
								null, null, null, null);

		Poll poll = new Poll();
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();

			poll.setId(poll_id);
			poll.setQuestionId(cur.getString(0));
			poll.setReportUrl(cur.getString(1));
			poll.setQuestionJson(cur.getString(2));
			poll.setPollUrl(cur.getString(3));
			// savePoll stores this flag as 0 or 1; any non-zero value counts as submitted.
			if (cur.getInt(4) == 0) {
				poll.setSubmitted(false);
			} else {
				poll.setSubmitted(true);
			}

			poll.setMilestoneId(cur.getInt(5));
			poll.setQuestionNodeId(cur.getString(6));
			poll.setPollNodeId(cur.getString(7));
			poll.setEnrollId(cur.getInt(8));
			poll.setSubmitUrl(cur.getString(9));

			Date lastUpdatedDate = new Date();
			try {
				lastUpdatedDate = DateUtil.parseRFC3339Date(cur.getString(10));
			} catch (Exception e) {
			}

			poll.setLastUpdatedDate(lastUpdatedDate);
			poll.setPollActivityId(cur.getString(11));

			poll.getQuestion().clear();
			poll.getQuestion().addAll(getPollContentItems(poll_id, String.valueOf(poll.getId())));
			poll.getChoices().clear();
			poll.getChoices().addAll(getPollChoices(poll_id));

		} else {
			cur.close();
			return null;
		}
		cur.close();
		return poll;
	}

	/**
	 * Items for one poll part, ordered by sequence. A poll id of 0 or an empty item id returns an
	 * empty list without running a query.
	 */
	public static ArrayList<PollContentItem> getPollContentItems(int poll_id,
			String item_id) {

		ArrayList<PollContentItem> contents = new ArrayList<PollContentItem>();
		if (poll_id == 0 || StringUtil.isEmpty(item_id))
			return contents;

		SQLiteDatabase db = WeltebexApplication.dbHelper.getReadableDatabase();

		String selection = "poll_id = ? AND item_id = ?";
		String[] selectionArgs = new String[] { String.valueOf(poll_id), item_id };
		Cursor cur = db
				.query("poll_content_item",
						new String[] { "content_type", "content", "sequence", "url" }, selection,
						selectionArgs, null, null, "sequence", null);

		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();

			do {

				PollContentItem ci = new PollContentItem();
				ci.setPollId(poll_id);
				ci.setItemId(item_id);
				ci.setContentType(cur.getString(0));
				ci.setContent(cur.getString(1));
				ci.setSequence(cur.getInt(2));
				ci.setUrl(cur.getString(3));
				contents.add(ci);
			} while (cur.moveToNext());

		}

		cur.close();
		return contents;
	}

	/**
	 * Loads a poll's choices in sequence order, with their stored counts and percentages. Each
	 * choice runs a further query for its own content items.
	 */
	public static ArrayList<PollChoice> getPollChoices(int poll_id) {

		ArrayList<PollChoice> pollchoices = new ArrayList<PollChoice>();
		SQLiteDatabase db = WeltebexApplication.dbHelper.getReadableDatabase();

		String selection = "poll_id = ? ";
		String[] selectionArgs = new String[] { String.valueOf(poll_id) };
		Cursor cur = db.query("poll_choice", new String[] { "choice_id",
				"choice_json", "count", "sequence", "percentage" }, selection,
				selectionArgs, null, null, "sequence", null);

		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();

			do {

				PollChoice pc = new PollChoice();
				pc.setPollId(poll_id);
				pc.setChoiceId(cur.getString(0));
				pc.setChoiceJson(cur.getString(1));
				pc.setCount(cur.getInt(2));
				pc.setSequence(cur.getInt(3));
				pc.setPercentage(cur.getFloat(4));
				pc.getContentItems().addAll(
						getPollContentItems(poll_id, pc.getChoiceId()));
				pollchoices.add(pc);
			} while (cur.moveToNext());

		}

		cur.close();
		return pollchoices;
	}

	/**
	 * Upserts submissions keyed by id. On insert, the submitted-on value is replaced with the
	 * present time in yyyy-MM-dd'T'HH:mm:ssZ form, while an update keeps the value from the model.
	 * A null list does nothing.
	 */
	public static void saveSubmissions(ArrayList<Submissions> sList) {
		if (sList == null)
			return;
		SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();
		for (Submissions sub : sList) {

			ContentValues cv = new ContentValues();
			cv.put("id", sub.getId());
			cv.put("submittedon", sub.getSubmittedOn());
			cv.put("resourceid", sub.getResourceId());
			cv.put("awarededgradepoints", sub.getAwardedGradePoints());
			cv.put("assignment", sub.getAssignmentJson());
			cv.put("student", sub.getStudentJson());

			String selection = "id = ? ";
			String[] selectionArgs = new String[] { sub.getId() + "" };

			int count = db.update("submissions", cv, selection, selectionArgs);
			if (count == 0) {
				cv.put("submittedon", new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ssZ").format(new Date()));
				cv.put("id", sub.getId());
				db.insert("submissions", null, cv);
			}

		}
	}

}
