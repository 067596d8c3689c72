/*
 * Listens to the accelerometer and keeps the latest direction code in a static field that the
 * tracker reads through getDirection; start and stop register and unregister the listener. Until a
 * clear tilt is read, the direction stays 1, upright.
 */
package com.selvito.androidapi.face;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Which way up the phone is held, from the accelerometer, as the tracker's direction code:
 * 0 = turned left (landscape), 1 = upright, 2 = turned right, 3 = upside down.
 */
public class Accelerometer implements SensorEventListener {
    /**
     * Static and volatile, so every instance writes the same value and a read on any thread sees
     * the last write.
     */
    private static volatile int direction = 1;
    private final SensorManager sensorManager;
    private boolean started;

    public Accelerometer(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static int getDirection() {
        return direction;
    }

    public void start() {
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (!started && sensor != null) {
            // started stays false when registration fails, so stop then skips unregistering; a
            // second start while registered does nothing.
            started = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        if (started) {
            sensorManager.unregisterListener(this);
            started = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1];
        // A phone lying flat keeps the last direction.
        if (Math.abs(x) > 3 || Math.abs(y) > 3) {
            // With gravity near 9.8 m/s², x 9.8 and y 0.5 give 0, x -9.8 gives 2, y 9.8 gives 1,
            // and y -9.8 gives 3.
            if (Math.abs(x) > Math.abs(y)) {
                direction = x > 0 ? 0 : 2;
            } else {
                direction = y > 0 ? 1 : 3;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
