/*
 * Draws a grey track, a blue fill up to the thumb and a white thumb circle, with the value above
 * it when the title is shown. Down and move touches set value from x and fire the callback only
 * when the value changes. setRange and setValue store their arguments unclamped; only touches
 * clamp to the range.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Horizontal slider: touch x maps linearly from the left edge (min) to the right edge (max). */
public class lx2bSlider extends View {
    public interface Callback {
        void onlx2bSliderValueChange(lx2bSlider v);
    }

    public Callback callback;
    public int value = 0;

    private int min = 0, max = 100;
    private boolean titleShow = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public lx2bSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRange(int min, int max) {
        this.min = min;
        this.max = max;
        invalidate();
    }

    public void setValue(int v) {
        value = v;
        invalidate();
    }

    public void setTitleShow(boolean show) {
        titleShow = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // With a title the track sits in the lower half, the value above the thumb.
        float cy = titleShow ? h * 0.72f : h * 0.5f;
        // The radius is capped at half the width so the thumb always fits across.
        float r = Math.min(titleShow ? h * 0.22f : h * 0.4f, w / 2);
        // An empty or inverted range puts the thumb at the left end.
        float frac = max > min ? (value - min) / (float) (max - min) : 0;
        // Clamped so the thumb stays inside the view; with range 0..100, value 50 and w 200, cx is
        // 100.
        float cx = Math.max(r, Math.min(w - r, frac * w));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF808080);
        canvas.drawRect(r, cy - r * 0.25f, w - r, cy + r * 0.25f, paint);
        paint.setColor(0xFF2196F3);
        canvas.drawRect(r, cy - r * 0.25f, cx, cy + r * 0.25f, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r, paint);
        if (titleShow) {
            String t = String.valueOf(value);
            paint.setTextSize(h * 0.4f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(t, cx, h * 0.42f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int a = event.getActionMasked();
        if ((a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_MOVE) && getWidth() > 0) {
            // With range 0..100 and w 200, x = 150 gives 75.
            int v = min + Math.round(event.getX() / getWidth() * (max - min));
            // A move can go past either edge, so x outside the view is clamped to min or max.
            v = Math.max(min, Math.min(max, v));
            if (v != value) {
                value = v;
                invalidate();
                if (callback != null) callback.onlx2bSliderValueChange(this);
            }
        }
        return true;
    }
}
