/*
 * Feeds every edit in the EditText fallback search field to the fragment as its search query; only
 * onTextChanged acts.
 */
package com.valdaza.apps.task.manager.menu;

import android.text.Editable;
import android.text.TextWatcher;

final class SearchTextWatcher implements TextWatcher
{
    final ActionMenuController menuHandler;
    
    SearchTextWatcher(final ActionMenuController controller)
    {
        this.menuHandler = controller;
    }
    
    public final void afterTextChanged(final Editable editable)
    {
        
    }
    
    public final void beforeTextChanged(final CharSequence text, final int start, final int count, final int after)
    {
        
    }
    
    public final void onTextChanged(final CharSequence text, final int start, final int before, final int count)
    {
        // text holds the field's whole new content, so the query always equals the field; after
        // setText(null) it is the empty string.
        this.menuHandler.taskManager.setSearchQuery(text.toString());
    }
}
