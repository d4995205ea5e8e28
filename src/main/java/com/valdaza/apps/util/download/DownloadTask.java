package com.valdaza.apps.util.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.valdaza.apps.DrawableIds;
import com.valdaza.apps.LayoutIds;
import com.valdaza.apps.MenuIds;
import com.valdaza.apps.StringIds;
import com.valdaza.apps.dialog.AlertDialogBuilder;
import com.valdaza.apps.dialog.ProgressDialogWrapper;
import com.valdaza.apps.util.download.activities.CancelDownloadActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Holds one or more DownloadInfo entries and reports their progress through a listener,
 * broadcasts, a notification, a dialog and an optional database. Every report runs as a runnable
 * posted on the shared handler.
 */
public class DownloadTask {
    static final String TAG = DownloadTask.class.getName();

    /**
     * These are read only when a task is constructed, so changing them affects only tasks created
     * afterwards.
     */
    public static int DEFAULT_TIMEOUT = 10000;
    public static int DEFAULT_MAX_RETRIES = 80;

    /**
     * One buffer of 1,024,000 bytes, allocated when the class loads and shared by every task in
     * the process.
     */
    static final byte[] buffer = new byte[1024000];

    /**
     * Searched by findByNotificationId. getAllDownloads hands out this list itself, so changes
     * made through it show up here.
     */
    static final List<DownloadTask> allDownloads = new ArrayList<DownloadTask>();

    /**
     * Bound to the looper of the thread that first loads this class, so that thread needs a
     * looper. Every notify runnable runs on it.
     */
    protected final static Handler handler = new Handler();

    private static final boolean HAS_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    DownloadDatabase database;

    int dbRowId;

    Context context;

    NotificationManager notificationManager;

    int maxRetries = DEFAULT_MAX_RETRIES;
    int notificationId;
    int connectionTimeout = DEFAULT_TIMEOUT;

    Intent finishIntent;
    private Intent cancelIntent;

    DownloadListener listener;

    List<DownloadInfo> downloads = new ArrayList<DownloadInfo>();
    DownloadInfo currentDownload;
    int completedCount = 0;

    Notification notification;
    RemoteViews remoteViews;
    NotificationCompat.Builder notificationBuilder;

    ProgressDialogWrapper dialog;
    boolean showDialog;

    /**
     * Send {@link Intent} broadcasts on download events.
     */
    boolean sendBroadcasts = false;

    /**
     * Store the download info in the {@link DownloadDatabase}.
     */
    boolean storeInDatabase = false;
    /**
     * Set true only after addToDatabase succeeds. The status updates below are skipped while it is
     * false.
     */
    boolean inDatabase;

    /**
     * Run the download in a {@link DownloadService}.
     */
    private boolean runInService = false;

    /**
     * Show the download progress in a notification.
     */
    boolean showNotifications = false;

    /**
     * Below {@link android.os.Build.VERSION_CODES#HONEYCOMB} the notification
     * is built from {@link RemoteViews}.
     */
    boolean useLegacyNotifications = !HAS_HONEYCOMB;

    /**
     * Snapshot of isComplete() taken in notifyFinished, so the posted runnable sees the value from
     * that moment.
     */
    boolean completed;
    private boolean hasNegativeButton;
    private boolean hasPositiveButton;
    DownloadSettings settings;

    /**
     * Create a new {@link DownloadTask} with a single {@link DownloadInfo} of
     * the specified url and file path.
     */
    public DownloadTask(String url, String filePath) {
        this(new DownloadInfo(url, filePath));
    }

    /**
     * Create a new {@link DownloadTask} with a list of given {@link DownloadInfo}
     * s.
     */
    public DownloadTask(ArrayList<DownloadInfo> downloads) {
        // The entries are copied, so later changes to the caller's list do not affect this task.
        this.downloads.addAll(downloads);
    }

    /**
     * Create a new {@link DownloadTask} with a list of given {@link DownloadInfo}
     * s.
     */
    public DownloadTask(List<DownloadInfo> downloads) {
        this.downloads.addAll(downloads);
    }

    /**
     * Create a new {@link DownloadTask} with a list of given {@link DownloadInfo}
     * s.
     */
    private DownloadTask(DownloadInfo... downloads) {
        // Arrays.asList gives a fixed-size view, which the List constructor then copies into the
        // task's own list.
        this(Arrays.asList(downloads));
    }

    /**
     * Create a new {@link DownloadTask} with multiple {@link DownloadInfo}
     * objects. Each index of each array is extracted to create a
     * {@link DownloadInfo} object; missing entries are null.
     *
     * @param names     An array of names the user may associate with a download.
     * @param urls      An array of URLs. This cannot be null.
     * @param filePaths An array of file paths.
     * @param fileNames An array of file names.
     */
    public DownloadTask(String[] names, String[] urls, String[] filePaths,
                        String[] fileNames) {
        if (urls == null) {
            throw new IllegalArgumentException("Array of URLs cannot be null");
        }

        // Each url yields one entry. Names, paths or file names past urls.length are ignored.
        for (int i = 0; i < urls.length; i++) {
            String name = null;
            String url = urls[i];
            String filePath = null;
            String fileName = null;

            if (names != null && i < names.length) {
                name = names[i];
            }

            if (filePaths != null && i < filePaths.length) {
                filePath = filePaths[i];
            }

            if (fileNames != null && i < fileNames.length) {
                fileName = fileNames[i];
            }

            downloads.add(new DownloadInfo(name, url, filePath, fileName));
        }
    }

    /**
     * Find the DownloadTask by its notification id.
     *
     * @param notificationId The id of the {@link Notification}.
     * @return The task with the given notification id.
     */
    public static DownloadTask findByNotificationId(int notificationId) {
        // Returns the first task with that id, or null if none has it.
        DownloadTask downloadTask = null;
        for (DownloadTask task : allDownloads) {
            if (task.notificationId == notificationId) {
                downloadTask = task;
                break;
            }
        }
        return downloadTask;
    }

    /**
     * Get a list of all downloads.
     */
    public static List<DownloadTask> getAllDownloads() {
        return allDownloads;
    }

    /**
     * Get the number of files being downloaded. This is equal to the size of
     * {@link #downloads}.
     */
    final int getDownloadCount() {
        return downloads.size();
    }

    /**
     * An {@link Intent} is created adding all the {@link DownloadTask} future
     * downloads to be canceled. This is so they can <b>all</b> be stopped.
     */
    final void showNotification() {
        // Built only once, and only when attachNotifications got no onCancel intent. It lists the
        // downloads present at that moment.
        if (cancelIntent == null) {
            ArrayList<DownloadInfo> downloadArrayList = new ArrayList<DownloadInfo>();
            downloadArrayList.addAll(downloads);
            cancelIntent = new Intent(context, CancelDownloadActivity.class);
            cancelIntent.putExtra("com.valdaza.apps.NOTIFICATION_ID", notificationId);
            cancelIntent.putParcelableArrayListExtra("com.valdaza.apps.DOWNLOAD_LIST", downloadArrayList);
        }
        // The notification id is the request code, so each task keeps its own PendingIntent and
        // extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // With 3 downloads this reads as the downloading string plus " (1/3)". The position is
        // always 1 here, whatever has completed.
        String contentText = context.getString(StringIds.downloading)
                + (getDownloadCount() > 1 ? " (1/" + getDownloadCount() + ")" : "");
        // downloads.get(0) throws IndexOutOfBoundsException when the task has no downloads.
        DownloadInfo download = currentDownload == null ? downloads.get(0) : currentDownload;
        if (useLegacyNotifications) {
            remoteViews = new RemoteViews(context.getPackageName(),
                    LayoutIds.download_notification);
            remoteViews.setImageViewResource(MenuIds.notification_icon,
                    android.R.drawable.stat_sys_download);
            remoteViews.setProgressBar(MenuIds.notification_progress, 100, download.progress, false);
            remoteViews.setTextViewText(MenuIds.notification_title, download.getName());
            remoteViews.setTextViewText(MenuIds.notification_progress_text, "--");
            remoteViews.setTextViewText(MenuIds.notification_percent, "--");
            remoteViews.setTextViewText(MenuIds.notification_status, contentText);
            notification = new Notification(
                    android.R.drawable.stat_sys_download, contentText,
                    System.currentTimeMillis());
            // FLAG_NO_CLEAR keeps the user from swiping the progress notification away. Later
            // updates reuse notificationId to replace it.
            notification.flags = Notification.FLAG_NO_CLEAR;
            notification.contentView = remoteViews;
            notification.contentIntent = contentIntent;
            notificationManager.notify(notificationId, notification);
        } else {
            // On this path the progress starts indeterminate. The legacy path instead shows the
            // current progress value.
            notificationBuilder = new NotificationCompat.Builder(
                    context)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(download.getName()).setOngoing(true)
                    .setContentIntent(contentIntent)
                    .setContentText(contentText)
                    .setContentInfo(context.getString(StringIds.download_title))
                    .setProgress(100, download.progress, true);
            notificationManager.notify(notificationId,
                    notificationBuilder.build());
        }
    }

    private void setRunning(boolean isRunning) {
        if (currentDownload != null) {
            currentDownload.running = isRunning;
        }
    }

    /**
     * currentDownload must be non-null. Database errors are swallowed, so the row keeps its
     * previous status.
     */
    void notifyError(int errorCode) {
        Log.d(TAG, "Error downloading " + currentDownload.url + " (error #" + errorCode + ")");
        if (storeInDatabase && inDatabase) {
            try {
                database.open(false);
                database.setStatus(dbRowId, "FAILED");
                database.close();
            } catch (Exception e) {
                // ignored
            }
        }
        setRunning(false);
        // The download is captured now, so the runnable reports this one even if currentDownload
        // moves on before it runs.
        DownloadInfo download = currentDownload;
        handler.post(new ErrorNotifyRunnable(this, errorCode, download));
    }

    void markNotInDatabase() {
        inDatabase = false;
    }

    void notifyStarted() {
        setRunning(true);
        handler.post(new StartedNotifyRunnable(this));
    }

    void notifyFinished() {
        // This is false while downloads remain, so the runnables skip the final notification and
        // keep the dialog open.
        completed = isComplete();
        if (storeInDatabase && inDatabase) {
            try {
                database.open(false);
                database.setStatus(dbRowId, "FINISHED");
                // Requires currentDownload to be non-null, like the rest of this method.
                database.updateColumn(dbRowId, "end_time", currentDownload.endTime);
                database.updateColumn(dbRowId, "length", currentDownload.length);
                database.close();
            } catch (Exception e) {
                // ignored
            }
        }
        setRunning(false);
        handler.post(new FinishedNotifyRunnable(this));
    }

    /**
     * Adds the current download to the database, or updates its row if one
     * with the same url and path exists.
     */
    void addToDatabase() {
        // A row matching both url and path is reused, so downloading the same file twice updates
        // one row instead of adding another.
        int rowId = -1;
        for (DownloadRecord record : DownloadDatabase.getDownloads(database, null)) {
            if (record.url.equals(currentDownload.url) && record.path.equals(currentDownload.path)) {
                rowId = record.id;
                break;
            }
        }
        try {
            database.open(false);
            if (rowId != -1) {
                database.updateDownload(rowId, currentDownload.getName(), currentDownload.url,
                        currentDownload.path, "DOWNLOADING", currentDownload.length,
                        currentDownload.startTime, currentDownload.endTime);
                inDatabase = true;
                dbRowId = rowId;
            } else {
                database.insertDownload(currentDownload.getName(), currentDownload.url,
                        currentDownload.path, "DOWNLOADING", currentDownload.length,
                        currentDownload.startTime, currentDownload.endTime);
                inDatabase = true;
                dbRowId = database.getLastInsertId();
            }
            database.close();
        } catch (Exception e) {
            // Any database failure leaves the download untracked. Later status writes are skipped.
            inDatabase = false;
        }
    }

    void notifyCancelled() {
        // Unlike the error and finish paths, this one does not check storeInDatabase and does not
        // catch database exceptions.
        if (inDatabase) {
            database.open(false);
            database.setStatus(dbRowId, "CANCELLED");
            database.close();
        }
        setRunning(false);
        handler.post(new CancelledNotifyRunnable(this));
    }

    void notifyProgress() {
        // Posts one runnable per call; each rebuilds the notification and dialog progress.
        handler.post(new UpdatedNotifyRunnable(this));
    }

    /**
     * @return The current {@link DownloadInfo} being downloaded.
     */
    public final DownloadInfo getCurrentDownload() {
        return currentDownload;
    }

    /**
     * @param milliseconds The amount of time to continue attempting download
     *                     before time out.
     */
    public final DownloadTask setConnectionTimeout(int milliseconds) {
        // No range check is made. The value is passed to the service as an extra in start().
        connectionTimeout = milliseconds;
        return this;
    }

    /**
     * Enable notifications for this {@link DownloadTask}. Callers should use
     * this method before {@link #start()} if notifications are desired and
     * adding intents is not necessary.
     */
    public final DownloadTask attach(Context context) {
        return attachNotifications(context, null, null);
    }

    /**
     * Enable notifications for this {@link DownloadTask}. Callers should use
     * this method before {@link #start()} if adding intents to notifications is
     * desired.
     *
     * @param context  To be used to build the {@link Notification}.
     * @param onFinish The {@link Intent} to set to the notification to perform
     *                 an <i>action</i> when the download finishes.
     * @param onCancel The {@link Intent} to perform an <i>action</i> when the
     *                 notification is clicked.
     */
    public final DownloadTask attachNotifications(Context context,
                                                  Intent onFinish, Intent onCancel) {
        // A random id for this task's notifications.
        Random r = new Random();
        // The id is in 0..Integer.MAX_VALUE-1. The result notifications add 1 to 3, and int
        // addition wraps: 2147483646 + 3 becomes -2147483647.
        int notificationId = r.nextInt(Integer.MAX_VALUE);
        // The first context given to any configuring method is kept, but the notification manager
        // always comes from the context passed here.
        if (this.context == null) {
            this.context = context;
        }
        this.showNotifications = true;
        // This overwrites any earlier cancel intent, even with null. A null makes showNotification
        // build the default cancel intent.
        this.cancelIntent = onCancel;
        this.finishIntent = onFinish;
        this.notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        this.notificationBuilder = new NotificationCompat.Builder(
                context);
        this.notificationId = notificationId;
        return this;
    }

    /**
     * Set the {@link Intent} to be fired when the download finishes. This is
     * only useful if notifications are added (
     * {@link #attachNotifications(Context, Intent, Intent)}), because
     * without them no intent is used.
     *
     * @param finishIntent The {@link Intent} to be fired when the download finishes.
     */
    public final DownloadTask setFinishIntent(Intent finishIntent) {
        this.finishIntent = finishIntent;
        return this;
    }

    /**
     * Set the {@link DownloadListener} callbacks. The listener is not
     * overwritable. Create a new {@link DownloadTask} to create a different
     * listener.
     *
     * @throws IllegalStateException when attempting to overwrite the listener.
     */
    public final DownloadTask setListener(DownloadListener newListener) {
        // Only a non-null listener locks it, so passing null first leaves it settable.
        if (listener != null) {
            throw new IllegalStateException("Listener already set.");
        }
        this.listener = newListener;
        return this;
    }

    /**
     * This is the number of times the {@link DownloadRunnable} will retry
     * downloading for a resource that cannot currently be accessed. Default is
     * {@link #DEFAULT_MAX_RETRIES}.
     *
     * @param maxTryCount The number of times to retry download if a resource
     *                    cannot be accessed.
     * @return This Downloadtask for chaining.
     */
    public final DownloadTask setMaxRetries(int maxTryCount) {
        maxRetries = maxTryCount;
        return this;
    }

    /**
     * Show a progress dialog with the DownloadInfo metadata.
     */
    public final DownloadTask withProgressDialog(Context context) {
        showDialog = true;
        if (this.context == null) {
            this.context = context;
        }
        // The positive button cancels. No hide button is added by this method.
        hasNegativeButton = false;
        hasPositiveButton = true;
        return this;
    }

    /**
     * Marks the current download as cancelled.
     */
    public final void cancelCurrent() {
        // There must be a current download. This only sets a flag on it.
        currentDownload.cancelled = true;
    }

    /**
     * Send {@link Intent} broadcasts on download start, finish, progress
     * update, error and cancellation.
     *
     * @param context The context used to send the broadcasts, if none is set yet.
     */
    public final DownloadTask sendBroadcasts(Context context) {
        sendBroadcasts = true;
        if (this.context == null) {
            this.context = context;
        }
        return this;
    }

    /**
     * Whether the {@link DownloadTask} is completely finished or not.
     */
    public final boolean isComplete() {
        // A task with no downloads counts as complete immediately (0 == 0).
        return completedCount == getDownloadCount();
    }

    /**
     * Store the downloads in a {@link DownloadDatabase}.
     */
    public final DownloadTask withDatabase(Context context) {
        // This does not set the task context. The database is built from the context given here.
        DownloadDatabase db = new DownloadDatabase(context);
        storeInDatabase = true;
        database = db;
        return this;
    }

    /**
     * Run the downloads in a {@link DownloadService}, with notifications,
     * broadcasts and database storage turned on.
     */
    public final DownloadTask withService(Context context) {
        // No DownloadDatabase is created here. The service gets only the STORE_IN_DATABASE flag.
        runInService = true;
        if (this.context == null) {
            this.context = context;
        }
        showNotifications = true;
        sendBroadcasts = true;
        storeInDatabase = true;
        return this;
    }

    public final void cancelNotification() {
        // This is a no-op when notifications were never attached.
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * @throws IndexOutOfBoundsException if no download was added and the
     *                                   notification or the dialog is used.
     */
    public final void start() {
        if (runInService) {
            // The download is run in a Service.
            ArrayList<DownloadInfo> downloadList = new ArrayList<DownloadInfo>();
            downloadList.addAll(downloads);
            Intent serviceIntent = new Intent(context, DownloadService.class);
            serviceIntent.putExtra("com.valdaza.apps.EXTRA_DOWNLOAD_LIST", downloadList);
            serviceIntent.putExtra("com.valdaza.apps.CANCEL_DOWNLOAD_INTENT", cancelIntent);
            serviceIntent.putExtra("com.valdaza.apps.FINISH_DOWNLOAD_INTENT", finishIntent);
            serviceIntent.putExtra("com.valdaza.apps.CONNECTION_TIMEOUT", connectionTimeout);
            serviceIntent.putExtra("com.valdaza.apps.MAX_RETRIES", maxRetries);
            serviceIntent.putExtra("com.valdaza.apps.SEND_BROADCASTS", sendBroadcasts);
            serviceIntent.putExtra("com.valdaza.apps.SHOW_NOTIFICATION_PROGRESS",
                    showNotifications);
            serviceIntent.putExtra("com.valdaza.apps.STORE_IN_DATABASE", storeInDatabase);
            context.startService(serviceIntent);
        } else {
            // The notification must exist before the runnable starts, because
            // StartedNotifyRunnable reuses task.notification or task.notificationBuilder.
            if (showNotifications) {
                showNotification();
            }
            if (showDialog) {
                DownloadInfo download = currentDownload == null ? downloads.get(0)
                        : currentDownload;
                AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(
                        context).setCancelable(false)
                        .setTitle(StringIds.download_title)
                        .setIcon(DrawableIds.ic_download)
                        .setSubtitle(download.getName()).setMessage("Connecting...");
                if (hasPositiveButton) {
                    dialogBuilder.setPositiveButton(StringIds.cancel, new
                            DialogCancelListener(this));
                }
                if (hasNegativeButton) {
                    dialogBuilder.setNegativeButton(StringIds.hide, new
                            DialogStartListener(this));
                }
                dialog = dialogBuilder.create();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    dialog.getIconView().setColorFilter(-16737844);
                }
                dialog.show();
            }
            // This is started last, so the notification and dialog its callbacks update already
            // exist.
            new DownloadRunnable(this).start();
        }
    }
}
