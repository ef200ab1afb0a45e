package com.cyveria;

import android.os.Handler;
import android.os.Looper;

public final class ConfigInitRunnable implements Runnable {
    public final CyveRia virality;

    public ConfigInitRunnable(CyveRia virality) {
        this.virality = virality;
    }

    @Override
    public final void run() {
        UserStatsRequest statsRequest = new UserStatsRequest(this.virality.appContext);
        this.virality.enqueueRequest(statsRequest);
        // The queue is processed on the main thread, after the stats request has been enqueued.
        Handler handler = new Handler(Looper.getMainLooper());
        ConfigInitCallback node = new ConfigInitCallback(this);
        handler.post(node);
    }
}
