package com.valdaza.app.manager.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.util.Log;

import com.valdaza.app.manager.App;
import com.valdaza.app.manager.AppManager;
import com.valdaza.app.manager.Dialogs;
import com.valdaza.app.manager.R;
import com.valdaza.app.manager.util.CMDProcessor.CommandResult;
import com.valdaza.app.manager.util.CMDProcessor.SH;
import com.valdaza.app.manager.util.SortHelper.DialogNameComparator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static helpers that build shell commands, mostly for the bundled busybox in the app's files
 * directory, run them as root or as a plain shell, and report the command's success. Paths and
 * names are passed through quote.
 */
public class CMDHelper {

    private final static String TAG = "CMDHelper";

    /**
     * Path to the local app state database of the Android Market / Play Store
     */
    public final static String VENDING_DB = "/data/data/com.android.vending/databases/localappstate.db";

    public final static SH su = new CMDProcessor().su;

    public final static SH sh = new CMDProcessor().sh;

    /**
     * Wraps a value in single quotes so the shell passes it on as one literal
     * argument.
     */
    private static String quote(final String value) {
        // Each embedded single quote closes the quoted run, adds an escaped quote and reopens it,
        // so it's becomes 'it'\''s'. String.valueOf makes a null value the literal word null
        // instead of throwing.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Returns the specific notification id for running a single process on a
     * single, or multiple apps
     * 
     * @param cmd Process to run
     */
    public static int getNotificationId(Context context, String cmd) {
        // Each known command has its own fixed id from 5656 to 5676, so notifications for
        // different commands stay separate; any other string gets 5999. cmd must not be null.
        return (cmd.equals("cmd_uninstall")) ? 5656 : cmd.equals("cmd_backup") ? 5657 : cmd
                .equals("cmd_restore") ? 5658 : cmd.equals("cmd_freeze") ? 5659 : cmd
                .equals("cmd_unfreeze") ? 5660 : cmd.equals("cmd_wipe_data") ? 5661 : cmd
                .equals("cmd_wipe_cache") ? 5662 : cmd.equals("cmd_zipalign") ? 5663 : cmd
                .equals("cmd_fix_perms") ? 5664 : cmd.equals("cmd_link_to_market") ? 5665 : cmd
                .equals("cmd_break_market_link") ? 5666 : cmd.equals("cmd_move_to_sd") ? 5667 : cmd
                .equals("cmd_move_to_phone") ? 5668 : cmd.equals("cmd_delete_backup") ? 5669 : cmd
                .equals("cmd_set_auto_update") ? 5670 : cmd.equals("cmd_backup_to_dropbox") ? 5671
                : cmd.equals("cmd_backup_misc") ? 5672 : cmd.equals("cmd_restore_misc") ? 5673 : cmd
                        .equals("cmd_convert_to_system_app") ? 5674 : cmd
                        .equals("cmd_convert_to_user_app") ? 5675 : cmd
                .equals("cmd_install_from_nandroid") ? 5676 : 5999;
    }

    /**
     * Get the string messages for notifications while running commands on
     * multiple apps at a time Returns array with: <br>
     * index 0 = notification title <br>
     * index 1 = notification ticker <br>
     * index 2 = notification message
     * 
     * @param cmd running process
     * @param numOfApps number of apps the process was ran on
     * @return message array
     */
    public static String[] notificationMessages(Context context, String cmd, int numOfApps) {
        // The array always has three slots; for a command not matched below, all three stay null.
        String[] messages = new String[3];
        if (cmd.equals("cmd_uninstall")) {
            messages[0] = context.getString(R.string.not_title_uninstall);
            messages[1] = context.getString(R.string.not_ticker_uninstall, context
                    .getString(R.string.app_name));
            messages[2] = context.getString(R.string.not_msg_uninstall, Integer.toString(numOfApps));
        } else if (cmd.equals("cmd_backup")) {
            messages[0] = context.getString(R.string.not_title_bkup);
            messages[1] = context.getString(R.string.not_ticker_bkup, context
                    .getString(R.string.app_name));
            messages[2] = context.getString(R.string.not_msg_bkup, Integer.toString(numOfApps));
        } else if (cmd.equals("cmd_restore")) {
            messages[0] = context.getString(R.string.not_title_restore);
            messages[1] = context.getString(R.string.not_ticker_restore, context
                    .getString(R.string.app_name));
            messages[2] = context.getString(R.string.not_msg_restore, Integer.toString(numOfApps));
        } else if (cmd.equals("cmd_freeze")) {
            messages[0] = context.getString(R.string.not_title_freeze);
            messages[1] = context.getString(R.string.not_ticker_freeze, context
                    .getString(R.string.app_name));
            messages[2] = context.getString(R.string.not_msg_freeze, Integer.toString(numOfApps));
        } else if (cmd.equals("cmd_unfreeze")) {
            messages[0] = context.getString(R.string.not_title_unfreeze);
            messages[1] = context.getString(R.string.not_ticker_unfreeze, context
                    .getString(R.string.app_name));
            messages[2] = context.getString(R.string.not_msg_unfreeze, Integer.toString(numOfApps));
        } else if (cmd.equals("cmd_wipe_data")) {
            messages[0] = context.getString(R.string.not_title_wipe_data);
            messages[1] = context.getString(R.string.not_ticker_wipe_data, context
                    .getString(R.string.app_name));
            messages[2] = context.getString(R.string.not_msg_wipe_data, Integer.toString(numOfApps));
        } else if (cmd.equals("cmd_wipe_cache")) {
            messages[0] = context.getString(R.string.not_title_wipe_cache);
            messages[1] = context.getString(R.string.not_ticker_wipe_cache, context
                    .getString(R.string.app_name));
            messages[2] = context.getString(R.string.not_msg_wipe_cache, Integer
                    .toString(numOfApps));
        } else if (cmd.equals("cmd_zipalign")) {
            messages[0] = context.getString(R.string.not_title_zipalign);
            messages[1] = context.getString(R.string.not_ticker_zipalign, context
                    .getString(R.string.app_name));
            messages[2] = context.getString(R.string.not_msg_zipalign, Integer.toString(numOfApps));
        } else if (cmd.equals("cmd_fix_perms")) {
            messages[0] = context.getString(R.string.not_title_fix_perms);
            messages[1] = context.getString(R.string.not_ticker_fix_perms, context
                    .getString(R.string.app_name));
            messages[2] = context.getString(R.string.not_msg_fix_perms, Integer.toString(numOfApps));
        } else if (cmd.equals("cmd_link_to_market")) {
            messages[0] = context.getString(R.string.not_title_link_market);
            messages[1] = context.getString(R.string.not_ticker_link_market, context
                    .getString(R.string.app_name));
            messages[2] = context.getString(R.string.not_msg_link_market, Integer
                    .toString(numOfApps));
        } else if (cmd.equals("cmd_break_market_link")) {
            messages[0] = context.getString(R.string.not_title_break_link);
            messages[1] = context.getString(R.string.not_ticker_break_link, context
                    .getString(R.string.app_name));
            messages[2] = context.getString(R.string.not_msg_break_link, Integer
                    .toString(numOfApps));
        } else if (cmd.equals("cmd_move_to_sd")) {
            messages[0] = context.getString(R.string.not_title_move_sd);
            messages[1] = context.getString(R.string.not_ticker_move_sd, context
                    .getString(R.string.app_name));
            messages[2] = context.getString(R.string.not_msg_move_sd, Integer.toString(numOfApps));
        } else if (cmd.equals("cmd_move_to_phone") || cmd.equals("cmd_convert_to_user_app")) {
            messages[0] = context.getString(R.string.not_title_move_phone);
            messages[1] = context.getString(R.string.not_ticker_move_phone, context
                    .getString(R.string.app_name));
            messages[2] = context.getString(R.string.not_msg_move_phone, Integer.toString(numOfApps));
        } else if (cmd.equals("cmd_delete_backup")) {
            messages[0] = context.getString(R.string.not_title_delete_backups);
            messages[1] = context.getString(R.string.not_ticker_delete_backups, context
                    .getString(R.string.app_name));
            messages[2] = context.getString(R.string.not_msg_delete_backups, Integer
                    .toString(numOfApps));
        } else if (cmd.equals("cmd_set_auto_update")) {
            messages[0] = context.getString(R.string.not_title_auto_update);
            messages[1] = context.getString(R.string.not_ticker_auto_update, context
                    .getString(R.string.app_name));
            messages[2] = context.getString(R.string.not_msg_auto_update, Integer
                    .toString(numOfApps));
        } else if (cmd.equals("cmd_backup_to_dropbox")) {
            messages[0] = context.getString(R.string.not_title_dropbox_backup);
            messages[1] = context.getString(R.string.not_ticker_dropbox_backup, context
                    .getString(R.string.app_name));
            messages[2] = context.getString(R.string.not_msg_dropbox_backup, Integer
                    .toString(numOfApps));
        } else if (cmd.equals("cmd_backup_misc")) {
            messages[0] = context.getString(R.string.not_title_backup_misc);
            messages[1] = context.getString(R.string.not_ticker_backup_misc, context
                    .getString(R.string.app_name));
            messages[2] = context.getString(R.string.not_msg_backup_misc, Integer
                    .toString(numOfApps));
        } else if (cmd.equals("cmd_restore_misc")) {
            messages[0] = context.getString(R.string.not_title_restore_misc);
            messages[1] = context.getString(R.string.not_ticker_restore_misc, context
                    .getString(R.string.app_name));
            messages[2] = context.getString(R.string.not_msg_restore_misc, Integer
                    .toString(numOfApps));
        } else if (cmd.equals("cmd_convert_to_system_app")) {
            messages[0] = context.getString(R.string.not_title_move_system);
            messages[1] = context.getString(R.string.not_ticker_move_system, context
                    .getString(R.string.app_name));
            messages[2] = context.getString(R.string.not_msg_move_system, Integer
                    .toString(numOfApps));
        } else if (cmd.equals("cmd_install_from_nandroid")) {
            // A nandroid install shows the same texts as cmd_restore.
            messages[0] = context.getString(R.string.not_title_restore);
            messages[1] = context.getString(R.string.not_ticker_restore, context
                    .getString(R.string.app_name));
            messages[2] = context.getString(R.string.not_msg_restore, Integer.toString(numOfApps));
        }
        return messages;
    }

    /**
     * Returns commands messages array for running command on single app <br>
     * index 0 = progress dialog title <br>
     * index 1 = progress dialog message <br>
     * index 2 = notification message when the process starts
     * 
     * @param cmd running process
     * @param appName name of app that's being processed
     * @return message array
     */
    public static String[] getCMDMessages(Context context, String cmd, String appName) {
        // For an unknown command, all three entries stay null. Commands without an app name repeat
        // the same string at index 0 and 1.
        String[] messages = new String[3];

        if (cmd.equals("cmd_uninstall")) {
            messages[0] = context.getString(R.string.prg_uninstall_single, appName);
            messages[1] = context.getString(R.string.prg_uninstall);
            messages[2] = context.getString(R.string.not_starting_uninstall);
        } else if (cmd.equals("cmd_backup")) {
            messages[0] = context.getString(R.string.prg_backup_single, appName);
            messages[1] = context.getString(R.string.prg_backup_apps);
            messages[2] = context.getString(R.string.not_starting_bkup);
        } else if (cmd.equals("cmd_restore")) {
            messages[0] = context.getString(R.string.prg_restore_app, appName);
            messages[1] = context.getString(R.string.prg_restore_apps);
            messages[2] = context.getString(R.string.not_starting_restore);
        } else if (cmd.equals("cmd_freeze")) {
            messages[0] = context.getString(R.string.prg_freeze_single, appName);
            messages[1] = context.getString(R.string.prg_freeze);
            messages[2] = context.getString(R.string.not_starting_freeze);
        } else if (cmd.equals("cmd_unfreeze")) {
            messages[0] = context.getString(R.string.prg_unfreeze_single, appName);
            messages[1] = context.getString(R.string.prg_unfreeze);
            messages[2] = context.getString(R.string.not_starting_unfreeze);
        } else if (cmd.equals("cmd_wipe_data")) {
            messages[0] = context.getString(R.string.prg_wipe_data);
            messages[1] = context.getString(R.string.prg_wipe_data);
            messages[2] = context.getString(R.string.not_starting_wipe_data);
        } else if (cmd.equals("cmd_wipe_cache")) {
            messages[0] = context.getString(R.string.prg_wipe_cache);
            messages[1] = context.getString(R.string.prg_wipe_cache);
            messages[2] = context.getString(R.string.not_starting_wipe_cache);
        } else if (cmd.equals("cmd_zipalign")) {
            messages[0] = context.getString(R.string.prg_zipalign_single, appName);
            messages[1] = context.getString(R.string.prg_zipalign);
            messages[2] = context.getString(R.string.not_starting_zipalign);
        } else if (cmd.equals("cmd_fix_perms")) {
            messages[0] = context.getString(R.string.prg_fix_perms_single, appName);
            messages[1] = context.getString(R.string.prg_fix_perms);
            messages[2] = context.getString(R.string.not_starting_fix_perms);
        } else if (cmd.equals("cmd_link_to_market")) {
            messages[0] = context.getString(R.string.prg_linking_single, appName);
            messages[1] = context.getString(R.string.prg_linking);
            messages[2] = context.getString(R.string.not_starting_link_market);
        } else if (cmd.equals("cmd_break_market_link")) {
            messages[0] = context.getString(R.string.prg_breaking_single, appName);
            messages[1] = context.getString(R.string.prg_breaking);
            messages[2] = context.getString(R.string.not_starting_break_link);
        } else if (cmd.equals("cmd_move_to_sd")) {
            messages[0] = context.getString(R.string.prg_moving_to_sd_single, appName);
            messages[1] = context.getString(R.string.prg_moving_apps);
            messages[2] = context.getString(R.string.not_starting_move_sd);
        } else if (cmd.equals("cmd_move_to_phone")) {
            messages[0] = context.getString(R.string.prg_moving_to_phone_single, appName);
            messages[1] = context.getString(R.string.prg_moving_apps);
            messages[2] = context.getString(R.string.not_starting_move_phone);
        } else if (cmd.equals("cmd_delete_backup")) {
            messages[0] = context.getString(R.string.prg_deleting_backups);
            messages[1] = context.getString(R.string.prg_deleting_backups);
            messages[2] = context.getString(R.string.not_starting_delete_backups);
        } else if (cmd.equals("cmd_set_auto_update")) {
            messages[0] = context.getString(R.string.prg_setting_auto_updates);
            messages[1] = context.getString(R.string.prg_setting_auto_updates);
            messages[2] = context.getString(R.string.not_starting_auto_update);
        } else if (cmd.equals("cmd_backup_to_dropbox")) {
            messages[0] = context.getString(R.string.prg_dropbox_backup);
            messages[1] = context.getString(R.string.prg_dropbox_backup);
            messages[2] = context.getString(R.string.not_starting_dropbox_backup);
        } else if (cmd.equals("cmd_backup_misc")) {
            messages[0] = context.getString(R.string.prg_backup_misc);
            messages[1] = context.getString(R.string.prg_backup_misc);
            messages[2] = context.getString(R.string.not_starting_backup_misc);
        } else if (cmd.equals("cmd_restore_misc")) {
            messages[0] = context.getString(R.string.prg_restore_misc);
            messages[1] = context.getString(R.string.prg_restore_misc);
            messages[2] = context.getString(R.string.not_starting_restore_misc);
        } else if (cmd.equals("cmd_convert_to_system_app")) {
            messages[0] = context.getString(R.string.prg_converting_app);
            messages[1] = context.getString(R.string.prg_converting_app);
            messages[2] = context.getString(R.string.not_starting_move_system);
        } else if (cmd.equals("cmd_convert_to_user_app")) {
            messages[0] = context.getString(R.string.prg_converting_app);
            messages[1] = context.getString(R.string.prg_converting_app);
            messages[2] = context.getString(R.string.not_starting_move_phone);
        } else if (cmd.equals("cmd_install_from_nandroid")) {
            messages[0] = context.getString(R.string.prg_restore_app, appName);
            messages[1] = context.getString(R.string.prg_restore_apps);
            messages[2] = context.getString(R.string.not_starting_restore);
        }

        return messages;
    }

    /**
     * Returns backed up tar archive based on name of misc backup
     * 
     * @param backupDir directory of tar file
     * @param name misc backup name
     * @return File object
     */
    public static File getMiscTarFile(Context context, File backupDir, String name) {
        // The name is compared with localized labels, so it must come from the same string
        // resources in the current locale. An unmatched name returns null. The time zone entry
        // maps to persist_sys.tar.gz.
        if (name.equals(context.getString(R.string.m_accounts))) {
            return new File(backupDir, "accounts.tar.gz");
        } else if (name.equals(context.getString(R.string.m_widgets))) {
            return new File(backupDir, "widgets.tar.gz");
        } else if (name.equals(context.getString(R.string.m_bluetooth_pairing))) {
            return new File(backupDir, "bluetooth_pairing.tar.gz");
        } else if (name.equals(context.getString(R.string.m_bookmarks))) {
            return new File(backupDir, "bookmarks.tar.gz");
        } else if (name.equals(context.getString(R.string.m_calendar))) {
            return new File(backupDir, "calendar.tar.gz");
        } else if (name.equals(context.getString(R.string.m_alarms))) {
            return new File(backupDir, "alarms.tar.gz");
        } else if (name.equals(context.getString(R.string.m_contacts))) {
            return new File(backupDir, "contacts.tar.gz");
        } else if (name.equals(context.getString(R.string.m_time_zone))) {
            return new File(backupDir, "persist_sys.tar.gz");
        } else if (name.equals(context.getString(R.string.m_data_usage))) {
            return new File(backupDir, "data_usage.tar.gz");
        } else if (name.equals(context.getString(R.string.m_media_storage))) {
            return new File(backupDir, "media_storage.tar.gz");
        } else if (name.equals(context.getString(R.string.m_mms))) {
            return new File(backupDir, "mms.tar.gz");
        } else if (name.equals(context.getString(R.string.m_system_settings))) {
            return new File(backupDir, "settings.tar.gz");
        } else if (name.equals(context.getString(R.string.m_user_dictionary))) {
            return new File(backupDir, "user_dict.tar.gz");
        } else if (name.equals(context.getString(R.string.m_wallpaper))) {
            return new File(backupDir, "wallpaper.tar.gz");
        } else if (name.equals(context.getString(R.string.m_wifi_access_points))) {
            return new File(backupDir, "wifi_access_points.tar.gz");
        }
        return null;
    }

    /**
     * Get all mount points listed in /proc/mounts
     * 
     * @return list of mount paths.
     */
    public static List<String> getMountPoints() {
        List<String> mountPoints = new ArrayList<String>();
        try {
            // Lines of /proc/mounts are whitespace separated (device, mount point, type, options,
            // ...); field 1 is the mount point. On a read error, the paths collected so far are
            // returned.
            final BufferedReader br = new BufferedReader(new FileReader("/proc/mounts"), 256);
            String line;
            while ((line = br.readLine()) != null) {
                final String[] mounts = line.split("\\s+");
                if (mounts.length >= 2)
                    mountPoints.add(mounts[1]);
            }
            br.close();
        } catch (final FileNotFoundException ex) {
            Log.d(TAG, "/proc/mounts does not exist");
        } catch (final IOException e) {
            Log.d(TAG, "Error reading /proc/mounts");
        }
        return mountPoints;
    }

    /**
     * Get the line of /proc/mounts for the given mount path, split into its
     * fields (device, mount point, file system type, ...).
     * 
     * @param path mount path to look up
     * @return the fields of the mounts line, or null if not found.
     */
    public static String[] getMounts(final String path) {
        try {
            final BufferedReader br = new BufferedReader(new FileReader("/proc/mounts"), 256);
            String line;
            while ((line = br.readLine()) != null) {
                final String[] mounts = line.split("\\s+");
                // The first matching line wins, so a path mounted more than once yields its
                // earliest entry. Null is returned when no line matches or the file cannot be
                // read.
                if (mounts.length >= 2 && mounts[1].equals(path)) {
                    if (StaticVariables.DEBUG_MODE) Log.i(TAG, "mounts line: " + line);
                    br.close();
                    return line.split("\\s+");
                }
            }
            br.close();
        } catch (final FileNotFoundException ex) {
            Log.d(TAG, "/proc/mounts does not exist");
        } catch (final IOException e) {
            Log.d(TAG, "Error reading /proc/mounts");
        }
        return null;
    }

    /**
     * Remount "/system"
     * 
     * @param mount_type "ro" or "rw"
     * @return boolean indicating success or failure
     */
    public static boolean remount(final String mount_type) {
        final boolean DEBUG_MODE = StaticVariables.DEBUG_MODE;
        final CMDProcessor cmd = new CMDProcessor();
        CommandResult done;

        // The first attempt remounts with the exact device and type from /proc/mounts, which needs
        // at least three fields. For example, fields {dev, /system, ext4, ...} give mount -o
        // rw,remount -t 'ext4' 'dev' '/system'.
        String[] mounts = getMounts("/system");
        if (mounts != null && mounts.length >= 3) {
            if (DEBUG_MODE) Log.d(TAG, "Running CMD: mount -o " + mount_type + ",remount -t "
                    + mounts[2] + " " + mounts[0] + " " + mounts[1]);
            done = cmd.su.runWaitFor("mount -o " + mount_type + ",remount -t " + quote(mounts[2])
                    + " " + quote(mounts[0]) + " " + quote(mounts[1]));
            if (done.success()) return true;
        }

        // This fallback names only the mount point to the bundled busybox. It runs when /system is
        // not listed or when the first mount fails.
        done = cmd.su.runWaitFor("/data/data/com.valdaza.app.manager/files/busybox mount -o "
                + "remount," + mount_type + " /system");
        return done.success();
    }

    /**
     * Remount file system
     * 
     * @param filesystem to remount
     * @param mount_type "ro" or "rw"
     * @return boolean indicating success or failure
     */
    public static boolean remount(final String filesystem, final String mount_type) {
        final boolean DEBUG_MODE = StaticVariables.DEBUG_MODE;
        final CMDProcessor cmd = new CMDProcessor();
        CommandResult done;

        // Same two-step remount as above for any mount path; the fallback quotes the path.
        String[] mounts = getMounts(filesystem);
        if (mounts != null && mounts.length >= 3) {
            if (DEBUG_MODE) Log.d(TAG, "Running CMD: mount -o " + mount_type + ",remount -t "
                    + mounts[2] + " " + mounts[0] + " " + mounts[1]);
            done = cmd.su.runWaitFor("mount -o " + mount_type + ",remount -t " + quote(mounts[2])
                    + " " + quote(mounts[0]) + " " + quote(mounts[1]));
            if (done.success()) return true;
        }

        done = cmd.su.runWaitFor("/data/data/com.valdaza.app.manager/files/busybox mount -o "
                + "remount," + mount_type + " " + quote(filesystem));
        return done.success();
    }

    /**
     * Uninstall an app. Deletes the apk file of system apps, then run {@code pm
     * uninstall} on the app
     * 
     * @param app to uninstall
     * @return boolean indicating success or failure
     */
    public static boolean uninstallAPK(final App app) {
        // An apk under /system cannot be deleted while /system is read-only, so the file is
        // removed between the rw and ro remounts before pm uninstall runs. Only the outcome of pm
        // uninstall is returned.
        if (app.isSystemApp() || app.getSourceDir().startsWith("/system/")) {
            remount("rw");
            su.runWaitFor("/data/data/com.valdaza.app.manager/files/busybox rm -f "
                    + quote(app.getSourceDir()));
            remount("ro");
        }
        final CommandResult done = su.runWaitFor("pm uninstall " + quote(app.getPackageName()));
        return done.success();
    }

    /**
     * Copy APK to "/data/data/com.valdaza.app.manager/files", uninstall the app
     * keeping its data, then move the file to "/system/app/"
     * 
     * @param app
     * @return boolean indicating success or failure
     */
    public static boolean moveApkToSystem(final App app) {
        // The apk is copied out first so the file survives pm uninstall -k, which keeps the data
        // and cache directories. /system is writable only around the move, and the apk is named
        // after the package. If the copy or the uninstall fails, nothing further runs and false is
        // returned.
        boolean success = false;
        final String packageName = app.getPackageName();
        final CommandResult done = su.runWaitFor("/data/data/com.valdaza.app.manager/files"
                + "/busybox cp -f " + quote(app.getSourceDir())
                + " /data/data/com.valdaza.app.manager/files/tmp.apk");
        if (done.success()) {
            if (su.runWaitFor("pm uninstall -k " + quote(packageName)).success()) {
                remount("rw");
                success = su.runWaitFor("/data/data/com.valdaza.app.manager/files/busybox mv -f "
                        + "/data/data/com.valdaza.app.manager/files/tmp.apk "
                        + quote("/system/app/" + packageName + ".apk")).success();
                remount("ro");
            }
        }
        return success;
    }

    /**
     * Copy APK to "/data/data/com.valdaza.app.manager/files", remove the original apk
     * then reinstall it as a user app
     * 
     * @param app
     * @return boolean indicating success or failure
     */
    public static boolean moveApkToPhone(final App app) {
        // /system is remounted rw before the copy because the original apk is deleted from there.
        // The app is then uninstalled keeping its data and reinstalled from tmp.apk with the
        // stored installer and location. /system goes back to ro on every path.
        boolean success = false;
        final String packageName = app.getPackageName();
        final String source = app.getSourceDir();
        File tmpApk;
        remount("rw");
        final CommandResult done = su.runWaitFor("/data/data/com.valdaza.app.manager/files"
                + "/busybox cp -f " + quote(source)
                + " /data/data/com.valdaza.app.manager/files/tmp.apk");
        if (done.success()) {
            su.runWaitFor("/data/data/com.valdaza.app.manager/files/busybox rm -f " + quote(source));
            if (su.runWaitFor("pm uninstall -k " + quote(packageName)).success()) {
                // tmp.apk in the files directory is shared with moveApkToSystem and zipalignAPK,
                // so these operations must not run at the same time.
                tmpApk = new File("/data/data/com.valdaza.app.manager/files/", "tmp.apk");
                success = restoreApp(AppManager.sInstallerPackageName,
                        AppManager.sRestoreToLocation, tmpApk);
            }
        }
        remount("ro");
        return success;
    }

    /**
     * Backup the apk associated with a particular app.
     * 
     * @param app the app to backup
     * @return boolean indicating success or failure
     */
    public static boolean backupAPK(App app) {
        // The apk is copied to sBackupLocation + /system_apps/ or /user_apps/ as <package>.apk. cp
        // does not create the target directory.
        if (app.isSystemApp())
            remount("rw");
        final String location = app.isSystemApp() ? "/system_apps/" : "/user_apps/";
        final String destApk = AppManager.sBackupLocation + location + app.getPackageName() + ".apk";
        final CommandResult done = su.runWaitFor("/data/data/com.valdaza.app.manager/files"
                + "/busybox cp -f " + quote(app.getSourceDir()) + " " + quote(destApk));
        if (app.isSystemApp())
            remount("ro");
        return done.success();
    }

    /**
     * Backup app data
     * 
     * @param app to backup data
     * @param filesToExclude is an array list containing files/folders to ommit
     *            from tar archive.
     * @return boolean indicating success or failure.
     */
    public static boolean backupAppData(final App app, final List<String> filesToExclude) {
        // The archive goes to sBackupLocation/app_data/<package>.tar.gz. Each excluded path
        // becomes its own --exclude option placed before the data directory. No command runs and
        // false is returned when the data directory is not found.
        final String destData = AppManager.sBackupLocation + "/app_data/" + app.getPackageName()
                + ".tar.gz";
        StringBuilder cmd = new StringBuilder();
        cmd.append("/data/data/com.valdaza.app.manager/files/busybox tar -czf "
                + quote(destData) + " ");
        if (filesToExclude != null) {
            for (String file : filesToExclude)
                cmd.append("--exclude=" + quote(file) + " ");
        }
        cmd.append(quote(app.getDataDir()));
        boolean success = false;
        if (new File(app.getDataDir()).exists()) success = su.runWaitFor(cmd.toString())
                .success();
        return success;
    }

    /**
     * Tar files and folders
     * 
     * @param tarFile is the path to tar file that contents will be output to.
     * @param filesToTar is a list of files to be added to archive.
     * @param filesToExclude is an array list containing files/folders to ommit
     *            from tar archive.
     * @return boolean indicating success or failure.
     */
    public static boolean tar(final String tarFile, final List<String> filesToTar,
            final List<String> filesToExclude) {
        StringBuilder cmd = new StringBuilder();
        cmd.append("/data/data/com.valdaza.app.manager/files/busybox tar -czf "
                + quote(tarFile) + " ");
        if (filesToExclude != null) {
            for (String file : filesToExclude)
                cmd.append("--exclude=" + quote(file) + " ");
        }
        // These entries are appended as given, unlike the excludes, so the shell splits and
        // expands them.
        for (String file : filesToTar)
            cmd.append(file + " ");
        final CommandResult done = su.runWaitFor(cmd.toString());
        return done.success();
    }

    /**
     * Install a package.
     * 
     * @param installerPackageName defines the package that installed the app or
     *            property
     * @param location can be {@code "SDCARD"}, {@code "PHONE"} or {@code null}
     * @param apk is the apk file for the application to install
     * @return boolean indicating success or failure.
     */
    public static boolean restoreApp(final String installerPackageName, final String location,
            final File apk) {
        // Nothing runs and false is returned when the apk file does not exist. SDCARD adds -s and
        // PHONE adds -f; any other value or null adds no location flag. -r replaces an installed
        // package and keeps its data.
        boolean success = false;
        if (apk.exists()) {
            StringBuilder cmd = new StringBuilder();
            cmd.append("pm install");
            if (installerPackageName != null)
                cmd.append(" -i " + quote(installerPackageName));
            if (location != null) {
                if (location.equals("SDCARD"))
                    cmd.append(" -s ");
                else if (location.equals("PHONE"))
                    cmd.append(" -f ");
            }
            cmd.append(" -r " + quote(apk.getAbsolutePath()));
            final CommandResult done = su.runWaitFor(cmd.toString());
            success = done.success();
        }
        return success;
    }

    /**
     * Restore app data
     * 
     * @param tarGZ is the tar.gz file containing the app data archive.
     * @return boolean indicating success or failure.
     */
    public static boolean restoreData(final File tarGZ) {
        // No -C is given, so files land where the paths stored in the archive and the shell's
        // working directory put them.
        boolean success = false;
        if (tarGZ.exists()) {
            final CommandResult done = su.runWaitFor("/data/data/com.valdaza.app.manager"
                    + "/files/busybox tar zxvf " + quote(tarGZ.toString()));
            success = done.success();
        }
        return success;
    }

    /**
     * Write text to a new file.
     * 
     * @param filePath to the file that needs written
     * @param fileContents to write to the new file
     * @return boolean indicating success or failure.
     */
    public static boolean writeNewFile(final String filePath, final String fileContents) {
        // An existing file is deleted first. Any exception is logged together with the full
        // contents, and false is returned.
        File f = new File(filePath);
        if (f.exists()) f.delete();
        try {
            FileWriter fstream = new FileWriter(f);
            BufferedWriter out = new BufferedWriter(fstream);
            out.write(fileContents);
            out.close();
            return true;
        } catch (Exception e) {
            Log.d(TAG, "Failed to create " + filePath + " File contents: " + fileContents);
            return false;
        }
    }

    /**
     * Set the enabled state to use for the application. Runs {@code pm enable
     * <package>} or {@code pm disable <package>}
     * 
     * @param packageName of the app to change application enabled setting
     * @param enable is a boolean to either enable or disable an application
     * @return boolean indicating success or failure
     */
    public static boolean setAppEnabledState(String packageName, boolean enable) {
        final String set = enable ? "enable" : "disable";
        final CommandResult done = su.runWaitFor("pm " + set + " " + quote(packageName));
        return done.success();
    }

    /**
     * Kill an app
     * 
     * @param processName is the name of the process to be killed
     * @return boolean indicating success or failure
     */
    public static boolean killApp(final String processName) {
        CommandResult r;
        // killall is tried first. Only if it fails is the pidof output used for kill -9, and only
        // when that output holds nothing but digits and whitespace. True is returned when killall
        // succeeds and also when pidof yields no usable pid.
        r = su.runWaitFor("/data/data/com.valdaza.app.manager/files/busybox killall "
                + quote(processName));
        if (!r.success()) {
            final String pid = su.runWaitFor(
                    "/data/data/com.valdaza.app.manager/files/busybox pidof " + quote(processName)).stdout;
            if (pid != null && pid.trim().matches("[0-9\\s]+")) {
                r = su.runWaitFor("/data/data/com.valdaza.app.manager/files/busybox kill -9 "
                                + pid.trim());
                return r.success();
            }
        }
        return true;
    }

    /**
     * Wipe app data for a package. Runs {@code pm clear <package.name>}.<br>
     * If that process fails, this command will be used:
     * {@code busybox rm -rf /data/data/<package.name>/*}
     * 
     * @param packageName of the application to wipe data
     * @return boolean indicating success or failure
     */
    public static boolean clearData(final String packageName) {
        final CommandResult r = su.runWaitFor("pm clear " + quote(packageName));
        if (!r.success()) {
            final CommandResult delete = su
                    .runWaitFor("/data/data/com.valdaza.app.manager/files/busybox rm -rf "
                            + quote("/data/data/" + packageName) + "/*");
            return delete.success();
        }
        return true;
    }

    /**
     * Clear all caches and code cache for an application
     * 
     * @param packageName of the app to clear cache. Cache folders are found
     *            with the following cmd:<br>
     *            <code>
     *             busybox find /data/data/"+packageName+" -maxdepth 1 -type d
     * -iname "*cache*" -print
     *             </code> <br>
     *            Cache directories are emptied using this cmd: <br>
     *            <code>busybox rm -rf <dir>/*</code>
     */
    public static void clearCache(final String packageName) {
        final String output = su.runWaitFor("/data/data/com.valdaza.app.manager/files/busybox "
                + "find " + quote("/data/data/" + packageName) + " -maxdepth 1 -type d -iname \"*cache*\" -print").stdout;
        if (output != null) {
            String[] cacheDirs = output.split("[\r\n]+");
            for (final String dir : cacheDirs)
                su.runWaitFor("/data/data/com.valdaza.app.manager/files/busybox "
                        + "rm -rf " + quote(dir) + "/*");
        }
    }

    /**
     * Zipalign APK File
     * 
     * @param app
     * @return boolean indicating success or failure
     */
    public static boolean zipalignAPK(App app) {
        boolean success = false;
        CommandResult r = su.runWaitFor("/data/data/com.valdaza.app.manager/files/zipalign -c 4 "
                + quote(app.getSourceDir()));
        if (r.exit_value == 0) success = true;
        if (!success) {
            // An aligned copy is written to the shared tmp.apk with 4-byte alignment, overwriting
            // any earlier file. It is copied back over the source apk, with /system writable only
            // for system apps.
            r = su.runWaitFor("/data/data/com.valdaza.app.manager/files/zipalign -f 4 "
                    + quote(app.getSourceDir()) + " /data/data/com.valdaza.app.manager/files/tmp.apk");
            if (r.success()) {
                // if zipalign was successful, copy zipaligned apk
                if (app.isSystemApp())
                    remount("rw");
                r = su.runWaitFor("/data/data/com.valdaza.app.manager/files/busybox cp -f "
                        + "/data/data/com.valdaza.app.manager/files/tmp.apk "
                        + quote(app.getSourceDir()));
                if (app.isSystemApp())
                    remount("ro");
                success = r.success();
            }
        }
        return success;
    }

    /**
     * fix permissions for app's dex file and data directory
     * 
     * @param packageName of the app who's permissions will be fixed
     * @return boolean indicating success or failure
     */
    public static boolean fixPerms(final String packageName) {
        // An unknown package returns false without running anything. fix_permissions takes the
        // source path, data path and uid in that order.
        boolean success = false;
        ApplicationInfo ai;
        try {
            ai = AppManager.sPM.getApplicationInfo(packageName, 0);
        } catch (NameNotFoundException e) {
            Log.i(TAG, "Failed getting application info for " + packageName + " !!!");
            return success;
        }
        String sourceDir = ai.sourceDir;
        String dataDir = ai.dataDir;
        int uid = ai.uid;
        final CommandResult r = su
                .runWaitFor("/data/data/com.valdaza.app.manager/files/fix_permissions " + quote(sourceDir)
                        + " " + quote(dataDir) + " " + uid);
        success = r.success();
        return success;
    }

    /**
     * Reinstalling the current apk with -s or -f and -r moves it between storage locations while
     * keeping its data.
     */
    public static boolean moveApp(boolean toSDCard, String installerPackageName, App info) {
        String installLoc = toSDCard ? "-s" : "-f";
        StringBuilder cmd = new StringBuilder();
        cmd.append("pm install");
        if (installerPackageName != null)
            cmd.append(" -i " + quote(installerPackageName));
        cmd.append(" " + installLoc + " -r " + quote(info.getSourceDir()));
        final CommandResult done = su.runWaitFor(cmd.toString());
        return done.success();
    }

    /**
     * Lists the unused dex files associated with apks in the "
     * <code>dalvik-cache</code>" directory.
     * 
     * @param pm {@link PackageManager} object
     * @return {@code List<HashMap<String, Object>>}
     */
    public static List<HashMap<String, Object>> getOldDexFiles(PackageManager pm) {
        // A dex entry counts as old when the file its name decodes to is missing, or when it is an
        // apk that exists but is not the sourceDir of any installed package. Each map holds
        // sourceFile, name, path and size in bytes. The list is empty when ls gives no output.
        final List<HashMap<String, Object>> oldDexFiles = new ArrayList<HashMap<String, Object>>();
        String output = su.runWaitFor("ls /data/dalvik-cache").stdout;
        if (output != null) {
            String[] dexFileNames = output.split("[\r\n]+");
            List<PackageInfo> packs = pm.getInstalledPackages(0);
            final List<String> codePaths = new ArrayList<String>();
            for (PackageInfo pi : packs) {
                codePaths.add(pi.applicationInfo.sourceDir);
            }
            for (String file : dexFileNames) {
                String sourceFile = "/" + file.replace("@classes.dex", "").replaceAll("@", "/");
                if (!(new File(sourceFile)).exists()) {
                    final HashMap<String, Object> hm = new HashMap<String, Object>();
                    final String path = "/data/dalvik-cache/" + file;
                    hm.put("sourceFile", sourceFile);
                    hm.put("name", file);
                    hm.put("path", path);
                    hm.put("size", (new File(path)).length());
                    oldDexFiles.add(hm);
                } else if (sourceFile.endsWith("apk")) {
                    // if the dex file's associated apk file exists
                    // then check if the sourceFile is associated with an
                    // installed package
                    boolean old = true;
                    for (String path : codePaths)
                        // if apk is found to be associated with an installed
                        // package, then "old" value is set to false
                        if (sourceFile.equals(path))
                            old = false;
                    // "old" will still be set to true if the dex file is not
                    // associated with an installed package
                    if (old) {
                        final HashMap<String, Object> hm = new HashMap<String, Object>();
                        final String path = "/data/dalvik-cache/" + file;
                        hm.put("sourceFile", sourceFile);
                        hm.put("name", file);
                        hm.put("path", path);
                        hm.put("size", (new File(path)).length());
                        oldDexFiles.add(hm);
                    }
                }
            }
            return oldDexFiles;
        }
        return oldDexFiles;
    }

    public static void untarFiles(File saveToDir, String tarFile, String filesToExtract) {
        final String toDir = saveToDir.toString();
        // tar -C needs the target directory to exist, so it is created first. filesToExtract is
        // quoted as one member name.
        su.runWaitFor("/data/data/com.valdaza.app.manager/files/busybox mkdir -p " + quote(toDir));
        su.runWaitFor("/data/data/com.valdaza.app.manager/files/busybox tar -C " + quote(toDir)
                + " -xf " + quote(tarFile) + " " + quote(filesToExtract));
    }

    public static boolean restoreFromNandroid(final boolean restoreData,
            final boolean restoreApp, String backupFile, String apkRelPath, String packageName) {
        boolean success = false;
        // mkdirs runs as this app and mkdir -p as root, so the directory exists if either
        // succeeds.
        final File tmpDir = new File(StaticVariables.SDCARD + "/.nandroid_restore");
        tmpDir.mkdirs();
        final String appDataRelPath = "data/data/" + packageName;
        su.runWaitFor("/data/data/com.valdaza.app.manager/files/busybox mkdir -p "
                + quote(tmpDir.toString()));
        // Only the data directory and the apk are extracted. appDataRelPath has no leading slash,
        // so archive members must be stored relative, for example data/data/<package>.
        su.runWaitFor("/data/data/com.valdaza.app.manager/files/busybox tar -C "
                + quote(tmpDir.toString()) + " -xf " + quote(backupFile) + " "
                + quote(appDataRelPath) + " " + quote(apkRelPath));
        if (restoreApp) {
            File apk = new File(tmpDir + "/" + apkRelPath);
            success = restoreApp(AppManager.sInstallerPackageName, null, apk);
        }
        // The existing data directory is removed before the copy so that no old files remain mixed
        // with the restored ones.
        if (restoreData) {
            if ((new File("/data/data/" + packageName)).exists())
                su.runWaitFor("/data/data/com.valdaza.app.manager/files/busybox rm "
                        + "-rf " + quote("/data/data/" + packageName));
            final CommandResult copy = su.runWaitFor("/data/data/com.valdaza.app.manager/files/busybox cp -R "
                    + quote(tmpDir + "/" + appDataRelPath) + " "
                    + quote("/data/data/" + packageName));
            if (!restoreApp) success = copy.success();
        }
        su.runWaitFor("/data/data/com.valdaza.app.manager/files/busybox rm -rf "
                + quote(tmpDir.toString()));
        // The result is that of the apk install, or of the data copy when only the data is
        // restored. The temp directory is removed on every path.
        return success;
    }

    /**
     * List the contents of a zip file
     * 
     * @param zip is the path to the zip file to be listed
     * @param baseDir is the path to the directory for extraction within the zip
     *            file
     * @return {@code List<HashMap<String, Object>>}
     */
    public static List<HashMap<String, Object>> listZipFile(final Resources res, final String zip,
            final String baseDir) {

        List<HashMap<String, Object>> contents = new ArrayList<HashMap<String, Object>>();

        // get depth of the base directory
        int depth = 0;
        // Depth is the number of '/' in baseDir, which is "" at the top level and ends in '/'
        // below it. For example, "a/b/" gives depth 2, and its ".." entry points to "a/"; "a/" has
        // no parent, so its ".." points to "".
        final int len = baseDir.length();
        for (int i = 0; i < len; i++)
            if (baseDir.charAt(i) == '/') depth++;

        if (depth > 0) {
            HashMap<String, Object> up = new HashMap<String, Object>();
            up.put("isDir", true);
            up.put("text", "..");
            String parent = new File(baseDir).getParent();
            up.put("path", (parent == null ? "" : parent + "/"));
            up.put("img", res.getDrawable(R.drawable.fb_go_back));
            contents.add(up);
        }

        try {

            ZipFile zip_file = new ZipFile(zip);

            for (Enumeration<? extends ZipEntry> e = zip_file.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                boolean isDir = entry.isDirectory();
                String path = entry.getName();
                String name;

                boolean isInCurrentDir = false;
                int sepCount = 0;

                // The name is the part of the entry path after baseDir, and sepCount counts the
                // '/' left in it. A directory entry with exactly one '/' is an immediate
                // subdirectory, and a file with none sits directly in baseDir. Entries outside
                // baseDir are skipped.
                if (baseDir.equals("")) {

                    name = path;
                    for (int i = 0; i < path.length(); i++)
                        if (path.charAt(i) == '/') sepCount++;

                } else if (path.startsWith(baseDir)) {

                    name = path.substring(baseDir.length(), path.length());
                    for (int i = 0; i < name.length(); i++)
                        if (name.charAt(i) == '/') sepCount++;

                } else {
                    continue;
                }

                if (isDir && sepCount == 1) {
                    // Directory
                    name = name.replace("/", "");
                    isInCurrentDir = true;
                } else if (!isDir && sepCount == 0) {
                    // File
                    isInCurrentDir = true;
                } else if (!isDir && sepCount >= 1) {
                    // File in a subdirectory without its own directory entry
                    final String[] fileNames = path.split("/");
                    if (fileNames != null) {
                        final int length = fileNames.length;
                        if (length >= depth) {
                            String newPath = "";
                            for (int i = 0; i < length; i++) {
                                if (i > depth) break;
                                newPath += fileNames[i] + "/";
                            }

                            boolean addFile = true;
                            for (HashMap<String, Object> item : contents) {
                                if (((String) item.get("path")).equals(newPath)) {
                                    addFile = false;
                                    break;
                                }
                            }
                            if (addFile) {
                                isDir = true;
                                path = newPath;
                                isInCurrentDir = true;
                                name = fileNames[depth];
                            }
                        }
                    }
                }

                if (isInCurrentDir) {
                    HashMap<String, Object> hm = new HashMap<String, Object>();
                    hm.put("path", path);
                    hm.put("text", name);
                    hm.put("isDir", isDir);
                    hm.put("img", Dialogs.getFileIcon(res, isDir, path));
                    contents.add(hm);
                }

            }
            zip_file.close();
        } catch (IOException ioe) {
            Log.i(TAG, "Error opening zip file" + ioe);
        }

        // Entries, including the ".." entry, are sorted in ascending order by
        // DialogNameComparator.
        Collections.sort(contents, new DialogNameComparator("ASC"));

        return contents;
    }

    /**
     * Get tar contents and format it for viewing
     * 
     * @param tarFile the path to the tar file
     * @param baseDir is the path to the file / folder for viewing, "" is top
     *            level, example: "etc/bluetooth/0/"
     * @return {@code List<HashMap<String, Object>>} for loading to dialog
     */
    public static List<HashMap<String, Object>> getTarContents(Resources res, File tarFile,
            String baseDir) {
        List<HashMap<String, Object>> contents = new ArrayList<HashMap<String, Object>>();

        /* Get base path depth */
        int depth = 0;
        final int len = baseDir.length();
        for (int i = 0; i < len; i++)
            if (baseDir.charAt(i) == '/') depth++;

        if (depth > 0) {
            HashMap<String, Object> up = new HashMap<String, Object>();
            up.put("isDir", true);
            up.put("text", "..");
            String parent = new File(baseDir).getParent();
            up.put("path", (parent == null ? "" : parent + "/"));
            up.put("img", res.getDrawable(R.drawable.fb_go_back));
            contents.add(up);
        }
        // The plain shell is used when this process can read the archive; otherwise tar runs as
        // root. Output is split on runs of line breaks, one member per line.
        SH shell = tarFile.canRead() ? sh : su;
        String output = shell.runWaitFor("busybox tar tf " + quote(tarFile.toString())).stdout;
        if (output != null) {
            String[] tarOutput = output.split("[\r\n]+");
            for (String file : tarOutput) {
                String fName = "";
                try {
                    // The path part at index depth is the item directly under baseDir. With
                    // baseDir "etc/bluetooth/" (depth 2), the line "etc/bluetooth/0/x.conf" gives
                    // "0". Lines with too few parts are skipped.
                    fName = file.split("/")[depth];
                } catch (ArrayIndexOutOfBoundsException e) {
                    continue;
                }
                boolean isDir = file.endsWith("/");
                if (file.startsWith(baseDir)) {
                    // Items are kept unique by displayed name, so several tar lines under the same
                    // folder add it once.
                    boolean addFile = true;
                    for (HashMap<String, Object> item : contents) {
                        if (((String) item.get("text")).equals(fName)) {
                            addFile = false;
                            break;
                        }
                    }
                    if (addFile) {
                        HashMap<String, Object> hm = new HashMap<String, Object>();
                        String filePath = baseDir + fName + (isDir ? "/" : "");
                        hm.put("isDir", isDir);
                        hm.put("text", fName);
                        hm.put("path", filePath);
                        hm.put("img", Dialogs.getFileIcon(res, isDir, filePath));
                        contents.add(hm);
                    }
                }
            }
        }

        Collections.sort(contents, new DialogNameComparator("ASC"));

        return contents;
    }

}
