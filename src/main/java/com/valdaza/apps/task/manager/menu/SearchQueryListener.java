/*
 * Receives query events from the native search view. Every text change becomes the fragment's
 * search query. Submitting drops focus and collapses the item, which makes SearchExpandListener
 * clear the query.
 */
package com.valdaza.apps.task.manager.menu;

import android.support.v4.widget.SearchViewCompat.OnQueryTextListenerCompat;

final class SearchQueryListener extends OnQueryTextListenerCompat
{
	final ActionMenuController menuHandler;
    
    SearchQueryListener(final ActionMenuController controller)
    {
        this.menuHandler = controller;
    }
    
    @Override
    public final boolean onQueryTextChange(String query)
    {
        this.menuHandler.taskManager.setSearchQuery(query);
        return true;
    }
    
    @Override
    public final boolean onQueryTextSubmit(String query)
    {
        this.menuHandler.searchView.clearFocus();
        this.menuHandler.searchItem.collapseActionView();
        // Returning true marks the submit as handled, so the view takes no default action.
        return true;
    }
}
