/*
 * Background half of clearing: deletes the stored leaks off the UI thread, then posts
 * ClearLeaksRunnable so the views change on the UI thread.
 */
package com.galravan.radar.memory.leak.view;

import app.leak.page.report.LeakStorage;

public class ClearLeaksTask implements Runnable {
    public final LeakListActivity activity;

    public ClearLeaksTask(LeakListActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        LeakStorage.getInstance().clearLeaks();
        activity.runOnUiThread(new ClearLeaksRunnable(this));
    }

}
