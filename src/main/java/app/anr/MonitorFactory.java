/*
 * Picks the watchdog-thread monitor on API 21 and up, and the trace-file monitor below that.
 */
package app.anr;

import app.anr.thread.ThreadAnrMonitor;

import android.os.Build;

public class MonitorFactory {
    public static AnrMonitor createMonitor() {
        if (Build.VERSION.SDK_INT >= 21) {
            return new ThreadAnrMonitor();
        } else {
            return new app.anr2.FileAnrMonitor();
        }
    }
}
