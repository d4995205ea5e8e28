/*
 * Stops a named process by one of three routes and tests process names against a list of system
 * prefixes.
 */
package com.valdaza.apps.task.manager.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.valdaza.apps.root.RootUtils;

public final class TaskUtil {
	public static void killProcess(Context context, boolean root, String pName) {
		// When the name is the app's own package, no process is killed; the method only finishes
		// the calling Activity, and does nothing for any other Context type.
		if (pName.equals(context.getPackageName())) {
			if (context instanceof Activity)
				((Activity) context).finish();
		} else if (root) {
			RootUtils.killProcess(pName);
			Log.i("TaskUtil", "Killed " + pName + " with root");
		} else {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.restartPackage(pName);
			// killBackgroundProcesses exists only from API level 8 (Froyo), so older devices get
			// just restartPackage.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				activityManager.killBackgroundProcesses(pName);
		}
	}

	public static boolean isSystemProcess(String pName) {
		boolean skip = false;
		// Skip system processes
		for (String prefix : ProcessInfo.SYSTEM_PROCESS_PREFIXES) {
			// Matching is by prefix, and the first matching prefix ends the loop; an empty prefix
			// list returns false.
			if (pName.startsWith(prefix)) {
				skip = true;
				break;
			}
		}
		return skip;
	}
}
