/*
 * Checks the two broadcast receivers against the host device state. A boot broadcast must start
 * BootService, which arms alarms only for schedules stored as enabled. Package added, replaced and
 * removed broadcasts must back up or delete APKs according to the preferences and keep apps.db in
 * step. The alarm inspection reuses SchedulesTest's alarmsById and assertWeekly, so both files
 * read alarms the same way.
 */
package com.valdaza.app.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.valdaza.app.manager.service.BootService;
import com.valdaza.app.manager.service.PackageReceiver;
import com.valdaza.app.manager.util.AMUtil;
import com.valdaza.app.manager.util.DBSchedules;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** BootReceiver (issue 9) and PackageReceiver (jobs.md §12). */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	/**
	 * The Robolectric application, shared by the broadcasts, the preference and database lookups
	 * and the service records.
	 */
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		// DeviceHost.setUp() runs before the application is fetched, so each test starts from the
		// device state it prepares.
		DeviceHost.setUp();
		mApp = RuntimeEnvironment.getApplication();
	}

	@Test
	public void bootCompletedReArmsEnabledSchedulesOnly() throws Exception {
		DBSchedules db = new DBSchedules(mApp);
		db.open(true);
		// Days are Calendar day numbers, so "1,5" is Sunday and Thursday and "4" is Wednesday. The
		// seventh argument is the enabled flag: 1 for these two, 0 for the schedule named off. The
		// returned row id is narrowed to int to match the "_id" extra.
		int sunThu = (int) db.createSchedule("1,5", 2, 0, "cmd_backup_all_user_apps", "", 0, 1, "");
		int off = (int) db.createSchedule("2", 3, 0, "cmd_delete_all_backups", "", 0, 0, "");
		int wed = (int) db.createSchedule("4", 22, 45, "cmd_wipe_cache_for_user_apps", "", 0, 1, "");
		db.close();

		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		DeviceHost.settle(200);
		// Robolectric records a started service; the phone would run it
		Intent started = shadowOf(mApp).getNextStartedService();
		assertEquals(BootService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(BootService.class, started).create().startCommand(0, 1);

		Map<Integer, List<ScheduledAlarm>> byId = SchedulesTest.alarmsById(mApp);
		// The key set is the failure message, so an unexpected schedule id shows up in the report.
		assertEquals(byId.keySet().toString(), 2, byId.size());
		assertFalse(byId.containsKey(off));
		// Sunday and Thursday at 02:00 each get their own weekly alarm, which assertWeekly checks,
		// so a multi-day schedule needs one alarm per day.
		SchedulesTest.assertWeekly(byId.get(sunThu), 2, 0, Calendar.SUNDAY, Calendar.THURSDAY);
		SchedulesTest.assertWeekly(byId.get(wed), 22, 45, Calendar.WEDNESDAY);
		assertEquals("cmd_wipe_cache_for_user_apps", shadowOf(byId.get(wed).get(0).operation).getSavedIntent().getStringExtra("cmd"));
	}

	private void deliver(String action, String pkg) throws Exception {
		// Robolectric routes no "package:" broadcast to a manifest filter by its data scheme; the
		// phone resolves it to PackageReceiver, as the explicit component does here.
		mApp.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)).setClass(mApp, PackageReceiver.class));
		// A fixed 2.5 s wait for the receiver's background work. There is no polling, so a slower
		// run would fail the checks after it.
		DeviceHost.settle(2500);
	}

	/**
	 * Opens the app's apps.db directly with flags 0, which is read-write, and counts rows for the
	 * package through a bound parameter. 0 means no row; more than 1 would mean duplicates.
	 */
	private int rowsInAppsDb(String pkg) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(mApp.getDatabasePath("apps.db").getPath(), null, 0);
		Cursor c = db.rawQuery("SELECT package_name FROM app_info WHERE package_name=?", new String[] { pkg });
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	@Test
	public void packageChangesBackUpDeleteBackupAndKeepAppsDbInStep() throws Exception {
		// the app has scanned its list once
		Robolectric.buildActivity(AppManager.class).setup();
		// Waits for the first scan, which sets scanned_apps; without it the package broadcasts
		// below would have no apps.db rows to keep in step.
		DeviceHost.settle(3000);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		assertTrue(prefs.getBoolean("scanned_apps", false));
		File apk = AMUtil.getBackupFile("APK", "com.example.notes");
		// Removes any earlier backup so the existence checks below reflect only these broadcasts.
		apk.delete();

		// settings off: an update backs nothing up
		deliver(Intent.ACTION_PACKAGE_REPLACED, "com.example.notes");
		assertFalse(apk.exists());
		// With backup-on-install off, the update still flags the app list for reload.
		assertTrue(prefs.getBoolean("reload_apps", false));

		// "backup on install": the new APK lands in the backup folder
		prefs.edit().putBoolean("backup_on_install", true).putBoolean("delete_on_uninstall", true).commit();
		deliver(Intent.ACTION_PACKAGE_ADDED, "com.example.notes");
		assertTrue(apk.getPath(), apk.exists());
		assertArrayEquals(Files.readAllBytes(new File("/data/app/com.example.notes-1.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
		assertEquals(1, rowsInAppsDb("com.example.notes"));

		// the removal that is part of an update keeps both
		mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes"))
				.putExtra(Intent.EXTRA_REPLACING, true).setClass(mApp, PackageReceiver.class));
		DeviceHost.settle(2500);
		assertTrue(apk.exists());
		assertEquals(1, rowsInAppsDb("com.example.notes"));

		// uninstalled: "delete backup on uninstall" removes it, and its row leaves apps.db
		CommandsTest.sh("pm uninstall com.example.notes");
		deliver(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes");
		assertFalse(apk.exists());
		assertEquals(0, rowsInAppsDb("com.example.notes"));

		// the next start of the main screen lists the apps without it
		Robolectric.buildActivity(AppManager.class).setup();
		DeviceHost.settle(3000);
		for (App app : AppManager.sApps) assertNotEquals("com.example.notes", app.getPackageName());
		// The size check guards against the loop above passing on an empty list.
		assertTrue(AppManager.sApps.size() > 1);
	}
}
