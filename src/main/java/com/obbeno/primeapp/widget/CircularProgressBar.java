/*
 * Setters store the stroke width, colours, max and progress, then invalidate, and onDraw works out
 * the ring's bounds again on every pass from the current size, padding and stroke width.
 */
package com.obbeno.primeapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A progress ring: a full circle in the background colour and, over it, an arc for progress / max in the
 * primary colour, starting at the top.
 */
public class CircularProgressBar extends View {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int max = 100;
    private int progress;

    public CircularProgressBar(Context context) {
        super(context);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        primaryPaint.setStyle(Paint.Style.STROKE);
    }

    public void setCircleWidth(float width) {
        backgroundPaint.setStrokeWidth(width);
        primaryPaint.setStrokeWidth(width);
        invalidate();
    }

    /**
     * Colours the ring, not the view's background.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    public void setPrimaryColor(int color) {
        primaryPaint.setColor(color);
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insets by half the stroke, because a stroke is centred on the oval's edge; a width of 10
        // gives an inset of 5, keeping the ring inside the padding.
        float inset = backgroundPaint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset, getWidth() - getPaddingRight() - inset,
                getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(bounds, backgroundPaint);
        // When max is 0 or less only the background ring is drawn, which avoids dividing by zero.
        // Progress above max is clamped, so 150 of 100 sweeps 360 degrees, while 25 of 100 sweeps
        // 90 degrees clockwise from -90, the top.
        if (max > 0) {
            canvas.drawArc(bounds, -90, 360f * Math.min(progress, max) / max, false, primaryPaint);
        }
    }
}
