/*
 * Clears the search when the search item's action view collapses. For the EditText fallback, it
 * also focuses the field and toggles the soft keyboard when the view expands.
 */
package com.valdaza.apps.task.manager.menu;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnActionExpandListener;

final class SearchExpandListener implements OnActionExpandListener
{
    final ActionMenuController menuHandler;
    
    SearchExpandListener(final ActionMenuController controller)
    {
        this.menuHandler = controller;
    }

    public final boolean onMenuItemActionCollapse(MenuItem item)
    {
        // Clearing the EditText fires SearchTextWatcher, which sets an empty query. The native
        // view instead gets the empty query set directly.
        if (menuHandler.searchView instanceof EditText)
            ((EditText) menuHandler.searchView).setText(null);
        else menuHandler.taskManager.setSearchQuery("");
        // Returning true lets the collapse go ahead; the expand handler below does the same.
        return true;
    }

    public final boolean onMenuItemActionExpand(MenuItem item)
    {
        if (menuHandler.searchView instanceof EditText)
        {
            InputMethodManager inputMethodManager = (InputMethodManager) menuHandler.taskManager.getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            menuHandler.searchView.requestFocus();
            if (inputMethodManager != null)
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        return true;
    }
}
