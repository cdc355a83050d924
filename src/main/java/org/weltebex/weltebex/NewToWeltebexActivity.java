/*
 * Help screen for people new to Weltebex: two HTML paragraphs, each with one tappable black link,
 * plus two plain link views. setSpan renders a paragraph, finds its bracketed phrase, strips the
 * brackets and lays a ClickableSpan and a colour span over that phrase. The first paragraph's link
 * opens ConnectToCollegeActivity and the second opens GetWeltebexActivity. The other two views
 * open ConnectToCollegeActivity and the login screen.
 */
package org.weltebex.weltebex;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;

public class NewToWeltebexActivity extends WeltebexActivity {

    public static final String SCREEN_NAME = "new_to_weltebex";
    /**
     * The square brackets mark the link text for setSpan, which uses only the first "[" and the
     * first "]".
     */
    private static final String para1 = "<b>Is your college using Weltebex?</b>" +
            "<br/>If your college is using Weltebex, you should have received an email from Weltebex with your username and password. " +
            "Please check your email. If you have not received an email from Weltebex with your login information, [please let us know].";

    private static final String para2 = "<b>Want Weltebex at your college?</b>" +
            "<br/>We are always adding new colleges to Weltebex, and are happy to consider yours! " +
            "[Please let us know] more about your college.";

    private TextView msg1;
    private TextView msg2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_to_weltebex);

        msg1 = (TextView) findViewById(R.id.msg1);
        setSpan(msg1, para1, true);

        msg2 = (TextView) findViewById(R.id.msg2);
        setSpan(msg2, para2, false);

        TextView needLogin = (TextView) findViewById(R.id.connect_to_college_link);
        needLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                needLogin(v);
            }
        });

        TextView receivedEmail = (TextView) findViewById(R.id.received_email_link);
        receivedEmail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToLogin(v);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Send event
        GoogleAnalyticsHelper.sendView((WeltebexApplication) getApplication(), SCREEN_NAME);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void needLogin(View view) {

        startActivity(new Intent(this, ConnectToCollegeActivity.class));
    }

    public void goToLogin(View view) {
        WeltebexUtils.sendToLogin(this, false);
    }

    public void wantToGetWeltebex(View view) {
        startActivity(new Intent(this, GetWeltebexActivity.class));
    }

    private void setSpan(TextView v, String s, boolean isLoginLink) {

        // LinkMovementMethod is what passes taps to the ClickableSpan.
        v.setMovementMethod(LinkMovementMethod.getInstance());
        Spanned spanned = Html.fromHtml(s);

        // Positions are found in the rendered text, where tags such as <b> and <br/> take no
        // characters. For example, rendered "ab[cd]e" gives start 2 and end 5-1=4, which covers
        // "cd" in "abcde".
        int start = spanned.toString().indexOf("[");
        // the "]" index is shifted by one once the "[" is removed
        int end = spanned.toString().indexOf("]") - 1;

        s = s.replace("[", "");
        s = s.replace("]", "");

        Spanned output = Html.fromHtml(s);
        v.setText(output, TextView.BufferType.SPANNABLE);

        // The cast works because the text was set with BufferType.SPANNABLE.
        Spannable mySpannable = (Spannable) v.getText();
        ClickableSpan myClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The first paragraph opens ConnectToCollegeActivity; the second opens
                // GetWeltebexActivity.
                if (isLoginLink)
                    needLogin(widget);
                else
                    wantToGetWeltebex(widget);
            }
        };

        mySpannable.setSpan(myClickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The link is shown in black instead of the default link styling colour, and covers the
        // same range as the click span.
        mySpannable.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
