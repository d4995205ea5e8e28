/*
 * Shows the cloud-stored apps for one service as a list that can be filtered, sorted and selected,
 * with actions per app. mAllApps holds every known app, and visibleApps is the subset passed to
 * the adapter. visibleApps is rebuilt in place from mAllApps by the current filter type and search
 * text and re-sorted by the current sort order, and the adapter is notified after each change.
 * Filter and sort choices persist through PrefsHelper and are read back in the constructor. A
 * broadcast receiver registered there edits mAllApps on delete and upload events and is released
 * through unregisterReceiver. Restore and delete actions pass through confirmation dialogs whose
 * outcome reaches the overridable hook methods.
 */
package com.valdaza.apps.app.manager.cloudlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.DrawableIds;
import com.valdaza.apps.LayoutIds;
import com.valdaza.apps.MenuIds;
import com.valdaza.apps.StringIds;
import com.valdaza.apps.actiondialog.ActionDialogBuilder;
import com.valdaza.apps.actiondialog.ActionDialogItem;
import com.valdaza.apps.app.manager.actionmode.ActionModeHelper;
import com.valdaza.apps.app.manager.actionmode.CloudItemListener;
import com.valdaza.apps.app.manager.activities.CloudBackupPreferences;
import com.valdaza.apps.app.manager.adapters.AppCheckListener;
import com.valdaza.apps.app.manager.adapters.AppLongClickListener;
import com.valdaza.apps.app.manager.adapters.CloudAppAdapter;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.app.manager.cloud.CloudAppFilter;
import com.valdaza.apps.app.manager.cloud.CloudAppSorter;
import com.valdaza.apps.app.manager.cloud.CloudFilterType;
import com.valdaza.apps.app.manager.cloud.CloudService;
import com.valdaza.apps.app.manager.cloud.CloudSortOrder;
import com.valdaza.apps.dialogs.AlertDialogBuilder;
import com.valdaza.apps.dialogs.DialogListItem;
import com.valdaza.apps.util.prefs.PrefsHelper;
import com.valdaza.apps.views.BaseListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CloudAppListView extends BaseListView implements AdapterView.OnItemClickListener, AppLongClickListener,
		AppCheckListener
{
	
	/**
	 * Lazily filled tables from enum ordinal to the case numbers used by the switches below,
	 * shared by all instances.
	 */
	private static int[] filterOrdinalCache, sortOrdinalCache, serviceOrdinalCache;
	public static String KEY_SORT_TYPE = "cloud_list_sort_type";
	public static String KEY_FILTER_TYPE = "cloud_list_filter_type";
	/**
	 * Static, so every instance and CloudAppEventReceiver see the same service; it must be set
	 * before askDeleteApps, askRestoreApps or getServiceIconId run, as they dereference it.
	 */
	public static CloudService cloudService;
	
	protected CloudAppAdapter mAdapter;
	/**
	 * Master list of every app known to the view; filtering and searching only read it.
	 */
	protected List<CloudApp> mAllApps = new ArrayList<CloudApp>();
	protected ActionModeHelper actionMode;
	protected CloudFilterType filterType;
	protected CloudSortOrder sortOrder;
	protected PrefsHelper prefs;
	/**
	 * The list handed to the adapter; it is cleared and refilled rather than reassigned, so the
	 * adapter keeps seeing the same object.
	 */
	protected List<CloudApp> visibleApps = new ArrayList<CloudApp>();
	/**
	 * When true, item taps toggle selection instead of opening the action dialog.
	 */
	protected boolean selectionMode;
	public boolean enabled;
	protected View searchView;
	protected MenuItem searchMenuItem;
	/**
	 * Set only when the constructor registered the receiver, so unregisterReceiver does nothing
	 * otherwise and on repeat calls.
	 */
	protected boolean receiverRegistered;
	
	private BroadcastReceiver receiver = new CloudAppEventReceiver(this);
	private CloudItemListener itemListener = new SelectionActionListener(this);
	
	@Override
	public final void updateProgress()
	{
		// Called after selection changes to sync action mode with the number of selected visible
		// apps.
		List<CloudApp> selectedApps = getSelectedApps();
		int count = selectedApps.size();
		// With nothing selected and action mode already inactive, nothing changes, including
		// selectionMode.
		if(count == 0 && actionMode.isActive())
		{
			actionMode.finish();
			selectionMode = false;
		}
		else if(count > 0)
		{
			selectionMode = true;
			if(!actionMode.isActive())
			{
				actionMode.start();
			}
			actionMode.setSelectedCount(selectedApps.size());
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public final void onAppLongClick(View view, CloudApp app)
	{
		// isActionEnabled is false in this class, so long presses do nothing unless a subclass
		// enables actions.
		if(!isActionEnabled()) return;
		ActionDialogBuilder adb = new ActionDialogBuilder(mContext);
		// Each row pairs a label string id with an icon drawable id; the click listener maps the
		// clicked position back to this array, so row order equals item order.
		int[][] options = {
				{StringIds.restore, DrawableIds.ic_restore},
				{StringIds.delete, DrawableIds.ic_delete} };
		Resources res = mContext.getResources();
		for(int[] option : options)
		{
			String label = mContext.getString(option[0]);
			Drawable icon = res.getDrawable(option[1]);
			ActionDialogItem item = new ActionDialogItem();
			item.setIcon(icon);
			item.setTitle(label);
			adb.addItem(item);
		}
		adb.setOnItemClickListener(new QuickActionClickListener(this,options,app));
		adb.show(view);
	}

	public CloudAppListView(Context context,ViewGroup viewGroup)
	{
		super(context,viewGroup);
		prefs = new PrefsHelper(context);
		mAdapter = new CloudAppAdapter(context);
		// The adapter gets visibleApps itself, which is why later code edits that list in place
		// and then calls notifyDataSetChanged.
		mAdapter.setApps(visibleApps);
		mAdapter.setOnAppCheckListener(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		actionMode = new ActionModeHelper(this);
		actionMode.setListener(itemListener);
		// Preferences are read before any list is built, so the first reloadApps or applyFilter
		// already uses the saved choices.
		filterType = loadFilterType();
		sortOrder = loadSortOrder();
		mAdapter.setOnAppLongClickListener(this);
		// Without a hosting activity the receiver is not registered and receiverRegistered stays
		// false.
		if(getActivity() != null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.valdaza.apps.app.manager.cloud.DELETED_CLOUD_APP");
			filter.addAction("com.valdaza.apps.app.manager.cloud.UPLOADED_CLOUD_APP");
			mContext.registerReceiver(receiver,filter);
			receiverRegistered = true;
		}
	}
	
	/**
	 * Hook for subclasses; the base view does nothing here.
	 */
	protected void onAppSelected(CloudApp app) {}
	
	protected void onAppsRemoved(ArrayList<CloudApp> apps) {}

	public final void filterApps(String filterStr)
	{
		// Starting from the filter-type subset each time lets a shorter search widen the list
		// again. For example, typing "cal" keeps "Calculator", and erasing back to "" shows every
		// filtered app, since every name contains the empty string.
		applyFilter();
		// A copy is needed because visibleApps is cleared before the loop reads the candidates.
		List<CloudApp> filteredApps = new ArrayList<CloudApp>();
		for(CloudApp app : visibleApps)
		{
			filteredApps.add(app);
		}
		visibleApps.clear();
		// Matching is a case-insensitive substring test on the app name.
		filterStr = filterStr.toLowerCase();
		for(CloudApp app : filteredApps)
		{
			if(app.name.toLowerCase().contains(filterStr))
			{
				visibleApps.add(app);
			}
		}
		mAdapter.notifyDataSetChanged();
		updateEmptyView();
	}
	
	public final void setLoading(boolean loading)
	{
		SherlockActivity activity = getSherlockActivity();
		if(activity != null)
		{
			activity.setSupportProgressBarVisibility(loading);
		}
	}
	
	public final void askDeleteApps(final CloudApp... appsArray)
	{
		// The "don't ask again" key is per service: if cloudService's toString is "Dropbox", the
		// key is "ask_delete_apps_on_dropbox".
		final String key = "ask_delete_apps_on_" + cloudService.toString().toLowerCase();
		final ArrayList<CloudApp> apps = new ArrayList<CloudApp>();
		apps.addAll(Arrays.asList(appsArray));
		// No apps given means no dialog and no hook call.
		if(apps.size() == 0) return;
		// Defaults to true, so the confirmation shows until the stored flag is false.
		if(prefs.getBoolean(key,true))
		{
			// The message names the app when there is one, otherwise a generic selected-apps
			// string.
			String name = apps.size() == 1 ? apps.get(0).name : getString(StringIds.selected_apps);
			
			AlertDialogBuilder adb = new AlertDialogBuilder(getContext());
			adb.setTitle(StringIds.title_delete).setIcon(getServiceIconId())
				.setMessage(getString(StringIds.prompt_delete_app,new Object[]{name}))
				.setCheckBox(StringIds.dont_ask_again,false,null)
				.setNegativeButton(StringIds.cancel,new DeleteCancelListener(this))
				.setPositiveButton(StringIds.confirm,new DeleteConfirmListener(this,key,apps,appsArray))
				.show();
		}
		else
		{
			// Skipping the dialog clears every selection first, then hands one app to
			// onAppSelected or the whole list to onAppsRemoved.
			deselectAll();
			if(apps.size() == 1)
			{
				onAppSelected(appsArray[0]);
			}
			else
			{
				onAppsRemoved(apps);
			}
		}
	}
	
	public final boolean setupMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(LayoutIds.cloud_apps_menu,menu);
		// The table turns the filter's ordinal into a case number; Installed maps to 5, which has
		// no case, so no filter item is checked for it.
		switch(getFilterTypeOrdinals()[filterType.ordinal()])
		{
		case 1:
			menu.findItem(MenuIds.filter_all).setChecked(true);
			break;
		case 2:
			menu.findItem(MenuIds.filter_downloaded).setChecked(true);
			break;
		case 3:
			menu.findItem(MenuIds.filter_system).setChecked(true);
			break;
		case 4:
			menu.findItem(MenuIds.filter_not_installed).setChecked(true);
			break;
		case 6:
			menu.findItem(MenuIds.filter_same_as_installed).setChecked(true);
			break;
		case 7:
			menu.findItem(MenuIds.filter_older_than_installed).setChecked(true);
			break;
		case 8:
			menu.findItem(MenuIds.filter_newer_than_installed).setChecked(true);
			break;
		case 9:
			menu.findItem(MenuIds.filter_app_and_data).setChecked(true);
			break;
		case 10:
			menu.findItem(MenuIds.filter_app_only).setChecked(true);
			break;
		}
		// Same scheme for sort order; every constant in getSortOrderOrdinals has a case here.
		switch(getSortOrderOrdinals()[sortOrder.ordinal()])
		{
		case 1:
			menu.findItem(MenuIds.sort_name_asc).setChecked(true);
			break;
		case 2:
			menu.findItem(MenuIds.sort_name_desc).setChecked(true);
			break;
		case 3:
			menu.findItem(MenuIds.sort_size_asc).setChecked(true);
			break;
		case 4:
			menu.findItem(MenuIds.sort_size_desc).setChecked(true);
			break;
		case 5:
			menu.findItem(MenuIds.sort_date_asc).setChecked(true);
			break;
		case 6:
			menu.findItem(MenuIds.sort_date_desc).setChecked(true);
			break;
		}
		searchMenuItem = menu.findItem(MenuIds.menu_search);
		// The search field is a plain EditText set as the collapsible action view; text changes go
		// to SearchTextWatcher and expand or collapse events to SearchExpandListener.
		searchView = new EditText(getContext());
		searchView.setLayoutParams(
				new LinearLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		EditText editText = (EditText)searchView;
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editText.setHint(android.R.string.search_go);
		editText.addTextChangedListener(new SearchTextWatcher(this));
		searchMenuItem.setOnActionExpandListener(new SearchExpandListener(this));
		searchMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		searchMenuItem.setActionView(searchView);
		// Returning true tells the caller the menu should be shown.
		return true;
	}
	
	public final boolean handleMenuItem(MenuItem item)
	{
		int id = item.getItemId();
		CloudFilterType newFilterType = null;
		CloudSortOrder newSortType = null;
		if(id == MenuIds.filter_all) newFilterType = CloudFilterType.All;
		else if(id == MenuIds.filter_downloaded) newFilterType = CloudFilterType.Downloaded;
		else if(id == MenuIds.filter_system) newFilterType = CloudFilterType.System;
		else if(id == MenuIds.filter_not_installed) newFilterType = CloudFilterType.Not_Installed;
		else if(id == MenuIds.filter_same_as_installed) newFilterType = CloudFilterType.Same_As_Installed;
		else if(id == MenuIds.filter_older_than_installed) newFilterType = CloudFilterType.Older_Than_Installed;
		else if(id == MenuIds.filter_newer_than_installed) newFilterType = CloudFilterType.Newer_Than_Installed;
		else if(id == MenuIds.filter_app_and_data) newFilterType = CloudFilterType.App_And_Data;
		else if(id == MenuIds.filter_app_only) newFilterType = CloudFilterType.App_Only;
		// A filter choice is saved, applied to visibleApps from mAllApps and reported as handled;
		// the sort checks below are skipped.
		if(newFilterType != null)
		{
			prefs.putString(KEY_FILTER_TYPE,newFilterType.toString());
			filterType = newFilterType;
			applyFilter();
			updateEmptyView();
			item.setChecked(true);
			return true;
		}
		if(id == MenuIds.sort_name_asc) newSortType = CloudSortOrder.Name_Asc;
		else if(id == MenuIds.sort_name_desc) newSortType = CloudSortOrder.Name_Desc;
		else if(id == MenuIds.sort_date_asc) newSortType = CloudSortOrder.Date_Asc;
		else if(id == MenuIds.sort_date_desc) newSortType = CloudSortOrder.Date_Desc;
		else if(id == MenuIds.sort_size_asc) newSortType = CloudSortOrder.Size_Asc;
		else if(id == MenuIds.sort_size_desc) newSortType = CloudSortOrder.Size_Desc;
		if(newSortType != null)
		{
			prefs.putString(KEY_SORT_TYPE,newSortType.toString());
			sortOrder = newSortType;
			// Both lists are sorted so visibleApps shows the new order at once without being
			// rebuilt.
			CloudAppSorter.sort(sortOrder,mAllApps);
			CloudAppSorter.sort(sortOrder,visibleApps);
			mAdapter.notifyDataSetChanged();
			item.setChecked(true);
			return true;
		}
		// Entering selection mode from the menu starts action mode even with zero apps selected,
		// unlike updateProgress.
		if(id == MenuIds.menu_select)
		{
			selectionMode = true;
			if(!actionMode.isActive())
			{
				actionMode.start();
			}
			actionMode.setSelectedCount(getSelectedApps().size());
			mAdapter.notifyDataSetChanged();
		}
		if(id == MenuIds.menu_settings)
		{
			startActivity(new Intent(mContext,CloudBackupPreferences.class));
		}
		// Select, settings and any unknown id all end here and report the item as not handled.
		return false;
	}
	
	protected void onAppRestored(CloudApp app) {}
	
	protected void onAppsRestored(ArrayList<CloudApp> apps) {}

	public final void askRestoreApps(final CloudApp... appsArray)
	{
		// Same per-service key scheme as askDeleteApps, with the "ask_restore_apps_on_" prefix.
		final String key = "ask_restore_apps_on_" + cloudService.toString().toLowerCase();
		final ArrayList<CloudApp> apps = new ArrayList<CloudApp>();
		apps.addAll(Arrays.asList(appsArray));
		if(apps.size() == 0) return;
		if(prefs.getBoolean(key,true))
		{
			String name = apps.size() == 1 ? apps.get(0).name : getString(StringIds.selected_apps);
			AlertDialogBuilder adb = new AlertDialogBuilder(getContext());
			adb.setTitle(StringIds.restore).setIcon(getServiceIconId())
				.setMessage(getString(StringIds.prompt_restore_app,new Object[]{name}))
				.setCheckBox(StringIds.dont_ask_again,false,null)
				.setNegativeButton(StringIds.cancel,new RestoreCancelListener(this))
				.setPositiveButton(StringIds.confirm,new RestoreConfirmListener(this,key,apps,appsArray))
				.show();
		}
		else
		{
			// Without the dialog, one app goes to onAppRestored and several go to onAppsRestored.
			deselectAll();
			if(apps.size() == 1)
			{
				onAppRestored(appsArray[0]);
			}
			else
			{
				onAppsRestored(apps);
			}
		}
	}

	/**
	 * Gate for the action dialogs; the base class never enables them, so subclasses override this.
	 */
	public boolean isActionEnabled()
	{
		return false;
	}
	
	public void onItemTapped() {}
	
	private CloudSortOrder loadSortOrder()
	{
		// The saved value is matched against each constant's toString; a missing or unknown value
		// falls back to Name_Asc.
		String sort = prefs.getString(KEY_SORT_TYPE,CloudSortOrder.Name_Asc.toString());
		for(CloudSortOrder type : CloudSortOrder.values())
		{
			if(type.toString().equals(sort)) return type;
		}
		return CloudSortOrder.Name_Asc;
	}
	
	private CloudFilterType loadFilterType()
	{
		// Same lookup for the filter type, falling back to All.
		String filter = prefs.getString(KEY_FILTER_TYPE,CloudFilterType.All.toString());
		for(CloudFilterType type : CloudFilterType.values())
		{
			if(type.toString().equals(filter)) return type;
		}
		return CloudFilterType.All;
	}
	
	private static int getServiceIconId()
	{
		// Services absent from the table get 0 and so the generic cloud icon.
		switch(getServiceOrdinals()[cloudService.ordinal()])
		{
		case 1:
			return DrawableIds.ic_dropbox;
		case 2:
			return DrawableIds.ic_box;
		case 3:
			return DrawableIds.ic_google_drive;
		default:
			return DrawableIds.ic_cloud;
		}
	}
	
	public void unregisterReceiver()
	{
		// Avoids unregistering a receiver that was never registered or was already released.
		if(receiverRegistered)
		{
			mContext.unregisterReceiver(receiver);
			receiverRegistered = false;
		}
	}
	
	public final void reloadApps()
	{
		CloudAppSorter.sort(sortOrder,mAllApps);
		CloudAppSorter.sort(sortOrder,visibleApps);
		visibleApps.clear();
		// visibleApps is rebuilt from the freshly sorted mAllApps with the current filter; the
		// search text is not reapplied here.
		visibleApps.addAll(CloudAppFilter.filter(filterType,mAllApps));
		mAdapter.notifyDataSetChanged();
	}
	
	public final void applyFilter()
	{
		visibleApps.clear();
		// Rebuilds the visible subset from the full list, which also drops any search narrowing.
		visibleApps.addAll(CloudAppFilter.filter(filterType,mAllApps));
		mAdapter.notifyDataSetChanged();
	}
	
	public final List<CloudApp> getSelectedApps()
	{
		List<CloudApp> selectedApps = new ArrayList<CloudApp>();
		// Only visible apps count, so selected apps hidden by a filter are left out.
		for(CloudApp app : visibleApps)
		{
			if(app.selected) selectedApps.add(app);
		}
		return selectedApps;
	}
	
	public final void selectAll()
	{
		for(CloudApp app : visibleApps)
		{
			app.selected = true;
		}
		mAdapter.notifyDataSetChanged();
	}
	
	public final void deselectAll()
	{
		// Clears flags on mAllApps, not just visibleApps, so apps hidden by filter or search lose
		// their selection too.
		for(CloudApp app : mAllApps)
		{
			app.selected = false;
		}
		mAdapter.notifyDataSetChanged();
	}
	
	public final void toggleSelection()
	{
		// Inverts each visible app's flag; hidden apps keep theirs.
		for(CloudApp app : visibleApps)
		{
			app.selected = !app.selected;
		}
		mAdapter.notifyDataSetChanged();
	}
	
	protected final void updateEmptyView()
	{
		// Depends on the visible subset, so the empty message also shows when a filter or search
		// hides every app.
		boolean show = visibleApps.isEmpty();
		setEmptyViewShown(show,StringIds.no_cloud_apps);
		if(show) setEmptyViewSummary(StringIds.no_cloud_apps_summary);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent,View view,int position,
			long id)
	{
		CloudApp app = mAdapter.getApp(position);
		// In selection mode a tap toggles that app, and updateProgress ends action mode once the
		// count drops to zero.
		if(selectionMode)
		{
			app.selected = !app.selected;
			mAdapter.notifyDataSetChanged();
			updateProgress();
		}
		else
		{
			if(isActionEnabled())
			{
				// Same option rows as onAppLongClick; AppActionClickListener indexes this array by
				// the clicked position.
				int[][] options = {
						{StringIds.restore, DrawableIds.ic_restore},
						{StringIds.delete, DrawableIds.ic_delete} };
				List<DialogListItem> actionOptions = new ArrayList<DialogListItem>();
				Resources res = mContext.getResources();
				for(int[] option : options)
				{
					String label = mContext.getString(option[0]);
					Drawable icon = res.getDrawable(option[1]);
					actionOptions.add(new DialogListItem(icon,label));
				}
				new AlertDialogBuilder(mContext)
					.setTitle(app.name)
					.setIcon(app.icon)
					.setItems(actionOptions,new AppActionClickListener(this,options,app))
					.setPositiveButton(StringIds.close, new DismissClickListener(this))
					.show();
			}
			else
			{
				onItemTapped();
			}
		}
	}
	
	// Lazily built map from CloudFilterType ordinals to switch cases
	private static int[] getFilterTypeOrdinals()
	{
		int[] ordinals = filterOrdinalCache;
		if(ordinals == null)
		{
			ordinals = new int[CloudFilterType.values().length];
			// Each assignment has its own try, so a constant absent at runtime only leaves its
			// slot at 0, which matches no case in setupMenu, instead of failing the whole table.
			try {ordinals[CloudFilterType.All.ordinal()] = 1;} catch(NoSuchFieldError e) {}
			try {ordinals[CloudFilterType.App_And_Data.ordinal()] = 9;} catch(NoSuchFieldError e) {}
			try {ordinals[CloudFilterType.App_Only.ordinal()] = 10;} catch(NoSuchFieldError e) {}
			try {ordinals[CloudFilterType.Downloaded.ordinal()] = 2;} catch(NoSuchFieldError e) {}
			try {ordinals[CloudFilterType.Installed.ordinal()] = 5;} catch(NoSuchFieldError e) {}
			try {ordinals[CloudFilterType.Newer_Than_Installed.ordinal()] = 8;} catch(NoSuchFieldError e) {}
			try {ordinals[CloudFilterType.Not_Installed.ordinal()] = 4;} catch(NoSuchFieldError e) {}
			try {ordinals[CloudFilterType.Older_Than_Installed.ordinal()] = 7;} catch(NoSuchFieldError e) {}
			try {ordinals[CloudFilterType.Same_As_Installed.ordinal()] = 6;} catch(NoSuchFieldError e) {}
			try {ordinals[CloudFilterType.System.ordinal()] = 3;} catch(NoSuchFieldError e) {}
			// Cached only after it is fully filled, so later calls skip the rebuild.
			filterOrdinalCache = ordinals;
		}
		return ordinals;
	}
	
	// Lazily built map from CloudSortOrder ordinals to switch cases
	private static int[] getSortOrderOrdinals()
	{
		int[] ordinals = sortOrdinalCache;
		if(ordinals == null)
		{
			ordinals = new int[CloudSortOrder.values().length];
			// These numbers must stay in step with the sort switch in setupMenu; for example,
			// Size_Asc gives 3, which checks sort_size_asc.
			try {ordinals[CloudSortOrder.Date_Asc.ordinal()] = 5;} catch(NoSuchFieldError e) {}
			try {ordinals[CloudSortOrder.Date_Desc.ordinal()] = 6;} catch(NoSuchFieldError e) {}
			try {ordinals[CloudSortOrder.Name_Asc.ordinal()] = 1;} catch(NoSuchFieldError e) {}
			try {ordinals[CloudSortOrder.Name_Desc.ordinal()] = 2;} catch(NoSuchFieldError e) {}
			try {ordinals[CloudSortOrder.Size_Asc.ordinal()] = 3;} catch(NoSuchFieldError e) {}
			try {ordinals[CloudSortOrder.Size_Desc.ordinal()] = 4;} catch(NoSuchFieldError e) {}
			sortOrdinalCache = ordinals;
		}
		return ordinals;
	}

	// Lazily built map from CloudService ordinals to switch cases
	private static int[] getServiceOrdinals()
	{
		int[] ordinals = serviceOrdinalCache;
		if(ordinals == null)
		{
			ordinals = new int[CloudService.values().length];
			// Dropbox gives 1, Box 2 and GoogleDrive 3, matching the icon cases in
			// getServiceIconId.
			try {ordinals[CloudService.Box.ordinal()] = 2;} catch(NoSuchFieldError e) {}
			try {ordinals[CloudService.Dropbox.ordinal()] = 1;} catch(NoSuchFieldError e) {}
			try {ordinals[CloudService.GoogleDrive.ordinal()] = 3;} catch(NoSuchFieldError e) {}
			serviceOrdinalCache = ordinals;
		}
		return ordinals;
	}
}
