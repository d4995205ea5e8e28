/*
 * Shows a checklist of apps picked by a batch description from the intent, lets the user tick
 * entries, then hands the ticked apps and a command string to AppManager. onCreate sets up the
 * views, shows a spinner and starts a worker thread. The thread reads one of two AppManager tabs'
 * data, filters it with getAppList and posts two messages to the handler, which builds the
 * matching adapter, ticks every entry and hides the spinner. getFragmentData,
 * getRadioBtnVisibility, getAppList and getCmd all branch on the same description string. The run
 * button writes the selection and modes into static AppManager fields before starting AppManager.
 */
package com.valdaza.app.manager.batchmode;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdaza.app.manager.App;
import com.valdaza.app.manager.AppManager;
import com.valdaza.app.manager.AppManagerData;
import com.valdaza.app.manager.AppManagerFragment;
import com.valdaza.app.manager.BackupData;
import com.valdaza.app.manager.Dialogs;
import com.valdaza.app.manager.R;
import com.valdaza.app.manager.adapter.AppListAdapter;
import com.valdaza.app.manager.adapter.BackupListAdapter;
import com.valdaza.app.manager.util.AMUtil;
import com.valdaza.app.manager.util.FilterHelper;
import com.valdaza.app.manager.util.MarketHelper;
import com.valdaza.app.manager.util.StaticVariables;
import com.valdaza.app.manager.views.quickaction.ActionItem;
import com.valdaza.app.manager.views.quickaction.QuickActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListBatchItems extends Activity {

    /**
     * Dialog id answered by onCreateDialog with the shared progress dialog from Dialogs.
     */
    private static final int DIALOG_PROGRESS = 0;
    /**
     * Message codes for the handler. loadApps sends MSG_LOAD_APPS before MSG_DISMISS_PROGRESS on
     * the same queue, so the list is built before the spinner is hidden.
     */
    private static final int MSG_DISMISS_PROGRESS = 0;
    private static final int MSG_LOAD_APPS = 1;
    private String mDesc; // Description of command, passed from intent
    /**
     * Written by the worker thread. It holds AppManagerData, BackupData or null, and its type
     * decides which adapter the handler builds.
     */
    private Object mFragmentData;
    /**
     * Written by the worker before it posts MSG_LOAD_APPS and read only by the handler afterwards.
     */
    private List<App> mApps;
    private ImageButton mBtnHome, mBtnCheckAll;
    private Button mBtnRunBatch;
    private ListView mListView;
    /**
     * Holds an AppListAdapter or a BackupListAdapter, or null until MSG_LOAD_APPS is handled.
     * getListItems and notifyDataSetChanged dispatch on its runtime type.
     */
    private Object mAdapter;
    private RadioGroup mRadioGroup;
    private ProgressBar mPbarSpinner;
    /**
     * Assigned only when getRadioBtnVisibility shows at least one button. They stay null
     * otherwise, which the run handler checks before reading them.
     */
    private RadioButton mRadioBtn01, mRadioBtn02, mRadioBtn03;
    private Dialogs mDialogs;
    /**
     * Background loader, started once from onCreate. It does the data fetch and filtering off the
     * UI thread and reports back only through the handler.
     */
    private Thread loadApps = new Thread() {
        public void run() {
            // Attaches a Looper to this worker thread, as Android requires before a Handler is
            // constructed on a thread.
            Looper.prepare();
            mFragmentData = getFragmentData(mDesc);
            List<App> allApps = new ArrayList<App>();
            // Only the two known data types add apps. With any other value allApps stays empty.
            if (mFragmentData instanceof AppManagerData)
                allApps.addAll(((AppManagerData) mFragmentData).getAllApps());
            else if (mFragmentData instanceof BackupData)
                allApps.addAll(((BackupData) mFragmentData).getAllApps());
            // Narrows the tab's apps to those the current batch description applies to.
            List<App> appList = getAppList(allApps, mDesc);
            mApps = new ArrayList<App>();
            for (App app : appList) {
                // Each filtered app goes through createNewAppObject before being listed, and the
                // check marks are later set on these objects.
                mApps.add(app.createNewAppObject());
            }
            // Both messages go to the UI-thread handler, because views may only be touched there.
            handler.sendEmptyMessage(MSG_LOAD_APPS);
            handler.sendEmptyMessage(MSG_DISMISS_PROGRESS);
        }
    };
    @SuppressWarnings("unchecked")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_APPS:
                    // The adapter type follows the data source: all-apps data uses AppListAdapter,
                    // backup data uses BackupListAdapter.
                    if (mFragmentData instanceof AppManagerData) {
                        mAdapter = new AppListAdapter(ListBatchItems.this);
                        ((AppListAdapter) mAdapter).setListItems(mApps);
                        mListView.setAdapter((AppListAdapter) mAdapter);
                    } else if (mFragmentData instanceof BackupData) {
                        mAdapter = new BackupListAdapter(ListBatchItems.this);
                        ((BackupListAdapter) mAdapter).setListItems(mApps);
                        mListView.setAdapter((BackupListAdapter) mAdapter);
                    }
                    // When the filter leaves nothing, the list, the check-all button, the radio
                    // group and the run button are hidden, and the empty-list text is shown
                    // instead.
                    if (mApps.isEmpty()) {
                        findViewById(R.id.sep03).setVisibility(View.GONE);
                        mBtnCheckAll.setVisibility(View.GONE);
                        mListView.setVisibility(View.GONE);
                        mRadioGroup.setVisibility(View.GONE);
                        mBtnRunBatch.setVisibility(View.GONE);
                        TextView emptyList = (TextView) findViewById(R.id.Empty_List);
                        emptyList.setTypeface(AppManager.mainFont);
                        emptyList.setText(getString(R.string.tv_empty_batch_list));
                        emptyList.setVisibility(View.VISIBLE);
                    }
                    // Every listed entry starts ticked, so running the batch without changes
                    // applies it to the whole list.
                    checkAll(true);
                    break;
                case MSG_DISMISS_PROGRESS:
                    showProgressSpinner(false);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_batchmode);
        mDialogs = new Dialogs(this);
        // The intent must carry extras with "batch_desc". Without extras, getExtras returns null
        // and this line throws.
        mDesc = getIntent().getExtras().getString("batch_desc");

        /**
         * Define variables
         */
        mBtnHome = (ImageButton) findViewById(R.id.Home);
        ImageButton btn01 = (ImageButton) findViewById(R.id.imgBtn01);
        ImageButton btn02 = (ImageButton) findViewById(R.id.imgBtn02);
        mBtnCheckAll = (ImageButton) findViewById(R.id.imgBtn03);
        mBtnRunBatch = (Button) findViewById(R.id.RUN_BATCH_CMD);
        TextView titleText = (TextView) findViewById(R.id.titleBarText);
        mListView = (ListView) findViewById(R.id.listView);
        mRadioGroup = (RadioGroup) findViewById(R.id.RADIO_GROUP);
        mPbarSpinner = (ProgressBar) findViewById(R.id.Action_Bar_Progress);

        /**
         * Set Theme
         */
        int theme = Integer.parseInt(AppManager.sAppTheme);
        if (theme == 1)
            ((RelativeLayout) findViewById(R.id.BATCH_LIST_VIEW)).setBackgroundResource(R.drawable.bg);

        /**
         * Set attributes of ActionBar
         */
        mBtnHome.setImageResource(R.drawable.ic_actionbar_app_manager);
        // The first two action-bar buttons and their separators are hidden, leaving only home and
        // check-all.
        btn01.setVisibility(View.GONE);
        btn02.setVisibility(View.GONE);
        findViewById(R.id.sep01).setVisibility(View.GONE);
        findViewById(R.id.sep02).setVisibility(View.GONE);
        mBtnCheckAll.setImageResource(R.drawable.ic_actionbar_checked);
        mBtnCheckAll.setOnClickListener(actionBarCheckListener);
        titleText.setText(getString(R.string.batch_title));
        titleText.setTypeface(AppManager.titleFont);

        /**
         * Set attributes of ListView
         */
        mListView.setDivider(getResources().getDrawable(R.drawable.div));
        mListView.setSelector(R.drawable.home_bg);

        /**
         * Set default_ad visibility on Pro Version
         */
        mBtnRunBatch.setTypeface(AppManager.mainFont);
        // Pro builds hide the ad view.
        if (StaticVariables.PRO_VERSION)
            findViewById(R.id.default_ad).setVisibility(View.GONE);

        /**
         * Set onClick Listeners for Views and ListView
         */
        mListView.setOnItemClickListener(listItemClickListener);
        mBtnHome.setOnClickListener(onHomeClickListener);
        mBtnRunBatch.setOnClickListener(runBatchClickListener);

        /**
         * Set RadioGroup attributes
         */
        int[] visibility = getRadioBtnVisibility(mDesc);
        if (visibility[0] == View.GONE && visibility[1] == View.GONE
                && visibility[2] == View.GONE) {
            mRadioGroup.setVisibility(View.GONE);
        } else {
            mRadioBtn01 = (RadioButton) findViewById(R.id.RADIO_BTN01);
            mRadioBtn02 = (RadioButton) findViewById(R.id.RADIO_BTN02);
            mRadioBtn03 = (RadioButton) findViewById(R.id.RADIO_BTN03);
            mRadioBtn01.setVisibility(visibility[0]);
            mRadioBtn02.setVisibility(visibility[1]);
            mRadioBtn03.setVisibility(visibility[2]);
            // The second button is the default, which the run handler turns into restore mode 3.
            mRadioBtn02.setChecked(true);
        }

        // Start processing
        showProgressSpinner(true);
        loadApps.start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_PROGRESS)
            return mDialogs.createDialog(Dialogs.DIALOG_PROGRESS);
        return null;
    }

    /**
     * Swaps the home button and the progress spinner with animations. Hiding acts only while the
     * spinner is visible, so a repeated hide does not replay the animations or change the views.
     */
    private void showProgressSpinner(boolean show) {
        if (show) {
            mBtnHome.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.disappear));
            mBtnHome.setVisibility(View.GONE);
            mPbarSpinner.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_in));
            mPbarSpinner.setVisibility(View.VISIBLE);
        } else {
            if (mPbarSpinner.getVisibility() == View.VISIBLE) {
                mPbarSpinner.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.disappear));
                mPbarSpinner.setVisibility(View.GONE);
                mBtnHome.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_in));
                mBtnHome.setVisibility(View.VISIBLE);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private List<App> getListItems() {
        if (mAdapter instanceof AppListAdapter)
            return ((AppListAdapter) mAdapter).getApps();
        else if (mAdapter instanceof BackupListAdapter)
            return ((BackupListAdapter) mAdapter).getApps();
        return null;
    }

    private void notifyDataSetChanged() {
        if (mAdapter instanceof AppListAdapter)
            ((AppListAdapter) mAdapter).notifyDataSetChanged();
        else if (mAdapter instanceof BackupListAdapter)
            ((BackupListAdapter) mAdapter).notifyDataSetChanged();
    }

    /**
     * Sets the same check state on every listed app and then redraws, so the list shows it at
     * once.
     */
    private void checkAll(boolean checked) {
        List<App> listItems = getListItems();
        for (App app : listItems)
            app.setIsChecked(checked);
        notifyDataSetChanged();
    }

    /**
     * Collects the ticked apps in list order. The result is empty when nothing is ticked.
     */
    private List<App> getSelApps() {
        List<App> selApps = new ArrayList<App>();
        List<App> listItems = getListItems();
        for (App app : listItems)
            if (app.isChecked())
                selApps.add(app);
        return selApps;
    }

    /**
     * The first group of descriptions uses the all-apps tab's data and the restore/delete group the
     * backups tab's data. Any other description yields null, and then no adapter is created. A new
     * batch description must be added here, in getAppList and in getCmd.
     */
    private Object getFragmentData(String desc) {
        // Descriptions are matched against string resources with equals, so the extra must equal
        // the resource text exactly as getString returns it in the current locale.
        if (desc.equals(getString(R.string.ba_backup_user)) ||
                desc.equals(getString(R.string.ba_backup_system)) ||
                desc.equals(getString(R.string.ba_backup_all)) ||
                desc.equals(getString(R.string.ba_backup_new_data)) ||
                desc.equals(getString(R.string.ba_backup_new_ver)) ||
                desc.equals(getString(R.string.ba_backup_new_apps)) ||
                desc.equals(getString(R.string.ba_uninstall_user)) ||
                desc.equals(getString(R.string.ba_uninstall_backups)) ||
                desc.equals(getString(R.string.ba_uninstall_non_backups)) ||
                desc.equals(getString(R.string.ba_uninstall_system)) ||
                desc.equals(getString(R.string.ba_move_to_sd)) ||
                desc.equals(getString(R.string.ba_move_to_phone)) ||
                desc.equals(getString(R.string.ba_freeze_user)) ||
                desc.equals(getString(R.string.ba_freeze_system)) ||
                desc.equals(getString(R.string.ba_unfreeze_user)) ||
                desc.equals(getString(R.string.ba_unfreeze_system)) ||
                desc.equals(getString(R.string.ba_wipe_user)) ||
                desc.equals(getString(R.string.ba_wipe_system)) ||
                desc.equals(getString(R.string.ba_wipe_all)) ||
                desc.equals(getString(R.string.ba_link_user)) ||
                desc.equals(getString(R.string.ba_link_system)) ||
                desc.equals(getString(R.string.ba_backup_link)) ||
                desc.equals(getString(R.string.ba_remove_link)) ||
                desc.equals(getString(R.string.ba_auto_update)) ||
                desc.equals(getString(R.string.ba_remove_auto_update)))
            return AppManager.getFragmentData(AppManagerFragment.ALL_APPS_TAB);
        else if (desc.equals(getString(R.string.ba_restore_missing)) ||
                desc.equals(getString(R.string.ba_restore_system_data)) ||
                desc.equals(getString(R.string.ba_restore_new_ver)) ||
                desc.equals(getString(R.string.ba_restore_all)) ||
                desc.equals(getString(R.string.ba_delete_uninstalled)) ||
                desc.equals(getString(R.string.ba_delete_system)) ||
                desc.equals(getString(R.string.ba_delete_user)) ||
                desc.equals(getString(R.string.ba_delete_all)))
            return AppManager.getFragmentData(AppManagerFragment.BACKUPS_TAB);
        return null;
    }

    /**
     * Returns the visibility for the three restore-mode radio buttons. All are shown only for
     * restore_missing, restore_new_ver and restore_all. restore_system_data gets none, and the run
     * handler sets its mode from the description instead.
     */
    private int[] getRadioBtnVisibility(String desc) {
        if (desc.equals(getString(R.string.ba_restore_missing)) ||
                desc.equals(getString(R.string.ba_restore_new_ver)) ||
                desc.equals(getString(R.string.ba_restore_all)))
            return new int[]{
                    View.VISIBLE, View.VISIBLE, View.VISIBLE
            };
        else
            return new int[]{
                    View.GONE, View.GONE, View.GONE
            };
    }

    /**
     * Picks the apps a description applies to, mostly by combining FilterHelper filters with
     * checks on App fields. An unmatched description returns an empty list.
     */
    private List<App> getAppList(List<App> allApps, String desc) {
        List<App> appList = new ArrayList<App>();

        if (desc.equals(getString(R.string.ba_backup_user))) {
            appList.addAll(FilterHelper.filterDownloadedApps(allApps));
        } else if (desc.equals(getString(R.string.ba_backup_system))) {
            appList.addAll(FilterHelper.filterSystemApps(allApps));
        } else if (desc.equals(getString(R.string.ba_backup_all))) {
            appList.addAll(allApps);
        } else if (desc.equals(getString(R.string.ba_backup_new_data))) {
            appList.addAll(FilterHelper.filterHasBackup(allApps));
        } else if (desc.equals(getString(R.string.ba_backup_new_ver))) {
            appList.addAll(FilterHelper.filterBackupStatus(2, allApps));
        } else if (desc.equals(getString(R.string.ba_backup_new_apps))) {
            // Apps from both filters are joined first, and then system apps are dropped from the
            // joined list.
            List<App> apps = new ArrayList<App>();
            apps.addAll(FilterHelper.filterMissingBackup(allApps));
            apps.addAll(FilterHelper.filterBackupStatus(2, allApps));
            for (App app : apps)
                if (!app.isSystemApp())
                    appList.add(app);
        } else if (desc.equals(getString(R.string.ba_restore_missing))) {
            appList.addAll(FilterHelper.filterBackupStatus(3, allApps));
        } else if (desc.equals(getString(R.string.ba_restore_system_data))) {
            // Keeps only system apps whose backup type is neither 2 nor 0.
            for (App app : allApps)
                if (app.isSystemApp() &&
                        (app.getBackupType() != 2 && app.getBackupType() != 0))
                    appList.add(app);
        } else if (desc.equals(getString(R.string.ba_restore_new_ver))) {
            List<App> olderBackups = FilterHelper.filterBackupStatus(2, allApps);
            for (App app : olderBackups)
                if (!app.isSystemApp())
                    appList.add(app);
        } else if (desc.equals(getString(R.string.ba_restore_all))) {
            appList.addAll(allApps);
        } else if (desc.equals(getString(R.string.ba_uninstall_user))) {
            appList.addAll(FilterHelper.filterDownloadedApps(allApps));
        } else if (desc.equals(getString(R.string.ba_uninstall_backups))) {
            // Uninstall-backups and uninstall-non-backups split the user apps on backup type 0
            // versus nonzero, so together they cover every user app once.
            List<App> userApps = FilterHelper.filterDownloadedApps(allApps);
            for (App app : userApps)
                if (app.getBackupType() != 0)
                    appList.add(app);
        } else if (desc.equals(getString(R.string.ba_uninstall_non_backups))) {
            List<App> userApps = FilterHelper.filterDownloadedApps(allApps);
            for (App app : userApps)
                if (app.getBackupType() == 0)
                    appList.add(app);
        } else if (desc.equals(getString(R.string.ba_uninstall_system))) {
            appList.addAll(FilterHelper.filterSystemApps(allApps));
        } else if (desc.equals(getString(R.string.ba_delete_uninstalled))) {
            appList.addAll(FilterHelper.filterBackupStatus(3, allApps));
        } else if (desc.equals(getString(R.string.ba_delete_system))) {
            appList.addAll(FilterHelper.filterSystemApps(allApps));
        } else if (desc.equals(getString(R.string.ba_delete_user))) {
            appList.addAll(FilterHelper.filterDownloadedApps(allApps));
        } else if (desc.equals(getString(R.string.ba_delete_all))) {
            appList.addAll(allApps);
        } else if (desc.equals(getString(R.string.ba_move_to_sd))) {
            appList.addAll(FilterHelper.filterOnPhone(allApps));
        } else if (desc.equals(getString(R.string.ba_move_to_phone))) {
            appList.addAll(FilterHelper.filterOnSD(allApps));
        } else if (desc.equals(getString(R.string.ba_freeze_user))) {
            // Freeze lists only enabled apps and unfreeze only disabled ones, so an app never
            // shows up for an action that would not change it.
            List<App> userApps = FilterHelper.filterDownloadedApps(allApps);
            for (App app : userApps)
                if (app.isEnabled())
                    appList.add(app);
        } else if (desc.equals(getString(R.string.ba_freeze_system))) {
            List<App> sysApps = FilterHelper.filterSystemApps(allApps);
            for (App app : sysApps)
                if (app.isEnabled())
                    appList.add(app);
        } else if (desc.equals(getString(R.string.ba_unfreeze_user))) {
            List<App> userApps = FilterHelper.filterDownloadedApps(allApps);
            for (App app : userApps)
                if (!app.isEnabled())
                    appList.add(app);
        } else if (desc.equals(getString(R.string.ba_unfreeze_system))) {
            List<App> sysApps = FilterHelper.filterSystemApps(allApps);
            for (App app : sysApps)
                if (!app.isEnabled())
                    appList.add(app);
        } else if (desc.equals(getString(R.string.ba_wipe_user))) {
            // Wipe lists only apps whose data size is above zero. For example, an app reporting 0
            // bytes is skipped.
            List<App> userApps = FilterHelper.filterDownloadedApps(allApps);
            for (App app : userApps)
                if (app.getDataSize() > 0)
                    appList.add(app);
        } else if (desc.equals(getString(R.string.ba_wipe_system))) {
            List<App> sysApps = FilterHelper.filterSystemApps(allApps);
            for (App app : sysApps)
                if (app.getDataSize() > 0)
                    appList.add(app);
        } else if (desc.equals(getString(R.string.ba_wipe_all))) {
            for (App app : allApps)
                if (app.getDataSize() > 0)
                    appList.add(app);
        } else if (desc.equals(getString(R.string.ba_link_user))) {
            appList.addAll(FilterHelper.filterUserAppsNotInVendingDB(allApps));
        } else if (desc.equals(getString(R.string.ba_link_system))) {
            appList.addAll(FilterHelper.filterSystemAppsNotInVendingDB(allApps));
        } else if (desc.equals(getString(R.string.ba_backup_link))) {
            appList.addAll(FilterHelper.filterAppsInVendingDB(allApps));
        } else if (desc.equals(getString(R.string.ba_remove_link))) {
            appList.addAll(FilterHelper.filterAppsInVendingDB(allApps));
        } else if (desc.equals(getString(R.string.ba_auto_update)) ||
                desc.equals(getString(R.string.ba_remove_auto_update))) {
            // Refreshes the static AppManager.sAutoUpdates from MarketHelper on this worker
            // thread. The run handler rebuilds that same list later, so it must be filled here
            // first.
            AppManager.sAutoUpdates = MarketHelper.getVendingAutoUpdates();
            // List order follows the auto-update entries, not allApps. Every app whose package
            // name equals an entry's "packageName" is added.
            for (HashMap<String, Object> map : AppManager.sAutoUpdates) {
                String packageName = (String) map.get("packageName");
                for (App app : allApps)
                    if (app.getPackageName().equals(packageName))
                        appList.add(app);
            }
        }
        return appList;
    }

    /**
     * Maps a description to the command extra that AppManager receives. Unmatched descriptions
     * give null.
     */
    private String getCmd(String desc) {
        if (desc.equals(getString(R.string.ba_backup_user)) ||
                desc.equals(getString(R.string.ba_backup_system)) ||
                desc.equals(getString(R.string.ba_backup_all)) ||
                desc.equals(getString(R.string.ba_backup_new_data)) ||
                desc.equals(getString(R.string.ba_backup_new_ver)) ||
                desc.equals(getString(R.string.ba_backup_new_apps)))
            return "cmd_backup";

        else if (desc.equals(getString(R.string.ba_restore_missing)) ||
                desc.equals(getString(R.string.ba_restore_system_data)) ||
                desc.equals(getString(R.string.ba_restore_new_ver)) ||
                desc.equals(getString(R.string.ba_restore_all)))
            return "cmd_restore";

        else if (desc.equals(getString(R.string.ba_uninstall_user)) ||
                desc.equals(getString(R.string.ba_uninstall_backups)) ||
                desc.equals(getString(R.string.ba_uninstall_non_backups)) ||
                desc.equals(getString(R.string.ba_uninstall_system)))
            return "cmd_uninstall";

        else if (desc.equals(getString(R.string.ba_delete_uninstalled)) ||
                desc.equals(getString(R.string.ba_delete_system)) ||
                desc.equals(getString(R.string.ba_delete_user)) ||
                desc.equals(getString(R.string.ba_delete_all)))
            return "cmd_delete_backup";

        else if (desc.equals(getString(R.string.ba_move_to_sd)))
            return "cmd_move_to_sd";

        else if (desc.equals(getString(R.string.ba_move_to_phone)))
            return "cmd_move_to_phone";

        else if (desc.equals(getString(R.string.ba_freeze_user)) ||
                desc.equals(getString(R.string.ba_freeze_system)))
            return "cmd_freeze";

        else if (desc.equals(getString(R.string.ba_unfreeze_user)) ||
                desc.equals(getString(R.string.ba_unfreeze_system)))
            return "cmd_unfreeze";

        else if (desc.equals(getString(R.string.ba_wipe_user)) ||
                desc.equals(getString(R.string.ba_wipe_system)) ||
                desc.equals(getString(R.string.ba_wipe_all)))
            return "cmd_wipe_data";

        else if (desc.equals(getString(R.string.ba_link_user)) ||
                desc.equals(getString(R.string.ba_link_system)))
            return "cmd_link_to_market";

        else if (desc.equals(getString(R.string.ba_backup_link)) ||
                desc.equals(getString(R.string.ba_remove_link)))
            return "cmd_break_market_link";

        else if (desc.equals(getString(R.string.ba_auto_update)) ||
                desc.equals(getString(R.string.ba_remove_auto_update)))
            return "cmd_set_auto_update";
        return null;
    }

    // =============================================================
    // OnClick Listeners for ActionBar and ListView
    // =============================================================

    /**
     * Displays a QuickActionBar with items for selecting or deselecting all
     * items in the list.
     */
    private View.OnClickListener actionBarCheckListener = new View.OnClickListener() {
        public void onClick(View v) {
            // A new bar is built on each tap, with the select-all entry added before the deselect
            // entry.
            QuickActionBar quickaction = new QuickActionBar(ListBatchItems.this);
            ActionItem action = new ActionItem();

            action.setTitle(getString(R.string.qa_sel_all));
            action.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_selectall));
            quickaction.addActionItem(action);

            action.setTitle(getString(R.string.qa_desel_all));
            action.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_kill));
            quickaction.addActionItem(action);

            quickaction.show(v);

            // Entry positions follow the order the items were added.
            quickaction.setOnActionItemClickListener(new QuickActionBar.OnActionItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Position 0, select all, ticks every entry. Any other position clears every
                    // tick.
                    checkAll(position == 0);
                }
            });
        }
    };

    /**
     * Toggles checkbox of App/Backup if list item is tapped.
     */
    private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // pos indexes the adapter's own list, which is the list the ListView shows.
            App app = getListItems().get(pos);
            app.setIsChecked(!app.isChecked());
            // The adapter must redraw so the toggled check mark becomes visible.
            notifyDataSetChanged();
        }
    };

    private View.OnClickListener onHomeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes the batch list and returns to the previous screen without running anything.
            finish();
        }
    };

    private View.OnClickListener runBatchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<App> selApps = getSelApps();

            // With nothing ticked, only a toast is shown and AppManager is not started.
            if (selApps.isEmpty()) {
                AMUtil.showToast(
                        ListBatchItems.this,
                        getString(R.string.tst_nothing_selected),
                        true);
            } else {
                // For the descriptions handled in getCmd this gives a command, and the branches
                // below only adjust the extra modes it needs.
                String cmd = getCmd(mDesc);
                // Root use for the batch follows whether the user currently has root.
                AppManager.sRunAsRoot = AppManager.sIsRootUser;

                if (cmd.equals("cmd_backup")) {
                    // Only ba_backup_new_data backs up data alone. Every other backup description
                    // backs up app, data and market link.
                    if (mDesc.equals(getString(R.string.ba_backup_new_data)))
                        AppManager.sBackupMode = AppManager.BACKUP_DATA;
                    else
                        AppManager.sBackupMode = AppManager.BACKUP_APP_DATA_LINK;
                } else if (cmd.equals("cmd_restore")) {
                    // Radio buttons are only set up for some restore commands
                    if (mRadioBtn01 != null && mRadioBtn01.isChecked())
                        AppManager.sRestoreMode = 0;
                    else if (mRadioBtn02 != null && mRadioBtn02.isChecked())
                        AppManager.sRestoreMode = 3;
                    else if ((mRadioBtn03 != null && mRadioBtn03.isChecked()) ||
                            mDesc.equals(getString(R.string.ba_restore_system_data)))
                        AppManager.sRestoreMode = 1;
                    else
                        AppManager.sRestoreMode = 3;
                } else if (cmd.equals("cmd_set_auto_update")) {
                    // Rebuilds sAutoUpdates to hold only the ticked packages, each tagged with the
                    // state to apply. For example, with entries A, B and C, ticks on A and C, and
                    // the remove description, the list becomes A and C with new_state false.
                    boolean newState;

                    List<HashMap<String, Object>> autoUpdates = new ArrayList<HashMap<String, Object>>();
                    // True for ba_auto_update and false for ba_remove_auto_update.
                    newState = !mDesc.equals(getString(R.string.ba_remove_auto_update));

                    for (HashMap<String, Object> hm : AppManager.sAutoUpdates) {
                        String packageName = (String) hm.get("packageName");
                        // Marks whether this entry's package is among the ticked apps. Only then
                        // is its entry copied into the new list.
                        boolean isAppChecked = false;
                        for (App app : selApps) {
                            if (app.getPackageName().equals(packageName)) {
                                isAppChecked = true;
                                break;
                            }
                        }
                        if (isAppChecked) {
                            // Each kept entry carries over the fields read from MarketHelper and
                            // adds new_state, the value to apply.
                            HashMap<String, Object> autoUpdateInfo = new HashMap<String, Object>();
                            autoUpdateInfo.put("packageName", packageName);
                            autoUpdateInfo.put("autoUpdateEnabled", hm.get("autoUpdateEnabled"));
                            autoUpdateInfo.put("newDB", hm.get("newDB"));
                            autoUpdateInfo.put("identifier", hm.get("identifier"));
                            autoUpdateInfo.put("table", hm.get("table"));
                            autoUpdateInfo.put("new_state", newState);
                            autoUpdates.add(autoUpdateInfo);
                        }
                    }
                    // The list is cleared and refilled in place, so AppManager.sAutoUpdates keeps
                    // pointing at the same list object.
                    AppManager.sAutoUpdates.clear();
                    AppManager.sAutoUpdates.addAll(autoUpdates);
                }

                // Apps to pass to AppManager
                AppManager.sAppsFromBatch = selApps;

                // Tell AppManager to run cmd
                Intent i = new Intent(ListBatchItems.this, AppManager.class);
                // CLEAR_TOP finishes any activities above an existing AppManager in the task, this
                // one included, and delivers the intent to that instance.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // AppManager reads the command from this extra, and the selected apps and modes
                // from the static fields set above.
                i.putExtra("cmd", cmd);
                startActivity(i);
            }
        }
    };
}
