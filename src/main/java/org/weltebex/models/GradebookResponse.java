/*
 * Maps "course_grades" to an untyped Object, so Gson fills it with generic maps, lists, strings,
 * numbers or booleans.
 */
package org.weltebex.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GradebookResponse {

  @SerializedName("course_grades")
  @Expose
  private Object courseGrades;

    public Object getCourseGrades() {
        return courseGrades;
    }

    public void setCourseGrades(Object courseGrades) {
        this.courseGrades = courseGrades;
    }

}
