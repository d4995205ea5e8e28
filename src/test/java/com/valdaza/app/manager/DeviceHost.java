/*
 * Bridges a shell-driven device and Robolectric so the app under test sees the same phone that the
 * shell tools lay out. setUp must run before the activity is built: it runs the setup script,
 * points storage and disk sizes at the host, lists three running processes and loads pm's package
 * list into the framework. After that, HostPackageManager re-reads pm's list file on each package
 * query, so installs and removals done by shell commands show up in the app. install turns one
 * list line into a registered package. settle runs the main looper while background work goes on.
 */
package com.valdaza.app.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PackageStats;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's part: the phone as the app sees it under Robolectric. The device stand-in
 * (stubs/device/setup.sh) lays out the files; this makes the framework know the same apps.
 */
public class DeviceHost {

	public static void setUp() throws Exception {
		// The script's output goes to the test's console; a nonzero exit aborts the test before
		// any framework state is touched.
		Process p = new ProcessBuilder("bash", "stubs/device/setup.sh").inheritIO().start();
		if (p.waitFor() != 0) throw new IllegalStateException("device setup failed");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		// a new test's framework knows none of pm's packages yet
		HostPackageManager.sRecords.clear();
		// Registers every package in pm's list now, so the app's first query already finds them.
		HostPackageManager.follow();
		// Two sample apps run beside the app itself: one in the foreground, one as a service.
		List<RunningAppProcessInfo> running = new ArrayList<RunningAppProcessInfo>();
		// The pids drive HostActivityManager's memory figures: 1000, 1001 and 1002 give 4096, 5120
		// and 6144.
		running.add(process(context.getPackageName(), 1000, RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
		running.add(process("com.example.notes", 1001, RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
		running.add(process("com.example.clock", 1002, RunningAppProcessInfo.IMPORTANCE_SERVICE));
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(running);
		// The phone's file systems report this machine's disk.
		for (String path : new String[] { "/data", "/system", Environment.getExternalStorageDirectory().getPath() }) {
			File f = new File(path);
			// registerStats takes block counts, so byte sizes are divided by 4096 and cast to int;
			// a 500 GiB disk gives about 131 million blocks, which still fits.
			ShadowStatFs.registerStats(path, (int) (f.getTotalSpace() / 4096), (int) (f.getFreeSpace() / 4096),
					(int) (f.getUsableSpace() / 4096));
		}
	}

	/**
	 * Sums the lengths of all files under f, recursing into directories. A missing path gives 0,
	 * because listFiles returns null and length is not added.
	 */
	private static long du(File f) {
		long size = f.isFile() ? f.length() : 0;
		File[] children = f.listFiles();
		if (children != null) for (File c : children) size += du(c);
		return size;
	}

	private static RunningAppProcessInfo process(String name, int pid, int importance) {
		RunningAppProcessInfo info = new RunningAppProcessInfo(name, pid, new String[] { name });
		info.importance = importance;
		return info;
	}

	/** The framework's ActivityManager, with the memory of each process that a phone reports. */
	@Implements(ActivityManager.class)
	public static class HostActivityManager extends ShadowActivityManager {
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			// Gives each process a distinct size from the last digit of its pid: pid 1002 gives
			// 4096 + 2 × 1024 = 6144.
			Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
			for (int i = 0; i < pids.length; i++) {
				infos[i] = new Debug.MemoryInfo();
				infos[i].dalvikPss = 4096 + (pids[i] % 10) * 1024;
			}
			return infos;
		}
	}

	/**
	 * The framework's package manager, which follows pm's state whenever the app asks it about
	 * packages, as a phone's knows at once what pm did: a package that pm installed, reinstalled
	 * or moved is registered with pm's uid and path, one that pm removed is dropped.
	 */
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class HostPackageManager extends ShadowApplicationPackageManager {
		/** pm's record line ("<pkg> <uid> <apk> <installer>") of each package registered from it, with its APK's stamp. */
		static final Set<String> sRecords = new HashSet<String>();
		/** A fresh copy of each APK path per stamp: Robolectric keeps its first reading of a path for the whole run. */
		static final Map<String, String> sCopies = new HashMap<String, String>();
		/** The time of /system/app when pm last scanned it. */
		static FileTime sSystemApp;

		/**
		 * Synchronized because it reads and changes the shared sRecords and sSystemApp, and the
		 * query overrides call it on every package lookup.
		 */
		static synchronized void follow() {
			PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
			List<String> lines;
			try {
				// a phone's package manager watches /system/app and scans an apk put there
				FileTime systemApp = Files.getLastModifiedTime(Paths.get("/system/app"));
				// Runs pm scan only when the directory's modification time has changed. sSystemApp
				// moves forward only on a zero exit, so a failed scan is tried again on the next
				// call.
				if (!systemApp.equals(sSystemApp) && new ProcessBuilder("pm", "scan")
						.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0) sSystemApp = systemApp;
				lines = Files.readAllLines(Paths.get("/data/system/pm-packages.list"));
			} catch (IOException | InterruptedException e) {
				throw new IllegalStateException(e);
			}
			// pm install -r keeps the line of an app whose APK it replaced: the APK's stamp tells
			List<String> records = new ArrayList<String>();
			// Each record is the list line plus "mtime:length" of its APK. A reinstall that keeps
			// the same line still yields a new record, because the APK's stamp changes.
			for (String line : lines) records.add(line + " " + stamp(line.split(" ")[2]));
			// Removals run before additions. A reinstalled package has an old and a new record
			// with the same name, and removing after installing would drop the freshly registered
			// one.
			for (String record : new ArrayList<String>(sRecords)) {
				if (!records.contains(record) && sRecords.remove(record)) shadowOf(pm).removePackage(record.split(" ")[0]);
			}
			for (String record : records) {
				String[] f = record.split(" ");
				// A record already in the set is skipped, so unchanged packages are not re-read. A
				// fourth field of the literal word null means no installer.
				if (sRecords.add(record)) install(pm, f[0], Integer.parseInt(f[1]), f[2], "null".equals(f[3]) ? null : f[3]);
			}
		}

		/**
		 * Changes when the file is rewritten or resized. A missing file gives "0:0", because
		 * lastModified and length both return 0 for it.
		 */
		static String stamp(String path) {
			File f = new File(path);
			return f.lastModified() + ":" + f.length();
		}

		/** A copy of the file as it is now, at a path that Robolectric has not read before. */
		static synchronized String fresh(String path) {
			File f = new File(path);
			// Directories and missing paths are passed through unchanged, and no copy is made.
			if (!f.isFile()) return path;
			// Keyed by path plus stamp: the same unchanged APK reuses one temp copy, while a
			// rewritten APK gets a new copy that the framework has never parsed.
			return sCopies.computeIfAbsent(path + " " + stamp(path), k -> {
				try {
					File copy = File.createTempFile("apk", ".apk");
					copy.deleteOnExit();
					Files.copy(f.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
					return copy.getPath();
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			});
		}

		@Implementation
		protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
			// Parses a current copy of the archive instead of the path itself.
			return super.getPackageArchiveInfo(fresh(archiveFilePath), flags);
		}

		/** A backup's APK, which BackupData puts in sourceDir, has its own resources, not the installed app's. */
		@Implementation
		protected Resources getResourcesForApplication(ApplicationInfo app) throws NameNotFoundException {
			try {
				// Calls super.getApplicationInfo directly, so this check skips follow(). If the
				// installed app's sourceDir differs from the one passed in, the resources come
				// from the passed APK.
				if (!super.getApplicationInfo(app.packageName, 0).sourceDir.equals(app.sourceDir)) return resources(app.sourceDir);
			} catch (NameNotFoundException e) {
				// not installed: the framework reads the APK at sourceDir itself
			}
			return super.getResourcesForApplication(app);
		}

		@Implementation
		protected PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException {
			// Syncs with pm first, so a package installed or removed by a shell command is
			// reflected in this answer.
			follow();
			return super.getPackageInfo(packageName, flags);
		}

		@Implementation
		protected ApplicationInfo getApplicationInfo(String packageName, int flags) throws NameNotFoundException {
			follow();
			return super.getApplicationInfo(packageName, flags);
		}

		@Implementation
		public List<PackageInfo> getInstalledPackages(int flags) {
			follow();
			return super.getInstalledPackages(flags);
		}
	}

	/** Makes the framework know an app that pm put on the stand-in device. */
	public static PackageInfo install(PackageManager pm, String pkg, int uid, String apk, String installer) {
		// Activities, receivers and services are requested so that the launcher activity can be
		// found further down.
		PackageInfo info = pm.getPackageArchiveInfo(apk, PackageManager.GET_ACTIVITIES
				| PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
		// an APK that pm is removing or moving can't be read now; a later query sees its new stamp
		if (info == null) return null;
		// pm installed or last replaced it when it wrote the APK
		info.firstInstallTime = info.lastUpdateTime = new File(apk).lastModified();
		// The fields set here override what the archive parse reports, so the framework shows pm's
		// path, uid and data directory.
		ApplicationInfo ai = info.applicationInfo;
		ai.sourceDir = ai.publicSourceDir = apk;
		ai.dataDir = "/data/data/" + pkg;
		ai.uid = uid;
		// Location decides the type: under /system/ marks a system app, under /mnt/asec/ marks
		// external storage. Any other path gets neither flag.
		if (apk.startsWith("/system/")) ai.flags |= ApplicationInfo.FLAG_SYSTEM;
		if (apk.startsWith("/mnt/asec/")) ai.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		// addPackage (unlike installPackage) leaves the flag off, and Robolectric hides such apps.
		ai.flags |= ApplicationInfo.FLAG_INSTALLED;
		// Its label and icon come from its own APK, its sizes from its files.
		ShadowPackageManager.resources.put(pkg, resources(apk));
		// The code size is the APK's length. Data and cache sizes are measured from the host's
		// directories, and are 0 when those directories don't exist.
		PackageStats stats = new PackageStats(pkg);
		stats.codeSize = new File(apk).length();
		stats.dataSize = du(new File(ai.dataDir));
		stats.cacheSize = du(new File(ai.dataDir, "cache"));
		shadowOf(pm).addPackage(info, stats);
		// The launcher screen that each sample APK declares: its .MainActivity.
		ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Happens only when the archive declared pkg.MainActivity. The activity is re-added, and
		// its intent filters are replaced by a single MAIN/LAUNCHER filter.
		ActivityInfo activity = shadowOf(pm).removeActivity(main);
		if (activity != null) {
			shadowOf(pm).addOrUpdateActivity(activity);
			shadowOf(pm).clearIntentFilterForActivity(main);
			shadowOf(pm).addIntentFilterForActivity(main, launcher);
		}
		// Skipped when pm recorded no installer.
		if (installer != null) pm.setInstallerPackageName(pkg, installer);
		return info;
	}

	/** The resources in an APK file as it is now. */
	static Resources resources(String apk) {
		// Reads a fresh copy, so a rewritten APK gives its current label and icon. It uses the
		// app's own display metrics and configuration.
		AssetManager assets = new AssetManager();
		assets.addAssetPath(HostPackageManager.fresh(apk));
		Resources own = RuntimeEnvironment.getApplication().getResources();
		return new Resources(assets, own.getDisplayMetrics(), own.getConfiguration());
	}

	/** Runs the main looper until nothing is left and no background task of the app is busy. */
	public static void settle(long millis) throws InterruptedException {
		// Runs for the full millis whatever the queue holds, idling the main looper about every 50
		// ms so that posted results from background threads get handled.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// A final idle handles anything posted during the last sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
