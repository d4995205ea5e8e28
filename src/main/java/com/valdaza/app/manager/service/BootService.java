package com.valdaza.app.manager.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import com.valdaza.app.manager.util.DBSchedules;
import com.valdaza.app.manager.util.ScheduleHelper;

import java.util.List;

public class BootService extends Service {

	/**
	 * Log tag shared by every message this service writes.
	 */
	static final String TAG = "Boot Service";
	private final BootService service = this;

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Without a schedules database there is nothing to re-arm.
		if (getDatabasePath("schedules.db").exists()) {
			DBSchedules dbSchedules = new DBSchedules(service);
			dbSchedules.open(false);
			Cursor cursor = dbSchedules.fetchAllSchedules();
			int numOfSchedules = cursor.getCount();
			if (numOfSchedules > 0) {
				cursor.moveToFirst();
				for (int i = 0; i < numOfSchedules; i++) {
					try {
						// Column 7 holds the enabled flag; only rows with 1 get alarms.
						int enabledSetting = cursor.getInt(7);
						if (enabledSetting == 1) {
							int id = cursor.getInt(0);
							String daysOfWeekUserString = cursor.getString(1);
							int hour = cursor.getInt(2);
							int minute = cursor.getInt(3);
							String commands = cursor.getString(4);
							String postCommands = cursor.getString(5);
							String scheduleFile = cursor.getString(8);

							List<Integer> daysOfWeek = ScheduleHelper.getDaysOfWeek(daysOfWeekUserString);

							// One week, so each alarm repeats on the same weekday.
							long intervalMills = AlarmManager.INTERVAL_DAY * 7;
							for (int dayOfWeek : daysOfWeek) {
								PendingIntent sender = ScheduleHelper.getPendingIntent(this, id, dayOfWeek, commands, postCommands, scheduleFile);
								ScheduleHelper.setRepeatingAlarm(service, sender, dayOfWeek, hour, minute, intervalMills);
							}
						}
					} catch (IllegalStateException e) {
						Log.wtf(TAG, "Failed getting row " + i);
					}
					// Advances even after a failed row, so one bad row does not stop the loop.
					cursor.moveToNext();
				}
				cursor.moveToFirst();
			}
			cursor.close();
			dbSchedules.close();
		}
		// Runs once per start and stops, whether or not anything was scheduled.
		stopSelf();
	}
}
