/*
 * Runs one command, named by a "cmd_..." string, over a list of App objects on a background thread
 * and reports each per-app result to a UI Handler as Message codes from CMDHandler. onPreExecute
 * chooses the indicator: a horizontal progress bar and an optional ongoing notification for
 * several apps, or a progress dialog for a single app. doInBackground dispatches on the command
 * for each app, counts successes, collects failure text and advances the bar through
 * onProgressUpdate. Run-wide settings come from AppManager static fields. onPostExecute or
 * onCancelled then removes whatever indicator was shown.
 */
package com.valdaza.app.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.valdaza.app.manager.util.AMUtil;
import com.valdaza.app.manager.util.CMDHelper;
import com.valdaza.app.manager.util.MarketHelper;
import com.valdaza.app.manager.util.StaticVariables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The progress value passed to publishProgress is ignored: each call moves the bar on by one. The
 * Object[] result carries, in order, the app count, the success count, whether the bar was shown,
 * the failure details and the command string.
 */
public class CMDTask extends AsyncTask<Void, Integer, Object[]> {
	private static final String TAG = "CMDExecutor";
	
	/**
	 * Fetched once when the task is built; every progress widget, dialog and Dropbox client used
	 * below belongs to this instance.
	 */
	private AppManager mAppManager = AppManager.getAppManager();
	
	private Handler mHandler;
	private Context mContext;
	/**
	 * Compared with equals against each "cmd_..." key in doInBackground. A command matching no
	 * branch leaves success true, so every app counts as a success.
	 */
	private String mCmd;
	
	/**
	 * Must not be empty, because onPreExecute reads element 0 for the dialog text.
	 */
	private List<App> mApps;
	
	private String mTarFile;
	/**
	 * Read only by cmd_install_from_nandroid, which uses mApks.get(i) for mApps.get(i), so this
	 * list must be at least as long as mApps and in the same order.
	 */
	private List<HashMap<String, Object>> mApks;
	
	public CMDTask(Context context, Handler handler, String cmd, List<App> apps) {
		mHandler = handler;
		mContext = context;
		mCmd = cmd;
		mApps = apps;
	}
	
	/**
	 * Must be called before execute() when the command is cmd_install_from_nandroid; otherwise
	 * mApks is null when the loop reads it.
	 */
	public void setNandroidInfo(String tarFile, List<HashMap<String, Object>> apks) {
		mTarFile = tarFile;
		mApks = apks;
	}
	
	@Override
	protected void onPreExecute() {
		Log.i(TAG, "onPreExecute()");
		super.onPreExecute();
		// The messages array is used as index 0 for the single-app dialog text, index 1 for the
		// progress bar title and index 2 for the notification title; a null entry suppresses that
		// indicator.
		final int numOfApps = mApps.size();
		final String[] messages = CMDHelper.getCMDMessages(mContext, mCmd, mApps.get(0).getAppName());
		final String progressTitle = messages[1];
		final String notificationTitle = messages[2];
		// With several apps but a null progress title, nothing is shown at all, and doInBackground
		// then publishes no progress because the bar stays hidden.
		if (numOfApps > 1 && progressTitle != null) {
			// Show horizontal progress
			mAppManager.showProgressHorizontal(numOfApps, 0, true, progressTitle, true, 0, true, true);
			if (AppManager.sShowNotifications) {
				// Kept in a static field so that CMDHandler can update it, and onPostExecute or
				// onCancelled can cancel it, under ONGOING_NOTIFICATION_ID.
				AppManager.sOngoingNotification = AMUtil.startNotificationProgress(mContext,
						AppManager.sNotificationManager, numOfApps, 0, notificationTitle,
						R.drawable.notification_icon, AppManager.ONGOING_NOTIFICATION_ID);
			}
		} else if (numOfApps == 1 && messages[0] != null) {
			// Display Dialog Alert
			mAppManager.mDialogs.setDialogMessage(messages[0]);
			mAppManager.showDialog(Dialogs.DIALOG_PROGRESS);
		}
	}
	
	@Override
	protected Object[] doInBackground(Void... params) {
		
		int numOfApps = mApps.size();
		// Whether progress is published is fixed once, from the bar onPreExecute may have shown.
		// That happens only for more than one app with a progress title; a single app gets the
		// progress dialog and no per-app progress.
		boolean publishProgress = (mAppManager.mPbarLayout.getVisibility() == View.VISIBLE);
		
		// Receives one line per failed step; onPostExecute only logs it.
		StringBuilder details = new StringBuilder();
		String thisPackageName = mContext.getPackageName();
		
		// Backup and Restore Options
		boolean backupApp = false;
		boolean backupData = false;
		boolean backupLink = false;
		boolean restoreApp = false;
		boolean restoreData = false;
		boolean restoreLink = false;
		String vendingDB = null;
		String[] tables = null;
		int successCount = 0;
		int appNum = 0;
		
		// Backup parts follow sBackupMode: BACKUP_APP_DATA sets the app and data flags,
		// BACKUP_APP_DATA_LINK sets all three, and BACKUP_DATA sets only data. The Dropbox command
		// reuses the same flags to choose which local files to upload.
		if (mCmd.equals("cmd_backup") || mCmd.equals("cmd_backup_to_dropbox")) {
			if (AppManager.sIsRootUser) {
				backupApp = (AppManager.sBackupMode == AppManager.BACKUP_APP
						|| AppManager.sBackupMode == AppManager.BACKUP_APP_DATA
						|| AppManager.sBackupMode == AppManager.BACKUP_APP_DATA_LINK);
				backupData = (AppManager.sBackupMode == AppManager.BACKUP_DATA
						|| AppManager.sBackupMode == AppManager.BACKUP_APP_DATA
						|| AppManager.sBackupMode == AppManager.BACKUP_APP_DATA_LINK);
				backupLink = (AppManager.sBackupMode == AppManager.BACKUP_APP_DATA_LINK);
			} else {
				// Not a rooted user so just back up the APKs
				backupApp = true;
			}
		} else if (mCmd.equals("cmd_restore") || mCmd.equals("cmd_install_from_nandroid")) {
			restoreApp  = (AppManager.sRestoreMode == AppManager.RESTORE_APP
					 || AppManager.sRestoreMode == AppManager.RESTORE_APP_DATA
					 || AppManager.sRestoreMode == AppManager.RESTORE_APP_DATA_LINK);
			restoreData = (AppManager.sRestoreMode == AppManager.RESTORE_DATA
					 || AppManager.sRestoreMode == AppManager.RESTORE_APP_DATA
					 || AppManager.sRestoreMode == AppManager.RESTORE_APP_DATA_LINK);
			restoreLink = (AppManager.sRestoreMode == AppManager.RESTORE_APP_DATA_LINK);
		}
		
		// The market database path and its tables are loaded once before the loop, and only for a
		// root user running a command that touches market links. In every other case both stay
		// null.
		if (AppManager.sIsRootUser && (
				(mCmd.equals("cmd_backup") && backupLink )
				|| (mCmd.equals("cmd_restore") && restoreLink)
				|| mCmd.equals("cmd_break_market_link")
				|| mCmd.equals("cmd_link_to_market")
				|| mCmd.equals("cmd_set_auto_update"))) {
			vendingDB = MarketHelper.getVendingDB();
			tables = MarketHelper.getDBTables(vendingDB);
		}
		
		if ((mCmd.equals("cmd_restore") && restoreLink)
				|| mCmd.equals("cmd_link_to_market")) {
			// The account is resolved once and cached in a static field. Storing "" when none is
			// found keeps later runs from querying again, since the null test then fails.
			if (AppManager.sMarketAccount == null) {
				List<String> accounts = MarketHelper.getMarketAccounts();
				if (accounts.size() > 0) {
					AppManager.sMarketAccount = accounts.get(0);
				} else {
					Log.i(TAG, "No market account found!");
					AppManager.sMarketAccount = "";
				}
			}
		}
		
		// Apps run in list order, and i is also the index into mApks for nandroid installs.
		for (int i = 0; i < numOfApps; i++) {
			App app = mApps.get(i);
			
			// Stop processing the remaining apps once the task has been cancelled
			if (isCancelled()) {
				Log.i(TAG, "Cancelling '" + mCmd + "' for remaining apps !");
				break;
			}
			
			String  packageName = app.getPackageName();
			String  appName = app.getAppName();
			int versionCode = app.getVersionCode();
			// Starts true, so an app that a branch skips, such as this app's own package or an app
			// on the ignore list, still counts as a success.
			boolean success = true;
			
			Log.i(TAG, "CMD: " + mCmd + " package: " + packageName);
			
			if (mCmd.equals("cmd_uninstall")) {
				// Uninstalling this app's own package is skipped without an alert.
				if (!thisPackageName.equals(packageName)) {
					MarketHelper.avoidMarketFC();
					success = CMDHelper.uninstallAPK(app);
					if (success) {
						Log.i(TAG, "Uninstalled " + app.getPackageName() + " ... ");
						Bundle data = new Bundle();
						data.putString("packageName", app.getPackageName());
						Message msg = new Message();
						msg.setData(data);
						msg.what = CMDHandler.MSG_UNINSTALLED_APP;
						mHandler.sendMessage(msg);
						// This second message only goes out after a successful uninstall, and only
						// while the delete-on-uninstall setting is on.
						if (AppManager.sDeleteBackupOnUninstall) {
							Bundle deleteBackupData = new Bundle();
							deleteBackupData.putString("packageName", app.getPackageName());
							Message deleteBackupMsg = new Message();
							deleteBackupMsg.setData(deleteBackupData);
							// MSG_DELETED_APP is the same code sent after a backup is deleted, so
							// uninstalling can also drop the backup.
							deleteBackupMsg.what = CMDHandler.MSG_DELETED_APP;
							mHandler.sendMessage(deleteBackupMsg);
						}
					} else {
						details.append("Failed to uninstall: " + app.getAppName() + "\n");
						Log.i(TAG, "Failed to uninstall " + app.getAppName() + " (" + app.getPackageName() + ")");
					}
					// A failed uninstall shows an alert and also adds a line to the details.
					if (!success) {
						Bundle data = new Bundle();
						data.putString("alert_msg", "Failed to uninstall " + app.getAppName());
						Message msg = new Message();
						msg.setData(data);
						msg.what = CMDHandler.MSG_SEND_ALERT;
						mHandler.sendMessage(msg);
					}
				}
			} else if (mCmd.equals("cmd_backup")) {
				// The three flags start true so that a part that was not requested never reads as
				// failed. The app's success follows only the APK step; a failed data or link step
				// adds a line to the details.
				boolean aSuccess = true, dSuccess = true, lSuccess = true;
				if (backupApp) {
					if (AppManager.sIsRootUser) {
						aSuccess = CMDHelper.backupAPK(app);
					} else {
						// Without root the APK is copied directly. For example, a user app
						// com.example.foo goes to sBackupLocation +
						// "/user_apps/com.example.foo.apk".
						String backupFolder = app.isSystemApp() ? "/system_apps/" : "/user_apps/";
						String destApk = AppManager.sBackupLocation + backupFolder + app.getPackageName() + ".apk";
						aSuccess = AMUtil.copyFile(new File(app.getSourceDir()), new File(destApk));
					}
					success = aSuccess;
				}
				if (backupData) {
					List<String> filesToExclude = null;
					// Excludes the app's cache only when cache backup is off; the entry is the
					// path packageName + "/cache".
					if (!AppManager.sBackupAppCache) {
						filesToExclude = new ArrayList<String>();
						filesToExclude.add(app.getPackageName() + "/cache");
					}
					dSuccess = CMDHelper.backupAppData(app, filesToExclude);
				}
				if (backupLink) {
					lSuccess = MarketHelper.backupMarketLink(vendingDB, tables, app.getPackageName());
				}
				if (!aSuccess) details.append("Failed to backup: " + app.getSourceDir()).append("\n");
				if (!dSuccess) details.append("Failed to backup: " + app.getDataDir()).append("\n");
				if (!lSuccess) details.append("Failed to backup the market link for " + app.getAppName()).append("\n");
				// True when the app's backup type is neither 0 nor 1.
				boolean isInBackupTab = (app.getBackupType()!=1 && app.getBackupType()!=0);
				// Sizes are read from the backup files after the backup step. A missing file has
				// length 0, so a failed APK copy reports a code size of 0.
				File backupFile = AMUtil.getBackupFile("APK", packageName);
				File dataBackupFile = AMUtil.getBackupFile("DATA", packageName);
				File systemFolder = new File(AppManager.sBackupLocation, "/system_apps/");
				int backupStatus = BackupData.getBackupStatus(versionCode, packageName);
				int backupType = AMUtil.getBackupType(packageName);
				long codeSize = backupFile.length();
				long dataSize = dataBackupFile.length();
				// The data size is added only when the data backup exists. For example, a code
				// size of 2,000,000 and a data size of 500,000 give a total of 2,500,000.
				long totalSize = codeSize;
				String sourceDir = backupFile.getAbsolutePath();
				// A new App is built from the files now on disk and sent with MSG_BACKED_UP_APP.
				CMDHandler.sApp = new App();
				CMDHandler.sApp.setBackupType(backupType);
				CMDHandler.sApp.setBackupStatus(backupStatus);
				CMDHandler.sApp.setIsBackup(true);
				CMDHandler.sApp.setAppName(appName);
				CMDHandler.sApp.setAppIcon(app.getAppIcon());
				CMDHandler.sApp.setPackageName(packageName);
				CMDHandler.sApp.setLastModified(backupFile.lastModified());
				CMDHandler.sApp.setVersionCode(versionCode);
				CMDHandler.sApp.setVersionName(app.getVersionName());
				CMDHandler.sApp.setSourceDir(sourceDir);
				if (dataBackupFile.exists()) {
					CMDHandler.sApp.setDataDir(dataBackupFile.getAbsolutePath());
					CMDHandler.sApp.setDataSize(dataSize);
					totalSize += dataSize;
				}
				CMDHandler.sApp.setCodeSize(codeSize);
				CMDHandler.sApp.setTotalSize(totalSize);
				CMDHandler.sApp.setBackupStatus(backupStatus);
				// The system flag is derived from whether the backup APK path starts with the
				// system_apps backup folder, not from the installed app.
				CMDHandler.sApp.setIsSystemApp(sourceDir.startsWith(systemFolder.getAbsolutePath()));
				CMDHandler.sApp.setBackupType(AMUtil.getBackupType(packageName));
				Bundle data = new Bundle();
				data.putBoolean("isInBackupTab", isInBackupTab);
				data.putString("packageName", app.getPackageName());
				Message msg = new Message();
				msg.setData(data);
				// The message holds its own reference to the new App, so the next iteration can
				// replace CMDHandler.sApp without changing a message that is already queued.
				msg.obj = CMDHandler.sApp;
				msg.what = CMDHandler.MSG_BACKED_UP_APP;
				mHandler.sendMessage(msg);
			} else if (mCmd.equals("cmd_restore")) {
				// Restoring over this app's own package is skipped and no message is sent.
				if (!thisPackageName.equals(packageName)) {
					boolean rApp = true, rData = true, rLink = true;
					MarketHelper.avoidMarketFC();
					if (restoreApp) {
						File apk = AMUtil.getBackupFile("APK", app.getPackageName());
						rApp = CMDHelper.restoreApp(AppManager.sInstallerPackageName, AppManager.sRestoreToLocation, apk);
					}
					if (restoreData) {
						rData = CMDHelper.restoreData(AMUtil.getBackupFile("DATA", app.getPackageName()));
						// Permissions are fixed after any data restore attempt, even a failed one,
						// and that result is not checked.
						CMDHelper.fixPerms(packageName);
					}
					if (restoreLink) {
						rLink = MarketHelper.restoreMarketLink(vendingDB, tables, AppManager.sMarketAccount, app);
					}
					// All requested parts must succeed; the parts that were not requested stay
					// true.
					success = (rApp && rData && rLink);
					if (!rApp) details.append("Failed to restore the apk file for " + app.getAppName()).append("\n");
					if (!rData) details.append("Failed to restore data for " + app.getAppName()).append("\n");
					if (!rLink) details.append("Failed to restore the market link for " + app.getAppName()).append("\n");
					CMDHandler.sApp = new App();
					CMDHandler.sApp.setAppName(appName);
					CMDHandler.sApp.setPackageName(packageName);
					CMDHandler.sApp.setAppIcon(app.getAppIcon());
					CMDHandler.sApp.setVersionCode(versionCode);
					CMDHandler.sApp.setVersionName(app.getVersionName());
					CMDHandler.sApp.setBackupType(AMUtil.getBackupType(packageName));
					try {
						// If the package is not installed, only the basic fields set above are
						// filled, and MSG_RESTORED_APP is still sent.
						PackageInfo pi = AppManager.sPM.getPackageInfo(packageName, 0);
						ApplicationInfo ai = pi.applicationInfo;
						boolean isSystemApp = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
						boolean isOnSd = (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
						long lastModified;
						Date date;
						// On platforms whose PackageInfo has no lastUpdateTime field, the
						// NoSuchFieldError fallback uses the installed APK file's modification
						// time.
						try {
							date = new Date(lastModified = pi.lastUpdateTime);
						} catch (NoSuchFieldError e) {
							date = new Date(lastModified = new File(ai.sourceDir).lastModified());
						}
						// The component is named with the package name for both parts. Its enabled
						// setting is combined with ai.enabled by AMUtil.isComponentEnabled to
						// decide the enabled flag.
						ComponentName cn = new ComponentName(packageName, packageName);
						int componentEnabledSetting = AppManager.sPM.getComponentEnabledSetting(cn);
						boolean defaultValue = ai.enabled;
						boolean isEnabled = AMUtil.isComponentEnabled(componentEnabledSetting, defaultValue);
						CMDHandler.sApp.setSourceDir(ai.sourceDir);
						CMDHandler.sApp.setDataDir(ai.dataDir);
						CMDHandler.sApp.setIsSystemApp(isSystemApp);
						CMDHandler.sApp.setIsOnSD(isOnSd);
						CMDHandler.sApp.setLastModified(lastModified);
						CMDHandler.sApp.setIsEnabled(isEnabled);
						CMDHandler.sApp.setDateString(DateFormat.getDateInstance().format(date));
						int defaultInstallLoc = AMUtil.getDefaultInstallLocation(mContext.getApplicationContext(), ai, packageName);
						CMDHandler.sApp.setDefaultInstallLoc(defaultInstallLoc);
					} catch (PackageManager.NameNotFoundException e) {
						Log.i(TAG, packageName + " was not found by package manager!");
					}
					Bundle data = new Bundle();
					data.putString("packageName", app.getPackageName());
					Message msg = new Message();
					msg.setData(data);
					msg.obj = CMDHandler.sApp;
					msg.what = CMDHandler.MSG_RESTORED_APP;
					mHandler.sendMessage(msg);
				}
			} else if (mCmd.equals("cmd_freeze") || mCmd.equals("cmd_unfreeze")) {
				// Only cmd_unfreeze enables the app; cmd_freeze disables it. The alert text below
				// reports the result of the same choice.
				boolean enable = mCmd.equals("cmd_unfreeze");
				success = CMDHelper.setAppEnabledState(app.getPackageName(), enable);
				if (success) {
					Bundle data = new Bundle();
					data.putString("packageName", app.getPackageName());
					data.putBoolean("enabled", enable);
					Message msg = new Message();
					msg.setData(data);
					msg.what = CMDHandler.MSG_ENABLED_STATE_CHANGED;
					mHandler.sendMessage(msg);
				} else {
					Bundle data = new Bundle();
					data.putString("alert_msg", "Failed to " + (mCmd.equals("cmd_freeze") ? "freeze" : "defrost") + " " + app.getAppName());
					Message msg = new Message();
					msg.setData(data);
					msg.what = CMDHandler.MSG_SEND_ALERT;
					mHandler.sendMessage(msg);
				}
			} else if (mCmd.equals("cmd_force_close")) {
				// Apps on the ignore list are not killed and still count as successes.
				if (!app.isOnIgnoreList()) {
					success = CMDHelper.killApp(app.getPackageName());
					if (success) {
						Bundle data = new Bundle();
						data.putString("packageName", app.getPackageName());
						Message msg = new Message();
						msg.setData(data);
						msg.what = CMDHandler.MSG_KILLED_APP;
						mHandler.sendMessage(msg);
					}
				}
			} else if (mCmd.equals("cmd_wipe_data")) {
				// Wiping this app's own data is skipped; on success the handler is asked to
				// refresh the app's size.
				if (!thisPackageName.equals(packageName)) {
					success = CMDHelper.clearData(packageName);
					if (success) {
						Bundle data = new Bundle();
						data.putString("packageName", app.getPackageName());
						Message msg = new Message();
						msg.setData(data);
						msg.what = CMDHandler.MSG_UPDATE_APP_SIZE;
						mHandler.sendMessage(msg);
					}
				}
			} else if (mCmd.equals("cmd_wipe_cache")) {
				// The cache clear result is not checked: this always counts as a success and sends
				// the same MSG_UPDATE_APP_SIZE as a data wipe.
				CMDHelper.clearCache(packageName);
				Bundle data = new Bundle();
				data.putString("packageName", app.getPackageName());
				Message msg = new Message();
				msg.setData(data);
				msg.what = CMDHandler.MSG_UPDATE_APP_SIZE;
				mHandler.sendMessage(msg);
			} else if (mCmd.equals("cmd_zipalign")) {
				success = CMDHelper.zipalignAPK(app);
			} else if (mCmd.equals("cmd_fix_perms")) {
				success = CMDHelper.fixPerms(packageName);
			} else if (mCmd.equals("cmd_link_to_market")) {
				MarketHelper.avoidMarketFC();
				success = MarketHelper.restoreMarketLink(vendingDB, tables, AppManager.sMarketAccount, app);
			} else if (mCmd.equals("cmd_break_market_link")) {
				MarketHelper.avoidMarketFC();
				// The market link is backed up before it is removed, and only the result of the
				// removal is counted.
				MarketHelper.backupMarketLink(vendingDB, tables, packageName);
				success = MarketHelper.removeMarketLink(vendingDB, tables, app);
			} else if (mCmd.equals("cmd_move_to_sd") || mCmd.equals("cmd_move_to_phone")) {
				if (!thisPackageName.equals(packageName)) {
					boolean moveToSD = mCmd.equals("cmd_move_to_sd");
					// The direction comes from the command name, and the installer package name is
					// passed along with the app.
					success = CMDHelper.moveApp(moveToSD, AppManager.sInstallerPackageName, app);
				}
			} else if (mCmd.equals("cmd_delete_backup")) {
				File apkFile = AMUtil.getBackupFile("APK", packageName);
				File dataFile = AMUtil.getBackupFile("DATA", packageName);
				File linkFile = AMUtil.getBackupFile("LINK", packageName);
				boolean deletedApk = true, deletedData = true, deletedLink = true;
				// A file that does not exist counts as deleted. MSG_DELETED_APP goes out when the
				// APK backup is gone, even if the data or link deletion failed.
				if (apkFile.exists()) deletedApk = apkFile.delete();
				if (dataFile.exists()) deletedData = dataFile.delete();
				if (linkFile.exists()) deletedLink = linkFile.delete();
				success = (deletedApk && deletedData && deletedLink);
				if (deletedApk) {
					Bundle data = new Bundle();
					data.putString("packageName", app.getPackageName());
					Message msg = new Message();
					msg.setData(data);
					msg.what = CMDHandler.MSG_DELETED_APP;
					mHandler.sendMessage(msg);
				}
			} else if (mCmd.equals("cmd_set_auto_update")) {
				HashMap<String, Object> autoUpdateInfo = null;
				// Linear search of sAutoUpdates by its "packageName" entry. The matching map must
				// also hold "newDB", "identifier", "table" and "new_state"; an app with no entry
				// counts as a failure.
				for (HashMap<String, Object> hm : AppManager.sAutoUpdates) {
					String pName = (String) hm.get("packageName");
					if (pName.equals(packageName)) {
						autoUpdateInfo = hm;
						break;
					}
				}
				if (autoUpdateInfo != null) {
					boolean newDB = (Boolean) autoUpdateInfo.get("newDB");
					String identifier = (String) autoUpdateInfo.get("identifier");
					String table = (String) autoUpdateInfo.get("table");
					boolean state = (Boolean) autoUpdateInfo.get("new_state");

					MarketHelper.avoidMarketFC();
					success = MarketHelper.setAutoUpdate(vendingDB, table, state, newDB, identifier, packageName);
				} else {
					success = false;
				}
			} else if (mCmd.equals("cmd_backup_to_dropbox")) {
				// Only the backup parts selected by the backup mode are uploaded, and a local file
				// that does not exist is logged and skipped without counting as a failure.
				List<File> files = new ArrayList<File>();
				if (backupApp) files.add(AMUtil.getBackupFile("APK", packageName));
				if (backupData) files.add(AMUtil.getBackupFile("DATA", packageName));
				if (backupLink) files.add(AMUtil.getBackupFile("LINK", packageName));
				for (File file : files) {
					if (!file.exists()) {
						Log.i(TAG, file + " does not exist. Skipped dropbox upload for this file");
					} else {
						FileInputStream fis = null;
						try {
							String baseFolder = file.getParentFile().getName();
							fis = new FileInputStream(file);
							// The remote path keeps the local parent folder name. For example, a
							// file apks/foo.apk goes to sDropboxFolder + "apks/foo.apk",
							// overwriting any file already there.
							String path = AppManager.sDropboxFolder + baseFolder + "/" + file.getName();
							Log.i(TAG, "uploading " + file+" to dropbox dest: " + path);
							DropboxAPI.UploadRequest request = mAppManager.mDropBoxHelper.getApi()
									.putFileOverwriteRequest(path, fis, file.length(), new ProgressListener() {
										@Override
										public long progressInterval() {
											return 500;
										}
	
										@Override
										public void onProgress(long bytes, long total) {	
										}
									});
							// Upload runs on this background thread and blocks until it finishes
							// or throws one of the exceptions caught below.
							if (request != null) {
								request.upload();
							}
						} catch (DropboxUnlinkedException e) {
							// The AuthSession wasn't properly authenticated or
							// user unlinked.
							success = false;
							Log.i(TAG, "This app wasn't authenticated properly.", e);
						} catch (DropboxFileSizeException e) {
							// File size too big to upload via the API
							success = false;
							Log.i(TAG, "This file is too big to upload", e);
						} catch (DropboxPartialFileException e) {
							// We canceled the operation
							success = false;
							Log.i(TAG, "Upload canceled", e);
						} catch (DropboxServerException e) {
							// Server-side exception. These are examples of what
							// could happen,
							// but we don't do anything special with them here.
							if (e.error == DropboxServerException._401_UNAUTHORIZED) {
								// Unauthorized, so we should unlink them. You
								// may want to
								// automatically log the user out in this case.
							} else if (e.error == DropboxServerException._403_FORBIDDEN) {
								// Not allowed to access this
							} else if (e.error == DropboxServerException._404_NOT_FOUND) {
								// path not found (or if it was the thumbnail,
								// can't be
								// thumbnailed)
							} else {
								// Something else
							}
							// This gets the Dropbox error, translated into the
							// user's
							// language
							String error = e.body.userError;
							if (error == null) {
								error = e.body.error;
							}
							success = false;
							Log.i(TAG, "error: " + error, e);
						} catch (DropboxIOException e) {
							// Happens all the time, probably want to retry
							// automatically.
							success = false;
							Log.i(TAG, "Network error.  Try again.", e);
						} catch (DropboxParseException e) {
							// Probably due to Dropbox server restarting, should
							// retry
							success = false;
							Log.i(TAG, "Dropbox error.  Try again.", e);
						} catch (DropboxException e) {
							// Unknown error
							success = false;
							Log.i(TAG, "Unknown error.  Try again.", e);
						} catch (FileNotFoundException e) {
							success = false;
						} finally {
							// The stream is closed in every outcome, and an error while closing is
							// ignored.
							try {
								if (fis != null) fis.close();
							} catch (IOException e) {}
						}
	
						// The alert names the app's APK file, meaning the part of getSourceDir
						// after the last "/", whichever of the app's files failed.
						if (!success) {
							Bundle data = new Bundle();
							data.putString("alert_msg", "Failed to send " + app.getSourceDir().substring(app.getSourceDir().lastIndexOf("/") + 1)+ " to Dropbox!");
							Message msg = new Message();
							msg.setData(data);
							msg.what = CMDHandler.MSG_SEND_ALERT;
							mHandler.sendMessage(msg);
						}
					}
				}
			} else if (mCmd.equals("cmd_convert_to_system_app")) {
				// The enabled flag for the move is computed after the package manager is asked for
				// the new source path, so the message reflects where the APK now lives.
				success = CMDHelper.moveApkToSystem(app);
				try {
					ApplicationInfo ai = AppManager.sPM.getApplicationInfo(packageName, 0);
					Bundle data = new Bundle();
					// MSG_MOVED_APP is sent whether or not the move succeeded. It carries the
					// source path the package manager reports afterwards.
					Message msg = mHandler.obtainMessage(CMDHandler.MSG_MOVED_APP);
					data.putString("sourceDir", ai.sourceDir);
					data.putString("packageName", packageName);
					data.putBoolean("setAsSystemApp", true);
					msg.setData(data);
					mHandler.sendMessage(msg);
				} catch (PackageManager.NameNotFoundException e) {	}
			} else if (mCmd.equals("cmd_convert_to_user_app")) {
				success = CMDHelper.moveApkToPhone(app);
				// Same as the system-app branch with setAsSystemApp false; if the package manager
				// no longer knows the package, no message is sent.
				try {
					ApplicationInfo ai = AppManager.sPM.getApplicationInfo(packageName, 0);
					Bundle data = new Bundle();
					Message msg = mHandler.obtainMessage(CMDHandler.MSG_MOVED_APP);
					data.putString("sourceDir", ai.sourceDir);
					data.putString("packageName", packageName);
					data.putBoolean("setAsSystemApp", false);
					msg.setData(data);
					mHandler.sendMessage(msg);
				} catch (PackageManager.NameNotFoundException e) {	}
			} else if (mCmd.equals("cmd_install_from_nandroid")) {
				// Each entry gives the archive "path" inside mTarFile and may give a
				// "packageName". When the name is absent, that one file is extracted to
				// .nandroid_restore on the SD card and the name is read from its archive info.
				HashMap<String, Object> apk = mApks.get(i);
				File tmpDir = new File(StaticVariables.SDCARD + "/.nandroid_restore");
				String path = (String) apk.get("path");
				String apkPackageName = (String) apk.get("packageName");
				if (apkPackageName == null) {
					CMDHelper.untarFiles(tmpDir, mTarFile, path);
					PackageInfo pi = AppManager.sPM.getPackageArchiveInfo(tmpDir + "/" + path, 0);
					if (pi != null) {
						apkPackageName = pi.packageName;
					}
				}
				if (apkPackageName != null) {
					// The restore flags come from sRestoreMode. Permissions are fixed only when
					// data was restored, and the notice is sent 1500 ms later instead of right
					// away.
					success = CMDHelper.restoreFromNandroid(restoreData, restoreApp, mTarFile, path, apkPackageName);
					if (success) {
						if (restoreData) CMDHelper.fixPerms(apkPackageName);
						Bundle data = new Bundle();
						data.putString("packageName", apkPackageName);
						Message msg = new Message();
						msg.setData(data);
						msg.what = CMDHandler.MSG_RESTORED_APK_FROM_NANDROID;
						mHandler.sendMessageDelayed(msg, 1500);
					}
				} else {
					// With no package name from the map or the archive, nothing is restored and
					// only a log line is written.
					Log.i(TAG, "Failed getting package info for " + tmpDir + "/" + path);
				}
			}
			
			if (publishProgress) {
				// The icon is expected to be a BitmapDrawable. A new drawable wraps its bitmap,
				// and it is passed with the message through static fields that onProgressUpdate
				// reads on the UI thread.
				AppManager.sPbarIcon =  new BitmapDrawable(((BitmapDrawable) app.getAppIcon()).getBitmap());
				AppManager.sPbarMessage = app.getAppName() + " v." + app.getVersionName();
				publishProgress(1);
				if (AppManager.sShowNotifications) {
					// appNum counts only apps reported to the notification. The id matches the
					// ongoing notification started in onPreExecute.
					appNum++;
					Bundle data = new Bundle();
					data.putInt("id", AppManager.ONGOING_NOTIFICATION_ID);
					data.putInt("max", numOfApps);
					data.putInt("progress", appNum);
					data.putString("title", app.getAppName());
					Message msg = new Message();
					msg.what = CMDHandler.MSG_UPDATE_NOTIFICATION_PROGRESS;
					msg.setData(data);
					mHandler.sendMessage(msg);
				}
			}
			
			// Counts apps that finished, even when a branch skipped the work; the total goes into
			// slot 1 of the result.
			if (success) successCount++;
		}
		
		// Slot 2 tells onPostExecute whether a progress bar was shown and must be hidden.
		return new Object[]{ numOfApps, successCount, publishProgress, details, mCmd };
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// Advances the bar by one per publish. For example, a progress of 2 of 3 gives
		// floor(66.67) = 66, shown as "2/3" and "66%".
		final int max = mAppManager.mPbarHorz.getMax();
		final int progress = mAppManager.mPbarHorz.getProgress()+1;
		final int perc = (int) Math.floor(((double)progress/(double)max) * 100);
		// The icon is applied to both the title image and the bar image only when one was set; the
		// message text is always refreshed.
		if (AppManager.sPbarIcon != null) {
			mAppManager.mPbarTitleImg.setBackgroundDrawable(AppManager.sPbarIcon);
			mAppManager.mPbarImage.setBackgroundDrawable(AppManager.sPbarIcon);
		}
		mAppManager.mPbarHorz.setProgress(progress);
		mAppManager.mPbarCount.setText(progress+"/"+max);
		mAppManager.mPbarPerc.setText(perc+"%");
		mAppManager.mPbarMsg.setText(AppManager.sPbarMessage);
	}
	
	@Override
	protected void onCancelled() {
		// AsyncTask does not call onPostExecute after a cancel, so this method is the only cleanup
		// path in that case.
		super.onCancelled();
		Log.i(TAG, "onCancelled()");
		// Cancelling tears down every indicator onPreExecute may have shown, including the
		// ongoing notification.
		mAppManager.hideProgressHorizontal();
		mAppManager.showProgressSpinner(false);
		mAppManager.removeDialog(Dialogs.DIALOG_PROGRESS);
		if (AppManager.sShowNotifications) AppManager.sNotificationManager.cancel(AppManager.ONGOING_NOTIFICATION_ID);
		// The cancel alert is shown for 4000 on top of the teardown, whether or not any app had
		// already finished.
		mAppManager.showAlert(mContext.getString(R.string.alert_cancelled_operation), 4000);
	}
	
	@Override
	protected void onPostExecute(Object[] results) {
		super.onPostExecute(results);
		// The casts follow the slot order built at the end of doInBackground.
		final int numOfApps = (Integer) results[0];
		final int numOfSuccesses = (Integer) results[1];
		final boolean hideProgress = (Boolean) results[2];
		final StringBuilder details = (StringBuilder) results[3];
		final String cmd = (String) results[4];
		
		Log.i(TAG, "===========================================");
		Log.i(TAG, " onPostExecute()");
		Log.i(TAG, " Finished running " + cmd);
		Log.i(TAG, " Number of apps: " + numOfApps);
		Log.i(TAG, " Number of successes: " + numOfSuccesses);
		Log.i(TAG, " Details: " + details.toString());
		Log.i(TAG, "===========================================");
		
		// The bar is hidden only when it was shown. The dialog and the spinner are removed every
		// time, since the single-app path may have shown the dialog.
		if (hideProgress) mAppManager.hideProgressHorizontal();
		mAppManager.removeDialog(Dialogs.DIALOG_PROGRESS);
		mAppManager.showProgressSpinner(false);
		if (AppManager.sShowNotifications) {
			AppManager.sNotificationManager.cancel(AppManager.ONGOING_NOTIFICATION_ID);
			// The ongoing notification is replaced by a per-command summary built from the success
			// count; when the first message is null, no summary is shown.
			String[] notificationMsgs = CMDHelper.notificationMessages(mContext, cmd, numOfSuccesses);
			int id = CMDHelper.getNotificationId(mContext, cmd);
			if (notificationMsgs[0] != null) AMUtil.showNotification(mContext, notificationMsgs[1], notificationMsgs[0], notificationMsgs[2], id);
		}
	}
}
