/*
 * Gson model that holds the value under student_data as an untyped Object. @Expose keeps the field
 * when Gson is set to use only exposed fields.
 */
package org.weltebex.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AttendanceSummaryResponse{

	@SerializedName("student_data")
	@Expose
	private Object StudentData;

	/**
	 * 
	 * @return
	 * The student_data
	 */
	public Object getStudentData() {
		return StudentData;
	}

	/**
	 * 
	 * @param studentData
	 * The student_data
	 */
	public void setStudentData(Object studentData) {
		this.StudentData = studentData;
	}

}
