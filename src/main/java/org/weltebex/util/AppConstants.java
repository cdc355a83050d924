package org.weltebex.util;

/**
 * Relative request paths and keys used by the app. Most are paths without a leading slash.
 */
public interface AppConstants {

	// URL TO ADD DISCIPLINES TO A USER'S ACCOUNT
	public static final String ADD_DISCIPLINES = "open_app/adddiscipline";

	// USER ACCOUNT TYPES
	public interface UserType {
		public static final String TYPE_TEACHER = "teacher";
		public static final String TYPE_STUDENT = "student";
	}

	// URL FOR STUDENT SIGN UP
	public static final String STUDENT_SIGN_UP = "signup/student";

	// URL FOR TEACHER SIGN UP
	public static final String TEACHER_SIGN_UP = "freesignup/teacher";

	// WELTEBEX RELEASE INFO URL
	public static final String APP_RELEASE_INFO = "appreleaseinfo";

	// WELTEBEX URL TO GET WELTEBEX INVITES
	public final static String APP_INVITES = "/user/byndrinvites";
	
	public static final String JOIN_COURSE_AFTER_LOGIN = "open_app/joincourse";

	/**
	 * The trailing slash here and the leading slash in PENDING_REQUESTS2 let a course identifier
	 * sit between them, e.g. "open_app/course/" + 42 + "/students/pending".
	 */
	public static final String PENDING_REQUESTS1 = "open_app/course/";
	public static final String PENDING_REQUESTS2 = "/students/pending";

	// URL FOR ADDING STUDENTS TO A COURSE
	public static final String ADD_STUDENTS = "open_app/students";

	public static final String ASSIGNMENT_SUBMISSION = "assignment/submission";
	/**
	 * Ends with a slash so a further path segment can be appended directly.
	 */
	public static final String RESOURCE_SUBMISSION = "resource/";

	// URL TO create COURSE GROUP
	public static final String TEACHER_CREATE_GROUP = "open_app/addgroup";

	// URL TO CREATE COURSE
	public static final String TEACHER_CREATE_COURSE = "open_app/addcourse";

	// TEACHER ACCOUNT SET UP
	public static final String SET_UP_TEACHER = "open_app/setupuraccount";

	// student account set up
	public static final String STUDENT_SET_UP_ACCOUNT = "open_app/student/setupuraccount";

	// user course disciplines
	public static final String COURSE_DISCIPLINES = "open_app/coursedisciplines";

	// URL TO GET DISCIPLINES FOR TEACHING
	public final static String DISCIPLINES_FOR_TEACHING = "open_app/disciplines";

	// COURSE DETAILS
	public static final String COURSE_DETAILS = "open_app/coursedetails";

	// EDIT COURSE
	public static final String EDIT_COURSE = "open_app/patch/opencourse";

	public static final String COURSE_REQUEST_ACCESS = "open_app/course/requestaccess";

	public static final String TEACHING_LEVELS = "open_app/teachinglevels";

	/**
	 * Unlike the entries around it, this value contains no path separator.
	 */
	public static final String COURSES_LIST = "CoursesList";

	public static final String MANAGE_INVITATIONS = "open_app/teacher/course/manageinvitations";
}
