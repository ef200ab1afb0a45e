package com.cyveria;

import android.os.Handler;
import android.os.Looper;

public final class ConnectInitRunnable implements Runnable {
    public final CyveRia cyveRia;

    public ConnectInitRunnable(CyveRia cyveRia) {
        this.cyveRia = cyveRia;
    }

    @Override
    public final void run() {
        DeviceProfileRequest request = new DeviceProfileRequest(this.cyveRia.appContext);
        this.cyveRia.enqueueRequest(request);
        // The queue is processed on the main thread, after the device profile request has been
        // enqueued.
        Handler handler = new Handler(Looper.getMainLooper());
        ConnectInitCallback node = new ConnectInitCallback(this);
        handler.post(node);
    }
}
