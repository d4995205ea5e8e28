/*
 * Handles package add, replace, change and remove broadcasts on a new background thread. When
 * external storage is mounted, it can copy the installed APK into a backup folder, falling back to
 * a root busybox copy, or delete an uninstalled app's backups. When the scanned_apps setting is
 * true, it then keeps the DBApps table in step, inserting or updating the package's row with
 * label, paths, icon PNG, location and version, or deleting it on a real uninstall. Settings are
 * read into fields at the start of each broadcast, and the thread reads those fields.
 */
package com.valdaza.app.manager.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdaza.app.manager.util.AMUtil;
import com.valdaza.app.manager.util.AppIcon;
import com.valdaza.app.manager.util.CMDHelper;
import com.valdaza.app.manager.util.DBApps;
import com.valdaza.app.manager.util.StaticVariables;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * PackageReceiver is a {@link BroadcastReceiver} for when
 * an application is added, replaced, changed or removed.
 */

public class PackageReceiver extends BroadcastReceiver {

	private static final String TAG = "PackageReceiver";

	/**
	 * Wraps the argument in single quotes and turns each embedded quote into '\'' so the shell
	 * sees one literal word; for example it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}
	/**
	 * Filled from preferences at the start of every onReceive and read by the worker thread
	 * started there.
	 */
	private boolean backupAPK, deleteBackup, scannedApps, isSdPresent;
	private String backupFolder;

	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		// The data string has the form package:name, so the part after the first colon is the
		// package name; "package:com.example" yields "com.example".
		final String packageName = intent.getDataString().split(":")[1];
		// A removal that is part of an update carries EXTRA_REPLACING; the app stays installed.
		final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		Log.i(TAG, "action:" + action + " | packageName:" + packageName);

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		backupAPK = settings.getBoolean("backup_on_install", false);
		deleteBackup = settings.getBoolean("delete_on_uninstall", false);
		scannedApps = settings.getBoolean("scanned_apps", false);
		isSdPresent = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		backupFolder = settings.getString("backup_folder", StaticVariables.BACKUP_FOLDER);

		Thread t = new Thread() {
			public void run() {
				Looper.prepare();
				if (isSdPresent) {
					if (backupAPK && (action.equals(Intent.ACTION_PACKAGE_ADDED) || action.equals(Intent.ACTION_PACKAGE_REPLACED))) {
						try {
							// Run this to see if the package exists
							PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
							ApplicationInfo appInfo = packageInfo.applicationInfo;
							String source = appInfo.sourceDir;
							boolean isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
							// Backups are split by the system flag into system_apps or user_apps
							// under the configured folder.
							String backupSubFolder = (isSystemApp) ? "/system_apps/" : "/user_apps/";
							File targetDirectory = new File(backupFolder, backupSubFolder);
							File sourceFile = new File(source);
							File targetFile = new File(targetDirectory, packageName + ".apk");
							boolean doBackup;
							// A direct copy is tried when the path starts with /data/app-private
							// or the file is readable; otherwise only the root copy below can
							// succeed.
							doBackup = source.startsWith("/data/app-private") || sourceFile.canRead();

							boolean success = false;
							if (!targetDirectory.exists()) {
								targetDirectory.mkdirs();
							}
							if (doBackup) {
								success = AMUtil.copyFile(sourceFile, targetFile);
							}
							// The root copy runs only after a failed or skipped direct copy and
							// only when can_su is true; both paths are quoted with shellQuote.
							if (!success && settings.getBoolean("can_su", false)) {
								success = CMDHelper.su.runWaitFor("/data/data/com.valdaza.app.manager/files/busybox cp -f "
										+ shellQuote(sourceFile.toString()) + " " + shellQuote(targetFile.toString())).success();
							}
							if (success) {
								Log.i(TAG, "Backed up " + sourceFile + " to " + targetFile);
							} else {
								Log.i(TAG, "Failed to backup " + sourceFile);
							}
						} catch (PackageManager.NameNotFoundException e) {
							Log.wtf(TAG, packageName + " was added but not found by package manager");
							return;
						}
					} else if (deleteBackup && action.equals(Intent.ACTION_PACKAGE_REMOVED) && !replacing) {
						File backupApk = AMUtil.getBackupFile("APK", packageName);
						File backupData = AMUtil.getBackupFile("DATA", packageName);
						File backupLink = AMUtil.getBackupFile("LINK", packageName);
						// Each flag starts true so a missing file counts as deleted; the success
						// line is logged only when every existing file was removed.
						boolean apkDeleted = true;
						boolean dataDeleted = true;
						boolean linkDeleted = true;

						if (backupApk.exists())
							apkDeleted = backupApk.delete();
						if (backupData.exists())
							dataDeleted = backupData.delete();
						if (backupLink.exists())
							linkDeleted = backupLink.delete();

						if (apkDeleted && dataDeleted && linkDeleted) {
							Log.i(TAG, "Deleted " + packageName + " backup");
						}
					}
				}
				// Database sync depends only on scanned_apps, not on whether storage is mounted.
				if (scannedApps) {
					DBApps dbApps = new DBApps(context);
					try {
						dbApps.open(false);
					} catch (Exception e) {
					}
					Cursor appRow = dbApps.fetchApp(packageName);
					// Checked up front so the add branch can choose update versus insert and the
					// remove branch deletes only known rows.
					boolean dbAppFound = appRow.getCount() != 0;
					appRow.close();

					if (action.equals(Intent.ACTION_PACKAGE_ADDED) || action.equals(Intent.ACTION_PACKAGE_REPLACED)
							|| action.equals(Intent.ACTION_PACKAGE_CHANGED)) {

						// reload_apps is committed before the package lookup, so it stays set even
						// when the lookup fails and the thread returns early.
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("reload_apps", true);
						editor.commit();

						PackageManager pm = context.getPackageManager();
						PackageInfo packageInfo;
						try {
							packageInfo = pm.getPackageInfo(packageName, 0);
						} catch (PackageManager.NameNotFoundException e) {
							Log.wtf(TAG, packageName + " was added but not found by package manager");
							dbApps.close();
							return;
						}
						if (packageInfo == null) {
							Log.d(TAG, "Failed getting PackageInfo for " + packageName);
							dbApps.close();
							return;
						}
						ApplicationInfo appInfo = packageInfo.applicationInfo;
						String appName = appInfo.loadLabel(pm).toString();
						String sourceDir = appInfo.sourceDir;
						String dataDir = appInfo.dataDir;

						Drawable icon = appInfo.loadIcon(pm);
						// For icons that are not bitmaps the stream stays empty and an empty byte
						// array is stored.
						ByteArrayOutputStream imageOutput = new ByteArrayOutputStream();
						if (icon instanceof BitmapDrawable) {
							Bitmap image = AppIcon.scale(icon);
							image.compress(Bitmap.CompressFormat.PNG, 100, imageOutput);
						}

						boolean isSystem = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
						boolean isOnSdcard = (appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
						int versionCode = packageInfo.versionCode;
						String versionName = packageInfo.versionName;
						long lastUpdated;
						// When the running platform lacks the lastUpdateTime field, the APK file's
						// modification time is used instead.
						try {
							lastUpdated = packageInfo.lastUpdateTime;
						} catch (NoSuchFieldError e) {
							lastUpdated = new File(sourceDir).lastModified();
						}

						// 0 = system, 1 = internal, 2 = sdcard
						int appLoc = 0;
						// A system app stays 0 even if it also carries the external storage flag.
						if (!isSystem)
							appLoc = (isOnSdcard) ? 2 : 1;
						int appLocDefault = AMUtil.getDefaultInstallLocation(context, appInfo, packageName);
						// The component uses the package name as both package and class; its
						// enabled setting combined with appInfo.enabled gives 1 or 0.
						ComponentName component = new ComponentName(packageName, packageName);
						int componentEnabled = AMUtil.isComponentEnabled(pm.getComponentEnabledSetting(component), appInfo.enabled) ? 1 : 0;

						if (dbAppFound) {
							dbApps.updateApp(appName, packageName, sourceDir, dataDir, imageOutput.toByteArray(), appLoc, versionCode, versionName, lastUpdated,
									appLocDefault, componentEnabled);
						} else {
							dbApps.createApp(appName, packageName, sourceDir, dataDir, imageOutput.toByteArray(), appLoc, versionCode, versionName, lastUpdated,
									appLocDefault, componentEnabled);
						}
					} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED) && dbAppFound && !replacing) {
						// An update's removal keeps the row, which the add or replace branch then
						// updates.
						dbApps.deleteApp(packageName);
					}
					// Runs after either branch and also when the action matches neither.
					dbApps.close();
				}
			}
		};
		t.start();
	}
}
