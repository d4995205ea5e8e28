/*
 * Binds a list of App objects into rows of the list_item_app layout for the backup list, reusing a
 * ViewHolder kept in each row's tag. getView fills a row from the App, reading display flags and
 * fonts from AppManager and running state from the process list under
 * AppManagerFragment.sRunningAppsData. The first indicator reflects the App's backup status code
 * and the second comes from AMUtil.getBackedIndicator; both show only when
 * AppManager.sShowIndicators is set. Checkbox changes write back into the App and update
 * AppManager's bottom bar, so setListItems has to be called before rows are requested.
 */
package com.valdaza.app.manager.adapter;

import android.app.Activity;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.graphics.Color;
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

import java.util.List;

public class BackupListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Activity mActivity;
	/**
	 * Shared with the caller: setListItems stores the given list and getApps returns it.
	 */
	private List<App> apps;

	public BackupListAdapter(Activity act) {
		mActivity = act;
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
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflation and view lookup happen only for new rows; recycled ones reuse the tagged
			// holder.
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

		// A position past the end returns null rather than indexing past the list.
		if(position>=apps.size()) {
			convertView = null;
		} else {
			App app = apps.get(position);
			holder.setAppIcon(app);
			holder.setAppName(app);
			holder.setAppVer(app.getVersionName());
			// The size always comes from getTotalSize; for example a total of 0 still formats to a
			// zero size, and setAppSize decides visibility from the flag alone.
			String appSize = Formatter.formatFileSize(mActivity.getBaseContext(),
					app.getTotalSize());
			holder.setAppSize(appSize, AppManager.sShowAppSize);
			holder.setCheckBox(app);
			// Runs before the indicators, copying a matching process's importance into the App.
			holder.setRunningInd(app);
			holder.setIndicator02(AMUtil.getBackedIndicator(app),
					AppManager.sShowIndicators);
			holder.setIndicator01(app, AppManager.sShowIndicators);
		}
		return convertView;
	}

	public void setListItems(List<App> apps) {
		this.apps = apps;
	}

	private class ViewHolder {
		private ImageView mAppIcon;
		private TextView mAppName;
		private TextView mAppVer;
		private TextView mAppSize;
		private ImageView mAppRunningInd;
		private ImageView mIndicator01;
		private ImageView mIndicator02;
		private CheckBox mCheckBox;

		public void setAppIcon(App app) {
			mAppIcon.setImageDrawable(app.getAppIcon());
		}

		public void setAppName(App app) {
			mAppName.setText(app.getAppName());
			// Only two colors here: red for system apps, white for the rest.
			if (app.isSystemApp())
				mAppName.setTextColor(Color.RED);
			else
				mAppName.setTextColor(Color.WHITE);
			mAppName.setTypeface(AppManager.titleFont);
		}

		public void setAppVer(String appVer) {
			mAppVer.setText(appVer);
			mAppVer.setTypeface(AppManager.mainFont);
		}

		public void setAppSize(String appSize, boolean show) {
			// Visibility depends only on the flag; the text is set even when the field is hidden.
			mAppSize.setVisibility(show ? View.VISIBLE : View.GONE);
			mAppSize.setText(appSize);
			mAppSize.setTypeface(AppManager.mainFont);
		}

		public void setRunningInd(App app) {
			int color;
			int importance;
			boolean running = false;
			// Any null along the chain leaves running false and hides the indicator. The first
			// process with an equal package name wins, and its importance is copied into the App.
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
				// Foreground is cyan, perceptible and visible green, service gray, background
				// yellow, anything else white.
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

		public void setIndicator01(App app, boolean show) {
			int indicator;
			// Codes 0 to 3 map to same as installed, newer backup, older backup and not installed;
			// any other code, such as -1, shows the no-backup icon.
			switch (app.getBackupStatus()) {
				case 0:
					indicator = R.drawable.ind_same_as_installed;
					break;
				case 1:
					indicator = R.drawable.ind_newer_backup;
					break;
				case 2:
					indicator = R.drawable.ind_older_backup;
					break;
				case 3:
					indicator = R.drawable.ind_not_installed;
					break;
				default:
					indicator = R.drawable.ind_no_backup;
					break;
			}
			mIndicator01.setImageResource(indicator);
			mIndicator01.setVisibility(show ? View.VISIBLE : View.GONE);
		}

		public void setIndicator02(int indicator, boolean show) {
			mIndicator02.setImageResource(indicator);
			mIndicator02.setVisibility(show ? View.VISIBLE : View.GONE);
		}

		public void setCheckBox(final App app) {
			// The listener is replaced before setChecked so that restoring the checked state of a
			// recycled row updates this App, not the one the row showed before.
			mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton cb,
						boolean isChecked) {
					app.setIsChecked(isChecked);
					// Checks the whole list, so the bottom bar stays shown while any app is
					// checked.
					AppManager.getAppManager().toggleBottomBar(AMUtil.isAnyChecked(apps));
				}
			});
			mCheckBox.setChecked(app.isChecked());
		}
	}

}
