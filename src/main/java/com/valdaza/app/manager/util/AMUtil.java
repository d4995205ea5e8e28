/*
 * Static helpers shared by the screens, services and receivers. They cover backup file paths and
 * types, file and asset copying, memory figures from /proc/meminfo, package and process queries,
 * intents to other apps, the ignore list kept in preferences, share text, and toasts and
 * notifications. Several helpers read static fields of AppManager (sBackupLocation, preferences,
 * sPM, sAM). These are null in a process where AppManager has not run, so each helper falls back
 * to the preferences, a default or a negative answer.
 */
package com.valdaza.app.manager.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.app.manager.App;
import com.valdaza.app.manager.AppManager;
import com.valdaza.app.manager.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AMUtil {

	private static final String TAG = "AMUtil";

	/**
	 * The package name is appended to this prefix to form each app's store link in the share text.
	 */
	private static final String MARKET_LINK = "https://play.google.com/store/apps/details?id=";

	/* ---------------------------------------------------------------- */
	/* Backups                                                          */
	/* ---------------------------------------------------------------- */

	/**
	 * The backup file of a package: type "APK" (LOC/user_apps or LOC/system_apps/&lt;pkg&gt;.apk,
	 * whichever holds it; user_apps when neither does), "DATA" (LOC/app_data/&lt;pkg&gt;.tar.gz) or
	 * "LINK" (LOC/backup_info/&lt;pkg&gt;.txt). Never null; the file may not exist.
	 */
	public static File getBackupFile(String type, String packageName) {
		// The paths are built by plain string concatenation, so any separators must already be in
		// the location or in the StaticVariables folder constants.
		String location = getBackupLocation();
		// Types are compared case-sensitively. Any other type, null included, takes the APK
		// branch.
		if ("DATA".equals(type)) {
			return new File(location + StaticVariables.DATA_BACKUP + packageName + ".tar.gz");
		} else if ("LINK".equals(type)) {
			return new File(location + StaticVariables.BACKUP_INFO + packageName + ".txt");
		}
		File userApk = new File(location + StaticVariables.USER_BACKUP + packageName + ".apk");
		File systemApk = new File(location + StaticVariables.SYS_BACKUP + packageName + ".apk");
		// For example, if only the system_apps copy exists, the system file is returned. If both
		// copies exist, or neither does, the user_apps file is returned.
		return (!userApk.exists() && systemApk.exists()) ? systemApk : userApk;
	}

	/**
	 * AppManager.sBackupLocation, or in a process where AppManager has not run (e.g. a receiver)
	 * the backup_folder preference, or the default folder.
	 */
	private static String getBackupLocation() {
		// The first source found wins: the value set by AppManager, then its preferences, then the
		// preferences fetched here.
		if (AppManager.sBackupLocation != null) return AppManager.sBackupLocation;
		SharedPreferences prefs = AppManager.preferences;
		if (prefs == null) {
			try {
				// The application of this process, the only Context reachable without a parameter
				Context app = (Context) Class.forName("android.app.ActivityThread")
						.getMethod("currentApplication").invoke(null);
				if (app != null) prefs = PreferenceManager.getDefaultSharedPreferences(app);
			} catch (Exception e) {
				Log.w(TAG, "No application context for the backup_folder preference");
			}
		}
		return prefs == null ? StaticVariables.BACKUP_FOLDER
				: prefs.getString("backup_folder", StaticVariables.BACKUP_FOLDER);
	}

	/**
	 * 0 no backup, 1 data only, 2 APK only, 3 APK + data, 4 APK + data + market link
	 */
	public static int getBackupType(String packageName) {
		// Each of these three calls reads the backup location again and checks the file system.
		boolean apk = getBackupFile("APK", packageName).exists();
		boolean data = getBackupFile("DATA", packageName).exists();
		boolean link = getBackupFile("LINK", packageName).exists();
		// The link file counts only when both the APK and the data exist. For example, an APK plus
		// a link with no data gives 2.
		if (apk && data) return link ? 4 : 3;
		if (apk) return 2;
		if (data) return 1;
		return 0;
	}

	public static int getBackedIndicator(App app) {
		// Any type outside 1 to 4 shows the no-backup indicator.
		switch (app.getBackupType()) {
		case 1: return R.drawable.ind_data;
		case 2: return R.drawable.ind_apk;
		case 3: return R.drawable.ind_apk_data;
		case 4: return R.drawable.ind_apk_data_link;
		default: return R.drawable.ind_no_backup;
		}
	}

	public static boolean isSdPresent() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/* ---------------------------------------------------------------- */
	/* Files                                                            */
	/* ---------------------------------------------------------------- */

	public static boolean copyFile(File src, File dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File parent = dst.getParentFile();
			// The result of mkdirs is not checked. If the folder still does not exist, the
			// FileOutputStream below throws, and the method returns false.
			if (parent != null && !parent.exists()) parent.mkdirs();
			in = new FileInputStream(src);
			// An existing dst is truncated and overwritten.
			out = new FileOutputStream(dst);
			copy(in, out);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Failed to copy " + src + " to " + dst + ": " + e.getMessage());
			return false;
		} finally {
			// Both streams are closed whatever happened, and errors from close are dropped.
			close(in);
			close(out);
		}
	}

	/**
	 * Copies assets/&lt;assetName&gt; to /data/data/com.valdaza.app.manager/files/&lt;destName&gt;.
	 */
	public static void transferAsset(Context context, String assetName, String destName) {
		InputStream in = null;
		OutputStream out = null;
		try {
			// destName may contain subfolders, and the mkdirs on the next line creates them.
			File dest = new File(StaticVariables.DATA, destName);
			dest.getParentFile().mkdirs();
			in = context.getAssets().open(assetName);
			out = new FileOutputStream(dest);
			copy(in, out);
		} catch (IOException e) {
			// A failed transfer is only logged, so the caller cannot tell that it failed.
			Log.e(TAG, "Failed to transfer asset " + assetName + ": " + e.getMessage());
		} finally {
			close(in);
			close(out);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		// The loop ends when read returns -1 at the end of the stream.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
	}

	/**
	 * Accepts null, so the finally blocks can close streams that never opened.
	 */
	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * @return {free, total} memory in bytes, from /proc/meminfo ({0, 0} if it can't be read)
	 */
	public static long[] readAvailMem() {
		// available stays at -1 when the kernel has no MemAvailable line, which chooses the
		// fallback sum below.
		long total = 0, free = 0, buffers = 0, cached = 0, available = -1;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/meminfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				// A line such as "MemTotal:   2048000 kB" splits into the label, the number in kB,
				// and the unit.
				String[] fields = line.split("\\s+");
				if (fields.length < 2) continue;
				// A value that is not a number throws NumberFormatException. The catch then turns
				// the whole read into {0, 0}.
				long kb = Long.parseLong(fields[1]);
				if (fields[0].equals("MemTotal:")) total = kb;
				else if (fields[0].equals("MemFree:")) free = kb;
				else if (fields[0].equals("Buffers:")) buffers = kb;
				else if (fields[0].equals("Cached:")) cached = kb;
				else if (fields[0].equals("MemAvailable:")) available = kb;
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to read /proc/meminfo: " + e.getMessage());
			return new long[] { 0, 0 };
		} finally {
			close(reader);
		}
		// Without MemAvailable, free memory is estimated from the other lines. For example,
		// MemFree 100000, Buffers 20000 and Cached 300000 give 420000 kB, which is 430080000
		// bytes.
		long freeKb = available >= 0 ? available : free + buffers + cached;
		return new long[] { freeKb * 1024, total * 1024 };
	}

	public static int convertDIPToPX(Resources res, int dip) {
		// The cast truncates. At a density of 1.5, 8 dip gives 12 px; at 1.33 it gives 10.64 and
		// then 10.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				res.getDisplayMetrics());
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/* ---------------------------------------------------------------- */
	/* Packages                                                         */
	/* ---------------------------------------------------------------- */

	/**
	 * The icon of an installed package as a BitmapDrawable (the default icon if it isn't found).
	 */
	public static Drawable getAppIcon(Resources res, String packageName) {
		Drawable icon = null;
		// Without AppManager's PackageManager, or when the package is not found, the default icon
		// is used.
		if (AppManager.sPM != null) {
			try {
				icon = AppManager.sPM.getApplicationIcon(packageName);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		if (icon == null) icon = res.getDrawable(R.drawable.sym_def_app_icon);
		if (icon instanceof BitmapDrawable) return icon;
		// This is the same bitmap conversion as App.setAppIcon, except that the Resources are
		// passed so the bitmap gets their density.
		int width = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 48;
		int height = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 48;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		icon.setBounds(0, 0, width, height);
		icon.draw(new Canvas(bitmap));
		return new BitmapDrawable(res, bitmap);
	}

	/**
	 * The manifest's android:installLocation (0 auto, 1 internalOnly, 2 preferExternal), or -1
	 * when it is not set or unknown.
	 */
	public static int getDefaultInstallLocation(Context context, ApplicationInfo ai, String packageName) {
		// ai is only used to supply the package name when none is given.
		if (packageName == null && ai != null) packageName = ai.packageName;
		try {
			// Any failure, including a package that is not found or a null name, gives -1.
			return context.getPackageManager().getPackageInfo(packageName, 0).installLocation;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Maps PackageManager.getComponentEnabledSetting: enabled is true, disabled (any kind) is
	 * false, default gives defaultEnabled.
	 */
	public static boolean isComponentEnabled(int setting, boolean defaultEnabled) {
		// A state of COMPONENT_ENABLED_STATE_DEFAULT means the manifest decides, which is why the
		// caller supplies defaultEnabled.
		switch (setting) {
		case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
			return true;
		case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
		case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
		case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
			return false;
		default:
			return defaultEnabled;
		}
	}

	public static boolean isAppRunning(String packageName) {
		// With no ActivityManager available, the app is reported as not running.
		if (AppManager.sAM == null) return false;
		List<ActivityManager.RunningAppProcessInfo> processes = AppManager.sAM.getRunningAppProcesses();
		if (processes == null) return false;
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// Either the main process or a named sub-process counts. "com.x:remote" matches com.x,
			// but "com.xy" does not, because the colon is required.
			if (process.processName.equals(packageName)
					|| process.processName.startsWith(packageName + ":")) {
				return true;
			}
			// A process whose package list contains the package also counts, so a process shared
			// by several packages matches each of them.
			if (process.pkgList != null && Arrays.asList(process.pkgList).contains(packageName)) {
				return true;
			}
		}
		return false;
	}

	public static boolean listHasPackage(String packageName, List<App> apps) {
		if (apps == null) return false;
		for (App app : apps) {
			// packageName must not be null, but entries whose package name is null are skipped
			// without error.
			if (packageName.equals(app.getPackageName())) return true;
		}
		return false;
	}

	public static boolean isAnyChecked(List<App> apps) {
		if (apps == null) return false;
		for (App app : apps) {
			if (app.isChecked()) return true;
		}
		return false;
	}

	/**
	 * The apps whose name or package contains the query (ignoring case); all of them for an
	 * empty query.
	 */
	public static List<App> queryApps(String query, List<App> apps) {
		List<App> result = new ArrayList<App>();
		// A null or blank query becomes empty, which matches every app. apps itself must not be
		// null.
		String q = query == null ? "" : query.trim().toLowerCase();
		for (App app : apps) {
			String name = app.getAppName() == null ? "" : app.getAppName().toLowerCase();
			String pkg = app.getPackageName() == null ? "" : app.getPackageName().toLowerCase();
			// For example, the query "Map" matches any app whose name or package contains "map" in
			// any case.
			if (q.length() == 0 || name.contains(q) || pkg.contains(q)) {
				result.add(app);
			}
		}
		return result;
	}

	/* ---------------------------------------------------------------- */
	/* Intents                                                          */
	/* ---------------------------------------------------------------- */

	/**
	 * @return false if the package has no launcher activity
	 */
	public static boolean launchApp(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) return false;
		// The context may not be an activity, and starting an activity from outside one needs a
		// new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the system's app info screen for the package.
	 */
	public static void openAppDetails(Context context, String packageName) {
		Intent intent = new Intent();
		// From API 9 the public details action is used. Older releases start the settings activity
		// directly, with an extra key that differs between API 8 and earlier.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.setData(Uri.fromParts("package", packageName, null));
		} else {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra(Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO ? "pkg"
					: "com.android.settings.ApplicationPkgName", packageName);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "No app details screen for " + packageName);
		}
	}

	public static void openMarketDetails(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		// An activity context can start the store page in its own task. Any other context needs a
		// new task.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "No market app to show " + packageName);
		}
	}

	/**
	 * Ends the package's processes without root (this app itself is left alone).
	 */
	public static void restartPackage(Context context, String packageName) {
		// Skipping its own package keeps the manager from ending its own process.
		if (packageName.equals(context.getPackageName())) return;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// killBackgroundProcesses only ends processes in the background, so a package in the
			// foreground keeps running.
			am.killBackgroundProcesses(packageName);
		} else {
			am.restartPackage(packageName);
		}
	}

	/* ---------------------------------------------------------------- */
	/* Ignore list (default SharedPreferences, AppManager.KEY_EXCLUDED_   */
	/* LIST, packages separated by commas)                              */
	/* ---------------------------------------------------------------- */

	public static List<String> getIgnoreList(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A null value means the list was never saved, and the defaults are used. After the first
		// save, even with every package removed, the defaults do not come back.
		String saved = prefs.getString(AppManager.KEY_EXCLUDED_LIST, null);
		List<String> list = new ArrayList<String>();
		if (saved == null) {
			list.addAll(Arrays.asList(StaticVariables.DEFAULT_EXCLUDE_LIST));
		} else {
			// Package names must not contain commas. Empty pieces are skipped, so a stored value
			// with no entries reads as an empty list.
			for (String pkg : saved.split(",")) {
				if (pkg.length() > 0) list.add(pkg);
			}
		}
		return list;
	}

	public static boolean isAppOnIgnoreList(String packageName, List<String> ignoreList) {
		return ignoreList != null && ignoreList.contains(packageName);
	}

	public static boolean addPackageToIgnoreList(Context context, String packageName) {
		List<String> list = getIgnoreList(context);
		// A package is added only once, so the saved list has no duplicates.
		if (!list.contains(packageName)) list.add(packageName);
		return saveIgnoreList(context, list);
	}

	public static boolean removePackageFromIgnoreList(Context context, String packageName) {
		List<String> list = getIgnoreList(context);
		// An absent package leaves the list unchanged, but it is still written back.
		list.remove(packageName);
		return saveIgnoreList(context, list);
	}

	private static boolean saveIgnoreList(Context context, List<String> list) {
		// commit writes synchronously and reports whether the write succeeded. Any save also
		// stores the defaults that were read in, if nothing had been saved before.
		return PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(AppManager.KEY_EXCLUDED_LIST, TextUtils.join(",", list)).commit();
	}

	/* ---------------------------------------------------------------- */
	/* Share                                                            */
	/* ---------------------------------------------------------------- */

	/**
	 * One line per app: its name, optionally its version, and its Play Store link. With html the
	 * name is a link and lines end with &lt;br&gt;. The plug line advertises this app.
	 */
	public static String getShareMessage(List<App> apps, boolean html, boolean includePlug,
			boolean includeVersion, boolean useBitly) {
		// useBitly: no link-shortening service is reachable, so the plain link is given either way.
		StringBuilder sb = new StringBuilder();
		for (App app : apps) {
			// An app with no name is listed under its package name.
			String name = app.getAppName() != null ? app.getAppName() : app.getPackageName();
			String version = includeVersion && app.getVersionName() != null
					? " v" + app.getVersionName() : "";
			String link = MARKET_LINK + app.getPackageName();
			if (html) {
				// The name and the version are HTML-escaped so that characters such as & or < in
				// them do not break the markup.
				sb.append("<a href=\"").append(link).append("\">").append(TextUtils.htmlEncode(name))
						.append("</a>").append(TextUtils.htmlEncode(version)).append("<br>\n");
			} else {
				sb.append(name).append(version).append(": ").append(link).append("\n");
			}
		}
		if (includePlug) {
			String link = MARKET_LINK + StaticVariables.PRO_PACKAGE_NAME;
			if (html) {
				sb.append("<br>\nShared with <a href=\"").append(link).append("\">App Manager</a>");
			} else {
				sb.append("\nShared with App Manager: ").append(link);
			}
		}
		// trim drops the last newline, and also the leading newline when apps is empty. For
		// example, one app without the plug gives a single line, "Name v1.0: " followed by the
		// link.
		return sb.toString().trim();
	}

	/* ---------------------------------------------------------------- */
	/* Toasts and notifications                                         */
	/* ---------------------------------------------------------------- */

	public static void showToast(Context context, String msg, boolean longDuration) {
		Toast.makeText(context, msg, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/**
	 * A toast showing the icon left of the message.
	 */
	public static void showToast(Context context, String msg, int iconRes, boolean longDuration) {
		// 8 dip of padding is converted to pixels once, and the right side gets twice as much.
		int pad = convertDIPToPX(context.getResources(), 8);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(pad, pad, pad * 2, pad);
		// The background is a dark grey with alpha 0xdd, so it is mostly opaque.
		layout.setBackgroundColor(Color.argb(0xdd, 0x22, 0x22, 0x22));
		ImageView icon = new ImageView(context);
		icon.setImageResource(iconRes);
		icon.setPadding(0, 0, pad, 0);
		layout.addView(icon);
		TextView text = new TextView(context);
		text.setText(msg);
		text.setTextColor(Color.WHITE);
		layout.addView(text);
		Toast toast = new Toast(context);
		toast.setView(layout);
		toast.setDuration(longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Posts a notification that opens the app when touched and goes away then.
	 */
	public static void showNotification(Context context, CharSequence tickerText,
			CharSequence contentTitle, CharSequence contentText, int id) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Auto-cancel removes the notification once it is touched. The tap opens AppManager
		// through getAppIntent.
		Notification n = new Notification.Builder(context)
				.setSmallIcon(R.drawable.notification_icon)
				.setTicker(tickerText)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(getAppIntent(context))
				.setAutoCancel(true)
				.getNotification();
		// Posting with an id already showing replaces that notification.
		nm.notify(id, n);
	}

	/**
	 * Posts an ongoing notification with a progress bar (layout notification_progress) and returns
	 * it; callers update contentView (status_progress, status_pbar_count, status_pbar_msg) and
	 * notify again. A max of 0 shows an indeterminate bar.
	 */
	public static Notification startNotificationProgress(Context context, NotificationManager nm,
			int max, int progress, String title, int iconRes, int id) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_progress);
		views.setImageViewResource(R.id.status_icon, iconRes);
		views.setTextViewText(R.id.status_title, title);
		// The bar is indeterminate when max is 0 or less. Otherwise the count reads, for example,
		// "3/10" for progress 3 of max 10.
		views.setProgressBar(R.id.status_progress, max, progress, max <= 0);
		views.setTextViewText(R.id.status_pbar_count, max > 0 ? progress + "/" + max : "");
		views.setTextViewText(R.id.status_pbar_msg, "");
		Notification n = new Notification.Builder(context)
				.setSmallIcon(iconRes)
				.setTicker(title)
				.setWhen(System.currentTimeMillis())
				.setOngoing(true)
				.setContent(views)
				.setContentIntent(getAppIntent(context))
				.getNotification();
		// Kept as the contentView so that callers can update it.
		n.contentView = views;
		// Because the notification is ongoing, the caller must cancel it with the same id when the
		// work ends.
		nm.notify(id, n);
		return n;
	}

	private static PendingIntent getAppIntent(Context context) {
		Intent intent = new Intent(context, AppManager.class);
		// Request code 0 and no flags mean that every call gets the same PendingIntent for this
		// intent.
		return PendingIntent.getActivity(context, 0, intent, 0);
	}
}
