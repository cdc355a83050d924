/*
 * Represents a course parsed from JSON, with id, color, name, optional professor details, and
 * course type and code. parseArrayFromJson feeds each array element through parseFromJson and
 * keeps the non-null results.
 */
package org.weltebex.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Course{

  private int id;
  private String color;
  private String name;
  private int professorId;
  private String professorName;
  private String professorImageUrl;
  
  private String courseType;
  private String courseCode;
  
  public int getId() {
    return id;
  }
  public String getColor() {
    return color;
  }
  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }
  public int getProfessorId() {
    return professorId;
  }
  public String getProfessorName() {
    return professorName;
  }
  public String getProfessorImageUrl() {
    return professorImageUrl;
  }
  public String getCourseType() {
	return courseType;
  }
  public String getCourseCode() {
    return courseCode;
  }
  public void setId(int id) {
	this.id = id;
  }
  public void setCourseCode(String courseCode) {
	this.courseCode = courseCode;
  }
  public static Course parseFromJson(JSONObject json) {
    Course course;
    try {
      course = new Course();
      // The id is read as text and converted. A non-numeric value throws NumberFormatException,
      // which the catch below turns into a null result.
      course.id = Integer.parseInt(json.getString("id"));
      // Color comes from the "color_id" key. Id, color_id and name are required; the remaining
      // keys are optional and leave 0 or null when absent.
      course.color = json.getString("color_id");
      course.name = json.getString("name");
      if(json.has("professor_id"))
        course.professorId = json.getInt("professor_id");
      if(json.has("professor_name"))
        course.professorName = json.getString("professor_name");
      if(json.has("professor_image_url"))
        course.professorImageUrl = json.getString("professor_image_url");
      if(json.has("course_type"))
        course.courseType = json.getString("course_type");
      if(json.has("course_code"))
        course.courseCode = json.getString("course_code");
    } catch (Exception e) {
      return null;
    }
    return course;
  }
  public static List<Course> parseArrayFromJson(JSONArray jsonArray) {
    List<Course> courses = new ArrayList<Course>();
    try{
	    for(int i = 0; i < jsonArray.length(); i++) {
	      JSONObject object = jsonArray.getJSONObject(i);
	      Course course;
		  course = parseFromJson(object);
		  if(course != null)
	        courses.add(course);
	    }
    }catch(Exception e) {
    	// Reached when an element is not a JSON object. Courses parsed before it are still
    	// returned and later ones are lost; an empty array yields an empty list, never null.
    	return courses;
    }
    
    return courses;
  }
  
}
