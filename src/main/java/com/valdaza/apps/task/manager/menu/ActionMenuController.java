/*
 * Builds the task manager's options menu from a resource, keeps its check marks in step with the
 * fragment's current settings, and turns each item selection into a call on that fragment.
 * createMenu inflates the menu, stores the items it needs later and runs syncMenuState;
 * refreshMenu repeats that sync afterwards, but only once createMenu has stored a menu. Two lazily
 * built static tables turn ViewMode and TaskSortType ordinals into small case numbers, and both
 * syncMenuState and handleMenuItem switch on them. The sync also installs a search action view,
 * either a native compat SearchView or an EditText, whose listeners pass the typed text to the
 * fragment as its search query.
 */
package com.valdaza.apps.task.manager.menu;

import android.content.Intent;
import android.support.v4.widget.SearchViewCompat;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.LayoutIds;
import com.valdaza.apps.MenuIds;
import com.valdaza.apps.task.manager.display.DisplaySettings;
import com.valdaza.apps.task.manager.display.ProgressBarStyle;
import com.valdaza.apps.task.manager.display.ViewMode;
import com.valdaza.apps.task.manager.activities.TaskManagerPrefs;
import com.valdaza.apps.task.manager.fragment.TaskManagerFragment;
import com.valdaza.apps.task.manager.util.SortOrderUtils;
import com.valdaza.apps.task.manager.util.TaskSortType;

public final class ActionMenuController
{
	/**
	 * Cache shared by all instances, filled on first use by getViewModeMap; sortOrderMap is the
	 * same for getSortOrderMap.
	 */
	private static int[] viewModeMap;
	private static int[] sortOrderMap;
	/**
	 * Null until createMenu runs, so updateFreezeItem does nothing before then.
	 */
	private MenuItem freezeItem;
	private MenuInflater inflater;
	
	/**
	 * Package-private so the search listener classes can collapse the item and reach the view.
	 */
	MenuItem searchItem;
	View searchView;
	/**
	 * Holds every setting this class reads and receives every change it makes; the menu keeps no
	 * settings of its own.
	 */
	TaskManagerFragment taskManager;
	
	/**
	 * Set by createMenu; refreshMenu does nothing while it is null.
	 */
	private Menu menu;
	private MenuItem orderItem;
	/**
	 * Its checked state decides whether a sort item picks the DESCENDING or the ASCENDING variant
	 * in handleMenuItem.
	 */
	private MenuItem sortDescendingItem;

	public ActionMenuController(final TaskManagerFragment taskManagerFragment)
	{
		this.taskManager = taskManagerFragment;
		// Taken once here; if it is null, createMenu never inflates and returns false.
		this.inflater = taskManagerFragment.getSherlockMenuInflater();
	}
	
	/**
	 * Requires createMenu to have set sortDescendingItem and searchItem first, because both are
	 * used without a null check. Each call builds a new search view and replaces the item's action
	 * view, so the listeners are always bound to the view now shown.
	 */
	private void syncMenuState(final Menu menu)
	{
		menu.findItem(MenuIds.menu_option_one).setChecked(taskManager.getDisplaySettings().optionOne);
		menu.findItem(MenuIds.menu_show_memory_bar).setChecked(taskManager.isMemoryBarVisible());
		menu.findItem(MenuIds.menu_gradient_bars).setChecked(taskManager.getDisplaySettings().progressBarStyle == ProgressBarStyle.Gradient);
		// Each interval that the refresh menu offers is marked here.
		switch (taskManager.getRefreshInterval())
		{
			case 60000:
				menu.findItem(MenuIds.menu_refresh_60s).setChecked(true);
				break;
			case 30000:
				menu.findItem(MenuIds.menu_refresh_30s).setChecked(true);
				break;
			case 15000:
				menu.findItem(MenuIds.menu_refresh_15s).setChecked(true);
				break;
			case 10000:
				menu.findItem(MenuIds.menu_refresh_10s).setChecked(true);
				break;
			case 5000:
				menu.findItem(MenuIds.menu_refresh_5s).setChecked(true);
				break;
			case 4000:
				menu.findItem(MenuIds.menu_refresh_4s).setChecked(true);
				break;
			case 3000:
				menu.findItem(MenuIds.menu_refresh_3s).setChecked(true);
				break;
			case 2000:
				menu.findItem(MenuIds.menu_refresh_2s).setChecked(true);
				break;
			case 1000:
				menu.findItem(MenuIds.menu_refresh_1s).setChecked(true);
				break;
		}
		// The view mode goes through the table, e.g. Simple_Grid maps to 3 and checks the simple
		// grid item; an ordinal with no entry reads 0 and checks no item.
		switch (getViewModeMap()[taskManager.getDisplaySettings().viewMode.ordinal()])
		{
			case 4:
				menu.findItem(MenuIds.menu_view_detailed_grid).setChecked(true);
				break;
			case 3:
				menu.findItem(MenuIds.menu_view_simple_grid).setChecked(true);
				break;
			case 2:
				menu.findItem(MenuIds.menu_view_detailed_list).setChecked(true);
				break;
			case 1:
				menu.findItem(MenuIds.menu_view_simple_list).setChecked(true);
				break;
		}
		final boolean isDescending = SortOrderUtils.isDescending(taskManager.getSortType());
		sortDescendingItem.setChecked(isDescending);
		// Each sort family shares one item for both directions; e.g. PSS_SIZE_DESCENDING maps to 4
		// and checks the size item. Both PSS (3, 4) and RSS (5, 6) select the size item.
		switch (getSortOrderMap()[taskManager.getSortType().ordinal()])
		{
			case 12:
			case 11:
				menu.findItem(MenuIds.menu_sort_oom_group).setChecked(true);
				break;
			case 10:
			case 9:
				menu.findItem(MenuIds.menu_sort_importance).setChecked(true);
				break;
			case 8:
			case 7:
				menu.findItem(MenuIds.menu_sort_process_type).setChecked(true);
				break;
			case 4: 
			case 3:
			case 6:
			case 5:
				menu.findItem(MenuIds.menu_sort_size).setChecked(true);
				break;
			case 1:
			case 2:
				menu.findItem(MenuIds.menu_sort_name).setChecked(true);
		}
		DisplaySettings displaySettings = taskManager.getDisplaySettings();
		menu.findItem(MenuIds.menu_color_process_type).setChecked(displaySettings.optionThree);
		// These two helpers depend on orderItem and freezeItem, which createMenu stores, so they
		// run here for every sync.
		updateSortItem();
		updateFreezeItem();
		// The compat call returns null on platforms without a native SearchView, which sends
		// control to the EditText branch.
		this.searchView = SearchViewCompat.newSearchView(taskManager.getHostActivity());
		if (this.searchView != null) SearchViewCompat.setOnQueryTextListener(this.searchView, new SearchQueryListener(this));
		else
		{
			// No native SearchView available, fall back to a plain EditText
			this.searchView = new EditText(this.taskManager.getHostActivity());
			this.searchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			final EditText editText = (EditText) this.searchView;
			editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			editText.setHint(android.R.string.search_go);
			editText.addTextChangedListener(new SearchTextWatcher(this));
		}
		// Collapsing the action view is what clears the query, through SearchExpandListener.
		this.searchItem.setOnActionExpandListener(new SearchExpandListener(this));
		this.searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		this.searchItem.setActionView(this.searchView);
	}

	/**
	 * The option-two item is enabled only for name and size sorts (PSS or RSS); it is disabled for
	 * process type, importance and OOM group. Its check mark always mirrors optionTwo. The null
	 * guard covers calls made before createMenu.
	 */
	private void updateSortItem()
	{
		if (this.orderItem != null)
		{
			orderItem.setChecked(taskManager.getDisplaySettings().optionTwo);
			if (taskManager.getSortType() == TaskSortType.NAME_ASCENDING || taskManager.getSortType() == TaskSortType.NAME_DESCENDING || taskManager.getSortType() == TaskSortType.PSS_SIZE_ASCENDING || taskManager.getSortType() == TaskSortType.PSS_SIZE_DESCENDING || taskManager.getSortType() == TaskSortType.RSS_SIZE_ASCENDING || taskManager.getSortType() == TaskSortType.RSS_SIZE_DESCENDING) orderItem.setEnabled(true);
			else orderItem.setEnabled(false);
		}
	}
	
	// Maps view mode ordinals to the switch indices used above
	private static int[] getViewModeMap()
	{
        int[] viewModeMap = ActionMenuController.viewModeMap;
        // The array is sized by values().length, so every ordinal indexes in range; any slot not
        // assigned below stays 0. Each assignment sits in its own try, so a constant missing from
        // ViewMode at run time (NoSuchFieldError) leaves only its own slot at 0.
        if (viewModeMap == null)
        {
            viewModeMap = new int[ViewMode.values().length];
            try
            {
                viewModeMap[ViewMode.Detailed_Grid.ordinal()] = 4;
            }
            catch (NoSuchFieldError noSuchFieldError)
            {}
            
            try
            {
                viewModeMap[ViewMode.Detailed_List.ordinal()] = 2;
            }
            catch (NoSuchFieldError noSuchFieldError)
            {}
            
            try
            {
                viewModeMap[ViewMode.Simple_Grid.ordinal()] = 3;
            }
            catch (NoSuchFieldError noSuchFieldError)
            {}
            
            try
            {
                viewModeMap[ViewMode.Simple_List.ordinal()] = 1;
            }
            catch (NoSuchFieldError noSuchFieldError)
            {}

            ActionMenuController.viewModeMap = viewModeMap;
        }
        return viewModeMap;
    }

	// Maps sort type ordinals to the switch indices used above
    private static int[] getSortOrderMap()
    {
        // Pairs run ascending-odd, descending-even: 1/2 name, 3/4 PSS, 5/6 RSS, 7/8 process type,
        // 9/10 importance, 11/12 OOM group. handleMenuItem relies on this pairing to flip
        // direction, and syncMenuState relies on it to pick the family item. Unmapped ordinals
        // stay 0, and each entry is guarded separately as in getViewModeMap.
        int[] sortOrderMap = ActionMenuController.sortOrderMap;
        if (sortOrderMap == null)
        {
            sortOrderMap = new int[TaskSortType.values().length];
            try
            {
                sortOrderMap[TaskSortType.IMPORTANCE_LEVEL_ASCENDING.ordinal()] = 9;
            }
            catch (NoSuchFieldError noSuchFieldError)
            {}
            
            try
            {
                sortOrderMap[TaskSortType.IMPORTANCE_LEVEL_DESCENDING.ordinal()] = 10;
            }
            catch (NoSuchFieldError noSuchFieldError)
            {}
            
            try
            {
                sortOrderMap[TaskSortType.NAME_ASCENDING.ordinal()] = 1;
            }
            catch (NoSuchFieldError noSuchFieldError)
            {}

            try
            {
                sortOrderMap[TaskSortType.NAME_DESCENDING.ordinal()] = 2;
            }
            catch (NoSuchFieldError noSuchFieldError)
            {}

            try
            {
                sortOrderMap[TaskSortType.OOM_GROUP_ASCENDING.ordinal()] = 11;
            }
            catch (NoSuchFieldError noSuchFieldError)
            {}

            try
            {
                sortOrderMap[TaskSortType.OOM_GROUP_DESCENDING.ordinal()] = 12;
            }
            catch (NoSuchFieldError noSuchFieldError)
            {}

            try
            {
                sortOrderMap[TaskSortType.PROCESS_TYPE_ASCENDING.ordinal()] = 7;
            }
            catch (NoSuchFieldError noSuchFieldError)
            {}

            try
            {
                sortOrderMap[TaskSortType.PROCESS_TYPE_DESCENDING.ordinal()] = 8;
            }
            catch (NoSuchFieldError noSuchFieldError)
            {}

            try
            {
                sortOrderMap[TaskSortType.PSS_SIZE_ASCENDING.ordinal()] = 3;
            }
            catch (NoSuchFieldError noSuchFieldError)
            {}

            try
            {
                sortOrderMap[TaskSortType.PSS_SIZE_DESCENDING.ordinal()] = 4;
            }
            catch (NoSuchFieldError noSuchFieldError)
            {}

            try
            {
                sortOrderMap[TaskSortType.RSS_SIZE_ASCENDING.ordinal()] = 5;
            }
            catch (NoSuchFieldError noSuchFieldError)
            {}

            try
            {
                sortOrderMap[TaskSortType.RSS_SIZE_DESCENDING.ordinal()] = 6;
            }
            catch (NoSuchFieldError noSuchFieldError)
            {}

            ActionMenuController.sortOrderMap = sortOrderMap;
        }
        return sortOrderMap;
    }
	
	/**
	 * Re-applies the current settings to the stored menu after they change elsewhere. Any
	 * exception thrown during the sync ends the refresh quietly, and items already set before the
	 * throw keep their new state.
	 */
	public final void refreshMenu()
	{
		if (this.menu != null)
		{
			try
			{
				this.syncMenuState(this.menu);
				return;
			}
			catch (NullPointerException ignored)
			{
				return;
			}
			catch (Exception exception)
			{
				return;
			}
		}
	}
	
	/**
	 * Returns true only when the fragment allows the menu and an inflater exists. Otherwise the
	 * menu is left empty and the stored fields keep their previous values.
	 */
	public final boolean createMenu(final Menu menu)
	{
		boolean status = false;
        if (taskManager.isMenuEnabled() && this.inflater != null)
        {
            this.inflater.inflate(LayoutIds.task_manager_menu, menu);
            this.freezeItem = menu.findItem(MenuIds.menu_freeze);
            this.orderItem = menu.findItem(MenuIds.menu_option_two);
            this.searchItem = menu.findItem(MenuIds.menu_search);
            this.sortDescendingItem = menu.findItem(MenuIds.menu_sort_descending);
            // The items and the menu must be stored before syncMenuState runs, because it reads
            // sortDescendingItem and searchItem directly.
            this.menu = menu;
            this.syncMenuState(menu);
            status = true;
        }
        return status;
    }
	
	/**
	 * Tests the item id against each known id in turn, and the first match wins. Returns true when
	 * the item belongs to this menu and false for any other id.
	 */
	public final boolean handleMenuItem(MenuItem item)
	{
        boolean handled = true;
        TaskSortType orderToApply = null;
        // Toggles the direction checkbox, then maps the current sort to its counterpart in the
        // same pair; e.g. NAME_ASCENDING maps to 1 and becomes NAME_DESCENDING.
        if (item.getItemId() == MenuIds.menu_sort_descending)
        {
            item.setChecked(!item.isChecked());
            // Flip the current sort type to its opposite direction
            switch (getSortOrderMap()[taskManager.getSortType().ordinal()])
            {
                case 1:
                    orderToApply = TaskSortType.NAME_DESCENDING;
                    break;
                case 2:
                    orderToApply = TaskSortType.NAME_ASCENDING;
                    break;
                case 3:
                	orderToApply = TaskSortType.PSS_SIZE_DESCENDING;
                	break;
                case 4:
                	orderToApply = TaskSortType.PSS_SIZE_ASCENDING;
                	break;
                case 5:
                	orderToApply = TaskSortType.RSS_SIZE_DESCENDING;
                	break;
                case 6:
                	orderToApply = TaskSortType.RSS_SIZE_ASCENDING;
                	break;
                case 7:
                	orderToApply = TaskSortType.PROCESS_TYPE_DESCENDING;
                	break;
                case 8:
                	orderToApply = TaskSortType.PROCESS_TYPE_ASCENDING;
                	break;
                case 9:
                	orderToApply = TaskSortType.IMPORTANCE_LEVEL_DESCENDING;
                	break;
                case 10:
                	orderToApply = TaskSortType.IMPORTANCE_LEVEL_ASCENDING;
                	break;
                case 11:
                	orderToApply = TaskSortType.OOM_GROUP_DESCENDING;
                	break;
                case 12:
                	orderToApply = TaskSortType.OOM_GROUP_ASCENDING;
            }
            // Returns early without updateSortItem, because a flip keeps the same family and the
            // option-two item's enabled state depends only on the family. If the current sort maps
            // to 0, orderToApply stays null and no later branch matches this id, so the method
            // returns false.
            if (orderToApply != null)
            {
                this.taskManager.setSortType(orderToApply);
                return true;
            }
        }
        // When the descending item is checked, these branches pick the DESCENDING variant; when
        // it is unchecked, they pick the ASCENDING one. The size item always sorts by RSS, never by
        // PSS.
        if (item.getItemId() == MenuIds.menu_sort_name)
        {
            orderToApply = this.sortDescendingItem.isChecked() ? TaskSortType.NAME_DESCENDING : TaskSortType.NAME_ASCENDING;
        }
        else if (item.getItemId() == MenuIds.menu_sort_size)
        {
            orderToApply = this.sortDescendingItem.isChecked() ? TaskSortType.RSS_SIZE_DESCENDING : TaskSortType.RSS_SIZE_ASCENDING;
        }
        else if (item.getItemId() == MenuIds.menu_sort_process_type)
        {
            orderToApply = this.sortDescendingItem.isChecked() ? TaskSortType.PROCESS_TYPE_DESCENDING : TaskSortType.PROCESS_TYPE_ASCENDING;
        }
        else if (item.getItemId() == MenuIds.menu_sort_importance)
        {
        	orderToApply = this.sortDescendingItem.isChecked() ? TaskSortType.IMPORTANCE_LEVEL_DESCENDING : TaskSortType.IMPORTANCE_LEVEL_ASCENDING;
        }
        else if (item.getItemId() == MenuIds.menu_sort_oom_group)
        {
        	orderToApply = this.sortDescendingItem.isChecked() ? TaskSortType.OOM_GROUP_DESCENDING : TaskSortType.OOM_GROUP_ASCENDING;
        }
        // A sort family item was chosen. updateSortItem runs because the family may have changed;
        // e.g. moving from name to process type disables the option-two item.
        if (orderToApply != null)
        {
            this.taskManager.setSortType(orderToApply);
            item.setChecked(true);
            this.updateSortItem();
            handled = true;
        }
        else
        {
            // Every later group runs only while handled is still false, so each id is acted on at
            // most once.
            ViewMode viewToApply;
            handled = false;
            if (item.getItemId() == MenuIds.menu_freeze)
            {
                item.setChecked(!item.isChecked());
                // Freezing sets the fragment's freeze mode from the static getFreezeMode, stops
                // updates and disables the item. The freeze state is saved last, so the saved
                // value reflects the freeze just applied.
                if (item.isChecked())
                {
                    this.taskManager.setFreezeMode(TaskManagerFragment.getFreezeMode());
                    taskManager.freezeUpdates();
                    item.setEnabled(false);
                    this.taskManager.getPreferences().saveFreezeState(taskManager.getFreezeState());
                }
                handled = true;
            }
            else if (item.getItemId() == MenuIds.menu_kill_all)
            {
                this.taskManager.killAll();
                handled = true;
            }
            else if (item.getItemId() == MenuIds.menu_kill_selected)
            {
                this.taskManager.killSelected();
                handled = true;
            }
            else if (item.getItemId() == MenuIds.menu_ignore_list)
            {
                this.taskManager.showIgnoreList();
                handled = true;
            }
            if (!handled)
            {
                if (item.getItemId() == MenuIds.menu_view_simple_list)
                {
                    viewToApply = ViewMode.Simple_List;
                }
                else if (item.getItemId() == MenuIds.menu_view_detailed_list)
                {
                    viewToApply = ViewMode.Detailed_List;
                }
                else if (item.getItemId() == MenuIds.menu_view_simple_grid)
                {
                    viewToApply = ViewMode.Simple_Grid;
                }
                else if (item.getItemId() == MenuIds.menu_view_detailed_grid)
                {
                    viewToApply = ViewMode.Detailed_Grid;
                }
                else
                {
                    viewToApply = null;
                }
                // Checks the chosen view item; the view items appear to form a group, since no
                // other item is unchecked here.
                if (viewToApply != null)
                {
                    this.taskManager.setViewMode(viewToApply);
                    item.setChecked(true);
                    handled = true;
                }
                if (!handled)
                {
                    if (item.getItemId() == MenuIds.menu_gradient_bars)
                    {
                        item.setChecked(!item.isChecked());
                        // Unchecking chooses Transparent, and checking chooses Gradient, matching
                        // the test in syncMenuState.
                        if (item.isChecked())
                            this.taskManager.setProgressBarStyle(ProgressBarStyle.Gradient);
                        else
                            this.taskManager.setProgressBarStyle(ProgressBarStyle.Transparent);
                        handled = true;
                    }
                    if (!handled)
                    {
                        // Each option toggle runs three steps in order: it updates the in-memory
                        // display settings, persists the value, and then redraws the list so the
                        // new value is used.
                        if (item.getItemId() == MenuIds.menu_option_one)
                        {
                            item.setChecked(!item.isChecked());
                            this.taskManager.getDisplaySettings().optionOne = item.isChecked();
                            this.taskManager.getPreferences().setOptionOne(item.isChecked());
                            this.taskManager.refreshList();
                            handled = true;
                        }
                        else if (item.getItemId() == MenuIds.menu_option_two)
                        {
                            item.setChecked(!item.isChecked());
                            this.taskManager.getDisplaySettings().optionTwo = item.isChecked();
                            this.taskManager.getPreferences().setOptionTwo(item.isChecked());
                            this.taskManager.refreshList();
                            handled = true;
                        }
                        if (!handled)
                        {
                            if (item.getItemId() == MenuIds.menu_show_memory_bar)
                            {
                                item.setChecked(!item.isChecked());
                                // The memory bar is created on its first show; after that it is
                                // only made visible and updated. Hiding uses GONE, so the bar
                                // takes no layout space.
                                if (item.isChecked())
                                {
                                    if (this.taskManager.getMemoryBar() == null)
                                    {
                                        this.taskManager.createMemoryBar();
                                    }
                                    else
                                    {
                                        this.taskManager.setMemoryBarVisibility(View.VISIBLE);
                                        this.taskManager.updateMemoryBar();
                                    }
                                }
                                else
                                {
                                    this.taskManager.setMemoryBarVisibility(View.GONE);
                                }
                                // The key is the fragment's prefix plus a fixed suffix; e.g. a
                                // prefix "tm" gives "tm__show_memory_storage_bar". The new checked
                                // state is saved whether the bar was shown or hidden.
                                this.taskManager.getPreferences().putBoolean(new StringBuilder(String.valueOf(this.taskManager.getPrefsKeyPrefix())).append("__show_memory_storage_bar").toString(), item.isChecked());
                                handled = true;
                            }
                            if (!handled)
                            {
                                if (item.getItemId() == MenuIds.menu_help)
                                {
                                    this.taskManager.getHelpDialog().show();
                                    handled = true;
                                }
                                else
                                {
                                    // Values are in milliseconds and match the cases in
                                    // syncMenuState; e.g. the 15s item gives 15000. The value -1
                                    // means the item is not a refresh item.
                                    int interval;
                                    if (item.getItemId() == MenuIds.menu_refresh_1s)
                                    {
                                        interval = 1000;
                                    }
                                    else if (item.getItemId() == MenuIds.menu_refresh_2s)
                                    {
                                        interval = 2000;
                                    }
                                    else if (item.getItemId() == MenuIds.menu_refresh_3s)
                                    {
                                        interval = 3000;
                                    }
                                    else if (item.getItemId() == MenuIds.menu_refresh_4s)
                                    {
                                        interval = 4000;
                                    }
                                    else if (item.getItemId() == MenuIds.menu_refresh_5s)
                                    {
                                        interval = 5000;
                                    }
                                    else if (item.getItemId() == MenuIds.menu_refresh_10s)
                                    {
                                        interval = 10000;
                                    }
                                    else if (item.getItemId() == MenuIds.menu_refresh_15s)
                                    {
                                        interval = 15000;
                                    }
                                    else if (item.getItemId() == MenuIds.menu_refresh_30s)
                                    {
                                        interval = 30000;
                                    }
                                    else if (item.getItemId() == MenuIds.menu_refresh_60s)
                                    {
                                        interval = 60000;
                                    }
                                    else
                                    {
                                        interval = -1;
                                    }
                                    if (interval != -1)
                                    {
                                        this.taskManager.setRefreshInterval(interval);
                                        item.setChecked(true);
                                        // Runs after setRefreshInterval, so the fragment passed in
                                        // already holds the new interval when it is saved.
                                        this.taskManager.getPreferences().saveRefreshInterval(this.taskManager);
                                        handled = true;
                                    }
                                    if (!handled)
                                    {
                                        if (item.getItemId() == MenuIds.menu_select_all)
                                        {
                                            this.taskManager.selectAll();
                                            handled = true;
                                        }
                                        if (!handled)
                                        {
                                            if (item.getItemId() == MenuIds.menu_deselect_all)
                                            {
                                                this.taskManager.deselectAll();
                                                handled = true;
                                            }
                                            if (!handled)
                                            {
                                                if (item.getItemId() == MenuIds.menu_settings)
                                                {
                                                    // Opens the preferences screen, using the host
                                                    // activity both to start it and as its context.
                                                    this.taskManager.getHostActivity().startActivity(new Intent(this.taskManager.getHostActivity(), TaskManagerPrefs.class));
                                                    handled = true;
                                                }
                                                if (!handled)
                                                {
                                                    if (item.getItemId() == MenuIds.menu_color_process_type)
                                                	{
                                                		item.setChecked(!item.isChecked());
                                                		this.taskManager.getDisplaySettings().optionThree = item.isChecked();
                                                        // This key has no prefix, unlike the memory bar key,
                                                        // so it is shared across prefixes.
                                                        this.taskManager.getPreferences().putBoolean("color_process_type", item.isChecked());
                                                        this.taskManager.refreshList();
                                                        handled = true;
                                                	}
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return handled;
	}
	
	/**
	 * Keeps the freeze item in step with the fragment's freeze state: it is checked and disabled
	 * while frozen, and unchecked and enabled otherwise. It does nothing before createMenu stores
	 * the item.
	 */
	public final void updateFreezeItem()
	{
		if (this.freezeItem != null)
		{
			if (this.taskManager.isFrozen())
			{
				this.freezeItem.setChecked(true);
				this.freezeItem.setEnabled(false);
			}
			else
			{
				this.freezeItem.setChecked(false);
				this.freezeItem.setEnabled(true);
			}
		}
	}
}
