/*
 * Restores the periodic ROM update check when a broadcast arrives and the check_updates preference
 * is on. It rebuilds the broadcast PendingIntent aimed at UpdateReceiver, re-registers the stored
 * check_updates_alarm schedule through AlarmHelper, and can fire one check at once.
 * setBootReceiverEnabled lets other code switch this receiver on or off through PackageManager, so
 * it only runs while checks are wanted.
 */
package com.valdaza.apps.rom.manager.updates;

import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.valdaza.apps.alarmhelper.Alarm;
import com.valdaza.apps.alarmhelper.AlarmHelper;
import com.valdaza.apps.rom.manager.prefs.RomPreferences;

import java.util.List;

public class BootReceiver extends BroadcastReceiver {
	public static void setBootReceiverEnabled(Context context, boolean enabled) {
		Log.i("RomManagementBootReciever", "Setting ROM Management boot receiver: " + enabled);
		PackageManager pm = context.getPackageManager();
		ComponentName broadcastReceiver = new ComponentName(context, BootReceiver.class);
        // Only an explicit enabled state counts, so a receiver still in its default state is
        // treated as off and gets written as enabled. A write happens only when the state must
        // change, and DONT_KILL_APP keeps the running process alive.
        final boolean isEnabled = pm.getComponentEnabledSetting(broadcastReceiver) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        if (!isEnabled && enabled) {
        	pm.setComponentEnabledSetting(broadcastReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } else if (isEnabled && !enabled) {
        	pm.setComponentEnabledSetting(broadcastReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
	}
	
	public static boolean isCheckUpdatesEnabled(RomPreferences prefs) {
		return prefs.getBoolean("check_updates");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		RomPreferences prefs = new RomPreferences(context);
		// The incoming intent's action is never checked, so any broadcast delivered here
		// reschedules the alarms.
		if (prefs.getBoolean("check_updates")) {
			Intent updateCheckService = new Intent(context, UpdateReceiver.class);
			updateCheckService.setAction("com.valdaza.apps.rom.manager.CHECK_ROM_UPDATES");
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, updateCheckService, 0);
			AlarmHelper alarms = new AlarmHelper(context);
			List<Alarm> alarmEvent = alarms.getAlarms("check_updates_alarm");
	        // Nothing is scheduled when no alarms are stored under check_updates_alarm.
	        if (alarmEvent != null) {
	        	alarms.cancelAlarms(pi);
	            alarms.setAlarms(alarmEvent, pi);
	        }
	        if (prefs.getBoolean("check_updates_at_boot")) {
	        	try {
					// Fires the update check immediately instead of waiting for the first alarm; a
					// cancelled PendingIntent is silently ignored.
					pi.send();
				} catch (CanceledException e) {}
	        }
		}
	}
}
