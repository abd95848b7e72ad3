/*
 * Reads one saved LeakInfo from the named file in the leak cache directory on a background thread
 * and stores it in the detail activity. It then posts ShowLeakRunnable, so showLeakInfo runs on
 * the UI thread, where a null record closes the screen.
 */
package com.galravan.radar.memory.leak.view;

import app.device.util.CacheDirs;
import app.leak.page.report.LeakStorage;

import java.io.File;

public class LoadRecordTask implements Runnable {
    public final LeakDetailActivity activity;
    public final String fileName;

    public LoadRecordTask(LeakDetailActivity activity, String fileName) {
        this.activity = activity;
        this.fileName = fileName;
    }
    @Override
    public void run() {
        File dir = CacheDirs.getLeakDir();
        LeakDetailActivity.setLeakInfo(activity, LeakStorage.readLeakInfo(new File(dir, fileName)));
        activity.runOnUiThread(new ShowLeakRunnable(this));
    }
}
