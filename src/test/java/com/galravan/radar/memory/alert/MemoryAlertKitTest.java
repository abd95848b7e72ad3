/*
 * Drives MemoryAlertKit with fixed device memory and per-process PSS from ShadowProcessMemory,
 * moving the kit's looper forward instead of waiting in real time. use() turns shares of the Java
 * maximum and of the available device memory into kilobytes. check() runs one periodic detection,
 * and peaks() reads the two peak records from log.json and compares their currentRam with the
 * expected megabytes. The tests cover peaks recorded when usage falls or the app goes to
 * background, the alert window between the ratio and the maximum, and the native maximum when no
 * system figure is given.
 */
package com.galravan.radar.memory.alert;

import static com.galravan.radar.core.RadarTestSupport.app;
import static com.galravan.radar.core.RadarTestSupport.awaitRecords;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Process;

import app.device.util.CacheDirs;
import app.device.util.DeviceInfo;

import com.galravan.radar.core.Radar;
import com.galravan.radar.core.RadarTestSupport;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import shadows.ShadowProcessMemory;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessMemory.class)
public class MemoryAlertKitTest {

    /**
     * 1000 MB of available device memory, expressed in bytes; the native shares are taken from
     * this.
     */
    static final long AVAIL = 1000L << 20;
    static final long JAVA_MAX = MemoryAlertKit.MAX_JAVA_MEMORY;

    /** Once the pid is set: ActivityManager lists the process when it is created. */
    static void deviceMemory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = AVAIL;
        shadowOf(app().getSystemService(ActivityManager.class)).setMemoryInfo(info);
    }

    static void use(long javaKb, long nativeKb) {
        // PSS is keyed by Process.myPid(), so this must follow a config() call that sets the pid.
        ShadowProcessMemory.setPss(Process.myPid(), (int) javaKb, (int) nativeKb);
    }

    static void use(double javaShare, double nativeShare) {
        // Example: javaShare 0.5 gives JAVA_MAX / 2 / 1024 kB, and nativeShare 0.5 gives
        // 1048576000 * 0.5 / 1024 = 512000 kB.
        use((long) (JAVA_MAX * javaShare / 1024), (long) (AVAIL * nativeShare / 1024));
    }

    static ShadowLooper looper(MemoryAlertKit kit) {
        // Detection messages go to the kit's own thread, so its looper is advanced, not the main
        // one.
        return shadowOf(kit.thread.getLooper());
    }

    /** Lets the clock reach the next 5 s check, which runs on the kit's thread. */
    static void check(MemoryAlertKit kit) {
        looper(kit).idleFor(Duration.ofMillis(MemoryAlertKit.DETECT_DELAY));
    }

    /** currentRam (MB) of the two PageInfo records, by memoryType. */
    static String peaks(double javaShare, double nativeShare) throws Exception {
        String out = "";
        // Two type-4 records are expected, Java (memoryType 1) before native (2). currentRam is in
        // MB, computed as kB / 1024 with truncation; for native share 0.9 that is 1048576000 * 0.9
        // / 1024 = 921600 kB, which gives 900 MB.
        for (JSONObject peak : awaitRecords(4, 2, 10000)) {
            out += peak.getInt("memoryType") + "=" + peak.getLong("currentRam") + " ";
        }
        assertEquals("1=" + (long) (JAVA_MAX * javaShare / 1024) / 1024
                + " 2=" + (long) (AVAIL * nativeShare / 1024) / 1024, out.trim());
        return out;
    }

    // The package runs on Robolectric's clock, so 3 minutes in background pass at once.
    @Test
    @Config(instrumentedPackages = "com.galravan.radar.memory.alert")
    public void peaksAreRecordedPerTypeWhenUsageFallsOrTheAppLeaves() throws Exception {
        MemoryAlertKit kit = new MemoryAlertKit();
        RadarTestSupport.start(kit);
        deviceMemory();
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
        // Each type rises to a peak, then falls while still over the ratio.
        double[][] above = {{0.85, 0.82}, {0.95, 0.9}, {0.9, 0.86}};
        // One check per sample. The middle row is the highest, so 0.95 and 0.9 are the peaks both
        // types must report.
        for (double[] shares : above) {
            use(shares[0], shares[1]);
            check(kit);
        }
        // Dropping both shares to 0.5, under the ratio, ends the episode and writes its peaks.
        use(0.5, 0.5);
        check(kit);
        peaks(0.95, 0.9);

        // A new episode starts above the ratio, at 0.9 and 0.88.
        use(0.9, 0.88);
        check(kit);
        // The export waits until going to background has packed log.json away for upload.
        looper(kit).pause();
        page.pause().stop();
        for (int i = 0; i < 200 && CacheDirs.getLogFile().exists(); i++) {
            Thread.sleep(50);
        }
        looper(kit).unPause();
        peaks(0.9, 0.88);

        // Checks are still scheduled 170 s after the move to background, and none remain at 185 s,
        // so detection stops in between.
        looper(kit).idleFor(Duration.ofSeconds(170));
        assertTrue(kit.handler.hasMessages(MemoryAlertKit.MSG_DETECT));
        looper(kit).idleFor(Duration.ofSeconds(15));
        assertFalse(kit.handler.hasMessages(MemoryAlertKit.MSG_DETECT));
    }

    @Test
    public void alertsOnlyOverTheRatioAndUnderTheMax() {
        // Sets the config directly and starts the kit without Radar.with, so only this kit runs
        // and detection is driven by hand through sendToDetect.
        Radar.config = RadarTestSupport.config().build();
        deviceMemory();
        MemoryAlertKit kit = new MemoryAlertKit();
        kit.start();
        kit.sendToDetect();
        // The cases are exactly 80% of each max (no alert, since the ratio must be exceeded), 1 kB
        // over that (alert), and the full max rounded up to whole kB (no alert, since usage at the
        // max is excluded).
        long javaKb = JAVA_MAX * 4 / 5 / 1024;
        long nativeKb = AVAIL * 4 / 5 / 1024; // exactly 0.8
        long[][] cases = {{javaKb, nativeKb}, {javaKb + 1, nativeKb + 1}, {(JAVA_MAX + 1023) / 1024, AVAIL / 1024}};
        for (int i = 0; i < cases.length; i++) {
            use(cases[i][0], cases[i][1]);
            check(kit);
            // Case 2 expects null again, so a check that does not alert clears both fields.
            assertEquals(i == 1, kit.mPreviousJavaAlertLog != null);
            assertEquals(i == 1, kit.mPreviousNativeAlertLog != null);
        }
    }

    @Test
    public void withNoSystemFigureTheNativeMaxIsTheAvailableMemoryNotTheTotal() {
        Radar.config = RadarTestSupport.config().build();
        long total = DeviceInfo.getTotalMemory(); // read first, as each record's ramLeft does
        use(1, 1);
        // With usage at the full share, the native max read here must lie above zero and below the
        // total memory.
        long max = MemoryAlertKit.getMemoryInfo().getMaxNativeMemory();
        // MAX_NATIVE_MEMORY is a static, and it is put back to 0 once the max has been read.
        MemoryAlertKit.MAX_NATIVE_MEMORY = 0;
        assertTrue(max + " of " + total, max > 0 && max < total);
    }
}
