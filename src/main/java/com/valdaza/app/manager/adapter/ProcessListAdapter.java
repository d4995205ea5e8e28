/*
 * Binds a list of running processes, held as App objects, into rows of the list_item_app layout,
 * reusing a ViewHolder kept in each row's tag. Each row shows the process name, version, its
 * getPss value with a type label, a running icon tinted by importance, and a warning icon for
 * processes on the ignore list. The list returned by getApps is also read by the app and backup
 * adapters through RunningAppsData to mark running apps and copy their importance. Checkbox
 * changes write into the App and tell AppManager whether any process is still checked.
 */
package com.valdaza.app.manager.adapter;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import com.valdaza.app.manager.R;
import com.valdaza.app.manager.util.AMUtil;

import java.util.List;

public class ProcessListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Set by setListItems and shared by reference with callers of getApps; getCount reads it
	 * directly, so it must be set before rows are requested.
	 */
	private List<App> processes;

	public ProcessListAdapter(Context ctx) {
		mInflater = LayoutInflater.from(ctx);
	}

	public int getCount() {
		return processes.size();
	}

	public App getItem(int position) {
		return processes.get(position);
	}

	public List<App> getApps() {
		return processes;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only new rows are inflated and looked up; recycled rows reuse the holder in their tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_app, null);

			holder = new ViewHolder();
			holder.mAppIcon = (ImageView) convertView.findViewById(R.id.App_Icon);
			holder.mAppName = (TextView) convertView.findViewById(R.id.App_Name);
			holder.mAppVer = (TextView) convertView.findViewById(R.id.App_Ver);
			holder.mAppSize = (TextView) convertView.findViewById(R.id.App_Size);
			holder.mProcessRunningInd = (ImageView) convertView.findViewById(R.id.Running_App_Icon);
			holder.mIndicator01 = (ImageView) convertView.findViewById(R.id.Indicator01);
			holder.mIndicator02 = (ImageView) convertView.findViewById(R.id.Indicator02);
			holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.App_CheckBox);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A position past the end returns null rather than indexing past the list.
		if(position>=processes.size()) {
			convertView = null;
		} else {
			App process = processes.get(position);
			String type;
			// The active check comes first, so a process that is both active and a service is
			// labelled as an active application.
			if (process.isActiveApp()) {
				type = "[Active Application]";
			} else if (process.isService()) {
				type = "[Service]";
			} else {
				type = "[Inactive Application]";
			}
			holder.setAppIcon(process.getAppIcon());
			holder.setAppName(process);
			holder.setAppVer(process.getVersionName());
			// For example a pss of 5120 for a service gives the text "5120 [Service]".
			holder.setMemSize(process.getPss()+" "+type);
			holder.setCheckBox(process);
			holder.setRunningInd(process);
			// The warning icon is always set but shown only for processes on the ignore list.
			holder.setIndicator01(R.drawable.toast_bad_holo,
					process.isOnIgnoreList());
			// -1 is never loaded as a resource because setIndicator02 skips setImageResource when
			// show is false.
			holder.setIndicator02(-1, false);
		}
		return convertView;
	}

	public void setListItems(List<App> processes) {
		this.processes = processes;
	}

	private class ViewHolder {
		private ImageView mAppIcon;
		private TextView mAppName;
		private TextView mAppVer;
		private TextView mAppSize;
		private ImageView mProcessRunningInd;
		private ImageView mIndicator01;
		private ImageView mIndicator02;
		private CheckBox mCheckBox;

		public void setAppIcon(Drawable icon) {
			mAppIcon.setImageDrawable(icon);
		}

		public void setAppName(App process) {
			mAppName.setText(process.getAppName());
			// Red marks system processes, white all others.
			if (process.isSystemProcess())
				mAppName.setTextColor(Color.RED);
			else
				mAppName.setTextColor(Color.WHITE);
			mAppName.setTypeface(AppManager.titleFont);
		}

		public void setAppVer(String ver) {
			// A null version hides the field, and a later non-null one makes it visible again.
			if (ver!=null) {
				mAppVer.setVisibility(View.VISIBLE);
				mAppVer.setText(ver);
			} else {
				mAppVer.setVisibility(View.GONE);
			}
			mAppVer.setTypeface(AppManager.mainFont);
		}

		public void setMemSize(String memSize) {
			if (memSize!=null) {
				mAppSize.setText(memSize);
				mAppSize.setVisibility(View.VISIBLE);
			} else {
				mAppSize.setVisibility(View.GONE);
			}
			mAppSize.setTypeface(AppManager.mainFont);
		}

		public void setRunningInd(App app) {
			int color;
			// Unlike the other adapters, the importance is read straight from the process and the
			// indicator's visibility is not changed here, so it keeps whatever the layout sets.
			int importance = app.getImportance();
			// Foreground is cyan, perceptible and visible green, service gray, background yellow,
			// any other value white.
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
			mProcessRunningInd.setBackgroundResource(R.drawable.process_icon);
			mProcessRunningInd.setColorFilter(color);
		}

		public void setIndicator01(int indicator, boolean show) {
			mIndicator01.setImageResource(indicator);
			mIndicator01.setVisibility(show ? View.VISIBLE : View.GONE);
		}

		public void setIndicator02(int indicator, boolean show) {
			if (show)
				mIndicator02.setImageResource(indicator);
			mIndicator02.setVisibility(show ? View.VISIBLE : View.GONE);
		}

		public void setCheckBox(final App process) {
			// The listener is swapped before setChecked so that restoring a recycled row's state
			// updates this process and not the previous one.
			mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton cb,
						boolean isChecked) {
					process.setIsChecked(isChecked);
					// Checks every process in the list, so the bottom bar stays while any one is
					// checked.
					AppManager.getAppManager().toggleBottomBar(AMUtil.isAnyChecked(processes));
				}
			});
			mCheckBox.setChecked(process.isChecked());
		}
	}
}
