/*
 * Watches the clipboard while the "isServiceOn" preference is true (default true) and the device
 * is below API 29. It opens _WebActivity when copied text contains either of the checked link
 * fragments. startCommand runs from onCreate and from a start intent carrying the "restartService"
 * extra. It goes foreground on API 26 and up and registers the listener; otherwise it hands off to
 * AppUtils.startServiceBCR, as onDestroy and onTaskRemoved also do. The single clipListener field
 * is the object added and removed each time.
 */
package prirorex.service;

import android.app.Notification;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import prirorex.R;
import prirorex._WebActivity;
import prirorex.utils.AppUtils;
import prirorex.utils.PrefsHelper;

public class _CBCheckService extends Service {


    /**
     * One instance lives for the whole life of the service, so every remove call matches the
     * listener added earlier.
     */
    private final ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            performClipboardCheck();
        }
    };

    /**
     * Only the first item of a plain-text clip is read. An empty or non-text clipboard ends the
     * check without action, and any exception while reading the text is swallowed.
     */
    private void performClipboardCheck() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // Check if clipboard has content
        if (clipboard != null && clipboard.hasPrimaryClip()) {
            ClipData clip = clipboard.getPrimaryClip();

            // Ensure the clipboard has text
            if (clip != null && clip.getDescription().hasMimeType("text/plain")) {
                try {
                    String last = clip.getItemAt(0).getText().toString();

                    // Check if the copied text is a Facebook link
                    if (!last.isEmpty() && (last.contains(".facebook.com/") || last.contains("fb.watch/"))) {
                        // The preference is read again on every clipboard change, so switching it
                        // off stops launches even while the listener is still registered.
                        if (new PrefsHelper(this).getBoolPref("isServiceOn", true)) {
                            Intent dialogIntent = new Intent(this, _WebActivity.class);
                            // A Service has no task of its own, so starting an activity from it
                            // needs FLAG_ACTIVITY_NEW_TASK.
                            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Needed from a Service
                            dialogIntent.putExtra("isServiceOn", true);
                            startActivity(dialogIntent);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    private void startCommand() {
        // Both conditions must hold. Otherwise nothing is registered here, and startServiceBCR
        // uses the same preference to send either a restart or a stop broadcast.
        if (new PrefsHelper(this).getBoolPref("isServiceOn", true) && AppUtils.legacyStorage) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new ServiceNotification()
                        .buildNotification(this, "Auto Download Enabled", "Just copy Facebook link & Download", R.drawable.album_art);
                startForeground(100, notification);
            }
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // Removing before adding keeps a repeated startCommand call from registering the
                // listener twice.
                clipboard.removePrimaryClipChangedListener(clipListener);
                clipboard.addPrimaryClipChangedListener(clipListener);
            }
        } else {
            AppUtils.startServiceBCR(this);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startCommand();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.removePrimaryClipChangedListener(clipListener);
        }
        // After the listener is removed, a broadcast goes to _RestartService, which gets a restart
        // or a stop action depending on the preference.
        AppUtils.startServiceBCR(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent arrives when the system restarts a sticky service. Returning
        // START_NOT_STICKY in that case ends further automatic restarts.
        if (intent == null) {
            return Service.START_NOT_STICKY;

        }
        // This reads an extra named "restartService", not the intent action. Only intents that set
        // that extra to the same string trigger startCommand and a sticky return.
        String action = intent.getStringExtra("restartService");

        if (action != null && action.equals("restartService")) {
            startCommand();
            return Service.START_STICKY;
        }

        return Service.START_NOT_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        AppUtils.startServiceBCR(this);
    }
}
