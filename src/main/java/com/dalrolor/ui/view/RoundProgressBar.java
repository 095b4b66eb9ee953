/*
 * Draws a circular progress indicator from a single clamped value. The constructor sizes all three
 * paints in density-independent units, setProgress stores the value and schedules a redraw, and
 * onDraw fits a square ring into the view's centre, sweeps an arc proportional to the value and
 * centres the percentage text. Progress access is synchronized, so the value can be set from
 * another thread while drawing reads it.
 */
package com.dalrolor.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress: a faint ring, an arc for the done part clockwise from the top, and the
 * percentage in the middle. Progress runs from 0 to 100.
 */
public class RoundProgressBar extends View {

    private static final int MAX = 100;

    /**
     * Ring and arc share the same stroke width, so the arc lies exactly over the ring.
     */
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        // At density 2 the stroke is 8 px wide, so onDraw insets the oval by 4 px.
        ringPaint.setStrokeWidth(4 * density);
        ringPaint.setColor(0x55FFFFFF);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(4 * density);
        arcPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * density);
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public synchronized void setProgress(int progress) {
        // Clamping keeps the sweep within one full turn: 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(MAX, progress));
        // postInvalidate rather than invalidate, so this may be called off the UI thread.
        postInvalidate();
    }

    public synchronized int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by half the stroke so the stroke stays inside the view and is not
        // clipped.
        float half = ringPaint.getStrokeWidth() / 2f;
        // Width 200 and height 100 give size 100, left 50 and top 0, a centred square.
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        oval.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawOval(oval, ringPaint);
        // Starting at -90 degrees puts the start at the top; progress 25 sweeps 360 * 25 / 100 =
        // 90 degrees, ending at three o'clock.
        canvas.drawArc(oval, -90, 360f * progress / MAX, false, arcPaint);
        // ascent is negative, so subtracting the mean of descent and ascent lowers the baseline
        // until the glyphs sit vertically centred.
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(progress + "%", getWidth() / 2f, baseline, textPaint);
    }
}
