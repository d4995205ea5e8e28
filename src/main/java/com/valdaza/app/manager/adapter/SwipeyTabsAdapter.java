/*
 * Supplies a tab count and builds each tab's TextView for SwipeyTabs.
 */
package com.valdaza.app.manager.adapter;

import android.widget.TextView;

public interface SwipeyTabsAdapter {

	public abstract int getCount();

	public abstract TextView getTab(int position, SwipeyTabs root);

}
