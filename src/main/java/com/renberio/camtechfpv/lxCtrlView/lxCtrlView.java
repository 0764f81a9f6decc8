/*
 * Holds the control state the screen polls: stick positions, trim values, toggles, momentary
 * presses and a replayed path. The stick values and timestamps are volatile for the reading
 * thread. Touches are routed by pointer id to a held button, a stick or the path drawing. A button
 * released over itself fires onClick, which updates state and calls the Callback for actions the
 * screen owns. onLayout computes the geometry that drawing and hit tests use, and onDraw draws
 * nothing until it has run. Setters let the screen push states such as record, scale and
 * visibility back in.
 */
package com.renberio.camtechfpv.lxCtrlView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.Prefs;

/**
 * The flight panel over the video: two sticks drawn on the panel, trims and buttons as
 * lxBasicView children. Everything is laid out from the panel's own size. The panel reads all
 * touches itself (dispatchTouchEvent), so each stick can follow its own pointer; a touch on no
 * control and no stick is left to the views below unless the path toggle is on.
 */
public class lxCtrlView extends FrameLayout implements View.OnClickListener {

    /**
     * For Record, Connect and Hand the boolean answer decides the resulting state; Follow toggles
     * first and then calls.
     */
    public interface Callback {
        boolean lxCtrlViewRecordBtnCbk(lxBasicView v, boolean b);
        boolean lxCtrlViewConnCbk(lxBasicView v, boolean b);
        boolean lxCtrlViewHandFlowCbk(lxBasicView v, boolean b);
        boolean lxCtrlViewPrsnFlowCbk(lxBasicView v, boolean b);
        void lxCtrlViewHvCamCbk(lxBasicView v, boolean b);
        void lxCtrlViewSclChangeCbk(lxBasicView v, float scale);
        void lxCtrlViewMirrorCbk(lxBasicView v, boolean b);
        void lxCtrlViewSnapshotCbk(lxBasicView v);
        void lxCtrlViewMoreCbk(lxBasicView v);
        void lxCtrlViewSceneCbk(lxBasicView v, int scene);
        void lxCtrlViewVr3dCbk(lxBasicView v, boolean b);
        void lxCtrlViewOrientLockCbk(lxBasicView v, boolean b);
        void lxCtrlViewFilesCbk(lxBasicView v);
        void lxCtrlViewBackCbk(lxBasicView v);
    }

    /**
     * Uav shows the Connect and PTZ buttons and Fld hides them; the constructor starts in Fld.
     */
    public enum ViewType { elxCtrlViewTypeUav, elxCtrlViewTypeFld }

    /**
     * Halved so that now minus NEVER cannot overflow and stays far above MOMENTARY_MS, which keeps
     * recent() false before the first press.
     */
    private static final long NEVER = Long.MIN_VALUE / 2;
    /**
     * Up, Down, Stop and Calib read as on for this long after a click.
     */
    private static final long MOMENTARY_MS = 1000;
    private static final int BLUE = 0xFF1E6FD9, GREEN = 0xFF2E9E4F, RED = 0xFFD32F2F, ORANGE = 0xFFE08A00;
    // Trims in the order T, R, A, E; T is not kept.
    private static final String[] TRIM_NAMES = {"T", "R", "A", "E"};
    /**
     * T has no key, so it is neither loaded nor saved and starts at 32 on each construction.
     */
    private static final String[] TRIM_KEYS = {null, "UserDataRUDDTun", "UserDataAILETun", "UserDataELEVTun"};

    /**
     * start is in wall-clock ms; x and y are offsets from the first drawn point as fractions of
     * the panel size, one sample per 50 ms.
     */
    private static class Replay {
        final long start;
        final float[] x, y;
        Replay(long start, float[] x, float[] y) {
            this.start = start;
            this.x = x;
            this.y = y;
        }
    }

    public Callback callback;

    private final lxBasicView exitBtn, connBtn, onoffBtn, recBtn, photoBtn, filesBtn, mirrorBtn, vrBtn,
            lockBtn, sceneBtn, hvCamBtn, moreBtn;
    private final lxBasicView upBtn, downBtn, stopBtn, calibBtn, backBtn, headlessBtn, hlBtn, speedBtn,
            rollBtn, gyoBtn, gestureBtn, swCamBtn;
    private final lxBasicView handBtn, prsnBtn, pathBtn, ptzUpBtn, ptzDnBtn, zoomOutBtn, zoomInBtn;
    /**
     * Twelve each, placed left to right in array order by onLayout.
     */
    private final lxBasicView[] row0, row1;
    // T-, T+, R-, R+, A-, A+, E-, E+
    private final lxBasicView[] trims = new lxBasicView[8];
    /**
     * Each trim runs 0..64 with 32 as centre; the getters divide by 64, so centre reads 0.5.
     */
    private final int[] trimVal = {32, 32, 32, 32};

    // Stick values 0..1 (Y is 1 at the top). The link thread reads them.
    private volatile float trX = 0.5f, trY = 0.5f, eaX = 0.5f, eaY = 0.5f;
    /**
     * ptzUpDn is 1, -1 or 0; rollFlag is ±1 for the X axis and ±2 for the Y axis; speed cycles
     * 0..2 and starts at 1.
     */
    private volatile int ptzUpDn = 0, rollFlag = 0, speed = 1;
    /**
     * Time of the last click of each momentary button.
     */
    private volatile long upTs = NEVER, downTs = NEVER, stopTs = NEVER, calibTs = NEVER;
    /**
     * Replaced as a whole object, so the link thread reading through pathValue sees either the old
     * path or the new one.
     */
    private volatile Replay replay;
    /**
     * Pointer ids that own the left stick, the right stick and the path drawing; -1 means free.
     */
    private int leftPid = -1, rightPid = -1, pathPid = -1;
    /**
     * Pointer id to the button it pressed, so several fingers can hold different buttons.
     */
    private final SparseArray<lxBasicView> held = new SparseArray<lxBasicView>();
    /**
     * Screen points of the path being drawn or last drawn; used on the UI thread only.
     */
    private final ArrayList<float[]> drawing = new ArrayList<float[]>();

    private int sceneMode = 0;
    private float scale = 1f;
    private boolean collimator = false;
    // The recording time beside Record, the zoom value between the zoom buttons, and the notice
    // shown until an aircraft answers.
    private final TextView recText, zoomText, waitText;

    // Geometry, set in onLayout.
    private float stickR, lcx, lcy, rcx, rcy, unit;
    /**
     * x,y pairs for the four trim value texts, in T, R, A, E order.
     */
    private final float[] trimLabel = new float[8];

    private final Paint baseFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Main-thread handler (works before the panel is attached, unlike View.postDelayed).
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Rechecks the momentary timestamps, so buttons whose second has passed redraw as off.
     */
    private final Runnable momentaryOff = new Runnable() {
        @Override
        public void run() {
            refreshMomentary();
        }
    };

    public lxCtrlView(Context context) {
        super(context);
        // A FrameLayout skips onDraw unless this is cleared; the sticks, trim values, path and
        // crosshair are all drawn there.
        setWillNotDraw(false);
        exitBtn = add("Exit", RED);
        connBtn = add("Connect", GREEN);
        onoffBtn = add("On/Off", GREEN);
        recBtn = add("Rec", RED);
        photoBtn = add("Photo", BLUE);
        filesBtn = add("Files", BLUE);
        mirrorBtn = add("Mirror", BLUE);
        vrBtn = add("VR", BLUE);
        lockBtn = add("Lock", BLUE);
        sceneBtn = add("Scene 0", BLUE);
        hvCamBtn = add("Portrait", BLUE);
        moreBtn = add("More", BLUE);
        upBtn = add("Up", ORANGE);
        downBtn = add("Down", ORANGE);
        stopBtn = add("Stop", RED);
        calibBtn = add("Calib", ORANGE);
        backBtn = add("Return", BLUE);
        headlessBtn = add("Headless", BLUE);
        hlBtn = add("Light", BLUE);
        speedBtn = add("Speed 1", BLUE);
        rollBtn = add("Roll", ORANGE);
        gyoBtn = add("Gravity", BLUE);
        gestureBtn = add("Gesture", BLUE);
        swCamBtn = add("SwCam", BLUE);
        handBtn = add("Hand", GREEN);
        prsnBtn = add("Follow", GREEN);
        pathBtn = add("Path", GREEN);
        ptzUpBtn = add("PTZ+", BLUE);
        ptzDnBtn = add("PTZ-", BLUE);
        zoomOutBtn = add("Zoom-", BLUE);
        zoomInBtn = add("Zoom+", BLUE);
        // Index in each row is the column; onLayout puts recText under column 3, which is Rec.
        row0 = new lxBasicView[]{exitBtn, connBtn, onoffBtn, recBtn, photoBtn, filesBtn, mirrorBtn, vrBtn,
                lockBtn, sceneBtn, hvCamBtn, moreBtn};
        row1 = new lxBasicView[]{upBtn, downBtn, stopBtn, calibBtn, backBtn, headlessBtn, hlBtn, speedBtn,
                rollBtn, gyoBtn, gestureBtn, swCamBtn};
        for (int i = 0; i < 8; i++) {
            // Even indexes are minus and odd ones plus; for example, i = 3 gives "R+".
            trims[i] = add(TRIM_NAMES[i / 2] + (i % 2 == 0 ? "-" : "+"), BLUE);
        }
        // Starts at 1, skipping T, which has no key.
        for (int k = 1; k < 4; k++) {
            float v = (Float) Prefs.get(context, TRIM_KEYS[k], 32f);
            // Rounded and clamped, so a stored 70.4 loads as 64.
            trimVal[k] = Math.max(0, Math.min(64, Math.round(v)));
        }
        recText = label(0xFFFF5050, Color.TRANSPARENT);
        recText.setVisibility(GONE);
        zoomText = label(Color.WHITE, Color.TRANSPARENT);
        zoomText.setText("x1.0");
        waitText = label(Color.WHITE, 0xAA000000);
        waitText.setText("No aircraft connected");
        // On because speed starts at 1.
        speedBtn.state = true;
        // Read from the same key OrientationController keeps.
        lockBtn.state = (Boolean) Prefs.get(context, "bOrientLock", Boolean.FALSE);

        baseFill.setColor(Color.argb(90, 0, 0, 0));
        edge.setStyle(Paint.Style.STROKE);
        edge.setColor(Color.argb(220, 255, 255, 255));
        knobFill.setColor(BLUE);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        text.setShadowLayer(4, 0, 0, Color.BLACK);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
        setViewType(ViewType.elxCtrlViewTypeFld);
    }

    /**
     * Every button routes its clicks to onClick. Children added later lie on top, and pointerDown
     * searches from last to first.
     */
    private lxBasicView add(String word, int onColor) {
        lxBasicView v = new lxBasicView(getContext(), word, onColor);
        v.setOnClickListener(this);
        addView(v);
        return v;
    }

    /**
     * A plain TextView, not an lxBasicView, so pointerDown never treats it as a button.
     */
    private TextView label(int color, int bg) {
        TextView t = new TextView(getContext());
        t.setTextColor(color);
        t.setBackgroundColor(bg);
        t.setGravity(Gravity.CENTER);
        t.setShadowLayer(4, 0, 0, Color.BLACK);
        addView(t);
        return t;
    }

    public void setCallback(Callback cb) {
        callback = cb;
    }

    // ---- layout ----

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // All sizes come from the shorter side m. For 1920 by 1080, m = 1080, the gap g = 16.2 and
        // the button height bh = 81.
        int w = r - l, h = b - t;
        float m = Math.min(w, h);
        float g = m * 0.015f;
        float bh = m * 0.075f;
        unit = bh;
        // Two rows of twelve buttons along the top.
        float cw = w / 12f;
        for (int i = 0; i < 12; i++) {
            // Each cell is w/12 wide; shifting by g/2 and shrinking by g leaves a gap of g between
            // neighbours.
            place(row0[i], i * cw + g / 2, g, cw - g, bh);
            place(row1[i], i * cw + g / 2, 2 * g + bh, cw - g, bh);
        }
        recText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bh * 0.42f);
        place(recText, 3 * cw + g / 2, 3 * g + 2 * bh, cw - g, bh);
        // Sticks in the lower corners; T and E trims stand outside them, R and A trims below.
        stickR = Math.min(w * 0.13f, h * 0.25f);
        lcx = 2 * g + bh + stickR;
        lcy = h - 2 * g - bh - stickR;
        rcx = w - lcx;
        rcy = lcy;
        float by = h - g - bh;
        // Left edge: T+ above the left stick's centre and T- below it. R-/R+ and A-/A+ sit in the
        // bottom row under each stick, and E+ above E- on the right edge.
        place(trims[1], g, lcy - 1.5f * bh, bh, bh);
        place(trims[0], g, lcy + 0.5f * bh, bh, bh);
        place(trims[2], lcx - 1.5f * bh, by, bh, bh);
        place(trims[3], lcx + 0.5f * bh, by, bh, bh);
        place(trims[4], rcx - 1.5f * bh, by, bh, bh);
        place(trims[5], rcx + 0.5f * bh, by, bh, bh);
        place(trims[7], w - g - bh, rcy - 1.5f * bh, bh, bh);
        place(trims[6], w - g - bh, rcy + 0.5f * bh, bh, bh);
        // Each value text goes at the middle of its button pair: T and E at the edge column and
        // stick height, R and A at the stick's x and the bottom row.
        float[] lbl = {g + bh / 2, lcy, lcx, by + bh / 2, rcx, by + bh / 2, w - g - bh / 2, rcy};
        System.arraycopy(lbl, 0, trimLabel, 0, 8);
        // Three by three between the sticks: flows and path, PTZ, zoom with its value between.
        float mw = Math.max(g, Math.min(w * 0.085f, (rcx - lcx - 2 * stickR - 2 * g) / 3));
        float mx = w / 2f - 1.5f * mw;
        // Three rows up from the bottom edge.
        float my = h - 3 * (bh + g);
        // The nulls leave the centre cell and the bottom-middle cell empty; zoomText fills the
        // bottom middle.
        lxBasicView[] mid = {handBtn, prsnBtn, pathBtn, ptzUpBtn, null, ptzDnBtn, zoomOutBtn, null, zoomInBtn};
        for (int i = 0; i < 9; i++) {
            if (mid[i] != null) {
                place(mid[i], mx + (i % 3) * mw + g / 2, my + (i / 3) * (bh + g), mw - g, bh);
            }
        }
        zoomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bh * 0.42f);
        place(zoomText, mx + mw, my + 2 * (bh + g), mw, bh);
        waitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bh * 0.6f);
        // Centred horizontally, 40% of the width, slightly above the middle.
        place(waitText, w * 0.3f, h * 0.38f - bh * 0.6f, w * 0.4f, bh * 1.2f);
    }

    /**
     * Rounds the edges and forces an exact size. The max keeps width and height from going
     * negative when w or h is negative.
     */
    private static void place(View v, float x, float y, float w, float h) {
        int l = Math.round(x), t = Math.round(y);
        int r = Math.max(l, Math.round(x + w)), b = Math.max(t, Math.round(y + h));
        // Measured here because onLayout is overridden and nothing else measures the children to
        // these sizes.
        v.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
        v.layout(l, t, r, b);
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas c) {
        // stickR is 0 until the first layout, so nothing is drawn before it.
        if (stickR <= 0) {
            return;
        }
        float m = Math.min(getWidth(), getHeight());
        edge.setStrokeWidth(m * 0.006f);
        drawStick(c, lcx, lcy, trX, trY);
        drawStick(c, rcx, rcy, eaX, eaY);

        text.setTextSize(unit * 0.42f);
        // Moves the baseline so the text is vertically centred on the stored point.
        float mid = -(text.descent() + text.ascent()) / 2;
        for (int k = 0; k < 4; k++) {
            // Draws, for example, "R 33" at the R position.
            c.drawText(TRIM_NAMES[k] + " " + trimVal[k], trimLabel[2 * k], trimLabel[2 * k + 1] + mid, text);
        }

        int n = drawing.size();
        // The path shows only while the Path toggle is on and has at least two points.
        if (pathBtn.state && n > 1) {
            line.setColor(0xFFFFD000);
            line.setStrokeWidth(m * 0.008f);
            for (int i = 1; i < n; i++) {
                float[] a = drawing.get(i - 1), b = drawing.get(i);
                c.drawLine(a[0], a[1], b[0], b[1], line);
            }
        }
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Drawn in onDraw, before the children, so buttons paint over it and over the sticks.
        if (collimator) {
            // Crosshair: a dark wide stroke under a white one, readable on any picture.
            float len = m * 0.04f;
            for (int pass = 0; pass < 2; pass++) {
                line.setColor(pass == 0 ? 0xAA000000 : Color.WHITE);
                line.setStrokeWidth(m * (pass == 0 ? 0.009f : 0.004f));
                c.drawLine(cx - len, cy, cx - len / 3, cy, line);
                c.drawLine(cx + len / 3, cy, cx + len, cy, line);
                c.drawLine(cx, cy - len, cx, cy - len / 3, line);
                c.drawLine(cx, cy + len / 3, cx, cy + len, line);
            }
        }
    }

    private void drawStick(Canvas c, float cx, float cy, float vx, float vy) {
        c.drawCircle(cx, cy, stickR, baseFill);
        c.drawCircle(cx, cy, stickR, edge);
        c.drawLine(cx - stickR, cy, cx + stickR, cy, edge);
        c.drawLine(cx, cy - stickR, cx, cy + stickR, edge);
        // 0.5 is the centre and 0 or 1 the edges. Y is flipped because screen y grows downward, so
        // vy = 1 puts the knob stickR above the centre.
        float kx = cx + (vx - 0.5f) * 2 * stickR, ky = cy - (vy - 0.5f) * 2 * stickR;
        c.drawCircle(kx, ky, stickR * 0.3f, knobFill);
        c.drawCircle(kx, ky, stickR * 0.3f, edge);
    }

    // ---- touch ----

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // super is never called, so children receive no touches; buttons get pressed and clicked
        // only through the pointer handling below.
        int action = ev.getActionMasked();
        int idx = ev.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                dropAll(); // a new gesture: whatever an old one left is stale
                // The only false return: a first finger on no button, stick or path lets the rest
                // of the gesture go to the views below.
                return pointerDown(ev.getPointerId(idx), ev.getX(idx), ev.getY(idx));
            case MotionEvent.ACTION_POINTER_DOWN:
                // Later fingers are always consumed, even when they hit nothing.
                pointerDown(ev.getPointerId(idx), ev.getX(idx), ev.getY(idx));
                return true;
            case MotionEvent.ACTION_MOVE:
                // MOVE carries every pointer, and each one goes to whatever it owns.
                for (int i = 0; i < ev.getPointerCount(); i++) {
                    pointerMove(ev.getPointerId(i), ev.getX(i), ev.getY(i));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // click is true for a normal lift, so a button released over itself fires.
                pointerUp(ev.getPointerId(idx), ev.getX(idx), ev.getY(idx), true);
                if (action == MotionEvent.ACTION_UP) {
                    dropAll(); // the last finger is up
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dropAll();
                return true;
        }
        return true;
    }

    /**
     * Each pointerUp removes its entry, so keyAt(0) walks the map until it is empty. The sticks
     * recentre and an unfinished path is discarded.
     */
    private void dropAll() {
        while (held.size() > 0) {
            pointerUp(held.keyAt(0), -1, -1, false);
        }
        if (leftPid >= 0) pointerUp(leftPid, -1, -1, false);
        if (rightPid >= 0) pointerUp(rightPid, -1, -1, false);
        if (pathPid >= 0) pointerUp(pathPid, -1, -1, false);
    }

    /**
     * Searches children from the top one down; only a visible lxBasicView counts.
     */
    private boolean pointerDown(int id, float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View v = getChildAt(i);
            if (v instanceof lxBasicView && inside(v, x, y)) {
                held.put(id, (lxBasicView) v);
                v.setPressed(true);
                // Lets the PTZ buttons act while held rather than on release.
                updatePtz();
                return true;
            }
        }
        // A touch up to 20% beyond the circle still grabs the stick. The left stick is tried
        // first, and a stick already owned by another finger cannot be taken.
        float hr = stickR * 1.2f;
        if (leftPid < 0 && Math.hypot(x - lcx, y - lcy) <= hr) {
            leftPid = id;
            moveStick(true, x, y);
            return true;
        }
        if (rightPid < 0 && Math.hypot(x - rcx, y - rcy) <= hr) {
            rightPid = id;
            moveStick(false, x, y);
            return true;
        }
        // A new path clears the old points and stops any replay in progress.
        if (pathBtn.state && pathPid < 0) {
            pathPid = id;
            replay = null;
            drawing.clear();
            drawing.add(new float[]{x, y});
            invalidate();
            return true;
        }
        return false;
    }

    /**
     * Buttons ignore moves: a held button stays pressed until its finger lifts, wherever it goes.
     */
    private void pointerMove(int id, float x, float y) {
        if (id == leftPid) {
            moveStick(true, x, y);
        } else if (id == rightPid) {
            moveStick(false, x, y);
        } else if (id == pathPid) {
            drawing.add(new float[]{x, y});
            invalidate();
        }
    }

    // click false: the pointer is dropped (cancel), nothing is pressed or replayed.
    private void pointerUp(int id, float x, float y, boolean click) {
        lxBasicView b = held.get(id);
        if (b != null) {
            held.remove(id);
            b.setPressed(false);
            updatePtz();
            // Fires only when released inside the same button; PTZ is left out because it acts
            // while held.
            if (click && b != ptzUpBtn && b != ptzDnBtn && inside(b, x, y)) {
                b.performClick();
            }
        }
        if (id == leftPid) {
            leftPid = -1;
            // A released stick springs back to the centre.
            trX = trY = 0.5f;
            invalidate();
        }
        if (id == rightPid) {
            rightPid = -1;
            eaX = eaY = 0.5f;
            // Recentring can bring the latched roll axis back into 0.2..0.8 and clear the latch.
            updateRoll();
            invalidate();
        }
        if (id == pathPid) {
            pathPid = -1;
            // A normal lift turns the drawing into a replay; a cancel only discards it.
            if (click) {
                finishPath();
            } else {
                drawing.clear();
            }
            invalidate();
        }
    }

    /**
     * Right and bottom edges are excluded; hidden views never match.
     */
    private static boolean inside(View v, float x, float y) {
        return v.getVisibility() == VISIBLE && x >= v.getLeft() && x < v.getRight()
                && y >= v.getTop() && y < v.getBottom();
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private void moveStick(boolean left, float x, float y) {
        float cx = left ? lcx : rcx, cy = left ? lcy : rcy;
        // The offset is divided by the diameter. A finger stickR to the right gives 0.5 + 0.5 = 1,
        // and anything farther clamps to 1.
        float vx = clamp(0.5f + (x - cx) / (2 * stickR), 0, 1);
        float vy = clamp(0.5f - (y - cy) / (2 * stickR), 0, 1);
        if (left) {
            trX = vx;
            trY = vy;
        } else {
            eaX = vx;
            eaY = vy;
            updateRoll();
        }
        invalidate();
    }

    /**
     * If both are pressed, up wins.
     */
    private void updatePtz() {
        ptzUpBtn.setState(ptzUpBtn.isPressed());
        ptzDnBtn.setState(ptzDnBtn.isPressed());
        ptzUpDn = ptzUpBtn.isPressed() ? 1 : (ptzDnBtn.isPressed() ? -1 : 0);
    }

    // Roll armed: the first push past 0.8 / under 0.2 latches a direction until the stick is back.
    private void updateRoll() {
        if (rollFlag == 0) {
            if (rollBtn.state) {
                // Checked in order X right 1, X left -1, Y up 2, Y down -2; for example, eaX 0.9
                // latches 1.
                rollFlag = eaX > 0.8f ? 1 : eaX < 0.2f ? -1 : eaY > 0.8f ? 2 : eaY < 0.2f ? -2 : 0;
            }
        } else {
            // Only the latched axis is checked. Once it is back in 0.2..0.8, the latch clears and
            // the Roll toggle switches off, so each arming gives one roll.
            float v = (rollFlag == 1 || rollFlag == -1) ? eaX : eaY;
            if (v >= 0.2f && v <= 0.8f) {
                rollFlag = 0;
                rollBtn.setState(false);
            }
        }
    }

    // The drawn points become offsets from the first one, replayed one per 50 ms from now.
    private void finishPath() {
        int n = drawing.size();
        float w = getWidth(), h = getHeight();
        if (n == 0 || w <= 0 || h <= 0) {
            return;
        }
        float[] xs = new float[n], ys = new float[n];
        float[] p0 = drawing.get(0);
        for (int i = 0; i < n; i++) {
            float[] p = drawing.get(i);
            // The offset is a fraction of the panel size, with y flipped so up is positive. On a
            // 1920-wide panel, 480 px right gives 0.25 and 1200 px clamps to 0.5.
            xs[i] = clamp((p[0] - p0[0]) / w, -0.5f, 0.5f);
            ys[i] = clamp((p0[1] - p[1]) / h, -0.5f, 0.5f);
        }
        replay = new Replay(System.currentTimeMillis(), xs, ys);
    }

    /**
     * The index is elapsed time over 50 ms, so 20 points play for 1 s. Before the start, after the
     * end or with no replay the result is 0, and the first sample is always 0.
     */
    private float pathValue(boolean x) {
        Replay r = replay;
        if (r == null) {
            return 0;
        }
        long i = (System.currentTimeMillis() - r.start) / 50;
        if (i < 0 || i >= r.x.length) {
            return 0;
        }
        return x ? r.x[(int) i] : r.y[(int) i];
    }

    private static boolean recent(long ts) {
        return System.currentTimeMillis() - ts < MOMENTARY_MS;
    }

    private void refreshMomentary() {
        upBtn.setState(recent(upTs));
        downBtn.setState(recent(downTs));
        stopBtn.setState(recent(stopTs));
        calibBtn.setState(recent(calibTs));
    }

    // ---- clicks ----

    @Override
    public void onClick(View v) {
        // Only buttons made by add register this listener, so the cast holds; the callback is read
        // once for the whole click.
        lxBasicView b = (lxBasicView) v;
        Callback cb = callback;
        long now = System.currentTimeMillis();
        if (b == upBtn || b == downBtn || b == stopBtn || b == calibBtn) {
            if (b == upBtn) upTs = now;
            else if (b == downBtn) downTs = now;
            else if (b == stopBtn) stopTs = now;
            else calibTs = now;
            refreshMomentary();
            // Removing first keeps one pending check, which runs 1 s after the latest of these
            // clicks. The getters read the timestamps directly.
            handler.removeCallbacks(momentaryOff);
            handler.postDelayed(momentaryOff, MOMENTARY_MS);
        } else if (b == onoffBtn || b == backBtn || b == headlessBtn || b == hlBtn || b == gestureBtn
                || b == swCamBtn) {
            // Plain toggles the screen reads through the getters.
            b.setState(!b.state);
        } else if (b == rollBtn) {
            b.setState(!b.state);
            // The latch is reset whether Roll is being armed or disarmed.
            rollFlag = 0;
        } else if (b == gyoBtn) {
            b.setState(!b.state);
            // Turning Gravity off recentres the right stick unless a finger holds it.
            if (!b.state && rightPid < 0) {
                eaX = eaY = 0.5f;
                invalidate();
            }
        } else if (b == speedBtn) {
            // Cycles 1, 2, 0, 1; the button shows as off only at 0.
            speed = (speed + 1) % 3;
            b.state = speed > 0;
            b.setText("Speed " + speed);
        } else if (b == recBtn) {
            setRecordBtnState(!recBtn.state);
        } else if (b == photoBtn) {
            if (cb != null) cb.lxCtrlViewSnapshotCbk(b);
        } else if (b == filesBtn) {
            if (cb != null) cb.lxCtrlViewFilesCbk(b);
        } else if (b == moreBtn) {
            if (cb != null) cb.lxCtrlViewMoreCbk(b);
        } else if (b == exitBtn) {
            if (cb != null) cb.lxCtrlViewBackCbk(b);
        } else if (b == mirrorBtn) {
            b.setState(!b.state);
            if (cb != null) cb.lxCtrlViewMirrorCbk(b, b.state);
        } else if (b == vrBtn) {
            b.setState(!b.state);
            if (cb != null) cb.lxCtrlViewVr3dCbk(b, b.state);
        } else if (b == lockBtn) {
            b.setState(!b.state);
            if (cb != null) cb.lxCtrlViewOrientLockCbk(b, b.state);
        } else if (b == handBtn) {
            // Asks with the wanted state and toggles only on a true answer; with no callback it
            // never toggles.
            if (cb != null && cb.lxCtrlViewHandFlowCbk(b, !b.state)) {
                b.setState(!b.state);
            }
        } else if (b == prsnBtn) {
            b.setState(!b.state);
            if (cb != null) cb.lxCtrlViewPrsnFlowCbk(b, b.state);
        } else if (b == hvCamBtn) {
            // The state is not changed here; the screen sets it through setHvCamBtnState.
            if (cb != null) cb.lxCtrlViewHvCamCbk(b, !b.state);
        } else if (b == sceneBtn) {
            // Passes the current mode; the screen sets the next one through setSceneMode.
            if (cb != null) cb.lxCtrlViewSceneCbk(b, sceneMode);
        } else if (b == connBtn) {
            // The answer becomes the connected state; with no callback nothing changes.
            if (cb != null) setConnState(cb.lxCtrlViewConnCbk(b, !b.state));
        } else if (b == zoomInBtn || b == zoomOutBtn) {
            // Steps of 0.5 within 1..5.9; for example, 5.5 + 0.5 clamps to 5.9, and 5.9 - 0.5
            // gives 5.4.
            setScale(clamp(scale + (b == zoomInBtn ? 0.5f : -0.5f), 1f, 5.9f), 0);
            if (cb != null) cb.lxCtrlViewSclChangeCbk(b, scale);
        } else if (b == pathBtn) {
            // Either direction clears the drawing and stops the replay.
            b.setState(!b.state);
            replay = null;
            drawing.clear();
            invalidate();
        } else {
            for (int i = 0; i < 8; i++) {
                if (b == trims[i]) {
                    int k = i / 2;
                    // For example, i = 5 gives k = 2, so A goes up by 1, held within 0..64. R, A
                    // and E are stored as floats under their keys.
                    trimVal[k] = Math.max(0, Math.min(64, trimVal[k] + (i % 2 == 0 ? -1 : 1)));
                    if (TRIM_KEYS[k] != null) {
                        Prefs.put(getContext(), TRIM_KEYS[k], (float) trimVal[k]);
                    }
                    invalidate();
                }
            }
        }
    }

    private void setConnState(boolean b) {
        // The field is set directly; setText redraws the button.
        connBtn.state = b;
        connBtn.setText(b ? "Connected" : "Connect");
    }

    // ---- what the screen calls ----

    public void setViewType(ViewType type) {
        int vis = type == ViewType.elxCtrlViewTypeUav ? VISIBLE : GONE;
        connBtn.setVisibility(vis);
        ptzUpBtn.setVisibility(vis);
        ptzDnBtn.setVisibility(vis);
    }

    public float getTrSliderYpercent() { return trY; }
    public float getTrSliderXpercent() { return trX; }
    public float getEaSliderYpercent() { return eaY; }
    public float getEaSliderXpercent() { return eaX; }

    /**
     * For example, 32 reads 0.5 and 64 reads 1.
     */
    public float getTTuningVpercent() { return trimVal[0] / 64f; }
    public float getRTuningVpercent() { return trimVal[1] / 64f; }
    public float getATuningVpercent() { return trimVal[2] / 64f; }
    public float getETuningVpercent() { return trimVal[3] / 64f; }

    public boolean getOnoffBtnState() { return onoffBtn.state; }
    public void setOnoffBtnState(boolean b) { onoffBtn.setState(b); }

    /**
     * True within 1 s of the click, whatever the button shows.
     */
    public boolean getUpBtnState() { return recent(upTs); }
    public boolean getDownBtnState() { return recent(downTs); }
    public boolean getStopBtnState() { return recent(stopTs); }
    public boolean getGyoCheckBtnState() { return recent(calibTs); }

    public boolean getBackBtnState() { return backBtn.state; }
    public boolean getHeadlessBtnState() { return headlessBtn.state; }
    public boolean getHlBtnState() { return hlBtn.state; }
    public boolean getGyoBtnState() { return gyoBtn.state; }
    public boolean getGestureBtnState() { return gestureBtn.state; }
    public boolean getSwCamBtnState() { return swCamBtn.state; }
    public boolean getRollBtnState() { return rollBtn.state; }
    /**
     * 0, 1 or 2.
     */
    public int getSpeedBtnState() { return speed; }
    public int getPtzUpDnState() { return ptzUpDn; }
    public int getXyRollFlag() { return rollFlag; }

    /** Acts like a press: when b differs, the callback's answer becomes the state. */
    public void setRecordBtnState(boolean b) {
        // An unchanged state returns early, so the callback is not asked again.
        if (b == recBtn.state) {
            return;
        }
        // With no callback the requested state is taken as given.
        boolean s = callback != null ? callback.lxCtrlViewRecordBtnCbk(recBtn, b) : b;
        recBtn.setState(s);
        // The time shows only while recording; a new recording starts from no time.
        recText.setText("");
        recText.setVisibility(s ? VISIBLE : GONE);
    }

    public boolean getRecordBtnState() { return recBtn.state; }

    /**
     * Shows only while recording, because recText is hidden otherwise.
     */
    public void setRecordText(String t) {
        recText.setText(t);
    }

    public boolean getMirrorBtnState() { return mirrorBtn.state; }

    // isLow is the caller's low-resolution flag; the answer is the mirror toggle.
    public boolean isMirrored(boolean isLow) { return mirrorBtn.state; }

    public boolean getVr3DBtnState() { return vrBtn.state; }
    public void setSplitState(boolean b) { vrBtn.setState(b); }

    public boolean getHandFlowState() { return handBtn.state; }

    /**
     * Hiding Hand also switches it off.
     */
    public void setHandFlowVisb(boolean b) {
        handBtn.setVisibility(b ? VISIBLE : GONE);
        if (!b) {
            handBtn.setState(false);
        }
    }

    public void setPrsnFlowVisb(boolean b) { prsnBtn.setVisibility(b ? VISIBLE : GONE); }

    public boolean getHvCamBtnState() { return hvCamBtn.state; }
    public void setHvCamBtnState(boolean b) { hvCamBtn.setState(b); }
    public void setHvCamBtnVisb(boolean b) { hvCamBtn.setVisibility(b ? VISIBLE : GONE); }

    /**
     * Only the label changes here; the Scene click passes this value back to the callback.
     */
    public void setSceneMode(int mode) {
        sceneMode = mode;
        sceneBtn.setText("Scene " + mode);
    }

    public void setSceneCamVsb(boolean b) { sceneBtn.setVisibility(b ? VISIBLE : GONE); }

    public void setScale(float value, int event) {
        scale = value;
        // One decimal, with Locale.ENGLISH so the separator is always a dot, for example "x1.5".
        zoomText.setText(String.format(Locale.ENGLISH, "x%.1f", scale));
    }

    public void setWaitingState(boolean b) {
        waitText.setVisibility(b ? VISIBLE : GONE);
    }

    public void setCollimatorVsib(boolean b) {
        collimator = b;
        invalidate();
    }

    // Gravity on: the phone's tilt moves the right stick (50 = centre).
    public void setGyoPercent(float aPercent, float ePercent) {
        // Ignored while Gravity is off.
        if (!gyoBtn.state) {
            return;
        }
        // 50 maps to 0.5 and 75 to 0.75; values past 100 clamp to 1.
        eaX = clamp(aPercent / 100f, 0, 1);
        eaY = clamp(ePercent / 100f, 0, 1);
        updateRoll();
        invalidate();
    }

    public boolean isAutoContentMode() { return true; }

    /**
     * A fraction from -0.5 to 0.5 of the panel size, or 0 when no replay is running.
     */
    public float getPathPercentX() { return pathValue(true); }
    public float getPathPercentY() { return pathValue(false); }

    public void release() {
        // Cancels the pending momentary check so it does not run after the screen is done.
        handler.removeCallbacks(momentaryOff);
    }
}
