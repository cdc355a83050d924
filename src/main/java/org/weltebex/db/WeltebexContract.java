/*
 * Names the tables and columns of the app's local database as string constants, one nested class
 * per table. Each nested class implements BaseColumns and so also inherits the _ID ("_id") and
 * _COUNT ("_count") column names. Code elsewhere refers to these constants, so changing a string
 * changes the column or table name it uses. Constant names and their strings do not always match
 * (StudentGrade.GRADE_LETTER is "letter_grade"), so queries should use the constants rather than
 * guess the string.
 */
package org.weltebex.db;

import android.provider.BaseColumns;

public class WeltebexContract {
    /**
     * POLL_ID is a column of its own next to the inherited _ID; the question is held as JSON text
     * in POLL_QUESTION_JSON.
     */
    public static abstract class Poll implements BaseColumns {
        public static final String POLL_ID = "poll_id";
        public static final String TABLE_NAME = "poll";
        public static final String POLL_QUESTION_JSON = "poll_question_json";
        public static final String ENROLLMENT_ID = "enrollment_id";
        public static final String QUESTION_ID = "question_id";
        public static final String MILESTONE_ID = "milestone_id";
        public static final String POLL_NODE_ID = "poll_node_id";
        public static final String QUESTION_NODE_ID = "question_node_id";
        public static final String LAST_UPDATED_DATE = "last_updated_date";
        public static final String SUBMITTED = "submitted";
        public static final String POLL_ACTIVITY_ID = "poll_activity_id";
        public static final String REPORT_URL = "report_url";
        public static final String SUBMIT_URL = "submit_url";
        public static final String POLL_URL = "poll_url";
    }

    /**
     * POLL_ID here is the same string as Poll.POLL_ID, so content rows and polls share that column
     * name.
     */
    public static abstract class PollContentItem implements BaseColumns {
        public static final String ITEM_ID = "item_id";
        public static final String TABLE_NAME = "poll_content_item";
        public static final String POLL_ID = "poll_id";
        public static final String CONTENT_TYPE = "content_type";
        public static final String URL = "url";
        public static final String CONTENT = "content";
        public static final String SEQUENCE = "sequence";
    }

    /**
     * Like PollContentItem, rows carry the poll_id column; each choice's details are held as JSON
     * text in CHOICE_JSON.
     */
    public static abstract class PollChoice implements BaseColumns {
        public static final String CHOICE_ID = "choice_id";
        public static final String TABLE_NAME = "poll_choice";
        public static final String POLL_ID = "poll_id";
        public static final String SEQUENCE = "sequence";
        public static final String COUNT = "count";
        public static final String PERCENTAGE = "percentage";
        public static final String CHOICE_JSON = "choice_json";
    }

    /**
     * PARENT_NAME maps to the plain column "name", and COURSE_ID uses "course_id", with an
     * underscore unlike several other tables here.
     */
    public static abstract class StudentGrade implements BaseColumns {
        public static final String TABLE_NAME = "student_course_grade";
        public static final String GRADE_ID = "grade_id";
        public static final String PARENT_ID = "parent_id";
        public static final String PARENT_TYPE = "parent_type";
        public static final String ITEM_ID = "item_id";
        public static final String PARENT_NAME = "name";
        public static final String WEIGHT = "weight";
        public static final String GRADE_POINTS = "grade_points";
        public static final String MAX_GRADE_POINTS = "max_grade_points";
        public static final String GRADE_PERCENTAGE = "grade_percentage";
        public static final String GRADE_GPA = "grade_gpa";
        public static final String GRADE_LETTER = "letter_grade";
        public static final String GRADE_PROGRESS = "grade_progress";
        public static final String COURSE_ID = "course_id";
    }

    /**
     * COURSE_ID is "courseid" here, not the "course_id" string StudentGrade uses.
     */
    public static abstract class AttendanceSummary implements BaseColumns {
        public static final String COURSE_ID = "courseid";
        public static final String PRESNT = "present";
        public static final String TOTAL = "total";
        public static final String ABSENT_ON = "absent_on";
        public static final String TABLE_NAME = "attendance_summary";
        public static final String TIME_STAMP = "timestamp";
    }

    /**
     * PARENT_ID and COURSE_ID use the unseparated forms "parentid" and "courseid".
     */
    public static abstract class CalendarItem implements BaseColumns {
        public static final String TABLE_NAME = "calendar";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String START = "start";
        public static final String END = "end";
        public static final String PARENT_ID = "parentid";
        public static final String COURSE_ID = "courseid";
        public static final String TYPE = "type";
    }

    /**
     * MATERIAL_ID is "materialid", a different string from Material.ID ("material_id").
     */
    public static abstract class MaterialTag implements BaseColumns {
        public static final String TABLE_NAME = "materialtag";
        public static final String MATERIAL_ID = "materialid";
        public static final String TAG_ID = "tagid";
        public static final String TAG_TYPE = "tagtype";
    }

    /**
     * ID ("material_id") is a column of its own next to the inherited _ID; MATERIAL_TYPE maps to
     * the column "type".
     */
    public static abstract class Material implements BaseColumns {
        public static final String ID = "material_id";
        public static final String TABLE_NAME = "material";
        public static final String COURSE_ID = "courseid";
        public static final String GROUP_ID = "groupid";
        public static final String RELATED_ID = "relatedid";
        public static final String RELATED_TYPE = "relatedtype";
        public static final String TITLE = "title";
        public static final String BODY = "body";
        public static final String FILE_TYPE = "filetype";
        public static final String STATUS = "status";
        public static final String CREATED_DATE = "created_date";
        public static final String MATERIAL_TYPE = "type";
        public static final String LAST_ACCESSED = "last_accessed";
        // Material download specifics.
        public static final String DOWNLOAD_URI = "download_uri";
        /**
         * The four download column strings are identical to those in UserFeed.
         */
        public static final String DOWNLOAD_REFERENCE = "download_reference";
        public static final String DOWNLOAD_LOCATION = "download_location";
        public static final String DOWNLOAD_CONTENT_TYPE = "download_content_type";
    }

    /**
     * Besides the inherited _ID and _COUNT, holds only a course link, a name and a description.
     */
    public static abstract class MaterialGroup implements BaseColumns {
        public static final String TABLE_NAME = "materialgroup";
        public static final String COURSE_ID = "courseid";
        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
    }

    /**
     * TABLE_NAME is the same "submissions" string as Submissions.TABLE_NAME, and the shared
     * columns use identical strings; only COURSE_ID here and ID there differ.
     */
    public static abstract class Student implements BaseColumns {
        public static final String TABLE_NAME = "submissions";
        public static final String COURSE_ID = "courseid";
        public static final String RESOURCE_ID = "resourceid";
        public static final String ASSIGNMENT = "assignment";
        public static final String STUDENT = "student";
        public static final String SUBMITTED_ON = "submittedon";
        public static final String AWARDED_GRADE_POINTS = "awarededgradepoints";
    }

    /**
     * ID is "id", a column separate from the inherited _ID "_id".
     */
    public static abstract class Submissions implements BaseColumns {
        public static final String ID = "id";
        public static final String TABLE_NAME = "submissions";
        public static final String RESOURCE_ID = "resourceid";
        public static final String ASSIGNMENT = "assignment";
        public static final String STUDENT = "student";
        public static final String SUBMITTED_ON = "submittedon";
        public static final String AWARDED_GRADE_POINTS = "awarededgradepoints";
    }

    /**
     * The SUBMISSIONS column string equals the Submissions table name, but here it names a column
     * of the assignment table.
     */
    public static abstract class Assignment implements BaseColumns {
        public static final String TABLE_NAME = "assignment";
        public static final String COURSE_ID = "courseid";
        public static final String SUBMISSIONS = "submissions";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String DUE_DATE = "duedate";
        public static final String GRADE_POINTS = "gradepoints";
        public static final String TOTAL_COUNT = "total_count";
        public static final String SUBMISSION_COUNT = "submission_count";
        public static final String ALLOW_ONLINE_SUBMISSIONS = "allow_online_submissions";
        public static final String MATERIALS = "materials";
        public static final String TYPE = "type";
        public static final String COMMENTS = "comments";
        public static final String FEED_ID = "feedid";
        public static final String VISIBLE = "visible";
    }

    /**
     * COURSE_ID, PARENT_TYPE and PARENT_ID use unseparated strings, and each feed entry's body is
     * kept as JSON text in JSON.
     */
    public static abstract class UserFeed implements BaseColumns {
        public static final String TABLE_NAME = "userfeed";
        public static final String TIMESTAMP = "timestamp";
        public static final String COURSE_ID = "courseid";
        public static final String PARENT_TYPE = "parenttype";
        public static final String PARENT_ID = "parentid";
        public static final String JSON = "json";
        // Feed download specifics.
        public static final String DOWNLOAD_URI = "download_uri";
        public static final String DOWNLOAD_REFERENCE = "download_reference";
        public static final String DOWNLOAD_LOCATION = "download_location";
        public static final String DOWNLOAD_CONTENT_TYPE = "download_content_type";
    }
}
