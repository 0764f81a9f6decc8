/*
 * Starts hidden. show fills in the title, message and button texts, makes the prompt visible, then
 * passes the message view to onShow so the caller can change it. Cancel reports Cancel and then
 * hides; Ok only reports, so the callback must call hide. Each show replaces the callback, so
 * results go to the last caller.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Overlay prompt: a centred box with a title, a message and cancel / ok buttons over a dimmed screen. */
public class lxPromitView extends FrameLayout {
    public interface Callback {
        void onShow(lxPromitView view, TextView messageTextView);

        void onResult(lxPromitView view, Result what);
    }

    public enum Result { Ok, Cancel }

    private final TextView titleText, msgText, cancelBtn, okBtn;
    /**
     * When null, Cancel still hides the prompt and Ok does nothing.
     */
    private Callback cb;

    public lxPromitView(Context context) {
        super(context);
        float dp = getResources().getDisplayMetrics().density;
        setBackgroundColor(0x99000000);
        setClickable(true); // eats touches while shown
        setVisibility(GONE);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * dp);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(12 * dp);
        bg.setColor(0xFF303030);
        box.setBackground(bg);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // 48 dp margins on each side; the box fills the width left between them.
        lp.setMargins((int) (48 * dp), 0, (int) (48 * dp), 0);
        addView(box, lp);

        titleText = new TextView(context);
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(18);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setGravity(Gravity.CENTER);
        box.addView(titleText);
        msgText = new TextView(context);
        msgText.setTextColor(Color.WHITE);
        msgText.setTextSize(15);
        msgText.setPadding(0, pad, 0, pad);
        box.addView(msgText);

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        box.addView(row);
        // Cancel is on the left and Ok on the right, in the order they are added.
        cancelBtn = button(row, 0xFF606060, dp);
        okBtn = button(row, 0xFF1E88E5, dp);
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // onResult runs before hide, so the callback still sees the prompt visible.
                if (cb != null) cb.onResult(lxPromitView.this, Result.Cancel);
                hide();
            }
        });
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding is left to the callback.
                if (cb != null) cb.onResult(lxPromitView.this, Result.Ok);
            }
        });
    }

    private TextView button(LinearLayout row, int color, float dp) {
        TextView t = new TextView(getContext());
        t.setTextColor(Color.WHITE);
        t.setTextSize(16);
        t.setGravity(Gravity.CENTER);
        t.setClickable(true);
        t.setPadding(0, (int) (10 * dp), 0, (int) (10 * dp));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(10 * dp);
        bg.setColor(color);
        t.setBackground(bg);
        // Zero width with weight 1 gives both buttons an equal share of the row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins((int) (8 * dp), 0, (int) (8 * dp), 0);
        row.addView(t, lp);
        return t;
    }

    public void show(String title, String message, String cancelText, String okText, int unused, Callback callback) {
        cb = callback;
        titleText.setText(title);
        msgText.setText(message);
        cancelBtn.setText(cancelText);
        okBtn.setText(okText);
        setVisibility(VISIBLE);
        // Runs after the texts are set and the prompt is visible, so onShow can replace the
        // message.
        if (callback != null) callback.onShow(this, msgText);
    }

    public void hide() {
        // Keeps cb, which the next show replaces.
        setVisibility(GONE);
    }
}
