/*
 * Error listener given to Dexter for the storage request made in DownloadClickListener; it keeps a
 * reference to that listener.
 */
package prirorex;

import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequestErrorListener;

class PermissionErrorHandler implements PermissionRequestErrorListener {
    final DownloadClickListener outer;
    PermissionErrorHandler(DownloadClickListener outer){
        this.outer = outer;
    }

    @Override
    public void onError(DexterError error) {

    }
}
