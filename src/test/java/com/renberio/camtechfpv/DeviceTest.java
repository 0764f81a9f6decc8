/*
 * Drives the control screen under Robolectric in a landscape phone configuration, through a Rig
 * whose sdk records every frame and command sent. The same sdk lets the test inject device JSON,
 * serial bytes, device info and disconnects. Each test builds its own Rig, usually connects it,
 * and presses screen buttons by their label. It then checks the bytes and commands sent, the view
 * state, toasts, saved photos and stored preferences. Timing checks poll with Rig.waitFor and then
 * wait on to show that no further frames arrive.
 */
package com.renberio.camtechfpv;

import static org.junit.Assert.*;

import android.content.pm.ActivityInfo;
import android.view.View;

import com.example.sdk.UAVSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import unnamed.DeviceController;
import unnamed.Prefs;
import unnamed.StorageUtil;

/** The aircraft link as the control screen uses it, with the test playing the aircraft. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
public class DeviceTest {
    /**
     * Off-state frame: header 102, four centred channels, flag byte 0x40, check 0x40
     * (0x80^0x80^0x80^0x80^0x40), trailer 0x99.
     */
    static final byte[] IDLE = {102, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0x40, 0x40, (byte) 0x99};
    Rig rig;

    @After
    public void tearDown() {
        rig.close();
    }

    byte[] last() {
        return rig.sdk.sent.get(rig.sdk.sent.size() - 1);
    }

    int photos() {
        // Counts the files in the photo folder; a folder that does not exist lists as null and
        // counts as 0.
        String[] names = new File(StorageUtil.getMediaDir(rig.screen, "4DRC Air PIC")).list();
        return names == null ? 0 : names.length;
    }

    static void sleep(long ms) {
        // Waiting on a condition that never holds lasts the full ms, which lets a test show that
        // nothing more was sent.
        Rig.waitFor(ms, () -> false);
    }

    @Test
    public void startConnectAndControlFrames() {
        rig = new Rig();
        assertTrue(UAVSDK.getInstance().created);
        assertTrue(rig.device.isRunning());
        // Made visible first so that the assertion after connect proves connecting hides it.
        rig.screen.devBusyText.setVisibility(View.VISIBLE);
        rig.connect();
        assertTrue(rig.device.isStreaming());
        assertEquals(View.GONE, rig.screen.devBusyText.getVisibility());
        // Off: the idle frame ten times, then nothing for a camera.
        assertTrue(Rig.waitFor(2000, () -> rig.sdk.sent.size() >= 10));
        // The extra wait shows the count stops at ten rather than still climbing.
        sleep(300);
        assertEquals(10, rig.sdk.sent.size());
        for (byte[] f : rig.sdk.sent) assertArrayEquals(IDLE, f);
        rig.press("On/Off");
        rig.press("T+");
        rig.press("Headless");
        // T+ raises byte 3 from 0x80 to 0x81 and the flag byte goes from 0x40 to 0x50, so the
        // check becomes 0x80^0x80^0x81^0x80^0x50 = 0x51.
        assertTrue(Rig.waitFor(1000, () -> last()[3] == (byte) 0x81));
        assertArrayEquals(new byte[]{102, (byte) 0x80, (byte) 0x80, (byte) 0x81, (byte) 0x80, 0x50, 0x51, (byte) 0x99}, last());
    }

    @Test
    public void uavGetsOneZeroFrameWhenOffAndItsOwnLayoutWhenOn() {
        rig = new Rig();
        rig.device.info.uav = true;
        rig.connect();
        assertTrue(Rig.waitFor(2000, () -> rig.sdk.sent.size() >= 11));
        sleep(300);
        // Eleven frames while off, the last of them eight zero bytes.
        assertEquals(11, rig.sdk.sent.size());
        assertArrayEquals(new byte[8], last());
        rig.device.info.uavProtocol = true;
        rig.press("On/Off");
        assertTrue(Rig.waitFor(1000, () -> last().length == 10));
        // Header, length 10, four centred channels, byte 6 zero, byte 7 one, check
        // 0x80^0x80^0x80^0x80^0^1 = 1, then the trailer.
        assertArrayEquals(new byte[]{102, 10, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0, 1, 1, (byte) 0x99}, last());
        // Another link mode: the app does not fly it.
        rig.device.info.linkMode = 2;
        // The first wait lets any send already under way land before the count is taken.
        sleep(200);
        int n = rig.sdk.sent.size();
        sleep(300);
        assertEquals(n, rig.sdk.sent.size());
    }

    @Test
    public void deviceJsonTakesPhotosAndSetsRecording() {
        rig = new Rig().connect();
        // cmd 1 marks the device's own report; pic 1 saves one photo and shows a toast.
        rig.sdk.cmd(0, "{\"cmd\":1,\"pic\":1}");
        assertEquals(1, photos());
        assertEquals("Photo saved", ShadowToast.getTextOfLatestToast());
        rig.sdk.cmd(0, "{\"cmd\":1,\"rec\":1}");
        assertTrue(rig.screen.ctrlPanel.getRecordBtnState());
        assertEquals(2, rig.screen.eglView.getRecState());
        rig.sdk.cmd(0, "{\"cmd\":1,\"rec\":0}");
        assertFalse(rig.screen.ctrlPanel.getRecordBtnState());
        // Malformed JSON is dropped without saving a photo.
        rig.sdk.cmd(0, "{bad");
        assertEquals(1, photos());
    }

    @Test
    public void serialKeysFireOncePerPress() {
        rig = new Rig().connect();
        rig.sdk.serial(new byte[]{0, 113});
        assertEquals(1, photos());
        rig.sdk.serial(new byte[]{0, 114});
        assertTrue(rig.screen.ctrlPanel.getRecordBtnState());
        // The same key frame twice toggles recording only once, so a repeated frame counts as a
        // held key; the all-zero key byte that follows releases it before the next press.
        rig.sdk.serial(new byte[]{0, 102, 5, 0, 0, 4});
        rig.sdk.serial(new byte[]{0, 102, 5, 0, 0, 4});
        assertFalse(rig.screen.ctrlPanel.getRecordBtnState());
        rig.sdk.serial(new byte[]{0, 102, 5, 0, 0, 0});
        rig.sdk.serial(new byte[]{0, 102, 5, 0, 0, 2});
        rig.sdk.serial(new byte[]{0, 102, 5, 0, 0, 2});
        assertEquals(2, photos());
        rig.sdk.serial(new byte[]{1, 105});
        assertEquals(View.VISIBLE, rig.screen.devBusyText.getVisibility());
        // With handFlowHide set, this key hides the Hand button and stores the hand-flow flag off
        // and the person-flow flag on.
        rig.device.info.manual = new unnamed.CommandData.Manual();
        rig.device.info.manual.handFlowHide = 1;
        rig.sdk.serial(new byte[]{1, 101});
        assertEquals(false, Prefs.get(rig.screen, "eHandFlowVisbKey", true));
        assertEquals(true, Prefs.get(rig.screen, "ePrsnFlowVisbKey", false));
        assertEquals(View.GONE, rig.button("Hand").getVisibility());
    }

    @Test
    public void disconnectStopsRecording() {
        rig = new Rig().connect();
        rig.press("Rec");
        assertEquals(2, rig.screen.eglView.getRecState());
        rig.sdk.disconnect();
        assertFalse(rig.screen.ctrlPanel.getRecordBtnState());
        assertEquals(0, rig.screen.eglView.getRecState());
    }

    static DeviceController.DevInfo uavInfo(boolean cmd, int hvCam) {
        DeviceController.DevInfo info = new DeviceController.DevInfo();
        // One flag sets uav, uavProtocol and cmdSupported together.
        info.uav = info.uavProtocol = info.cmdSupported = cmd;
        info.hvCamState = hvCam;
        return info;
    }

    @Test
    public void hvCamFollowsTheDeviceWhenConnectedElseSwitchesAtOnce() {
        rig = new Rig().connect();
        rig.sdk.devInfo(uavInfo(true, 0));
        assertEquals(View.VISIBLE, rig.button("Portrait").getVisibility());
        // While connected with commands supported, the press only asks the device to switch; the
        // button keeps its state until the device reports.
        rig.press("Portrait");
        assertTrue(rig.sdk.commands.get(rig.sdk.commands.size() - 1).contains("switchHvCam"));
        assertFalse(rig.screen.ctrlPanel.getHvCamBtnState());
        // After this reply the screen asks for settings, and the device info that follows sets the
        // button and orientation.
        rig.sdk.serial("\1g<e=0>".getBytes());
        assertTrue(rig.sdk.commands.get(rig.sdk.commands.size() - 1).contains("querySettings"));
        rig.sdk.devInfo(uavInfo(true, 1));
        assertTrue(rig.screen.ctrlPanel.getHvCamBtnState());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, rig.screen.getRequestedOrientation());
        rig.sdk.disconnect();
        // With no link the press switches the button and the orientation at once.
        rig.press("Portrait");
        assertFalse(rig.screen.ctrlPanel.getHvCamBtnState());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, rig.screen.getRequestedOrientation());
    }

    @Test
    public void sceneQueriesThenSetsTheNextMode() {
        rig = new Rig();
        rig.press("Scene 0");
        assertEquals("Please connect to the aircraft's Wi-Fi first", ShadowToast.getTextOfLatestToast());
        rig.connect();
        rig.press("Scene 0");
        // Before scene support is known, the press only queries it.
        assertTrue(rig.sdk.commands.get(0).contains("queryScene"));
        rig.device.info.sceneSupported = true;
        rig.device.info.sceneCount = 3;
        rig.press("Scene 0");
        // With three scenes and the label at 0, the next mode sent is 1.
        assertTrue(rig.sdk.commands.get(1).contains("\"setScene\",\"args\":[1]"));
        rig.sdk.serial("\1g<e=0>".getBytes());
        assertEquals("Set successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(rig.sdk.commands.get(2).contains("queryScene"));
        // After this reply no further command is sent, so three remain.
        rig.sdk.serial("\1g<e=1>".getBytes());
        assertEquals(3, rig.sdk.commands.size());
    }

    @Test
    public void connectButtonShowsTheRealLinkState() {
        rig = new Rig();
        rig.sdk.devInfo(uavInfo(true, 0));
        // With no aircraft answering, the press leaves the link down and the button keeps its
        // Connect label.
        rig.press("Connect");
        assertFalse(rig.device.isConnected());
        assertNotNull(rig.button("Connect"));
        rig.sdk.aircraftPresent = true;
        rig.press("Connect");
        assertTrue(rig.device.isConnected());
        // Once connected the button reads Connected, and pressing it again disconnects.
        rig.press("Connected");
        assertFalse(rig.device.isConnected());
    }

    @Test
    public void pauseDetachesAndResumeReattaches() {
        rig = new Rig().connect();
        rig.press("Rec");
        // Pausing drops the screen as state listener, stops the stream and ends the recording
        // started above.
        rig.controller.pause();
        assertNull(rig.device.stateListener);
        assertFalse(rig.device.isStreaming());
        assertEquals(0, rig.screen.eglView.getRecState());
        rig.controller.resume();
        assertSame(rig.screen, rig.device.stateListener);
        assertSame(rig.screen, rig.device.frameListener);
        assertTrue(rig.device.isStreaming());
    }
}
