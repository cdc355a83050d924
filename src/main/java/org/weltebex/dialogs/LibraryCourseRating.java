/*
 * Collects a star rating and an optional review for one enrollment and hands them to
 * LibraryUpdateService as a description of a POST request instead of sending them itself. onCreate
 * binds the views and reads the enrollment id from the launching intent. submit checks that a
 * rating was given, packs index-aligned name and value lists into a Bundle, starts the service and
 * closes the dialog. The rating listener hides the error left by a zero-rating submit as soon as
 * the rating changes.
 */
package org.weltebex.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

import org.weltebex.weltebex.R;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.services.library.LibraryUpdateService;

/**
 * This Dialog Activity allows the user to rate a library course.
 */
public class LibraryCourseRating extends Activity {
	
    // Unique action for rating library enrollment
	public static final String RATE_ENROLLMENT = "RATE_ENROLLMENT";
	
	RatingBar ratingBar;
	EditText reviewText;
	int enrollmentId;
	TextView errorMsg;
	SeekBar npsSeekbar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.dialog_library_course_rating);
	    
	    ratingBar = (RatingBar)findViewById(R.id.library_course_ratingbar);
	    reviewText = (EditText)findViewById(R.id.review_text);
	    // Falls back to 0 when the extra is absent, which would build the path
	    // "/content/enrolls/0/rate".
	    enrollmentId = getIntent().getIntExtra("enrollmentId", 0);
	    
	    npsSeekbar = (SeekBar)findViewById(R.id.nps_seekbar);
	    errorMsg = (TextView)findViewById(R.id.rating_error_msg);
	    
	    ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				errorMsg.setVisibility(View.GONE);
			}
		});
	}
	
    @Override 
    public void onResume() {
        super.onResume();
    }
    
    public void close(View view) {
        finish();
    }
    
    public void submit(View view) {
    	// A rating of 0 counts as no rating, so the error is shown and nothing is sent.
    	if (ratingBar.getRating() == 0) {
    		errorMsg.setVisibility(View.VISIBLE);
    		return;
    	} else {
    		errorMsg.setVisibility(View.GONE);
    	}
    	
    	Intent intent = new Intent(this, LibraryUpdateService.class);
        intent.putExtra("uri", "/content/enrolls/" + enrollmentId + "/rate");
        intent.putExtra("method", WeltebexServiceHandler.POST);
        intent.putExtra("intentName", RATE_ENROLLMENT);
        
        Bundle params = new Bundle();
        // Names and values are matched by position, so both arrays must keep the same order and
        // length.
        String[] newNames = {"rating", "comment", "nps"};
		// The float rating is truncated, for example 3.5 becomes "3". The nps value is always sent
		// as "0".
		String[] newValues = {String.valueOf(new Float(ratingBar.getRating()).intValue()), reviewText.getText().toString(), "0"};
		
        params.putStringArrayList("names", new ArrayList<String>(Arrays.asList(newNames)));
        params.putStringArrayList("values", new ArrayList<String>(Arrays.asList(newValues)));
        intent.putExtra("params", params);
        
        startService(intent);
        // The toast appears as soon as the service is started, before any request result is known.
        Toast.makeText(this, "Thank You! Your review has been saved.", Toast.LENGTH_LONG).show();
    	finish();
    }
}
