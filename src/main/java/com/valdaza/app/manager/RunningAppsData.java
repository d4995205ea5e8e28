/*
 * Builds the running-processes list for a tab and keeps it current. The constructor sets up the
 * list view and shows a loading message. It then starts a background thread that collects one App
 * per running process through getProcesses, sorts them by name ascending, and signals the handler.
 * The handler fills the adapter, starts UpdateTask and applies the tab's saved filter. UpdateTask
 * then polls every sUpdateDelay milliseconds and passes each new list through the shared
 * mUpdateList field; the handler copies it into mProcesses and mAllApps on the thread that built
 * this object. Tapping a row opens a quick-action menu, and long-pressing it opens an app-info
 * dialog.
 */
package com.valdaza.app.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaza.app.manager.adapter.ProcessListAdapter;
import com.valdaza.app.manager.util.AMUtil;
import com.valdaza.app.manager.util.FilterHelper;
import com.valdaza.app.manager.util.SortHelper;
import com.valdaza.app.manager.views.quickaction.ActionItem;
import com.valdaza.app.manager.views.quickaction.QuickActionList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;

public class RunningAppsData implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private static final int MSG_UPDATE_TASK = 1;
	private static final int MSG_FINISH_LOADING = 0;
	/**
	 * Package-name prefixes. A process whose name has no colon is flagged as a system process when
	 * its package starts with any of these; for example, "android.process.media" matches
	 * "android".
	 */
	public static final String[] SYSTEM_PROCESSES = { "com.android", "android", "com.motorola", "com.google.process",
			"com.nuance.android", "system" };
	/**
	 * Static, so every construction overwrites it, and getProcesses callers, the handler and
	 * UpdateTask all use the latest activity.
	 */
	private static Activity sActivity;
	protected UpdateTask mUpdateTask = new UpdateTask();
	private ProcessListAdapter mAdapter;
	private List<App> mAllApps;
	private boolean mDoneLoading;
	private TextView mEmptyList;
	/**
	 * Volatile because the handler writes it and the UpdateTask loop reads it from another thread;
	 * setting it false ends the loop after the current sleep and poll.
	 */
	protected volatile boolean mIsUpdating;
	private ListView mListView;
	/**
	 * mProcesses is the list shown in the tab. mUpdateList is written by UpdateTask just before it
	 * posts MSG_UPDATE_TASK, and the handler reads it when that message arrives.
	 */
	private List<App> mProcesses, mUpdateList;
	/**
	 * Poll interval in milliseconds. It is static and shared by all instances.
	 */
	public static int sUpdateDelay = 5000;

	public RunningAppsData(FragmentActivity act, ViewGroup viewGroup) {
		sActivity = act;
		try {
			// If the preference is not numeric, the exception is ignored and the previous static
			// value stays, which is 5000 on first use.
			sUpdateDelay = Integer.parseInt(AppManager.sUpdateRunningAppsDelay);
		} catch (NumberFormatException e) {}
		mEmptyList = (TextView) viewGroup.findViewById(R.id.Empty_List);
		mAllApps = new ArrayList<App>();
		mListView = (ListView) viewGroup.findViewById(R.id.listView);
		mAdapter = new ProcessListAdapter(sActivity.getApplicationContext());
		Resources res = sActivity.getResources();
		mListView.setDivider(res.getDrawable(R.drawable.div));
		mListView.setTextFilterEnabled(true);
		mListView.setItemsCanFocus(false);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setLongClickable(true);
		mListView.setHorizontalFadingEdgeEnabled(true);
		mListView.setVerticalFadingEdgeEnabled(true);
		mListView.setFadingEdgeLength(20);
		mListView.setSelector(R.drawable.home_bg);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setFastScrollEnabled(AppManager.sFastScrollEnabled);
		mEmptyList.setTypeface(AppManager.mainFont);
		mEmptyList.setText(sActivity.getString(R.string.prg_loading));
		mEmptyList.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		// Loading runs off the constructing thread, so the list stays hidden behind the loading
		// text until MSG_FINISH_LOADING arrives.
		new Thread() {
			public void run() {
				Looper.prepare();
				mProcesses = getProcesses(sActivity);
				Collections.sort(mProcesses, new SortHelper.NameComparator("ASC"));
				handler.sendEmptyMessage(MSG_FINISH_LOADING);
			}
		}.start();
	}

	/**
	 * Returns one App per entry from getRunningAppProcesses. Each App is flagged as active when a
	 * task with numRunning > 0 has its base activity in the same package, and as a service when
	 * any running service belongs to that package. For example, "com.example:remote" gives package
	 * "com.example", label suffix ":remote", and is flagged as a system process because of the
	 * colon.
	 */
	public static List<App> getProcesses(Context context) {
		List<App> processes = new ArrayList<App>();
		List<String> ignoreList = AMUtil.getIgnoreList(context);
		Drawable defaultIcon = context.getResources().getDrawable(R.drawable.sym_def_app_icon);
		List<ActivityManager.RunningTaskInfo> tasks = AppManager.sAM.getRunningTasks(Integer.MAX_VALUE);
		List<ActivityManager.RunningTaskInfo> runningTasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		for (ActivityManager.RunningTaskInfo task : tasks) {
			if (task.numRunning > 0) runningTasks.add(task);
		}
		List<ActivityManager.RunningServiceInfo> services = AppManager.sAM.getRunningServices(Integer.MAX_VALUE);
		List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = AppManager.sAM.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo process : runningAppProcessInfo) {
			App app = new App();
			String name = process.processName;
			boolean isActiveApp = false, isService = false;
			boolean isSystemProcess = name.contains(":");
			String packageName = isSystemProcess ? name.split(":")[0] : name;
			String subName = isSystemProcess ? ":" + name.split(":")[1] : "";
			boolean isOnIgnoreList = AMUtil.isAppOnIgnoreList(packageName, ignoreList);
			for (ActivityManager.RunningTaskInfo task : runningTasks) {
				if (packageName.equals(task.baseActivity.getPackageName())) {
					isActiveApp = true;
					break;
				}
			}
			for (ActivityManager.RunningServiceInfo service : services) {
				if (packageName.equals(service.service.getPackageName())) {
					isService = true;
					break;
				}
			}
			if (!isSystemProcess) {
				for (String processName : SYSTEM_PROCESSES) {
					if (packageName.startsWith(processName)) {
						isSystemProcess = true;
						break;
					}
				}
			}
			try {
				PackageInfo pi = AppManager.sPM.getPackageInfo(packageName, 0);
				ApplicationInfo ai = pi.applicationInfo;
				String versionName = pi.versionName;
				int versionCode = pi.versionCode;
				// A missing version name falls back to the code, so versionCode 12 shows as "12".
				if (versionName == null) versionName = Integer.toString(pi.versionCode);
				String sourceDir = ai.sourceDir;
				long lastModified;
				try {
					lastModified = pi.lastUpdateTime;
				} catch (NoSuchFieldError e) {
					lastModified = new File(sourceDir).lastModified();
				}
				app.setVersionCode(versionCode);
				app.setVersionName(versionName);
				app.setAppName(ai.loadLabel(AppManager.sPM).toString() + subName);
				app.setAppIcon(ai.loadIcon(AppManager.sPM));
				app.setSourceDir(sourceDir);
				app.setDataDir(ai.dataDir);
				app.setLastModified(lastModified);
			} catch (PackageManager.NameNotFoundException e) {
				app.setIsNonApp(true);
				app.setAppName(name);
				app.setAppIcon(defaultIcon);
			}
			int pid = process.pid;
			long pssMem = 0L;
			for (Debug.MemoryInfo info : AppManager.sAM.getProcessMemoryInfo(new int[] { pid })) {
				// getTotalPss reports kilobytes, so 2048 becomes 2,097,152 bytes; the raw byte
				// count is kept for sorting and a formatted copy for display.
				pssMem += info.getTotalPss() * 1024;
			}
			app.setIsProcess(true);
			app.setPackageName(packageName);
			app.setActiveApp(isActiveApp);
			app.setIsService(isService);
			app.setIsSystemProcess(isSystemProcess);
			app.setImportance(process.importance);
			app.setPssMem(pssMem);
			app.setPss(Formatter.formatFileSize(context, pssMem));
			app.setPid(Integer.toString(pid));
			app.setUser(Integer.toString(process.uid));
			app.setProcessName(name);
			app.setIsOnIgnoreList(isOnIgnoreList);
			processes.add(app);
		}
		return processes;
	}

	/**
	 * Fades the list out only if it was showing, but always sets the "no apps found" text.
	 */
	public void setEmptyList() {
		if (mEmptyList.getVisibility() == View.GONE) {
			mEmptyList.setVisibility(View.VISIBLE);
			mListView.startAnimation(AnimationUtils.loadAnimation(sActivity.getBaseContext(), R.anim.disappear));
			mListView.setVisibility(View.GONE);
		}
		mEmptyList.setText(sActivity.getString(R.string.tv_no_apps_found));
	}

	/**
	 * Does nothing if the empty-list view is already hidden, so repeated calls don't replay the
	 * animation.
	 */
	public void hideEmptyList() {
		if (mEmptyList.getVisibility() == View.VISIBLE) {
			mEmptyList.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mListView.startAnimation(AnimationUtils.loadAnimation(sActivity.getBaseContext(), R.anim.appear));
		}
	}

	public ProcessListAdapter getAdapter() {
		return mAdapter;
	}

	public ListView getListView() {
		return mListView;
	}

	/**
	 * The unfiltered list, replaced in place by the handler on each update.
	 */
	public List<App> getAllApps() {
		return mAllApps;
	}

	/**
	 * False until the handler has handled MSG_FINISH_LOADING.
	 */
	public boolean finishedLoading() {
		return mDoneLoading;
	}

	/**
	 * Builds the menu and records each item's position in cmds, so the tapped position maps to its
	 * command string. The positions are 0 end task, 1 include or exclude, 2 launch, 3 manage, 4
	 * uninstall and 5 details. Non-app processes get only the first four.
	 */
	public void quickActionProcess(Activity act, View anchor, final App app) {
		QuickActionList quickaction = new QuickActionList(act);
		ActionItem action = new ActionItem();
		Resources res = act.getResources();

		final HashMap<Integer, String> cmds = new HashMap<Integer, String>();
		int curItem = 0;

		action.setTitle(act.getString(R.string.btn_end_task));
		action.setIcon(res.getDrawable(R.drawable.ic_quickaction_kill));
		quickaction.addActionItem(action);
		cmds.put(curItem++, "cmd_end_task");

		// The label, icon and command all flip on the ignore-list flag, so an ignored app is
		// offered "include" and the rest "exclude".
		action.setTitle(act.getString(app.isOnIgnoreList() ? R.string.btn_include : R.string.btn_exclude));
		action.setIcon(res.getDrawable(app.isOnIgnoreList() ? R.drawable.ic_quickaction_include : R.drawable.ic_quickaction_exclude));
		quickaction.addActionItem(action);
		cmds.put(curItem++, app.isOnIgnoreList() ? "cmd_remove_from_ignore_list" : "cmd_add_to_ignore_list");

		action.setTitle(act.getString(R.string.btn_launch));
		action.setIcon(app.getAppIcon());
		quickaction.addActionItem(action);
		cmds.put(curItem++, "cmd_launch");

		action.setTitle(act.getString(R.string.btn_manage));
		action.setIcon(res.getDrawable(R.drawable.ic_quickaction_manage));
		quickaction.addActionItem(action);
		cmds.put(curItem++, "cmd_manage");

		if (!app.isNonApp()) {
			action.setTitle(act.getString(R.string.btn_uninstall));
			action.setIcon(res.getDrawable(R.drawable.ic_quickaction_uninstall));
			quickaction.addActionItem(action);
			cmds.put(curItem++, "cmd_uninstall");
		}

		if (!app.isNonApp()) {
			action.setTitle(act.getString(R.string.btn_details));
			action.setIcon(res.getDrawable(R.drawable.ic_quickaction_details));
			quickaction.addActionItem(action);
			cmds.put(curItem++, "cmd_details");
		}

		quickaction.show(anchor);
		quickaction.setOnActionItemClickListener(new QuickActionList.OnActionItemClickListener() {
			@Override
			public void onItemClick(int pos) {
				// The command runs against the static sApp and the root setting, so both are set
				// before handleCmd is called.
				AppManager.sApp = app;
				AppManager.sRunAsRoot = AppManager.sIsRootUser;
				AppManager.getAppManager().handleCmd(false, cmds.get(pos));
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		App app = mAdapter.getItem(position);
		quickActionProcess(sActivity, view, app);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		App app = mAdapter.getItem(position);
		Dialogs dialogs = AppManager.getAppManager().mDialogs;
		dialogs.setApp(app);
		Dialog appInfoDialog = dialogs.createDialog(Dialogs.DIALOG_LONG_CLICK);
		appInfoDialog.show();
		return true;
	}

	/**
	 * Sleeps before each poll and runs until mIsUpdating is false, which the tab's fragment sets
	 * when its view goes. An update is posted only when the process count differs, so a same-size
	 * change is not shown. Checked marks carry over by package name.
	 */
	protected class UpdateTask extends Thread implements Runnable {

		@Override
		public void run() {
			while (mIsUpdating) {
				AMUtil.sleep(sUpdateDelay);
				mUpdateList = getProcesses(sActivity);
				// A refresh is posted only when the count changed; checked marks are copied from
				// the shown list onto matching packages in the new one.
				if (mUpdateList != null && mUpdateList.size() != mProcesses.size()) {
					List<String> checkedPackages = new ArrayList<String>();
					try {
						for (App app : mProcesses) {
							if (app.isChecked()) checkedPackages.add(app.getPackageName());
						}
						for (App app : mUpdateList) {
							for (String packageName : checkedPackages) {
								if (packageName.equals(app.getPackageName())) {
									app.setIsChecked(true);
									break;
								}
							}
						}
					} catch (ConcurrentModificationException e) {}
					handler.sendEmptyMessage(MSG_UPDATE_TASK);
				}
			}
		}

	}

	/**
	 * Created during construction, so messages run on the constructing thread's Looper, where the
	 * list views and adapter are changed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FINISH_LOADING:
				mAllApps.addAll(mProcesses);
				mAdapter.setListItems(mProcesses);
				mListView.setAdapter(mAdapter);
				// Set before start() so the UpdateTask loop condition is true on its first check.
				mIsUpdating = true;
				mUpdateTask.start();
				mEmptyList.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mListView.startAnimation(AnimationUtils.loadAnimation(sActivity.getBaseContext(), R.anim.appear));
				int processFilter = FilterHelper.sSavedFilterByTab.get(AppManagerFragment.RUNNING_APPS_TAB);
				if (processFilter != FilterHelper.NO_FILTER) {
					// This tab uses its own process-importance filter, so the generic importance
					// filter is swapped for it.
					if (processFilter == FilterHelper.FILTER_BY_IMPORTANCE) processFilter = FilterHelper.FILTER_PROCESS_BY_IMPORTANCE;
					FilterHelper.filterApps(processFilter, AppManagerFragment.RUNNING_APPS_TAB);
				}
				mDoneLoading = true;
				break;
			case MSG_UPDATE_TASK:
				// Both lists are refilled in place rather than replaced, so any holder of these
				// list objects sees the new contents.
				mProcesses.clear();
				mProcesses.addAll(mUpdateList);
				mAllApps.clear();
				mAllApps.addAll(mUpdateList);
				SortHelper.sortApps(AppManagerFragment.RUNNING_APPS_TAB);
				// Every tab is notified, not just this one.
				for (int i = 0; i < AppManagerFragment.NUM_OF_TABS; i++) {
					AppManager.notifyDataSetChanged(i);
				}
				int filter = FilterHelper.sSavedFilterByTab.get(AppManagerFragment.RUNNING_APPS_TAB);
				if (filter != FilterHelper.NO_FILTER) {
					if (filter == FilterHelper.FILTER_BY_IMPORTANCE) filter = FilterHelper.FILTER_PROCESS_BY_IMPORTANCE;
					FilterHelper.filterApps(filter, AppManagerFragment.RUNNING_APPS_TAB);
				}
				if (AppManager.getAppManager().mSearchBar.getVisibility() == View.VISIBLE) {
					String searchText = AppManager.getAppManager().mSearchBar.getText().toString();
					// A non-empty search in a visible bar is reapplied so the refreshed list stays
					// narrowed to matches.
					if (!searchText.equals("")) AppManager.showMatchingApps(searchText);
				}
				// Memory usage is recomputed only while the running-apps tab is selected.
				if (AppManager.getAppManager().getTabPos() == AppManagerFragment.RUNNING_APPS_TAB) AppManager.getAppManager()
						.updateStorageUsage("MEMORY", mProcesses);
				break;
			}
		}
	};

}
