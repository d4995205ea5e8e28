/*
 * Runs the app-manager screen: a sliding-menu activity with a left and a right menu, a paged tab
 * strip (apps, tasks and, when a preference allows, settings) and dialogs shown at startup.
 * onCreate builds everything in a fixed order: preferences and the static instance first, then the
 * menu panels, then the pager adapter from the title array, and only then the transition effect,
 * which attaches that adapter. Options-menu creation and item selection go to the handler for the
 * current tab title, taken from ModuleRegistry. Results, pause, resume and destroy go to every
 * handler the registry returns that is not null.
 */
package com.valdaza.apps.app.manager.activities;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.jfeinstein.jazzyviewpager.JazzyViewPager.TransitionEffect;
import com.valdaza.apps.Drawables;
import com.valdaza.apps.Ids;
import com.valdaza.apps.Layouts;
import com.valdaza.apps.SlidingMenuDefaults;
import com.valdaza.apps.Strings;
import com.valdaza.apps.app.manager.config.TabConfig;
import com.valdaza.apps.app.manager.registry.ModuleRegistry;
import com.valdaza.apps.app.manager.ui.AppListHandler;
import com.valdaza.apps.app.manager.ui.SettingsHandler;
import com.valdaza.apps.app.manager.ui.SlidingMenuController;
import com.valdaza.apps.dialogs.AppDialog;
import com.valdaza.apps.dialogs.AppDialogBuilder;
import com.valdaza.apps.prefs.PreferenceEditor;
import com.valdaza.apps.system.RequirementCheck;
import com.valdaza.apps.task.manager.ui.CacheTaskPanel;
import com.valdaza.apps.task.manager.ui.TaskGridPanel;
import com.valdaza.apps.task.manager.ui.TaskListPanel;
import com.valdaza.apps.task.manager.ui.TaskOptionsHandler;
import com.valdaza.apps.utils.DisplayUtils;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.TitlePageIndicator.IndicatorStyle;

public class AppManagerActivity extends SlidingFragmentActivity {
	
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
	 * after destruction, and callers must check.
	 */
	private static AppManagerActivity instance = null;
	/**
	 * Reassigned on every onCreate; static, so it outlives the activity.
	 */
	private static SharedPreferences prefs = null;

	AppPagerAdapter pagerAdapter;

	private PageIndicator pageIndicator;
	private OnPageChangeListener pageChangeListener = new PageChangeListener(this);

	/**
	 * True only between the registration in onCreate and unregisterActionReceiver; Android's
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
	 */
	boolean receiverRegistered;

	JazzyViewPager viewPager;

	public AppDialog dialog;

	public SlidingMenuController slidingController;
	public TaskListPanel taskListPanel;
	public CacheTaskPanel cacheTaskPanel;
	public TaskGridPanel packageTaskPanel;

	BroadcastReceiver actionReceiver = new ActionReceiver(this);
	
	public static AppManagerActivity getInstance() {
		return instance;
	}

	// Unregisters the backup receiver only if onCreate registered it.
	static void unregisterActionReceiver(AppManagerActivity activity) {
		if (activity.receiverRegistered) {
			activity.unregisterReceiver(activity.actionReceiver);
			activity.receiverRegistered = false;
		}
	}

	/**
	 * Re-sets the adapter after changing the effect, so pagerAdapter must exist first; onCreate
	 * calls this only after building it. The margin is 14dp in pixels, about 28px at density 2.0.
	 */
	public final void setTransitionEffect(TransitionEffect effect) {
		viewPager.setTransitionEffect(effect);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setPageMargin(DisplayUtils.dipToPixelSize(14.0F, getBaseContext()));
	}
	
	public final String getCurrentTitle() {
		// Indexes the title array by pager position; this works because the adapter was built from
		// the same array, so page i shows titles[i].
		return pagerAdapter.titles[viewPager.getCurrentItem()];
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppListHandler appListFragment = ModuleRegistry.getAppListHandler();
		if (appListFragment != null) {
			appListFragment.handleActivityResult(requestCode, resultCode, data);
		}
		TaskOptionsHandler taskOptionsFragment = ModuleRegistry.getTaskOptionsHandler();
		if (taskOptionsFragment != null) {
			taskOptionsFragment.handleActivityResult(requestCode, resultCode, data);
		}
		SettingsHandler settingsFragment = ModuleRegistry.getSettingsHandler();
		if (settingsFragment != null) {
			settingsFragment.handleActivityResult(requestCode, resultCode, data);
		}
		if (slidingController != null) {
			slidingController.handleActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is set, so these calls
		// precede setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
		setContentView(Layouts.app_manager);
		// A progress dialog with an empty status is shown at once and kept in the public dialog
		// field.
		dialog = new AppDialogBuilder(this).setTitle(Strings.dialog_title).setSubtitle(Strings.dialog_subtitle)
				.setStatus("").show();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Set before the panels below are constructed, so code they run during construction can
		// already reach getInstance.
		instance = this;

		View leftSM = View.inflate(this, Layouts.menu_left, null);
		View rightSM = View.inflate(this, Layouts.menu_right, null);

		ActionBar actionBar = getSupportActionBar();
		SlidingMenu sm = getSlidingMenu();

		slidingController = new SlidingMenuController(this, leftSM);
		// All three task panels are built on the same right-menu view.
		taskListPanel = new TaskListPanel(this, rightSM).init();
		cacheTaskPanel = new CacheTaskPanel(this, rightSM).init();
		packageTaskPanel = new TaskGridPanel(this, rightSM).init();

		setBehindContentView(leftSM);

		setSlidingActionBarEnabled(true);
		sm.a(2);
		sm.c(rightSM);
		sm.e(Drawables.shadow_right);
		sm.c(1);
		sm.f(SlidingMenuDefaults.shadowWidth);
		sm.d(Drawables.shadow);
		sm.b(SlidingMenuDefaults.behindOffset);
		sm.a(0.25F);
		sm.a(0);
		actionBar.setDisplayHomeAsUpEnabled(true);
		sm.a(new SlidingMenuListener(this, rightSM));

		String[] titles;

		// With the settings tab there are three titles; without it there are two, and only in that
		// case is actionReceiver registered for the two actions below. onDestroy relies on
		// receiverRegistered to know which case ran.
		if (TabConfig.isSettingsTabEnabled(prefs)) {
			titles = new String[] { getString(Strings.tab_apps), getString(Strings.tab_tasks), getString(Strings.tab_settings) };
		} else {
			titles = new String[] { getString(Strings.tab_apps), getString(Strings.tab_tasks) };
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.example.apps.app.manager.actions.BACKUP_COMPLETE");
			intentFilter.addAction("com.example.apps.app.manager.actions.DELETE_BACKUP");
			registerReceiver(actionReceiver, intentFilter);
			receiverRegistered = true;
		}

		viewPager = (JazzyViewPager) findViewById(Ids.pager);

		TitlePageIndicator titlePageIndicator = (TitlePageIndicator) findViewById(Ids.indicator);

		pagerAdapter = new AppPagerAdapter(this, getSupportFragmentManager(), titles);
		// The stored name is parsed with valueOf, falling back to Tablet when unset; a stored
		// string that is not a constant name makes valueOf throw IllegalArgumentException.
		setTransitionEffect(TransitionEffect.valueOf(prefs.getString("app_list_transition_effect", TransitionEffect.Tablet.toString())));
		titlePageIndicator.setViewPager(viewPager);
		titlePageIndicator.setFooterIndicatorStyle(IndicatorStyle.Underline);
		pageIndicator = titlePageIndicator;
		// The indicator is already bound to the pager, so page changes reach pageChangeListener
		// through the indicator.
		pageIndicator.setOnPageChangeListener(pageChangeListener);

		pageIndicator.setCurrentItem(0);
		// A limit of 2 keeps up to two pages on either side alive, so from page 0 both other tabs
		// stay built.
		viewPager.setOffscreenPageLimit(2);

		// The requirement dialog takes precedence; the welcome dialog shows only on a launch where
		// requirements are met, and am_first_time stays true until then.
		if (!RequirementCheck.isMet()) {
			AppDialogBuilder requirementDialog = new AppDialogBuilder(this);
			requirementDialog.setTitle(Strings.requirement_title).setMessage(Strings.requirement_message)
					.setPositiveButton(Strings.dismiss, AppDialog.DISMISS_LISTENER)
					.setNegativeButton(Strings.requirement_action, new DialogCancelListener(this)).show();
		} else if (prefs.getBoolean("am_first_time", true)) {
			PreferenceEditor prefsEditor = new PreferenceEditor(prefs);
			// The flag is cleared before the dialog appears, so the welcome shows once even if the
			// user leaves without pressing a button.
			prefsEditor.putBoolean("am_first_time", false);
			AppDialogBuilder rateAppDialog = new AppDialogBuilder(this);
			rateAppDialog.setTitle(Strings.welcome_title)
					.setMessage(getString(Strings.welcome_message, getString(Strings.app_name)))
					.setPositiveButton("Rate App", new RateAppListener(this))
					.setNegativeButton(Strings.dismiss, AppDialog.DISMISS_LISTENER).show();
		}

		if (prefs.getBoolean("show_slide_menu_on_start", false)) {
			// Opens the menu 300 ms after creation; a plain Handler created here posts to the
			// thread running onCreate.
			new Handler().postDelayed(new ShowMenuRunnable(this), 300);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The tab is chosen by comparing its title text with the localized strings; the settings
		// branch can match only when three titles were built.
		String currentTitle = getCurrentTitle();
		if (currentTitle.equals(getString(Strings.tab_apps))) {
			AppListHandler fragment = ModuleRegistry.getAppListHandler();
			if (fragment != null) {
				fragment.createOptionsMenu(menu);
			}
		} else if (currentTitle.equals(getString(Strings.tab_tasks))) {
			TaskOptionsHandler fragment = ModuleRegistry.getTaskOptionsHandler();
			if (fragment != null) {
				fragment.createOptionsMenu(menu);
			}
		} else if (currentTitle.equals(getString(Strings.tab_settings))) {
			SettingsHandler fragment = ModuleRegistry.getSettingsHandler();
			if (fragment != null) {
				fragment.createOptionsMenu(menu);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// Handlers are notified after the superclass, then the receiver is released and the static
		// instance cleared.
		super.onDestroy();
		AppListHandler appList = ModuleRegistry.getAppListHandler();
		TaskOptionsHandler taskOptions = ModuleRegistry.getTaskOptionsHandler();
		SettingsHandler settings = ModuleRegistry.getSettingsHandler();
		if (appList != null) {
			appList.onActivityDestroy();
		}
		if (taskOptions != null) {
			TaskOptionsHandler.onActivityDestroy();
		}
		if (settings != null) {
			settings.onActivityDestroy();
		}
		unregisterActionReceiver(this);
		instance = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The current tab's handler gets the first chance; if it returns true, nothing else runs.
		String currentTitle = getCurrentTitle();
		if (currentTitle.equals(getString(Strings.tab_apps))) {
			AppListHandler fragment = ModuleRegistry.getAppListHandler();
			if (fragment != null) {
				if (fragment.handleOptionsItem(item)) return true;
			}
		} else if (currentTitle.equals(getString(Strings.tab_tasks))) {
			TaskOptionsHandler fragment = ModuleRegistry.getTaskOptionsHandler();
			if (fragment != null) {
				if (fragment.handleOptionsItem(item)) return true;
			}
		} else if (currentTitle.equals(getString(Strings.tab_settings))) {
			SettingsHandler fragment = ModuleRegistry.getSettingsHandler();
			if (fragment != null) {
				if (fragment.handleOptionsItem(item)) return true;
			}
		}
		// Only items no handler consumed reach here: the home id is handled and returns true, and
		// every other id goes to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			d();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		AppListHandler appList = ModuleRegistry.getAppListHandler();
		TaskOptionsHandler taskOptions = ModuleRegistry.getTaskOptionsHandler();
		SettingsHandler settings = ModuleRegistry.getSettingsHandler();
		if (appList != null) {
			appList.onActivityPause();
		}
		if (taskOptions != null) {
			taskOptions.onActivityPause();
		}
		if (settings != null) {
			settings.onActivityPause();
		}
	}

	@Override
	public void onResume() {
		// Resume, unlike pause, also reaches the sliding controller.
		super.onResume();
		AppListHandler appList = ModuleRegistry.getAppListHandler();
		TaskOptionsHandler taskOptions = ModuleRegistry.getTaskOptionsHandler();
		SettingsHandler settings = ModuleRegistry.getSettingsHandler();
		if (appList != null) {
			appList.onActivityResume();
		}
		if (taskOptions != null) {
			taskOptions.onActivityResume();
		}
		if (settings != null) {
			settings.onActivityResume();
		}
		if (slidingController != null) {
			slidingController.onActivityResume();
		}
	}
}
