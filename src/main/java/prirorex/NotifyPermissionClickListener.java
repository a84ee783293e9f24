/*
 * OK handler for the notification explanation: it records "notify_perm" so the explanation is
 * skipped on later downloads, then starts the activity's notification permission request.
 */
package prirorex;

import android.content.DialogInterface;

import prirorex.utils.PrefsHelper;

class NotifyPermissionClickListener implements DialogInterface.OnClickListener {
    final PrefsHelper prefs;
    final DownloadClickListener outer;
    NotifyPermissionClickListener(DownloadClickListener outer,PrefsHelper prefs){
        this.outer = outer;
        this.prefs = prefs;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        prefs.setBoolPref("notify_perm", true);
        outer.activity.notifyPerm();
    }
}
