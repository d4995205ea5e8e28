/*
 * Reports a cancelled download on the task's Handler. It calls the listener, broadcasts the
 * current DownloadInfo, replaces the ongoing progress notification with an auto-cancelling result
 * notification, and dismisses the progress dialog. Each step runs only when its flag on the shared
 * DownloadTask is set.
 */
package com.valdaza.apps.util.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.valdaza.apps.StringIds;

final class CancelledNotifyRunnable implements Runnable {
    final DownloadTask task;

    CancelledNotifyRunnable(DownloadTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (task.listener != null) {
            task.listener.onCancelled();
        }
        if (task.sendBroadcasts) {
            Intent broadcast = new Intent("com.valdaza.apps.DOWNLOAD_CANCELLED");
            broadcast.putExtra("com.valdaza.apps.DOWNLOAD_INFO", task.currentDownload);
            task.context.sendBroadcast(broadcast);
        }
        if (task.showNotifications) {
            // The progress notification under notificationId is removed first. The result is then
            // posted under notificationId + 1, an id separate from the progress notification;
            // finished uses + 2 and errors use + 3.
            task.cancelNotification();
            PendingIntent pending = PendingIntent.getActivity(task.context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(task.context)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(task.currentDownload.getName())
                    .setContentIntent(pending)
                    .setContentText(task.context.getString(StringIds.download_cancelled))
                    .setContentInfo(task.currentDownload.getHost());
            setDefaults(builder);
            task.notificationManager.notify(task.notificationId + 1, builder.build());
        }
        if (task.showDialog) {
            task.dialog.dismiss();
        }
    }

    private void setDefaults(NotificationCompat.Builder builder) {
        // The lights use the given ARGB color, on for 300 ms and off for 400 ms.
        builder.setLights(-16737844, 300, 400);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
                | Notification.DEFAULT_LIGHTS);
    }
}
