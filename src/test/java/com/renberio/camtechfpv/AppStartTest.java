package com.renberio.camtechfpv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;

import com.example.sdk.UAVSDK;
import com.lcfld.app4drc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The README's start: MyApplication from the manifest, then the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
public class AppStartTest {
    ActivityController<MainActivity> launcher;

    @After
    public void tearDown() {
        launcher.pause().stop().destroy();
    }

    @Test
    public void startsAppAndShowsLauncher() {
        launcher = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = launcher.get();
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
        assertEquals(View.GONE, a.helpView.getVisibility());
        assertEquals(View.GONE, a.privacyView.getVisibility());
        assertEquals(View.GONE, a.calibrateView.getVisibility());
        assertNotEquals(0, a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
