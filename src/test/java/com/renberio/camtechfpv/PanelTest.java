/*
 * Drives the control screen through Robolectric and checks the stick frames and JSON commands it
 * hands to the link a Rig exposes. Most tests call on, which opens a fresh Rig, connects it and
 * turns the stick panel on; one builds its Rig directly. Each test then feeds touches, sensor
 * callbacks, button presses and link callbacks. expect polls until the link's last sent frame
 * equals one built from the wanted values, and sent searches the recorded commands for an exact
 * JSON string. The Rig held in r is closed after every test, so each test must set r.
 */
package com.renberio.camtechfpv;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.lxProLib.lxPro;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

import unnamed.DeviceController;
import unnamed.Prefs;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
public class PanelTest {
    /**
     * LX and RX are the touch x of the left and right sticks at height Y on the 1920-pixel-wide
     * screen the qualifiers give (640dp at xxhdpi). P1 puts pointer index 1 into a POINTER_DOWN or
     * POINTER_UP action, so the second finger is the one that goes down or up.
     */
    static final int LX = 363, RX = 1557, Y = 717, P1 = 1 << ACTION_POINTER_INDEX_SHIFT;
    Rig r;
    NewControlActivity s;

    @After
    public void tearDown() {
        r.close();
    }

    /**
     * The link connects before any UAV info is pushed, and On/Off comes last, so the panel starts
     * sending frames with the device info already set.
     */
    void on(boolean uav) {
        s = (r = new Rig()).connect().screen;
        if (uav) uav();
        r.press("On/Off");
    }

    void uav() {
        DeviceController.DevInfo i = r.device.info;
        // These flags plus a scene count of 3 make the screen treat the link as a UAV; its frames
        // then take the six-value form that expect builds when given six values or two flags.
        i.uav = i.uavProtocol = i.cmdSupported = i.sceneSupported = true;
        i.sceneCount = 3;
        r.sdk.devInfo(i);
    }

    byte[] last() {
        // Read while holding the link's own lock; null means nothing has been sent yet.
        synchronized (r.sdk) {
            return r.sdk.sent.isEmpty() ? null : r.sdk.sent.get(r.sdk.sent.size() - 1);
        }
    }

    // Waits for frame v: 5 values plain, 6 UAV; 1 or 2: flags only, sticks centred.
    void expect(int... v) {
        // Short forms pad with centred sticks: expect(0x40) becomes {128,128,128,128,0x40} and
        // expect(0xD0, 2) becomes {128,128,128,128,0xD0,2}, because copyOf cuts the six-slot
        // template to 4 plus the given count.
        if (v.length < 3) v = Arrays.copyOf(new int[]{128, 128, 128, 128, v[0], v[v.length - 1]}, 4 + v.length);
        // o is 1 for five values and 2 for six, and values start at index o. With five, they
        // overwrite the 10 at index 1, giving 8 bytes: 0x66, five values, XOR, 0x99. With six, 10
        // stays as the second byte and the frame is 10 bytes.
        int o = v.length - 4, x = 0;
        byte[] f = new byte[v.length + o + 2];
        f[0] = 0x66;
        f[1] = 10;
        // The checksum covers the values only, not the 0x66 header or the 10.
        for (int i = 0; i < v.length; i++) x ^= (f[o + i] = (byte) v[i]);
        f[f.length - 2] = (byte) x;
        f[f.length - 1] = (byte) 0x99;
        // The wait runs the main looper until the frames match. The assert afterwards reports both
        // arrays if they never did.
        Rig.waitFor(1500, () -> Arrays.equals(f, last()));
        assertArrayEquals(f, last());
    }

    void sent(String cmd, int arg) {
        // Matches the exact JSON text, so spacing and argument formatting must agree with what the
        // screen writes.
        assertTrue(r.sdk.commands.contains("{\"cmd\":\"" + cmd + "\",\"args\":[" + arg + "]}"));
    }

    // xy: each pointer's x, y
    void touch(int action, float... xy) {
        // Pointer ids equal their index, so the first xy pair is always pointer 0; an odd trailing
        // value is dropped.
        int n = xy.length / 2;
        PointerProperties[] pp = new PointerProperties[n];
        PointerCoords[] pc = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new PointerProperties();
            pp[i].id = i;
            pc[i] = new PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void sticksGravityPathRoll() {
        on(false);
        touch(ACTION_DOWN, LX, Y);
        touch(ACTION_POINTER_DOWN | P1, LX, Y, RX, Y);
        // The right stick goes 300 left and 100 down, and the left stick goes 100 right and 300
        // up. The first four values become 0, 76, 255 and 179, so 100 pixels shifts a value by
        // about 51 and 300 pixels reaches a limit.
        touch(ACTION_MOVE, LX + 100, Y - 300, RX - 300, Y + 100);
        expect(0, 76, 255, 179, 0x40);
        // Lifting pointer 1 frees the right stick, whose two values return to 128. The left stick,
        // now 300 to the left, drives the fourth value to 0.
        touch(ACTION_POINTER_UP | P1, LX, Y, RX, Y);
        touch(ACTION_MOVE, LX - 300, Y);
        expect(128, 128, 128, 0, 0x40);
        touch(ACTION_UP, LX, Y);
        expect(0x40);
        // This reading comes before Gravity is on; the tilt frame is awaited only after the same
        // reading comes again with Gravity on.
        s.onAccelerateCallback(2.5f, -3f);
        r.press("Gravity");
        s.onAccelerateCallback(2.5f, -3f);
        expect(51, 64, 128, 128, 0x40);
        r.press("Gravity");
        expect(0x40);
        r.press("Path");
        // A 192 by 108 pixel drag is recorded as a path. While it plays the frame holds 153 and
        // 102, which is 25 above and 26 below centre; the sticks centre once it ends.
        touch(ACTION_DOWN, 960, 400);
        for (int i = 0; i < 12; i++) touch(ACTION_MOVE, 1152, 508);
        touch(ACTION_UP, 1152, 508);
        expect(153, 102, 128, 128, 0x40);
        expect(0x40);
        r.press("Path");
        // Each row holds the right stick's x and y offset, then the two values expected. Roll is
        // pressed anew before each of the first four rows, and those frames carry 0x08 on top of
        // 0x40 with full 255 or 0. The last row has no Roll press and gives 230 for the same
        // 200-pixel push.
        int[][] dirs = {{200, 0, 255, 128}, {-200, 0, 0, 128}, {0, -200, 128, 255}, {0, 200, 128, 0}, {200, 0, 230, 128}};
        for (int[] d : dirs) {
            if (d[2] != 230) r.press("Roll");
            touch(ACTION_DOWN, RX, Y);
            touch(ACTION_MOVE, RX + d[0], Y + d[1]);
            expect(d[2], d[3], 128, 128, d[2] == 230 ? 0x40 : 0x48);
            touch(ACTION_UP, RX, Y);
            expect(0x40);
        }
    }

    @Test
    public void trimsKeptUntilCalibrate() {
        on(false);
        // Three A+, two E-, two T+ and one R- shift the first four values from 128 by +3, -2, +2
        // and -1.
        for (String t : "T+ T+ R- A+ A+ A+ E- E-".split(" ")) r.press(t);
        expect(131, 126, 130, 127, 0x40);
        r.close();
        on(false);
        // After reopening, the third value is back at 128 while the other three trims remain.
        expect(131, 126, 128, 127, 0x40);
        r.close();
        // Calibrate on the launcher screen clears the stored trims, so the next control screen
        // sends centred sticks.
        ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class).setup();
        m.get().calibrateView.performClick();
        m.pause().stop().destroy();
        on(false);
        expect(0x40);
    }

    @Test
    public void buttonFlags() {
        on(true);
        for (String b : "Headless,Light,Return,Speed 1,Up,Down,Stop,Calib".split(",")) r.press(b);
        // After one press of each of these eight buttons, the first frame carries 0xF7 and the
        // next 0xD0, so bits 0x27 last a single frame. The trailing 2 stays until Speed 2 clears
        // it.
        expect(0xF7, 2);
        expect(0xD0, 2);
        r.press("Speed 2");
        expect(0xD0, 0);
        for (int i = 0; i < 2; i++) {
            // PTZ+ and PTZ- act only while held: the last byte is 0x10 or 0x20 while down and 0
            // after release. The touch lands 5 pixels inside the button's left and top edges,
            // measured in its parent's coordinates.
            View p = r.button(i == 0 ? "PTZ+" : "PTZ-");
            float x = p.getLeft() + 5, y = p.getTop() + 5;
            touch(ACTION_DOWN, x, y);
            expect(0xD0, 0x10 << i);
            touch(ACTION_UP, x, y);
            expect(0xD0, 0);
        }
    }

    @Test
    public void screenCallbacksAndRecord() {
        on(false);
        // Gives the screen a 640 by 480 frame of type 2, with four bytes per pixel, before Photo
        // is pressed.
        lxPro.lgFrameInFo f = new lxPro.lgFrameInFo();
        f.FrameType = 2;
        f.W = 640;
        f.H = 480;
        f.FrameBuf = new byte[640 * 480 * 4];
        r.sdk.frame(f);
        // Zoom+ twice and Zoom- once leave a scale of 1.5; VR sets split 1 and Lock locks the
        // orientation.
        for (String b : "Mirror,VR,Lock,Zoom+,Zoom+,Zoom-,Photo".split(",")) r.press(b);
        sent("mirror", 1);
        sent("capture", 1);
        assertEquals(1, s.mvView.getSplit());
        assertTrue(s.orientationCtrl.isLocked());
        assertEquals(1.5f, s.eglView.getScale(), 0);
        r.press("Rec");
        // The recording timer must show 00:01 within 2.5 s and be visible.
        assertTrue(Rig.waitFor(2500, () -> Rig.find(s.ctrlPanel, "00:01") != null));
        assertTrue(Rig.find(s.ctrlPanel, "00:01").isShown());
        r.press("Rec");
        assertEquals(0, s.eglView.getRecState());
        // A rec command from the device sets recording state 2 and lights Rec. Losing the link
        // drops the state to 0, and Rec pressed while disconnected stays off.
        r.sdk.cmd(0, "{\"cmd\":1,\"rec\":1}");
        assertEquals(2, s.eglView.getRecState());
        assertTrue(r.button("Rec").getState());
        r.sdk.disconnect();
        assertEquals(0, s.eglView.getRecState());
        r.press("Rec");
        assertFalse(r.button("Rec").getState());
        r.press("More");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // More slides the control panel right by the full 1920-pixel width.
        assertEquals(1920f, s.ctrlPanel.getTranslationX(), 0);
        r.press("Files");
        assertEquals(FilesActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        r.press("Exit");
        assertTrue(s.isFinishing());
    }

    @Test
    public void uavCallbacks() {
        on(true);
        r.sdk.disconnect();
        // With the link down, Connect and then Hand leave Hand off.
        r.press("Connect");
        r.press("Hand");
        assertFalse(r.button("Hand").getState());
        r.sdk.connect();
        r.press("Connect");
        // Connected is the label found once the link is up; pressing it disconnects the device.
        r.press("Connected");
        assertFalse(r.device.isConnected());
        r.press("Connect");
        r.press("Hand");
        // Hand on sends flags 0 with 4 in the last byte.
        expect(0, 4);
        r.press("Portrait");
        r.press("Scene 0");
        sent("switchHvCam", 1);
        // Scene 0 sends setScene with argument 1.
        sent("setScene", 1);
        // Device info pushed back drives the buttons: hvCamState 1 turns Portrait on, and
        // sceneMode 2 relabels the scene button as Scene 2.
        r.device.info.hvCamState = 1;
        r.device.info.sceneMode = 2;
        r.sdk.devInfo(r.device.info);
        assertTrue(r.button("Portrait").getState());
        assertNotNull(r.button("Scene 2"));
        r.press("Follow");
        assertTrue(s.prsnFlowOn);
    }

    @Test
    public void showsWhatItIsGiven() {
        // Stored before the screen opens, this preference keeps Follow hidden.
        Prefs.put(RuntimeEnvironment.getApplication(), "ePrsnFlowVisbKey", false);
        // The Rig is not connected here, so the UAV-only buttons are hidden and the waiting text
        // shows.
        s = (r = new Rig()).screen;
        String[] uav = {"Connect", "PTZ+", "PTZ-", "Portrait", "Scene 0"};
        for (String b : uav) assertFalse(b, r.button(b).isShown());
        assertFalse(r.button("Follow").isShown());
        assertTrue(r.button("Hand").isShown());
        View wait = Rig.find(s.ctrlPanel, "No aircraft connected");
        assertTrue(wait.isShown());
        r.connect();
        uav();
        assertFalse(wait.isShown());
        for (String b : uav) assertTrue(b, r.button(b).isShown());
        s.eglView.setScale(2f);
        // Calling the scale callback by hand updates the panel's zoom label to x2.0.
        s.lxEglViewScaleChangeCbk(s.eglView, 0);
        assertNotNull(Rig.find(s.ctrlPanel, "x2.0"));
        // Choosing 2 on the More page and going back turns the VR button on.
        Rig.find(s.mvView, "2").performClick();
        Rig.find(s.mvView, "Back").performClick();
        assertTrue(r.button("VR").getState());
    }
}
