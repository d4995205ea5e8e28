/*
 * Creates the vertical form of QuickActionBar; all item building, showing and click handling is
 * inherited.
 */
package com.valdaza.app.manager.views.quickaction;

import android.content.Context;

/**
 * The QuickActionBar popup with its items one under another (scrolling when they do not fit), for
 * list rows. Its OnActionItemClickListener is QuickActionBar's.
 */
public class QuickActionList extends QuickActionBar {

	public QuickActionList(Context context) {
		super(context, true);
	}
}
