/*
 * Tests the file-based ANR path. A traces file is parsed into this process's threads only. A
 * FileAnrMonitor reports a traces file written to the shadowed ANR folder at most once per 10 s.
 * When the folder cannot be watched the monitor falls back to a watchdog, which stop() must undo.
 */
package app.anr2;

import static com.galravan.radar.core.RadarTestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;

import app.anr.AnrLog;
import app.anr.ThreadKey;
import app.device.util.FileUtils;
import app.device.util.TaskExecutor;
import app.radar.StackLinesSource;

import com.galravan.radar.core.Radar;
import com.galravan.radar.core.RadarTestSupport;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import shadows.ShadowAnrTracesFolder;
import shadows.ShadowProcessesInErrorState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProcessesInErrorState.class, ShadowAnrTracesFolder.class})
public class Anr2RulesTest {

    @Before
    public void setUp() {
        // context and pid as Radar.with sets them, without starting any kit
        Radar.config = RadarTestSupport.config().build();
    }

    @Test
    public void traceFileGivesThisProcessesThreads() throws Exception {
        int me = Process.myPid();
        File traces = new File(app().getCacheDir(), "traces.txt");
        // The first block's pid is this pid with a 3 appended, so it belongs to another process.
        // The last thread sits after this process's end marker. Only the middle block's two
        // threads may come back.
        FileUtils.writeText(traces, "----- pid " + me + "3 at 2024-05-01 10:00:00 -----\n"
                + "\"main\" prio=5 tid=1 Native\n  at other.App.run(App.java:1)\n\n"
                + "----- end " + me + "3 -----\n\n"
                + "----- pid " + me + " at 2024-05-01 10:00:00 -----\nCmd line: " + app().getPackageName() + "\n\n"
                + "\"main\" prio=5 tid=1 Blocked\n  at my.App.hang(App.java:9)\n"
                + "  - waiting to lock <0x1> held by thread 12\n\n"
                + "\"Worker\" prio=4 tid=12 Sleeping\n  at java.lang.Thread.sleep(Native method)\n\n"
                + "----- end " + me + " -----\n\n\"late\" prio=5 tid=20 Native\n  at x.Y.z(Y.java:1)\n\n", false);
        Map<String, String[]> byName = new TreeMap<>();
        for (Map.Entry<ThreadKey, StackLinesSource> e : new TraceFileParser(traces).getThreadStacks().entrySet()) {
            byName.put(e.getKey().getThreadName() + "#" + e.getKey().getThreadId(), e.getValue().getStackLines());
        }
        // TreeMap order puts Worker before main because uppercase letters sort before lowercase
        // ones.
        assertEquals("[Worker#12, main#1]", byName.keySet().toString());
        // The header's prio and state become the first line, the leading "at " is stripped from
        // frames, and the lock line is kept without its indent.
        assertArrayEquals(new String[]{"priority: 5 state: Blocked", "my.App.hang(App.java:9)",
                "- waiting to lock <0x1> held by thread 12"}, byName.get("main#1"));
    }

    @Test
    public void closedTracesFileInDataAnrIsReportedOnceIn10Seconds() throws Exception {
        ShadowProcessesInErrorState.notResponding(Process.myPid(), app().getPackageName(), 20, 40);
        List<AnrLog> reports = new CopyOnWriteArrayList<>();
        FileAnrMonitor monitor = new FileAnrMonitor();
        monitor.setListener(reports::add);
        monitor.start();
        // Idling runs whatever start() queued on the main looper before any traces are written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));

        ShadowAnrTracesFolder.writeTraces("traces.txt", "----- pid " + Process.myPid() + " -----\n");
        // Polls up to 600 times at 50 ms each, that is up to 30 s, for the first report.
        for (int i = 0; i < 600 && reports.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // A second write within 10 s of that report must be ignored.
        ShadowAnrTracesFolder.writeTraces("traces.txt", "again within 10 s\n");
        // Moving the last report time back 10 s reopens the window. The next two writes are then
        // turned away only by the file name and by stop().
        monitor.lastReportTime -= 10_000;
        ShadowAnrTracesFolder.writeTraces("anr_1.txt", "no trace in its name\n");
        monitor.stop();
        ShadowAnrTracesFolder.writeTraces("traces.txt", "after stop\n");
        // Draining the executor makes sure any late report is already in the list before the count
        // is checked.
        TaskExecutor.executor.shutdown();
        assertTrue(TaskExecutor.executor.awaitTermination(30, TimeUnit.SECONDS));

        assertEquals(1, reports.size());
        // The shadow's 20 and 40 percent arrive as 0.2 and 0.4.
        assertEquals(0.2, reports.get(0).anrInfo.getCpuRateBefore(), 1e-9);
        assertEquals(0.4, reports.get(0).anrInfo.getCpuRateAfter(), 1e-9);
    }

    @Test
    public void fallbackToTheWatchdogIsUndoneByStopEvenBeforeSetup() {
        // With the folder unwatchable, start() leaves a watchdog on the worker.
        ShadowAnrTracesFolder.unwatchable = true;
        FileAnrMonitor monitor = new FileAnrMonitor();
        monitor.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        assertNotNull(monitor.worker.watchdog);
        monitor.stop();
        // The second start() is stopped before the looper runs its setup. After idling, the worker
        // must still be gone.
        monitor.start();
        monitor.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        ShadowAnrTracesFolder.unwatchable = false;
        assertNull(monitor.worker);
    }
}
