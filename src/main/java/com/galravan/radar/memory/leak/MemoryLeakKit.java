/*
 * Plugs page leak monitoring into the Kit framework. innerStart creates a PageLeakMonitor on first
 * use and wires it to leakCallback. Each reported leak with a non-empty trace is logged through
 * recordLog. When foreground analysis is enabled in the config, the leak is also saved to
 * LeakStorage, which is where the leak list screens read from.
 */
package com.galravan.radar.memory.leak;

import app.leak.trace.LeakTrace;
import app.leak.page.LeakListener;
import app.leak.page.LeakStackInfo;
import app.leak.page.PageLeakMonitor;
import app.leak.page.data.PageLeakData;
import app.leak.page.report.LeakStorage;

import com.galravan.radar.core.Kit;
import com.galravan.radar.core.Radar;

public class MemoryLeakKit extends Kit {

    public LeakListener detector;

    public boolean isAnalyzeLeakForeground = false;

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getName() {
        return "MemoryLeakKit";
    }

    @Override
    public int getType() {
        return TYPE_MEMORY_LEAK;
    }

    @Override
    public void innerStart() {
        // The monitor, its callback and the config flag are set up once only. Later starts reuse
        // the same monitor and keep the flag as it was read on the first start.
        if (detector == null) {
            detector = new PageLeakMonitor();
            detector.setCallback(leakCallback);
            isAnalyzeLeakForeground = Radar.getConfig().isAnalyzeLeakForeground();
        }
        detector.start();
    }

    @Override
    public void stop() {
        // The monitor is kept after stopping, so a later innerStart restarts it instead of
        // creating a new one.
        super.stop();
        if (detector != null) {
            detector.stop();
        }
    }

    public LeakListener.ResultCallback leakCallback = new LeakListener.ResultCallback() {

        @Override
        public void onLeakFound(LeakTrace trace, PageLeakData data) {
            // A trace with no elements is dropped, so nothing is logged or stored for it.
            if (trace == null || trace.elements == null || trace.elements.isEmpty()) {
                return;
            }
            LeakStackInfo info = new LeakStackInfo();
            info.setLeakTrace(trace);
            info.setPagePath(data.getPaths());
            info.setCompletePageName(data.getPageName());

            recordLog(info);

            // Storage is only written when the list and detail screens are enabled, because both
            // finish at once under the same config flag.
            if (isAnalyzeLeakForeground) {
                LeakStorage.getInstance().saveLeak(trace, data.getPaths(), data.getPageName());
            }
        }
    };

}
