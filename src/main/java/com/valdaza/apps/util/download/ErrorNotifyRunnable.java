/*
 * Reports a failed download on the task's Handler: a listener callback, an error broadcast
 * carrying the error code and DownloadInfo, a failure notification, and dismissal of the progress
 * dialog. It works on the DownloadInfo captured when notifyError ran, not on whatever
 * task.currentDownload holds when this runnable executes.
 */
package com.valdaza.apps.util.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.valdaza.apps.DrawableIds;
import com.valdaza.apps.StringIds;

final class ErrorNotifyRunnable implements Runnable {
    final DownloadTask task;

    private final int errorCode;
    private final DownloadInfo info;

    ErrorNotifyRunnable(DownloadTask task, int error, DownloadInfo info) {
        this.task = task;
        this.errorCode = error;
        this.info = info;
    }

    @Override
    public final void run() {
        if (task.listener != null) {
            task.listener.onError();
        }
        if (task.sendBroadcasts) {
            Intent broadcast = new Intent("com.valdaza.apps.DOWNLOAD_ERROR");
            broadcast.putExtra("com.valdaza.apps.ERROR_CODE", errorCode);
            broadcast.putExtra("com.valdaza.apps.DOWNLOAD_INFO", info);
            task.context.sendBroadcast(broadcast);
        }
        if (task.showNotifications) {
            // The progress notification is removed only once every download is counted complete;
            // otherwise it stays.
            if (task.isComplete()) {
                task.cancelNotification();
            }
            PendingIntent pending = PendingIntent.getActivity(task.context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
            String domain = info.getHost().replaceFirst("^www\\.", "");
            domain = domain != null && domain.length() > 20 ?
                    (domain.substring(0, 17) + "...") : domain;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(task.context)
                    .setSmallIcon(DrawableIds.ic_download_failed)
                    .setContentTitle(info.getName())
                    .setContentIntent(pending)
                    .setContentText(task.context.getString(StringIds.download_failed))
                    .setContentInfo(domain);
            setDefaults(builder);
            // Uses notificationId + 3, apart from the progress, cancelled and finished
            // notifications.
            task.notificationManager.notify(task.notificationId + 3, builder.build());
        }
        if (task.showDialog) {
            task.dialog.dismiss();
        }
    }

    private void setDefaults(NotificationCompat.Builder builder) {
        builder.setLights(-16737844, 300, 400);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
                | Notification.DEFAULT_LIGHTS);
    }
}
