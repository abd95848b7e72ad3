/*
 * Starts the SDK the way an app does and reads back what it wrote to log.json. config() fixes the
 * pid and builds a debug-logging config for app id "test-app". start() adds forceTurnOn, so a
 * stored client config cannot switch kits off. records() and awaitRecords() parse log.json line by
 * line and filter by logType; awaitRecords polls until enough lines arrive or the time runs out.
 */
package com.galravan.radar.core;

import android.app.Application;

import app.device.util.CacheDirs;
import app.device.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/**
 * Starts the SDK as an app does and reads what it recorded. Each test class runs in a JVM of its
 * own (surefire reuseForks=false), since the SDK keeps its state in statics.
 */
public final class RadarTestSupport {

    private RadarTestSupport() {
    }

    /**
     * The Robolectric application that every test's SDK context and preferences come from.
     */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A device gives every process a pid; Robolectric's is 0 until set, and DeviceInfo takes a pid
     * of 0 for "not the main process".
     */
    public static RadarConfig.Builder config(Kit... kits) {
        // Setting it here gives every test that builds a config a pid that Process.myPid reports.
        // Shadows keyed by that pid, such as per-process memory, depend on this.
        ShadowProcess.setPid(4242);
        return new RadarConfig.Builder(app(), "test-app").kits(kits).printDebugLog(true);
    }

    /**
     * Radar.with with every kit forced on.
     */
    public static void start(Kit... kits) {
        Radar.with(config(kits).forceTurnOn(true).build());
    }

    /**
     * The lines of log.json of one log type, as written so far.
     */
    public static List<JSONObject> records(int logType) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        // Each non-blank line is one JSON record; blank lines, such as the one after a trailing
        // newline, are skipped.
        for (String line : FileUtils.readText(CacheDirs.getLogFile()).split("\n")) {
            if (!line.trim().isEmpty()) {
                JSONObject json = new JSONObject(line);
                // optInt gives 0 when logType is missing, so such lines match only a request for
                // type 0.
                if (json.optInt("logType") == logType) {
                    result.add(json);
                }
            }
        }
        return result;
    }

    /**
     * Waits up to timeoutMs for count records of the type to reach log.json.
     */
    public static List<JSONObject> awaitRecords(int logType, int count, long timeoutMs) throws Exception {
        // Polls every 50 ms. On timeout it returns what it has found instead of failing, and it
        // may return more than count.
        long end = System.currentTimeMillis() + timeoutMs;
        List<JSONObject> found = records(logType);
        while (found.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            found = records(logType);
        }
        return found;
    }
}
