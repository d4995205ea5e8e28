/*
 * Checks each app command against real files on the host. setUp installs two throwaway packages
 * with a shell script, builds the main AppManager screen and waits for its lists. tearDown
 * uninstalls those packages and deletes their backups and store rows. A test either sets the
 * static selection (sApp for one app, sAppsFromBatch for several) and calls handleCmd, or checks
 * rows and taps a bottom-bar button and a popup item. waitForTask then blocks on the command's
 * task and runs the main looper. Results are read from disk through sh and from the static tab
 * lists through row and count, so lists and files must agree.
 */
package com.valdaza.app.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valdaza.app.manager.util.AMUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The app commands (jobs.md §2) as the program starts them, checked on the stand-in device.
 * Commands that change a package run on two packages of this test's own (com.example.cmds, a user
 * app, and com.example.cmdsys, a system app), laid out by stubs/device/setup.sh and removed again
 * afterwards, so that the shared sample apps stay as they are for the tests running beside these.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

	/**
	 * NOTES and CLOCK stay installed across tests, so only their backups are removed. CMDS and
	 * CMDSYS are deleted in tearDown.
	 */
	static final String NOTES = "com.example.notes", CLOCK = "com.example.clock", CMDS = "com.example.cmds", CMDSYS = "com.example.cmdsys";
	/**
	 * The store database, read and written with sqlite3 by the link, restore, auto-update and
	 * tearDown steps.
	 */
	static final String VDB = "/data/data/com.android.vending/databases/localappstate.db";

	AppManager am;
	/**
	 * Backup root taken once the screen has started. tearDown and the path checks build on it.
	 */
	String loc;

	@Before
	public void setUp() throws Exception {
		// The script runs before DeviceHost.setUp and the screen start, so the first scan lists
		// CMDS and CMDSYS. Its output is discarded.
		sh("bash stubs/device/setup.sh " + CMDS + " " + CMDSYS + ":system >/dev/null");
		DeviceHost.setUp();
		start();
		loc = AppManager.sBackupLocation;
	}

	/** Opens the main screen; the first start scans the apps, then loads all four tabs. */
	void start() throws Exception {
		am = Robolectric.buildActivity(AppManager.class).setup().get();
		// Polls up to 100 times, 200 ms each, until the tab 3 list exists and CMDS appears on tab
		// 0. The null check on tab 3 is tried first.
		for (int i = 0; i < 100 && (AppManager.getListItems(3) == null || row(0, CMDS) == null); i++) {
			DeviceHost.settle(200);
		}
		DeviceHost.settle(500);
	}

	@After
	public void tearDown() throws Exception {
		// The glob removes every CMDS backup file in every backup subfolder, and the LIKE pattern
		// also catches CMDSYS's store rows. The steps are joined with ;, so one failing step does
		// not stop the rest.
		sh("pm uninstall " + CMDS + "; pm uninstall " + CMDSYS + "; rm -f /system/app/" + CMDSYS + ".apk " + loc + "/*/" + CMDS + ".*;"
				+ " sqlite3 " + VDB + " \"DELETE FROM appstate WHERE package_name LIKE 'com.example.cmds%'\"");
	}

	// ---- helpers ----

	static String sh(String cmd) throws Exception {
		// Runs through bash -c so that pipes, globs and ; work. stderr is merged into stdout, and
		// the output is read to its end before waitFor, so a full pipe cannot stall the process.
		Process p = new ProcessBuilder("bash", "-c", cmd).redirectErrorStream(true).start();
		// The output is trimmed so that single values, such as a uid or an exit code, compare
		// equal to plain strings.
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return out;
	}

	static App row(int tab, String pkg) {
		// Returns the first match or null. count is used where duplicates matter.
		for (App app : AppManager.getListItems(tab)) {
			if (app.getPackageName().equals(pkg)) return app;
		}
		return null;
	}

	/** The rows of a package in a tab. */
	static int count(int tab, String pkg) {
		// Counts every match, including duplicates that row would hide. Tests use it to assert
		// that a package shows exactly once.
		int n = 0;
		for (App app : AppManager.getListItems(tab)) if (app.getPackageName().equals(pkg)) n++;
		return n;
	}

	/** Runs a command on one app as the long-press dialog does, and waits for its task to end. */
	void run(String cmd, App app) throws Exception {
		// The single-app path reads its target from the static AppManager.sApp, so sApp must be
		// set before handleCmd. false selects that path rather than the batch list.
		AppManager.sApp = app;
		am.handleCmd(false, cmd);
		waitForTask();
	}

	/**
	 * Waits for the task's work with the main thread busy, as a phone's may be, so that the
	 * task's messages queue up; then the main thread handles them.
	 */
	void waitForTask() throws Exception {
		// The task is read from the private field mCmdTask. get blocks up to 60 seconds, so a hung
		// command fails with a timeout instead of hanging the test. null means no task was
		// started, for example when a gate refused the command.
		AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(am, "mCmdTask");
		if (task != null) task.get(60, TimeUnit.SECONDS);
		DeviceHost.settle(300);
	}

	String alert() {
		// The info line where the main screen writes refusals such as the root, SD card and busy
		// messages.
		return ((TextView) am.findViewById(R.id.A_info)).getText().toString();
	}

	Button button(int label) {
		// Bottom-bar buttons are matched by label, because the button set differs per tab. Every
		// child is cast to Button.
		ViewGroup bar = am.findViewById(R.id.tabButtons);
		for (int i = 0; i < bar.getChildCount(); i++) {
			Button b = (Button) bar.getChildAt(i);
			if (b.getText().toString().equals(am.getString(label))) return b;
		}
		throw new AssertionError("no button " + am.getString(label));
	}

	/** On the given tab, checks the rows of pkgs and taps the bottom-bar button with that label. */
	void bottomBar(int tab, int label, String... pkgs) throws Exception {
		((android.support.v4.view.ViewPager) am.findViewById(R.id.viewpager)).setCurrentItem(tab);
		DeviceHost.settle(300);
		for (String pkg : pkgs) {
			// a tab still loading, or a list update still on its way
			for (int i = 0; i < 50 && row(tab, pkg) == null; i++) DeviceHost.settle(200);
			// Sets the check flag on the list's own App object, which the button then acts on.
			row(tab, pkg).setIsChecked(true);
		}
		button(label).performClick();
	}

	/** Taps the item at pos of the quick action popup that is showing. */
	static void choose(int pos) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The popup's first child holds the items in order, so pos counts from 0 there.
		ViewGroup track = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
		track.getChildAt(pos).performClick();
	}

	/** On the Backups tab, taps the row of pkg and the item with that label in its popup. */
	void backupsRowPopup(String pkg, int label) throws Exception {
		((android.support.v4.view.ViewPager) am.findViewById(R.id.viewpager)).setCurrentItem(3);
		DeviceHost.settle(300);
		// The click goes through the Backups fragment's ListView at the row's index in the tab 3
		// list, which opens that row's popup.
		android.widget.ListView lv = ((BackupData) AppManager.getFragmentData(3)).getListView();
		lv.performItemClick(lv, AppManager.getListItems(3).indexOf(row(3, pkg)), 0);
		ViewGroup track = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
		for (int i = 0; i < track.getChildCount(); i++) {
			// Items are matched by label, so the test does not depend on their order.
			if (((TextView) track.getChildAt(i)).getText().toString().equals(am.getString(label))) {
				track.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no popup item " + am.getString(label));
	}

	static byte[] bytes(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	static String pmRecord(String pkg) throws Exception {
		// Prints the pm-packages.list line whose first field is pkg, or an empty string. Callers
		// split it on spaces and take field 1 as the uid.
		return sh("awk '$1 == \"" + pkg + "\"' /data/system/pm-packages.list");
	}

	// ---- jobs ----

	/** Backup from the bottom bar (mode chooser) and from the dialog, each mode's parts. */
	@Test
	public void backupWritesTheChosenParts() throws Exception {
		// Removes every earlier backup of all four packages, so the existence and type checks see
		// only this test's output.
		sh("rm -f " + loc + "/*/" + NOTES + ".* " + loc + "/*/" + CLOCK + ".* " + loc + "/*/" + CMDS + ".* " + loc + "/*/" + CMDSYS + ".*");
		// Clock already has a market link backup, so its backup type will be 4
		sh("echo package_name=" + CLOCK + " > " + loc + "/backup_info/" + CLOCK + ".txt");
		// Bottom bar: check three rows, Backup, "app + data + link"
		bottomBar(0, R.string.btn_backup, NOTES, CLOCK, CMDS);
		// Item 3 of the mode chooser. The link file read below shows that it includes the market
		// link.
		choose(3);
		waitForTask();
		assertArrayEquals(bytes("/data/app/" + NOTES + "-1.apk"), bytes(loc + "/user_apps/" + NOTES + ".apk"));
		// tar tzf lists the archive without unpacking it. Member paths are stored without a
		// leading slash.
		String tar = sh("tar tzf " + loc + "/app_data/" + NOTES + ".tar.gz");
		assertTrue(tar, tar.contains("data/data/" + NOTES + "/shared_prefs/" + NOTES + "_preferences.xml"));
		assertFalse("cache is left out by default: " + tar, tar.contains("thumbnail.cache"));
		String link = new String(bytes(loc + "/backup_info/" + NOTES + ".txt"));
		assertTrue(link, link.contains("package_name=" + NOTES) && link.contains("account=owner@example.com"));
		// the lists show each new backup once, with its own type: tab 3 gains the rows, tab 0
		// the backup types
		for (String pkg : new String[] { NOTES, CLOCK, CMDS }) {
			assertEquals(pkg, 1, count(3, pkg));
			// Each backup row must carry the installed row's version code, and both rows must
			// carry the type AMUtil computes from the files.
			assertEquals(pkg, row(0, pkg).getVersionCode(), row(3, pkg).getVersionCode());
			assertEquals(pkg, AMUtil.getBackupType(pkg), row(3, pkg).getBackupType());
			assertEquals(pkg, AMUtil.getBackupType(pkg), row(0, pkg).getBackupType());
		}
		assertEquals(4, row(0, CLOCK).getBackupType());

		// data only, then the app only of a system app
		sh("rm -f " + loc + "/*/" + NOTES + ".*");
		// sBackupMode is static, so it carries over to later commands until it is set again.
		AppManager.sBackupMode = AppManager.BACKUP_DATA;
		run(AppManager.CMD_BACKUP, row(0, NOTES));
		assertTrue(new File(loc + "/app_data/" + NOTES + ".tar.gz").exists());
		assertFalse(new File(loc + "/user_apps/" + NOTES + ".apk").exists());
		AppManager.sBackupMode = AppManager.BACKUP_APP;
		// CMDSYS is taken from tab 1. Its APK must land under system_apps with no data archive.
		run(AppManager.CMD_BACKUP, row(1, CMDSYS));
		assertArrayEquals(bytes("/system/app/" + CMDSYS + ".apk"), bytes(loc + "/system_apps/" + CMDSYS + ".apk"));
		assertFalse(new File(loc + "/app_data/" + CMDSYS + ".tar.gz").exists());
	}

	/** Restore from the Backups tab: the app (of two apps at once), its data, and app + data + link. */
	@Test
	public void restoreBringsBackAppDataAndLink() throws Exception {
		// Backs up CMDS and NOTES with both parts, then uninstalls CMDS, so restoring the app must
		// reinstall it from the backup.
		AppManager.sBackupMode = AppManager.BACKUP_APP_DATA;
		run(AppManager.CMD_BACKUP, row(0, CMDS));
		run(AppManager.CMD_BACKUP, row(0, NOTES));
		sh("pm uninstall " + CMDS);
		// Backups tab: check the rows, Restore, then app (2) / data (1) / app + data + link (4)
		bottomBar(3, R.string.btn_restore, CMDS, NOTES);
		choose(2);
		waitForTask();
		assertTrue(new File("/data/app/" + CMDS + "-1.apk").exists());
		// Mode 2 restores only the APK, so the reinstalled app has no shared_prefs.
		assertFalse(new File("/data/data/" + CMDS + "/shared_prefs").exists());
		// each app's row, once, with its own name and version
		for (int tab : new int[] { 0, 1, 3 }) {
			assertEquals(1, count(tab, CMDS));
			assertEquals(1, count(tab, NOTES));
			assertEquals("Cmds", row(tab, CMDS).getAppName());
			assertEquals("Notes", row(tab, NOTES).getAppName());
			assertEquals(3, row(tab, NOTES).getVersionCode());
		}

		bottomBar(3, R.string.btn_restore, CMDS);
		choose(1);
		waitForTask();
		File prefs = new File("/data/data/" + CMDS + "/shared_prefs/" + CMDS + "_preferences.xml");
		assertTrue(prefs.exists());
		// The restored prefs file must belong to the uid that pm recorded for the package.
		assertEquals(pmRecord(CMDS).split(" ")[1], sh("stat -c %u " + prefs));

		// app + data + link of an uninstalled app in one step: its data goes to pm's new uid
		sh("pm uninstall " + CMDS);
		bottomBar(3, R.string.btn_restore, CMDS);
		choose(4);
		waitForTask();
		String uid = pmRecord(CMDS).split(" ")[1];
		assertEquals(uid, sh("stat -c %u " + prefs));
		// The package manager must report that same uid, so files, the pm list and the framework
		// all agree.
		assertEquals(uid, String.valueOf(am.getPackageManager().getApplicationInfo(CMDS, 0).uid));
		// The link part writes the account back into the store database for CMDS.
		assertEquals("owner@example.com", sh("sqlite3 " + VDB + " \"SELECT account FROM appstate WHERE package_name='" + CMDS + "'\""));
		assertNotNull(row(0, CMDS));
	}

	/** A store update (pm install -r) replaces the APK at its path; restoring the older backup's app brings its version back. */
	@Test
	public void restoreOverAnUpdateBringsBackTheBackupsVersion() throws Exception {
		AppManager.sBackupMode = AppManager.BACKUP_APP;
		run(AppManager.CMD_BACKUP, row(0, CMDS));
		// the update: the same app at 9.5, its label string where the installed APK has its icon
		String d = sh("mktemp -d");
		sh("mkdir -p " + d + "/res/values && echo '<resources><string name=\"app_name\">Cmds</string></resources>' > " + d + "/res/values/strings.xml");
		Files.writeString(new File(d, "AndroidManifest.xml").toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
				+ CMDS + "\" android:versionCode=\"95\" android:versionName=\"9.5\"><application android:label=\"@string/app_name\" /></manifest>");
		sh("aapt package -M " + d + "/AndroidManifest.xml -S " + d + "/res -I /usr/share/android-framework-res/framework-res.apk -F " + d + "/update.apk"
				+ " && pm install -r -i com.android.vending " + d + "/update.apk");
		// Precondition: the update is installed before the restore.
		assertEquals("9.5", am.getPackageManager().getPackageInfo(CMDS, 0).versionName);
		bottomBar(3, R.string.btn_restore, CMDS);
		choose(2);
		waitForTask();
		// Mode 2 reinstalls the backup's APK, so the version goes back to 1.0 and the tab 0 row
		// follows it.
		assertEquals("1.0", am.getPackageManager().getPackageInfo(CMDS, 0).versionName);
		assertEquals("1.0", row(0, CMDS).getVersionName());
		// the update as the backup: a Rescan and its restore label it from its own APK
		sh("cp " + d + "/update.apk " + loc + "/user_apps/" + CMDS + ".apk; rm -rf " + d);
		// Home opens a popup whose item 5 rescans. start then waits for the lists again.
		am.findViewById(R.id.Home).performClick();
		choose(5);
		start();
		// After the update is copied over the backup, the Backups row takes its name and version
		// from that APK.
		assertEquals("Cmds 9.5", row(3, CMDS).getAppName() + " " + row(3, CMDS).getVersionName());
		bottomBar(3, R.string.btn_restore, CMDS);
		choose(2);
		waitForTask();
		assertEquals("Cmds 9.5", row(0, CMDS).getAppName() + " " + row(0, CMDS).getVersionName());
	}

	/** Uninstall (root) from the bottom bar: a user app and a system app. */
	@Test
	public void uninstallRemovesUserAndSystemApps() throws Exception {
		bottomBar(1, R.string.btn_uninstall, CMDS, CMDSYS);
		// Both rows are checked, so one task uninstalls the user app and the system app together.
		choose(0);
		waitForTask();
		assertFalse(new File("/data/app/" + CMDS + "-1.apk").exists());
		assertFalse(new File("/data/data/" + CMDS).exists());
		assertFalse(new File("/system/app/" + CMDSYS + ".apk").exists());
		// Concatenating both records shows that pm lists neither package.
		assertEquals("", pmRecord(CMDS) + pmRecord(CMDSYS));
		assertNull(row(0, CMDS));
		assertNull(row(1, CMDS));
		assertNull(row(1, CMDSYS));
	}

	@Test
	public void freezeAndUnfreeze() throws Exception {
		// Freeze and unfreeze open no popup, so the task starts on the button tap.
		bottomBar(0, R.string.btn_freeze, CMDS);
		waitForTask();
		// pm-disabled.list holds the frozen packages, and the row's enabled flag must follow it.
		assertTrue(sh("cat /data/system/pm-disabled.list").contains(CMDS));
		assertFalse(row(0, CMDS).isEnabled());
		bottomBar(0, R.string.btn_unfreeze, CMDS);
		waitForTask();
		assertFalse(sh("cat /data/system/pm-disabled.list").contains(CMDS));
		assertTrue(row(0, CMDS).isEnabled());
	}

	/** Move to SD and back keep the installer setting (the Play Store), not the app itself. */
	@Test
	public void moveToSdAndBack() throws Exception {
		String asec = "/mnt/asec/" + CMDS + "-1/pkg.apk";
		bottomBar(0, R.string.btn_move_to_sd, CMDS);
		waitForTask();
		assertTrue(new File(asec).exists());
		assertFalse(new File("/data/app/" + CMDS + "-1.apk").exists());
		// The pm record must end with the asec path followed by the installer package.
		assertTrue(pmRecord(CMDS), pmRecord(CMDS).endsWith(asec + " com.android.vending"));
		// Rescan (home menu) lists it on the SD card
		am.findViewById(R.id.Home).performClick();
		choose(5);
		start();
		assertTrue(row(0, CMDS).isOnSD());
		assertEquals(asec, row(0, CMDS).getSourceDir());
		bottomBar(0, R.string.btn_move_to_phone, CMDS);
		waitForTask();
		assertTrue(new File("/data/app/" + CMDS + "-1.apk").exists());
		assertFalse(new File(asec).exists());
		// Back on the phone, only the installer field at the end of the record is checked.
		assertTrue(pmRecord(CMDS), pmRecord(CMDS).endsWith(" com.android.vending"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void wipeDataKeepsOnlyLib() throws Exception {
		// host part: the phone measures the app anew after the wipe (only lib is left); Robolectric does not
		long lib = Long.parseLong(sh("find /data/data/" + CMDS + "/lib -type f -printf '%s\\n' | awk '{s+=$1} END {print s+0}'"));
		// The size before the wipe, kept to show below that the new size dropped.
		long before = row(0, CMDS).getDataSize();
		((java.util.Map<String, android.content.pm.PackageStats>) ReflectionHelpers.getStaticField(
				org.robolectric.shadows.ShadowPackageManager.class, "packageStatsMap")).get(CMDS).dataSize = lib;
		bottomBar(0, R.string.btn_wipe_data, CMDS);
		waitForTask();
		// Only the lib directory may remain in the app's data folder.
		assertEquals("[lib]", Arrays.toString(new File("/data/data/" + CMDS).list()));
		// the size update after the wipe reaches each tab's own row
		assertTrue(before + " > " + lib, before > lib);
		assertEquals(lib, row(1, CMDS).getDataSize());
		assertEquals(lib, row(0, CMDS).getDataSize());
	}

	@Test
	public void wipeCacheEmptiesOnlyTheCache() throws Exception {
		bottomBar(0, R.string.btn_wipe_cache, CMDS);
		waitForTask();
		// The cache folder must be empty while files outside it stay.
		assertEquals(0, new File("/data/data/" + CMDS + "/cache").list().length);
		assertTrue(new File("/data/data/" + CMDS + "/files/state.txt").exists());
	}

	@Test
	public void fixPermissionsGivesTheFilesBackToTheApp() throws Exception {
		String file = "/data/data/" + CMDS + "/files/state.txt";
		// The file is given to root with mode 600 first, so the command has to change both owner
		// and mode.
		sh("chown 0:0 " + file + "; chmod 600 " + file);
		bottomBar(0, R.string.btn_fix_perms, CMDS);
		waitForTask();
		// The expected owner is the pm uid and the expected mode is 660.
		assertEquals(pmRecord(CMDS).split(" ")[1] + " 660", sh("stat -c '%u %a' " + file));
	}

	/** Zipalign realigns an unaligned APK and leaves an aligned one as it is. */
	@Test
	public void zipalignAlignsOnlyWhatNeedsIt() throws Exception {
		String apk = "/data/app/" + CMDS + "-1.apk", sys = "/system/app/" + CMDSYS + ".apk";
		// unalign makes the CMDS APK fail the 4-byte check, so the command has work to do. The
		// system APK is already aligned and must come out byte-identical.
		unalign(apk);
		// echo $? prints zipalign's exit status, and non-zero means the APK is not aligned.
		assertNotEquals("0", sh("zipalign -c 4 " + apk + " >/dev/null; echo $?"));
		byte[] aligned = bytes(sys);
		bottomBar(1, R.string.btn_zipalign, CMDS, CMDSYS);
		waitForTask();
		assertEquals("0", sh("zipalign -c 4 " + apk + " >/dev/null; echo $?"));
		// aapt must still read the package name from the realigned APK.
		assertTrue(sh("aapt dump badging " + apk).contains("package: name='" + CMDS + "'"));
		assertArrayEquals(aligned, bytes(sys));
		// notification returns none when no notification with that id was posted, which fails this
		// check.
		assertTrue(notification(5663).contains(": 2"));
	}

	/** Link to market adds the app to the Play Store's database, break link saves and removes it. */
	@Test
	public void linkAndBreakMarketLink() throws Exception {
		// The query prints account|title for CMDS, or nothing when no row exists.
		String query = "sqlite3 " + VDB + " \"SELECT account, title FROM appstate WHERE package_name='" + CMDS + "'\"";
		bottomBar(0, R.string.btn_link_to_market, CMDS);
		waitForTask();
		assertEquals("owner@example.com|" + row(0, CMDS).getAppName(), sh(query));
		// The link file is removed so that breaking the link must write it anew.
		new File(loc + "/backup_info/" + CMDS + ".txt").delete();
		bottomBar(0, R.string.btn_break_market_link, CMDS);
		waitForTask();
		assertEquals("", sh(query));
		assertTrue(new String(bytes(loc + "/backup_info/" + CMDS + ".txt")).contains("package_name=" + CMDS));
		assertTrue(notification(5666), notification(5666).endsWith(": 1"));
	}

	/** Auto-update off, as batch mode hands it over. */
	@Test
	public void setAutoUpdateChangesTheStoreFlag() throws Exception {
		// Seeds the store row with auto_update 1 so that the change is visible.
		sh("sqlite3 " + VDB + " \"INSERT OR REPLACE INTO appstate(package_name, auto_update) VALUES('" + CMDS + "', 1)\"");
		AppManager.sAutoUpdates = new java.util.ArrayList<java.util.HashMap<String, Object>>();
		// Only CMDS's entry is handed over, marked new_state false, in the static list the command
		// reads.
		for (java.util.HashMap<String, Object> hm : com.valdaza.app.manager.util.MarketHelper.getVendingAutoUpdates()) {
			if (CMDS.equals(hm.get("packageName"))) {
				hm.put("new_state", false);
				AppManager.sAutoUpdates.add(hm);
			}
		}
		AppManager.sAppsFromBatch = new java.util.ArrayList<App>(Arrays.asList(row(0, CMDS)));
		// true selects the batch path, which reads sAppsFromBatch.
		am.handleCmd(true, AppManager.CMD_SET_AUTO_UPDATE);
		waitForTask();
		// new_state false must be stored as 2.
		assertEquals("2", sh("sqlite3 " + VDB + " \"SELECT auto_update FROM appstate WHERE package_name='" + CMDS + "'\""));
	}

	/** Convert a user app to a system app, and a system app to a user app (long-press dialog). */
	@Test
	public void convertToSystemAppAndBack() throws Exception {
		// CMDS is picked from tab 1. Its data folder must survive the move into /system/app.
		run(AppManager.CMD_CONVERT_TO_SYSTEM_APP, row(1, CMDS));
		assertTrue(new File("/system/app/" + CMDS + ".apk").exists());
		assertFalse(new File("/data/app/" + CMDS + "-1.apk").exists());
		assertTrue(new File("/data/data/" + CMDS + "/files/state.txt").exists());
		assertTrue(row(1, CMDS).isSystemApp());

		run(AppManager.CMD_CONVERT_TO_USER_APP, row(1, CMDSYS));
		assertTrue(new File("/data/app/" + CMDSYS + "-1.apk").exists());
		assertFalse(new File("/system/app/" + CMDSYS + ".apk").exists());
		// The path is matched with a space on each side, so a longer path sharing this text cannot
		// match.
		assertTrue(pmRecord(CMDSYS), pmRecord(CMDSYS).contains(" /data/app/" + CMDSYS + "-1.apk "));
		assertFalse(row(1, CMDSYS).isSystemApp());
	}

	/** Force close from the Running tab kills the app's process and drops its row; ignore-listed apps are skipped. */
	@Test
	public void forceCloseKillsTheProcess() throws Exception {
		// exec -a runs sleep under NOTES's name, which gives the kill a process matching that
		// package.
		Process p = new ProcessBuilder("bash", "-c", "exec -a " + NOTES + " sleep 300").start();
		try {
			// Gives the process time to start before the Running tab is read.
			Thread.sleep(300);
			// CLOCK goes on the ignore list first, so the force close must skip it.
			bottomBar(2, R.string.btn_add_to_ignore_list, CLOCK);
			bottomBar(2, R.string.btn_force_close, NOTES, CLOCK);
			waitForTask();
			// waitFor returning true within 5 seconds proves the process died. finally destroys it
			// either way.
			assertTrue(p.waitFor(5, java.util.concurrent.TimeUnit.SECONDS));
			assertNull(row(2, NOTES));
			// the ignore-listed app is skipped (a kill without a process would still drop its row)
			assertNotNull(row(2, CLOCK));
		} finally {
			p.destroyForcibly();
		}
	}

	/** End task from the Running tab ends the checked apps, except those on the ignore list. */
	@Test
	public void endTaskSkipsIgnoredApps() throws Exception {
		bottomBar(2, R.string.btn_add_to_ignore_list, CLOCK);
		assertTrue(com.valdaza.app.manager.util.AMUtil.getIgnoreList(am).contains(CLOCK));
		bottomBar(2, R.string.btn_end_task, NOTES, CLOCK);
		DeviceHost.settle(300);
		android.app.ActivityManager sam = (android.app.ActivityManager) am.getSystemService(android.content.Context.ACTIVITY_SERVICE);
		// The ActivityManager shadow reports the last package passed to killBackgroundProcesses.
		// NOTES there means CLOCK was not the last one ended.
		assertEquals(NOTES, shadowOf(sam).getBackgroundPackage());
		assertNull(row(2, NOTES));
		assertNotNull(row(2, CLOCK));
	}

	/** Launch, Manage and Market from the long-press dialog start the app's own screens. */
	@Test
	public void launchManageAndMarketStartTheirScreens() throws Exception {
		org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// The DialogsTest helpers long-press the row and tap the dialog item with that label. Each
		// started intent is read from the application shadow.
		DialogsTest.tap(DialogsTest.longPress(NOTES), R.id.ListItems, am.getString(R.string.btn_launch));
		android.content.Intent launch = app.getNextStartedActivity();
		// flattenToShortString writes the class as .MainActivity because it lies inside the
		// package.
		assertEquals(NOTES + "/.MainActivity", launch.getComponent().flattenToShortString());
		DialogsTest.tap(DialogsTest.longPress(NOTES), R.id.ListItems, am.getString(R.string.btn_manage));
		android.content.Intent manage = app.getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, manage.getAction());
		assertEquals("package:" + NOTES, manage.getDataString());
		DialogsTest.tap(DialogsTest.longPress(NOTES), R.id.ListItems, am.getString(R.string.btn_market));
		android.content.Intent market = app.getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + NOTES, market.getDataString());
	}

	/** Delete backup from the Backups tab removes the three files and the row. */
	@Test
	public void deleteBackupRemovesItsFiles() throws Exception {
		AppManager.sBackupMode = AppManager.BACKUP_APP_DATA_LINK;
		// All three parts are backed up, so the delete has an APK, an archive and a link file to
		// remove.
		run(AppManager.CMD_BACKUP, row(0, NOTES));
		assertEquals(4, row(0, NOTES).getBackupType());
		// the row's popup on the Backups tab: its item labelled Delete deletes the backup
		backupsRowPopup(NOTES, R.string.btn_delete);
		waitForTask();
		for (String f : new String[] { "/user_apps/" + NOTES + ".apk", "/app_data/" + NOTES + ".tar.gz", "/backup_info/" + NOTES + ".txt" }) {
			assertFalse(f, new File(loc + f).exists());
		}
		assertNull(row(3, NOTES));
		// With nothing left, the user row's backup type returns to 0.
		assertEquals(0, row(0, NOTES).getBackupType());
	}

	/** Dropbox on the Backups tab: without a link the connect dialog, with one the chosen parts go up. */
	@Test
	public void dropboxUploadsTheChosenParts() throws Exception {
		// The remote root comes from a system property, and rm -rf clears any earlier upload.
		String remote = System.getProperty("dropbox.stub.dir") + "/UltimateBackup";
		sh("rm -rf " + remote);
		AppManager.sBackupMode = AppManager.BACKUP_APP_DATA_LINK;
		// Both apps are first backed up through the batch path, so the upload has local files to
		// compare against.
		AppManager.sAppsFromBatch = new java.util.ArrayList<App>(Arrays.asList(row(0, NOTES), row(0, CLOCK)));
		am.handleCmd(true, AppManager.CMD_BACKUP);
		waitForTask();

		bottomBar(3, R.string.btn_dropbox, NOTES, CLOCK);
		// With no keys stored, the tap shows dialog 33 instead of uploading.
		assertTrue(shadowOf(am).getDialogById(33).isShowing());
		shadowOf(am).getDialogById(33).dismiss();
		// Once keys are stored, the next tap goes to the mode popup.
		am.mDropBoxHelper.storeKeys("key", "secret");
		button(R.string.btn_dropbox).performClick();
		choose(2); // app + data
		waitForTask();
		for (String pkg : new String[] { NOTES, CLOCK }) {
			assertArrayEquals(bytes(loc + "/user_apps/" + pkg + ".apk"), bytes(remote + "/user_apps/" + pkg + ".apk"));
			assertArrayEquals(bytes(loc + "/app_data/" + pkg + ".tar.gz"), bytes(remote + "/app_data/" + pkg + ".tar.gz"));
		}
		// Item 2 sends only the APK and the data, so no backup_info folder appears remotely.
		assertFalse(new File(remote + "/backup_info").exists());
	}

	/** The gates: root needed, an SD card needed, one task at a time; backup without root copies the APK only. */
	@Test
	public void commandsCheckRootSdCardAndOneTaskAtATime() throws Exception {
		sh("rm -f " + loc + "/*/" + NOTES + ".*");
		// sIsRootUser is static, so finally restores it. Otherwise later tests would run without
		// root.
		AppManager.sIsRootUser = false;
		try {
			run(AppManager.CMD_WIPE_DATA, row(0, CMDS));
			assertEquals(am.getString(R.string.alert_need_root_access), alert());
			assertTrue(new File("/data/data/" + CMDS + "/files/state.txt").exists());
			AppManager.sBackupMode = AppManager.BACKUP_APP_DATA_LINK;
			// Without root, the backup still copies the APK but skips the data.
			run(AppManager.CMD_BACKUP, row(0, NOTES));
			assertTrue(new File(loc + "/user_apps/" + NOTES + ".apk").exists());
			assertFalse(new File(loc + "/app_data/" + NOTES + ".tar.gz").exists());
		} finally {
			AppManager.sIsRootUser = true;
		}
		sh("rm -f " + loc + "/*/" + NOTES + ".*");
		// Unmounted storage must stop the backup with the no-SD alert. Storage is mounted again
		// before the assertions, so a failure cannot leave it unmounted.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
		run(AppManager.CMD_BACKUP, row(0, NOTES));
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		assertEquals(am.getString(R.string.alert_nosd), alert());
		assertFalse(new File(loc + "/user_apps/" + NOTES + ".apk").exists());

		// The backup's task is left running, so the wipe-cache call meets it and is refused with
		// the busy alert.
		AppManager.sApp = row(0, NOTES);
		am.handleCmd(false, AppManager.CMD_BACKUP);
		AppManager.sApp = row(0, CMDS);
		am.handleCmd(false, AppManager.CMD_WIPE_CACHE);
		assertEquals(am.getString(R.string.alert_process_running), alert());
		waitForTask();
		// The cache file survives, which shows that the second command never ran.
		assertTrue(new File("/data/data/" + CMDS + "/cache/thumbnail.cache").exists());
	}

	String notification(int id) {
		android.app.NotificationManager nm = (android.app.NotificationManager) am.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		android.app.Notification n = shadowOf(nm).getNotification(id);
		// Returns none when nothing was posted under that id, otherwise the notification's
		// EXTRA_TEXT.
		return n == null ? "none" : String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
	}

	/** Rewrites the APK with a one-byte stored entry first, so that the stored entries lose their alignment. */
	static void unalign(String apk) throws Exception {
		File tmp = File.createTempFile("unaligned", ".apk");
		java.util.zip.ZipFile in = new java.util.zip.ZipFile(apk);
		java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(tmp));
		// A STORED entry needs its size and CRC set before putNextEntry.
		java.util.zip.ZipEntry pad = new java.util.zip.ZipEntry("a");
		pad.setMethod(java.util.zip.ZipEntry.STORED);
		pad.setSize(1);
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update('a');
		pad.setCrc(crc.getValue());
		out.putNextEntry(pad);
		// The one-byte entry shifts all later data by one byte, moving stored entries off their
		// 4-byte boundaries.
		out.write('a');
		for (java.util.Enumeration<? extends java.util.zip.ZipEntry> e = in.entries(); e.hasMoreElements();) {
			java.util.zip.ZipEntry entry = e.nextElement();
			java.util.zip.ZipEntry copy = new java.util.zip.ZipEntry(entry);
			// Clearing the compressed size lets ZipOutputStream compute it while writing, so a
			// copied value cannot mismatch.
			if (copy.getMethod() == java.util.zip.ZipEntry.DEFLATED) copy.setCompressedSize(-1);
			out.putNextEntry(copy);
			out.write(in.getInputStream(entry).readAllBytes());
		}
		in.close();
		out.close();
		// The rewritten file replaces the APK at its own path.
		sh("cp -f " + tmp + " " + apk + "; rm -f " + tmp);
	}
}
