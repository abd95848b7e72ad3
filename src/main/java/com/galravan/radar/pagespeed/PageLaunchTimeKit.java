/*
 * Times each activity from just before its creation until its page-load task is reported finished,
 * and logs launches that are too slow. Starting the kit registers it as a task-finish listener and
 * as lifecycle callbacks. Pre-create starts a PageLoadTask and keeps it with its activity in
 * mTaskPair. Post-create names the task and wraps the content view in a monitoring layout.
 * onFinish filters the task by cost before logging it, and only one pair is tracked at a time.
 */
package com.galravan.radar.pagespeed;

import app.device.util.DeviceInfo;
import app.device.util.Logger;
import app.radar.ActivityCallbacksAdapter;
import app.radar.log.RadarLogManager;
import app.radar.internal.core.monitor.MonitorRegistry;
import app.radar.page.PageTracker;
import app.radar.sdk.task.PageLoadTask;
import app.radar.sdk.task.PageMonitorLayout;
import app.radar.sdk.task.TaskMonitor;
import app.radar.sdk.task.TaskMonitor.TaskFinishListener;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galravan.radar.core.Kit;
import com.galravan.radar.core.Radar;

public class PageLaunchTimeKit extends Kit implements TaskFinishListener, PageMonitorLayout.LayoutEventListener {
    /**
     * Costs above this many milliseconds are treated as abnormal and dropped in onFinish instead
     * of being logged.
     */
    public static final long MAX_COST_TIME = 5000;
    public static final long DEFAULT_MIN_COST_TIME = 200;
    /**
     * A cost must exceed this value to be logged; innerStart replaces the default with the
     * registry's value, and being static it is shared by every instance.
     */
    public static long minCostTime = DEFAULT_MIN_COST_TIME;

    /**
     * Static gate checked by beforeActivityCreate; it is set from isRunning on start and cleared
     * on stop, so callbacks arriving after stop start no task.
     */
    public static boolean ENABLE = false;

    /**
     * pair.first == activity
     * pair.second == PageLoadTask
     */
    public Pair<Activity, PageLoadTask> mTaskPair;

    /**
     * The application's pre- and post- lifecycle callbacks drive the LayoutEventListener methods.
     */
    public final ActivityCallbacksAdapter lifecycle = new ActivityCallbacksAdapter() {
        @Override
        public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
            beforeActivityCreate(activity);
        }

        @Override
        public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
            afterActivityCreate(activity);
        }

        @Override
        public void onActivityPreResumed(Activity activity) {
            beforeActivityResume(activity);
        }

        @Override
        public void onActivityPostResumed(Activity activity) {
            afterActivityResume(activity);
        }

        @Override
        public void onActivityPreDestroyed(Activity activity) {
            beforeActivityDestroy(activity);
        }

        @Override
        public void onActivityPostDestroyed(Activity activity) {
            afterActivityDestroy(activity);
        }
    };

    public PageLaunchTimeKit() {
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getName() {
        return PageLaunchTimeKit.class.getSimpleName();
    }

    @Override
    public void innerStart() {
        // Without this registration onFinish never receives finished tasks; stop undoes both
        // registrations.
        TaskMonitor.addListener(this);
        ((Application) Radar.getContext().getApplicationContext()).registerActivityLifecycleCallbacks(lifecycle);
        minCostTime = MonitorRegistry.getInstance().getMinCostTime();
        ENABLE = isRunning();
    }

    @Override
    public void stop() {
        super.stop();
        TaskMonitor.removeListener(this);
        ((Application) Radar.getContext().getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycle);
        ENABLE = false;
    }

    @Override
    public int getType() {
        return TYPE_PAGE_SPEED;
    }

    @Override
    public void beforeActivityCreate(Activity activity) {
        if (!ENABLE) {
            Logger.debug("RadarPageTime 未开启");
            return;
        }
        if (activity == null) {
            return;
        }
        Logger.logDebug("PageLaunchTimeKit", "beforeActivityCreate: " + activity.hashCode());
        PageLoadTask task = new PageLoadTask();
        task.begin();
        // Replacing the pair means a newer activity's creation abandons any earlier unfinished
        // task, because that task's id no longer matches in onFinish.
        mTaskPair = Pair.create(activity, task);
        // the pair's hash code identifies this task when it finishes
        task.setId(mTaskPair.hashCode());
    }

    @Override
    public void afterActivityCreate(Activity activity) {
        if (mTaskPair != null) {
            // This identity check restricts naming and hooking to the activity whose task was
            // started in beforeActivityCreate.
            if (mTaskPair.first == activity) {
                PageLoadTask task = mTaskPair.second;
                if (task == null) {
                    return;
                }
                // The task names its own activity: PageTracker moves to it only on its resume.
                task.setPage(DeviceInfo.getPageName(activity));
                task.setPath(DeviceInfo.getPageName(activity, true));
                hookDecorView(activity, task);
            }
        }
    }

    @Override
    public void beforeActivityResume(Activity activity) {

    }

    @Override
    public void afterActivityResume(Activity activity) {
    }

    @Override
    public void beforeActivityDestroy(Activity activity) {

    }

    @Override
    public void afterActivityDestroy(Activity activity) {
        if (mTaskPair != null) {
            if (mTaskPair.first == activity) {
                // The pair is cleared only for its own activity, so destroying an older activity
                // leaves a newer pair in place; once cleared, onFinish ignores every task.
                mTaskPair = null;
            }
        }
    }

    @Override
    public void onFinish(PageLoadTask data) {
        if (data != null && mTaskPair != null) {
            // The id set in beforeActivityCreate must equal the current pair's hash, so tasks from
            // replaced or cleared pairs are skipped.
            if (data.getId() != mTaskPair.hashCode()) {
                return;
            }
            long costTime = data.getCostTime();
            if (costTime > MAX_COST_TIME) {//超过5秒认为异常
                return;
            }
            // For example, with minCostTime 200 a cost of 150 is skipped, while 800 is logged with
            // the current page path as its trace; 6000 was already dropped above.
            if (costTime > minCostTime) {
                Logger.error("页面超时! " + costTime);
                data.setTrace(PageTracker.getInstance().getPagePath());
                RadarLogManager.getInstance().addLog(data);
            }
        }
    }

    private void hookDecorView(Activity activity, PageLoadTask task) {
        if (task == null) {
            return;
        }
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        View contentView = decorView.getChildAt(0);
        // The hook proceeds only when the first child is attached directly to the decor view.
        if (contentView.getParent() != decorView) {
            return;
        }
        Logger.debug("hookDecorView");
        // wrap the content view in a layout that reports when the page is drawn
        PageMonitorLayout layout = new PageMonitorLayout(activity.getApplicationContext());
        // The content view is detached first because a view can have only one parent, and adding
        // it to the layout while it is still attached would throw.
        decorView.removeView(contentView);
        layout.addView(contentView);
        decorView.addView(layout);
        layout.setLayoutEventListener(this);
        layout.setTask(task);
    }
}
