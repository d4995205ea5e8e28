/*
 * Reads every stored schedule when the service starts and, for each enabled row, registers one
 * weekly repeating alarm per listed weekday through ScheduleHelper, then stops itself. Each cursor
 * row's id, day, command, post-command and filter go into a PendingIntent, which setRepeatingAlarm
 * schedules at the row's hour and minute.
 */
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

	static final String TAG = "Boot Service";
	private final BootService service = this;

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Skips all database work when no schedules file exists; the service still stops itself
		// below.
		if (getDatabasePath("schedules.db").exists()) {
			DBSchedules dbSchedules = new DBSchedules(service);
			dbSchedules.open(false);
			Cursor cursor = dbSchedules.fetchAllSchedules();
			int numOfSchedules = cursor.getCount();
			if (numOfSchedules > 0) {
				cursor.moveToFirst();
				// The loop runs by row count and advances the cursor at the end of each pass, also
				// after a caught row failure, so one bad row does not stop the rest.
				for (int i = 0; i < numOfSchedules; i++) {
					try {
						// Only rows whose enabled flag is 1 get alarms.
						int enabledSetting = cursor.getInt(DBSchedules.INDEX_ENABLED);
						if (enabledSetting == 1) {
							int id = cursor.getInt(DBSchedules.INDEX_ROWID);
							String daysOfWeekString = cursor.getString(DBSchedules.INDEX_DAY_OF_WEEK);
							int hour = cursor.getInt(DBSchedules.INDEX_HOUR_OF_DAY);
							int minute = cursor.getInt(DBSchedules.INDEX_MIN_OF_HOUR);
							String cmd = cursor.getString(DBSchedules.INDEX_CMD);
							String postCmd = cursor.getString(DBSchedules.INDEX_POST_CMD);
							String filter = cursor.getString(DBSchedules.INDEX_FILTER);

							List<Integer> daysOfWeek = ScheduleHelper.getDaysOfWeek(daysOfWeekString);

							// Seven days in milliseconds, so each alarm repeats once a week on its
							// own weekday; a row listing three days yields three separate alarms.
							long intervalMillis = AlarmManager.INTERVAL_DAY * 7;
							for (int dayOfWeek : daysOfWeek) {
								PendingIntent sender = ScheduleHelper.getPendingIntent(this, id, dayOfWeek, cmd, postCmd, filter);
								ScheduleHelper.setRepeatingAlarm(service, sender, dayOfWeek, hour, minute, intervalMillis);
							}
						}
					} catch (IllegalStateException e) {
						Log.wtf(TAG, "Failed getting row " + i);
					}
					cursor.moveToNext();
				}
				cursor.moveToFirst();
			}
			cursor.close();
			dbSchedules.close();
		}
		// Reached whether or not the database exists, so the service never stays running after a
		// start.
		stopSelf();
	}
}
