/*
 * Drives batch mode end to end under Robolectric. Each test builds the main AppManager screen and
 * opens BatchActivity through its options menu. It then taps a row's Run button on one of the
 * pager's tabs and builds the ListBatchItems screen from the intent that tap started. The helpers
 * chain in that order: openBatchMode, then runRow, then openList, while rows, row and checkPopup
 * read and change the selection on the list screen. The main-screen controller in mMain is shared
 * by the helpers and rebuilt when a fresh scan is needed. Results go back to the main screen
 * through AppManager's static fields, which the tests read and clear.
 */
package com.valdaza.app.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valdaza.app.manager.adapter.AppListAdapter;
import com.valdaza.app.manager.adapter.BackupListAdapter;
import com.valdaza.app.manager.batchmode.BatchActivity;
import com.valdaza.app.manager.batchmode.ListBatchItems;
import com.valdaza.app.manager.util.AMUtil;
import com.valdaza.app.manager.util.StaticVariables;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Batch mode (jobs.md §9): the tabs, each row's list, select all/none, Run, the dalvik-cache cleaner. */
@RunWith(RobolectricTestRunner.class)
public class BatchTest {

	/**
	 * Controller of the main screen. openBatchMode reads the next started activity from it, and
	 * the first test delivers the returning intent to it through newIntent.
	 */
	private ActivityController<AppManager> mMain;

	@Before
	public void setUp() throws Exception {
		// DeviceHost.setUp runs before the activity is built, so whatever it prepares is in place
		// when the screen starts. settle(3000) then lets the start-up work run before any test
		// touches the screen.
		DeviceHost.setUp();
		mMain = Robolectric.buildActivity(AppManager.class).setup();
		DeviceHost.settle(3000);
	}

	/** Menu "Batch mode" on the main screen opens BatchActivity. */
	private BatchActivity openBatchMode() throws Exception {
		// The test asserts the class of the started intent, so a wrong menu id fails here rather
		// than later.
		mMain.get().onOptionsItemSelected(new RoboMenuItem(1));
		Intent i = shadowOf(mMain.get()).getNextStartedActivity();
		assertEquals(BatchActivity.class.getName(), i.getComponent().getClassName());
		// Robolectric only records started activities, so the intent is built into an activity by
		// hand. Passing i keeps any extras the main screen put on it.
		BatchActivity batch = Robolectric.buildActivity(BatchActivity.class, i).setup().get();
		DeviceHost.settle(300);
		return batch;
	}

	/** Taps Run on the row with this label on the given tab. */
	private void runRow(BatchActivity batch, int tab, int label) throws Exception {
		// The page is switched first so that the fragment for that tab exists and has a view.
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) batch.findViewById(R.id.pager);
		pager.setCurrentItem(tab);
		DeviceHost.settle(300);
		// The tag has the form FragmentPagerAdapter gives its pages, android:switcher:<pager
		// id>:<position>. If the page was never created, findFragmentByTag returns null and
		// getView throws.
		View page = batch.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView();
		ListView list = (ListView) page.findViewById(R.id.listView);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh from the adapter with no recycled view, so rows that are off
			// screen or not yet laid out are still found.
			View row = adapter.getView(i, null, list);
			if (batch.getString(label).equals(((TextView) row.findViewById(R.id.BATCH_MODE_TEXT)).getText().toString())) {
				row.findViewById(R.id.BTN_RUN_BATCH).performClick();
				return;
			}
		}
		// Reached only when no row on the tab shows the label. The message names both the label
		// and the tab.
		fail("no row " + batch.getString(label) + " on tab " + tab);
	}

	private ListBatchItems openList(BatchActivity batch) throws Exception {
		Intent i = shadowOf(batch).getNextStartedActivity();
		assertEquals(ListBatchItems.class.getName(), i.getComponent().getClassName());
		ListBatchItems lbi = Robolectric.buildActivity(ListBatchItems.class, i).setup().get();
		// The longer settle lets the list screen load its candidates before rows are read.
		DeviceHost.settle(1500);
		return lbi;
	}

	/**
	 * Returns the list's data through whichever adapter type the screen chose. Any other adapter,
	 * or none at all, gives an empty list, so callers see no rows instead of failing.
	 */
	private static List<App> rows(ListBatchItems lbi) {
		Object adapter = ((ListView) lbi.findViewById(R.id.listView)).getAdapter();
		if (adapter instanceof AppListAdapter) return ((AppListAdapter) adapter).getApps();
		if (adapter instanceof BackupListAdapter) return ((BackupListAdapter) adapter).getApps();
		return new ArrayList<App>();
	}

	/**
	 * Linear search by package name. It returns null when the package is absent, which the tests
	 * use to assert that a package was filtered out.
	 */
	private static App row(ListBatchItems lbi, String pkg) {
		for (App app : rows(lbi)) if (app.getPackageName().equals(pkg)) return app;
		return null;
	}

	/** The check icon's popup: 0 select all, 1 deselect all. */
	private static void checkPopup(ListBatchItems lbi, int item) {
		// Tapping the check icon opens a popup whose content is a HorizontalScrollView. Its first
		// child holds the items in order, so item selects by position from 0.
		lbi.findViewById(R.id.imgBtn03).performClick();
		HorizontalScrollView popup = (HorizontalScrollView) shadowOf(RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView();
		((ViewGroup) popup.getChildAt(0)).getChildAt(item).performClick();
	}

	/**
	 * Depth-first walk that collects every TextView's text in order. A Button is a TextView, so
	 * button labels are collected too. It reads the tab indicator and the clean dialog's contents.
	 */
	private static void texts(View v, List<String> out) {
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void backupUserAppsFromBatchRunsOnTheSelection() throws Exception {
		File notesApk = AMUtil.getBackupFile("APK", "com.example.notes");
		File notesData = AMUtil.getBackupFile("DATA", "com.example.notes");
		File clockApk = AMUtil.getBackupFile("APK", "com.example.clock");
		// Old backup files are deleted first, so the existence checks at the end pass only if this
		// run wrote them.
		notesApk.delete();
		notesData.delete();
		clockApk.delete();

		BatchActivity batch = openBatchMode();
		List<String> tabs = new ArrayList<String>();
		texts(batch.findViewById(R.id.indicator), tabs);
		// runRow addresses tabs by index, so this order fixes the numbers used below: 0 backup, 1
		// restore, 5 freeze, 6 wipe.
		assertEquals("[BACKUP, RESTORE, UNINSTALL, DELETE BACKUPS, MOVE, FREEZE, WIPE, MARKET]", tabs.toString());

		runRow(batch, 0, R.string.ba_backup_user);
		ListBatchItems lbi = openList(batch);
		// user apps only, all preselected
		assertNotNull(row(lbi, "com.example.notes"));
		assertNotNull(row(lbi, "com.example.clock"));
		assertNull(row(lbi, "com.example.sysui"));
		// Every row starts checked. The package name is the assertion message, so a failing row is
		// named.
		for (App app : rows(lbi)) assertTrue(app.getPackageName(), app.isChecked());

		// deselect all: Run only says that nothing is selected
		checkPopup(lbi, 1);
		// Deselect all must clear every row, so Run below has nothing to act on.
		for (App app : rows(lbi)) assertFalse(app.isChecked());
		lbi.findViewById(R.id.RUN_BATCH_CMD).performClick();
		assertEquals(lbi.getString(R.string.tst_nothing_selected), ShadowToast.getTextOfLatestToast());
		// No started activity shows that Run stopped at the toast.
		assertNull(shadowOf(lbi).getNextStartedActivity());

		// select all, then tap the clock row off
		checkPopup(lbi, 0);
		ListView list = (ListView) lbi.findViewById(R.id.listView);
		// performItemClick at the row's index toggles that row's check. The view argument is null,
		// and the click still works, so the handler needs only the position.
		list.performItemClick(null, rows(lbi).indexOf(row(lbi, "com.example.clock")), 0);
		assertFalse(row(lbi, "com.example.clock").isChecked());
		lbi.findViewById(R.id.RUN_BATCH_CMD).performClick();

		Intent toMain = shadowOf(lbi).getNextStartedActivity();
		assertEquals(AppManager.class.getName(), toMain.getComponent().getClassName());
		assertEquals("cmd_backup", toMain.getStringExtra("cmd"));
		// CLEAR_TOP returns the intent to the existing main screen instead of stacking a new one.
		assertTrue((toMain.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		List<String> handed = new ArrayList<String>();
		// The selection travels in the static AppManager.sAppsFromBatch, not in the intent, and
		// holds only checked rows.
		for (App app : AppManager.sAppsFromBatch) handed.add(app.getPackageName());
		assertTrue(handed.contains("com.example.notes"));
		assertFalse(handed.contains("com.example.clock"));

		// the main screen (singleTop) gets the command and backs up the selection
		mMain.newIntent(toMain);
		// The long settle lets the backup finish. Afterwards the main screen must have cleared
		// sAppsFromBatch.
		DeviceHost.settle(6000);
		assertNull(AppManager.sAppsFromBatch);
		assertTrue(notesApk.exists());
		// A byte comparison with the installed APK shows that the backup is a full copy.
		assertArrayEquals(Files.readAllBytes(new File("/data/app/com.example.notes-1.apk").toPath()),
				Files.readAllBytes(notesApk.toPath()));
		assertTrue(notesData.exists());
		// Clock was unchecked, so no APK backup of it may appear.
		assertFalse(clockApk.exists());
	}

	@Test
	public void listRulesRestoreRadiosAndEmptyList() throws Exception {
		BatchActivity batch = openBatchMode();

		// Unfreeze system apps: none is frozen, so only the empty-list text shows
		runRow(batch, 5, R.string.ba_unfreeze_system);
		ListBatchItems empty = openList(batch);
		// With no candidates, the empty-list text shows and the Run button is hidden.
		assertEquals(View.VISIBLE, empty.findViewById(R.id.Empty_List).getVisibility());
		assertEquals(empty.getString(R.string.tv_empty_batch_list),
				((TextView) empty.findViewById(R.id.Empty_List)).getText().toString());
		assertEquals(View.GONE, empty.findViewById(R.id.RUN_BATCH_CMD).getVisibility());

		// Restore all backups: candidates from the Backups tab, the Data radio gives restore mode 1
		File notesApk = AMUtil.getBackupFile("APK", "com.example.notes");
		// Creates a user backup of notes by copying its installed APK, making the backup folder
		// first if it is missing.
		notesApk.getParentFile().mkdirs();
		Files.copy(new File("/data/app/com.example.notes-1.apk").toPath(), notesApk.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// two system backups: sysui as APK only (type 2), vending with its data (type 3)
		File sysuiApk = new File(StaticVariables.BACKUP_FOLDER, "system_apps/com.example.sysui.apk");
		File vendingApk = new File(StaticVariables.BACKUP_FOLDER, "system_apps/com.android.vending.apk");
		File vendingData = AMUtil.getBackupFile("DATA", "com.android.vending");
		sysuiApk.getParentFile().mkdirs();
		vendingData.getParentFile().mkdirs();
		Files.copy(new File("/system/app/com.example.sysui.apk").toPath(), sysuiApk.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File("/system/app/com.android.vending.apk").toPath(), vendingApk.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// A tiny file is enough, because the list only needs the data backup to exist.
		Files.write(vendingData.toPath(), new byte[] { 0x1f, (byte) 0x8b });
		mMain.get().finish();
		// The main screen is rebuilt so that its new scan picks up the backups written above
		// before batch mode opens again.
		mMain = Robolectric.buildActivity(AppManager.class).setup();
		DeviceHost.settle(3000);
		batch = openBatchMode();
		// Restore system data: only system backups that hold data
		runRow(batch, 1, R.string.ba_restore_system_data);
		ListBatchItems sysData = openList(batch);
		// The backup files are removed right after the list opens. The checks below still pass, so
		// the rows were loaded when the list opened.
		sysuiApk.delete();
		vendingApk.delete();
		vendingData.delete();
		// Among the system backups only vending holds data. sysui is APK only and notes is a user
		// backup, so neither is listed.
		assertNotNull(row(sysData, "com.android.vending"));
		assertNull(row(sysData, "com.example.sysui"));
		assertNull(row(sysData, "com.example.notes"));
		runRow(batch, 1, R.string.ba_restore_all);
		ListBatchItems restore = openList(batch);
		// Restore lists show the radio group, with RADIO_BTN02 checked at the start.
		assertEquals(View.VISIBLE, restore.findViewById(R.id.RADIO_GROUP).getVisibility());
		assertTrue(((RadioButton) restore.findViewById(R.id.RADIO_BTN02)).isChecked());
		App notes = row(restore, "com.example.notes");
		assertNotNull(notes);
		assertTrue(notes.isBackup());
		((RadioButton) restore.findViewById(R.id.RADIO_BTN03)).setChecked(true);
		// Choosing RADIO_BTN03, deselecting all and tapping notes back on leaves exactly one app
		// selected, which the size check below confirms.
		checkPopup(restore, 1);
		((ListView) restore.findViewById(R.id.listView)).performItemClick(null, rows(restore).indexOf(notes), 0);
		restore.findViewById(R.id.RUN_BATCH_CMD).performClick();
		Intent toMain = shadowOf(restore).getNextStartedActivity();
		assertEquals("cmd_restore", toMain.getStringExtra("cmd"));
		assertEquals(1, AppManager.sRestoreMode);
		assertEquals(1, AppManager.sAppsFromBatch.size());
		// No main screen receives this intent, so the test clears the static selection itself.
		AppManager.sAppsFromBatch = null;
		notesApk.delete();
	}

	@Test
	public void cleanDalvikCacheRemovesOnlyStaleDex() throws Exception {
		// Dalvik-cache names are the APK path with slashes turned into @, followed by
		// @classes.dex. The finally block rebuilds them the same way.
		File stale = new File("/data/dalvik-cache/data@app@com.example.oldgame-1.apk@classes.dex");
		File live = new File("/data/dalvik-cache/system@app@com.android.vending.apk@classes.dex");
		try {
			assertTrue(stale.exists());
			assertTrue(live.exists());
			// a screen the phone re-creates (turned) with the dialog up has no scan: no dialog is made
			BatchActivity restored = Robolectric.buildActivity(BatchActivity.class).setup().get();
			// onCreateDialog is protected, so it is called by reflection with dialog id 1. A null
			// result means no dialog is built without a scan.
			assertNull(ReflectionHelpers.callInstanceMethod(restored, "onCreateDialog", ClassParameter.from(int.class, 1)));
			BatchActivity batch = openBatchMode();
			runRow(batch, 6, R.string.ba_clean_dalvik);
			List<String> shown = new ArrayList<String>();
			// Polls up to 50 times, 100 ms each, until the latest dialog's text contains the
			// result line.
			for (int i = 0; i < 50 && !shown.toString().contains("Found "); i++) {
				DeviceHost.settle(100);
				shown.clear();
				texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), shown);
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertTrue(shown.toString(), shown.toString().contains("Found "));
			Button clear = null;
			// The Clear button is found by its label among the dialog's touchable views. If none
			// matches, clear stays null and the click throws.
			for (View v : dialog.getWindow().getDecorView().getTouchables())
				if (v instanceof Button && batch.getString(R.string.db_clear).equals(((Button) v).getText().toString()))
					clear = (Button) v;
			clear.performClick();
			// Waits in real time, up to 2 seconds in 50 ms steps, for the stale file to disappear.
			for (int i = 0; i < 40 && stale.exists(); i++) Thread.sleep(50);
			assertFalse(stale.exists());
			assertTrue(live.exists());

			// nothing left to clean: a toast instead of the dialog
			DeviceHost.settle(300);
			runRow(batch, 6, R.string.ba_clean_dalvik);
			// The toast may arrive late, so the latest toast is polled until one is set.
			for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) DeviceHost.settle(100);
			assertEquals(batch.getString(R.string.alert_no_unneeded), ShadowToast.getTextOfLatestToast());
		} finally {
			// the device as it was: the stale entry, and the dex of every installed apk
			DeviceHost.setUp();
			for (String line : Files.readAllLines(new File("/data/system/pm-packages.list").toPath())) {
				String apk = line.split(" ")[2];
				File dex = new File("/data/dalvik-cache/" + apk.substring(1).replace('/', '@') + "@classes.dex");
				// A dex is written only for an APK that still exists and only when it is missing,
				// so running the block twice changes nothing.
				if (new File(apk).exists() && !dex.exists()) Files.write(dex.toPath(), ("dex " + apk + "\n").getBytes());
			}
		}
	}
}
