/*
 * requestPermission asks the system for a single permission under a caller-chosen request id.
 * isPermissionGranted later reads the parallel arrays that come back in
 * onRequestPermissionsResult.
 */
package com.velvalin.eapgooglemaps;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Asks for runtime permissions and reads the answers that come back in onRequestPermissionsResult.
 */
public abstract class PermissionUtils {

    public static void requestPermission(AppCompatActivity activity, int requestId,
                                         String permission, boolean finishActivity) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
    }

    public static boolean isPermissionGranted(String[] grantPermissions, int[] grantResults,
                                              String permission) {
        // The first entry that names the permission decides the result. A permission that is not
        // listed gives false, and so do the empty arrays Android hands back when a request is
        // interrupted.
        for (int i = 0; i < grantPermissions.length; i++) {
            if (permission.equals(grantPermissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }
}
