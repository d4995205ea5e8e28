/*
 * Shows a list of HashMap items in rows of the list_item_item layout, reading the keys "img",
 * "text", "color", "isTitle" and "checked" from each map. A missing value or one of the wrong type
 * falls back to a default: no icon, white text, a normal row and unchecked. Rows marked as titles
 * get a gray background and a bold title font. When checkboxes are on, ticking one writes
 * "checked" back into that item's map, so callers read the choices through getListItems.
 */
package com.valdaza.app.manager.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdaza.app.manager.AppManager;
import com.valdaza.app.manager.R;

import java.util.HashMap;
import java.util.List;

public class DialogListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<HashMap<String, Object>> results;
	private boolean mShowCheckbox;

	/**
	 * Leaves mShowCheckbox false, so every checkbox is hidden.
	 */
	public DialogListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public DialogListAdapter(Context context, boolean showCheckbox) {
		mInflater = LayoutInflater.from(context);
		mShowCheckbox = showCheckbox;
	}

	public int getCount() {
		// Reads results directly, so setListItems must be called first.
		return results.size();
	}

	public HashMap<String, Object> getItem(int position) {
		return results.get(position);
	}

	public List<HashMap<String, Object>> getListItems() {
		return results;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_item, null);

			holder = new ViewHolder();
			holder.mLayout = (LinearLayout) convertView.findViewById(R.id.Main);
			holder.mText = (TextView) convertView.findViewById(R.id.text1);
			holder.mImg = (ImageView) convertView.findViewById(R.id.img);
			holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.CheckBox);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, Object> hm = results.get(position);

		Drawable icon = null;
		Object iconObj = hm.get("img");
		// A value that is not a Drawable is treated as no icon.
		if (iconObj != null && iconObj instanceof Drawable) {
			icon = (Drawable) iconObj;
		}
		holder.setImage(icon);

		// A missing "text" gives null; a value of another type throws ClassCastException.
		String text = (String) hm.get("text");
		int textColor = Color.WHITE;
		Object colorObj = hm.get("color");
		// For example an Integer Color.RED under "color" gives red text; a String there is ignored
		// and white is used.
		if (colorObj != null && colorObj instanceof Integer) {
			textColor = (Integer) colorObj;
		}
		boolean isTitle = false;
		Object titleObj = hm.get("isTitle");
		if (titleObj != null && titleObj instanceof Boolean) {
			isTitle = (Boolean) titleObj;
		}
		holder.setText(isTitle, text, textColor);

		holder.setCheckbox(mShowCheckbox, hm);

		return convertView;
	}

	public void setListItems(List<HashMap<String, Object>> results) {
		this.results = results;
	}

	/**
	 * Setters run on every bind and set each property in both branches, so a recycled row loses
	 * the previous item's title styling.
	 */
	public class ViewHolder {

		private LinearLayout mLayout;
		private TextView mText;
		private ImageView mImg;
		private CheckBox mCheckBox;

		public void setCheckbox(boolean show, final HashMap<String, Object> item) {
			mCheckBox.setVisibility(show ? View.VISIBLE : View.GONE);
			boolean checked = false;
			Object checkedObj = item.get("checked");
			if (checkedObj != null && checkedObj instanceof Boolean) {
				checked = (Boolean) checkedObj;
			}
			// The listener is set before setChecked so that restoring the state writes into this
			// row's map, not the map of the item the recycled row showed before.
			mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton cb,
						boolean isChecked) {
					// Stores a Boolean, which the instanceof check above reads back on the next
					// bind.
					item.put("checked", isChecked);
				}
			});
			mCheckBox.setChecked(checked);
		}

		public void setText(boolean isTitle, String text, int textColor) {
			mText.setTextColor(textColor);
			mText.setText(text);
			if (isTitle) {
				mLayout.setBackgroundColor(Color.GRAY);
				mText.setTypeface(AppManager.titleFont, Typeface.BOLD);
			} else {
				mLayout.setBackgroundColor(Color.TRANSPARENT);
				mText.setTypeface(AppManager.mainFont);
			}
		}

		public void setImage(Drawable icon) {
			if (icon != null) {
				mImg.setImageDrawable(icon);
				mImg.setVisibility(ImageView.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the icon's space, so text lines up with rows
				// that have icons.
				mImg.setVisibility(ImageView.INVISIBLE);
			}
		}
	}
}
