package com.valdaza.app.manager.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.valdaza.app.manager.R;
import com.valdaza.app.manager.Schedule;
import com.valdaza.app.manager.service.ScheduleReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ScheduleHelper {

	private static final String TAG = "ScheduleHelper";

	/**
	 * Indexed by 24-hour hour (0-23) to get the 12-hour clock value, e.g. index 0 gives 12 and
	 * index 13 gives 1.
	 */
	public final static int[] STANDARD_HOURS = {12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
		10, 11, 12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

	/**
	 * Index 0 is Sunday. Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so a Calendar day maps to
	 * index day - 1.
	 */
	public final static String[] DAYS_OF_WEEK = {"Sundays", "Mondays", 
		"Tuesdays", "Wednesdays", "Thursdays", "Fridays", "Saturdays"};

	public static void cancelAlarm(Context context, PendingIntent pi) {
		Log.i(TAG, "Cancelled alarm");
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}

	/**
	 * The action and ScheduleReceiver component are the same for every schedule; only the extras
	 * identify which schedule fired.
	 */
	public static Intent getAlarmIntent(Context context, int scheduleId, 
			String cmd, String postCmd, String filter) {
		Intent intent = new Intent(context, ScheduleReceiver.class);
		intent.setAction("com.valdaza.app.manager.ScheduleReceiver.ALARM");
		intent.putExtra("cmd", cmd);
		intent.putExtra("postCmd", postCmd);
		intent.putExtra("filter", filter);
		intent.putExtra("_id", scheduleId);

		Log.i(TAG, "Alarm Intent - CMD: " + cmd);
		return intent;
	}

	/**
	 * Returns a intent queued for the specified schedule.
	 * 
	 * @param context Context to use
	 * @param scheduleId Schedule ID.
	 * @param dayOfWeek Calendar.DAY_OF_WEEK of the alarm (1-7), or 0 for a run now.
	 * @param cmd Schedule command.
	 * @param postCmd Commands to be ran after main command finishes.
	 * @param filter Filter for apps to backup
	 * @return PendingIntent for the specified schedule.
	 */
	public static PendingIntent getPendingIntent(Context context, int scheduleId, int dayOfWeek, String cmd, String postCmd, String filter) {

		// Android matches PendingIntents by action, component and request code, not by extras,
		// so each schedule and day uses its own request code, made from scheduleId and the day.
		Intent intent = getAlarmIntent(context, scheduleId, cmd, postCmd, filter);

		// Create pending intent and wrap our intent
		return PendingIntent.getBroadcast(context, scheduleId * 8 + dayOfWeek, 
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * dayOfWeek takes Calendar.DAY_OF_WEEK values (1-7), hourOfDay 0-23, and interval is in
	 * milliseconds.
	 */
	public static void setRepeatingAlarm(Context context, 
			PendingIntent pendingIntent, int dayOfWeek, int hourOfDay, 
			int minOfHour, long interval) {

		// Get calendar instance and set the time accordingly
		Calendar calendar = Calendar.getInstance();
		long now =  calendar.getTimeInMillis();
		// Setting DAY_OF_WEEK stays within the current week, so the result can fall earlier than
		// now; the check below moves it forward.
		calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minOfHour);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		// Set to start the following week if time has already passed
		if (calendar.getTimeInMillis() < now) {
			calendar.add(Calendar.WEEK_OF_YEAR, 1);
		}

		// Get your interval in different units
		long millis = interval;
		// Splits interval for the log text only. For example, 90,061,000 ms is 1 day, 1 hour, 1
		// minute and 1 second. Leftover milliseconds under a second are dropped.
		long days = TimeUnit.MILLISECONDS.toDays(millis);
		millis -= TimeUnit.DAYS.toMillis(days);
		long hours = TimeUnit.MILLISECONDS.toHours(millis);
		millis -= TimeUnit.HOURS.toMillis(hours);
		long mins = TimeUnit.MILLISECONDS.toMinutes(millis);
		millis -= TimeUnit.MINUTES.toMillis(mins);
		long secs = TimeUnit.MILLISECONDS.toSeconds(millis);

		// Create a string from interval
		StringBuilder sb = new StringBuilder(64);
		// A single day is written as " Day " with no number. An interval under one second leaves
		// the text empty.
		if (days > 0) sb.append((days == 1) ? " Day " : days + " Days ");
		if (hours > 0) sb.append(hours + " Hours ");
		if (mins > 0) sb.append(mins + " Minutes ");
		if (secs > 0) sb.append(secs + " Seconds ");

		// Set the repeating alarm
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device at the wall-clock start time, and the alarm repeats every
		// interval milliseconds after that.
		am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval,
				pendingIntent);

		Log.i(TAG, "Set a repeating alarm starting on " + 
				new SimpleDateFormat("MM/dd/yyyy HH:mm")
				.format(calendar.getTime()) + " repeating every " + sb.toString());
	}

	/**
	 * Takes a string form of days of week ex. "7,1,2" 
	 * and converts it to a ArrayList of days of week.
	 * 
	 * @param days String of days in the format "1,2,3" etc.
	 * @return ArrayList of days of week.
	 */
	public static List<Integer> getDaysOfWeek(String days) {
		// For example, "7,1,2" gives [7, 1, 2]. Order and duplicates are kept. An empty string
		// splits to one empty entry, which is logged and dropped, so the list comes back empty. A
		// null string throws.
		String[] dayArray = days.split(",");
		List<Integer> daysOfWeek = new ArrayList<Integer>();
		// Keep only valid day numbers (1-7), logging the rest
		for (String day : dayArray) {
			// 0 stays in place when parsing fails (including for " 2" with a space), and the range
			// check below then rejects it.
			int dayNum = 0;
			try {
				dayNum = Integer.parseInt(day);
			} catch (NumberFormatException e) {}
			if (dayNum > 0 && dayNum <= 7) {
				daysOfWeek.add(dayNum);
			} else {
				Log.e(TAG, "Error getting day of week num for '" + day + "'");
			}
		}
		return daysOfWeek;
	}

	/**
	 * Helper to create a Schedule object with the specified parameters.
	 * 
	 * @param scheduleId Schedule ID.
	 * @param daysOfWeek List of days of the week to be ran, in the form of 'Calendar.DAY_OF_WEEK'
	 * @param hourOfDay Hours from 24 hour system (0 = 12AM ... 12 = 12PM)
	 * @param minOfHour Minutes past hour from 0 to 59
	 * @param cmd Command to be ran
	 * @param postCmd Commands to be ran after main command finishes.
	 * @param lastRunTime Time the schedule was last ran (in milliseconds)
	 * @param enabled True = schedule is active, false = schedule disabled
	 * @param filter Filter for apps to backup
	 * @return The new Schedule object
	 */
	public static Schedule createScheduleObj(int scheduleId, List<Integer> daysOfWeek, 
			int hourOfDay, int minOfHour, String cmd, String postCmd, 
			long lastRunTime, boolean enabled, String filter) {

		Schedule schedule = new Schedule();
		schedule.setCmd(cmd);
		schedule.setDaysOfWeek(daysOfWeek);
		schedule.setEnabled(enabled);
		schedule.setFilter(filter);
		schedule.setHourOfDay(hourOfDay);
		schedule.setId(scheduleId);
		schedule.setLastRunTime(lastRunTime);
		schedule.setMinOfHour(minOfHour);
		schedule.setPostCmd(postCmd);
		return schedule;
	}

	/**
	 * Returns the first schedule with a matching id, or null if none match.
	 */
	public static Schedule getScheduleById(List<Schedule> schedules, int scheduleId) {
		Schedule schedule = null;
		for (Schedule sch : schedules) {
			if (sch.getId() == scheduleId) {
				schedule = sch;
				break;
			}
		}
		return schedule;
	}

	/**
	 * Reads the days, hour, minute and enabled (1 = on) columns from each row. It
	 * returns the earliest upcoming run as 12-hour time with AM/PM, or a fixed English message if
	 * nothing is enabled.
	 */
	public static String getNextScheduleDate(DBSchedules dbHelper) {
		List<Long> datesInMillis = new ArrayList<Long>();
		dbHelper.open(false);
		Cursor cursor = dbHelper.fetchAllSchedules();

		int numOfSchedules = cursor.getCount();
		// Collect the upcoming run times of all active schedules
		if (numOfSchedules > 0) {
			cursor.moveToFirst();

			for (int i = 0; i < numOfSchedules; i++) {

				int enabledSetting = cursor.getInt(DBSchedules.INDEX_ENABLED);

				// Only consider enabled schedules
				if (enabledSetting == 1) {

					// Get days of week the schedule is set to repeat
					String days = cursor.getString(DBSchedules.INDEX_DAY_OF_WEEK);
					int hourOfDay = cursor.getInt(DBSchedules.INDEX_HOUR_OF_DAY);
					int minOfHour = cursor.getInt(DBSchedules.INDEX_MIN_OF_HOUR);

					for (int dayOfWeek : ScheduleHelper.getDaysOfWeek(days)) {

						// Get calendar instance and set the time accordingly
						Calendar calendar = Calendar.getInstance();
						long now =  calendar.getTimeInMillis();
						// Same week-rolling rule as setRepeatingAlarm; keep the two in step so the
						// shown date matches the alarm.
						calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
						calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						calendar.set(Calendar.MINUTE, minOfHour);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);

						// Set to start the following week if time has already passed
						if (calendar.getTimeInMillis() < now) {
							calendar.add(Calendar.WEEK_OF_YEAR, 1);
						}
						datesInMillis.add(calendar.getTimeInMillis());
					}
				}
				cursor.moveToNext();
			}
		}

		cursor.close();
		dbHelper.close();

		if (!datesInMillis.isEmpty()) {
			// The list is non-empty here, so this starting value is always replaced.
			long nextDate = Long.MAX_VALUE;
			for (long time : datesInMillis) {
				if (time < nextDate) {
					nextDate = time;
				}
			}
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
			// format(Object) accepts a Number and treats it as milliseconds since the epoch.
			return sdf.format(nextDate);
		} else {
			return "No action scheduled.";
		}
	}

	/**
	 * Converts a backup schedule's cmd into a human friendly string.
	 * 
	 * @param cmd Command to be translated
	 * @return A human friendly string of what the schedule will do
	 */
	public static String getCmdDesc(Context context, String cmd) {
		// An unrecognised cmd gives "N/A". A null cmd throws.
		String cmdDesc = "N/A";
		if (cmd.equals("cmd_backup_all_user_apps"))
			cmdDesc = context.getString(R.string.backup_all_user_apps);
		else if (cmd.equals("cmd_backup_all_user_apps_and_data"))
			cmdDesc = context.getString(R.string.backup_all_user_apps_and_data);
		else if (cmd.equals("cmd_backup_all_sys_apps")) 
			cmdDesc = context.getString(R.string.backup_all_system_apps);
		else if (cmd.equals("cmd_backup_all_sys_apps_and_data")) 
			cmdDesc = context.getString(R.string.backup_all_system_apps_and_data);
		else if (cmd.equals("cmd_backup_all_apps")) 
			cmdDesc = context.getString(R.string.backup_all_apps);
		else if (cmd.equals("cmd_backup_all_apps_and_data")) 
			cmdDesc = context.getString(R.string.backup_all_apps_and_data);
		else if (cmd.equals("cmd_redo_backups_for_new_data")) 
			cmdDesc = context.getString(R.string.redo_backups_for_new_data);
		else if (cmd.equals("cmd_redo_backups_for_newer_versions")) 
			cmdDesc = context.getString(R.string.redo_backups_for_newer_versions);
		else if (cmd.equals("cmd_redo_all_new_apps_and_versions"))
			cmdDesc = context.getString(R.string.redo_all_new_apps_and_versions);
		else if (cmd.equals("cmd_delete_backups_for_uninstalled_apps")) 
			cmdDesc = context.getString(R.string.delete_backups_for_uninstalled_apps);
		else if (cmd.equals("cmd_delete_backups_for_user_apps"))
			cmdDesc = context.getString(R.string.delete_backups_for_user_apps);
		else if (cmd.equals("cmd_delete_backups_for_system_apps"))
			cmdDesc = context.getString(R.string.delete_backups_for_system_apps);
		else if (cmd.equals("cmd_delete_all_backups"))
			cmdDesc = context.getString(R.string.delete_all_backups);
		else if (cmd.equals("cmd_wipe_data_for_user_apps"))
			cmdDesc = context.getString(R.string.wipe_data_for_user_apps);
		else if (cmd.equals("cmd_wipe_data_for_sys_apps"))
			cmdDesc = context.getString(R.string.wipe_data_for_system_apps);
		else if (cmd.equals("cmd_wipe_cache_for_user_apps"))
			cmdDesc = context.getString(R.string.wipe_cache_for_user_apps);
		else if (cmd.equals("cmd_wipe_cache_for_sys_apps"))
			cmdDesc = context.getString(R.string.wipe_cache_for_system_apps);
		return cmdDesc;
	}
}
