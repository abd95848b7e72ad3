package app.radar.sdk.task;

/**
 * Skeleton: the page launch time issue gives it behaviour.
 */
public class TaskMonitor {

    public static void addListener(TaskFinishListener listener) {
    }

    public static void removeListener(TaskFinishListener listener) {
    }

    public interface TaskFinishListener {
        void onFinish(PageLoadTask task);
    }
}
