/*
 * Lays out the tab title views in one horizontal row and scrolls that row to follow a ViewPager.
 * The pager must be given this view as its page-change listener. setAdapter builds the children
 * and records each tab's colour. onLayout places the tabs and then centres the current one. Page
 * scroll callbacks update mPosition and mOffset, and every update runs updateTabs and updateScroll
 * in turn.
 */
package com.valdaza.app.manager.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Row of tab titles above the pager. The row follows the pager's scroll so that the current tab
 * stays centred, and the tab nearest the centre is marked selected. On a page change it sends
 * the handler given to setHandler an empty message (what 0, arg1 the new position).
 */
public class SwipeyTabs extends ViewGroup implements ViewPager.OnPageChangeListener {

	private SwipeyTabsAdapter mAdapter;
	private Handler mHandler;
	/**
	 * mPosition and mOffset mirror the pager's last report: the page at the left and the fraction
	 * (0 to under 1) of the way to the next page.
	 */
	private int mPosition;
	private float mOffset;
	/** Each tab's own text colour, or 0 where it already follows the selected state. */
	private int[] mTabColors;

	public SwipeyTabs(Context context) {
		super(context);
	}

	public SwipeyTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(SwipeyTabsAdapter adapter) {
		mAdapter = adapter;
		removeAllViews();
		mPosition = 0;
		mOffset = 0;
		// A null adapter leaves the view with no tabs and an empty colour array.
		int count = adapter == null ? 0 : adapter.getCount();
		mTabColors = new int[count];
		for (int i = 0; i < count; i++) {
			// Every child comes from the adapter as a TextView. updateTabs relies on this when it
			// casts the children, and when it indexes mTabColors by child index.
			TextView tab = adapter.getTab(i, this);
			ColorStateList colors = tab.getTextColors();
			// 0 marks a colour list that already changes with the selected state.
			mTabColors[i] = colors.isStateful() ? 0 : colors.getDefaultColor();
			addView(tab);
		}
		// The selection is set now, but the scroll has to wait for onLayout, because centerOf
		// needs the children's laid-out positions.
		updateTabs();
		requestLayout();
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Each tab is measured with this view's own specs, so a tab keeps its natural width
			// even if the whole row is wider than the view.
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// The height is the tallest tab plus vertical padding. For example, tabs of 40 and 48 px
		// with 4 px padding top and bottom give 56.
		int height = maxHeight + getPaddingTop() + getPaddingBottom();
		height = Math.max(height, getSuggestedMinimumHeight());
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Each tab is centred vertically. With 48 px of inner height, a 40 px tab gets y = top
		// padding + 4.
		int innerHeight = b - t - getPaddingTop() - getPaddingBottom();
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int y = getPaddingTop() + (innerHeight - h) / 2;
			child.layout(x, y, x + w, y + h);
			// The tabs sit edge to edge from the left padding onwards. The row may be wider than
			// the view, and scrolling brings the rest into sight.
			x += w;
		}
		// The scroll is recomputed on every layout, because tab positions or the view width may
		// have changed.
		updateScroll();
	}

	/**
	 * Scrolls the row so the centre of the current tab, moved towards the next tab by the
	 * pager's scroll offset, sits at the centre of this view.
	 */
	private void updateScroll() {
		int count = getChildCount();
		// mPosition can be beyond the child count if the adapter changed while the pager still
		// reported an old page, so such a call does nothing.
		if (count == 0 || mPosition >= count) {
			return;
		}
		float center = centerOf(mPosition);
		if (mOffset > 0 && mPosition + 1 < count) {
			// The centre is moved part of the way towards the next tab. For centres at 100 and 250
			// with an offset of 0.4, this gives 160, and with a width of 320 the scroll is 0.
			center += (centerOf(mPosition + 1) - center) * mOffset;
		}
		// The scroll may be negative for the first tab. This leaves empty space on its left so
		// that it still sits in the middle.
		scrollTo(Math.round(center - getWidth() / 2f), 0);
	}

	private float centerOf(int index) {
		View child = getChildAt(index);
		return (child.getLeft() + child.getRight()) / 2f;
	}

	/** Marks the tab that is nearest the centre selected. */
	private void updateTabs() {
		// The selection flips halfway between pages. For example, position 1 with an offset of 0.6
		// rounds to 2.
		int selected = Math.round(mPosition + mOffset);
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			boolean isSelected = (i == selected);
			tab.setSelected(isSelected);
			int color = mTabColors[i];
			if (color != 0) {
				// A tab that is not selected keeps its RGB but gets alpha 0x80. For example,
				// 0xFF336699 becomes 0x80336699.
				tab.setTextColor(isSelected ? color : (color & 0x00FFFFFF) | 0x80000000);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mPosition = position;
		mOffset = positionOffset;
		updateTabs();
		updateScroll();
	}

	@Override
	public void onPageSelected(int position) {
		mPosition = position;
		// A settled page has no offset, so the row snaps to the centre of the selected tab.
		mOffset = 0;
		updateTabs();
		updateScroll();
		// The handler reads the current tab from the pager itself. The message is queued, so it
		// runs after the pager has finished changing pages.
		if (mHandler != null) {
			mHandler.obtainMessage(0, position, 0).sendToTarget();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
