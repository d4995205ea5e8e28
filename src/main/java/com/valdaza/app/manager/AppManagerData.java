/*
 * Builds and drives one tab's app list. The constructor makes a new App from each given App
 * through createNewAppObject, keeps those same objects in two lists, and binds one list to an
 * AppListAdapter on the layout's ListView. A tap opens a quick-action popup whose entries depend
 * on whether the app is running and whether it has a backup, and a long press opens a shared
 * dialog. Both hand the chosen app and command to the AppManager singleton. setAppSizes copies
 * sizes from a shared map into every app, and setEmptyList and hideEmptyList swap the list with an
 * empty-state label.
 */
package com.valdaza.app.manager;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaza.app.manager.adapter.AppListAdapter;
import com.valdaza.app.manager.util.AMUtil;
import com.valdaza.app.manager.util.AppIcon;
import com.valdaza.app.manager.views.quickaction.ActionItem;
import com.valdaza.app.manager.views.quickaction.QuickActionList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The data for the list of Apps / AppListAdapter
 * 
 */
public class AppManagerData implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Label shown in place of the list when nothing is found; setEmptyList and hideEmptyList
     * switch between the two.
     */
    private TextView mEmptyList;
    /**
     * mApps is what the adapter shows, and mAllApps is what setAppSizes walks and getAllApps
     * returns; both hold the same App objects, so a change to one app is seen through either list.
     */
    private List<App> mApps;
    private List<App> mAllApps;
    /**
     * Static, so every instance shares the activity from the most recently constructed one; both
     * click handlers use this rather than a per-instance activity.
     */
    private static Activity sActivity;
    private ListView mListView;
    private AppListAdapter mAdapter;

    public AppManagerData(final FragmentActivity act, ViewGroup viewGroup,
            List<App> appList) {

        sActivity = act;
        mApps = new ArrayList<App>();
        mAllApps = new ArrayList<App>();
        // Each new App object is added to both lists, so the two lists start with identical
        // contents.
        for (App original : appList) {
            App app = original.createNewAppObject();
            mApps.add(app);
            mAllApps.add(app);
        }

        mEmptyList = (TextView) viewGroup.findViewById(R.id.Empty_List);
        mListView  = (ListView) viewGroup.findViewById(R.id.listView);
        mAdapter   = new AppListAdapter(act);

        mEmptyList.setTypeface(AppManager.mainFont);
        Resources res = act.getResources();
        mListView.setDivider(res.getDrawable(R.drawable.div));
        mListView.setSelector(R.drawable.home_bg);
        // Fast scrolling takes the preference's value at build time; AppManagerPreferences also
        // sets it on live lists when the preference changes.
        mListView.setFastScrollEnabled(AppManager.sFastScrollEnabled);
        mAdapter.setListItems(mApps);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnItemClickListener(this);
    }

    /**
     * Does nothing while the shared size map is null. An app with no entry under its package name
     * keeps its current sizes; otherwise the four sizes are read from the keys CODE, DATA, CACHE
     * and TOTAL.
     */
    public void setAppSizes() {
        if (AppManager.sAppSizes != null) {
            for (App app : mAllApps) {
                HashMap<String, Long> sizes = AppManager.sAppSizes.get(app
                        .getPackageName());
                if (sizes != null) {
                    app.setCodeSize(sizes.get("CODE"));
                    app.setDataSize(sizes.get("DATA"));
                    app.setCacheSize(sizes.get("CACHE"));
                    app.setTotalSize(sizes.get("TOTAL"));
                }
            }
        }
    }

    /**
     * Only a call made while the label is hidden swaps the views and plays the disappear
     * animation; the text is set on every call.
     */
    public void setEmptyList() {
        if (mEmptyList.getVisibility() == View.GONE) {
            mEmptyList.setVisibility(View.VISIBLE);
            mListView.startAnimation(AnimationUtils.loadAnimation(sActivity
                    .getBaseContext(), R.anim.disappear));
            mListView.setVisibility(View.GONE);
        }
        mEmptyList.setText(sActivity.getString(R.string.tv_no_apps_found));
    }

    /**
     * Acts only while the label is visible, so repeated calls do not replay the appear animation.
     */
    public void hideEmptyList() {
        if (mEmptyList.getVisibility() == View.VISIBLE) {
            mEmptyList.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mListView.startAnimation(AnimationUtils.loadAnimation(sActivity
                    .getBaseContext(), R.anim.appear));
        }
    }

    public AppListAdapter getAdapter() {
        return mAdapter;
    }

    public List<App> getAllApps() {
        return mAllApps;
    }

    public ListView getListView() {
        return mListView;
    }

    /**
     * Adds popup entries in a fixed order and records in cmds which command string each entry
     * position stands for; the click listener looks the command up by that position.
     */
    private void quickActionApp(Activity act, View anchor, final App app) {
        QuickActionList quickaction = new QuickActionList(act);
        ActionItem action = new ActionItem();
        Resources res = act.getResources();

        // curItem must go up by one right after each cmds.put, so keys stay in step with the order
        // of added items. Positions shift with the optional entries: a stopped app with backup
        // type 0 gets Launch 0, Uninstall 1, Backup 2, Manage 3, Share 4, Details 5, Market 6,
        // Freeze/Unfreeze 7; a running app with a backup gets End 0 up to Freeze/Unfreeze 10.
        final HashMap<Integer, String> cmds = new HashMap<Integer, String>();
        int curItem = 0;

        // End app
        if (AMUtil.isAppRunning(app.getPackageName())) {
            action.setTitle(act.getString(R.string.btn_end_task));
            action.setIcon(res.getDrawable(R.drawable.ic_quickaction_kill));
            quickaction.addActionItem(action);
            cmds.put(curItem, "cmd_end_task");
            curItem += 1;
        }
        // Launch
        action.setTitle(act.getString(R.string.btn_launch));
        action.setIcon(app.getAppIcon());
        quickaction.addActionItem(action);
        cmds.put(curItem, "cmd_launch");
        curItem += 1;
        // Uninstall
        action.setTitle(act.getString(R.string.btn_uninstall));
        action.setIcon(res.getDrawable(R.drawable.ic_quickaction_uninstall));
        quickaction.addActionItem(action);
        cmds.put(curItem, "cmd_uninstall");
        curItem += 1;
        // Backup
        action.setTitle(act.getString(R.string.btn_backup));
        action.setIcon(res.getDrawable(R.drawable.refresh));
        quickaction.addActionItem(action);
        cmds.put(curItem, "cmd_backup");
        curItem += 1;
        // Restore
        if (app.getBackupType() != 0) {
            // Restore, like Send further down, is offered only when the app's backup type is
            // non-zero.
            action.setTitle(act.getString(R.string.btn_restore));
            action.setIcon(res.getDrawable(R.drawable.ic_quickaction_install));
            quickaction.addActionItem(action);
            cmds.put(curItem, "cmd_restore");
            curItem += 1;
        }

        // Manage
        action.setTitle(act.getString(R.string.btn_manage));
        action.setIcon(res.getDrawable(R.drawable.ic_quickaction_manage));
        quickaction.addActionItem(action);
        cmds.put(curItem, "cmd_manage");
        curItem += 1;
        // Share
        action.setTitle(act.getString(R.string.btn_share));
        action.setIcon(res.getDrawable(R.drawable.ic_quickaction_share));
        quickaction.addActionItem(action);
        cmds.put(curItem, "cmd_share");
        curItem += 1;
        // Send
        if (app.getBackupType() != 0) {
            action.setTitle(act.getString(R.string.btn_send));
            action.setIcon(res.getDrawable(R.drawable.ic_quickaction_send));
            quickaction.addActionItem(action);
            cmds.put(curItem, "cmd_send");
            curItem += 1;
        }
        // Details
        action.setTitle(act.getString(R.string.btn_details));
        action.setIcon(res.getDrawable(R.drawable.ic_quickaction_details));
        quickaction.addActionItem(action);
        cmds.put(curItem, "cmd_details");
        curItem += 1;
        // Market
        action.setTitle(act.getString(R.string.btn_market));
        // The Market entry shows the icon of the com.android.vending package, fetched through
        // AMUtil.
        action.setIcon(AMUtil.getAppIcon(res, "com.android.vending"));
        quickaction.addActionItem(action);
        cmds.put(curItem, "cmd_market");
        curItem += 1;
        // Enable - Disable
        action.setTitle(act.getString(app.isEnabled() ? R.string.btn_freeze
                : R.string.btn_unfreeze));
        // The label above and the command below both follow isEnabled: an enabled app is offered
        // freeze, a disabled one unfreeze. The icon is a grayscale copy of the app icon, and the
        // cast requires that icon to be a BitmapDrawable.
        action.setIcon(new BitmapDrawable(AppIcon
                .toGrayscale(((BitmapDrawable) app.getAppIcon()).getBitmap())));
        quickaction.addActionItem(action);
        cmds.put(curItem, app.isEnabled() ? "cmd_freeze" : "cmd_unfreeze");
        curItem += 1;

        quickaction.show(anchor);
        quickaction.setOnActionItemClickListener(new QuickActionList.OnActionItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // The chosen app and the run-as-root flag, which just copies whether the user is
                // root, are set on AppManager before any command is dispatched.
                AppManager.sApp = app;
                AppManager.sRunAsRoot = AppManager.sIsRootUser;
                // Backup first sets the backup mode and then still goes to handleCmd. Restore
                // opens the restore-options dialog and returns only when running as root; without
                // root it also goes to handleCmd, as every other command does.
                String cmd = cmds.get(pos);

                // Set backup mode
                if (cmd.equals("cmd_backup"))
                    AppManager.sBackupMode = AppManager.BACKUP_APP_DATA_LINK;
                // Restore
                else if (cmd.equals("cmd_restore") && AppManager.sRunAsRoot) {
                    Dialogs dialogs = AppManager.getAppManager().mDialogs;
                    dialogs.setApp(app);
                    dialogs.createDialog(Dialogs.DIALOG_RESTORE_OPTIONS).show();
                    return;
                }
                AppManager.getAppManager().handleCmd(false, cmd);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The tapped row view becomes the anchor the popup is shown against.
        App app = mAdapter.getItem(pos);
        quickActionApp(sActivity, view, app);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        // Returning true consumes the long press, so onItemClick does not fire as well.
        App app = mAdapter.getItem(position);
        // setApp runs before createDialog, so the dialog is created after the pressed app has been
        // handed to the shared Dialogs object.
        Dialogs dialogs = AppManager.getAppManager().mDialogs;
        dialogs.setApp(app);
        dialogs.createDialog(Dialogs.DIALOG_LONG_CLICK).show();
        return true;
    }

}
