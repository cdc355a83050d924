/*
 * Shows the student create-account screen with its title set, and opens JoinCourseActivity when
 * the join handler runs.
 */
package org.weltebex.weltebex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;

public class CreateAccountByStudent extends WeltebexActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_create_account);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.create_account));
    }

    /**
     * Takes a View so it can be bound as a click handler; the view itself is not used.
     */
    public void joinCourseClick(View clickview) {
        Intent join = new Intent(this, JoinCourseActivity.class);
        startActivity(join);
    }

}
