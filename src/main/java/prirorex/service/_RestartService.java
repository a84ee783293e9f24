/*
 * Starts or stops _CBCheckService according to the broadcast's action; any other action does
 * nothing.
 */
package prirorex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives AppUtils.startServiceBCR's broadcasts: "restartService" starts _CBCheckService with the
 * extra it looks for, "stopService" stops it.
 */
public class _RestartService extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both branches use this one explicit intent; a stop matches the running service by its
        // component, so it needs no extra.
        Intent service = new Intent(context, _CBCheckService.class);
        if ("restartService".equals(intent.getAction())) {
            service.putExtra("restartService", "restartService");
            // From Android O a start from the background must go through startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
        } else if ("stopService".equals(intent.getAction())) {
            context.stopService(service);
        }
    }
}
