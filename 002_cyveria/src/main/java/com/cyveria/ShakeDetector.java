/*
 * Detects a shake from accelerometer events and, in test mode, passes it to
 * CyveRia.onShakeDetected. All state is static and shared with the one instance that register
 * attaches to the sensor service. onSensorChanged takes at most one sample every 100 ms, counts
 * fast movements, and fires once five arrive close together.
 */
package com.cyveria;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

final class ShakeDetector implements SensorEventListener {
    private static Context context;
    private static SensorManager sensorManager = null;
    private static boolean listening = false;
    private static long lastMovementTime, lastSampleTime, lastShakeTime;
    /**
     * Each starts at -1, so the first sample compares against a sum of -3. lastSampleTime starts
     * at 0, so the first gap is huge and its speed is near 0.
     */
    private static float lastX = -1.0f, lastY = -1.0f, lastZ = -1.0f;
    private static int shakeCount = 0;
    protected static ShakeDetector instance = new ShakeDetector();

    public static boolean isListening() {
        return listening;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        try {
            if(event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
                return;

            long now = System.currentTimeMillis();

            // If more than 500 ms pass since the last fast movement, the count resets, so each of
            // the five movements must follow the previous one within half a second.
            if ((now - lastMovementTime) > 500L){
                shakeCount = 0;
            }

            if ((now - lastSampleTime) > 100L){

                long timeDifference = now - lastSampleTime;
                // Speed is the change in the summed x+y+z readings per millisecond, times 10000.
                // For example, a change of 9 over 105 ms gives 9 / 105 * 10000 ≈ 857, above the
                // 800 threshold, while the same change over 120 ms gives 750 and doesn't count.
                float speed = Math.abs(event.values[0] + event.values[1]
                        + event.values[2] - lastX - lastY - lastZ) / timeDifference * 10000.0f;
                if (speed > 800.0f) { //shake movement threshold.
                    shakeCount++;
                    if(shakeCount >= 5){
                        // At least one second must pass after the last shake that fired. Movements
                        // inside that second keep the count at five or more and fire as soon as
                        // the second has passed.
                        if ((now - lastShakeTime) > 1000L ) { //shake movements finished.
                            lastShakeTime = now;
                            shakeCount = 0;
                            CyveRia cyveRia = CyveRia.getInstance();
                            // Outside test mode, or with no CyveRia instance, the first
                            // detected shake unregisters the listener until register is called
                            // again.
                            if (cyveRia != null && SdkUtils.getInstance(context).isTestMode()) {
                                cyveRia.onShakeDetected();
                            } else {
                                try{
                                    if(ShakeDetector.sensorManager != null) {
                                        ShakeDetector.sensorManager.unregisterListener(ShakeDetector.instance);
                                        ShakeDetector.sensorManager = null;
                                        ShakeDetector.listening = false;
                                    }
                                } catch (Exception e) {}
                            }
                        }
                    }
                    lastMovementTime = now;
                }
                // The reference sample changes only once 100 ms have passed, so events in between
                // are ignored.
                lastSampleTime = now;
                lastX = event.values[0];
                lastY = event.values[1];
                lastZ = event.values[2];
            }
        } catch (Exception e) { }
    }

    protected static void register(Context context) {
        try {
            // The context is kept for the test-mode check in onSensorChanged.
            ShakeDetector.context = context;
            ShakeDetector.sensorManager = (SensorManager) context
                    .getSystemService(Context.SENSOR_SERVICE);
            if (ShakeDetector.sensorManager == null) {
                return;
            }
            Sensor sensor = ShakeDetector.sensorManager
                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // SENSOR_DELAY_GAME delivers events faster than the 100 ms sampling gap, and
            // onSensorChanged thins them out.
            boolean shakeSupported = ShakeDetector.sensorManager.registerListener(
                    instance, sensor, SensorManager.SENSOR_DELAY_GAME);
            // When registration fails, the listener is unregistered again, listening keeps its
            // previous value and sensorManager stays set.
            if (!shakeSupported && ShakeDetector.sensorManager != null) {
                ShakeDetector.sensorManager.unregisterListener(instance);
            } else {
                listening = true;
            }
        } catch (Exception e) { }
    }

}
