/*
 * UI-thread step after LoadRecordTask: shows whatever record that task stored on the detail
 * activity.
 */
package com.galravan.radar.memory.leak.view;

public class ShowLeakRunnable implements Runnable {

    public final LoadRecordTask task;

    public ShowLeakRunnable(LoadRecordTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        LeakDetailActivity.showLeak(task.activity);
    }
}
