/*
 * Feedback screen where the user types text and submits it to the backend, with a link to the
 * terms of use and a font icon as decoration. A submit first checks that the text is not blank,
 * then runs a background task that posts it. When the task returns, the screen shows either an
 * error message chosen by exception type, or a thank-you panel with the field cleared. The submit
 * button is disabled while a send runs, so it can't start a second one. Visibility hints send an
 * analytics screen view.
 */
package org.weltebex.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;
import org.weltebex.exception.NoInternetConnectionException;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.Icon;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.util.UIUtils;

public class HelpFragment extends Fragment {
    private static final String SCREEN_NAME = "feedback";
    EditText feedbackView;
    LinearLayout thank_you;
    View clear_focus;
    TextView submitButton;
    TextView termsOfUse;
    TextView errorMsg;
    private Context context;
    TextView message;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_you_help,
                container, false);
        feedbackView = (EditText) rootView.findViewById(R.id.feedback_text);
        thank_you = (LinearLayout) rootView.findViewById(R.id.thank_you);
		clear_focus = rootView.findViewById(R.id.clear_focus);
        submitButton = (TextView) rootView.findViewById(R.id.submit_button);
        termsOfUse = (TextView) rootView.findViewById(R.id.terms_of_use);
        errorMsg = (TextView) rootView.findViewById(R.id.feedback_error_msg);
        message = (TextView) rootView.findViewById(R.id.msg);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit(view);
            }
        });

        termsOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the terms page in whichever app handles a view intent for a web address.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.coursehub.example/policies/terms"));
                startActivity(i);
            }
        });

		Icon icon = (Icon) rootView.findViewById(R.id.bullhorn_icon);
		// The icon's text is a glyph from the icon font, so the typeface must be set for it to
		// show as a symbol.
		icon.setTypeface(IcomoonTypefaceHolder.getTypeface());
		icon.setText(R.string.ic_bullhorn);

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive while the fragment is detached, so the view is sent only when an
        // activity is present.
        if (isVisibleToUser && getActivity() != null) {
            GoogleAnalyticsHelper.sendView(((WeltebexApplication) getActivity().getApplication()), "core_you_help");
        }
    }

    public void submit(View view) {
        // The click event is sent on every press, including presses rejected below for blank text.
        GoogleAnalyticsHelper.sendClickEvent(((WeltebexApplication) getActivity().getApplication()), "feedback", "feedback_submit", "", 0);
        String feedback = feedbackView.getText().toString();
        UIUtils.hideSoftKeyboard(getActivity());
		// Hiding the keyboard and moving focus to a placeholder view takes the cursor out of the
		// text field.
		clear_focus.requestFocus();
        // Example: "   " trims to empty, so the error shows and nothing is sent. " hi " passes and
        // is sent untrimmed, since the task rereads the field.
        if (feedback != null && !feedback.trim().equals("")) {
            errorMsg.setVisibility(View.GONE);
            new SendFeedBack().execute();
        } else {
            errorMsg.setVisibility(View.VISIBLE);
        }
    }

    private class SendFeedBack extends AsyncTask<Void, Void, String> {
        /**
         * Set only by doInBackground. onPostExecute decides success by whether it is null, not by
         * the returned string.
         */
        private Exception exception;
        private String feedback;
        private Context context;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            submitButton.setEnabled(false);
            // The text and the application context are read on the UI thread before the background
            // step, which touches neither views nor the fragment, so leaving the screen doesn't stop it.
            feedback = feedbackView.getText().toString();
            context = getActivity().getApplicationContext();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                Map<String, String> postParams = new HashMap<String, String>();
                // The text goes in a single "body" field of a POST to the API endpoint with
                // "feedback" appended.
                postParams.put("body", feedback);
                String url = context.getResources().getText(R.string.API_ENDPOINT) + "feedback";
                return WeltebexServiceHandler.execute(context, url, WeltebexServiceHandler.POST, postParams);
            } catch (Exception ex) {
                exception = ex;
                // Failures are reported to analytics with the application context, which the cast
                // requires to be a WeltebexApplication.
                GoogleAnalyticsHelper.sendExceptionEvent(((WeltebexApplication) context), "feedback", ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The fragment may have detached while the feedback was sent.
            if (getActivity() == null) {
                return;
            }
            // The button is re-enabled on both paths, so the user can retry after an error or send
            // more feedback.
            if (exception != null) {
                if (exception instanceof NoInternetConnectionException){
                    errorMsg.setText(getResources().getString(R.string.no_network_error));
                }else{
                    errorMsg.setText(getString(R.string.feedback_techincal_error));
                }
                errorMsg.setVisibility(View.VISIBLE);
                submitButton.setEnabled(true);
            } else {
                submitButton.setEnabled(true);
                thank_you.setVisibility(View.VISIBLE);
                // Clearing the field after success means pressing submit again on the empty field
                // fails the blank check instead of resending.
                feedbackView.setText("", TextView.BufferType.EDITABLE);
            }
        }
    }

}
