package app.radar.sdk.task;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

/**
 * Skeleton: the page launch time issue gives it behaviour.
 */
public class PageMonitorLayout extends FrameLayout {

    public PageMonitorLayout(Context context) {
        super(context);
    }

    public void setTask(PageLoadTask task) {
    }

    public void setLayoutEventListener(LayoutEventListener listener) {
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
