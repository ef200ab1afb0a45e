package com.cyveria;

import android.os.Handler;
import android.os.Looper;

public final class ConnectInitRunnable implements Runnable {
    public final CyveRia virality;

    public ConnectInitRunnable(CyveRia cyveRia) {
        this.virality = cyveRia;
    }

    @Override
    public final void run() {
        DeviceProfileRequest request = new DeviceProfileRequest(this.virality.appContext);
        this.virality.enqueueRequest(request);
        // The queue is processed on the main thread, after the device profile request has been
        // enqueued.
        Handler handler = new Handler(Looper.getMainLooper());
        ConnectInitCallback node = new ConnectInitCallback(this);
        handler.post(node);
    }
}
