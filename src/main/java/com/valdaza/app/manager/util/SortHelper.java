/*
 * Reorders an AppManager tab's app lists in place by name, date or size, using the sort type saved
 * per tab in a shared static map, then tells AppManager that tab's data changed. sortApps turns
 * the saved type into an "ASC" or "DESC" string and hands it to one of the comparators, which read
 * only that string. DialogNameComparator sorts maps by their "text" entry and keeps ".." at the
 * top.
 */
package com.valdaza.app.manager.util;

import com.valdaza.app.manager.App;
import com.valdaza.app.manager.AppManager;
import com.valdaza.app.manager.AppManagerFragment;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SortHelper {

	public static final int SORT_NAME_ASC = 0;
	public static final int SORT_NAME_DESC = 1;
	public static final int SORT_DATE_ASC = 2;
	public static final int SORT_DATE_DESC = 3;
	public static final int SORT_SIZE_ASC = 4;
	public static final int SORT_SIZE_DESC = 5;

	/**
	 * Keyed by tab position, holding one SORT_ constant per tab; static and mutable, so every
	 * caller reads and writes the same map.
	 */
	public static HashMap<Integer, Integer> sSavedSortType;
	static {
		sSavedSortType = new HashMap<Integer, Integer>();
	}

	/**
	 * The shown list and the full list get the same comparator so they stay in matching order; if
	 * either list is null nothing is sorted or notified.
	 */
	public static void sortApps(int tabPos) {
		List<App> listItems = AppManager.getListItems(tabPos);
		List<App> allApps = AppManager.getAllApps(tabPos);
		if (listItems != null && allApps != null) {

			// Lets get the sort type saved for this tab
			int sortType = sSavedSortType.get(tabPos);
			// A sort type must already be saved for tabPos: a missing key returns null, and
			// unboxing it into the int on the line above throws NullPointerException.
			String order = getOrderType(sortType);
			switch (sortType) {
			case SORT_NAME_ASC:
			case SORT_NAME_DESC:
				Collections.sort(listItems, new NameComparator(order));
				Collections.sort(allApps, new NameComparator(order));
				break;
			case SORT_DATE_ASC:
			case SORT_DATE_DESC:
				Collections.sort(listItems, new DateComparator(order));
				Collections.sort(allApps, new DateComparator(order));
				break;
			case SORT_SIZE_ASC:
			case SORT_SIZE_DESC:
				String size;
				// The running apps tab sorts by memory usage instead of total size
				if (tabPos == AppManagerFragment.RUNNING_APPS_TAB) 
					size = "PSS";
				else
					size = "TOTAL";
				Collections.sort(listItems, new SizeComparator(size, order));
				Collections.sort(allApps, new SizeComparator(size, order));
				break;
			default:
				break;
			}

			AppManager.notifyDataSetChanged(tabPos);
		}
	}

	private static String getOrderType(int sortType) {
		// Only the three _ASC constants give "ASC"; every other value, even one outside 0 to 5,
		// gives "DESC".
		boolean asc = (sortType == SORT_NAME_ASC || sortType == SORT_DATE_ASC || sortType == SORT_SIZE_ASC);
		return asc ? "ASC" : "DESC";
	}

	public static final class NameComparator implements Comparator<App> {
		String direction;

		public NameComparator(String direction) {
			this.direction = direction;
		}

		@Override
		public int compare(App app1, App app2) {
			String s1 = app1.getAppName().toLowerCase();
			String s2 = app2.getAppName().toLowerCase();
			// Names are lowercased first, so "apple" sorts before "Banana" whatever the letter
			// case.
			return "DESC".equals(direction) ? s2.compareTo(s1) : s1.compareTo(s2);
		}
	}

	public static final class DateComparator implements Comparator<App> {
		String direction;

		public DateComparator(String direction) {
			this.direction = direction;
		}

		@Override
		public int compare(App app1, App app2) {
			int compare = 0;
			long d1 = app1.getLastModified();
			long d2 = app2.getLastModified();
			// Prefer the source file's modification date over the cached date
			if (app1.getSourceDir() != null) 
				d1 = new File(app1.getSourceDir()).lastModified();
			if (app2.getSourceDir() != null) 
				d2 = new File(app2.getSourceDir()).lastModified();
			// Under "DESC" the smaller time returns -1, so with d1 = 100 and d2 = 200 app1 sorts
			// first; under any other direction the larger time sorts first, and equal times return
			// 0.
			if ("DESC".equals(direction)) {
				if (d1 != d2) {
					compare = d1 < d2 ? -1 : 1;
				}
			} else {
				if (d1 != d2) {
					compare = d1 > d2 ? -1 : 1;
				}
			}
			return compare;
		}
	}

	public static final class SizeComparator implements Comparator<App> {
		String direction, sizeType;

		public SizeComparator(String sizeType, String direction) {
			this.sizeType = sizeType;
			this.direction = direction;
		}

		@Override
		public int compare(App app1, App app2) {
			int compare = 0;
			long s1 = 0;
			long s2 = 0;
			// An unrecognized sizeType leaves both values at 0, so every pair compares equal and
			// the stable Collections.sort keeps the existing order.
			if (sizeType.equals("CODE")) {
				s1 = app1.getCodeSize();
				s2 = app2.getCodeSize();
			} else if (sizeType.equals("DATA")) {
				s1 = app1.getDataSize();
				s2 = app2.getDataSize();
			} else if (sizeType.equals("CACHE")) {
				s1 = app1.getCacheSize();
				s2 = app2.getCacheSize();
			} else if (sizeType.equals("TOTAL")) {
				s1 = app1.getTotalSize();
				s2 = app2.getTotalSize();
			} else if (sizeType.equals("PSS")) {
				s1 = app1.getPssMem();
				s2 = app2.getPssMem();
			}

			// Same rule as DateComparator: under "DESC" the smaller size returns -1 and sorts
			// first, otherwise the larger does.
			if ("DESC".equals(direction)) {
				if (s1 != s2) {
					compare = s1 < s2 ? -1 : 1;
				}
			} else {
				if (s1 != s2) {
					compare = s1 > s2 ? -1 : 1;
				}
			}
			return compare;
		}
	}

	public static final class DialogNameComparator implements Comparator<HashMap<String, Object>> {
		String direction;

		public DialogNameComparator(String direction) {
			this.direction = direction;
		}

		@Override
		public int compare(HashMap<String, Object> hm1, HashMap<String, Object> hm2) {
			// Each map must hold a String under "text", or a cast or null error is thrown. ".."
			// comes before every other name, in either direction.
			String s1 = ((String) hm1.get("text")).toLowerCase();
			String s2 = ((String) hm2.get("text")).toLowerCase();
			if (s1.equals(".."))
				return s2.equals("..") ? 0 : -1;
			if (s2.equals(".."))
				return 1;
			return "DESC".equals(direction) ? s2.compareTo(s1) : s1.compareTo(s2);
		}
	}
}
