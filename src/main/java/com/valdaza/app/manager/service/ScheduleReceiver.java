/*
 * Runs a scheduled maintenance command when an alarm broadcast arrives. onReceive loads backup
 * preferences into AppManager's static fields, records the run time in the schedules database,
 * derives the notification ids and then calls runCmd. runCmd shows a progress notification and
 * starts a worker thread. The worker picks target apps with getApps, which builds lists from
 * installed packages (getAllApps) and from backup APK files (getBackups), and then backs up,
 * deletes or wipes each app. The worker reports each step to the handler, which updates the
 * progress notification and finally swaps it for a summary; mContext, mNM, mPM and both ids must
 * be set in onReceive before runCmd uses them.
 */
package com.valdaza.app.manager.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdaza.app.manager.App;
import com.valdaza.app.manager.AppManager;
import com.valdaza.app.manager.R;
import com.valdaza.app.manager.util.AMUtil;
import com.valdaza.app.manager.util.CMDHelper;
import com.valdaza.app.manager.util.DBSchedules;
import com.valdaza.app.manager.util.FilterHelper;
import com.valdaza.app.manager.util.MarketHelper;
import com.valdaza.app.manager.util.ScheduleHelper;
import com.valdaza.app.manager.util.StaticVariables;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ScheduleReceiver extends BroadcastReceiver {

	public static final String ALARM_ACTION = "com.valdaza.app.manager.ScheduleReceiver.ALARM";
	
	private static final String TAG = "ScheduleReceiver";
	
	/**
	 * Offset for both notification ids; the schedule id is added for the progress notification and
	 * subtracted for the summary.
	 */
	private static final int BASE_ID = 9756;
	private static final int MSG_UPDATE_ONGOING_NOTIFICATION = 0;
	private static final int MSG_FINISHED_COMMAND = 1;
	
	
	private PackageManager mPM;
	private NotificationManager mNM;
	private Notification mOngoingNotification;
	private Context mContext;
	
	private int mOngoingID;
	private int mNotID;
	private SharedPreferences preferences;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this receiver, so
	 * the worker's messages are handled on that thread and not on the worker.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			int msgCode = msg.what;
			// Progress messages carry max, progress and title in their Bundle, all filled in by
			// the worker loop in runCmd.
			if (msgCode == MSG_UPDATE_ONGOING_NOTIFICATION) {
				Bundle data = msg.getData();
				int max = data.getInt("max");
				int progress = data.getInt("progress");
				String title = data.getString("title");
				// The last argument false keeps the bar determinate, so it fills as progress
				// approaches max.
				mOngoingNotification.contentView.setProgressBar(R.id.status_progress, max, progress, false);
    			mOngoingNotification.contentView.setTextViewText(R.id.status_pbar_count, progress + "/" + max);
    			mOngoingNotification.contentView.setTextViewText(R.id.status_pbar_msg, title);
    			// Re-posting under the same id replaces the progress notification instead of
    			// adding a new one.
    			mNM.notify(mOngoingID, mOngoingNotification);
			} else if (msgCode == MSG_FINISHED_COMMAND) {
				// The summary is posted under mNotID, which differs from mOngoingID for any
				// nonzero schedule id, so cancelling the progress notification next leaves the
				// summary visible.
				showNotification(msg.getData().getString("cmd"));
				mNM.cancel(mOngoingID);
			}
			
		}
		
	};

	public void onReceive(Context context, Intent intent) {

		mContext = context;
		String action = intent.getAction();
		Log.i(TAG, "onReceive()");
		Log.i(TAG, "action: "+ action);
		Bundle extras = intent.getExtras();

		// An intent without extras, or with any other action, returns here before preferences, the
		// database or notifications are touched.
		if ((extras == null) || (!action.equals(ALARM_ACTION)))
			return;
		
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// These static fields are read by the helper classes during the run, so they must be set
		// before runCmd starts the worker.
		AppManager.sBackupLocation = preferences.getString(
				"backup_folder",
				StaticVariables.BACKUP_FOLDER);
		AppManager.sInstallerPackageName = preferences.getString(
				"installer_package_name",
				"com.android.vending");
		// When the option is off, the installer name is cleared to null instead of keeping the
		// stored value.
		if (!preferences.getBoolean("set_installed_from_market", true)) {
			AppManager.sInstallerPackageName = null;
		}
		AppManager.sBackupAppCache = preferences.getBoolean("backup_app_cache", false);

		String cmd = extras.getString("cmd");
		int scheduleId = extras.getInt("_id");
		Calendar cal = Calendar.getInstance();
		// The receive time becomes last_run, and it is written before the command runs, so it is
		// stored even if the command later fails.
		long lastRunTime = cal.getTimeInMillis();
		
		String date = new SimpleDateFormat("MM/dd/yyyy HH:mm").format(lastRunTime);
		Log.i(TAG, "");
		Log.i(TAG, "~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~");
		Log.i(TAG, "~-~                RECEIVED SCHEDULE                ~-~");
		Log.i(TAG, "~-~                                                 ~-~");
		Log.i(TAG, "~-~              Date: " + date + "             ~-~");
		Log.i(TAG, "~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~");
		Log.i(TAG, "");
		Log.i(TAG, " DETAILS: ");
		Log.i(TAG, "-------------------------------------------------------");
		Log.i(TAG, " DESC: " + ScheduleHelper.getCmdDesc(context, cmd));
		Log.i(TAG, " CMD: " + cmd);
		Log.i(TAG, " ID:  " + scheduleId);
		Log.i(TAG, "-------------------------------------------------------");

		// Update last run
		DBSchedules dbSchedules = new DBSchedules(context);
		dbSchedules.open(false);
		dbSchedules.updateField(scheduleId, "last_run", lastRunTime);
		dbSchedules.close();

		mPM = context.getPackageManager();
		mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both ids are derived from the schedule id so different schedules do not overwrite each
		// other, e.g. schedule id 3 gives 9759 for progress and 9753 for the summary.
		mOngoingID = BASE_ID + scheduleId;
		mNotID = BASE_ID - scheduleId;

		// runCmd returns right after starting its thread, so onReceive finishes while the work is
		// still running.
		runCmd(cmd);

	}

	private void runCmd(final String cmd) {
		
		// The bar starts at 0 of 0 and shows the loading-apps text until the worker sends its
		// first per-app message.
		mOngoingNotification = AMUtil.startNotificationProgress(
			mContext,
			mNM, 0, 0,
			ScheduleHelper.getCmdDesc(mContext, cmd),
		    R.drawable.notification_icon, mOngoingID
		);
		mOngoingNotification.contentView.setTextViewText(R.id.status_pbar_msg, mContext.getString(R.string.prg_loading_apps));
		mNM.notify(mOngoingID, mOngoingNotification);
		
		new Thread() {
			public void run() {
				
				// This prepares a looper for the worker thread; the messages below go to the
				// handler's own looper, not this one.
				Looper.prepare();
				Log.i(TAG, "====================================");
				Log.i(TAG, "=          LOADING APPS ...        =");
				Log.i(TAG, "====================================");
				List<App> apps = getApps(cmd);
				int numOfApps = apps.size();
				Log.i(TAG, "====================================");
				Log.i(TAG, "=         DONE LOADING APPS        =");
				Log.i(TAG, "====================================");
				Log.i(TAG, " App count: " + numOfApps);
				Log.i(TAG, "Running cmd: " + cmd);
				
				// By default only the APK is backed up; data and market-link backup are switched
				// on for the commands checked next.
				boolean backupData = false, backupApk = true;
				String vendingDB = null;
				String[] tables = null;
				String thisPackageName = mContext.getPackageName();

				// The market database and its table list are fetched once here and reused for
				// every app in the loop.
				if (cmd.equals("cmd_backup_all_user_apps_and_data")
						|| cmd.equals("cmd_backup_all_sys_apps_and_data")
						|| cmd.equals("cmd_backup_all_apps_and_data")
						|| cmd.equals("cmd_redo_backups_for_newer_versions")
						|| cmd.equals("cmd_redo_all_new_apps_and_versions")
						|| cmd.equals("cmd_redo_backups_for_new_data")) {
					backupData = true;
					vendingDB = MarketHelper.getVendingDB();
					tables = MarketHelper.getDBTables(vendingDB);
				}

				// This command backs up data only; getApps limits it to apps that already have a
				// backup.
				if (cmd.equals("cmd_redo_backups_for_new_data")) {
					backupApk = false;
				}
				
				// With an empty app list no progress messages are sent, but the finished message
				// below is still posted.
				for (int i = 0; i < numOfApps; i += 1) {
					
					App app = apps.get(i);
					
					if (cmd.equals("cmd_backup_all_user_apps")
							|| cmd.equals("cmd_backup_all_user_apps_and_data")
							|| cmd.equals("cmd_backup_all_sys_apps")
							|| cmd.equals("cmd_backup_all_sys_apps_and_data")
							|| cmd.equals("cmd_backup_all_apps")
							|| cmd.equals("cmd_backup_all_apps_and_data")
							|| cmd.equals("cmd_redo_backups_for_new_data")
							|| cmd.equals("cmd_redo_backups_for_newer_versions")
							|| cmd.equals("cmd_redo_all_new_apps_and_versions")) {

						// BACKUP
						if (backupApk) {
							CMDHelper.backupAPK(app);
						}
						if (backupData) {
							List<String> filesToExclude = null;
							// Unless cache backup is enabled, the cache path is excluded relative
							// to the package, e.g. "com.example/cache".
							if (!AppManager.sBackupAppCache) {
								filesToExclude = new ArrayList<String>();
								filesToExclude.add(app.getPackageName() + "/cache");
							}
							CMDHelper.backupAppData(app, filesToExclude);
							MarketHelper.backupMarketLink(vendingDB, tables, app.getPackageName());
						}
						
					} else if (cmd.equals("cmd_delete_backups_for_uninstalled_apps")
							|| cmd.equals("cmd_delete_backups_for_user_apps")
							|| cmd.equals("cmd_delete_backups_for_system_apps")
							|| cmd.equals("cmd_delete_all_backups")) {

						// DELETE BACKUPS
						File apkFile = AMUtil.getBackupFile("APK", app.getPackageName());
						File dataFile = AMUtil.getBackupFile("DATA", app.getPackageName());
						File linkFile = AMUtil.getBackupFile("LINK", app.getPackageName());

						// The results of delete are ignored, so a backup kind that does not exist
						// for the app is simply skipped.
						apkFile.delete();
						dataFile.delete();
						linkFile.delete();
						
					} else if (cmd.equals("cmd_wipe_data_for_user_apps")
							|| cmd.equals("cmd_wipe_data_for_sys_apps")) {

						// WIPE DATA
						if (!thisPackageName.equals(app.getPackageName()))
							CMDHelper.clearData(app.getPackageName());
						
					} else if (cmd.equals("cmd_wipe_cache_for_user_apps")
							|| cmd.equals("cmd_wipe_cache_for_sys_apps")) {

						// WIPE CACHE
						CMDHelper.clearCache(app.getPackageName());
						
					}
					
					// A fresh Bundle and Message are built each time; e.g. the third of ten apps
					// shows "3/10" with that app's name.
					Bundle data = new Bundle();
					data.putInt("max", numOfApps);
					data.putInt("progress", i + 1);
					data.putString("title", app.getAppName());
					Message msg = new Message();
					msg.what = MSG_UPDATE_ONGOING_NOTIFICATION;
					msg.setData(data);
					handler.sendMessage(msg);
				}
				// This is sent after the loop, so the handler shows the summary only once every
				// app has been processed.
				Bundle data = new Bundle();
				Message msg = new Message();
				msg.what = MSG_FINISHED_COMMAND;
				data.putString("cmd", cmd);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Displays notification
	 * 
	 * @param cmd the command that finished running
	 */
	private void showNotification(final String cmd) {
		CharSequence tickerText = null;
		CharSequence contentTitle = null;
		CharSequence contentText = null;

		Calendar cal = Calendar.getInstance();
		long millis = cal.getTimeInMillis();
		// The summary uses a 12-hour time with AM/PM, while the receive log in onReceive uses
		// 24-hour time.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
		String date = sdf.format(millis);
		
		// A command matching none of the three groups leaves all three texts null when they are
		// passed to AMUtil.showNotification.
		if (cmd.equals("cmd_backup_all_user_apps")
				|| cmd.equals("cmd_backup_all_user_apps_and_data")
				|| cmd.equals("cmd_backup_all_sys_apps")
				|| cmd.equals("cmd_backup_all_sys_apps_and_data")
				|| cmd.equals("cmd_backup_all_apps")
				|| cmd.equals("cmd_backup_all_apps_and_data")
				|| cmd.equals("cmd_redo_backups_for_new_data")
				|| cmd.equals("cmd_redo_backups_for_newer_versions")
				|| cmd.equals("cmd_redo_all_new_apps_and_versions")) {
			// BACKUP
			tickerText = mContext.getString(R.string.not_title_scheduled_backup);
			contentTitle = mContext.getString(R.string.not_title_scheduled_backup);
			contentText = mContext.getString(R.string.not_msg_scheduled_backup, date);
			
		} else if (cmd.equals("cmd_delete_backups_for_uninstalled_apps")
				|| cmd.equals("cmd_delete_backups_for_user_apps")
				|| cmd.equals("cmd_delete_backups_for_system_apps")
				|| cmd.equals("cmd_delete_all_backups")) {
			// DELETE BACKUPS
			tickerText = mContext.getString(R.string.not_title_scheduled_delete);
			contentTitle = mContext.getString(R.string.not_title_scheduled_delete);
			contentText = mContext.getString(R.string.not_msg_scheduled_delete, date);
			
		} else if (cmd.equals("cmd_wipe_data_for_user_apps")
				|| cmd.equals("cmd_wipe_data_for_sys_apps")
				|| cmd.equals("cmd_wipe_cache_for_user_apps")
				|| cmd.equals("cmd_wipe_cache_for_sys_apps")) {
			// WIPE DATA OR CACHE
			tickerText = mContext.getString(R.string.not_title_scheduled_wipe);
			contentTitle = mContext.getString(R.string.not_title_scheduled_wipe);
			contentText = mContext.getString(R.string.not_msg_scheduled_wipe, date);
		}
		
		AMUtil.showNotification(mContext, tickerText, contentTitle, contentText, mNotID);
	}

	/**
	 * Returns the apps to run cmd on
	 * @param cmd the scheduled command
	 * @return the matching apps
	 */
	private List<App> getApps(String cmd) {
		// An unrecognised command matches no branch and returns this empty list, so the worker
		// loop does nothing.
		List<App> apps = new ArrayList<App>();
		if (cmd.equals("cmd_backup_all_user_apps")) {
			
			List<App> allApps = getAllApps();
			// The plain and the data variant of each command pick the same apps; they differ only
			// in what runCmd does with each app.
			apps.addAll(FilterHelper.filterDownloadedApps(allApps));
			
		} else if (cmd.equals("cmd_backup_all_user_apps_and_data")) {
			
			List<App> allApps = getAllApps();
			apps.addAll(FilterHelper.filterDownloadedApps(allApps));
			
		} else if (cmd.equals("cmd_backup_all_sys_apps")) {
			
			List<App> allApps = getAllApps();
			apps.addAll(FilterHelper.filterSystemApps(allApps));
			
		} else if (cmd.equals("cmd_backup_all_sys_apps_and_data")) {
			
			List<App> allApps = getAllApps();
			apps.addAll(FilterHelper.filterSystemApps(allApps));
			
		} else if (cmd.equals("cmd_backup_all_apps")) {
			
			List<App> allApps = getAllApps();
			apps.addAll(allApps);
			
		} else if (cmd.equals("cmd_backup_all_apps_and_data")) {
			
			List<App> allApps = getAllApps();
			apps.addAll(allApps);
			
		} else if (cmd.equals("cmd_redo_backups_for_new_data")) {
			
			List<App> allApps = getAllApps();
			apps.addAll(FilterHelper.filterHasBackup(allApps));
			
		} else if (cmd.equals("cmd_redo_backups_for_newer_versions")) {
			
			List<App> allApps = getAllApps();
			// For each installed app, the first backup with the same package name decides the
			// case, and break stops the search there.
			List<App> backups = getBackups(allApps);
			for (App app : allApps) {
				for (App backup : backups) {
					if (backup.getPackageName().equals(app.getPackageName())) {
						// 2: a newer version is installed than the backup
						if (backup.getBackupStatus() == 2) {
							apps.add(app);
						}
						break;
					}
				}
			}
			
		} else if (cmd.equals("cmd_redo_all_new_apps_and_versions")) {

			List<App> allApps = getAllApps();
			List<App> backups = getBackups(allApps);
			for (App app : allApps) {
				// 0: app has no backup yet
				if (app.getBackupType() == 0) {
					apps.add(app);
				} else {
					for (App backup : backups) {
						if (backup.getPackageName().equals(app.getPackageName())) {
							if (backup.getBackupStatus() == 2) {
								apps.add(app);
							}
							break;
						}
					}
				}
			}
		} else if (cmd.equals("cmd_delete_backups_for_uninstalled_apps")) {
			
			List<App> allApps = getAllApps();
			List<App> backups = getBackups(allApps);
			// Status 3 marks a backup whose package was not found among installed apps, i.e.
			// backups of uninstalled apps.
			apps.addAll(FilterHelper.filterBackupStatus(3, backups));
			
		} else if (cmd.equals("cmd_delete_backups_for_user_apps")) {
			
			List<App> allApps = getAllApps();
			List<App> backups = getBackups(allApps);
			// Backups carry a system flag that getBackups sets from which folder their APK lies
			// in.
			apps.addAll(FilterHelper.filterDownloadedApps(backups));
			
		} else if (cmd.equals("cmd_delete_backups_for_system_apps")) {
			
			List<App> allApps = getAllApps();
			List<App> backups = getBackups(allApps);
			apps.addAll(FilterHelper.filterSystemApps(backups));
			
		} else if (cmd.equals("cmd_delete_all_backups")) {
			
			// Passing null skips the version comparison in getBackups, so every status stays 3;
			// that does not matter here because all backups are deleted.
			List<App> backups = getBackups(null);
			apps.addAll(backups);
			
		} else if (cmd.equals("cmd_wipe_data_for_user_apps")) {
			
			List<App> allApps = getAllApps();
			apps.addAll(FilterHelper.filterDownloadedApps(allApps));
			
		} else if (cmd.equals("cmd_wipe_data_for_sys_apps")) {
			
			List<App> allApps = getAllApps();
			apps.addAll(FilterHelper.filterSystemApps(allApps));
			
		} else if (cmd.equals("cmd_wipe_cache_for_user_apps")) {
			
			List<App> allApps = getAllApps();
			apps.addAll(FilterHelper.filterDownloadedApps(allApps));
			
		} else if (cmd.equals("cmd_wipe_cache_for_sys_apps")) {
			
			List<App> allApps = getAllApps();
			apps.addAll(FilterHelper.filterSystemApps(allApps));
			
		}
		
		return apps;
	}
	
	/**
	 * Returns a list of all the installed packages on device
	 */
	private List<App> getAllApps() {

		// Flags 0 requests no optional package details; only the basic fields read below are used.
		List<PackageInfo> packs = mPM.getInstalledPackages(0);
		List<App> apps = new ArrayList<App>();
		
		int numOfApps = packs.size();
		for (int i = 0; i < numOfApps; i++) {

			PackageInfo pi = packs.get(i);
			ApplicationInfo ai = pi.applicationInfo;
			String appName = ai.loadLabel(mPM).toString();
			String packageName = pi.packageName;
			String sourceDir = ai.sourceDir;
			String dataDir = ai.dataDir;
			// FLAG_SYSTEM is one bit in flags; any nonzero result of the mask marks a system app,
			// and the same test with FLAG_EXTERNAL_STORAGE marks an app installed on external
			// storage.
			boolean isSystemApp = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			boolean isOnSD = ((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0);
			int versionCode = pi.versionCode;
			String versionName = pi.versionName;
			
			App app = new App();
			app.setAppName(appName);
			app.setPackageName(packageName);
			app.setSourceDir(sourceDir);
			app.setDataDir(dataDir);
			app.setIsSystemApp(isSystemApp);
			app.setIsOnSD(isOnSD);
			app.setVersionCode(versionCode);
			app.setVersionName(versionName);
			// Each installed app gets its backup type, which getApps checks for 0 in the new-apps
			// command.
			app.setBackupType(AMUtil.getBackupType(packageName));
			apps.add(app);
		}

		return apps;
	}

	/**
	 * Returns a list of all backups present in backup folder
	 */
	private List<App> getBackups(List<App> installedApps) {
		List<App> backups = new ArrayList<App>();
		List<File> files = new ArrayList<File>();
		// APKs are searched only in the user and system folders; app_data is used only to look up
		// each package's data archive.
		File userFolder = new File(AppManager.sBackupLocation, "/user_apps/");
		File systemFolder = new File(AppManager.sBackupLocation, "/system_apps/");
		File dataFolder = new File(AppManager.sBackupLocation, "/app_data/");
		
		/* List the files in both directories */
		File[] userApks = userFolder.listFiles();
		File[] systemApks = systemFolder.listFiles();

		/* Add the files in each directory to the list of files */
		if (userApks != null) {
			files.addAll(Arrays.asList(userApks));
		} else {
			Log.i(TAG, userFolder + " has no backups");
		}
		if (systemApks != null) {
			files.addAll(Arrays.asList(systemApks));
		} else {
			Log.i(TAG, systemFolder+ " has no backups");
		}

		int size = files.size();
		for (int i = 0; i < size; i++) {
			File file = files.get(i);
			// getPackageArchiveInfo returns null for files it cannot parse as a package; such
			// files are logged and skipped.
			PackageInfo pi = mPM.getPackageArchiveInfo(file.getAbsolutePath(), 0);
			
			if (pi != null) {
				ApplicationInfo ai = pi.applicationInfo;
				String sourceDir = file.getAbsolutePath();
				
				// This points the ApplicationInfo at the archive file so that loadLabel below can
				// read the label from it.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
					ai.sourceDir = sourceDir;
					ai.publicSourceDir = sourceDir;
				}
				
				String appName = ai.loadLabel(mPM).toString();
				String packageName = pi.packageName;
				String dataDir = null;
				// The data backup is expected as <package>.tar.gz in app_data; dataDir stays unset
				// when that file is absent.
				File data = new File(dataFolder, packageName + ".tar.gz");
				int versionCode = pi.versionCode;
				// 3: app not installed, 0: same version, 2: newer installed, 1: older installed
				int backupStatus = 3;
				
				if (installedApps != null) {
					for (App app : installedApps) {
						if (app.getPackageName().equals(packageName)) {
							// The backup's version is compared with the installed one; e.g. backup
							// 5 against installed 7 gives status 2, and backup 9 against installed
							// 7 gives 1.
							if (versionCode == app.getVersionCode()) {
								backupStatus = 0;
							} else if (versionCode < app.getVersionCode()) {
								backupStatus = 2;
							} else {
								backupStatus = 1;
							}
							break;
						}
					}
				}
				
				App app = new App();
				app.setIsBackup(true);
				app.setAppName(appName);
				app.setPackageName(packageName);
				app.setPackageInfo(pi);
				app.setApplicationInfo(ai);
				app.setLastModified(file.lastModified());
				app.setVersionCode(versionCode);
				app.setVersionName(pi.versionName);
				app.setSourceDir(sourceDir);
				if (data.exists()) {
					dataDir = data.getAbsolutePath();
					app.setDataDir(dataDir);
				}
				app.setBackupStatus(backupStatus);
				// A backup counts as a system app only when its path starts with the system backup
				// folder's absolute path.
				app.setIsSystemApp(sourceDir.startsWith(systemFolder
								.getAbsolutePath()));
				app.setBackupType(AMUtil.getBackupType(packageName));
				
				backups.add(app);
				
			} else {
				Log.i(TAG, "Failed getting package info for " + file);
			}
		}

		return backups;
	}
	
}
