/*
 * Stores a client config in the MonitorRegistry preferences that sets lagStart and memPeakStart to
 * 0, then starts both kits through RadarTestSupport.start, which builds the config with
 * forceTurnOn. Both kits running shows that the flag wins over the stored switches.
 */
package com.galravan.radar.core;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.radar.internal.core.monitor.MonitorRegistry;

import com.galravan.radar.lag.lag.LagKit;
import com.galravan.radar.memory.alert.MemoryAlertKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForceTurnOnTest {

    /**
     * forceTurnOn starts every kit even when the kept client config switches them all off.
     */
    @Test
    public void forceTurnOnOverridesKeptConfig() {
        // The stored JSON is what Radar.with reads to choose kits, so it is written before start.
        RadarTestSupport.app().getSharedPreferences(MonitorRegistry.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(MonitorRegistry.KEY_DATA, "{\"lagStart\":0,\"memPeakStart\":0}").commit();
        LagKit lag = new LagKit();
        MemoryAlertKit memory = new MemoryAlertKit();
        RadarTestSupport.start(lag, memory);
        assertTrue(lag.isRunning());
        assertTrue(memory.isRunning());
    }
}
