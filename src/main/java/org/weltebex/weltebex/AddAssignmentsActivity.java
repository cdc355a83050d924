/*
 * Builds the create-assignment form for the course whose id arrives in the intent's COURSE_ID
 * extra, and lets the user pick a due date and attach a file. Tapping the due-date field shows a
 * date picker prepared in onCreate, and onDateSet writes the chosen day back into that field.
 * Tapping the add-material card runs the storage permission check. That check either opens the
 * system document chooser at once or leaves it to onRequestPermissionsResult, and the chosen
 * document's Uri reaches onActivityResult, which keeps it in the uri field.
 */
package org.weltebex.weltebex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.weltebex.util.PathUtils;

public class AddAssignmentsActivity extends WeltebexActivity implements DatePickerDialog.OnDateSetListener {

  public static final String COURSE_NAME = "courseName";
  EditText etAssignmentDetails;
  String courseId;
  EditText tvAssignmentName;
  CardView addMaterial;
  TextView saveBtn;
  EditText maxPoints;
  Switch switchOnlineSubmission;
  Switch publishToStudents;
  TextView dueDate;
  DatePickerDialog datePickerDialog;
  ProgressDialog pDialog;
  /**
   * These request codes link the callbacks: REQUEST_FILE_CHOOSER is matched in onActivityResult
   * and MY_PERMISSIONS_REQUEST_READ_STORAGE in onRequestPermissionsResult.
   */
  private static final int REQUEST_FILE_CHOOSER = 5;
  private static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 6;
  Uri uri;
  public static final String COURSE_ID = "courseId";

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_add_assignments);
    getSupportActionBar().setTitle(getString(R.string.create_assignment));
    // Null when the caller passes no COURSE_ID extra.
    courseId = getIntent().getStringExtra(COURSE_ID);
    // Must run before the listeners below are attached, because they are set on the views it looks
    // up.
    bindViews();
    Calendar calendar = Calendar.getInstance();
    // The picker starts on today's date, with this activity as both its context and its date
    // listener.
    datePickerDialog =
        new DatePickerDialog(this, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH));
    // The minimum is one second before now, so today can still be chosen while earlier days are
    // blocked.
    datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
    dueDate.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        datePickerDialog.show();
      }
    });
    addMaterial.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        requestPermissions();
      }
    });
  }

  private void bindViews() {
    tvAssignmentName = (EditText) findViewById(R.id.tv_assignment_name);
    dueDate = (TextView) findViewById(R.id.due_date);
    maxPoints = (EditText) findViewById(R.id.max_points);
    switchOnlineSubmission = (Switch) findViewById(R.id.switch_online_submission);
    etAssignmentDetails = (EditText) findViewById(R.id.et_assignment_details);
    addMaterial = (CardView) findViewById(R.id.add_material);
    saveBtn = (TextView) findViewById(R.id.save_btn);
    publishToStudents = (Switch) findViewById(R.id.switch_publish);
  }

  /**
   * Writes day/month/year with no zero padding: day 3 with month index 8 shows as "3/9/" followed
   * by the year.
   */
  @Override public void onDateSet(DatePicker datePicker, int year, int month, int day) {
    // DatePicker months are zero-based
    dueDate.setText(day + "/" + (month + 1) + "/" + year);
    datePickerDialog.dismiss();
  }

  /**
   * There are three outcomes. If the permission is already granted, the chooser opens directly.
   * After an earlier denial, a non-cancelable explanation appears and its OK button asks again.
   * Otherwise the system prompt appears straight away. In the last two cases the chooser opens
   * only from onRequestPermissionsResult.
   */
  private void requestPermissions() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.READ_EXTERNAL_STORAGE)) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false)
            .setMessage(getString(R.string.read_storage_warning))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                ActivityCompat.requestPermissions(AddAssignmentsActivity.this, new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    }, MY_PERMISSIONS_REQUEST_READ_STORAGE);
              }
            })
            .show();
      } else {
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
            MY_PERMISSIONS_REQUEST_READ_STORAGE);
      }
    } else {
      openFileChooser();
    }
  }

  private void openFileChooser() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    startActivityForResult(Intent.createChooser(intent, "Select File"), REQUEST_FILE_CHOOSER);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_READ_STORAGE:
        // An empty grantResults array, which arrives when the request is interrupted, is treated
        // as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          openFileChooser();
        } else {
          Toast.makeText(this, "Cannot add any attachments, since you denied to access the storage",
              Toast.LENGTH_LONG).show();
        }
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      if (requestCode == REQUEST_FILE_CHOOSER) {
        try {
          // The uri with the location of the file
          uri = data.getData();
          // The stream is opened and closed only to confirm the Uri can be read; any exception is
          // logged and uri stays set.
          InputStream inputStream = getContentResolver().openInputStream(uri);
          if (inputStream != null) {
              inputStream.close();
              PathUtils.getPath(this, uri);
          }
        } catch (IOException e) {
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    // Runs for every result, including cancelled and unrelated ones.
    super.onActivityResult(requestCode, resultCode, data);
  }
}
