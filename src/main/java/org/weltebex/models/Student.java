package org.weltebex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * A student as embedded in submissions (parsed with org.json through parseFromJson) and in
 * attendance records (parsed with Gson). Both use the keys of StudentListResponse: user_id, name,
 * regn and img_url (a resource id, shown through resource/&lt;img_url&gt;/thumb).
 */
public class Student implements Parcelable {

    @Expose
    @SerializedName("user_id")
    private int userId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("regn")
    private String regn;

    @Expose
    @SerializedName("img_url")
    private String imgUrl;

    public Student() {

    }

    /**
     * All keys are optional; a missing one leaves 0 or null. user_id is read through getString, so
     * both a JSON number and a numeric string are accepted. A non-numeric user_id makes this
     * return null.
     */
    public static Student parseFromJson(JSONObject json) {
        try {
            Student student = new Student();
            if (json.has("user_id") && !json.isNull("user_id")) {
                student.userId = Integer.parseInt(json.getString("user_id"));
            }
            if (json.has("name") && !json.isNull("name")) {
                student.name = json.getString("name");
            }
            if (json.has("regn") && !json.isNull("regn")) {
                student.regn = json.getString("regn");
            }
            if (json.has("img_url") && !json.isNull("img_url")) {
                student.imgUrl = json.getString("img_url");
            }
            return student;
        } catch (Exception e) {
            return null;
        }
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegn() {
        return regn;
    }

    public void setRegn(String regn) {
        this.regn = regn;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order in Student(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.userId);
        dest.writeString(this.name);
        dest.writeString(this.regn);
        dest.writeString(this.imgUrl);
    }

    protected Student(Parcel in) {
        this.userId = in.readInt();
        this.name = in.readString();
        this.regn = in.readString();
        this.imgUrl = in.readString();
    }

    public static final Creator<Student> CREATOR = new Creator<Student>() {
        @Override
        public Student createFromParcel(Parcel source) {
            return new Student(source);
        }

        @Override
        public Student[] newArray(int size) {
            return new Student[size];
        }
    };

}
