package com.cyveria;

/**
 * Starts queue processing on the main looper once the device profile request is enqueued.
 */
public final class ConnectInitCallback implements Runnable {
    public final ConnectInitRunnable connectRunnable;

    public ConnectInitCallback(ConnectInitRunnable connectRunnable) {
        this.connectRunnable = connectRunnable;
    }

    @Override
    public final void run() {
        this.connectRunnable.cyveRia.processRequestQueue();
    }
}
