/*
 * Robolectric tests that drive NewControlActivity through a Rig, which holds the fake aircraft
 * link (rig.sdk) and its reported device info (rig.device). Frames go in through rig.sdk.frame,
 * which reaches the activity only while the link is previewing, so tests call rig.connect first.
 * Results are read back as colour letters sampled from the view's shown bitmap, as media files in
 * storage folders, as SoundPool playbacks and toasts, and as the last JSON command sent. Each test
 * gets a fresh Rig in setUp, and tearDown closes it.
 */
package com.renberio.camtechfpv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.*;
import android.net.wifi.*;
import android.view.*;

import com.lcfld.app4drc.R;
import com.lxProLib.lxPro.lgFrameInFo;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;

import unnamed.StorageUtil;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
public class VideoTest {
    /**
     * Four x, y pairs, one inside each quadrant in the order top-left, top-right, bottom-left,
     * bottom-right, so an unturned quadrant frame reads "RGBW".
     */
    static final float[] MID = {.45f, .45f, .55f, .45f, .45f, .55f, .55f, .55f};
    Rig rig;
    NewControlActivity a;

    @Before
    public void setUp() {
        rig = new Rig();
        a = rig.screen;
    }

    @After
    public void tearDown() {
        rig.close();
    }

    void send(int type, byte[] buf, int w, int h) {
        lgFrameInFo f = new lgFrameInFo();
        f.FrameType = type; f.FrameBuf = buf; f.W = w; f.H = h;
        rig.sdk.frame(f);
    }

    // A JPEG frame in quadrants red, green / blue, white.
    void send(int w, int h) {
        int[] q = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE}, px = new int[w * h];
        // Column half is (i % w) * 2 / w and row half is (i / w) * 2 / h, times 2; e.g. w=640,
        // h=360, pixel x=400, y=200 gives 1 + 2 = index 3, white.
        for (int i = 0; i < px.length; i++) px[i] = q[i % w * 2 / w + i / w * 2 / h * 2];
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, o);
        // Type 1 marks the buffer as compressed (JPEG).
        send(1, o.toByteArray(), w, h);
    }

    // Colour letters at fractions x, y.
    static String at(Bitmap b, float... xy) {
        String s = "";
        for (int i = 0; i < xy.length; i += 2) {
            // Fractions must stay below 1, or the pixel index falls outside the bitmap.
            int c = b.getPixel((int) (xy[i] * b.getWidth()), (int) (xy[i + 1] * b.getHeight()));
            // Each channel's top bit sets one bit (red 1, green 2, blue 4), so pure blue gives
            // index 4, "B", and black gives "K".
            s += "KRGYBMCW".charAt(Color.red(c) >> 7 | Color.green(c) >> 7 << 1 | Color.blue(c) >> 7 << 2);
        }
        return s;
    }

    String seen(float... xy) {
        return at(a.eglView.getShownBitmap(), xy);
    }

    String shown() {
        // Appends the activity's frameSize, so a quarter turn shows up as swapped width and
        // height.
        return seen(MID) + " " + (int) a.frameSize.x + "x" + (int) a.frameSize.y;
    }

    File[] files(String folder) {
        File[] f = new File(StorageUtil.getMediaDir(a, folder)).listFiles();
        // listFiles gives null for a folder that does not exist yet; sorting by path puts the
        // time-stamped names in order.
        f = f == null ? new File[0] : f;
        java.util.Arrays.sort(f);
        return f;
    }

    static String decode(File f) throws IOException {
        byte[] d = Files.readAllBytes(f.toPath());
        Bitmap b = BitmapFactory.decodeByteArray(d, 0, d.length);
        return b.getWidth() + "x" + b.getHeight() + " " + at(b, MID);
    }

    int played(int res) {
        return shadowOf(MyApplication.soundPool).getResourcePlaybacks(res).size();
    }

    String last() {
        return rig.sdk.commands.get(rig.sdk.commands.size() - 1);
    }

    void zoomIs(float v) {
        assertEquals(v, a.eglView.getScale(), 1e-4);
        // The ENGLISH locale keeps the decimal point a dot, so the panel label reads like "x2.5".
        assertNotNull(Rig.find(a.ctrlPanel, String.format(java.util.Locale.ENGLISH, "x%.1f", v)));
    }

    // Not connected: the background shows; photo and record ask to connect.
    @Test
    public void notConnected() {
        Bitmap bg = a.bgBitmap, s = a.eglView.getShownBitmap();
        assertEquals(new PointF(bg.getWidth(), bg.getHeight()), a.frameSize);
        // Ratio between the shown bitmap's width and the background's, used to map background
        // pixels onto the view.
        int k = s.getWidth() / bg.getWidth();
        assertEquals(bg.getPixel(5, 5), s.getPixel(5 * k, 5 * k));
        assertEquals(bg.getPixel(32, 18), s.getPixel(32 * k, 18 * k));
        rig.press("Photo");
        rig.press("Rec");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.plsConnect), ShadowToast.getTextOfLatestToast());
        // None of these terms can be negative (getRecState returns 0 or 2), so a zero sum means
        // each one is zero.
        assertEquals(0, files("4DRC Air PIC").length + files("4DRC Air REC").length + a.eglView.getRecState());
        assertEquals(0, played(R.raw.takephoto) + played(R.raw.recode_start));
    }

    @Test
    public void framesShowTurnAndCount() {
        rig.connect();
        // Makes the 3-byte buffer below fail to decode, so only two frames count toward the fps.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The fps counts frames set in the last 1000 ms, so the test waits for earlier frames to
        // age out.
        assertTrue(Rig.waitFor(2500, () -> a.eglView.getCurFps() == 0 && "0 fps".contentEquals(a.fpsText.getText())));
        send(640, 360);
        send(1, new byte[]{1, 2, 3}, 640, 360);
        send(640, 360);
        assertTrue(Rig.waitFor(900, () -> "2 fps".contentEquals(a.fpsText.getText())));
        assertEquals("RGBW 640x360", shown());
        // A raw RGBA frame, 2x1: -1 is 0xff, so the left pixel is red and the right one blue.
        send(2, new byte[]{-1, 0, 0, 0, 0, 0, -1, 0}, 2, 1);
        assertEquals("RBRB 2x1", shown());
        rig.sdk.vertical = true;
        send(240, 160);
        // "GWRB" is the quadrant frame turned a quarter turn counter-clockwise; hvCamState 1 below
        // turns it clockwise ("BRWG").
        assertEquals("GWRB 160x240", shown());
        rig.device.info.hvCamState = 1;
        send(640, 360);
        assertEquals("BRWG 360x640", shown());
    }

    @Test
    public void photosFromButtonRemoteAndDevice() throws Exception {
        rig.connect();
        send(640, 360);
        rig.press("Photo");
        WifiInfo wi = ShadowWifiInfo.newInstance();
        shadowOf(wi).setSSID("WiFi_720P_01");
        shadowOf(a.getApplicationContext().getSystemService(WifiManager.class)).setConnectionInfo(wi);
        rig.sdk.serial(new byte[]{0, 113});
        rig.device.info.hvCamState = 1;
        send(640, 360);
        // The device's own report that it took a picture adds the third, turned photo.
        rig.sdk.cmd(0, "{\"cmd\":1,\"pic\":1}");
        File[] f = files("4DRC Air PIC");
        String got = "", name = f[0].getName().replace(".jpg", "");
        for (File x : f) got += decode(x) + "; ";
        // The expected files, in name order, come from the button, then the serial message after
        // the SSID is set, then the device report.
        assertEquals("640x360 RGBW; 1920x1080 RGBW; 1080x1920 BRWG; ", got);
        // The name survives a parse and re-format, so it is a fileTimeFormat timestamp.
        assertEquals(name, MyApplication.fileTimeFormat.format(MyApplication.fileTimeFormat.parse(name)));
        assertEquals(3, played(R.raw.takephoto));
        assertEquals(a.getString(R.string.snapshot), ShadowToast.getTextOfLatestToast());
    }

    // Sizes over 1280x720 are refused: the list falls back to it.
    @Test
    public void recording() throws Exception {
        rig.connect();
        ByteArrayOutputStream store = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver())
                .registerOutputStream(android.net.Uri.parse("content://media/external/video/media/1"), store);
        // 4000x3000 exceeds recMaxPixels, so the view refuses that size and the activity falls
        // back to 1280x720.
        rig.device.info.captureWidth = 4000; rig.device.info.captureHeight = 3000;
        a.eglView.recMaxPixels = 1280 * 720;
        send(640, 360);
        rig.press("Rec");
        assertEquals(1, played(R.raw.recode_start));
        send(640, 360);
        // Passes once the panel shows a label equal to the formatted elapsed recording time.
        assertTrue(Rig.waitFor(1500,
                () -> Rig.find(a.ctrlPanel, NewControlActivity.formatRecTime(a.eglView.getRecTimeMs())) != null));
        rig.press("Rec");
        assertEquals(0, a.eglView.getRecState());
        assertEquals(1, played(R.raw.recode_stop));
        File[] f = files("4DRC Air REC");
        // Each recording gets a companion ".pic" still beside it.
        assertEquals(f[0].getName() + ".pic", f[1].getName());
        assertEquals("1280x720 RGBW 853x480 RGBW", decode(f[0]) + " " + decode(f[1]));
        // The content resolver received a byte-for-byte copy of the recorded file.
        assertArrayEquals(Files.readAllBytes(f[0].toPath()), store.toByteArray());
    }

    // n fingers, span apart.
    void touch(int action, int n, float span) {
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Two pointers centred at (960, 540), side by side horizontally.
        pc[0].x = 960 - span / 2; pc[1].x = 960 + span / 2; pc[0].y = pc[1].y = 540;
        a.eglView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, new int[]{0, 1}, pc, 0, 1, 1, 0, 0, 0, 0));
    }

    void pinch(float from, float to) {
        touch(MotionEvent.ACTION_DOWN, 1, from);
        // 256 puts pointer index 1 in the action's index bits.
        touch(MotionEvent.ACTION_POINTER_DOWN | 256, 2, from);
        // Ten even steps of the span, e.g. 600 to 1500 moves 90 each time.
        for (int i = 1; i <= 10; i++) touch(MotionEvent.ACTION_MOVE, 2, from + (to - from) * i / 10);
        touch(MotionEvent.ACTION_POINTER_UP | 256, 2, to);
        touch(MotionEvent.ACTION_UP, 1, to);
    }

    @Test
    public void pinchAndPanelZoom() {
        rig.connect();
        send(640, 480);
        pinch(600, 1500);
        float s = a.eglView.getScale();
        zoomIs(s);
        assertEquals("RR", seen(.05f, .25f, .3f, .25f));
        rig.press("Zoom+");
        // Zoom+ adds 0.5 to the current scale.
        zoomIs(s + .5f);
        pinch(600, 1800);
        // A wider pinch is clamped at the 5.9 ceiling; two pinches in stop at 1.
        zoomIs(5.9f);
        pinch(1800, 600);
        pinch(1800, 600);
        zoomIs(1f);
    }

    // Display rotation 90: fit (bars by a 4:3 frame); 0: fill.
    @Test
    public void vrMirrorAndContentMode() {
        rig.connect();
        send(640, 360);
        rig.press("VR");
        // With VR on the view shows the frame twice side by side, so the sample points land in
        // other quadrants.
        assertEquals("GRWB", seen(MID));
        rig.press("VR");
        assertEquals("RGBW", seen(MID));
        rig.press("Mirror");
        assertEquals("WBGR", seen(MID));
        assertEquals("{\"cmd\":\"mirror\",\"args\":[1]}", last());
        rig.device.info.mirrorSupported = true; rig.device.info.mirrorBits = 1;
        send(640, 360);
        // Device-side mirroring is supported, so the app turns its own mirror off (args 0) and the
        // picture shows the left-right flip.
        assertEquals("GRWB", seen(MID));
        assertEquals("{\"cmd\":\"mirror\",\"args\":[0]}", last());
        send(640, 480);
        assertEquals("K", seen(.05f, .25f));
        shadowOf(a.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        send(640, 480);
        assertEquals("G", seen(.05f, .25f));
    }
}
