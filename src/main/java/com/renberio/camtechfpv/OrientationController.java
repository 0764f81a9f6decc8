/*
 * Registers for accelerometer readings at UI rate as soon as it is built, and forwards the first
 * two axes to whichever Listener is set. The lock flag lives in Prefs under "bOrientLock" and
 * defaults to false.
 */
package com.renberio.camtechfpv;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import unnamed.Prefs;

/**
 * Passes accelerometer x and y to the listener and keeps the orientation lock setting.
 * The screen never releases the sensor, so the first reading after the screen is destroyed
 * unregisters it.
 */
public class OrientationController implements SensorEventListener {
    public interface Listener {
        void onAccelerateCallback(float x, float y);
    }

    public Listener listener;
    private final Activity activity;
    private final SensorManager sm;

    public OrientationController(Activity activity) {
        this.activity = activity;
        sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // With no sensor service or no accelerometer, nothing is registered and the listener is
        // never called; the lock setting still works.
        Sensor acc = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (acc != null) {
            sm.registerListener(this, acc, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public boolean isLocked() {
        return (Boolean) Prefs.get(activity, "bOrientLock", Boolean.FALSE);
    }

    public void setLocked(boolean locked) {
        Prefs.put(activity, "bOrientLock", locked);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // isDestroyed lets a late reading unregister the listener instead of calling into a
        // finished screen.
        if (activity.isDestroyed()) {
            sm.unregisterListener(this);
            return;
        }
        // Read once into a local, so the null check and the call use the same listener even if the
        // field is changed in between.
        Listener l = listener;
        if (l != null) {
            // Per SensorEvent, values[0] and values[1] are the x and y accelerations in m/s².
            l.onAccelerateCallback(event.values[0], event.values[1]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
