/*
 * Plain holder for one popup entry's title and icon, read by QuickActionBar.addActionItem; the
 * icon may be left null.
 */
package com.valdaza.app.manager.views.quickaction;

import android.graphics.drawable.Drawable;

/**
 * Title and icon of one quick-action entry. Callers reuse one instance for every entry, so the
 * popups read both values when the item is added.
 */
public class ActionItem {
	private String mTitle;
	private Drawable mIcon;

	public ActionItem() {
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public Drawable getIcon() {
		return mIcon;
	}
}
