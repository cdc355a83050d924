/*
 * Holds one grade record and builds it from org.json data: parseFromJson copies each key that is
 * present into the package-private fields, and parseFromJsonArray runs it over every element of an
 * array. A missing key leaves its field at the Java default (0, 0f or null). The numeric grade
 * values arrive as text and are parsed with Float.valueOf, so one bad value discards the whole
 * record, not just that field.
 */
package org.weltebex.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentGrade {

    int id, courseId, itemId;
    String parentType;
    int parentId;
    String parentName;
    float gradePoints, maxGradePoints, progessPercentage, gradePercentage, gradeGPA, weight;
    String letterGrade;


    /**
     * These are the known values for parentType, but parseFromJson copies parent_type verbatim and
     * never checks it against them, so other strings can appear.
     */
    public static final String PARENT_TYPE_ASSIGNMENT = "assignment";
    public static final String PARENT_TYPE_EXAM = "exam";
    public static final String PARENT_TYPE_GRADE_ITEM = "item";
    public static final String PARENT_TYPE_INSTITUTION = "institution";
    public static final String PARENT_TYPE_COURSE = "course";



    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public String getParentType() {
        return parentType;
    }

    public void setParentType(String parentType) {
        this.parentType = parentType;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public float getGradePoints() {
        return gradePoints;
    }

    public void setGradePoints(float gradePoints) {
        this.gradePoints = gradePoints;
    }

    public float getMaxGradePoints() {
        return maxGradePoints;
    }

    public void setMaxGradePoints(float maxGradePoints) {
        this.maxGradePoints = maxGradePoints;
    }

    public float getProgessPercentage() {
        return progessPercentage;
    }

    public void setProgessPercentage(float progessPercentage) {
        this.progessPercentage = progessPercentage;
    }

    public float getGradePercentage() {
        return gradePercentage;
    }

    public void setGradePercentage(float gradePercentage) {
        this.gradePercentage = gradePercentage;
    }

    public float getGradeGPA() {
        return gradeGPA;
    }

    public void setGradeGPA(float gradeGPA) {
        this.gradeGPA = gradeGPA;
    }

    public String getLetterGrade() {
        return letterGrade;
    }

    public void setLetterGrade(String letterGrade) {
        this.letterGrade = letterGrade;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    /**
     * Returns a new grade, or null when any read fails. A key holding the wrong JSON type, or a
     * float field whose text Float.valueOf rejects, throws inside the try, and the partly filled
     * object is dropped.
     */
    public static StudentGrade parseFromJson(JSONObject jsonObject) {
        StudentGrade grade = new StudentGrade();
        try {
            if (jsonObject.has("id"))
                grade.id = jsonObject.getInt("id");

            if (jsonObject.has("course_id"))
                grade.courseId = jsonObject.getInt("course_id");

            if (jsonObject.has("item_id"))
                grade.itemId = jsonObject.getInt("item_id");

            if (jsonObject.has("parent_type"))
                grade.parentType = jsonObject.getString("parent_type");

            if (jsonObject.has("parent_id"))
                grade.parentId = jsonObject.getInt("parent_id");

            if (jsonObject.has("parent_name"))
                grade.parentName = jsonObject.getString("parent_name");

            // The float fields go through getString and then Float.valueOf: "weight": "2.5" gives
            // 2.5f, while text such as "n/a" throws NumberFormatException and makes the method
            // return null.
            if (jsonObject.has("weight"))
                grade.weight = Float.valueOf(jsonObject.getString("weight"));

            if (jsonObject.has("grade_points"))
                grade.gradePoints = Float.valueOf(jsonObject.getString("grade_points"));

            if (jsonObject.has("max_grade_points"))
                grade.maxGradePoints = Float.valueOf(jsonObject.getString("max_grade_points"));

            if (jsonObject.has("grade_percentage"))
                grade.gradePercentage = Float.valueOf(jsonObject.getString("grade_percentage"));

            if (jsonObject.has("grade_gpa"))
                grade.gradeGPA = Float.valueOf(jsonObject.getString("grade_gpa"));

            if (jsonObject.has("letter_grade"))
                grade.letterGrade = jsonObject.getString("letter_grade");

            // This line is reached only when every present key parsed; fields for absent keys keep
            // their defaults.
            return grade;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Builds the list in array order and skips two kinds of element: those that are not objects
     * (getJSONObject throws, and the catch handles each element on its own) and those
     * parseFromJson returns null for. One bad entry therefore never drops the others, and an empty
     * array gives an empty list, never null.
     */
    public static ArrayList<StudentGrade> parseFromJsonArray(JSONArray jsonArray) {
        ArrayList<StudentGrade> grades = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                StudentGrade grade = StudentGrade.parseFromJson(jsonObject);
                if (grade != null)
                    grades.add(grade);
            } catch (Exception e) {

            }
        }
        return grades;
    }
}
