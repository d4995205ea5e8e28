/*
 * Runs the main screen of an app manager. It loads installed packages into a local database, shows
 * them in four swipeable tabs, and turns button and menu choices into commands on the selected
 * apps. onCreate copies preferences into static fields and then picks a load path. It can scan
 * packages with scanApps, which fills the database and then triggers loadApps through mHandler. It
 * can read straight from the database. Or it can skip both when the static sApps list still
 * matches the row count. Worker threads reach the views only by posting mHandler messages, with
 * the static sPbarMessage and sPbarIcon as the hand-off. Once MSG_FINISH_LOADING builds the pager,
 * per-tab data is reached through static helpers such as getListItems and getAllApps. GetSizes
 * then fills sAppSizes asynchronously, and handleCmd dispatches the per-app commands, passing slow
 * ones to CMDTask.
 */
package com.valdaza.app.manager;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.TokenPair;
import com.valdaza.app.manager.adapter.AppListAdapter;
import com.valdaza.app.manager.adapter.BackupListAdapter;
import com.valdaza.app.manager.adapter.ProcessListAdapter;
import com.valdaza.app.manager.adapter.SwipeyTabs;
import com.valdaza.app.manager.adapter.SwipeyTabsAdapter;
import com.valdaza.app.manager.batchmode.BatchActivity;
import com.valdaza.app.manager.util.AMUtil;
import com.valdaza.app.manager.util.AppIcon;
import com.valdaza.app.manager.util.CMDHelper;
import com.valdaza.app.manager.util.CMDProcessor;
import com.valdaza.app.manager.util.DBApps;
import com.valdaza.app.manager.util.DropBoxHelper;
import com.valdaza.app.manager.util.FilterHelper;
import com.valdaza.app.manager.util.SortHelper;
import com.valdaza.app.manager.util.StaticVariables;
import com.valdaza.app.manager.view.LinearColorBar;
import com.valdaza.app.manager.views.quickaction.ActionItem;
import com.valdaza.app.manager.views.quickaction.QuickActionBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AppManager extends FragmentActivity {
	
	private static final String TAG =  "AppManager";

	/**
	 * Assigned in onCreate, so it holds whichever instance was created last and stays null until
	 * the first onCreate runs.
	 */
	private static AppManager sAppManager;
	public  static AppManager getAppManager() { return sAppManager; }

	/**
	 * Preference keys shared with other classes. KEY_SCANNED_APPS marks that the package database
	 * has been built. KEY_APP_THEME holds a numeric string that onCreate parses.
	 */
	public static final String
			KEY_EXCLUDED_LIST 				= "excluded_pkgs",
			KEY_SCANNED_APPS				= "scanned_apps",
			KEY_APP_THEME					= "application_theme";

	/**
	 * What codes for mHandler. Worker threads post these instead of touching views, because views
	 * may only be changed from the thread that owns them.
	 */
	private static final int
			MSG_LOAD_APPS					= 0,
			MSG_FINISH_LOADING				= 1,
			MSG_UPDATE_PROGRESS				= 2,
			MSG_DISMISS_PBAR_HORZ			= 3,
			MSG_UPDATE_BTM_PROGRESS			= 4,
			MSG_DISMISS_BTM_PBAR_HORZ		= 5,
			MSG_DISMISS_ALERT				= 6,
			MSG_NOTIFY_ADAPTERS				= 7,
			MSG_UPDATE_STORAGE_USAGE		= 8,
			MSG_DISMISS_DIALOG				= 9,
			MSG_DISMISS_PBAR_SPINNER		= 10;

	/**
	 * Default shared preferences, kept static so static helpers here and other classes can read
	 * and write settings.
	 */
	public static SharedPreferences preferences;

	private SwipeyTabs mTabs;
	
	/**
	 * Numeric string. onCreate applies the patterned background only when it parses to 1, and a
	 * non-numeric value would make Integer.parseInt throw.
	 */
	public static String sAppTheme = "1";
	public static boolean 
			sIsRootUser, 
			sBackupAppCache, 
			sDeleteBackupOnUninstall, 
			sFastScrollEnabled;
	public static int sImportanceFilter = -1;

	/**
	 * Settings copied from preferences in onCreate. sDropboxFolder is wrapped in slashes, so a
	 * stored folder name X becomes /X/.
	 */
	public static String sAppSizeType, sBackupLocation, sMarketAccount, sRestoreToLocation, sKillAction, 
	sUpdateRunningAppsDelay, sInstallerPackageName, sDropboxFolder;

	/**
	 * Package and activity managers taken from the application context in onCreate. Static methods
	 * such as updateAppSize and handleCmd rely on them being set first.
	 */
	public static PackageManager sPM;
	public static ActivityManager sAM;

	/**
	 * Cancelled with cancelAll in onDestroy, which removes every notification this app has posted.
	 */
	static NotificationManager sNotificationManager;
	static Notification sOngoingNotification;
	static final int ONGOING_NOTIFICATION_ID = 0x0808;

	/**
	 * Command identifiers passed to handleCmd and on to CMDTask. handleCmd, canRunCmd and
	 * isFeatureProOnly compare them with equals, so a new command needs matching branches there.
	 */
	public static final String CMD_UNINSTALL					 = "cmd_uninstall",
			CMD_LAUNCH 						     = "cmd_launch",
			CMD_MARKET 							 = "cmd_market",
			CMD_FREEZE 							 = "cmd_freeze", 
			CMD_ADV_FREEZE						 = "cmd_adv_freeze", 
			CMD_UNFREEZE	 					 = "cmd_unfreeze",
			CMD_BACKUP 							 = "cmd_backup", 
			CMD_BACKUP_TO_DROPBOX				 = "cmd_backup_to_dropbox",
			CMD_BACKUP_MISC						 = "cmd_backup_misc",
			CMD_RESTORE 						 = "cmd_restore", 
			CMD_RESTORE_MISC					 = "cmd_restore_misc",
			CMD_DELETE_BACKUP					 = "cmd_delete_backup",
			CMD_MOVE_TO_SD 						 = "cmd_move_to_sd", 
			CMD_MOVE_TO_PHONE					 = "cmd_move_to_phone",
			CMD_WIPE_DATA						 = "cmd_wipe_data",
			CMD_WIPE_CACHE						 = "cmd_wipe_cache",
			CMD_LINK_TO_MARKET					 = "cmd_link_to_market",
			CMD_BREAK_MARKET_LINK				 = "cmd_break_market_link",
			CMD_EXPLORE_TAR 					 = "cmd_explore_tar",
			CMD_SHARE 							 = "cmd_share", 
			CMD_SEND 							 = "cmd_send",
			CMD_DETAILS							 = "cmd_details",
			CMD_EXPLORE_DATA 					 = "cmd_explore_data",
			CMD_EXPLORE_APK						 = "cmd_explore_apk",
			CMD_MANAGE							 = "cmd_manage",
			CMD_FORCE_CLOSE						 = "cmd_force_close",
			CMD_END_TASK						 = "cmd_end_task",
			CMD_FIX_PERMS						 = "cmd_fix_perms",
			CMD_ZIPALIGN						 = "cmd_zipalign",
			CMD_SET_AUTO_UPDATE					 = "cmd_set_auto_update",
			CMD_ADD_TO_IGNORE_LIST				 = "cmd_add_to_ignore_list",
			CMD_REMOVE_FROM_IGNORE_LIST			 = "cmd_remove_from_ignore_list",
			CMD_INSTALL_FROM_NANDROID			 = "cmd_install_from_nandroid",
			CMD_CONVERT_TO_SYSTEM_APP			 = "cmd_convert_to_system_app",
			CMD_CONVERT_TO_USER_APP				 = "cmd_convert_to_user_app";

	/**
	 * Backup and restore modes share the values 0 to 3 in different orders; for example
	 * BACKUP_DATA and RESTORE_APP are both 0. Compare sBackupMode and sRestoreMode only with their
	 * own constants.
	 */
	public static final int
			BACKUP_DATA 						 = 0, 
			BACKUP_APP 							 = 1,
			BACKUP_APP_DATA 					 = 2, 
			BACKUP_APP_DATA_LINK 				 = 3, 
			RESTORE_APP 						 = 0,
			RESTORE_DATA 						 = 1, 
			RESTORE_APP_DATA 					 = 2, 
			RESTORE_APP_DATA_LINK 				 = 3;
	
	/**
	 * Indexed by the saved sort type in onPrepareOptionsMenu, so every value stored in
	 * SortHelper.sSavedSortType must lie between 0 and 5.
	 */
	public static final int[] MENU_SORT_ICONS = {
		R.drawable.ic_menu_sort_name_asc, R.drawable.ic_menu_sort_name_desc, R.drawable.ic_menu_sort_recent,
		R.drawable.ic_menu_sort_date_desc, R.drawable.ic_menu_sort_size_asc, R.drawable.ic_menu_sort_size_desc
	};

	/**
	 * Master list built by loadApps and sorted by name. Being static, it outlives an activity
	 * instance in the same process, which lets onCreate skip reloading when its size still matches
	 * the database.
	 */
	public static List<App> sApps = new ArrayList<App>();
	/**
	 * Apps queued for one command. handleCmd uses this list instead of the current selection and
	 * then sets it back to null, so it is consumed once.
	 */
	public static List<App> sAppsFromBatch;
	/**
	 * Target of single-app commands. handleCmd uses it when multiSel is false, and several of its
	 * branches read it even when multiSel is true.
	 */
	public static App sApp;

	/**
	 * Input for the install-from-nandroid command. handleCmd hands sNandroidPath and
	 * sApksFromNandroid to CMDTask only for CMD_INSTALL_FROM_NANDROID.
	 */
	public static List<HashMap<String, Object>> sApksFromNandroid, sAutoUpdates;
	public static int sBackupMode, sRestoreMode;
	public static String sNandroidPath;

	public static Typeface titleFont, mainFont;

	/**
	 * Sizes keyed by package name. Each value is an inner map with the keys CODE, DATA, CACHE and
	 * TOTAL, where TOTAL is the sum of the other three. Filled by GetSizes and updateAppSize, read
	 * by updateStorageUsage.
	 */
	public  static HashMap<String, HashMap<String, Long>> sAppSizes;

	/**
	 * sDoneLoading turns true once the pager is built. Until then the options menu stays hidden,
	 * back does nothing and onResume skips the bottom-bar check.
	 */
	private static boolean sDoneLoading, sShowColorBar;

	/**
	 * sRunAsRoot is set by the uninstall and restore quick actions just before handleCmd. When it
	 * is false, those commands open the system app-details screen instead of starting a task.
	 */
	public static boolean sShowNotifications, sShowIndicators, sShowAppSize, sUseFonts, sRunAsRoot;

	/**
	 * Hand-off from loader threads to MSG_UPDATE_PROGRESS. The thread writes the current app name
	 * and icon here, then posts the message, and the handler shows whatever is stored when it
	 * runs.
	 */
	public static String sPbarMessage;
	static Drawable sPbarIcon;
	
	DropBoxHelper mDropBoxHelper;
	
	/**
	 * Reused StatFs objects. updateStorageUsage calls restat on each one before reading it, so the
	 * figures are current.
	 */
	private StatFs mSDCardFileStats, mDataFileStats, mSystemFileStats;

	private String[] mTitles;

	private DBApps mDBHelper;
	private SwipeyTabsPagerAdapter mAdapter;

	private TextView
	mTitleText, mAlertText, mPbarTitleMsg, mTvLoadingDB, mTvCreatingDB, mStorageChartLabel;

	TextView
	mPbarPerc, mPbarCount, mPbarMsg;

	public  EditText
	mSearchBar;

	private Resources 
	mRes;

	private LinearLayout 
	mAlertView, mActionBar, mColorBarLayout, mBottomButtons;

	LinearLayout
	mPbarLayout;

	private RelativeLayout 
	mBottomBtns, mPbarTitleLayout;

	ImageView
	mPbarImage, mPbarTitleImg;

	private ProgressBar 
	mPbarSpinner, mBtmPbarHorz;	

	ProgressBar 
	mPbarHorz;

	private ImageButton 
	mBtnHome, mBtnSearch, mBtnFilter, mBtnCheck;

	private LinearColorBar 
	mColorBar;

	private Button
	mBtnGoLeft, mBtnGoRight;

	private ImageView 
	mBtnCancel;

	public Dialogs
	mDialogs;

	private CMDTask 
	mCmdTask;

	private MiscBackupRestoreTask 
	mMiscBackupRestoreTask;

	/**
	 * Count of finished size callbacks in the current GetSizes run. It is reset in onPreExecute
	 * and incremented under the activity's lock because callbacks arrive on binder threads.
	 */
	private int
	mSizeCount;
	
	/**
	 * Last values written to the used and free labels, so text is reformatted only when a value
	 * changes. -1 marks labels that were cleared.
	 */
	private long
	mLastFreeStorage, mLastUsedStorage;

	private ViewPager 
	mViewPager;

	private TextView
	mFreeStorageText, mUsedStorageText;

	private Button 
	mBtnHidePbar;

	/**
	 * Helper binaries that setupAssets copies from the app's assets into its files folder and
	 * marks executable.
	 */
	private static final String[]
	            APP_ASSETS = {"busybox", "fix_permissions", "sqlite3", "zipalign"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Every setting is copied into a static field first. Later code in this class and in other
		// classes reads these fields rather than the preferences.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		sShowColorBar				= preferences.getBoolean("show_colorbar", true);
		sShowNotifications			= preferences.getBoolean("app_show_notifications", true);
		sShowIndicators				= preferences.getBoolean("show_app_indicators", true);
		sShowAppSize				= preferences.getBoolean("show_app_size", true);
		sUseFonts					= preferences.getBoolean("use_fonts", true);
		sDeleteBackupOnUninstall	= preferences.getBoolean("delete_on_uninstall", false);
		sBackupAppCache				= preferences.getBoolean("backup_app_cache", false);
		sFastScrollEnabled			= preferences.getBoolean("fast_scrolling", false);
		sIsRootUser					= preferences.getBoolean("can_su", true);
		sAppTheme					= preferences.getString(KEY_APP_THEME, "1");
		sAppSizeType				= preferences.getString("app_size_type", "TOTAL");
		sBackupLocation				= preferences.getString("backup_folder", StaticVariables.BACKUP_FOLDER);
		sMarketAccount				= preferences.getString("market_account", null);
		sRestoreToLocation			= preferences.getString("app_restore_location_flag", "");
		sKillAction					= preferences.getString("kill_action", "background_process");
		sUpdateRunningAppsDelay		= preferences.getString("update_in_background_time", "5000");
		sInstallerPackageName		= preferences.getString("installer_package_name", "com.android.vending");
		sDropboxFolder				= "/" + preferences.getString("dropbox_remote_folder", "UltimateBackup") + "/";

		// sInstallerPackageName is cleared to null when set_installed_from_market is off.
		if (!preferences.getBoolean("set_installed_from_market", true)) {
			sInstallerPackageName = null;
		}
		
		// Builds the Dropbox session and API object before the layout. onResume reads it back
		// through getApi to finish a pending login.
		mDropBoxHelper = new DropBoxHelper(getApplicationContext());
		
		AndroidAuthSession session = mDropBoxHelper.buildSession();
        mDropBoxHelper.setDropBoxApi(new DropboxAPI<AndroidAuthSession>(session));
		
		Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appmanager);
		
		sAppManager = this;
		
		sPM						= getApplicationContext().getPackageManager();
		sAM						= (ActivityManager)getApplicationContext().getSystemService(ACTIVITY_SERVICE);
		sNotificationManager 	= (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// A fresh size map for each new activity. GetSizes refills it after loading finishes.
		sAppSizes				= new HashMap<String, HashMap<String, Long>>();

		mRes					= getApplicationContext().getResources();
		mDialogs				= new Dialogs(this);
		mDBHelper				= new DBApps(this);
		mSDCardFileStats		= new StatFs(StaticVariables.SDCARD);
		mDataFileStats			= new StatFs("/data");
		mSystemFileStats		= new StatFs("/system");
		mTitles					= mRes.getStringArray(R.array.main_tab_titles);

		if (sUseFonts) {
			titleFont = Typeface.createFromAsset(getAssets(), "fonts/sonysketch.ttf");
			mainFont = Typeface.createFromAsset(getAssets(), "fonts/default.ttf");
		} else {
			titleFont = Typeface.DEFAULT;
			mainFont = Typeface.DEFAULT;
		}

		mColorBar 				= (LinearColorBar)findViewById(R.id.storage_color_bar);
		mColorBarLayout			= (LinearLayout)findViewById(R.id.linearbar);
		mStorageChartLabel		= (TextView)findViewById(R.id.storageChartLabel);
		mUsedStorageText		= (TextView)findViewById(R.id.usedStorageText);
		mFreeStorageText		= (TextView)findViewById(R.id.freeStorageText);
		mActionBar				= (LinearLayout)findViewById(R.id.Action_Bar);
		mTitleText				= (TextView)findViewById(R.id.titleBarText);
		mSearchBar				= (EditText)findViewById(R.id.Search_Bar);
		mBtnHome				= (ImageButton)findViewById(R.id.Home);
		mBtnSearch				= (ImageButton)findViewById(R.id.imgBtn01);
		mBtnFilter				= (ImageButton)findViewById(R.id.imgBtn02);
		mBtnCheck				= (ImageButton)findViewById(R.id.imgBtn03);
		mPbarSpinner			= (ProgressBar)findViewById(R.id.Action_Bar_Progress);
		mPbarLayout				= (LinearLayout)findViewById(R.id.Progress_Layout);
		mPbarTitleLayout		= (RelativeLayout)findViewById(R.id.pbar_Title);
		mPbarTitleImg			= (ImageView)findViewById(R.id.pbar_Title_Image);
		mPbarTitleMsg			= (TextView)findViewById(R.id.pbar_Title_Msg);
		mPbarPerc				= (TextView)findViewById(R.id.pbar_Percentage);
		mPbarCount				= (TextView)findViewById(R.id.pbar_Count);
		mPbarMsg				= (TextView)findViewById(R.id.pbar_Msg);
		mPbarImage				= (ImageView)findViewById(R.id.pbar_Image);
		mPbarHorz				= (ProgressBar)findViewById(R.id.progressbar_Horizontal);
		mBtmPbarHorz			= (ProgressBar)findViewById(R.id.Bottom_PBar_Horz);
		mBtnHidePbar			= (Button)findViewById(R.id.btn_hide_pbar);
		mBtnCancel				= (ImageView)findViewById(R.id.Cancel_Operation);
		mBottomBtns				= (RelativeLayout)findViewById(R.id.Bottom_Buttons);
		mBottomButtons			= (LinearLayout)findViewById(R.id.tabButtons);
		mBtnGoLeft				= (Button)findViewById(R.id.btnGoLeft);
		mBtnGoRight				= (Button)findViewById(R.id.btnGoRight);
		mAlertText				= (TextView)findViewById(R.id.A_info);
		mAlertView				= (LinearLayout)findViewById(R.id.Main_Alert);
		mTabs					= (SwipeyTabs)findViewById(R.id.swipeytabs);
		mViewPager				= (ViewPager)findViewById(R.id.viewpager);
		mTvCreatingDB			= (TextView)findViewById(R.id.SCAN_LOADING);
		mTvLoadingDB			= (TextView)findViewById(R.id.SCAN_MSG);

		if (Integer.parseInt(sAppTheme) == 1) {
			RelativeLayout main = (RelativeLayout) findViewById(R.id.Main);
			main.setBackgroundResource(R.drawable.bg);
		}
		
		// Every tab 0 to 3 is seeded, because onPrepareOptionsMenu unboxes the saved sort for the
		// current tab.
		FilterHelper.sSavedFilterByTab.put(AppManagerFragment.DOWNLOADED_APPS_TAB, FilterHelper.NO_FILTER);
		FilterHelper.sSavedFilterByTab.put(AppManagerFragment.ALL_APPS_TAB, FilterHelper.NO_FILTER);
		FilterHelper.sSavedFilterByTab.put(AppManagerFragment.RUNNING_APPS_TAB, FilterHelper.FILTER_USER_PROCESSES);
		FilterHelper.sSavedFilterByTab.put(AppManagerFragment.BACKUPS_TAB, FilterHelper.NO_FILTER);
		
		SortHelper.sSavedSortType.put(AppManagerFragment.DOWNLOADED_APPS_TAB, SortHelper.SORT_NAME_ASC);
		SortHelper.sSavedSortType.put(AppManagerFragment.ALL_APPS_TAB, SortHelper.SORT_NAME_ASC);
		SortHelper.sSavedSortType.put(AppManagerFragment.RUNNING_APPS_TAB, SortHelper.SORT_NAME_ASC);
		SortHelper.sSavedSortType.put(AppManagerFragment.BACKUPS_TAB, SortHelper.SORT_NAME_ASC);

		// In non-pro builds, this image alternates between two drawables on each launch and links
		// to store details for the matching package. That happens only when /system/etc/hosts is
		// longer than 500 bytes; otherwise the image keeps its layout drawable and gets no click
		// handler.
		ImageView ad = (ImageView) findViewById(R.id.default_ad);
		if (StaticVariables.PRO_VERSION) {
			ad.setVisibility(View.GONE);
		} else {
			File hosts = new File("/system/etc/hosts");
			if (hosts.length() > 500L) {
				SharedPreferences.Editor e = preferences.edit();
				// The flipped value is stored, so the click handler reads the value that was just
				// shown. A stored 1 pairs with default_ad, and a stored 0 pairs with the other
				// drawable.
				int which_ad = preferences.getInt("which_ad", 0);
				if (which_ad == 0) {
					which_ad = 1;
					ad.setImageResource(R.drawable.default_ad);
				} else {
					which_ad = 0;
					ad.setImageResource(R.drawable.romtoolbox_ad);
				}
				e.putInt("which_ad", which_ad);
				e.commit();
				ad.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// Reads the stored value again instead of capturing it. This gives the
						// same result, because nothing else in this class writes which_ad.
						int which_ad = preferences.getInt("which_ad", 0);
						String packageName;
						if(which_ad == 0) {
							packageName = "com.valdaza.liberty.toolboxpro";
						} else {
							packageName = "com.valdaza.app.manager";
						}
						AMUtil.openMarketDetails(AppManager.this, packageName);
					}
				});
			}
		}

		mTitleText.setTypeface(titleFont);
		mTvCreatingDB.setTypeface(titleFont);
		mTvLoadingDB.setTypeface(mainFont);
		mPbarTitleMsg.setTypeface(titleFont);
		mStorageChartLabel.setTypeface(titleFont);
		mSearchBar.setTypeface(mainFont);
		mAlertText.setTypeface(mainFont);
		mBtnHidePbar.setTypeface(mainFont);
		mPbarCount.setTypeface(mainFont);
		mPbarPerc.setTypeface(mainFont);
		mPbarMsg.setTypeface(mainFont);
		mUsedStorageText.setTypeface(mainFont);
		mFreeStorageText.setTypeface(mainFont);

		mTitleText.setText(getString(R.string.app_name));
		mBtnHome.setImageResource(R.drawable.ic_actionbar_app_manager);
		mBtnSearch.setImageResource(R.drawable.ic_actionbar_search);
		mBtnFilter.setImageResource(R.drawable.ic_actionbar_filter_item);
		mBtnCheck.setImageResource(R.drawable.ic_actionbar_checked);
		// Starts with the buttons for the first tab, which is the page the pager shows once
		// loading finishes.
		setButtons(getButtonNames(AppManagerFragment.DOWNLOADED_APPS_TAB));

		mBtnGoLeft.setOnClickListener(quickScrollClickListener);
		mBtnGoRight.setOnClickListener(quickScrollClickListener);
		mBtnSearch.setOnClickListener(actionBarClickListener);
		mBtnFilter.setOnClickListener(actionBarClickListener);
		mBtnCheck.setOnClickListener(actionBarClickListener);
		mSearchBar.addTextChangedListener(searchBarTextWatcher);
		mBtnHome.setOnClickListener(onHomeClickListener);
		mBtnHome.setOnLongClickListener(onHomeLongClickListener);
		mBtnHidePbar.setOnClickListener(onHidePbarHorz);
		mBtnCancel.setOnClickListener(onCancelOperationListener);

		setBackupDirs();

		// A scanned flag plus an existing apps.db means the database can be used. Otherwise
		// scanApps rebuilds it from the package manager.
		if (preferences.getBoolean(KEY_SCANNED_APPS, false) && getDatabasePath("apps.db").exists()) {
			// An empty sApps or a pending reload_apps request forces a full read of the database.
			if (sApps.isEmpty() || preferences.getBoolean("reload_apps", false)) {
				loadApps();
			} else {
				// sApps survived from an earlier instance. If its size equals the row count, the
				// pager is built at once. For example, 120 rows with 120 apps skips loading, while
				// 121 rows with 120 apps reloads.
				mDBHelper.open(false);
				Cursor c = mDBHelper.fetchAllApps();
				int numOfRows = c.getCount();
				int numOfApps = sApps.size();
				c.close();
				mDBHelper.close();
				if (numOfRows == numOfApps) {
					mHandler.sendEmptyMessage(MSG_FINISH_LOADING);
				} else {
					loadApps();
				}
			}
		} else {
			scanApps();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop()");
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.i(TAG, "onDestory()");
		sNotificationManager.cancelAll();
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume()");
		super.onResume();
		// A tab whose data or adapter is not ready yet gives a null list. The resulting
		// NullPointerException is swallowed so that resuming carries on.
		if (sDoneLoading) {
			try {
				toggleBottomBar(getListItems(getTabPos()).isEmpty());
			} catch (NullPointerException e) {}
		}
		
		// Completes a Dropbox login when the user comes back to this screen.
		// authenticationSuccessful is true only after the login flow returned success, and the
		// token pair is then saved through a new DropBoxHelper.
		AndroidAuthSession session = mDropBoxHelper.getApi().getSession();
		
		if (session.authenticationSuccessful()) {
            try {
                // MANDATORY call to complete auth.
                // Sets the access token on the session
                session.finishAuthentication();

                TokenPair tokens = session.getAccessTokenPair();

                DropBoxHelper dropboxHelper = new DropBoxHelper(getApplicationContext());
                dropboxHelper.storeKeys(tokens.key, tokens.secret);

            } catch (IllegalStateException e) {
                // finishAuthentication throws IllegalStateException when the session holds no
                // usable result. The failure is only logged, and no keys are stored.
                Log.i(TAG, "Error authenticating dropbox", e);
            }
        }
	}

	@Override
	public void onNewIntent(Intent newintent) {
		super.onNewIntent(newintent);
		Log.i(TAG, "onNewIntent()");
		// A cmd extra runs that command on the apps in sAppsFromBatch. Without that list the
		// intent is ignored, because handleCmd would otherwise act on the current tab's selection.
		Bundle extras = newintent.getExtras();
		if (extras != null) {
			String cmd = extras.getString("cmd");
			if (cmd != null) {
				Log.i(TAG, "Received cmd: " + cmd);
				if (sAppsFromBatch != null) {
					handleCmd(true, cmd);
				}
			}
		}		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Screen width changes on rotation, so the arrow buttons are checked again against the new
		// width.
		setFastScrollBtns();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog creation is delegated to Dialogs, which also serves the showDialog calls made
		// elsewhere in this class.
		return mDialogs.createDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 to 5 are matched in onOptionsItemSelected. onPrepareOptionsMenu expects the
		// sort item at index 0.
		menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.m_sort_type))
		.setIcon(R.drawable.ic_menu_sort_name_desc);
		menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.m_batch_mode))
		.setIcon(R.drawable.ic_menu_batch_mode);
		menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.m_legend))
		.setIcon(R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, 3, Menu.NONE, getString(R.string.m_preferences))
		.setIcon(R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, 4, Menu.NONE, getString(R.string.m_schedules))
		.setIcon(R.drawable.ic_menu_sort_date_desc);
		menu.add(Menu.NONE, 5, Menu.NONE, getString(R.string.m_more))
		.setIcon(R.drawable.ic_menu_more);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shows the icon for the current tab's saved sort. Returning sDoneLoading hides the menu
		// until the pager exists.
		int curTab = mViewPager.getCurrentItem();
		int lastSort = SortHelper.sSavedSortType.get(curTab);
		MenuItem menuSort = menu.getItem(0);
		menuSort.setIcon(MENU_SORT_ICONS[lastSort]);
		return sDoneLoading;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
		case 0: // Sort type.
			mDialogs.createDialog(Dialogs.DIALOG_SORT_TYPE).show();
			return true;
		case 1: // Batch mode
			// Batch mode and schedules need root access. Without it, a 6-second alert is shown
			// instead.
			if (sIsRootUser) {
				i = new Intent(AppManager.this, BatchActivity.class);
				startActivity(i);
			} else {
				showAlert(getString(R.string.alert_need_root_access), 6000);
			}
			return true;
		case 2: // color key
			mDialogs.createDialog(Dialogs.DIALOG_ICON_LEGEND).show();
			return true;
		case 3: // Preferences
			i = new Intent(AppManager.this, AppManagerPreferences.class);
			startActivity(i);
			return true;
		case 4: // Schedule Mode
			if (sIsRootUser) {
				if (StaticVariables.PRO_VERSION) {
					i = new Intent(this, ScheduleActivity.class);
					startActivity(i);
				} else {
					mDialogs.createDialog(23).show();
				}
			} else {
				showAlert(getString(R.string.alert_need_root_access), 6000);
			}
			return true;
		case 5: // More
			// The More item opens the same quick-action list as a tap on the home button.
			quickActionHome(mBtnHome);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		InputMethodManager imm;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			// The search key opens the search bar. If the bar is already open, it refocuses it and
			// forces the keyboard up.
			if (mSearchBar.getVisibility() == View.VISIBLE) {
				imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				mSearchBar.requestFocus();
				imm.showSoftInput(mSearchBar, InputMethodManager.SHOW_FORCED);
			} else {
				toggleSearchBar();
			}
			return true;
		default:
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before Eclair the platform does not call onBackPressed, so the back key is routed to it
		// here, on the first press only and not on key repeats.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				onBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Back closes the search bar first. After loading it asks to exit; during loading it does
		// nothing, so back cannot leave the screen mid-scan.
		if (mSearchBar.getVisibility() == View.VISIBLE) {
			toggleSearchBar();
		} else if (sDoneLoading) {
			askExit();
		}
	}
	
	private void askExit() {
		// Exit is confirmed only while a background task runs. Otherwise the activity finishes at
		// once.
		if (isBackgroundProcessRunning()) {
			mDialogs.createDialog(Dialogs.DIALOG_ASK_EXIT).show();
		} else {
			finish();
		}
	}

	/**
	 * Builds the bottom-button labels for a tab: thirteen actions shared by both app tabs, four
	 * for the running tab and four for backups. Any value other than the four tab constants
	 * returns null. multiOptionClickListener dispatches by comparing these same strings, so a
	 * label added here needs a branch there too.
	 */
	private String[] getButtonNames(int whichTab) {
		switch (whichTab) {
		case AppManagerFragment.DOWNLOADED_APPS_TAB:
		case AppManagerFragment.ALL_APPS_TAB:
			String
			m_backup = getString(R.string.btn_backup),
			m_uninstall = getString(R.string.btn_uninstall),
			m_share = getString(R.string.btn_share),
			m_freeze = getString(R.string.btn_freeze),
			m_unfreeze = getString(R.string.btn_unfreeze),
			m_move_to_sd = getString(R.string.btn_move_to_sd),
			m_move_to_phone = getString(R.string.btn_move_to_phone),
			m_wipe_data = getString(R.string.btn_wipe_data),
			m_wipe_cache = getString(R.string.btn_wipe_cache),
			m_link_market = getString(R.string.btn_link_to_market),
			m_break_link  = getString(R.string.btn_break_market_link),
			m_fix_perms = getString(R.string.btn_fix_perms),
			m_zipalign = getString(R.string.btn_zipalign);
			return new String[] {
					m_backup,
					m_uninstall,
					m_share,
					m_freeze, 
					m_unfreeze,
					m_move_to_sd,
					m_move_to_phone,
					m_wipe_data, 
					m_wipe_cache,
					m_link_market,
					m_break_link,
					m_fix_perms,
					m_zipalign
			};
		case AppManagerFragment.RUNNING_APPS_TAB:
			String 
			m_end_task = getString(R.string.btn_end_task),
			m_force_close = getString(R.string.btn_force_close),
			m_add_to_ignore_list = getString(R.string.btn_add_to_ignore_list),
			m_remove_from_ignore_list = getString(R.string.btn_remove_from_ignore_list);
			return new String[] {
					m_end_task,
					m_force_close,
					m_add_to_ignore_list,
					m_remove_from_ignore_list
			};
		case AppManagerFragment.BACKUPS_TAB:
			String 
			m_restore = getString(R.string.btn_restore),
			m_dropbox = getString(R.string.btn_dropbox),
			m_send = getString(R.string.btn_send),
			m_delete = getString(R.string.btn_delete);
			return new String[] {
					m_restore,
					m_dropbox,
					m_send,
					m_delete
			};
		}
		return null;
	}

	/**
	 * Replaces the bottom bar's buttons, one per label. All buttons share one layout object of 100
	 * by 35 dip with small margins, and each gets multiOptionClickListener.
	 */
	private void setButtons(String[] action_buttons) {
		mBottomButtons.removeAllViews();
		int btnWidth = AMUtil.convertDIPToPX(mRes, 100);
		int btnHeight = AMUtil.convertDIPToPX(mRes, 35);
		int marginLeft = AMUtil.convertDIPToPX(mRes, 1);
		int marginRight = AMUtil.convertDIPToPX(mRes, 1);
		int marginBottom = AMUtil.convertDIPToPX(mRes, 4);
		int marginTop = AMUtil.convertDIPToPX(mRes, 2);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(btnWidth, btnHeight);
		layout.setMargins(marginLeft, marginTop, marginRight, marginBottom);
		for (int i = 0; i < action_buttons.length; i++) {
			Button btn = new Button(getApplicationContext());
			btn.setLayoutParams(layout);
			btn.setBackgroundResource(R.drawable.btn_main);
			btn.setTypeface(mainFont);
			btn.setTextSize(14);
			btn.setText(action_buttons[i]);
			btn.setTextColor(mRes.getColor(R.color.text_button));
			// The plain color set just above is replaced by a ColorStateList parsed from the same
			// resource, so pressed and normal states can differ. If parsing fails, the text falls
			// back to white.
			try {
				XmlResourceParser parser = mRes.getXml(R.color.text_button);
				ColorStateList colors = ColorStateList.createFromXml(mRes, parser);
				btn.setTextColor(colors);
			} catch (Exception e) {
				btn.setTextColor(Color.WHITE);
			}
			btn.setOnClickListener(multiOptionClickListener);
			mBottomButtons.addView(btn);
		}
	}

	/**
	 * Shows the two scroll arrows when the buttons are wider than the screen, estimating each
	 * button at 204 pixels. Thirteen buttons need 2652 pixels and show arrows on a 720-pixel
	 * screen; four need 816 and hide them on a 1080-pixel screen. The visibility checks stop the
	 * animations from replaying when nothing changes, and an exact match leaves the state alone.
	 */
	private void setFastScrollBtns() {
		int buttonWidth = 204;
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int screenWidth = displaymetrics.widthPixels;
		int hsvWidth = mBottomButtons.getChildCount() * buttonWidth;
		if (hsvWidth > screenWidth && mBtnGoLeft.getVisibility() == View.GONE) {
			mBtnGoLeft.setVisibility(View.VISIBLE);
			mBtnGoRight.setVisibility(View.VISIBLE);
			mBtnGoLeft.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.appear));
			mBtnGoRight.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.appear));
		} else if (hsvWidth < screenWidth && mBtnGoLeft.getVisibility() == View.VISIBLE) {
			mBtnGoLeft.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.disappear));
			mBtnGoRight.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.disappear));
			mBtnGoLeft.setVisibility(View.GONE);
			mBtnGoRight.setVisibility(View.GONE);
		}
	}

	/**
	 * Swaps the title and the search bar. Closing the bar hides the keyboard and clears the text,
	 * which through searchBarTextWatcher runs showMatchingApps with an empty query.
	 */
	private void toggleSearchBar() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mSearchBar.getVisibility() == View.GONE) {
			mTitleText.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.shrink_from_bottom));
			mTitleText.setVisibility(View.GONE);
			mSearchBar.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.alertbar_in));
			mSearchBar.setVisibility(View.VISIBLE);
			mSearchBar.requestFocus();
			mBtnSearch.setImageResource(R.drawable.ic_actionbar_back);
			mBtnSearch.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.alertbar_in));
			imm.showSoftInput(mSearchBar, InputMethodManager.SHOW_FORCED);
		} else {
			imm.hideSoftInputFromWindow(mSearchBar.getWindowToken(), 0);
			mSearchBar.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.shrink_from_bottom));
			mSearchBar.setVisibility(View.GONE);
			mTitleText.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.alertbar_in));
			mTitleText.setVisibility(View.VISIBLE);
			mBtnSearch.setImageResource(R.drawable.ic_actionbar_search);
			mBtnSearch.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.alertbar_in));
			mSearchBar.setText("");
		}
	}

	/**
	 * The spinner replaces the home button while busy. Hiding is skipped when the spinner is
	 * already gone, so repeated hide calls have no effect.
	 */
	void showProgressSpinner(boolean show) {
		if (show) {
			mBtnHome.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.disappear));
			mBtnHome.setVisibility(View.GONE);
			mPbarSpinner.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_in));
			mPbarSpinner.setVisibility(View.VISIBLE);
		} else if (mPbarSpinner.getVisibility() == View.VISIBLE) {
			mPbarSpinner.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.disappear));
			mPbarSpinner.setVisibility(View.GONE);
			mBtnHome.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_in));
			mBtnHome.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets the panel to a given position. imgWhere 0 shows the image in the title, 1 shows it
	 * below, and any other value hides both.
	 */
	void showProgressHorizontal(int max, int progress, boolean showTitle, String title, boolean showImg,
			int imgWhere, boolean showBtn, boolean showCancel) {
		// The percentage is truncated: 37 of 120 gives 30.83 and shows 30%. With max 0 and
		// progress 0 the division yields NaN, which the int cast turns into 0.
		int percentage = (int) Math.floor(((double) progress / (double) max) * 100);
		mPbarHorz.setMax(max);
		mPbarHorz.setProgress(progress);
		mPbarCount.setText(progress + "/" + max);
		mPbarPerc.setText(percentage + "%");
		mPbarMsg.setText("");
		if (showCancel) {
			mBtnCancel.setVisibility(View.VISIBLE);
		} else {
			mBtnCancel.setVisibility(View.GONE);
		}
		if (showTitle) {
			mPbarTitleMsg.setText(title);
		} else {
			mPbarTitleLayout.setVisibility(View.GONE);
		}
		if (showImg) {
			if (imgWhere == 0) {
				mPbarTitleImg.setVisibility(View.VISIBLE);
				mPbarImage.setVisibility(View.GONE);
			} else if (imgWhere == 1) {
				mPbarTitleImg.setVisibility(View.GONE);
				mPbarImage.setVisibility(View.VISIBLE);
			} else {
				mPbarImage.setVisibility(View.GONE);
				mPbarTitleImg.setVisibility(View.GONE);
			}
		} else {
			mPbarTitleImg.setVisibility(View.GONE);
			mPbarImage.setVisibility(View.GONE);
		}
		// The fade-in and the hide button appear only when the panel was hidden, so repeated calls
		// just update the numbers.
		if (mPbarLayout.getVisibility() == View.GONE) {
			mPbarLayout.setVisibility(View.VISIBLE);
			mPbarLayout.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.appear));
			if (showBtn) {
				mBtnHidePbar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Also puts the loading image back on both image views, replacing the last app icon set by
	 * MSG_UPDATE_PROGRESS.
	 */
	void hideProgressHorizontal() {
		mBtnHidePbar.setVisibility(View.GONE);
		mPbarLayout.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.disappear));
		mPbarLayout.setVisibility(View.GONE);
		mPbarImage.setBackgroundDrawable(mRes.getDrawable(R.drawable.ic_actionbar_loading));
		mPbarTitleImg.setBackgroundDrawable(mRes.getDrawable(R.drawable.ic_actionbar_loading));
	}

	/**
	 * The action buttons and the storage color bar share the bottom area. Showing the buttons
	 * hides the bar, and hiding them brings the bar back only when show_colorbar is on.
	 * setFastScrollBtns runs on each show because the button count differs per tab.
	 */
	public void toggleBottomBar(boolean showBar) {
		if (showBar) {
			setFastScrollBtns();
			if (mBottomBtns.getVisibility() != View.VISIBLE) {
				if (mColorBarLayout.getVisibility() == View.VISIBLE) {
					mColorBarLayout.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.disappear));
					mColorBarLayout.setVisibility(View.GONE);
				}
				mBottomBtns.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.appear));
				mBottomBtns.setVisibility(View.VISIBLE);
			}
		} else {
			if (mBottomBtns.getVisibility() == View.VISIBLE) {
				if (sShowColorBar) {
					mColorBarLayout.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.appear));
					mColorBarLayout.setVisibility(View.VISIBLE);
				}
				mBottomBtns.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.disappear));
				mBottomBtns.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A new message while an alert is visible swaps the text and restarts the timer. Removing the
	 * pending dismiss first stops the old timer from closing the new message early. For example, a
	 * 6000 ms alert replaced after 4 s by a 5000 ms one closes at 9 s.
	 */
	public void showAlert(final String alertMessage, final int duration) {
		if (mAlertView.getVisibility() != View.VISIBLE) {
			mAlertText.setText(alertMessage);
			mAlertView.setVisibility(View.VISIBLE);
			mAlertView.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.alertbar_in));
			mHandler.sendEmptyMessageDelayed(MSG_DISMISS_ALERT, duration);
		} else {
			mHandler.removeMessages(MSG_DISMISS_ALERT);
			mAlertText.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_out));
			mAlertText.setText(alertMessage);
			mAlertText.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_in));
			mHandler.sendEmptyMessageDelayed(MSG_DISMISS_ALERT, duration);
		}
	}

	/**
	 * Maps each tab to the storage it charts and passes that tab's displayed list: downloaded apps
	 * to /data, all apps to /system, running apps to memory, backups to the SD card.
	 */
	public void updateStorageUsage(int whichTab) {
		List<App> list = new ArrayList<App>();
		List<App> items = getListItems(whichTab);
		if (items != null) {
			list.addAll(items);
		}
		switch (whichTab) {
		case AppManagerFragment.DOWNLOADED_APPS_TAB:
			updateStorageUsage("INTERNAL_STORAGE", items);
			break;
		case AppManagerFragment.ALL_APPS_TAB:
			updateStorageUsage("SYSTEM_STORAGE", items);
			break;
		case AppManagerFragment.RUNNING_APPS_TAB:
			updateStorageUsage("MEMORY", items);
			break;
		case AppManagerFragment.BACKUPS_TAB:
			updateStorageUsage("EXTERNAL_STORAGE", items);
			break;
		}
	}

	/**
	 * Computes total, free and app-used bytes for one storage type. It then draws three ratios:
	 * space used by everything else, space used by the listed apps, and free space.
	 */
	void updateStorageUsage(final String storageType, final List<App> list) {
		long freeStorage = 0;
		long appStorage = 0;
		long totalStorage = 0;
		CharSequence newLabel = null;

		if ("EXTERNAL_STORAGE".equals(storageType)) {
			newLabel = getString(R.string.tv_storage_label_sd);
			mSDCardFileStats.restat(StaticVariables.SDCARD);
			// If StatFs throws IllegalArgumentException, both totals stay 0 and the method takes
			// the branch that clears the bar.
			try {
				// The long cast before multiplying avoids int overflow. For example, 1,000,000
				// blocks of 4096 bytes is 4,096,000,000, above the int maximum of 2,147,483,647.
				totalStorage = (long) mSDCardFileStats.getBlockCount()
						* mSDCardFileStats.getBlockSize();
				freeStorage = (long) mSDCardFileStats.getAvailableBlocks()
						* mSDCardFileStats.getBlockSize();
			} catch (IllegalArgumentException e) {
			}
			if (list != null) {
				// Each listed backup adds its total size.
				for (App app : list) {
					appStorage += app.getTotalSize();
				}
			}
		} else if ("SYSTEM_STORAGE".equals(storageType)) {
			newLabel = getString(R.string.tv_storage_label_system);
			mSystemFileStats.restat("/system");
			try {
				totalStorage = (long) mSystemFileStats.getBlockCount()
						* mSystemFileStats.getBlockSize();
				freeStorage = (long) mSystemFileStats.getAvailableBlocks()
						* mSystemFileStats.getBlockSize();
			} catch (IllegalArgumentException e) {
			}
			if (list != null) {
				// Only system apps count here, and only their CODE entry. Apps with no size entry
				// yet add nothing.
				for (App app : list) {
					if (app.isSystemApp()) {
						HashMap<String, Long> appsize = sAppSizes.get(app.getPackageName());
						if (appsize != null) {
							long codeSize = appsize.get("CODE");
							appStorage += codeSize;
						}
					}
				}
			}
		} else if ("INTERNAL_STORAGE".equals(storageType)) {
			newLabel = getString(R.string.tv_storage_label_internal);
			mDataFileStats.restat("/data");
			try {
				totalStorage = (long) mDataFileStats.getBlockCount()
						* mDataFileStats.getBlockSize();
				freeStorage = (long) mDataFileStats.getAvailableBlocks()
						* mDataFileStats.getBlockSize();
			} catch (IllegalArgumentException e) {
			}
			if (list != null) {
				for (App app : list) {
					HashMap<String, Long> appsize = sAppSizes.get(app.getPackageName());
					if (appsize != null) {
						long size = 0;
						// System and SD apps count only cache plus data against /data; other apps
						// count their TOTAL. For example, code 4 MB, data 2 MB and cache 1 MB add
						// 3 MB for an SD app and 7 MB for an internal one.
						if (app.isSystemApp() || app.isOnSD()) {
							size += appsize.get("CACHE") + appsize.get("DATA");
						} else {
							size += appsize.get("TOTAL");
						}
						appStorage += size;
					}
				}
			}
		} else if ("MEMORY".equals(storageType)) {
			newLabel = getString(R.string.tv_storage_label_memory);
			// readAvailMem gives free memory at index 0 and total at index 1. Each listed process
			// adds its PSS memory.
			long[] availMem = AMUtil.readAvailMem();
			freeStorage = availMem[0];
			totalStorage = availMem[1];
			if (list != null) {
				for (App app : list) {
					appStorage += app.getPssMem();
				}
			}
		}
		if (newLabel != null) {
			mStorageChartLabel.setText(newLabel);
		}
		// Example: with 1000 MB total, 400 MB free and 250 MB of listed apps, the bar gets 0.35,
		// 0.25 and 0.40.
		if (totalStorage > 0) {
			mColorBar.setRatios(
					(float) (totalStorage - freeStorage - appStorage) / totalStorage, 
					(float) appStorage / totalStorage,
					(float) freeStorage / totalStorage);
			
			long usedStorage = totalStorage - freeStorage;
			if (mLastUsedStorage != usedStorage) {
				mLastUsedStorage = usedStorage;
				String sizeStr = Formatter.formatShortFileSize(getBaseContext(), usedStorage);
				mUsedStorageText.setText(getString(R.string.tv_used, sizeStr));
			}
			
			if (mLastFreeStorage != freeStorage) {
				mLastFreeStorage = freeStorage;
				String sizeStr = Formatter.formatShortFileSize(getBaseContext(), freeStorage);
				mFreeStorageText.setText(getString(R.string.tv_free, sizeStr));
			}
		} else {
			// An unknown total clears the bar and both labels. The -1 sentinel means the next real
			// value differs from the stored one and gets written.
			mColorBar.setRatios(0, 0, 0);
			if (mLastUsedStorage != -1) {
				mLastUsedStorage = -1;
				mUsedStorageText.setText("");
			}
			if (mLastFreeStorage != -1) {
				mLastFreeStorage = -1;
				mFreeStorageText.setText("");
			}
		}
	}

	/**
	 * Rebuilds the apps table. All rows are deleted on the UI thread, then a worker thread inserts
	 * one row per installed package and posts a progress step for each. When done, it sets
	 * KEY_SCANNED_APPS, hides the panel and posts MSG_LOAD_APPS, so the in-memory list is always
	 * read back from the database.
	 */
	private void scanApps() {
		mDBHelper.open(false);
		mDBHelper.deleteAllApps();
		final List<PackageInfo> packs = sPM.getInstalledPackages(0);
		int size = packs.size();
		mTvCreatingDB.setVisibility(View.VISIBLE);
		mTvLoadingDB.setVisibility(View.VISIBLE);
		// The bar's max is the package count, so one MSG_UPDATE_PROGRESS step per package reaches
		// 100% at the last one.
		showProgressHorizontal(size, 0, true, getString(R.string.dm_scanning_apps), true, 0, false, false);
		new Thread() {
			public void run() {
				// Gives the worker thread a looper, so any Handler created on this thread has one
				// to bind to.
				Looper.prepare();
				for (PackageInfo pi : packs) {
					ApplicationInfo ai = pi.applicationInfo;
					String appName		= ai.loadLabel(sPM).toString();
					String packageName	= pi.packageName;
					String sourceDir	= ai.sourceDir;
					String dataDir		= ai.dataDir;
					Drawable appIcon	= ai.loadIcon(sPM);
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					// Only bitmap icons are scaled and stored. Other drawable types leave the
					// stream empty, and an empty byte array is saved.
					if (appIcon instanceof BitmapDrawable) {
						Bitmap scaledIcon = AppIcon.scale(appIcon);
						scaledIcon.compress(Bitmap.CompressFormat.PNG, 100, os);
					}
					boolean isSystemApp = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
					boolean isOnSd = (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
					int 
					versionNumber = pi.versionCode;
					String versionName = pi.versionName;
					long lastModified;
					// On platforms whose PackageInfo lacks lastUpdateTime, the NoSuchFieldError
					// path uses the APK file's modification time instead.
					try {
						lastModified = pi.lastUpdateTime;
					} catch (NoSuchFieldError e) {
						lastModified = new File(sourceDir).lastModified();
					}
					// Location code saved to the database: 0 system, 2 on SD, 1 internal. loadApps
					// decodes the same numbers, and a system app is stored as 0 even if it is also
					// flagged external.
					int location;
					if (isSystemApp) {
						location = 0;
					} else if (isOnSd) {
						location = 2;
					} else {
						location = 1;
					}
					int defaultInstallLoc = AMUtil.getDefaultInstallLocation(getApplicationContext(), ai, packageName);
					ComponentName cn = new ComponentName(packageName, packageName);
					int componentEnabledSetting = sPM.getComponentEnabledSetting(cn);
					boolean defaultValue = ai.enabled;
					// Stored as 1 or 0, from the component's enabled setting combined with the
					// app's default enabled flag.
					int isEnabled = (AMUtil.isComponentEnabled(componentEnabledSetting, defaultValue)) ? 1 : 0;
					mDBHelper.createApp(
							appName, 
							packageName, 
							sourceDir, 
							dataDir,
							os.toByteArray(), 
							location, 
							versionNumber, 
							versionName, 
							lastModified, 
							defaultInstallLoc, 
							isEnabled
					);
					// Written just before posting so the handler shows this app. A fast loop may
					// overwrite these fields before the handler runs, and then a later app is
					// shown.
					sPbarMessage = appName;
					sPbarIcon = appIcon;
					mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
				}
				// The flag is written only after every row is inserted. A scan cut short leaves it
				// unset, so the next onCreate scans again from an emptied table.
				mDBHelper.close();
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(KEY_SCANNED_APPS, true);
				editor.commit();
				mHandler.sendEmptyMessage(MSG_DISMISS_PBAR_HORZ);
				mHandler.sendEmptyMessage(MSG_LOAD_APPS);
			};
		}.start();
	}

	/**
	 * Reads every database row into App objects on a worker thread and replaces sApps. The cursor
	 * is opened and counted on the UI thread so the progress maximum is known, and sApps is
	 * cleared there as well. reload_apps is reset up front, so each reload request is honoured
	 * once.
	 */
	private void loadApps() {
		mDBHelper.open(false);
		final Cursor c = mDBHelper.fetchAllApps();
		final int count = c.getCount();
		showProgressHorizontal(count, 0, true, getString(R.string.dm_loading_apps), true, 0, false, false);
		mDialogs.setDialogMessage(getString(R.string.dm_loading_apps));
		// Shows a blocking progress dialog alongside the panel. MSG_DISMISS_DIALOG removes it one
		// second after loading ends.
		showDialog(Dialogs.DIALOG_PROGRESS);
		sApps.clear();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("reload_apps", false);
		editor.commit();
		new Thread() {
			public void run() {
				Looper.prepare();
				c.moveToFirst();
				for (int i = 0; i < count; i++) {
					// A row that cannot be read is logged and skipped. The cursor still advances,
					// so one bad row neither stops the load nor shifts later rows.
					try {
						String appName 			= c.getString(DBApps.INDEX_APP_NAME);
						String packageName 		= c.getString(DBApps.INDEX_PACKAGE_NAME);
						String sourceDir 		= c.getString(DBApps.INDEX_SOURCE_DIR);
						String dataDir 			= c.getString(DBApps.INDEX_DATA_DIR);
						byte[] iconBytes 		= c.getBlob(DBApps.INDEX_APP_ICON);
						int location 			= c.getInt(DBApps.INDEX_LOCATION);
						int versionNumber 		= c.getInt(DBApps.INDEX_VERSION_NUMBER);
						String versionName 		= c.getString(DBApps.INDEX_VERSION_NAME);
						long lastModified 		= c.getLong(DBApps.INDEX_LAST_MODIFIED);
						int defaultInstLoc 		= c.getInt(DBApps.INDEX_DEFAULT_INSTALL_LOCATION);
						int isEnabled			= c.getInt(DBApps.INDEX_PACKAGE_ENABLED);
						Bitmap bitmap			= AppIcon.bitmap(iconBytes);
						Drawable appIcon 		= new BitmapDrawable(bitmap);
						Date create_date;
						try {
							create_date = new Date(lastModified);
						} catch (NoSuchFieldError unused) {
							create_date = new Date(new File(sourceDir).lastModified());
						}
						String date = DateFormat.getDateInstance().format(create_date);
						App app = new App();
						app.setAppName(appName);
						app.setPackageName(packageName);
						app.setSourceDir(sourceDir);
						app.setDataDir(dataDir);
						app.setDateString(date);
						app.setAppIcon(appIcon);
						// Mirrors the scanApps encoding. 0 marks a system app, 2 an app on SD, and
						// 1 leaves both flags false.
						app.setIsSystemApp(location == 0); // check if it is a system app
						app.setIsOnSD(location == 2); // check if the application is on SD card
						app.setVersionCode(versionNumber);
						app.setVersionName(versionName);
						app.setLastModified(lastModified);
						app.setDefaultInstallLoc(defaultInstLoc);
						app.setIsEnabled(isEnabled == 1);
						app.setBackupType(AMUtil.getBackupType(packageName));
						sApps.add(app);
						sPbarIcon = appIcon;
						sPbarMessage = appName;
						mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
					} catch (IllegalStateException e) {
						Log.wtf(TAG, "Failed getting row " + i);
					}
					c.moveToNext();
				}
				c.moveToFirst();
				c.close();
				mDBHelper.close();
				// Sorting finishes before MSG_FINISH_LOADING is posted, so the pager is built from
				// a list already in name order.
				Collections.sort(sApps, new SortHelper.NameComparator("ASC"));
				// In this posting order, the pager is set up before the panel hides, and the
				// dialog goes one second later.
				mHandler.sendEmptyMessage(MSG_FINISH_LOADING);
				mHandler.sendEmptyMessage(MSG_DISMISS_PBAR_HORZ);
				mHandler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, 1000);
			};
		}.start();
	}

	/**
	 * Creates the backup folder and its five subfolders when an SD card is present. Existing
	 * folders are left alone, and without a card nothing happens.
	 */
	public static void setBackupDirs() {
		if (AMUtil.isSdPresent()) {
			File[] backupFolders = new File[] {
					new File(sBackupLocation),
					new File(sBackupLocation, "/user_apps/"),
					new File(sBackupLocation, "/system_apps/"),
					new File(sBackupLocation, "/app_data/"),
					new File(sBackupLocation, "/backup_info/"),
					new File(sBackupLocation, "/misc_backup/")
			};
			for (File backupDir : backupFolders) {
				if (!backupDir.exists()) {
					backupDir.mkdirs();
				}
			}
		}
	}

	/**
	 * On a worker thread, copies each helper binary from assets if it is missing from the app's
	 * files folder, then runs chmod 755 on it through the shell every time. The first
	 * MSG_DISMISS_PBAR_SPINNER hides the spinner; later ones find it hidden and change nothing.
	 */
	private void setupAssets() {
		showProgressSpinner(true);
		new Thread() {
			public void run() {
				Looper.prepare();
				for (String asset : APP_ASSETS) {
					if (! (new File("/data/data/com.valdaza.app.manager/files/", asset)).exists()) {
						AMUtil.transferAsset(getApplicationContext(), asset, asset);
					}
					CMDHelper.sh.runWaitFor("chmod 755 /data/data/com.valdaza.app.manager/files/" + asset);
					mHandler.sendEmptyMessage(MSG_DISMISS_PBAR_SPINNER);
				}
			};
		}.start();
	}
	
	public int getTabPos() {
		return mViewPager.getCurrentItem();
	}
	
	/**
	 * Returns a tab fragment's static data object. It is null for an unknown tab or for a tab
	 * whose fragment has not set its data yet.
	 */
	public static Object getFragmentData(int whichTab) {
		Object data = null;
		switch (whichTab) {
		case AppManagerFragment.DOWNLOADED_APPS_TAB:
			data = AppManagerFragment.sDownloadedAppsData;
			break;
		case AppManagerFragment.ALL_APPS_TAB:
			data = AppManagerFragment.sAllAppsData;
			break;
		case AppManagerFragment.RUNNING_APPS_TAB:
			data = AppManagerFragment.sRunningAppsData;
			break;
		case AppManagerFragment.BACKUPS_TAB:
			data = AppManagerFragment.sBackupAppsData;
			break;
		}
		return data;
	}
	
	/**
	 * The two app tabs hold AppManagerData, the running tab RunningAppsData, and the backups tab
	 * BackupData. The cast must match the tab.
	 */
	public static Object getAdapter(int whichTab) {
		Object data = getFragmentData(whichTab);
		if (data != null) {
			switch (whichTab) {
			case AppManagerFragment.DOWNLOADED_APPS_TAB:
				return ((AppManagerData) data).getAdapter();
			case AppManagerFragment.ALL_APPS_TAB:
				return ((AppManagerData) data).getAdapter();
			case AppManagerFragment.RUNNING_APPS_TAB:
				return ((RunningAppsData) data).getAdapter();
			case AppManagerFragment.BACKUPS_TAB:
				return ((BackupData) data).getAdapter();
			}
		}
		return null;
	}
	
	/**
	 * getAdapter returns Object, so the concrete adapter type is found with instanceof. Null and
	 * other types are ignored.
	 */
	public static void notifyDataSetChanged(int whichTab) {
		Object adapter = getAdapter(whichTab);
		if (adapter != null) {
			if (adapter instanceof AppListAdapter) {
				((AppListAdapter) adapter).notifyDataSetChanged();
			} else if (adapter instanceof ProcessListAdapter) {
				((ProcessListAdapter) adapter).notifyDataSetChanged();
			} else if (adapter instanceof BackupListAdapter) {
				((BackupListAdapter) adapter).notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Shows or hides the empty-list view of a tab, choosing the call by the data object's type. A
	 * tab with no data yet is skipped.
	 */
	public static void setEmptyList(int whichTab, boolean setEmpty) {
		Object data = getFragmentData(whichTab);
		
		if (data instanceof AppManagerData) {
			if (setEmpty) {
				((AppManagerData) data).setEmptyList();
			} else {
				((AppManagerData) data).hideEmptyList();
			}
		} else if (data instanceof RunningAppsData) {
			if (setEmpty) {
				((RunningAppsData) data).setEmptyList();
			} else {
				((RunningAppsData) data).hideEmptyList();
			}
		} else if (data instanceof BackupData) {
			if (setEmpty) {
				((BackupData) data).setEmptyList();
			} else {
				((BackupData) data).hideEmptyList();
			}
		}
	}
	
	/**
	 * The list the adapter currently displays, which search and filters can shrink; getAllApps
	 * returns the full list behind it. The result is null when the tab's data or adapter is not
	 * ready.
	 */
	public static List<App> getListItems(int whichTab) {
		Object adapter = getAdapter(whichTab);
		return (adapter instanceof AppListAdapter) ? ((AppListAdapter) adapter).getApps() :
			   (adapter instanceof ProcessListAdapter) ? ((ProcessListAdapter) adapter).getApps() :
			   (adapter instanceof BackupListAdapter) ? ((BackupListAdapter) adapter).getApps() : null;
	}

	/**
	 * Unlike getFragmentData, this reads each tab's static data object directly. The tab's
	 * fragment data must therefore exist before it is called.
	 */
	public static List<App> getAllApps(int whichTab) {
		List<App> apps = null;
		switch (whichTab) {
		case AppManagerFragment.DOWNLOADED_APPS_TAB:
			apps = AppManagerFragment.sDownloadedAppsData.getAllApps();
			break;
		case AppManagerFragment.ALL_APPS_TAB:
			apps = AppManagerFragment.sAllAppsData.getAllApps();
			break;
		case AppManagerFragment.RUNNING_APPS_TAB:
			apps = AppManagerFragment.sRunningAppsData.getAllApps();
			break;
		case AppManagerFragment.BACKUPS_TAB:
			apps = AppManagerFragment.sBackupAppsData.getAllApps();
			break;
		}
		return apps;
	}

	/**
	 * Collects every list that can hold App objects: sApps first, then each tab's displayed and
	 * full lists. It skips tabs named in tabsToExclude and null lists. With no exclusions and all
	 * four tabs ready, that gives up to nine lists.
	 */
	public static List<List<App>> getAllAppLists(int[] tabsToExclude) {
		List<List<App>> appLists = new ArrayList<List<App>>();
		if (sApps != null) {
			appLists.add(sApps);
		}
		for (int i = 0; i < AppManagerFragment.NUM_OF_TABS; i++) {
			boolean skip = false;
			for (int tabEx : tabsToExclude) {
				if (tabEx == i) {
					skip = true;
				}
			}
			if (!skip) {
				List<App> items		= getListItems(i);
				List<App> allApps	= getAllApps(i);
				if (items != null) {
					appLists.add(items);
				}
				if (allApps != null) {
					appLists.add(allApps);
				}
			}
		}
		return appLists;
	}

	/**
	 * Checked apps from the tab's displayed list, in display order. When the tab is not ready, the
	 * result is an empty list, never null.
	 */
	public static List<App> getSelectedApps(int whichTab) {
		List<App> appList = new ArrayList<App>();
		List<App> list = getListItems(whichTab);
		if (list != null) {
			for (App app : list) {
				if (app.isChecked()) {
					appList.add(app);
				}
			}
			return appList;
		}
		return appList;
	}
	
	/**
	 * Filters every tab in place. Each displayed list is cleared and refilled from its full list
	 * with AMUtil.queryApps, then its adapter is notified and its empty view toggled. A tab
	 * without a full list keeps a cleared displayed list and gets no refresh.
	 */
	public static void showMatchingApps(String query) {
		for (int i = 0; i < AppManagerFragment.NUM_OF_TABS; i++) {
			List<App> items = getListItems(i);
			if (items != null) {
				items.clear();
				List<App> allApps = getAllApps(i);
				if (allApps != null) {
					items.addAll(AMUtil.queryApps(query, allApps));
					notifyDataSetChanged(i);
					setEmptyList(i, items.isEmpty());
				}
			}
		}
	}
	
	/**
	 * Refreshes one package's size through the package manager's getPackageSizeInfo, called by
	 * reflection because it is hidden from the public SDK. The result arrives on a binder thread,
	 * so the callback only stores the map and posts message 0. A handler bound to the caller's
	 * thread then copies the sizes into the App objects of both app tabs, so the calling thread
	 * must have a looper.
	 */
	static void updateAppSize(final String packageName) {
		final int[] tabs = {AppManagerFragment.DOWNLOADED_APPS_TAB, AppManagerFragment.ALL_APPS_TAB};
		final Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 0:
					for (int tab : tabs) {
						List<App> allApps = getAllApps(tab);
						if (allApps != null) {
							// Every app in the two tabs that has a size map gets its four sizes,
							// not only packageName. Apps without a map keep their old values.
							for (App app : allApps) {
								HashMap<String, Long> sizes = sAppSizes.get(app.getPackageName());
								if (sizes != null) {
									app.setCodeSize(sizes.get("CODE"));
									app.setDataSize(sizes.get("DATA"));
									app.setCacheSize(sizes.get("CACHE"));
									app.setTotalSize(sizes.get("TOTAL"));
								}
							}
						}
						notifyDataSetChanged(tab);
					}
					break;
				}
			};
		};
		try {
			Method getPackageSizeInfo = sPM.getClass().getMethod("getPackageSizeInfo", 
					new Class[] { String.class, 
					IPackageStatsObserver.class });
			getPackageSizeInfo.invoke(sPM, new Object[] { packageName, new IPackageStatsObserver.Stub() {

				@Override
				public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
				throws RemoteException {
					HashMap<String, Long> appSizes = new HashMap<String, Long>();
					// TOTAL is the plain sum: code 10 MB, data 3 MB and cache 0 give 13 MB.
					long code = pStats.codeSize, data = pStats.dataSize, cache = pStats.cacheSize,
							total = code + data + cache;
					appSizes.put("CODE", code);
					appSizes.put("DATA", data);
					appSizes.put("CACHE", cache);
					appSizes.put("TOTAL", total);
					sAppSizes.put(packageName, appSizes);
					handler.sendEmptyMessage(0);
				}

			}
			}); 
		} catch (IllegalArgumentException e) {
			// Each reflection failure is only logged. Where the method is missing, sizes simply
			// stay unknown.
			Log.i(TAG, "Failed getting package size", e);
		} catch (IllegalAccessException e) {
			Log.i(TAG, "Failed getting package size", e);
		} catch (InvocationTargetException e) {
			Log.i(TAG, "Failed getting package size", e);
		} catch (SecurityException e) {
			Log.i(TAG, "Failed getting package size", e);
		} catch (NoSuchMethodException e) {
			Log.i(TAG, "Failed getting package size", e);
		}
	}
	
	/**
	 * Checks or unchecks every displayed app in the tab, redraws it, and shows the bottom bar only
	 * when at least one app ends up checked.
	 */
	private void setAllChecked(boolean checked, int whichTab) {
		List<App> items = getListItems(whichTab);
		if (items != null) {
			for (App info : items) {
				info.setIsChecked(checked);
			}
			notifyDataSetChanged(whichTab);
			toggleBottomBar(AMUtil.isAnyChecked(items));
		}
	}

	/**
	 * Builds the home menu of seven items. The click handler matches them by position 0 to 6, so
	 * the items must stay in this order. One ActionItem is refilled for each entry.
	 */
	private void quickActionHome(View anchor) {
		final QuickActionBar quickaction = new QuickActionBar(this);
		ActionItem action = new ActionItem();

		action.setTitle(getString(R.string.qa_misc_backup));
		action.setIcon(mRes.getDrawable(R.drawable.refresh));
		quickaction.addActionItem(action);

		action.setTitle(getString(R.string.qa_misc_restore));
		action.setIcon(mRes.getDrawable(R.drawable.ic_quickaction_install));
		quickaction.addActionItem(action);

		action.setTitle(getString(R.string.qa_extract_from_cwr_backup));
		action.setIcon(mRes.getDrawable(R.drawable.fb_tar));
		quickaction.addActionItem(action);

		action.setTitle(getString(R.string.qa_ignore_list));
		action.setIcon(mRes.getDrawable(R.drawable.ic_quickaction_kill));
		quickaction.addActionItem(action);

		// Item 4 opens the system running-services screen from the running tab and the
		// manage-applications screen from any other tab. The choice is fixed when the menu opens.
		final boolean showServices = getTabPos() == AppManagerFragment.RUNNING_APPS_TAB;
		action.setTitle(getString(showServices ? R.string.m_services : R.string.m_manage_apps));
		action.setIcon(mRes.getDrawable(R.drawable.ic_quickaction_manage));
		quickaction.addActionItem(action);

		action.setTitle(getString(R.string.m_rescan_apps));
		action.setIcon(mRes.getDrawable(R.drawable.fb_database));
		quickaction.addActionItem(action);

		action.setTitle(getString(R.string.qa_exit_app));
		action.setIcon(mRes.getDrawable(R.drawable.ic_quickaction_exclude));
		quickaction.addActionItem(action);

		quickaction.show(anchor);

		quickaction.setOnActionItemClickListener(new QuickActionBar.OnActionItemClickListener() {
			@Override
			public void onItemClick(int position) {
				switch (position) {
				case 0:
					// Misc backup, misc restore and nandroid extraction need root. Without it,
					// each shows the same 6-second alert.
					if (sIsRootUser) {
						showDialog(Dialogs.DIALOG_MISC_BACKUP);
					} else {
						showAlert(getString(R.string.alert_need_root_access), 6000);
					}
					break;
				case 1:
					if (sIsRootUser) {
						showDialog(Dialogs.DIALOG_MISC_RESTORE);
					} else {
						showAlert(getString(R.string.alert_need_root_access), 6000);
					}
					break;
				case 2:
					if (sIsRootUser) {
						showDialog(Dialogs.DIALOG_LIST_NANDROIDS);
					} else {
						showAlert(getString(R.string.alert_need_root_access), 6000);
					}
					break;
				case 3: // Ignore list
					Intent i = new Intent(AppManager.this, IgnoreList.class);
					startActivity(i);
					break;
				case 4: // Manage apps
					try {
						String activity = showServices ? "RunningServices" : "ManageApplications";
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						// Targets the Settings activity by class name. A device without that
						// activity raises ActivityNotFoundException, which is shown as a 5-second
						// alert.
						intent.setComponent(new ComponentName("com.android.settings", "com.android.settings." + activity));
						startActivity(intent);
					} catch (ActivityNotFoundException e) { showAlert(getString(R.string.activity_not_found), 5000); }
					break;
				case 5:
					// Rescan: clearing KEY_SCANNED_APPS and deleting apps.db makes the restarted
					// activity take the scanApps path in onCreate.
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean(KEY_SCANNED_APPS, false);
					editor.commit();
					getApplicationContext().getDatabasePath("apps.db").delete();
					finish();
					startActivity(getIntent());
					break;
				case 6:
					askExit();
					break;
				}
			}	
		});
	}

	/**
	 * Position 0 selects all and position 1 clears all, on the tab that is current when the item
	 * is clicked.
	 */
	private void quickActionCheckAll(View anchor) {
		final QuickActionBar quickaction = new QuickActionBar(this);
		ActionItem action = new ActionItem();

		action.setTitle(getString(R.string.qa_sel_all));
		action.setIcon(mRes.getDrawable(R.drawable.ic_quickaction_selectall));
		quickaction.addActionItem(action);

		action.setTitle(getString(R.string.qa_desel_all));
		action.setIcon(mRes.getDrawable(R.drawable.ic_quickaction_kill));
		quickaction.addActionItem(action);

		quickaction.show(anchor);

		quickaction.setOnActionItemClickListener(new QuickActionBar.OnActionItemClickListener() {
			@Override
			public void onItemClick(int position) {
				setAllChecked(position == 0, mViewPager.getCurrentItem());
			}	
		});
	}

	/**
	 * Position 0 runs the root uninstall task. Position 1 sets sRunAsRoot false, so handleCmd
	 * opens each app's details screen instead.
	 */
	private void quickActionUninstall(View anchor) {
		final QuickActionBar quickaction = new QuickActionBar(this);
		ActionItem action = new ActionItem();

		action.setTitle(getString(R.string.qa_uninstall_root));
		action.setIcon(mRes.getDrawable(R.drawable.ic_quickaction_uninstall));
		quickaction.addActionItem(action);

		action.setTitle(getString(R.string.qa_uninstall_normal));
		action.setIcon(mRes.getDrawable(R.drawable.ic_quickaction_uninstall));
		quickaction.addActionItem(action);

		quickaction.show(anchor);

		quickaction.setOnActionItemClickListener(new QuickActionBar.OnActionItemClickListener() {
			@Override
			public void onItemClick(int pos) {
				sRunAsRoot = (pos == 0);
				handleCmd(true, CMD_UNINSTALL);
			}	
		});
	}

	/**
	 * Maps positions 0 to 3 to the BACKUP_ modes in list order, then runs the backup on the
	 * current selection.
	 */
	private void quickActionBackupOptions(View anchor) {
		final QuickActionBar quickaction = new QuickActionBar(this);
		ActionItem action = new ActionItem();

		action.setTitle(getString(R.string.qa_backup_data));
		action.setIcon(mRes.getDrawable(R.drawable.ind_data));
		quickaction.addActionItem(action);
		action.setTitle(getString(R.string.qa_backup_app));
		action.setIcon(mRes.getDrawable(R.drawable.ind_apk));
		quickaction.addActionItem(action);
		action.setTitle(getString(R.string.qa_backup_app_data));
		action.setIcon(mRes.getDrawable(R.drawable.ind_apk_data));
		quickaction.addActionItem(action);
		action.setTitle(getString(R.string.qa_backup_app_data_link));
		action.setIcon(mRes.getDrawable(R.drawable.ind_apk_data_link));
		quickaction.addActionItem(action);
		quickaction.show(anchor);

		quickaction.setOnActionItemClickListener(new QuickActionBar.OnActionItemClickListener() {
			@Override
			public void onItemClick(int pos) {
				if (pos == 0) {
					sBackupMode = BACKUP_DATA;
				} else if (pos == 1) {
					sBackupMode = BACKUP_APP;
				} else if (pos == 2) {
					sBackupMode = BACKUP_APP_DATA;
				} else if (pos == 3) {
					sBackupMode = BACKUP_APP_DATA_LINK;
				}
				handleCmd(true, CMD_BACKUP);
			}	
		});
	}

	/**
	 * Same mode choice as the backup menu, with the four upload labels in the same order, but it
	 * ends in the Dropbox command.
	 */
	private void quickActionDropBoxOptions(View anchor)
	{
		final QuickActionBar quickaction = new QuickActionBar(this);
		ActionItem action = new ActionItem();

		action.setTitle(getString(R.string.qa_upload_data));
		action.setIcon(mRes.getDrawable(R.drawable.ind_data));
		quickaction.addActionItem(action);
		action.setTitle(getString(R.string.qa_upload_app));
		action.setIcon(mRes.getDrawable(R.drawable.ind_apk));
		quickaction.addActionItem(action);
		action.setTitle(getString(R.string.qa_upload_app_data));
		action.setIcon(mRes.getDrawable(R.drawable.ind_apk_data));
		quickaction.addActionItem(action);
		action.setTitle(getString(R.string.qa_upload_app_data_link));
		action.setIcon(mRes.getDrawable(R.drawable.ind_apk_data_link));
		quickaction.addActionItem(action);
		quickaction.show(anchor);

		quickaction.setOnActionItemClickListener(new QuickActionBar.OnActionItemClickListener() {
			@Override
			public void onItemClick(int pos) {
				if (pos == 0) {
					sBackupMode = BACKUP_DATA;
				} else if (pos == 1) {
					sBackupMode = BACKUP_APP;
				} else if (pos == 2) {
					sBackupMode = BACKUP_APP_DATA;
				} else if (pos == 3) {
					sBackupMode = BACKUP_APP_DATA_LINK;
				}
				handleCmd(true, CMD_BACKUP_TO_DROPBOX);
			}	
		});
	}

	/**
	 * Position 0 is a manual restore: sRunAsRoot false sends handleCmd to the app-details screen,
	 * and sRestoreMode keeps its previous value, which isFeatureProOnly still reads. Positions 1
	 * to 4 map to RESTORE_DATA, RESTORE_APP, RESTORE_APP_DATA and RESTORE_APP_DATA_LINK, an order
	 * that differs from their numeric values.
	 */
	private void quickActionRestoreOptions(View anchor) {
		final QuickActionBar quickaction = new QuickActionBar(this);
		ActionItem action = new ActionItem();

		action.setTitle(getString(R.string.qa_restore_manual));
		action.setIcon(mRes.getDrawable(R.drawable.ic_quickaction_install));
		quickaction.addActionItem(action);
		action.setTitle(getString(R.string.qa_restore_data));
		action.setIcon(mRes.getDrawable(R.drawable.ind_data));
		quickaction.addActionItem(action);
		action.setTitle(getString(R.string.qa_restore_app));
		action.setIcon(mRes.getDrawable(R.drawable.ind_apk));
		quickaction.addActionItem(action);
		action.setTitle(getString(R.string.qa_restore_app_data));
		action.setIcon(mRes.getDrawable(R.drawable.ind_apk_data));
		quickaction.addActionItem(action);
		action.setTitle(getString(R.string.qa_restore_app_data_link));
		action.setIcon(mRes.getDrawable(R.drawable.ind_apk_data_link));
		quickaction.addActionItem(action);
		
		quickaction.show(anchor);

		quickaction.setOnActionItemClickListener(new QuickActionBar.OnActionItemClickListener() {
			@Override
			public void onItemClick(int pos) {
				sRunAsRoot = (pos != 0);
				if (pos == 1) {
					sRestoreMode = RESTORE_DATA;
				} else if (pos == 2) {
					sRestoreMode = RESTORE_APP;
				} else if (pos == 3) {
					sRestoreMode = RESTORE_APP_DATA;
				} else if (pos == 4) {
					sRestoreMode = RESTORE_APP_DATA_LINK;
				}
				handleCmd(true, CMD_RESTORE);
			}	
		});
	}

	/**
	 * UI-thread side of every worker hand-off. It is created with the activity, so its messages
	 * run on the main thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DISMISS_PBAR_SPINNER:
				showProgressSpinner(false);
				break;
			case MSG_LOAD_APPS:
				mTvCreatingDB.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.disappear));
				mTvLoadingDB.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.disappear));
				mTvCreatingDB.setVisibility(View.GONE);
				mTvLoadingDB.setVisibility(View.GONE);
				loadApps();
				break;
			case MSG_FINISH_LOADING:
				// First run only: shows the welcome dialog, probes for su, stores the result in
				// can_su and warns non-root users. Later runs use the can_su value read in
				// onCreate.
				boolean isFirstLoad = preferences.getBoolean("is_first_time_loading_app", true);
				if (isFirstLoad) {
					showDialog(Dialogs.DIALOG_WELCOME);
				}
				if (isFirstLoad) {
					sIsRootUser = (new CMDProcessor().canSU());
					SharedPreferences.Editor pref = preferences.edit();
					pref.putBoolean("is_first_time_loading_app", false);
					pref.putBoolean("can_su", sIsRootUser);
					pref.commit();
					if (!sIsRootUser) {
						mDialogs.createDialog(Dialogs.DIALOG_NON_ROOT_USER).show();
					}
				}
				mActionBar.setVisibility(View.VISIBLE);
				mActionBar.setAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.appear));
				mAdapter = new SwipeyTabsPagerAdapter(AppManager.this, getSupportFragmentManager());
				// A limit of 3 with four tabs keeps every tab fragment alive. Swiping therefore
				// never tears down the static per-tab data that the helpers read.
				mViewPager.setOffscreenPageLimit(3);
				mViewPager.setAdapter(mAdapter);
				mTabs.setAdapter(mAdapter);
				mTabs.setHandler(mTabChangedHandler);
				mViewPager.setOnPageChangeListener(mTabs);
				mViewPager.setCurrentItem(AppManagerFragment.DOWNLOADED_APPS_TAB);
				// Set before the storage update and the size task, so the menu, the back key and
				// onResume work from here on.
				sDoneLoading = true;
				updateStorageUsage("INTERNAL_STORAGE", sApps);
				mColorBarLayout.setVisibility(View.VISIBLE);
				mColorBarLayout.setAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_up));
				setupAssets();
				// Sizes are requested for a snapshot array of sApps.
				new GetSizes().execute(sApps.toArray(new App[0]));
				break;
			case MSG_UPDATE_PROGRESS:
				// Each message moves the bar one step from its current position. The starting
				// point is the progress set by showProgressHorizontal.
				int max = mPbarHorz.getMax();
				int progress = mPbarHorz.getProgress() + 1;
				int percentage = (int) Math.floor(((double) progress / (double) max) * 100);
				if (sPbarIcon != null) {
					mPbarTitleImg.setBackgroundDrawable(sPbarIcon);
					mPbarImage.setBackgroundDrawable(sPbarIcon);
				}
				mPbarHorz.setProgress(progress);
				mPbarCount.setText(progress + "/" + max);
				mPbarPerc.setText(percentage + "%");
				mPbarMsg.setText(sPbarMessage);
				break;
			case MSG_DISMISS_PBAR_HORZ:
				hideProgressHorizontal();
				break;
			case MSG_UPDATE_BTM_PROGRESS:
				mBtmPbarHorz.incrementProgressBy(1);
				break;
			case MSG_DISMISS_BTM_PBAR_HORZ:
				mBtmPbarHorz.setVisibility(View.GONE);
				break;
			case MSG_DISMISS_ALERT:
				if (mAlertView.getVisibility() == View.VISIBLE) {
					mAlertView.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.alertbar_out));
					mAlertView.setVisibility(View.GONE);
				}
				break;
			case MSG_NOTIFY_ADAPTERS:
				// Refreshes both app tabs. It assumes both fragments have their data, which the
				// offscreen page limit keeps alive after setup.
				AppManagerFragment.sDownloadedAppsData.getAdapter().notifyDataSetChanged();
				AppManagerFragment.sAllAppsData.getAdapter().notifyDataSetChanged();
				break;
			case MSG_UPDATE_STORAGE_USAGE:
				updateStorageUsage(getTabPos());
				break;
			case MSG_DISMISS_DIALOG:
				removeDialog(Dialogs.DIALOG_PROGRESS);
				break;
			}
		}
	};

	/**
	 * Runs on each tab change reported by SwipeyTabs. It swaps in that tab's buttons, shows the
	 * bottom bar only when something there is checked, and recharts storage for the tab.
	 */
	private Handler mTabChangedHandler = new Handler() {
		public void handleMessage(Message msg) {
			int tabPos = getTabPos();
			setButtons(getButtonNames(tabPos));
			List<App> list = getListItems(tabPos);
			boolean show = false;
			if (list != null) {
				show = AMUtil.isAnyChecked(list);
			}
			toggleBottomBar(show);
			updateStorageUsage(tabPos);
		};
	};

	/**
	 * Requests the size of every app passed in. doInBackground only sends the getPackageSizeInfo
	 * calls; the results come back later in binder callbacks. onPostExecute therefore runs before
	 * most sizes are known, so completion is detected by counting callbacks.
	 */
	private class GetSizes extends AsyncTask<App, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The bottom bar's max is sApps.size(), the same count as the array passed from
			// MSG_FINISH_LOADING, so one increment per callback fills it.
			mBtmPbarHorz.setVisibility(View.VISIBLE);
			mBtmPbarHorz.setMax(sApps.size());
			mBtmPbarHorz.setProgress(0);
			mSizeCount = 0;
		}

		@Override
		protected Void doInBackground(App... apps) {
			final int length = apps.length;
			
			for (int i = 0; i < length; i++) {
				final String packageName = apps[i].getPackageName();
				try {
					Method getPackageSizeInfo = sPM.getClass().getMethod("getPackageSizeInfo", new Class[] { String.class, IPackageStatsObserver.class });
					getPackageSizeInfo.invoke(sPM, new Object[] { packageName, 
							new IPackageStatsObserver.Stub() {

								@Override
								public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
									// Counts finished callbacks. When it reaches the number of
									// apps passed in, the one-time completion steps below run.
									// Callbacks may arrive on several binder threads at once.
									int sizeCount;
									synchronized (AppManager.this) {
										sizeCount = ++mSizeCount;
									}
									HashMap<String, Long> appSizes = new HashMap<String, Long>();
									long code = pStats.codeSize, data = pStats.dataSize, cache = pStats.cacheSize,
											total = code + data + cache;
									appSizes.put("CODE", code);
									appSizes.put("DATA", data);
									appSizes.put("CACHE", cache);
									appSizes.put("TOTAL", total);
									// Stored before the messages are posted, so the adapter
									// refresh sees the new size.
									sAppSizes.put(packageName, appSizes);
									mHandler.sendEmptyMessage(MSG_NOTIFY_ADAPTERS);
									mHandler.sendEmptyMessage(MSG_UPDATE_BTM_PROGRESS);
									// setAppSizes runs here on the binder thread of the last
									// callback, not on the UI thread. Only the storage update and
									// the bar dismissal go through mHandler.
									if (sizeCount == length) {
										AppManagerFragment.sDownloadedAppsData.setAppSizes();
										AppManagerFragment.sAllAppsData.setAppSizes();
										mHandler.sendEmptyMessage(MSG_UPDATE_STORAGE_USAGE);
										mHandler.sendEmptyMessage(MSG_DISMISS_BTM_PBAR_HORZ);
									}
								}

					} }); 
				} catch (IllegalArgumentException e) {
					Log.i(TAG, "Failed getting package size", e);
				} catch (IllegalAccessException e) {
					Log.i(TAG, "Failed getting package size", e);
				} catch (InvocationTargetException e) {
					Log.i(TAG, "Failed getting package size", e);
				} catch (SecurityException e) {
					Log.i(TAG, "Failed getting package size", e);
				} catch (NoSuchMethodException e) {
					Log.i(TAG, "Failed getting package size", e);
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			// Runs once the requests have been sent, not once they finish. This refresh shows
			// whatever sizes have arrived by then.
			mHandler.sendEmptyMessage(MSG_NOTIFY_ADAPTERS);
		};
		
	}

	/**
	 * Returning true marks the long press as handled, so no click follows it.
	 */
	private View.OnLongClickListener onHomeLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			return true;
		}

	};
	
	private View.OnClickListener onHomeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			quickActionHome(view);
		}

	};

	/**
	 * Collapses the progress panel to just its button, or expands it again, judging by whether the
	 * horizontal bar section is visible. The running work is not affected.
	 */
	private View.OnClickListener onHidePbarHorz = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LinearLayout pbarMsgLayout = (LinearLayout)findViewById(R.id.pbar_Msg_Layout);
			LinearLayout pbarHorizontal = (LinearLayout)findViewById(R.id.pbar_Horizontal);
			if (pbarHorizontal.getVisibility() == View.VISIBLE) {
				mBtnHidePbar.setText(getString(R.string.btn_show_progress));
				mPbarLayout.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.pump_top));
				mPbarTitleLayout.setVisibility(View.GONE);
				pbarMsgLayout.setVisibility(View.GONE);
				pbarHorizontal.setVisibility(View.GONE);
			} else {
				mBtnHidePbar.setText(getString(R.string.btn_hide_progress));
				mPbarTitleLayout.setVisibility(View.VISIBLE);
				pbarMsgLayout.setVisibility(View.VISIBLE);
				pbarHorizontal.setVisibility(View.VISIBLE);
				mPbarLayout.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.pump_bottom));
			}
		}

	};

	/**
	 * True while either the command task or the misc backup/restore task runs.
	 */
	private boolean isBackgroundProcessRunning() {
		if (mCmdTask != null && mCmdTask.getStatus() == AsyncTask.Status.RUNNING) {
			return true;
		} else if (mMiscBackupRestoreTask != null) {
			return mMiscBackupRestoreTask.getStatus() == AsyncTask.Status.RUNNING;
		}
		return false;
	}

	/**
	 * Refuses a command while another task runs, and refuses the listed commands when no SD card
	 * is present. Each refusal shows a 5-second alert.
	 */
	private boolean canRunCmd(String cmd) {
		if (isBackgroundProcessRunning()) {
			showAlert(getString(R.string.alert_process_running), 5000);
			return false;
		}
		if (!AMUtil.isSdPresent() && (cmd.equals(CMD_BACKUP) || cmd.equals(CMD_DELETE_BACKUP)
				|| cmd.equals(CMD_MOVE_TO_SD) || cmd.equals(CMD_RESTORE) || cmd.equals(CMD_SEND)
				|| cmd.equals(CMD_BACKUP_TO_DROPBOX) || cmd.equals(CMD_BACKUP_MISC)
				|| cmd.equals(CMD_RESTORE_MISC))) {
			showAlert(getString(R.string.alert_nosd), 5000);
			return false;
		}
		return true;
	}

	/**
	 * Restore is pro-only for every mode except RESTORE_APP, so restoring only the app stays
	 * available. The commands listed below are always pro-only.
	 */
	private boolean isFeatureProOnly(String cmd) {
		if (cmd.equals(CMD_RESTORE)) {
			return sRestoreMode != RESTORE_APP;
		}
		return cmd.equals(CMD_FREEZE) || cmd.equals(CMD_UNFREEZE) || cmd.equals(CMD_ADV_FREEZE)
				|| cmd.equals(CMD_ZIPALIGN) || cmd.equals(CMD_LINK_TO_MARKET) || cmd.equals(CMD_BREAK_MARKET_LINK)
				|| cmd.equals(CMD_SET_AUTO_UPDATE) || cmd.equals(CMD_BACKUP_MISC) || cmd.equals(CMD_RESTORE_MISC)
				|| cmd.equals(CMD_INSTALL_FROM_NANDROID);
	}

	/**
	 * Central command dispatcher. It first blocks pro-only commands in non-pro builds. It then
	 * gathers the targets: the batch list if present, otherwise the current tab's checked apps, or
	 * just sApp for a single selection. Quick commands run inline; the rest fall through to
	 * CMDTask, which needs root except for backup and Dropbox backup and which canRunCmd may still
	 * refuse.
	 */
	void handleCmd(boolean multiSel, String cmd) {
		if (isFeatureProOnly(cmd) && !StaticVariables.PRO_VERSION) {
			mDialogs.createDialog(23).show();
			return;
		}

		List<App> apps = new ArrayList<App>();
		if (multiSel) {
			if (sAppsFromBatch != null) {
				apps.addAll(sAppsFromBatch);
				sAppsFromBatch = null;
			} else {
				apps.addAll(getSelectedApps(getTabPos()));
				// Unchecking happens right after copying, so the selection is gone and the bottom
				// bar closes even when the command is later refused.
				setAllChecked(false, getTabPos());
			}
		} else {
			apps.add(sApp);
		}

		int numOfApps = apps.size();
		Log.i(TAG, "Command: '" + cmd + "' numOfApps: " + numOfApps);

		if (cmd.equals(CMD_LAUNCH)) {
			if (!AMUtil.launchApp(getApplicationContext(), sApp.getPackageName())) {
				showAlert(getString(R.string.alert_launch, sApp.getAppName()), 5000);
			}
		} else if (cmd.equals(CMD_UNINSTALL) && !sRunAsRoot) {
			for (App app : apps) {
				AMUtil.openAppDetails(getApplicationContext(), app.getPackageName());
			}
		} else if (cmd.equals(CMD_RESTORE) && !sRunAsRoot) {
			for (App app : apps) {
				AMUtil.openAppDetails(getApplicationContext(), app.getPackageName());
			}
		} else if (cmd.equals(CMD_MANAGE)) {
			AMUtil.openAppDetails(getApplicationContext(), sApp.getPackageName());
		} else if (cmd.equals(CMD_SHARE)) {
			// Share and send use the list dialog only for more than one app. A single app, or
			// single selection, goes through setApp with the first entry.
			if (multiSel && numOfApps > 1) {
				mDialogs.setAppList(apps);
				mDialogs.setMultiSel(true);
			} else {
				mDialogs.setApp(apps.get(0));
				mDialogs.setMultiSel(false);
			}
			mDialogs.createDialog(Dialogs.DIALOG_SHARE_APPS).show();
		} else if (cmd.equals(CMD_SEND)) {
			if (multiSel && numOfApps > 1) {
				mDialogs.setAppList(apps);
				mDialogs.setMultiSel(true);
			} else {
				mDialogs.setApp(apps.get(0));
				mDialogs.setMultiSel(false);
			}
			mDialogs.createDialog(Dialogs.DIALOG_SEND_APPS).show();
		} else if (cmd.equals(CMD_DETAILS)) {
			mDialogs.setApp(apps.get(0));
			mDialogs.createDialog(Dialogs.DIALOG_APP_DETAILS).show();
		} else if (cmd.equals(CMD_MARKET)) {
			AMUtil.openMarketDetails(this, sApp.getPackageName());
		} else if (cmd.equals(CMD_END_TASK)) {
			List<App> runningApps = getListItems(AppManagerFragment.RUNNING_APPS_TAB);
			List<App> appsToRemove = new ArrayList<App>();
			for (App app : apps) {
				// In multi-select, apps on the ignore list are skipped. A single chosen app is
				// killed even if it is on the list.
				if (app.isOnIgnoreList() && multiSel) {
					continue;
				}
				AMUtil.restartPackage(this, app.getPackageName());
				// With kill_action set to app_details, the details screen opens and the app stays
				// in the running list.
				if (sKillAction.equals("app_details")) {
					AMUtil.openAppDetails(getApplicationContext(), app.getPackageName());
					continue;
				}
				appsToRemove.add(app);
				// Ending this app's own package finishes the activity.
				if (app.getPackageName().equals(getPackageName())) {
					finish();
				}
			}
			List<ActivityManager.RunningAppProcessInfo> processes = sAM.getRunningAppProcesses();
			for (App app : appsToRemove) {
				boolean removeFromList = !app.isSystemProcess();
				for (ActivityManager.RunningAppProcessInfo process : processes) {
					if (process.processName.equals(app.getPackageName())) {
						removeFromList = true;
						break;
					}
				}
				if (removeFromList) {
					runningApps.remove(app);
				}
			}
			// Every tab is redrawn, then the memory chart is recomputed when the running tab is
			// showing.
			for (int tabPos = 0; tabPos < AppManagerFragment.NUM_OF_TABS; tabPos++) {
				notifyDataSetChanged(tabPos);
			}
			if (getTabPos() == AppManagerFragment.RUNNING_APPS_TAB) {
				updateStorageUsage(AppManagerFragment.RUNNING_APPS_TAB);
			}
		} else if (cmd.equals(CMD_ADV_FREEZE)) {
			Intent i = new Intent(this, AppFreezer.class);
			i.putExtra("packageName", sApp.getPackageName());
			startActivity(i);
		} else if (cmd.equals(CMD_EXPLORE_DATA)) {
			String path = sApp.getDataDir();
			// Backups, and apps without a stored data path, take the data folder from the
			// installed package. If the package is not installed, the command ends without a
			// message.
			if (sApp.isBackup() || path == null) {
				try {
					path = sPM.getApplicationInfo(sApp.getPackageName(), 0).dataDir;
				} catch (PackageManager.NameNotFoundException e) {
					return;
				}
			}
			mDialogs.setPath(path);
			mDialogs.createDialog(Dialogs.DIALOG_EXPLORE_DATA).show();
		} else if (cmd.equals(CMD_REMOVE_FROM_IGNORE_LIST)) {
			// Saved through AMUtil and mirrored on each App, so the current tab redraws with the
			// new state at once.
			for (App app : apps) {
				AMUtil.removePackageFromIgnoreList(getApplicationContext(), app.getPackageName());
				app.setIsOnIgnoreList(false);
			}
			notifyDataSetChanged(getTabPos());
		} else if (cmd.equals(CMD_ADD_TO_IGNORE_LIST)) {
			for (App app : apps) {
				AMUtil.addPackageToIgnoreList(getApplicationContext(), app.getPackageName());
				app.setIsOnIgnoreList(true);
			}
			notifyDataSetChanged(getTabPos());
		} else {
			// These three branches do their UI part here and then still fall through to the
			// background task below.
			if (cmd.equals(CMD_FORCE_CLOSE)) {
				showProgressSpinner(true);
			} else if (cmd.equals(CMD_EXPLORE_TAR)) {
				mDialogs.setApp(apps.get(0));
				mDialogs.setSrcFile(AMUtil.getBackupFile("DATA", sApp.getPackageName()));
				Dialog dialog = mDialogs.createDialog(Dialogs.DIALOG_EXPLORE_TAR);
				// createDialog may return null for this id, so show is guarded.
				if (dialog != null) {
					dialog.show();
				}
			} else if (cmd.equals(CMD_EXPLORE_APK)) {
				mDialogs.setApp(apps.get(0));
				File file = sApp.isBackup() ? AMUtil.getBackupFile("APK", sApp.getPackageName())
						: new File(sApp.getSourceDir());
				mDialogs.setSrcFile(file);
				Dialog dialog = mDialogs.createDialog(Dialogs.DIALOG_EXPLORE_APK);
				if (dialog != null) {
					dialog.show();
				}
			}
			// Everything else runs as a background task
			if (!sIsRootUser && !cmd.equals(CMD_BACKUP) && !cmd.equals(CMD_BACKUP_TO_DROPBOX)) {
				showAlert(getString(R.string.alert_need_root_access), 6000);
			} else if (canRunCmd(cmd)) {
				// Each task gets its own CMDHandler. mCmdTask keeps the reference so
				// isBackgroundProcessRunning and the cancel button can reach it.
				Handler handler = new CMDHandler();
				mCmdTask = new CMDTask(getApplicationContext(), handler, cmd, apps);
				if (cmd.equals(CMD_INSTALL_FROM_NANDROID)) {
					// Only the nandroid install gets the path and APK list, which must be set
					// before execute.
					mCmdTask.setNandroidInfo(sNandroidPath, sApksFromNandroid);
				}
				mCmdTask.execute();
			}
		}
	}

	/**
	 * Starts a misc backup in its own task. mMiscBackupRestoreTask is separate from mCmdTask, so
	 * the cancel button does not reach it.
	 */
	public void runMiscBackup(List<HashMap<String, Object>> items) {
		if (StaticVariables.PRO_VERSION) {
			if (canRunCmd(CMD_BACKUP_MISC)) {
				Handler handler = new CMDHandler();
				mMiscBackupRestoreTask = new MiscBackupRestoreTask(getApplicationContext(), handler, CMD_BACKUP_MISC,
						items);
				mMiscBackupRestoreTask.execute();
			}
		} else {
			mDialogs.createDialog(23).show();
		}
	}

	/**
	 * canRunCmd is checked with the backup identifier. Both misc identifiers are in its SD-card
	 * list, so the checks are the same, and then the restore task starts.
	 */
	public void runMiscRestore(List<HashMap<String, Object>> items) {
		if (StaticVariables.PRO_VERSION) {
			if (canRunCmd(CMD_BACKUP_MISC)) {
				Handler handler = new CMDHandler();
				mMiscBackupRestoreTask = new MiscBackupRestoreTask(getApplicationContext(), handler, CMD_RESTORE_MISC,
						items);
				mMiscBackupRestoreTask.execute();
			}
		} else {
			mDialogs.createDialog(23).show();
		}
	}

	/**
	 * Asks mCmdTask to cancel with interruption. cancel returns false when the task has already
	 * finished or been cancelled, which triggers the alert; with no task yet, nothing happens.
	 */
	private View.OnClickListener onCancelOperationListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mCmdTask != null && !mCmdTask.cancel(true)) {
				showAlert("Failed to cancel operation!", 5000);
			}
		}

	};

	/**
	 * The right arrow scrolls the button row to the left edge of the last button, and the left
	 * arrow to the first button.
	 */
	private View.OnClickListener quickScrollClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int view_num;
			if (view.getId() == R.id.btnGoRight) {
				view_num = mBottomButtons.getChildCount() - 1;
			} else {
				view_num = 0;
			}
			View v = mBottomButtons.getChildAt(view_num);
			int x = v.getLeft();
			int y = v.getTop();
			HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.horzScroll);
			hsv.setHorizontalScrollBarEnabled(false);
			hsv.scrollTo(x, y);
			hsv.setHorizontalScrollBarEnabled(true);		
		}

	};

	private View.OnClickListener actionBarClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (view == mBtnSearch) {
				toggleSearchBar();
			} else if (view == mBtnFilter) {
				FilterHelper.quickActionFilter(mBtnFilter);
			} else if (view == mBtnCheck) {
				quickActionCheckAll(view);
			}
		}

	};

	/**
	 * Every keystroke refilters all four tabs using the bar's full text.
	 */
	private TextWatcher searchBarTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence search, int start, int before, int count) {
			String query = mSearchBar.getText().toString();
			showMatchingApps(query);
		}

	};

	/**
	 * Dispatches by the pressed button's label, compared with the same string resources
	 * getButtonNames uses; a label that matches no branch does nothing. For root users, backup,
	 * uninstall and Dropbox show an option menu first. Non-root users go straight to handleCmd,
	 * which allows only backups to start a task without root.
	 */
	private View.OnClickListener multiOptionClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			String btnName = ((Button) view).getText().toString();
			if (btnName.equals(getString(R.string.btn_backup))) {
				if (sIsRootUser) {
					quickActionBackupOptions(view);
				} else {
					handleCmd(true, CMD_BACKUP);
				}
			} else if (btnName.equals(getString(R.string.btn_uninstall))) {
				if (sIsRootUser) {
					quickActionUninstall(view);
				} else {
					handleCmd(true, CMD_UNINSTALL);
				}
			} else if (btnName.equals(getString(R.string.btn_share))) {
				handleCmd(true, CMD_SHARE);
			} else if (btnName.equals(getString(R.string.btn_freeze))) {
				handleCmd(true, CMD_FREEZE);
			} else if (btnName.equals(getString(R.string.btn_unfreeze))) {
				handleCmd(true, CMD_UNFREEZE);
			} else if (btnName.equals(getString(R.string.btn_move_to_sd))) {
				handleCmd(true, CMD_MOVE_TO_SD);
			} else if (btnName.equals(getString(R.string.btn_move_to_phone))) {
				handleCmd(true, CMD_MOVE_TO_PHONE);
			} else if (btnName.equals(getString(R.string.btn_wipe_data))) {
				handleCmd(true, CMD_WIPE_DATA);
			} else if (btnName.equals(getString(R.string.btn_wipe_cache))) {
				handleCmd(true, CMD_WIPE_CACHE);
			} else if (btnName.equals(getString(R.string.btn_link_to_market))) {
				handleCmd(true, CMD_LINK_TO_MARKET);
			} else if (btnName.equals(getString(R.string.btn_break_market_link))) {
				handleCmd(true, CMD_BREAK_MARKET_LINK);
			} else if (btnName.equals(getString(R.string.btn_fix_perms))) {
				handleCmd(true, CMD_FIX_PERMS);
			} else if (btnName.equals(getString(R.string.btn_zipalign))) {
				handleCmd(true, CMD_ZIPALIGN);
			} else if (btnName.equals(getString(R.string.btn_end_task))) {
				handleCmd(true, CMD_END_TASK);
			} else if (btnName.equals(getString(R.string.btn_force_close))) {
				handleCmd(true, CMD_FORCE_CLOSE);
			} else if (btnName.equals(getString(R.string.btn_add_to_ignore_list))) {
				handleCmd(true, CMD_ADD_TO_IGNORE_LIST);
			} else if (btnName.equals(getString(R.string.btn_remove_from_ignore_list))) {
				handleCmd(true, CMD_REMOVE_FROM_IGNORE_LIST);
			} else if (btnName.equals(getString(R.string.btn_restore))) {
				quickActionRestoreOptions(view);
			} else if (btnName.equals(getString(R.string.btn_send))) {
				handleCmd(true, CMD_SEND);
			} else if (btnName.equals(getString(R.string.btn_delete))) {
				handleCmd(true, CMD_DELETE_BACKUP);
			} else if (btnName.equals(getString(R.string.btn_dropbox))) {
				// Dropbox needs a linked account. Otherwise the dialog to enable it is shown.
				if (mDropBoxHelper.isLinked()) {
					if (sIsRootUser) {
						quickActionDropBoxOptions(view);
					} else {
						handleCmd(true, CMD_BACKUP_TO_DROPBOX);
					}
				} else {
					showDialog(Dialogs.DIALOG_ENABLE_DROPBOX);
				}
			}
		} 
	};

	/**
	 * Backs both the pager and SwipeyTabs. The page count comes from the tab titles array, each
	 * page is a new AppManagerFragment for its position, and tapping a tab label moves the pager
	 * to that page.
	 */
	private class SwipeyTabsPagerAdapter extends FragmentPagerAdapter implements SwipeyTabsAdapter {
		private final Context mContext;

		public SwipeyTabsPagerAdapter(Context context, FragmentManager fm) {
			super(fm);
			mContext = context;
		}

		@Override
		public Fragment getItem(int position) {
			return AppManagerFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			return mTitles.length;
		}

		@Override
		public TextView getTab(final int position, SwipeyTabs root) {
			TextView view = (TextView) LayoutInflater.from(mContext).inflate(R.layout.swipey_tab_indicator, root, false);
			view.setText(mTitles[position]);
			view.setTypeface(titleFont);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(position);
				}
			});
			return view;
		}
	}

}
