/*
 * Ends a page load task on the first draw of the content it wraps. A task given to setTask() is
 * stamped by end() and passed to TaskMonitor.finish(), which hands it to every registered
 * listener.
 */
package app.radar.sdk.task;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

/**
 * Wraps an activity's content. Its first draw ends the task and hands it to TaskMonitor.
 */
public class PageMonitorLayout extends FrameLayout {

    public PageLoadTask task;
    public LayoutEventListener listener;

    public PageMonitorLayout(Context context) {
        super(context);
    }

    public void setTask(PageLoadTask task) {
        this.task = task;
    }

    public void setLayoutEventListener(LayoutEventListener listener) {
        this.listener = listener;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children draw first, so end() stamps the time only after the first frame's content
        // is drawn.
        super.dispatchDraw(canvas);
        // Only the first draw ends the task; later draws find it cleared.
        if (task != null) {
            // The field is cleared before end() and finish(). A redraw set off from a listener
            // then finds no task, so each task is finished once.
            PageLoadTask finished = task;
            task = null;
            finished.end();
            TaskMonitor.finish(finished);
        }
    }

    public interface LayoutEventListener {
        void beforeActivityCreate(Activity activity);

        void afterActivityCreate(Activity activity);

        void beforeActivityResume(Activity activity);

        void afterActivityResume(Activity activity);

        void beforeActivityDestroy(Activity activity);

        void afterActivityDestroy(Activity activity);
    }
}
