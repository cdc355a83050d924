/*
 * Shows the guest entry screen, where one link opens an informational dialog and the other swaps a
 * LoginFragment into the activity's fragment_container. The login swap copies the host activity's
 * intent extras into the new fragment's arguments and puts the transaction on the back stack, so
 * Back returns to this screen. On API 21 and above the logo is handed over as a shared element so
 * it animates into the login screen, and older devices get a plain fade.
 */
package org.weltebex.guest.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.R;
import org.weltebex.weltebex.RolesActivity;
import org.weltebex.util.GoogleAnalyticsHelper;

public class GuestLandingFragment extends Fragment {
	private static final String SCREEN_NAME = "guest_landing";

	/**
	 * Builds the login screen and replaces this fragment with it; the view argument is ignored,
	 * and getView() must already exist because the logo is read from it.
	 */
	public void goToLogin(View view) {
		LoginFragment loginFragment = new LoginFragment();
		Bundle extras = getActivity().getIntent().getExtras();
		loginFragment.setArguments(extras);
		// Both sides get their transitions before the commit, because the transaction only uses
		// transitions already set on the outgoing and incoming fragments.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Shared element transition of the logo into the login screen
			setSharedElementReturnTransition(
					TransitionInflater.from(getActivity()).inflateTransition(R.transition.change_image_transform));
			setExitTransition(
					TransitionInflater.from(getActivity()).inflateTransition(R.transition.change_image_transform));

			loginFragment.setSharedElementEnterTransition(
					TransitionInflater.from(getActivity()).inflateTransition(R.transition.change_image_transform));
			loginFragment.setEnterTransition(
					TransitionInflater.from(getActivity()).inflateTransition(R.transition.change_image_transform));

			// The second argument to addSharedElement is the transition name that the matching
			// view in the entering fragment must carry.
			ImageView logoV = (ImageView) getView().findViewById(R.id.logo);

			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, loginFragment)
					.addToBackStack("transaction").addSharedElement(logoV, "LogoTransition").commit();

		} else {
			// This is the path below API 21, where no shared element is used and the fragments
			// only fade.
			getActivity().getSupportFragmentManager().beginTransaction()
					.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
					.replace(R.id.fragment_container, loginFragment).addToBackStack("transaction").commit();

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.fragment_guest_landing, container, false);

		TextView newToWeltebexLink = (TextView) rootView.findViewById(R.id.new_to_weltebex_link);
		// This link opens a notice dialog and does not navigate anywhere.
		newToWeltebexLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openWeltebexClosingDialog();
			}
		});
		TextView logInLink = (TextView) rootView.findViewById(R.id.log_in_link);
		logInLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GuestLandingFragment.this.goToLogin(v);
			}
		});

		return rootView;
	}

	private void openWeltebexClosingDialog() {
		// The OK button only dismisses the dialog, so the user stays on this screen.
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity()).setTitle("Closing Weltebex 1.0")
				.setMessage(getActivity().getString(R.string.closing_weltebex))
				.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());

		b.show();
	}

	public void newToWeltebex(View view) {
		// Logs the click before leaving, and overridePendingTransition must run right after
		// startActivity to replace the default activity animation.
		GoogleAnalyticsHelper.sendClickEvent(((WeltebexApplication) getActivity().getApplication()), SCREEN_NAME,
				"new_to_weltebex_click", "", 0);

		Intent intent = new Intent(getActivity(), RolesActivity.class);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in__start, R.anim.slide_in__end);
	}

}
