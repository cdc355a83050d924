/*
 * Shows a post-login message screen whose layout and next step depend on the factory that built
 * it. newInstance("existing") selects the existing-user layout and clears justLoggedIn, any other
 * kind keeps the new-user defaults, and introduceLibrary selects the library layout. Before
 * inflating, it sends the user to login if UserInfo holds no API key. The Next link either starts
 * account setup or clears the task and opens HomeActivity, and sendToIntroduceLibrary swaps in the
 * library variant with the same justLoggedIn flag and back-stack animations.
 */
package org.weltebex.guest.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexFragmentActivity;
import org.weltebex.weltebex.HomeActivity;
import org.weltebex.weltebex.R;
import org.weltebex.weltebex.SetUpAccountForStudent;
import org.weltebex.weltebex.SetUpAccountForTeacher;
import org.weltebex.models.UserInfo;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.util.UIUtils;

public class NewAppUpdatesFragment extends Fragment {
	private static final String SCREEN_NAME = "post_login_welcome_message";
	private int layoutXml = R.layout.fragment_new_app_updates_new_user;
	private String continueTo = "sendToFeed";
	/**
	 * Decides whether HomeActivity receives the "login" extra in sendToFeed.
	 */
	private boolean justLoggedIn = true;

	public static NewAppUpdatesFragment newInstance(String kind) {
		NewAppUpdatesFragment newAppUpdatesFragment = new NewAppUpdatesFragment();

		if ("existing".equals(kind)) {
			newAppUpdatesFragment.layoutXml = R.layout.fragment_new_app_updates_existing_user;
			newAppUpdatesFragment.continueTo = "sendToIntroduceLibrary";
			newAppUpdatesFragment.justLoggedIn = false;
		}

		return newAppUpdatesFragment;
	}
	
	public static NewAppUpdatesFragment introduceLibrary(boolean justLoggedIn) {
		NewAppUpdatesFragment newAppUpdatesFragment = new NewAppUpdatesFragment();

		newAppUpdatesFragment.layoutXml = R.layout.fragment_new_app_updates_introducing_library;
		newAppUpdatesFragment.continueTo = "sendToFeed";
		newAppUpdatesFragment.justLoggedIn = justLoggedIn;

		return newAppUpdatesFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		UserInfo userInfo = UserInfo.getInstance(getActivity().getApplicationContext());
		// Returning null leaves the fragment without a view after login has been started.
		if (userInfo.getApiKey() == null) {
			WeltebexUtils.sendToLogin(getActivity());
			return null;
		}
		
		View rootView;
		rootView = inflater.inflate(layoutXml, container, false);

		GoogleAnalyticsHelper.sendView((WeltebexApplication)getActivity().getApplication(), SCREEN_NAME);
		
		TextView welcome = (TextView) rootView.findViewById(R.id.post_login_welcome);
		// Only some layouts contain the welcome text and logo, so both are null-checked; next is
		// not checked, so every layout used here needs R.id.next.
		if (welcome != null) {
			String html = userInfo.getInstitutionName();
			// The institution name is placed into the HTML template from
			// post_login_welcome_paragraph.
			welcome.setText(WeltebexUtils.parseHtmlStringTemplate(getActivity(), R.string.post_login_welcome_paragraph, html));
		}

		ImageView logoV = (ImageView) rootView.findViewById(R.id.logo);
		// The cast requires the host activity to be a WeltebexFragmentActivity, and the 300 value
		// is converted to pixels for the current screen before loading.
		if (logoV != null) {
			((WeltebexFragmentActivity)getActivity()).loadImage(userInfo.getInstitutionImageUrl(), logoV, R.drawable.weltebex_logo, true, UIUtils.getPixels(300, getActivity()), null); 
		}
		
		TextView next = (TextView) rootView.findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A user with isSignUp false and isPremium false goes to account setup; if either
				// flag is true, the user goes to the feed.
				if (!userInfo.isSignUp() && !userInfo.isPremium()) {
					setUpAccount(userInfo);
				} else {
					sendToFeed();
				}
			}
		});

		return rootView;
	}

	public void sendToFeed() {
		Intent intent = new Intent(getActivity(), HomeActivity.class);
		// Clearing the task removes the login and message screens from the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		if (justLoggedIn) {
			intent.putExtra("login", true);
		}
		
		// Added on every call, whether or not the user has just logged in.
		intent.putExtra("newUpdateSplashScreenShown", true);
		startActivity(intent);
	}

	private void setUpAccount(UserInfo userInfo) {
		Intent intent;
		// Only an exact "teacher" gets the teacher setup; any other value, including null, gets
		// the student setup.
		if ("teacher".equals(userInfo.getUserType())) {
			intent = new Intent(getActivity(), SetUpAccountForTeacher.class);
		} else {
			intent = new Intent(getActivity(), SetUpAccountForStudent.class);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		intent.putExtra("setup", true);
		startActivity(intent);
	}
	
	public void sendToIntroduceLibrary() {
		// Passing justLoggedIn on means HomeActivity still gets the "login" extra after the
		// library screen.
		NewAppUpdatesFragment messageFragment = introduceLibrary(justLoggedIn);
		Bundle extras = getActivity().getIntent().getExtras();
		messageFragment.setArguments(extras);
		getActivity().getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(
						R.anim.vertical_scroll__bottom_to_in_view, R.anim.vertical_scroll__up_and_out,
						R.anim.vertical_scroll__up_and_out__reverse,
						R.anim.vertical_scroll__bottom_to_in_view__reverse)
				.replace(R.id.fragment_container, messageFragment).addToBackStack("transaction").commit();
	}
	
}
