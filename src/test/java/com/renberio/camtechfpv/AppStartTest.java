package com.renberio.camtechfpv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.wifi.*;
import android.view.*;
import android.widget.FrameLayout;

import com.example.sdk.UAVSDK;
import com.lcfld.app4drc.R;
import com.renberio.camtechfpv.lxCtrlView.lxCtrlView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.File;

import unnamed.*;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.app.Activity.*;
import static android.content.pm.PackageManager.*;
import static android.provider.Settings.*;

/** The README's start: MyApplication from the manifest, then the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
public class AppStartTest {
    static final String LOC = ACCESS_FINE_LOCATION;
    ActivityController<MainActivity> launcher;
    MainActivity a;
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        DeviceController.getInstance().sdk = null;
        DeviceController.getInstance().info = new DeviceController.DevInfo();
        launcher = Robolectric.buildActivity(MainActivity.class).setup();
        a = launcher.get();
    }

    @After
    public void tearDown() {
        launcher.pause().stop().destroy();
        assertFalse(UAVSDK.getInstance().created);
    }

    @Test
    public void startsAppAndShowsLauncher() {
        assertTrue(UAVSDK.getInstance().created);
        assertEquals(5, MyApplication.soundIds.size());
        assertNotNull(a.backgroundView.getBackground());
        assertEquals("Start", a.startView.getText().toString());
        assertEquals("Settings", a.settingsView.getText().toString());
        // 1920 by 1080: buttons 140 high and 518 wide on the row at y = 800.
        FrameLayout.LayoutParams start = (FrameLayout.LayoutParams) a.startView.getLayoutParams();
        FrameLayout.LayoutParams set = (FrameLayout.LayoutParams) a.settingsView.getLayoutParams();
        assertEquals(1046, start.leftMargin);
        assertEquals(356, set.leftMargin);
        assertEquals(800, start.topMargin);
        assertEquals(518, start.width);
        assertEquals(140, start.height);
        FrameLayout.LayoutParams wifi = (FrameLayout.LayoutParams) a.wifiLayout.getLayoutParams();
        assertEquals(540, wifi.width);
        assertEquals(690, wifi.leftMargin);
        assertEquals(97, wifi.topMargin);
        assertEquals(View.GONE, a.helpView.getVisibility());
        assertEquals(View.GONE, a.privacyView.getVisibility());
        assertEquals(View.GONE, a.calibrateView.getVisibility());
        assertNotEquals(0, a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        ShadowEnvironment.setExternalStorageState("unknown"); // no shared storage
        launcher.recreate();
    }

    void ssid(String name) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(name);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    boolean shows(String name) {
        return a.wifiButton.getText().toString().equals(name);
    }

    @Test
    public void wifiButtonShowsNetwork() throws Exception {
        ssid("Drone-A1");
        assertTrue(Rig.waitFor(1300, () -> shows("Drone-A1")));
        launcher.pause();
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
        ssid("Drone-B2");
        assertFalse(Rig.waitFor(1500, () -> shows("Drone-B2")));
        launcher.resume();
        assertTrue(Rig.waitFor(1000, () -> shows("Drone-B2")));
    }

    Intent next() {
        Intent i = shadowOf(a).getNextStartedActivity();
        shadowOf(a).clearNextStartedActivities();
        return i;
    }

    void answer(int result) {
        Intent req = next();
        assertEquals(ACTION_REQUEST_PERMISSIONS, req.getAction());
        shadowOf(a).receiveResult(req, RESULT_OK, new Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES,
                new String[]{LOC}).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    /** Refused: next tap gets the dialog (Yes: app settings); with a rationale due it asks again. */
    @Test
    public void wifiTapAsksForLocation() {
        a.wifiButton.performClick();
        answer(PERMISSION_DENIED);
        assertEquals(0, a.locationPermission);
        a.wifiButton.performClick();
        assertNull(next());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent i = next();
        assertEquals(ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:com.lcfld.app4drc", i.getDataString());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOC, true);
        a.wifiButton.performClick();
        shadowOf(app).grantPermissions(LOC);
        answer(PERMISSION_GRANTED);
        assertEquals(1, a.locationPermission);
        a.wifiButton.performClick();
        assertEquals(ACTION_WIFI_SETTINGS, next().getAction());
    }

    @Test
    public void startAndSettingsOpenTheirScreens() {
        a.startView.performClick();
        assertEquals(NewControlActivity.class.getName(), next().getComponent().getClassName());
        a.settingsView.performClick();
        assertEquals(SetActivity.class.getName(), next().getComponent().getClassName());
    }

    void back() {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backTwiceExits() {
        back();
        assertEquals(a.getString(R.string.ShowMsg_DClickExit), ShadowToast.getTextOfLatestToast());
        a.lastBackPress -= 2100;
        back();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(a.isFinishing());
        back();
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }

    @Test
    public void resumeRereadsPermissions() {
        assertEquals(0, a.locationPermission);
        assertEquals(1, a.storagePermission);
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(app).grantPermissions(LOC);
        launcher.pause().resume();
        assertEquals(1, a.locationPermission);
        shadowOf(app).denyPermissions(LOC);
        launcher.pause().resume();
        assertEquals(0, a.locationPermission);
        a.onRequestPermissionsResult(1, MainActivity.permissions, new int[]{-1, 0});
        assertEquals(0, a.locationPermission);
    }

    @Test
    public void calibrateCentresTrims() {
        String[] keys = {"UserDataELEVTun", "UserDataAILETun", "UserDataRUDDTun"};
        for (String k : keys) Prefs.put(a, k, 40f);
        a.calibrateView.performClick();
        assertEquals(40f, Prefs.get(a, keys[0], 0f));
        DeviceController.getInstance().init();
        DeviceController.getInstance().sdk.connect();
        a.calibrateView.performClick();
        for (String k : keys) assertEquals(32f, Prefs.get(a, k, 0f));
        Rig rig = new Rig();
        try {
            lxCtrlView p = rig.screen.ctrlPanel;
            assertEquals(0.5f, p.getATuningVpercent(), 0);
            assertEquals(0.5f, p.getETuningVpercent(), 0);
            assertEquals(0.5f, p.getRTuningVpercent(), 0);
        } finally {
            rig.close();
        }
    }

    @Test
    public void logPrompt() throws Exception {
        File log = File.createTempFile("log", ".txt");
        MyApplication.logFilePath = log.getPath();
        a.onActivityResult(201, RESULT_OK, null);
        assertEquals(View.VISIBLE, a.promptView.getVisibility());
        Rig.find(a.promptView, "保留").performClick();
        assertTrue(log.exists());
        a.onActivityResult(201, RESULT_OK, null);
        Rig.find(a.promptView, "删除").performClick();
        assertFalse(log.exists());
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.promptView.getVisibility());
        a.onActivityResult(201, RESULT_OK, null);
        a.onActivityResult(202, RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, a.promptView.getVisibility());
        a.onActivityResult(202, RESULT_OK, null);
        assertEquals(View.GONE, a.promptView.getVisibility());
    }

    @Test
    public void playSoundPlaysEachLoadedSound() {
        int[] raw = {R.raw.takephoto, R.raw.button, R.raw.btn_middle, R.raw.recode_start, R.raw.recode_stop};
        for (int k = 1; k <= 5; k++) {
            MyApplication.playSound(k, 0);
            assertTrue(shadowOf(MyApplication.soundPool).wasResourcePlayed(raw[k - 1]));
        }
    }
}
