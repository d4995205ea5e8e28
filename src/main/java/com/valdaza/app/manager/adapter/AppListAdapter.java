/*
 * Binds a list of App objects into rows of the list_item_app layout and keeps each row's child
 * views in a ViewHolder stored in the row's tag, so recycled rows skip the view lookups. getView
 * fills a row from the App plus shared static state: the size map in AppManager.sAppSizes, the
 * display flags on AppManager, and the process list reached through
 * AppManagerFragment.sRunningAppsData. getCount reads apps directly, so setListItems has to supply
 * a list before the list view asks for rows. Ticking a row's checkbox writes the state back into
 * its App and tells AppManager whether any app in the list is still checked.
 */
package com.valdaza.app.manager.adapter;

import android.app.Activity;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdaza.app.manager.App;
import com.valdaza.app.manager.AppManager;
import com.valdaza.app.manager.AppManagerFragment;
import com.valdaza.app.manager.R;
import com.valdaza.app.manager.RunningAppsData;
import com.valdaza.app.manager.util.AMUtil;
import com.valdaza.app.manager.util.AppIcon;

import java.util.HashMap;
import java.util.List;

public class AppListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Activity mActivity;
	/**
	 * Stored by reference in setListItems and returned as is by getApps, so the caller and this
	 * adapter share one list.
	 */
	private List<App> apps;

	public AppListAdapter(Activity act) {
		mActivity = act;
		// Rows are inflated from the application context; mActivity is kept only to format sizes.
		mInflater = LayoutInflater.from(act.getApplicationContext());
	}

	public int getCount() {
		return apps.size();
	}

	public App getItem(int position) {
		return apps.get(position);
	}

	public List<App> getApps() {
		return apps;
	}

	public long getItemId(int position) {
		// The id is just the position, so it does not follow an app when the list changes order.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a fresh row is inflated and has its children looked up; a recycled row brings its
		// ViewHolder back through getTag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_app, null);

			holder = new ViewHolder();
			holder.mAppIcon = (ImageView) convertView.findViewById(R.id.App_Icon);
			holder.mAppName = (TextView) convertView.findViewById(R.id.App_Name);
			holder.mAppVer = (TextView) convertView.findViewById(R.id.App_Ver);
			holder.mAppSize = (TextView) convertView.findViewById(R.id.App_Size);
			holder.mAppRunningInd = (ImageView) convertView.findViewById(R.id.Running_App_Icon);
			holder.mIndicator01 = (ImageView) convertView.findViewById(R.id.Indicator01);
			holder.mIndicator02 = (ImageView) convertView.findViewById(R.id.Indicator02);
			holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.App_CheckBox);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A position past the end returns null rather than reading past the list.
		if(position>=apps.size()) {
			convertView = null;
		} else {
			App app = apps.get(position);
			holder.setAppIcon(app);
			holder.setAppName(app);
			holder.setAppVer(app.getVersionName());
			String appSize = null;
			// The outer map is keyed by package name and the inner one by the size type chosen in
			// sAppSizeType; with no entry appSize stays null and setAppSize hides the size field.
			HashMap<String, Long> sizeMap = AppManager.sAppSizes.get(app.getPackageName());
			if (sizeMap != null) {
				long size = sizeMap.get(AppManager.sAppSizeType);
				appSize = Formatter.formatFileSize(mActivity.getBaseContext(), size);
			}
			holder.setAppSize(appSize, AppManager.sShowAppSize);
			holder.setCheckBox(app);
			holder.setRunningInd(app);
			// show is false, so the storage icon is set but the view is gone.
			holder.setIndicator01((app.isOnSD()) ? R.drawable.sdcard
					: R.drawable.android_phone, false);
			holder.setIndicator02(AMUtil.getBackedIndicator(app),
					AppManager.sShowIndicators);
		}
		return convertView;
	}

	public void setListItems(List<App> apps) {
		this.apps = apps;
	}

	/**
	 * Setters run on every bind, so each one must set every property it touches or a recycled row
	 * keeps the previous app's look.
	 */
	private class ViewHolder {
		private ImageView mAppIcon;
		private TextView mAppName;
		private TextView mAppVer;
		private TextView mAppSize;
		private ImageView mAppRunningInd;
		private ImageView mIndicator01;
		private ImageView mIndicator02;
		private CheckBox mCheckBox;

		public void setAppIcon(final App app) {
			Drawable icon = app.getAppIcon();
			// Disabled apps get a grayscale copy of their icon; the cast needs the icon to be a
			// BitmapDrawable, otherwise a ClassCastException is thrown.
			if (!app.isEnabled()) {
				Bitmap bmp = AppIcon.toGrayscale(((BitmapDrawable) app.getAppIcon()).getBitmap());
				icon = new BitmapDrawable(bmp);
			}
			mAppIcon.setImageDrawable(icon);
		}

		public void setAppName(App app) {
			mAppName.setText(app.getAppName());
			// A null source dir becomes an empty string so startsWith can run without a null
			// check.
			String sourceDir = app.getSourceDir() == null ? "" : app.getSourceDir();
			// The system check comes first, so a system app under /data/app-private is still red.
			if (app.isSystemApp()) {
				mAppName.setTextColor(Color.RED);
			} else if (sourceDir.startsWith("/data/app-private")) {
				mAppName.setTextColor(Color.YELLOW);
			} else
				mAppName.setTextColor(Color.WHITE);
			mAppName.setTypeface(AppManager.titleFont);
		}

		public void setAppVer(String appVer) {
			mAppVer.setText(appVer);
			mAppVer.setTypeface(AppManager.mainFont);
		}

		public void setAppSize(String appSize, boolean show) {
			// Hidden when no size was found or when size display is off.
			if (appSize!=null && show) {
				mAppSize.setText(appSize);
				mAppSize.setVisibility(View.VISIBLE);
			} else {
				mAppSize.setVisibility(View.GONE);
			}
			mAppSize.setTypeface(AppManager.mainFont);
		}

		public void setRunningInd(App app) {
			int color;
			int importance;
			boolean running = false;
			// Each null along runningData, adapter and processes means the app counts as not
			// running. The search is linear per row and stops at the first process with the same
			// package name, copying its importance into the App so the color below reflects it.
			RunningAppsData runningData = AppManagerFragment.sRunningAppsData;
			if (runningData != null) {
				ProcessListAdapter adapter = runningData.getAdapter();
				if (adapter != null) {
					List<App> processes = adapter.getApps();
					if (processes != null) {
						for (App process : processes) {
							if(app.getPackageName().equals(process.getPackageName())) {
								running = true;
								app.setImportance(process.getImportance());
								break;
							}
						}
					}
				}
			}
			if(!running) {
				mAppRunningInd.setVisibility(View.GONE);
			} else {
				importance = app.getImportance();
				// Foreground maps to cyan, perceptible and visible to green, service to gray,
				// background to yellow, and any other value to white.
				switch (importance) {
					case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
						color = Color.CYAN;
						break;
					case RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
					case RunningAppProcessInfo.IMPORTANCE_VISIBLE:
						color = Color.GREEN;
						break;
					case RunningAppProcessInfo.IMPORTANCE_SERVICE:
						color = Color.GRAY;
						break;
					case RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
						color = Color.YELLOW;
						break;
					default:
						color = Color.WHITE;
						break;
				}
				mAppRunningInd.setBackgroundResource(R.drawable.process_icon);
				mAppRunningInd.setColorFilter(color);
				mAppRunningInd.setVisibility(View.VISIBLE);
			}
		}

		public void setIndicator01(int indicator, boolean show) {
			mIndicator01.setImageResource(indicator);
			mIndicator01.setVisibility(show ? View.VISIBLE : View.GONE);
		}

		public void setIndicator02(int indicator, boolean show) {
			mIndicator02.setImageResource(indicator);
			mIndicator02.setVisibility(show ? View.VISIBLE : View.GONE);
		}

		public void setCheckBox(final App app) {
			// The new listener is set before setChecked, so a recycled row's old listener cannot
			// write this app's state into the previous App.
			mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton cb,
						boolean isChecked) {
					app.setIsChecked(isChecked);
					// isAnyChecked scans the whole list, so the bottom bar stays shown while any
					// app remains checked.
					AppManager.getAppManager().toggleBottomBar(AMUtil.isAnyChecked(apps));
				}
			});
			mCheckBox.setChecked(app.isChecked());
		}
	}
}
