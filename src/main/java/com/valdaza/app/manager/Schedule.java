/*
 * Holds one scheduled command: an id, the weekdays, hour and minute, a command with a follow-up
 * command, a filter, the last run time and an enabled flag. It offers plain getters and setters
 * with no validation.
 */
package com.valdaza.app.manager;

import java.util.List;

public class Schedule {

	private int id;
	/**
	 * The setter stores the caller's list itself, so later changes to that list show here and in
	 * what the getter returns.
	 */
	private List<Integer> daysOfWeek;
	private int hourOfDay;
	private int minOfHour;
	private String cmd;
	private String postCmd;
	private long lastRunTime;
	private String filter;
	private boolean enabled;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setDaysOfWeek(List<Integer> daysOfWeek) {
		this.daysOfWeek = daysOfWeek;
	}

	public List<Integer> getDaysOfWeek() {
		return daysOfWeek;
	}

	public void setHourOfDay(int hourOfDay) {
		this.hourOfDay = hourOfDay;
	}

	public int getHourOfDay() {
		return hourOfDay;
	}

	public void setMinOfHour(int minOfHour) {
		this.minOfHour = minOfHour;
	}

	public int getMinOfHour() {
		return minOfHour;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getCmd() {
		return cmd;
	}

	public void setPostCmd(String postCmd) {
		this.postCmd = postCmd;
	}

	public String getPostCmd() {
		return postCmd;
	}

	public void setLastRunTime(long lastRunTime) {
		this.lastRunTime = lastRunTime;
	}

	public long getLastRunTime() {
		return lastRunTime;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getFilter() {
		return filter;
	}

}
