/*
 * Draws a padded horizontal bar as up to three solid rectangles laid end to end, with widths taken
 * from the fractions given to setRatios. onMeasure gives it a thin default height, and onDraw
 * walks the parts left to right through drawPart, each starting where the last one ended.
 */
package com.valdaza.app.manager.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal storage bar in three coloured parts: other used space, apps and free space, each
 * as a fraction of the width. Whatever the fractions leave is not drawn.
 */
public class LinearColorBar extends View {

	private static final int COLOR_OTHER = 0xFFFFAA00;
	private static final int COLOR_APPS = 0xFF33B5E5;
	private static final int COLOR_FREE = 0xFF99CC00;

	/**
	 * These start at zero, so the bar draws nothing until setRatios is called.
	 */
	private float mOtherRatio, mAppsRatio, mFreeRatio;
	private final Paint mPaint = new Paint();

	public LinearColorBar(Context context) {
		super(context);
	}

	public LinearColorBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRatios(float other, float apps, float free) {
		mOtherRatio = other;
		mAppsRatio = apps;
		mFreeRatio = free;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a fixed height the bar takes a thin strip, not all the room it is offered.
		int height = Math.max(getSuggestedMinimumHeight(),
				(int) (12 * getResources().getDisplayMetrics().density + 0.5f));
		// resolveSize keeps the 12 dp default unless the parent's spec is exact or allows less. At
		// density 2 that default is 12*2+0.5 = 24.5, cut to 24 px.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int left = getPaddingLeft();
		int right = getWidth() - getPaddingRight();
		int top = getPaddingTop();
		int bottom = getHeight() - getPaddingBottom();
		float width = right - left;

		float x = left;
		x = drawPart(canvas, x, width * mOtherRatio, right, top, bottom, COLOR_OTHER);
		x = drawPart(canvas, x, width * mAppsRatio, right, top, bottom, COLOR_APPS);
		drawPart(canvas, x, width * mFreeRatio, right, top, bottom, COLOR_FREE);
	}

	/** Draws one part from x, clipped to the bar, and returns where the next part starts. */
	private float drawPart(Canvas canvas, float x, float length, int right, int top, int bottom,
			int color) {
		// Negative lengths count as zero, and the end never passes right. With no padding, a 200
		// px width and ratios 0.5, 0.7, 0.1, the parts end at 100, 200 and 200, so the last part
		// is skipped.
		float end = Math.min(right, x + Math.max(0, length));
		if (end > x) {
			mPaint.setColor(color);
			canvas.drawRect(x, top, end, bottom, mPaint);
		}
		return end;
	}
}
