/*
 * Orders tasks by the name each reports through the stored PackageManager, ignoring letter case,
 * with the direction fixed at construction.
 */
package com.valdaza.apps.task.manager.util;

import android.content.pm.PackageManager;

import com.valdaza.apps.task.manager.types.Task;

import java.util.Comparator;

public final class TaskNameComparator implements Comparator<com.valdaza.apps.task.manager.types.Task> { 
	
	private boolean ascending;
	private PackageManager pm;
	
	public TaskNameComparator(PackageManager packageManager, SortOrder sortOrder) {
		// Any order other than ASCENDING, null included, sorts descending.
		ascending = (sortOrder == SortOrder.ASCENDING);
		pm = packageManager;
	}

	@Override
	public final int compare(com.valdaza.apps.task.manager.types.Task task1, com.valdaza.apps.task.manager.types.Task task2) {
		String name1 = task1.getName(pm);
		String name2 = task2.getName(pm);
		// Descending swaps the arguments rather than negating the result, so "apple" against
		// "Banana" is negative ascending and positive descending.
		return ascending ? name1.compareToIgnoreCase(name2) : name2.compareToIgnoreCase(name1);
	}
}
