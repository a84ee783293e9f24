/*
 * Gates the Download button of the video dialog. It closes the dialog, runs the permission step
 * suited to the API level, then calls the activity's downloadSM. A Dexter storage request reports
 * to StoragePermissionListener and PermissionErrorHandler, which read this listener's fields.
 */
package prirorex;

import android.Manifest;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.karumi.dexter.Dexter;

import prirorex.utils.PrefsHelper;

class DownloadClickListener implements View.OnClickListener {
    final String url, name;
    final _WebActivity activity;

    DownloadClickListener(_WebActivity activity, String url, String name) {
        this.activity = activity;
        this.url = url;
        this.name = name;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
        // From S_V2 up no storage check is made. The notification prompt opens if it is due, and
        // downloadSM still runs right after it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
            PrefsHelper prefsHelper = new PrefsHelper(activity);
            // Only OK in NotifyPermissionClickListener sets this flag, so the prompt comes back on
            // each download until it is accepted.
            boolean promptAccepted = prefsHelper.getBoolPref("notify_perm", false);
            if (!promptAccepted) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle("Notification Permission")
                        .setMessage("To show the video downloading progress in the notification bar, we need your permission. Would you like to allow this?")
                        .setPositiveButton(android.R.string.ok, new NotifyPermissionClickListener(this, prefsHelper));
                AlertDialog idialog = builder.show();
                activity.adjustDialog(idialog);
            } else {
                activity.notifyPerm();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!activity.hasStoragePermission()) {
                Dexter.withContext(activity.context)
                        .withPermissions(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                        .withListener(new StoragePermissionListener(this))
                        .withErrorListener(new PermissionErrorHandler(this))
                        .onSameThread()
                        .check();
                // Returning leaves the download to StoragePermissionListener. When storage is
                // already granted, control falls through to downloadSM.
                return;
            }
        }
        activity.downloadSM(url, name);
    }
}
