/*
 * Opens ScheduleActivity from the main menu and checks that adding, editing, deleting and enabling
 * schedules keeps three things in step: schedules.db, read directly through table(); the alarms
 * recorded by Robolectric's AlarmManager shadow; and the on-screen rows and next-run label. Firing
 * a schedule's pending intent by hand must run its job and post a notification. alarmsById and
 * assertWeekly are package-visible so ReceiversTest can check boot-time alarms in the same way.
 * Because every test builds its screen from a fresh DeviceHost setup, each one sees only the two
 * default schedules at the start.
 */
package com.valdaza.app.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valdaza.app.manager.util.AMUtil;
import com.valdaza.app.manager.util.ScheduleHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Schedules (jobs.md §11): ScheduleActivity and ScheduleReceiver. */
@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {

	/**
	 * The schedule screen built in setUp; each test reads its list, dialogs and database through
	 * it.
	 */
	private ScheduleActivity mActivity;

	@Before
	public void setUp() throws Exception {
		DeviceHost.setUp();
		AppManager am = Robolectric.buildActivity(AppManager.class).setup().get();
		// The main screen loads for 3 s before its menu is used.
		DeviceHost.settle(3000);
		// menu "Schedules" (root and PRO)
		am.onOptionsItemSelected(new RoboMenuItem(4));
		// The menu only records the started intent, so the activity is built from that same intent
		// to keep any extras it carries.
		Intent i = shadowOf(am).getNextStartedActivity();
		assertEquals(ScheduleActivity.class.getName(), i.getComponent().getClassName());
		mActivity = Robolectric.buildActivity(ScheduleActivity.class, i).setup().get();
		DeviceHost.settle(300);
	}

	private ListView list() {
		return (ListView) mActivity.findViewById(R.id.LISTVIEW);
	}

	private View row(int pos) {
		// Builds a new row view from the adapter on each call with no view to reuse, so every call
		// reflects the adapter's current data.
		return list().getAdapter().getView(pos, null, list());
	}

	/** The schedules table: one "id days hh:mm cmd enabled last_run" line a row. */
	private String[] table() {
		// Opens the screen's schedules.db read-write (flags 0) and orders rows by _id so positions
		// match insertion order.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(mActivity.getDatabasePath("schedules.db").getPath(), null, 0);
		Cursor c = db.rawQuery("SELECT _id, days_of_week, hour_of_day, min_of_hour, cmd, enabled, last_run FROM schedules ORDER BY _id", null);
		String[] rows = new String[c.getCount()];
		// Hour and minute are printed unpadded, so 02:00 reads "2:0". last_run is shown only as
		// ran or never. For example, the first default row reads "1 1,5 2:0
		// cmd_backup_all_user_apps 0 never".
		for (int i = 0; c.moveToNext(); i++)
			rows[i] = c.getInt(0) + " " + c.getString(1) + " " + c.getInt(2) + ":" + c.getInt(3) + " " + c.getString(4)
					+ " " + c.getInt(5) + " " + (c.getLong(6) > 0 ? "ran" : "never");
		c.close();
		db.close();
		return rows;
	}

	private List<ScheduledAlarm> alarms() {
		// Every alarm still set on the shadow. Cancelled alarms no longer appear, which the
		// emptiness checks rely on.
		return shadowOf((AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** Schedule id -> its alarms. */
	static Map<Integer, List<ScheduledAlarm>> alarmsById(Context context) {
		Map<Integer, List<ScheduledAlarm>> byId = new HashMap<Integer, List<ScheduledAlarm>>();
		for (ScheduledAlarm a : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			// Every recorded alarm must be a schedule alarm, so a stray alarm fails here instead
			// of being grouped.
			assertEquals("com.valdaza.app.manager.ScheduleReceiver.ALARM", i.getAction());
			// Alarms are grouped by the "_id" extra. A missing extra groups under -1, which no
			// schedule id matches.
			byId.computeIfAbsent(i.getIntExtra("_id", -1), k -> new ArrayList<ScheduledAlarm>()).add(a);
		}
		return byId;
	}

	/** One weekly wake-up alarm on each of these days at hh:mm, within the coming week. */
	static void assertWeekly(List<ScheduledAlarm> alarms, int hour, int min, Integer... days) {
		List<Integer> armed = new ArrayList<Integer>();
		long now = System.currentTimeMillis();
		for (ScheduledAlarm a : alarms) {
			// Each alarm must be a wake-up alarm repeating every 7 days (INTERVAL_DAY * 7).
			assertEquals(AlarmManager.RTC_WAKEUP, a.type);
			assertEquals(AlarmManager.INTERVAL_DAY * 7, a.interval);
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(a.triggerAtTime);
			// The trigger time is read in the default time zone, the same one Calendar uses in the
			// expectations.
			armed.add(c.get(Calendar.DAY_OF_WEEK));
			assertEquals(hour, c.get(Calendar.HOUR_OF_DAY));
			assertEquals(min, c.get(Calendar.MINUTE));
			// Triggers may lie from one minute before now up to one week ahead. This covers an
			// alarm due this very minute and rejects one armed a week too late.
			assertTrue(a.triggerAtTime > now - 60000 && a.triggerAtTime <= now + AlarmManager.INTERVAL_DAY * 7);
		}
		Collections.sort(armed);
		// The armed days are sorted before comparing, so callers must pass days in ascending
		// Calendar order: SUNDAY, THURSDAY gives [1, 5]. Two alarms on the same day would appear
		// twice and fail.
		assertEquals(Arrays.asList(days), armed);
	}

	@Test
	public void addEditDeleteAndDefaultSchedules() throws Exception {
		// first open: the two default schedules, disabled, and no next-run label
		assertEquals("[1 1,5 2:0 cmd_backup_all_user_apps 0 never, 2 2,6 2:0 cmd_redo_backups_for_new_data 0 never]",
				Arrays.toString(table()));
		assertEquals(2, list().getAdapter().getCount());
		assertEquals(mActivity.getString(R.string.backup_all_user_apps),
				((TextView) row(0).findViewById(R.id.NAME_OF_SCHEDULE)).getText().toString());
		assertEquals("2:00 AM", ((TextView) row(0).findViewById(R.id.SCHEDULED_TIME)).getText().toString());
		assertEquals("Sundays & Thursdays", ((TextView) row(0).findViewById(R.id.SCHEDULED_DAYS)).getText().toString());
		// The next-run label stays hidden while no schedule is enabled.
		assertEquals(View.GONE, mActivity.findViewById(R.id.NEXT_RUN_TIME).getVisibility());

		// add: no day chosen keeps the dialog open; then Tuesdays 15:30, wipe cache of user apps
		mActivity.findViewById(R.id.ADD_SCHEDULE).performClick();
		DeviceHost.settle(100);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Create New Schedule", ((TextView) d.findViewById(R.id.TITLEBAR_TEXT)).getText().toString());
		assertEquals(View.GONE, d.findViewById(R.id.BTN_DELETE).getVisibility());
		d.findViewById(R.id.BTN_SAVE).performClick();
		assertEquals("Please select a day", ShadowToast.getTextOfLatestToast());
		// Saving with no day only shows the toast; the dialog stays open and no row is written.
		assertTrue(d.isShowing());
		((CheckBox) d.findViewById(R.id.CB_TUESDAYS)).setChecked(true);
		((Spinner) d.findViewById(R.id.SPIN_CMD)).setSelection(15);
		((TimePicker) d.findViewById(R.id.TIMEPICKER)).setCurrentHour(15);
		((TimePicker) d.findViewById(R.id.TIMEPICKER)).setCurrentMinute(30);
		// Spinner position 15 maps to the wipe-cache command, and Tuesday is stored as "3".
		d.findViewById(R.id.BTN_SAVE).performClick();
		assertFalse(d.isShowing());
		// The new schedule gets id 3 and is saved disabled, so no alarm is armed for it yet.
		assertEquals("3 3 15:30 cmd_wipe_cache_for_user_apps 0 never", table()[2]);
		assertEquals(3, list().getAdapter().getCount());
		assertEquals("3:30 PM", ((TextView) row(2).findViewById(R.id.SCHEDULED_TIME)).getText().toString());

		// edit (tap the row): the dialog shows the schedule; add Fridays
		list().performItemClick(null, 2, 0);
		DeviceHost.settle(100);
		d = ShadowDialog.getLatestDialog();
		assertEquals("Edit Schedule", ((TextView) d.findViewById(R.id.TITLEBAR_TEXT)).getText().toString());
		assertTrue(((CheckBox) d.findViewById(R.id.CB_TUESDAYS)).isChecked());
		assertEquals(15, ((Spinner) d.findViewById(R.id.SPIN_CMD)).getSelectedItemPosition());
		((CheckBox) d.findViewById(R.id.CB_FRIDAYS)).setChecked(true);
		d.findViewById(R.id.BTN_SAVE).performClick();
		// Adding Friday extends the day list to "3,6" on the same row instead of creating a new
		// one.
		assertEquals("3 3,6 15:30 cmd_wipe_cache_for_user_apps 0 never", table()[2]);

		// delete (row's Edit button, then Delete)
		row(2).findViewById(R.id.BTN_EDIT).performClick();
		// The delete button hidden in create mode is available when the dialog edits a row.
		ShadowDialog.getLatestDialog().findViewById(R.id.BTN_DELETE).performClick();
		assertEquals(2, table().length);
		assertEquals(2, list().getAdapter().getCount());

		// add again, then the menu "Set Default Schedules" puts back just the two defaults
		mActivity.findViewById(R.id.ADD_SCHEDULE).performClick();
		d = ShadowDialog.getLatestDialog();
		((CheckBox) d.findViewById(R.id.CB_MONDAYS)).setChecked(true);
		d.findViewById(R.id.BTN_SAVE).performClick();
		assertEquals(3, table().length);
		((CheckBox) row(2).findViewById(R.id.ENABLED_CHECKBOX)).performClick();
		// A Monday-only schedule arms exactly one alarm.
		assertEquals(1, alarms().size());
		mActivity.onOptionsItemSelected(new RoboMenuItem(0));
		assertEquals(2, table().length);
		assertEquals(2, list().getAdapter().getCount());
		// Resetting to the defaults must cancel the removed schedule's alarm, not just delete its
		// row.
		assertTrue("the removed schedule's alarm is cancelled", alarms().isEmpty());
	}

	@Test
	public void enableDisableArmsEachScheduleAndShowsNextRun() throws Exception {
		((CheckBox) row(0).findViewById(R.id.ENABLED_CHECKBOX)).performClick();
		((CheckBox) row(1).findViewById(R.id.ENABLED_CHECKBOX)).performClick();
		// Enabling flips only the enabled column; last_run stays never.
		assertEquals("1 1,5 2:0 cmd_backup_all_user_apps 1 never", table()[0]);
		assertEquals("2 2,6 2:0 cmd_redo_backups_for_new_data 1 never", table()[1]);

		// each enabled schedule keeps its own alarm for each of its days
		Map<Integer, List<ScheduledAlarm>> byId = alarmsById(mActivity);
		assertEquals(byId.keySet().toString(), 2, byId.size());
		assertWeekly(byId.get(1), 2, 0, Calendar.SUNDAY, Calendar.THURSDAY);
		// Schedule 2's "2,6" arms Monday and Friday.
		assertWeekly(byId.get(2), 2, 0, Calendar.MONDAY, Calendar.FRIDAY);
		// Each alarm's saved intent carries the schedule's command in the "cmd" extra.
		assertEquals("cmd_backup_all_user_apps", shadowOf(byId.get(1).get(0).operation).getSavedIntent().getStringExtra("cmd"));

		// the label shows the first coming 02:00 on Sun, Mon, Thu or Fri
		Calendar next = Calendar.getInstance();
		long now = next.getTimeInMillis();
		next.set(Calendar.HOUR_OF_DAY, 2);
		next.set(Calendar.MINUTE, 0);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		// Starts at today 02:00:00.000 and steps a day at a time until the time is not in the past
		// and the weekday is 1, 2, 5 or 6. For example, on a Tuesday at 10:00 it skips Tuesday
		// (past) and Wednesday (4), landing on Thursday 02:00. On a Sunday at 01:00 it stays on
		// Sunday 02:00.
		while (next.getTimeInMillis() < now || !Arrays.asList(1, 2, 5, 6).contains(next.get(Calendar.DAY_OF_WEEK)))
			next.add(Calendar.DAY_OF_MONTH, 1);
		TextView label = (TextView) mActivity.findViewById(R.id.NEXT_RUN_TIME);
		assertEquals(View.VISIBLE, label.getVisibility());
		// The label formats that moment as "MM/dd/yyyy hh:mm a" in the default locale and time
		// zone.
		assertEquals("Next action: " + new SimpleDateFormat("MM/dd/yyyy hh:mm a").format(next.getTime()),
				label.getText().toString());

		// editing an enabled schedule moves its alarms: Mondays & Wednesdays at 04:10
		list().performItemClick(null, 1, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		((CheckBox) d.findViewById(R.id.CB_FRIDAYS)).setChecked(false);
		((CheckBox) d.findViewById(R.id.CB_WEDNESDAYS)).setChecked(true);
		((TimePicker) d.findViewById(R.id.TIMEPICKER)).setCurrentHour(4);
		((TimePicker) d.findViewById(R.id.TIMEPICKER)).setCurrentMinute(10);
		d.findViewById(R.id.BTN_SAVE).performClick();
		// Exactly Monday and Wednesday at 04:10 must remain, so the old Friday 02:00 alarm has
		// been cancelled and not left beside the new ones.
		assertWeekly(alarmsById(mActivity).get(2), 4, 10, Calendar.MONDAY, Calendar.WEDNESDAY);

		// disabling one cancels both of its alarms only; deleting the other cancels its alarms
		// and hides the label
		((CheckBox) row(0).findViewById(R.id.ENABLED_CHECKBOX)).performClick();
		assertEquals("1 1,5 2:0 cmd_backup_all_user_apps 0 never", table()[0]);
		byId = alarmsById(mActivity);
		// Only schedule 2 keeps alarms after schedule 1 is disabled.
		assertEquals(byId.keySet().toString(), 1, byId.size());
		assertWeekly(byId.get(2), 4, 10, Calendar.MONDAY, Calendar.WEDNESDAY);
		row(1).findViewById(R.id.BTN_EDIT).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.BTN_DELETE).performClick();
		assertTrue(alarms().isEmpty());
		// With no enabled schedule left, the next-run label hides again.
		assertEquals(View.GONE, label.getVisibility());

		// select all enables, saves and arms every schedule; deselect all undoes it
		mActivity.findViewById(R.id.imgBtn03).performClick();
		// Quick action 0 selects all. Only schedule 1 remains after the delete, so every alarm on
		// the shadow belongs to it.
		DialogsTest.quickAction(0);
		assertEquals("1 1,5 2:0 cmd_backup_all_user_apps 1 never", table()[0]);
		assertWeekly(alarms(), 2, 0, Calendar.SUNDAY, Calendar.THURSDAY);
		mActivity.findViewById(R.id.imgBtn03).performClick();
		// Quick action 1 deselects all, which disables the schedule in the database and cancels
		// its alarms.
		DialogsTest.quickAction(1);
		assertEquals("1 1,5 2:0 cmd_backup_all_user_apps 0 never", table()[0]);
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void runNowAndAlarmsRunBackupDeleteAndWipe() throws Exception {
		NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		File notesApk = AMUtil.getBackupFile("APK", "com.example.notes");
		File notesCache = new File("/data/data/com.example.notes/cache/thumbnail.cache");
		try {
			// The old backup is removed first so its existence afterwards proves this run made it.
			notesApk.delete();
			// Run on the first default schedule: back up all user apps, now
			row(0).findViewById(R.id.BTN_RUN).performClick();
			// A fixed 5 s wait for the whole user-app backup to finish.
			DeviceHost.settle(5000);
			notesApk = AMUtil.getBackupFile("APK", "com.example.notes");
			assertTrue(notesApk.getPath(), notesApk.exists());
			assertArrayEquals(Files.readAllBytes(new File("/data/app/com.example.notes-1.apk").toPath()),
					Files.readAllBytes(notesApk.toPath()));
			// The clock package is backed up too, while sysui gets no backup, so the command
			// leaves that package out.
			assertTrue(AMUtil.getBackupFile("APK", "com.example.clock").exists());
			assertFalse(AMUtil.getBackupFile("APK", "com.example.sysui").exists());
			assertTrue(table()[0].endsWith(" ran"));
			// Notification ids are 9756 minus the schedule id, so schedule 1 posts at 9755.
			// Nothing must appear at 9756 + 1.
			Notification n = shadowOf(nm).getNotification(9756 - 1);
			assertEquals(mActivity.getString(R.string.not_title_scheduled_backup),
					n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertNull(shadowOf(nm).getNotification(9756 + 1));

			// the alarm of a "delete backups of user apps" schedule; each alarm reloads the
			// installer setting, and "installed from market" off means no installer
			assertEquals("com.android.vending", AppManager.sInstallerPackageName);
			android.preference.PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
					.putBoolean("set_installed_from_market", false).commit();
			// Sending the pending intent runs the alarm path at once instead of waiting for
			// AlarmManager. The second argument is the schedule id, so the notification below sits
			// at 9756 - 5.
			ScheduleHelper.getPendingIntent(mActivity, 5, 0, "cmd_delete_backups_for_user_apps", "", "").send();
			DeviceHost.settle(3000);
			// The alarm reloaded the installer preference, which is now off, so no installer name
			// is set.
			assertNull(AppManager.sInstallerPackageName);
			assertFalse(notesApk.exists());
			// The delete command removes the backups of every user app, not only the one checked
			// first.
			assertFalse(AMUtil.getBackupFile("APK", "com.example.clock").exists());
			assertEquals(mActivity.getString(R.string.not_title_scheduled_delete),
					shadowOf(nm).getNotification(9756 - 5).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

			// the alarm of a "wipe cache of user apps" schedule
			assertTrue(notesCache.exists());
			ScheduleHelper.getPendingIntent(mActivity, 6, 0, "cmd_wipe_cache_for_user_apps", "", "").send();
			// checked as soon as it goes: the other helpers' device setup puts it back
			for (int i = 0; i < 60 && notesCache.exists(); i++) DeviceHost.settle(50);
			assertFalse(notesCache.exists());
			DeviceHost.settle(1000);
			// The wipe removes only the cache: the app's files survive.
			assertTrue(new File("/data/data/com.example.notes/files/state.txt").exists());
			assertEquals(mActivity.getString(R.string.not_title_scheduled_wipe),
					shadowOf(nm).getNotification(9756 - 6).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		} finally {
			// Runs even when an assertion fails, so the deleted backups and the changed preference
			// do not carry over to later tests.
			DeviceHost.setUp();
		}
	}
}
