/*
 * Background step of loading the list: reads every stored LeakInfo, then posts ShowLeaksRunnable
 * with the array, which may be null or empty, to the activity's UI thread.
 */
package com.galravan.radar.memory.leak.view;

import app.leak.page.report.LeakInfo;
import app.leak.page.report.LeakStorage;

/**
 * use for load leaks and show
 *
 */
public class LoadLeaksTask implements Runnable {
    public final LeakListActivity activity;

    public LoadLeaksTask(LeakListActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        LeakInfo[] leaks = LeakStorage.getInstance().getLeakInfos();
        activity.runOnUiThread(new ShowLeaksRunnable(this,  leaks));
    }
}
