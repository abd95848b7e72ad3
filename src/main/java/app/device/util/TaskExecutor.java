/*
 * Runs background tasks on one shared static thread pool and logs a debug line around each task.
 */
package app.device.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    public static final String TAG = "f";

    /**
     * Two core threads; because the queue is unbounded, tasks queue up instead of starting a third
     * thread.
     */
    public static ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 3, 2, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>()) {
        @Override
        public void beforeExecute(Thread t, Runnable r) {
            Logger.logDebug(getTag(), "beforeExecute thread=" + t.getName());
            super.beforeExecute(t, r);
        }

        @Override
        public void afterExecute(Runnable r, Throwable t) {
            Logger.logDebug(getTag(), "afterExecute thread=" + r.getClass());
            super.afterExecute(r, t);
        }
    };

    public static String getTag() {
        return TAG;
    }

    public static void execute(Runnable runnable) {
        // Null tasks are ignored instead of being handed to the executor.
        if (runnable == null)
            return;
        executor.execute(runnable);
    }
}
