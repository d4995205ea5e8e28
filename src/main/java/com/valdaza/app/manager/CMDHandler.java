/*
 * Applies the results of background app operations to the app lists that AppManager keeps for each
 * tab, working on this handler's thread. handleMessage switches on msg.what and reads the package
 * name and other values from the message's Bundle. MSG_BACKED_UP_APP and MSG_RESTORED_APP also
 * carry an App as msg.obj. Most branches find entries by package name in lists gathered through
 * AppManager, then edit, add or remove those entries. They re-sort where ordering can change, then
 * call notifyDataSetChanged and setEmptyList so the tabs redraw. The notification and alert codes
 * instead update AppManager's ongoing notification or show an alert, and
 * MSG_RESTORED_APK_FROM_NANDROID builds a fresh App from PackageManager before merging it.
 */
package com.valdaza.app.manager;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valdaza.app.manager.util.AMUtil;
import com.valdaza.app.manager.util.SortHelper;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * @brief This class handles messages when a change to the app list occurs. For
 *        example when an app has been uninstalled this class would modify the
 *        specified {@code packageName} of the app.
 */
public class CMDHandler extends Handler {

	private static final String TAG = "CMDHandler";
	
	/**
	 * Values for msg.what; each selects one branch of handleMessage, and a code outside 0 to 11
	 * falls through every branch and does nothing.
	 */
	public static final int MSG_UNINSTALLED_APP = 0;
	public static final int MSG_BACKED_UP_APP = 1;
	public static final int MSG_RESTORED_APP = 2;
	public static final int MSG_ENABLED_STATE_CHANGED = 3;
	public static final int MSG_KILLED_APP = 4;
	public static final int MSG_UPDATE_APP_SIZE = 5;
	public static final int MSG_DELETED_APP = 6;
	public static final int MSG_MOVED_APP = 7;
	public static final int MSG_UPDATE_NOTIFICATION_PROGRESS = 8;
	public static final int MSG_CANCEL_NOTIFICATION = 9;
	public static final int MSG_SEND_ALERT = 10;
	public static final int MSG_RESTORED_APK_FROM_NANDROID = 11;
	
	/**
	 * The App that CMDTask last built. MSG_BACKED_UP_APP and MSG_RESTORED_APP carry their own
	 * App as msg.obj, which those branches read, since the task may have moved on to the next
	 * app. MSG_RESTORED_APK_FROM_NANDROID replaces it.
	 */
	public static App sApp;
	
	@Override
	public void handleMessage(Message msg) {
		if (msg.what == MSG_UNINSTALLED_APP) {
			String packageName = msg.getData().getString("packageName");
			// Handle all app lists
			List<List<App>> allLists = AppManager.getAllAppLists(new int[]{AppManagerFragment.BACKUPS_TAB});
			// Matches are collected first and removed in a second pass, because removing from a
			// list inside its own for-each loop would throw ConcurrentModificationException; only
			// the first match in each list is taken.
			List<App> removed = new ArrayList<App>();
			for (List<App> list : allLists) {
				for (App app : list) {
					if (app.getPackageName().equals(packageName)) {
						removed.add(app);
						break;
					}
				}
			}
			// Every collected App is removed from every list, not only the one it was found in, so
			// an instance shared by several lists leaves all of them.
			for (List<App> list : allLists) {
				for (App app : removed)
					list.remove(app);
			}
			// Update status of the matching backup
			List<App> bApps = AppManager.getAllApps(AppManagerFragment.BACKUPS_TAB);
			for (App bApp : bApps) {
				if (bApp.getPackageName().equals(packageName)) {
					// Only the first backup with this package name gets status 3; any later
					// duplicates keep their status.
					bApp.setBackupStatus(3);
					break;
				}
			}
			// Finish
			for (int i = 0; i < AppManagerFragment.NUM_OF_TABS; i++) {
				// Each tab from 0 up to NUM_OF_TABS is notified and gets its empty state from
				// getListItems, which is dereferenced here without a null check.
				AppManager.notifyDataSetChanged(i);
				AppManager.setEmptyList(i, AppManager.getListItems(i).isEmpty());
			}
		}
		else if (msg.what == MSG_BACKED_UP_APP) {
			// msg.obj must be an App; it is dereferenced below, so a null obj throws
			// NullPointerException when the backup type is read.
			App backedUpApp = (App) msg.obj;
			// Chooses between overwriting existing backup entries in place and appending
			// backedUpApp as a new backup entry.
			boolean isInBackupTab = msg.getData().getBoolean("isInBackupTab");
			String packageName = msg.getData().getString("packageName");
			// Handle all app lists
			List<List<App>> appLists = AppManager.getAllAppLists(new int[]{AppManagerFragment.BACKUPS_TAB});
			// Every main list picks up the backup type of this message's App for this package.
			int backupType = backedUpApp.getBackupType();
			for (List<App> appList : appLists) {
				for (App app : appList) {
					if (app.getPackageName().equals(packageName)) {
						app.setBackupType(backupType);
						break;
					}
				}
			}
			// Handle backup list
			List<App> backupList = AppManager.getAllApps(AppManagerFragment.BACKUPS_TAB);
			if (isInBackupTab) {
				// No break here, so every backup entry with this package name is overwritten from
				// backedUpApp.
				for (App backup : backupList) {
					if (backup.getPackageName().equals(packageName)) {
						backup.setBackupType(backedUpApp.getBackupType());
						backup.setBackupStatus(backedUpApp.getBackupStatus());
						backup.setCodeSize(backedUpApp.getCodeSize());
						backup.setDataSize(backedUpApp.getDataSize());
						backup.setTotalSize(backedUpApp.getTotalSize());
						backup.setLastModified(backedUpApp.getLastModified());
					}
				}
				Log.i(TAG, "Updated " + packageName + " backup.");
			} else {
				// backedUpApp goes into the displayed backup list, when there is one, and into the
				// full backup list, so both lists hold the same instance; BACKUPS_TAB is then
				// re-sorted so the new entry lands in order.
				List<App> bApps = AppManager.getListItems(AppManagerFragment.BACKUPS_TAB);
				if (bApps != null) bApps.add(backedUpApp);
				backupList.add(backedUpApp);
				SortHelper.sortApps(AppManagerFragment.BACKUPS_TAB);
				Log.i(TAG, "Added " + packageName + " backup to backup list.");
			}
			// Finish
			for (int i = 0; i < AppManagerFragment.NUM_OF_TABS; i++) {
				AppManager.notifyDataSetChanged(i);
				AppManager.setEmptyList(i, AppManager.getListItems(i).isEmpty());
			}
		}
		else if (msg.what == MSG_RESTORED_APP) {
			App restoredApp = (App) msg.obj;
			String packageName = msg.getData().getString("packageName");
			// Handle all app lists
			List<List<App>> allLists = AppManager.getAllAppLists(new int[]{AppManagerFragment.RUNNING_APPS_TAB, AppManagerFragment.BACKUPS_TAB});
			for (List<App> list : allLists) {
				// Reset for each list, so a list that lacks the package gets restoredApp appended
				// even when another list already had it.
				boolean found = false;
				for (App app : list) {
					if (app.getPackageName().equals(packageName)) {
						found = true;
						app.setAppName(restoredApp.getAppName());
						app.setAppIcon(restoredApp.getAppIcon());
						app.setVersionCode(restoredApp.getVersionCode());
						app.setVersionName(restoredApp.getVersionName());
						app.setBackupType(restoredApp.getBackupType());
						app.setSourceDir(restoredApp.getSourceDir());
						app.setDataDir(restoredApp.getDataDir());
						app.setIsSystemApp(restoredApp.isSystemApp());
						app.setIsOnSD(restoredApp.isOnSD());
						app.setLastModified(restoredApp.getLastModified());
						app.setIsEnabled(restoredApp.isEnabled());
						app.setDateString(restoredApp.getDateString());
						app.setDefaultInstallLoc(restoredApp.getDefaultInstallLoc());
						break;
					}
				}
				// The same restoredApp instance is added to every list lacking the package, so
				// those lists share one object.
				if (!found)
					list.add(restoredApp);
			}
			// Update backup if needbe
			List<App> bApps = AppManager.getAllApps(AppManagerFragment.BACKUPS_TAB);
			for (App bApp : bApps) {
				if (bApp.getPackageName().equals(packageName)) { 
					// The status is recomputed by BackupData.getBackupStatus from this backup's
					// version code and the package name, because the restore may have changed the
					// installed version.
					bApp.setBackupStatus(BackupData.getBackupStatus(bApp.getVersionCode(), packageName));
					break;
				}
			}
			// Only the downloaded and all apps lists are re-sorted, since the name and version used
			// for ordering may have changed.
			SortHelper.sortApps(AppManagerFragment.DOWNLOADED_APPS_TAB);
			SortHelper.sortApps(AppManagerFragment.ALL_APPS_TAB);
			
			for (int i = 0; i < AppManagerFragment.NUM_OF_TABS; i++) {
				AppManager.notifyDataSetChanged(i);
				AppManager.setEmptyList(i, AppManager.getListItems(i).isEmpty());
			}
			// Runs after the notify loop, so the lists already show the restored fields before the
			// size refresh starts.
			AppManager.updateAppSize(packageName);
		}
		else if (msg.what == MSG_ENABLED_STATE_CHANGED) {
			String packageName = msg.getData().getString("packageName");
			boolean enabled = msg.getData().getBoolean("enabled");
			// Handle all app lists
			List<List<App>> allLists = AppManager.getAllAppLists(new int[]{AppManagerFragment.RUNNING_APPS_TAB, AppManagerFragment.BACKUPS_TAB});
			// There is no break, so every entry with this package name in a list takes the new
			// enabled flag, not just the first one.
			for (List<App> list : allLists) {
				for (App app : list) {
					if (app.getPackageName().equals(packageName)) {
						app.setIsEnabled(enabled);
					}
				}
			}
			// Finish
			AppManager.notifyDataSetChanged(AppManagerFragment.DOWNLOADED_APPS_TAB);
			// Only the downloaded and all apps tabs are notified; no list is re-sorted and no
			// empty state changes, because only a flag was edited.
			AppManager.notifyDataSetChanged(AppManagerFragment.ALL_APPS_TAB);
		}
		else if (msg.what == MSG_KILLED_APP) {
			String packageName = msg.getData().getString("packageName");
			// Handle all app lists
			List<List<App>> allLists = new ArrayList<List<App>>();
			// Only the running tab is touched here, through both its full list and its displayed
			// list; each is added only when it is not null.
			List<App> allServicesList = AppManager.getAllApps(AppManagerFragment.RUNNING_APPS_TAB);
			List<App> mainServicesList = AppManager.getListItems(AppManagerFragment.RUNNING_APPS_TAB);
			if (allServicesList != null) allLists.add(allServicesList);
			if (mainServicesList != null) allLists.add(mainServicesList);
			List<App> removed = new ArrayList<App>();
			for (List<App> list : allLists) {
				for (App app : list) {
					if (app.getPackageName().equals(packageName)) {
						removed.add(app);
						break;
					}
				}
			}
			// Each removed App is taken out of both running lists, so an entry found in only one
			// list is still removed from the other if that list holds it too.
			for (App app : removed) {
				for (List<App> list : allLists)
					list.remove(app);
			}
			// Finish
			if (AppManager.getAppManager().getTabPos() == AppManagerFragment.RUNNING_APPS_TAB)
				AppManager.getAppManager().updateStorageUsage(AppManagerFragment.RUNNING_APPS_TAB);
			AppManager.notifyDataSetChanged(AppManagerFragment.RUNNING_APPS_TAB);
		}
		else if (msg.what == MSG_UPDATE_APP_SIZE) {
			String packageName = msg.getData().getString("packageName");
			AppManager.updateAppSize(packageName);
		}
		else if (msg.what == MSG_DELETED_APP) {
			String packageName = msg.getData().getString("packageName");
			// Handle all lists
			List<List<App>> allLists = AppManager.getAllAppLists(new int[]{AppManagerFragment.RUNNING_APPS_TAB, AppManagerFragment.BACKUPS_TAB});
			for (List<App> list : allLists) {
				for (App app : list) {
					if (app.getPackageName().equals(packageName)) {
						// Backup type 0 is written to the first matching entry in each gathered
						// list, while the backup entry itself is removed below.
						app.setBackupType(0);
						break;
					}
				}
			}
			List<App> allList = AppManager.getAllApps(AppManagerFragment.BACKUPS_TAB);
			List<App> mainList = AppManager.getListItems(AppManagerFragment.BACKUPS_TAB);
			// Remove from backup list
			App removedApp = null;
			for (App app : allList) {
				if (app.getPackageName().equals(packageName)) {
					// Only the first backup entry with this package name is removed, from both the
					// full and the displayed backup list.
					removedApp = app;
					break;
				}
			}
			if (removedApp != null) {
				allList.remove(removedApp);
				mainList.remove(removedApp);
			}
			// Update info
			if (AppManager.getAppManager().getTabPos() == AppManagerFragment.BACKUPS_TAB)
				AppManager.getAppManager().updateStorageUsage(AppManagerFragment.BACKUPS_TAB);
			AppManager.notifyDataSetChanged(AppManagerFragment.DOWNLOADED_APPS_TAB);
			AppManager.notifyDataSetChanged(AppManagerFragment.ALL_APPS_TAB);
			AppManager.notifyDataSetChanged(AppManagerFragment.BACKUPS_TAB);
			AppManager.setEmptyList(AppManagerFragment.BACKUPS_TAB,
					AppManager.getListItems(AppManagerFragment.BACKUPS_TAB).isEmpty());
		}
		else if (msg.what == MSG_MOVED_APP) {
			Bundle bundle = msg.getData();
			String sourceDir = bundle.getString("sourceDir");
			String packageName = bundle.getString("packageName");
			// getBoolean returns false when the key is absent, so a message without setAsSystemApp
			// marks the app as non-system.
			boolean setAsSystemApp = bundle.getBoolean("setAsSystemApp");
			// Handle all lists
			List<List<App>> allLists = AppManager.getAllAppLists(new int[]{AppManagerFragment.RUNNING_APPS_TAB, AppManagerFragment.BACKUPS_TAB});
			for (List<App> list : allLists) {
				for (App app : list) {
					if (app.getPackageName().equals(packageName)) {
						app.setIsSystemApp(setAsSystemApp);
						app.setSourceDir(sourceDir);
						break;
					}
				}
			}
			// Finish
			AppManager.notifyDataSetChanged(AppManagerFragment.DOWNLOADED_APPS_TAB);
			AppManager.notifyDataSetChanged(AppManagerFragment.ALL_APPS_TAB);
		}
		else if (msg.what == MSG_UPDATE_NOTIFICATION_PROGRESS) {
			Bundle bundle = msg.getData();
			int id = bundle.getInt("id");
			int max = bundle.getInt("max");
			int progress = bundle.getInt("progress");
			String message = bundle.getString("title"); 
			// The bar is drawn as determinate; for example, progress 3 and max 10 show a count of
			// 3/10, and the "title" value becomes the message text.
			AppManager.sOngoingNotification.contentView.setProgressBar(R.id.status_progress, max, progress, false);
			AppManager.sOngoingNotification.contentView.setTextViewText(R.id.status_pbar_count,
					progress + "/" + max);
			AppManager.sOngoingNotification.contentView.setTextViewText(R.id.status_pbar_msg, message);
			// The same notification object is posted again under the given id, so an existing
			// notification with that id is updated in place rather than duplicated.
			AppManager.sNotificationManager.notify(id, AppManager.sOngoingNotification);
		}
		else if (msg.what == MSG_CANCEL_NOTIFICATION) {
			Bundle bundle = msg.getData();
			int id = bundle.getInt("id");
			// Only the id is read; notify calls for this id made after the cancel would show the
			// notification again.
			AppManager.sNotificationManager.cancel(id);
		}
		else if (msg.what == MSG_SEND_ALERT) {
			String alertMsg = msg.getData().getString("alert_msg");
			AppManager.getAppManager().showAlert(alertMsg, 7000);
		}
		else if (msg.what == MSG_RESTORED_APK_FROM_NANDROID) {
			String packageName = msg.getData().getString("packageName");
			try {
				// Flags 0 request no extra package details; an unknown package throws
				// NameNotFoundException, which skips every list change below and leaves sApp as it
				// was.
				PackageInfo pi = AppManager.sPM.getPackageInfo(packageName, 0);
				ApplicationInfo ai = pi.applicationInfo;
				// Both flags are tested by masking ApplicationInfo.flags, so any other bits set in
				// flags do not affect the result.
				boolean isSystemApp = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
				boolean installedToSDCard = (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
				long lastModified;
				Date date = null;
				try {
					// The assignment inside the Date constructor sets lastModified on both paths;
					// if PackageInfo has no lastUpdateTime field, the APK file's modification time
					// is used instead.
					date = new Date(lastModified = pi.lastUpdateTime);
				} catch (NoSuchFieldError e) {
					date = new Date(lastModified = new File(ai.sourceDir).lastModified());
				}
				// The component is named with the package name as both package and class, and its
				// enabled setting is combined with ai.enabled by AMUtil.isComponentEnabled.
				ComponentName component = new ComponentName(packageName, packageName);
				int state = AppManager.sPM.getComponentEnabledSetting(component);
				boolean isEnabled = AMUtil.isComponentEnabled(state, ai.enabled);
				// sApp is replaced before the merge, so each list lacking the package receives
				// this one instance and the lists share it.
				sApp = new App();
				sApp.setPackageName(pi.packageName);
				sApp.setAppName(ai.loadLabel(AppManager.sPM).toString());
				sApp.setAppIcon(ai.loadIcon(AppManager.sPM));
				sApp.setVersionCode(pi.versionCode);
				sApp.setVersionName(pi.versionName);
				sApp.setSourceDir(ai.sourceDir);
				sApp.setDataDir(ai.dataDir);
				sApp.setIsSystemApp(isSystemApp);
				sApp.setIsOnSD(installedToSDCard);
				sApp.setLastModified(lastModified);
				sApp.setIsEnabled(isEnabled);
				sApp.setDateString(DateFormat.getDateInstance().format(date));
				// The install location is read before the backup type is set, but the two calls do
				// not depend on each other's results.
				int installLoc = AMUtil.getDefaultInstallLocation(AppManager.getAppManager(), ai, packageName);
				sApp.setBackupType(AMUtil.getBackupType(packageName));
				sApp.setDefaultInstallLoc(installLoc);
				// Handle all lists
				List<List<App>> allLists = AppManager.getAllAppLists(new int[]{AppManagerFragment.RUNNING_APPS_TAB, AppManagerFragment.BACKUPS_TAB});
				for (List<App> list : allLists) {
					// The merge matches MSG_RESTORED_APP: existing entries copy every field from
					// sApp, and sApp itself is appended only to lists with no match.
					boolean found = false;
					for (App app : list) {
						if (app.getPackageName().equals(packageName)) {
							found = true;
							app.setAppName(sApp.getAppName());
							app.setAppIcon(sApp.getAppIcon());
							app.setVersionCode(sApp.getVersionCode());
							app.setVersionName(sApp.getVersionName());
							app.setBackupType(sApp.getBackupType());
							app.setSourceDir(sApp.getSourceDir());
							app.setDataDir(sApp.getDataDir());
							app.setIsSystemApp(sApp.isSystemApp());
							app.setIsOnSD(sApp.isOnSD());
							app.setLastModified(sApp.getLastModified());
							app.setIsEnabled(sApp.isEnabled());
							app.setDateString(sApp.getDateString());
							app.setDefaultInstallLoc(sApp.getDefaultInstallLoc());
							break;
						}
					}
					if (!found)
						list.add(sApp);
				}
				// Update backup if needbe
				List<App> bApps = AppManager.getAllApps(AppManagerFragment.BACKUPS_TAB);
				for (App bApp : bApps) {
					if (bApp.getPackageName().equals(packageName)) { 
						bApp.setBackupStatus(BackupData.getBackupStatus(bApp.getVersionCode(), packageName));
						break;
					}
				}
				// Only the downloaded and all apps tabs are re-sorted, since the label and version
				// that order them may have changed.
				SortHelper.sortApps(AppManagerFragment.DOWNLOADED_APPS_TAB);
				SortHelper.sortApps(AppManagerFragment.ALL_APPS_TAB);
				
				for (int i = 0; i < AppManagerFragment.NUM_OF_TABS; i++) {
					AppManager.notifyDataSetChanged(i);
					AppManager.setEmptyList(i, AppManager.getListItems(i).isEmpty());
				}
				// The size refresh is the last step, after every tab has been notified and its
				// empty state set.
				AppManager.updateAppSize(packageName);
			} catch (PackageManager.NameNotFoundException e) {
				// A missing package is only logged, leaving every list and sApp unchanged.
				Log.i(TAG, packageName + " was not found by package manager!");
			}
		}
	}
}
