/*
 * Orders tasks by their long size, smallest first for ascending and largest first otherwise.
 */
package com.valdaza.apps.task.manager.util;

import com.valdaza.apps.task.manager.types.Task;

import java.util.Comparator;

public final class TaskSizeComparator implements Comparator<com.valdaza.apps.task.manager.types.Task> { 
	
	private boolean ascending;
	
	public TaskSizeComparator(SortOrder sortOrder) {
		ascending = (sortOrder == SortOrder.ASCENDING);
	}

	@Override
	public final int compare(com.valdaza.apps.task.manager.types.Task task1, com.valdaza.apps.task.manager.types.Task task2) {
		long size1 = task1.getSize();
		long size2 = task2.getSize();
		// Explicit comparisons return only -1, 0 or 1 and avoid the overflow an int cast of size1
		// - size2 could give; sizes 5 and 9 ascending give -1.
		if (size1 < size2)
			return ascending ? -1 : 1;
		else if (size1 > size2)
			return ascending ? 1 : -1;
		return 0;
	}
}
