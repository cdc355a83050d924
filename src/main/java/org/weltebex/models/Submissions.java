/*
 * Represents one student's submission for an assignment, built from a JSON object and passed
 * between Android components as a Parcelable. parseFromJson keeps both the parsed Assignment and
 * Student and the raw JSON text of each. writeToParcel and the protected Parcel constructor must
 * write and read the fields in the same order, and CREATOR connects that constructor to the
 * Parcelable machinery.
 */
package org.weltebex.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Submissions implements Parcelable{

    /**
     * Boxed so the parcel can record whether an id was ever set; getId unboxes it, so an id must
     * be present before calling it.
     */
    private Integer id;
    private Assignment assignment;
    private Student student;
    private String resourceId;
    private String submittedOn;
    private int awardedGradePoints;
    private String gradedDate;
    /**
     * The raw text of the nested assignment and student objects, kept next to the parsed forms and
     * carried through the parcel as plain strings.
     */
    private String assignmentJson;
    private String studentJson;

    public Submissions(){

    }

    /**
     * Returns null if "assignment" or "student" is missing or not an object, because getJSONObject
     * throws and the catch swallows the exception. The other keys are optional and keep their
     * defaults (id null, awardedGradePoints 0) when absent. The key spellings differ: ResourceId,
     * awardedGradePoints and gradedDate are not underscored, while submitted_on is.
     */
    public static Submissions parseFromJson(JSONObject json){
        try{
            Submissions submissions=new Submissions();
            JSONObject assignmentJson=json.getJSONObject("assignment");
            submissions.assignment=Assignment.parseFromJson(assignmentJson);

            JSONObject studentJson=json.getJSONObject("student");
            submissions.student=Student.parseFromJson(studentJson);

            if(json.has("id")){
                submissions.id=json.getInt("id");
            }

            if(json.has("ResourceId")){
                submissions.resourceId=json.getString("ResourceId");
            }

            if(json.has("submitted_on")){
                submissions.submittedOn=json.getString("submitted_on");
            }

            if(json.has("awardedGradePoints")){
                submissions.awardedGradePoints=json.getInt("awardedGradePoints");
            }

            if(json.has("gradedDate")){
                submissions.gradedDate=json.getString("gradedDate");
            }
            // The JSON text is taken only after every field has been read, so an earlier failure
            // returns null and no partial object escapes.
            submissions.assignmentJson=assignmentJson.toString();
            submissions.studentJson=studentJson.toString();
            return submissions;
        }catch(Exception e){
            return null;
        }

    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Assignment getAssignment() {
        return assignment;
    }

    public void setAssignment(Assignment assignment) {
        this.assignment = assignment;
    }

    public Student getStudent() {
        return student;
    }

    public void setStudent(Student student) {
        this.student = student;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getSubmittedOn() {
        return submittedOn;
    }

    public void setSubmittedOn(String submittedOn) {
        this.submittedOn = submittedOn;
    }

    public int getAwardedGradePoints() {
        return awardedGradePoints;
    }

    public void setAwardedGradePoints(int awardedGradePoints) {
        this.awardedGradePoints = awardedGradePoints;
    }

    public String getGradedDate() {
        return gradedDate;
    }

    public void setGradedDate(String gradedDate) {
        this.gradedDate = gradedDate;
    }

    public String getAssignmentJson() {
        return assignmentJson;
    }

    public void setAssignmentJson(String assignmentJson) {
        this.assignmentJson = assignmentJson;
    }

    public String getStudentJson() {
        return studentJson;
    }

    public void setStudentJson(String studentJson) {
        this.studentJson = studentJson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A marker byte records whether id is null, so the constructor knows whether an int
        // follows: id 7 writes 1 then 7, and a null id writes just 0.
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(id);
        }
        dest.writeParcelable(this.assignment, flags);
        dest.writeParcelable(this.student, flags);
        dest.writeString(this.resourceId);
        dest.writeString(this.submittedOn);
        dest.writeInt(this.awardedGradePoints);
        dest.writeString(this.gradedDate);
        dest.writeString(this.assignmentJson);
        dest.writeString(this.studentJson);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; adding or reordering a field
     * in one method but not the other shifts every later read.
     */
    protected Submissions(Parcel in) {
        byte tmpId1 = in.readByte();
        if (tmpId1 == 0) {
            this.id = null;
        } else {
            this.id = in.readInt();
        }
        // The class loaders let the parcel rebuild the nested Assignment and Student objects.
        this.assignment = in.readParcelable(Assignment.class.getClassLoader());
        this.student = in.readParcelable(Student.class.getClassLoader());
        this.resourceId = in.readString();
        this.submittedOn = in.readString();
        this.awardedGradePoints = in.readInt();
        this.gradedDate = in.readString();
        this.assignmentJson = in.readString();
        this.studentJson = in.readString();
    }

    public static final Creator<Submissions> CREATOR = new Creator<Submissions>() {
        @Override
        public Submissions createFromParcel(Parcel source) {
            return new Submissions(source);
        }

        @Override
        public Submissions[] newArray(int size) {
            return new Submissions[size];
        }
    };
}
