/*
 * Offers role choices from the activity_roles layout: the student and teacher handlers open the
 * matching account-creation screen, while the administrator and set-up handlers do nothing.
 */
package org.weltebex.weltebex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class RolesActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_roles);
	}

	public void studentClick(View view) {
		Intent intent = new Intent(RolesActivity.this, CreateAccountByStudent.class);
		startActivity(intent);
	}
	public void teacherClick(View view) {
		Intent intent = new Intent(RolesActivity.this, CreateAccountByTeacher.class);
		startActivity(intent);
	}
	public void administratorClick(View view) {
	}
	public void setUpAccountClick(View view) {
	}
}
