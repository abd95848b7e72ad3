/*
 * Runs ANR detection on a Watchdog. Its checker builds an AnrInfo, reports it when a message was
 * found, and returns true only in that case. start and stop are synchronized. stop interrupts the
 * watchdog and clears the field, which also makes a late check return false.
 */
package app.anr.thread;

import app.anr.AnrDetector;
import app.anr.AnrInfo;
import app.anr.AnrMonitor;
import app.device.util.Logger;

import com.galravan.radar.core.Radar;

public class ThreadAnrMonitor extends AnrMonitor {
    public Watchdog watchdog;

    @Override
    public synchronized void start() {
        // Calling start while a watchdog is running does nothing; after stop, the next start
        // creates a new watchdog.
        if (this.watchdog != null) return;
        this.watchdog = new Watchdog()
                .setAnrChecker(new Watchdog.AnrChecker() {
                    @Override
                    public boolean check() {
                        if (watchdog == null) return false;

                        Logger.debug("onAppNotResponding, check ANR error");
                        AnrInfo anrInfo = AnrDetector.buildAnrInfo(Radar.getContext());
                        if (anrInfo.isAvailable()) {
                            reportAnr(anrInfo);
                            return true;
                        }
                        Logger.debug("do not find ANR Message");
                        return false;
                    }
                });

        watchdog.start();
    }

    @Override
    public synchronized void stop() {
        if (watchdog == null) return;
        watchdog.interrupt();
        watchdog = null;
    }
}
