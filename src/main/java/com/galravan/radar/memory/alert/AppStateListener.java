/*
 * Drives MemoryAlertKit's sampling from app state. Coming to the foreground clears the background
 * flag and restarts the detect loop. Going to the background stamps the time and posts a
 * PeakExportTask to the kit's handler thread.
 */
package com.galravan.radar.memory.alert;

import app.radar.page.PageListener;
import app.device.util.Logger;

public class AppStateListener implements PageListener {

    public final MemoryAlertKit kit;

    public AppStateListener(MemoryAlertKit kit) {
        this.kit = kit;
    }

    @Override
    public void onForeground() {
        Logger.debug("MemAlert 进入前台开始统计内存");
        kit.isGotoBackground = false;
        // Pending messages are removed first so that repeated foreground events never stack
        // several detect loops.
        kit.handler.removeMessages(MemoryAlertKit.MSG_DETECT);
        kit.sendToDetect();
    }

    @Override
    public void onBackground() {
        Logger.debug("MemAlert 进入后台");
        kit.isGotoBackground = true;
        kit.gotoBackgroundTimeMillis = System.currentTimeMillis();
        kit.handler.post(new PeakExportTask(this));
    }
}
