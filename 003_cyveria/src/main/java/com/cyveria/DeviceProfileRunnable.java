/*
 * Queues a device profile request built from the SDK's app context, then posts
 * DeviceProfileCallback to the main looper so the queue is processed there.
 */
package com.cyveria;

import android.os.Handler;
import android.os.Looper;

public final class DeviceProfileRunnable implements Runnable {
    public final CyveRia cyveRia;

    public DeviceProfileRunnable(CyveRia cyveRia) {
        this.cyveRia = cyveRia;
    }

    @Override
    public final void run() {
        this.cyveRia.enqueueRequest(new DeviceProfileRequest(this.cyveRia.appContext));
        new Handler(Looper.getMainLooper()).post(new DeviceProfileCallback(this));
    }
}
