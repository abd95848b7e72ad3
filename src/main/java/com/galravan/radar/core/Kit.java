/*
 * Base class for a monitoring kit. start() uses the isRunning flag to refuse a second start, then
 * hands off to the subclass's innerStart(). recordLog() passes each record to the shared
 * RadarLogManager.
 */
package com.galravan.radar.core;

import app.radar.LogRecord;
import app.radar.log.RadarLogManager;
import app.device.util.Logger;

public abstract class Kit {

    /**
     * 卡顿【耗时操作&卡顿】
     */
    public final static int TYPE_LAG = 1;
    /**
     * 页面加载高耗时
     */
    public final static int TYPE_PAGE_SPEED = 2;
    public final static int TYPE_ANR = 3;
    public final static int TYPE_MEMORY_ALERT = 4;
    public final static int TYPE_MEMORY_LEAK = 5;

    /**
     * start() sets this before innerStart() runs, and stop() clears it. Each subclass shown that
     * overrides stop() calls super.stop() first.
     */
    public boolean isRunning = false;

    public abstract int getType();

    public abstract int getVersion();

    public abstract String getName();

    public abstract void innerStart();

    public final void start() {
        if (isRunning) {
            Logger.error(getClass().getSimpleName() + " 已经开启，不要重复开启!!!");
            return;
        }
        isRunning = true;
        innerStart();
    }

    public void stop() {
        isRunning = false;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public final void recordLog(LogRecord record) {
        RadarLogManager.getInstance().addLog(record);
    }
}
