package org.weltebex.models;

import org.json.JSONObject;

/**
 * Grade summary for one course: progress, percentage, GPA and letter grade. The fields are
 * package-private, so other classes in org.weltebex.models can set them without going through the
 * setters.
 */
public class StudentCourseGrade {
    int courseId;
    float gradeProgress;
    float gradePercentage;
    float gradeGpa;
    String letterGrade;

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public float getGradeProgress() {
        return gradeProgress;
    }

    public void setGradeProgress(float gradeProgress) {
        this.gradeProgress = gradeProgress;
    }

    public float getGradePercentage() {
        return gradePercentage;
    }

    public void setGradePercentage(float gradePercentage) {
        this.gradePercentage = gradePercentage;
    }

    public float getGradeGpa() {
        return gradeGpa;
    }

    public void setGradeGpa(float gradeGpa) {
        this.gradeGpa = gradeGpa;
    }

    public String getLetterGrade() {
        return letterGrade;
    }

    public void setLetterGrade(String letterGrade) {
        this.letterGrade = letterGrade;
    }

    public static StudentCourseGrade parseFromJson(JSONObject jsonObject) {

        return null;
    }

}
