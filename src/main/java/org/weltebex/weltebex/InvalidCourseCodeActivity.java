package org.weltebex.weltebex;

import android.os.Bundle;

/**
 * For a student without a course code: tells where to get one.
 */
public class InvalidCourseCodeActivity extends WeltebexActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invalid_course_code);
        getSupportActionBar().setTitle(getString(R.string.no_course_code));
    }
}
