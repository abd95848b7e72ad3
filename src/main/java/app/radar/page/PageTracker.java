/*
 * Tracks activities through Application lifecycle callbacks registered when the single instance is
 * built. Started and stopped events keep a count that drives foreground and background
 * notifications to listeners. Create, resume, pause and destroy events go through recordPage.
 * recordPage updates the current page, remembers created page paths for RadarLogManager to drain,
 * and keeps the last ten timestamped page events for getPagePath. Lifecycle callbacks arrive on
 * the main thread, where all of this state changes.
 */
package app.radar.page;

import app.device.util.DeviceInfo;
import app.device.util.Logger;
import app.radar.ActivityCallbacksAdapter;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.galravan.radar.core.Radar;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PageTracker 负责页面相关信息的收集
 */
public class PageTracker {

    public static final String TAG = "b";

    public Set<PageListener> listeners;
    /**
     * Number of started but not yet stopped activities; any value above zero means the app is in
     * the foreground.
     */
    public int activityCount = 0;


    /**
     * 最近的页面记录，最多 10 条
     */
    public ArrayBlockingQueue<JSONObject> pageQueue;


    /**
     * 新建的 page，特指生命周期 onCreate() 的 Page
     */
    public Set<String> createdPages = new HashSet<String>();


    /**
     * 当前 Activity 名
     */
    public String currentPage = null;

    public String currentPath;

    public PageTracker() {

        this.listeners = new HashSet<PageListener>();
        // Capacity 10 matches the check in recordPage, which removes the oldest entry before
        // offering a new one, so offer does not fail for lack of space.
        this.pageQueue = new ArrayBlockingQueue<JSONObject>(10);

        ((Application) Radar.getContext().getApplicationContext())
                .registerActivityLifecycleCallbacks(new ActivityCallbacksAdapter() {

                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                        recordPage(activity, "create");
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        activityCount++;
                        // Listeners fire only on the 0-to-1 transition, so moving between
                        // activities does not repeat onForeground.
                        if (activityCount == 1) {
                            for (PageListener listener : listeners) {
                                listener.onForeground();
                            }
                        }
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        recordPage(activity, "pause");
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        super.onActivityResumed(activity);
                        recordPage(activity, "resume");
                    }


                    @Override
                    public void onActivityStopped(Activity activity) {
                        Logger.debug("onActivityStopped " + activityCount);


                        activityCount--;
                        // When activity A starts B, B starts before A stops, so the count stays
                        // above zero and no background event is sent.
                        if (activityCount <= 0) {
                            for (PageListener listener : listeners) {
                                listener.onBackground();
                            }

                        }
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        recordPage(activity, "destroy");
                    }
                });
    }

    public static PageTracker getInstance() {
        return Holder.getInstance();
    }

    public static final class Holder {
        public static PageTracker getInstance() {
            return Holder.INSTANCE;
        }

        /**
         * Created when Holder is first initialised, on the first getInstance call, so Radar's
         * context must be available by then.
         */
        public static final PageTracker INSTANCE = new PageTracker();
    }

    public void addListener(PageListener listener) {
        listeners.add(listener);
    }

    /**
     * 获取近期新增加的页面 array
     */
    public String[] drainCreatedPages() {
        // Returns the pages created since the last drain and empties the set; because it is a set,
        // a path created twice between drains appears once.
        String[] pages = createdPages.toArray(new String[]{});
        createdPages.clear();
        return pages;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public boolean isForeground() {
        return activityCount > 0;
    }

    public JSONArray getPagePath() {
        JSONArray array = new JSONArray();
        // Iterates from oldest to newest, giving up to ten single-key objects that each map a page
        // event name to its epoch milliseconds.
        for (JSONObject obj : pageQueue) {
            array.put(obj);
        }
        if (Logger.isEnabled()) {
            Logger.logDebug(TAG, array.toString());
        }
        return array;
    }

    public String getCurrentPage() {
        return currentPage;
    }


    public final void recordPage(Activity activity, String state) {
        if (activity == null) {
            return;
        }


        //获取简短路径
        String pageName = DeviceInfo.getPageName(activity);

        //获取完整路径
        String currentPath = DeviceInfo.getPageName(activity, true);

        if (TextUtils.equals(state, "resume")) {
            currentPage = pageName;
            this.currentPath = currentPath;
        } else if (TextUtils.equals(state, "create")) {
            //记录新增页面
            createdPages.add(currentPath);

        }

        if (pageQueue.size() >= 10) {
            JSONObject obj = pageQueue.poll();
            Logger.logDebug(TAG, "remove page path " + obj);
        }

        // 页面名
        String page;
        // 页面名不含类名时补上类名
        if (!pageName.contains(activity.getClass().getSimpleName())) {
            // For class MainActivity with short name home and state resume, the key is
            // MainActivity_home_resume; if the short name already contains MainActivity, it is
            // used as is, for example MainActivity_resume.
            page = activity.getClass().getSimpleName() + "_" + pageName + "_" + state;
        } else {
            page = pageName + "_" + state;
        }

        // 入队
        Logger.logDebug(TAG, "record page " + page);
        JSONObject pageJSON = new JSONObject();
        try {
            pageJSON.put(page, System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pageQueue.offer(pageJSON);
    }

}
