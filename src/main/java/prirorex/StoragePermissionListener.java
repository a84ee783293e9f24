/*
 * Receives the result of the storage request made by DownloadClickListener. A full grant starts
 * downloadSM with that listener's link and name. Any permanent denial shows a toast and the
 * activity's dialog that leads to app settings.
 */
package prirorex;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

import prirorex.utils.AppUtils;

class StoragePermissionListener implements MultiplePermissionsListener {
    final DownloadClickListener outer;
    StoragePermissionListener(DownloadClickListener outer){
        this.outer = outer;
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        // Continuing the request lets the system permission dialog appear again, with no custom
        // rationale shown first.
        token.continuePermissionRequest();
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {
        if (report.areAllPermissionsGranted()) {
            outer.activity.downloadSM(outer.url, outer.name);
        }
        if (report.isAnyPermissionPermanentlyDenied()) {
            AppUtils.mToast(outer.activity.context, "You don't have SdCard Permission");
            outer.activity.showSettingsDialog();
        }
    }
}
