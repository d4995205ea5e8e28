/*
 * Receives broadcasts and, after a device boot, starts BootService.
 */
package com.valdaza.app.manager.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms do not survive a reboot: starts BootService to re-arm the enabled schedules.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action that reaches this receiver is ignored.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			context.startService(new Intent(context, BootService.class));
		}
	}
}
