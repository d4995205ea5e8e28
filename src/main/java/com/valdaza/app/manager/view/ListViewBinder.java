/*
 * Lets a SimpleAdapter show Drawable values in ImageView rows by setting them directly, returning
 * true so the adapter skips its own binding; for any other view or data it returns false and the
 * adapter binds them itself.
 */
package com.valdaza.app.manager.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

public class ListViewBinder implements SimpleAdapter.ViewBinder {

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		
		boolean bound = false;
		
		if (view instanceof ImageView && data instanceof Drawable) {
			
			ImageView iv = (ImageView) view;
			Drawable drawable = (Drawable) data;
			iv.setImageDrawable(drawable);
			bound = true;
			
		}
		
		return bound;
		
	}

}
