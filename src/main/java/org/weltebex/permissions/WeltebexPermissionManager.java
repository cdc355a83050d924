/*
 * Wraps Android runtime permissions. Below API level 23, where permissions are granted at install
 * time, checks report granted and requests do nothing.
 */
package org.weltebex.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class WeltebexPermissionManager {

    public static boolean checkPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
        return !(permissionCheck != PackageManager.PERMISSION_GRANTED);
    }

    public static void requestPermission(Activity activity, View layout, String[] permissions, int code, int callbackCode) {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        // The first entry is read, so permissions must not be empty. The result arrives in the
        // activity's onRequestPermissionsResult with callbackCode.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
            activity.requestPermissions(permissions, callbackCode);
        } else {
            activity.requestPermissions(permissions, callbackCode);
        }
    }
}
