/*
 * Main-thread step after UserStatsRunnable queues a user stats request: tells the SDK to process
 * its request queue.
 */
package com.cyveria;

public final class UserStatsCallback implements Runnable {
    public final UserStatsRunnable statsRunnable;

    public UserStatsCallback(UserStatsRunnable statsRunnable) {
        this.statsRunnable = statsRunnable;
    }

    @Override
    public final void run() {
        this.statsRunnable.cyveRia.processRequestQueue();
    }
}
