/*
 * Keeps the signed-in user's profile and app flags in one process-wide instance, backed by the
 * private SharedPreferences file "user_info". getInstance loads that instance from the file on
 * first use. save(Context, JSONObject) copies a server response into the fields and writes them,
 * and save(Context) writes the current fields back. The single-value savers change one value both
 * in memory and on disk, and reset clears everything and writes the cleared state. Courses are
 * stored as JSON array text under "courses" and are turned into the map only when getInstance
 * builds the instance.
 */
package org.weltebex.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.DateUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private int id;
    private String email;
    private String apiKey;
    private int institutionId;
    private String userType;
    private String imageUrl;
    private String institutionImageUrl;
    private String firstName;
    private String lastName;
    private String phoneNumber;
    private String department;
    private String program;
    private String year;
    private String section;
    /**
     * firebaseRegistered and firebaseToken are stored under the keys "gcmRegistered" and
     * "gcmToken".
     */
    private boolean firebaseRegistered = false;
    private String firebaseToken;
    /**
     * Maps course id to course; getInstance fills it from the stored JSON.
     */
    private Map<Integer, Course> courses = new HashMap<>();
    private String institutionName;
    private Date feedLastUpdated;
    private boolean alertShown =false;
    private Date lastLogin;
    /**
     * hasGrades is never written to or read from preferences, so it starts true in every new
     * instance.
     */
    private boolean hasGrades = true;
    private boolean signUp = false;
    private boolean premium=false;
    private String appVersion;

    private boolean appEventShown = false;

    public int getVersionCode() {
        return versionCode;
    }

    private int versionCode;



    /**
     * The single shared instance; it stays null until getInstance is called with a non-null
     * Context.
     */
    private static UserInfo userInfo;

    private static final String FILE_NAME = "user_info";


    /**
     * Sets only the profile fields and in-code defaults; the flags, courses, token and dates are
     * filled in afterwards by getInstance.
     */
    private UserInfo(int id, String apiKey, String email, int institutionId, String userType, String imageUrl,String institutionImageUrl, String firstName, String lastName, String phoneNum, String department, String program, String year, String section) {
        this.id = id;
        this.apiKey = apiKey;
        this.email = email;
        this.institutionId = institutionId;
        this.userType = userType;
        this.imageUrl = imageUrl;
        this.institutionImageUrl=institutionImageUrl;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phoneNumber = phoneNum;
        this.department = department;
        this.program = program;
        this.year = year;
        this.section = section;
        institutionName="";
        lastLogin=null;
        // These defaults survive only when the instance is not loaded from preferences; otherwise
        // getInstance overwrites them with stored values, falling back to "" and 0 when none were
        // saved.
        appVersion="2.2.3";
        versionCode=48;
    }

    /**
     * Returns the cached instance whenever one exists, ignoring c. Otherwise it builds the
     * instance from preferences, and it returns null when c is null and nothing is cached.
     */
    public static UserInfo getInstance(Context c) {
        if (userInfo == null)
            if (c != null) {
                SharedPreferences prefs = c.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                if (prefs == null) {
                    //set default values
                    userInfo = new UserInfo(0, null, null, 0, null, null, null,null, null,null, null,null, null, null);
                } else {
                    //read existing values from sharedpreferences
                    userInfo = new UserInfo(prefs.getInt("id", 0), prefs.getString("apiKey", null), prefs.getString("email", null), prefs.getInt("institutionId", 0), prefs.getString("userType", null), prefs.getString("imageUrl", null),prefs.getString("institutionImageUrl",null) ,prefs.getString("firstName", null), prefs.getString("lastName", null), prefs.getString("phoneNumber", null), prefs.getString("department", null), prefs.getString("program", null), prefs.getString("year", null), prefs.getString("section", null));
                    // Flags not passed to the constructor are read separately; the boolean flags
                    // default to false, which matches their initial field values.
                    userInfo.alertShown = prefs.getBoolean("alertShown", false);
                    userInfo.signUp=prefs.getBoolean("sign_up",false);
                    userInfo.premium=prefs.getBoolean("premium",false);
                    userInfo.appEventShown=prefs.getBoolean("app_event_shown",false);
                    userInfo.appVersion=prefs.getString("appVersion","");
                    userInfo.versionCode=prefs.getInt("versionCode",0);
                    //initialize courses list
                    String coursesJson = prefs.getString("courses", "[]");
                    // An absent "courses" key yields an empty array; a malformed stored string
                    // throws JSONException, which is caught and leaves the map empty.
                    try {
                        JSONArray coursesJsonArray = new JSONArray(coursesJson);
                        List<Course> courses = Course.parseArrayFromJson(coursesJsonArray);
                        for (Course course : courses) {
                            // Keys come from course.getId(), so when an id repeats, the last
                            // course read wins.
                            userInfo.getCourses().put(course.getId(), course);
                        }
                    } catch (JSONException e) {
                    }
                    //check if the device has been registered with GCM
                    userInfo.firebaseRegistered = prefs.getBoolean("gcmRegistered", false);
                    userInfo.firebaseToken = prefs.getString("gcmToken", null);

                    //initialize other basic settings
                    userInfo.institutionName = prefs.getString("institutionName", null);

                    // A fixed default timestamp is used when nothing is stored; if parsing throws,
                    // feedLastUpdated stays null.
                    String feedLastUpdatedStr = prefs.getString("feedLastUpdated", "2015-01-01T00:00:00Z");
                    try {
                        userInfo.feedLastUpdated = DateUtil.parseRFC3339Date(feedLastUpdatedStr);
                    } catch (Exception e) {

                    }

                    // With no stored login the string is null; any exception from parsing is
                    // caught, and lastLogin keeps the null set by the constructor.
                    String lastLoginStr = prefs.getString("lastLogin", null);
                    try {
                        userInfo.lastLogin = DateUtil.parseRFC3339Date(lastLoginStr);
                    } catch (Exception e) {
                        Log.e("", "");
                    }
                }
            }

        return userInfo;
    }

    /**
     * The six keys read first (id, api_key, email, institution_id, user_type, image_url) are
     * required. If one is missing, getInt or getString throws, the catch prints the trace, fields
     * already assigned stay changed in memory, and nothing is written. The remaining keys change a
     * field only when present.
     */
    public void save(Context c, JSONObject json) {
        try {
            this.id = json.getInt("id");
            this.apiKey = json.getString("api_key");
            this.email = json.getString("email");
            this.institutionId = json.getInt("institution_id");
            this.userType = json.getString("user_type");
            this.imageUrl = json.getString("image_url");

            if (json.has("institution_image_url")) {
                this.institutionImageUrl = json.getString("institution_image_url");
            }
            if(json.has("first_name")){
                this.firstName = json.getString("first_name");
            }
            if(json.has("last_name")){
                this.lastName = json.getString("last_name");
            }
            if(json.has("phone_number")){
                this.phoneNumber = json.getString("phone_number");
            }
            if(json.has("department")){
                this.department = json.getString("department");
            }
            if(json.has("program")){
                this.program = json.getString("program");
            }
            if(json.has("year")){
                this.year = json.getString("year");
            }
            if(json.has("section")){
                this.section = json.getString("section");
            }

            if(json.has("institution_name")){
                this.institutionName=json.getString("institution_name");
            }

            if(json.has("sign_up")) {
                this.signUp = json.getBoolean("sign_up");
            }

            if(json.has("premium")) {
                this.premium = json.getBoolean("premium");
            }

            // Writes only the profile fields, institution name, lastLogin, signUp, premium and
            // version. alertShown, the token, feedLastUpdated, app_event_shown and courses keep
            // whatever the file already holds.
            SharedPreferences prefs = c.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putInt("id", id);
            prefsEdit.putString("apiKey", apiKey);
            prefsEdit.putString("email", email);
            prefsEdit.putInt("institutionId", institutionId);
            prefsEdit.putString("userType", userType);
            prefsEdit.putString("imageUrl", imageUrl);
            prefsEdit.putString("institutionImageUrl", institutionImageUrl);
            prefsEdit.putString("firstName", firstName);
            prefsEdit.putString("lastName", lastName);
            prefsEdit.putString("phoneNumber", phoneNumber);
            prefsEdit.putString("department", department);
            prefsEdit.putString("program", program);
            prefsEdit.putString("year", year);
            prefsEdit.putString("section", section);
            prefsEdit.putString("institutionName", institutionName);

            // lastLogin is written from the current field, not from the JSON, so a new login time
            // must be set on the field before this call.
            prefsEdit.putString("lastLogin", WeltebexUtils.getDateInRFC3339Format(lastLogin));
            prefsEdit.putBoolean("sign_up",signUp);
            prefsEdit.putBoolean("premium",premium);

            prefsEdit.putString("appVersion",appVersion);
            prefsEdit.putInt("versionCode",versionCode);

            // commit writes synchronously on the calling thread, unlike the apply used by the
            // other save methods.
            prefsEdit.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the fields to their first-run values and writes them, then replaces the stored
     * course list with an empty array. email and feedLastUpdated are not cleared and are written
     * with their current values. A failure in either write is printed, not thrown.
     */
    public void reset(Context context){
        try {
            id = 0;
            apiKey = null;
            institutionId=0;
            userType = null;
            firstName = null;
            lastName = null;
            imageUrl = null;
            institutionImageUrl = null;
            phoneNumber = null;

            section = null;
            year = null;
            program = null;
            department = null;

            firebaseRegistered=false;
            firebaseToken=null;
            // A new map replaces the old one, so a map obtained earlier from getCourses no longer
            // reflects this instance.
            courses = new HashMap<>();
            alertShown = false;
            institutionName = "";
            lastLogin = null;
            signUp=false;
            premium=false;
            appEventShown=false;
            appVersion = "2.2.3";
            versionCode = 48;
            save(context);
            saveCourses(context,new JSONArray("[]"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Writes every persisted field, including alertShown, the token, feedLastUpdated and
     * app_event_shown, but not courses, which only saveCourses writes. apply returns before the
     * disk write finishes, but later reads of the same preferences see the values at once.
     */
    public void save(Context c) {
        try {
            SharedPreferences prefs = c.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putInt("id", id);
            prefsEdit.putString("email", email);
            prefsEdit.putString("apiKey", apiKey);
            prefsEdit.putInt("institutionId", institutionId);
            prefsEdit.putString("userType", userType);
            prefsEdit.putString("imageUrl", imageUrl);
            prefsEdit.putString("institutionImageUrl", institutionImageUrl);
            prefsEdit.putString("firstName", firstName);
            prefsEdit.putString("lastName", lastName);
            prefsEdit.putString("phoneNumber", phoneNumber);
            prefsEdit.putString("department", department);
            prefsEdit.putString("program", program);
            prefsEdit.putString("year", year);
            prefsEdit.putString("section", section);
            prefsEdit.putBoolean("alertShown", alertShown);

            prefsEdit.putBoolean("gcmRegistered",firebaseRegistered);
            prefsEdit.putString("gcmToken", firebaseToken);
            prefsEdit.putString("institutionName", institutionName);
            prefsEdit.putString("feedLastUpdated", WeltebexUtils.getDateInRFC3339Format(feedLastUpdated));
            prefsEdit.putString("lastLogin", WeltebexUtils.getDateInRFC3339Format(lastLogin));
            prefsEdit.putBoolean("sign_up",signUp);
            prefsEdit.putBoolean("premium",premium);
            prefsEdit.putBoolean("app_event_shown",appEventShown);

            prefsEdit.putString("appVersion",appVersion);
            prefsEdit.putInt("versionCode",versionCode);

            prefsEdit.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the array only as text and does not update the courses map, so getCourses shows the
     * new list only after getInstance next builds an instance from preferences. Any exception is
     * silently dropped.
     */
    public void saveCourses(Context c, JSONArray courses) {
        try {
            SharedPreferences prefs = c.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putString("courses", courses.toString());
            prefsEdit.apply();
        } catch (Exception e) {

        }
    }

    /**
     * Each single-value saver sets the field first and then writes the same key that save(Context)
     * uses, so a later full save keeps the value.
     */
    public void saveFirebaseData(Context c,boolean registered,String firebaseToken){
        try {
            this.firebaseRegistered=registered;
            this.firebaseToken=firebaseToken;
            SharedPreferences prefs = c.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putBoolean("gcmRegistered",registered);
            prefsEdit.putString("gcmToken", firebaseToken);
            prefsEdit.apply();
        }catch (Exception e){

        }
    }

    public void saveSignUp(Context c,boolean signUp){
        try {
            this.signUp=signUp;
            SharedPreferences prefs = c.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putBoolean("sign_up",signUp);
            prefsEdit.apply();
        }catch (Exception e){

        }
    }

    public void saveAppEventShown(Context c,boolean appEventShown){
        try {
            this.appEventShown=appEventShown;
            SharedPreferences prefs = c.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putBoolean("app_event_shown",appEventShown);
            prefsEdit.apply();
        }catch (Exception e){

        }
    }

    public int getId() {
        return id;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getEmail() {
        return email;
    }

    public int getInstitutionId() {
        return institutionId;
    }

    public String getUserType() {
        return userType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Returns the live map, so a caller's changes alter this instance directly; save does not
     * persist them.
     */
    public Map<Integer, Course> getCourses() {
        return courses;
    }

    public String getInstitutionImageUrl() {
        return institutionImageUrl;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDepartment() {
        return department;
    }

    public String getProgram() {
        return program;
    }

    public String getYear() {
        return year;
    }

    public String getSection() {
        return section;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isFirebaseRegistered() {
        return firebaseRegistered;
    }



    public String getFirebaseToken() {
        return firebaseToken;
    }


    public void setId(int id) {
        this.id = id;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setProgram(String program) {
        this.program = program;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public boolean isAlertShown() {
        return alertShown;
    }

    public String getInstitutionName() {
        return institutionName;
    }

    public void setAlertShown(boolean alertShown) {
        this.alertShown = alertShown;
    }

    public Date getFeedLastUpdated() {
        return feedLastUpdated;
    }

    public void setFeedLastUpdated(Date feedLastUpdated) {
        this.feedLastUpdated = feedLastUpdated;
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(Date lastLogin) {
        this.lastLogin = lastLogin;
    }

    public boolean hasGrades() {
        return hasGrades;
    }

    public void setHasGrades(boolean hasGrades) {
        this.hasGrades = hasGrades;
    }

    public boolean isSignUp() {
        return signUp;
    }

    public void setSignUp(boolean signUp) {
        this.signUp = signUp;
    }

    public boolean isPremium() {
        return premium;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public boolean isAppEventShown() {
        return appEventShown;
    }

    public void setAppEventShown(boolean appEventShown) {
        this.appEventShown = appEventShown;
    }


}
