/*
 * Turns page teardown into leak watches. Once constructed, it hooks activity destruction, fragment
 * destruction and fragment view destruction, and hands each destroyed object to one LeakDetector
 * with the page path and page name taken at that moment. It forwards each leak the detector
 * reports to every registered ResultCallback. It also passes app foreground and background changes
 * on to the detector. start and stop do nothing, so watching begins in the constructor and cannot
 * be turned off here.
 */
package app.leak.page;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.galravan.apm.framework.page.FragmentLifeCycleHelper;
import com.galravan.apm.framework.page.FragmentLifecycleCallbacks;
import com.galravan.radar.core.Radar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import app.radar.ActivityCallbacksAdapter;
import app.radar.page.PageListener;
import app.radar.page.PageTracker;
import app.device.util.DeviceInfo;
import app.leak.trace.LeakTrace;
import app.leak.page.data.PageLeakData;

public class PageLeakMonitor implements LeakListener {

    /**
     * Created on the first non-null setCallback and null until then.
     */
    public List<ResultCallback> listeners = null;

    public final LeakDetector<PageLeakData> leakDetector;

    public PageLeakMonitor() {

        // 如果不支持分析APP切到前台的时候，在APP切到前台的时候，暂停内存检测
        boolean needPause = !Radar.getConfig().isAnalyzeLeakForeground();
        leakDetector = new LeakDetector<>(needPause);

        Radar.addListener(new PageListener() {
            @Override
            public void onForeground() {
                leakDetector.onAppEnter();
            }

            @Override
            public void onBackground() {
                leakDetector.onAppExit();
            }
        });

        // listen activity destroy
        ActivityCallbacksAdapter activityDestroyCallback = new ActivityCallbacksAdapter() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                JSONArray paths = PageTracker.getInstance().getPagePath();
                PageLeakData pageLeakData = new PageLeakData(paths, DeviceInfo.getPageName(activity, true));
                leakDetector.watch(activity, pageLeakData);
            }
        };
        Application application = (Application) Radar.getContext().getApplicationContext();
        application.registerActivityLifecycleCallbacks(activityDestroyCallback);

        // listen fragment destroy
        FragmentLifecycleCallbacks fragmentLifecycleCallbacks = new FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(Object fragmentManager, Object fragment) {
                super.onFragmentDestroyed(fragmentManager, fragment);
                // Fragments with no resolvable activity are not watched, since the page name is
                // derived from the activity.
                Activity activity = HeapUtils.getActivity(fragment);
                if (activity == null) return;
                JSONArray paths = PageTracker.getInstance().getPagePath();
                PageLeakData pageLeakData = new PageLeakData(paths, DeviceInfo.getPageName(activity, true));
                leakDetector.watch(fragment, pageLeakData);
            }

            @Override
            public void onFragmentViewDestroyed(Object fragmentManager, Object fragment) {
                super.onFragmentViewDestroyed(fragmentManager, fragment);
                View view;
                // Watches the view object apart from the fragment itself, and skips fragments that
                // have no view.
                if ((view = HeapUtils.getFragmentView(fragment)) == null) {
                    return;
                }
                Activity activity = HeapUtils.getActivity(fragment);
                JSONArray paths = PageTracker.getInstance().getPagePath();
                PageLeakData pageLeakData = new PageLeakData(paths, DeviceInfo.getPageName(activity, true));
                leakDetector.watch(view, pageLeakData);
            }
        };
        FragmentLifeCycleHelper.registerFragmentLifecycleCallbacks(fragmentLifecycleCallbacks);

        // The detector's single callback fans out to the listener list, so several consumers share
        // one detector.
        leakDetector.setCallback(new LeakDetector.LeakCallback<PageLeakData>() {
            @Override
            public void onLeakFound(LeakTrace leakTrace, PageLeakData pageLeakData) {
                notifyListeners(leakTrace, pageLeakData);
            }
        });
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void setCallback(ResultCallback callback) {
        // A null callback is ignored, and one equal to a callback already in the list is not added
        // twice, so each listener is notified once per leak.
        if (callback == null) return;
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (!listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    public final void notifyListeners(LeakTrace leakTrace, PageLeakData pageLeakData) {
        // a leak may come before any callback was set
        if (listeners == null) return;
        // Listeners are called in registration order, on the thread that calls notifyListeners.
        for (ResultCallback resultCallback : listeners) {
            if (resultCallback != null) {
                resultCallback.onLeakFound(leakTrace, pageLeakData);
            }
        }
    }

}
