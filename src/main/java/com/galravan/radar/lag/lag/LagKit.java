/*
 * Runs a BlockMonitor as the lag kit. innerStart() creates it, sends each detected block log to
 * recordLog() and starts it. stop() clears the running flag, stops the monitor and drops it, so a
 * later start creates a new one.
 */
package com.galravan.radar.lag.lag;

import app.block.PageStackLog;
import app.block.BlockMonitor;

import com.galravan.radar.core.Kit;

public class LagKit extends Kit {

    public BlockMonitor mLagWatcher;

    @Override
    public int getType() {
        return TYPE_LAG;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getName() {
        return LagKit.class.getSimpleName();
    }

    @Override
    public void innerStart() {
        // The null check stops a repeated innerStart() from creating a second monitor.
        if (mLagWatcher == null) {
            mLagWatcher = new BlockMonitor();
            mLagWatcher.setListener(new BlockMonitor.BlockListener() {
                @Override
                public void onBlockDetected(PageStackLog log) {
                    recordLog(log);
                }
            });
            mLagWatcher.start();
        }
    }

    @Override
    public void stop() {
        super.stop();
        if (mLagWatcher != null) {
            mLagWatcher.stop();
            mLagWatcher = null;
        }
    }

}
