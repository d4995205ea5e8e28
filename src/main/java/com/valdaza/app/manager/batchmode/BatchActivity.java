/*
 * Hosts the batch-mode screen: a ViewPager with one BatchFragment per name in batch_tab_names
 * under a tab indicator, plus the Dalvik-cache cleanup flow. List rows reach this activity through
 * the static getBatchActivity to start scanDalvikCache. The scan runs on a worker thread that
 * fills mOldDexFiles, then posts messages to the main-thread handler. The handler closes the
 * progress dialog and then either shows a toast when nothing was found or rebuilds and shows the
 * confirmation dialog. Confirming deletes each found path on another worker thread and then closes
 * the progress dialog again.
 */
package com.valdaza.app.manager.batchmode;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdaza.app.manager.AppManager;
import com.valdaza.app.manager.Dialogs;
import com.valdaza.app.manager.R;
import com.valdaza.app.manager.util.AMUtil;
import com.valdaza.app.manager.util.CMDHelper;
import com.valdaza.app.manager.util.StaticVariables;
import com.valdaza.app.manager.view.PopupDialog;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.TitleProvider;

import java.util.HashMap;
import java.util.List;

public class BatchActivity extends FragmentActivity {
	/**
	 * Set in onCreate to the latest instance, and read by list rows that need to call
	 * scanDalvikCache.
	 */
	private static BatchActivity sBatchActivity;	
	private List<HashMap<String, Object>> mOldDexFiles;
	/**
	 * Static so the pager adapter can read it; there is one title per page, and the page count
	 * equals its length.
	 */
	private static String[] sTitles;
	private Dialogs mDialogs;
	private ViewPager mPager;
	private PageIndicator mIndicator;

	private static final String TAG = "BatchActivity";
	/**
	 * Dialog ids and message codes share the values 0 and 1 but are separate sets: the first pair
	 * goes to showDialog and removeDialog, the second to the handler.
	 */
	private static final int DIALOG_PROGRESS = 0;
	private static final int DIALOG_CLEAN_DALVIK = 1;
	private static final int MSG_DISMISS_PROGRESS = 0;
	private static final int MSG_CLEAN_DALVIK = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.batchmode_tabs);
		sBatchActivity = this;
		sTitles = getResources().getStringArray(R.array.batch_tab_names);

		ImageButton homeBtn = (ImageButton) findViewById(R.id.Home);
		TextView titleText = (TextView) findViewById(R.id.titleBarText);
		mDialogs = new Dialogs(this);
		
		// sAppTheme is held as text and must parse as an integer, or onCreate throws
		// NumberFormatException. Theme 1 sets the bg drawable as the background.
		int appTheme = Integer.parseInt(AppManager.sAppTheme);
		if (appTheme == 1) {
			LinearLayout mainView = (LinearLayout) findViewById(R.id.Main);
			mainView.setBackgroundResource(R.drawable.bg);
		}
		
		homeBtn.setImageResource(R.drawable.ic_actionbar_app_manager);
		titleText.setText(getString(R.string.batch_title));
		titleText.setTypeface(AppManager.titleFont);
		
		LinearLayout actionBarBtns = (LinearLayout) findViewById(R.id.Action_Bar_Btns);
		actionBarBtns.setVisibility(View.GONE);
		
		homeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The ad view is hidden when PRO_VERSION is set.
		if (StaticVariables.PRO_VERSION)
			findViewById(R.id.default_ad).setVisibility(View.GONE);

		FragmentPagerAdapter adapter = new GoogleMusicAdapter(getSupportFragmentManager());

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(adapter);

		mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
	}
	
	public static BatchActivity getBatchActivity() {
		return sBatchActivity;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Dialogs are built on demand for showDialog; the cleanup id yields null while
		// mOldDexFiles is null.
		if (id == DIALOG_PROGRESS)
			dialog = mDialogs.createDialog(Dialogs.DIALOG_PROGRESS);
		else if (id == DIALOG_CLEAN_DALVIK && mOldDexFiles != null) {
			long totalSize = 0;
			// Requires mOldDexFiles to be filled by scanDalvikCache first; a new instance that
			// restores the dialog has no scan, and gets none. Each entry must hold a Long under
			// "size" and a String under "path".
			for (HashMap<String, Object> oldDexFile : mOldDexFiles) {
				long size = (Long) oldDexFile.get("size");
				totalSize += size;
			}
			// The sizes are summed so the message can show both the file count and the total in
			// readable units; three files of 1,000 bytes each give a total of 3,000 bytes, which
			// Formatter then renders.
			String sizeStr = Formatter.formatFileSize(getBaseContext(), totalSize);
			dialog = new PopupDialog.Builder(this)
					.setIcon(R.drawable.ic_quickaction_uninstall).setCancelable(true)
					.setTitle(getString(R.string.dt_dalvik_cache))
					.setMessage(getString(R.string.dm_dalvik_cache, Integer.toString(mOldDexFiles.size()), sizeStr))
					.onBackPressed(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(getString(R.string.db_clear), false, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mDialogs.setDialogMessage(getString(R.string.prg_cleaning_dalvik));
							showDialog(DIALOG_PROGRESS);
							Thread runner = new Thread() {
								@Override
								public void run() {
									Looper.prepare();
									Log.i(TAG, "Clearing old dalvik-cache files ... ");
									// Runs one forced rm for each path from the last scan through
									// CMDHelper.su, then tells the handler to close the progress
									// dialog. The list is neither rescanned nor cleared here.
									for (HashMap<String, Object> oldDexFile : mOldDexFiles) {
										String path = (String) oldDexFile.get("path");
										Log.i(TAG, "Deleting " + path);
										CMDHelper.su.runWaitFor("/data/data/com.valdaza.app.manager/files/busybox rm -f " + path);
									}
									handler.sendEmptyMessage(MSG_DISMISS_PROGRESS);
								}
							};
							runner.start();
						}
					}).setNegativeButton(getString(R.string.db_cancel), false, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
		}

		return dialog;
	}
	
	/**
	 * Package-private entry point used by BatchData rows. The scan runs off the main thread, and
	 * the two messages are sent in order so the progress dialog closes before the result is shown.
	 */
	void scanDalvikCache() {
		mDialogs.setDialogMessage(getString(R.string.prg_scanning));
		showDialog(DIALOG_PROGRESS);
		Thread runner = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				mOldDexFiles = CMDHelper.getOldDexFiles(AppManager.sPM);
				handler.sendEmptyMessage(MSG_DISMISS_PROGRESS);
				handler.sendEmptyMessage(MSG_CLEAN_DALVIK);
			}
		};
		runner.start();
	}

	/**
	 * Created while the activity is built on the main thread, so its messages run there, where
	 * dialogs and toasts are handled.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DISMISS_PROGRESS:
				removeDialog(DIALOG_PROGRESS);
				break;
			case MSG_CLEAN_DALVIK:
				// When no old files are found, a toast is shown instead of the confirmation
				// dialog. The dialog is built anew for each scan, with this scan's count and size.
				removeDialog(DIALOG_CLEAN_DALVIK);
				if (mOldDexFiles.isEmpty()) AMUtil.showToast(BatchActivity.this, getString(R.string.alert_no_unneeded), true);
				else showDialog(DIALOG_CLEAN_DALVIK);
			}
		}
	};

	/**
	 * Creates one BatchFragment per title, and the fragment's position selects its item list, so
	 * the order of batch_tab_names lines up with the cases in BatchFragment.getBatchItems.
	 */
	class GoogleMusicAdapter extends FragmentPagerAdapter implements TitleProvider {
		
		public GoogleMusicAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return BatchFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			return sTitles.length;
		}

		@Override
		public String getTitle(int position) {
			// The modulo keeps the index inside the array: with eight titles, position 9 maps to
			// index 1.
			return sTitles[position % sTitles.length].toUpperCase();
		}
	}
}
