/*
 * Reports a finished download on the task's Handler: the listener gets task.completed, and a
 * broadcast carries the current DownloadInfo. Only once the whole task is complete is the progress
 * notification replaced by a completion notification and the dialog dismissed. The completion
 * notification opens the Intent from makeFinishIntent, which is built once and kept in
 * task.finishIntent.
 */
package com.valdaza.apps.util.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.webkit.MimeTypeMap;

import com.valdaza.apps.StringIds;
import com.valdaza.apps.util.download.activities.ManageDownloadsActivity;
import com.valdaza.apps.util.fileicon.FileExtensions;

import java.io.File;

final class FinishedNotifyRunnable implements Runnable {
    final DownloadTask task;

    FinishedNotifyRunnable(DownloadTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (task.listener != null) {
            task.listener.onFinished(task.completed);
        }
        if (task.sendBroadcasts) {
            Intent broadcast = new Intent("com.valdaza.apps.DOWNLOAD_FINISHED");
            broadcast.putExtra("com.valdaza.apps.DOWNLOAD_INFO", task.currentDownload);
            task.context.sendBroadcast(broadcast);
        }
        // notifyFinished sets task.completed just before posting, from completedCount equalling
        // the download count, so a multi-file task shows this notification only when that count is
        // reached.
        if (task.showNotifications && task.completed) {
            task.cancelNotification();
            PendingIntent pending = PendingIntent.getActivity(task.context, 0,
                    makeFinishIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
            // The title comes from the first download, and the info reads count/count, for example
            // "3/3" for three files.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(task.context)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(task.downloads.get(0).getName())
                    .setContentIntent(pending)
                    .setContentText(task.context.getString(StringIds.download_complete))
                    .setContentInfo(task.getDownloadCount() + "/" + task.getDownloadCount());
            setDefaults(builder);
            task.notificationManager.notify(task.notificationId + 2, builder.build());
        }
        if (task.showDialog && task.completed) {
            task.dialog.dismiss();
        }
    }

    private void setDefaults(NotificationCompat.Builder builder) {
        builder.setLights(-16737844, 300, 400);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
                | Notification.DEFAULT_LIGHTS);
    }

    /**
     * Returns task.finishIntent, building it only when none was set. A single file gets an
     * ACTION_VIEW on its file URI, with the MIME type taken from its extension. If no activity can
     * handle that, or there are several files, it falls back to ManageDownloadsActivity when
     * downloads are stored in the database, and otherwise to an empty Intent.
     */
    private Intent makeFinishIntent() {
        if (task.finishIntent == null) {
            if (task.downloads.size() == 1) {
                File f = new File(task.downloads.get(0).path);
                // This is null when the extension is unknown.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileExtensions.getExtension(f.getName()));
                task.finishIntent = new Intent(Intent.ACTION_VIEW);
                task.finishIntent.setDataAndType(Uri.fromFile(f), mimeType);
                if (task.context.getPackageManager().queryIntentActivities(task.finishIntent, 0).size() == 0) {
                    if (task.storeInDatabase) {
                        task.finishIntent = new Intent(task.context, ManageDownloadsActivity.class);
                    } else {
                        task.finishIntent = new Intent();
                    }
                }
            } else {
                if (task.storeInDatabase) {
                    task.finishIntent = new Intent(task.context, ManageDownloadsActivity.class);
                } else {
                    task.finishIntent = new Intent();
                }
            }
        }
        return task.finishIntent;
    }
}
