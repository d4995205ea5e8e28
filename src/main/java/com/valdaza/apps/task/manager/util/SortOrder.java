/*
 * Chooses the direction the task comparators sort in: ascending or descending.
 */
package com.valdaza.apps.task.manager.util;

public enum SortOrder {

	ASCENDING,
	DESCENDING;
}
