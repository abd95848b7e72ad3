/*
 * Runs on MemoryAlertKit's handler thread when the app goes to the background, and records
 * whichever Java and native peaks the kit is holding.
 */
package com.galravan.radar.memory.alert;

import app.device.util.Logger;
import app.memory.info.PageInfo;

public class PeakExportTask implements Runnable {

    public final AppStateListener listener;

    public PeakExportTask(AppStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Both peaks are read and cleared before recording, and detect passes run on the same
        // thread, so the next pass cannot record either peak again.
        final PageInfo javaAlertLog = listener.kit.mPreviousJavaAlertLog;
        final PageInfo nativeAlertLog = listener.kit.mPreviousNativeAlertLog;
        listener.kit.mPreviousJavaAlertLog = null;
        listener.kit.mPreviousNativeAlertLog = null;

        if (javaAlertLog != null) {
            Logger.debug("切后台导出Java峰值");
            listener.kit.recordLog(javaAlertLog);

        }

        if (nativeAlertLog != null) {
            Logger.debug("切后台导出Native峰值");
            listener.kit.recordLog(nativeAlertLog);
        }

    }

}
