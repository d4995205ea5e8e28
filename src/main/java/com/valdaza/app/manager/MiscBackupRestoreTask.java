/*
 * Backs up or restores the system data items picked on the Misc tab on a background thread, using
 * root shell work done through CMDHelper. onPreExecute picks the progress UI from the item count
 * and the messages CMDHelper gives for the command. doInBackground walks the list and matches each
 * item's label against string resources. On backup it archives the matching system paths into a
 * per-item tar file under misc_backup; on restore it extracts that file and then resets
 * permissions. After each item it passes the item's icon and label to onProgressUpdate through
 * static AppManager fields and asks mHandler to update the ongoing notification. onPostExecute and
 * onCancelled tear the progress UI down, and onPostExecute also posts a summary notification built
 * from the success count.
 */
package com.valdaza.app.manager;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.valdaza.app.manager.util.AMUtil;
import com.valdaza.app.manager.util.CMDHelper;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Backup/Restore data selected from the Misc tab
 */

public class MiscBackupRestoreTask extends AsyncTask<Void, Integer, Object[]> {

	private static final String TAG = "BackupAndRestoreMiscTask";

	private Context mContext;
	/**
	 * Receives notification-progress messages posted from doInBackground, so the ongoing
	 * notification is updated through the handler rather than directly from the worker thread.
	 */
	private Handler mHandler;
	/**
	 * Compared in doInBackground with "cmd_backup_misc" and "cmd_restore_misc"; any other value
	 * does no work for any item, so every item counts as a failure but progress is still
	 * published.
	 */
	private String mCmd;
	/**
	 * Each map must hold a String under "text", matched against the item resource strings, and a
	 * BitmapDrawable under "img" for the progress icon. The list must not be empty, because
	 * onPreExecute reads its first element.
	 */
	private List<HashMap<String, Object>> mList;

	/**
	 * Shared AppManager instance whose progress bar, dialogs, spinner and alerts this task drives
	 * from its UI-thread callbacks.
	 */
	private AppManager mAppManager = AppManager.getAppManager();

	public MiscBackupRestoreTask(Context context, Handler handler, String cmd, List<HashMap<String, Object>> list) {
		this.mHandler = handler;
		this.mContext = context;
		this.mCmd = cmd;
		this.mList = list;
	}

	/**
	 * Runs on the UI thread before doInBackground. The messages array is read by index: [0] is the
	 * single-item dialog text, [1] the bar title and [2] the notification title, and a null entry
	 * suppresses that UI.
	 */
	@Override
	protected void onPreExecute() {
		Log.i(TAG, "onPreExecute()");
		super.onPreExecute();

		int numOfItems = mList.size();

		String[] messages = CMDHelper.getCMDMessages(mContext, mCmd, (String) mList.get(0).get("text"));
		String progressTitle = messages[1];
		String notificationTitle = messages[2];

		// With several items and a progress title, show the horizontal bar and, optionally, an
		// ongoing notification. With exactly one item and a dialog message, show the progress
		// dialog instead. Otherwise nothing is shown while the task runs.
		if (numOfItems > 1 && progressTitle != null) {
			// doInBackground publishes progress only if mPbarLayout is visible when it starts, so
			// whether the bar is shown here decides whether per-item progress and notification
			// updates happen at all.
			mAppManager.showProgressHorizontal(numOfItems, 0, true, 
					progressTitle, true, 0, true, true);
			// The notification is kept in a static field, and onCancelled and onPostExecute cancel
			// it by the same ONGOING_NOTIFICATION_ID.
			if (AppManager.sShowNotifications)
				AppManager.sOngoingNotification = AMUtil.startNotificationProgress(mContext, 
						AppManager.sNotificationManager, numOfItems, 0, notificationTitle, R.drawable.notification_icon,
						AppManager.ONGOING_NOTIFICATION_ID);
		} else if (numOfItems == 1 && messages[0] != null) {
			// The message is set before the dialog is shown so the progress dialog displays the
			// text for this command and item.
			mAppManager.mDialogs.setDialogMessage(messages[0]);
			mAppManager.showDialog(Dialogs.DIALOG_PROGRESS);
		}

	}

	/**
	 * Runs off the UI thread. It returns a fixed-order array of item count, success count, publish
	 * flag, details and command, which onPostExecute unpacks by index, so the two orders must stay
	 * in step.
	 */
	@Override
	protected Object[] doInBackground(Void... params) {
		int numOfItems = mList.size();
		boolean success;
		// Read once before the loop, so the choice to publish progress holds for the whole run
		// even if the bar's visibility changes later.
		boolean publishProgress = mAppManager.mPbarLayout.getVisibility() == View.VISIBLE;
		StringBuilder details = new StringBuilder();
		int successCount = 0;
		int appNum = 0;
		// Backup and restore both ask getMiscTarFile for the archive from this directory and the
		// item's label, so a label backed up here resolves to the same file when it is restored.
		File destDir = new File(AppManager.sBackupLocation, "/" + "misc_backup/");
		for (HashMap<String, Object> item: mList) {
			success = false;
			String text = (String) item.get("text");

			File tarGZ = CMDHelper.getMiscTarFile(mContext, destDir, text);

			// Each label is compared with a localized resource string, so the list's labels must
			// come from the same resources. A label that matches no branch leaves success false
			// and counts as a failure.
			if (mCmd.equals("cmd_backup_misc")) {

				//================================================================================================================
				//+++++++++++++++++++++++++++[ accounts.db ]++++++++++++++++++++++++++++++++++++
				if (text.equals(mContext.getString(R.string.m_accounts))) {

					success = CMDHelper.tar(
							tarGZ.getAbsolutePath(), 
							Arrays.asList("/data/system/accounts.db"), null);

					//================================================================================================================
					//+++++++++++++++++++++++++++++[ App Widgets ]++++++++++++++++++++++++++++++++++
				} else if (text.equals(mContext.getString(R.string.m_widgets))) {

					success = CMDHelper.tar(
							tarGZ.getAbsolutePath(), 
							Arrays.asList("/data/system/appwidgets.xml"), null );

					//================================================================================================================
					//+++++++++++++++++++++++++++[ Bluetooth Pairing ]+++++++++++++++++++++++++++++++++
				} else if (text.equals(mContext.getString(R.string.m_bluetooth_pairing))) {
					// Pairing data spans the bluetoothd folder and the settings provider's data.
					// The exclusions name the provider's lib and cache subfolders as paths
					// relative to /data/data rather than as absolute paths.
					List<String> filesToTar = Arrays.asList(
							"/data/misc/bluetoothd", 
							"/data/data/com.android.providers.settings");
					List<String> filesToExclude = Arrays.asList(
							"com.android.providers.settings/lib",
							"com.android.providers.settings/cache");

					success = CMDHelper.tar(
							tarGZ.getAbsolutePath(), 
							filesToTar, 
							filesToExclude);

					//================================================================================================================
					//+++++++++++++++++++++++++++++[ Bookmarks ]++++++++++++++++++++++++++++++++++++
					//Bookmarks stored in:
					//	/data/data/com.android.browser/databases
				} else if (text.equals(mContext.getString(R.string.m_bookmarks))) {

					// Only the browser's databases folder is archived, with no exclusions, and
					// restore later runs fixPerms on com.android.browser.
					List<String> filesToTar = Arrays.asList(
							"/data/data/com.android.browser/databases");

					success = CMDHelper.tar( 
							tarGZ.getAbsolutePath(),
							filesToTar, null );

					//================================================================================================================
					//+++++++++++++++++++++++++++++[ Calendar ]++++++++++++++++++++++++++++++++++
				} else if (text.equals(mContext.getString(R.string.m_calendar))) {

					List<String> filesToTar = Arrays.asList(
							"/data/data/com.android.providers.calendar");
					List<String> filesToExclude = Arrays.asList(
							"com.android.providers.calendar/lib",
							"com.android.providers.calendar/cache");

					success = CMDHelper.tar( 
							tarGZ.getAbsolutePath(),
							filesToTar,
							filesToExclude );

					//================================================================================================================
					//+++++++++++++++++++++++++++++[ Clock ]++++++++++++++++++++++++++++++++++++++
				} else if (text.equals(mContext.getString(R.string.m_alarms))) {

					List<String> filesToTar = Arrays.asList(
							"/data/data/com.android.deskclock");
					List<String> filesToExclude = Arrays.asList(
							"com.android.deskclock/lib",
							"com.android.deskclock/cache");

					success = CMDHelper.tar( 
							tarGZ.getAbsolutePath(),
							filesToTar,
							filesToExclude );

					//====================================================================================================================
					//+++++++++++++++++++++++++++++++++[ Contacts ]++++++++++++++++++++++++++++++++++++++
					//Contacts stored in:
					//	/data/data/com.android.providers.contacts/databases
				} else if (text.equals(mContext.getString(R.string.m_contacts))) {

					List<String> filesToTar = Arrays.asList(
							"/data/data/com.android.providers.contacts/databases");

					success = CMDHelper.tar( 
							tarGZ.getAbsolutePath(),
							filesToTar,
							null );

					//=======================================================================================================================
					//++++++++++++++++++++++++++++[ Time Zone ]++++++++++++++++++++++++++++++++++++++++++
					// /data/property/persist.sys.country
					// /data/property/persist.sys.language
					// /data/property/persist.sys.localevar
					// /data/property/persist.sys.timezone
				} else if (text.equals(mContext.getString(R.string.m_time_zone))) {

					// These four single property files are archived together, and on restore each
					// one gets mode 600 in one shell call.
					List<String> filesToTar = Arrays.asList(
							"/data/property/persist.sys.country",
							"/data/property/persist.sys.language",
							"/data/property/persist.sys.localevar",
							"/data/property/persist.sys.timezone");

					success = CMDHelper.tar( 
							tarGZ.getAbsolutePath(),
							filesToTar,
							null );

					//=======================================================================================================================
					//++++++++++++++++++++++++++++++++[ Data Usage ]++++++++++++++++++++++++++++++++++++++++
				} else if (text.equals(mContext.getString(R.string.m_data_usage))) {

					// The network policy file and the three stats files go into one archive. On
					// restore this label has no per-file chmod, only the fixPerms call below.
					List<String> filesToTar = Arrays.asList(
							"/data/system/netpolicy.xml",
							"/data/system/netstats.bin",
							"/data/system/netstats_uid.bin",
							"/data/system/netstats_xt.bin");

					success = CMDHelper.tar( 
							tarGZ.getAbsolutePath(),
							filesToTar,
							null ); 

					//=================================================================================================================
					//+++++++++++++++++++++++++++++++[ Media Storage ]+++++++++++++++++++++++++++++++++++++
				} else if (text.equals(mContext.getString(R.string.m_media_storage))) {

					List<String> filesToTar = Arrays.asList( 
							"/data/data/com.android.providers.media" );
					List<String> filesToExclude = Arrays.asList(
							"com.android.providers.media/lib",
							"com.android.providers.media/cache");

					success = CMDHelper.tar( 
							tarGZ.getAbsolutePath(),
							filesToTar,
							filesToExclude );

					//=================================================================================================================
					//+++++++++++++++++++++++++++++++[ MMS ]+++++++++++++++++++++++++++++++++++++
					// /data/data/com.android.mms (and cache)
					// /data/data/com.android.providers.telephony/databases
				} else if (text.equals(mContext.getString(R.string.m_mms))) {

					// Messaging covers two trees, the MMS app and the telephony provider's
					// databases, so restore fixes permissions for both packages.
					List<String> filesToTar = Arrays.asList( 
							"/data/data/com.android.mms", 
							"/data/data/com.android.providers.telephony/databases" );
					List<String> filesToExclude = Arrays.asList( 
							"com.android.mms/lib",
							"com.android.mms/cache");

					success = CMDHelper.tar(
							tarGZ.getAbsolutePath(),
							filesToTar,
							filesToExclude);

					//=================================================================================================================
					//+++++++++++++++++++++++++++[ System Settings ]+++++++++++++++++++++++++++++++++++
				} else if (text.equals(mContext.getString(R.string.m_system_settings))) {
					// data/data/com.android.settings (has a cache folder)
					List<String> filesToTar = Arrays.asList( 
							"/data/data/com.android.settings" );
					List<String> filesToExclude = Arrays.asList(
							"com.android.settings/lib",
							"com.android.settings/cache");

					success = CMDHelper.tar(
							tarGZ.getAbsolutePath(), 
							filesToTar,
							filesToExclude );

					//=================================================================================================================
					//+++++++++++++++++++++++++++[ User Dictionary ]+++++++++++++++++++++++++++++++++++
					// /data/data/com.android.providers.userdictionary
				} else if (text.equals(mContext.getString(R.string.m_user_dictionary))) {

					List<String> filesToTar = Arrays.asList( 
							"/data/data/com.android.providers.userdictionary" );
					List<String> filesToExclude = Arrays.asList(
							"com.android.providers.userdictionary/lib",
							"com.android.providers.userdictionary/cache");

					success = CMDHelper.tar(
							tarGZ.getAbsolutePath(),
							filesToTar, 
							filesToExclude );

					//=================================================================================================================
					//+++++++++++++++++++++++++++++++[ Wallpaper ]+++++++++++++++++++++++++++++++++++++
					//to backup wallpaper, must backup two files:
					//	wallpaper: /data/data/com.android.settings/files/wallpaper
					//	wallpaper_info: /data/system/wallpaper_info.xml
				} else if (text.equals(mContext.getString(R.string.m_wallpaper))) {

					// The wallpaper needs the image file inside the settings package and the info
					// file in /data/system together. Restore only runs fixPerms for
					// com.android.settings.
					List<String> filesToTar = Arrays.asList(
							"/data/data/com.android.settings/files/wallpaper",
							"/data/system/wallpaper_info.xml");

					success = CMDHelper.tar(
							tarGZ.getAbsolutePath(), 
							filesToTar, 
							null );

					//=================================================================================================================
					//++++++++++++++++++++++++++++[ Wi-Fi Access Points ]++++++++++++++++++++++++++++++++++
					// /data/misc/wifi/wpa_supplicant.conf
				} else if (text.equals(mContext.getString(R.string.m_wifi_access_points))) {

					List<String> filesToTar = Arrays.asList(
							"/data/misc/wifi/wpa_supplicant.conf" );

					success = CMDHelper.tar(
							tarGZ.getAbsolutePath(), 
							filesToTar, 
							null );

				}
			} else if (mCmd.equals("cmd_restore_misc")) {

				// success reflects only the extraction. The permission step below runs for the
				// label whether or not extraction worked, and its outcome does not change the
				// count.
				success = CMDHelper.restoreData(tarGZ);

				///////////////////[ accounts.db ]////////////////////////////
				if (text.equals(mContext.getString(R.string.m_accounts))) {

					// Single files restored under /data/system and /data/misc get an explicit mode
					// through the root shell, while package data directories are reset with
					// fixPerms and the package name.
					CMDHelper.su.runWaitFor("chmod 660 /data/system/accounts.db");

					////////////////[ App Widgets ]///////////////////////////
				} else if (text.equals(mContext.getString(R.string.m_widgets))) {

					CMDHelper.su.runWaitFor("chmod 600 /data/system/appwidgets.xml");

					///////////////[ Bluetooth Pairing ]//////////////////////
				} else if (text.equals(mContext.getString(R.string.m_bluetooth_pairing))) {

					CMDHelper.fixPerms("com.android.providers.settings");

					///////////////[ Bookmarks ]///////////////////////////////
				} else if (text.equals(mContext.getString(R.string.m_bookmarks))) {

					CMDHelper.fixPerms("com.android.browser");

					///////////////[ Calendar ]/////////////////////////////
				} else if (text.equals(mContext.getString(R.string.m_calendar))) {

					CMDHelper.fixPerms("com.android.providers.calendar");

					///////////////[ Clock ]//////////////////////////////
				} else if (text.equals(mContext.getString(R.string.m_alarms))) {

					CMDHelper.fixPerms("com.android.deskclock");

					//////////////[ Contacts ]//////////////////////////////
				} else if (text.equals(mContext.getString(R.string.m_contacts))) {

					//fix perms for the data provider
					CMDHelper.fixPerms("com.android.providers.contacts");

					//////////////[ Time Zone ]///////////////////////////////
					//should be 600, group: -, owner:-
				} else if (text.equals(mContext.getString(R.string.m_time_zone))) {

					// The array form hands all four chmod commands to one runWaitFor call.
					CMDHelper.su.runWaitFor(new String[] {
							"chmod 600 /data/property/persist.sys.country",
							"chmod 600 /data/property/persist.sys.language",
							"chmod 600 /data/property/persist.sys.localevar",
							"chmod 600 /data/property/persist.sys.timezone" 
					});

					///////////////[ Data Usage ]//////////////////////////
				} else if (text.equals(mContext.getString(R.string.m_data_usage))) {

					CMDHelper.fixPerms("");

					///////////////[ Media Storage ]///////////////////////////
				} else if (text.equals(mContext.getString(R.string.m_media_storage))) {

					CMDHelper.fixPerms("com.android.providers.media");

					///////////////[ MMS ]//////////////////////////////////
				} else if (text.equals(mContext.getString(R.string.m_mms))) {

					// Both packages archived under the MMS label are reset, matching the two trees
					// in the backup list.
					CMDHelper.fixPerms("com.android.mms");
					CMDHelper.fixPerms("com.android.providers.telephony");

					/////////////[ System Settings ]//////////////////////////
				} else if (text.equals(mContext.getString(R.string.m_system_settings))) {

					CMDHelper.fixPerms("com.android.settings");

					////////////[ User Dictionary ]///////////////////////////
				} else if (text.equals(mContext.getString(R.string.m_user_dictionary))) {

					CMDHelper.fixPerms("com.android.providers.userdictionary");

					///////////////[ Wallpaper ]///////////////////////////
				} else if (text.equals(mContext.getString(R.string.m_wallpaper))) {

					CMDHelper.fixPerms("com.android.settings");

					////////////////[ Wi-Fi Access Points ]///////////////////////
				} else if (text.equals(mContext.getString(R.string.m_wifi_access_points))) {

					CMDHelper.su.runWaitFor("chmod 600 /data/misc/wifi/wpa_supplicant.conf");

				}
			}
			// Progress is published for every item, failed or not, so the bar always reaches the
			// item count.
			if (publishProgress) {
				Drawable img = (Drawable) item.get("img");
				// The cast requires "img" to be a BitmapDrawable. publishProgress can carry only
				// Integers, so the icon and label travel through static fields written here and
				// read on the UI thread in onProgressUpdate.
				AppManager.sPbarIcon = new BitmapDrawable(((BitmapDrawable) img).getBitmap());
				AppManager.sPbarMessage = (String) item.get("text");
				// The value 1 is not used: onProgressUpdate always adds one to the bar's current
				// progress.
				this.publishProgress(1);
				if (AppManager.sShowNotifications) {
					// appNum counts only when notifications are on. For example, with three items
					// the messages carry progress 1, 2 and 3 out of max 3.
					appNum++;
					Bundle data = new Bundle();
					// The ongoing notification started in onPreExecute and cancelled in
					// onCancelled and onPostExecute must use the same id. Progress is the 1-based
					// count of items processed so far, out of numOfItems.
					data.putInt("id", AppManager.ONGOING_NOTIFICATION_ID);
					data.putInt("max", numOfItems);
					data.putInt("progress", appNum);
					data.putString("title", (String) item.get("text"));
					Message msg = new Message();
					msg.what = CMDHandler.MSG_UPDATE_NOTIFICATION_PROGRESS;
					msg.setData(data);
					// The notification change is posted as a message to mHandler instead of being
					// applied here.
					mHandler.sendMessage(msg);
				}
			}
			// Successes are counted apart from the progress flag, so the summary is right even
			// when no bar was shown.
			if (success)
				successCount++;
		}
		// numOfItems, not the loop counter, is returned as the total for the summary log.
		return new Object[] { numOfItems, successCount, publishProgress, details, mCmd };
	}

	/**
	 * Runs on the UI thread once for each publishProgress call, using the icon and message left in
	 * AppManager's static fields.
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		int max = mAppManager.mPbarHorz.getMax();
		// Each call advances the bar by exactly one, whatever value was published. For example,
		// with max 5 and progress 2, progress becomes 3 and perc is floor(3 / 5.0 * 100) = 60, shown
		// as "3/5" and "60%".
		int progress = mAppManager.mPbarHorz.getProgress() + 1;
		int perc = (int) Math.floor(((progress / (double) max) * 100));

		// A null icon keeps whatever images the title and progress views already had.
		if (AppManager.sPbarIcon != null) {
			mAppManager.mPbarTitleImg.setBackgroundDrawable(AppManager.sPbarIcon);
			mAppManager.mPbarImage.setBackgroundDrawable(AppManager.sPbarIcon);
		}
		mAppManager.mPbarHorz.setProgress(progress);
		mAppManager.mPbarCount.setText(progress + "/" + max);
		mAppManager.mPbarPerc.setText(perc + "%");
		mAppManager.mPbarMsg.setText(AppManager.sPbarMessage);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		Log.i(TAG, "onCancelled()");

		// onPreExecute may have shown the bar, the spinner or the progress dialog, so a cancel
		// tears all of them down, plus the ongoing notification.
		mAppManager.hideProgressHorizontal();
		mAppManager.showProgressSpinner(false);
		mAppManager.removeDialog(Dialogs.DIALOG_PROGRESS);
		if (AppManager.sShowNotifications)
			AppManager.sNotificationManager.cancel(AppManager.ONGOING_NOTIFICATION_ID);
		// The user is told the run stopped, since the progress UI has just been removed with no
		// result.
		mAppManager.showAlert("Canceled Operation!", 4000);

	}

	@Override
	protected void onPostExecute(Object[] result) {
		super.onPostExecute(result);

		int numOfApps = (Integer) result[0];
		int numOfSuccesses = (Integer) result[1];
		// This is the publish flag from doInBackground: the bar is hidden only if it was visible
		// when the background work began.
		boolean hideProgress = (Boolean) result[2];
		StringBuilder details = (StringBuilder) result[3];
		String cmd = (String) result[4];

		Log.i(TAG, "===========================================");
		Log.i(TAG, " onPostExecute()");
		Log.i(TAG, " Finished running " + cmd);
		Log.i(TAG, " Number of apps: " + numOfApps);
		Log.i(TAG, " Number of successes: " + numOfSuccesses);
		Log.i(TAG, " Details: " + details.toString());
		Log.i(TAG, "===========================================");

		if (hideProgress)
			mAppManager.hideProgressHorizontal();

		// The dialog and spinner are removed whichever progress UI onPreExecute chose, which
		// covers the single-item case.
		mAppManager.removeDialog(Dialogs.DIALOG_PROGRESS);
		mAppManager.showProgressSpinner(false);

		if (AppManager.sShowNotifications) {
			AppManager.sNotificationManager.cancel(AppManager.ONGOING_NOTIFICATION_ID);
			// The summary text and id both come from the command and success count. The ongoing
			// notification is cancelled first, and a summary is shown only when the first message
			// is non-null.
			String[] notificationMsgs = CMDHelper.notificationMessages(mContext, cmd, numOfSuccesses);
			int id = CMDHelper.getNotificationId(mContext, cmd);
			if (notificationMsgs[0] != null)
				AMUtil.showNotification(mContext, notificationMsgs[1], notificationMsgs[0], notificationMsgs[2], id);
		}
	}

}
