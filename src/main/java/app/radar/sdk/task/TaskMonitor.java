/*
 * Static fan-out that passes each finished page load task to every registered listener, on the
 * thread that calls finish().
 */
package app.radar.sdk.task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every finished page load task to the listeners.
 */
public class TaskMonitor {

    /**
     * The list is copy-on-write, so adding or removing a listener during finish() neither throws
     * nor changes the round in progress.
     */
    public static final List<TaskFinishListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(TaskFinishListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(TaskFinishListener listener) {
        listeners.remove(listener);
    }

    public static void finish(PageLoadTask task) {
        for (TaskFinishListener listener : listeners) {
            listener.onFinish(task);
        }
    }

    public interface TaskFinishListener {
        void onFinish(PageLoadTask task);
    }
}
