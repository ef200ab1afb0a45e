/*
 * Main-thread step after DeviceProfileRunnable queues a device profile request: tells the SDK to
 * process its request queue.
 */
package com.cyveria;

public final class DeviceProfileCallback implements Runnable {
    public final DeviceProfileRunnable profileRunnable;

    public DeviceProfileCallback(DeviceProfileRunnable profileRunnable) {
        this.profileRunnable = profileRunnable;
    }

    @Override
    public final void run() {
        this.profileRunnable.cyveRia.processRequestQueue();
    }
}
