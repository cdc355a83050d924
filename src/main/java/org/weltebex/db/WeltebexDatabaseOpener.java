/*
 * Builds the app's on-device SQLite schema from SQL strings assembled out of column names and
 * space-padded type fragments, and moves older databases up to version 9. SQLiteOpenHelper calls
 * onCreate for a database with no stored version and onUpgrade when the stored version is below
 * DATABASE_VERSION. onCreate runs each table's CREATE before the ALTER and index statements that
 * extend it. A database stored below version 5 is emptied by the two drop helpers and rebuilt
 * through onCreate; from version 5 on, onUpgrade applies in place only the statements that the
 * stored version lacks.
 */
package org.weltebex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates and upgrades the local SQLite schema. Table and column names here are literal strings,
 * not the WeltebexLibraryContract constants, so nothing at compile time keeps the two in step.
 */
public class WeltebexDatabaseOpener extends SQLiteOpenHelper {
	// If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 9;
    /**
     * A relative file name, so the platform resolves it inside the app's databases directory;
     * changing it opens a separate, empty database instead of upgrading the existing one.
     */
    public static final String DATABASE_NAME = "Weltebex.db";

    public WeltebexDatabaseOpener(Context context) {
        // The null cursor factory makes queries return the platform's default cursors; the file is
        // only opened, and onCreate or onUpgrade only run, when a readable or writable database is
        // first requested.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    /**
     * Order matters: SQLite rejects ALTER TABLE or CREATE INDEX on a table or column that does not
     * exist yet, so each CREATE comes before the ALTERs for its table, and the DR_MR index comes
     * after the ALTER that adds material.download_reference.
     */
    public void onCreate(SQLiteDatabase db) {
    	db.execSQL(CREATE_USER_FEED);
    	db.execSQL(CREATE_ASSIGNMENT);
    	db.execSQL(CREATE_MATERIAL_GROUP);
    	db.execSQL(CREATE_MATERIAL_TAG);
    	db.execSQL(CREATE_MATERIAL);
    	db.execSQL(CREATE_SUBMISSIONS);
    	db.execSQL(CREATE_CALENDAR);
    	// Adds comments, materials, submissions, total_count, submission_count and
    	// allow_online_submissions to assignment; onUpgrade adds the last four of these to
    	// databases stored at version 5 or above.
    	db.execSQL(ADD_COMMENTS_TO_ASSIGNMENT);
    	db.execSQL(ADD_MATERIAL_TO_ASSIGNMENT);
    	db.execSQL(ADD_SUBMISSION_TO_ASSIGNMENT);
    	db.execSQL(ADD_TOTAL_COUNT_TO_ASSIGNMENT);
    	db.execSQL(ADD_SUBMISSION_COUNT_TO_ASSIGNMENT);
    	db.execSQL(ADD_ALLOW_SUBMISSION_COUNT_TO_ASSIGNMENT);
    	db.execSQL(CREATE_ATTENDANCE_SUMMARY);
    	db.execSQL(ADD_DOWNLOAD_LOCATION_TO_MATERIAL);
    	db.execSQL(ADD_DOWNLOAD_REFERENCE_TO_MATERIAL);
    	db.execSQL(ADD_DOWNLOAD_URI_TO_MATERIAL);
    	db.execSQL(ADD_DOWNLOAD_CONTENT_TYPE_TO_MATERIAL);
    	// The index has no IF NOT EXISTS, so this line fails if DR_MR already exists; the reset
    	// path in onUpgrade avoids that by dropping material, which drops its index with it.
    	db.execSQL(ADD_DOWNLOAD_REFERENCE_INDEX_TO_MATERIAL);
    	
    	db.execSQL(ADD_DOWNLOAD_LOCATION_TO_FEED);
    	db.execSQL(ADD_DOWNLOAD_REFERENCE_TO_FEED);
    	db.execSQL(ADD_DOWNLOAD_URI_TO_FEED);
    	db.execSQL(ADD_DOWNLOAD_CONTENT_TYPE_TO_FEED);
    	db.execSQL(ADD_CREATED_DATE_TO_MATERIAL);
    	db.execSQL(ADD_LAST_ACCESSED_DATE_TO_MATERIAL);
    	
    	// onUpgrade also runs these three on every in-place upgrade, and IF NOT EXISTS turns them
    	// into no-ops when the tables are already there.
    	db.execSQL(CREATE_POLL);
    	db.execSQL(CREATE_POLL_CHOICE);
    	db.execSQL(CREATE_POLL_CONTENT_ITEM);
    	
    	
    	createGradebook(db);
    	// The library CREATE statements have no IF NOT EXISTS, which is why the reset path in
    	// onUpgrade calls dropLibraryTables before it reaches this line.
    	createLibraryTables(db);
    	
    }
    /**
     * Worked cases with newVersion 9. From 5: version_compatibility is added, the poll tables are
     * created if absent, the three assignment columns and the submissions table are added, then
     * allow_online_submissions. From 7: the same steps without version_compatibility. From 8: only
     * the poll creates and allow_online_submissions. SQLite's ADD COLUMN fails on a column that
     * already exists, so the version-8 ALTERs are gated on oldVersion.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	if(oldVersion < 5){
    		// Old schemas are dropped and rebuilt from scratch
    		dropLMSTables(db);
        	dropLibraryTables(db);
        	// Replaying onCreate works here only because assignment, material and userfeed were
        	// just dropped, so its ALTERs and the DR_MR index meet freshly created tables.
        	onCreate(db);

    	}else {
    		// Newer schemas are migrated in place
    		if(oldVersion < 6) db.execSQL(ADD_VERSION_COMPATIBILITY);
    		db.execSQL(CREATE_POLL);
        	db.execSQL(CREATE_POLL_CHOICE);
        	db.execSQL(CREATE_POLL_CONTENT_ITEM);

        	// The version-8 block is keyed on oldVersion, the stored version, so its ALTERs run
        	// only for databases that lack those columns. allow_online_submissions is the
        	// version-9 column and is added on every upgrade to 9.
        	if(newVersion >= 8) {
        		// Version 8 and above
            	if(oldVersion < 8){

            		// These three ALTERs and the submissions table run only when the stored
            		// version is below 8.
            		db.execSQL(ADD_SUBMISSION_TO_ASSIGNMENT);
                	db.execSQL(ADD_TOTAL_COUNT_TO_ASSIGNMENT);
                	db.execSQL(ADD_SUBMISSION_COUNT_TO_ASSIGNMENT);
    	        	// The IF NOT EXISTS in CREATE_SUBMISSIONS leaves an existing submissions table
    	        	// and its rows untouched.
    	        	db.execSQL(CREATE_SUBMISSIONS);
            	}      
        		db.execSQL(ADD_ALLOW_SUBMISSION_COUNT_TO_ASSIGNMENT);
        	}
    	}
    }
    
    /**
     * Drops the course tables whose CREATE and ALTER statements onCreate then replays.
     * student_course_grade is dropped here and again in dropLibraryTables; IF EXISTS makes the
     * second drop a no-op.
     */
    private void dropLMSTables(SQLiteDatabase db){
    	db.execSQL(DROP_ASSIGNMENT);
    	db.execSQL(DROP_CALENDAR);
    	db.execSQL(DROP_USER_FEED);  
    	db.execSQL(DROP_MATERIAL);
    	db.execSQL(DROP_MATERIAL_GROUP);
    	db.execSQL(DROP_MATERIAL_TAG);
    	
    	db.execSQL(DROP_STUDENT_GRADE);
    	db.execSQL(DROP_ATTENDANCE_SUMMARY);
	}
    
    /**
     * Must run before createLibraryTables on an existing database because those CREATE TABLE
     * statements throw an SQLException when the table is present. library_section is the table
     * behind DROP_LIBRARY_ITEM and WeltebexLibraryContract.LibraryItem.
     */
    private void dropLibraryTables(SQLiteDatabase db){
    	db.execSQL(DROP_LIBRARY_PRODUCT);
    	db.execSQL(DROP_LIBRARY_ENROLLMENT);
    	db.execSQL(DROP_LIBRARY_ITEM);
    	db.execSQL(DROP_LIBRARY_PACK);
    	db.execSQL(DROP_STUDENT_GRADE);    	
    	db.execSQL(DROP_LIBRARY_MILESTONE);
	}
    /**
     * Uses plain CREATE TABLE, so it is reached only through onCreate, either on a new database or
     * right after dropLibraryTables.
     */
    private void createLibraryTables(SQLiteDatabase db){
    	db.execSQL(CREATE_LIBRARY_PRODUCT);
    	db.execSQL(CREATE_LIBRARY_ITEM);
    	db.execSQL(CREATE_LIBRARY_ENROLLMENT);
    	db.execSQL(CREATE_MILESTONE);
    	db.execSQL(CREATE_LIBRARY_PACK);
    	
	}
    /**
     * CREATE_GRADEBOOK uses IF NOT EXISTS, so a grade table that is still present is kept.
     */
    private void createGradebook(SQLiteDatabase db) {
    	db.execSQL(CREATE_GRADEBOOK);
	}

	/**
	 * Each type fragment is padded with spaces so that concatenation needs no extra separators:
	 * "courseid"+INT_TYPE+COMMA_SEP yields "courseid INT ,", which SQLite accepts.
	 */
	private static final String INT_TYPE = " INT ";
	private static final String TEXT_TYPE = " TEXT ";
	private static final String REAL_TYPE = " REAL ";
	private static final String COMMA_SEP = ",";
	private static final String DROP_USER_FEED = "DROP TABLE IF EXISTS userfeed";
	private static final String DROP_LIBRARY_PRODUCT = "DROP TABLE IF EXISTS library_product";
	private static final String DROP_LIBRARY_ENROLLMENT = "DROP TABLE IF EXISTS library_enrollment";
	private static final String DROP_LIBRARY_PACK = "DROP TABLE IF EXISTS library_pack";
	private static final String DROP_LIBRARY_ITEM = "DROP TABLE IF EXISTS library_section";
	private static final String DROP_LIBRARY_MILESTONE = "DROP TABLE IF EXISTS library_milestone";
	private static final String DROP_ASSIGNMENT = "DROP TABLE IF EXISTS assignment";
	private static final String DROP_MATERIAL_TAG = "DROP TABLE IF EXISTS materialtag";
	private static final String DROP_MATERIAL_GROUP = "DROP TABLE IF EXISTS materialgroup";
	private static final String DROP_MATERIAL = "DROP TABLE IF EXISTS material";
	private static final String DROP_CALENDAR = "DROP TABLE IF EXISTS calendar";
	private static final String DROP_GRADEBOOK = "DROP TABLE IF EXISTS student_course_grade";
	private static final String DROP_STUDENT_GRADE = "DROP TABLE IF EXISTS student_course_grade";
	private static final String DROP_ATTENDANCE_SUMMARY = "DROP TABLE IF EXISTS attendance_summary";

	/**
	 * The download_* columns of userfeed are added by the ALTERs that onCreate runs after this
	 * statement.
	 */
	private static final String CREATE_USER_FEED = "CREATE TABLE IF NOT EXISTS userfeed (_id INTEGER PRIMARY KEY," +
			"courseid"+INT_TYPE+ COMMA_SEP + "parenttype"+TEXT_TYPE+ COMMA_SEP+ "parentid" +TEXT_TYPE+ COMMA_SEP+
			"timestamp"+TEXT_TYPE+COMMA_SEP+ "json"+TEXT_TYPE+" )";
	
	/**
	 * Public, unlike most statements here, and run by both onCreate and onUpgrade. The trailing //
	 * notes sit outside the string literals, so they add nothing to the SQL.
	 */
	public static final String CREATE_POLL = "CREATE TABLE IF NOT EXISTS poll (_id INTEGER PRIMARY KEY," +
			"poll_id" +INT_TYPE+ COMMA_SEP + 				//poll id
			"poll_activity_id"+TEXT_TYPE+COMMA_SEP+ 	//poll activity id		
			"poll_question_json"+TEXT_TYPE+ COMMA_SEP + //poll question json
			"poll_url"+TEXT_TYPE+ COMMA_SEP + //poll url
			"submit_url" + TEXT_TYPE + COMMA_SEP +  	//poll submit url
			"question_id" + TEXT_TYPE + COMMA_SEP +		//Poll question id
			"submitted" + INT_TYPE + COMMA_SEP + 		//submitted flag
			"milestone_id"+INT_TYPE+COMMA_SEP + 		//milestone id
			"question_node_id"+TEXT_TYPE + COMMA_SEP + 	//Question node id
			"poll_node_id"+TEXT_TYPE + COMMA_SEP + 		//Poll node id
			"enrollment_id"+INT_TYPE+COMMA_SEP + 		//enrollment id
			"last_updated_date"+TEXT_TYPE+ COMMA_SEP + 	//last updated date
			"report_url"+TEXT_TYPE+")"; 				//poll report url
	
	public static final String CREATE_POLL_CHOICE = "CREATE TABLE IF NOT EXISTS poll_choice (_id INTEGER PRIMARY KEY," +
			"poll_id" + INT_TYPE + COMMA_SEP +			//poll id
			"choice_id" + TEXT_TYPE + COMMA_SEP + 		//choice id
			"choice_json"+TEXT_TYPE+COMMA_SEP + 		//choice json
			"sequence"+INT_TYPE+COMMA_SEP + 			//sequence
			"percentage" +REAL_TYPE+COMMA_SEP 			//percentage
			+"count" +INT_TYPE+")"; 					//count
	
	public static final String CREATE_POLL_CONTENT_ITEM = "CREATE TABLE IF NOT EXISTS poll_content_item (_id INTEGER PRIMARY KEY," +
	"poll_id" + INT_TYPE + COMMA_SEP +			//poll id
	"item_id" + TEXT_TYPE + COMMA_SEP +			//item id
	"content_type" + TEXT_TYPE + COMMA_SEP + 	//Poll content type
	"content"+TEXT_TYPE+ COMMA_SEP +			//content
	"url"+TEXT_TYPE+ COMMA_SEP +				//url
	"sequence" +INT_TYPE							//sequence
			+")";
	
	/**
	 * Holds only the base assignment columns; the other six are added by the ALTERs that follow it
	 * in onCreate.
	 */
	private static final String CREATE_ASSIGNMENT = "CREATE TABLE IF NOT EXISTS assignment (_id INTEGER PRIMARY KEY, " +
			"courseid"+INT_TYPE+ COMMA_SEP + "title"+TEXT_TYPE+ COMMA_SEP + "description" +TEXT_TYPE+ COMMA_SEP+
			"duedate"+TEXT_TYPE+COMMA_SEP + "gradepoints"+TEXT_TYPE+COMMA_SEP + "visible"+INT_TYPE+COMMA_SEP + 
			"feedid"+TEXT_TYPE+COMMA_SEP+"type"+TEXT_TYPE+" )"; /*no comma here*/
	
	private static final String CREATE_MATERIAL_GROUP = "CREATE TABLE IF NOT EXISTS materialgroup (_id INTEGER PRIMARY KEY, " +
			"courseid"+INT_TYPE+ COMMA_SEP + "name"+TEXT_TYPE+ COMMA_SEP + "description" +TEXT_TYPE+" )";
	
	private static final String CREATE_MATERIAL_TAG = "CREATE TABLE IF NOT EXISTS materialtag (_id INTEGER PRIMARY KEY, " +
			"materialid"+TEXT_TYPE + COMMA_SEP + "tagtype" +TEXT_TYPE+ COMMA_SEP+
			"tagid"+INT_TYPE +" )";
	
	/**
	 * Every column here must match a constant in WeltebexLibraryContract.LibraryProduct.
	 * version_compatibility is already part of this statement; ADD_VERSION_COMPATIBILITY adds it
	 * only to tables created before version 6.
	 */
	private static final String CREATE_LIBRARY_PRODUCT = "CREATE TABLE library_product (_id INTEGER PRIMARY KEY," +
			"productid"+TEXT_TYPE + COMMA_SEP + 
			"product_code" +TEXT_TYPE+ COMMA_SEP +
			"product_type" +TEXT_TYPE + COMMA_SEP +
			"product_title" +TEXT_TYPE + COMMA_SEP +
			"description" +TEXT_TYPE + COMMA_SEP +
			"priority_order" + INT_TYPE + COMMA_SEP + 
			"logo_icon" + TEXT_TYPE + COMMA_SEP + 
			"course_color" + TEXT_TYPE + COMMA_SEP + 
			"banner" + TEXT_TYPE + COMMA_SEP + 
			"provider_name" + TEXT_TYPE + COMMA_SEP +
			"product_image" + TEXT_TYPE + COMMA_SEP +
			"external_id" + TEXT_TYPE + COMMA_SEP +
			"number_of_reviews" + INT_TYPE + COMMA_SEP +
			"version" + TEXT_TYPE + COMMA_SEP +
			"overview_html" + TEXT_TYPE + COMMA_SEP +
			"rating" + TEXT_TYPE + COMMA_SEP +
			"one_star_reviews" + INT_TYPE + COMMA_SEP +
			"two_star_reviews" + INT_TYPE + COMMA_SEP +
			"three_star_reviews" + INT_TYPE + COMMA_SEP +
			"four_star_reviews" + INT_TYPE + COMMA_SEP +
			"five_star_reviews" + INT_TYPE + COMMA_SEP +
			"price" + REAL_TYPE + COMMA_SEP +
			"price_currency" + TEXT_TYPE + COMMA_SEP +
			"preview_images" + TEXT_TYPE + COMMA_SEP +
			"enrollment_id" + INT_TYPE + COMMA_SEP +
			"version_compatibility" + TEXT_TYPE + COMMA_SEP +
			"sku_id" + TEXT_TYPE + ")";
			

	private static final String CREATE_MILESTONE = "CREATE TABLE library_milestone (_id INTEGER PRIMARY KEY, " +
			"product_id" + INT_TYPE + COMMA_SEP +
			"enrollment_id" + INT_TYPE + COMMA_SEP +
			"parent_milestone_id" + INT_TYPE + COMMA_SEP +
			"name" +TEXT_TYPE + COMMA_SEP +
			"present_as" + TEXT_TYPE + COMMA_SEP +
			"total_tasks" + INT_TYPE + COMMA_SEP +
			"external_id" + TEXT_TYPE + COMMA_SEP +
			"thumbnail" + TEXT_TYPE + COMMA_SEP +
			"status" + TEXT_TYPE + COMMA_SEP +
			"submit_response" + INT_TYPE + COMMA_SEP +
			"sort_order" + INT_TYPE + ")";
	
	/**
	 * sku_id has INT affinity here but TEXT affinity in library_product.
	 */
	private static final String CREATE_LIBRARY_ENROLLMENT = "CREATE TABLE library_enrollment (_id INTEGER PRIMARY KEY, " +
			"product_id"+INT_TYPE + COMMA_SEP + 
			"sku_id" +INT_TYPE+ COMMA_SEP +
			"pay_method" +TEXT_TYPE+ COMMA_SEP +
			"transaction_reference" +TEXT_TYPE + COMMA_SEP +
			"status" +TEXT_TYPE + COMMA_SEP +
			"requested_on" +TEXT_TYPE + COMMA_SEP +
			"activated_on" +TEXT_TYPE + ")";
	
	/**
	 * Created as library_section; its course_id column is the one the contract exposes as
	 * LibraryItem.PRODUCT_ID.
	 */
	private static final String CREATE_LIBRARY_ITEM = "CREATE TABLE library_section (_id INTEGER PRIMARY KEY," +
			"item_id"+TEXT_TYPE + COMMA_SEP + 
			"item_type" +TEXT_TYPE + COMMA_SEP +
			"item_content_type" +TEXT_TYPE + COMMA_SEP +
			"item_name" +TEXT_TYPE + COMMA_SEP +
			"course_id" +INT_TYPE + COMMA_SEP +
			"external_id" +TEXT_TYPE + COMMA_SEP +
			"properties" +TEXT_TYPE + COMMA_SEP +
			"is_top_level"+INT_TYPE + COMMA_SEP + 
			"parent_type" +TEXT_TYPE+ COMMA_SEP +
			"parent_id" +TEXT_TYPE + COMMA_SEP +
			"next_sibling_id" +TEXT_TYPE + COMMA_SEP +
			"previous_sibling_id" +TEXT_TYPE + COMMA_SEP +
			"item_json" +TEXT_TYPE + COMMA_SEP +
			"status" +TEXT_TYPE + COMMA_SEP +
			"response_json" + TEXT_TYPE + COMMA_SEP +
			"is_response_submitted"+INT_TYPE + ")";
	
	private static final String CREATE_LIBRARY_PACK = "CREATE TABLE library_pack (_id INTEGER PRIMARY KEY," +
			"milestone_id" + INT_TYPE+ COMMA_SEP +
			"name"+TEXT_TYPE+ COMMA_SEP +
			"path_to_pack" + TEXT_TYPE + COMMA_SEP +
			"size" + INT_TYPE + ")";
	
	/**
	 * Has no _id primary key. id is a plain TEXT column, so SQLite does not make it unique and
	 * duplicate ids are stored. The first fragment ends with "TEXT" and the next fragment begins
	 * with its own comma.
	 */
	private static final String CREATE_SUBMISSIONS = "CREATE TABLE IF NOT EXISTS submissions (id TEXT" +
			", submittedon"+TEXT_TYPE+ COMMA_SEP + "resourceid"+TEXT_TYPE+ COMMA_SEP + "awarededgradepoints" +TEXT_TYPE+ COMMA_SEP+
			"assignment"+TEXT_TYPE+COMMA_SEP + "student"+TEXT_TYPE+" )";
	
	/**
	 * material has no _id column either; material_id is plain TEXT with no uniqueness, and the
	 * ALTERs and the DR_MR index in onCreate extend this table.
	 */
	private static final String CREATE_MATERIAL = "CREATE TABLE IF NOT EXISTS material (material_id TEXT" +
			", courseid"+INT_TYPE+ COMMA_SEP + 	"groupid"+INT_TYPE+ COMMA_SEP +
			"type" +TEXT_TYPE+ COMMA_SEP+
			"filetype"+TEXT_TYPE+COMMA_SEP + "title"+TEXT_TYPE+COMMA_SEP + 
			"body"+TEXT_TYPE+COMMA_SEP+"relatedtype"+TEXT_TYPE+COMMA_SEP +
			"status" +TEXT_TYPE + COMMA_SEP +
			"relatedid"+TEXT_TYPE+" )"; /*no comma here*/
	
	private static final String CREATE_CALENDAR = "CREATE TABLE IF NOT EXISTS calendar (_id INTEGER PRIMARY KEY, " +
			"courseid"+INT_TYPE+ COMMA_SEP + "description"+TEXT_TYPE+ COMMA_SEP +
			"parentid" +INT_TYPE+ COMMA_SEP+
			"title"+TEXT_TYPE+COMMA_SEP +
			 "type"+TEXT_TYPE + COMMA_SEP +
			"start"+TEXT_TYPE + COMMA_SEP +
			"end"+TEXT_TYPE+" )"; /*no comma here*/
	private static final String CREATE_ATTENDANCE_SUMMARY = "CREATE TABLE IF NOT EXISTS attendance_summary (_id INTEGER PRIMARY KEY, " +
			"courseid"+INT_TYPE+ COMMA_SEP + "present"+INT_TYPE+ COMMA_SEP +
			"total" +INT_TYPE+ COMMA_SEP+
			"absent_on"+TEXT_TYPE+COMMA_SEP +
			"timestamp"+TEXT_TYPE+" )"; 
			
	/**
	 * Public, like the poll statements, and created with IF NOT EXISTS, unlike the library tables
	 * built beside it.
	 */
	public static final String CREATE_GRADEBOOK = "CREATE TABLE IF NOT EXISTS student_course_grade (_id INTEGER PRIMARY KEY," +
			"grade_id" +INT_TYPE+ COMMA_SEP +
			"course_id" +INT_TYPE+ COMMA_SEP +
			"item_id" +INT_TYPE+ COMMA_SEP +
			"parent_type" +TEXT_TYPE+ COMMA_SEP +
			"parent_id" +INT_TYPE+ COMMA_SEP +
			"name" +TEXT_TYPE+ COMMA_SEP +
			"weight" +REAL_TYPE+ COMMA_SEP +
			"grade_points" +REAL_TYPE+ COMMA_SEP +
			"max_grade_points" +REAL_TYPE+ COMMA_SEP +
			"grade_percentage" +REAL_TYPE+ COMMA_SEP +
			"grade_gpa" +REAL_TYPE+ COMMA_SEP +
			"letter_grade" +REAL_TYPE+ COMMA_SEP +
			"grade_progress" +REAL_TYPE + ")";
	
	/**
	 * Each ADD COLUMN adds one column with no default value, so rows that already exist read NULL
	 * there until they are written.
	 */
	private static final String ADD_COMMENTS_TO_ASSIGNMENT = "ALTER TABLE assignment"+" ADD COLUMN comments TEXT ";
	private static final String ADD_MATERIAL_TO_ASSIGNMENT = "ALTER TABLE assignment"+" ADD COLUMN materials TEXT ";
	private static final String ADD_SUBMISSION_TO_ASSIGNMENT = "ALTER TABLE assignment"+" ADD COLUMN submissions TEXT ";
	private static final String ADD_TOTAL_COUNT_TO_ASSIGNMENT = "ALTER TABLE assignment ADD COLUMN total_count INT ";
	private static final String ADD_SUBMISSION_COUNT_TO_ASSIGNMENT = "ALTER TABLE assignment ADD COLUMN submission_count INT ";
	/**
	 * Despite its name it adds allow_online_submissions. onCreate runs it, and so does every
	 * in-place upgrade where newVersion is at least 8.
	 */
	private static final String ADD_ALLOW_SUBMISSION_COUNT_TO_ASSIGNMENT = "ALTER TABLE assignment ADD COLUMN allow_online_submissions INT ";
	private static final String ADD_VERSION_COMPATIBILITY = "ALTER TABLE library_product ADD COLUMN version_compatibility TEXT ";
	
	
	private static final String ADD_DOWNLOAD_LOCATION_TO_MATERIAL= "ALTER TABLE material ADD COLUMN download_location TEXT ";
	private static final String ADD_DOWNLOAD_REFERENCE_TO_MATERIAL = "ALTER TABLE material ADD COLUMN download_reference INT ";
	private static final String ADD_DOWNLOAD_URI_TO_MATERIAL= "ALTER TABLE material ADD COLUMN download_uri TEXT ";
	private static final String ADD_DOWNLOAD_CONTENT_TYPE_TO_MATERIAL= "ALTER TABLE material ADD COLUMN download_content_type TEXT ";
	
	private static final String ADD_DOWNLOAD_LOCATION_TO_FEED= "ALTER TABLE userfeed ADD COLUMN download_location TEXT ";
	private static final String ADD_DOWNLOAD_REFERENCE_TO_FEED = "ALTER TABLE userfeed ADD COLUMN download_reference INT ";
	private static final String ADD_DOWNLOAD_URI_TO_FEED= "ALTER TABLE userfeed ADD COLUMN download_uri TEXT ";
	private static final String ADD_DOWNLOAD_CONTENT_TYPE_TO_FEED= "ALTER TABLE userfeed ADD COLUMN download_content_type TEXT ";

	private static final String ADD_CREATED_DATE_TO_MATERIAL = "ALTER TABLE material ADD COLUMN created_date TEXT ";
	private static final String ADD_LAST_ACCESSED_DATE_TO_MATERIAL = "ALTER TABLE material ADD COLUMN last_accessed TEXT ";	

	private static final String ADD_DOWNLOAD_REFERENCE_INDEX_TO_MATERIAL= "CREATE INDEX DR_MR ON material (download_reference)";	
	
}
