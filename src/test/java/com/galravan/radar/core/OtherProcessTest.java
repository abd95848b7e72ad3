/*
 * Makes ActivityManager list the current pid under a process name with a ':leak_analyzer' suffix,
 * so this is not the app's main process. It then calls Radar.with with a forced LagKit. Init must
 * leave Radar uninitialized and the kit stopped, while the config is still kept and returned by
 * getConfig.
 */
package com.galravan.radar.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.galravan.radar.lag.lag.LagKit;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtherProcessTest {

    /**
     * In a process other than the app's main one no kit starts.
     */
    @Test
    public void noKitStartsOutsideMainProcess() {
        // config() comes first because it sets the shadow pid that Process.myPid returns a few
        // lines down.
        RadarConfig.Builder builder = RadarTestSupport.config(new LagKit()).forceTurnOn(true);
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = Process.myPid();
        info.processName = RadarTestSupport.app().getPackageName() + ":leak_analyzer";
        ActivityManager am = (ActivityManager) RadarTestSupport.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(List.of(info));
        RadarConfig config = builder.build();
        Radar.with(config);
        assertFalse(Radar.initialized);
        // Even with forceTurnOn set, the process check keeps the kit from starting.
        assertFalse(config.getKits()[0].isRunning());
        assertNotNull(Radar.getConfig());
    }
}
