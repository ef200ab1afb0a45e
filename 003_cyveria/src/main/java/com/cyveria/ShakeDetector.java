/*
 * Detects shakes from the accelerometer, using static state shared by one listener instance.
 * register stores the context and listens for accelerometer events at game rate; it sets
 * registered only when registration succeeds. onSensorChanged processes at most one event per 100
 * ms and counts movements whose speed passes 800. After five such movements, each within 500 ms of
 * the last, and more than a second after the previous shake, it queues a DebugModeRequest in test
 * mode or else unregisters the listener.
 */
package com.cyveria;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class ShakeDetector implements SensorEventListener {
    public static final ShakeDetector instance = new ShakeDetector();
    public static boolean registered = false;

    public static Context context = null;
    public static SensorManager sensorManager = null;
    public static float lastX = -1.0f;
    public static float lastY = -1.0f;
    public static float lastZ = -1.0f;
    public static long lastUpdate = 0;
    public static long lastSampleTime = 0;
    public static long lastShakeTime = 0;
    public static int shakeCount = 0;

    public static void register(Context context) {
        try {
            ShakeDetector.context = context;
            SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            ShakeDetector.sensorManager = manager;
            if (manager == null) {
                return;
            }
            // If registration fails, the listener is unregistered and registered stays false.
            if (!manager.registerListener(ShakeDetector.instance, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME)) {
                if (ShakeDetector.sensorManager != null) {
                    ShakeDetector.sensorManager.unregisterListener(ShakeDetector.instance);
                    return;
                }
            }
            registered = true;
        } catch (Exception e) {
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        long now;
        try {
            if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                return;
            }
            now = System.currentTimeMillis();
            // More than 500 ms since the last counted movement restarts the count.
            if (now - lastSampleTime > 500) {
                shakeCount = 0;
            }
            long diffTime = now - lastUpdate;
            // Events within 100 ms of the last processed one are ignored and do not update the
            // stored axis values.
            if (diffTime <= 100) {
                return;
            }
            float[] values = event.values;
            // Speed compares the sum of the axes with the sum of the stored axes, scaled by
            // elapsed time. Sums of 12 now and 10 before, over 200 ms, give 2 / 200 * 10000 = 100,
            // which is below 800. The stored axes start at -1 each.
            if (Math.abs(((((values[0] + values[1]) + values[2]) - lastX) - lastY) - lastZ) / diffTime * 10000.0f > 800.0f) {
                // While a second has not passed since the last shake, the count keeps growing past
                // five without firing.
                if (++shakeCount >= 5 && (now - lastShakeTime) - 1000 > 0) {
                    lastShakeTime = now;
                    shakeCount = 0;
                    CyveRia cyveRia = CyveRia.getInstance(context);
                    boolean handled = false;
                    if (cyveRia != null) {
                        // DeviceUtils is created from the stored context if no instance exists
                        // yet.
                        if (DeviceUtils.instance == null) {
                            DeviceUtils.instance = new DeviceUtils(context);
                        }
                        if (DeviceUtils.instance.isTestMode()) {
                            cyveRia.enqueueRequest(new DebugModeRequest(cyveRia.appContext));
                            cyveRia.processRequestQueue();
                            handled = true;
                        }
                    }
                    // Without an instance, or outside test mode, the detector unregisters itself,
                    // so later shakes are not seen until register is called again.
                    if (!handled) {
                        // Stop listening when the shake cannot be handled
                        try {
                            SensorManager manager = sensorManager;
                            if (manager != null) {
                                manager.unregisterListener(instance);
                                sensorManager = null;
                                registered = false;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                lastSampleTime = now;
            }
            lastUpdate = now;
            lastX = values[0];
            lastY = values[1];
            lastZ = values[2];
        } catch (Exception e) {
        }
    }
}
