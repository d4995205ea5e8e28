/*
 * Holds the data for one row of the app lists as a mutable bean. Loaders fill it through the
 * setters and list adapters read it back. The same class carries installed-app, backup and
 * running-process fields, and which of them mean anything depends on the isBackup and isProcess
 * flags the loader sets. setAppIcon turns every icon into a bitmap drawable on the way in.
 * createNewAppObject makes a shallow field-by-field copy through Object.clone.
 */
package com.valdaza.app.manager;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * One entry of the app lists: an installed app, a running process or a backup.
 * Sizes are in bytes. The backup type and status codes are the ones of AMUtil.getBackupType and
 * BackupData.getBackupStatus.
 */
public class App implements Cloneable {

	/**
	 * dateString is display text kept apart from lastModified; nothing here derives one from the
	 * other, so a loader that changes one must set both.
	 */
	private String appName, packageName, sourceDir, dataDir, dateString, versionName;
	private Drawable appIcon;
	private int versionCode, backupType, backupStatus, importance;
	/**
	 * Starts at -1 so an entry that never had its install location read counts as unknown, the
	 * same value AMUtil.getDefaultInstallLocation returns on failure.
	 */
	private int defaultInstallLoc = -1;
	/**
	 * These sizes are stored separately. totalSize is not summed from codeSize, dataSize and
	 * cacheSize here, so whoever sets the parts must also set the total.
	 */
	private long lastModified, codeSize, dataSize, cacheSize, totalSize, pssMem;
	private boolean isSystemApp, isOnSD, isBackup, isChecked;
	/**
	 * Starts as true so that an entry whose component state was never checked is not shown as
	 * frozen.
	 */
	private boolean isEnabled = true;
	/**
	 * Both info objects are only stored by reference through their setters, so they stay shared
	 * with whatever the loader passed in, and with any clone.
	 */
	private PackageInfo packageInfo;
	private ApplicationInfo applicationInfo;

	// Process details (Running tab)
	private String pss, pid, user, processName;
	/**
	 * These flags matter only for entries built for the Running tab. For other entries they keep
	 * their default of false.
	 */
	private boolean isProcess, activeApp, isService, isSystemProcess, isNonApp, isOnIgnoreList;

	/**
	 * Every field starts at its Java default, except defaultInstallLoc (-1) and isEnabled (true).
	 */
	public App() {
	}

	/**
	 * Returns a separate App with every field copied (a shallow copy: the icon and the package
	 * info objects are shared).
	 */
	public App createNewAppObject() {
		try {
			// Object.clone copies every field value into a new App. The class implements
			// Cloneable, so this call does not throw.
			return (App) clone();
		} catch (CloneNotSupportedException e) {
			// This can only be reached if Cloneable is dropped from the class declaration.
			throw new AssertionError(e);
		}
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getSourceDir() {
		return sourceDir;
	}

	public void setSourceDir(String sourceDir) {
		this.sourceDir = sourceDir;
	}

	/**
	 * Null when there is no data (for a backup: no data archive).
	 */
	public String getDataDir() {
		return dataDir;
	}

	public void setDataDir(String dataDir) {
		this.dataDir = dataDir;
	}

	public String getDateString() {
		return dateString;
	}

	public void setDateString(String dateString) {
		this.dateString = dateString;
	}

	/**
	 * Always a BitmapDrawable (or null), since the lists cast it.
	 */
	public Drawable getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(Drawable icon) {
		// Null, and drawables that are already bitmaps, are stored as they are, without being
		// copied.
		if (icon == null || icon instanceof BitmapDrawable) {
			appIcon = icon;
			return;
		}
		// Drawables with no intrinsic size report -1, so the canvas falls back to 48 pixels on
		// that side. For example, a drawable reporting -1 by -1 is drawn into a 48x48 bitmap.
		int width = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 48;
		int height = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 48;
		// ARGB_8888 keeps the alpha channel, so transparent parts of the icon stay transparent.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The bounds must be set before draw, or the drawable paints into whatever bounds it had
		// before. This also changes the bounds of the caller's drawable object.
		icon.setBounds(0, 0, width, height);
		icon.draw(canvas);
		// The stored drawable is always a BitmapDrawable from here on, which is what getAppIcon's
		// documented cast relies on.
		appIcon = new BitmapDrawable(bitmap);
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * The manifest's installLocation, -1 when unknown.
	 */
	public int getDefaultInstallLoc() {
		return defaultInstallLoc;
	}

	public void setDefaultInstallLoc(int defaultInstallLoc) {
		this.defaultInstallLoc = defaultInstallLoc;
	}

	public boolean isSystemApp() {
		return isSystemApp;
	}

	public void setIsSystemApp(boolean isSystemApp) {
		this.isSystemApp = isSystemApp;
	}

	public boolean isOnSD() {
		return isOnSD;
	}

	public void setIsOnSD(boolean isOnSD) {
		this.isOnSD = isOnSD;
	}

	/**
	 * False when the app is frozen.
	 */
	public boolean isEnabled() {
		return isEnabled;
	}

	public void setIsEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	/**
	 * 0 none, 1 data, 2 APK, 3 APK + data, 4 APK + data + market link.
	 */
	public int getBackupType() {
		return backupType;
	}

	public void setBackupType(int backupType) {
		this.backupType = backupType;
	}

	/**
	 * 0 same version as installed, 1 backup newer, 2 backup older, 3 not installed.
	 */
	public int getBackupStatus() {
		return backupStatus;
	}

	public void setBackupStatus(int backupStatus) {
		this.backupStatus = backupStatus;
	}

	public boolean isBackup() {
		return isBackup;
	}

	public void setIsBackup(boolean isBackup) {
		this.isBackup = isBackup;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setIsChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public long getCodeSize() {
		return codeSize;
	}

	public void setCodeSize(long codeSize) {
		this.codeSize = codeSize;
	}

	public long getDataSize() {
		return dataSize;
	}

	public void setDataSize(long dataSize) {
		this.dataSize = dataSize;
	}

	public long getCacheSize() {
		return cacheSize;
	}

	public void setCacheSize(long cacheSize) {
		this.cacheSize = cacheSize;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public void setPackageInfo(PackageInfo packageInfo) {
		this.packageInfo = packageInfo;
	}

	public void setApplicationInfo(ApplicationInfo applicationInfo) {
		this.applicationInfo = applicationInfo;
	}

	/**
	 * RunningAppProcessInfo.importance
	 */
	public int getImportance() {
		return importance;
	}

	public void setImportance(int importance) {
		this.importance = importance;
	}

	/**
	 * PSS in bytes.
	 */
	public long getPssMem() {
		// pssMem and the display string from getPss are set separately, and this class never keeps
		// them in sync.
		return pssMem;
	}

	public void setPssMem(long pssMem) {
		this.pssMem = pssMem;
	}

	/**
	 * PSS formatted for display.
	 */
	public String getPss() {
		return pss;
	}

	public void setPss(String pss) {
		this.pss = pss;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public void setIsProcess(boolean isProcess) {
		this.isProcess = isProcess;
	}

	public boolean isActiveApp() {
		return activeApp;
	}

	public void setActiveApp(boolean activeApp) {
		this.activeApp = activeApp;
	}

	public boolean isService() {
		return isService;
	}

	public void setIsService(boolean isService) {
		this.isService = isService;
	}

	public boolean isSystemProcess() {
		return isSystemProcess;
	}

	public void setIsSystemProcess(boolean isSystemProcess) {
		this.isSystemProcess = isSystemProcess;
	}

	/**
	 * True for a process with no installed package behind it.
	 */
	public boolean isNonApp() {
		return isNonApp;
	}

	public void setIsNonApp(boolean isNonApp) {
		this.isNonApp = isNonApp;
	}

	public boolean isOnIgnoreList() {
		return isOnIgnoreList;
	}

	public void setIsOnIgnoreList(boolean isOnIgnoreList) {
		this.isOnIgnoreList = isOnIgnoreList;
	}
}
