/*
 * Detects a stuck main thread through a flag that two threads share. The tick runnable sets ticked
 * on the main thread, and this thread clears it and reads it after each ANR_TIME sleep. The local
 * reported flag limits reports to one per hang. A checker must be set with setAnrChecker before
 * the thread starts, because run calls it with no null check.
 */
package app.anr.thread;

import app.device.util.Logger;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts a tick to the main thread and sleeps for the ANR time. When the main thread hasn't run the
 * tick by then, it calls the checker, and again every ANR time while the hang lasts and no check
 * has reported it; a new tick is posted only once the main thread ran the last one. Runs until
 * interrupted.
 */
public class Watchdog extends Thread {
    /**
     * The ANR time, the totalTime AnrLog reports.
     */
    public static final long ANR_TIME = 5000;

    public AnrChecker anrChecker;
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts true so the first loop posts a tick at once. Volatile because the main thread writes
     * it and the watchdog thread reads it.
     */
    public volatile boolean ticked = true;
    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            ticked = true;
        }
    };

    public Watchdog setAnrChecker(AnrChecker anrChecker) {
        this.anrChecker = anrChecker;
        return this;
    }

    @Override
    public void run() {
        boolean reported = false;
        while (!isInterrupted()) {
            if (ticked) {
                ticked = false;
                // The last tick ran, so any earlier hang is over and a later hang may be reported
                // again.
                reported = false;
                handler.post(tick);
            }
            try {
                Thread.sleep(ANR_TIME);
            } catch (InterruptedException e) {
                break;
            }
            // Example with the main thread blocked for 12 s: a check runs at 5 s; if it returned
            // false, another runs at 10 s; once one returns true there are no more checks until
            // the tick runs.
            if (!ticked && !reported) {
                Logger.debug("main thread not responding for " + ANR_TIME + " ms");
                reported = anrChecker.check();
            }
        }
    }

    /**
     * Called on the watchdog thread. Returns true when an ANR was reported.
     */
    public interface AnrChecker {
        boolean check();
    }
}
