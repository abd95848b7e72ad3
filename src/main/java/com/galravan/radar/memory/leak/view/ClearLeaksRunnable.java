/*
 * Runs on the UI thread after ClearLeaksTask has emptied storage. It clears the list adapter and
 * switches the screen to its empty state: the clear button and progress bar are hidden and the
 * empty tip is shown.
 */
package com.galravan.radar.memory.leak.view;

import android.view.View;

public class ClearLeaksRunnable implements Runnable {

    public final ClearLeaksTask task;
    public ClearLeaksRunnable(ClearLeaksTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        LeakListActivity.getAdapter(task.activity).clear();
        LeakListActivity.getClearView(task.activity).setVisibility(View.INVISIBLE);
        LeakListActivity.getEmptyTip(task.activity).setVisibility(View.VISIBLE);
        LeakListActivity.getProgressBar(task.activity).setVisibility(View.INVISIBLE);
    }
}
