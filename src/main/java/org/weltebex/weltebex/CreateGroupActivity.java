package org.weltebex.weltebex;

/**
 * Creates a group: CreateCourseActivity started with course_type "group".
 */
public class CreateGroupActivity extends CreateCourseActivity {
}
