/*
 * Foreground service that downloads one file and reports on it. onStartCommand reads the base URL,
 * sub URL, file name and destination path from the intent. It then creates the notification
 * channel and foreground notification, and hands the download to _DownloadUtil. The listener
 * callbacks update the shared builder and notification, and broadcast a _DownloadInfo under the
 * extra "download" with one of the _NotifyConstants actions. On finish or failure the service
 * leaves the foreground state and stops itself, then posts the final notification.
 */
package prirorex.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.lang.ref.WeakReference;

public class _DownloadServiceX extends Service {

    final String CHANNEL_NAME = "Download_Progress";
    final String CHANNEL_ID = "Download_Progress_ID";
    /**
     * One ID is shared by the foreground notification and every update, so each notify replaces
     * the previous one.
     */
    private final int NOTIFICATION_ID = 9001;
    private NotificationManagerCompat notificationManager;
    private NotificationCompat.Builder builder;
    /**
     * Set in onStartCommand before createNotificationChannel, which uses it as the notification
     * title.
     */
    private String downloadFileName;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system can restart the service with a null intent. That path shows
        // a failed notification, then cancels it.
        if (intent != null) {
            String base_url = intent.getStringExtra("base_url");
            String sub_url = intent.getStringExtra("sub_url");
            downloadFileName = intent.getStringExtra("file_name");
            String DES_PATH = intent.getStringExtra("des_path");
            createNotificationChannel();
            DownloadTask(this, base_url, sub_url, DES_PATH);
        } else {
            // Must run before downloadedNotify, which uses the builder and notificationManager
            // assigned here.
            createNotificationChannel();
            downloadedNotify(false);
            notificationManager.cancel(NOTIFICATION_ID);
        }
        return START_STICKY;
    }

    private void DownloadTask(_DownloadServiceX context, String base_url, String sub_url, String DES_Path) {
        // The listener held by the download utility reaches the service only through this weak
        // reference, and each callback checks it for null.
        WeakReference<_DownloadServiceX> serviceReference = new WeakReference<>(context);
        long startTime = System.currentTimeMillis();
        _DownloadUtil.getInstance().downloadFile(base_url, sub_url, DES_Path, new _DownloadListener() {
            // Progress is forwarded only when elapsed time passes 1200 ms times timeCount. The
            // first update comes after 1200 ms and the next after 2400 ms, and calls in between
            // are dropped. If nothing arrives until 5000 ms, that call passes and timeCount
            // becomes 2, so the very next call passes too.
            int timeCount = 1;

            @Override
            public void onFailed(String errorInfo) {
                if (serviceReference.get() != null) {
                    serviceReference.get().downloadedNotify(false);
                    _DownloadInfo info = new _DownloadInfo();
                    info.setMessage(errorInfo);
                    // The error broadcast carries errorInfo as its message, with progress left at
                    // 0.
                    setIntent(_NotifyConstants.ERROR, info);
                }
            }

            @Override
            public void onFinish(File file) {
                if (serviceReference.get() != null) {
                    serviceReference.get().downloadedNotify(true);
                    _DownloadInfo info = new _DownloadInfo();
                    info.setProgress(100);
                    setIntent(_NotifyConstants.COMPLETE, info);
                }
            }

            @Override
            public void onProgress(int progress) {
                if (serviceReference.get() != null) {
                    if (System.currentTimeMillis() - startTime > 1200L * timeCount) {
                        serviceReference.get().progressNotify(true, progress);
                        _DownloadInfo info = new _DownloadInfo();
                        info.setProgress(progress);
                        sendIntent(info);
                        timeCount++;
                    }
                }
            }
        });
    }

    private void createNotificationChannel() {
        notificationManager = NotificationManagerCompat.from(this);
        // Notification channels exist only from Android O. IMPORTANCE_LOW keeps progress updates
        // from making sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel;
            mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.enableLights(true);
            mChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(downloadFileName)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setVibrate(new long[]{0})
                .setProgress(0, 0, true);

        startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * isSuccessful matters only at 100 percent; the listener in this service always passes true.
     */
    public void progressNotify(boolean isSuccessful, int progress) {
        builder.setProgress(100, progress, false);

        String message = "Update in progress " + progress + "%";

        builder.setContentTitle(downloadFileName).setContentText(message);
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        notifyNow();

        // At 100 percent a second notify replaces the progress text with the completion or failure
        // message.
        if (progress == 100) {
            String message2 = isSuccessful ? "Download completed." : "Download failed.";
            builder.setContentTitle(downloadFileName).setContentText(message2).setProgress(100, 100, false);
            builder.setSmallIcon(isSuccessful ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error);
            notifyNow();
        }
    }

    private void notifyNow() {
        // Without notification permission the update is skipped silently; the download itself
        // continues.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private void sendIntent(_DownloadInfo data) {
        Intent intent = new Intent();
        intent.putExtra("download", data);
        intent.setAction(_NotifyConstants.PROGRESS);
        // An implicit broadcast with only an action set; any receiver registered for PROGRESS gets
        // the _DownloadInfo.
        getApplicationContext().sendBroadcast(intent);
    }

    private void setIntent(String action, _DownloadInfo data) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("download", data);
        getApplicationContext().sendBroadcast(intent);
    }

    public void downloadedNotify(boolean isSuccessful) {
        String message = isSuccessful ? "Download completed." : "Download failed.";
        builder.setContentTitle(downloadFileName)
                .setContentText(message)
                .setProgress(100, 100, false).setAutoCancel(true)
                .setSmallIcon(isSuccessful ? android.R.drawable.stat_sys_download_done
                        : android.R.drawable.stat_notify_error);
        if (notificationManager != null) {
            // stopForeground(true) removes the ongoing notification first. Posting it afterwards
            // keeps the final state visible as a normal auto-cancel notification under the same
            // ID.
            stopForeground(true);
            stopSelf();
            notifyNow();
        }
    }
}
