/*
 * Draws a flattened, pseudo-3D pie chart: addSector collects values and colors, onLayout turns
 * them into Path objects in an unrotated circular space, and onDraw replays those paths through
 * one transform matrix. The matrix squashes the circle and turns it by 90 degrees, so the leftward
 * shadow offset built into the paths appears below the pie on screen. Paths are rebuilt only in
 * onLayout, which must run after sectors change before they show up.
 */
package com.valdaza.apps.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

public class PieChartView extends View {
    /**
     * The first eleven sector colors; colorForIndex falls back to random ones past the end.
     */
    public static final int[] palette = {
        0xFF202B30, 0xFF4E7178, 0xFF4FA9B8, 0xFF033039, 0xFF217181,
        0xFF4A93A2, 0xFF74C0CF, 0xFFA0D6E1, 0xFFBCE3EA, 0xFFD2FCFF,
        0xFFF1F7E2,
    };

    public static int colorForIndex(int index) {
        if (index < palette.length && index >= 0) {
            return palette[index];
        } else {
            Random rnd = new Random();
            int color = 0xFF000000;
            // Packs three random bytes as red, green and blue under a fixed 0xFF alpha, so the
            // result is always opaque. A new color comes back on every call, so an out-of-range
            // index has no stable color.
            color += (rnd.nextInt(0x100) * 0x100 + rnd.nextInt(0x100)) * 0x100 + rnd.nextInt(0x100);
            return color;
        }
    }

    static Paint createSectorPaint(int color, Resources resources) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        // The gradient radius is 280 dp truncated to whole pixels, e.g. 420 at density 1.5.
        float radius = (int) (280.0F * resources.getDisplayMetrics().density);

        // Gradient from the color to a darker, less saturated shade of it
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Halving value and saturation gives the shade the gradient fades to; e.g. HSV (200, 0.8,
        // 0.6) fades to (200, 0.4, 0.3).
        hsv[2] /= 2.0F;
        hsv[1] /= 2.0F;
        int shadeColor = Color.HSVToColor(hsv);
        // Centered on the origin and mirrored, the gradient swings back and forth between the
        // color and its shade every radius length.
        paint.setShader(new RadialGradient(0.0F, 0.0F, radius, color, shadeColor, Shader.TileMode.MIRROR));
        return paint;
    }

    private ArrayList<PieSector> sectors = new ArrayList<PieSector>();
    private Matrix transform = new Matrix();
    private Paint strokePaint = new Paint();
    private Path shadowFillPath = new Path();
    private Path shadowStrokePath = new Path();
    private Path outlinePath = new Path();
    private int shadowOffset;
    private int startAngle;

    public PieChartView(Context context) {
        this(context, null);
    }

    public PieChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Prepare strokePaint
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(0.5f * getResources().getDisplayMetrics().density);
        strokePaint.setAntiAlias(true);

        // Shadow depth is 15 dp in pixels: the horizontal distance between the pie and its shadow
        // ellipse before the transform.
        shadowOffset = (int) (15 * getResources().getDisplayMetrics().density);

        // Make sure the view gets drawn
        setWillNotDraw(false);
    }

    public final void addSector(double value, int color) {
        // Only stores the sector; its paths stay empty until the next onLayout.
        sectors.add(new PieSector(this, value, color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Apply the planar transformation matrix to the canvas
        canvas.concat(transform);

        // Draw shadow
        for (PieSector sector : sectors) {
            // Shadows are painted first so the pie drawn next covers all but the strip outside it.
            canvas.drawPath(sector.shadowPath, sector.paint);
        }
        canvas.drawPath(shadowStrokePath, strokePaint);

        // Draw graphs and outlines
        for (PieSector sector : sectors) {
            canvas.drawPath(sector.path, sector.paint);
            canvas.drawPath(sector.outlinePath, strokePaint);
        }
        // The full outer ellipse is stroked last so it sits on top of every sector.
        canvas.drawPath(outlinePath, strokePaint);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        final float cx = getWidth() / 2, cy = getHeight() / 2;

        // Flatten the pie and rotate it around the view's center
        transform.reset();
        // Scaling happens before the rotation, so the 0.665 factor on the path's x axis ends up
        // shrinking the screen height. The -90 degree turn then maps a path offset toward negative
        // x to screen downwards, which places the shadow below the pie.
        transform.postScale(0.665f, 0.95f, cx, cy);
        transform.postRotate(-90, cx, cy);

        // Calculate total value
        long total = 0;
        for (PieSector sector : sectors) {
            sector.path.reset();
            sector.shadowPath.reset();
            sector.outlinePath.reset();
            total += sector.value;
        }
        shadowFillPath.reset();
        shadowStrokePath.reset();
        outlinePath.reset();
        // With a zero total there is nothing to divide by; the paths were just cleared, so the
        // view redraws empty.
        if (total == 0) {
            invalidate();
            return;
        }
        final int w = getWidth(), h = getHeight();
        RectF boundsOuter = new RectF(0, 0, w, h);
        RectF boundsInner = new RectF();
        boundsInner.set(boundsOuter);
        // The shadow ellipse is the outer one shifted left by shadowOffset in path space.
        boundsInner.offset(-shadowOffset, 0);

        // Add the shadow circle
        shadowFillPath.addOval(boundsInner, Path.Direction.CW);
        shadowStrokePath.addOval(boundsInner, Path.Direction.CW);

        // Add the outline
        outlinePath.addOval(boundsOuter, Path.Direction.CW);

        // Angles follow Path arcs: 0 at the positive x axis, growing clockwise. Each sector starts
        // where the previous one ended.
        int partialAngle = startAngle;
        for (PieSector sector : sectors) {
            // Calculate the sector's angle
            final int sectorAngle = (int) (sector.value * 360 / total);

            // Calculate the angle of the next sector
            final int nextAngle = partialAngle + sectorAngle;

            // Make sure we're within 360 degrees
            final float angleMod1 = partialAngle % 360, angleMod2 = nextAngle % 360;

            // Are we in the left half?
            final boolean leftHalf1 = angleMod1 > 90 && angleMod1 < 270;
            // Only edges strictly between 90 and 270 degrees face the shadow. E.g. values 1, 1, 2
            // give 0 to 90 (no shadow, both ends on the limits), 90 to 180 (shadow 90 to 180) and
            // 180 to 360 (shadow 180 to 270).
            final boolean leftHalf2 = angleMod2 > 90 && angleMod2 < 270;
            sector.path.moveTo(boundsOuter.centerX(), boundsOuter.centerY());
            // Each sector angle is truncated to whole degrees, e.g. values 1 and 6 of total 7 give
            // 51 and 308, so the sectors can add up to less than 360.
            sector.path.arcTo(boundsOuter, partialAngle, sectorAngle);
            sector.path.lineTo(boundsOuter.centerX(), boundsOuter.centerY());

            // Only add shadow for this piece if we're in the left half
            if (leftHalf1 || leftHalf2) {
                // Calculate the starting angle
                final float shadowStartAngle = leftHalf1 ? partialAngle : 90;
                // A sector crossing a half boundary has its shadow cut off at 90 or 270.
                final float shadowEndAngle = leftHalf2 ? nextAngle : 270;
                final float shadowSweepAngle = shadowEndAngle - shadowStartAngle;

                // Start at the starting angle of the outer ellipse
                sector.shadowPath.moveTo(boundsOuter.centerX(), boundsOuter.centerY());
                // A zero-sweep arcTo only draws a line to the point at that angle on the outer
                // ellipse. From there the path steps shadowOffset left onto the shadow ellipse,
                // runs along it, steps back, and returns along the outer arc, closing a band
                // between the two.
                sector.shadowPath.arcTo(boundsOuter, shadowStartAngle, 0);

                // Move to the position on the inner shadow
                sector.shadowPath.rLineTo(-shadowOffset, 0);

                // Draw the shadow arc for this piece
                sector.shadowPath.arcTo(boundsInner, shadowStartAngle, shadowSweepAngle);

                // Move back to the outer arc
                sector.shadowPath.rLineTo(shadowOffset, 0);

                // Draw the remainder of the outer arc back to the start
                sector.shadowPath.arcTo(boundsOuter, shadowEndAngle, -shadowSweepAngle);
            }

            // Draw the outline of the section
            sector.outlinePath.moveTo(boundsOuter.centerX(), boundsOuter.centerY());
            // Each radial edge is stroked from the center to the rim, and extended by shadowOffset
            // toward the shadow when that edge lies in the shadow half.
            sector.outlinePath.arcTo(boundsOuter, partialAngle, 0);
            if (leftHalf1) {
                sector.outlinePath.rLineTo(-shadowOffset, 0);
            }
            sector.outlinePath.moveTo(boundsOuter.centerX(), boundsOuter.centerY());
            sector.outlinePath.arcTo(boundsOuter, nextAngle, 0);
            if (leftHalf2) {
                sector.outlinePath.rLineTo(-shadowOffset, 0);
            }
            partialAngle = nextAngle;
        }
        // Requests a redraw so the rebuilt paths are painted.
        invalidate();
    }
}
