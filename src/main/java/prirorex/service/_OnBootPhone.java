/*
 * Starts _CBCheckService on any broadcast with a non-null action, but only on devices below API
 * 29. On API 26 and up it uses startForegroundService, which pairs with the startForeground call
 * in the service. Any exception is swallowed.
 */
package prirorex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import prirorex.utils.AppUtils;

public class _OnBootPhone extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getAction() != null && AppUtils.legacyStorage) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, _CBCheckService.class));
                } else {
                    context.startService(new Intent(context, _CBCheckService.class));
                }
            }
        } catch (Exception e){
            // Prevent crashing
        }

    }

}
