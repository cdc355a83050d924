package org.weltebex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.FileUriExposedException;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.weltebex.adapter.CommentArrayAdapter;
import org.weltebex.adapter.MaterialListAdapter;
import org.weltebex.guest.GuestActivity;
import org.weltebex.models.Comment;
import org.weltebex.models.Feed;
import org.weltebex.models.Material;
import org.weltebex.models.UserInfo;
import org.weltebex.services.FireBaseRegistrationHelper;
import org.weltebex.services.PostComment;
import org.weltebex.weltebex.CourseworkDetailActivity;
import org.weltebex.weltebex.R;
import org.weltebex.weltebex.WeltebexActivity;

/**
 * Static helpers shared by the screens: session, validation, dates, bitmaps and materials.
 */
public class WeltebexUtils {

    /** The one stored date form: UTC, fixed width, so stored dates sort and compare as text. */
    private static final String RFC3339_UTC = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Clears the session and the saved course list, then opens the guest landing as a new task.
     * Any context will do; an Activity is finished.
     */
    public static void sendToLogin(Context context) {
        sendToLogin(context, true);
    }

    /**
     * @param resetUser false when a signed-out user only asks for the login screen
     */
    public static void sendToLogin(Context context, boolean resetUser) {
        if (resetUser) {
            UserInfo.getInstance(context).reset(context);
            UIUtils.saveCoursesList(context, null);
        }
        Intent intent = new Intent(context, GuestActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * Signs the user out on the server's word (a push message): the push token is withdrawn and
     * the user is sent to the guest landing.
     */
    public static void logoutUser(Context context) {
        UserInfo user = UserInfo.getInstance(context);
        if (user.getApiKey() != null && user.getFirebaseToken() != null) {
            FireBaseRegistrationHelper.removeFirebaseTokenFromServer(context, user.getFirebaseToken(), user.getApiKey());
        }
        sendToLogin(context);
    }

    /** @return null for null, else the date in UTC as yyyy-MM-ddTHH:mm:ssZ */
    public static String getDateInRFC3339Format(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(RFC3339_UTC, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static String getPresentDateRFC3339() {
        return getDateInRFC3339Format(new Date());
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean validateEmail(String email) {
        return isValidEmail(email);
    }

    /** At least 8 characters with at least one number. */
    public static boolean validatePassword(String password) {
        return password != null && password.length() >= 8 && password.matches(".*\\d.*");
    }

    /** At least one upper case letter, one lower case letter, one digit and one special character. */
    public static boolean isValidPassword(String password) {
        return password != null && password.matches(".*[A-Z].*") && password.matches(".*[a-z].*")
                && password.matches(".*\\d.*") && password.matches(".*[^A-Za-z0-9].*");
    }

    public static boolean validatePhone(String phone) {
        return phone != null && phone.matches("\\+?\\d{7,15}");
    }

    public static boolean isValidUrl(String url) {
        return url != null && Patterns.WEB_URL.matcher(url).matches();
    }

    /** Joins the items with commas, the form the server splits. */
    public static String convertListToString(List<String> list) {
        StringBuilder joined = new StringBuilder();
        for (String item : list) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(item);
        }
        return joined.toString();
    }

    public static CharSequence parseHtmlStringTemplate(Context context, int stringRes, String arg) {
        return Html.fromHtml(context.getString(stringRes, arg));
    }

    /** A new bitmap whose shorter side is edge pixels, or null for null. */
    public static Bitmap getScaledBitmap(Bitmap bitmap, int edge) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = (float) edge / Math.min(width, height);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /** Decodes the file sampled down by powers of two until its sides are near requiredSize. */
    public static Bitmap decodeFile(File file, int requiredSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        int sample = 1;
        while (bounds.outWidth / sample / 2 >= requiredSize && bounds.outHeight / sample / 2 >= requiredSize) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /** The file's address on the server, with the session in the query: the downloader sends no other. */
    public static String getMaterialUrl(Context context, Material material) {
        UserInfo user = UserInfo.getInstance(context);
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            String id = Base64.encodeToString(material.getId().getBytes("UTF-8"), Base64.NO_WRAP);
            return context.getString(R.string.API_ENDPOINT) + "resource/" + URLEncoder.encode(id, "UTF-8")
                    + "?apiKey=" + user.getApiKey() + "&deviceId=" + deviceId;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getThumbnailLocation(String downloadLocation) {
        return downloadLocation + ".thumb";
    }

    public static int getResourceForMaterialIcon(String fileType) {
        if (fileType == null) {
            return R.drawable.material_doc;
        }
        String type = fileType.toLowerCase(Locale.US);
        if (type.startsWith("image")) {
            return R.drawable.material_image;
        } else if (type.contains("url") || type.contains("html")) {
            return R.drawable.material_hyperlink;
        } else if (type.contains("syllabus")) {
            return R.drawable.material_syllabus;
        }
        return R.drawable.material_doc;
    }

    /**
     * Opens a downloaded file (not an image) with a viewer app, else the material's detail screen.
     * The stored download uri is a bare path, so the file is addressed by its location.
     */
    public static void openMaterial(Activity activity, Material material) {
        String type = material.getDownloadContentType();
        if (material.getDownloadLocation() != null && (type == null || !type.startsWith("image"))) {
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(Uri.fromFile(new File(material.getDownloadLocation())), type);
            view.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            if (!activity.getPackageManager().queryIntentActivities(view, 0).isEmpty()) {
                try {
                    activity.startActivity(Intent.createChooser(view, "Open Material"));
                    return;
                } catch (ActivityNotFoundException | FileUriExposedException e) {
                    // no viewer, or the file cannot be handed to one: the detail screen below shows it
                }
            }
        }
        startMaterialDetailActivity(activity, material, CourseworkDetailActivity.MATERIAL_TYPE);
    }

    public static void startMaterialDetailActivity(Context context, Material material, String type) {
        startMaterialDetailActivity(context, material, type, 0);
    }

    public static void startMaterialDetailActivity(Context context, Material material, String type, int actionBarColor) {
        Intent intent = new Intent(context, CourseworkDetailActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("id", material.getId());
        intent.putExtra("materialType", material.getMaterialType());
        intent.putExtra("title", material.getTitle());
        intent.putExtra("body", material.getBody());
        intent.putExtra("courseId", material.getCourseId());
        intent.putExtra("relatedType", material.getRelatedType());
        intent.putExtra("relatedId", material.getRelatedId());
        intent.putExtra("fileType", material.getFileType());
        intent.putExtra("actionBarColor", actionBarColor);
        context.startActivity(intent);
    }

    /** The feed's comment rows, then a row to write a new one (PostComment). */
    public static void populateComments(ViewGroup container, final Context context, ArrayList<Comment> comments,
                                        final Feed feed, boolean renderImages) {
        container.removeAllViews();
        if (comments != null) {
            CommentArrayAdapter adapter = new CommentArrayAdapter(context, (WeltebexActivity) context, comments,
                    renderImages, feed, container);
            for (int i = 0; i < comments.size(); i++) {
                container.addView(adapter.getView(i, container));
            }
        }
        View input = LayoutInflater.from(context).inflate(R.layout.layout_comment_input, container, false);
        final EditText text = (EditText) input.findViewById(R.id.comment_input);
        final Button post = (Button) input.findViewById(R.id.comment_post_button);
        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PostComment((WeltebexActivity) context, post, feed, text.getText().toString()).execute();
            }
        });
        container.addView(input);
    }

    /** A row per material, as in the materials lists; tapping a row opens its material. */
    public static void populateMaterialPreview(final Activity activity, ArrayList<Material> materials, LinearLayout container,
                                               int courseId) {
        container.removeAllViews();
        if (materials == null) {
            return;
        }
        MaterialListAdapter adapter = new MaterialListAdapter(activity, materials, courseId);
        for (int i = 0; i < materials.size(); i++) {
            View row = adapter.getView(i, null, container);
            final Material material = materials.get(i);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMaterial(activity, material);
                }
            });
            container.addView(row);
        }
    }

    /** Tells once that course materials can be found in the library. */
    public static void showMaterialsInLibraryDialog(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("WeltebexPreferences", Context.MODE_PRIVATE);
        if (prefs.getBoolean("materialsInLibraryShown", false)) {
            return;
        }
        prefs.edit().putBoolean("materialsInLibraryShown", true).apply();
        new AlertDialog.Builder(activity)
                .setMessage(R.string.materials_in_library)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static String getFileSize(int bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    public static long getAvailableInternalMemory() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBytes();
    }

    public static long getAvailableExternalMemory() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes();
    }

    /** e.g. "17 Dec 2026, 3:05 PM" */
    public static String formatDateObj(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("d MMM yyyy, h:mm a", Locale.US).format(date);
    }

    /** e.g. "Thu, 17 Dec at 3:05 PM" */
    public static String formatDisplayDate(Date date) {
        return new SimpleDateFormat("EEE, d MMM 'at' h:mm a", Locale.US).format(date);
    }

    /** The creation time held in a version 1 UUID: 100 ns steps since 15 October 1582. */
    public static Date getTimeFromUUID(String uuid) {
        long timestamp = java.util.UUID.fromString(uuid).timestamp();
        return new Date((timestamp - 0x01B21DD213814000L) / 10000);
    }
}
