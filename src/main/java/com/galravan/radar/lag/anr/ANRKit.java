/*
 * Runs an AnrMonitor from MonitorFactory as the ANR kit. innerStart() creates the monitor, routes
 * each ANR log to recordLog() and starts it. stop() clears the running flag, stops the monitor and
 * drops it, so a later start creates a new one.
 */
package com.galravan.radar.lag.anr;

import app.anr.AnrLog;
import app.anr.AnrMonitor;
import app.anr.MonitorFactory;

import com.galravan.radar.core.Kit;

public class ANRKit extends Kit {

    public AnrMonitor mANRWatcher;

    @Override
    public int getType() {
        return TYPE_ANR;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getName() {
        return ANRKit.class.getSimpleName();
    }

    @Override
    public void innerStart() {
        // The null check stops a repeated innerStart() from creating a second monitor.
        if (mANRWatcher == null) {
            mANRWatcher = MonitorFactory.createMonitor();
            mANRWatcher.setListener(new AnrMonitor.Listener() {
                @Override
                public void onAnr(AnrLog anrLog) {
                    recordLog(anrLog);
                }
            });
            mANRWatcher.start();
        }
    }

    @Override
    public void stop() {
        super.stop();
        if (mANRWatcher != null) {
            mANRWatcher.stop();
            mANRWatcher = null;
        }
    }

}
