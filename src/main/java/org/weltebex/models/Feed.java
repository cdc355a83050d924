/*
 * Turns one feed-entry JSON object into a Feed, or into a WeltebexFeed when the content type is
 * the notice type. parseFromJson reads top-level fields (action, time, course, author, comments,
 * material) and nested content fields. It then writes through WeltebexDatabaseHelper: polls and
 * materials attached to the entry, their material tags, a placeholder material for feeds of type
 * "material", and finally the feed itself. Because parsing saves as it goes, a parse that returns
 * null may already have stored polls or materials. updateCourse rewrites course details on a
 * batch, and equals matches entries by id, type and course.
 */
package org.weltebex.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.util.DateUtil;
import org.json.JSONObject;

/**
 * A feed entry. Parsing also writes materials, polls, tags and the feed itself through
 * WeltebexDatabaseHelper.
 */
public class Feed{

	private Author author;
	/**
	 * Protected so that WeltebexFeed.parseFromJson can assign it directly.
	 */
	protected String title;
	private String id;
	private String type;
	private String mtype;
	private String fileType;
	private Date timeStamp;
	private Date createdTime;
	/**
	 * Read from content "allow_comments" and exposed through getAllowComments.
	 */
	private String allowCommentsAdminNotice;
	private String href;
	private ArrayList<Comment> comments;
	private Date dueDate;
	private String gradeScore;
	private String maxGradeScore;
	private String gradePercentage;
	
	private String parentType;	
	private String action;

	private String downloadLocation;
	private String downloadUri;
	private String downloadContentType;
	/**
	 * parseFromJson fills this from the stored Material of a "material" feed; otherwise it stays 0
	 * unless a caller sets it.
	 */
	private long downloadReference;
	
	private ArrayList<Material> materials;
	private Poll poll;
	
	private int courseId;
	private String courseName;
	
	public String getAction() {
    return action;
  }
	
	public String getAllowComments(){
		return allowCommentsAdminNotice;
	}
	
	public Author getAuthor() {
		return author;
	}
	
	public ArrayList<Comment> getComments() {
	  return comments;
	}
	
	public String getFileType() {
		return fileType;
	}
	
	public String getId() {
		return id;
	}
	
	public String getMtype() {
		return mtype;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getHref(){
		return href;
	}
	
	public String getGradeScore() {
		return gradeScore;
	}
	
	public String getMaxGradeScore() {
		return maxGradeScore;
	}
	
	public String getGradePercentage() {
		return gradePercentage;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public int getCourseId() {
		return courseId;
	}
	
	public void setCourseId(int courseId) {
		this.courseId = courseId;
	}
	
	public String getCourseName() {
		return courseName;
	}
	
	public Date getTimeStamp() {
		return timeStamp;
	}
	
	public Date getCreatedTime() {
		return createdTime;
	}
	
	public String getParentType() {
		return parentType;
	}
	
	public Date getDueDate() {
		return dueDate;
	}
	
	public String getDownloadLocation() {
		return downloadLocation;
	}

	public String getDownloadUri() {
		return downloadUri;
	}

	public String getDownloadContentType() {
		return downloadContentType;
	}
	
	public long getDownloadReference() {
		return downloadReference;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public void setId(int id) {
		this.id = String.valueOf(id);
	}
	
	public void setDownloadLocation(String downloadLocation) {
		this.downloadLocation = downloadLocation;
	}

	public void setDownloadUri(String downloadUri) {
		this.downloadUri = downloadUri;
	}

	public void setDownloadContentType(String downloadContentType) {
		this.downloadContentType = downloadContentType;
	}

	public void setDownloadReference(long downloadReference) {
		this.downloadReference = downloadReference;
	}

	public void setMaterials(ArrayList<Material> materials) {
		this.materials = materials;
	}

	public ArrayList<Material> getMaterials() {
		return materials;
	}

	public Poll getPoll() {
		return poll;
	}

	public void setPoll(Poll poll) {
		this.poll = poll;
	}

	/**
	 * Returns a WeltebexFeed for "weltebex_notice" entries. Otherwise it returns null if "content" is
	 * missing, "created" fails to parse, a poll cannot be resolved, or the feed cannot be saved.
	 * Comment, author and most material errors are swallowed.
	 */
	public static Feed parseFromJson(JSONObject json) {
		Feed feed;
		try {
			feed = new Feed();
			if (json.has("action"))
				feed.action = json.getString("action");
			// A missing or bad "time" is not fatal; timeStamp is left null.
			try {
				feed.timeStamp = DateUtil.parseRFC3339Date(json
						.getString("time"));
			} catch (Exception e) {
				feed.timeStamp = null;
			}
			JSONObject content = json.getJSONObject("content");
			if (content.has("allow_comments"))
				feed.allowCommentsAdminNotice = content.getString("allow_comments");
			if (content.has("type"))
				feed.type = content.getString("type");
			if (content.has("href"))
				feed.href = content.getString("href");
			if (WeltebexFeed.WELTEBEX_FEED_TYPE.equals(feed.type)) {
				// WeltebexFeed reparses the whole entry, so the fields set above on this feed are
				// discarded.
				return WeltebexFeed.parseFromJson(json);
			} else {
				if (content.has("file_type"))
					feed.fileType = content.getString("file_type");
				// The score fields share one guard: a failure on one skips those after it, but
				// parsing continues.
				try{
					if (content.has("score"))
						feed.gradeScore = content.getString("score");
					if (content.has("max_score"))
						feed.maxGradeScore = content.getString("max_score");
					if (content.has("percentage"))
						feed.gradePercentage = content.getString("percentage");					
				}catch(Exception e){}
				if (content.has("mtype"))
					feed.mtype = content.getString("mtype");
				// Without "created", createdTime falls back to timeStamp, so it may be null.
				if (content.has("created")) {
					feed.createdTime = DateUtil.parseRFC3339Date(content
							.getString("created"));
				} else {
					feed.createdTime = feed.timeStamp;
				}
				// "start" wins over "date". If start exists but fails to parse, dueDate is null
				// and "date" is not tried.
				if (content.has("start")) {
					try {
						feed.dueDate = DateUtil.parseRFC3339Date(content
								.getString("start"));
					} catch (Exception e) {
						feed.dueDate = null;
					}
				} else if (content.has("date")) {
					try {
						feed.dueDate = DateUtil.parseRFC3339Date(content
								.getString("date"));
					} catch (Exception e) {
						feed.dueDate = null;
					}

				}
				// The entry id comes from content "id", else from top-level "pid". With neither it
				// stays null, which makes equals return false and gives material tags a null tag
				// id.
				if (content.has("id"))
					feed.id = content.getString("id");
				else if(json.has("pid"))
					feed.id = json.getString("pid");
				if (content.has("title"))
					feed.title = content.getString("title");
				if (content.has("ptype"))
					feed.parentType = content.getString("ptype");
				if (json.has("course_id"))
					feed.courseId = json.getInt("course_id");
				// A "course" object overrides "course_id" when both exist; for example, course_id
				// 7 with course {id "9"} yields courseId 9. A non-numeric course id makes the
				// whole parse return null.
				if(json.has("course")){
					JSONObject course = json.getJSONObject("course");
					feed.courseId = Integer.parseInt(course.getString("id"));
	                feed.courseName = course.getString("name");
				}

				try {
          if (json.has("author")) {
            JSONObject author = json.getJSONObject("author");
            if (author != null) {
              feed.author = Author.parseFromJson(author);
            }
          }
				}catch (Exception e) {}

        // Without a "comments" object, comments stays null. Each key is the comment's timestamp.
        // Comments that fail to parse go into the list as null entries, and an error partway
        // through keeps the comments read so far. The order follows key iteration, not time.
        try {
          JSONObject comments = json.getJSONObject("comments");
          feed.comments = new ArrayList<Comment>();
          Iterator<String> commentIds = comments.keys();
          while(commentIds.hasNext()){
            String key = commentIds.next();
            feed.comments.add(Comment.parseFromJson(key, comments.getJSONObject(key)));
          }
        }catch (Exception e) {}
				
				/* Parse Materials */
				try {
					// The list is created only for a non-empty "material" object, so an empty one
					// leaves materials null. Each value is read as a string and reparsed as a
					// JSONObject.
					if (json.has("material")) {
						JSONObject materialsJSON = json.getJSONObject("material");
						ArrayList<MaterialTag> materialTags = new ArrayList<MaterialTag>();
						if(materialsJSON.length()>0)
							feed.materials = new ArrayList<Material>();
						Iterator<String> it = materialsJSON.keys();
						while (it.hasNext()) {
							JSONObject materialJSON = new JSONObject(
									materialsJSON
											.getString(it.next()));
							Material material = Material
									.parseFromJson(materialJSON);
							// For a poll, the material body holds the poll id. An unknown poll is
							// stored as a bare Poll carrying only that id before it is attached.
							if ("Poll".equals(material.getMaterialType())) {
								try {
									int pollId = Integer.parseInt(material.getBody());
									Poll poll = WeltebexDatabaseHelper.getPoll(pollId);
									if(poll == null){
										poll = new Poll();
										poll.setId(pollId);
										WeltebexDatabaseHelper.savePoll(poll, false);
									}
									feed.poll = poll;
								}catch (Exception e) {
									return null;
								}			
							} else {
								// A stored copy replaces the parsed material. Each kept material
								// gets a tag linking its id to this feed's type and id, so the
								// feed id must already be set above.
								Material savedMaterial = WeltebexDatabaseHelper
										.getMaterial(material.getId());
								if (savedMaterial != null)
									material = savedMaterial;
								if (material != null) {
									feed.materials.add(material);
									MaterialTag materialTag = new MaterialTag();
									materialTag.setMaterialId(material.getId());
									materialTag.setTagType(feed.type);
									materialTag.setTagId(feed.id);
									materialTags.add(materialTag);
								}
							}
						}
						WeltebexDatabaseHelper.saveMaterial(feed.materials);
						WeltebexDatabaseHelper.saveMaterialTags(materialTags);
					}
				} catch (Exception e) {
					// Except for a poll failure, material errors are only printed. The feed still
					// parses, possibly with some materials and tags unsaved.
					e.printStackTrace();
				}

				/* End parse Materials */

				try {
					// A "material" feed copies download details from the stored Material. If none
					// exists, a placeholder is saved with reference -1 and null download fields;
					// its body is set to the title, or to href when mtype is "url".
					if ("material".equals(feed.type)) {
						Material material = WeltebexDatabaseHelper
								.getMaterial(feed.id);
						if (material != null) {
							feed.setDownloadReference(material
									.getDownloadReference());
							feed.setDownloadUri(material.getDownloadUri());
							feed.setDownloadLocation(material
									.getDownloadLocation());
							feed.setDownloadContentType(material
									.getDownloadContentType());
						} else {
							Material m = new Material();
							m.setCourseId(feed.courseId);
							m.setId(feed.id);
							m.setDownloadUri(null);
							m.setDownloadReference(-1);
							m.setDownloadContentType(null);
							m.setDownloadLocation(null);
							m.setFileType(feed.fileType);
							m.setMaterialType(feed.mtype);
							m.setTitle(feed.title);
							m.setBody(feed.getTitle());
							if ("url".equals(feed.mtype))
								m.setBody(feed.href);
							ArrayList<Material> ms = new ArrayList<Material>();
							ms.add(m);
							WeltebexDatabaseHelper.saveMaterial(ms);
						}
					}

					// The feed is stored as a single-element batch once every field above is
					// filled.
					ArrayList<Feed> feeds = new ArrayList<Feed>();
					feeds.add(feed);
					WeltebexDatabaseHelper.updateFeed(feeds);

				} catch (Exception e) {
					return null;
				}
			}
		} catch (Exception e) {
			return null;
		}
		return feed;
	}
	
	/**
	 * Overwrites course id and name on every feed in the list, in place; an empty list does
	 * nothing.
	 */
	public static void updateCourse(ArrayList<Feed> feeds, int id, String name){
		for(Feed feed : feeds) {
			feed.courseId = id;
			feed.courseName = name;
		}
	}
	
	/**
	 * This overloads rather than overrides Object.equals, so collections and equals(Object)
	 * callers do not use it. It returns false whenever either course id is 0 or any id or type is
	 * null, even when comparing a feed with itself. For example, id "5", type "material" and
	 * course 12 on both feeds gives true.
	 */
	public boolean equals(Feed anotherFeed){
		
		if(anotherFeed == null
				|| id == null
				|| type == null
				|| courseId == 0
				|| anotherFeed.courseId == 0
				|| anotherFeed.id == null
				|| anotherFeed.type == null)
			return false;
		
		return id.equals(anotherFeed.id) && type.equals(anotherFeed.type) && courseId == anotherFeed.courseId;
	}
	
}
