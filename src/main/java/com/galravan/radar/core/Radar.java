/*
 * Holds the process-wide SDK state in static fields and drives startup. with() checks the config
 * and refuses a second init or a non-main process. initKits() then registers every kit's type with
 * MonitorRegistry, starts the kits the registry reports as enabled, and hands the collected page
 * listeners to PageTracker. The user key-value setters and getUserData() share userData under the
 * class lock. setUserId and both setters do nothing until init has finished.
 */
package com.galravan.radar.core;

import app.radar.AppLifecycleListener;
import app.radar.internal.core.monitor.MonitorRegistry;
import app.radar.page.PageListener;
import app.radar.page.PageTracker;
import app.device.util.BatteryMonitor;
import app.device.util.DeviceInfo;
import app.device.util.Logger;

import android.content.Context;
import android.text.TextUtils;

import com.galravan.radar.memory.leak.view.LeakDetailActivity;
import com.galravan.radar.memory.leak.view.LeakListActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Radar {

    public static RadarConfig config;
    public static volatile boolean initialized = false;
    public static long startTimeMillis;

    public static List<PageListener> listeners = new ArrayList<>();
    public static JSONObject userData = new JSONObject();

    /**
     * init sdk
     *
     * @param config RadarConfig
     */
    public static void with(RadarConfig config) {
        // Logger is set up before any check, so the errors below can be printed; debug output
        // stays off when config is null.
        Logger.logger = config == null ? null : config.getLogImpl();
        Logger.setEnabled(config != null && config.isPrintDebugLog());
        if (config == null || config.getKits() == null) {
            Logger.error("Radar config error!");
            return;
        }
        if (initialized) {
            Logger.error("Can not init Radar again");
            return;
        }
        Logger.error("当前进程名字 " + DeviceInfo.getProcessName(config.getContext()));
        // The config is kept even when the process check below fails, so getConfig() and
        // getContext() still answer in a non-main process while initialized stays false.
        Radar.config = config;

        if (!DeviceInfo.isMainProcess(config.getContext())) {
            Logger.error("非主进程不能开启 Radar ");
            return;
        }

        long start = System.currentTimeMillis();
        Logger.error("Radar init start");
        initKits();
        // This is set only after initKits() returns. Listeners that kits add while starting
        // therefore wait in the list and reach PageTracker once, not twice.
        initialized = true;
        Logger.error("Radar init finished time cost=" + (System.currentTimeMillis() - start));
    }

    public static void initKits() {
        startTimeMillis = System.currentTimeMillis();

        {
            // step 1: 绑定 kit type。
            Set<Integer> kitTypes = new HashSet<>();
            for (Kit kit : config.getKits()) {
                int kitType = kit.getType();
                kitTypes.add(kitType);
            }
            // The set drops duplicate types, so two kits of the same type give one entry. The
            // array follows HashSet iteration order, not kit order.
            Integer[] kitTypeArr = kitTypes.toArray(new Integer[0]);
            MonitorRegistry.getInstance().setKitTypes(kitTypeArr);
        }


        {
            // step 2: 开启 kit.
            for (Kit kit : config.getKits()) {
                int kitType = kit.getType();
                if (MonitorRegistry.getInstance().isKitEnabled(kitType)) {
                    kit.start();
                }
            }
        }

        {
            // step 3: process kits
            MonitorRegistry.getInstance().refresh();
            // When no kit is enabled, the lifecycle listener, the battery monitor and the
            // leak-screen toggles below are all skipped.
            if (MonitorRegistry.getInstance().getEnabledKitCount() == 0) {
                return;
            }
        }

        {
            AppLifecycleListener listener = new AppLifecycleListener();
            PageTracker.getInstance().addListener(listener);
            // The kits' page listeners, added while they started, hear the app from here on.
            for (PageListener pageListener : listeners) {
                PageTracker.getInstance().addListener(pageListener);
            }
        }

        {
            BatteryMonitor.getInstance();
        }

        {
            // The two leak screens are switched on or off on every init, so their component state
            // always matches the current option.
            if (config.isAnalyzeLeakForeground() == true) {
                DeviceInfo.setComponentEnabled(config.getContext(), LeakListActivity.class, true);
                DeviceInfo.setComponentEnabled(config.getContext(), LeakDetailActivity.class, true);
            } else {
                DeviceInfo.setComponentEnabled(config.getContext(), LeakListActivity.class, false);
                DeviceInfo.setComponentEnabled(config.getContext(), LeakDetailActivity.class, false);
            }
        }
    }

    /**
     * set user id, config in sdk
     *
     * @param userId user id
     */
    public static void setUserId(String userId) {
        if (initialized == false) {
            return;
        }
        // Null, empty and whitespace-only ids all become "unknown". Any other id is stored
        // untrimmed.
        if (userId == null || TextUtils.isEmpty(userId.trim())) {
            userId = "unknown";
        }
        getConfig().setUserId(userId);
    }

    public static RadarConfig getConfig() {
        return config;
    }

    public static long getStartTimeMillis() {
        return startTimeMillis;
    }

    public static Context getContext() {
        return config.getContext();
    }

    public static String getAppId() {
        return config.getAppId();
    }

    public synchronized static void addListener(PageListener listener) {
        if (listener == null) {
            return;
        }
        // Duplicates are found by equals(), so this method never hands the same listener to the
        // tracker twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            // Listeners added after init go straight to the tracker.
            if (initialized) {
                PageTracker.getInstance().addListener(listener);
            }
        }
    }

    public synchronized static void putUserKeyValue(String key, String value) {
        if (!initialized) {
            Logger.debug("putUserKeyValue error, crash collector do not initialized");
            return;
        }
        try {
            userData.put(key, value);
        } catch (JSONException e) {
            Logger.printThrowable(e);
        }
    }

    public synchronized static void putUserKeyValue(String key, Number value) {
        if (!initialized) {
            Logger.debug("putUserKeyValue error, crash collector do not initialized");
            return;
        }
        try {
            userData.put(key, value);
        } catch (JSONException e) {
            Logger.printThrowable(e);
        }
    }

    /**
     * Returns a copy made by serializing userData and parsing it again, so callers can change it
     * without touching the shared object. If parsing fails, an empty object is returned.
     */
    public synchronized static JSONObject getUserData() {
        try {
            return new JSONObject(userData.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }


}
