/*
 * Lets the user view and edit the set of package names kept by AMUtil's ignore list, using one
 * screen with three modes: the ignored apps, or the non-ignored downloaded or system apps that can
 * be added. onCreate builds mAllApps from AppManager.sApps and marks each entry's ignore flag, and
 * setListItems refills mApps from mAllApps for the current mode. The two buttons act on mApps, and
 * each success flips that app's flag, so the next mode switch files it under the other list. Back
 * and the third button return to ignore mode before they close the screen.
 */
package com.valdaza.app.manager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdaza.app.manager.adapter.AppListAdapter;
import com.valdaza.app.manager.util.AMUtil;
import com.valdaza.app.manager.views.quickaction.ActionItem;
import com.valdaza.app.manager.views.quickaction.QuickActionBar;
import com.valdaza.app.manager.views.quickaction.QuickActionBar.OnActionItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class IgnoreList extends Activity implements OnClickListener {

	/**
	 * Mode codes held in mListItems; setListItems filters mAllApps by them, and any value other
	 * than 0 or 1 is treated as the system-app mode.
	 */
	private static final int IGNORE_LIST_ITEMS = 0;
	private static final int DOWNLOADED_APP_LIST_ITEMS = 1;
	private static final int SYSTEM_APP_LIST_ITEMS = 2;

	private ListView mListView;
	private Button btnRemove;
	private Button btnRemoveAll;
	private Button btnExit;
	private ImageButton mActionBarHome;
	private TextView mTitleText;
	private TextView mEmptyText;
	private LinearLayout emptyList;
	private AppListAdapter mAdapter;

	/**
	 * Current mode; it decides the button labels, the empty-list message, and whether the action
	 * buttons add to or remove from the ignore list.
	 */
	private int mListItems = IGNORE_LIST_ITEMS;

	/**
	 * mAllApps holds every app and keeps its ignore flag up to date; mApps is the filtered subset
	 * the list shows and holds the same objects, so checking or flagging an app through either
	 * list shows in both.
	 */
	private List<App> mAllApps;
	private List<App> mApps;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The font preference is read before super.onCreate and defaults to custom fonts when
		// unset.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean useFonts = settings.getBoolean("use_fonts", true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ignore_list);
		mListView = (ListView) findViewById(R.id.listView);
		btnRemove = (Button) findViewById(R.id.btn01);
		btnRemoveAll = (Button) findViewById(R.id.btn02);
		btnExit = (Button) findViewById(R.id.btn03);
		emptyList = (LinearLayout) findViewById(R.id.empty);
		mActionBarHome = (ImageButton) findViewById(R.id.Home);
		mTitleText = (TextView) findViewById(R.id.titleBarText);
		mEmptyText = (TextView) findViewById(R.id.tv_empty);

		// A theme value of 1 swaps in the background drawable; any other number keeps the layout's
		// default.
		int theme = Integer.parseInt(AppManager.sAppTheme);
		if (theme == 1) {
			RelativeLayout relMain = (RelativeLayout) findViewById(R.id.Main_Layout);
			relMain.setBackgroundResource(R.drawable.bg);
		}

		Typeface titleFont = null;
		Typeface mainFont = null;

		if (useFonts) {
			titleFont = Typeface.createFromAsset(this.getAssets(), "fonts/sonysketch.ttf");
			mainFont = Typeface.createFromAsset(this.getAssets(), "fonts/default.ttf");
		} else {
			titleFont = Typeface.DEFAULT;
			mainFont = Typeface.DEFAULT;
		}

		btnRemove.setTypeface(mainFont);
		btnRemoveAll.setTypeface(mainFont);
		btnExit.setTypeface(mainFont);
		mTitleText.setTypeface(titleFont);
		mEmptyText.setTypeface(mainFont);

		mTitleText.setText(getString(R.string.title_excluded_list));
		btnRemove.setText(getString(R.string.btn_remove));
		btnRemoveAll.setText(getString(R.string.btn_remove_all));
		btnExit.setText(getString(R.string.btn_exit));

		mApps = new ArrayList<App>();
		mAllApps = new ArrayList<App>();

		// When AppManager.sApps is null, both lists stay empty and the empty view is shown.
		if (AppManager.sApps != null) {
			List<String> ignoreList = AMUtil.getIgnoreList(getApplicationContext());
			for (App app : AppManager.sApps) {
				boolean appIsOnIgnoreList = AMUtil.isAppOnIgnoreList(app.getPackageName(), ignoreList);
				// The flag is also set on the shared source object, not only on the new object
				// added below.
				app.setIsOnIgnoreList(appIsOnIgnoreList);
				App appObject = app.createNewAppObject();
				mAllApps.add(appObject);
				if (appIsOnIgnoreList) {
					mApps.add(appObject);
				}
			}
		}

		mAdapter = new AppListAdapter(this);
		// Later mode switches clear and refill mApps in place and then call notifyDataSetChanged,
		// so they depend on the adapter reading this same list.
		mAdapter.setListItems(mApps);
		mListView.setAdapter(mAdapter);

		setEmptyList();

		btnRemove.setOnClickListener(this);
		btnRemoveAll.setOnClickListener(this);
		btnExit.setOnClickListener(this);
		mListView.setOnItemClickListener(listItemClickListener);
		mActionBarHome.setOnClickListener(this);
	}

	private void setEmptyList() {
		if (mAdapter.getApps().isEmpty()) {
			if (mListItems == IGNORE_LIST_ITEMS) {
				mEmptyText.setText(getString(R.string.tv_excluded_empty));
			} else {
				mEmptyText.setText(getString(R.string.tv_no_apps_found));
			}
			// The visibility checks make repeated calls do nothing once the right view is showing,
			// so the appear and disappear animations play only on a real change.
			if (emptyList.getVisibility() == View.GONE) {
				mListView.setVisibility(View.GONE);
				mListView.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.disappear));
				emptyList.setVisibility(View.VISIBLE);
				emptyList.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.appear));
			}
		} else {
			if (emptyList.getVisibility() == View.VISIBLE) {
				emptyList.setVisibility(View.GONE);
				emptyList.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.disappear));
				mListView.setVisibility(View.VISIBLE);
				mListView.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.appear));
			}
		}
	}

	private void setListItems(int listItems) {
		mListItems = listItems;
		if (listItems == IGNORE_LIST_ITEMS) {
			mTitleText.setText(getString(R.string.title_excluded_list));
			btnRemove.setText(getString(R.string.btn_remove));
			btnRemoveAll.setText(getString(R.string.btn_remove_all));
			btnExit.setText(getString(R.string.btn_exit));
		} else {
			int title = 0;
			if (listItems == DOWNLOADED_APP_LIST_ITEMS) {
				title = R.string.user_apps;
			} else {
				title = R.string.system_apps;
			}
			mTitleText.setText(getString(title));
			btnRemove.setText(getString(R.string.btn_add));
			btnRemoveAll.setText(getString(R.string.btn_add_all));
			btnExit.setText(getString(R.string.btn_back));
		}

		// Every check mark is cleared, including on hidden apps, so a selection never carries into
		// another mode where it would be acted on.
		for (App app : mAllApps) {
			app.setIsChecked(false);
		}

		mApps.clear();

		// Ignore mode shows flagged apps; the two add modes show unflagged apps split by
		// isSystemApp, so each app falls in exactly one of the three views.
		for (App app : mAllApps) {
			if (listItems == IGNORE_LIST_ITEMS) {
				if (app.isOnIgnoreList())
					mApps.add(app);
			} else if (listItems == DOWNLOADED_APP_LIST_ITEMS) {
				if (!app.isOnIgnoreList() && !app.isSystemApp())
					mApps.add(app);
			} else {
				if (!app.isOnIgnoreList() && app.isSystemApp())
					mApps.add(app);
			}
		}

		mAdapter.notifyDataSetChanged();
		setEmptyList();
	}

	public void addFromList(View v) {
		QuickActionBar quickAction = new QuickActionBar(this);

		ActionItem install = new ActionItem();
		install.setTitle(getString(R.string.qa_add_downloaded));
		install.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_install));
		quickAction.addActionItem(install);
		install.setTitle(getString(R.string.qa_add_system));
		install.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_install));
		quickAction.addActionItem(install);

		quickAction.show(v);

		quickAction.setOnActionItemClickListener(new OnActionItemClickListener() {

			@Override
			public void onItemClick(int pos) {
				// Position 0 opens the downloaded-app picker; any other position opens the
				// system-app picker.
				setListItems(pos == 0 ? DOWNLOADED_APP_LIST_ITEMS : SYSTEM_APP_LIST_ITEMS);
			}
		});
	}

	public void onToggleChecked(View v) {
		QuickActionBar quickAction = new QuickActionBar(this);

		ActionItem selectAll = new ActionItem();
		selectAll.setTitle(getString(R.string.qa_sel_all));
		selectAll.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_selectall));
		quickAction.addActionItem(selectAll);
		selectAll.setTitle(getString(R.string.qa_desel_all));
		selectAll.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_kill));
		quickAction.addActionItem(selectAll);

		quickAction.show(v);

		quickAction.setOnActionItemClickListener(new OnActionItemClickListener() {

			@Override
			public void onItemClick(int pos) {
				// Position 0 checks and any other position unchecks only the apps in the current
				// view.
				boolean checked = (pos == 0);
				for (App app : mApps) {
					app.setIsChecked(checked);
				}
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before Eclair the framework does not call onBackPressed, so Back is routed there by
		// hand; the zero repeat count ignores auto-repeat while the key is held.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// In an add mode, Back returns to the ignore list and does not close the screen.
		if (mListItems != IGNORE_LIST_ITEMS) {
			setListItems(IGNORE_LIST_ITEMS);
		} else {
			finish();
		}
	}

	private OnItemClickListener listItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			App app = mAdapter.getItem(position);
			app.setIsChecked(!app.isChecked());
			mAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn01:
		case R.id.btn02:
			// btn01 acts only on checked apps, while btn02 acts on every app in view. For example,
			// with three apps shown and two checked, btn01 handles two and btn02 handles three.
			boolean selected = v.getId() == R.id.btn01;
			List<App> removedApps = new ArrayList<App>();
			for (App app : mApps) {
				if (selected && !app.isChecked())
					continue;
				if (mListItems != IGNORE_LIST_ITEMS) {
					// An app leaves the view only when AMUtil reports success; otherwise it stays
					// listed and keeps its old flag.
					if (AMUtil.addPackageToIgnoreList(getApplicationContext(), app.getPackageName())) {
						app.setIsOnIgnoreList(true);
						removedApps.add(app);
					}
				} else {
					if (AMUtil.removePackageFromIgnoreList(getApplicationContext(), app.getPackageName())) {
						app.setIsOnIgnoreList(false);
						removedApps.add(app);
					}
				}
			}
			// Removal waits until the loop ends, because removing from mApps while the for-each
			// loop walks it would throw ConcurrentModificationException.
			for (App app : removedApps) {
				mApps.remove(app);
			}
			mAdapter.notifyDataSetChanged();
			setEmptyList();
			break;
		case R.id.btn03:
			if (mListItems != IGNORE_LIST_ITEMS)
				setListItems(IGNORE_LIST_ITEMS);
			else
				finish();
			break;
		// The home button closes the screen from any mode, unlike btn03, which first returns to
		// the ignore list.
		case R.id.Home:
			finish();
			break;
		}
	}
}
