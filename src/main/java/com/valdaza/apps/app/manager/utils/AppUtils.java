/*
 * Root-shell and package-manager helpers for an app manager: backing up and restoring apks and
 * data, installing, uninstalling, moving and converting packages, resetting file ownership and
 * modes, and opening settings, market and installer screens. Most operations build busybox or pm
 * command strings, pass every path or name through shellQuote so each lands as one shell word, and
 * hand them to RootUtils.runAsRoot, returning its CommandResult or a boolean taken from it. The
 * move and convert operations share one staging file, tmp.apk in the app's files directory, so
 * they expect to run one at a time. Backup locations come from the backup_folder preference, which
 * defaults to appManagerDir.
 */
package com.valdaza.apps.app.manager.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdaza.apps.DrawableIds;
import com.valdaza.apps.StringIds;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.dialog.AlertDialogBuilder;
import com.valdaza.apps.dialog.ProgressDialogWrapper;
import com.valdaza.apps.root.BinaryUtils;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.shell.CommandResult;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.task.manager.util.TaskUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParserException;

public final class AppUtils {

	/**
	 * Default backup root used by getBackupFolder when no preference is stored. This field and
	 * storageRoot each call RootUtils.getStoragePath once, at class load.
	 */
	public static final String appManagerDir = new StringBuilder().append(RootUtils.getStoragePath())
			.append("/App_Manager").toString();
	public static final String storageRoot = RootUtils.getStoragePath();
	/**
	 * Root of the per-app external data folders. getAppDataDir joins a package name under it, and
	 * backupData, getCacheDir and getAppSize all build on that.
	 */
	public static final File androidDataDir = new File(storageRoot, "/Android/data/");

	/**
	 * Compares the installed versionCode with the one carried in appInfo.packageInfo. Returns 0
	 * when they are equal, 1 when the installed one is newer, 2 when it is older and 3 when the
	 * package is not installed. Example: installed 12 against 10 gives 1.
	 */
	public static final int compareInstalledVersion(Context context,
			AppInfo appInfo) {
		int installedVersionCode;
		try {
			installedVersionCode = context.getPackageManager()
					.getPackageInfo(appInfo.packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package cannot be compared, so it gets its own code, apart from the three
			// comparison outcomes.
			return 3;
		}
		if (installedVersionCode == appInfo.packageInfo.versionCode)
			return 0;
		return installedVersionCode > appInfo.packageInfo.versionCode ? 1 : 2;
	}

	/**
	 * Sums file lengths under folder recursively, skipping any direct child whose path relative to
	 * folder equals one of the exclusions. The recursive call passes no exclusions, so they are
	 * matched against direct children only. An unreadable or missing folder makes listFiles return
	 * null, giving 0. Example: cache (5 bytes) and files (3 bytes) with exclusion "cache" gives 3.
	 */
	private static long getSizeExcluding(File folder, String... excluding) {
		long size = 0;
		File[] children = folder.listFiles();
		if (children == null)
			return 0;

		for (File child : children) {
			boolean excluded = false;
			if (excluding != null) {
				String path = folder.getAbsolutePath() + File.separator;
				// Strips the folder's own path and separator, so /sd/Android/data/pkg/cache
				// becomes "cache" for the comparison below.
				String relative = child.getAbsolutePath().replaceFirst(path, "");
				for (String exclusion : excluding)
					if (relative.equals(exclusion))
						excluded = true;
			}
			if (!excluded) {
				size += child.isDirectory() ? getSizeExcluding(child) : child.length();
			}
		}
		return size;
	}

	/**
	 * Reads the installLocation attribute from the target package's compiled manifest through a
	 * context created for that package. Apps with FLAG_EXTERNAL_STORAGE or flag bit 1048576 set
	 * return Unknown at once; so do lookup or parse failures, a missing attribute, and a value
	 * that matches no InstallLocation.
	 */
	public static InstallLocation getInstallLocation(Context context,
			ApplicationInfo appInfo) {
		if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0 || (appInfo.flags & 1048576) != 0)
			return InstallLocation.Unknown;
		try {
			Context packContext = context.createPackageContext(
					appInfo.packageName, 0);
			AssetManager am = packContext.getAssets();
			XmlResourceParser parser = am
					.openXmlResourceParser("AndroidManifest.xml");
			try {

				int eventType = parser.getEventType();
				while (eventType != XmlResourceParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlResourceParser.START_TAG:
						// Only the root manifest element carries installLocation; every other
						// start tag is passed over.
						if (parser.getName().matches("manifest")) {
							try {
								for (int i = 0; i < parser.getAttributeCount(); i++) {
									if (parser.getAttributeName(i).matches(
											"installLocation")) {
										// The attribute is parsed as a number and compared against
										// each constant's getValue, returning the first match; a
										// non-numeric value falls into the catch below and yields
										// Unknown.
										int value = Integer.parseInt(parser
												.getAttributeValue(i));
										for (InstallLocation loc : InstallLocation
												.values()) {
											if (loc.getValue() == value)
												return loc;
										}
									}
								}
							} catch (NumberFormatException e1) {
								return InstallLocation.Unknown;
							}
						}
						break;
					}
					// nextToken also walks text and other non-tag tokens, and the loop stops only
					// at END_DOCUMENT.
					eventType = parser.nextToken();
				}
			} catch (IOException e) {
				Log.e("AppUtils", "Failed getting install location for "
						+ appInfo.packageName, e);
			} catch (XmlPullParserException e) {
				Log.e("AppUtils", "Failed getting install location for "
						+ appInfo.packageName, e);
			} finally {
				// Runs on every exit from the try, including the early returns from inside the
				// loop.
				parser.close();
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("AppUtils", "Failed getting install location for "
					+ appInfo.packageName, e);
		} catch (IOException e) {
			Log.e("AppUtils", "Failed getting install location for "
					+ appInfo.packageName, e);
		}
		return InstallLocation.Unknown;
	}

	/**
	 * Copies the apk at sourceDir to outputPath by trying, in order, busybox cp, busybox cp -f, a
	 * cat redirect and dd, stopping at the first attempt that succeeds and leaves the output file
	 * in place. Returns the result of the last attempt run, so when all four fail the dd result is
	 * returned.
	 */
	public static CommandResult copyApk(Context context, AppInfo appInfo,
			File outputPath) {
		// For apks under /system, the system partition is remounted read-write before any copy is
		// tried.
		if (appInfo.sourceDir.startsWith("/system"))
			Remounter.mountSystemRw();

		String busybox = BinaryUtils.getBinaryPath(context, "busybox");

		File apkFile = new File(appInfo.sourceDir);
		String[] commands = new String[4];
		commands[0] = busybox + " cp " + shellQuote(apkFile) + " " + shellQuote(outputPath);
		commands[1] = busybox + " cp -f " + shellQuote(apkFile) + " "
				+ shellQuote(outputPath);
		commands[2] = "cat " + shellQuote(apkFile) + " > " + shellQuote(outputPath);
		commands[3] = "dd if=" + shellQuote(apkFile) + " of=" + shellQuote(outputPath);

		File outputFolder = outputPath.getParentFile();

		// The parent folder is created by the app first; only if that fails is mkdir -p run as
		// root.
		if (!outputFolder.exists() && !outputFolder.mkdirs())
			RootUtils.runAsRoot(new String[] { busybox + " mkdir -p " + shellQuote(outputFolder) });

		CommandResult result = null;

		// Readable apks are copied without root, the others with root
		if (apkFile.canRead()) {
			// Readable apks go through plain RootUtils.runCommands; the root branch below runs the
			// same four commands with runAsRoot.
			for (String command : commands) {
				result = RootUtils.runCommands(new String[] { command });
				// Both checks are required: the loop moves on when a command reports success but
				// the output file is not there.
				if (result.isSuccess() && outputPath.exists())
					break;
			}
		} else {
			for (String command : commands) {
				result = RootUtils.runAsRoot(new String[] { command });
				if (result.isSuccess() && outputPath.exists()) {
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Builds a single tar -czf command that archives dataDir, adding an --exclude for each
	 * exclusion and, when backupSd is set, the app's folder under Android/data. max bounds the
	 * sd-card folder's size as measured by getSizeExcluding; max at 0 or below sets no bound.
	 */
	public static CommandResult backupData(Context context, AppInfo appInfo,
			File outputPath, boolean backupSd, long max, String... excluding) {
		String busybox = BinaryUtils.getBinaryPath(context, "busybox");

		File outputFolder = outputPath.getParentFile();
		if (!outputFolder.exists() && !outputFolder.mkdirs())
			RootUtils.runAsRoot(new String[] { busybox + " mkdir -p " + shellQuote(outputFolder) });

		StringBuilder command = new StringBuilder();
		command.append(busybox + " tar -czf " + shellQuote(outputPath) + " ");
		if (excluding != null)
			for (String exclusion : excluding)
				command.append("--exclude=" + shellQuote(exclusion) + " ");

		command.append(shellQuote(appInfo.dataDir));

		// Example: with max 33554432 and an sd folder totalling 40000000 bytes, the folder is
		// dropped and only dataDir is archived.
		if (backupSd) {
			File appSdDataDir = getAppDataDir(appInfo.packageName);

			// The sd-card data is left out when it is larger than max
			if (appSdDataDir.exists()
					&& !(max > 0 && getSizeExcluding(appSdDataDir, excluding) > max))
				command.append(" " + shellQuote(appSdDataDir.getAbsolutePath()));
		}

		return RootUtils.runAsRoot(new String[] { command.toString() });
	}

	/**
	 * Same as backupData with sd-card data included and capped at 33554432 bytes.
	 */
	public static CommandResult backupDataWithDefaults(Context context, AppInfo appInfo,
			File outputPath, String... excluding) {
		return backupData(context, appInfo, outputPath, true, 33554432L,
				excluding);
	}

	/**
	 * Resets owner, group and mode on the apk, the data folder, each subfolder and the files
	 * directly inside each subfolder, with rules chosen by app kind and folder name. When the uid
	 * is "-1" nothing is run and an empty CommandResult comes back.
	 */
	public static CommandResult fixPermissions(Context context,
			AppInfo appInfo, boolean killPackage) {
		List<String> commands = new ArrayList<String>();

		String busybox = BinaryUtils.getBinaryPath(context, "busybox");

		String apk = appInfo.sourceDir;
		String dataDir = appInfo.getDataDir();
		String uid = appInfo.getUid(context.getPackageManager());

		// Lists every subdirectory of dataDir at any depth; the output is split on line breaks
		// into one path per entry.
		CommandResult result = RootUtils.runAsRoot(new String[] { busybox
				+ " find " + shellQuote(dataDir) + " -mindepth 1 -type d" });

		String[] folders = null;

		if (result.isSuccess() && result.output != null) {
			folders = result.output.split("[\r\n]+");
		}

		// If the listing fails or prints nothing, the four standard data subfolders are used
		// instead.
		if (folders == null)
			folders = new String[] { dataDir + File.separator + "lib",
					dataDir + File.separator + "shared_prefs",
					dataDir + File.separator + "databases",
					dataDir + File.separator + "cache" };

		// For forward-locked apps the apk path is reread from the package manager; if the package
		// is not found, appInfo's sourceDir is kept.
		if (appInfo.isForwardLocked()) {
			try {
				apk = context.getPackageManager().getApplicationInfo(
						appInfo.packageName, 0).sourceDir;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		String fileOwner;
		String fileGroup;
		String filePerms;
		String folderPerms;

		if (!uid.equals("-1")) {
			// Apks under /mnt/asec sit on a separate mount, which is remounted read-write so the
			// chown and chmod calls below can apply.
			if (apk.startsWith("/mnt/asec"))
				Remounter.remount(apk, "rw");

			// System apks get owner and group 0 with 0644; privileged apks owner 1000, group uid
			// and 0640; all others owner and group 1000 with 0644.
			if (appInfo.isSystemApp()) {
				Remounter.mountSystemRw();
				commands.add(busybox + " chown 0 " + shellQuote(apk));
				commands.add(busybox + " chown :0 " + shellQuote(apk));
				commands.add(busybox + " chmod 0644 " + shellQuote(apk));
			} else if (appInfo.isPrivileged()) {
				commands.add(busybox + " chown 1000 " + shellQuote(apk));
				commands.add(busybox + " chown :" + shellQuote(uid) + " " + shellQuote(apk));
				commands.add(busybox + " chmod 0640 " + shellQuote(apk));
			} else {
				commands.add(busybox + " chown 1000 " + shellQuote(apk));
				commands.add(busybox + " chown :1000 " + shellQuote(apk));
				commands.add(busybox + " chmod 0644 " + shellQuote(apk));
			}

			commands.add(busybox + " chmod 0755 " + shellQuote(dataDir));
			commands.add(busybox + " chown " + shellQuote(uid) + " " + shellQuote(dataDir));
			commands.add(busybox + " chown :" + shellQuote(uid) + " " + shellQuote(dataDir));

			for (String folder : folders) {
				String name = folder;
				String slash = File.separator;
				// Takes the last path segment as the name unless the only separator is the leading
				// one. Example: /data/data/pkg/databases gives "databases". Rules follow the name
				// alone, so a nested folder called cache also gets the cache rules.
				if (folder.lastIndexOf(slash) != 0)
					name = folder.substring(folder.lastIndexOf(slash) + 1);
				// lib: owner and group 1000, 0755 for folder and files. shared_prefs and
				// databases: uid, files 0660 in a 0771 folder. cache: uid, files 0600. Any other
				// folder: uid, 0771 for both.
				if (name.equals("lib")) {
					fileOwner = "1000";
					fileGroup = "1000";
					filePerms = "0755";
					folderPerms = "0755";
				} else if (name.equals("shared_prefs")
						|| name.equals("databases")) {
					fileOwner = uid;
					fileGroup = uid;
					filePerms = "0660";
					folderPerms = "0771";
				} else if (name.equals("cache")) {
					fileOwner = uid;
					fileGroup = uid;
					filePerms = "0600";
					folderPerms = "0771";
				} else {
					fileOwner = uid;
					fileGroup = uid;
					filePerms = "0771";
					folderPerms = "0771";
				}

				commands.add(busybox + " chmod " + folderPerms + " "
						+ shellQuote(folder));
				commands.add(busybox + " chown " + shellQuote(fileOwner) + " " + shellQuote(folder));
				commands.add(busybox + " chown :" + shellQuote(fileGroup) + " "
						+ shellQuote(folder));

				// maxdepth 1 limits each pass to files directly in this folder; deeper files are
				// reached through their own folder entries from the listing. The ! -perm, ! -user
				// and ! -group filters restrict chmod and chown to files not already matching.
				String findCommand = busybox + " find " + shellQuote(folder)
						+ " -type f -maxdepth 1";
				commands.add(findCommand + " ! -perm " + filePerms + " -exec "
						+ busybox + " chmod " + filePerms + " {} ';'");
				commands.add(findCommand + " ! -user " + shellQuote(fileOwner) + " -exec "
						+ busybox + " chown " + shellQuote(fileOwner) + " {} ';'");
				commands.add(findCommand + " ! -group " + shellQuote(fileGroup) + " -exec "
						+ busybox + " chown :" + shellQuote(fileGroup) + " {} ';'");
			}

			// With killPackage set, the package's processes are killed by name and a fixed marker
			// line is echoed as the last command.
			if (killPackage) {
				commands.add(busybox + " killall " + shellQuote(appInfo.packageName));
				commands.add("echo '----fix-permissions-complete----'");
			}
		} else {
			Log.i("AppUtils",
					"Failed getting UID for " + appInfo.packageName);
			return new CommandResult();
		}

		return RootUtils.runAsRoot(commands.toArray(new String[0]));
	}

	/**
	 * Extracts a gzipped tar as root, excluding the given paths. A leading separator is removed
	 * from each exclusion because tar records absolute paths without it, so /data/data/pkg/cache
	 * is matched as data/data/pkg/cache.
	 */
	public static CommandResult extractArchive(Context context, File tarFile,
			String... excluding) {
		String busybox = BinaryUtils.getBinaryPath(context, "busybox");
		String untar = busybox + " tar zxvf " + shellQuote(tarFile);
		if (excluding != null) {
			for (String exclusion : excluding) {
				if (exclusion.startsWith(File.separator))
					exclusion = exclusion.substring(1);
				untar += " --exclude=" + shellQuote(exclusion);
			}
		}
		return RootUtils.runAsRoot(new String[] { untar });
	}

	/**
	 * Uninstalls without -k, so the app's data is removed along with it.
	 */
	public static CommandResult uninstallApp(ApplicationInfo app) {
		return uninstallPackage(false, app);
	}

	/**
	 * Reinstall install (-r) with the fixed installer name shown and no location switch.
	 */
	public static CommandResult installApk(String apkPath) {
		return installPackage(true, null, "com.android.vending", apkPath);
	}

	/**
	 * Runs pm uninstall, adding -k when keepData is set. For system apps the apk and any odex
	 * beside it are first deleted from the remounted system partition; those deletions are not
	 * checked, and the result returned is pm's.
	 */
	private static CommandResult uninstallPackage(boolean keepData,
			ApplicationInfo app) {
		StringBuilder cmd = new StringBuilder();
		cmd.append("pm uninstall ");

		if (keepData)
			cmd.append("-k ");
		cmd.append(shellQuote(app.packageName));

		boolean isSystem = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

		// System apps are removed from the system partition together with their odex
		if (isSystem) {
			File odex = getOdexPath(app.sourceDir);
			// No Context is available here, so busybox is looked up with findBinaryPath instead of
			// getBinaryPath.
			String busybox = BinaryUtils.findBinaryPath("busybox");

			Remounter.mountSystemRw();

			RootUtils.runAsRoot(new String[] { busybox + " rm " + shellQuote(app.sourceDir) });

			if (odex.exists())
				RootUtils.runAsRoot(new String[] { busybox + " rm " + shellQuote(odex) });
		}

		return RootUtils.runAsRoot(new String[] { cmd.toString() });
	}

	/**
	 * Builds pm install with flags in a fixed order: -i installer, then the location switch, then
	 * -r. Null or empty installer is dropped, and the location switch is kept only when it is
	 * exactly "-s" or "-f". Example: (true, "-s", "x", "/f.apk") gives pm install -i 'x' -s -r
	 * '/f.apk'.
	 */
	public static CommandResult installPackage(boolean reinstall,
			String locationSwitch, String installer, String fileLoc) {
		StringBuilder cmd = new StringBuilder();
		cmd.append("pm install ");

		if (installer != null) {
			if (installer.length() > 0)
				cmd.append("-i " + shellQuote(installer) + " ");
		}

		if (locationSwitch != null && locationSwitch.length() > 0) {
			if (locationSwitch.equals("-s") || locationSwitch.equals("-f"))
				cmd.append(locationSwitch + " ");
		}

		if (reinstall)
			cmd.append("-r ");

		cmd.append(shellQuote(fileLoc));

		return RootUtils.runAsRoot(new String[] { cmd.toString() });
	}

	/**
	 * Data backups live at <backup folder>/App_Backups/app_data/<package>.tar.gz.
	 */
	public static File getBackupFile(SharedPreferences prefs,
			String packageName) {
		String path = getBackupFolder(prefs);
		File folder = new File(path, "/App_Backups/app_data");
		return new File(folder, packageName + ".tar.gz");
	}

	/**
	 * Apk backups go to system_apps or user_apps under App_Backups, named <package>.apk.
	 */
	public static File getApkBackupFile(SharedPreferences prefs,
			boolean systemApp, String packageName) {
		String path = getBackupFolder(prefs);

		return systemApp ? new File(new File(path, "/App_Backups/system_apps"),
				packageName + ".apk") : new File(new File(path,
				"/App_Backups/user_apps"), packageName + ".apk");
	}

	public static String getBackupFolder(SharedPreferences prefs) {
		return prefs.getString("backup_folder", appManagerDir);
	}

	/**
	 * Returns the version name cut at its first dash, falling back to versionCode as text when the
	 * name is null. Example: "2.1-beta" gives "2.1"; a name without a dash is returned whole.
	 */
	public static String getCleanVersionName(PackageInfo packageInfo) {
		String versionName = packageInfo.versionName;
		if (versionName == null)
			try {
				versionName = String.valueOf(packageInfo.versionCode);
			} catch (Exception e) {
				e.printStackTrace();
				return versionName;
			}

		try {
			int dashSpot = versionName.indexOf("-");
			if (dashSpot != -1) {
				versionName = versionName.substring(0, dashSpot);
			}
			return versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Counts each item's occurrences in a map, then keeps the first key met with the highest
	 * count. Ties are settled by HashMap iteration order, which is unspecified. A null or empty
	 * list returns null; null items are counted like any other.
	 */
	public static String getMostCommon(List<String> list) {
		String mostCommon = null;
		int score = 0;
		if ((list == null) || (list.isEmpty())) {
			return mostCommon;
		}
		Map<String, Integer> map = new HashMap();
		for (String item : list) {
			if (!map.containsKey(item))
				map.put(item, Integer.valueOf(1));
			else
				map.put(item, Integer.valueOf(map.get(item)
						.intValue() + 1));
		}

		for (String key : map.keySet()) {
			int cur = map.get(key);
			if (cur > score) {
				score = cur;
				mostCommon = key;
			}
		}
		return mostCommon;
	}

	/**
	 * Collects only non-directory entries, depth-first; folders that cannot be listed contribute
	 * nothing.
	 */
	public static final List<File> listFilesRecursive(File folder) {
		List<File> files = new ArrayList<File>();
		File[] kids = folder.listFiles();
		if (kids != null) {
			for (File f : kids) {
				if (f.isDirectory())
					files.addAll(listFilesRecursive(f));
				else
					files.add(f);
			}
		}
		return files;
	}

	/**
	 * True from Froyo on when external storage is not emulated. isExternalStorageEmulated exists
	 * from Honeycomb on, so releases between Froyo and Honeycomb count as available without that
	 * call.
	 */
	public static boolean isExternalStorageAvailable() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				&& ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) || !Environment
						.isExternalStorageEmulated());
	}

	/**
	 * Any component state other than enabled or disabled, such as the default, yields fallback.
	 */
	private static boolean toBooleanSetting(int result, boolean fallback) {
		switch (result) {
		case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
			return true;
		case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
			return false;
		}
		return fallback;
	}

	/**
	 * True only for the two package names listed; showFirstRunDialog skips its dialog for them.
	 */
	public static boolean isToolboxApp(Context context) {
		String appName = context.getPackageName();
		return (appName.equals("com.example.liberty.toolboxpro"))
				|| (appName.equals("com.example.app.manager"));
	}

	public static boolean extractTarArchive(Context context, File tarFile) {
		String busybox = BinaryUtils.getBinaryPath(context, "busybox");
		String untar = busybox + " tar zxvf " + shellQuote(tarFile);
		CommandResult result = RootUtils.runAsRoot(new String[] { untar });
		return result.isSuccess();
	}

	/**
	 * The preference defaults to true, so the first call commits false and shows the dialog and
	 * later calls do not. Returns false only for the toolbox packages, and true otherwise whether
	 * or not the dialog appeared.
	 */
	public static boolean showFirstRunDialog(Context context, String runOncePref) {
		if (isToolboxApp(context)) {
			return false;
		}
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (prefs.getBoolean(runOncePref, true)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(runOncePref, false);
			editor.commit();
			showInfoDialog(context);
		}
		return true;
	}

	/**
	 * Queries the component named after the package itself. toBooleanSetting maps an explicit
	 * enabled or disabled state; the default state or any exception falls back to
	 * applicationInfo.enabled.
	 */
	public static boolean isPackageEnabled(PackageInfo packInfo,
			PackageManager pm) {
		boolean enabled;
		try {
			int enabledSetting = pm.getComponentEnabledSetting(new ComponentName(
					packInfo.packageName, packInfo.packageName));
			enabled = toBooleanSetting(enabledSetting, packInfo.applicationInfo.enabled);
		} catch (IllegalArgumentException e) {
			Log.e("AppUtils", "Failed getting component info for "
					+ packInfo.packageName);
			enabled = packInfo.applicationInfo.enabled;
		} catch (Exception e) {
			Log.e("AppUtils", "Failed getting component info for "
					+ packInfo.packageName);
			enabled = packInfo.applicationInfo.enabled;
		}
		return enabled;
	}

	/**
	 * The file must open as a zip and parse as a package archive; either failure makes it invalid.
	 */
	private static boolean isValidApk(PackageManager pm, File apkFile) {
		String filePath = apkFile.getAbsolutePath();
		return (isValidZip(filePath))
				&& (pm.getPackageArchiveInfo(filePath, 0) != null);
	}

	public static boolean isComponentEnabled(PackageManager pm,
			String pkgName, String className, boolean fallback) {
		int enabledSetting = pm.getComponentEnabledSetting(new ComponentName(pkgName,
				className));
		return toBooleanSetting(enabledSetting, fallback);
	}

	/**
	 * Same as extractTarArchive, but with the busybox path supplied by the caller.
	 */
	public static boolean extractTarArchiveWithBusybox(String busybox, File tarFile) {

		String untar = busybox + " tar zxvf " + shellQuote(tarFile);
		CommandResult result = RootUtils.runAsRoot(new String[] { untar });
		return result.isSuccess();
	}

	/**
	 * The "cache" exclusion is passed to tar and also drops the cache folder from the sd-card size
	 * count made by getSizeExcluding.
	 */
	public static CommandResult backupDataWithoutCache(Context context,
			AppInfo appInfo, File outputPath) {
		return backupData(context, appInfo, outputPath, true, 33554432L,
				new String[] { "cache" });
	}

	public static CommandResult disablePackage(String packageName) {
		return RootUtils.runAsRoot(new String[] { "pm disable " + shellQuote(packageName) });
	}

	public static String getShortVersionName(PackageInfo packInfo) {
		String version = getCleanVersionName(packInfo);
		return version.length() < 8 ? version : version.substring(0, 7);
	}

	/**
	 * Shows a non-cancelable info dialog with custom fonts; the negative button dismisses it and
	 * the positive button gets a DialogClickListener for this context.
	 */
	public static void showInfoDialog(Context context) {
		AssetManager assets = context.getAssets();
		ProgressDialogWrapper dialog = new AlertDialogBuilder(context)
				.setCancelable(false).setIcon(DrawableIds.dialogIcon)
				.setTitle(StringIds.infoDialogTitle)
				.setMessageTypeface(assets, "fonts/Roboto-Regular.ttf")
				.setTitleTypeface(assets, "fonts/Roboto-Light.ttf")
				.setMessage(context.getText(StringIds.infoDialogMessage).toString())
				.setNegativeButton(StringIds.negativeButtonText, ProgressDialogWrapper.DISMISS_LISTENER)
				.setPositiveButton(StringIds.positiveButtonText, new DialogClickListener(context))
				.create();
		dialog.getMessageView().setText(context.getText(StringIds.infoDialogMessage));
		dialog.show();
	}

	/**
	 * Returns true without work when the app is already on the sd card. Otherwise the apk is
	 * staged in tmp.apk, validated, uninstalled with data kept, then reinstalled with -s and -r.
	 * Validation comes before the uninstall so a broken copy stops the move while the app is still
	 * installed; if the reinstall fails after a successful uninstall, false is returned and the
	 * data kept by -k remains.
	 */
	public static boolean moveToSdCard(Context context,
			AppInfo appInfo) {
		boolean success = true;
		if (appInfo.isOnSdCard())
			return success;
		PackageManager pm = context.getPackageManager();

		File tmp = new File(context.getFilesDir(), "tmp.apk");

		File apk = new File(appInfo.sourceDir);

		if (tmp.exists())
			tmp.delete();

		if (appInfo.isSystemApp()) {
			Remounter.mountSystemRw();
		}

		if (!RootUtils.copyFile(apk, tmp)) {
			Log.d("AppUtils", "Failed copying " + apk + " to " + tmp);
			success = false;
		} else {
			// The staged copy is made readable to all so the package manager can read it during
			// install.
			RootUtils.runAsRoot(new String[] { "chmod 0644 \"" + tmp + "\"" });

			if (!isValidApk(pm, tmp)) {
				Log.d("AppUtils", tmp + " is not a valid APk");
				success = false;
			} else if (!uninstallPackage(true, appInfo.applicationInfo)
					.isSuccess()) {
				Log.d("AppUtils", "failed to uninstall " + appInfo.packageName);
				success = false;
			} else {
				CommandResult result = installPackage(true, "-s", "com.android.vending",
						tmp.getAbsolutePath());
				tmp.delete();
				success = result.isSuccess();
			}
		}
		return success;
	}

	/**
	 * Mirror of moveToSdCard for apps on the sd card, reinstalling with -f for internal storage;
	 * the same staging file, order of steps and failure results apply.
	 */
	public static boolean moveToInternalStorage(Context context,
			AppInfo appInfo) {
		boolean success = true;
		if (!appInfo.isOnSdCard()) {
			return success;
		}
		PackageManager pm = context.getPackageManager();

		String busybox = BinaryUtils.getBinaryPath(context, "busybox");

		File tmp = new File(context.getFilesDir(), "tmp.apk");

		File apk = new File(appInfo.sourceDir);

		if (tmp.exists()) {
			tmp.delete();
		}

		if (appInfo.isSystemApp()) {
			Remounter.mountSystemRw();
		}

		if (!RootUtils.copyFile(apk, tmp))
			success = false;
		else {
			RootUtils.runAsRoot(new String[] { "chmod 0644 \"" + tmp + "\"" });

			if (!isValidApk(pm, tmp))
				success = false;
			else if (!uninstallPackage(true, appInfo.applicationInfo)
					.isSuccess()) {
				success = false;
			} else {
				CommandResult result = installPackage(true, "-f", "com.android.vending",
						tmp.getAbsolutePath());
				tmp.delete();
				success = result.isSuccess();
			}
		}
		return success;
	}

	/**
	 * Tries the generic manage-applications settings action first, then the explicit
	 * ManageApplications component; false only when neither resolves.
	 */
	public static boolean openAppSettings(Context context) {
		try {
			Intent intent = new Intent();
			intent.setAction("android.settings.MANAGE_APPLICATIONS_SETTINGS");
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			try {
				Intent intent = new Intent("android.intent.action.MAIN");
				intent.addCategory("android.intent.category.LAUNCHER");
				intent.setComponent(new ComponentName("com.android.settings",
						"com.android.settings.ManageApplications"));
				context.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e2) {
			}
			return false;
		}
	}

	/**
	 * Picks the app details screen by release: before Froyo the package goes in the
	 * ApplicationPkgName extra, on Froyo in the "pkg" extra, and later as a data URI with scheme
	 * "pkg". Any exception from startActivity yields false.
	 */
	public static boolean openInstalledAppDetails(Context context,
			String packageName) {
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			intent.setClassName("com.android.settings",
					"com.android.settings.InstalledAppDetails");
			intent.putExtra("com.android.settings.ApplicationPkgName",
					packageName);
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
			intent.setClassName("com.android.settings",
					"com.android.settings.InstalledAppDetails");
			intent.putExtra("pkg", packageName);
		} else {
			intent.setClassName("com.android.settings",
					"com.android.settings.applications.InstalledAppDetails");
			intent.setData(Uri.fromParts("pkg", packageName, null));
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public static CommandResult enablePackage(String packageName) {
		return RootUtils.runAsRoot(new String[] { "pm enable " + shellQuote(packageName) });
	}

	/**
	 * One shell line runs pm clear and, only if it exits non-zero, deletes /data/data/<package> as
	 * the fallback.
	 */
	public static CommandResult clearAppData(String packageName) {
		String busybox = BinaryUtils.findBinaryPath("busybox");
		String command = "if ! pm clear " + shellQuote(packageName) + " ; then ";
		command += busybox + " rm -rf " + shellQuote("/data/data/" + packageName) + " ; fi";
		return RootUtils.runAsRoot(new String[] { command });
	}

	/**
	 * Stages the apk in tmp.apk as root, checks it is a zip, uninstalls with data kept, remounts
	 * /system, copies to /system/.tmp.apk and renames it to /system/app/<package>.apk, removing
	 * any file already at that name. Staging inside /system makes the last step a rename on the
	 * same partition; its result decides the return value.
	 */
	public static boolean convertToSystemApp(Context context,
			AppInfo appInfo) {
		boolean success = true;
		if (appInfo.isSystemApp()) {
			Log.i("AppUtils", appInfo.packageName + " already is a system app.");
			return success;
		}

		String busybox = BinaryUtils.getBinaryPath(context, "busybox");
		File tmp = new File(context.getFilesDir(), "tmp.apk");
		File toInstall = new File("/system/app/" + appInfo.packageName + ".apk");
		File tmpSys = new File("/system/.tmp.apk");

		String[] commands = { busybox + " cp " + shellQuote(appInfo.sourceDir) + " "
				+ shellQuote(tmp), busybox + " chmod 0644 " + shellQuote(tmp) };
		CommandResult result = RootUtils.runAsRoot(commands);

		if ((!result.isSuccess()) || (!isValidZip(tmp.getAbsolutePath()))) {
			Log.d("AppUtils", "Failed creating tmp apk file.");
			success = false;
		} else {
			result = uninstallPackage(true, appInfo.applicationInfo);

			if (!result.isSuccess()) {
				Log.d("AppUtils", "Failed uninstalling the app to convert");
				success = false;
			} else if (!Remounter.mountSystemRw()) {
				Log.d("AppUtils", "Failed mounting the system read/write");
				success = false;
			} else {
				commands = new String[] { busybox + " cp " + shellQuote(tmp) + " "
						+ shellQuote(tmpSys),
						busybox + " chmod 0644 " + shellQuote(tmpSys) };

				RootUtils.runAsRoot(commands);

				if (toInstall.exists()) {
					RootUtils.runAsRoot(new String[] { busybox + " rm " + shellQuote(toInstall) });
				}

				result = RootUtils.runAsRoot(new String[] { busybox + " mv " + shellQuote(tmpSys) + " "
						+ shellQuote(toInstall) });

				tmp.delete();

				success = result.isSuccess();
			}
		}
		return success;
	}

	public static boolean openMarket(Context context, String packageName) {
		try {
			context.startActivity(new Intent("android.intent.action.VIEW",
					Uri.parse("market://details?id=" + packageName)));
			return true;
		} catch (ActivityNotFoundException e) {
		}
		return false;
	}

	public static File getDexFile(String sourceDir) {
		String dex = sourceDir.substring(1, sourceDir.length()).replaceAll(
				File.separator, "@")
				+ "@classes.dex";
		File dalvikCacheFile = new File("/data/dalvik-cache/", dex);
		if (!dalvikCacheFile.exists()) {
			File odexFile = getOdexPath(sourceDir);
			if (!odexFile.exists())
				return null;
			return odexFile;
		}
		return dalvikCacheFile;
	}

	/**
	 * Stages the apk as root and checks it is a zip, then deletes the apk and its odex from the
	 * remounted system partition and installs the staged copy through installApk. Deletion results
	 * are not checked; success follows the install result.
	 */
	public static boolean convertToUserApp(Context context,
			AppInfo appInfo) {
		boolean success = true;
		if (!appInfo.isSystemApp()) {
			Log.i("AppUtils", appInfo.packageName + " already is a user app.");
			return success;
		}

		String busybox = BinaryUtils.getBinaryPath(context, "busybox");

		File tmp = new File(context.getFilesDir(), "tmp.apk");
		File odex = getOdexPath(appInfo.sourceDir);

		String[] commands = { busybox + " cp " + shellQuote(appInfo.sourceDir) + " "
				+ shellQuote(tmp), busybox + " chmod 0644 " + shellQuote(tmp) };
		CommandResult result = RootUtils.runAsRoot(commands);

		if ((!result.isSuccess()) || (!isValidZip(tmp.getAbsolutePath()))) {
			Log.d("AppUtils", "Failed creating tmp apk file.");
			success = false;
		} else {
			Remounter.mountSystemRw();

			RootUtils.runAsRoot(new String[] {
					busybox + " rm " + shellQuote(appInfo.sourceDir),
					busybox + " rm " + shellQuote(odex.getPath()) });

			result = installApk(tmp.getAbsolutePath());

			tmp.delete();

			success = result.isSuccess();
		}
		return success;
	}

	/**
	 * Starts the system uninstall screen for the package; no root is used, and false means no
	 * activity handled the intent.
	 */
	public static boolean uninstallViaIntent(Context context, String packageName) {
		Intent intent = new Intent("android.intent.action.DELETE",
				Uri.parse(new StringBuilder("package:").append(packageName)
						.toString()));
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
		}
		return false;
	}

	public static File getAppDataDir(String packageName) {
		return new File(androidDataDir, packageName);
	}

	/**
	 * Checks alignment with zipalign -c 4; exit code 1 means aligning is needed, and any other
	 * code counts as success. Otherwise an aligned copy is written to /cache, validated, copied
	 * over sourceDir, and the apk's owner, group and mode are reset with the same rules as
	 * fixPermissions. The temporary copy is removed in either outcome.
	 */
	public static boolean zipAlignApp(Context context, AppInfo appInfo) {
		boolean success;
		String zipalign = BinaryUtils.getBinaryPath(context, "zipalign");

		CommandResult result = RootUtils
				.runAsRoot(new String[] { zipalign + " -c 4 " + shellQuote(appInfo.sourceDir) });

		// Exit code 1 of the check means the apk still needs aligning
		success = result.exitCode != 1;

		if (!success) {
			Log.i("AppUtils", "Performing zipalign on " + appInfo.sourceDir);
			String busybox = BinaryUtils.getBinaryPath(context, "busybox");
			File alignedFile = new File("/cache/.tmp_" + appInfo.packageName + ".apk");

			result = RootUtils.runAsRoot(new String[] { zipalign + " -f 4 " + shellQuote(appInfo.sourceDir) + " "
					+ shellQuote(alignedFile) });

			if ((result.isSuccess())
					&& (isValidApk(context.getPackageManager(), alignedFile))
					&& RootUtils.runAsRoot(new String[] { busybox + " cp -f " + shellQuote(alignedFile) + " "
							+ shellQuote(appInfo.sourceDir) }).isSuccess()) {
				String busybox2 = BinaryUtils.getBinaryPath(context, "busybox");
				String apk = appInfo.sourceDir;
				// Here the group comes from the numeric applicationInfo.uid rather than
				// AppInfo.getUid as in fixPermissions.
				String uid = String.valueOf(appInfo.applicationInfo.uid);
				String[] commands = new String[3];

				if (appInfo.isSystemApp()) {
					commands[0] = busybox2 + " chown 0 " + shellQuote(apk);
					commands[1] = busybox2 + " chown :0 " + shellQuote(apk);
					commands[2] = busybox2 + " chmod 0644 " + shellQuote(apk);
				} else if (appInfo.isPrivileged()) {
					commands[0] = busybox2 + " chown 1000 " + shellQuote(apk);
					commands[1] = busybox2 + " chown :" + uid + " "
							+ shellQuote(apk);
					commands[2] = busybox2 + " chmod 0640 " + shellQuote(apk);
				} else {
					commands[0] = busybox2 + " chown 1000 " + shellQuote(apk);
					commands[1] = busybox2 + " chown :1000 " + shellQuote(apk);
					commands[2] = busybox2 + " chmod 0644 " + shellQuote(apk);
				}
				RootUtils.runAsRoot(commands);
				success = true;
			} else {
				success = false;
			}
			// zipalign wrote the file as root, so when the app cannot delete it, rm is run as
			// root.
			if ((alignedFile.exists()) && (!alignedFile.delete())) {
				RootUtils.runAsRoot(new String[] { busybox + " rm " + shellQuote(alignedFile) });
			}
		}

		return success;
	}

	/**
	 * Opens the platform package installer on a file URI with the apk MIME type; false when no
	 * activity handles it.
	 */
	public static boolean openApkInstaller(Context context, String apkPath) {
		try {
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setDataAndType(Uri.fromFile(new File(apkPath)),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
		}
		return false;
	}

	/**
	 * fixPermissions with killPackage set, so the package's processes are killed after the reset.
	 */
	public static CommandResult fixAppPermissions(Context context,
			AppInfo appInfo) {
		return fixPermissions(context, appInfo, true);
	}

	/**
	 * Deletes the internal cache under /data/data/<package>, not the external folder returned by
	 * getCacheDir.
	 */
	public static CommandResult clearAppCache(Context context, String packageName) {
		String busybox = BinaryUtils.getBinaryPath(context, "busybox");
		return RootUtils.runAsRoot(new String[] { busybox + " rm -rf " + shellQuote("/data/data/" + packageName + "/cache") });
	}

	/**
	 * Points at the external cache under Android/data/<package>, the folder backupDataWithoutCache
	 * leaves out.
	 */
	public static File getCacheDir(String packageName) {
		return new File(getAppDataDir(packageName), "cache");
	}

	/**
	 * Runs du -Hsk in a su shell on the app's external data folder only; the first
	 * whitespace-separated token is kibibytes, multiplied by 1024. Example: "2048\t/path" gives
	 * 2097152. A failed command or unparsable output returns 0.
	 */
	public static long getAppSize(Context context, String packageName) {
		long size = 0;
		Shell shell = new Shell("su");
		String busybox = BinaryUtils.getBinaryPath(context, "busybox");
		CommandResult result = shell.run(busybox + " du -Hsk " + shellQuote(getAppDataDir(packageName).toString()));
		if (result.isSuccess()) {
			if (result.output != null) {
				String[] split = result.output.split("\\s+");
				try {
					size = Long.parseLong(split[0]) * 1024L;
				} catch (NumberFormatException e) {
					Log.e("AppUtils", "Failed parsing " + result.output);
				}
			}
		}
		return size;
	}

	/**
	 * The single name in alwaysRemovable is allowed first, the bare "android" package is refused,
	 * and processes TaskUtil reports as system are refused. Any other name is refused when it
	 * starts with a blocked prefix; "htc" has no dot, so it matches any name beginning with those
	 * letters.
	 */
	public static boolean isRemovable(String packageName) {
		boolean removable = true;
		String[] alwaysRemovable = { "com.android.chrome" };
		String[] blockedPrefixes = { "com.android", "com.verizon", "com.vzw",
				"htc", "com.amazon.", "com.fusionone.", "com.vcast",
				"com.htc." };
		// Exact names in alwaysRemovable return true before any other check.
		for (String name : alwaysRemovable)
			if (packageName.equals(name))
				return true;
		if (packageName.equals("android"))
			return false;
		if (!TaskUtil.isSystemProcess(packageName)) {
			for (String prefix : blockedPrefixes) {
				if (packageName.startsWith(prefix)) {
					removable = false;
					break;
				}
			}
		} else
			removable = false;
		return removable;
	}

	// The .odex file that sits next to the apk, with the apk's extension replaced
	private static File getOdexPath(String apkFile) {
		// The period is searched in the file name only, so dots in folder names are ignored.
		// Example: /system/app/Foo.apk gives /system/app/Foo.odex; a name without a period just
		// gets .odex appended.
		int slash = apkFile.lastIndexOf(File.separator);
		String fileName = slash == -1 ? apkFile : apkFile.substring(slash + 1);
		int period = fileName.lastIndexOf(".");
		String odexPath = apkFile;
		if (period != -1) {
			fileName = fileName.substring(0, period);
			odexPath = apkFile.substring(0, slash + 1) + fileName;
		}
		return new File(odexPath + ".odex");
	}

	// Wraps a value in single quotes so the shell passes it on as one literal word
	private static String shellQuote(Object value) {
		// Each embedded quote closes the quoted run, adds an escaped quote and reopens it.
		// Example: it's becomes 'it'\''s'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * Any exception while opening the file, not only a bad zip format, counts as invalid.
	 */
	private static boolean isValidZip(String filePath) {
		try {
			new ZipFile(filePath).close();
			return true;
		} catch (Exception e) {
		}
		return false;
	}
}
