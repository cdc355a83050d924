/*
 * Holds an author's identity, either parsed from JSON or built for the current user from UserInfo.
 */
package org.weltebex.models;

import android.content.Context;

import org.json.JSONObject;

public class Author {
	private int id;
	private String imageUrl;
	private String name;
	private String type;
	private String toName;
	private int institutionId;

	public int getId() {
		return this.id;
	}

	public String getImageUrl() {
		return this.imageUrl;
	}

	public String getName() {
		return this.name;
	}

	public String getType() {
		return this.type;
	}

	public String getToName() {
		return this.toName;
	}

	public int getInstitutionId() {
		return this.institutionId;
	}

	/**
	 * id, img_url, name and type are required and read as strings, and id and institution_id must
	 * hold digits. A missing required key or a non-numeric id returns null. to_professor and
	 * institution_id are optional.
	 */
	public static Author parseFromJson(JSONObject jsonObject) {
		try {
			Author author = new Author();
			author.id = Integer.parseInt(jsonObject.getString("id"));
			author.imageUrl = jsonObject.getString("img_url");
			author.name = jsonObject.getString("name");
			author.type = jsonObject.getString("type");
			if (jsonObject.has("to_professor")) {
				author.toName = jsonObject.getString("to_professor");
			}
			if (jsonObject.has("institution_id")) {
				author.institutionId = Integer.parseInt(jsonObject
						.getString("institution_id"));
			}
			return author;
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Only name and imageUrl are set: id and institutionId stay 0, and type and toName stay null.
	 * The name is the first and last names joined by a space.
	 */
	public static Author me(Context context){
		UserInfo userInfo = UserInfo.getInstance(context);
		Author author = new Author();
		author.name = userInfo.getFirstName()+ " " + userInfo.getLastName();
		author.imageUrl = userInfo.getImageUrl();
		return author;
	}
}
