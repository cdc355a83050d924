package org.weltebex.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for one runtime permission and reports the answer to a callback. The Activity must forward
 * onRequestPermissionsResult to onRequestPermissionResult, which calls the callback stored under
 * the request code; a newer request with the same code replaces an unanswered one.
 */
public class PermissionUtil {

    public interface ReqPermissionCallback {
        void onResult(boolean isGranted);
    }

    private static class PendingRequest {
        final ReqPermissionCallback callback;
        final String deniedMessage;

        PendingRequest(ReqPermissionCallback callback, String deniedMessage) {
            this.callback = callback;
            this.deniedMessage = deniedMessage;
        }
    }

    private static final SparseArray<PendingRequest> sPending = new SparseArray<>();

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Calls back true at once when the permission is held. Otherwise asks the system; if the user
     * refused before and rationale is not empty, the rationale is shown first and declining it
     * calls back false. deniedMessage, when not empty, is toasted on a refusal.
     */
    public static void checkPermission(final Activity activity, final String permission, final int requestCode,
                                       String rationale, String deniedMessage, final ReqPermissionCallback callback) {
        if (hasPermission(activity, permission)) {
            callback.onResult(true);
            return;
        }
        sPending.put(requestCode, new PendingRequest(callback, deniedMessage));
        if (rationale != null && !rationale.isEmpty()
                && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            new AlertDialog.Builder(activity)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deliver(activity, requestCode, false);
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /**
     * Granted means every requested permission was granted; an empty result (a cancelled
     * request) counts as refused. Codes with no stored callback are ignored.
     */
    public static void onRequestPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        deliver(activity, requestCode, granted);
    }

    private static void deliver(Activity activity, int requestCode, boolean granted) {
        PendingRequest request = sPending.get(requestCode);
        if (request == null) {
            return;
        }
        sPending.remove(requestCode);
        if (!granted && activity != null && request.deniedMessage != null && !request.deniedMessage.isEmpty()) {
            Toast.makeText(activity, request.deniedMessage, Toast.LENGTH_LONG).show();
        }
        request.callback.onResult(granted);
    }
}
