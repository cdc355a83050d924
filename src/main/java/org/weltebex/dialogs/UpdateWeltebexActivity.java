/*
 * Tells the user that an upgrade is available, using either a message passed in the intent or a
 * default text, and logs the screen view. submit logs the click, opens the store listing for the
 * app package and closes the dialog.
 */
package org.weltebex.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.R;
import org.weltebex.util.GoogleAnalyticsHelper;

/**
 * This Dialog Activity tells the user that a new version of the application
 * is available and sends them to the market page to upgrade.
 * 
 */
public class UpdateWeltebexActivity extends Activity {

	public final static String SCREEN_NAME = "update_weltebex_dialog";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        GoogleAnalyticsHelper.sendView((WeltebexApplication)getApplication(), SCREEN_NAME);
        
        setContentView(R.layout.dialog_update_app);
        
        TextView upgradeMessage = (TextView) findViewById(R.id.upgrade_message);
        
        // A supplied message is rendered as HTML, so it can carry simple markup; without it, the
        // plain default text is shown.
        if(getIntent().hasExtra("upgrade_message")) {
			upgradeMessage.setText(Html.fromHtml(getIntent().getStringExtra("upgrade_message")));
		} else {
			upgradeMessage.setText("A new version of Weltebex is available. Upgrading is quick and easy!");        	
		}
	}
	
	public void submit(View view) {
		GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication)getApplication(), SCREEN_NAME, "update_click", "", 0);
		// The market scheme URI asks the store app to open the details page for this package id.
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.weltebex.weltebex"));
		startActivity(market);
		// The dialog is closed so that it does not come back when the user returns from the store.
		finish();
	}
}
