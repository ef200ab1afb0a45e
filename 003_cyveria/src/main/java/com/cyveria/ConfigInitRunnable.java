package com.cyveria;

import android.os.Handler;
import android.os.Looper;

public final class ConfigInitRunnable implements Runnable {
    public final CyveRia cyveRia;

    public ConfigInitRunnable(CyveRia cyveRia) {
        this.cyveRia = cyveRia;
    }

    @Override
    public final void run() {
        UserStatsRequest statsRequest = new UserStatsRequest(this.cyveRia.appContext);
        this.cyveRia.enqueueRequest(statsRequest);
        // The queue is processed on the main thread, after the stats request has been enqueued.
        Handler handler = new Handler(Looper.getMainLooper());
        ConfigInitCallback node = new ConfigInitCallback(this);
        handler.post(node);
    }
}
