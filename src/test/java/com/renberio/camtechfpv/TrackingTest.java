/*
 * Drives the control screen's tracking and camera features through the link: hand and person
 * following, palm gestures, gravity, orientation, the More page's display modes, debug controls
 * and the prompt view. Before each test an accelerometer is registered, and the screen opens
 * connected with the stick panel on. Track boxes and result codes go in through the link. frame
 * waits until the last 8-byte stick frame matches, re-running the given feed on each poll. rects
 * records what the overlay draws, scaled to percent of the 1920 by 1080 screen.
 */
package com.renberio.camtechfpv;

import static android.content.pm.ActivityInfo.*;
import static com.lcfld.app4drc.R.string.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.*;
import android.hardware.*;
import android.provider.Settings;
import android.view.*;
import android.widget.TextView;
import com.lxProLib.lxPro;
import com.renberio.camtechfpv.myview.lxPromitView;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import unnamed.CommandData;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
public class TrackingTest {
    Rig rig;
    NewControlActivity s;
    /**
     * Registered in open before the screen starts, so the screen finds an accelerometer.
     */
    Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Before
    public void open() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).addSensor(acc);
        s = (rig = new Rig().connect()).screen;
        rig.press("On/Off");
    }

    @After
    public void close() { rig.close(); }

    /**
     * a is the raw argument text, so an empty string checks for a call with no arguments.
     */
    boolean sent(String c, String a) { return rig.sdk.commands.contains("{\"cmd\":\"" + c + "\",\"args\":[" + a + "]}"); }

    /**
     * Each run sends one track result with code c and box edges as fractions of the frame; code
     * sends a result with an all-zero box.
     */
    Runnable box(int c, float l, float t, float r, float b) { return () -> rig.sdk.track(c, new CommandData.TrackBox(l, t, r, b)); }

    void code(int c) { box(c, 0, 0, 0, 0).run(); }

    // Runs r until the frame carries aileron a, elevator e, throttle t, rudder ru, flags f.
    void frame(Runnable r, int a, int e, int t, int ru, int f) {
        // Centre sticks with flag 0x40 give 0x66, 128, 128, 128, 128, 0x40, then XOR 0x40 because
        // the four 128s cancel, then 0x99.
        byte[] x = {0x66, (byte) a, (byte) e, (byte) t, (byte) ru, (byte) f, (byte) (a ^ e ^ t ^ ru ^ f), (byte) 0x99};
        // r runs on every poll, so a box keeps arriving while the screen settles on its response.
        Rig.waitFor(3000, () -> { r.run(); return Arrays.equals(x, last()); });
        assertArrayEquals(x, last());
    }

    byte[] last() { synchronized (rig.sdk) { return rig.sdk.sent.isEmpty() ? null : rig.sdk.sent.get(rig.sdk.sent.size() - 1); } }

    void toast(int id) { assertTrue(Rig.waitFor(3000, () -> s.getString(id).equals(ShadowToast.getTextOfLatestToast()))); }

    void tap() {
        // Actions 0 and 1 are DOWN then UP at the centre of the 1920 by 1080 screen, which is why
        // the selected target is 0.5,0.5.
        for (int a = 0; a < 2; a++) s.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 960, 540, 0));
    }

    String rects() { // l t r b of each rectangle drawn, in % of the screen
        var out = new StringBuilder();
        // Only the four-float drawRect is captured, with each edge divided by 1% of 1920 or 1080.
        // A 9 by 9 bitmap is enough because no pixels are checked.
        s.rectView.draw(new Canvas(Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888)) {
            public void drawRect(float l, float t, float r, float b, Paint p) {
                for (float v : new float[]{l / 19.2f, t / 10.8f, r / 19.2f, b / 10.8f}) out.append(Math.round(v)).append(' ');
            }
        });
        return out.toString();
    }

    /**
     * Unlike ScreensTest.frame, W and H stay unset; only the JPEG bytes carry the size.
     */
    static lxPro.lgFrameInFo jpeg(int rgb, int w, int h) {
        var b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(rgb);
        var o = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        var f = new lxPro.lgFrameInFo();
        f.FrameType = 1;
        f.FrameBuf = o.toByteArray();
        return f;
    }

    @Test
    public void handFlow() {
        rig.press("Zoom+"); rig.press("Hand");
        // Hand on sends handFlow 1, shows the overlay and resets the earlier Zoom+ to scale 1.
        assertTrue(sent("handFlow", "1") && s.ctrlPanel.getHandFlowState() && s.rectView.isShown() && s.eglView.getScale() == 1);
        ShadowLooper.idleMainLooper();
        // The boxes span .5 to .7 and then .3 to .5. The first rect drawn is the newest box, and
        // the second sits midway between the two, at 40 to 60.
        box(200, .5f, .3f, .7f, .5f).run(); box(200, .3f, .3f, .5f, .5f).run();
        assertEquals("30 30 50 50 40 30 60 50 ", rects()); // the box, then the smoothed one
        // A box in the bottom-left corner drives the third value to 64 and the fourth to 97 with
        // no flags; code 201 centres the sticks and clears the overlay.
        frame(box(200, 0, .8f, .1f, 1), 128, 128, 64, 97, 0);
        frame(() -> code(201), 128, 128, 128, 128, 0);
        assertEquals("", rects());
    }

    @Test
    public void personFollow() {
        rig.press("Follow");
        var d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s.getString(lossFollowSafeDistance), shadowOf(d).getTitle());
        // Declining the safe-distance question still goes on to target selection.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        toast(lossFollowSelectTheTarget);
        tap();
        assertTrue(sent("selectTarget", "0.5,0.5"));
        // No track result arrives, so the selection times out; the second tap selects again before
        // code 300.
        toast(lossFollowTimeOut);
        tap(); code(300);
        // up 0.08 leaves the elevator, 0.1 starts holding
        frame(box(301, .5f, .32f, .7f, .52f), 128, 128, 128, 142, 0);
        frame(box(301, .5f, .3f, .7f, .5f), 128, 138, 128, 142, 0);
        rig.press("Follow");
        assertTrue(sent("stopFollow", "") && rects().isEmpty());
        // After stopFollow the panel frame comes back with flag 0x40.
        frame(() -> {}, 128, 128, 128, 128, 0x40);
        code(302); toast(lossFollowing);
        // Commands are cleared so any stopFollow found next comes from the 303 failure.
        rig.sdk.commands.clear(); code(303);
        toast(lossFollowfailed);
        assertTrue(sent("stopFollow", ""));
    }

    /**
     * Feeds f up to n times. Each time it waits up to 50 ms, then advances the main looper 100 ms,
     * and it stops early once done holds.
     */
    boolean show(lxPro.lgFrameInFo f, BooleanSupplier done, int n) {
        for (int i = 0; i < n && !done.getAsBoolean(); i++) {
            rig.sdk.frame(f);
            Rig.waitFor(50, done);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return done.getAsBoolean();
    }

    @Test
    public void gestures() {
        rig.press("Gesture");
        s.gestureReady = false;
        s.onSnapshotCbk(-1, 0, 0, 0, 0, 1, null, null); // failed
        var palm = jpeg(0xFFE01010, 320, 180);
        BooleanSupplier off = () -> s.eglView.getRecState() == 0;
        // A solid red frame starts recording within 80 feeds. Fed on, it stops recording again,
        // though not within the first 15; a green frame then brings the snapshot toast.
        assertTrue(show(palm, () -> !off.getAsBoolean(), 80));
        assertFalse(show(palm, off, 15)); // resting 2 s
        assertTrue(show(palm, off, 80));
        assertTrue(show(jpeg(0xFF10E010, 320, 180), () -> s.getString(snapshot).equals(ShadowToast.getTextOfLatestToast()), 80));
    }

    @Test
    public void gravity() {
        rig.press("Gravity");
        // Tilt values 2.5 and -3 give 51 and 64 in the first two values, as onAccelerateCallback
        // does in PanelTest.
        frame(() -> shadowOf(s.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(acc).setValues(new float[]{2.5f, -3f, 9f}).setTimestamp(1).build()), 51, 64, 128, 128, 0x40);
    }

    void orient(int want, String... press) {
        for (String p : press) rig.press(p);
        assertEquals(want, s.getRequestedOrientation());
    }

    @Test
    public void orientation() {
        orient(SCREEN_ORIENTATION_PORTRAIT, "Portrait");
        orient(SCREEN_ORIENTATION_LANDSCAPE, "Lock");
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // With the display turned to 270 degrees, pressing Lock twice requests reverse landscape.
        orient(SCREEN_ORIENTATION_REVERSE_LANDSCAPE, "Lock", "Lock");
        orient(SCREEN_ORIENTATION_USER_LANDSCAPE, "Lock", "Portrait");
        // -1 clears the request. Turning system auto-rotate on then makes the screen ask for user
        // landscape within 2 s.
        s.setRequestedOrientation(-1);
        Settings.System.putInt(s.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertTrue(Rig.waitFor(2000, () -> s.getRequestedOrientation() == SCREEN_ORIENTATION_USER_LANDSCAPE));
    }

    Bitmap shown(String press) {
        if (press != null) Rig.find(s.mvView, press).performClick();
        return s.eglView.getShownBitmap();
    }

    void slid(float x) {
        // 300 ms of looper time lets the slide finish; the video view moves opposite to the panel.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(-x, s.mvView.getTranslationX(), 0);
        assertEquals(x, s.ctrlPanel.getTranslationX(), 0);
    }

    @Test
    public void morePage() {
        // -1 is opaque white.
        rig.sdk.frame(jpeg(-1, 160, 120)); // 4:3
        rig.press("More"); slid(1920);
        shown("Fit");
        // Pixel 900,270 is black with 4 chosen under Fit, and not black under Stretch.
        assertEquals(Color.BLACK, shown("4").getPixel(900, 270));
        assertNotEquals(Color.BLACK, shown("Stretch").getPixel(900, 270));
        shown("1");
        for (String t : new String[]{"Ripple", "Roll"}) {
            Bitmap a = shown(t);
            // The 200 ms wait lets the effect change the shown bitmap; the second press of the
            // same word turns it off.
            Rig.waitFor(200, () -> false);
            assertFalse(t, a.sameAs(shown(null)));
            shown(t);
        }
        Rig.find(s.mvView, "Back").performClick();
        slid(0);
    }

    @Test
    public void debugControls() {
        s.qrTestQ1Edit.setText("12"); s.qrTestTh1Edit.setText("12a"); s.qrTestTh2Edit.setText("-5");
        s.qrTestOkBtn.performClick();
        // The mixed text 12a does not come through as 12; only 12 and -5 appear, with zeros
        // between.
        assertTrue(sent("qrTest", "12,0,0,-5"));
        for (int i = 0; i < 3; i++) {
            s.testBtnView.performClick();
            // Each click toggles streaming, which is on after the first and third clicks.
            assertEquals(i != 1, rig.device.isStreaming());
        }
        var v = s.vlcSlider;
        v.setVisibility(View.VISIBLE);
        ShadowLooper.idleMainLooper();
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, v.getWidth() * .75f, 5, 0));
        // A touch at three quarters of the slider's width sets 90.
        assertEquals(90, v.value);
    }

    @Test
    public void prompt() {
        var p = s.promptView;
        var got = new ArrayList<Object>();
        p.show("Title", "Message", "No", "Yes", 0, new lxPromitView.Callback() {
            public void onShow(lxPromitView v, TextView m) { got.add("" + m.getText()); }
            public void onResult(lxPromitView v, lxPromitView.Result what) { got.add(what); }
        });
        assertTrue(Rig.find(p, "Title").isShown());
        Rig.find(p, "Yes").performClick();
        assertTrue(p.isShown()); // Ok leaves hiding to the caller
        Rig.find(p, "No").performClick();
        assertFalse(p.isShown());
        // onShow gets the message view first, then onResult fires once per button in click order.
        assertEquals(Arrays.asList("Message", lxPromitView.Result.Ok, lxPromitView.Result.Cancel), got);
    }
}
