/*
 * Scans the backup folder for saved app archives and shows them as a list in a given view group.
 * The constructor wires the list and its empty-state label, then starts a worker thread that reads
 * each archive in the user and system backup folders, builds an App for it and posts progress text
 * to the handler. The handler fills the adapter once all archives are read, applies the saved
 * backups-tab filter and only then marks loading done. Tapping a row opens a quick-action menu
 * whose commands go to AppManager; long-pressing opens its long-click dialog.
 */
package com.valdaza.app.manager;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaza.app.manager.adapter.BackupListAdapter;
import com.valdaza.app.manager.util.AMUtil;
import com.valdaza.app.manager.util.AppIcon;
import com.valdaza.app.manager.util.FilterHelper;
import com.valdaza.app.manager.util.SortHelper;
import com.valdaza.app.manager.views.quickaction.ActionItem;
import com.valdaza.app.manager.views.quickaction.QuickActionList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class loads and returns backups
 * 
 */
public class BackupData implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private static final String TAG = "BackupData";

	/**
	 * What codes the worker thread sends to the handler: the finished scan, or one progress line
	 * per archive.
	 */
	private static final int MSG_FINISH_LOADING = 0;
	private static final int MSG_UPDATE_PROGRESS = 1;

	/**
	 * Static, so every instance shares it and each new constructor call replaces it.
	 */
	private static Activity sActivity;

	private BackupListAdapter mAdapter;

	/**
	 * Every backup read by the scan, sorted by name; mApps is the list handed to the adapter and
	 * starts as a copy of it.
	 */
	private List<App> mAllApps;
	private List<App> mApps;

	private TextView mEmptyList;
	private ListView mListView;

	/**
	 * Stays false until the handler has filled the adapter and applied the saved filter.
	 */
	private boolean mDoneLoading;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int filter;
			switch (msg.what) {
			case MSG_FINISH_LOADING:
				// Copies the scan results, so mApps and mAllApps are separate lists holding the
				// same App objects.
				mApps.addAll(mAllApps);
				mAdapter.setListItems(mApps);
				mListView.setAdapter(mAdapter);

				if (mApps.isEmpty()) {
					setEmptyList();
				} else {
					hideEmptyList();
				}
				// Apply the saved filter for the backups tab
				filter = FilterHelper.sSavedFilterByTab.get(AppManagerFragment.BACKUPS_TAB);
				if (filter != FilterHelper.NO_FILTER) {
					FilterHelper.filterApps(filter, AppManagerFragment.BACKUPS_TAB);
				}

				// Set last, so isFinishedLoading turns true only after the list and filter are in
				// place.
				mDoneLoading = true;
				break;
			case MSG_UPDATE_PROGRESS:
				// The key "progress" must match the one the worker thread puts in the bundle.
				String progress = msg.getData().getString("progress");
				mEmptyList.setText(progress);
				break;
			}
		}
	};

	/**
	 * Needs viewGroup to hold views with ids Empty_List and listView; loading starts at once, so
	 * callers should check isFinishedLoading before using the lists.
	 */
	public BackupData(FragmentActivity act, ViewGroup viewGroup) {
		sActivity = act;

		mApps = new ArrayList<App>();
		mAllApps = new ArrayList<App>();

		mEmptyList = (TextView) viewGroup.findViewById(R.id.Empty_List);
		mListView = (ListView) viewGroup.findViewById(R.id.listView);

		mAdapter = new BackupListAdapter(sActivity);

		Resources res = sActivity.getResources();
		mListView.setDivider(res.getDrawable(R.drawable.div));
		mListView.setSelector(R.drawable.home_bg);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setFastScrollEnabled(AppManager.sFastScrollEnabled);

		mEmptyList.setTypeface(AppManager.mainFont);

		loadBackups();
	}

	private void loadBackups() {
		// Shows the loading text in place of the list until the handler reveals one or the other.
		mEmptyList.setText(sActivity.getString(R.string.prg_loading));
		mEmptyList.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		new Thread() {
			@Override
			public void run() {

				Looper.prepare();

				List<File> files = new ArrayList<File>();
				File userFolder = new File(AppManager.sBackupLocation, "/user_apps/");
				File systemFolder = new File(AppManager.sBackupLocation, "/system_apps/");
				File dataFolder = new File(AppManager.sBackupLocation, "/app_data/");
				// listFiles gives null when a folder is missing or unreadable; that case is logged
				// and the folder adds nothing.
				File[] userApks = userFolder.listFiles();
				File[] systemApks = systemFolder.listFiles();

				if (userApks != null) {
					files.addAll(Arrays.asList(userApks));
				} else {
					Log.i(TAG, userFolder + " has no backups");
				}

				if (systemApks != null) {
					files.addAll(Arrays.asList(systemApks));
				} else {
					Log.i(TAG, systemFolder + " has no backups");
				}

				final int size = files.size();

				for (int i = 0; i < size; i++) {
					Message msg = new Message();
					msg.what = MSG_UPDATE_PROGRESS;
					Bundle bundle = new Bundle();
					// Gives text such as "<scanning label>: 3/10" for the third of ten files; each
					// file sends one message before it is read.
					bundle.putString("progress",
							(sActivity.getString(R.string.tv_scanning_backups) + ": " + (i + 1) + "/" + size));
					msg.setData(bundle);
					handler.sendMessage(msg);

					File file = files.get(i);
					PackageInfo pi = AppManager.sPM.getPackageArchiveInfo(file.getAbsolutePath(), 0);

					// Files that are not readable package archives give null and are logged and
					// skipped, so the count shown can exceed the number of backups listed.
					if (pi != null) {
						ApplicationInfo ai = pi.applicationInfo;
						String sourceDir = file.getAbsolutePath();
						// On API 8 and up the archive path is written into the info, so loadLabel
						// and loadIcon below read the label and icon from the archive file itself.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
							ai.sourceDir = sourceDir;
							ai.publicSourceDir = sourceDir;
						}

						String appName = ai.loadLabel(AppManager.sPM).toString();
						Drawable appIcon = ai.loadIcon(AppManager.sPM);
						String packageName = pi.packageName;
						// Saved app data is looked for as "<packageName>.tar.gz" in app_data; when
						// it is absent, data size and data dir stay unset.
						File data = new File(dataFolder, packageName + ".tar.gz");
						long codeSize = file.length();
						long dataSize;
						long totalSize = codeSize;
						int versionCode = pi.versionCode;
						int backupStatus = getBackupStatus(versionCode, packageName);

						App app = new App();
						app.setIsBackup(true);
						app.setAppName(appName);
						app.setAppIcon(appIcon);
						app.setPackageName(packageName);
						app.setPackageInfo(pi);
						app.setApplicationInfo(ai);
						app.setLastModified(file.lastModified());
						app.setVersionCode(versionCode);
						app.setVersionName(pi.versionName);
						app.setSourceDir(sourceDir);
						if (data.exists()) {
							dataSize = data.length();
							app.setDataDir(data.getAbsolutePath());
							app.setDataSize(dataSize);
							// Total is the archive size plus the data archive, e.g. 2,000,000 +
							// 500,000 = 2,500,000 bytes.
							totalSize += dataSize;
						}
						app.setCodeSize(codeSize);
						app.setTotalSize(totalSize);
						app.setBackupStatus(backupStatus);
						// Marked as a system app only when its absolute path begins with the
						// system_apps folder path.
						app.setIsSystemApp(sourceDir.startsWith(systemFolder.getAbsolutePath()));
						app.setBackupType(AMUtil.getBackupType(packageName));

						mAllApps.add(app);

					} else {
						Log.i(TAG, "Failed getting package info for " + file);
					}
				}

				// Sorted ascending by name before the finish message, so the first list shown is
				// alphabetical.
				Collections.sort(mAllApps, new SortHelper.NameComparator("ASC"));

				handler.sendEmptyMessage(MSG_FINISH_LOADING);
			}
		}.start();

	}

	/**
	 * Compares a backup with the installed app of the same package: 0 same version, 1 backup
	 * newer, 2 backup older, 3 not installed. E.g. backup version 5 against installed 7 gives 2.
	 * The first matching package wins.
	 */
	public static int getBackupStatus(int versionCode, String packageName) {
		List<App> apps = new ArrayList<App>();
		// Loops over a copy, so changes made to sApps after this point don't touch the loop.
		apps.addAll(AppManager.sApps);
		for (App installedApp : apps) {
			if (installedApp.getPackageName().equals(packageName)) {
				if (versionCode == installedApp.getVersionCode()) {
					return 0; // Backup same version as installed app
				} else if (versionCode < installedApp.getVersionCode()) {
					return 2; // Backup older version than installed app
				} else {
					return 1; // Backup newer version than installed app
				}
			}
		}
		// Not installed
		return 3;
	}

	/**
	 * Builds one App for a single archive the same way the scan does, using the given
	 * PackageManager; returns null when the archive's package info can't be read.
	 */
	public static App getBackupAsApp(PackageManager pm, File file) {
		PackageInfo pi = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
		App app = null;
		if (pi != null) {
			File dataFolder = new File(AppManager.sBackupLocation, "/app_data/");
			File systemFolder = new File(AppManager.sBackupLocation, "/system_apps/");

			ApplicationInfo ai = pi.applicationInfo;
			String sourceDir = file.getAbsolutePath();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				ai.sourceDir = sourceDir;
				ai.publicSourceDir = sourceDir;
			}

			String appName = ai.loadLabel(pm).toString();
			Drawable appIcon = ai.loadIcon(pm);
			String packageName = pi.packageName;
			File data = new File(dataFolder, packageName + ".tar.gz");
			long codeSize = file.length();
			long dataSize;
			long totalSize = codeSize;
			int versionCode = pi.versionCode;
			int backupStatus = getBackupStatus(versionCode, packageName);

			app = new App();
			app.setIsBackup(true);
			app.setAppName(appName);
			app.setAppIcon(appIcon);
			app.setPackageName(packageName);
			app.setPackageInfo(pi);
			app.setApplicationInfo(ai);
			app.setLastModified(file.lastModified());
			app.setVersionCode(versionCode);
			app.setVersionName(pi.versionName);
			app.setSourceDir(sourceDir);
			if (data.exists()) {
				dataSize = data.length();
				app.setDataDir(data.getAbsolutePath());
				app.setDataSize(dataSize);
				totalSize += dataSize;
			}
			app.setCodeSize(codeSize);
			app.setTotalSize(totalSize);
			app.setBackupStatus(backupStatus);
			app.setIsSystemApp(sourceDir.startsWith(systemFolder.getAbsolutePath()));
			app.setBackupType(AMUtil.getBackupType(packageName));
		} else {
			Log.i(TAG, "Failed getting package info for " + file);
		}

		return app;
	}

	/**
	 * Animates the list away only when the label was hidden; the "No Backups Found" text is set in
	 * either case.
	 */
	public void setEmptyList() {
		if (mEmptyList.getVisibility() == View.GONE) {
			mEmptyList.setVisibility(View.VISIBLE);
			mListView.startAnimation(AnimationUtils.loadAnimation(sActivity.getBaseContext(), R.anim.disappear));
			mListView.setVisibility(View.GONE);
		}
		mEmptyList.setText("No Backups Found");
	}

	/**
	 * Does nothing when the label is already hidden, so repeated calls don't restart the appear
	 * animation.
	 */
	public void hideEmptyList() {
		if (mEmptyList.getVisibility() == View.VISIBLE) {
			mEmptyList.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mListView.startAnimation(AnimationUtils.loadAnimation(sActivity.getBaseContext(), R.anim.appear));
		}
	}

	public BackupListAdapter getAdapter() {
		return mAdapter;
	}

	public ListView getListView() {
		return mListView;
	}

	public List<App> getAllApps() {
		return mAllApps;
	}

	public boolean isFinishedLoading() {
		return mDoneLoading;
	}

	/**
	 * Shows the quick action menu for a backup
	 */
	private void quickActionBackup(Activity act, final View anchor, final App app) {
		final QuickActionList quickaction = new QuickActionList(act);
		ActionItem action = new ActionItem();
		int curItem = 0;
		final Resources res = act.getResources();
		final Map<Integer, String> cmds = new HashMap<Integer, String>();

		// Restore
		action.setTitle(act.getString(R.string.btn_restore));
		action.setIcon(res.getDrawable(R.drawable.ic_quickaction_install));
		quickaction.addActionItem(action);
		cmds.put(curItem++, "cmd_restore");

		// Delete backup
		action.setTitle(act.getString(R.string.btn_delete));
		action.setIcon(res.getDrawable(R.drawable.ic_quickaction_uninstall));
		quickaction.addActionItem(action);
		cmds.put(curItem++, "cmd_delete_backup");

		// Send
		action.setTitle(act.getString(R.string.btn_send));
		action.setIcon(res.getDrawable(R.drawable.ic_quickaction_send));
		quickaction.addActionItem(action);
		cmds.put(curItem++, "cmd_send");

		// Backups of apps not installed (status 3) get only restore, delete and send, at positions
		// 0 to 2.
		if (app.getBackupStatus() != 3) {
			// End task
			if (AMUtil.isAppRunning(app.getPackageName())) {
				action.setTitle(act.getString(R.string.btn_end_task));
				action.setIcon(res.getDrawable(R.drawable.ic_quickaction_kill));
				quickaction.addActionItem(action);
				cmds.put(curItem++, "cmd_end_task");
			}

			// Launch
			action.setTitle(act.getString(R.string.btn_launch));
			action.setIcon(app.getAppIcon());
			quickaction.addActionItem(action);
			cmds.put(curItem++, "cmd_launch");

			// Manage
			action.setTitle(act.getString(R.string.btn_manage));
			action.setIcon(res.getDrawable(R.drawable.ic_quickaction_manage));
			quickaction.addActionItem(action);
			cmds.put(curItem++, "cmd_manage");

			// Details
			action.setTitle(act.getString(R.string.btn_details));
			action.setIcon(res.getDrawable(R.drawable.ic_quickaction_details));
			quickaction.addActionItem(action);
			cmds.put(curItem++, "cmd_details");

			// Market
			action.setTitle(act.getString(R.string.btn_market));
			action.setIcon(AMUtil.getAppIcon(res, "com.android.vending"));
			quickaction.addActionItem(action);
			cmds.put(curItem++, "cmd_market");

			// Freeze/Unfreeze
			action.setTitle(act.getString(app.isEnabled() ? R.string.btn_freeze : R.string.btn_unfreeze));
			// The cast means this path expects the app icon to be a BitmapDrawable; the icon is
			// shown grayscale.
			action.setIcon(new BitmapDrawable(AppIcon.toGrayscale(((BitmapDrawable) app.getAppIcon()).getBitmap())));
			quickaction.addActionItem(action);
			// Title and command both follow isEnabled, so an enabled app gets freeze and a
			// disabled one unfreeze.
			cmds.put(curItem++, app.isEnabled() ? "cmd_freeze" : "cmd_unfreeze");
		}

		quickaction.show(anchor);

		quickaction.setOnActionItemClickListener(new QuickActionList.OnActionItemClickListener() {
			@Override
			public void onItemClick(int pos) {
				// Stores the chosen backup and the root flag in AppManager's static fields, then
				// passes the command for the tapped position to handleCmd with false as the first
				// argument.
				AppManager.sApp = app;
				AppManager.sRunAsRoot = AppManager.sIsRootUser;
				AppManager am = AppManager.getAppManager();
				am.handleCmd(false, cmds.get(pos));
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tap opens the quick-action menu anchored on the tapped row.
		final App app = mAdapter.getItem(position);
		quickActionBackup(sActivity, view, app);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		App app = mAdapter.getItem(position);
		Dialogs dialogs = AppManager.getAppManager().mDialogs;
		dialogs.setApp(app);
		dialogs.createDialog(Dialogs.DIALOG_LONG_CLICK).show();
		// Returning true consumes the long press, so the same touch does not also fire
		// onItemClick.
		return true;
	}
}
