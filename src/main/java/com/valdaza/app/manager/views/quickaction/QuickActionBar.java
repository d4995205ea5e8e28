/*
 * Builds a PopupWindow whose content is a scroll view wrapping one LinearLayout track.
 * addActionItem appends a styled TextView per item to that track and numbers it in adding order,
 * and show drops the window below an anchor. A click dismisses the window before calling whichever
 * listener is set at that moment. The vertical flag, fixed at construction, picks the scroller,
 * the track's orientation, the item padding and the side the icon sits on.
 */
package com.valdaza.app.manager.views.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Popup that shows its items in a row (scrolling sideways when they do not fit) below the
 * anchor view. Each item is a clickable TextView with its icon above the title; a click
 * dismisses the popup and reports the item's position in adding order. QuickActionList shows
 * the same items one under another.
 */
public class QuickActionBar {

	public interface OnActionItemClickListener {
		void onItemClick(int pos);
	}

	private final Context mContext;
	private final LinearLayout mTrack;
	private final PopupWindow mWindow;
	private final float mDensity;
	private final boolean mVertical;
	private OnActionItemClickListener mListener;
	/**
	 * Count of items added so far. Each new item takes the current value as its position, so
	 * positions run 0, 1, 2 with no gaps.
	 */
	private int mCount;

	public QuickActionBar(Context context) {
		this(context, false);
	}

	/**
	 * Package-private, so code outside this package gets the horizontal bar through the public
	 * constructor.
	 */
	QuickActionBar(Context context, boolean vertical) {
		mContext = context;
		mVertical = vertical;
		mDensity = context.getResources().getDisplayMetrics().density;

		mTrack = new LinearLayout(context);
		mTrack.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		FrameLayout scroller = vertical ? new ScrollView(context) : new HorizontalScrollView(context);
		scroller.setHorizontalScrollBarEnabled(false);
		scroller.setVerticalScrollBarEnabled(false);
		scroller.addView(mTrack);

		// The last argument makes the window focusable, so it takes key events such as back while
		// it is shown.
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
		// Values are rounded density pixels: 8 dp at density 1.5 is 8*1.5+0.5 = 12.5, cut to 12
		// px.
		int pad = dp(mVertical ? 10 : 8);
		TextView item = new TextView(mContext);
		item.setText(action.getTitle());
		item.setTextColor(Color.WHITE);
		if (mVertical) {
			item.setTextSize(16);
			item.setGravity(Gravity.CENTER_VERTICAL);
			item.setMinWidth(dp(180));
			item.setPadding(pad, pad, dp(24), pad);
			item.setCompoundDrawablePadding(pad);
		} else {
			item.setGravity(Gravity.CENTER);
			item.setPadding(pad, pad, pad, pad);
			item.setCompoundDrawablePadding(dp(4));
		}
		Drawable icon = action.getIcon();
		if (icon != null) {
			// A copy, so the bounds set here do not move an icon that is also shown elsewhere.
			if (icon.getConstantState() != null) {
				// A drawable with no constant state cannot be copied this way, so the caller's own
				// instance is bounded in place.
				icon = icon.getConstantState().newDrawable(mContext.getResources());
			}
			icon.setBounds(0, 0, dp(32), dp(32));
			if (mVertical) {
				item.setCompoundDrawables(icon, null, null, null);
			} else {
				item.setCompoundDrawables(null, icon, null, null);
			}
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
		// Vertical items fill the list's width so the whole row is clickable, while horizontal
		// items wrap their content.
		mTrack.addView(item, new LinearLayout.LayoutParams(mVertical ? LayoutParams.MATCH_PARENT
				: LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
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
