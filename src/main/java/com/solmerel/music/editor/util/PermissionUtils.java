package com.solmerel.music.editor.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

public class PermissionUtils {
    public interface PermissionCallback {
        void onGranted();
    }

    /**
     * Runs the callback when all-files access is held; otherwise opens the system page that grants
     * it, and the screen asks again when it resumes.
     */
    public static void requestPermission(Activity activity, PermissionCallback callback, String... permissions) {
        // Below Android 11 (API 30) the callback runs without any check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()) {
            callback.onGranted();
        } else {
            // The package URI opens this app's own page, not the general list.
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }
}
