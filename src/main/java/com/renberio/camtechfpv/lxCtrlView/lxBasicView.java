package com.renberio.camtechfpv.lxCtrlView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * One control of the flight panel: its word drawn on one solid rounded shape, in offColor while
 * off and onColor while on. Clicks are handled by the panel (an OnClickListener it sets).
 */
public class lxBasicView extends View {
    public String text;
    public boolean state = false;
    public int onColor = 0xFF1E6FD9;
    public int offColor = 0xFF444444;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public lxBasicView(Context context, String text, int onColor) {
        super(context);
        this.text = text;
        this.onColor = onColor;
        edge.setStyle(Paint.Style.STROKE);
        edge.setColor(0x99FFFFFF);
        label.setColor(Color.WHITE);
        label.setTextAlign(Paint.Align.CENTER);
        label.setFakeBoldText(true);
    }

    public String getText() {
        return text;
    }

    public void setText(String t) {
        text = t;
        invalidate();
    }

    public boolean getState() {
        return state;
    }

    public void setState(boolean b) {
        state = b;
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        float sw = Math.max(1f, Math.min(w, h) * 0.04f);
        rect.set(sw / 2, sw / 2, w - sw / 2, h - sw / 2);
        float r = Math.min(w, h) * 0.3f;
        int c = state ? onColor : offColor;
        if (isPressed()) {
            // A finger on it: a lighter shade of the same colour.
            c = Color.rgb(Math.min(255, Color.red(c) + 50), Math.min(255, Color.green(c) + 50),
                    Math.min(255, Color.blue(c) + 50));
        }
        fill.setColor(c);
        canvas.drawRoundRect(rect, r, r, fill);
        edge.setStrokeWidth(sw);
        canvas.drawRoundRect(rect, r, r, edge);
        if (text == null || text.length() == 0) {
            return;
        }
        // Text at 45% of the height, smaller when the word is wider than the shape.
        label.setTextSize(h * 0.45f);
        float tw = label.measureText(text);
        if (tw > w * 0.88f) {
            label.setTextSize(h * 0.45f * w * 0.88f / tw);
        }
        Paint.FontMetrics fm = label.getFontMetrics();
        canvas.drawText(text, w / 2f, h / 2f - (fm.ascent + fm.descent) / 2, label);
    }
}
