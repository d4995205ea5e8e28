/*
 * Narrows the app list shown on each tab to the entries that match one chosen filter. filterApps
 * takes the tab's full list from its data object, keeps the matches using one of the static
 * predicate methods, refills the adapter's own list in place, sorts it, refreshes the view and
 * toggles the empty view. quickActionFilter builds a popup menu for the current tab from two
 * parallel tables indexed by tab position, checks the saved choice, and sends clicks back into
 * filterApps. FILTER_BACKUP_TYPE and FILTER_BY_IMPORTANCE only open a dialog. The later
 * backup-type and importance constants filter the list without replacing the saved choice, and the
 * importance one reads importanceFilter, which must be set first.
 */
package com.valdaza.app.manager.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.view.View;

import com.valdaza.app.manager.App;
import com.valdaza.app.manager.AppManager;
import com.valdaza.app.manager.AppManagerData;
import com.valdaza.app.manager.AppManagerFragment;
import com.valdaza.app.manager.BackupData;
import com.valdaza.app.manager.Dialogs;
import com.valdaza.app.manager.R;
import com.valdaza.app.manager.RunningAppsData;
import com.valdaza.app.manager.adapter.AppListAdapter;
import com.valdaza.app.manager.adapter.BackupListAdapter;
import com.valdaza.app.manager.adapter.ProcessListAdapter;
import com.valdaza.app.manager.views.quickaction.ActionItem;
import com.valdaza.app.manager.views.quickaction.QuickActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilterHelper {
	
	/**
	 * Indexed by tab position, in the same order as the rows of FILTERS. Item i of each string
	 * array labels the constant at index i of the matching FILTERS row, so the two must be edited
	 * together.
	 */
	private static final int[] FILTER_ARRAYS = {
		R.array.downloaded_apps_filters,
		R.array.all_apps_filters,
		R.array.running_apps_filters,
		R.array.backup_filters,
	};
	
	// Saved clicked filter by tab
	public static HashMap<Integer, Integer> sSavedFilterByTab = new HashMap<Integer, Integer>();
	
	// Filter Constants
	public static final int NO_FILTER = 0;
	/**
	 * These are the values passed to filterApps as the filter argument. Each is distinct, which
	 * lets the menu match a saved value to exactly one row position.
	 */
	public static final int FILTER_ON_PHONE = 1;
	public static final int FILTER_SYSTEM_APPS = 2;
	public static final int FILTER_ON_SDCARD = 3;
	public static final int FILTER_CAN_MOVE_TO_SD = 4;
	public static final int FILTER_RECENT_APPS = 5;
	public static final int FILTER_IN_APP_DRAWER = 6;
	public static final int FILTER_HAS_CACHE = 7;
	public static final int FILTER_FROZEN_APPS = 8;
	/**
	 * Opens a dialog instead of filtering. The choice made there uses the FILTER_TYPE_* values
	 * below.
	 */
	public static final int FILTER_BACKUP_TYPE = 9;
	public static final int FILTER_NOT_INSTALLED = 10;
	public static final int FILTER_SAME_AS_INSTALLED = 11;
	public static final int FILTER_OLDER_THAN_INSTALLED = 12;
	public static final int FILTER_NEWER_THAN_INSTALLED = 13;
	public static final int FILTER_BACKUP_HAS_DATA = 14;
	public static final int FILTER_BACKUP_MISSING_DATA = 15;
	public static final int FILTER_ALL_SERVICES = 16;
	public static final int FILTER_ACTIVE_APPS = 17;
	public static final int FILTER_INACTIVE_APPS = 18;
	public static final int FILTER_USER_PROCESSES = 19;
	public static final int FILTER_SYSTEM_PROCESSES = 20;
	public static final int FILTER_ON_IGNORE_LIST = 21;
	public static final int FILTER_BY_IMPORTANCE = 22;
	/**
	 * These five values and FILTER_PROCESS_BY_IMPORTANCE are not saved in sSavedFilterByTab. The
	 * menu therefore keeps the item that opened the dialog checked.
	 */
	public static final int FILTER_TYPE_NO_BACKUP = 23;
	public static final int FILTER_TYPE_DATA_BACKUP = 24;
	public static final int FILTER_TYPE_APK_BACKUP = 25;
	public static final int FILTER_TYPE_APK_DATA_BACKUP = 26;
	public static final int FILTER_TYPE_APK_DATA_LINK_BACKUP = 27;
	public static final int FILTER_PROCESS_BY_IMPORTANCE = 28;
	public static final int FILTER_DOWNLOADED_APPS = 29;
	
	/**
	 * The importance value matched by FILTER_PROCESS_BY_IMPORTANCE. It must hold the wanted
	 * importance before filterApps is called with that constant, and it starts at 0.
	 */
	public static int importanceFilter;
	
	/**
	 * Menu rows. Position i is the filter applied when menu item i is clicked, so the order here
	 * defines the menu.
	 */
	private static final int[] DOWNLOADED_APPS_FILTERS = {
		NO_FILTER,
		FILTER_ON_PHONE,
		FILTER_ON_SDCARD,
		FILTER_CAN_MOVE_TO_SD,
		FILTER_RECENT_APPS,
		FILTER_HAS_CACHE,
		FILTER_FROZEN_APPS,
		FILTER_BACKUP_TYPE,
	};
	
	private static final int[] ALL_APPS_FILTERS = {
		NO_FILTER,
		FILTER_ON_PHONE,
		FILTER_SYSTEM_APPS,
		FILTER_ON_SDCARD,
		FILTER_CAN_MOVE_TO_SD,
		FILTER_RECENT_APPS,
		FILTER_IN_APP_DRAWER,
		FILTER_HAS_CACHE,
		FILTER_FROZEN_APPS,
		FILTER_BACKUP_TYPE,
	};
	
	private static final int[] BACKUP_APPS_FILTERS = {
		NO_FILTER,
		FILTER_ON_PHONE,
		FILTER_SYSTEM_APPS,
		FILTER_NOT_INSTALLED,
		FILTER_SAME_AS_INSTALLED,
		FILTER_OLDER_THAN_INSTALLED,
		FILTER_NEWER_THAN_INSTALLED,
		FILTER_BACKUP_HAS_DATA,
		FILTER_BACKUP_MISSING_DATA,
		FILTER_BACKUP_TYPE,
	};
	
	/**
	 * User processes come before system processes here, which is the reverse of the constant
	 * order. The label array for this tab must follow this order.
	 */
	private static final int[] PROCESS_FILTERS = {
		NO_FILTER,
		FILTER_USER_PROCESSES,
		FILTER_SYSTEM_PROCESSES,
		FILTER_ALL_SERVICES,
		FILTER_ACTIVE_APPS,
		FILTER_INACTIVE_APPS,
		FILTER_ON_IGNORE_LIST,
		FILTER_BY_IMPORTANCE
	};
	
	/**
	 * The row index is the tab position: 0 downloaded apps, 1 all apps, 2 running processes, 3
	 * backups. Any other position goes past the end of this array and of FILTER_ARRAYS.
	 */
	private static final int[][] FILTERS = {
		DOWNLOADED_APPS_FILTERS,
		ALL_APPS_FILTERS,
		PROCESS_FILTERS,
		BACKUP_APPS_FILTERS,
	};
	
	/**
	 * Filter apps based on the clicked filter and tab position.
	 * 
	 * @param filter the clicked filter constant
	 * @param tabPos the tab position
	 */
	public static void filterApps(final int filter, final int tabPos) {
		// allApps is the unfiltered source and is only read. listItems is the adapter's own list,
		// which is emptied and refilled in place so the adapter keeps the same list object.
		List<App> allApps = null, listItems = null;
		List<App> filteredApps = new ArrayList<App>();
		boolean setLastFilter = true;
		
		final Object data = AppManager.getFragmentData(tabPos);
		final Object adapter = AppManager.getAdapter(tabPos);
		
		// A tab without data or an adapter yet is left untouched, and no filter is saved for it.
		if (data == null || adapter == null) return;
		
		// A data object of any other type leaves allApps null, and the method then returns before
		// changing anything.
		if (data instanceof AppManagerData) {
			allApps = ((AppManagerData) data).getAllApps();
		} else if (data instanceof RunningAppsData) {
			allApps = ((RunningAppsData) data).getAllApps();
		} else if (data instanceof BackupData) {
			allApps = ((BackupData) data).getAllApps();
		}
		
		if (adapter instanceof AppListAdapter) {
			listItems = ((AppListAdapter) adapter).getApps();
		} else if (adapter instanceof ProcessListAdapter) {
			listItems = ((ProcessListAdapter) adapter).getApps();
		} else if (adapter instanceof BackupListAdapter) {
			listItems = ((BackupListAdapter) adapter).getApps();
		}
		
		if (allApps == null || listItems == null) return;
		
		// An int that matches no case leaves filteredApps empty. The tab's list is then cleared
		// and that value is still saved as the tab's filter.
		switch (filter) {
			case NO_FILTER:
				filteredApps.addAll(allApps);
				break;
			case FILTER_ON_PHONE:
				filteredApps.addAll(filterOnPhone(allApps));
				break;
			case FILTER_SYSTEM_APPS:
				filteredApps.addAll(filterSystemApps(allApps));
				break;
			case FILTER_ON_SDCARD:
				filteredApps.addAll(filterOnSD(allApps));
				break;
			case FILTER_CAN_MOVE_TO_SD:
				filteredApps.addAll(filterCanMove2SD(allApps));
				break;
			case FILTER_RECENT_APPS:
				filteredApps.addAll(
						filterRecentApps(AppManager.getAppManager(), allApps));
				break;
			case FILTER_IN_APP_DRAWER:
				filteredApps.addAll(
						filterInAppDrawer(AppManager.getAppManager(), allApps));
				break;
			case FILTER_HAS_CACHE:
				filteredApps.addAll(filterHasCache(allApps));
				break;
			case FILTER_FROZEN_APPS:
				filteredApps.addAll(filterIsFrozen(allApps));
				break;
			case FILTER_BACKUP_TYPE:
				AppManager.getAppManager().mDialogs.createDialog(Dialogs.DIALOG_FILTER_BY_BACKUP_TYPE).show();
				// Returns before saving the filter or touching the list, so the tab keeps its
				// current contents while the dialog is open.
				return;
			case FILTER_NOT_INSTALLED:
				// Backup status codes as mapped by these cases: 3 not installed, 0 same version as
				// installed, 2 older, 1 newer.
				filteredApps.addAll(filterBackupStatus(3, allApps));
				break;
			case FILTER_SAME_AS_INSTALLED:
				filteredApps.addAll(filterBackupStatus(0, allApps));
				break;
			case FILTER_OLDER_THAN_INSTALLED:
				filteredApps.addAll(filterBackupStatus(2, allApps));
				break;
			case FILTER_NEWER_THAN_INSTALLED:
				filteredApps.addAll(filterBackupStatus(1, allApps));
				break;
			case FILTER_BACKUP_HAS_DATA:
				filteredApps.addAll(filterHasDataBackup(allApps));
				break;
			case FILTER_BACKUP_MISSING_DATA:
				filteredApps.addAll(filterMissingDataBackup(allApps));
				break;
			case FILTER_ALL_SERVICES:
				filteredApps.addAll(filterServices(allApps));
				break;
			case FILTER_ACTIVE_APPS:
				filteredApps.addAll(filterActiveApps(allApps));
				break;
			case FILTER_INACTIVE_APPS:
				filteredApps.addAll(filterInActiveApps(allApps));
				break;
			case FILTER_SYSTEM_PROCESSES:
				filteredApps.addAll(filterSystemProcesses(allApps));
				break;
			case FILTER_USER_PROCESSES:
				filteredApps.addAll(filterUserProcesses(allApps));
				break;
			case FILTER_ON_IGNORE_LIST:
				filteredApps.addAll(filterOnIgnoreList(AppManager.getAppManager(), allApps));
				break;
			case FILTER_BY_IMPORTANCE:
				AppManager.getAppManager().mDialogs.createDialog(Dialogs.DIALOG_FILTER_BY_IMPORTANCE).show();
				return;
				
			case FILTER_TYPE_NO_BACKUP:
				// Backup type codes: 0 none, 1 data, 2 APK, 3 APK plus data, 4 APK plus data plus
				// link. setLastFilter stays false so the saved entry remains FILTER_BACKUP_TYPE.
				filteredApps.addAll(filterByBackupType(0, allApps));
				setLastFilter = false;
				break;
				
			case FILTER_TYPE_DATA_BACKUP:
				filteredApps.addAll(filterByBackupType(1, allApps));
				setLastFilter = false;
				break;
				
			case FILTER_TYPE_APK_BACKUP:
				filteredApps.addAll(filterByBackupType(2, allApps));
				setLastFilter = false;
				break;
				
			case FILTER_TYPE_APK_DATA_BACKUP:
				filteredApps.addAll(filterByBackupType(3, allApps));
				setLastFilter = false;
				break;
				
			case FILTER_TYPE_APK_DATA_LINK_BACKUP:
				filteredApps.addAll(filterByBackupType(4, allApps));
				setLastFilter = false;
				break;
			case FILTER_PROCESS_BY_IMPORTANCE:
				// Uses whatever importanceFilter holds at call time. For example, if it is 100,
				// only apps whose getImportance() returns exactly 100 remain.
				filteredApps.addAll(filterByImportance(importanceFilter, allApps));
				setLastFilter = false;
				break;
			case FILTER_DOWNLOADED_APPS:
				filteredApps.addAll(filterDownloadedApps(allApps));
				break;
		}
		
		if (setLastFilter) {
			// One saved entry per tab. A later call for the same tab overwrites it, and
			// quickActionFilter reads it back to check a menu item.
			sSavedFilterByTab.put(tabPos, filter);
		}
		
		// Clear and add filtered apps to list items
		listItems.clear();
		// filteredApps holds its own references, so clearing listItems first loses nothing, even
		// if the adapter's list were the same object as allApps.
		listItems.addAll(filteredApps);
		
		// Sort the items
		SortHelper.sortApps(tabPos);
		
		// Update the adapter
		AppManager.notifyDataSetChanged(tabPos);
		
		// If there's nothing to show make sure to show the empty view
		AppManager.setEmptyList(tabPos, listItems.isEmpty());
		
		// Storage usage is refreshed only for the downloaded apps tab.
		if (tabPos == AppManagerFragment.DOWNLOADED_APPS_TAB) {
			// Runs last, after the list is refilled, sorted and refreshed.
			AppManager.getAppManager().updateStorageUsage(tabPos);
		}
	}
	
	/**
	 * Show the quick action filter bar on the given view.<br><b>NOTE:</b>
	 * The filter bar dynamically changes based on the current selected page.
	 * 
	 * @param anchor the view to show the action bar on.
	 */
	public static void quickActionFilter(View anchor) {
		// The current tab selects both the menu labels and the constants, and it is captured here
		// for the click listener.
		final int tabPos = AppManager.getAppManager().getTabPos();
		final Resources res = AppManager.getAppManager().getResources();
		final String[] items = res.getStringArray(
				FilterHelper.FILTER_ARRAYS[tabPos]);
		final int[] filters = FilterHelper.FILTERS[tabPos];
		// An entry for this tab must already exist, because the Integer from the map is unboxed to
		// int.
		final int lastFilter = FilterHelper.sSavedFilterByTab.get(tabPos);
		int lastFilterPos = 0;
		
		// Get last filtered position for specific filter type
		for (int i = 0; i < filters.length; i++) {
			if (lastFilter == filters[i]) {
				lastFilterPos = i;
			}
		}
		
		final QuickActionBar quickaction = new QuickActionBar(
				AppManager.getAppManager());
		ActionItem action = new ActionItem();
		
		// Add filter quick actions
		for (int i = 0; i < items.length; i++) {
			// Check the last used filter
			final int icon = (lastFilterPos == i)
					? R.drawable.ic_quickaction_checked
							: R.drawable.ic_quickaction_unchecked;
					
			action.setTitle(items[i]);
			action.setIcon(res.getDrawable(icon));
			quickaction.addActionItem(action);
		}
		
		quickaction.show(anchor);
		quickaction.setOnActionItemClickListener(
				new QuickActionBar.OnActionItemClickListener() {
			
			@Override
			public void onItemClick(int pos) {
				// pos indexes the same row used to build the menu, so items and filters must have
				// equal length.
				FilterHelper.filterApps(filters[pos], tabPos);
			}
		});
	}
	
	/**
	 * Keeps every non-system app, wherever it is installed. Like every predicate below, it returns
	 * a new list in input order and leaves the input unchanged.
	 */
	public static List<App> filterDownloadedApps(final List<App> apps) {
		final List<App> downloadedApps = new ArrayList<App>();
		
		for (final App app : apps) {
			if (!app.isSystemApp()) {
				downloadedApps.add(app);
			}
		}
		
		return downloadedApps;
	}
	
	/**
	 * Differs from filterDownloadedApps only by also dropping apps on the SD card.
	 */
	public static List<App> filterOnPhone(final List<App> apps) {
		final List<App> phoneApps = new ArrayList<App>();
		
		for (final App app : apps) {
			if (!app.isOnSD() && !app.isSystemApp()) {
				phoneApps.add(app);
			}
		}
		
		return phoneApps;
	}
	
	public static List<App> filterSystemApps(final List<App> apps) {
		final List<App> systemApps = new ArrayList<App>();
		
		for (final App app : apps) {
			if (app.isSystemApp()) {
				systemApps.add(app);
			}
		}
		
		return systemApps;
	}
	
	public static List<App> filterOnSD(final List<App> apps) {
		final List<App> sdApps = new ArrayList<App>();
		
		for (final App app : apps) {
			if (app.isOnSD()) {
				sdApps.add(app);
			}
		}
		
		return sdApps;
	}
	
	/**
	 * Tests the install location the app declares, not where it currently lives. An app already on
	 * SD that prefers external storage is still included.
	 */
	public static List<App> filterCanMove2SD(final List<App> apps) {
		final List<App> movableApps = new ArrayList<App>();
		
		for (final App app : apps) {
			if (app.getDefaultInstallLoc() == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL) {
				movableApps.add(app);
			}
		}
		
		return movableApps;
	}
	
	/**
	 * The outer loop runs over tasks, so the result follows task order rather than input order. An
	 * app with two running tasks is added twice, because the break only stops the search for the
	 * current task.
	 */
	public static List<App> filterRecentApps(Context context,
			final List<App> apps) {
		final List<App> recentApps = new ArrayList<App>();
		final List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager)
				context.getSystemService(Context.ACTIVITY_SERVICE))
				.getRunningTasks(Integer.MAX_VALUE);
		
		for (final ActivityManager.RunningTaskInfo task : tasks) {
			for (final App app : apps) {
				if (app.getPackageName().equals(task.baseActivity.getPackageName())) {
					recentApps.add(app);
					break;
				}
			}
		}
		
		return recentApps;
	}
	
	/**
	 * Same pattern as filterRecentApps: the order follows the launcher activities, and an app with
	 * two launcher activities appears twice.
	 */
	public static List<App> filterInAppDrawer(Context context,
			final List<App> apps) {
		final List<App> launcherApps = new ArrayList<App>();
		final Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		final List<ResolveInfo> resolveInfos = context.getPackageManager()
				.queryIntentActivities(intent, 0);
		
		for (final ResolveInfo ri : resolveInfos) {
			for (final App app : apps) {
				if (app.getPackageName().equals(ri.activityInfo.packageName)) {
					launcherApps.add(app);
					break;
				}
			}
		}
		
		return launcherApps;
	}
	
	public static List<App> filterMissingBackup(final List<App> apps) {
		final List<App> appsMissingBackup = new ArrayList<App>();
		
		for (final App app : apps) {
			// Looks for an APK named after the package. For example, com.example.foo is checked at
			// sBackupLocation + "/user_apps/com.example.foo.apk", and only a missing file adds the
			// app.
			File file = new File(AppManager.sBackupLocation
					+ "/user_apps/" + app.getPackageName() + ".apk");
			if (!file.exists()) {
				appsMissingBackup.add(app);
			}
		}
		
		return appsMissingBackup;
	}
	
	public static List<App> filterHasCache(final List<App> apps) {
		final List<App> appsWithCache = new ArrayList<App>();
		
		// Without size data nothing can have cache, so an empty list is returned.
		if (AppManager.sAppSizes == null) return appsWithCache;
		
		for (final App app : apps) {
			HashMap<String, Long> appSize =
					AppManager.sAppSizes.get(app.getPackageName());
			// An app counts only when its size map exists and its CACHE entry is above zero.
			if (appSize != null && appSize.get("CACHE") > 0) {
				appsWithCache.add(app);
			}
		}
		
		return appsWithCache;
	}
	
	public static List<App> filterIsFrozen(final List<App> apps) {
		final List<App> frozenApps = new ArrayList<App>();
		
		for (final App app : apps) {
			// "Frozen" here means disabled, judged only by isEnabled().
			if (!app.isEnabled()) {
				frozenApps.add(app);
			}
		}
		
		return frozenApps;
	}
	
	public static List<App> filterServices(final List<App> apps) {
		final List<App> services = new ArrayList<App>();
		
		for (final App app : apps) {
			if (app.isService()) {
				services.add(app);
			}
		}
		
		return services;
	}
	
	public static List<App> filterActiveApps(final List<App> apps) {
		final List<App> activeApps = new ArrayList<App>();
		
		for (final App app : apps) {
			if (app.isActiveApp()) {
				activeApps.add(app);
			}
		}
		
		return activeApps;
	}
	
	public static List<App> filterInActiveApps(List<App> apps) {
		final List<App> inActiveApps = new ArrayList<App>();
		
		for (final App app : apps) {
			// Services are excluded, so this is not the complement of filterActiveApps. An
			// inactive service appears in neither list.
			if (!app.isActiveApp() && !app.isService()) {
				inActiveApps.add(app);
			}
		}
		
		return inActiveApps;
	}
	
	public static List<App> filterUserProcesses(final List<App> apps) {
		final List<App> userProcesses = new ArrayList<App>();
		
		for (final App app : apps) {
			if (!app.isSystemProcess()) {
				userProcesses.add(app);
			}
		}
		
		return userProcesses;
	}
	
	public static List<App> filterSystemProcesses(final List<App> apps) {
		final List<App> systemProcesses = new ArrayList<App>();
		
		for (final App app : apps) {
			if (app.isSystemProcess()) {
				systemProcesses.add(app);
			}
		}
		
		return systemProcesses;
	}
	
	public static List<App> filterOnIgnoreList(Context context, List<App> apps) {
		final List<App> appsOnIgnoreList = new ArrayList<App>();
		final List<String> ignoreList = AMUtil.getIgnoreList(context);
		
		for (final App app : apps) {
			if (AMUtil.isAppOnIgnoreList(app.getPackageName(), ignoreList)) {
				appsOnIgnoreList.add(app);
			}
		}
		
		return appsOnIgnoreList;
	}
	
	public static List<App> filterByImportance(final int importance,
			final List<App> apps) {
		final List<App> processes = new ArrayList<App>();
		
		for (final App app : apps) {
			// Exact equality, so only processes with exactly this importance value are kept.
			if (app.getImportance() == importance) {
				processes.add(app);
			}
		}
		
		return processes;
	}
	
	public static List<App> filterBackupStatus(final int backupStatus,
			final List<App> apps) {
		final List<App> backups = new ArrayList<App>();
		
		for (final App app : apps) {
			if (app.getBackupStatus() == backupStatus) {
				backups.add(app);
			}
		}
		
		return backups;
	}
	
	public static List<App> filterHasDataBackup(final List<App> apps) {
		final List<App> backups = new ArrayList<App>();
		
		for (final App app : apps) {
			int type = app.getBackupType();
			// Codes 1, 3 and 4 each include data, per the FILTER_TYPE_* mapping. Code 0 (none) and
			// code 2 (APK only) are excluded.
			if (type == 3
					|| type == 4
					|| type == 1) {
				backups.add(app);
			}
		}
		
		return backups;
	}
	
	public static List<App> filterMissingDataBackup(final List<App> apps) {
		final List<App> backups = new ArrayList<App>();
		
		for (final App app : apps) {
			// Judged by a null data directory, not by the backup type codes used in
			// filterHasDataBackup.
			if (app.getDataDir() == null) {
				backups.add(app);
			}
		}
		
		return backups;
	}
	
	public static List<App> filterByBackupType(final int backupType,
			final List<App> apps) {
		final List<App> backups = new ArrayList<App>();
		
		for (final App app : apps) {
			if (app.getBackupType() == backupType) {
				backups.add(app);
			}
		}
		
		return backups;
	}
	
	/** Filter apps that have any kind of backup */
	public static List<App> filterHasBackup(final List<App> apps) {
		final List<App> backups = new ArrayList<App>();
		
		for (final App app : apps) {
			// 0 is the no-backup code, so every other type counts.
			if (app.getBackupType() != 0) {
				backups.add(app);
			}
		}
		
		return backups;
	}
	
	public static List<App> filterUserAppsNotInVendingDB(final List<App> apps) {
		final List<App> userApps = new ArrayList<App>();
		
		// The package list is read once per call, and then each non-system app is checked against
		// it with a linear scan.
		final String dbPath = MarketHelper.getVendingDB();
		final String[] dbTables = MarketHelper.getDBTables(dbPath);
		final List<String> vendingPkgs =
				MarketHelper.getPackagesInVendingDB(dbPath, dbTables);
		
		for (final App app : apps) {
			if (!app.isSystemApp()) {
				boolean inDB = false;
				
				for (String pkg : vendingPkgs) {
					if (app.getPackageName().equals(pkg)) {
						inDB = true;
						break;
					}
				}
				
				// Only apps whose package name equals no entry in the list are kept.
				if (!inDB) {
					userApps.add(app);
				}
			}
		}
		
		return userApps;
	}
	
	public static List<App> filterSystemAppsNotInVendingDB(final List<App> apps) {
		final List<App> sysApps = new ArrayList<App>();
		
		// Same lookup as filterUserAppsNotInVendingDB, but limited to system apps.
		final String dbPath = MarketHelper.getVendingDB();
		final String[] dbTables = MarketHelper.getDBTables(dbPath);
		final List<String> vendingPkgs =
				MarketHelper.getPackagesInVendingDB(dbPath, dbTables);
		
		for (final App app : apps) {
			if (app.isSystemApp()) {
				boolean inDB = false;
				
				for (String pkg : vendingPkgs) {
					if (app.getPackageName().equals(pkg)) {
						inDB = true;
						break;
					}
				}
				
				if (!inDB) {
					sysApps.add(app);
				}
			}
		}
		
		return sysApps;
	}
	
	public static List<App> filterAppsInVendingDB(final List<App> apps) {
		final List<App> appsInDB = new ArrayList<App>();
		
		final String dbPath = MarketHelper.getVendingDB();
		final String[] dbTables = MarketHelper.getDBTables(dbPath);
		final List<String> vendingPkgs =
				MarketHelper.getPackagesInVendingDB(dbPath, dbTables);
		
		// The outer loop runs over the database packages, so the result follows database order. A
		// package listed twice adds its app twice.
		for (final String pkg : vendingPkgs) {
			for (final App app : apps) {
				if (app.getPackageName().equals(pkg)) {
					appsInDB.add(app);
					break;
				}
			}
		}
		
		return appsInDB;
	}
}
