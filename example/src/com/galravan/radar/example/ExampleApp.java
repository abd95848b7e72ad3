/*
 * Starts the SDK once, when the process starts, with one instance of each kit registered under the
 * "example-app" name.
 */
package com.galravan.radar.example;

import android.app.Application;

import com.galravan.radar.core.Radar;
import com.galravan.radar.core.RadarConfig;
import com.galravan.radar.lag.anr.ANRKit;
import com.galravan.radar.lag.lag.LagKit;
import com.galravan.radar.memory.alert.MemoryAlertKit;
import com.galravan.radar.memory.leak.MemoryLeakKit;
import com.galravan.radar.pagespeed.PageLaunchTimeKit;

/**
 * An app that starts the SDK with all five kits.
 */
public class ExampleApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // forceTurnOn makes MonitorRegistry.isKitEnabled return true for every kit, so all five
        // run without a fetched client config.
        Radar.with(new RadarConfig.Builder(this, "example-app")
                .kits(new LagKit(), new PageLaunchTimeKit(), new ANRKit(), new MemoryAlertKit(), new MemoryLeakKit())
                .forceTurnOn(true)
                .printDebugLog(true)
                .analyzeLeakForeground(true)
                .build());
    }
}
