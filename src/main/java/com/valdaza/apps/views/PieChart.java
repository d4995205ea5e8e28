/*
 * Custom view that paints the slices list as a pie chart exactly once. onDraw only does work while
 * state is 1, then sets state to 2, so later redraws paint nothing until state is set back to 1.
 */
package com.valdaza.apps.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class PieChart extends View {
	private int state = 0;
	private int paddingLeft;
	private int paddingTop;
	private int paddingRight;
	private int paddingBottom;
	private int width;
	private int height;
	private int backgroundColor;
	private float sweepAngle;
	private float startAngle;
	private long total;
	private List<PieChartSlice> slices;
	private Paint fillPaint = new Paint();
	private Paint strokePaint = new Paint();
	
	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (state == 1) {
			canvas.drawColor(backgroundColor);
			fillPaint.setAntiAlias(true);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(0);
			fillPaint.setStrokeWidth(0.5f);
			strokePaint.setAntiAlias(true);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setColor(0);
			strokePaint.setStrokeWidth(0.5f);
			RectF area;
			// The pie's bounding box is the view size minus the padding on each side.
			area = new RectF(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom);
			startAngle = 30f;
			for (int i = 0; i < slices.size(); i++) {
				PieChartSlice slice = slices.get(i);
				fillPaint.setColor(slice.color);
				// Casting to float before dividing keeps fractions; e.g. value 25 of total 100
				// gives a 90 degree sweep. Each slice starts where the previous one ended,
				// beginning 30 degrees clockwise from the 3 o'clock position.
				sweepAngle = (float)slice.value / total * 360f;
				canvas.drawArc(area, startAngle, sweepAngle, true, fillPaint);
				// The stroke is drawn over the same wedge after the fill, so the edge sits on top.
				canvas.drawArc(area, startAngle, sweepAngle, true, strokePaint);
				startAngle += sweepAngle;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			state = 2;
		}
	}
}
