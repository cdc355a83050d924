/*
 * Static helpers for Android UI work: dp-to-pixel conversion, scaling or fading ARGB colors,
 * tinting the status bar, hiding the keyboard, styling a search view with icon-font drawables,
 * storing a course list as JSON, formatting phone numbers and adding spans to text views. The
 * status bar helpers build on the color helpers. The three course-list methods share one key,
 * "CoursesList", in the default shared preferences, and they read and write it only through
 * getStringPreference and setStringPreference. addCourseToList expects a list already stored under
 * that key, since it loads and changes that list.
 */
package org.weltebex.util;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.weltebex.weltebex.R;
import org.weltebex.models.GetCourseListResponse;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.Icon;
import org.weltebex.ui.fonticon.IconDrawable;

public class UIUtils {

    public static int getPixels(int dipValue, Context mContext) {
        Resources r = mContext.getResources();
        // Adding 0.5 before the int cast rounds the pixel value instead of truncating it. At
        // density 1.5, 10 dp gives 15.0 + 0.5, which becomes 15, and 3 dp gives 4.5 + 0.5, which
        // becomes 5.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics()) + 0.5f);
    }

    public static int getScreenWidth(Activity context) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    /**
     * Multiplies each RGB channel by factor and keeps alpha as it is, so a factor below 1 darkens
     * and a factor above 1 lightens. Each channel is capped at 255, so a channel of 200 scaled by
     * 1.5 gives 300, which is stored as 255.
     */
    public static int manipulateColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a,
                Math.min(r, 255),
                Math.min(g, 255),
                Math.min(b, 255));
    }

    public static String addAlpha(String baseColor, double alpha) {
        // Converts alpha in the range 0..1 to a byte and writes it as hex. For example, 0.5 gives
        // round(127.5) = 128, which is "80", and 0.02 gives 5, which is padded to "05".
        String decHex = Long.toHexString(Math.round(alpha * 255));
        String alphaHexString = (decHex.length()==1?"0"+decHex:decHex);
        // Inserts the alpha byte right after '#', so "#ff0000" with alpha 0.5 becomes "#80ff0000".
        // String.replace acts on every '#' in baseColor.
        return baseColor.replace("#", "#" + alphaHexString);
    }

    /**
     * Scales only the alpha channel and leaves RGB unchanged; factor 0.5 on an opaque color gives
     * alpha round(127.5) = 128.
     */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
         int red = Color.red(color);
         int green = Color.green(color);
         int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    public static Bitmap getThumbnail(String path) {
        Bitmap src = BitmapFactory.decodeFile(path);
        // Center-crops and scales the fully decoded file to a fixed 100 x 100 bitmap.
        return ThumbnailUtils.extractThumbnail(src, 100, 100);
    }

    /**
     * The position parameter holds the color. On API 21 and higher, the color is first darkened to
     * 80% through manipulateColor when onlyStatusBarColor is true. makeTransparent only adds the
     * translucent-status flag and sets no color; otherwise that flag is cleared so the status bar
     * color can be set. Below API 21 nothing changes, and the method returns 1 in every case.
     */
    public static int setStatusBarColor(int position, Window window, boolean onlyStatusBarColor, boolean makeTransparent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            int color = position;
            if (onlyStatusBarColor) {
                color = UIUtils.manipulateColor(position, 0.8f);
            }
            if (makeTransparent) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(color);
            }
        }
        return 1;
    }

    public static int setStatusBarColor(int position, Window window, float alpha) {
        // Fades the color's alpha by the given factor, then applies it without darkening and
        // without translucency.
        UIUtils.setStatusBarColor(UIUtils.adjustAlpha(position, alpha), window, false, false);
        return 1;
    }


    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) return;
        // The window token comes from the focused view, so with no activity or no focused view the
        // method does nothing.
        if (activity.getCurrentFocus() == null) return;
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * view must contain search_weltebex_logo and id_search. context must be an Activity, because it
     * is cast to get the searchable info.
     */
    public static void customizeSearchView(View view, Context context) {
        final Icon searchWeltebexLogo = view.findViewById(R.id.search_weltebex_logo);
        searchWeltebexLogo.setText(R.string.ic_weltebex);
        searchWeltebexLogo.setTypeface(IcomoonTypefaceHolder.getTypeface());
        searchWeltebexLogo.setTextColor(Color.parseColor("#d591b6"));
        // Inflated from XML and given a color and text size here, but not attached to any view in
        // this method.
        IconDrawable byndlogo = IconDrawable.inflate(context, R.xml.ic_weltebex);
        byndlogo.setTextColor(Color.parseColor("#d591b6"));
        byndlogo.setTextSize(60);
        SearchView searchView = view.findViewById(R.id.id_search);
        View searchPlate = (View) searchView.findViewById(R.id.search_plate);
        ((View) searchPlate.getParent()).setBackgroundResource(R.drawable.search_rectangle);
        // show the logo only while the search field is unfocused and empty
        final EditText searchText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchWeltebexLogo.setVisibility(View.GONE);
                } else {
                    // Once focus leaves, the logo comes back only if the field is empty, so it
                    // never overlaps typed text.
                    if (StringUtil.isEmpty(searchText.getText().toString())) {
                        searchWeltebexLogo.setVisibility(View.VISIBLE);
                    } else {
                        searchWeltebexLogo.setVisibility(View.GONE);
                    }
                }
            }
        });
        //color of text
        searchText.setTextColor(Color.parseColor("#FFFFFF"));
        searchText.setHintTextColor(Color.parseColor("#d591b6"));
        IconDrawable closeButtonDrawable = IconDrawable.inflate(context, R.xml.ic_x);
        closeButtonDrawable.setTextColor(Color.parseColor("#d591b6"));
        ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeButton.setImageDrawable(closeButtonDrawable);
        ImageView magIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        IconDrawable searchIcon = IconDrawable.inflate(context, R.xml.ic_search);
        searchIcon.setTextColor(Color.parseColor("#d591b6"));
        magIcon.setImageDrawable(searchIcon);
        // The searchable configuration is looked up by the activity's component name and attached
        // to the SearchView.
        SearchManager searchManager =
                (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(((Activity) context).getComponentName()));
    }

    public static void saveCoursesList(Context context, List<GetCourseListResponse> courses) {
        // Serializes the whole list and overwrites any list already stored under the shared key.
        UIUtils.setStringPreference(context, "CoursesList", new Gson().toJson(courses));
    }

    public static void addCourseToList(Context context, GetCourseListResponse course, Integer position) {
        Gson gson = new Gson();
        List<GetCourseListResponse> courseList = gson.fromJson(getStringPreference(context, "CoursesList"),
                new TypeToken<List<GetCourseListResponse>>() {
                }.getType());
        // A null position appends the course. Otherwise List.set replaces the entry at that index
        // and throws IndexOutOfBoundsException for an index outside the stored list. Afterwards
        // the whole list is written back.
        if (position == null) {
            courseList.add(course);
        } else {
            courseList.set(position, course);
        }
        UIUtils.setStringPreference(context, "CoursesList", gson.toJson(courseList));
    }


    public static List<GetCourseListResponse> getCoursesList(Context context) {
        // When nothing is stored, the preference is null and Gson returns null for null JSON, so
        // callers can get null.
        return new Gson().fromJson(getStringPreference(context, "CoursesList"),
                new TypeToken<List<GetCourseListResponse>>() {
                }.getType());
    }

    /**
     * get string value from shared preferences
     */
    public static String getStringPreference(Context context, String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (null != pref) {
            return pref.getString(key, null);
        }
        return null;
    }

    /**
     * set string value
     */
    public static boolean setStringPreference(Context context, String key, String value) {
        boolean result = false;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // A null or empty key skips the write and returns false. commit() writes synchronously and
        // reports whether the write succeeded.
        if (null != pref && !TextUtils.isEmpty(key)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, value);
            result = editor.commit();
        }
        return result;
    }

    public static String formatIndianNumber(String s) {
        String Number = "";
        // Only removes dashes; null or empty input gives "".
        if (s != null && s.length() > 0) {
            Number = s.replace("-", "");
        }
        return Number;
    }

    /*
    return formatted US Phone number(3-3-4) if number not null
     */
    public static String formatUSNumber(String s) {
        String Number = "";
        String AreaCode = "";
        String Exchange = "";
        String Line = "";
        if (s != null && s.length() > 0) {
            // Dashes are removed first, so "555-123-4567" and "5551234567" are both formatted as
            // "555-123-4567". Shorter input is grouped as far as it goes: "55512" becomes "555-12"
            // and "55" stays "55". Every digit after the sixth goes into Line.
            Number = s.replace("-", "");

            if (Number.length() >= 3) {
                AreaCode = Number.substring(0, 3);
            } else if (Number.length() < 3) {
                AreaCode = Number.substring(0, Number.length());
            }

            if (Number.length() >= 6) {
                Exchange = Number.substring(3, 6);
                Line = Number.substring(6, Number.length());
            } else if (Number.length() > 3 && Number.length() < 6) {
                Exchange = Number.substring(3, Number.length());
            }

            StringBuffer PhoneNumber = new StringBuffer();
            if (AreaCode != null && AreaCode.length() > 0) {
                PhoneNumber.append(AreaCode);
                if (AreaCode.length() == 3)
                    PhoneNumber.append("-");
            }
            if (Exchange != null && Exchange.length() > 0) {
                PhoneNumber.append(Exchange);
                if (Exchange.length() == 3)
                    PhoneNumber.append("-");
            }
            if (Line != null && Line.length() > 0) {
                PhoneNumber.append(Line);
            }
            return PhoneNumber.toString();
        }
        return Number;
    }

    public static void setSpannableTextView(TextView view,String Text,int start,int end,ClickableSpan clickableSpan) {
        // The clickable range is [start, end). LinkMovementMethod is needed for the span to
        // receive taps, and the transparent highlight hides the press highlight.
        SpannableString str = new SpannableString(Text);
        str.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(str);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setHighlightColor(Color.TRANSPARENT);
    }

    public static void createHyperlinkTextView(TextView view, String text, int start, int end){
        // Unlike setSpannableTextView, this only colors the range blue and adds no ClickableSpan.
        SpannableString str = new SpannableString(text);
        str.setSpan(new ForegroundColorSpan(Color.BLUE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(str);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setHighlightColor(Color.TRANSPARENT);
    }

}
