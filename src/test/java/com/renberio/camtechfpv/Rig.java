/*
 * Opens NewControlActivity with Robolectric after resetting the DeviceController singleton, then
 * keeps the link the screen set up. Tests drive the screen with connect and press, which find
 * controls by their shown text, and use waitFor to poll results that arrive later. close must be
 * called to destroy the activity.
 */
package com.renberio.camtechfpv;

import android.view.View;
import android.view.ViewGroup;

import com.renberio.camtechfpv.lxCtrlView.lxBasicView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import unnamed.DeviceController;
import unnamed.SdkDevice;

/** Opens the control screen as the launcher's Start does, with a fresh link that a test plays. */
public class Rig {
    public final ActivityController<NewControlActivity> controller;
    public final NewControlActivity screen;
    /**
     * This is the process-wide singleton, so the constructor resets its state.
     */
    public final DeviceController device = DeviceController.getInstance();
    public final SdkDevice sdk;

    public Rig() {
        // Clearing sdk and info before setup keeps an earlier test's link and device info out. sdk
        // is read after setup, so it is whatever the screen stored at start, or null if it stored
        // none.
        device.sdk = null;
        device.info = new DeviceController.DevInfo();
        controller = Robolectric.buildActivity(NewControlActivity.class).setup();
        screen = controller.get();
        sdk = device.sdk;
    }

    /** The aircraft answers; the screen's panel turns on so frames carry the sticks. */
    public Rig connect() {
        sdk.connect();
        ShadowLooper.idleMainLooper();
        return this;
    }

    public void close() {
        controller.pause().stop().destroy();
    }

    /** The panel's control with this word. */
    public lxBasicView button(String word) {
        // Throws ClassCastException if the match is a plain TextView, and returns null when
        // nothing matches.
        return (lxBasicView) find(screen.ctrlPanel, word);
    }

    public void press(String word) {
        button(word).performClick();
    }

    /**
     * Searches depth-first in child order and returns the first lxBasicView or TextView whose text
     * equals word exactly, or null.
     */
    static View find(ViewGroup group, String word) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof lxBasicView && word.equals(((lxBasicView) v).getText())
                    || v instanceof android.widget.TextView && word.equals(((android.widget.TextView) v).getText().toString())) {
                return v;
            }
            if (v instanceof ViewGroup) {
                View found = find((ViewGroup) v, word);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits up to ms for the condition, running the main looper meanwhile. */
    public static boolean waitFor(long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        // Polls every 10 ms. One more check after the deadline lets a result that is ready just in
        // time count. An interrupt ends the wait with false.
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }
}
