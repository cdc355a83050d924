package org.weltebex.weltebex;

import android.os.Bundle;
import android.view.View;

import org.weltebex.util.AppConstants;

/**
 * Teacher sign-up: the student sign-up form without its course code, posted to the teacher path.
 */
public class CreateAccountByTeacher extends JoinCourseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getString(R.string.create_account));
        courseLayout.setVisibility(View.GONE);
        noCourseCode.setVisibility(View.GONE);
    }

    @Override
    protected String signUpPath() {
        return AppConstants.TEACHER_SIGN_UP;
    }
}
