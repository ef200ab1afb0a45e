/*
 * Queues a user stats request built from the SDK's app context, then posts UserStatsCallback to
 * the main looper so the queue is processed there.
 */
package com.cyveria;

import android.os.Handler;
import android.os.Looper;

public final class UserStatsRunnable implements Runnable {
    public final CyveRia cyveRia;

    public UserStatsRunnable(CyveRia cyveRia) {
        this.cyveRia = cyveRia;
    }

    @Override
    public final void run() {
        this.cyveRia.enqueueRequest(new UserStatsRequest(this.cyveRia.appContext));
        new Handler(Looper.getMainLooper()).post(new UserStatsCallback(this));
    }
}
