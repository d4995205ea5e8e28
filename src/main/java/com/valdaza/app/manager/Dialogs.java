/*
 * Builds each popup the app manager shows, picked by an integer id, from state the caller stores
 * first through the setters. createDialog reads that state while it builds, so the matching
 * setters must run before the call, not before show(). Click handlers mostly write static fields
 * on AppManager, FilterHelper and SortHelper and then call back into AppManager, FilterHelper or
 * SortHelper. The browser dialogs list folders by parsing `busybox ls` output in getFiles and open
 * zip, tar and database-table views by updating fields and calling createDialog again. List rows
 * are HashMaps keyed by text, img, color, isDir, path and checked, which DialogListAdapter
 * renders.
 */
package com.valdaza.app.manager;

import android.app.Activity;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dropbox.client2.android.AndroidAuthSession;
import com.valdaza.app.manager.adapter.DialogListAdapter;
import com.valdaza.app.manager.util.AMUtil;
import com.valdaza.app.manager.util.CMDHelper;
import com.valdaza.app.manager.util.CMDProcessor;
import com.valdaza.app.manager.util.FilterHelper;
import com.valdaza.app.manager.util.MarketHelper;
import com.valdaza.app.manager.util.SortHelper;
import com.valdaza.app.manager.util.StaticVariables;
import com.valdaza.app.manager.view.PopupDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * One instance wraps one Activity, whose context, strings and resources every dialog uses. Fields
 * keep their values between createDialog calls, so a value set for one dialog is still present for
 * the next until a setter or a click handler overwrites it.
 */
public class Dialogs {

    /**
     * Ids are matched by equality in createDialog. The values skip 10 to 15 and 26 to 31, and any
     * id without a block, including those gaps, gets null back.
     */
    public static final int DIALOG_PROGRESS = 0;
    public static final int DIALOG_GENERIC = 1;
    public static final int DIALOG_FILTER_BY_BACKUP_TYPE = 2;
    public static final int DIALOG_FILTER_BY_IMPORTANCE = 3;
    public static final int DIALOG_SORT_TYPE = 4;
    public static final int DIALOG_ICON_LEGEND = 5;
    public static final int DIALOG_LONG_CLICK = 6;
    public static final int DIALOG_SHARE_APPS = 7;
    public static final int DIALOG_SEND_APPS = 8;
    public static final int DIALOG_APP_DETAILS = 9;
    public static final int DIALOG_RESTORE_OPTIONS = 16;
    public static final int DIALOG_EXPLORE_DATA = 17;
    public static final int DIALOG_MISC_BACKUP = 18;
    public static final int DIALOG_MISC_RESTORE = 19;
    public static final int DIALOG_EXPORT_DB_TABLE = 20;
    public static final int DIALOG_EXPLORE_TAR = 21;
    public static final int DIALOG_EXPLORE_APK = 22;
    public static final int DIALOG_GOPRO = 23;
    public static final int DIALOG_LIST_NANDROIDS = 24;
    public static final int DIALOG_NON_ROOT_USER = 25;
    public static final int DIALOG_ASK_EXIT = 32;
    public static final int DIALOG_ENABLE_DROPBOX = 33;
    public static final int DIALOG_WELCOME = 34;

    /**
     * Used for resources, strings, system services, starting intents and, in the exit dialog,
     * finish().
     */
    private Activity mActivity;
    /**
     * The progress dialog reads only the message, and the generic dialog reads both.
     */
    private String mDialogTitle, mDialogMessage;
    /**
     * mPath is the start folder of the data browser and the path label of the tar explorer.
     * mDbPath and mDbTable name the database file and table for the export dialog; the data
     * browser also sets them when a table row is tapped.
     */
    private String mPath, mDbPath, mDbTable;
    /**
     * Must be non-null for the long-click, details, restore-options and export dialogs, and for
     * share and send when mMultiSel is false, because those read its name, icon, package or source
     * dir.
     */
    private App mApp;
    /**
     * The archive opened by the tar and zip explorers. The data browser replaces it before it
     * reopens either explorer, so later explorer dialogs see the last archive tapped unless
     * setSrcFile runs again.
     */
    private File mSrcFile;
    /**
     * Read only when mMultiSel is true; share and send then act on every app in it instead of
     * mApp.
     */
    private List<App> mAppList;
    /**
     * Switches share and send between the single app in mApp and the whole of mAppList, in the
     * message, subject, action and attachments.
     */
    private boolean mMultiSel;

    /**
     * Only the Activity is stored; every other field stays null or false until its setter runs.
     */
    public Dialogs(Activity act) {
        mActivity = act;
    }

    /**
     * Read when the dialog is built, so changing it after createDialog does not alter a dialog
     * already created.
     */
    public void setDialogMessage(String message) {
        mDialogMessage = message;
    }

    public void setDialogTitle(String title) {
        mDialogTitle = title;
    }

    /**
     * The app the per-app dialogs describe. The long-click menu also copies it into
     * AppManager.sApp when an entry is picked.
     */
    public void setApp(App app) {
        mApp = app;
    }

    /**
     * Must match the dialog's purpose before share or send is created, since the flag picks both
     * the intent action and the source list.
     */
    public void setMultiSel(boolean multiSel) {
        mMultiSel = multiSel;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public void setDbPath(String dbPath) {
        mDbPath = dbPath;
    }

    public void setDbTable(String dbTable) {
        mDbTable = dbTable;
    }

    /**
     * Read when the explorer dialog is built, and again by its row handler each time a folder
     * entry is opened.
     */
    public void setSrcFile(File srcFile) {
        mSrcFile = srcFile;
    }

    /**
     * The list is kept by reference. Share copies its contents at click time and send walks it
     * directly, so changes made between building and clicking are seen.
     */
    public void setAppList(List<App> appList) {
        mAppList = appList;
    }

    /**
     * Wraps a value in single quotes for the shell, escaping embedded single quotes.
     */
    private static String shellQuote(String value) {
        // Closes the quote, adds an escaped quote and reopens it, so it's becomes 'it'\''s' and
        // the shell passes it on as one argument. A null value throws NullPointerException from
        // replace.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Each block tests one id, builds a dialog and returns it without showing it; the caller calls
     * show(). The tar and zip explorers return null when their file is missing, and an id matched
     * by no block falls through to null at the end.
     */
    public Dialog createDialog(int id) {
        // Cannot be cancelled by the user; whoever shows it must dismiss it. The message gets a
        // leading newline, and a null mDialogMessage turns into the text "null" through string
        // concatenation.
        if (id == DIALOG_PROGRESS) {
            return new PopupDialog.Builder(mActivity)
                    .setIcon(R.drawable.ic_actionbar_loading)
                    .showSpinner(true)
                    .setCancelable(false)
                    .setTitle(mActivity.getString(R.string.please_wait))
                    .setMessage("\n" + mDialogMessage)
                    .create();
        }

        // The only dialog that uses both mDialogTitle and mDialogMessage. Back press dismisses it
        // through the onBackPressed listener.
        if (id == DIALOG_GENERIC) {
            return new PopupDialog.Builder(mActivity)
                    .setIcon(R.drawable.ic_dialog_info)
                    .setCancelable(true)
                    .setTitle(mDialogTitle)
                    .setMessage(mDialogMessage)
                    .onBackPressed(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    })
                    .create();
        }

        // A single-choice list of backup types. Picking one runs the backup-type filter on the
        // current tab and records the filter kind for that tab.
        if (id == DIALOG_FILTER_BY_BACKUP_TYPE) {
            Resources res = mActivity.getResources();
            final Dialog shownDialog = new Dialog(mActivity);
            // Read once, when the dialog is built. The click handler uses this captured tab, while
            // the importance and sort dialogs read the tab again at click time.
            final int tabPos = AppManager.getAppManager().getTabPos();

            // All list-style dialogs repeat this setup: no title bar, the shared listview_main
            // layout and a transparent window, with the popup background drawn on the ListView
            // itself.
            shownDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            shownDialog.setContentView(R.layout.listview_main);
            shownDialog.getWindow().setBackgroundDrawable(res.getDrawable(R.drawable.trans));

            ListView lv = (ListView) shownDialog.findViewById(R.id.listView);

            // The "no backup" option is left out on the backups tab
            final boolean hideNoBackupFilter = tabPos == AppManagerFragment.BACKUPS_TAB;

            // items and drawables are parallel arrays: index i in one belongs to index i in the
            // other. The click handler's flags array must keep the same order.
            String[] items = new String[] {
                    mActivity.getString(R.string.l_no_backup),
                    mActivity.getString(R.string.l_data_backup),
                    mActivity.getString(R.string.l_app_backup),
                    mActivity.getString(R.string.l_app_data_backup),
                    mActivity.getString(R.string.l_app_data_link_backup)
            };

            int[] drawables = new int[] {
                    R.drawable.ind_no_backup,
                    R.drawable.ind_data,
                    R.drawable.ind_apk,
                    R.drawable.ind_apk_data,
                    R.drawable.ind_apk_data_link
            };

            // Skipping index 0 leaves four visible rows instead of five on the backups tab, so a
            // row's position no longer equals its array index.
            ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
            for (int i = 0; i < items.length; i++) {
                if (hideNoBackupFilter && i == 0)
                    continue;
                HashMap<String, Object> hm = new HashMap<String, Object>();
                hm.put("text", items[i]);
                hm.put("img", res.getDrawable(drawables[i]));
                listItems.add(hm);
            }

            DialogListAdapter adapter = new DialogListAdapter(mActivity);
            adapter.setListItems(listItems);
            lv.setAdapter(adapter);

            // Shared list styling: single-choice mode, a one-pixel divider, 15 px of padding at
            // top and bottom, the home_bg selector, and a transparent cache color hint so
            // scrolling does not paint a solid background.
            lv.setBackgroundDrawable(res.getDrawable(R.drawable.popup));
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv.setDivider(res.getDrawable(R.drawable.div));
            lv.setDividerHeight(1);
            lv.setPadding(0, 15, 0, 15);
            lv.setSelector(R.drawable.home_bg);
            lv.setCacheColorHint(Color.TRANSPARENT);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                    // Maps the visible row back to the full arrays. On the backups tab, the first
                    // visible row (position 0) selects flags[1], FILTER_TYPE_DATA_BACKUP.
                    int pos = hideNoBackupFilter ? position + 1 : position;
                    // Must follow the order of items and drawables above. Adding a backup type
                    // means adding an entry at the same index in all three arrays.
                    int[] flags = new int[] {
                            FilterHelper.FILTER_TYPE_NO_BACKUP,
                            FilterHelper.FILTER_TYPE_DATA_BACKUP,
                            FilterHelper.FILTER_TYPE_APK_BACKUP,
                            FilterHelper.FILTER_TYPE_APK_DATA_BACKUP,
                            FilterHelper.FILTER_TYPE_APK_DATA_LINK_BACKUP
                    };
                    // The flag values are passed straight to FilterHelper. The filter stored per
                    // tab records which filter was used last.
                    FilterHelper.filterApps(flags[pos], tabPos);
                    // Stores which kind of filter the tab last used, not which backup type was
                    // picked.
                    FilterHelper.sSavedFilterByTab.put(tabPos, FilterHelper.FILTER_BACKUP_TYPE);
                    // Dismissed only after the filter has run, so the list behind is already
                    // refiltered when the dialog closes.
                    shownDialog.dismiss();
                }
            });

            return shownDialog;
        }

        // A single-choice list of process importance levels. Picking one stores both the level and
        // its row, then filters the current tab by importance.
        if (id == DIALOG_FILTER_BY_IMPORTANCE) {
            Resources res = mActivity.getResources();
            final Dialog shownDialog = new Dialog(mActivity);

            shownDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            shownDialog.setContentView(R.layout.listview_main);
            shownDialog.getWindow().setBackgroundDrawable(res.getDrawable(R.drawable.trans));

            ListView lv = (ListView) shownDialog.findViewById(R.id.listView);

            // Row labels come from a string array, while colors holds five entries indexed by the
            // same i. The array resource must therefore have at most five entries, or colors[i]
            // throws.
            String[] items = res.getStringArray(R.array.filter_by_importance);
            int[] colors = new int[] {
                    Color.CYAN, Color.GREEN, Color.GRAY, Color.YELLOW, Color.WHITE
            };

            ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
            for (int i = 0; i < items.length; i++) {
                HashMap<String, Object> hm = new HashMap<String, Object>();
                Drawable img;
                // The check icon marks the row whose index equals AppManager.sImportanceFilter,
                // the position saved on the last pick, so reopening shows the current choice.
                if (AppManager.sImportanceFilter == i)
                    img = res.getDrawable(R.drawable.ic_quickaction_checked);

                else
                    img = res.getDrawable(R.drawable.ic_quickaction_unchecked);

                hm.put("text", items[i]);
                hm.put("img", img);
                hm.put("color", colors[i]);
                listItems.add(hm);
            }

            DialogListAdapter adapter = new DialogListAdapter(mActivity);
            adapter.setListItems(listItems);
            lv.setAdapter(adapter);

            lv.setBackgroundDrawable(res.getDrawable(R.drawable.popup));
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv.setDivider(res.getDrawable(R.drawable.div));
            lv.setDividerHeight(1);
            lv.setPadding(0, 15, 0, 15);
            lv.setSelector(R.drawable.home_bg);
            lv.setCacheColorHint(Color.TRANSPARENT);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                    // Read at click time, so a tab change while the dialog is open filters the new
                    // tab.
                    int tabPos = AppManager.getAppManager().getTabPos();
                    // Position i maps to the i-th RunningAppProcessInfo importance constant. The
                    // order must follow the filter_by_importance string array.
                    int[] flags = new int[] {
                            RunningAppProcessInfo.IMPORTANCE_FOREGROUND,
                            RunningAppProcessInfo.IMPORTANCE_VISIBLE,
                            RunningAppProcessInfo.IMPORTANCE_SERVICE,
                            RunningAppProcessInfo.IMPORTANCE_BACKGROUND,
                            RunningAppProcessInfo.IMPORTANCE_EMPTY
                    };
                    // Both statics are set before filterApps runs. FilterHelper.importanceFilter
                    // gets the platform constant, and AppManager.sImportanceFilter gets the row
                    // position used for the check icon.
                    FilterHelper.importanceFilter = flags[position];
                    AppManager.sImportanceFilter = position;
                    FilterHelper.filterApps(FilterHelper.FILTER_PROCESS_BY_IMPORTANCE, tabPos);
                    // Records the filter kind for the tab, as the backup-type dialog does with its
                    // own kind.
                    FilterHelper.sSavedFilterByTab.put(tabPos, FilterHelper.FILTER_BY_IMPORTANCE);
                    shownDialog.dismiss();
                }
            });

            return shownDialog;
        }

        // A list of sort orders. The chosen position is saved per tab and the tab is re-sorted.
        if (id == DIALOG_SORT_TYPE) {
            Resources res = mActivity.getResources();
            final Dialog shownDialog = new Dialog(mActivity);

            shownDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            shownDialog.setContentView(R.layout.listview_main);
            // Unlike the two filter dialogs, this one closes on a tap outside it.
            shownDialog.setCanceledOnTouchOutside(true);
            shownDialog.getWindow().setBackgroundDrawable(res.getDrawable(R.drawable.trans));

            final ListView lv = (ListView) shownDialog.findViewById(R.id.listView);

            String[] items = res.getStringArray(R.array.sort_type_entries);

            ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
            for (int i = 0; i < items.length; i++) {
                HashMap<String, Object> hm = new HashMap<String, Object>();
                hm.put("text", items[i]);
                // Icons are taken by index from AppManager.MENU_SORT_ICONS. That array must hold
                // at least as many entries as sort_type_entries, or the lookup throws
                // ArrayIndexOutOfBoundsException.
                hm.put("img", res.getDrawable(AppManager.MENU_SORT_ICONS[i]));
                listItems.add(hm);
            }

            DialogListAdapter adapter = new DialogListAdapter(mActivity);
            adapter.setListItems(listItems);
            lv.setAdapter(adapter);

            lv.setBackgroundDrawable(res.getDrawable(R.drawable.popup));
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv.setDivider(res.getDrawable(R.drawable.div));
            lv.setDividerHeight(1);
            lv.setPadding(0, 15, 0, 15);
            lv.setSelector(R.drawable.home_bg);
            lv.setCacheColorHint(Color.TRANSPARENT);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                    int tabPos = AppManager.getAppManager().getTabPos();
                    // The position is stored as the sort type for the tab before sortApps runs,
                    // because sortApps is given only the tab position.
                    SortHelper.sSavedSortType.put(tabPos, position);
                    SortHelper.sortApps(tabPos);
                    shownDialog.dismiss();
                }
            });

            return shownDialog;
        }

        // A read-only key to the row colors and icons used in the app lists. It has no click
        // listener and closes on a tap outside it.
        if (id == DIALOG_ICON_LEGEND) {
            Resources res = mActivity.getResources();
            final Dialog shownDialog = new Dialog(mActivity);
            shownDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            shownDialog.setContentView(R.layout.listview_main);
            shownDialog.setCanceledOnTouchOutside(true);
            // The backgrounds are swapped compared with the filter dialogs: the popup background
            // goes on the window and the transparent one on the list.
            shownDialog.getWindow()
                       .setBackgroundDrawable(res.getDrawable(R.drawable.popup));

            ListView lv = (ListView) shownDialog.findViewById(R.id.listView);

            ArrayList<HashMap<String, Object>> listItems = getLegendItems();

            DialogListAdapter adapter = new DialogListAdapter(mActivity);
            adapter.setListItems(listItems);
            lv.setAdapter(adapter);

            lv.setBackgroundDrawable(res.getDrawable(R.drawable.trans));
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv.setDivider(res.getDrawable(R.drawable.div));
            lv.setDividerHeight(1);
            lv.setPadding(0, 15, 0, 15);
            // A transparent selector, so tapping a legend row shows no highlight.
            lv.setSelector(R.drawable.trans);
            lv.setCacheColorHint(Color.TRANSPARENT);

            return shownDialog;
        }

        // Builds a per-app action menu from mApp and the current tab. Each entry is a pair of
        // label and command string, and the picked command goes to AppManager.handleCmd, except
        // restore, which opens the restore-options dialog first.
        if (id == DIALOG_LONG_CLICK) {
            // Maps each button index to its pair. The menu is assembled conditionally, so an index
            // alone cannot say which command it is.
            final HashMap<Integer, String[]> map = new HashMap<Integer, String[]>();
            List<String[]> items = new ArrayList<String[]>();

            int tabPos = AppManager.getAppManager().getTabPos();
            // AMUtil returns an int backup type, and 0 means no backup. The checks below turn the
            // type into menu entries: type 1 hides explore app on a non-app entry, type 2 hides
            // explore backup, and any non-zero type adds restore, send and delete.
            int backupType = AMUtil.getBackupType(mApp.getPackageName());
            final boolean hasBackup = backupType != 0;
            boolean isApp = true;
            boolean isAppRunning = AMUtil.isAppRunning(mApp.getPackageName());
            // Fixed at true, so the menu shows the break-market-link entry and never the
            // link-to-market one.
            boolean isInMarketDB = true;

            // On the running apps tab a non-app entry, and on the backups tab a backup with status
            // 3, gets no app actions. Only the backup and details actions remain for those.
            if (tabPos == AppManagerFragment.RUNNING_APPS_TAB) {
                if (mApp.isNonApp()) {
                    isApp = false;
                }
            }
            else if (tabPos == AppManagerFragment.BACKUPS_TAB && mApp.getBackupStatus() == 3) {
                isApp = false;
            }
            // The block of app actions shown only when the entry counts as an installed app on the
            // current tab.
            if (isApp) {
                items.add(new String[] {
                        mActivity.getString(R.string.btn_launch), "cmd_launch"
                });
                items.add(new String[] {
                        mActivity.getString(R.string.btn_uninstall), "cmd_uninstall"
                });
                items.add(new String[] {
                        mActivity.getString(R.string.btn_backup), "cmd_backup"
                });
                items.add(new String[] {
                        mActivity.getString(R.string.btn_manage), "cmd_manage"
                });
                items.add(new String[] {
                        mActivity.getString(R.string.btn_share), "cmd_share"
                });
                items.add(new String[] {
                        mActivity.getString(R.string.btn_market), "cmd_market"
                });
                // The label and the command both follow the enabled state: an enabled app gets
                // cmd_freeze and a disabled one gets cmd_unfreeze.
                items.add(new String[] {
                        mActivity.getString(mApp.isEnabled() ?
                                                    R.string.btn_freeze :
                                                    R.string.btn_unfreeze),
                        mApp.isEnabled() ? "cmd_freeze" : "cmd_unfreeze"
                });
                items.add(new String[] {
                        mActivity.getString(R.string.btn_adv_freeze), "cmd_adv_freeze"
                });
                items.add(new String[] {
                        mActivity.getString(R.string.btn_wipe_data), "cmd_wipe_data"
                });
                items.add(new String[] {
                        mActivity.getString(R.string.btn_wipe_cache), "cmd_wipe_cache"
                });
                // A system app that is not a backup gets convert-to-user, a non-system app that is
                // not a backup gets convert-to-system, and backups get neither.
                if (mApp.isSystemApp() && !mApp.isBackup()) {
                    items.add(new String[] {
                            mActivity.getString(R.string.btn_convert_to_user_app),
                            "cmd_convert_to_user_app"
                    });
                }
                else if (!mApp.isBackup()) {
                    items.add(new String[] {
                            mActivity.getString(R.string.btn_convert_to_system_app),
                            "cmd_convert_to_system_app"
                    });
                }

                items.add(new String[] {
                        mActivity.getString(R.string.btn_zipalign), "cmd_zipalign"
                });
                items.add(new String[] {
                        mActivity.getString(R.string.btn_fix_perms), "cmd_fix_perms"
                });
                items.add(new String[] {
                        mActivity.getString(isInMarketDB ?
                                                    R.string.btn_break_market_link :
                                                    R.string.btn_link_to_market),
                        isInMarketDB ? "cmd_break_market_link" : "cmd_link_to_market"
                });

                items.add(new String[] {
                        mActivity.getString(R.string.btn_explore_data), "cmd_explore_data"
                });
            }
            // Example: a non-app entry with backup type 1 gets no explore-app entry, but gets
            // explore backup, restore, send and delete. With type 2 it gets explore app and not
            // explore backup.
            if (isApp || ((backupType != 1) && (backupType != 0))) {
                items.add(new String[] {
                        mActivity.getString(R.string.btn_explore_app), "cmd_explore_apk"
                });
            }
            if ((backupType != 0) &&
                (backupType != 2)) {
                items.add(new String[] {
                        mActivity.getString(R.string.btn_explore_backup), "cmd_explore_tar"
                });
            }
            if (hasBackup) {
                items.add(new String[] {
                        mActivity.getString(R.string.btn_restore), "cmd_restore"
                });
                items.add(new String[] {
                        mActivity.getString(R.string.btn_send), "cmd_send"
                });
                items.add(new String[] {
                        mActivity.getString(R.string.btn_delete), "cmd_delete_backup"
                });
            }
            // End task and force close appear only when AMUtil reports the package as running,
            // whatever the tab.
            if (isAppRunning) {
                items.add(new String[] {
                        mActivity.getString(R.string.btn_end_task), "cmd_end_task"
                });
                items.add(new String[] {
                        mActivity.getString(R.string.btn_force_close), "cmd_force_close"
                });
            }

            // Added last and unconditionally, so every menu ends with details.
            items.add(new String[] {
                    mActivity.getString(R.string.btn_details), "cmd_details"
            });

            // Copies the labels into the buttons array in the same order as the map, so the which
            // index in onClick finds the matching command.
            int size = items.size();
            String[] buttons = new String[size];
            String[] entry;

            for (int i = 0; i < size; i++) {
                entry = items.get(i);
                map.put(i, entry);
                buttons[i] = entry[0];
            }

            // The icon cast requires getAppIcon to return a BitmapDrawable; any other Drawable
            // type throws ClassCastException here.
            return new PopupDialog.Builder(mActivity)
                    .setIcon(
                            new BitmapDrawable(((BitmapDrawable) mApp
                                    .getAppIcon()).getBitmap()))
                    .setTitle(mApp.getAppName())
                    .setCancelable(true)
                    .setMessage("Select an option below for " + mApp.getAppName())
                    .setItems(buttons,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Resets the run-as-root flag to whether the user is root and
                                    // publishes the selected app. Both are set before handleCmd,
                                    // which takes only the command string.
                                    AppManager.sRunAsRoot = AppManager.sIsRootUser;
                                    AppManager.sApp = mApp;
                                    String[] entry = map.get(which);
                                    String cmd = entry[1];
                                    // Restore goes through the restore-options dialog, which sets
                                    // AppManager.sRestoreMode and then calls handleCmd with
                                    // cmd_restore itself.
                                    if (cmd.equals("cmd_restore")) {
                                        createDialog(DIALOG_RESTORE_OPTIONS).show();
                                    }
                                    else {
                                        if (cmd.equals("cmd_backup")) {
                                            // A backup started from this menu always uses the
                                            // BACKUP_APP_DATA_LINK mode.
                                            AppManager.sBackupMode = AppManager.BACKUP_APP_DATA_LINK;
                                        }
                                        AppManager.getAppManager().handleCmd(false,
                                                cmd);
                                    }
                                }
                            })
                    .onBackPressed(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    }).create();
        }

        // Lists every activity that accepts a text/plain ACTION_SEND, plus a final
        // copy-to-clipboard row. The picked target receives a share message for mApp or for all of
        // mAppList.
        if (id == DIALOG_SHARE_APPS) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            final PackageManager pm = mActivity.getApplicationContext()
                                                            .getPackageManager();
            // Queried through the application context's PackageManager. The same pm is used again
            // at click time to probe for HTML support.
            final List<ResolveInfo> resolves = pm.queryIntentActivities(intent, 0);

            final int numOfResolves = resolves.size();
            // One extra slot holds the clipboard row. With three resolvers, rows 0 to 2 are apps
            // and row 3, which equals numOfResolves, is the clipboard.
            String[] items = new String[numOfResolves + 1];
            Drawable[] icons = new Drawable[numOfResolves + 1];

            for (int i = 0; i < numOfResolves; i++) {
                final ResolveInfo ri = resolves.get(i);
                items[i] = ri.loadLabel(pm).toString();
                icons[i] = ri.loadIcon(pm);
            }

            items[numOfResolves] = mActivity.getString(R.string.btn_copylist);
            icons[numOfResolves] = mActivity.getResources()
                    .getDrawable(R.drawable.ic_quickaction_clipboard_add);

            return new PopupDialog.Builder(mActivity)
                    .setIcon(R.drawable.ic_quickaction_share)
                    .setCancelable(true)
                    .setTitle(mActivity.getString(R.string.dt_share))
                    .setMessage(
                            mActivity.getString(
                                    R.string.dm_share,
                                    (mMultiSel ? "your apps" : mApp.getAppName())))
                    .onBackPressed(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    }).setItems(items, icons, new DialogInterface.OnClickListener() {
                        // The app list is built at click time from the current mMultiSel, mAppList
                        // and mApp values.
                        public void onClick(DialogInterface dialog, int position) {
                            dialog.dismiss();
                            List<App> apps = new ArrayList<App>();
                            if (mMultiSel)
                                apps.addAll(mAppList);
                            else
                                apps.add(mApp);

                            // Get user preferences
                            boolean useHtml =
                                    (AppManager.preferences.getBoolean("use_html", true));
                            boolean bitLy =
                                    (AppManager.preferences.getBoolean("use_bitly", true));
                            boolean linkToPlug =
                                    (AppManager.preferences.getBoolean("include_plug", true));
                            boolean includeVersion = (AppManager.preferences.getBoolean(
                                    "include_version", false));

                            // Check if the copy to clipboard option was selected. If not,
                            // send/share apps
                            if (position == numOfResolves) {
                                ClipboardManager cm = (ClipboardManager) mActivity
                                        .getSystemService(Context.CLIPBOARD_SERVICE);

                                String msg = AMUtil.getShareMessage(apps, false, false,
                                        includeVersion, bitLy);
                                cm.setText(msg);
                                AMUtil.showToast(mActivity,
                                        mActivity.getString(R.string.tst_apps_to_clipboard),
                                        true);
                            }
                            else {
                                // position indexes resolves directly, which holds because the
                                // resolver rows come first in the same order.
                                ResolveInfo resolveInfo = resolves.get(position);
                                String packageName = resolveInfo.activityInfo.packageName;

                                // Check if the chosen app can handle HTML
                                boolean supportsHtml = false;
                                // Probes whether the chosen package also accepts text/html sends.
                                // If it does, the outgoing intent's type switches from text/plain
                                // to text/html.
                                Intent testHtml = new Intent(Intent.ACTION_SEND);
                                testHtml.setType("text/html");
                                testHtml.setPackage(packageName);
                                List<ResolveInfo> htmlActs = pm.queryIntentActivities(
                                        testHtml, 0);
                                if (!htmlActs.isEmpty()) {
                                    intent.setType("text/html");
                                    supportsHtml = true;
                                }

                                // Use HTML and the plug link only if the app supports HTML
                                String msg = AMUtil.getShareMessage(apps,
                                        useHtml && supportsHtml,
                                        linkToPlug && supportsHtml, includeVersion, bitLy);

                                String subject = mMultiSel ? "Android Apps" : mApp
                                        .getAppName();

                                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                // An HTML target receives the Spanned result of Html.fromHtml; any
                                // other target receives the plain string.
                                intent.putExtra(Intent.EXTRA_TEXT,
                                        supportsHtml ? Html.fromHtml(msg) : msg);

                                // Naming the exact component sends the intent straight to the
                                // picked activity, with no system chooser.
                                intent.setClassName(packageName,
                                                    resolveInfo.activityInfo.name);
                                mActivity.startActivity(intent);
                            }

                        }
                    }).create();
        }

        // Like share, but it attaches APK files. ACTION_SEND_MULTIPLE is used in multi-select mode
        // so a list of streams can be attached.
        if (id == DIALOG_SEND_APPS) {
            String action = mMultiSel ? Intent.ACTION_SEND_MULTIPLE
                    : Intent.ACTION_SEND;
            Intent intent = new Intent(action);
            intent.setType("application/zip");

            final PackageManager pm = mActivity.getApplicationContext()
                                                            .getPackageManager();
            final List<ResolveInfo> resolves = pm.queryIntentActivities(intent, 0);

            final int numOfResolves = resolves.size();
            // No clipboard row here, so the list positions map one to one onto resolves.
            String[] items = new String[numOfResolves];
            Drawable[] icons = new Drawable[numOfResolves];

            for (int i = 0; i < numOfResolves; i++) {
                final ResolveInfo ri = resolves.get(i);
                items[i] = ri.loadLabel(pm).toString();
                icons[i] = ri.loadIcon(pm);
            }

            return new PopupDialog.Builder(mActivity)
                    .setIcon(R.drawable.ic_quickaction_send)
                    .setCancelable(true)
                    .setTitle(mActivity.getString(R.string.dt_send))
                    .setMessage(mActivity.getString(R.string.dm_send, mMultiSel ? "your apps" : mApp.getAppName()))
                    .onBackPressed(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    }).setItems(items, icons, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int position) {
                            dialog.dismiss();
                            List<App> apps = new ArrayList<App>();
                            if (mMultiSel)
                                apps.addAll(mAppList);
                            else
                                apps.add(mApp);

                            // Get user preferences
                            boolean useHtml =
                                    (AppManager.preferences.getBoolean("use_html", true));
                            boolean bitLy =
                                    (AppManager.preferences.getBoolean("use_bitly", true));
                            boolean linkToPlug =
                                    (AppManager.preferences.getBoolean("include_plug", true));
                            boolean includeVersion = (AppManager.preferences.getBoolean(
                                    "include_version", false));

                            // The picked resolver gives the package probed for HTML and the
                            // component the intent is sent to.
                            ResolveInfo resolveInfo = resolves.get(position);
                            String packageName = resolveInfo.activityInfo.packageName;
                            ArrayList<Uri> uris = new ArrayList<Uri>();

                            // Check if the chosen app can handle HTML
                            boolean supportsHtml = false;
                            // The probe uses the same action as the outgoing intent, so a target
                            // that accepts single HTML sends is not taken as accepting multiple
                            // ones.
                            Intent testHtml = new Intent(action);
                            testHtml.setType("text/html");
                            testHtml.setPackage(packageName);
                            List<ResolveInfo> htmlActs = pm.queryIntentActivities(testHtml,
                                                                                  0);
                            if (!htmlActs.isEmpty()) {
                                intent.setType("text/html");
                                supportsHtml = true;
                            }

                            // Use HTML and the plug link only if the app supports HTML
                            String msg = AMUtil.getShareMessage(apps,
                                    useHtml && supportsHtml,
                                    linkToPlug && supportsHtml, includeVersion, bitLy);

                            String subject = mMultiSel ? "Android Apps" : mApp
                                    .getAppName();

                            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            intent.putExtra(Intent.EXTRA_TEXT,
                                    supportsHtml ? Html.fromHtml(msg) : msg);
                            intent.setClassName(packageName, resolveInfo.activityInfo.name);

                            // Attach one apk or a list of apks
                            if (mMultiSel) {
                                for (App app : mAppList) {
                                    uris.add(Uri.fromFile(
                                            new File(app.getSourceDir())));
                                }
                                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                                        uris);
                            }
                            else {
                                intent.putExtra(Intent.EXTRA_STREAM,
                                        Uri.parse("file://" + mApp.getSourceDir()));
                            }
                            mActivity.startActivity(intent);

                        }
                    }).create();
        }

        // Fills the app_details layout with the name, version, sizes, paths, date and requested
        // permissions of mApp. The storage and permission sections are hidden when there is
        // nothing to show.
        if (id == DIALOG_APP_DETAILS) {
            Resources res = mActivity.getResources();
            Dialog dialog = new Dialog(mActivity);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.app_details);
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setBackgroundDrawable(res.getDrawable(R.drawable.popup));

            ImageView appIcon = (ImageView) dialog.findViewById(R.id.APP_ICON);
            TextView appName = (TextView) dialog.findViewById(R.id.APP_NAME);
            TextView version = (TextView) dialog.findViewById(R.id.APP_VERSION);
            TextView storageTitle = (TextView) dialog.findViewById(R.id.STORAGE);
            TextView appSize = (TextView) dialog.findViewById(R.id.APP_SIZE);
            TextView dataSize = (TextView) dialog.findViewById(R.id.DATA_SIZE);
            TextView cacheSize = (TextView) dialog.findViewById(R.id.CACHE_SIZE);
            TextView totalSize = (TextView) dialog.findViewById(R.id.TOTAL_SIZE);
            TextView appDetailsTitle = (TextView) dialog.findViewById(R.id.APP_DETAILS);
            TextView pNameTitle = (TextView) dialog
                                                         .findViewById(R.id.PACKAGE_NAME_TITLE);
            TextView pName = (TextView) dialog.findViewById(R.id.PACKAGE_NAME);
            TextView appLocTitle = (TextView) dialog.findViewById(R.id.APP_LOC_TITLE);
            TextView appLoc = (TextView) dialog.findViewById(R.id.APP_LOC);
            TextView dataLocTitle = (TextView) dialog.findViewById(R.id.DATA_LOC_TITLE);
            TextView dataLoc = (TextView) dialog.findViewById(R.id.DATA_LOC);
            TextView dateTitle = (TextView) dialog.findViewById(R.id.DATE_TITLE);
            TextView appDate = (TextView) dialog.findViewById(R.id.DATE);
            TextView permTitle = (TextView) dialog.findViewById(R.id.PERMISSIONS);
            TextView permsList = (TextView) dialog.findViewById(R.id.PERMISSION_LIST);

            // Headings get the title font in white and detail rows get the main font. A new
            // TextView in the layout needs adding to one of these arrays to be styled.
            TextView[] titleTVs = new TextView[] {
                    appName, storageTitle, appDetailsTitle, permTitle
            };
            TextView[] detailTVs = new TextView[] {
                    version, appSize, dataSize, cacheSize, totalSize, pNameTitle, pName,
                    appLocTitle, appLoc, dataLocTitle, dataLoc, dateTitle, appDate,
                    permsList
            };

            for (TextView tv : titleTVs) {
                tv.setTypeface(AppManager.titleFont);
                tv.setTextColor(Color.WHITE);
            }
            for (TextView tv : detailTVs) {
                tv.setTypeface(AppManager.mainFont);
            }

            appIcon.setImageDrawable(mApp.getAppIcon());
            appName.setText(mApp.getAppName());
            version.setText("version " + mApp.getVersionName());

            // Sizes come from AppManager.sAppSizes, keyed by package name. With no entry the whole
            // storage section is hidden rather than showing blanks.
            HashMap<String, Long> sizes = AppManager.sAppSizes.get(mApp.getPackageName());
            if (sizes == null) {
                LinearLayout storageDetails = (LinearLayout) dialog
                        .findViewById(R.id.STORAGE_DETAILS_LAYOUT);
                storageDetails.setVisibility(View.GONE);
            }
            else {
                // The map must hold all four keys CODE, DATA, CACHE and TOTAL, since
                // formatFileSize takes a long and each value is unboxed. Example: 1536 bytes
                // format as about 1.5 KB in the device's locale.
                String code = Formatter.formatFileSize(mActivity.getBaseContext(),
                                                       sizes.get("CODE"));
                String data = Formatter.formatFileSize(mActivity.getBaseContext(),
                                                       sizes.get("DATA"));
                String cache = Formatter.formatFileSize(mActivity.getBaseContext(),
                                                        sizes.get("CACHE"));
                String total = Formatter.formatFileSize(mActivity.getBaseContext(),
                                                        sizes.get("TOTAL"));
                appSize.setText(code);
                dataSize.setText(data);
                cacheSize.setText(cache);
                totalSize.setText(total);
            }

            pName.setText(mApp.getPackageName());
            appLoc.setText(mApp.getSourceDir());
            dataLoc.setText(mApp.getDataDir());
            appDate.setText(mApp.getDateString());

            StringBuilder permissionList = new StringBuilder();
            try {
                // Uses the shared AppManager.sPM with GET_PERMISSIONS, so requestedPermissions is
                // filled in. An app that requests none leaves it null, which the check below
                // handles.
                PackageInfo pi = AppManager.sPM.getPackageInfo(mApp.getPackageName(),
                                                               PackageManager.GET_PERMISSIONS);
                String[] permissions = pi.requestedPermissions;
                String permission;
                if (permissions != null) {
                    for (String p : permissions) {
                        // Example: android.permission.READ_PHONE_STATE becomes READ_PHONE_STATE
                        // after the last dot, then read phone state, then Read phone state. Each
                        // entry ends with a newline.
                        permission = p.substring(p.lastIndexOf(".") + 1);
                        permission = permission.replace("_", " ");
                        permission = permission.toLowerCase();

                        permission = Character.toUpperCase(permission.charAt(0))
                                + permission.substring(1, permission.length());

                        permissionList.append(permission + "\n");
                    }
                }
            }
            catch (PackageManager.NameNotFoundException e) {
                Log.wtf("Dialogs", "could not find " + mApp.getPackageName() +
                        " in package manager");
            }
            // An empty list, whether from no permissions or from a failed lookup, hides the
            // permission section instead of showing an empty block.
            if (permissionList.length() == 0) {
                LinearLayout permDetails = (LinearLayout) dialog
                        .findViewById(R.id.PERMISSION_DETAILS);
                permDetails.setVisibility(View.GONE);
            }
            else
                permsList.setText(permissionList.toString());

            return dialog;
        }

        // Asks which part of a backup to restore. Each button sets AppManager.sRestoreMode and
        // runs cmd_restore: the app button sets 0, data sets 1, and app-and-data sets 3. System
        // apps get an extra paragraph in the message.
        if (id == DIALOG_RESTORE_OPTIONS) {
            return new PopupDialog.Builder(mActivity)
                    .setIcon(mApp.getAppIcon())
                    .setCancelable(true)
                    .setTitle(mActivity.getString(R.string.dt_restore_options))
                    .setMessage(mActivity.getString(R.string.dm_restore_options, mApp.getAppName()) + (mApp
                            .isSystemApp() ? "\n\n" +
                                             mActivity.getString(R.string.dm_restore_options_system) :
                            ""))
                    .onBackPressed(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(mActivity.getString(R.string.db_app), false,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    AppManager.sRestoreMode = 0;
                                    AppManager.getAppManager().handleCmd(false,
                                            "cmd_restore");
                                }
                            })
                    .setNeutralButton(mActivity.getString(R.string.db_data), false,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    AppManager.sRestoreMode = 1;
                                    AppManager.getAppManager().handleCmd(false,
                                            "cmd_restore");
                                }
                            })
                    .setNegativeButton(mActivity.getString(R.string.db_app_and_data), false,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    AppManager.sRestoreMode = 3;
                                    AppManager.getAppManager().handleCmd(false,
                                            "cmd_restore");
                                }
                            }).create();
        }

        // Browses the contents of mSrcFile as a tar archive. Tapping a folder row replaces the
        // list with that folder's entries, and file rows do nothing.
        if (id == DIALOG_EXPLORE_TAR) {
            Resources res = mActivity.getResources();
            Dialog dialog = new Dialog(mActivity);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_file_browser);
            dialog.getWindow().setBackgroundDrawable(res.getDrawable(R.drawable.popup));

            ImageView dialogImg = (ImageView) dialog.findViewById(R.id.TITLEBAR_IMAGE);
            TextView dialogTitle = (TextView) dialog.findViewById(R.id.TITLEBAR_TEXT);
            TextView filePath = (TextView) dialog.findViewById(R.id.FILE_PATH);
            ImageButton addFile = (ImageButton) dialog.findViewById(R.id.CREATE_FILE);
            final ListView listView = (ListView) dialog.findViewById(R.id.LISTVIEW);

            dialogImg.setImageResource(R.drawable.normal_folder);
            dialogTitle.setText("TAR Explorer");
            dialogTitle.setTypeface(AppManager.titleFont);
            // The path label shows mPath, not the archive's own path as the zip explorer does, so
            // the caller sets both fields.
            filePath.setText(mPath);
            filePath.setTypeface(AppManager.mainFont);
            addFile.setImageResource(R.drawable.ic_actionbar_add);
            addFile.setVisibility(View.GONE);

            // A missing archive shows an alert and returns null instead of a dialog, so the caller
            // must check the result before calling show().
            if (!mSrcFile.exists()) {
                AppManager.getAppManager().showAlert("No data backup found!", 6000);
                dialog = null;
            }
            else {
                // An empty path asks CMDHelper for the archive's top level. Each row must carry a
                // Boolean isDir and a String path, since the click handler unboxes and casts them.
                final List<HashMap<String, Object>> items = CMDHelper.getTarContents(res, mSrcFile, "");
                final DialogListAdapter adapter = new DialogListAdapter(mActivity);
                adapter.setListItems(items);
                listView.setAdapter(adapter);

                listView.setBackgroundDrawable(res.getDrawable(R.drawable.trans));
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listView.setDivider(res.getDrawable(R.drawable.div));
                listView.setDividerHeight(1);
                listView.setPadding(0, 15, 0, 15);
                listView.setSelector(R.drawable.home_bg);
                listView.setCacheColorHint(Color.TRANSPARENT);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                        // The list from getListItems is cleared and refilled in place, then
                        // notifyDataSetChanged redraws it. setSelection(0) scrolls back to the top
                        // for the new folder.
                        List<HashMap<String, Object>> items = adapter.getListItems();
                        HashMap<String, Object> map = items.get(pos);
                        // A row without isDir would unbox null and throw NullPointerException, so
                        // every row CMDHelper returns must set it.
                        boolean isDir = (Boolean) map.get("isDir");
                        String path = (String) map.get("path");
                        if (isDir) {
                            List<HashMap<String, Object>> files = CMDHelper.getTarContents(res, mSrcFile, path);
                            items.clear();
                            items.addAll(files);
                            adapter.notifyDataSetChanged();
                            listView.setSelection(0);
                            filePath.setText(path);
                        }
                    }
                });
            }

            return dialog;
        }

        // The zip and APK counterpart of the tar explorer: it lists entries through
        // CMDHelper.listZipFile and replaces the list when a folder row is tapped.
        if (id == DIALOG_EXPLORE_APK) {
            Resources res = mActivity.getResources();
            Dialog dialog = new Dialog(mActivity);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_file_browser);
            dialog.getWindow().setBackgroundDrawable(res.getDrawable(R.drawable.popup));

            ImageView dialogImg = (ImageView) dialog.findViewById(R.id.TITLEBAR_IMAGE);
            TextView dialogTitle = (TextView) dialog.findViewById(R.id.TITLEBAR_TEXT);
            TextView filePath = (TextView) dialog.findViewById(R.id.FILE_PATH);
            ImageButton addFile = (ImageButton) dialog.findViewById(R.id.CREATE_FILE);
            final ListView listView = (ListView) dialog.findViewById(R.id.LISTVIEW);

            dialogImg.setImageResource(R.drawable.normal_folder);
            dialogTitle.setText("ZIP Explorer");
            dialogTitle.setTypeface(AppManager.titleFont);
            // The label starts as the archive's absolute path and then shows the entry path inside
            // the archive after each folder tap.
            filePath.setText(mSrcFile.getAbsolutePath());
            filePath.setTypeface(AppManager.mainFont);
            addFile.setImageResource(R.drawable.ic_actionbar_add);
            addFile.setVisibility(View.GONE);

            // As in the tar explorer, a missing file shows an alert and makes this block return
            // null.
            if (!mSrcFile.exists()) {
                AppManager.getAppManager().showAlert("File not found!", 6000);
                dialog = null;
            }
            else {
                // An empty entry path lists the archive's top level. Folder taps pass the row's
                // path back in to list that level.
                final List<HashMap<String, Object>> items = CMDHelper.listZipFile(res,
                        mSrcFile.getAbsolutePath(), "");
                final DialogListAdapter adapter = new DialogListAdapter(mActivity);

                adapter.setListItems(items);
                listView.setAdapter(adapter);
                listView.setBackgroundDrawable(res.getDrawable(R.drawable.trans));
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listView.setDivider(res.getDrawable(R.drawable.div));
                listView.setDividerHeight(1);
                listView.setPadding(0, 15, 0, 15);
                listView.setSelector(R.drawable.home_bg);
                listView.setCacheColorHint(Color.TRANSPARENT);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                        List<HashMap<String, Object>> items = adapter.getListItems();
                        HashMap<String, Object> map = items.get(pos);
                        boolean isDir = (Boolean) map.get("isDir");
                        String path = (String) map.get("path");
                        if (isDir) {
                            List<HashMap<String, Object>> files = CMDHelper
                                    .listZipFile(res, mSrcFile.getAbsolutePath(),
                                                 path);
                            items.clear();
                            items.addAll(files);
                            adapter.notifyDataSetChanged();
                            listView.setSelection(0);
                            filePath.setText(path);
                        }
                    }
                });

            }

            return dialog;
        }

        // A file browser that starts at mPath. Folders open in place, database files turn into a
        // list of their tables, a table row opens the export dialog, and zip, APK and tar files
        // open the matching explorer.
        if (id == DIALOG_EXPLORE_DATA) {
            Resources res = mActivity.getResources();
            Dialog dialog = new Dialog(mActivity);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_file_browser);
            dialog.getWindow().setBackgroundDrawable(res.getDrawable(R.drawable.popup));

            ImageView dialogImg = (ImageView) dialog.findViewById(R.id.TITLEBAR_IMAGE);
            TextView dialogTitle = (TextView) dialog.findViewById(R.id.TITLEBAR_TEXT);
            TextView filePath = (TextView) dialog.findViewById(R.id.FILE_PATH);
            ImageButton addFile = (ImageButton) dialog.findViewById(R.id.CREATE_FILE);
            final ListView listView = (ListView) dialog.findViewById(R.id.LISTVIEW);

            dialogImg.setImageResource(R.drawable.normal_folder);
            dialogTitle.setText("File Browser");
            dialogTitle.setTypeface(AppManager.titleFont);
            filePath.setText(mPath);
            filePath.setTypeface(AppManager.mainFont);
            addFile.setImageResource(R.drawable.ic_actionbar_add);
            addFile.setVisibility(View.GONE);

            // getFiles adds a ".." row unless the folder is the file system root, so the user can
            // climb back up from the start folder.
            final List<HashMap<String, Object>> items = getFiles(mActivity, mPath);
            final DialogListAdapter adapter = new DialogListAdapter(mActivity);

            adapter.setListItems(items);
            listView.setAdapter(adapter);

            listView.setBackgroundDrawable(res.getDrawable(R.drawable.trans));
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setDivider(res.getDrawable(R.drawable.div));
            listView.setDividerHeight(1);
            listView.setPadding(0, 15, 0, 15);
            listView.setSelector(R.drawable.home_bg);
            listView.setCacheColorHint(Color.TRANSPARENT);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                    List<HashMap<String, Object>> items = adapter.getListItems();
                    // The tests run in order and the first match wins. The isDBTable test sits
                    // before the extension test because table rows keep the database file's path
                    // and have isDir false, and would otherwise open the table list again.
                    HashMap<String, Object> map = items.get(pos);
                    boolean isDir = (Boolean) map.get("isDir");
                    String path = (String) map.get("path");
                    String fName = (String) map.get("text");
                    // Folders, including the synthetic ".." rows, are listed again with getFiles
                    // and replace the current rows.
                    if (isDir) {
                        List<HashMap<String, Object>> files = getFiles(mActivity, path);
                        items.clear();
                        items.addAll(files);
                        adapter.notifyDataSetChanged();
                        listView.setSelection(0);
                        filePath.setText(path);
                    }
                    else if (map.get("isDBTable") != null) {
                        mDbPath = path;
                        mDbTable = fName;
                        createDialog(DIALOG_EXPORT_DB_TABLE).show();
                    }
                    else if (fName.endsWith(".db") || fName.endsWith(".sqlite") ||
                            new File(path).getParentFile().getName().equals("databases")) {
                        // The rows are replaced by a ".." row pointing at the file's parent
                        // folder, followed by one row per table. For
                        // /data/data/pkg/databases/main.db the ".." row leads to
                        // /data/data/pkg/databases.
                        items.clear();

                        HashMap<String, Object> hm = new HashMap<String, Object>();
                        hm.put("text", "..");
                        hm.put("isDir", true);
                        hm.put("img", res.getDrawable(R.drawable.fb_go_back));
                        hm.put("path", new File(path).getParent());
                        items.add(hm);

                        String[] tables = MarketHelper.getDBTables(path);
                        // A null table list leaves only the ".." row, so the user can still go
                        // back.
                        if (tables != null) {
                            for (String table : tables) {
                                hm = new HashMap<String, Object>();
                                hm.put("text", table);
                                hm.put("img", res.getDrawable(R.drawable.table));
                                hm.put("isDir", false);
                                // Every table row carries the database file path; the table name
                                // travels in text, which the click handler copies into mDbTable.
                                hm.put("path", path);
                                hm.put("isDBTable", true);
                                items.add(hm);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    else if (fName.endsWith(".zip") || fName.endsWith(".apk")) {
                        // mSrcFile is overwritten before the explorer is built, because the
                        // explorer reads it during createDialog.
                        mSrcFile = new File(path);
                        createDialog(DIALOG_EXPLORE_APK).show();
                    }
                    else if (fName.endsWith(".tar.gz") || fName.endsWith(".tar")) {
                        mSrcFile = new File(path);
                        createDialog(DIALOG_EXPLORE_TAR).show();
                    }
                }
            });

            return dialog;
        }

        // Shared by misc backup and misc restore. It lists checkable items and hands the checked
        // rows to AppManager's misc backup or restore when the positive button is pressed.
        if ((id == DIALOG_MISC_BACKUP) || (id == DIALOG_MISC_RESTORE)) {
            Resources res = mActivity.getResources();
            Dialog dialog = new Dialog(mActivity);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_misc_backup);
            dialog.getWindow().setBackgroundDrawable(res.getDrawable(R.drawable.dialog_bg));

            ListView listView = (ListView) dialog.findViewById(R.id.listView);
            TextView dialogTitle = (TextView) dialog.findViewById(R.id.title);
            ImageView dialogIcon = (ImageView) dialog.findViewById(R.id.dialog_icon);
            Button positiveButton = (Button) dialog.findViewById(R.id.positiveButton);
            Button negativeButton = (Button) dialog.findViewById(R.id.negativeButton);

            dialogIcon.setImageResource(R.drawable.refresh);
            // The title reads the same for restore; only the positive button's label follows the
            // id.
            dialogTitle.setText("Misc. Backup");
            dialogTitle.setTypeface(AppManager.titleFont);
            positiveButton
                          .setText(mActivity.getString(id == DIALOG_MISC_BACKUP ?
                                                                 R.string.btn_backup :
                                  R.string.btn_restore));
            negativeButton
                          .setText(mActivity.getString(R.string.db_cancel));

            List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

            // Backup lists the items that apply to this device, and restore lists only items with
            // a stored archive. The two methods build rows with the same labels in the same order.
            if (id == DIALOG_MISC_BACKUP)
                items.addAll(getMiscItemsToBackup());
            else
                items.addAll(getMiscItemsToRestore());

            // The same two-argument adapter form as the export dialog, whose rows also carry
            // checked flags.
            final DialogListAdapter adapter = new DialogListAdapter(mActivity, true);
            adapter.setListItems(items);
            listView.setAdapter(adapter);

            listView.setBackgroundDrawable(res.getDrawable(R.drawable.trans));
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setDivider(res.getDrawable(R.drawable.div));
            listView.setDividerHeight(1);
            listView.setPadding(0, 15, 0, 15);
            listView.setSelector(R.drawable.home_bg);
            listView.setCacheColorHint(Color.TRANSPARENT);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                    // A missing or non-Boolean checked value counts as false, so the first tap on
                    // such a row sets it to true. The toggle is written into the row map, and the
                    // adapter is redrawn from it.
                    HashMap<String, Object> map = adapter.getItem(pos);
                    Object checkedValue = map.get("checked");
                    boolean checked = false;
                    if ((checkedValue != null) && (checkedValue instanceof Boolean)) {
                        checked = (Boolean) checkedValue;
                    }
                    map.put("checked", !checked);
                    adapter.notifyDataSetChanged();
                }
            });

            final Dialog shownDialog = dialog;
            // Captured for the listener so one handler can choose between backup and restore at
            // click time.
            final int dialogId = id;
            // One listener serves both buttons. It always dismisses first, and only the positive
            // button goes on to act, so cancel just closes the dialog.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                public void onClick(View view) {
                    shownDialog.dismiss();
                    if (positiveButton == view) {
                        // A non-root user gets a toast and nothing runs. The root flag is read at
                        // click time, not when the dialog is built.
                        if (AppManager.sIsRootUser) {
                            List<HashMap<String, Object>> selItems = new ArrayList<HashMap<String, Object>>();
                            List<HashMap<String, Object>> items = adapter.getListItems();
                            // The checked test repeats the toggle handler's rule, so a row never
                            // tapped keeps the checked value it was built with, which is true for
                            // every misc row.
                            for (HashMap<String, Object> item : items) {
                                Object checkedValue = item.get("checked");
                                boolean isChecked = false;
                                if ((checkedValue != null) && (checkedValue instanceof Boolean)) {
                                    isChecked = (Boolean) checkedValue;
                                }
                                if (isChecked) {
                                    selItems.add(item);
                                }
                            }
                            // The selected row maps themselves are passed on, in display order.
                            // There is no empty check here, so an empty list is still handed to
                            // AppManager.
                            if (dialogId == DIALOG_MISC_BACKUP) {
                                AppManager.getAppManager().runMiscBackup(selItems);
                            }
                            else
                                AppManager.getAppManager().runMiscRestore(selItems);

                        }
                        else
                            AMUtil.showToast(mActivity,
                                             "You need root access to run this command",
                                             true);
                    }
                }
            };

            positiveButton.setOnClickListener(onClickListener);
            negativeButton.setOnClickListener(onClickListener);

            return dialog;
        }

        // Lets the user pick columns of mDbTable in mDbPath, writes them as CSV and offers the
        // file through a send chooser.
        if (id == DIALOG_EXPORT_DB_TABLE) {
            Resources res = mActivity.getResources();
            Dialog dialog = new Dialog(mActivity);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_misc_backup);
            dialog.getWindow().setBackgroundDrawable(res.getDrawable(R.drawable.dialog_dark));

            ListView listView = (ListView) dialog.findViewById(R.id.listView);
            TextView dialogTitle = (TextView) dialog.findViewById(R.id.title);
            ImageView dialogIcon = (ImageView) dialog.findViewById(R.id.dialog_icon);
            Button positiveButton = (Button) dialog.findViewById(R.id.positiveButton);
            Button negativeButton = (Button) dialog.findViewById(R.id.negativeButton);

            dialogIcon.setImageResource(R.drawable.fb_database);
            // The title is the table name alone, and the same misc layout is reused with a dark
            // background.
            dialogTitle.setText(mDbTable);
            dialogTitle.setTypeface(AppManager.titleFont);
            positiveButton.setText("Export");
            negativeButton
                          .setText(mActivity.getString(R.string.db_cancel));

            List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

            // Each column starts checked, and icon_visibility GONE hides the row icon, since
            // columns carry no image.
            for (String column : MarketHelper.getDBColumns(mDbPath, mDbTable)) {
                HashMap<String, Object> hm = new HashMap<String, Object>();
                hm.put("text", column);
                hm.put("checked", true);
                hm.put("icon_visibility", View.GONE);
                items.add(hm);
            }

            final DialogListAdapter adapter = new DialogListAdapter(mActivity, true);
            adapter.setListItems(items);
            listView.setAdapter(adapter);

            listView.setBackgroundDrawable(res.getDrawable(R.drawable.trans));
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setDivider(res.getDrawable(R.drawable.div));
            listView.setDividerHeight(1);
            listView.setPadding(0, 15, 0, 15);
            listView.setSelector(R.drawable.home_bg);
            listView.setCacheColorHint(Color.TRANSPARENT);

            // Same toggle rule as the misc dialog: a tap flips the row's checked flag and redraws
            // the list.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                    HashMap<String, Object> map = adapter.getItem(pos);
                    Object checkedValue = map.get("checked");
                    boolean checked = false;
                    if ((checkedValue != null) && (checkedValue instanceof Boolean)) {
                        checked = (Boolean) checkedValue;
                    }
                    map.put("checked", !checked);
                    adapter.notifyDataSetChanged();
                }
            });

            final Dialog shownDialog = dialog;
            View.OnClickListener onClickListener = new View.OnClickListener() {
                public void onClick(View view) {
                    // Both buttons dismiss. Only the positive button exports, and only when at
                    // least one column is still checked.
                    shownDialog.dismiss();
                    if (positiveButton == view) {
                        List<HashMap<String, Object>> selItems = new ArrayList<HashMap<String, Object>>();
                        List<HashMap<String, Object>> items = adapter.getListItems();
                        for (HashMap<String, Object> item : items) {
                            Object checkedValue = item.get("checked");
                            boolean isChecked = false;
                            if ((checkedValue != null) && (checkedValue instanceof Boolean)) {
                                isChecked = (Boolean) checkedValue;
                            }
                            if (isChecked) {
                                selItems.add(item);
                            }
                        }
                        if (!selItems.isEmpty()) {
                            StringBuilder cmd = new StringBuilder();
                            StringBuilder csv = new StringBuilder();

                            HashMap<String, Object> hm;
                            String column;
                            int numOfColumns = selItems.size();
                            // Builds the CSV header with commas only between names. Example:
                            // columns _id and name give "_id,name" with no trailing comma.
                            for (int i = 0; i < numOfColumns; i++) {
                                hm = selItems.get(i);
                                column = (String) hm.get("text");
                                csv.append(column);
                                if (i + 1 != numOfColumns)
                                    csv.append(",");
                            }

                            // The same comma list is reused as the SELECT column list, so the
                            // header and the data columns stay in the same order. Example: SELECT
                            // _id,name FROM notes.
                            String query = "SELECT " + csv.toString() + " FROM " + mDbTable;
                            // The database path and the whole query are each passed through
                            // shellQuote, so each reaches the sqlite3 binary as one argument. The
                            // -csv flag makes it print rows as comma-separated lines.
                            cmd.append("/data/data/com.valdaza.app.manager/files/sqlite3 -csv " +
                                    shellQuote(mDbPath) + " " + shellQuote(query));

                            // runWaitFor blocks until the command ends, and this runs in the click
                            // handler.
                            CMDProcessor.CommandResult result = CMDHelper.su.runWaitFor(cmd.toString());
                            // The query output goes under the header. A null stdout leaves a file
                            // holding only the header line.
                            if (result.stdout != null) {
                                csv.append("\n" + result.stdout);
                            }
                            // Written to StaticVariables.SDCARD as the table name plus .csv, so
                            // exporting a table of the same name reuses that file name.
                            File file = new File(StaticVariables.SDCARD, mDbTable + ".csv");
                            CMDHelper.writeNewFile(file.getAbsolutePath(), csv.toString());
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/csv");
                            intent.putExtra(Intent.EXTRA_SUBJECT, mDbTable + ".csv");
                            // The body text reads mApp's name, so mApp must be set when this
                            // dialog is used from the data browser.
                            intent.putExtra(Intent.EXTRA_TEXT, "Attached is a database table from " + mApp
                                    .getAppName() + " I exported using " +
                                                               mActivity.getString(R.string.app_name));
                            intent.putExtra(Intent.EXTRA_STREAM,
                                    Uri.parse("file://" + file.getAbsolutePath()));
                            // A chooser is used here, unlike share and send, which call the picked
                            // component directly.
                            mActivity.startActivity(Intent.createChooser(intent, "Send csv..."));
                        }
                    }
                }
            };

            positiveButton.setOnClickListener(onClickListener);
            negativeButton.setOnClickListener(onClickListener);

            return dialog;
        }

        // Shows a bundled HTML page for a feature locked to the paid version. It cannot be
        // cancelled, so one of its two buttons must close it.
        if (id == DIALOG_GOPRO) {

            return new PopupDialog.Builder(mActivity)
                    .setCancelable(false)
                    .setTitle(mActivity.getString(R.string.dt_pro_version_only))
                    .setWebView("file:///android_asset/html/pro_feature_dialog.html")
                    .setPositiveButton(mActivity.getString(R.string.db_cancel), false,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The positive slot carries the cancel label, and pressing it
                                    // shows a toast with a frowning icon.
                                    AMUtil.showToast(mActivity, "So sad",
                                            R.drawable.smiley_frown, false);
                                }
                            })
                    .setNegativeButton(mActivity.getString(R.string.db_gopro), false,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The market: scheme opens the store's details page for the
                                    // package id written in the URI.
                                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.valdaza.app.manager")));
                                }
                            }).create();

        }

        // Lists recovery backup folders found in two clockworkmod/backup locations. Tapping one
        // closes the dialog and starts RestoreFromNandroid with that folder's path.
        if (id == DIALOG_LIST_NANDROIDS) {
            Resources res = mActivity.getResources();
            Dialog dialog = new Dialog(mActivity);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_file_browser);
            dialog.getWindow().setBackgroundDrawable(res.getDrawable(R.drawable.popup));

            ImageView dialogImg = (ImageView) dialog.findViewById(R.id.TITLEBAR_IMAGE);
            TextView dialogTitle = (TextView) dialog.findViewById(R.id.TITLEBAR_TEXT);
            TextView filePath = (TextView) dialog.findViewById(R.id.FILE_PATH);
            ImageButton addFile = (ImageButton) dialog.findViewById(R.id.CREATE_FILE);
            final ListView listView = (ListView) dialog.findViewById(R.id.LISTVIEW);

            dialogImg.setImageResource(R.drawable.normal_folder);
            dialogTitle.setText("CWM Backups");
            dialogTitle.setTypeface(AppManager.titleFont);
            filePath.setText("List of backups:");
            filePath.setTypeface(AppManager.mainFont);
            addFile.setImageResource(R.drawable.ic_actionbar_add);
            addFile.setVisibility(View.GONE);

            final ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
            List<File> files = new ArrayList<File>();
            for (String dir : new String[] {
                    StaticVariables.SDCARD + "/clockworkmod/backup",
                            "/mnt/sdcard-ext/clockworkmod/backup",
            }) {
                // listFiles returns null for a folder that is missing or cannot be read, and that
                // location is skipped rather than failing.
                File[] nandroids = new File(dir).listFiles();
                if (nandroids == null)
                    continue;
                for (File f : nandroids) {
                    // Only subfolders become rows, each with its name, a folder icon and its
                    // absolute path.
                    if (f.isDirectory()) {
                        HashMap<String, Object> hm = new HashMap<String, Object>();
                        hm.put("text", f.getName());
                        hm.put("img", res.getDrawable(R.drawable.normal_folder));
                        hm.put("path", f.getAbsolutePath());
                        listItems.add(hm);
                        files.add(f);
                    }
                }
            }
            DialogListAdapter adapter = new DialogListAdapter(mActivity);
            adapter.setListItems(listItems);
            listView.setAdapter(adapter);

            listView.setBackgroundDrawable(res.getDrawable(R.drawable.trans));
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setDivider(res.getDrawable(R.drawable.div));
            listView.setDividerHeight(1);
            listView.setPadding(0, 15, 0, 15);
            listView.setSelector(R.drawable.home_bg);
            listView.setCacheColorHint(Color.TRANSPARENT);

            // The list is placed below the LIST_SEPERATOR view at full width and only as tall as
            // its content.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.BELOW, R.id.LIST_SEPERATOR);
            listView.setLayoutParams(lp);
            final Dialog shownDialog = dialog;
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int pos, long rowId) {
                    shownDialog.dismiss();
                    // The path is read from the captured listItems by position, which matches the
                    // adapter's rows because both come from the same list.
                    String path = (String) listItems.get(pos).get("path");
                    Intent restore = new Intent(mActivity, RestoreFromNandroid.class);
                    restore.putExtra("path", path);
                    mActivity.startActivity(restore);
                }
            });

            return dialog;
        }

        // Asks for confirmation when the user tries to leave while a process is running. No only
        // closes the dialog, and Yes closes it and finishes the Activity.
        if (id == DIALOG_ASK_EXIT) {

            return new PopupDialog.Builder(mActivity)
                    .setCancelable(false)
                    .setIcon(R.drawable.appicon)
                    .setTitle("Exit?")
                    .setMessage("A process is currently running.\n\nAre you sure you want to exit?")
                    .setNegativeButton(mActivity.getString(R.string.db_no), false,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(mActivity.getString(R.string.db_yes), false,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    mActivity.finish();
                                }
                            }).create();

        }

        // An information notice that root was not found. It cannot be cancelled, and OK only
        // dismisses it.
        if (id == DIALOG_NON_ROOT_USER) {

            return new PopupDialog.Builder(mActivity)
                    .setCancelable(false)
                    .setIcon(R.drawable.appicon)
                    .setTitle("Root Detection")
                    .setMessage(
                            "We have detected that your device is not rooted.\n\n" +
                                    "This app requires root access to perform many of the more advanced options. " +
                                    "You can still use the app without root access but some things will be disabled.\n\n" +
                                    "If you have root access and are getting this message in error please email us and we will be glad to help.")
                    .setPositiveButton(mActivity.getString(R.string.db_ok), false,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();

        }

        // Offers to link a Dropbox account. OK starts authentication on the session of
        // AppManager's Dropbox API, which must be an AndroidAuthSession for the cast to hold.
        if (id == DIALOG_ENABLE_DROPBOX) {

            return new PopupDialog.Builder(mActivity)
                    .setTitle(mActivity.getString(R.string.dt_connect_to_dropbox))
                    .setMessage(mActivity.getString(R.string.dm_connect_to_dropbox))
                    .setCancelable(true)
                    .onBackPressed(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(mActivity.getString(R.string.db_ok), false,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ((AndroidAuthSession) AppManager.getAppManager().mDropBoxHelper.getApi().getSession())
                                                                                                                            .startAuthentication(mActivity);
                                }
                            })
                    .setNegativeButton(mActivity.getString(R.string.db_cancel), false,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();

        }

        // A first-run greeting drawn from a bundled HTML page. Rate App opens the store details
        // for this app's own package.
        if (id == Dialogs.DIALOG_WELCOME) {

            return new PopupDialog.Builder(mActivity)
                    .setCancelable(true)
                    .setIcon(R.drawable.appicon)
                    .setTitle("Welcome!")
                    .setWebView("file:///android_asset/html/welcome.html")
                    .setPositiveButton(mActivity.getString(R.string.db_ok), false,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton("Rate App", false, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AMUtil.openMarketDetails(mActivity, mActivity.getPackageName());
                        }
                    }).create();

        }

        // Reached for any id that no block handles, so callers get null rather than an exception.
        return null;
    }

    /**
     * Builds the icon legend rows in five sections: app type, backup type, backup status, running
     * apps and app location. Heading rows set isTitle, and entries set either a text color or an
     * icon.
     */
    private ArrayList<HashMap<String, Object>> getLegendItems() {

        ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> hm;

        Resources res = mActivity.getResources();

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.l_app_type));
        hm.put("isTitle", true);
        listItems.add(hm);

        // The app-type colors are white for user, red for system and yellow for private apps. The
        // running-apps section uses the same white and red for user and system processes.
        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.l_user_app));
        hm.put("color", Color.WHITE);
        listItems.add(hm);

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.l_system_app));
        hm.put("color", Color.RED);
        listItems.add(hm);

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.l_private_app));
        hm.put("color", Color.YELLOW);
        listItems.add(hm);

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.l_backup_type));
        hm.put("isTitle", true);
        listItems.add(hm);

        // Uses the same five backup icons, in the same order, as the backup-type filter dialog, so
        // the legend and the filter rows look alike.
        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.l_no_backup));
        hm.put("img", res.getDrawable(R.drawable.ind_no_backup));
        listItems.add(hm);

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.l_data_backup));
        hm.put("img", res.getDrawable(R.drawable.ind_data));
        listItems.add(hm);

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.l_app_backup));
        hm.put("img", res.getDrawable(R.drawable.ind_apk));
        listItems.add(hm);

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.l_app_data_backup));
        hm.put("img", res.getDrawable(R.drawable.ind_apk_data));
        listItems.add(hm);

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.l_app_data_link_backup));
        hm.put("img", res.getDrawable(R.drawable.ind_apk_data_link));
        listItems.add(hm);

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.l_backup_status));
        hm.put("isTitle", true);
        listItems.add(hm);

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.l_not_installed));
        hm.put("img", res.getDrawable(R.drawable.ind_not_installed));
        listItems.add(hm);

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.l_older_backup));
        hm.put("img", res.getDrawable(R.drawable.ind_older_backup));
        listItems.add(hm);

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.l_newer_backup));
        hm.put("img", res.getDrawable(R.drawable.ind_newer_backup));
        listItems.add(hm);

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.l_same_as_installed));
        hm.put("img", res.getDrawable(R.drawable.ind_same_as_installed));
        listItems.add(hm);

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.l_running_apps));
        hm.put("isTitle", true);
        listItems.add(hm);

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.l_app_is_running));
        hm.put("img", res.getDrawable(R.drawable.process_icon));
        listItems.add(hm);

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.l_on_ignore_list));
        hm.put("img", res.getDrawable(R.drawable.toast_bad_holo));
        listItems.add(hm);

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.l_user_process));
        hm.put("color", Color.WHITE);
        listItems.add(hm);

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.l_system_process));
        hm.put("color", Color.RED);
        listItems.add(hm);

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.l_app_location));
        hm.put("isTitle", true);
        listItems.add(hm);

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.l_phone));
        hm.put("img", res.getDrawable(R.drawable.android_phone));
        listItems.add(hm);

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.l_sd_card));
        hm.put("img", res.getDrawable(R.drawable.sdcard));
        listItems.add(hm);

        hm = new HashMap<String, Object>();

        return listItems;
    }

    /**
     * Picks a file browser icon. Folders get a folder icon; files are matched by name ending,
     * first match wins, and otherwise a parent folder named databases gives the database icon.
     */
    public static Drawable getFileIcon(Resources res, boolean isDir, String file) {
        Drawable drawable;
        if (isDir)
            drawable = res.getDrawable(R.drawable.normal_folder);
        else {
            if (file.contains(".")) {
                // The whole name is lowercased and matched by its ending, so "Photo.JPG" ends
                // with ".jpg" and "a.tar.gz" with ".tar.gz".
                String ext = file.toLowerCase();
                // The checks run in order, zip first, so a name such as a.tar.zip gets the zip
                // icon.
                if (ext.endsWith(".zip")) {
                    drawable = res.getDrawable(R.drawable.fb_zip);
                }
                else if (ext.endsWith(".png") || ext.endsWith(".jpg") || ext.endsWith(".jpeg") || ext.endsWith(".bmp")
                        || ext.endsWith(".gif") || ext.endsWith(".jfif") || ext.endsWith(".tiff") || ext.endsWith(".ico")) {
                    drawable = res.getDrawable(R.drawable.fb_image);
                }
                else if (ext.endsWith(".tar.gz") || ext.endsWith(".tar.bz2") || ext.endsWith(".tar.Z") || ext.endsWith(".tar.lz")
                        || ext.endsWith(".tar.xz") || ext.endsWith(".tar.tba") || ext.endsWith(".tar") || ext.endsWith(".tgz")
                        || ext.endsWith(".tbz") || ext.endsWith(".taz") || ext.endsWith(".tlz") || ext.endsWith(".txz")) {
                    drawable = res.getDrawable(R.drawable.fb_tar);
                }
                else if (ext.endsWith(".wav") || ext.endsWith(".flac") || ext.endsWith(".wv") || ext.endsWith(".wma")
                        || ext.endsWith(".mp2") || ext.endsWith(".mp3") || ext.endsWith(".ogg") || ext.endsWith(".m4a")) {
                    drawable = res.getDrawable(R.drawable.ic_quickaction_media);
                }
                else if (ext.endsWith(".mp4") || ext.endsWith(".3gp") || ext.endsWith(".mpeg") || ext.endsWith(".avi")
                        || ext.endsWith(".flv") || ext.endsWith(".mpeg-4") || ext.endsWith("wmv")) {
                    drawable = res.getDrawable(R.drawable.ic_quickaction_media);
                }
                else if (ext.endsWith(".sqlite") || ext.endsWith(".db")) {
                    drawable = res.getDrawable(R.drawable.fb_database);
                }
                else if (ext.endsWith(".apk")) {
                    drawable = res.getDrawable(R.drawable.sym_def_app_icon);
                }
                else {
                    // getFiles passes a full path, so the parent is the file's folder. Example:
                    // /data/data/pkg/databases/main.db-journal matches no ending above but gets
                    // the database icon, because its folder is named databases.
                    File parent = new File(file).getParentFile();
                    if (parent != null && parent.getName().equals("databases"))
                        drawable = res.getDrawable(R.drawable.fb_database);
                    else
                        drawable = res.getDrawable(R.drawable.fb_file);
                }
            }
            else {
                // A name with no dot takes the same folder test. A bare name has no parent, so it
                // gets the plain file icon.
                File parent = new File(file).getParentFile();
                if (parent != null && parent.getName().equals("databases"))
                    drawable = res.getDrawable(R.drawable.fb_database);
                else
                    drawable = res.getDrawable(R.drawable.fb_file);
            }
        }
        return drawable;
    }

    /**
     * Lists one folder as browser rows by parsing `busybox ls` output. It adds a ".." row unless
     * the folder is the root and returns the rows sorted by DialogNameComparator in ascending
     * order.
     */
    public static List<HashMap<String, Object>> getFiles(Context context, String path) {
        List<HashMap<String, Object>> files = new ArrayList<HashMap<String, Object>>();
        Resources res = context.getResources();

        File file = new File(path);
        // The sh runner is used when the folder is readable from the app and su otherwise.
        CMDProcessor.SH sh = file.canRead() ? CMDHelper.sh : CMDHelper.su;
        // Only a path with no parent, such as "/", counts as the root. It gets no ".." row, and
        // its children are built without doubling the slash.
        boolean isRootDir = file.getParent() == null;

        // Add an entry for the parent directory, if there is one
        if (!isRootDir) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("text", "..");
            hm.put("isDir", true);
            hm.put("img", res.getDrawable(R.drawable.fb_go_back));
            // Example: for /data/data the ".." row points to /data.
            hm.put("path", file.getParent());
            files.add(hm);
        }

        // -l gives long format, -n numeric ids, -e the full time and year, and -a hidden entries.
        // The trailing slash makes ls list the contents even when path is a symlink to a folder,
        // and shellQuote keeps spaces in the path intact.
        CMDProcessor.CommandResult result = sh.runWaitFor("busybox ls -lnea " + shellQuote(path + "/"));
        String stdout = result.stdout;
        String fName, filePath;
        if (stdout != null) {
            // Splitting on runs of CR and LF also drops blank lines, so each element is one
            // listing line.
            String[] fileList = stdout.split("[\r\n]+");
            for (String line : fileList) {
                String[] fields = line.split("\\s+");
                // With -e each entry line has the mode, link count, uid, gid and size, then
                // weekday, month, day, time and year, then the name at index 10. Shorter lines,
                // such as the total line, are skipped.
                if (fields.length >= 11) { // Skip weird lines
                    // A mode starting with l marks a symlink, whose name part ends in " ->
                    // target".
                    boolean isLink = fields[0].charAt(0) == 'l';
                    // The name is cut from the raw line, not taken from fields[10], so names with
                    // spaces survive. For a line whose field 9 is "YYYY" followed by " my
                    // file.txt", the name is everything after "YYYY ", which is "my file.txt".
                    // The year is looked for after the time (field 8), since a size or id may
                    // hold the same digits.
                    fName = line.substring(line.indexOf(fields[9], line.indexOf(fields[8]) + fields[8].length()) + fields[9].length() + 1);
                    if (isLink) {
                        // Removes the text from the last " -> " onward. Example: lib ->
                        // /system/lib becomes lib.
                        String linkSuffix = fName.substring(fName.lastIndexOf(" -> "));
                        fName = fName.replace(linkSuffix, "");
                    }
                    // Do some filtering
                    if (fName.equals("."))
                        continue;
                    if (fName.equals(".."))
                        continue;

                    // At the root the prefix is empty, so etc becomes /etc rather than //etc.
                    filePath = (isRootDir ? "" : path) + "/" + fName;

                    // A d in the mode marks a real folder. File.isDirectory follows symlinks, so a
                    // link to a folder also opens as a folder.
                    boolean isDir = fields[0].charAt(0) == 'd' ||
                            new File(filePath).isDirectory();
                    // The full path goes to getFileIcon so it can test the parent folder's name.
                    Drawable d = getFileIcon(res, isDir, filePath);
                    HashMap<String, Object> hm = new HashMap<String, Object>();
                    hm.put("text", fName);
                    hm.put("isDir", isDir);
                    hm.put("img", d);
                    hm.put("path", filePath);
                    files.add(hm);
                }
            }
        }

        // The ".." row is sorted with the rest, so its place in the list follows
        // DialogNameComparator.
        Collections.sort(files, new SortHelper.DialogNameComparator("ASC"));
        return files;
    }

    /**
     * Builds the misc backup rows, all checked by default. Accounts, widgets, Bluetooth pairing,
     * time zone, data usage, wallpaper and Wi-Fi are always listed. The eight app-backed items
     * appear only when their package is found in AppManager.sApps.
     */
    private List<HashMap<String, Object>> getMiscItemsToBackup() {
        List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        Resources res = mActivity.getResources();
        HashMap<String, Object> hm;

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.m_accounts));
        hm.put("img", res.getDrawable(R.drawable.accounts));
        hm.put("checked", true);
        items.add(hm);

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.m_widgets));
        hm.put("img", res.getDrawable(R.drawable.widgets));
        hm.put("checked", true);
        items.add(hm);

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.m_bluetooth_pairing));
        hm.put("img", res.getDrawable(R.drawable.bluetooth));
        hm.put("checked", true);
        items.add(hm);

        // listHasPackage is checked against AppManager.sApps. If that list has not been loaded,
        // these optional rows are left out.
        if (AMUtil.listHasPackage("com.android.browser", AppManager.sApps)) {
            hm = new HashMap<String, Object>();
            hm.put("text", mActivity.getString(R.string.m_bookmarks));
            hm.put("img", res.getDrawable(R.drawable.bookmarks));
            hm.put("checked", true);
            items.add(hm);
        }

        if (AMUtil.listHasPackage("com.android.providers.calendar", AppManager.sApps)) {
            hm = new HashMap<String, Object>();
            hm.put("text", mActivity.getString(R.string.m_calendar));
            // Rows for system providers take the installed package's own icon through
            // AMUtil.getAppIcon, while the fixed rows use bundled drawables.
            hm.put("img", AMUtil.getAppIcon(res, "com.android.providers.calendar"));
            hm.put("checked", true);
            items.add(hm);
        }

        if (AMUtil.listHasPackage("com.android.deskclock", AppManager.sApps)) {
            hm = new HashMap<String, Object>();
            hm.put("text", mActivity.getString(R.string.m_alarms));
            hm.put("img", AMUtil.getAppIcon(res, "com.android.deskclock"));
            hm.put("checked", true);
            items.add(hm);
        }

        if (AMUtil.listHasPackage("com.android.providers.contacts", AppManager.sApps)) {
            hm = new HashMap<String, Object>();
            hm.put("text", mActivity.getString(R.string.m_contacts));
            hm.put("img", AMUtil.getAppIcon(res, "com.android.providers.contacts"));
            hm.put("checked", true);
            items.add(hm);
        }

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.m_time_zone));
        hm.put("img", res.getDrawable(R.drawable.time_folder));
        hm.put("checked", true);
        items.add(hm);

        // Data usage uses the same time_folder icon as the time zone row.
        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.m_data_usage));
        hm.put("img", res.getDrawable(R.drawable.time_folder));
        hm.put("checked", true);
        items.add(hm);

        if (AMUtil.listHasPackage("com.android.providers.media", AppManager.sApps)) {
            hm = new HashMap<String, Object>();
            hm.put("text", mActivity.getString(R.string.m_media_storage));
            hm.put("img", res.getDrawable(R.drawable.ic_quickaction_media));
            hm.put("checked", true);
            items.add(hm);
        }

        if (AMUtil.listHasPackage("com.android.mms", AppManager.sApps)) {
            hm = new HashMap<String, Object>();
            hm.put("text", mActivity.getString(R.string.m_mms));
            hm.put("img", AMUtil.getAppIcon(res, "com.android.mms"));
            hm.put("checked", true);
            items.add(hm);
        }

        if (AMUtil.listHasPackage("com.android.settings", AppManager.sApps)) {
            hm = new HashMap<String, Object>();
            hm.put("text", mActivity.getString(R.string.m_system_settings));
            hm.put("img", AMUtil.getAppIcon(res, "com.android.settings"));
            hm.put("checked", true);
            items.add(hm);
        }

        if (AMUtil.listHasPackage("com.android.providers.userdictionary", AppManager.sApps)) {
            hm = new HashMap<String, Object>();
            hm.put("text", mActivity.getString(R.string.m_user_dictionary));
            hm.put("img", res.getDrawable(R.drawable.user_dictionary));
            hm.put("checked", true);
            items.add(hm);
        }

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.m_wallpaper));
        hm.put("img", res.getDrawable(R.drawable.fb_image));
        hm.put("checked", true);
        items.add(hm);

        hm = new HashMap<String, Object>();
        hm.put("text", mActivity.getString(R.string.m_wifi_access_points));
        hm.put("img", res.getDrawable(R.drawable.wifi));
        hm.put("checked", true);
        items.add(hm);

        return items;
    }

    /**
     * Builds the misc restore rows, each listed only when CMDHelper finds its archive under
     * sBackupLocation/misc_backup. It lists the same 15 items in the same order as the backup
     * list, and every row starts checked.
     */
    private List<HashMap<String, Object>> getMiscItemsToRestore() {
        List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

        // The folder is derived from AppManager.sBackupLocation each time, so a changed backup
        // location is picked up when the dialog is built.
        File destDir = new File(AppManager.sBackupLocation, "/misc_backup/");

        HashMap<String, Object> hm;

        AppManager am = AppManager.getAppManager();
        Resources res = mActivity.getResources();

        // Each archive is looked up by the item's display label. The label strings in the
        // resources therefore tie a restore row to the archive made for the same item.
        if (CMDHelper.getMiscTarFile(mActivity, destDir,
                am.getString(R.string.m_accounts)).exists()) {
            hm = new HashMap<String, Object>();
            hm.put("text", mActivity.getString(R.string.m_accounts));
            hm.put("img", res.getDrawable(R.drawable.accounts));
            hm.put("checked", true);
            items.add(hm);
        }
        if (CMDHelper
                     .getMiscTarFile(mActivity, destDir,
                             mActivity.getString(R.string.m_widgets))
                     .exists()) {
            hm = new HashMap<String, Object>();
            hm.put("text", mActivity.getString(R.string.m_widgets));
            hm.put("img", res.getDrawable(R.drawable.widgets));
            hm.put("checked", true);
            items.add(hm);
        }
        if (CMDHelper.getMiscTarFile(mActivity, destDir,
                mActivity.getString(R.string.m_bluetooth_pairing)).exists()) {
            hm = new HashMap<String, Object>();
            hm.put("text", mActivity.getString(R.string.m_bluetooth_pairing));
            hm.put("img", res.getDrawable(R.drawable.bluetooth));
            hm.put("checked", true);
            items.add(hm);
        }
        if (CMDHelper.getMiscTarFile(mActivity, destDir,
                mActivity.getString(R.string.m_bookmarks)).exists()) {
            hm = new HashMap<String, Object>();
            hm.put("text", mActivity.getString(R.string.m_bookmarks));
            hm.put("img", res.getDrawable(R.drawable.bookmarks));
            hm.put("checked", true);
            items.add(hm);
        }
        if (CMDHelper.getMiscTarFile(mActivity, destDir,
                mActivity.getString(R.string.m_calendar)).exists()) {
            hm = new HashMap<String, Object>();
            hm.put("text", mActivity.getString(R.string.m_calendar));
            // Unlike the backup list, restore rows do not check that the package is installed; the
            // icon lookup for the package runs whenever the archive exists.
            hm.put("img", AMUtil.getAppIcon(res, "com.android.providers.calendar"));
            hm.put("checked", true);
            items.add(hm);
        }
        if (CMDHelper.getMiscTarFile(mActivity, destDir,
                mActivity.getString(R.string.m_alarms)).exists()) {
            hm = new HashMap<String, Object>();
            hm.put("text", mActivity.getString(R.string.m_alarms));
            hm.put("img", AMUtil.getAppIcon(res, "com.android.deskclock"));
            hm.put("checked", true);
            items.add(hm);
        }
        if (CMDHelper.getMiscTarFile(mActivity, destDir,
                mActivity.getString(R.string.m_contacts)).exists()) {
            hm = new HashMap<String, Object>();
            hm.put("text", mActivity.getString(R.string.m_contacts));
            hm.put("img", AMUtil.getAppIcon(res, "com.android.providers.contacts"));
            hm.put("checked", true);
            items.add(hm);
        }
        if (CMDHelper.getMiscTarFile(mActivity, destDir,
                mActivity.getString(R.string.m_time_zone)).exists()) {
            hm = new HashMap<String, Object>();
            hm.put("text", mActivity.getString(R.string.m_time_zone));
            hm.put("img", res.getDrawable(R.drawable.time_folder));
            hm.put("checked", true);
            items.add(hm);
        }
        if (CMDHelper.getMiscTarFile(mActivity, destDir,
                mActivity.getString(R.string.m_data_usage)).exists()) {
            hm = new HashMap<String, Object>();
            hm.put("text", mActivity.getString(R.string.m_data_usage));
            hm.put("img", res.getDrawable(R.drawable.time_folder));
            hm.put("checked", true);
            items.add(hm);
        }
        if (CMDHelper.getMiscTarFile(mActivity, destDir,
                mActivity.getString(R.string.m_media_storage)).exists()) {
            hm = new HashMap<String, Object>();
            hm.put("text", mActivity.getString(R.string.m_media_storage));
            hm.put("img", res.getDrawable(R.drawable.ic_quickaction_media));
            hm.put("checked", true);
            items.add(hm);
        }
        if (CMDHelper.getMiscTarFile(mActivity, destDir,
                mActivity.getString(R.string.m_mms)).exists()) {
            hm = new HashMap<String, Object>();
            hm.put("text", mActivity.getString(R.string.m_mms));
            hm.put("img", AMUtil.getAppIcon(res, "com.android.mms"));
            hm.put("checked", true);
            items.add(hm);
        }
        if (CMDHelper.getMiscTarFile(mActivity, destDir,
                mActivity.getString(R.string.m_system_settings)).exists()) {
            hm = new HashMap<String, Object>();
            hm.put("text", mActivity.getString(R.string.m_system_settings));
            hm.put("img", AMUtil.getAppIcon(res, "com.android.settings"));
            hm.put("checked", true);
            items.add(hm);
        }
        if (CMDHelper.getMiscTarFile(mActivity, destDir,
                mActivity.getString(R.string.m_user_dictionary)).exists()) {
            hm = new HashMap<String, Object>();
            hm.put("text", mActivity.getString(R.string.m_user_dictionary));
            hm.put("img", res.getDrawable(R.drawable.user_dictionary));
            hm.put("checked", true);
            items.add(hm);
        }
        if (CMDHelper.getMiscTarFile(mActivity, destDir,
                mActivity.getString(R.string.m_wallpaper)).exists()) {
            hm = new HashMap<String, Object>();
            hm.put("text", mActivity.getString(R.string.m_wallpaper));
            hm.put("img", res.getDrawable(R.drawable.fb_image));
            hm.put("checked", true);
            items.add(hm);
        }
        if (CMDHelper
                     .getMiscTarFile(mActivity, destDir,
                             mActivity.getString(R.string.m_wifi_access_points))
                     .exists()) {
            hm = new HashMap<String, Object>();
            hm.put("text", mActivity.getString(R.string.m_wifi_access_points));
            hm.put("img", res.getDrawable(R.drawable.wifi));
            hm.put("checked", true);
            items.add(hm);
        }
        // An empty list gives a restore dialog with no rows. The positive button then passes an
        // empty selection to runMiscRestore for a root user.
        return items;
    }
}
