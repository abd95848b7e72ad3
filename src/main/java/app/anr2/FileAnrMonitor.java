/*
 * Watches the system ANR directory for closed trace files and turns each matching write into an
 * ANR report, falling back to a thread-based monitor when the watch can't be set up. start posts a
 * task to the main looper that creates the file observer. Observer events call reportAnr, which
 * throttles to one report per ten seconds and builds the ANR info on a background executor before
 * passing it to the inherited reportAnr overload. stop tears down whichever of the observer, the
 * fallback worker or the still-pending task is present.
 */
package app.anr2;

import app.device.util.Logger;
import app.device.util.TaskExecutor;
import app.anr.AnrDetector;
import app.anr.AnrInfo;
import app.anr.AnrMonitor;
import app.anr.thread.ThreadAnrMonitor;

import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;

import com.galravan.radar.core.Radar;

public class FileAnrMonitor extends AnrMonitor {
    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable pendingTask;
    public boolean running;
    public FileObserver observer;
    public ThreadAnrMonitor worker;

    /**
     * Zero at first, so the first report passes the ten-second check; with reports at 0 and 9,999
     * ms after it the second is dropped, while one at 10,000 ms goes through.
     */
    public long lastReportTime = 0;

    @Override
    public synchronized void start() {
        if (running) return;
        running = true;

        if (pendingTask == null) {
            pendingTask = new Runnable() {
                @Override
                public void run() {
                    startAnrObserver();
                    // falls back to the thread based monitor when /data/anr/ can't be watched
                    if (observer == null) {
                        worker = new ThreadAnrMonitor();
                        worker.start();
                    }
                    pendingTask = null;
                }
            };
        } else {
            // A task posted earlier but not yet run, for example after a stop before it fired, is
            // removed so it isn't queued twice.
            handler.removeCallbacks(pendingTask);
        }
        // Deferred by 5 ms on the main looper, so start returns before the observer or fallback
        // worker exists.
        handler.postDelayed(pendingTask, 5);
    }

    @Override
    public synchronized void stop() {
        if (!running) return;
        running = false;

        if (observer != null) {
            observer.stopWatching();
            observer = null;
        } else if (worker != null) {
            worker.stop();
            worker = null;
        } else if (pendingTask != null) {
            // Covers a stop that comes before the posted task has run, so no observer is created
            // after stopping.
            handler.removeCallbacks(pendingTask);
        }
    }

    public final void reportAnr() {
        long curTime = System.currentTimeMillis();
        //10s 内不过度处理
        if (curTime - lastReportTime < 1000 * 10) {
            Logger.debug("should not process ANR too Fre in 10000");
            return;
        }
        this.lastReportTime = curTime;

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Built on the executor rather than the calling thread; only info that reports
                // itself as available is passed on.
                AnrInfo anrInfo = AnrDetector.buildAnrInfo(Radar.getContext());
                if (anrInfo.isAvailable()) {
                    reportAnr(anrInfo);
                }
            }
        });

    }

    public final synchronized void startAnrObserver() {
        observer = new FileObserver("/data/anr/", FileObserver.CLOSE_WRITE) {
            @Override
            public void onEvent(int event, String path) {
                // path is relative to the watched directory, so this effectively tests the file
                // name, matching names such as traces.txt; null paths are ignored.
                if (path != null && ("/data/anr/" + path).contains("trace")) {
                    reportAnr();
                }
            }
        };
        try {
            observer.startWatching();
            Logger.debug("start anr monitor!");
        } catch (Throwable e) {
            // Clearing observer when startWatching throws is what makes the posted task fall back
            // to the thread monitor.
            observer = null;
            Logger.debug("start anr monitor failed!");
        }
    }
}
