/*
 * Walks the app's screens through Robolectric. The launcher opens settings; settings toggles the
 * frame-rate display and opens the privacy page; the control screen saves photos and a video that
 * the files screen lists and shows. open builds and records each activity so closeAll can destroy
 * them after every test. next follows the intent the previous activity started, checking its class
 * first.
 */
package com.renberio.camtechfpv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.lcfld.app4drc.R;
import com.lxProLib.lxPro;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
public class ScreensTest {
    final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeAll() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    <T extends Activity> T open(Class<T> c, Intent i) {
        ActivityController<T> a = Robolectric.buildActivity(c, i).setup();
        opened.add(a);
        return a.get();
    }

    <T extends Activity> T next(Activity from, Class<T> c) {
        // Robolectric removes the intent from the started queue, so a second call returns the one
        // started after it.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return open(c, i);
    }

    static View find(Activity a, String word) {
        // Only views inside the activity's content view can match.
        return Rig.find((ViewGroup) a.findViewById(android.R.id.content), word);
    }

    SetActivity settings() {
        MainActivity main = open(MainActivity.class, null);
        main.settingsView.performClick();
        return next(main, SetActivity.class);
    }

    // Settings' switch decides whether the control screen shows its current frame rate.
    @Test
    public void fpsSwitchShowsFrameRate() {
        SetActivity set = settings();
        // Turns the switch on and leaves settings. A fresh control screen and a reopened settings
        // page both see the choice, so it persists between screens.
        find(set, "Show frame rate").performClick();
        set.onBackPressed();
        assertTrue(set.isFinishing());
        Rig rig = new Rig();
        try {
            assertEquals(View.VISIBLE, rig.screen.fpsText.getVisibility()); // its count: VideoTest
        } finally {
            rig.close();
        }
        // On the second visit, the click changes the thumb drawable's current state, and the
        // control screen opened afterwards hides the rate.
        Switch s = (Switch) find(settings(), "Show frame rate");
        assertTrue(s.isChecked());
        Object on = s.getThumbDrawable().getCurrent();
        s.performClick();
        assertNotSame(on, s.getThumbDrawable().getCurrent());
        Rig off = new Rig();
        try {
            assertEquals(View.GONE, off.screen.fpsText.getVisibility());
        } finally {
            off.close();
        }
    }

    @Test
    public void privacyShowsItsText() {
        SetActivity set = settings();
        find(set, "Privacy policy").performClick();
        ActivityPrivacy p = next(set, ActivityPrivacy.class);
        // The privacy text resource must appear as some visible view's exact text.
        assertTrue(find(p, p.getString(R.string.privacyText)).isShown());
    }

    /**
     * Encodes a blank w by h bitmap as JPEG at quality 90 and wraps it as a type-1 frame with its
     * size.
     */
    static lxPro.lgFrameInFo frame(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        lxPro.lgFrameInFo f = new lxPro.lgFrameInFo();
        f.FrameType = 1;
        f.FrameBuf = out.toByteArray();
        f.W = w;
        f.H = h;
        return f;
    }

    // Two photos and a video saved from the control screen are listed newest first; a tap shows that photo (64x48, the other is 80x60).
    @Test
    public void filesListsSavedMediaAndShowsPhoto() throws Exception {
        Rig rig = new Rig();
        try {
            rig.connect();
            rig.device.startStream();
            rig.sdk.frame(frame(64, 48));
            rig.press("Photo");
            // Pauses between saves; the asserts below need the two photos' names to compare in
            // save order.
            Thread.sleep(20);
            rig.sdk.frame(frame(80, 60));
            rig.press("Photo");
            Thread.sleep(20);
            // One frame arrives between Rec on and Rec off, and the video must end up non-empty.
            rig.press("Rec");
            rig.sdk.frame(frame(80, 60));
            rig.press("Rec");
            rig.press("Files");
            FilesActivity files = next(rig.screen, FilesActivity.class);
            List<File> l = files.files;
            // Newest first: the video with a .pic file beside it, then the 80x60 photo, then the
            // 64x48 one.
            assertEquals(3, l.size());
            assertTrue(new File(l.get(0).getPath() + ".pic").isFile());
            assertTrue(l.get(0).getName().endsWith(".mp4") && l.get(0).length() > 0);
            assertTrue(l.get(1).getName().endsWith(".jpg") && l.get(1).getName().compareTo(l.get(2).getName()) > 0);
            assertEquals(3, files.listView.getAdapter().getCount());
            // Tapping item 2, the oldest photo, must show it at 64x48.
            shadowOf(files.listView).performItemClick(2);
            assertEquals(View.VISIBLE, files.photoView.getVisibility());
            Bitmap shown = ((BitmapDrawable) files.photoView.getDrawable()).getBitmap();
            assertEquals("64x48", shown.getWidth() + "x" + shown.getHeight());
        } finally {
            rig.close();
        }
    }
}
