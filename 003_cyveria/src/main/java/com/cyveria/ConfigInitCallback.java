package com.cyveria;

/**
 * Starts queue processing on the main looper once the stats request is enqueued.
 */
public final class ConfigInitCallback implements Runnable {
    public final ConfigInitRunnable initRunnable;

    public ConfigInitCallback(ConfigInitRunnable initRunnable) {
        this.initRunnable = initRunnable;
    }

    @Override
    public final void run() {
        this.initRunnable.cyveRia.processRequestQueue();
    }
}
