/*
 * Builds the notification shown while the clipboard service runs in the foreground, and cancels it
 * by id. buildNotification creates one PendingIntent on first use and reuses it on later calls on
 * the same instance. That intent reopens the main activity with a "restartService" extra. On API
 * 26 and up a low-importance channel is registered before building; below that, minimum priority
 * is set instead. cancelNotification removes id 100, the id _CBCheckService passes to
 * startForeground.
 */
package prirorex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import prirorex.R;
import prirorex._MainActivity;

public class ServiceNotification {


    /**
     * Cached on this instance: it is built from the Context of the first buildNotification call
     * and is not replaced afterwards.
     */
    private PendingIntent contentIntent;


    public Notification buildNotification(Context context, String title, String ticker, int icon) {
        final NotificationManager notificationManager;


        // The Intent to launch when the user clicks the expanded notification
        if (contentIntent == null) {
            Intent intent = new Intent(context, _MainActivity.class);
            intent.putExtra("restartService", 1);
            // CLEAR_TOP together with SINGLE_TOP brings an existing main activity forward and
            // clears the activities above it, instead of starting another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        }
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        NotificationCompat.Builder mBuilder;
        // Channels exist only from API 26. Creating the same channel id on every call is allowed
        // by the platform and updates the channel's name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            String channelId = "restartService";
            CharSequence channelName = "Downloading service";

            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

            notificationChannel.setDescription("I would like to download video from facebook:");
            notificationChannel.setShowBadge(false);

            mBuilder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(icon)
                    .setColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorPrimary))
                    .setContentTitle(title)
                    .setBadgeIconType(icon)
                    .setContentText(ticker); // the message to display.

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }

        } else {
            // On older versions the builder ignores the channel id, and PRIORITY_MIN takes the
            // place of the channel's low importance.
            mBuilder = new NotificationCompat.Builder(context, "restartService")
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(ticker) // the message to display.
                    .setPriority(Notification.PRIORITY_MIN);

        }

        return mBuilder.setContentIntent(contentIntent)
                .build();
    }

    /**
     * Uses the application context, so any Context can be passed. The id 100 must match the id
     * given to startForeground.
     */
    public void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(100);
        }
    }

}
