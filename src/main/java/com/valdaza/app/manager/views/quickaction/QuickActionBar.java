package com.valdaza.app.manager.views.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Popup that shows its items in a row (scrolling sideways when they do not fit) below the
 * anchor view. Each item is a clickable TextView with its icon above the title; a click
 * dismisses the popup and reports the item's position in adding order.
 */
public class QuickActionBar {

	public interface OnActionItemClickListener {
		void onItemClick(int pos);
	}

	private final Context mContext;
	private final LinearLayout mTrack;
	private final PopupWindow mWindow;
	private final float mDensity;
	private OnActionItemClickListener mListener;
	private int mCount;

	public QuickActionBar(Context context) {
		mContext = context;
		mDensity = context.getResources().getDisplayMetrics().density;

		mTrack = new LinearLayout(context);
		mTrack.setOrientation(LinearLayout.HORIZONTAL);
		HorizontalScrollView scroller = new HorizontalScrollView(context);
		scroller.setHorizontalScrollBarEnabled(false);
		scroller.addView(mTrack);

		mWindow = new PopupWindow(scroller, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup or the back key dismiss it.
		mWindow.setBackgroundDrawable(new ColorDrawable(0xEE202020));
		mWindow.setOutsideTouchable(true);
	}

	/**
	 * Builds the item view now, so the caller may change and re-add the same ActionItem.
	 */
	public void addActionItem(ActionItem action) {
		final int pos = mCount++;
		int pad = dp(8);
		TextView item = new TextView(mContext);
		item.setText(action.getTitle());
		item.setTextColor(Color.WHITE);
		item.setGravity(Gravity.CENTER);
		item.setPadding(pad, pad, pad, pad);
		item.setCompoundDrawablePadding(dp(4));
		Drawable icon = action.getIcon();
		if (icon != null) {
			// A copy, so the bounds set here do not move an icon that is also shown elsewhere.
			if (icon.getConstantState() != null) {
				icon = icon.getConstantState().newDrawable(mContext.getResources());
			}
			icon.setBounds(0, 0, dp(32), dp(32));
			item.setCompoundDrawables(null, icon, null, null);
		}
		item.setClickable(true);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWindow.dismiss();
				// Read here: callers set the listener after show().
				if (mListener != null) {
					mListener.onItemClick(pos);
				}
			}
		});
		mTrack.addView(item);
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	private int dp(int value) {
		return (int) (value * mDensity + 0.5f);
	}
}
