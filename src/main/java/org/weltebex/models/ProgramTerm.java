/*
 * Carries a program term's numeric id plus its department, program, year and section. It can be
 * filled by Gson through the SerializedName keys, by parseFromJson from an org.json object, or
 * from a Parcel. writeToParcel and the protected Parcel constructor use the same field order, so a
 * field added to one must be added at the same position in the other.
 */
package org.weltebex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class ProgramTerm implements Parcelable {
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("department")
    @Expose
    private String department;
    @SerializedName("program")
    @Expose
    private String program;
    @SerializedName("year")
    @Expose
    private String year;
    @SerializedName("section")
    @Expose
    private String section;

    /**
     * Reached through CREATOR.createFromParcel when a ProgramTerm is read back from a Parcel.
     */
    protected ProgramTerm(Parcel in) {
        this.id = in.readInt();
        this.department = in.readString();
        this.program = in.readString();
        this.year = in.readString();
        this.section = in.readString();
    }

    public ProgramTerm() {
    }

    /**
     * Every key is optional; missing keys leave id at 0 and the strings null. A present id that is
     * not numeric throws, the stack trace is printed and null is returned, so callers must check
     * for null.
     */
    public static ProgramTerm parseFromJson(JSONObject jsonObject) {
        try {
            ProgramTerm programTerm = new ProgramTerm();
            if (jsonObject.has("id")) {
                programTerm.id = jsonObject.getInt("id");
            }
            if (jsonObject.has("department")) {
                programTerm.department = jsonObject.getString("department");
            }
            if (jsonObject.has("program")) {
                programTerm.program = jsonObject.getString("program");
            }
            if (jsonObject.has("year")) {
                programTerm.year = jsonObject.getString("year");
            }
            if (jsonObject.has("section")) {
                programTerm.section = jsonObject.getString("section");
            }
            return programTerm;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getProgram() {
        return program;
    }

    public void setProgram(String program) {
        this.program = program;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.department);
        dest.writeString(this.program);
        dest.writeString(this.year);
        dest.writeString(this.section);
    }

    public static final Parcelable.Creator<ProgramTerm> CREATOR = new Parcelable.Creator<ProgramTerm>() {
        @Override
        public ProgramTerm createFromParcel(Parcel source) {
            return new ProgramTerm(source);
        }

        @Override
        public ProgramTerm[] newArray(int size) {
            return new ProgramTerm[size];
        }
    };
}
