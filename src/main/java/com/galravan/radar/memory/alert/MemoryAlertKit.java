/*
 * Samples this process's Java and native memory on a private HandlerThread every five seconds. For
 * each kind it holds the highest sample taken while usage stays above the ratio that
 * MonitorRegistry supplies. When a sample drops back under the ratio, the held peak is recorded
 * and cleared; PeakExportTask also records and clears both peaks when the app goes to the
 * background. The loop first starts when AppStateListener sees the app come to the foreground, and
 * sendToDetect() stops rescheduling once the app has been in the background for more than three
 * minutes.
 */
package com.galravan.radar.memory.alert;

import app.radar.internal.core.monitor.MonitorRegistry;
import app.radar.page.PageTracker;
import app.device.util.DeviceInfo;
import app.device.util.Logger;
import app.memory.info.MemoryInfo;
import app.memory.info.PageInfo;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.galravan.radar.core.Kit;
import com.galravan.radar.core.Radar;

/**
 * 内存告警
 */

public class MemoryAlertKit extends Kit {

    public static final int MSG_DETECT = 0x00000101;
    public static final long DETECT_DELAY = 5 * 1000L;
    public static final long MAX_BACKGROUND_DETECT_DURATION = 3 * 60 * 1000L; //进入后台3分钟不再检测。
    /**
     * The Java heap limit is read once, when the class loads.
     */
    public static final long MAX_JAVA_MEMORY = Runtime.getRuntime().maxMemory();
    /**
     * Zero means the value has not been read yet. The first getMemoryInfo() call fills it with the
     * device's available memory, and later calls reuse it.
     */
    public static long MAX_NATIVE_MEMORY = 0;
    public static int[] sPidArray;
    public HandlerThread thread;

    public Handler handler;
    public long gotoBackgroundTimeMillis = 0L;
    public boolean isGotoBackground = false;
    /**
     * -1 means the ratio has not been fetched yet. The getters below load it from MonitorRegistry
     * on first use, and the same holds for the native ratio.
     */
    public double javaMemoryMaxRatio = -1;
    public double nativeMemoryMaxRatio = -1;

    @Override
    public int getType() {
        return TYPE_MEMORY_ALERT;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    public PageInfo mPreviousJavaAlertLog;

    public PageInfo mPreviousNativeAlertLog;

    @Override
    public String getName() {
        return "MemoryAlertKit";
    }

    @Override
    public void innerStart() {
        try {
            thread = new HandlerThread("radar-mem-alert-thread");
            thread.start();
            // Each MSG_DETECT sample schedules the next one, which keeps the loop running every
            // DETECT_DELAY ms.
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == MSG_DETECT) {
                        detectMemory();
                        sendToDetect();
                    }
                }
            };
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // When the kit is started from Radar.initKits, initialized is still false, so this
        // listener is queued and handed to PageTracker later by initKits().
        Radar.addListener(new AppStateListener(MemoryAlertKit.this));
    }

    @Override
    public void stop() {
        super.stop();
        try {
            if (thread != null) {
                // Quitting the looper ends the detect loop and drops any pending detect messages.
                thread.quit();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    final void sendToDetect() {
        // For example, after 200 s in the background, 200000 ms exceeds 180000 ms, so no next
        // sample is scheduled and the loop ends until onForeground restarts it.
        if (isGotoBackground) {
            if (System.currentTimeMillis() - gotoBackgroundTimeMillis > MAX_BACKGROUND_DETECT_DURATION) {
                Logger.error("进入后台超过3分钟，停止检测内存");
                return;
            }
        }
        Handler handler = MemoryAlertKit.this.handler;
        if (handler != null && thread != null) {
            handler.sendEmptyMessageDelayed(MSG_DETECT, DETECT_DELAY);
        }
    }

    private double getJavaMemoryMaxRatio() {
        if (javaMemoryMaxRatio < 0) {
            javaMemoryMaxRatio = MonitorRegistry.getInstance().getJavaMemoryMaxRatio();
        }
        return javaMemoryMaxRatio;
    }

    private double getNativeMemoryMaxRatio() {
        if (nativeMemoryMaxRatio < 0) {
            nativeMemoryMaxRatio = MonitorRegistry.getInstance().getNativeMemoryMaxRatio();
        }
        return nativeMemoryMaxRatio;
    }

    private void detectMemory() {
        MemoryInfo memoryInfo = getMemoryInfo();
        double javaMemoryMaxRatio = getJavaMemoryMaxRatio();
        double nativeMemoryMaxRatio = getNativeMemoryMaxRatio();
        // A sample is an alert only when the limit is known, usage is below it, and usage divided
        // by the limit exceeds the ratio. With a ratio of 0.8, 410 MB of 512 MB gives 0.80078 and
        // alerts, while 400 MB gives 0.78125 and does not.
        if (memoryInfo.getMaxJavaMemory() > 0 && memoryInfo.getJavaMemory() < memoryInfo.getMaxJavaMemory() && (1.0 * memoryInfo.getJavaMemory() / memoryInfo.getMaxJavaMemory()) > javaMemoryMaxRatio) {
            Logger.debug("java 内存报警！！！" + memoryInfo.getJavaMemory() / (1024 * 1024) + "  percent: " + (memoryInfo.getJavaMemory() * 100 / memoryInfo.getMaxJavaMemory()));
            // Sizes are stored in MB through integer division. Type code 1 is passed here, and the
            // native branch passes 2.
            PageInfo alertLog = new PageInfo(PageTracker.getInstance().getCurrentPage(), memoryInfo.getMaxJavaMemory() / (1024 * 1024), memoryInfo.getJavaMemory() / (1024 * 1024), 1, PageTracker.getInstance().getPagePath());
            alertLog.setCompletePageName(PageTracker.getInstance().getCurrentPath());

            if (mPreviousJavaAlertLog == null) {
                mPreviousJavaAlertLog = alertLog;
            } else {
                // Only a strictly higher MB value replaces the held peak, so a tie keeps the
                // earlier page.
                if (alertLog.getCurrentRam() > mPreviousJavaAlertLog.getCurrentRam()) {
                    mPreviousJavaAlertLog = alertLog;
                }
            }
        } else {
            // The peak is recorded once, on the first sample back under the ratio, then cleared so
            // the next high episode starts fresh.
            if (mPreviousJavaAlertLog != null) {
                recordLog(mPreviousJavaAlertLog);
                mPreviousJavaAlertLog = null;
                Logger.debug("写入Java峰值数据");
            }
        }


        if (memoryInfo.getMaxNativeMemory() > 0 && memoryInfo.getNativeMemory() < memoryInfo.getMaxNativeMemory() && (1.0 * memoryInfo.getNativeMemory() / memoryInfo.getMaxNativeMemory()) > nativeMemoryMaxRatio) {
            Logger.debug("native 内存报警！！！" + memoryInfo.getNativeMemory() / (1024 * 1024) + "  percent: " + (memoryInfo.getNativeMemory() * 100 / memoryInfo.getMaxNativeMemory()));
            PageInfo alertLog = new PageInfo(PageTracker.getInstance().getCurrentPage(), memoryInfo.getMaxNativeMemory() / (1024 * 1024), memoryInfo.getNativeMemory() / (1024 * 1024), 2, PageTracker.getInstance().getPagePath());
            alertLog.setCompletePageName(PageTracker.getInstance().getCurrentPath());

            if (mPreviousNativeAlertLog == null) {
                mPreviousNativeAlertLog = alertLog;
            } else {
                if (alertLog.getCurrentRam() > mPreviousNativeAlertLog.getCurrentRam()) {
                    mPreviousNativeAlertLog = alertLog;
                }
            }
        } else {
            if (mPreviousNativeAlertLog != null) {
                recordLog(mPreviousNativeAlertLog);
                mPreviousNativeAlertLog = null;
                Logger.debug("写入Native峰值数据");
            }
        }
    }

    public static MemoryInfo getMemoryInfo() {
        // Radar.config must already be set, because the context comes from Radar.getContext().
        ActivityManager activityManager = (ActivityManager) Radar.getContext().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // The native ceiling is taken once from the device's available memory. DeviceInfo is used
        // when ActivityManager reports nothing, and the result is cached in MAX_NATIVE_MEMORY.
        if (MAX_NATIVE_MEMORY == 0) {
            if (activityManager != null) {
                activityManager.getMemoryInfo(memoryInfo);
            }
            if (memoryInfo.availMem <= 0) {
                memoryInfo.availMem = DeviceInfo.getAvailableMemory();
            }
            MAX_NATIVE_MEMORY = memoryInfo.availMem;
        }
        Debug.MemoryInfo debugMemoryInfo = null;
        if (activityManager != null) {
            // The pid array is built once and reused for every query.
            if (sPidArray == null) {
                sPidArray = new int[]{android.os.Process.myPid()};
            }

            Debug.MemoryInfo[] arr = activityManager.getProcessMemoryInfo(sPidArray);
            if (arr != null && arr.length != 0) {
                debugMemoryInfo = arr[0];
            }
        }
        // When ActivityManager is absent or returns no entry, Debug.getMemoryInfo is read for this
        // process instead.
        if (debugMemoryInfo == null) {
            debugMemoryInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(debugMemoryInfo);
        }

        // When no native PSS is reported, the allocated native heap in bytes is divided by 1024 to
        // match the KB unit of the PSS fields.
        if (debugMemoryInfo.nativePss <= 0) {
            debugMemoryInfo.nativePss = (int) (Debug.getNativeHeapAllocatedSize() / 1024);
        }

        // The PSS fields are in KB, so each is multiplied by 1024L to give bytes, matching the
        // byte limits. The long literal keeps the product from overflowing int.
        return new MemoryInfo().setJavaMemory(debugMemoryInfo.dalvikPss * 1024L).setMaxJavaMemory(MAX_JAVA_MEMORY).setNativeMemory(debugMemoryInfo.nativePss * 1024L).setMaxNativeMemory(MAX_NATIVE_MEMORY);
    }
}
