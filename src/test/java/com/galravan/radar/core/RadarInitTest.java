/*
 * Walks through one init the way an app runs it. Null and kit-less configs are rejected, then a
 * stored client config with lag on and memory off picks which kits start, and a later Radar.with
 * with another config leaves the first in place. Meanwhile the SDK fetches the client config from
 * MetricsServer and stores the served JSON; the test polls the preferences for it and checks the
 * request fields. It ends with user id, user data and PageListener calls. A listener added before
 * init and one added after it both see one foreground and one background event.
 */
package com.galravan.radar.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.radar.internal.core.monitor.MonitorRegistry;
import app.radar.page.PageListener;
import app.radar.upload.MetricsApi;

import com.galravan.radar.lag.lag.LagKit;
import com.galravan.radar.memory.alert.MemoryAlertKit;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import metrics.MetricsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RadarInitTest {

    /**
     * Records the order of PageListener calls as plain strings.
     */
    static class Events implements PageListener {
        final List<String> seen = new ArrayList<>();

        @Override
        public void onForeground() {
            seen.add("foreground");
        }

        @Override
        public void onBackground() {
            seen.add("background");
        }
    }

    /**
     * Init as an app runs it: bad configs are rejected, the kept client config picks the kits, the
     * config is fetched again and kept, and the user calls and page listeners work.
     */
    @Test
    public void initStartsConfiguredKitsAndFetchesClientConfig() throws Exception {
        String served = "{\"lagStart\":1,\"memPeakStart\":1,\"blockThresholdMs\":300}";
        MetricsServer server = new MetricsServer(0, served, Files.createTempDirectory("up").toFile()).start();
        MetricsApi.baseUrl = server.baseUrl();
        // Neither a null config nor one built with a null kit array initializes the SDK.
        Radar.with(null);
        Radar.with(RadarTestSupport.config((Kit[]) null).build());
        assertFalse(Radar.initialized);
        // Both calls come before init. The key-value pair is dropped, as has("early") checks
        // later, while the listener is kept and still gets page events.
        Radar.putUserKeyValue("early", "dropped");
        Events before = new Events();
        Radar.addListener(before);

        SharedPreferences prefs = RadarTestSupport.app()
                .getSharedPreferences(MonitorRegistry.PREFS_NAME, Context.MODE_PRIVATE);
        // The stored config turns lag on and memory peaks off. On this init it decides which kits
        // start, not the server's answer.
        prefs.edit().putString(MonitorRegistry.KEY_DATA, "{\"lagStart\":1,\"memPeakStart\":0}").commit();
        LagKit lag = new LagKit();
        MemoryAlertKit memory = new MemoryAlertKit();
        Radar.with(RadarTestSupport.config(lag, memory).build());
        assertTrue(Radar.initialized);
        assertTrue(lag.isRunning());
        assertFalse(memory.isRunning());

        // A second Radar.with is ignored: getConfig still returns the first config.
        RadarConfig second = RadarTestSupport.config(new LagKit()).forceTurnOn(true).build();
        Radar.with(second);
        assertNotSame(second, Radar.getConfig());

        // The fetch runs in the background, so the test polls up to 10 s for the served JSON to
        // replace the stored one.
        long end = System.currentTimeMillis() + 10000;
        while (!served.equals(prefs.getString(MonitorRegistry.KEY_DATA, null)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(served, prefs.getString(MonitorRegistry.KEY_DATA, null));
        Map<String, String> request = server.configRequests.get(0).fields;
        assertEquals("test-app", request.get("appId"));
        // The request carries the switches from the stored config, 1 and 0, not the served values.
        assertEquals("1", request.get("lagStart"));
        assertEquals("0", request.get("memPeakStart"));
        assertFalse(request.get("deviceId").isEmpty());
        server.stop();

        // A blank user id is reported as 'unknown'.
        Radar.setUserId("  ");
        assertEquals("unknown", Radar.getConfig().getUserId());
        Radar.putUserKeyValue("level", 3);
        JSONObject data = Radar.getUserData();
        // Writing 4 into the returned object leaves the stored value at 3.
        data.put("level", 4);
        assertEquals(3, Radar.getUserData().getInt("level"));
        assertFalse(Radar.getUserData().has("early"));

        Events after = new Events();
        Radar.addListener(after);
        // Setting up, pausing and stopping one activity gives exactly one foreground and then one
        // background event to each listener.
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
        page.pause().stop();
        assertEquals(List.of("foreground", "background"), before.seen);
        assertEquals(List.of("foreground", "background"), after.seen);
    }
}
