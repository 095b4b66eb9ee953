// Stand-in for the AbAndroid crop view (com.ab.view.cropimage.CropImageView).
package com.ab.view.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows the image being cropped with the crop square framed over it; dragging moves the square.
 * The square is kept in bitmap pixels.
 */
public class CropImageView extends ImageView {

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private Bitmap bitmap;
    private Rect cropRect;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        shadePaint.setColor(0x88000000);
    }

    /**
     * Drops the image and the crop square.
     */
    public void clear() {
        bitmap = null;
        cropRect = null;
        setImageBitmap(null);
    }

    /**
     * Shows the bitmap fitted to the view, with no crop square until one is set.
     */
    public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
        // This stub ignores resetSupp and always shows the new bitmap plainly fitted, whereas the
        // library's gallery-based view uses it to decide whether the user's zoom over the base fit
        // is reset as well.
        this.bitmap = bitmap;
        cropRect = null;
        setImageBitmap(bitmap);
    }

    void setCropRect(Rect rect) {
        cropRect = rect;
        invalidate();
    }

    Rect getCropRect() {
        return cropRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropRect == null) {
            return;
        }
        RectF frame = new RectF(cropRect);
        getImageMatrix().mapRect(frame);
        frame.offset(getPaddingLeft(), getPaddingTop());
        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, 0, w, frame.top, shadePaint);
        canvas.drawRect(0, frame.bottom, w, h, shadePaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, w, frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (cropRect == null || bitmap == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float[] values = new float[9];
                getImageMatrix().getValues(values);
                float scale = values[android.graphics.Matrix.MSCALE_X];
                int dx = (int) ((event.getX() - lastX) / scale);
                int dy = (int) ((event.getY() - lastY) / scale);
                dx = Math.max(-cropRect.left, Math.min(dx, bitmap.getWidth() - cropRect.right));
                dy = Math.max(-cropRect.top, Math.min(dy, bitmap.getHeight() - cropRect.bottom));
                cropRect.offset(dx, dy);
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
