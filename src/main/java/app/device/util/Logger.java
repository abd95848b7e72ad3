/*
 * Routes log output through a global on/off switch. When disabled, every method returns at once.
 * When enabled, each message goes to the external ErrorLogger if one is set, and otherwise to
 * Android's Log or printStackTrace. Logging stays off until setEnabled(true) is called.
 */
package app.device.util;

import android.util.Log;

import app.radar.ErrorLogger;

public class Logger {
    public static final String TAG = "c";
    public static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static boolean isEnabled() {
        return Logger.enabled;
    }

    public static void debug(String msg) {
        logDebug(TAG, msg);
    }


    // Debug 表示调试信息
    // 表示【流程轨迹】
    public static void logDebug(String tag, String msg) {
        if (!enabled) return;

        // An installed logger takes over completely: debug-level messages reach it as logInfo and
        // Log.d is skipped.
        if (logger != null) {
            logger.logInfo(tag, msg);
            return;
        }

        Log.d(tag, msg);
    }

    public static void warn(String msg) {
        if (!enabled) return;

        if (logger != null) {
            logger.logWarn(TAG, msg);
            return;
        }

        Log.w(TAG, msg);
    }


    // Error 表示错误
    // 表示 【状态异常】
    public static void error(String msg) {
        logError(TAG, msg);
    }

    public static void logError(String tag, String msg) {
        if (!enabled) return;

        if (logger != null) {
            logger.logError(tag, msg);
            return;
        }

        Log.e(tag, msg);
    }

    public static void logException(Throwable e) {
        if (!enabled) return;

        // 交给外部监听处理异常
        if (logger != null) {
            logger.logException(TAG, e);
            return;
        }

        Log.e(TAG, "Radar-Error", e);
    }

    public static void logStack(StackTraceElement[] stack) {
        if (!enabled || stack == null) return;

        // A fresh Throwable carrying the given frames lets a plain stack array travel the same
        // exception path as real errors.
        Throwable throwable = new Throwable();
        throwable.setStackTrace(stack);

        // 交给外部监听处理异常
        if (logger != null) {
            logger.logException(TAG, throwable);
            return;
        }

        throwable.printStackTrace();
    }

    public static void printThrowable(Throwable throwable) {
        if (!enabled || throwable == null) return;

        // 交给外部监听处理异常
        if (logger != null) {
            logger.logException(TAG, throwable);
            return;
        }

        throwable.printStackTrace();
    }

    public static void errorThrowable(Throwable throwable) {
        printThrowable(throwable);
    }

    /**
     * Public and mutable, so any caller can install or remove the external sink at any time; null
     * selects the Android fallbacks.
     */
    public static ErrorLogger logger;
}
