/*
 * Stand-in for HoloGraphLibrary's PieGraph (com.echo.holographlibrary; no registry serves it):
 * a View inflated from XML that draws its slices as a ring of arcs, each sweeping an angle in
 * proportion to its value, clockwise from the top. It never consumes touches, so a click on it
 * reaches its parent (the home tile around the pies opens Challenges).
 */
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PieGraph extends View {

    // Ring thickness, as a fraction of the radius.
    private static final float THICKNESS_RATIO = 0.3f;

    private final List<PieSlice> slices = new ArrayList<PieSlice>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public PieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        setClickable(false);
        setFocusable(false);
    }

    public void removeSlices() {
        slices.clear();
        invalidate();
    }

    public void addSlice(PieSlice slice) {
        slices.add(slice);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float total = 0;
        for (PieSlice slice : slices) {
            if (slice.getValue() > 0) {
                total += slice.getValue();
            }
        }
        if (total <= 0) {
            return;
        }

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f;
        if (radius <= 0) {
            return;
        }
        float thickness = radius * THICKNESS_RATIO;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float r = radius - thickness / 2f;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        paint.setStrokeWidth(thickness);

        float start = -90f;
        for (PieSlice slice : slices) {
            if (slice.getValue() <= 0) {
                continue;
            }
            float sweep = 360f * slice.getValue() / total;
            paint.setColor(slice.getColor());
            canvas.drawArc(oval, start, sweep, false, paint);
            start += sweep;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Leave touches to the parent.
        return false;
    }
}
