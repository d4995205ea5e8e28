/*
 * Handles the dialog's cancel button: it dismisses the dialog, then flags the task's current
 * download as cancelled through cancelCurrent.
 */
package com.valdaza.apps.util.download;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnClickListener {
    final DownloadTask task;
    DialogCancelListener(DownloadTask task) {
        this.task = task;
    }
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        task.cancelCurrent();
    }
}
