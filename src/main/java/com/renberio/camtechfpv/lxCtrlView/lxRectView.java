/*
 * Draws two stroked boxes stored as fractions of the view size (a thin yellow target and a thick
 * green shown box) and reports taps as fractional points. The setters may run on other threads:
 * they swap in new arrays under lock and call postInvalidate. onDraw copies both references under
 * the same lock before drawing. A touch is a tap only when the up point is within touch slop of
 * the down point on both axes.
 */
package com.renberio.camtechfpv.lxCtrlView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/** Tracking overlay: the device's target box, the box shown to the user, and taps to pick a target. */
public class lxRectView extends View {
    public interface Callback {
        void onlxRectViewClickCbk(PointF pt);
    }

    public Callback callback;

    private final Object lock = new Object();
    /**
     * For example, {0.25, 0.25, 0.75, 0.75} on a 400×200 view draws from 100,50 to 300,150.
     */
    private float[] target; // l, t, r, b as fractions of the view
    private float[] shown;
    private final Paint targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint showPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int slop;
    private float downX, downY;

    public lxRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        targetPaint.setStyle(Paint.Style.STROKE);
        targetPaint.setColor(Color.YELLOW);
        targetPaint.setStrokeWidth(1.5f * dp);
        showPaint.setStyle(Paint.Style.STROKE);
        showPaint.setColor(Color.GREEN);
        showPaint.setStrokeWidth(4 * dp);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    // May be called from a non-UI thread.
    public void setTargetRect(float l, float t, float r, float b) {
        synchronized (lock) {
            // A fresh array each time, so onDraw never reads one that is half written.
            target = new float[]{l, t, r, b};
        }
        postInvalidate();
    }

    // May be called from a non-UI thread.
    public void setShowRect(float l, float t, float r, float b) {
        synchronized (lock) {
            shown = new float[]{l, t, r, b};
        }
        postInvalidate();
    }

    public void clear() {
        synchronized (lock) {
            target = null;
            shown = null;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] tg, sh;
        synchronized (lock) {
            tg = target;
            sh = shown;
        }
        int w = getWidth(), h = getHeight();
        // A null box is not drawn; clear sets both to null.
        if (tg != null) canvas.drawRect(tg[0] * w, tg[1] * h, tg[2] * w, tg[3] * h, targetPaint);
        if (sh != null) canvas.drawRect(sh[0] * w, sh[1] * h, sh[2] * w, sh[3] * h, showPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float x = event.getX(), y = event.getY();
                // Both offsets must stay within slop pixels; a drag or a zero-sized view sends
                // nothing.
                if (Math.abs(x - downX) <= slop && Math.abs(y - downY) <= slop && callback != null
                        && getWidth() > 0 && getHeight() > 0) {
                    // For example, a tap at 200,50 on a 400×200 view reports (0.5, 0.25).
                    callback.onlxRectViewClickCbk(new PointF(x / getWidth(), y / getHeight()));
                }
                return true;
        }
        // Every event is consumed, so this view also keeps the touches it does not use.
        return true;
    }
}
