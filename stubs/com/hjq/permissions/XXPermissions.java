// Stand-in for the XXPermissions library (com.hjq.permissions), which no reachable registry serves.
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.List;

/**
 * Asks Android for one permission through the activity's result registry and hands the answer on.
 */
public class XXPermissions {

    private final Context context;
    private String permission;

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String permission) {
        // Each call replaces the stored permission in this stub; XXPermissions itself adds each
        // one to a list.
        this.permission = permission;
        return this;
    }

    public void request(OnPermissionCallback callback) {
        List<String> permissions = Collections.singletonList(permission);
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted(permissions, true);
            return;
        }
        ComponentActivity activity = (ComponentActivity) context;
        @SuppressWarnings("unchecked")
        ActivityResultLauncher<String>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = activity.getActivityResultRegistry().register("XXPermissions:" + permission,
                new ActivityResultContracts.RequestPermission(), granted -> {
                    launcher[0].unregister();
                    if (granted) {
                        callback.onGranted(permissions, true);
                    } else {
                        callback.onDenied(permissions,
                                !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission));
                    }
                });
        launcher[0].launch(permission);
    }

    /** Opens the app's page in the system settings, where the user can grant what was denied. */
    public static void startPermissionActivity(Activity activity, List<String> permissions) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        // This stub ignores permissions; XXPermissions picks a settings page that suits them.
        activity.startActivity(intent);
    }
}
