/*
 * Reports the start of the current download on the task's Handler. It broadcasts the current
 * DownloadInfo, resets the progress notification to zero with the new file's name and a file
 * counter, and switches the progress dialog from connecting to showing progress. Either the legacy
 * RemoteViews notification or the shared NotificationCompat builder is updated, matching how
 * showNotification built it.
 */
package com.valdaza.apps.util.download;

import android.content.Intent;
import android.widget.RemoteViews;

import com.valdaza.apps.MenuIds;
import com.valdaza.apps.LayoutIds;
import com.valdaza.apps.StringIds;

import java.util.List;

final class StartedNotifyRunnable implements Runnable {
    final DownloadTask task;

    StartedNotifyRunnable(DownloadTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (task.listener != null) {
            DownloadListener listener = task.listener;
            DownloadInfo download = task.currentDownload;
            int count = task.completedCount;
            List<DownloadInfo> downloads = task.downloads;
        }
        if (task.sendBroadcasts) {
            Intent intent = new Intent("com.valdaza.apps.DOWNLOAD_STARTED");
            intent.putExtra("com.valdaza.apps.DOWNLOAD_INFO", task.currentDownload);
            task.context.sendBroadcast(intent);
        }
        if (task.showNotifications) {
            // Reuses task.notification built by showNotification, which start() calls before the
            // runnable starts.
            if (task.useLegacyNotifications) {
                task.remoteViews = new RemoteViews(task.context.getPackageName(),
                        LayoutIds.download_notification);
                task.remoteViews.setProgressBar(MenuIds.notification_progress, 100, 0, false);
                task.remoteViews.setTextViewText(MenuIds.notification_title, task.currentDownload.getName());
                task.remoteViews.setTextViewText(MenuIds.notification_percent, "0%");
                // The counter uses completedCount: the second of three files starts with one
                // completed and shows the downloading text plus " (1/3)". A single download gets
                // no suffix.
                task.remoteViews.setTextViewText(MenuIds.notification_status,
                        task.context.getString(StringIds.downloading) +
                                (task.downloads.size() > 1 ?
                                        (" (" + task.completedCount + "/" + task.downloads.size() + ")") :
                                        ""));
                task.notification.contentView = task.remoteViews;
                task.notificationManager.notify(task.notificationId, task.notification);
            } else {
                // The bar stays indeterminate until UpdatedNotifyRunnable sets a real percentage.
                task.notificationBuilder.setProgress(100, 0, true);
                task.notificationBuilder.setContentTitle(task.currentDownload.getName());
                task.notificationBuilder.setContentText(
                        task.context.getString(StringIds.downloading) +
                                (task.downloads.size() > 1 ?
                                        (" (" + task.completedCount + "/" + task.downloads.size() + ")") :
                                        ""));
                // Rebuilding from the same builder keeps what showNotification set, such as the
                // content intent and the ongoing flag.
                task.notificationManager.notify(task.notificationId, task.notificationBuilder.build());
            }
        }
        if (task.showDialog) {
            // Requires the dialog created in start().
            task.dialog.getProgressView().setProgress(100, task.currentDownload.getProgressText());
            // Shows the progress view and replaces the "Connecting..." message set in start() with
            // the downloading_file text for this file.
            task.dialog.showProgress();
            task.dialog.getMessageView().setText(task.context.getString(StringIds.downloading_file, task.currentDownload.getName()));
        }
    }
}
