/*
 * Static helpers shared by the activities and services: a storage path that depends on API level,
 * short toasts, orientation locking and a broadcast to _RestartService. legacyStorage, true below
 * API 29, gates the clipboard service here and in _OnBootPhone and _CBCheckService.
 */
package prirorex.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import prirorex.service._RestartService;

public class AppUtils {

    /**
     * Computed once, at class load, from the running device's API level.
     */
    public final static boolean legacyStorage = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;

    /**
     * Below API 29 this returns the shared external storage root; from API 29 on, the app-specific
     * external files directory. Both end with "/" so a file name can be appended directly.
     */
    public static String getStoragePath(Context mContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return Environment.getExternalStorageDirectory() + "/";
        } else {
            return mContext.getExternalFilesDir(null) + "/";
        }
    }

    public static void mToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    public static void setOrientation(Activity activity) {
        // Only API 26 exactly gets UNSPECIFIED; every other level is locked to portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    /**
     * Does nothing from API 29 on. Below that, the broadcast action is "restartService" or
     * "stopService" depending on the "isServiceOn" preference, which defaults to true.
     */
    public static void startServiceBCR(Context context) {

        if (legacyStorage) {
            Intent broadcastIntent;
            if (new PrefsHelper(context).getBoolPref("isServiceOn", true)) {
                broadcastIntent = new Intent(context, _RestartService.class);
                broadcastIntent.setAction("restartService");

            } else {
                broadcastIntent = new Intent(context, _RestartService.class);
                broadcastIntent.setAction("stopService");
            }

            context.sendBroadcast(broadcastIntent);
        }
    }


}
