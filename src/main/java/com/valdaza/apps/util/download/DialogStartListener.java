/*
 * Handles the dialog's hide button: it dismisses the dialog and, if the task has no notifications
 * yet, attaches them and shows the progress notification.
 */
package com.valdaza.apps.util.download;

import android.content.DialogInterface;

final class DialogStartListener implements DialogInterface.OnClickListener {
    final DownloadTask task;

    DialogStartListener(DownloadTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        if (!task.showNotifications) {
            task.attach(task.context);
            task.showNotification();
        }
    }

}
