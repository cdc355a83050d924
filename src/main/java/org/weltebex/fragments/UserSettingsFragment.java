package org.weltebex.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;
import org.weltebex.dialogs.ChangeEmailActivity;
import org.weltebex.dialogs.ChangePasswordActivity;
import org.weltebex.dialogs.ChangePhoneActivity;
import org.weltebex.dialogs.ChangeProfileImageActivity;
import org.weltebex.dialogs.SendFeedbackActivity;
import org.weltebex.models.UserInfo;
import org.weltebex.permissions.WeltebexPermissionManager;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.Icon;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.util.UIUtils;
import org.weltebex.view.RoundedImageView;

/**
 * Displays the settings tab within the main user fragment. Displays information such as the user's name, email, phone, password, etc., and allows the user to edit this data.
 */
public class UserSettingsFragment extends Fragment {

    TextView email;
    TextView phone;
    TextView userName;
    RoundedImageView profileImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Initialize the inflater with the desired layout
        View view = inflater.inflate(R.layout.fragment_user_settings, container, false);

        // No result intent at creation, so the photo comes from the stored image URL, if there is
        // one.
        populateView(view, (WeltebexActivity) getActivity(), null);

        view.findViewById(R.id.change_photo_clickable).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                changePhoto(view);
            }
        });

        view.findViewById(R.id.email_clickable).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                changeEmail(view);
            }
        });

        view.findViewById(R.id.phone_clickable).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                changePhone(view);
            }
        });

        view.findViewById(R.id.password_clickable).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                changePassword(view);
            }
        });

        view.findViewById(R.id.signout_clickable).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                logout(view);
            }
        });

        view.findViewById(R.id.send_feedback_clickable).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendFeedback(view);
            }
        });

        return view;
    }


    /**
     * The pager calls this when the tab becomes visible or hidden. A view is sent only when shown
     * and attached, since getActivity() is null before attach.
     */
    @Override
    public void setUserVisibleHint(boolean show) {
        super.setUserVisibleHint(show);
        if (show && getActivity() != null) {
            GoogleAnalyticsHelper.sendView((WeltebexApplication) getActivity().getApplication(), "core_you_settings");
        }
    }

    //  Called when returning from another activity, to update view with changes
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Email, phone and photo changes all use request code 1, so any RESULT_OK redraws the
        // whole view. The intent may carry a "profile_image" bitmap.
        if (resultCode == getActivity().RESULT_OK) {
            populateView(getView(), (WeltebexActivity) getActivity(), data);
        }
    }

    /**
     * Logs out the current user and returns to the login screen.
     * @param view the current view
     */
    public void logout(View view) {
        GoogleAnalyticsHelper.sendEvent((WeltebexApplication) getActivity().getApplication(), "core_you_settings", "logout");
        // Clear the saved courses list
        UIUtils.saveCoursesList(getActivity(), null);
        WeltebexUtils.sendToLogin(getActivity());
    }

    /**
     * PopUp option window for uploading or deleting the user photo.
     * @param view the current view
     */
    public void changePhoto(View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view.findViewById(R.id.user_img));
        popup.inflate(R.menu.menu_profile_picture_options);
        // define a listener to the popup menu
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The image screen opens only when both CAMERA and WRITE_EXTERNAL_STORAGE are
                // granted. Otherwise this fragment is registered with the activity before the
                // request, which also asks for READ_EXTERNAL_STORAGE.
                if (item.getItemId() == R.id.item_upload) {
                    // Upload a photo
                    if (WeltebexPermissionManager.checkPermission(getActivity(),
                            Manifest.permission.CAMERA)
                            && WeltebexPermissionManager.checkPermission(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Intent imageIntent = new Intent(getActivity(), ChangeProfileImageActivity.class);
                        startActivityForResult(imageIntent, 1);
                    } else {
                        ((WeltebexActivity) getActivity()).setUserSettingsFragment(UserSettingsFragment.this);

                        WeltebexPermissionManager.requestPermission(getActivity(), getView(),
                                new String[]{
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                },
                                R.string.camera_rationale,
                                WeltebexActivity.REQUEST_CAMERA);
                    }
                } else if (item.getItemId() == R.id.item_delete) {
                    // Delete the photo
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Delete Profile Picture")
                            .setMessage("Are you sure you want to delete your profile picture?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // continue with delete
                                    new DeleteImage().execute();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .show();
                }

                // Returning false reports the item as not consumed; each branch has already acted
                // by this point.
                return false;
            }
        });
        popup.show();
    }

    /**
     * Launches and activity for user to deliver new email they wish to change to
     * @param view the current view
     */
    public void changeEmail(View view) {
        Intent intent = new Intent(getActivity(), ChangeEmailActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Launches and activity for user to deliver new password they wish to change to
     * @param view the current view
     */
    public void changePassword(View view) {
        Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
        // Started without a result, so a password change never triggers onActivityResult or a
        // redraw.
        startActivity(intent);
    }

    /**
     *Launches and activity for user to deliver new phone number they wish to change to
     * @param view the current view
     */
    public void changePhone(View view) {
        Intent intent = new Intent(getActivity(), ChangePhoneActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Launchs an activity for user to deliver feedback to Weltebex team
     * @param view the current view
     */
    public void sendFeedback(View view) {
        Intent intent = new Intent(getActivity(), SendFeedbackActivity.class);
        startActivity(intent);
    }

    /**
     * Places data about user into view
     * @param view current view
     * @param activity current activity (WeltebexActivity)
     * @param data intent containing data about user
     */
    private void populateView(View view, WeltebexActivity activity, Intent data) {
        UserInfo ui = UserInfo.getInstance(getActivity());

        // Get the user's profile image and apply it here
        profileImage = (RoundedImageView) view.findViewById(R.id.user_img);
        // A bitmap returned by the image screen takes precedence over the stored URL. If there is
        // neither, the image view keeps whatever it last showed.
        if (data != null && data.hasExtra("profile_image")) {
            Bitmap profileBitmap = (Bitmap) data.getExtras().get("profile_image");
            profileImage.setImageBitmap(profileBitmap);
        } else if (ui.getImageUrl() != null) {
            // Built as endpoint + "resource/" + id + "/thumb", e.g. id "abc" gives
            // "<endpoint>resource/abc/thumb". DeleteImage rebuilds this exact string to clear the
            // cache, so both must stay identical.
            String userImageUrl = activity.getString(R.string.API_ENDPOINT) + "resource/" + ui.getImageUrl() + "/thumb";
            activity.loadImage(userImageUrl, profileImage, R.drawable.guest_profile_image);
        }

        // Get the user's full name
        userName = (TextView) view.findViewById(R.id.usr_name);
        String DisplayName = ui.getFirstName() + ' ' + ui.getLastName();
        userName.setText(DisplayName);

        // Get the user's email
        email = (TextView) view.findViewById(R.id.usr_email);
        // Html.fromHtml interprets markup and entities, so "a&amp;b" shows as "a&b".
        email.setText(Html.fromHtml(ui.getEmail()));

        // Get the user's phone number
        phone = (TextView) view.findViewById(R.id.usr_phone);
        phone.setText(Html.fromHtml(ui.getPhoneNumber()));

        Icon emailIcon = (Icon) view.findViewById(R.id.email_icon);
        Icon phoneIcon = (Icon) view.findViewById(R.id.phone_icon);
        Icon passwordIcon = (Icon) view.findViewById(R.id.password_icon);

        emailIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());
        phoneIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());
        passwordIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());

        emailIcon.setText(R.string.ic_email);
        passwordIcon.setText(R.string.ic_lock);
        phoneIcon.setText(R.string.ic_phone);

        //Put the version name in the version field
        ((TextView) view.findViewById(R.id.app_version)).setText(getString(R.string.app_version, "2.2.3"));
    }

    /**
     * Async class to delete a user's profile picture.
     * User is notified if the photo was successfully deleted or something went wrong.
     */
    private class DeleteImage extends AsyncTask<Void, Void, String> {

        ProgressDialog progressDialog;
        private Exception exception;
        private Context context;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            context = getActivity().getApplicationContext();
            this.progressDialog = new ProgressDialog(getActivity());
            this.progressDialog.setMessage("Deleting Picture");
            this.progressDialog.show();
        }

        protected String doInBackground(Void... urls) {
            try {
                HashMap<String, String> params = new HashMap<>();
                // Make a request to the url
                String url = context.getResources().getText(R.string.API_ENDPOINT) + "profile_image";
                // Any exception is reported to analytics and recorded. A null response without an
                // exception still counts as success below.
                return WeltebexServiceHandler.execute(context, url, WeltebexServiceHandler.DELETE, params);

            } catch (Exception ex) {
                GoogleAnalyticsHelper.sendExceptionEvent((WeltebexApplication) context, "core_you_settings", ex);
                this.exception = ex;
                return null;
            }
        }

        /**
         * Success is decided only by whether an exception was recorded.
         */
        protected void onPostExecute(String data) {
            // The screen may have been left while the picture was deleted.
            if (getActivity() == null) {
                return;
            }
            // Check for errors
            if (this.exception != null) {
                Toast.makeText(getActivity(), "There was an error deleting the picture. Please try again.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), "Profile Picture Deleted!", Toast.LENGTH_LONG).show();
                ((WeltebexActivity) getActivity()).clearImageFromCache(getString(R.string.API_ENDPOINT) + "resource/" + UserInfo.getInstance(getActivity()).getImageUrl() + "/thumb");

                // Runs after the thumbnail is removed from the cache, so a reload cannot show the
                // deleted picture from cache.
                populateView(getView(), (WeltebexActivity) getActivity(), null);
            }

            // Hidden on both paths, so the dialog never outlives the request.
            this.progressDialog.dismiss();
        }
    }
}
