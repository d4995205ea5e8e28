/*
 * Lists, creates, edits and deletes scheduled maintenance commands stored through DBSchedules, and
 * keeps their weekly alarms in step with each change. onCreate loads every row into the static
 * sSchedules list, which backs the list adapter. The edit dialog, the menu reset and the
 * quick-action bar each write to the database, change that same list, notify the adapter, and then
 * refresh the empty-list view and the next-run label. The static fields let the static dialog and
 * refresh methods reach the current activity's views, so onCreate must run before any of them.
 * Alarms are built from the schedule id, day, command, post command and filter, so an alarm is
 * cancelled with the old values before any of those change.
 */
package com.valdaza.app.manager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.valdaza.app.manager.adapter.ScheduleListAdapter;
import com.valdaza.app.manager.util.AMUtil;
import com.valdaza.app.manager.util.DBSchedules;
import com.valdaza.app.manager.util.ScheduleHelper;
import com.valdaza.app.manager.util.StaticVariables;
import com.valdaza.app.manager.views.quickaction.ActionItem;
import com.valdaza.app.manager.views.quickaction.QuickActionBar;

import java.util.ArrayList;
import java.util.List;

public class ScheduleActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "AlarmTester";

	/**
	 * Command keys stored in the database cmd column; ScheduleHelper.getCmdDesc turns each one
	 * into its spinner label.
	 */
	public static final String CMD_BACKUP_ALL_USER_APPS = "cmd_backup_all_user_apps";
	public static final String CMD_BACKUP_ALL_USER_APPS_AND_DATA = "cmd_backup_all_user_apps_and_data";
	public static final String CMD_BACKUP_ALL_SYS_APPS = "cmd_backup_all_sys_apps";
	public static final String CMD_BACKUP_ALL_SYS_APPS_AND_DATA = "cmd_backup_all_sys_apps_and_data";
	public static final String CMD_BACKUP_ALL_APPS = "cmd_backup_all_apps";
	public static final String CMD_BACKUP_ALL_APPS_AND_DATA = "cmd_backup_all_apps_and_data";
	public static final String CMD_REDO_BACKUPS_FOR_NEW_DATA = "cmd_redo_backups_for_new_data";
	public static final String CMD_REDO_BACKUPS_FOR_NEWER_VERSIONS = "cmd_redo_backups_for_newer_versions";
	public static final String CMD_REDO_ALL_NEW_APPS_AND_VERSIONS = "cmd_redo_all_new_apps_and_versions";
	public static final String CMD_DELETE_BACKUPS_FOR_UNINSTALLED_APPS = "cmd_delete_backups_for_uninstalled_apps";
	public static final String CMD_DELETE_BACKUPS_FOR_USER_APPS = "cmd_delete_backups_for_user_apps";
	public static final String CMD_DELETE_BACKUPS_FOR_SYS_APPS = "cmd_delete_backups_for_system_apps";
	public static final String CMD_DELETE_ALL_BACKUPS = "cmd_delete_all_backups";
	public static final String CMD_WIPE_DATA_FOR_USER_APPS = "cmd_wipe_data_for_user_apps";
	public static final String CMD_WIPE_DATA_FOR_SYS_APPS = "cmd_wipe_data_for_sys_apps";
	public static final String CMD_WIPE_CACHE_FOR_USER_APPS = "cmd_wipe_cache_for_user_apps";
	public static final String CMD_WIPE_CACHE_FOR_SYS_APPS = "cmd_wipe_cache_for_sys_apps";

	/**
	 * The array position doubles as the command spinner position. scheduleDialog fills the spinner
	 * in this order, the save handler reads CMDS at the selected position, and editSchedule maps a
	 * stored key back to its position. Stored rows hold the key strings, not positions, so
	 * reordering changes only the spinner order.
	 */
	public static final String[] CMDS = {
			CMD_BACKUP_ALL_USER_APPS, // Index 0
			CMD_BACKUP_ALL_USER_APPS_AND_DATA, // Index 1
			CMD_BACKUP_ALL_SYS_APPS, // Index 2
			CMD_BACKUP_ALL_SYS_APPS_AND_DATA, // Index 3
			CMD_BACKUP_ALL_APPS, // Index 4
			CMD_BACKUP_ALL_APPS_AND_DATA, // Index 5
			CMD_REDO_BACKUPS_FOR_NEW_DATA, // Index 6
			CMD_REDO_BACKUPS_FOR_NEWER_VERSIONS, // Index 7
			CMD_REDO_ALL_NEW_APPS_AND_VERSIONS, // Index 8
			CMD_DELETE_BACKUPS_FOR_UNINSTALLED_APPS, // Index 9
			CMD_DELETE_BACKUPS_FOR_USER_APPS, // Index 10
			CMD_DELETE_BACKUPS_FOR_SYS_APPS, // Index 11
			CMD_DELETE_ALL_BACKUPS, // Index 12
			CMD_WIPE_DATA_FOR_USER_APPS, // Index 13
			CMD_WIPE_DATA_FOR_SYS_APPS, // Index 14
			CMD_WIPE_CACHE_FOR_USER_APPS, // Index 15
			CMD_WIPE_CACHE_FOR_SYS_APPS // Index 16
	};

	/**
	 * The menu reset refills this list in place, and the dialog and quick-action handlers edit it
	 * directly, so all of them share the list handed to the adapter in onCreate.
	 */
	private static List<Schedule> sSchedules;
	private static ScheduleListAdapter sAdapter;
	private static ListView sListView;
	/**
	 * Set in onCreate and used by the static methods as the context for toasts, alarms and view
	 * lookups.
	 */
	private static Activity sActivity;
	private static TextView sNextRunTime;

	/**
	 * Each block here that reads or writes rows pairs open(false) with close() around its calls.
	 */
	public static DBSchedules sDbHelper;

	/**
	 * Loaded in onCreate and read by scheduleDialog and its spinner listener.
	 */
	public static Typeface titleFont;
	public static Typeface mainFont;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Without the pro flag the activity still calls super.onCreate, which Android requires,
		// and then finishes without setting up any views.
		if (!StaticVariables.PRO_VERSION) {
			super.onCreate(savedInstanceState);
			finish();
			return;
		}

		// Stored before any view work, because setEmptyList and the dialog code look views up
		// through it.
		sActivity = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedules);

		titleFont = Typeface.createFromAsset(getAssets(), "fonts/sonysketch.ttf");
		mainFont = Typeface.createFromAsset(getAssets(), "fonts/default.ttf");
		TextView titleText = (TextView) findViewById(R.id.titleBarText);
		ImageButton imgBtnHome = (ImageButton) findViewById(R.id.Home);
		ImageButton imgBtn01 = (ImageButton) findViewById(R.id.imgBtn01);
		ImageButton imgBtn02 = (ImageButton) findViewById(R.id.imgBtn02);
		ImageButton imgBtn03 = (ImageButton) findViewById(R.id.imgBtn03);
		sNextRunTime = (TextView) findViewById(R.id.NEXT_RUN_TIME);

		// The theme setting is a numeric string; only the value 1 swaps in the bg background, and
		// a non-numeric value makes parseInt throw.
		if (Integer.parseInt(AppManager.sAppTheme) == 1) {
			RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.Main);
			mainLayout.setBackgroundResource(R.drawable.bg);
		}

		titleText.setText(getString(R.string.title_schedules));
		titleText.setTypeface(titleFont);
		Button createSchedule = (Button)findViewById(R.id.ADD_SCHEDULE);
		createSchedule.setTypeface(mainFont);

		// Only the home, add and check buttons are active in the title bar; the first slot and its
		// separator are hidden.
		imgBtnHome.setImageResource(R.drawable.home_def);
		imgBtn01.setVisibility(View.GONE);
		findViewById(R.id.sep01).setVisibility(View.GONE);
		imgBtn02.setImageResource(R.drawable.ic_actionbar_add);
		imgBtn03.setImageResource(R.drawable.ic_actionbar_checked);

		imgBtnHome.setOnClickListener(this);
		imgBtn02.setOnClickListener(this);
		imgBtn03.setOnClickListener(this);

		// The helper must exist before the default-schedule check, because setDefaultSchedules
		// reads and rewrites rows through it.
		sDbHelper = new DBSchedules(this);

		// When no database file exists yet, the two default schedules are written before loading,
		// so the list starts with them.
		if (!getDatabasePath("schedules.db").exists())
			setDefaultSchedules();

		sSchedules = getSchedules();

		sListView = (ListView)findViewById(R.id.LISTVIEW);
		sAdapter = new ScheduleListAdapter(this);
		sAdapter.setListItems(sSchedules);

		sListView.setAdapter(sAdapter);
		sListView.setDivider(getResources().getDrawable(R.drawable.div));
		sListView.setSelector(R.drawable.home_bg);
		// Run once after the adapter is filled, so either the empty-list text or the list is
		// shown, whichever applies.
		setEmptyList();

		sListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The click position is used directly as an index into sSchedules, the list handed
				// to the adapter.
				Schedule schedule = sSchedules.get(pos);
				editSchedule(ScheduleActivity.this, schedule);
			}
		});

		setNextRunTime();
	}

	/**
	 * Reads every row from fetchAllSchedules into a new Schedule, parsing the comma-separated day
	 * string with ScheduleHelper.getDaysOfWeek. The stored enabled integer becomes true only when
	 * it is 1. A row whose columns throw IllegalStateException is logged and skipped while the
	 * cursor still advances, so a bad row drops only itself. With zero rows the loop never runs
	 * and an empty list is returned.
	 */
	private List<Schedule> getSchedules() {

		List<Schedule> schedules = new ArrayList<Schedule>();
		int scheduleId, hourOfDay, minOfHour, enabledSetting;
		String daysOfWeek, cmd, postCmd, filter;
		long lastRunTime;
		Schedule schedule;

		sDbHelper.open(false);
		Cursor cursor = sDbHelper.fetchAllSchedules();
		int numOfSchedules = cursor.getCount();
		Log.i(TAG, "Number of schedules created: " + numOfSchedules);

		cursor.moveToFirst();
		for (int i=0; i<numOfSchedules; i++) {

			try {
				scheduleId = cursor.getInt(DBSchedules.INDEX_ROWID);
				daysOfWeek = cursor.getString(DBSchedules.INDEX_DAY_OF_WEEK);
				hourOfDay = cursor.getInt(DBSchedules.INDEX_HOUR_OF_DAY);
				minOfHour = cursor.getInt(DBSchedules.INDEX_MIN_OF_HOUR);
				cmd = cursor.getString(DBSchedules.INDEX_CMD);
				postCmd = cursor.getString(DBSchedules.INDEX_POST_CMD);
				lastRunTime = cursor.getLong(DBSchedules.INDEX_LAST_RUN);
				enabledSetting = cursor.getInt(DBSchedules.INDEX_ENABLED);
				filter = cursor.getString(DBSchedules.INDEX_FILTER);

				List<Integer> daysOfWeekList = ScheduleHelper.getDaysOfWeek(daysOfWeek);
				schedule = ScheduleHelper.createScheduleObj(scheduleId, daysOfWeekList, hourOfDay,
						minOfHour, cmd, postCmd, lastRunTime, enabledSetting == 1, filter);
				schedules.add(schedule);
			} catch (IllegalStateException ise) {
				Log.wtf(TAG, "Failed getting row " + i);
			}

			cursor.moveToNext();
		}
		cursor.moveToFirst();
		cursor.close();
		sDbHelper.close();

		return schedules;
	}

	/**
	 * Swaps between the list and the EMPTY_LIST text. Each branch acts only when the visibility
	 * actually has to change, so the appear animation plays once per transition and not on every
	 * refresh.
	 */
	private static void setEmptyList() {
		TextView emptyText = (TextView) sActivity.findViewById(R.id.EMPTY_LIST);
		if (sAdapter.getListItems().isEmpty()) {
			if (emptyText.getVisibility() == View.GONE) {
				sListView.setVisibility(View.GONE);
				emptyText.setVisibility(View.VISIBLE);
				emptyText.startAnimation(AnimationUtils.loadAnimation(sActivity, R.anim.appear));
			}
		} else {
			if (emptyText.getVisibility() == View.VISIBLE) {
				emptyText.setVisibility(View.GONE);
				sListView.setVisibility(View.VISIBLE);
				sListView.startAnimation(AnimationUtils.loadAnimation(sActivity, R.anim.appear));
			}
		}
	}

	/**
	 * The next-run label is shown only while at least one schedule is enabled, and the scan stops
	 * at the first enabled one. The text is refreshed on every call, but the slide animations play
	 * only when the visibility flips.
	 */
	public static void setNextRunTime() {
		boolean isAnyEnabled = false;
		for (Schedule schedule : sSchedules) {
			if (schedule.isEnabled()) {
				isAnyEnabled = true;
				break;
			}
		}
		if (isAnyEnabled) {
			sNextRunTime.setText("Next action: " + ScheduleHelper.getNextScheduleDate(sDbHelper));
			if (sNextRunTime.getVisibility() == View.GONE) {
				sNextRunTime.setVisibility(View.VISIBLE);
				sNextRunTime.startAnimation(AnimationUtils.loadAnimation(sActivity.getBaseContext(), R.anim.slide_up));
			}
		} else {
			if (sNextRunTime.getVisibility() == View.VISIBLE) {
				sNextRunTime.setVisibility(View.GONE);
				sNextRunTime.startAnimation(AnimationUtils.loadAnimation(sActivity.getBaseContext(), R.anim.slide_down));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the one onOptionsItemSelected matches to restore the defaults.
		menu.add(Menu.NONE, 0, Menu.NONE, "Set Default Schedules");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		case 0:
			// The defaults are rewritten first. sSchedules is then cleared and refilled in place
			// rather than replaced, and the adapter, empty view and next-run label are refreshed
			// from it.
			setDefaultSchedules();
			sSchedules.clear();
			sSchedules.addAll(getSchedules());
			sAdapter.notifyDataSetChanged();
			setEmptyList();
			setNextRunTime();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Finds the spinner position of the schedule's command by comparing it with each CMDS entry; a
	 * command not in CMDS leaves position 0, the first command. The dialog gets the schedule's own
	 * id, so saving edits that row.
	 */
	public static void editSchedule(Context context, Schedule schedule) {
		int spinPos = 0;
		for (int i=0; i<CMDS.length; i++) {
			if (schedule.getCmd().equals(CMDS[i]))
				spinPos = i;
		}

		Dialog dialog = scheduleDialog(context, schedule.getId(), spinPos,
				schedule.getHourOfDay(), schedule.getMinOfHour(), schedule.getDaysOfWeek());
		dialog.show();
	}

	/**
	 * Replaces every stored schedule with two defaults. getSchedules opens and closes the database
	 * itself, so it runs before this method opens the database again.
	 */
	private void setDefaultSchedules() {

		// The alarms of the rows about to go are cancelled first.
		for (Schedule schedule : getSchedules())
			for (int dayOfWeek : schedule.getDaysOfWeek())
				ScheduleHelper.cancelAlarm(this, ScheduleHelper.getPendingIntent(this, schedule.getId(),
						dayOfWeek, schedule.getCmd(), schedule.getPostCmd(), schedule.getFilter()));

		// Open database and clear existing schedules
		sDbHelper.open(false);
		sDbHelper.deleteAllSchedule();

		// Default schedules at 2:00am: back up user apps on days 1 and 5,
		// redo backups for new data on days 2 and 6
		sDbHelper.createSchedule("1,5", 2, 0, CMD_BACKUP_ALL_USER_APPS, "", 0, 0, "");
		// The trailing arguments follow updateSchedule's order: post command, last run time,
		// enabled setting and filter. Both defaults therefore start with no last run and disabled,
		// and no alarm is set here. By the dialog's Sunday-first checkbox order, days 1,5 are
		// Sunday and Thursday, and 2,6 are Monday and Friday.
		sDbHelper.createSchedule("2,6", 2, 0, CMD_REDO_BACKUPS_FOR_NEW_DATA, "", 0, 0, "");

		// Close database
		sDbHelper.close();
	}

	/**
	 * Builds the create/edit dialog but does not show it; callers call show(). A scheduleId of -1
	 * creates a row and any other id edits that row. spinPos selects the command, and
	 * daysOfWeekList may be null to leave every day unchecked.
	 */
	public static Dialog scheduleDialog(
			Context context,
			final int scheduleId,
			int spinPos,
			int hour,
			int minute,
			List<Integer> daysOfWeekList) {

		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_schedules);
		dialog.getWindow().setBackgroundDrawable(context.getResources()
				.getDrawable(R.drawable.popup));

		ImageView dialogImg = (ImageView)dialog.findViewById(R.id.TITLEBAR_IMAGE);
		TextView dialogTitle = (TextView)dialog.findViewById(R.id.TITLEBAR_TEXT);
		final TimePicker timePicker = (TimePicker)dialog.findViewById(R.id.TIMEPICKER);
		final Spinner spinCmd = (Spinner)dialog.findViewById(R.id.SPIN_CMD);
		CheckBox monCB = (CheckBox)dialog.findViewById(R.id.CB_MONDAYS);
		CheckBox tueCB = (CheckBox)dialog.findViewById(R.id.CB_TUESDAYS);
		CheckBox wedCB = (CheckBox)dialog.findViewById(R.id.CB_WEDNESDAYS);
		CheckBox thurCB = (CheckBox)dialog.findViewById(R.id.CB_THURSDAYS);
		CheckBox friCB = (CheckBox)dialog.findViewById(R.id.CB_FRIDAYS);
		CheckBox satCB = (CheckBox)dialog.findViewById(R.id.CB_SATURDAYS);
		CheckBox sunCB = (CheckBox)dialog.findViewById(R.id.CB_SUNDAYS);
		final Button btnSave = (Button)dialog.findViewById(R.id.BTN_SAVE);
		Button btnCancel = (Button)dialog.findViewById(R.id.BTN_CANCEL);
		final Button btnDelete = (Button)dialog.findViewById(R.id.BTN_DELETE);

		// Ordered Sunday first, so day value d is checkbox d-1: 1 is Sunday and 7 is Saturday. The
		// save handler reverses this, writing index i as day i+1.
		final CheckBox[] cbDays = {sunCB, monCB, tueCB, wedCB, thurCB, friCB, satCB};

		dialogImg.setImageResource(R.drawable.schedule);

		// A scheduleId of -1 means a new schedule. The delete button is hidden because there is no
		// row to delete.
		if (scheduleId == -1) {
			dialogTitle.setText("Create New Schedule");
			btnDelete.setVisibility(View.GONE);
		} else {
			dialogTitle.setText("Edit Schedule");
		}

		// Labels are built in CMDS order, which keeps each spinner position equal to its CMDS
		// index.
		List<String> spinList = new ArrayList<String>();
		for (String cmd : CMDS) {
			spinList.add(ScheduleHelper.getCmdDesc(context, cmd));
		}

		ArrayAdapter<String> spinAdapter =
			new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinList);
		spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinCmd.setAdapter(spinAdapter);
		spinCmd.setSelection(spinPos);

		if (daysOfWeekList != null) {
			for (int i=0; i<daysOfWeekList.size(); i++) {
				int dayOfWeek = daysOfWeekList.get(i);
				// A day outside 1 to 7 gives an index outside the array, for example day 0 gives
				// -1. The resulting ArrayIndexOutOfBoundsException is a subclass of
				// IndexOutOfBoundsException, so it is logged and that day is left unchecked.
				int index = dayOfWeek - 1;
				try {
					cbDays[index].setChecked(true);
				} catch (IndexOutOfBoundsException ioobe) {
					Log.e(TAG, "Error setting checkbox #" + i + " with day value of "
							+ dayOfWeek, ioobe);
				}
			}
		}

		dialogTitle.setTypeface(titleFont);
		btnSave.setTypeface(mainFont);
		btnCancel.setTypeface(mainFont);
		btnDelete.setTypeface(mainFont);
		for (CheckBox cb : cbDays)
			cb.setTypeface(mainFont);

		spinCmd.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// After each selection, the spinner's displayed item, its first child, is restyled
				// in bold mainFont at size 18.
				TextView tv = (TextView) parent.getChildAt(0);
				tv.setTypeface(mainFont, Typeface.BOLD);
				tv.setTextSize(18);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// One listener serves save, cancel and delete; cancel matches neither branch, so it only
		// refreshes and dismisses.
		View.OnClickListener onBtnClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				boolean dismissDialog = true;

				if (v == btnSave) {
					String cmd = CMDS[spinCmd.getSelectedItemPosition()];
					int hour = timePicker.getCurrentHour();
					int min = timePicker.getCurrentMinute();
					List<Integer> selDays = new ArrayList<Integer>();

					int i;
					for (i=0; i<cbDays.length; i++) {
						if (cbDays[i].isChecked())
							selDays.add(i+1);
					}

					// With no day checked, a toast is shown and the dialog stays open so the
					// choice can be corrected.
					if (selDays.isEmpty()) {
						AMUtil.showToast(sActivity, "Please select a day", true);
						dismissDialog = false;
					} else {
						// Concatenate selected days into a comma separated String
						StringBuilder sb = new StringBuilder();
						// With Monday and Friday checked, indices 1 and 5 become days 2 and 6 and
						// the string is "2,6"; a comma goes only between entries.
						int numOfDays = selDays.size();
						int maxIndex = numOfDays - 1;
						for (i=0; i<numOfDays; i++) {
							sb.append(selDays.get(i));
							if (i < maxIndex)
								sb.append(",");
						}
						String days = sb.toString();
						List<Integer> daysOfWeek = ScheduleHelper.getDaysOfWeek(days);

						sDbHelper.open(false);
						// The new object's id is the last stored id plus one, read before the
						// insert so it lines up with the row createSchedule adds. New schedules
						// are saved and listed as disabled, with no alarm set.
						int nextID = sDbHelper.getLastID() + 1;
						if (scheduleId == -1) {
							sDbHelper.createSchedule(days, hour, min, cmd, "", 0, 0, "");
							Schedule schedule = ScheduleHelper.createScheduleObj(nextID, daysOfWeek, hour,
									min, cmd, "", 0, false, "");
							sSchedules.add(schedule);
							sAdapter.notifyDataSetChanged();
						} else {
							// Alarms are built from the schedule's id, day, command, post command
							// and filter, so the old days and command must be cancelled before the
							// object changes. Cancelling afterwards would miss the alarms for
							// removed days or for the old command.
							Schedule curSchedule = ScheduleHelper.getScheduleById(sSchedules, scheduleId);
							boolean isEnabled = curSchedule.isEnabled();
							if (isEnabled) { // cancel alarm first before changes occur
								for (int dayOfWeek : curSchedule.getDaysOfWeek()) {
									PendingIntent pi = ScheduleHelper.getPendingIntent(sActivity,
											curSchedule.getId(), dayOfWeek, curSchedule.getCmd(),
											curSchedule.getPostCmd(), curSchedule.getFilter());
									ScheduleHelper.cancelAlarm(sActivity, pi);
								}
							}
							curSchedule.setDaysOfWeek(daysOfWeek);
							curSchedule.setHourOfDay(hour);
							curSchedule.setMinOfHour(min);
							curSchedule.setCmd(cmd);
							if (isEnabled) { // re-set alarm after changes made
								for (int dayOfWeek : daysOfWeek) {
									PendingIntent pi = ScheduleHelper.getPendingIntent(sActivity,
											curSchedule.getId(), dayOfWeek, curSchedule.getCmd(),
											curSchedule.getPostCmd(), curSchedule.getFilter());
									// Each chosen day gets its own alarm at the new time,
									// repeating every seven days.
									ScheduleHelper.setRepeatingAlarm(sActivity, pi,
											dayOfWeek, hour, min, AlarmManager.INTERVAL_DAY * 7);
								}
							}
							// The enabled state is written back unchanged, together with the
							// existing post command, last run time and filter.
							int enabledSetting = curSchedule.isEnabled() ? 1 : 0;
							sDbHelper.updateSchedule(scheduleId, days, hour, min, cmd,
									curSchedule.getPostCmd(), curSchedule.getLastRunTime(),
									enabledSetting, curSchedule.getFilter());
							sAdapter.notifyDataSetChanged();
						}
						sDbHelper.close();
					}
				} else if (v == btnDelete) {

					// The row is deleted before the list lookup; its alarms are then cancelled
					// only if the schedule was enabled.
					sDbHelper.open(false);
					sDbHelper.deleteSchedule(scheduleId);
					sDbHelper.close();

					Schedule schedule = ScheduleHelper.getScheduleById(sSchedules, scheduleId);
					// A null result, meaning the id is not in the list, leaves the list and the
					// alarms untouched.
					if (schedule != null) {
						sSchedules.remove(schedule);
						sAdapter.notifyDataSetChanged();
						if (schedule.isEnabled()) {
							for (int dayOfWeek : schedule.getDaysOfWeek()) {
								PendingIntent pi = ScheduleHelper.getPendingIntent(sActivity,
										schedule.getId(), dayOfWeek, schedule.getCmd(),
										schedule.getPostCmd(), schedule.getFilter());
								ScheduleHelper.cancelAlarm(sActivity, pi);
							}
						}
					}

				}

				// Run after every button, including cancel and a save rejected for having no days,
				// so the empty view and next-run label match the current list.
				setEmptyList();
				setNextRunTime();

				if (dismissDialog)
					dialog.dismiss();
			}
		};

		// The picker starts at the given time for both new and edited schedules; a new one from
		// addAlarm starts at 2:00.
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);

		btnSave.setOnClickListener(onBtnClick);
		btnCancel.setOnClickListener(onBtnClick);
		btnDelete.setOnClickListener(onBtnClick);

		return dialog;
	}

	/**
	 * Opens the create dialog with id -1, the first command, 2:00 and no days checked.
	 */
	public void addAlarm(View view) {
		Dialog dialog = scheduleDialog(this, -1, 0, 2, 0, null);
		dialog.show();
	}

	private void quickActionCheckbox(View anchor) {
		// Offers select all and deselect all for the whole list; the click listener is attached
		// after the bar is shown.
		QuickActionBar quickaction = new QuickActionBar(this);
		ActionItem action = new ActionItem();

		action.setTitle(getString(R.string.qa_sel_all));
		action.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_selectall));
		quickaction.addActionItem(action);

		action.setTitle(getString(R.string.qa_desel_all));
		action.setIcon(getResources().getDrawable(R.drawable.ic_quickaction_kill));
		quickaction.addActionItem(action);

		quickaction.show(anchor);

		quickaction.setOnActionItemClickListener(new QuickActionBar.OnActionItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// Position 0 is the first item added, select all, which enables every schedule.
				// Position 1, deselect all, disables them. Each change is saved and its weekly
				// alarms are set or cancelled, as the row's checkbox does.
				sDbHelper.open(false);
				for (Schedule schedule : sSchedules) {
					schedule.setEnabled(position == 0);
					sDbHelper.updateEnabledSetting(schedule.getId(), position == 0);
					for (int dayOfWeek : schedule.getDaysOfWeek()) {
						PendingIntent pi = ScheduleHelper.getPendingIntent(ScheduleActivity.this, schedule.getId(), dayOfWeek,
								schedule.getCmd(), schedule.getPostCmd(), schedule.getFilter());
						// Every alarm is cancelled first, so deselect leaves none, and select
						// replaces any existing alarm with one built from the current fields.
						ScheduleHelper.cancelAlarm(ScheduleActivity.this, pi);
						if (position == 0)
							ScheduleHelper.setRepeatingAlarm(ScheduleActivity.this, pi, dayOfWeek, schedule.getHourOfDay(),
									schedule.getMinOfHour(), AlarmManager.INTERVAL_DAY * 7);
					}
				}
				sDbHelper.close();
				sAdapter.notifyDataSetChanged();
				setNextRunTime();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Home shows the next scheduled date in a toast rather than navigating; the add button
		// opens the create dialog and the check button opens the select-all bar.
		case R.id.Home:
			Toast.makeText(getApplicationContext(), "date: "+
					ScheduleHelper.getNextScheduleDate(sDbHelper), Toast.LENGTH_LONG).show();
			break;
		case R.id.imgBtn02:
			addAlarm(v);
			break;
		case R.id.imgBtn03:
			quickActionCheckbox(v);
			break;
		}
	}
}
