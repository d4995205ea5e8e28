/*
 * Creates one tab's list view from the tab position stored in the fragment's arguments. It builds
 * the matching data object and publishes it in a static field, so other classes can reach each
 * tab's current list. The downloaded-apps and all-apps tabs are filled from AppManager.sApps and
 * then re-filtered with the tab's saved filter.
 */
package com.valdaza.app.manager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdaza.app.manager.util.FilterHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment which will hold a separate List of Apps
 * 
 */
public class AppManagerFragment extends Fragment {

    /**
     * Tab positions passed to newInstance; NUM_OF_TABS is their count, used to loop over every
     * tab.
     */
    public static final int DOWNLOADED_APPS_TAB = 0;
    public static final int ALL_APPS_TAB = 1;
    public static final int RUNNING_APPS_TAB = 2;
    public static final int BACKUPS_TAB = 3;
    public static final int NUM_OF_TABS = 4;

    /**
     * Each field is null until its tab's view is first created, and is replaced by a new object
     * each time that view is recreated.
     */
    public static AppManagerData sDownloadedAppsData;
    public static AppManagerData sAllAppsData;
    public static RunningAppsData sRunningAppsData;
    public static BackupData sBackupAppsData;

    /**
     * The position is kept in the arguments Bundle under the key position, which onCreateView and
     * onDestroyView read back.
     */
    public static Fragment newInstance(int position) {
        Fragment fragment = new AppManagerFragment();
        Bundle bdl = new Bundle();
        bdl.putInt("position", position);
        fragment.setArguments(bdl);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent; the data object then finds its list and label views inside
        // this root.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.listview_main,
                null);
        int position = getArguments().getInt("position");
        List<App> apps = new ArrayList<App>();

        // The saved filter is applied only after the tab's data object exists, and a saved
        // NO_FILTER is skipped. A position outside 0–3 gets an empty list view.
        if (position == DOWNLOADED_APPS_TAB) {
            apps = FilterHelper.filterDownloadedApps(AppManager.sApps);
            sDownloadedAppsData = new AppManagerData(getActivity(), root, apps);
            int filter = FilterHelper.sSavedFilterByTab.get(position);
            if (filter != FilterHelper.NO_FILTER) {
                FilterHelper.filterApps(filter, position);
            }
        } else if (position == ALL_APPS_TAB) {
            // A new list holding every app in AppManager.sApps, whereas the downloaded tab gets
            // the result of filterDownloadedApps.
            apps.addAll(AppManager.sApps);
            sAllAppsData = new AppManagerData(getActivity(), root, apps);
            int filter = FilterHelper.sSavedFilterByTab.get(position);
            if (filter != FilterHelper.NO_FILTER) {
                FilterHelper.filterApps(filter, position);
            }
        } else if (position == RUNNING_APPS_TAB) {
            sRunningAppsData = new RunningAppsData(getActivity(), root);
        } else if (position == BACKUPS_TAB) {
            sBackupAppsData = new BackupData(getActivity(), root);
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The running tab's poller ends with its view; a new view starts a new one.
        if (getArguments().getInt("position") == RUNNING_APPS_TAB && sRunningAppsData != null)
            sRunningAppsData.mIsUpdating = false;
    }
}
