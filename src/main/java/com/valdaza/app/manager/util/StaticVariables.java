/*
 * Holds app-wide values: build flags, the SDK level, storage roots, the app's private busybox and
 * files paths, backup subfolder names and a default exclude list.
 */
package com.valdaza.app.manager.util;

import android.os.Build;
import android.os.Environment;

public class StaticVariables {

	/**
	 * Static but not final, so any code can change these flags at run time and every reader then
	 * sees the new value.
	 */
	public static boolean DEBUG_MODE = true;

	public static boolean PRO_VERSION = true;

	public static final boolean IS_STANDALONE_VER = true;
	public static final int SDK_INT = Build.VERSION.SDK_INT;

	public static final String INTERNAL_STORAGE = "/data";
	/**
	 * Read once when the class loads; BACKUP_FOLDER is built from it then and, not being final,
	 * can be pointed elsewhere later.
	 */
	public static final String SDCARD =
			Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final boolean IS_SDCARD_REMOVABLE = false;
	public static String BACKUP_FOLDER = SDCARD + "/App_Manager/App_Backups";

	public final static String BUSYBOX = "/data/data/com.valdaza.app.manager/files/busybox";
	public final static String DATA = "/data/data/com.valdaza.app.manager/files/";
	public final static String SYSTEM = "/system";

	public final static String PRO_PACKAGE_NAME = "com.valdaza.app.manager";
	public final static String ROM_TOOLBOX_PRO_PNAME = "com.valdaza.liberty.toolboxpro";

	public final static String SYS_BACKUP = "/system_apps/";
	public final static String USER_BACKUP = "/user_apps/";
	public final static String DATA_BACKUP = "/app_data/";
	public final static String MISC_BACKUP = "/misc_backup/";
	public final static String BACKUP_INFO = "/backup_info/";

	public final static String[] DEFAULT_EXCLUDE_LIST = {"com.valdaza.app.manager"};
}
