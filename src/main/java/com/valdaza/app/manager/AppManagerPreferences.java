/*
 * Settings screen that loads its preferences from an XML resource and copies each changed value
 * into static fields on AppManager, refreshing the tab lists when a change affects how rows are
 * drawn. It also handles two clickable entries. Dropbox login either logs out or starts Dropbox
 * authentication, which onResume completes when the user returns. The market account entry opens a
 * single-choice dialog of accounts from MarketHelper. The change listener is registered in
 * onCreate and removed in onDestroy.
 */
package com.valdaza.app.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.TokenPair;
import com.valdaza.app.manager.util.AMUtil;
import com.valdaza.app.manager.util.DropBoxHelper;
import com.valdaza.app.manager.util.MarketHelper;
import com.valdaza.app.manager.util.StaticVariables;

import java.util.List;

/**
 * Preferences for App Manager
 * 
 */
@SuppressWarnings("deprecation")
public class AppManagerPreferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private static final String TAG = "AppManagerPreferences";
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_SELECT_MARKET_ACCOUNT = 0;
	private static final String CATEGORY_TASK_MANAGER = "task_manager";
	/**
	 * Preference keys, compared against the keys passed to onSharedPreferenceChanged and
	 * onPreferenceClick; they must match the keys in the preferences resource.
	 */
	private static final String KEY_SHOW_NOTIFICATIONS = "app_show_notifications";
	private static final String KEY_SHOW_APP_INDICATORS = "show_app_indicators";
	private static final String KEY_SHOW_APP_SIZES = "show_app_size";
	private static final String KEY_APP_SIZE_TYPE = "app_size_type";
	private static final String KEY_USE_FONTS = "use_fonts";
	private static final String KEY_DELETE_ON_UNINSTALL = "delete_on_uninstall";
	private static final String KEY_BACKUP_FOLDER = "backup_folder";
	private static final String KEY_BACKUP_APP_CACHE = "backup_app_cache";
	private static final String KEY_DROPBOX_LOGIN = "dropbox_login";
	private static final String KEY_DROPBOX_FOLDER = "dropbox_remote_folder";
	private static final String KEY_APP_RESTORE_LOCATION_FLAG = "app_restore_location_flag";
	private static final String KEY_UPDATE_TIME = "update_in_background_time";
	private static final String KEY_KILL_ACTION = "kill_action";
	private static final String KEY_FAST_SCROLLING = "fast_scrolling";
	private static final String KEY_MARKET_ACCOUNT = "market_account";
	private static final String KEY_IGNORE_LIST = "ignore_list";
	private SharedPreferences mPreferences;
	/**
	 * Its title switches between login and logout text depending on whether Dropbox is linked.
	 */
	private PreferenceScreen mDropBoxLoginPref;
	private DropBoxHelper mDropBoxHelper;
	/**
	 * Index of the ticked account in the market dialog; it is set when the dialog is built and on
	 * each tap, and read by the OK button.
	 */
	private int mSelectedAccountPos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The Dropbox session and API are set up before anything else, and onResume and the login
		// click both depend on getApi returning this object.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mDropBoxHelper = new DropBoxHelper(getApplicationContext());
		AndroidAuthSession session = mDropBoxHelper.buildSession();
		mDropBoxHelper.setDropBoxApi(new DropboxAPI<AndroidAuthSession>(session));
		super.onCreate(savedInstanceState);

		this.addPreferencesFromResource(R.xml.appmanager_prefs);
		// From here until onDestroy, every change to the default preferences reaches
		// onSharedPreferenceChanged.
		mPreferences.registerOnSharedPreferenceChangeListener(this);
		PreferenceScreen prefSet = getPreferenceScreen();
		mDropBoxLoginPref = (PreferenceScreen) prefSet
				.findPreference(KEY_DROPBOX_LOGIN);
		mDropBoxLoginPref.setOnPreferenceClickListener(this);
		prefSet.findPreference(KEY_MARKET_ACCOUNT).setOnPreferenceClickListener(this);
		// With no app list loaded, the ignore-list entry is removed from the task manager
		// category.
		if (AppManager.sApps == null) {
			PreferenceCategory cat = (PreferenceCategory) prefSet
					.findPreference(CATEGORY_TASK_MANAGER);
			cat.removePreference((PreferenceScreen) findPreference(KEY_IGNORE_LIST));
		}
		// onResume repeats this check after a possible authentication round trip.
		if (mDropBoxHelper.isLinked()) {
			mDropBoxLoginPref.setTitle(getString(R.string.pt_logout_dropbox));
		} else {
			mDropBoxLoginPref.setTitle(getString(R.string.pt_login_dropbox));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume()");
		// On return from Dropbox sign-in, a successful session is finished and its token key and
		// secret are saved in the private prefs file under ACCESS_KEY and ACCESS_SECRET. An
		// IllegalStateException is logged and no tokens are stored.
		AndroidAuthSession session = mDropBoxHelper.getApi().getSession();
		if (session.authenticationSuccessful()) {
			try {
				session.finishAuthentication();
				TokenPair tokens = session.getAccessTokenPair();
				SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("ACCESS_KEY", tokens.key);
				edit.putString("ACCESS_SECRET", tokens.secret);
				edit.commit();
			} catch (IllegalStateException e) {
				Log.i(TAG, "Error authenticating dropbox", e);
			}
		}
		if (mDropBoxHelper.isLinked()) {
			mDropBoxLoginPref.setTitle(getString(R.string.pt_logout_dropbox));
		} else {
			mDropBoxLoginPref.setTitle(getString(R.string.pt_login_dropbox));
		}
	}

	/**
	 * Asks AppManager to refresh tab positions 0 through NUM_OF_TABS minus 1, that is all four
	 * lists.
	 */
	private void updateLists() {
		for(int tabPos = 0; tabPos < AppManagerFragment.NUM_OF_TABS; tabPos++) {
			AppManager.notifyDataSetChanged(tabPos);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Returned as null for any other id, or when no market accounts are found, in which case a
		// toast reports it.
		AlertDialog alertDialog = null;
		if (id == DIALOG_SELECT_MARKET_ACCOUNT) {
			final List<String> accounts = MarketHelper.getMarketAccounts();
			if (accounts.isEmpty()) {
				AMUtil.showToast(this, "Failed getting market accounts", true);
			} else {
				// Preselects the saved account, staying on the first entry when none is saved or
				// none matches; with duplicate names the last match wins. Example: accounts a, b,
				// c with b saved gives position 1.
				mSelectedAccountPos = 0;
				final String account = mPreferences.getString(KEY_MARKET_ACCOUNT, "");
				if (!account.equals("")) {
					for (int i = 0; i < accounts.size(); i++) {
						if (accounts.get(i).equals(account)) {
							mSelectedAccountPos = i;
						}
					}
				}
				// Falls back to a bundled drawable when the market app's icon cannot be loaded.
				Drawable marketIcon = getResources().getDrawable(R.drawable.ic_quickaction_market);
				try {
					marketIcon = getPackageManager().getApplicationIcon("com.android.vending");
				} catch (PackageManager.NameNotFoundException e) {}
				alertDialog = new AlertDialog.Builder(this).setIcon(marketIcon)
						.setTitle(R.string.pt_market_account)
						.setSingleChoiceItems(accounts.toArray(new String[0]), mSelectedAccountPos, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mSelectedAccountPos = which;
							}
						})
						.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Writes only when the choice differs from the saved account; the
								// commit then reaches onSharedPreferenceChanged, which has no
								// branch for this key.
								if (!account.equals(accounts.get(mSelectedAccountPos))){
									SharedPreferences.Editor editor = mPreferences.edit();
									editor.putString(KEY_MARKET_ACCOUNT, accounts.get(mSelectedAccountPos));
									editor.commit();
								}
								// removeDialog drops the cached dialog, so the next showDialog
								// calls onCreateDialog again and reloads the accounts.
								removeDialog(id);
							}
						})
						.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								removeDialog(id);
							}
						})
						.create();
			}
		}
		return alertDialog;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Each branch copies the new value into AppManager with a fallback default, and the
		// branches that change how rows look also call updateLists.
		if (key.equals(KEY_SHOW_NOTIFICATIONS)) {
			AppManager.sShowNotifications = sharedPreferences.getBoolean(key, true);
		} else if (key.equals(KEY_SHOW_APP_INDICATORS)) {
			AppManager.sShowIndicators = sharedPreferences.getBoolean(key, true);
			updateLists();
		} else if (key.equals(KEY_SHOW_APP_SIZES)) {
			AppManager.sShowAppSize = sharedPreferences.getBoolean(key, true);
			updateLists();
		} else if (key.equals(KEY_APP_SIZE_TYPE)) {
			// Defaults to TOTAL, one of the size keys that AppManagerData reads from the size map.
			AppManager.sAppSizeType = sharedPreferences.getString(key, "TOTAL");
			updateLists();
		} else if (key.equals(KEY_USE_FONTS)) {
			AppManager.sUseFonts = sharedPreferences.getBoolean(key, true);
			// Fonts come from assets when enabled; otherwise both are reset to the system default.
			if (AppManager.sUseFonts) {
				AppManager.titleFont = Typeface.createFromAsset(getAssets(), "fonts/sonysketch.ttf");
				AppManager.mainFont = Typeface.createFromAsset(getAssets(), "fonts/default.ttf");
			} else {
				AppManager.titleFont = Typeface.DEFAULT;
				AppManager.mainFont = Typeface.DEFAULT;
			}
			updateLists();
		} else if (key.equals(KEY_DELETE_ON_UNINSTALL)) {
			AppManager.sDeleteBackupOnUninstall = sharedPreferences.getBoolean(key, false);
		} else if (key.equals(KEY_BACKUP_FOLDER)) {
			AppManager.sBackupLocation = sharedPreferences.getString(key, StaticVariables.BACKUP_FOLDER);
			// The new location is stored first, and only then is AppManager.setBackupDirs called.
			AppManager.setBackupDirs();
		} else if (key.equals(KEY_APP_RESTORE_LOCATION_FLAG)) {
			AppManager.sRestoreToLocation = sharedPreferences.getString(key, "");
		} else if (key.equals(KEY_KILL_ACTION)) {
			AppManager.sKillAction = sharedPreferences.getString(key, "background_process");
		} else if (key.equals(KEY_UPDATE_TIME)) {
			// Kept as text on AppManager and parsed for RunningAppsData, so 5000 gives 5000. A
			// non-numeric value leaves sUpdateDelay at its old number while the text copy still
			// changes.
			AppManager.sUpdateRunningAppsDelay = sharedPreferences.getString(key, "5000");
			try {
				RunningAppsData.sUpdateDelay = Integer.parseInt(AppManager.sUpdateRunningAppsDelay);
			} catch (NumberFormatException e) {}
		} else if (key.equals(KEY_DROPBOX_FOLDER)) {
			String folder = sharedPreferences.getString(key, "UltimateBackup");
			// Wrapped in slashes: a folder of UltimateBackup becomes /UltimateBackup/.
			AppManager.sDropboxFolder = "/" + folder + "/";
		} else if (key.equals(KEY_BACKUP_APP_CACHE)) {
			AppManager.sBackupAppCache = sharedPreferences.getBoolean(key, false);
		} else if (key.equals(KEY_FAST_SCROLLING)) {
			AppManager.sFastScrollEnabled = sharedPreferences.getBoolean(key, false);
			// Set as each list sets it when built. A tab whose data is still null is skipped, and
			// takes the setting when it is built.
			try {
				if (AppManagerFragment.sAllAppsData != null) AppManagerFragment.sAllAppsData.getListView().setFastScrollEnabled(AppManager.sFastScrollEnabled);
				if (AppManagerFragment.sBackupAppsData != null) AppManagerFragment.sBackupAppsData.getListView().setFastScrollEnabled(AppManager.sFastScrollEnabled);
				if (AppManagerFragment.sDownloadedAppsData != null) AppManagerFragment.sDownloadedAppsData.getListView().setFastScrollEnabled(AppManager.sFastScrollEnabled);
				if (AppManagerFragment.sRunningAppsData != null) AppManagerFragment.sRunningAppsData.getListView().setFastScrollEnabled(AppManager.sFastScrollEnabled);
			} catch (NullPointerException e) {}
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returns false in every case, leaving the click to the preference framework's default
		// handling as well.
		String key = preference.getKey();
		if (key.equals(KEY_MARKET_ACCOUNT)) {
			showDialog(DIALOG_SELECT_MARKET_ACCOUNT);
		} else if (key.equals(KEY_DROPBOX_LOGIN)) {
			if (mDropBoxHelper.isLinked()) {
				// Logging out retitles the entry at once, while logging in waits for onResume.
				mDropBoxHelper.logOut();
				mDropBoxLoginPref.setTitle(getString(R.string.pt_login_dropbox));
			} else {
				// Leaves this activity for Dropbox sign-in, which onResume completes on return.
				mDropBoxHelper.getApi().getSession().startAuthentication(this);
			}
		}
		return false;
	}

}
