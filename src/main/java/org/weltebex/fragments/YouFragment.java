package org.weltebex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.R;
import org.weltebex.models.UserInfo;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.Icon;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.view.RoundedImageView;

/**
 * A fragment that represents the "YOU" tab in the application
 * This fragment displays progress information if a student is signed in
 */
public class YouFragment extends Fragment {
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Initialize the inflater with the desired layout
        view = inflater.inflate(R.layout.fragment_you, container, false);

        UserInfo ui = UserInfo.getInstance(getActivity());
        // Calling equals on the literal keeps a null user type from throwing; any non-student
        // leaves the progress_fragment container untouched.
        if ("student".equals(ui.getUserType())) {
            // Create and display fragment only if user is a student
            ProgressFragment progressFragment = new ProgressFragment();
            progressFragment.setFragmentVisible(true);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // Replace whatever is in the progress_fragment view with this fragment
            transaction.replace(R.id.progress_fragment, progressFragment);
            transaction.commit();
        }

        // Also called from onResume, so the first display populates twice. The repeat on resume
        // shows edits made in the settings screens.
        populateView(view);
        return view;
    }

    @Override
    public void onResume() {
        // Uses the view saved in onCreateView, which must have run first.
        populateView(view);
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean show) {
        super.setUserVisibleHint(show);
        // Sends the YOU view only when the tab becomes visible and the fragment is attached.
        if (show && getActivity() != null) {
            GoogleAnalyticsHelper.sendView((WeltebexApplication) getActivity().getApplication(), "core_you_you");
        }
    }

    /**
     * Sets user information to field views within XML layout
     * @param v view to populate
     */
    private void populateView(View v) {
        UserInfo ui = UserInfo.getInstance(getActivity());

        // Get the user's profile image and apply it here
        RoundedImageView userImage = (RoundedImageView) v.findViewById(R.id.usr_image);
        // Same URL form as the settings tab, but loaded without checking for a null image id.
        String userImageUrl = getActivity().getString(R.string.API_ENDPOINT) + "resource/" + ui.getImageUrl() + "/thumb";
        ((WeltebexActivity) getActivity()).loadImage(userImageUrl, userImage, R.drawable.guest_profile_image);

        // Get the user's full name
        String DisplayName = ui.getFirstName() + ' ' + ui.getLastName();
        ((TextView) v.findViewById(R.id.usr_name)).setText(DisplayName);

        // Get the user's email
        ((TextView) v.findViewById(R.id.usr_email)).setText(ui.getEmail());

        Icon dots = (Icon) v.findViewById(R.id.vertical_dots);
        dots.setTypeface(IcomoonTypefaceHolder.getTypeface());

        // The listener is set again on every populate and replaces the previous one. The cast
        // requires this fragment to be a child of UserFragment; any other parent throws
        // ClassCastException on click.
        v.findViewById(R.id.user_badge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UserFragment) getParentFragment()).switchTabs();
            }
        });
    }
}
