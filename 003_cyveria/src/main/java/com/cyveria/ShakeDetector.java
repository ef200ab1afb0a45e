package com.cyveria;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer shake listener. All state is static, so only one registration is tracked at a
 * time.
 */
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
            // "sensor" is Context.SENSOR_SERVICE, sensor type 1 is the accelerometer, and rate 1
            // is SENSOR_DELAY_GAME.
            SensorManager manager = (SensorManager) context.getSystemService("sensor");
            ShakeDetector.sensorManager = manager;
            if (manager == null) {
                return;
            }
            // If registration fails, the listener is removed and registered stays false.
            if (!manager.registerListener(ShakeDetector.instance, manager.getDefaultSensor(1), 1)) {
                SensorManager sensorManager2 = ShakeDetector.sensorManager;
                if (sensorManager2 != null) {
                    sensorManager2.unregisterListener(ShakeDetector.instance);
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
            if (event.sensor.getType() != 1) {
                return;
            }
            now = System.currentTimeMillis();
            // A gap of more than 500 ms since the last strong sample restarts the count.
            if (now - lastSampleTime > 500) {
                shakeCount = 0;
            }
            long diffTime = now - lastUpdate;
            // Samples closer than 100 ms apart are dropped and leave the stored axis values
            // unchanged.
            if (diffTime <= 100) {
                return;
            }
            float[] fArr = event.values;
            // Speed is the change in the sum of the three axes, divided by elapsed ms and
            // multiplied by 10000. For example, a change of 10 over 110 ms gives about 909, which
            // is above 800.
            if (Math.abs(((((fArr[0] + fArr[1]) + fArr[2]) - lastX) - lastY) - lastZ) / ((float) diffTime) * 10000.0f > 800.0f) {
                // Five strong samples, each within 500 ms of the previous one, count as a shake. A
                // shake fires at most once per 1000 ms.
                if (++shakeCount >= 5 && (now - lastShakeTime) - 1000 > 0) {
                    lastShakeTime = now;
                    shakeCount = 0;
                    CyveRia virality = CyveRia.getInstance(context);
                    boolean handled = false;
                    if (virality != null) {
                        if (DeviceUtils.instance == null) {
                            DeviceUtils.instance = new DeviceUtils(context);
                        }
                        // A shake is acted on only in test mode. Otherwise the listener
                        // unregisters itself and stays off until register runs again.
                        if (DeviceUtils.instance.isTestMode()) {
                            virality.enqueueRequest(new DebugModeRequest(virality.appContext));
                            virality.processRequestQueue();
                            handled = true;
                        }
                    }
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
            float[] fArr2 = event.values;
            lastX = fArr2[0];
            lastY = fArr2[1];
            lastZ = fArr2[2];
        } catch (Exception e2) {
        }
    }
}
