/*
 * Builds a dimmed page of button rows over the GL view: back, ripple, roll and record-quality
 * toggles, a three-way split choice, a three-way content-mode choice and a hidden gesture hint.
 * Each click changes a field, pushes the change to the lxEglView if setGlView gave one, and calls
 * refresh, which repaints every button from those fields. Roll only flips a flag that the host
 * reads through getBRoll. Ripple state and phase are volatile because setWaterRippleAddSpeed runs
 * on the screen's loop thread. updateFlowView is the only way vr3d changes, and while it is set
 * the split row is locked.
 */
package com.renberio.camtechfpv.lxCtrlView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxProLib.lxEglView;

/** The "more" page that slides in over the video: filters, split, content mode, record quality. */
public class lxMvView extends FrameLayout {
    public interface Callback {
        void onlxMvViewBackCbk(lxMvView e);
    }

    /**
     * ON (green) paints an active button and OFF (grey) an inactive one; paint picks between the
     * two.
     */
    private static final int ON = 0xFF2E7D32, OFF = 0xFF505050;

    public Callback callback;
    /**
     * The Rec HQ button flips this between 0 and 1 and is lit only at 1; writing it directly
     * repaints nothing until the next refresh.
     */
    public int recMode = 0;

    /**
     * Null until setGlView is called; every push to the renderer checks it, so without one the
     * page only stores state.
     */
    private lxEglView glView;
    // read by the screen's loop thread
    private volatile boolean waterRipple = false;
    private volatile boolean bRoll = false;
    private boolean vr3d = false;
    /**
     * An index 0..2 into splitBtns, labelled 1, 2 and 4; glView.setSplit gets the index, not the
     * label, so tapping "4" stores 2.
     */
    private int split = 0;
    private int cMode = 0;
    /**
     * Grows by each setWaterRippleAddSpeed step and is never reset, so ripple turned back on
     * resumes at the current phase.
     */
    private volatile float phase = 0;

    private final LinearLayout page;
    private final TextView rippleBtn, rollBtn, recBtn, gestureText;
    private final TextView[] splitBtns = new TextView[3];
    private final TextView[] modeBtns = new TextView[3];

    public lxMvView(Context context) {
        super(context);
        setBackgroundColor(0xB0000000);
        setClickable(true); // the page takes the touches behind it
        page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        // newRow appends to page, so the order of newRow calls sets the rows from top to bottom.
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        LinearLayout row = newRow();
        addButton(row, "Back", OFF).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onlxMvViewBackCbk(lxMvView.this);
            }
        });

        row = newRow();
        rippleBtn = addButton(row, "Ripple", OFF);
        rippleBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                waterRipple = !waterRipple;
                if (glView != null) {
                    // Passes the current phase so the effect continues where the loop thread left
                    // it; requestRender redraws now instead of on the next frame.
                    glView.setWaterRipple(waterRipple, phase);
                    glView.requestRender();
                }
                refresh();
            }
        });
        rollBtn = addButton(row, "Roll", OFF);
        rollBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bRoll = !bRoll;
                refresh();
            }
        });
        recBtn = addButton(row, "Rec HQ", OFF);
        recBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any value other than 1, even one set from outside, becomes 1 on the first click.
                recMode = recMode == 1 ? 0 : 1;
                refresh();
            }
        });

        row = newRow();
        String[] names = {"1", "2", "4"};
        for (int i = 0; i < 3; i++) {
            // Each listener keeps its own copy of the index; the loop variable itself changes.
            final int n = i;
            splitBtns[i] = addButton(row, names[i], OFF);
            splitBtns[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!vr3d) setSplit(n); // VR owns the split
                }
            });
        }

        row = newRow();
        names = new String[]{"Fit", "Stretch", "Fill"};
        for (int i = 0; i < 3; i++) {
            final int m = i;
            modeBtns[i] = addButton(row, names[i], OFF);
            modeBtns[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 0, 1 and 2 follow the Fit, Stretch, Fill order, and that same index goes to
                    // setContentMode.
                    cMode = m;
                    if (glView != null) {
                        glView.setContentMode(m);
                        glView.requestRender();
                    }
                    refresh();
                }
            });
        }

        gestureText = new TextView(context);
        gestureText.setText("Gestures: palm = record, YES = photo");
        gestureText.setTextColor(Color.WHITE);
        gestureText.setTextSize(16);
        gestureText.setGravity(Gravity.CENTER);
        // Added after all rows, so it sits at the bottom; updateFlowView shows it.
        gestureText.setVisibility(GONE);
        page.addView(gestureText);
        // Paints the starting state: split 0 and mode 0 lit, everything else grey.
        refresh();
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER);
        page.addView(row);
        return row;
    }

    private TextView addButton(LinearLayout row, String word, int color) {
        // Converts dp to pixels; at density 2 the padding is 32 by 16 px and each margin is 12 px.
        float dp = getResources().getDisplayMetrics().density;
        TextView t = new TextView(getContext());
        t.setText(word);
        t.setTextColor(Color.WHITE);
        t.setTextSize(16);
        t.setGravity(Gravity.CENTER);
        t.setClickable(true);
        t.setPadding((int) (16 * dp), (int) (8 * dp), (int) (16 * dp), (int) (8 * dp));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(10 * dp);
        bg.setColor(color);
        t.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins((int) (6 * dp), (int) (6 * dp), (int) (6 * dp), (int) (6 * dp));
        row.addView(t, lp);
        return t;
    }

    /**
     * The cast only holds for views whose background is a GradientDrawable, as addButton sets.
     */
    private static void paint(TextView t, boolean on) {
        ((GradientDrawable) t.getBackground()).setColor(on ? ON : OFF);
    }

    // Shows the current state on every control.
    private void refresh() {
        paint(rippleBtn, waterRipple);
        paint(rollBtn, bRoll);
        paint(recBtn, recMode == 1);
        for (int i = 0; i < 3; i++) {
            paint(splitBtns[i], split == i);
            // In VR the split buttons are disabled and dimmed to 40%, but they still show which
            // split is selected.
            splitBtns[i].setEnabled(!vr3d);
            splitBtns[i].setAlpha(vr3d ? 0.4f : 1f);
            paint(modeBtns[i], cMode == i);
        }
    }

    public void setGlView(lxEglView v) {
        glView = v;
    }

    public boolean getWaterRippleFilter() {
        return waterRipple;
    }

    public boolean getBRoll() {
        return bRoll;
    }

    // Called from the screen's loop thread: touches no view.
    public void setWaterRippleAddSpeed(float d) {
        // Runs on the loop thread.
        phase += d;
        if (glView != null) glView.setWaterRipple(waterRipple, phase); // may have just been turned off
    }

    public int getSplit() {
        return split;
    }

    /**
     * Only the button click checks vr3d, so a caller can change the split here even in VR; an
     * index outside 0..2 lights no button.
     */
    public void setSplit(int n) {
        split = n;
        refresh();
        if (glView != null) {
            glView.setSplit(n);
            glView.requestRender();
        }
    }

    // Only shows the mode; the caller has applied it.
    public void setCMode(int m) {
        // Unlike a mode button click, this sends nothing to glView.
        cMode = m;
        refresh();
    }

    public void updateFlowView(boolean handFlowVisible, boolean vr3d) {
        this.vr3d = vr3d;
        gestureText.setVisibility(handFlowVisible ? VISIBLE : GONE);
        refresh();
    }
}
