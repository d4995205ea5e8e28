/*
 * Drives the AppManager activity under Robolectric against a fixed fake device: five packages with
 * set code, data and cache sizes, and three file systems with set block counts. Each test starts
 * the activity through start() and works it as a user would, through tabs, popups, dialogs and
 * bottom-bar buttons. Results are read back from AppManager's static lists, the view tree, the
 * apps.db table, started intents, and shadow dialogs and popups. Helpers find rows, popup items
 * and buttons by their text and fail naming what was there instead. Tests that change static state
 * set it back, and tearDown deletes the backup files the tests write.
 */
package com.valdaza.app.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valdaza.app.manager.adapter.SwipeyTabs;
import com.valdaza.app.manager.batchmode.BatchActivity;
import com.valdaza.app.manager.util.AMUtil;
import com.valdaza.app.manager.util.StaticVariables;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

	/**
	 * Package names of the fake device. SYSUI and VENDING are the system apps in the assertions
	 * below, and SELF is this app.
	 */
	private static final String NOTES = "com.example.notes", CLOCK = "com.example.clock",
			SYSUI = "com.example.sysui", VENDING = "com.android.vending", SELF = "com.valdaza.app.manager";
	private Context context;
	private ActivityController<AppManager> controller;
	/**
	 * Backup files a test causes to be written, removed in tearDown.
	 */
	private final List<File> toDelete = new ArrayList<File>();

	@Before
	public void setUp() throws Exception {
		DeviceHost.setUp();
		context = RuntimeEnvironment.getApplication();
		// What a phone reports and Robolectric lacks: package sizes and the file systems' sizes.
		stats(SELF, 500000, 0, 0);
		// With SELF above, code+data+cache totals are 500000, 2010000, 1100000, 3250000 and
		// 9420000, so by size the order is SYSUI, NOTES, VENDING, CLOCK, SELF.
		stats(VENDING, 2000000, 10000, 0);
		stats(CLOCK, 1000000, 100000, 0);
		stats(NOTES, 3000000, 200000, 50000);
		stats(SYSUI, 9000000, 400000, 20000);
		// Block counts are given as total, free and available. The tests multiply them by 4096, so
		// /data is 409600000 bytes with 40% free and the SD card is 75% free.
		ShadowStatFs.registerStats("/data", 100000, 40000, 40000);
		ShadowStatFs.registerStats("/system", 50000, 5000, 5000);
		ShadowStatFs.registerStats(StaticVariables.SDCARD, 200000, 150000, 150000);
	}

	@After
	public void tearDown() {
		for (File f : toDelete) f.delete();
		// sAppsFromBatch is static and outlives the activity, so it is cleared before the next
		// test.
		AppManager.sAppsFromBatch = null;
	}

	/**
	 * Registers sizes by reflection in ShadowPackageManager's static packageStatsMap; if that
	 * field is renamed, every test fails in setUp.
	 */
	@SuppressWarnings("unchecked")
	private static void stats(String pkg, long code, long data, long cache) {
		PackageStats s = new PackageStats(pkg);
		s.codeSize = code;
		s.dataSize = data;
		s.cacheSize = cache;
		((Map<String, PackageStats>) ReflectionHelpers.getStaticField(ShadowPackageManager.class,
				"packageStatsMap")).put(pkg, s);
	}

	private AppManager start() throws Exception {
		// setup() drives the activity through its start-up callbacks. The controller is kept so
		// tests can send new intents or tear the activity down.
		controller = Robolectric.buildActivity(AppManager.class).setup();
		DeviceHost.settle(2500);
		return controller.get();
	}

	private static List<String> rows(int tab) {
		List<String> names = new ArrayList<String>();
		for (App app : AppManager.getListItems(tab)) names.add(app.getPackageName());
		return names;
	}

	private static ListView list(int tab) {
		Object data = AppManager.getFragmentData(tab);
		// Tabs 0 and 1 share AppManagerData and tab 2 uses RunningAppsData. Tab 3 exposes its list
		// only through the private mListView field.
		return tab < 2 ? ((AppManagerData) data).getListView()
				: tab == 2 ? ((RunningAppsData) data).getListView()
				: (ListView) ReflectionHelpers.getField(data, "mListView");
	}

	/** The row the list shows for a package. */
	private static View row(int tab, String pkg) {
		ListView lv = list(tab);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (((App) lv.getAdapter().getItem(i)).getPackageName().equals(pkg)) {
				// Binds a new view from the adapter rather than finding the one on screen, so rows
				// scrolled out of sight can be reached too.
				return lv.getAdapter().getView(i, null, lv);
			}
		}
		// Fails naming the package and tab when a filter or the load left the row out.
		throw new AssertionError(pkg + " not listed in tab " + tab);
	}

	/**
	 * Relies on the bound row's checkbox listener, as the bottom-bar assertions that follow each
	 * call show.
	 */
	private static void check(int tab, String pkg) {
		((CheckBox) row(tab, pkg).findViewById(R.id.App_CheckBox)).setChecked(true);
	}

	private static List<TextView> popupItems() {
		// Only the newest popup counts, and it must still be showing; an item click closes it, so
		// each choice needs a fresh opening.
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("a popup is open", w != null && w.isShowing());
		List<TextView> items = new ArrayList<TextView>();
		collect(w.getContentView(), items);
		return items;
	}

	private static void collect(View v, List<TextView> out) {
		// Depth-first, so labels come out in the order the popup added them; the scroll view and
		// track are skipped, not being TextViews.
		if (v instanceof TextView) out.add((TextView) v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	private static List<String> popupLabels() {
		List<String> labels = new ArrayList<String>();
		for (TextView t : popupItems()) labels.add(t.getText().toString());
		return labels;
	}

	private static void choose(String label) throws Exception {
		for (TextView t : popupItems()) {
			if (t.getText().toString().equals(label)) {
				t.performClick();
				DeviceHost.settle(300);
				return;
			}
		}
		// Names the labels present, so a mismatch shows at once.
		throw new AssertionError("no popup item " + label + " in " + popupLabels());
	}

	private static List<String> buttons(AppManager am) {
		List<String> labels = new ArrayList<String>();
		LinearLayout bar = (LinearLayout) am.findViewById(R.id.tabButtons);
		// Every child of tabButtons is taken to be a Button; the labels give the current tab's
		// bottom-bar set.
		for (int i = 0; i < bar.getChildCount(); i++) labels.add(((Button) bar.getChildAt(i)).getText().toString());
		return labels;
	}

	private static void press(AppManager am, String label) throws Exception {
		LinearLayout bar = (LinearLayout) am.findViewById(R.id.tabButtons);
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (((Button) bar.getChildAt(i)).getText().toString().equals(label)) {
				bar.getChildAt(i).performClick();
				DeviceHost.settle(300);
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String dialogTitle(Dialog d) {
		return ((TextView) d.findViewById(R.id.title)).getText().toString();
	}

	private static float[] ratios(AppManager am) {
		Object bar = am.findViewById(R.id.storage_color_bar);
		// Reads LinearColorBar's private fields by name, so these must keep the names mOtherRatio,
		// mAppsRatio and mFreeRatio.
		return new float[] { (Float) ReflectionHelpers.getField(bar, "mOtherRatio"),
				(Float) ReflectionHelpers.getField(bar, "mAppsRatio"),
				(Float) ReflectionHelpers.getField(bar, "mFreeRatio") };
	}

	private Intent nextStarted() {
		// Pops the next queued started intent, giving null once the queue is empty.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private List<String> dbPackages() {
		File db = context.getDatabasePath("apps.db");
		// null, not an empty list, tells the tests that the database file is gone.
		if (!db.exists()) return null;
		SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = d.rawQuery("SELECT package_name, source_dir, location FROM app_info ORDER BY package_name", null);
		// Each entry reads as package, source path and the integer location column, for example
		// "com.example.notes /data/app/com.example.notes-1.apk 1".
		List<String> out = new ArrayList<String>();
		while (c.moveToNext()) out.add(c.getString(0) + " " + c.getString(1) + " " + c.getInt(2));
		c.close();
		d.close();
		return out;
	}

	// M1, M2: the first start scans the installed packages into apps.db and lists them; the home
	// popup's Rescan deletes the database and the restarted screen builds it again.
	@Test
	public void scansAndListsInstalledApps() throws Exception {
		// Tab 0 holds user apps only, while tab 1 holds every app, system ones included.
		AppManager am = start();
		assertEquals("App Manager", text(am, R.id.titleBarText));
		assertTrue(AppManager.preferences.getBoolean("scanned_apps", false));
		List<String> db = dbPackages();
		// Location is 1 for the /data/app package and 0 for the /system/app one.
		assertTrue(db.toString(), db.contains(NOTES + " /data/app/com.example.notes-1.apk 1"));
		assertTrue(db.toString(), db.contains(SYSUI + " /system/app/com.example.sysui.apk 0"));
		assertTrue(rows(0).containsAll(Arrays.asList(SELF, CLOCK, NOTES)));
		assertFalse(rows(0).contains(SYSUI) || rows(0).contains(VENDING));
		assertTrue(rows(1).containsAll(Arrays.asList(SELF, VENDING, CLOCK, NOTES, SYSUI)));
		assertEquals("Notes", ((TextView) row(0, NOTES).findViewById(R.id.App_Name)).getText().toString());
		assertEquals(View.GONE, am.findViewById(R.id.Progress_Layout).getVisibility());
		assertEquals(View.GONE, am.findViewById(R.id.default_ad).getVisibility()); // M18: PRO

		((ImageButton) am.findViewById(R.id.Home)).performClick();
		// Rescan must delete apps.db, reset scanned_apps, finish and relaunch AppManager; the
		// second start() then rebuilds an identical table.
		choose(am.getString(R.string.m_rescan_apps));
		assertNull(dbPackages());
		assertFalse(AppManager.preferences.getBoolean("scanned_apps", true));
		assertTrue(am.isFinishing());
		assertEquals(AppManager.class.getName(), nextStarted().getComponent().getClassName());

		start();
		assertEquals(db, dbPackages());
		assertTrue(rows(0).containsAll(Arrays.asList(SELF, CLOCK, NOTES)));
	}

	// M3: the first load shows the welcome dialog and stores the root probe; later starts don't.
	@Test
	public void firstRunWelcomesAndProbesRoot() throws Exception {
		start();
		Dialog welcome = ShadowDialog.getLatestDialog();
		assertEquals("Welcome!", dialogTitle(welcome));
		assertTrue(welcome.isShowing());
		// The root probe's result is both stored as can_su and kept in the static sIsRootUser.
		assertTrue(AppManager.preferences.getBoolean("can_su", false));
		assertTrue(AppManager.sIsRootUser);
		assertFalse(AppManager.preferences.getBoolean("is_first_time_loading_app", true));

		welcome.dismiss();
		// Cleared so that the latest dialog can only come from the second start.
		ShadowDialog.reset();
		start();
		Dialog latest = ShadowDialog.getLatestDialog();
		assertTrue(latest == null || !"Welcome!".equals(dialogTitle(latest)));
	}

	// M4: the helper binaries are copied from the assets when missing and made executable.
	@Test
	public void installsHelperBinaries() throws Exception {
		File zipalign = new File("/data/data/com.valdaza.app.manager/files/zipalign");
		java.io.ByteArrayOutputStream asset = new java.io.ByteArrayOutputStream();
		java.io.InputStream in = context.getAssets().open("zipalign");
		for (int b; (b = in.read()) != -1;) asset.write(b);
		in.close();
		// Deleting the copy forces start() to install it again, so the byte comparison proves a
		// fresh copy was made.
		zipalign.delete();
		start();
		DeviceHost.settle(1000);
		assertArrayEquals(asset.toByteArray(), Files.readAllBytes(zipalign.toPath()));
		for (String bin : new String[] { "busybox", "fix_permissions", "sqlite3", "zipalign" }) {
			// rwxr-xr-x is mode 0755, required of all four binaries, not only the one copied
			// again.
			assertEquals(bin, "rwxr-xr-x", java.nio.file.attribute.PosixFilePermissions.toString(
					Files.getPosixFilePermissions(new File(zipalign.getParent(), bin).toPath())));
		}
	}

	// M5: every app's size reaches its row and the app objects (size sort), the last one too.
	@Test
	public void showsAppSizes() throws Exception {
		AppManager am = start();
		// 3000000 code + 200000 data + 50000 cache = 3250000 bytes, formatted as the row shows it.
		assertEquals(Formatter.formatFileSize(am, 3250000),
				((TextView) row(0, NOTES).findViewById(R.id.App_Size)).getText().toString());
		assertEquals(View.GONE, am.findViewById(R.id.Bottom_PBar_Horz).getVisibility());
		// Sizes are read from the app objects, which the size sort uses, not from the row text.
		long total = 0;
		for (App app : AppManager.getAllApps(1)) {
			if (Arrays.asList(SELF, VENDING, CLOCK, NOTES, SYSUI).contains(app.getPackageName())) total += app.getTotalSize();
		}
		// The five totals summed make 16280000.
		assertEquals(500000 + 2010000 + 1100000 + 3250000 + 9420000, total);
	}

	// M6: each tab's chart: its label, three parts matching the used/free figures.
	@Test
	public void storageChartFollowsTab() throws Exception {
		AppManager am = start();
		// /data is registered as 100000 blocks with 40000 free, each block taken as 4096 bytes.
		long total = 100000L * 4096, free = 40000L * 4096;
		long apps = 0; // the sizes of the apps the tab lists
		for (String pkg : rows(0)) apps += AppManager.sAppSizes.get(pkg).get("TOTAL");
		// Tab 0 lists at least SELF, CLOCK and NOTES, so the total is at least 4850000 bytes.
		assertTrue(apps >= 500000 + 1100000 + 3250000);
		assertEquals(am.getString(R.string.tv_storage_label_internal), text(am, R.id.storageChartLabel));
		assertEquals(am.getString(R.string.tv_used, Formatter.formatShortFileSize(am, total - free)),
				text(am, R.id.usedStorageText));
		assertEquals(am.getString(R.string.tv_free, Formatter.formatShortFileSize(am, free)),
				text(am, R.id.freeStorageText));
		float[] r = ratios(am);
		// Other used space is what is used minus the apps' share: (409600000 - 163840000 - apps) /
		// 409600000.
		assertEquals((float) (total - free - apps) / total, r[0], 1e-6);
		assertEquals((float) apps / total, r[1], 1e-6);
		assertEquals((float) free / total, r[2], 1e-6);

		ViewPager pager = (ViewPager) am.findViewById(R.id.viewpager);
		pager.setCurrentItem(1);
		DeviceHost.settle(500);
		assertEquals(am.getString(R.string.tv_storage_label_system), text(am, R.id.storageChartLabel));
		long code = 0; // the system apps' code
		for (App app : AppManager.getListItems(1)) if (app.isSystemApp()) code += AppManager.sAppSizes.get(app.getPackageName()).get("CODE");
		assertTrue(code >= 9000000 + 2000000);
		// On the system tab, the apps part is the system apps' code over /system's 204800000
		// bytes. That is at least 11000000 / 204800000, about 0.054.
		assertEquals((float) code / (50000L * 4096), ratios(am)[1], 1e-6);

		pager.setCurrentItem(2);
		DeviceHost.settle(500);
		long[] mem = AMUtil.readAvailMem();
		long pss = 0;
		for (App app : AppManager.getListItems(2)) pss += app.getPssMem();
		assertTrue(pss > 0);
		assertEquals(am.getString(R.string.tv_storage_label_memory), text(am, R.id.storageChartLabel));
		// On the memory tab, summed PSS is taken over the second value from AMUtil.readAvailMem,
		// with a looser tolerance.
		assertEquals((float) pss / mem[1], ratios(am)[1], 1e-4);

		pager.setCurrentItem(3);
		DeviceHost.settle(500);
		assertEquals(am.getString(R.string.tv_storage_label_sd), text(am, R.id.storageChartLabel));
		assertEquals(am.getString(R.string.tv_free, Formatter.formatShortFileSize(am, 150000L * 4096)),
				text(am, R.id.freeStorageText));
		r = ratios(am);
		// On the SD card the three parts fill the whole bar; free is 150000 of 200000 blocks,
		// 0.75.
		assertEquals(1f, r[0] + r[1] + r[2], 1e-5);
		assertEquals(0.75f, r[2], 1e-6);
	}

	// M7-M9: the four tabs with their lists; a swipe and a tap on a tab title move the buttons
	// and the chart along.
	@Test
	public void tabsSwipeAndTap() throws Exception {
		File backup = new File(StaticVariables.BACKUP_FOLDER, "user_apps/" + NOTES + ".apk");
		// A backup apk of NOTES in user_apps makes it the one entry of tab 3.
		backup.getParentFile().mkdirs();
		Files.copy(new File("/data/app/com.example.notes-1.apk").toPath(), backup.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		toDelete.add(backup);
		AppManager am = start();
		SwipeyTabs tabs = (SwipeyTabs) am.findViewById(R.id.swipeytabs);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++) titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
		assertEquals(Arrays.asList(am.getResources().getStringArray(R.array.main_tab_titles)), titles);
		// The running tab lists the three user apps' processes in this order.
		assertEquals(Arrays.asList(SELF, CLOCK, NOTES), rows(2));
		assertEquals(Arrays.asList(NOTES), rows(3));
		assertEquals(0, AppManager.getListItems(3).get(0).getBackupStatus());
		assertEquals(13, buttons(am).size());

		ViewPager pager = (ViewPager) am.findViewById(R.id.viewpager);
		// beginFakeDrag fails while another drag is under way, hence the assert.
		assertTrue(pager.beginFakeDrag());
		for (int i = 0; i < 10; i++) {
			// Ten leftward drags of a tenth of the width each add up to one page, so the pager
			// lands on tab 1.
			pager.fakeDragBy(-pager.getWidth() / 10f);
			DeviceHost.settle(20);
		}
		pager.endFakeDrag();
		DeviceHost.settle(800);
		assertEquals(1, pager.getCurrentItem());
		// The tab strip follows the pager, so its second title is selected.
		assertTrue(tabs.getChildAt(1).isSelected());
		assertEquals(am.getString(R.string.tv_storage_label_system), text(am, R.id.storageChartLabel));

		// Tapping a title moves the pager as well.
		tabs.getChildAt(2).performClick();
		DeviceHost.settle(800);
		assertEquals(2, pager.getCurrentItem());
		// The bottom bar's buttons are rebuilt for the running tab here, and again for the backup
		// tab below.
		assertEquals(Arrays.asList(am.getString(R.string.btn_end_task), am.getString(R.string.btn_force_close),
				am.getString(R.string.btn_add_to_ignore_list), am.getString(R.string.btn_remove_from_ignore_list)),
				buttons(am));
		assertEquals(am.getString(R.string.tv_storage_label_memory), text(am, R.id.storageChartLabel));

		tabs.getChildAt(3).performClick();
		DeviceHost.settle(800);
		assertEquals(Arrays.asList(am.getString(R.string.btn_restore), am.getString(R.string.btn_dropbox),
				am.getString(R.string.btn_send), am.getString(R.string.btn_delete)), buttons(am));
		assertEquals(am.getString(R.string.tv_storage_label_sd), text(am, R.id.storageChartLabel));
	}

	// M8: the running tab polls and shows a process that started after it loaded.
	@Test
	public void runningTabRefreshes() throws Exception {
		// The interval is stored as a string, not an int.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("update_in_background_time", "300").commit();
		start();
		assertFalse(rows(2).contains(SYSUI));
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> running = new ArrayList<RunningAppProcessInfo>(am.getRunningAppProcesses());
		RunningAppProcessInfo p = new RunningAppProcessInfo(SYSUI, 1003, new String[] { SYSUI });
		p.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		running.add(p);
		// The background SYSUI process appears only after the tab has loaded, so seeing it proves
		// the poll rather than the first load.
		shadowOf(am).setProcesses(running);
		DeviceHost.settle(1500);
		assertTrue(rows(2).toString(), rows(2).contains(SYSUI));

		// leaving the screen ends the poller
		Thread poller = AppManagerFragment.sRunningAppsData.mUpdateTask;
		// poller was taken before teardown and must end within two seconds of destroy.
		controller.pause().stop().destroy();
		poller.join(2000);
		assertFalse(poller.isAlive());
	}

	// M10: the search bar narrows every tab while typing; back closes it and shows all again.
	@Test
	public void searchNarrowsAllTabs() throws Exception {
		AppManager am = start();
		// imgBtn01 opens the search bar.
		am.findViewById(R.id.imgBtn01).performClick();
		assertEquals(View.VISIBLE, am.findViewById(R.id.Search_Bar).getVisibility());
		((TextView) am.findViewById(R.id.Search_Bar)).setText("clo");
		DeviceHost.settle(200);
		for (int tab = 0; tab < 3; tab++) {
			assertTrue(rows(tab).contains(CLOCK));
			for (App app : AppManager.getListItems(tab)) {
				// Every listed app matches on name or package, without regard to case.
				assertTrue((app.getAppName() + app.getPackageName()).toLowerCase().contains("clo"));
			}
		}
		((TextView) am.findViewById(R.id.Search_Bar)).setText("no match here");
		// Checked without settling, so narrowing must happen as the text changes.
		assertTrue(rows(0).isEmpty());
		// The empty view is a sibling of the list inside its parent.
		assertEquals(View.VISIBLE, ((View) list(0).getParent()).findViewById(R.id.Empty_List).getVisibility());
		// With the search bar open, back closes it and does not finish the activity.
		am.onBackPressed();
		DeviceHost.settle(200);
		assertEquals(View.GONE, am.findViewById(R.id.Search_Bar).getVisibility());
		assertFalse(am.isFinishing());
		assertTrue(rows(0).containsAll(Arrays.asList(SELF, CLOCK, NOTES)));
	}

	// M11: each tab's filter popup; the running tab starts on user processes.
	@Test
	public void filtersPerTab() throws Exception {
		ActivityManager actm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> running = new ArrayList<RunningAppProcessInfo>(actm.getRunningAppProcesses());
		// A NOTES:sync process gives the system-process filter exactly one entry, labelled
		// Notes:sync.
		running.add(new RunningAppProcessInfo(NOTES + ":sync", 1004, new String[] { NOTES }));
		shadowOf(actm).setProcesses(running);
		AppManager am = start();
		View filter = am.findViewById(R.id.imgBtn02);
		filter.performClick();
		assertEquals(Arrays.asList(am.getResources().getStringArray(R.array.downloaded_apps_filters)), popupLabels());
		choose("Has cache");
		// Has cache keeps NOTES, with 50000 cache, and drops CLOCK and SELF, whose cache is 0.
		assertTrue(rows(0).contains(NOTES));
		assertFalse(rows(0).contains(CLOCK) || rows(0).contains(SELF));

		ViewPager pager = (ViewPager) am.findViewById(R.id.viewpager);
		pager.setCurrentItem(1);
		DeviceHost.settle(300);
		filter.performClick();
		choose("System apps");
		assertTrue(rows(1).containsAll(Arrays.asList(VENDING, SYSUI)));
		for (App app : AppManager.getListItems(1)) assertTrue(app.isSystemApp());
		// Filtering tab 1 leaves tab 0's Has cache filter in place.
		assertTrue(rows(0).contains(NOTES) && !rows(0).contains(CLOCK));

		pager.setCurrentItem(2);
		DeviceHost.settle(300);
		assertEquals(Arrays.asList(SELF, CLOCK, NOTES), rows(2));
		filter.performClick();
		choose("System processes");
		assertEquals(1, rows(2).size());
		assertEquals("Notes:sync", AppManager.getListItems(2).get(0).getAppName());
		filter.performClick();
		choose("On ignore list");
		// Only SELF is on the ignore list at this point.
		assertEquals(Arrays.asList(SELF), rows(2));
		filter.performClick();
		choose("By importance...");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ListView levels = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		// Position 0 is the foreground level; NOTES stays while CLOCK drops out.
		levels.performItemClick(null, 0, 0); // foreground
		DeviceHost.settle(300);
		assertTrue(rows(2).contains(NOTES) && !rows(2).contains(CLOCK));
		// reopened, the dialog marks the chosen level
		filter.performClick();
		choose("By importance...");
		levels = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		// Icons are compared by the resource they were created from.
		for (int i = 0; i < 2; i++) {
			ImageView mark = (ImageView) levels.getAdapter().getView(i, null, levels).findViewById(R.id.img);
			assertEquals(i == 0 ? R.drawable.ic_quickaction_checked : R.drawable.ic_quickaction_unchecked,
					shadowOf(mark.getDrawable()).getCreatedFromResId());
		}
	}

	// M12: the sort dialog orders the current tab by name or size.
	@Test
	public void sortsCurrentTab() throws Exception {
		AppManager am = start();
		// Menu item id 0 opens the sort dialog with six choices.
		am.onOptionsItemSelected(new RoboMenuItem(0));
		Dialog sort = ShadowDialog.getLatestDialog();
		ListView lv = (ListView) sort.findViewById(R.id.listView);
		assertEquals(6, lv.getAdapter().getCount());
		// Option 1 sorts by name from Z to A, so Notes comes before Clock, and the dialog closes
		// itself.
		lv.performItemClick(null, 1, 1);
		List<String> names = new ArrayList<String>();
		for (App app : AppManager.getListItems(0)) names.add(app.getAppName().toLowerCase());
		List<String> sorted = new ArrayList<String>(names);
		java.util.Collections.sort(sorted, java.util.Collections.reverseOrder());
		assertEquals(sorted, names);
		assertTrue(rows(0).indexOf(NOTES) < rows(0).indexOf(CLOCK));
		assertFalse(sort.isShowing());

		((ViewPager) am.findViewById(R.id.viewpager)).setCurrentItem(1);
		DeviceHost.settle(300);
		am.onOptionsItemSelected(new RoboMenuItem(0));
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 4, 4);
		List<String> bySize = rows(1);
		// retainAll keeps only the five known packages, in list order. Option 4 is largest first:
		// 9420000, 3250000, 2010000, 1100000, 500000.
		bySize.retainAll(Arrays.asList(SYSUI, NOTES, VENDING, CLOCK, SELF));
		assertEquals(Arrays.asList(SYSUI, NOTES, VENDING, CLOCK, SELF), bySize);

		((ViewPager) am.findViewById(R.id.viewpager)).setCurrentItem(2);
		DeviceHost.settle(300);
		am.onOptionsItemSelected(new RoboMenuItem(0));
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 5, 5);
		assertEquals(Arrays.asList(SELF, NOTES, CLOCK), rows(2)); // by memory, smallest first
	}

	// M13: checking rows brings up each tab's bottom bar, whose buttons hand their command on.
	@Test
	public void multiSelectBottomBar() throws Exception {
		AppManager am = start();
		check(0, NOTES);
		assertEquals(View.VISIBLE, am.findViewById(R.id.Bottom_Buttons).getVisibility());
		// A checked row swaps the storage chart for the bottom buttons, and both swap back when
		// the backup ends.
		assertEquals(View.GONE, am.findViewById(R.id.linearbar).getVisibility());
		press(am, am.getString(R.string.btn_backup));
		assertEquals(Arrays.asList(am.getString(R.string.qa_backup_data), am.getString(R.string.qa_backup_app),
				am.getString(R.string.qa_backup_app_data), am.getString(R.string.qa_backup_app_data_link)), popupLabels());
		File apk = new File(StaticVariables.BACKUP_FOLDER, "user_apps/" + NOTES + ".apk");
		toDelete.add(apk);
		choose(am.getString(R.string.qa_backup_app));
		DeviceHost.settle(3000);
		// Backup app writes the apk only, with no data archive.
		assertTrue(apk.exists());
		assertFalse(new File(StaticVariables.BACKUP_FOLDER, "app_data/" + NOTES + ".tar.gz").exists());
		assertEquals(View.GONE, am.findViewById(R.id.Bottom_Buttons).getVisibility());
		assertEquals(View.VISIBLE, am.findViewById(R.id.linearbar).getVisibility());

		am.findViewById(R.id.imgBtn03).performClick();
		// imgBtn03's Select all checks every row in tab 0.
		choose(am.getString(R.string.qa_sel_all));
		for (App app : AppManager.getListItems(0)) assertTrue(app.isChecked());
		// Drains earlier started activities, so only the uninstall intents are counted.
		while (nextStarted() != null) {}
		press(am, am.getString(R.string.btn_uninstall));
		choose(am.getString(R.string.qa_uninstall_normal));
		List<String> opened = new ArrayList<String>();
		for (Intent i; (i = nextStarted()) != null;) opened.add(i.getData().getSchemeSpecificPart());
		assertEquals(new java.util.HashSet<String>(rows(0)), new java.util.HashSet<String>(opened));
		// Equal sets and equal sizes mean exactly one uninstall request per listed app, with none
		// repeated or missed.
		assertEquals(rows(0).size(), opened.size());
		assertEquals(View.GONE, am.findViewById(R.id.Bottom_Buttons).getVisibility());

		((ViewPager) am.findViewById(R.id.viewpager)).setCurrentItem(2);
		DeviceHost.settle(300);
		check(2, CLOCK);
		press(am, am.getString(R.string.btn_add_to_ignore_list));
		// The ignore-list button writes straight to AMUtil's ignore list.
		assertTrue(AMUtil.getIgnoreList(am).contains(CLOCK));

		((ViewPager) am.findViewById(R.id.viewpager)).setCurrentItem(3);
		DeviceHost.settle(1000);
		check(3, NOTES);
		press(am, am.getString(R.string.btn_dropbox));
		// On tab 3 the Dropbox button opens the connect dialog.
		assertEquals(am.getString(R.string.dt_connect_to_dropbox), dialogTitle(ShadowDialog.getLatestDialog()));
	}

	// M14: the options menu.
	@Test
	public void optionsMenu() throws Exception {
		AppManager am = start();
		while (nextStarted() != null) {}
		// Menu ids 1 to 5 open batch mode, the legend dialog, preferences, the schedule and a
		// seven-item popup.
		am.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals(BatchActivity.class.getName(), nextStarted().getComponent().getClassName());
		am.onOptionsItemSelected(new RoboMenuItem(2));
		Dialog legend = ShadowDialog.getLatestDialog();
		assertTrue(legend.isShowing());
		assertTrue(((ListView) legend.findViewById(R.id.listView)).getAdapter().getCount() > 0);
		am.onOptionsItemSelected(new RoboMenuItem(3));
		assertEquals(AppManagerPreferences.class.getName(), nextStarted().getComponent().getClassName());
		am.onOptionsItemSelected(new RoboMenuItem(4));
		assertEquals(ScheduleActivity.class.getName(), nextStarted().getComponent().getClassName());
		am.onOptionsItemSelected(new RoboMenuItem(5));
		assertEquals(7, popupItems().size());

		// Without root, batch mode is refused with a message in A_info; sIsRootUser is static, so
		// it is set back afterwards.
		AppManager.sIsRootUser = false;
		am.onOptionsItemSelected(new RoboMenuItem(1));
		assertNull(nextStarted());
		assertEquals(am.getString(R.string.alert_need_root_access), text(am, R.id.A_info));
		AppManager.sIsRootUser = true;
	}

	// M15: the home popup's items.
	@Test
	public void homeQuickAction() throws Exception {
		AppManager am = start();
		View home = am.findViewById(R.id.Home);
		home.performClick();
		assertEquals(Arrays.asList(am.getString(R.string.qa_misc_backup), am.getString(R.string.qa_misc_restore),
				am.getString(R.string.qa_extract_from_cwr_backup), am.getString(R.string.qa_ignore_list),
				am.getString(R.string.m_manage_apps), am.getString(R.string.m_rescan_apps),
				am.getString(R.string.qa_exit_app)), popupLabels());
		choose(am.getString(R.string.qa_misc_backup));
		// Misc backup opens a dialog, which is dismissed so that the next popup is on top.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		while (nextStarted() != null) {}
		home.performClick();
		choose(am.getString(R.string.qa_ignore_list));
		assertEquals(IgnoreList.class.getName(), nextStarted().getComponent().getClassName());
		home.performClick();
		choose(am.getString(R.string.m_manage_apps));
		// Manage apps opens the system settings' ManageApplications screen by class name.
		assertEquals("com.android.settings.ManageApplications", nextStarted().getComponent().getClassName());

		((ViewPager) am.findViewById(R.id.viewpager)).setCurrentItem(2);
		DeviceHost.settle(300);
		home.performClick();
		// On the running tab, the home popup offers Services.
		choose(am.getString(R.string.m_services));
		assertEquals("com.android.settings.RunningServices", nextStarted().getComponent().getClassName());
		home.performClick();
		choose(am.getString(R.string.qa_exit_app));
		// With no task running, Exit finishes without asking.
		assertTrue(am.isFinishing());
	}

	// M16: back/exit while a task runs asks first; X cancels the task; the progress panel hides.
	@Test
	public void exitCancelAndHideProgress() throws Exception {
		AppManager am = start();
		check(0, CLOCK);
		check(0, NOTES);
		press(am, am.getString(R.string.btn_backup));
		// The item is clicked directly, without choose's settle, so the backup is still running
		// for the checks below.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// the task stays RUNNING until the main looper hands its result over
		for (TextView t : popupItems()) if (t.getText().toString().equals(am.getString(R.string.qa_backup_data))) t.performClick();
		assertFalse(popup.isShowing());
		// Registered for deletion because the cancelled backup may already have written them.
		toDelete.add(new File(StaticVariables.BACKUP_FOLDER, "app_data/" + CLOCK + ".tar.gz"));
		toDelete.add(new File(StaticVariables.BACKUP_FOLDER, "app_data/" + NOTES + ".tar.gz"));
		assertEquals(View.VISIBLE, am.findViewById(R.id.Progress_Layout).getVisibility());

		Button hide = (Button) am.findViewById(R.id.btn_hide_pbar);
		// Hide toggles only the bar and the button's label; the panel stays up.
		hide.performClick();
		assertEquals(View.GONE, am.findViewById(R.id.pbar_Horizontal).getVisibility());
		assertEquals(am.getString(R.string.btn_show_progress), hide.getText().toString());
		hide.performClick();
		assertEquals(View.VISIBLE, am.findViewById(R.id.pbar_Horizontal).getVisibility());
		assertEquals(am.getString(R.string.btn_hide_progress), hide.getText().toString());

		am.onBackPressed();
		// Back while the backup runs asks first instead of finishing.
		assertEquals("Exit?", dialogTitle(ShadowDialog.getLatestDialog()));
		assertFalse(am.isFinishing());

		am.findViewById(R.id.Cancel_Operation).performClick();
		DeviceHost.settle(3000);
		// Cancel shows the cancelled message and hides the whole progress panel.
		assertEquals(am.getString(R.string.alert_cancelled_operation), text(am, R.id.A_info));
		assertEquals(View.GONE, am.findViewById(R.id.Progress_Layout).getVisibility());

		// With no backup left running, back finishes at once.
		am.onBackPressed();
		assertTrue(am.isFinishing());
	}

	// M17: a command handed over by batch mode through onNewIntent runs on the batch's apps.
	@Test
	public void batchCommandIntake() throws Exception {
		ActivityInfo info = context.getPackageManager().getActivityInfo(
				new android.content.ComponentName(context, AppManager.class), 0);
		// singleTop means the command reaches the running activity through onNewIntent.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
		AppManager am = start();
		Intent cmd = new Intent(am, AppManager.class).putExtra("cmd", AppManager.CMD_ADD_TO_IGNORE_LIST)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		controller.newIntent(cmd);
		// With no batch list, the command changes nothing.
		assertFalse(AMUtil.getIgnoreList(am).contains(NOTES));

		App notes = null;
		for (App app : AppManager.sApps) if (app.getPackageName().equals(NOTES)) notes = app;
		// sAppsFromBatch holds the apps batch mode hands over; here it holds just NOTES.
		AppManager.sAppsFromBatch = new ArrayList<App>(Arrays.asList(notes));
		controller.newIntent(cmd);
		assertTrue(AMUtil.getIgnoreList(am).contains(NOTES));
		// The batch list is consumed, cleared once the command has run.
		assertNull(AppManager.sAppsFromBatch);
	}
}
