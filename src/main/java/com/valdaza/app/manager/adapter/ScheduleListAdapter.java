/*
 * Fills each row of a schedule list from a Schedule: a command description, a 12-hour time, a
 * joined list of weekdays and, when one exists, the last run time. Rows are recycled through a
 * ViewHolder kept in the view's tag. Each bind replaces the row's listeners so they act on the
 * schedule now shown. The checkbox writes the enabled flag through ScheduleActivity.sDbHelper,
 * cancels one alarm per chosen day and re-arms it when enabled, then calls
 * ScheduleActivity.setNextRunTime; the run button sends one PendingIntent at once. setListItems
 * must be called before the list is shown, since getCount reads the list directly.
 */
package com.valdaza.app.manager.adapter;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdaza.app.manager.R;
import com.valdaza.app.manager.Schedule;
import com.valdaza.app.manager.ScheduleActivity;
import com.valdaza.app.manager.util.ScheduleHelper;

import java.text.SimpleDateFormat;
import java.util.List;

public class ScheduleListAdapter extends BaseAdapter {
	private Activity mActivity;
	private LayoutInflater mInflater;
	/**
	 * Holds the list exactly as passed to setListItems, and getListItems returns that same list.
	 */
	private List<Schedule> schedules;

	public ScheduleListAdapter(Activity activity) {
		mInflater = LayoutInflater.from(activity.getApplicationContext());
		mActivity = activity;
	}

	public int getCount() {
		return schedules.size();
	}

	public Schedule getItem(int position) {
		return schedules.get(position);
	}

	public List<Schedule> getListItems() {
		return this.schedules;
	}

	/**
	 * The row's position doubles as its id, so ids follow position and not the schedule in that
	 * row.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its child views are looked up once; later binds reuse them
		// through the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_schedule, null);
			holder = new ViewHolder();
			holder.mScheduleTitle = (TextView) convertView.findViewById(R.id.NAME_OF_SCHEDULE);
			holder.mTimeTitle = (TextView) convertView.findViewById(R.id.TIME_TITLE);
			holder.mTime = (TextView) convertView.findViewById(R.id.SCHEDULED_TIME);
			holder.mDaysTitle = (TextView) convertView.findViewById(R.id.DAYS_TITLE);
			holder.mDays = (TextView) convertView.findViewById(R.id.SCHEDULED_DAYS);
			holder.mLastRunLayout = (LinearLayout) convertView.findViewById(R.id.LAST_RUN_LAYOUT);
			holder.mLastRunTitle = (TextView) convertView.findViewById(R.id.LAST_RUN_TITLE);
			holder.mLastRun = (TextView) convertView.findViewById(R.id.LAST_RUN);
			holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.ENABLED_CHECKBOX);
			holder.mBtnEdit = (Button) convertView.findViewById(R.id.BTN_EDIT);
			holder.mBtnRun = (Button) convertView.findViewById(R.id.BTN_RUN);
			convertView.setTag(holder);
		}
		else holder = (ViewHolder) convertView.getTag();
		
		final Schedule schedule = schedules.get(position);

		String cmdDesc = ScheduleHelper.getCmdDesc(mActivity, schedule.getCmd());
		holder.setTitle(cmdDesc);
		
		// Hours 12 to 23 give PM and 0 to 11 give AM, and the hour text is the STANDARD_HOURS
		// entry at the 24-hour index. A minute below 10 puts a literal 0 into the format, so 13:05
		// gives the entry at index 13, then ":05 PM".
		int hourOfDay24 = schedule.getHourOfDay();
		int amPm = hourOfDay24 >= 12 ? 1 : 0;
		String amPmText = amPm >= 1 ? "PM" : "AM";
		int minOfHour = schedule.getMinOfHour();
		String minutes = minOfHour < 10 ? "0" : "";
		String time = String.format("%d:" + minutes + "%d %s", ScheduleHelper.STANDARD_HOURS[hourOfDay24], schedule.getMinOfHour(), amPmText);
		holder.setTime(time);
		
		// Day numbers are 1-based, hence the minus one before indexing DAYS_OF_WEEK. Items are
		// joined with ", " except the last pair, which gets " & ". Days 2, 4 and 6 use entries 1,
		// 3 and 5 as "first, second & third"; two days give "first & second", one day gets no
		// separator, and no days give an empty string.
		List<Integer> daysInt = schedule.getDaysOfWeek();
		StringBuilder daysStringBldr = new StringBuilder();
		int size = daysInt.size();
		int lastIndex = size - 1;
		for (int i = 0; i < size; i++) {
			int day = daysInt.get(i) - 1;
			String dayStr = ScheduleHelper.DAYS_OF_WEEK[day];
			daysStringBldr.append(dayStr);
			if (i < lastIndex) {
				if (i < lastIndex - 1) daysStringBldr.append(", ");
				else daysStringBldr.append(" & ");
			}
		}
		String days = daysStringBldr.toString();
		holder.setDays(days);
		long lastRunTime = schedule.getLastRunTime();
		// A last-run time of zero or less counts as never run: the last-run row is hidden and its
		// text is left empty.
		boolean hasLastRun = lastRunTime > 0;
		String lastRunTimeStr = "";
		if (hasLastRun) {
			// Formats the stored millisecond value as month/day/year with a 12-hour clock and an
			// AM/PM marker, in the default locale and time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
			lastRunTimeStr = sdf.format(lastRunTime);
		}
		holder.setLastRun(hasLastRun, lastRunTimeStr);
		holder.setCheckbox(schedule);
		holder.setEditBtn(schedule);
		holder.setRunBtn(schedule);
		return convertView;
	}

	public void setListItems(List<Schedule> results) {
		this.schedules = results;
	}

	/**
	 * Keeps one row's child views. Each setter also applies the static fonts from
	 * ScheduleActivity, which are read again at every bind.
	 */
	public class ViewHolder {
		private TextView mScheduleTitle;
		private TextView mTime;
		private TextView mTimeTitle;
		private TextView mDaysTitle;
		private TextView mDays;
		private LinearLayout mLastRunLayout;
		private TextView mLastRunTitle;
		private TextView mLastRun;
		private CheckBox mCheckBox;
		private Button mBtnEdit;
		private Button mBtnRun;

		public void setTitle(String title) {
			mScheduleTitle.setText(title);
			mScheduleTitle.setTypeface(ScheduleActivity.titleFont);
		}

		public void setTime(String time) {
			mTime.setText(time);
			mTime.setTypeface(ScheduleActivity.mainFont);
			mTimeTitle.setTypeface(ScheduleActivity.titleFont);
		}

		public void setDays(String days) {
			mDays.setText(days);
			mDays.setTypeface(ScheduleActivity.mainFont);
			mDaysTitle.setTypeface(ScheduleActivity.titleFont);
		}

		/**
		 * The flag shows or hides the whole last-run layout, title included; the text is set
		 * either way.
		 */
		public void setLastRun(boolean showLastRunTitle, String lastRunStr) {
			mLastRunLayout.setVisibility(showLastRunTitle ? View.VISIBLE : View.GONE);
			mLastRunTitle.setTypeface(ScheduleActivity.titleFont);
			mLastRun.setTypeface(ScheduleActivity.mainFont);
			mLastRun.setText(lastRunStr);
		}

		public void setEditBtn(final Schedule schedule) {
			mBtnEdit.setTypeface(ScheduleActivity.mainFont);
			mBtnEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ScheduleActivity.editSchedule(mActivity, schedule);
				}

			});
		}

		public void setRunBtn(final Schedule schedule) {
			mBtnRun.setTypeface(ScheduleActivity.mainFont);
			mBtnRun.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes 0 in the day slot, where the checkbox code passes a weekday, and
					// sends the intent at once instead of arming an alarm.
					PendingIntent pi = ScheduleHelper.getPendingIntent(mActivity, schedule.getId(), 0, schedule.getCmd(), schedule.getPostCmd(), schedule.getFilter());
					try {
						pi.send();
					} catch (PendingIntent.CanceledException e) {
					}
				}
			});
		}

		public void setCheckbox(final Schedule schedule) {
			mCheckBox.setTypeface(ScheduleActivity.mainFont);
			mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton cb, boolean enabled) {
					// The in-memory schedule, the database row and the alarms are updated in that
					// order, before setNextRunTime recomputes.
					schedule.setEnabled(enabled);
					ScheduleActivity.sDbHelper.open(false);
					ScheduleActivity.sDbHelper.updateEnabledSetting(schedule.getId(), enabled);
					ScheduleActivity.sDbHelper.close();
					// Any existing alarm for each chosen day is cancelled first. When enabled, a
					// weekly repeating alarm is set for each chosen day.
					List<Integer> daysOfWeek = schedule.getDaysOfWeek();
					for (int dayOfWeek : daysOfWeek) {
						PendingIntent pi = ScheduleHelper.getPendingIntent(mActivity, schedule.getId(), dayOfWeek, schedule.getCmd(), schedule.getPostCmd(), schedule.getFilter());
						ScheduleHelper.cancelAlarm(mActivity, pi);
						// The interval is seven days in milliseconds, so each alarm repeats on its
						// weekday once a week.
						if (enabled)
							ScheduleHelper.setRepeatingAlarm(mActivity, pi, dayOfWeek, schedule.getHourOfDay(), schedule.getMinOfHour(), AlarmManager.INTERVAL_DAY * 7);
					}
					ScheduleActivity.setNextRunTime();
				}
			});
			// The listener is attached first. When a recycled row's checkbox differs from this
			// schedule's state, this call runs the listener for this schedule, which writes the
			// flag and resets its alarms.
			mCheckBox.setChecked(schedule.isEnabled());
		}
	}

}
