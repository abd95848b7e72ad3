/*
 * Tests main-thread block detection. It runs end to end through LagKit with real sleeps, then
 * drives BlockMonitor directly on Robolectric's clock. It checks that only messages longer than
 * 240 ms are analyzed, and which sampled stack a report carries.
 */
package app.block;

import static com.galravan.radar.core.RadarTestSupport.app;
import static com.galravan.radar.core.RadarTestSupport.awaitRecords;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.device.util.CacheDirs;
import app.device.util.FileUtils;
import app.device.util.TaskExecutor;
import app.radar.StackTraceHolder;

import com.galravan.radar.core.Radar;
import com.galravan.radar.core.RadarTestSupport;
import com.galravan.radar.lag.lag.LagKit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
public class BlockMonitorTest {

    /**
     * Gives the saved stack a named frame to show. The interruption is rethrown unchecked so that
     * the posted lambdas can call it.
     */
    static void hold(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    @LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
    public void slowMainMessageIsRecordedWithItsStack() throws Exception {
        RadarTestSupport.start(new LagKit());
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> hold(100)); // under the 240 ms threshold
        main.post(() -> hold(400));
        List<JSONObject> blocks = awaitRecords(1, 1, 10000);
        assertEquals(1, blocks.size());
        assertTrue(blocks.get(0).getLong("totalTime") >= 400);
        String stack = FileUtils.readText(new File(CacheDirs.getStacksDir(), blocks.get(0).getString("stackfile")));
        assertTrue(stack, stack.contains(BlockMonitorTest.class.getName() + ".hold("));
        // Asking for two records still yields one, so the 100 ms message produced no record.
        assertEquals(1, awaitRecords(1, 2, 1500).size());
    }

    /**
     * Sets the config a kit would set, then collects every log the monitor passes to its listener.
     */
    static List<PageStackLog> monitored(BlockMonitor monitor) {
        Radar.config = RadarTestSupport.config().build();
        List<PageStackLog> logs = new ArrayList<>();
        monitor.setListener(logs::add);
        return logs;
    }

    // Instrumented, the package reads Robolectric's clock, so durations are exact.
    @Test
    @Config(instrumentedPackages = "app.block")
    public void onlyMessagesOverTheThresholdAreAnalyzed() {
        // Runs each analysis at once, on the calling thread.
        TaskExecutor.executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        };
        BlockMonitor monitor = new BlockMonitor();
        List<PageStackLog> logs = monitored(monitor);
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (long ms : new long[]{240, 241}) {
            // These strings mimic the prefixes that Looper's message logging prints around each
            // dispatched message.
            monitor.println(">>>>> Dispatching");
            // Two equal samples make a stack that repeats. The next test shows that stacks seen
            // only once produce no report.
            monitor.samples.add(stack);
            monitor.samples.add(stack);
            SystemClock.sleep(ms);
            monitor.println("<<<<< Finished");
        }
        // 240 ms is not over the threshold and 241 ms is, so the limit is strict. The exact 241
        // comes from SystemClock.sleep advancing Robolectric's clock.
        assertEquals(1, logs.size());
        assertEquals(241, logs.get(0).getTotalTime());
    }

    static StackTraceElement[] stack(String className) {
        return new StackTraceElement[]{new StackTraceElement(className, "run", "F.java", 1)};
    }

    static StackTraceElement[] reported(PageStackLog log) {
        // Returns the very array the monitor chose, so the test can compare by identity.
        return ((StackTraceHolder) log.stackInfo.stackTrace).stackElements;
    }

    @Test
    @Config(instrumentedPackages = "app.block")
    public void theMostRepeatedStackWinsAndAppFramesBreakTies() {
        BlockMonitor monitor = new BlockMonitor();
        List<PageStackLog> logs = monitored(monitor);
        StackTraceElement[] a = stack("java.lang.Thread");
        StackTraceElement[] b = stack("android.os.Handler");
        StackTraceElement[] c = stack("android.view.View");
        StackTraceElement[] appStack = stack(app().getPackageName() + ".Page");
        // Three stacks are each seen once and nothing repeats, so no log is made.
        monitor.analyzeStacks(Arrays.asList(b, a, c), 0, 0);
        assertEquals(0, logs.size());
        // a and its equal copy count as two occurrences, and the first instance, a, is the one
        // reported.
        monitor.analyzeStacks(Arrays.asList(a, b, stack("java.lang.Thread")), 0, 0); // an equal copy of a
        // a, b and appStack each appear twice, and the stack whose frame is in the app's package
        // wins the tie.
        monitor.analyzeStacks(Arrays.asList(a, b, appStack, b, a, appStack), 0, 0);
        assertEquals(2, logs.size());
        assertSame(a, reported(logs.get(0)));
        assertSame(appStack, reported(logs.get(1)));
    }
}
