/*
 * Pushes a progress update for the current download, on the task's Handler, to each enabled
 * channel: a broadcast with the DownloadInfo and its progress, the progress notification, and the
 * progress dialog. Progress is drawn against a maximum of 100, so DownloadInfo.progress is treated
 * as a percentage.
 */
package com.valdaza.apps.util.download;

import android.content.Intent;
import android.widget.RemoteViews;

import com.valdaza.apps.LayoutIds;
import com.valdaza.apps.MenuIds;

final class UpdatedNotifyRunnable implements Runnable {
    final DownloadTask task;

    UpdatedNotifyRunnable(DownloadTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (task.listener != null) {
            DownloadListener listener = task.listener;
            DownloadInfo download = task.currentDownload;
            int progress = task.currentDownload.progress;
        }
        if (task.sendBroadcasts) {
            Intent broadcast = new Intent("com.valdaza.apps.DOWNLOAD_UPDATED");
            broadcast.putExtra("com.valdaza.apps.DOWNLOAD_INFO", task.currentDownload);
            broadcast.putExtra("com.valdaza.apps.DOWNLOAD_PROGRESS", task.currentDownload.progress);
            task.context.sendBroadcast(broadcast);
        }
        if (task.showNotifications) {
            // The legacy path rebuilds RemoteViews and reposts task.notification from
            // showNotification. The compat path changes only the progress and content info on the
            // shared builder, so the title and text set by StartedNotifyRunnable stay.
            if (task.useLegacyNotifications) {
                task.remoteViews = new RemoteViews(task.context.getPackageName(),
                        LayoutIds.download_notification);
                task.remoteViews.setProgressBar(MenuIds.notification_progress, 100, task.currentDownload.progress, false);
                task.remoteViews.setTextViewText(MenuIds.notification_percent, task.currentDownload.getPercentText());
                task.remoteViews.setTextViewText(MenuIds.notification_progress_text, task.currentDownload.getProgressText());
                task.notification.contentView = task.remoteViews;
                task.notificationManager.notify(task.notificationId, task.notification);
            } else {
                // Turns indeterminate off, ending the indeterminate bar set when the download
                // started.
                task.notificationBuilder.setProgress(100, task.currentDownload.progress, false);
                task.notificationBuilder.setContentInfo(task.currentDownload.getProgressText());
                task.notificationManager.notify(task.notificationId, task.notificationBuilder.build());
            }
        }
        if (task.showDialog) {
            task.dialog.setProgress(100, task.currentDownload.progress, task.currentDownload.getProgressText());
            // The dialog's progress is set through the wrapper and again directly on its progress
            // bar.
            task.dialog.getProgressBar().setProgress(task.currentDownload.progress);
        }
    }
}
